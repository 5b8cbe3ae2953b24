/*
 * Tests the main feed screen and the list viewer against the server from the AppTest base. start
 * and startMain mark the intro as done and build a visible MainActivity; the @Before resets the
 * token to a guest before every test. Tests read the activity's fields directly (posts,
 * loadingInProgress, hasMore, prefs) and poll with waitFor for network results. This class's
 * started only looks at Intents already queued and does not wait. addPost seeds extra posts into
 * the server state, and several tests add them after the first load to make new posts appear.
 */
package com.fenlavan.memes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavan.memes.add.SearchActivity;
import com.fenlavan.memes.intro.AppIntroActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

public class FeedTest extends AppTest {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** A user who has been through the intro. */
    static MainActivity startMain() {
        return start(new Intent(app(), MainActivity.class)).get();
    }

    static ActivityController<MainActivity> start(Intent intent) {
        // commit is synchronous, so onCreate already sees the intro marked done (value 1).
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt(AppHelper.showIntroKey, 1).commit();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
    }

    /** Logs a seed user in as the app keeps its token ("" is a guest). */
    static void login(String token) {
        AppHelper.saveToken(app(), token);
    }

    /**
     * Reads post_id of the i-th loaded post; JSONObject throws if that index or key is missing.
     */
    static int id(MainActivity main, int i) throws Exception {
        return main.posts.getJSONObject(i).getInt("post_id");
    }

    /** The next activity started by a, of class c (others are skipped). */
    static Intent started(android.app.Activity a, Class<?> c) {
        // Intents of other classes are consumed while searching. The method returns null once the
        // queue is empty, without waiting.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    /**
     * Seeds an approved image post by author 2, dated now; for id 11 the content is media/p11.jpg.
     */
    static State.Post addPost(State st, int id) {
        State.Post p = new State.Post();
        p.id = id; p.author = 2; p.state = 1; p.type = "image"; p.content = "media/p" + id + ".jpg"; p.date = State.now();
        st.posts.add(p);
        return p;
    }

    @Before
    public void guest() {
        login(""); // the app keeps the token in a static cache, which outlives one test
    }

    @Test // A1, A4
    public void startShowsTheNewListNewestFirstWithItsCountersForTheTokensUser() throws Exception {
        login("token-anna");
        MainActivity main = startMain();
        assertTrue(waitFor(() -> main.posts.length() > 0));
        // Newest first: post 8 heads the list, then post 7.
        assertEquals(8, id(main, 0));
        assertEquals(7, id(main, 1));
        assertTrue(main.posts.getJSONObject(0).getBoolean("is_followed")); // Anna follows Boris, post 8's author
        RecyclerView list = main.findViewById(R.id.mList);
        // Row 0 is bound asynchronously, so the test polls until its like counter shows "2".
        assertTrue(waitFor(() -> {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
            return row != null && "2".contentEquals(((TextView) row.itemView.findViewById(R.id.txt_like)).getText());
        }));
    }

    @Test // A4
    public void scrollingNearTheEndLoadsOlderPagesUntilAnEmptyOne() throws Exception {
        MainActivity main = startMain();
        main.pageSize = 3; // the page size the app sends as cnt
        assertTrue(waitFor(() -> main.posts.length() == 3));
        // pageSize was changed after the first load began, so a confirmed reload is needed to make
        // the first page three posts.
        click(main.findViewById(R.id.btn_tag_new)); // a reload whose first page is as long as the list was
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(waitFor(() -> main.posts.length() == 3 && !main.loadingInProgress));
        RecyclerView list = main.findViewById(R.id.mList);
        assertTrue(waitFor(() -> { // the user swipes on, a page at a time
            // Each poll scrolls one list height, until the screen records that an empty page ended
            // the list.
            list.scrollBy(0, list.getHeight());
            return !main.hasMore;
        }));
        assertEquals(8, main.posts.length());
        // All eight seeded posts are loaded, with ids 8 down to 1 in order.
        for (int i = 0; i < 8; i++) assertEquals(8 - i, id(main, i));
    }

    @Test // A4
    public void aStoredPostWithNoContentDropsNoLaterPost() throws Exception {
        MainActivity main = startMain();
        assertTrue(waitFor(() -> main.posts.length() == 8));
        main.posts.getJSONObject(7).put("post_content", ""); // a post with no media
        // Appends one more post after an entry whose content was emptied; the count rising from 8
        // to 9 shows the new post was kept.
        main.appendPosts("[{\"post_id\":11,\"post_content\":\"" + server.baseUrl() + "/media/p11.jpg\"}]");
        assertEquals(9, main.posts.length());
    }

    @Test // A2
    public void aColdStartWithTheIntroHalfDoneOpensOneIntroAndDoneShowsTheFeed() throws Exception {
        // Intro value 2 marks an intro left partway.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt(AppHelper.showIntroKey, 2).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Intent intro = started(c.get(), AppIntroActivity.class);
        assertNotNull(intro);
        // A second lookup finds nothing, so exactly one intro was started.
        assertNull(started(c.get(), AppIntroActivity.class));
        // The main screen is paused and stopped, as it would be behind the intro.
        c.pause().stop();
        AppIntroActivity a = Robolectric.buildActivity(AppIntroActivity.class, intro).setup().visible().get();
        // The intro's buttons are found by their labels; the rules box is ticked only if it is not
        // ticked already.
        click(findByText(content(a), "\u203A"));
        CheckBox rules = a.findViewById(R.id.cbRules);
        if (!rules.isChecked()) click(rules);
        click(findByText(content(a), "\u2713"));
        assertTrue(a.isFinishing());
        // Finishing the intro stores 1, the same value start writes.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt(AppHelper.showIntroKey, 0));
        // Returning to the main screen must load the feed of eight posts.
        c.restart().resume();
        assertTrue(waitFor(() -> c.get().posts.length() == 8));
    }

    @Test // A6
    public void debugApproveTabShowsTheModerationQueueToModeratorsOnly() throws Exception {
        AppHelper.debug = true;
        login("token-boris");
        MainActivity main = startMain();
        assertTrue(waitFor(() -> main.posts.length() == 8));
        View approve = main.findViewById(R.id.btn_approve);
        // The approve tab shows only in debug mode.
        assertEquals(View.VISIBLE, approve.getVisibility());
        click(approve);
        // For the token-boris user the queue loads empty: nothing in the list and no more pages.
        assertTrue(waitFor(() -> !main.loadingInProgress && !main.hasMore));
        assertEquals(0, main.posts.length());
        // The token changes without restarting the screen; the next request runs as the token-anna
        // user and gets post 10 with the dev bar visible.
        login("token-anna");
        click(approve);
        assertTrue(waitFor(() -> main.posts.length() == 1));
        assertEquals(10, id(main, 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.devBar).getVisibility());
    }

    @Test // A7
    public void listViewerOpensTheListItIsGiven() throws Exception {
        // URL is a server endpoint with an open query string; POS and ADS are passed as the app's
        // own starts would pass them.
        Intent i = new Intent(app(), ImagesActivity.class).putExtra("TITLE", "Best").putExtra("URL", "best.php?")
                .putExtra("POS", 0).putExtra("ADS", false);
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, i).setup().visible().get();
        assertTrue(waitFor(() -> images.posts.length() == 2));
        assertEquals(8, images.posts.getJSONObject(0).getInt("post_id"));
        assertEquals(7, images.posts.getJSONObject(1).getInt("post_id"));
        assertEquals("Best", images.getSupportActionBar().getTitle());
    }

    @Test // A7
    public void listViewerPagesOnAndKeepsEveryDistinctPost() throws Exception {
        String media = server.baseUrl() + "/media/";
        String json = "[{\"post_id\":8,\"act_id\":7,\"type\":\"image\",\"post_content\":\"" + media + "p8.jpg\",\"author\":2,\"author_name\":\"Boris\"},"
                + "{\"post_id\":4,\"type\":\"image\",\"post_content\":\"\",\"author\":1,\"author_name\":\"Anna\"},"
                + "{\"post_id\":3,\"type\":\"image\",\"post_content\":\"" + media + "p3.gif\",\"author\":2,\"author_name\":\"Boris\"}]";
        // Given a JSON extra, the viewer shows the list as given, including the post with empty
        // content, so all three are kept.
        ImagesActivity given = Robolectric.buildActivity(ImagesActivity.class, new Intent(app(), ImagesActivity.class).putExtra("JSON", json)).setup().get();
        assertEquals(3, given.posts.length());

        addPost(server.state, 11);
        addPost(server.state, 12);
        ActivityController<ImagesActivity> c = Robolectric.buildActivity(ImagesActivity.class,
                new Intent(app(), ImagesActivity.class).putExtra("URL", "user_created.php?uid=2"));
        // pageSize is set before create, so the first request already asks for one post; this is
        // why the lifecycle is driven step by step instead of with setup.
        c.get().pageSize = 1; // pages of one post
        ImagesActivity paged = c.create().start().postCreate(null).resume().get();
        for (int n = 1; n <= 3; n++) {
            int count = n;
            assertTrue(waitFor(() -> paged.posts.length() == count && !paged.loadingInProgress));
            // Requests the next page by hand, as scrolling to the end does. Three pages of one
            // post give three posts.
            if (n < 3) paged.loadImages(paged.listKey, false); // as scrolling to the end does
        }
        // The expected order is 11, 12, then 8.
        assertEquals(11, paged.posts.getJSONObject(0).getInt("post_id"));
        assertEquals(12, paged.posts.getJSONObject(1).getInt("post_id"));
        assertEquals(8, paged.posts.getJSONObject(2).getInt("post_id"));
    }

    @Test // A8
    public void aFailedLoadShowsTheReloadButtonWhichReloads() throws Exception {
        AppHelper.baseUrl = "http://127.0.0.1:1"; // nothing listens there
        MainActivity main = startMain();
        View reload = main.findViewById(R.id.btn_reload);
        // The failed first load shows the reload button.
        assertTrue(waitFor(() -> reload.getVisibility() == View.VISIBLE));
        AppHelper.baseUrl = server.baseUrl();
        click(reload);
        assertTrue(waitFor(() -> main.posts.length() == 8));
        // After a successful reload the button is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, reload.getVisibility());
    }

    @Test // A8
    public void theNewTabWithNothingNewAsksBeforeReloading() throws Exception {
        MainActivity main = startMain();
        assertTrue(waitFor(() -> main.posts.length() == 8));
        addPost(server.state, 11);
        // No new-post check has run since the load, so the tab asks before reloading; confirming
        // brings in post 11 first.
        click(main.findViewById(R.id.btn_tag_new));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(waitFor(() -> main.posts.length() == 9));
        assertEquals(11, id(main, 0));
    }

    @Test // A8, A10
    public void newPostsShowABadgeAndAListStaleForTenMinutesReloadsOnReturn() throws Exception {
        ActivityController<MainActivity> c = start(new Intent(app(), MainActivity.class));
        MainActivity main = c.get();
        assertTrue(waitFor(() -> main.posts.length() == 8));
        addPost(server.state, 11);
        // Pausing and resuming triggers the new-post check, which shows a count of 1 on the badge
        // (tagged "3") and stores it under newCountKey.
        c.pause().resume();
        TextView badge = main.findViewById(R.id.btn_tag_new).findViewWithTag("3");
        assertTrue(waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText())));
        assertEquals(1, main.prefs.getInt(AppHelper.newCountKey, 0));
        c.pause().stop();
        // Backdates the list to 11 minutes ago (now minus 660000 ms), past the ten-minute limit,
        // so returning reloads and hides the badge.
        main.prefs.edit().putLong(AppHelper.listTimeKey, System.currentTimeMillis() - 11 * 60_000).commit();
        c.restart().resume();
        assertTrue(waitFor(() -> main.posts.length() == 9));
        assertEquals(11, id(main, 0));
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test // A10
    public void theNewTabWithNewPostsReloadsAndClearsTheBadge() throws Exception {
        ActivityController<MainActivity> c = start(new Intent(app(), MainActivity.class));
        MainActivity main = c.get();
        assertTrue(waitFor(() -> main.posts.length() == 8));
        addPost(server.state, 11);
        addPost(server.state, 12);
        // The check counts the two added posts, so the badge shows "2".
        c.pause().resume();
        TextView badge = main.findViewById(R.id.btn_tag_new).findViewWithTag("3");
        assertTrue(waitFor(() -> "2".contentEquals(badge.getText())));
        // With new posts known, the tab reloads without asking. The stored count goes to 0, and
        // the default of -1 would expose a missing key.
        click(main.findViewById(R.id.btn_tag_new));
        assertTrue(waitFor(() -> main.posts.length() == 10));
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(0, main.prefs.getInt(AppHelper.newCountKey, -1));
    }

    @Test // A9
    public void theStatusCheckSetsTheCreateButtonAdsAndMargin() throws Exception {
        // Server status flags: adding closed, ads off, and a margin of 12.
        server.state.addClosed = true;
        server.state.adsOff = true;
        server.state.margin = 12;
        MainActivity main = startMain();
        assertTrue(waitFor(() -> main.findViewById(R.id.btn_create).getVisibility() == View.GONE));
        assertEquals(12, main.margin);
        click(main.findViewById(R.id.btn_search));
        // SearchActivity must receive ADS false; the default of true makes a missing extra fail.
        assertFalse(started(main, SearchActivity.class).getBooleanExtra("ADS", true));
    }

    @Test // A11
    public void theWorkBannerComesAndGoesWithTheServersWorkInfo() throws Exception {
        server.state.workInfo = "Технические работы до 12:00";
        ActivityController<MainActivity> c = start(new Intent(app(), MainActivity.class));
        View ads = c.get().findViewById(R.id.adRL);
        // The server's work info appears as a text view tagged 334455 in the ad area.
        assertTrue(waitFor(() -> ads.findViewWithTag(334455) != null));
        assertEquals(server.state.workInfo, ((TextView) ads.findViewWithTag(334455)).getText().toString());
        server.state.workInfo = null;
        // Once the info is cleared, the next check on resume removes the view.
        c.pause().resume();
        assertTrue(waitFor(() -> ads.findViewWithTag(334455) == null));
    }

    @Test // A12, A13
    public void theChatBadgeAndTheRedDotFollowTheStoredCounts() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt(AppHelper.unreadMessageCountKey, 3).commit();
        MainActivity main = startMain();
        TextView count = main.findViewById(R.id.messageCount);
        View dot = main.findViewById(R.id.red_dot);
        assertEquals(View.VISIBLE, count.getVisibility());
        // A stored unread count of 3 is shown as is, with the red dot hidden.
        assertEquals("3", count.getText().toString());
        assertEquals(View.GONE, dot.getVisibility());
        main.prefs.edit().putInt(AppHelper.unreadMessageCountKey, 150).putBoolean(AppHelper.eventsReportKey, true).commit();
        // The broadcast makes the screen read the stored counts again; 150 is shown as "99+", and
        // the stored events flag shows the dot.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("Events")); // as the push service does
        idle();
        assertEquals("99+", count.getText().toString());
        assertEquals(View.VISIBLE, dot.getVisibility());
        // showUnreadKey 0 hides the count on the next broadcast.
        main.prefs.edit().putInt(AppHelper.showUnreadKey, 0).commit();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("Events"));
        idle();
        assertEquals(View.GONE, count.getVisibility());
    }

    @Test // A14
    public void anAppLinkOrASharedTextWithItOpensThatPostFirst() throws Exception {
        // the share link as PostActivity builds it: Base64 of the id, no padding; "NQ" is 5, "Ng" is 6
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + AppHelper.domain + "/picture/NQ?from=share"));
        ActivityController<MainActivity> c = start(view.setClass(app(), MainActivity.class));
        MainActivity main = c.get();
        assertTrue(waitFor(() -> main.posts.length() == 8));
        // The linked post's load runs after the default load, so the clock is advanced before post
        // 5 is expected first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the default load's time
        assertTrue(waitFor(() -> !main.loadingInProgress));
        assertEquals(5, id(main, 0));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Смотри: https://" + AppHelper.domain + "/video/Ng");
        // A shared text with a link is delivered to the running screen, which must then put post 6
        // first.
        c.newIntent(send);
        assertTrue(waitFor(() -> main.posts.length() == 8 && main.posts.optJSONObject(0).optInt("post_id") == 6));
    }

    @Test // A15
    public void sharedMediaGoesThroughTheLoginCheckToTheCreateScreen() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // A real file holding the clip, shared by file Uri as another app would share it.
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), Files.readAllBytes(new File("stubs/server/clip.mp4").toPath()));
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video));
        login("token-vera");
        MainActivity main = start(send.setClass(app(), MainActivity.class)).get();
        Intent[] create = new Intent[1];
        assertTrue(waitFor(() -> (create[0] = started(main, CreateActivity.class)) != null));
        // BOOM 4 marks shared media, and IMG must point at a copy with the same length.
        assertEquals(4, create[0].getIntExtra("BOOM", 0));
        Uri copy = create[0].getParcelableExtra("IMG"); // the shared file, copied into the cache
        assertEquals(video.length(), new File(copy.getPath()).length());
    }

    @Test // A16
    public void backMovesToTheNextPostThenASecondBackWithinTwoSecondsExits() throws Exception {
        MainActivity main = startMain();
        assertTrue(waitFor(() -> main.posts.length() == 8));
        // The first back shows str_ask_back_twice and moves the list to index 1 instead of
        // exiting.
        main.onBackPressed();
        assertEquals(main.getString(R.string.str_ask_back_twice), ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> main.visibleIndex == 1));
        assertFalse(main.isFinishing());
        // A second back straight after the first exits.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test // A17
    public void theRatePromptComesOnThe21stCountAndRateOpensTheStore() throws Exception {
        // A stored count of 20 makes this start the 21st, so the rate dialog shows after 15
        // seconds.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("KEY_ASK_RATE", 20).commit();
        MainActivity main = startMain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findByText(dialog.getWindow().getDecorView(), main.getString(R.string.str_ask_rate_title)));
        click(dialog.getButton(DialogInterface.BUTTON_NEUTRAL));
        // Neutral stores -100 and opens the market page for the app's package.
        assertEquals(-100, main.prefs.getInt("KEY_ASK_RATE", 0));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
    }

    @Test // A17
    public void theRateCountRisesUntilThe21stAndNeverStopsIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("KEY_ASK_RATE", 5).commit();
        MainActivity main = startMain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // From 5 no dialog shows; the count only rises, to 6.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(6, main.prefs.getInt("KEY_ASK_RATE", 0));
        main.prefs.edit().putInt("KEY_ASK_RATE", 20).commit();
        // Called directly with the count at 20; the positive button stores -200.
        main.maybeAskRate();
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(-200, main.prefs.getInt("KEY_ASK_RATE", 0));
    }

    @Test // A18
    public void theStartAsksForTheNotificationPermission() {
        MainActivity main = startMain();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The start requests POST_NOTIFICATIONS with request code 101.
        assertEquals(101, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
    }

    @Test // A19
    public void retryingAFailedImageSendsAnErrorReport() throws Exception {
        // The route for post 8's picture yields null, so the picture of the first row cannot load.
        server.route("/media/p8.jpg", r -> null); // the picture of the first post is missing
        MainActivity main = startMain();
        RecyclerView list = main.findViewById(R.id.mList);
        View[] retry = new View[1];
        assertTrue(waitFor(() -> {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
            // The row's reload button becomes visible after the failed load; its view is kept for
            // the click.
            return row != null && (retry[0] = row.itemView.findViewById(R.id.btn_reload)).getVisibility() == View.VISIBLE;
        }));
        click(retry[0]);
        assertTrue(waitFor(() -> !server.state.errors.isEmpty()));
        // The report names post 8 and the failing picture's URL.
        assertEquals("8", server.state.errors.get(0).get("post_id"));
        assertTrue(server.state.errors.get(0).get("url").endsWith("/media/p8.jpg"));
    }
}
