// The chat host of the replacement of the app's backend (for the tests and the start), under the path
// prefix /chat that AppHelper.chatUrl points at.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.State.Chat;
import stubserver.State.Message;
import stubserver.State.User;
import stubserver.StubServer.Req;

import static stubserver.StubServer.obj;

final class ChatHost {
    /** The most messages one answer of messages.php holds. */
    static final int PAGE = 20;

    static void register(StubServer s) {
        s.route("/chat/check.php", ChatHost::check);
        s.route("/chat/dialogs.php", ChatHost::dialogs);
        s.route("/chat/messages.php", ChatHost::messages);
        s.route("/chat/send.php", ChatHost::send);
    }

    /** My chat of this id (null: none). */
    static Chat chat(Req r, int id) {
        return Feed.member(r.user) ? State.find(r.st.chats, c -> c.id == id && c.users.contains(r.user.id)) : null;
    }

    static User other(Req r, Chat c) {
        return r.st.user(c.users.get(0) == r.user.id ? c.users.get(1) : c.users.get(0));
    }

    /** The messages to me that I haven't read, none in a chat I blocked. */
    static long unread(Chat c, User me) {
        return c.states.getOrDefault(me.id, 0) == 2 ? 0 : c.messages.stream().filter(m -> m.from != me.id && !m.read).count();
    }

    /**
     * check.php: with chat_id, deletes (delete=yes) that chat of mine or sets my state of it (uid: the other user);
     * with uid, opens (or makes) the chat with that user; with blocked or only, sets mine; then my status.
     */
    static Object check(Req r) {
        User me = r.user;
        boolean member = Feed.member(me);
        if (r.p.containsKey("chat_id")) {
            Chat c = chat(r, r.i("chat_id", 0));
            if (c == null) return obj("error", "No such chat");
            if ("yes".equals(r.s("delete"))) {
                r.st.chats.remove(c);
                return obj("delete", c.id);
            }
            int state = r.i("state", 0);
            if (r.i("uid", 0) != other(r, c).id || state < 0 || state > 2) return obj("error", "Refused");
            c.states.put(me.id, state);
            return obj("state", state);
        }
        if (r.p.containsKey("uid")) {
            User other = r.st.user(r.i("uid", 0));
            if (!member) return obj("login", 1);
            if (other == null || other == me) return obj("error", "No such user");
            if (other.chatOff || other.chatOnlyFollowing && !other.follows.contains(me.id)) return obj("error", other.name + " does not accept messages");
            Chat c = State.find(r.st.chats, x -> x.users.contains(me.id) && x.users.contains(other.id));
            if (c == null) {
                c = new Chat();
                c.id = State.nextId(r.st.chats, x -> x.id);
                c.users.add(me.id);
                c.users.add(other.id);
                r.st.chats.add(c);
            }
            return obj("chat_id", c.id, "uid", me.id);
        }
        if (!member) return obj("uid", 0, "cnt", 0, "is_user", false);
        if (r.p.containsKey("blocked")) me.chatOff = r.i("blocked", 0) == 1;
        if (r.p.containsKey("only")) me.chatOnlyFollowing = r.i("only", 0) == 1;
        long unread = r.st.chats.stream().filter(c -> c.users.contains(me.id)).mapToLong(c -> unread(c, me)).sum();
        return obj("uid", me.id, "cnt", unread, "is_user", true);
    }

    /** dialogs.php?cnt=&offset=: my chats that hold messages, the latest first, each with its last message and the other user. */
    static Object dialogs(Req r) {
        User me = r.user;
        if (!Feed.member(me)) return obj("error", "Log in to read messages");
        return r.st.chats.stream().filter(c -> c.users.contains(me.id) && !c.messages.isEmpty())
                .sorted(Comparator.comparingLong((Chat c) -> last(c).date).reversed())
                .skip(r.i("offset", 0)).limit(r.i("cnt", 50)).map(c -> {
                    User o = other(r, c);
                    return obj("id", c.id, "message", last(c).text, "date", last(c).date, "cnt", unread(c, me),
                            "state", c.states.getOrDefault(me.id, 0), "second_user", obj("user_id", o.id, "name", o.name, "ava_tm", o.avaTm));
                }).collect(Collectors.toList());
    }

    static Message last(Chat c) { return c.messages.get(c.messages.size() - 1); }

    /**
     * messages.php?chat_id=&before=&after= (form read_ids, "id#id#"): marks those messages to me read, then gives the
     * latest page of the messages before `before` (0: of those after `after`), the other user's last visit (type 1)
     * and the read states of my messages (type 2).
     */
    static Object messages(Req r) {
        Chat c = chat(r, r.i("chat_id", 0));
        if (c == null) return obj("error", "No such chat");
        User me = r.user;
        List<String> read = Arrays.asList(String.valueOf(r.s("read_ids")).split("#"));
        for (Message m : c.messages) if (m.from != me.id && read.contains(String.valueOf(m.id))) m.read = true;
        c.seen.put(me.id, State.now());
        long before = r.l("before", 0), after = r.l("after", 0);
        List<Message> page = c.messages.stream().filter(m -> before > 0 ? m.id < before : m.id > after).collect(Collectors.toList());
        List<Object> out = new ArrayList<>();
        for (Message m : page.subList(Math.max(0, page.size() - PAGE), page.size())) {
            User u = r.st.user(m.from);
            Message q = State.find(c.messages, x -> x.id == m.replyTo);
            out.add(obj("id", m.id, "user_id", m.from, "date", m.date, "name", u.name, "ava_tm", u.avaTm, "text", m.text, "type", m.type,
                    "reply_id", q == null ? 0 : q.id, "reply", q == null ? null : q.text, "read", m.read ? 4 : 1));
        }
        out.add(obj("id", 0, "type", 1, "date", c.seen.getOrDefault(other(r, c).id, 0L)));
        out.add(obj("id", 0, "type", 2, "data", c.messages.stream().filter(m -> m.from == me.id)
                .map(m -> obj("id", m.id, "read", m.read ? 4 : 1)).collect(Collectors.toList())));
        return out;
    }

    /**
     * send.php (form text, chat_id, second_user_id, reply_id, edit_id, delete_id, type): deletes or edits my own message,
     * or writes a new one (type 1: a sticker, its picture's URL) unless the other user takes none from me.
     */
    static Object send(Req r) {
        User me = r.user;
        Chat c = chat(r, r.i("chat_id", 0));
        if (c == null || r.i("second_user_id", 0) != other(r, c).id) return obj("error", "No such chat");
        String text = r.s("text") == null ? "" : r.s("text").trim();
        int type = r.i("type", 0), deleteId = r.i("delete_id", 0), editId = r.i("edit_id", 0), replyId = r.i("reply_id", 0);
        if (deleteId != 0 || editId != 0) {
            Message m = State.find(c.messages, x -> x.id == (deleteId != 0 ? deleteId : editId));
            if (m == null) return obj("error", "No such message");
            if (m.from != me.id) return obj("error", "Only your own messages can be changed");
            if (deleteId != 0) c.messages.remove(m);
            else if (text.isEmpty()) return obj("error", "The message is empty");
            else m.text = text;
            return obj("message_id", m.id, "text", m.text);
        }
        User o = other(r, c);
        if (text.isEmpty()) return obj("error", "The message is empty");
        if (type == 1 && !text.startsWith(r.srv.baseUrl + "/stickers/")) return obj("error", "No such sticker");
        if (me.banDate + me.banFree > State.now()) return obj("error", "Your account is banned");
        if (o.chatOff || o.chatOnlyFollowing && !o.follows.contains(me.id) || c.states.getOrDefault(o.id, 0) == 2)
            return obj("error", o.name + " does not accept messages");
        Message reply = State.find(c.messages, x -> x.id == replyId);
        if (replyId != 0 && reply == null) return obj("error", "No such message to answer");
        Message m = new Message();
        m.id = r.st.chats.stream().flatMap(x -> x.messages.stream()).mapToInt(x -> x.id).max().orElse(1) + 1;
        m.from = me.id;
        m.date = State.now();
        m.text = text;
        m.type = type;
        m.replyTo = replyId;
        c.messages.add(m);
        return obj("message_id", m.id);
    }
}
