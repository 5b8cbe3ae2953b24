/*
 * Robolectric tests for the app's push handling and settings screens. Each push is built as a
 * RemoteMessage and handed straight to a freshly created MyFirebaseMessagingService. The tests
 * then read the outcome from three places: the shadow NotificationManager, the default
 * SharedPreferences, and the Firebase TopicsStore, which they reach by reflection. The settings
 * helpers chain together: settings opens the screen, tapRow taps a row, and ProfileTest.follow
 * picks up the activity that tap started. Topic operations persist between tests, so freshProcess
 * clears them before every test, and each topics() assertion then covers only that test's own
 * subscribe and unsubscribe calls.
 */
package com.fenlavan.memes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavan.memes.chat.LastInfoActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/** The push and settings jobs (J1-J21). Pushes reach the app's service as FCM hands them on. */
public class PushSettingsTest extends AppTest {
    /**
     * Every helper goes through this Robolectric application, so preferences, system services and
     * started activities all refer to one shared instance.
     */
    static Application app() { return RuntimeEnvironment.getApplication(); }
    /**
     * The tests seed and read the AppHelper keys here; the same preferences object is read by the
     * service and the activities.
     */
    static SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(app()); }

    /**
     * Runs before each test. Without clearing the store, an expected string such as "U!cnt_en,"
     * would also carry the operations left over from earlier tests.
     */
    @Before
    public void freshProcess() {
        FeedTest.login("");
        call(topicStore(), "clearTopicOperations"); // the push SDK and its store outlive a test
    }


    /** A push as FCM delivers it: the service's onMessageReceived with the message the backend sent. */
    static void push(String... kv) {
        // A new service is built for each push, and create() runs its onCreate before any message
        // arrives.
        MyFirebaseMessagingService s = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        RemoteMessage.Builder m = new RemoteMessage.Builder("app@fcm.googleapis.com");
        // The arguments are read as key/value pairs: push("cnt", "2", "title", "New posts") adds
        // cnt=2 and title=New posts. An odd count makes kv[i + 1] run past the end of the array
        // and throw.
        for (int i = 0; i < kv.length; i += 2) m.addData(kv[i], kv[i + 1]);
        // The call is synchronous, so any work the service does inline has finished when it
        // returns; work it posts elsewhere still needs the idle below or a waitFor.
        s.onMessageReceived(m.build());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5)); // the clock goes on between two pushes
    }

    /**
     * The shadow of this manager is what records the posted notifications and the created
     * channels.
     */
    static NotificationManager manager() { return app().getSystemService(NotificationManager.class); }

    /**
     * All notifications the shadow manager currently holds, in its own list order.
     */
    static List<Notification> shown() { return shadowOf(manager()).getAllNotifications(); }

    /** The notification shown last, once there are n. */
    static Notification shown(int n) throws InterruptedException {
        // The count must reach exactly n. If another notification arrives, or this one never does,
        // the assertion fails. For example, shown(2) waits for two and returns index 1.
        assertTrue(waitFor(() -> shown().size() == n));
        return shown().get(n - 1);
    }

    static String text(Notification n) {
        // Joins the title with the big text when that extra is present, and with the plain text
        // otherwise. A title "Boris" with text "Nice one" gives "Boris: Nice one". A missing extra
        // is concatenated as "null".
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(n.extras.containsKey(Notification.EXTRA_BIG_TEXT) ? Notification.EXTRA_BIG_TEXT : Notification.EXTRA_TEXT);
    }

    /** A tap on a notification: the intent its PendingIntent starts. */
    static Intent tap(Notification n) throws Exception {
        // Firing the PendingIntent makes Robolectric record the activity start on the application
        // shadow.
        n.contentIntent.send();
        // Returns the next recorded start and removes it from the queue, so a second tap reads the
        // start that followed.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Calls a method of the push SDK's own, which is not public. */
    static Object call(Object target, String method) {
        try {
            // getDeclaredMethod finds only a no-argument method declared on the exact runtime
            // class, not one it inherits.
            Method m = target.getClass().getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown as AssertionError, so a changed SDK shows up as a
            // failing test.
            throw new AssertionError(e);
        }
    }

    /** The push SDK's store of topic operations, which it keeps until its server takes them. */
    static Object topicStore() {
        try {
            // The class is looked up by name because it is not public. getInstance takes a Context
            // and an Executor.
            Method get = Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredMethod("getInstance", Context.class, Executor.class);
            get.setAccessible(true);
            // The method is static, so the target is null. The executor runs each task on the
            // calling thread, so store work finishes inside the call.
            return get.invoke(null, app(), (Executor) Runnable::run);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The topic operations asked for since the test began, e.g. "S!update_en,U!cnt_en,". */
    static String topics() {
        StringBuilder s = new StringBuilder();
        // Every serialized operation gets a trailing comma, so an empty store yields "" and each
        // expected string in the tests ends with ",".
        for (Object op : (List<?>) call(topicStore(), "getOperations")) s.append(call(op, "serialize")).append(',');
        return s.toString();
    }

    /** The settings screen as AppHelper.openSettings opens it. */
    static SettingsActivity settings(int state) {
        // setup() creates, starts, resumes and shows the activity. STATE selects which rows it
        // lists: state 1 puts About at row 5, as in the six-row list J1 checks.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app(), SettingsActivity.class).putExtra("STATE", state)).setup().visible().get();
    }

    /** The texts of a list's rows, each scrolled to and bound. */
    static List<String> rows(Activity a, int textId) throws InterruptedException {
        RecyclerView list = a.findViewById(R.id.mList);
        List<String> out = new ArrayList<>();
        // Each row is scrolled to before it is read, because RecyclerView binds only the rows it
        // has laid out.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            out.add(((TextView) ProfileTest.row(list, i).findViewById(textId)).getText().toString());
        }
        return out;
    }

    /** Taps the row of a list at this position. */
    static View tapRow(View root, int pos) throws InterruptedException {
        RecyclerView list = root.findViewById(R.id.mList);
        // Same scrolling as in rows: the position has to be laid out before ProfileTest.row can
        // return its view.
        list.scrollToPosition(pos);
        View row = ProfileTest.row(list, pos);
        click(row);
        return row;
    }

    /** Settings, then the Content row: the language and content screen. */
    static SettingsLanguageActivity contentScreen(Activity from) throws InterruptedException {
        // Row 0 is Content in both settings lists that J1 checks.
        tapRow(content(from), 0);
        return ProfileTest.follow(from, SettingsLanguageActivity.class);
    }

    /** Settings, then the Notifications row: the switch of this channel row (0 new, 1 comments, 2 answers, 3 counters). */
    static Switch notifySwitch(int pos) throws InterruptedException {
        // An open notifications dialog is reused, so a second call does not open another settings
        // screen on top. Row 2 is Notifications in the full list from settings(0).
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) tapRow(content(settings(0)), 2);
        // The switches live in the dialog's own RecyclerView, not in the activity's list.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.mList);
        list.scrollToPosition(pos);
        return ProfileTest.row(list, pos).findViewById(R.id.switchV);
    }

    static String[] strings(int... ids) {
        String[] s = new String[ids.length];
        // Resolved through the application, so the strings follow whatever locale is active at
        // that moment.
        for (int i = 0; i < ids.length; i++) s[i] = app().getString(ids[i]);
        return s;
    }

    @Test // J1
    public void settingsFromTheOwnProfileListEveryRow() throws Exception {
        FeedTest.login("token-anna");
        ProfileActivity p = ProfileTest.open(0);
        click(p.settingsButton);
        SettingsActivity s = ProfileTest.follow(p, SettingsActivity.class);
        // The full list from the own profile has nine rows, including the account, logout and
        // delete rows.
        assertEquals(Arrays.asList(strings(R.string.str_settings_content, R.string.str_settings_chats, R.string.str_settings_notification,
                R.string.str_settings_account, R.string.str_settings_rules, R.string.str_settings_privacy, R.string.str_settings_logout,
                R.string.str_settings_delete, R.string.str_settings_about)), rows(s, R.id.txt));
        assertEquals(app().getString(R.string.str_title_settings), s.getSupportActionBar().getTitle());
    }

    @Test // J1: from the post menu the account rows are left out
    public void settingsFromThePostMenuLeaveOutTheAccountRows() throws Exception {
        MainActivity main = FeedTest.startMain();
        assertTrue(waitFor(() -> main.posts.length() > 0));
        click(PostActionsTest.row(main, 0).findViewById(R.id.btn_menu));
        PostActionsTest.menu(R.string.str_post_menu_settings);
        SettingsActivity s = ProfileTest.follow(main, SettingsActivity.class);
        // Reached from the post menu the list has six rows: the account, logout and delete rows
        // are gone.
        assertEquals(Arrays.asList(strings(R.string.str_settings_content, R.string.str_settings_chats, R.string.str_settings_notification,
                R.string.str_settings_rules, R.string.str_settings_privacy, R.string.str_settings_about)), rows(s, R.id.txt));
    }

    /** The main screen, then the app restarted by a row of the language screen, as singleTop with CLEAR_TOP brings it back. */
    static MainActivity restartFromLanguageRow(ActivityController<MainActivity> c, int row) throws InterruptedException {
        // The language screen is opened from a new settings activity while controller c keeps the
        // main screen alive.
        SettingsLanguageActivity lang = contentScreen(settings(0));
        // The main screen is paused and stopped, as it would be behind the settings screens, so
        // the restart below passes through onRestart.
        c.pause().stop();
        tapRow(content(lang), row);
        // The language row must start MainActivity with CLEAR_TOP, not merely finish the settings
        // screens; both points are asserted.
        Intent restart = shadowOf(lang).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The restart intent is delivered to the same controller, which is then restarted, resumed
        // and shown.
        c.newIntent(restart).restart().resume().visible();
        return c.get();
    }

    static boolean tab(MainActivity main, String text) {
        // A tab label is found by its text, which reveals the app language: "New" in English,
        // "Новое" in Russian.
        return findByText(main.findViewById(R.id.btn_tag_new), text) != null;
    }

    @Test // J2
    public void appLanguageRussianRestartsTheAppInRussian() throws Exception {
        ActivityController<MainActivity> c = FeedTest.start(new Intent(app(), MainActivity.class));
        MainActivity before = c.get();
        assertTrue(tab(before, "New"));
        // The exit toast's text is a second check of the app language, made before and after the
        // switch.
        before.onBackPressed();
        assertEquals("Press “Back” again to exit", ShadowToast.getTextOfLatestToast());
        // Row 2 of the language screen sets the app language to Russian.
        MainActivity main = restartFromLanguageRow(c, 2);
        assertTrue(main != before);
        assertTrue(tab(main, "Новое"));
        main.onBackPressed();
        assertEquals("Нажмите «Назад» ещё раз, чтобы выйти", ShadowToast.getTextOfLatestToast());
        assertEquals("ru", prefs().getString(AppHelper.languageKey, ""));
        assertEquals("Настройки", settings(0).getSupportActionBar().getTitle());
    }

    @Test // J3, J13
    public void contentLanguageRussianMovesTheTopicsAndTheFeed() throws Exception {
        State.Post ru = FeedTest.addPost(server.state, 11);
        ru.lang = "ru";
        // This is the oldest post, so once Russian content is shown it must come last, at index 8
        // of nine.
        ru.date = 1765700000; // the oldest
        ActivityController<MainActivity> c = FeedTest.start(new Intent(app(), MainActivity.class));
        assertTrue(waitFor(() -> c.get().posts.length() == 8));
        // Clearing here leaves only the operations that the language switch and the restart
        // produce.
        call(topicStore(), "clearTopicOperations");
        MainActivity main = restartFromLanguageRow(c, 5);
        assertEquals("ru", prefs().getString(AppHelper.languageContentKey, ""));
        // Checked as a prefix, because the restarted main screen may add operations after these
        // four.
        assertTrue(topics().startsWith("U!update_en,U!cnt_en,S!update_ru,S!cnt_ru,"));
        assertTrue(waitFor(() -> main.posts.length() == 9));
        assertEquals(11, FeedTest.id(main, 8));
        assertTrue(tab(main, "New")); // the app's language stays
    }

    /** The feed once a box of the language screen is tapped (and shows ticked or not). */
    static MainActivity feedAfterBox(int row, boolean ticked) throws Exception {
        // A tap toggles the box in that row. The assertion checks the state the tap left it in.
        CheckBox box = tapRow(content(contentScreen(settings(0))), row).findViewById(R.id.cbBool);
        assertEquals(ticked, box.isChecked());
        // A new main screen is started so the feed loads under the changed preference.
        MainActivity main = FeedTest.startMain();
        assertTrue(waitFor(() -> main.posts.length() > 0));
        return main;
    }

    /** The ids of the feed's posts once a content-type box is unticked. */
    static List<Integer> feedWithout(int row) throws Exception {
        MainActivity main = feedAfterBox(row, false);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < main.posts.length(); i++) ids.add(FeedTest.id(main, i));
        return ids;
    }

    @Test // J4
    public void untickingGifsLeavesThemOutOfTheFeed() throws Exception {
        // Row 8 is the GIF box. With it unticked, posts 7 and 3 drop out of the eight.
        assertEquals(Arrays.asList(8, 6, 5, 4, 2, 1), feedWithout(8));
        // The default of 1 makes a missing key fail, not pass.
        assertEquals(0, prefs().getInt(AppHelper.contentGifKey, 1));
    }

    @Test // J5
    public void untickingVideosLeavesThemOutOfTheFeed() throws Exception {
        // Row 9 is the video box. With it unticked, posts 6 and 2 drop out instead.
        assertEquals(Arrays.asList(8, 7, 5, 4, 3, 1), feedWithout(9));
    }

    static long cached(String url) {
        // The number of bytes the media cache holds for this url from offset 0 on.
        return MyApplication.getMediaCache(app()).getCachedBytes(url, 0, -1);
    }

    @Test // J6
    public void preloadBoxDecidesWhetherTheFeedCachesUpcomingVideos() throws Exception {
        String video = server.baseUrl() + "/media/p6.mp4";
        // Row 2 brings the video post into view with preloading unticked (row 10). Absence cannot
        // be waited for, so a fixed sleep and an idle come before checking that nothing was
        // cached.
        PostActionsTest.row(feedAfterBox(10, false), 2); // the video's row
        Thread.sleep(1500);
        idle();
        assertEquals(0, cached(video));
        // Ticked again, the same row must start filling the cache.
        PostActionsTest.row(feedAfterBox(10, true), 2);
        assertTrue(waitFor(() -> cached(video) > 0));
    }

    @Test // J7
    public void newContentSwitchMovesTheTopicAndGatesImagePushes() throws Exception {
        Switch s = notifySwitch(0);
        // Turning row 0 off stores 0 under notifyUpdateKey.
        click(s);
        assertEquals(0, prefs().getInt(AppHelper.notifyUpdateKey, 1));
        push("url", server.baseUrl() + "/thumb.php?id=3", "title", "New post", "body", "A cat");
        // An image push shows nothing while off; the sleep and idle give any thumbnail fetch time
        // to finish before counting.
        Thread.sleep(1000);
        idle();
        assertEquals(0, shown().size());
        // Turning the switch on must also set the global notification flag back to 1.
        prefs().edit().putInt(AppHelper.notifyKey, 0).commit(); // as a login with notifications off leaves it
        click(s);
        assertEquals(1, prefs().getInt(AppHelper.notifyUpdateKey, 0));
        assertEquals(1, prefs().getInt(AppHelper.notifyKey, 0));
        // Off then on: the English update topic is unsubscribed and then subscribed again.
        assertEquals("U!update_en,S!update_en,", topics());
    }

    /** With a channel's switch off a comment push of this type shows nothing; switched on again, it does. */
    static Notification commentPushAfterSwitching(int row, String type) throws Exception {
        // The switch is clicked twice, so the same push is tested with the channel off and then on
        // again.
        Switch s = notifySwitch(row);
        click(s);
        push("title", "Boris", "body", "Nice one", "type", type);
        assertEquals(0, shown().size());
        click(s);
        push("title", "Boris", "body", "Nice one", "type", type);
        return shown(1);
    }

    @Test // J8
    public void commentsSwitchGatesCommentPushes() throws Exception {
        assertEquals("memes_comments", commentPushAfterSwitching(1, "1").getChannelId());
        // The comments switch stores its choice without touching any topic.
        assertEquals("", topics());
    }

    @Test // J9
    public void answersSwitchGatesAnswerPushes() throws Exception {
        Notification n = commentPushAfterSwitching(2, "2");
        assertEquals("memes_answer", n.getChannelId());
        assertEquals("Boris: Nice one", text(n));
    }

    @Test // J10
    public void countersSwitchMovesTheTopicAndGatesCountPushes() throws Exception {
        // Turning the counters switch off unsubscribes the English count topic.
        click(notifySwitch(3));
        assertEquals("U!cnt_en,", topics());
        push("cnt", "4", "title", "New posts", "body", "4 new posts");
        assertEquals(0, shown().size());
        // A count push is dropped while the switch is off and adds nothing to the new-post badge
        // count.
        assertEquals(0, prefs().getInt(AppHelper.newCountKey, 0));
    }

    @Test // J7, J10: a row the list binds again to another channel, as a scroll does
    public void aSwitchRowBoundToAnotherChannelLeavesTheFirstAlone() throws Exception {
        // Counters start off, so the rebound row must show unchecked.
        prefs().edit().putInt(AppHelper.notifyCountKey, 0).commit();
        Switch s = notifySwitch(0);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.mList);
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(list.findContainingViewHolder(s), 3);
        assertFalse(s.isChecked());
        // Rebinding must not fire the old channel's listener: the update key keeps its value and
        // no topic moves.
        assertEquals(1, prefs().getInt(AppHelper.notifyUpdateKey, 1));
        assertEquals("", topics());
    }

    @Test // J11
    public void aboutShowsTheVersionAndTheDeviceId() throws Exception {
        tapRow(content(settings(1)), 5);
        // The About dialog joins the version and the device id, separated by blank lines.
        assertEquals("Ver: 21\n\nID: " + AppHelper.getDeviceId(app()), ProfileTest.dialogText());
    }

    @Test // J12
    public void channelsExistOnceTheMainScreenStarts() throws Exception {
        FeedTest.startMain();
        // Five channels exist, and the count channel has minimum importance.
        assertEquals(5, manager().getNotificationChannels().size());
        assertEquals(NotificationManager.IMPORTANCE_MIN, manager().getNotificationChannel("memes_cnt").getImportance());
    }

    @Test // J12, J17
    public void imagePushPostedBeforeAnyStartMakesTheChannelsAndATapShowsThatPostFirst() throws Exception {
        push("url", server.baseUrl() + "/thumb.php?id=3", "title", "New post", "body", "A cat");
        Notification n = shown(1);
        // The push handler creates the channels by itself, before any activity has started.
        assertEquals(5, manager().getNotificationChannels().size());
        assertEquals("memes_new", n.getChannelId());
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        // A later chat push must not change the first notification's tap target, which still opens
        // post 3 first.
        push("unread", "1", "message", "Boris: hi"); // a later notification leaves this one's action as it was
        MainActivity main = FeedTest.start(tap(n)).get();
        assertTrue(waitFor(() -> main.posts.length() > 0));
        assertEquals(3, FeedTest.id(main, 0));
    }

    @Test // J13
    public void startSubscribesTheTopicsOfTheContentLanguage() throws Exception {
        FeedTest.startMain();
        // A first start unsubscribes the plain update and cnt topics and subscribes their English
        // forms.
        assertTrue(waitFor(() -> topics().equals("U!update,U!cnt,S!update_en,S!cnt_en,")));
    }

    @Test // J13: a switched-off channel is unsubscribed at each start, and the moderator build takes "develop"
    public void startUnsubscribesSwitchedOffTopicsAndDebugAddsDevelop() throws Exception {
        AppHelper.debug = true;
        // With counters off, the English count topic is unsubscribed at start. The debug flag adds
        // a subscription to develop.
        prefs().edit().putInt(AppHelper.notifyCountKey, 0).commit();
        FeedTest.startMain();
        assertTrue(waitFor(() -> topics().equals("U!update,U!cnt,S!update_en,U!cnt_en,S!develop,")));
    }

    @Test // J14
    public void confirmationPushSendsItsHashBackEvenWithNotificationsOff() throws Exception {
        FeedTest.login("token-vera");
        // The hash the server expects back from this user's confirmation push.
        server.state.user(3).confirmation = "h-42";
        prefs().edit().putInt(AppHelper.notifyKey, 0).commit();
        push("confirmation", "h-42");
        // The hash must reach the server even with notifications off, and nothing is shown.
        assertTrue(waitFor(() -> server.state.user(3).confirmed));
        assertEquals(0, shown().size());
    }

    @Test // J15: the event goes to the analytics SDK, whose measurement service this host lacks; the user sees nothing
    public void logPushShowsNothingEvenWithATitle() throws Exception {
        push("log", "1", "title", "Vera", "body", "answered you", "state", "1");
        assertEquals(0, shown().size());
        // A log push shows nothing and leaves the events count untouched.
        assertEquals(0, prefs().getInt(AppHelper.eventsCountKey, 0));
    }

    @Test // J16
    public void settingsPushWritesAndRemovesPreferences() throws Exception {
        push("settings", "1", "key", AppHelper.contentGifKey, "type", "I", "val", "0");
        push("settings", "1", "key", "KEY_NOTE", "type", "S", "val", "hello");
        assertEquals(0, prefs().getInt(AppHelper.contentGifKey, 1));
        assertEquals("hello", prefs().getString("KEY_NOTE", ""));
        // Type X, sent without a value, removes the key.
        push("settings", "1", "key", "KEY_NOTE", "type", "X");
        assertFalse(prefs().contains("KEY_NOTE"));
        assertEquals(0, shown().size());
    }

    @Test // J18
    public void countPushAddsToTheNewBadgeAndShowsTheTotal() throws Exception {
        MainActivity main = FeedTest.startMain();
        assertTrue(waitFor(() -> main.posts.length() > 0));
        push("cnt", "2", "title", "New posts", "body", "2 new posts");
        push("cnt", "3", "title", "New posts", "body", "3 new posts");
        Notification n = shown(1);
        assertEquals("memes_cnt", n.getChannelId());
        // The two counts add up: 2 + 3 = 5. The notification number, the stored count and the
        // badge all show the total, and there is still only one notification.
        assertEquals(5, n.number);
        assertEquals(5, prefs().getInt(AppHelper.newCountKey, 0));
        // The badge is the view tagged "3" under the New tab.
        TextView badge = main.findViewById(R.id.btn_tag_new).findViewWithTag("3");
        assertEquals("5", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test // J19
    public void unreadPushStoresTheCountShowsTheMessageAndATapOpensTheChats() throws Exception {
        ActivityController<MainActivity> c = FeedTest.start(new Intent(app(), MainActivity.class));
        push("unread", "3", "message", "Boris: hi");
        Notification n = shown(1);
        assertEquals("memes_chat", n.getChannelId());
        assertEquals(app().getString(R.string.chat_str_notify_new_message) + ": Boris: hi", text(n));
        // The unread count from the push shows on the main screen's message counter.
        assertEquals("3", ((TextView) c.get().findViewById(R.id.messageCount)).getText().toString());
        // The tap's intent goes back into the running main screen, which must then open the chat
        // list.
        c.newIntent(tap(n));
        assertTrue(waitFor(() -> FeedTest.started(c.get(), LastInfoActivity.class) != null));
    }

    @Test // J19: the chat settings switches
    public void unreadPushWithoutChatNotificationsOrMessagesShowsNothing() throws Exception {
        // With chat notifications off, the unread count is still stored.
        prefs().edit().putInt(AppHelper.showMessagesNotificationKey, 0).commit();
        push("unread", "2", "message", "Boris: hi");
        assertEquals(2, prefs().getInt(AppHelper.unreadMessageCountKey, 0));
        // With notifications on but messages disallowed, the count updates and still nothing is
        // shown.
        prefs().edit().putInt(AppHelper.showMessagesNotificationKey, 1).putInt(AppHelper.allowMessagesKey, 0).commit();
        push("unread", "4", "message", "Boris: hi");
        assertEquals(4, prefs().getInt(AppHelper.unreadMessageCountKey, 0));
        assertEquals(0, shown().size());
    }

    @Test // J20
    public void commentPushWithAStateLightsTheRedDot() throws Exception {
        MainActivity main = FeedTest.startMain();
        View dot = main.findViewById(R.id.red_dot);
        assertEquals(View.GONE, dot.getVisibility());
        // A comment push with state 1 raises the events count to 1 and shows the red dot.
        push("title", "Vera", "body", "answered you", "type", "2", "state", "1");
        assertEquals("Vera: answered you", text(shown(1)));
        assertEquals(1, prefs().getInt(AppHelper.eventsCountKey, 0));
        assertEquals(View.VISIBLE, dot.getVisibility());
        // State 2 marks a report, keeps the count at 1 and is shown on the answer channel.
        push("title", "Support", "body", "Your report", "state", "2");
        assertEquals("memes_answer", shown(2).getChannelId());
        assertTrue(prefs().getBoolean(AppHelper.eventsReportKey, false));
        assertEquals(1, prefs().getInt(AppHelper.eventsCountKey, 0));
        Intent open = tap(shown(2));
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // A tap on the report notification opens the main screen without that extra.
        assertFalse(open.hasExtra("TODO"));
    }

    @Test // J21
    public void pushWithANotificationPartShowsItOnTheNewChannel() throws Exception {
        // The gcm.n.* keys form the message's notification part, which is shown on the new-content
        // channel.
        push("gcm.n.e", "1", "gcm.n.title", "Memes", "gcm.n.body", "Fresh posts");
        Notification n = shown(1);
        assertEquals("memes_new", n.getChannelId());
        assertEquals("Memes: Fresh posts", text(n));
    }
}
