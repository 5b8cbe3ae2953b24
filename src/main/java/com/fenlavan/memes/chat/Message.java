/*
 * Holds one chat message as public mutable fields with no logic. toString lists every field except
 * extra, using snake_case labels.
 */
package com.fenlavan.memes.chat;

public class Message {

    public int id;
    public int chatId;
    public int userId;
    public long avaTm;
    public String userName;
    public String text;
    public String reply;
    public int replyId;
    public String link;
    public long date;
    public int type;
    public int state;

    /**
     * Package-private and defaulting to 0; it is the only field that toString leaves out.
     */
    int extra=0;



    @Override
    public String toString() {
        return "Message{" +
                "id=" + id +
                ", chat_id=" + chatId +
                ", user_id=" + userId +
                ", ava_tm=" + avaTm +
                ", user_name='" + userName + '\'' +
                ", text='" + text + '\'' +
                ", reply_id=" + replyId +
                ", reply='" + reply + '\'' +

                ", type=" + type +
                ", link='" + link + '\'' +
                ", date=" + date +
                ", state=" + state +
                '}';
    }
}
