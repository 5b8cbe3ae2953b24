/*
 * Runs a chat screen between two users. It polls a chat server for messages, keeps them in one
 * list sorted newest-first, and shows that list in a reversed RecyclerView so the newest item sits
 * at the bottom. loadMessages fetches messages around the newest or oldest known id and turns each
 * JSON entry into either a Message or a status update. New messages are merged through
 * insertMessage, date separators are rebuilt, and a 2.5 second timer then polls again while the
 * screen is resumed. The messages list and each Message's extra read-state value are shared by the
 * network callbacks, the adapter and the scroll listener. sendMessage posts new, reply, edit and
 * delete requests, then either patches the list in place or polls for the new message; onCreate
 * wires every view and the adapter before onResume starts the first load.
 */
package com.fenlavan.memes.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.fenlavan.memes.AppHelper;
import com.fenlavan.memes.PopupMenu;
import com.fenlavan.memes.ProfileActivity;
import com.fenlavan.memes.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.snackbar.Snackbar;

import app.picker.StickerSheet;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the send button, which either opens the sticker sheet
 * or sends the typed text, depending on stickerMode.
 */
public class ChatActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Filled from the launching intent's extras in onCreate; each stays 0 when the extra is
     * absent, and 0 is then sent to the server as the id.
     */
    int chatId = 0, myUserId = 0, otherUserId = 0;
    String otherUserName = "";
    int otherAvatarTime = 0;

    View answerPanel;
    TextView dateHeaderView, onlineStatusView, answerText, unreadCountView;
    View downButton;
    ProgressBar loadingBar;
    EditText messageInput;
    RecyclerView messageList;
    RelativeLayout inputPanel;
    LinearLayoutManager layoutManager;
    ImageButton sendButton, clearButton;
    /**
     * True while the input field is empty. updateSendIcon switches it on every text change, and
     * onClick reads it to choose between the sticker sheet and sending.
     */
    boolean stickerMode;
    int thumbnailSize, imageMaxWidth, imageMaxHeight;

    MessageAdapter adapter;
    /**
     * keyboardVisible is written by the global layout listener and read before the keyboard is
     * opened. loadingMessages allows only one messages request in flight at a time.
     */
    boolean keyboardVisible, loadingMessages=false;

    /**
     * Holds real messages, date separators (userId 0) and the system message (id 1) together.
     * insertMessage keeps real messages in descending id order, so index 0 is the newest and is
     * drawn at the bottom.
     */
    ArrayList<Message> messages = new ArrayList<>();
    /**
     * At most one of these is normally set at a time. sendMessage turns them into the reply_id,
     * edit_id and delete_id parameters, and clearReply resets all three.
     */
    Message replyTo = null, editedMessage = null, deletedMessage = null;

    /**
     * Pixels per dp, taken from AppHelper.dpToPx(this, 1) in onCreate. The keyboard check divides
     * by it so that its 200 threshold is in dp.
     */
    private float density = 1;
    /**
     * When non-null, sendMessage refuses to post and shows AppHelper.showBanMessage with this
     * object instead.
     */
    JSONObject pendingAction = null;

    Handler handler = new Handler();
    boolean pendingReload = false;

    int cursor = 0;
    /**
     * Checked by the scroll listener before it asks for older messages.
     */
    boolean canLoadOlder = true;
    int defaultLimit = AppHelper.defaultPageSize;
    /**
     * Counts incoming messages that arrived while the user was scrolled away from the bottom. It
     * is reset by the down button.
     */
    int unreadCount = 0;

    /**
     * Non-null only while a poll is pending. It is cancelled by loadMessages, scheduleReload and
     * onPause, and cleared in its own onFinish.
     */
    CountDownTimer reloadTimer;
    SharedPreferences prefs;
    int firstVisibleItem, lastVisibleItem, totalItemCount;

    /**
     * Puts the message text on the primary clip with an empty label and confirms with a snackbar.
     * Any exception is only logged, so a failed copy shows no feedback.
     */
    private void copyMessage(Message m){
        try{
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", m.text);
            clipboard.setPrimaryClip(clip);
            showSnackbar(getString(R.string.chat_str_message_copied));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * firstId and lastId are sent as the before and after bounds. With upFlow true, the whole list
     * is refreshed once after the response. With false, each inserted row is notified on its own
     * and may auto-scroll. Every call ends by scheduling the next poll, whether the request
     * succeeded or failed, unless the screen has been paused meanwhile (onResume polls again).
     */
    void loadMessages(final boolean upFlow, int firstId, int lastId){
        //load messages
        //upFlow - set false for down flow

        if(reloadTimer!= null){
            // The pending poll is cancelled before the busy check. A call rejected because a
            // request is running still relies on that running request's callback to schedule the
            // next poll.
            reloadTimer.cancel();
        }

        //check active operation
        if(loadingMessages) return;
        // Cleared only inside the response callback, so a request that never calls back would
        // block every later load.
        loadingMessages = true;

        String ids = "";
        final ArrayList<Message> reported = new ArrayList<>();

        // Messages marked 3 (seen on screen, set in onBindViewHolder) are reported once as
        // read_ids, e.g. "41#42#". They are moved to 4 so the next poll does not send them again,
        // and back to 3 if this request gets no answer.
        for (int i=0; i < messages.size(); i++){
            Message m = messages.get(i);
            if(m.extra == 3){
                m.extra = 4;
                ids += m.id + "#";
                reported.add(m);
            }
        }

        // Calls pass either (0, newest id) to poll for newer messages or (oldest real id, 0) to
        // page back through history. For example, loadMessages(true, 120, 0) asks for
        // before=120&after=0.
        String url = AppHelper.chatUrl + "/messages.php?chat_id=" + chatId + "&before=" + firstId + "&after=" + lastId;

        if(AppHelper.debug) Log.i("***LOAD MESSAGES", "URL:"+url + " IDS:" + ids);

        // read_ids is posted on every request, as an empty string when nothing new was seen.
        Ion.with(this)
                .load(url)
                .setBodyParameter("read_ids", ids)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String text) {
                boolean needUpdate = false;
                try {
                    // The loading bar is hidden on every response, including failures, so it shows
                    // only until the first request finishes.
                    loadingBar.setVisibility(View.GONE);

                    JSONArray array = new JSONArray(text);
                    for (int i=0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        if (AppHelper.debug && i==0) Log.i("***MESSAGES", "CNT:"+array.length() + " RES:"+item.toString());
                        // An entry with id 0 is not a message: it carries an online-status or
                        // read-state update and goes to updateStatus.
                        if(item.getInt("id") == 0){
                            updateStatus(item);
                        }else{
                            Message message = parseMessage(item);
                            // Polls (upFlow false) insert at their sorted position with per-row
                            // notifications. The auto-scroll and unread counting apply only when
                            // firstId is 0, which means the request was not a history page.
                            boolean added = insertMessage(message, !upFlow, firstId == 0);
                            if(added) needUpdate = true;
                        }
                    }
                }
                catch (Exception error) {
                    error.printStackTrace();
                    // A null body means no answer arrived, so the reported messages return to 3
                    // and are resent next time. A body that fails to parse leaves them at 4.
                    if(text == null) for (Message m : reported) m.extra = 3;
                }

                // Separators are rebuilt only when at least one row was really added. Per-row
                // notifications are used only on the poll path, because the history path refreshes
                // the whole list right after.
                if(needUpdate) rebuildDateSeparators(!upFlow);

                //rebuild list if updating from bottom
                if(upFlow) adapter.notifyDataSetChanged();

                loadingMessages = false;
                // Polling continues only while the activity is resumed. After a pause, onResume
                // starts a fresh load instead.
                if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) scheduleReload();
            }
        });
    }

    /**
     * Estimates whether the soft keyboard is open on each layout pass by comparing the root view
     * height with the visible window frame.
     */
    void setupKeyboardListener(){
        messageList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                messageList.getWindowVisibleDisplayFrame(r);

                int heightDiff = messageList.getRootView().getHeight() - (r.bottom - r.top);
                // For example, a 2000 px root with a 1200 px visible frame at 2.75 px per dp gives
                // 800 / 2.75 ≈ 291 dp, which is above 200, so the keyboard counts as open.
                boolean isKeyboardOpen = heightDiff / density > 200;

                keyboardVisible = isKeyboardOpen;
            }
        });
    }

    /**
     * Places a parsed message so that ids stay in descending order, skipping date separators. It
     * notifies the adapter only when atEnd is true; otherwise the caller refreshes the whole list.
     */
    boolean insertMessage(Message message, boolean atEnd, boolean smoothScroll){
        //insert recived messages
        //return true if inserted or false if message already exist in chat

        //first insert
        if(messages.size() == 0){
            // With an empty list there is nothing to order against. After onCreate the system
            // message is already present, so this branch is normally not reached.
            messages.add(message);
            return true;
        }

        //check if message already loaded
        for (int i=0; i < messages.size(); i++){
            // A message already in the list is ignored and reported as not added. This is what
            // makes overlapping poll results harmless.
            if(messages.get(i).id == message.id) return false;
        }

        int index = -1;

        // Finds the first real message with a smaller id and inserts in front of it. For example,
        // with ids [50, sep, 48, 1], a new id 49 gets index 2 and lands before 48. The system
        // message (id 1) is passed by any id above 1, so it stays last.
        for (int i=0; i < messages.size(); i++){
            Message item = messages.get(i);

            // Date separators have no meaningful id and would break the ordering comparison.
            if(item.userId == 0) continue;

            if(message.id > item.id){
                index = i;
                break;
            }
        }

        // No smaller id was found, so the message is the oldest and is appended at the end.
        if(index == -1) messages.add(message);
        else messages.add(index, message);

        // On the poll path the list is notified per row, so the inserted position must match the
        // index in the list.
        if(atEnd){
            if(index == -1){
                // After an append, the new item's position is the last index.
                index = messages.size() - 1;
            }

            adapter.notifyItemInserted(index);

            //dnt auto scrool if user open previous messages and recive new message
            if(smoothScroll && (message.userId != otherUserId || downButton.getVisibility() != View.VISIBLE)){
                // The list jumps to the new row when it is the user's own message, or when the
                // user is already near the bottom (down button hidden).
                messageList.scrollToPosition(index);
            }
        }

        //recalculate new messages only for new messages from other user
        if(message.userId == otherUserId && downButton.getVisibility() == View.VISIBLE && smoothScroll) {
            // Counts only the other user's poll-delivered messages that arrived while the user is
            // scrolled up. The count is shown on the badge until the down button is pressed.
            unreadCount ++;
            updateUnreadBadge();
        }

        return true;
    }

    /**
     * Adds the informational row that every conversation ends with. Id 1 marks it as the system
     * view type, userId 1 keeps it from being treated as a separator, and date 0 makes
     * updateDateHeader hide the header.
     */
    void addSystemMessage(){
        //add system message

        Message system = new Message();
        system.userId = 1;
        system.id = 1;
        system.text = getString(R.string.chat_str_system_message);
        system.date = 0;

        messages.add(system);
    }

    /**
     * Leaves reply, edit and delete mode. updateInputState also empties the input field, and the
     * empty text switches the send button back to sticker mode through the TextWatcher.
     */
    void clearReply(){
        editedMessage = null;
        replyTo = null;
        deletedMessage = null;

        updateInputState();

        answerText.setText("");
        answerPanel.setVisibility(View.GONE);
    }

    /**
     * Index 0 holds the newest item, so this is the id used as the "after" bound when polling. It
     * is 0 only for an empty list.
     */
    int getFirstMessageId(){
        //return first message id

        if(messages.size() > 0){
            return messages.get(0).id;
        }else{
            return 0;
        }
    }

    /**
     * Walks from the end toward the newest item to find the oldest real message, skipping the
     * system message and separators. This id is the "before" bound for loading history.
     */
    int getLastMessageId(){
        //return last message id

        if(messages.size() > 0){
            //last not date and system message!!
            for (int i=messages.size() - 1; i >= 0; i--){
                if(messages.get(i).id != 1 && messages.get(i).userId != 0){
                    return messages.get(i).id;
                }
            }

            // Only the system message and separators are present, so the last item's id is
            // returned. This is 1 after onCreate.
            return messages.get(messages.size() - 1).id;
        }else{
            return 0;
        }
    }

    /**
     * Takes epoch milliseconds and returns the "today" or "yesterday" string, or a dd.MM.yyyy date
     * in the default locale.
     */
    String formatDate(long time){
        //format date for display

        Calendar messageDate = Calendar.getInstance();
        messageDate.setTimeInMillis(time);
        Calendar currentDate = Calendar.getInstance();

        //if current day
        if (currentDate.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR)
                && currentDate.get(Calendar.DAY_OF_YEAR) == messageDate.get(Calendar.DAY_OF_YEAR))
            return getString(R.string.chat_str_date_today);

        //if yesterday
        currentDate.add(Calendar.DAY_OF_YEAR, -1);
        // The current date is moved back one day before comparing, so year boundaries work. On
        // January 1 a message from December 31 matches both YEAR and DAY_OF_YEAR and reads as
        // yesterday.
        if (currentDate.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR)
                && currentDate.get(Calendar.DAY_OF_YEAR) == messageDate.get(Calendar.DAY_OF_YEAR))
            return getString(R.string.chat_str_date_yesterday);

        //convert to date
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        // Any earlier day gets a numeric date, for example 05.03.2021.
        return sdf.format(time);
    }

    /**
     * Returns a separator carrying the given date when both neighbours are non-separators whose
     * dates format differently, or null otherwise. Message dates are in seconds, hence the *1000.
     */
    Message createDateSeparator(Message message1, Message message2, long date){
        if(message1.userId != 0 && message2.userId != 0
                && !formatDate(message1.date * 1000).equals(formatDate(message2.date * 1000))){
            Message dateMessage = new Message();
            dateMessage.userId = 0;
            dateMessage.date = date;

            return dateMessage;
        }else{
            return null;
        }
    }

    /**
     * Loads a remote image into the view at a fixed decode size, with a spinning progress drawable
     * as the placeholder until the image arrives.
     */
    void loadImage(ImageView view, String url, int imageWidth, int imageHeight){

        //custom progressbar
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorGreenSelected), PorterDuff.Mode.SRC_ATOP));
        circularProgressDrawable.start();

        //loading image from net
        RequestBuilder<?> builder = Glide.with(view.getContext()).load(url).placeholder(circularProgressDrawable);
        // override makes Glide decode to the given pixel size rather than the view's measured
        // size.
        builder.override(imageWidth, imageHeight).into(view);
    }

    /**
     * Re-inserts day separators after new rows arrive. When newItems is true, each removal and
     * insertion is notified individually, because the adapter is not refreshed as a whole on that
     * path.
     */
    void rebuildDateSeparators(boolean newItems){
        //insert separation messages

        String debug = "";
        for (int i=0; i < messages.size() - 1; i++){
            debug += messages.get(i).id + "-";
        }

        //remove old date separator
        for (int i=messages.size() - 1; i >= 0; i--){
            // Scans from the end (oldest side) and removes only the first separator it meets, then
            // stops.
            if(messages.get(i).userId != 0){
                continue;
            }
            else {
                messages.remove(i);
                if (newItems) adapter.notifyItemRemoved(i);
                break;
            }
        }

        //insert date message
        for (int i=0; i < messages.size() - 1; i++){
            // Compares each item with its older neighbour at i+1. A new separator goes between
            // them and takes the newer message's date, so in the reversed list it is drawn above
            // that day's messages.
            Message message1 = messages.get(i),
                    message2 = messages.get(i+1);

            // Pairs next to an existing separator are skipped, so a day boundary that already has
            // a separator does not get a second one. This also skips the separator just inserted
            // at i+1 on the next pass.
            if(message1.userId == 0 || message2.userId == 0) continue;

            if(!formatDate(message1.date * 1000).equals(formatDate(message2.date * 1000))){
                Message dateMessage = createDateSeparator(message1, message2, message1.date);
                if(dateMessage != null) {
                    messages.add(i + 1, dateMessage);
                    if(newItems) adapter.notifyItemInserted(i+1);
                }
            }
        }
    }

    /**
     * Builds a Message from one server entry. id, user_id and date are required and throw
     * JSONException when missing; every other field is copied only when present.
     */
    Message parseMessage(JSONObject item) throws JSONException {
        Message message = new Message();

        message.id = item.getInt("id");
        message.userId = item.getInt("user_id");
        message.date = item.getLong("date");

        if(item.has("name")) message.userName = item.getString("name");
        if(item.has("ava_tm")) message.avaTm = item.getLong("ava_tm");
        if(item.has("text")) message.text = item.getString("text");
        if(item.has("type")) message.type = item.getInt("type");
        // For media types 1 and 2, the text field carries the image address that the media view
        // holder loads.
        if(message.type == 1 || message.type == 2) message.link = message.text;
        if(item.has("reply_id")) message.replyId = item.getInt("reply_id");
        if(item.has("reply")) message.reply = item.getString("reply");
        // The server's read value seeds extra, the same field that onBindViewHolder and
        // loadMessages advance through 3 and 4.
        if(item.has("read")) message.extra = item.getInt("read");

        return message;
    }

    /**
     * Handles id-0 entries. Type 1 updates the online line in the toolbar and type 2 applies read
     * states to listed messages; any other type is ignored.
     */
    void updateStatus(JSONObject item) throws JSONException {
        //update online state

        int type = item.getInt("type");

        if(type == 1){
            long date = item.getLong("date");
            if (date == 0){
                onlineStatusView.setText("");
                return;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            // getTime() returns the epoch instant, so setting GMT does not change it. now is epoch
            // seconds, the same unit as the server's date.
            long now = calendar.getTime().getTime() / 1000;

            // A last-seen time more than 60 seconds ago is shown as online plus a relative time,
            // for example 300 seconds rendered by AppHelper.formatTimeAgo. Anything newer shows
            // only the online text.
            if(now - date > 60 ){
                onlineStatusView.setText(getString(R.string.chat_str_online) + ": " + AppHelper.formatTimeAgo(this, now - date).toLowerCase());
            }else{
                onlineStatusView.setText(getString(R.string.chat_str_online));
            }
        }
        else if(type == 2){
            //update read state

            if(AppHelper.debug) Log.i("***UPDATE SATTE MESSAGE", "RES:" + item.toString());
            // Each entry pairs a message id with its new read value. Ids not in the list are
            // ignored by updateReadState.
            JSONArray data = item.getJSONArray("data");
            for (int i=0; i < data.length(); i++) {
                JSONObject entry = data.getJSONObject(i);
                updateReadState(entry.getInt("id"), entry.getInt("read"));
            }
        }
    }

    /**
     * Binds the shared messages list directly, so every change to that list must be followed by a
     * matching notify call.
     */
    public class MessageAdapter extends RecyclerView.Adapter{
        Context context;
        private LayoutInflater inflater;

        MessageAdapter(Context ctx){
            context = ctx;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Shows the system message text only; it has no menu, time or avatar.
         */
        public class SystemMessageViewHolder extends RecyclerView.ViewHolder{
            Message message;
            TextView textView;

            SystemMessageViewHolder(View view, int viewType){
                super(view);
                textView = view.findViewById(R.id.messageSystem);
            }

            void bind(int position){
                message = messages.get(position);
                textView.setText(message.text);
            }
        }

        /**
         * Renders a date separator, or any item whose view type falls back to 0.
         */
        public class DateViewHolder extends RecyclerView.ViewHolder{
            Message message;
            TextView dateText;

            DateViewHolder(View view, int viewType){
                super(view);
                dateText = view.findViewById(R.id.messageTime);
            }

            void bind(int position){
                message = messages.get(position);

                // An item with date 0 gets a fixed placeholder text instead of a formatted date.
                if(message.date == 0){
                    dateText.setText("\n\n*************\n*********\n");
                }
                else dateText.setText(formatDate(message.date * 1000));
            }
        }

        /**
         * Used for text messages. View type 1 is the user's own message and has a read-state icon;
         * type 2 is incoming and has an avatar. The unused view stays null and is skipped when
         * binding.
         */
        public class TextMessageViewHolder  extends RecyclerView.ViewHolder implements View.OnClickListener{
            Message message;
            View rootView;
            FlexboxLayout bubble;
            TextView messageText, replyText, timeText;
            ImageView avatar, stateIcon;
            int viewType;

            TextMessageViewHolder(View itemView, int viewType){
                super(itemView);
                rootView = itemView;
                this.viewType = viewType;

                bubble = itemView.findViewById(R.id.bubble);
                messageText = itemView.findViewById(R.id.messageText);
                replyText = itemView.findViewById(R.id.replyText);
                timeText = itemView.findViewById(R.id.messageTime);

                if(this.viewType == 2){
                    //user avatar only for incoming messages
                    avatar = itemView.findViewById(R.id.messageUserAvatar);
                }

                if(this.viewType == 1){
                    stateIcon = itemView.findViewById(R.id.messageState);
                }
            }

            @Override
            public void onClick(View v) {
            }

            /**
             * Holders are reused, so every visual state is set on each bind, including hiding the
             * reply line when replyId is 0.
             */
            void bind(int position){
                message = messages.get(position);

                if (message.replyId != 0) {
                    replyText.setVisibility(View.VISIBLE);
                    replyText.setText("\u21AA\uFE0F " + message.reply);
                    messageText.setText(message.text);

                    // The listener reads the holder's current message field, so it follows
                    // whatever message the holder was last bound to.
                    replyText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            scrollToMessage(message.replyId);
                        }
                    });
                } else{
                    replyText.setVisibility(View.GONE);
                    messageText.setText(message.text);
                }

                bindTime(timeText, message);

                if(avatar != null){
                    bindAvatar(avatar, message, position);
                }

                // Returning false leaves the long press unconsumed after the menu is shown.
                bubble.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showMessageMenu(message);
                        return false;
                    }
                });

                bindReadState(stateIcon, message);
            }

            /**
             * Finds the replied-to message by id among loaded items. If that message has not been
             * loaded yet, nothing happens.
             */
            void scrollToMessage(int replyId){

                int index = -1;

                for (int i=0; i < messages.size(); i++){
                    Message item = messages.get(i);
                    if(item.id == replyId){
                        index = i;
                        break;
                    }
                }

                if(index >= 0){
                    messageList.scrollToPosition(index);
                    // Rebinding the target row refreshes it after the jump.
                    adapter.notifyItemChanged(index);
                }
            }
        }

        /**
         * Used for types 1 and 2. View type 3 is the user's own message with a read icon; type 4
         * is incoming with an avatar.
         */
        public class MediaMessageViewHolder  extends RecyclerView.ViewHolder{
            Message message;
            View rootView;
            TextView timeText;
            ImageView mediaView, avatar, stateIcon;
            int viewType;

            MediaMessageViewHolder(View itemView, int viewType){
                super(itemView);
                rootView = itemView;
                this.viewType = viewType;

                mediaView = itemView.findViewById(R.id.messageMedia);
                timeText = itemView.findViewById(R.id.messageTime);

                if(this.viewType == 4){
                    //user avatar only for incoming messages
                    avatar = itemView.findViewById(R.id.messageUserAvatar);
                }

                if(this.viewType == 3){
                    stateIcon = itemView.findViewById(R.id.messageState);
                }
            }

            void bind(int position){
                message = messages.get(position);

                if(message.type == 1){
                    // Type 1 is what openStickerSheet sends; it is drawn as a square of
                    // thumbnailSize (120 dp).
                    loadImage(mediaView, message.link, thumbnailSize, thumbnailSize);
                }

                if(message.type == 2){
                    // Type 2 images are decoded at up to 220 x 300 dp.
                    loadImage(mediaView, message.link, imageMaxWidth, imageMaxHeight);
                }

                bindTime(timeText, message);

                if(avatar != null){
                    bindAvatar(avatar, message, position);
                }

                // The whole row handles the long press here, while text rows use only the bubble.
                rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showMessageMenu(message);
                        return false;
                    }
                });

                bindReadState(stateIcon, message);
            }
        }

        /**
         * Applies only to the user's own messages. For example, extra 0 or 1 gives state1, 2 or 3
         * gives state2, and 4 or more gives state3 with the tint removed.
         */
        void bindReadState(ImageView stateIcon, Message message){

            if(message.userId == myUserId && stateIcon != null){

                if(message.extra < 2){
                    stateIcon.setImageResource(R.drawable.chat_message_state1);
                    stateIcon.setColorFilter(getResources().getColor(R.color.colorChatMessageTextColor));

                }
                else if(message.extra < 4){
                    stateIcon.setImageResource(R.drawable.chat_message_state2);
                    stateIcon.setColorFilter(getResources().getColor(R.color.colorChatMessageTextColor));

                }
                else{
                    stateIcon.setImageResource(R.drawable.chat_message_state3);
                    stateIcon.setColorFilter(null);

                }
            }
        }

        /**
         * Message dates are epoch seconds and SimpleDateFormat takes milliseconds, hence the
         * multiplication. The time is shown in the device's zone.
         */
        public void bindTime(TextView timeText, Message message){
            timeText.setTextColor(getResources().getColor(R.color.colorGreyDark));
            timeText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.date * 1000));
        }

        /**
         * Takes the other user's avatar, since only incoming rows have an avatar view.
         */
        public void bindAvatar(ImageView userAvatar, Message message, int position){

            //проверяем надо ли показывать аватар
            boolean showAva = true;
            //не последнее сообщение и следующий автор такой же
            if (position < messages.size() - 1 && messages.get(position + 1).userId == message.userId) {
                // position+1 is the older neighbour, drawn above in the reversed list. When it has
                // the same author, the avatar is kept INVISIBLE, which still reserves its space so
                // bubbles stay aligned.
                showAva = false;
            }

            if(showAva) {
                userAvatar.setVisibility(View.VISIBLE);
                AppHelper.loadAvatar(userAvatar, otherUserId,false, otherAvatarTime);
            }else {
                userAvatar.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Builds the long-press menu. Reply and copy appear only for text messages, edit only for
         * the user's own text, and delete for every message.
         */
        void showMessageMenu(Message message){
            PopupMenu menu =  new PopupMenu(ChatActivity.this);

            if (message.type == 0) menu.addItem(new PopupMenu.MenuItem2(1, R.string.chat_str_menu_answer, 0));
            if (message.type == 0) menu.addItem(new PopupMenu.MenuItem2(2, R.string.chat_str_menu_copy, 0));
            if(message.userId == myUserId && message.type == 0) menu.addItem(new PopupMenu.MenuItem2(3, R.string.chat_str_menu_edit, 0));

            // The argument-less MenuItem2 added after delete comes before the cancel entry (-1).
            // Cancel matches no branch below and does nothing.
            menu.addItem(new PopupMenu.MenuItem2(4, R.string.chat_str_menu_delete, 0)).addItem(new PopupMenu.MenuItem2());
            menu.addItem(new PopupMenu.MenuItem2(-1, R.string.str_menu_cancel, 0));

            menu.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener(){
                @Override
                public void onItemSelected(int id){
                    // Reply only records the target. updateInputState shows the answer panel,
                    // clears the field and opens the keyboard.
                    if (id == 1) {
                        replyTo = message;
                        updateInputState();
                    }else if(id == 2){
                        copyMessage(message);
                    }else if(id == 3){
                        editedMessage = message;
                        answerText.setText(R.string.chat_str_reply_edit_message);
                        answerPanel.setVisibility(View.VISIBLE);
                        messageInput.setText(message.text);

                        // The 300 ms delay gives the panel change time to lay out before the
                        // keyboard is shown, and the keyboardVisible check avoids toggling an
                        // already open keyboard.
                        messageInput.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(!keyboardVisible) toggleKeyboard(true);
                            }
                        }, 300);
                    }
                    else if(id == 4){
                        // Delete is sent at once with placeholder text. The server response
                        // removes the row in sendMessage.
                        deletedMessage = message;
                        sendMessage("delete", 0);
                    }
                }
            });


            menu.show(messageList);
        }

        @Override
        public int getItemCount(){
            return messages.size();
        }

        /**
         * Maps each item to a view type: 0 for a separator, 5 for the system message (id 1), 1 or
         * 2 for own or incoming text, and 3 or 4 for own or incoming media. The separator check
         * comes first, so a userId of 0 always wins.
         */
        @Override
        public int getItemViewType(int position){
            Message message = messages.get(position);

            //date separator
            if(message.userId == 0) return 0;
            //system message
            if(message.id == 1) return 5;

            if(message.type == 0){
                if(message.userId == myUserId) return 1;
                return 2;
            }

            if(message.type == 1 || message.type == 2){
                if(message.userId == myUserId) return 3;
                return 4;
            }

            // Any unknown message type falls back to 0 and is drawn by DateViewHolder.
            return 0;
        }

        /**
         * Types 1 to 4 inflate their layout first. 5 builds a system holder, and every other value
         * builds a date holder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = null;


            if(viewType == 1) view = inflater.inflate(R.layout.chat_outgoing_message, viewGroup, false);
            if(viewType == 2) view = inflater.inflate(R.layout.chat_incomming_message, viewGroup, false);

            if(viewType == 3) view = inflater.inflate(R.layout.chat_outgoing_image_message, viewGroup, false);
            if(viewType == 4) view = inflater.inflate(R.layout.chat_incomming_image_message, viewGroup, false);

            if(viewType != 1 && viewType != 2 && viewType != 3 && viewType != 4){
                if(viewType == 5) return new SystemMessageViewHolder(inflater.inflate(R.layout.chat_system_message, viewGroup, false), viewType);
                else return new DateViewHolder(inflater.inflate(R.layout.chat_date_message, viewGroup, false), viewType);
            }else{
                if(viewType == 1 || viewType == 2) return new TextMessageViewHolder(view, viewType);
                else return new MediaMessageViewHolder(view, viewType);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Binding is the only place where incoming messages become seen. A row must actually
            // be bound on screen before it is reported as read.
            Message message = messages.get(position);

            //mark other user's message as seen
            if(message.userId == otherUserId && message.extra < 3){
                // Only values below 3 are raised, so a message already reported (4) or already
                // read is never moved back.
                message.extra = 3;
            }

            if(viewHolder instanceof SystemMessageViewHolder) ((SystemMessageViewHolder)viewHolder).bind(position);
            else if(viewHolder instanceof DateViewHolder) ((DateViewHolder)viewHolder).bind(position);
            else if(viewHolder instanceof MediaMessageViewHolder) ((MediaMessageViewHolder)viewHolder).bind(position);
            else if(viewHolder instanceof TextMessageViewHolder) ((TextMessageViewHolder)viewHolder).bind(position);
        }
    }

    /**
     * Sets the read value of the first message with this id and rebinds that row. An unknown id
     * changes nothing.
     */
    void updateReadState(int id, int state){

        //update read state by message id

        for (int i=0; i < messages.size(); i++){
            Message message = messages.get(i);
            if(message.id == id){
                message.extra = state;
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * The id chosen in the sheet is sent right away as a type 1 message.
     */
    void openStickerSheet(){
        StickerSheet stickerSheet = new StickerSheet(this);
        stickerSheet.setStickerListener(new StickerSheet.StickerListener() {
            @Override
            public void onStickerSelected(String stickerId) {
                sendMessage(stickerId, 1);
            }
        });

        stickerSheet.show(getSupportFragmentManager(), "test");
    }

    /**
     * Posts one request to send.php. The current replyTo, editedMessage and deletedMessage decide
     * whether it is a new message, a reply, an edit or a delete; a 0 id means that mode is not
     * active.
     */
    void sendMessage(String msg, int messageType){
        //messageType 0= txt; 1=img

        //send message to other user
        if(pendingAction != null){
            // A non-null pendingAction blocks all sending, including edits and deletes.
            AppHelper.showBanMessage(this, pendingAction);
            return;
        }

        // The ids are captured before the request. The response handler later reads editedMessage
        // and deletedMessage again, which may have changed by then.
        int replyMessageId = replyTo != null ? replyTo.id : 0;
        int editedMessageId = editedMessage != null ? editedMessage.id : 0;
        int deletedMessageId = deletedMessage != null ? deletedMessage.id : 0;

        Ion.with(this)
                .load(AppHelper.chatUrl + "/send.php")
                .setBodyParameter("text", msg)
                .setBodyParameter("chat_id", chatId + "")
                .setBodyParameter("second_user_id", otherUserId + "")
                .setBodyParameter("reply_id", replyMessageId + "")
                .setBodyParameter("edit_id", editedMessageId + "")
                .setBodyParameter("delete_id", deletedMessageId + "")
                .setBodyParameter("type", messageType + "")
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String html) {
                if(AppHelper.debug) Log.i("***POST MESSAGE", "RES: " + html);
                try{
                    // A missing or non-JSON body throws here, and the catch only logs it, so a
                    // failed send shows nothing and keeps reply or edit mode.
                    JSONObject body = new JSONObject(html);

                    if(body.has("error")){
                        String error = body.getString("error");
                        showSnackbar(error);
                    }else{
                        if(body.has("message_id")){
                            //edit message
                            if(editedMessage != null){
                                // The server's returned text replaces the local copy, so the row
                                // shows the stored version. The row is skipped if the message was
                                // already removed from the list.
                                String msg = body.getString("text");
                                int pos = messages.indexOf(editedMessage);
                                if (pos >=0){
                                    editedMessage.text = msg;
                                    // The edited message takes the type of this send, which is 0
                                    // when it comes from the input field.
                                    editedMessage.type = messageType;
                                    if(editedMessage.type == 2) editedMessage.link = msg;
                                    adapter.notifyItemChanged(pos);
                                }
                            }
                            //delete message
                            else if(deletedMessage != null){
                                // The row is removed only if it is still in the list; the position
                                // is taken before removal for the notify call.
                                int pos = messages.indexOf(deletedMessage);
                                if (pos >=0){
                                    messages.remove(deletedMessage);
                                    adapter.notifyItemRemoved(pos);
                                }
                            }
                            //new message
                            else {
                                int newMessageId = body.getInt("message_id");
                                // A new message is not inserted locally. An immediate poll after
                                // the newest id fetches it with its server id, date and read
                                // state.
                                loadMessages(false, 0, getFirstMessageId());
                            }


                            if(body.has("warning")){
                                String warning = body.getString("warning");
                                showSnackbar(warning);
                            }

                            // Any successful response leaves reply or edit mode and empties the
                            // input.
                            clearReply();

                        }else{
                            showSnackbar(getString(R.string.str_error_server));
                        }
                    }
                }
                catch (Exception error) {
                    error.printStackTrace();
                }
                // Runs on every outcome, including errors and parse failures, so a failed delete
                // must be chosen again from the menu.
                deletedMessage = null;

            }
        });
    }

    /**
     * Empties the input and sets its hint for plain or reply mode. In reply mode it also fills the
     * answer panel and opens the keyboard.
     */
    void updateInputState(){
        Log.i("***SET INPUT FOR", "keyboard:"+ keyboardVisible);

        // Also used by clearReply and the reply menu action, which is why choosing Reply discards
        // any draft text.
        messageInput.setText("");
        if(replyTo == null){
            messageInput.setHint(R.string.str_reply_placegolder);
        }else{
            messageInput.setHint(R.string.str_reply_placegolder_answer);
            //Add some spacing:&nbsp;
            Spanned spanned = Html.fromHtml("<font size='8px' color='#b4b9c2'>" + getString(R.string.str_reply_placegolder_to) + "</font>&nbsp&nbsp&nbsp<font size='10px' color='#0287D0'>"+ TextUtils.htmlEncode(String.valueOf(replyTo.text)) +"</font>" );
            // The reply text is HTML-escaped before going into the markup, so tags in a message
            // appear as text instead of styling the preview.
            answerText.setText(spanned);
            answerPanel.setVisibility(View.VISIBLE);

            messageInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!keyboardVisible) toggleKeyboard(true);
                }
            }, 300);
        }
    }

    /**
     * Shows the date of the given row in the floating header. It is hidden for date-0 items such
     * as the system message, and for today's messages.
     */
    void updateDateHeader(int position){
        //update top date text

        long date = messages.get(position).date;
        if(date == 0){
            dateHeaderView.setVisibility(View.INVISIBLE);
        }else{

            String text = formatDate(date*1000);
            String todayText = formatDate(System.currentTimeMillis());
            // For example, a message from yesterday shows the yesterday text, while one from today
            // hides the header.
            if(text.equals(todayText)){
                dateHeaderView.setVisibility(View.INVISIBLE);
            }else{
                dateHeaderView.setVisibility(View.VISIBLE);
                dateHeaderView.setText(formatDate(date * 1000));
            }
        }
    }

    /**
     * Hides the badge at 0 and caps the displayed number, so 150 unread shows as 99+.
     */
    void updateUnreadBadge(){
        //update unread messages badget

        if(unreadCount == 0){
            unreadCountView.setVisibility(View.GONE);
        }else{
            String text = unreadCount + "";
            if(unreadCount > 99) text = "99+";
            unreadCountView.setVisibility(View.VISIBLE);
            unreadCountView.setText(text);
        }
    }

    /**
     * Called with the text length on every edit. Any non-empty text shows the send icon, and an
     * empty field shows the sticker icon and enables sticker mode.
     */
    void updateSendIcon(int size){
        //switch icons
        if(size > 0){
            sendButton.setImageResource(R.drawable.btn_send);
            stickerMode = false;
        }
        else{
            sendButton.setImageResource(R.drawable.btn_sticker);
            stickerMode = true;
        }
    }

    /**
     * Both branches call toggleSoftInput. Showing also focuses the input first so the keyboard
     * targets it, and failures are only logged.
     */
    public void toggleKeyboard(boolean show){
        //show keyboard
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if(show){
                messageInput.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }else{
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    void showSnackbar(String msg) {
        Snackbar.make(inputPanel, msg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Replaces any pending poll with one that fires once after 2500 ms. The 500 ms ticks are
     * ignored.
     */
    void scheduleReload(){
        //load new messages after 2.5 seconds

        if(reloadTimer != null) reloadTimer.cancel();

        reloadTimer = new CountDownTimer(2500, 500) {
            public void onTick(long millisUntilFinished) {
                // not used
            }
            public void onFinish() {
                // Cleared before polling so that loadMessages does not try to cancel a timer that
                // has already finished.
                reloadTimer = null;
                loadMessages(false, 0, getFirstMessageId());
            }
        }.start();

    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public void finish(){
        super.finish();
    }

    /**
     * Order matters here. The TextWatcher is registered before updateInputState empties the field,
     * which sets stickerMode. The adapter is attached before addSystemMessage fills the list.
     * Loading starts later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_chat_activity);

        // Pixel sizes used by loadImage: 120 dp square thumbnails for type 1, and up to 220 x 300
        // dp for type 2.
        thumbnailSize = (int)AppHelper.dpToPx(this, 120);
        imageMaxWidth = (int)AppHelper.dpToPx(this, 220);
        imageMaxHeight = (int)AppHelper.dpToPx(this, 300);

        Intent intent = getIntent();
        if(intent != null){
            Bundle extras = intent.getExtras();
            if(extras != null){
                // Keys read from the launching intent. Missing keys leave 0 or an empty name.
                chatId = extras.getInt("CHAT_ID", 0);
                myUserId = extras.getInt("UID", 0);
                otherUserId = extras.getInt("SUID", 0);
                otherUserName = extras.getString("NAME", "");
                otherAvatarTime = extras.getInt("AVA_TM", 0);
            }
        }

        //set toolbar
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle("");
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            View customActionBarView = LayoutInflater.from(this).inflate(R.layout.chat_toolbar, null);
            supportActionBar.setCustomView(customActionBarView);
            supportActionBar.setDisplayShowCustomEnabled(true);

            TextView userName = customActionBarView.findViewById(R.id.userName);
            userName.setText(otherUserName);

            final ImageView ava = customActionBarView.findViewById(R.id.userAVA);
            // The toolbar avatar opens the other user's profile, passing the same UID key.
            AppHelper.loadAvatar(ava, otherUserId,false, otherAvatarTime);
            ava.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
                    intent.putExtra("UID", otherUserId);
                    startActivity(intent);
                }
            });

            onlineStatusView = customActionBarView.findViewById(R.id.userNetwork);
            onlineStatusView.setText("");
        }

        // density must be set before the keyboard listener runs, because its dp threshold divides
        // by it.
        density = AppHelper.dpToPx(this, 1);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        loadingBar = findViewById(R.id.pbLoading);
        inputPanel = findViewById(R.id.mInput);
        messageInput = findViewById(R.id.mText);

        //subscribe to change input field
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps the send button's icon and stickerMode in step with the field on every
                // change, including programmatic setText calls.
                updateSendIcon(editable.length());
            }
        });

        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
        ImageButton addButton = findViewById(R.id.btn_add);
        addButton.setVisibility(View.GONE);

        answerPanel = findViewById(R.id.mAnswer);
        answerText = findViewById(R.id.txtAnswer);

        clearButton = findViewById(R.id.btnClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearReply();
            }
        });

        unreadCountView = findViewById(R.id.messageCount);
        updateUnreadBadge();

        downButton = findViewById(R.id.btnDown);
        downButton.setVisibility(View.INVISIBLE);
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumping to index 0 means jumping to the newest message at the bottom, so the
                // unread count is reset.
                unreadCount = 0;
                updateUnreadBadge();
                downButton.setVisibility(View.INVISIBLE);
                messageList.scrollToPosition(0);
            }
        });

        dateHeaderView = findViewById(R.id.txtListDate);

        messageList = findViewById(R.id.mList);
        layoutManager = new LinearLayoutManager(this);
        messageList.setLayoutManager(layoutManager);
        // With reverse layout, adapter index 0 is drawn at the bottom. This matches the
        // newest-first order of messages.
        layoutManager.setReverseLayout(true);
        adapter = new MessageAdapter(this);
        messageList.setAdapter(adapter);

        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Reaching within two rows of the oldest item loads history. For example, with 30
                // items and last visible 28, 28 + 2 >= 30 triggers loadMessages(true, oldest id,
                // 0).
                boolean endHasBeenReached = lastVisibleItem + 2 >= totalItemCount;
                if(endHasBeenReached && !loadingMessages && canLoadOlder){
                    loadMessages(true, getLastMessageId(), 0);
                }

                // More than three rows below the first visible one means the user has scrolled up,
                // so the down button appears. insertMessage also uses it to decide auto-scroll and
                // unread counting.
                if(firstVisibleItem > 3){
                    downButton.setVisibility(View.VISIBLE);
                }else{
                    downButton.setVisibility(View.INVISIBLE);
                }

                // The highest visible position is the topmost row on screen, so the header follows
                // the oldest visible day.
                updateDateHeader(lastVisibleItem);
            }
        });



        setupKeyboardListener();
        // Empties the field, which fires the TextWatcher and starts the screen in sticker mode.
        updateInputState();
        // Added while the list is empty, so it becomes the last item and sits at the top as the
        // oldest row.
        addSystemMessage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        switch (item.getItemId()){
            case android.R.id.home:{
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sticker mode takes priority. Otherwise any non-empty text is sent, including whitespace, and
     * an empty field shows a toast.
     */
    @Override
    public void onClick(View view){
        //send or open sticker sheet

        if(stickerMode){
            openStickerSheet();
            return;
        }

        try{
            String text = messageInput.getText().toString();
            // Edit, reply and delete state are read inside sendMessage, so this single call covers
            // editing too.
            if(text.length() > 0){
                sendMessage(text, 0);
                return;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // Reached when the text is empty or reading it threw.
        Toast.makeText(this, "Слишком короткий комментарий", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause(){
        // Stops the pending poll so no requests run while the screen is not visible. A request
        // already in flight will not reschedule because of the resumed-state check.
        if(reloadTimer != null) reloadTimer.cancel();
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Each resume reloads from the newest id with a full list refresh and restarts the polling
        // chain. If a request is still running, the call returns early and that request's callback
        // schedules the next poll.
        loadMessages(true, 0, getFirstMessageId());
    }
}
