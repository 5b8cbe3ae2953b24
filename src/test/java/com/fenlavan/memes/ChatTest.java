/*
 * Drives the chat screens under Robolectric against the stub server, from seeding the server to
 * checking what the app did. Each test seeds server.state (chats, messages, user flags), then
 * starts the hub, the dialogs list or a chat through the intents the app itself uses. It then acts
 * on views and uses waitFor until the server state, a preference or a view matches. The helpers
 * chain a view action with idle, so queued main-looper work runs before the next check. Assertions
 * read server.state directly while the app's requests change it.
 */
package com.fenlavan.memes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.picker.StickerSheet;

import com.fenlavan.memes.chat.ChatActivity;
import com.fenlavan.memes.chat.DialogsListActivity;
import com.fenlavan.memes.chat.LastInfoActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.State;

/** Area I: the chat (I1-I17) and its stickers (E11), run from the screens that lead to them, against the server. */
public class ChatTest extends AppTest {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Reads the server's live state rather than a copy, so a check made after an app request sees
     * what that request changed.
     */
    State.Chat chat(int id) { return State.find(server.state.chats, c -> c.id == id); }

    /**
     * Searches the messages of every chat for this id and gives null when none matches.
     */
    State.Message message(int id) {
        return server.state.chats.stream().flatMap(c -> c.messages.stream()).filter(m -> m.id == id).findFirst().orElse(null);
    }

    /** A message the server holds, written `ago` seconds back. */
    State.Message say(int chatId, int from, String text, long ago) {
        State.Message m = new State.Message();
        // The new id is one above the highest id in any chat. With the seeded message of id 2 as
        // the only one, the first call gives 3; with no messages at all, orElse(1) gives 2.
        m.id = server.state.chats.stream().flatMap(c -> c.messages.stream()).mapToInt(x -> x.id).max().orElse(1) + 1;
        // A larger ago makes the message older, and ago 0 makes it the newest. Its order in the
        // list is insertion order, not date order.
        m.from = from; m.text = text; m.date = State.now() - ago;
        chat(chatId).messages.add(m);
        return m;
    }

    /** A second chat of Anna's, with Vera, its last message newer than Boris's. */
    void chatWithVera() {
        State.Chat c = new State.Chat();
        c.id = 2; c.users.add(3); c.users.add(1);
        server.state.chats.add(c);
        // Marked read so it adds no unread count, which is why i2 expects no counter on this row.
        say(2, 3, "Anna, hello!", 60).read = true;
    }

    /** The hub as MainActivity.openLastInfo starts it, once check.php has answered. */
    static ActivityController<LastInfoActivity> hub(String token) throws Exception {
        FeedTest.login(token);
        ActivityController<LastInfoActivity> c = Robolectric.buildActivity(LastInfoActivity.class, new Intent(app(), LastInfoActivity.class)).setup().visible();
        // The loading bar turning INVISIBLE is the sign the hub uses for check.php having
        // answered; idle then runs the work that answer queued.
        assertTrue(waitFor(() -> c.get().findViewById(R.id.pbLoading).getVisibility() == View.INVISIBLE));
        idle();
        return c;
    }

    static TabLayout tabs(Activity hub) { return hub.findViewById(R.id.infoTabLayout); }

    /** The list of the Dialogs tab, once it shows this many rows. */
    static RecyclerView dialogs(Activity hub, int rows) throws Exception {
        // The list must exist (its tab page created), hold exactly this many rows and have its
        // sibling loading bar hidden, so the next refresh a test triggers is not dropped.
        assertTrue(waitFor(() -> hub.findViewById(R.id.mList) != null
                && ((RecyclerView) hub.findViewById(R.id.mList)).getAdapter().getItemCount() == rows
                // a load still running would drop the next refresh
                && ((View) hub.findViewById(R.id.mList).getParent()).findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE));
        return hub.findViewById(R.id.mList);
    }

    static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    /** Taps the item of the hub's options menu (the Dialogs tab's menu) with this id. */
    static void hubMenu(Activity hub, int id) {
        // A fresh MenuBuilder takes the place of the action bar: the activity inflates its options
        // panel into it, and the item is then dispatched by id as a tap would be.
        MenuBuilder menu = new MenuBuilder(hub);
        hub.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        hub.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        idle();
    }

    /** The chat as a row of the Dialogs tab opens it, once its first page is shown. */
    static ChatActivity open(String token, int chatId, int me, int other, String name) throws Exception {
        FeedTest.login(token);
        // These extras are the ones i3 reads from the intent a Dialogs row starts, so this entry
        // point matches a tap on a row.
        Intent intent = new Intent(app(), ChatActivity.class).putExtra("CHAT_ID", chatId).putExtra("UID", me)
                .putExtra("SUID", other).putExtra("AVA_TM", 0).putExtra("NAME", name);
        return shown(Robolectric.buildActivity(ChatActivity.class, intent).setup().visible().get());
    }

    static ChatActivity shown(ChatActivity a) throws Exception {
        // The chat hides its loading bar with GONE, where the hub uses INVISIBLE, so each helper
        // waits for its own value.
        assertTrue(waitFor(() -> a.findViewById(R.id.pbLoading).getVisibility() == View.GONE));
        return a;
    }

    /**
     * Chat 1 seen by user 1, with user 2 as the other side.
     */
    static ChatActivity annaWithBoris() throws Exception { return open("token-anna", 1, 1, 2, "Boris"); }

    /** The text view of the loaded message with this text. */
    static TextView bubble(ChatActivity a, String text) throws Exception {
        View list = a.findViewById(R.id.mList);
        // The lambda's result is not kept, so once waitFor succeeds the view is looked up a second
        // time and cast.
        assertTrue(waitFor(() -> findByText(list, text) != null));
        return (TextView) findByText(list, text);
    }

    static boolean gone(ChatActivity a, String text) throws Exception {
        // Gives a boolean instead of asserting, so the caller wraps it in assertTrue.
        return waitFor(() -> findByText(a.findViewById(R.id.mList), text) == null);
    }

    /** Long-presses the bubble of this message and taps the menu item with this title. */
    static void menu(ChatActivity a, String text, int title) throws Exception {
        ((View) bubble(a, text).getParent()).performLongClick();
        // idle lets the popup of the long press show before its item is chosen by its title
        // string.
        idle();
        CommentsTest.choose(a.getString(title));
    }

    static void send(ChatActivity a, String text) {
        ((EditText) a.findViewById(R.id.mText)).setText(text);
        // click idles afterwards, so the send request has been started when this returns.
        click(a.findViewById(R.id.btn_send));
    }

    static boolean snackbar(Activity a, String text) throws Exception {
        // Searches the whole decor view of the window, not only the message list.
        return waitFor(() -> findByText(a.getWindow().getDecorView(), text) != null);
    }

    /** Lets the chat's next poll (every 2.5 s) run. */
    static void nextPoll() {
        // 2600 ms is 100 ms past the 2.5 s interval, so exactly one poll falls due on the looper
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
    }

    /** The switches of Settings → Chats, opened from the settings screen that AppHelper.openSettings starts. */
    static RecyclerView chatSettings() throws Exception {
        Intent intent = new Intent(app(), SettingsActivity.class).putExtra("STATE", 0);
        return chatSettings(Robolectric.buildActivity(SettingsActivity.class, intent).setup().visible().get());
    }

    static RecyclerView chatSettings(SettingsActivity settings) throws Exception {
        // The switches live in the dialog this click opens, so the latest dialog is searched. The
        // helper waits until row 0 is bound.
        ProfileTest.clickText(content(settings), settings.getString(R.string.str_settings_chats));
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.mList);
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(0) != null));
        return list;
    }

    static Switch toggle(RecyclerView switches, int row) throws Exception {
        // Scrolling first makes the row's view holder exist; click then toggles the switch and
        // idles.
        switches.scrollToPosition(row);
        Switch s = ProfileTest.row(switches, row).findViewById(R.id.switchV);
        click(s);
        return s;
    }

    /**
     * -1 is the answer for a key never written, which
     * i15ARowBoundAgainToAnotherSettingWritesNothing relies on.
     */
    static int pref(String key) { return PreferenceManager.getDefaultSharedPreferences(app()).getInt(key, -1); }

    @Test
    public void i1TheMainScreenButtonOpensTheHubOnTheDialogsTabWhenMessagesAreUnread() throws Exception {
        FeedTest.login("token-anna");
        MainActivity main = FeedTest.startMain();
        click(main.findViewById(R.id.btn_last));
        LastInfoActivity hub = ProfileTest.follow(main, LastInfoActivity.class);
        // The tab count reaches 2 only once the check answer has arrived.
        assertTrue(waitFor(() -> tabs(hub).getTabCount() == 2));
        assertEquals(View.VISIBLE, tabs(hub).getVisibility());
        assertEquals(hub.getString(R.string.chat_tab_dialogs), tabs(hub).getTabAt(1).getText().toString());
        // Page index 1 is the Dialogs tab, chosen because the seeded chat has one unread message.
        assertEquals(1, ((ViewPager2) hub.findViewById(R.id.infoPager)).getCurrentItem());
        assertEquals(1, pref(AppHelper.unreadMessageCountKey));
    }

    @Test
    public void i1AChatPushTapOpensTheHub() throws Exception {
        // A push tap is modelled as MainActivity started with the chat request code; 900 ms of
        // looper time lets its delayed start of the hub run.
        Intent tap = new Intent(app(), MainActivity.class).putExtra("TODO", AppHelper.requestCodeChat);
        MainActivity main = FeedTest.start(tap).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNotNull(FeedTest.started(main, LastInfoActivity.class));
    }

    @Test
    public void i1AGuestOrAUserWithMessagesOffGetsTheTodayTabOnly() throws Exception {
        // An empty token logs in as a guest, which gets one page and a hidden tab bar.
        LastInfoActivity guest = hub("").get();
        assertEquals(View.GONE, tabs(guest).getVisibility());
        assertEquals(1, ((ViewPager2) guest.findViewById(R.id.infoPager)).getAdapter().getItemCount());
        // A logged-in user whose stored messages setting is 0 gets the same single page.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt(AppHelper.allowMessagesKey, 0).commit();
        LastInfoActivity off = hub("token-anna").get();
        assertEquals(View.GONE, tabs(off).getVisibility());
        assertEquals(1, ((ViewPager2) off.findViewById(R.id.infoPager)).getAdapter().getItemCount());
    }

    @Test
    public void i2TheDialogsTabListsChatsLatestFirstAndFollowsEvents() throws Exception {
        chatWithVera();
        LastInfoActivity hub = hub("token-anna").get();
        // Vera's row comes first because its message, 60 s old, is newer than Boris's.
        RecyclerView list = dialogs(hub, 2);
        View vera = ProfileTest.row(list, 0), boris = ProfileTest.row(list, 1);
        assertEquals("Vera", text(vera, R.id.txtName));
        assertEquals("Anna, hello!", text(vera, R.id.txtMessage));
        assertEquals(View.GONE, vera.findViewById(R.id.messageCount).getVisibility());
        assertEquals("Boris", text(boris, R.id.txtName));
        assertEquals("1", text(boris, R.id.messageCount));
        // The expected text is formatted with the default time zone of the test's JVM, as the
        // app's own formatting would be.
        assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy").format(1765830000_000L), text(boris, R.id.messageTime));
        say(1, 2, "Are you there?", 0);
        // After a new message on the server, the Events broadcast makes the list reload. Boris's
        // row must move to the top with a count of 2.
        LocalBroadcastManager.getInstance(hub).sendBroadcast(new Intent("Events")); // as the push service does
        assertTrue(waitFor(() -> "Boris".equals(text(list.getChildAt(0), R.id.txtName))
                && "2".equals(text(list.getChildAt(0), R.id.messageCount))));
        assertEquals("Are you there?", text(list.getChildAt(0), R.id.txtMessage));
        // The unread count stored in preferences follows the reload, waited for because it may be
        // written after the rows update.
        assertTrue(waitFor(() -> pref(AppHelper.unreadMessageCountKey) == 2));
    }

    @Test
    public void i2NoChatsGiveAnEmptyList() throws Exception {
        LastInfoActivity hub = hub("token-vera").get();
        assertEquals(2, tabs(hub).getTabCount());
        ((ViewPager2) hub.findViewById(R.id.infoPager)).setCurrentItem(1);
        dialogs(hub, 0);
        assertEquals(0, pref(AppHelper.unreadMessageCountKey));
    }

    @Test
    public void i2TheDialogsScreenPagesOnAndALoadWithNoAnswerStopsNoLaterOne() throws Exception {
        // Chats 2 to 60 plus the seeded chat 1 give 60 rows. Each message is id seconds old, so
        // chat 2 is the newest after Boris's.
        for (int id = 2; id <= 60; id++) {
            State.Chat c = new State.Chat();
            c.id = id; c.users.add(3); c.users.add(1);
            server.state.chats.add(c);
            say(id, 3, "Hi " + id, id).read = true;
        }
        FeedTest.login("token-anna");
        Intent intent = new Intent(app(), DialogsListActivity.class).putExtra("UID", 1);
        ActivityController<DialogsListActivity> c = Robolectric.buildActivity(DialogsListActivity.class, intent).setup().visible();
        RecyclerView list = c.get().findViewById(R.id.mList);
        assertTrue(waitFor(() -> { // down to the end of the first page of 50, where the next one comes in
            // Each round scrolls to the last row, which lets the next page come in past the first
            // page of 50.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == 60;
        }));
        String chatUrl = AppHelper.chatUrl;
        // Requests to a port where nothing listens fail, so the reload started by resume ends
        // without an answer.
        AppHelper.chatUrl = "http://127.0.0.1:1"; // nothing answers there
        c.pause().resume();
        // The failed load must still end with its loading bar hidden; after chatUrl is restored, a
        // later reload has to fill the list again.
        assertTrue(waitFor(() -> c.get().findViewById(R.id.pbLoading).getVisibility() == View.INVISIBLE));
        AppHelper.chatUrl = chatUrl;
        c.pause().resume();
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() >= 50));
    }

    @Test
    public void i3ARowOpensItsChatWithTheOtherUser() throws Exception {
        LastInfoActivity hub = hub("token-anna").get();
        click(ProfileTest.row(dialogs(hub, 1), 0));
        // getNextStartedActivity removes the intent, so later calls see only newer starts.
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("CHAT_ID", 0));
        assertEquals(1, intent.getIntExtra("UID", 0));
        assertEquals(2, intent.getIntExtra("SUID", 0));
        ChatActivity a = shown(Robolectric.buildActivity(ChatActivity.class, intent).setup().visible().get());
        View bar = a.getSupportActionBar().getCustomView();
        assertEquals("Boris", text(bar, R.id.userName));
        // The other user's name sits in the custom action bar view, and the plain title stays
        // empty.
        assertEquals("", a.getSupportActionBar().getTitle().toString());
        bubble(a, "Hi Anna, seen my last post?");
        click(bar.findViewById(R.id.userAVA));
        // The avatar in the bar opens the profile of the other user, id 2.
        assertEquals(2, FeedTest.started(a, ProfileActivity.class).getIntExtra("UID", 0));
    }

    @Test
    public void i4DeleteAConversation() throws Exception {
        LastInfoActivity hub = hub("token-anna").get();
        ProfileTest.row(dialogs(hub, 1), 0).performLongClick();
        CommentsTest.choose(hub.getString(R.string.chat_str_menu_delete_chat));
        // Deleting asks first, and only confirming removes the chat on the server and empties the
        // list.
        assertEquals(hub.getString(R.string.chat_ask_delete_chat), ProfileTest.dialogText());
        ProfileTest.confirm();
        assertTrue(waitFor(() -> server.state.chats.isEmpty()));
        dialogs(hub, 0);
    }

    @Test
    public void i5MuteAndUnmuteAConversation() throws Exception {
        LastInfoActivity hub = hub("token-anna").get();
        RecyclerView list = dialogs(hub, 1);
        ProfileTest.row(list, 0).performLongClick();
        CommentsTest.choose(hub.getString(R.string.chat_str_menu_mute_user));
        // The server keeps a state per user in each chat: 1 after mute, 0 after unmute, with the
        // row's state icon shown or hidden to match.
        assertTrue(waitFor(() -> chat(1).states.getOrDefault(1, 0) == 1 && list.getChildAt(0).findViewById(R.id.imgState).getVisibility() == View.VISIBLE));
        ProfileTest.row(list, 0).performLongClick();
        CommentsTest.choose(hub.getString(R.string.chat_str_menu_unmute_user));
        assertTrue(waitFor(() -> chat(1).states.getOrDefault(1, 0) == 0 && list.getChildAt(0).findViewById(R.id.imgState).getVisibility() == View.GONE));
    }

    @Test
    public void i5AHeldTouchOnARowOpensItsMenuAndNotTheChat() throws Exception {
        LastInfoActivity hub = hub("token-anna").get();
        View row = ProfileTest.row(dialogs(hub, 1), 0);
        // A hand-made touch held for 1000 ms of looper time makes a long press. The later
        // ACTION_UP must not also count as a tap that opens the chat.
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        assertNull(shadowOf(hub).getNextStartedActivity());
        CommentsTest.choose(hub.getString(R.string.chat_str_menu_mute_user));
        assertTrue(waitFor(() -> chat(1).states.getOrDefault(1, 0) == 1 && ((RecyclerView) hub.findViewById(R.id.mList)).getChildAt(0).findViewById(R.id.imgState).getVisibility() == View.VISIBLE));
    }

    @Test
    public void i6BlockAConversationAndUnblockItFromATap() throws Exception {
        LastInfoActivity hub = hub("token-anna").get();
        RecyclerView list = dialogs(hub, 1);
        ProfileTest.row(list, 0).performLongClick();
        CommentsTest.choose(hub.getString(R.string.chat_str_menu_block_user));
        // Blocking sets state 2 and hides the unread counter. A tap on a blocked row opens its
        // menu with Unblock instead of the chat.
        assertTrue(waitFor(() -> chat(1).states.getOrDefault(1, 0) == 2 && list.getChildAt(0).findViewById(R.id.messageCount).getVisibility() == View.GONE));
        click(ProfileTest.row(list, 0));
        assertNull(shadowOf(hub).getNextStartedActivity());
        CommentsTest.choose(hub.getString(R.string.chat_str_menu_unblock_user));
        assertTrue(waitFor(() -> chat(1).states.getOrDefault(1, 0) == 0 && list.getChildAt(0).findViewById(R.id.imgState).getVisibility() == View.GONE));
    }

    @Test
    public void i7ReadAConversationMarksItReadAndShowsTheOtherUserOnline() throws Exception {
        // Marking user 2 as seen now makes the bar say online; the own read message is expected to
        // show the third state icon.
        chat(1).seen.put(2, State.now());
        say(1, 1, "Yes, lovely", 30).read = true;
        ChatActivity a = annaWithBoris();
        assertEquals("online", text(a.getSupportActionBar().getCustomView(), R.id.userNetwork));
        bubble(a, "Hi Anna, seen my last post?");
        bubble(a, a.getString(R.string.chat_str_system_message));
        ImageView seen = ((View) bubble(a, "Yes, lovely").getParent()).findViewById(R.id.messageState);
        assertEquals(R.drawable.chat_message_state3, shadowOf(seen.getDrawable()).getCreatedFromResId());
        // The next poll reports the chat as read, so the server marks Boris's message 2 read.
        nextPoll();
        assertTrue(waitFor(() -> message(2).read));
    }

    @Test
    public void i7OlderPagesLoadWhenScrollingUpAndTheDownButtonCountsNewMessages() throws Exception {
        // i % 2 + 1 alternates senders (2 for odd i, 1 for even). Ages fall from 599 to 575 s, so
        // Message 25 is the newest.
        for (int i = 1; i <= 25; i++) say(1, i % 2 + 1, "Message " + i, 600 - i);
        ChatActivity a = annaWithBoris();
        RecyclerView list = a.findViewById(R.id.mList);
        bubble(a, "Message 25");
        // The chat holds 26 messages with the seeded one, and fewer adapter items show that only a
        // page was loaded.
        assertTrue(list.getAdapter().getItemCount() < 25); // a page, not all 26
        assertTrue(waitFor(() -> { // up to the top, where the older page comes in
            // The last adapter position is the top of the chat, where scrolling brings in the
            // older page holding the seeded message.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return findByText(list, "Hi Anna, seen my last post?") != null;
        }));
        View down = a.findViewById(R.id.btnDown);
        assertTrue(waitFor(() -> down.getVisibility() == View.VISIBLE));
        say(1, 2, "New one", 0);
        nextPoll();
        // While the list is scrolled away from the bottom, a message arriving through a poll is
        // counted on the down button, and tapping it clears the count.
        assertTrue(waitFor(() -> "1".equals(((TextView) a.findViewById(R.id.messageCount)).getText().toString())));
        click(down);
        assertEquals(View.GONE, a.findViewById(R.id.messageCount).getVisibility());
        bubble(a, "New one");
    }

    @Test
    public void i7APausedChatPollsNoMoreUntilItResumes() throws Exception {
        FeedTest.login("token-anna");
        Intent intent = new Intent(app(), ChatActivity.class).putExtra("CHAT_ID", 1).putExtra("UID", 1).putExtra("SUID", 2).putExtra("NAME", "Boris");
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent).setup().visible();
        ChatActivity a = shown(c.get());
        bubble(a, "Hi Anna, seen my last post?");
        synchronized (server) { // the server answers nothing while the test holds it, so the poll is still out when checked
            nextPoll();
            // loadingMessages is private and is read through reflection; the held monitor keeps
            // this poll's request unanswered.
            assertTrue(ReflectionHelpers.<Boolean>getField(a, "loadingMessages")); // a poll runs
        }
        c.pause();
        // After pause the poll still in flight is let finish; no further poll may start.
        assertTrue(waitFor(() -> !ReflectionHelpers.<Boolean>getField(a, "loadingMessages")));
        say(1, 2, "While you were away", 0);
        nextPoll();
        assertTrue(waitFor(() -> !ReflectionHelpers.<Boolean>getField(a, "loadingMessages")));
        // With a poll interval passed while paused, the new message must still be absent. Only
        // resume fetches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(findByText(a.findViewById(R.id.mList), "While you were away"));
        c.resume();
        bubble(a, "While you were away");
    }

    @Test
    public void i8SendATextMessage() throws Exception {
        ChatActivity a = annaWithBoris();
        send(a, "Not yet, show me");
        bubble(a, "Not yet, show me");
        // Index 1 is the message appended after the seeded one.
        State.Message m = chat(1).messages.get(1);
        assertEquals("Not yet, show me", m.text);
        assertEquals(1, m.from);
        assertEquals("", ((EditText) a.findViewById(R.id.mText)).getText().toString());
    }

    @Test
    public void i8ARefusedMessageIsReportedAndNotSent() throws Exception {
        // With user 2's chatOff set, the server refuses; the snackbar text is the one it sends
        // back.
        server.state.user(2).chatOff = true;
        ChatActivity a = annaWithBoris();
        send(a, "Hello?");
        assertTrue(snackbar(a, "Boris does not accept messages"));
        assertEquals(1, chat(1).messages.size());
        // The refused text stays in the input so it can be sent again.
        assertEquals("Hello?", ((EditText) a.findViewById(R.id.mText)).getText().toString());
    }

    @Test
    public void i9ReplyToAMessage() throws Exception {
        ChatActivity a = annaWithBoris();
        menu(a, "Hi Anna, seen my last post?", R.string.chat_str_menu_answer);
        assertEquals(View.VISIBLE, a.findViewById(R.id.mAnswer).getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.txtAnswer)).getText().toString().contains("Hi Anna, seen my last post?"));
        send(a, "Which one?");
        TextView reply = bubble(a, "Which one?");
        // replyTo holds the id of the quoted message, the seeded message 2. The reply panel closes
        // once sent.
        assertEquals(2, chat(1).messages.get(1).replyTo);
        TextView quote = ((View) reply.getParent()).findViewById(R.id.replyText);
        assertEquals(View.VISIBLE, quote.getVisibility());
        assertTrue(quote.getText().toString().endsWith("Hi Anna, seen my last post?"));
        assertEquals(View.GONE, a.findViewById(R.id.mAnswer).getVisibility());
    }

    @Test
    public void i10EditOwnMessage() throws Exception {
        State.Message mine = say(1, 1, "Helo", 10);
        ChatActivity a = annaWithBoris();
        menu(a, "Helo", R.string.chat_str_menu_edit);
        EditText input = a.findViewById(R.id.mText);
        assertEquals("Helo", input.getText().toString());
        send(a, "Hello");
        bubble(a, "Hello");
        // Editing changes the same server message in place, so the count stays at 2.
        assertEquals("Hello", mine.text);
        assertEquals(2, chat(1).messages.size());
    }

    @Test
    public void i10TheEditItemIsOfferedForOwnMessagesOnly() throws Exception {
        ChatActivity a = annaWithBoris();
        ((View) bubble(a, "Hi Anna, seen my last post?").getParent()).performLongClick();
        idle();
        // The long-press menu is a popup window, so its items are searched in the popup's content
        // view.
        View items = shadowOf(app()).getLatestPopupWindow().getContentView();
        assertNotNull(findByText(items, a.getString(R.string.chat_str_menu_answer)));
        assertNull(findByText(items, a.getString(R.string.chat_str_menu_edit)));
    }

    @Test
    public void i11DeleteOwnMessage() throws Exception {
        say(1, 1, "Oops", 10);
        ChatActivity a = annaWithBoris();
        menu(a, "Oops", R.string.chat_str_menu_delete);
        assertTrue(gone(a, "Oops"));
        assertEquals(1, chat(1).messages.size());
    }

    @Test
    public void i11ARefusedDeleteLeavesTheNextMessageANewOne() throws Exception {
        ChatActivity a = annaWithBoris();
        menu(a, "Hi Anna, seen my last post?", R.string.chat_str_menu_delete);
        // Deleting another user's message is refused with a snackbar, and the next send creates a
        // new message while the original stays shown.
        assertTrue(snackbar(a, "Only your own messages can be changed"));
        send(a, "Sorry, I meant to answer");
        bubble(a, "Sorry, I meant to answer");
        assertEquals(2, chat(1).messages.size());
        bubble(a, "Hi Anna, seen my last post?");
    }

    @Test
    public void i12CopyAMessage() throws Exception {
        ChatActivity a = annaWithBoris();
        menu(a, "Hi Anna, seen my last post?", R.string.chat_str_menu_copy);
        assertTrue(snackbar(a, a.getString(R.string.chat_str_message_copied)));
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is read back from the first item of the primary clip.
        assertEquals("Hi Anna, seen my last post?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void e11TheSendButtonOfAnEmptyInputSendsASticker() throws Exception {
        ChatActivity a = annaWithBoris();
        click(a.findViewById(R.id.btn_send));
        // With the input empty, send opens the sticker sheet, found by the fragment tag "test".
        StickerSheet sheet = (StickerSheet) a.getSupportFragmentManager().findFragmentByTag("test");
        RecyclerView grid = sheet.getView().findViewById(R.id.mList);
        assertTrue(waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null));
        click(grid.findViewHolderForAdapterPosition(0).itemView);
        assertTrue(waitFor(() -> chat(1).messages.size() == 2));
        // A sticker is stored as a message of type 1 whose text is the sticker's URL on the stub
        // server.
        assertEquals(1, chat(1).messages.get(1).type);
        assertEquals(server.baseUrl() + "/stickers/cat.png", chat(1).messages.get(1).text);
        assertTrue(waitFor(() -> a.findViewById(R.id.messageMedia) != null));
    }

    @Test
    public void i14MessagesOffFromTheHubMenuAndOnAgainFromSettings() throws Exception {
        ActivityController<LastInfoActivity> c = hub("token-anna");
        dialogs(c.get(), 1);
        // Disabling from the hub menu hides the tabs at once; the server flag changes once its
        // request is answered.
        hubMenu(c.get(), R.id.chat_menu_disable);
        assertEquals(View.GONE, tabs(c.get()).getVisibility());
        assertTrue(waitFor(() -> server.state.user(1).chatOff));
        RecyclerView switches = chatSettings();
        // Row 0 showed the stored off, so one tap turns it on. Resuming the hub brings the Dialogs
        // tab back.
        assertTrue(toggle(switches, 0).isChecked()); // it showed the stored "off"; now on
        assertEquals(1, pref(AppHelper.allowMessagesKey));
        assertTrue(waitFor(() -> !server.state.user(1).chatOff));
        c.pause().resume();
        assertTrue(waitFor(() -> tabs(c.get()).getVisibility() == View.VISIBLE && tabs(c.get()).getTabCount() == 2));
    }

    @Test
    public void i14MessagesOffFromSettingsDropTheDialogsTab() throws Exception {
        ActivityController<LastInfoActivity> c = hub("token-anna");
        dialogs(c.get(), 1);
        hubMenu(c.get(), R.id.chat_menu_settings);
        SettingsActivity settings = ProfileTest.follow(c.get(), SettingsActivity.class);
        // The settings screen here is the one the hub menu started, not a new one. Turning row 0
        // off writes 0, and the hub drops its tabs on resume.
        toggle(chatSettings(settings), 0);
        assertEquals(0, pref(AppHelper.allowMessagesKey));
        assertTrue(waitFor(() -> server.state.user(1).chatOff));
        c.pause().resume();
        assertTrue(waitFor(() -> tabs(c.get()).getVisibility() == View.GONE));
    }

    @Test
    public void i15MessagesOnlyFromPeopleIFollow() throws Exception {
        FeedTest.login("token-anna");
        RecyclerView switches = chatSettings();
        // Row 1 writes the only-following preference and the server flag; a second tap clears the
        // server flag again.
        toggle(switches, 1);
        assertEquals(1, pref(AppHelper.messagesOnlyFollowingKey));
        assertTrue(waitFor(() -> server.state.user(1).chatOnlyFollowing));
        toggle(switches, 1);
        assertTrue(waitFor(() -> !server.state.user(1).chatOnlyFollowing));
    }

    @Test
    public void i15ARowBoundAgainToAnotherSettingWritesNothing() throws Exception {
        FeedTest.login("token-anna");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt(AppHelper.showMessagesNotificationKey, 0).commit();
        RecyclerView switches = chatSettings();
        // the row of "messages allowed" (on) shows "notifications" (off), as when the list recycles it
        switches.getAdapter().bindViewHolder(switches.findViewHolderForAdapterPosition(0), 2);
        assertEquals(-1, pref(AppHelper.allowMessagesKey));
        assertEquals(0, pref(AppHelper.showMessagesNotificationKey));
    }

    @Test
    public void i16ChatNotificationsOnAndOff() throws Exception {
        MyFirebaseMessagingService push = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteMessage unread = new RemoteMessage.Builder("chat@fcm.googleapis.com").addData("unread", "2").addData("message", "Boris: Hi").build();
        // chatSettings() starts a new settings screen on each call. Row 2 turns chat notifications
        // off, then on again on the second call.
        toggle(chatSettings(), 2);
        assertEquals(0, pref(AppHelper.showMessagesNotificationKey));
        push.onMessageReceived(unread);
        // With notifications off, a push posts nothing but still stores its unread count of 2.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(2, pref(AppHelper.unreadMessageCountKey));
        toggle(chatSettings(), 2);
        push.onMessageReceived(unread);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void i17TheUnreadBadgeOff() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt(AppHelper.unreadMessageCountKey, 3).commit();
        // Row 3 turns the unread badge off, so the main screen hides its counter even with 3
        // unread stored.
        toggle(chatSettings(), 3);
        assertEquals(0, pref(AppHelper.showUnreadKey));
        MainActivity main = FeedTest.startMain();
        assertEquals(View.GONE, main.findViewById(R.id.messageCount).getVisibility());
    }
}
