/*
 * Robolectric tests that drive a post's row and its menus against the stub server, then check the
 * server's State (likes, favourites, follows, reports, tags) and what the row or screen shows.
 * Most tests start through feed, which stores a token, grants notifications and empties
 * FileProvider's root cache before launching the main screen. row then scrolls to a position and
 * waits until its holder is bound and its counters have arrived. Menu entries are tapped by their
 * text through menu. started and chooser drain the activity's queue of started intents, so each
 * call consumes what it reads and a later call sees only newer intents.
 */
package com.fenlavan.memes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.State;

/** Area B: the actions on a post, from its row in the feed and from the post menu. */
public class PostActionsTest extends AppTest {

    /**
     * The main feed as this seed user sees it, once its rows have their counters. null: no token (a guest's device).
     */
    MainActivity feed(String token) throws Exception {
        // A null token is stored as the empty string, the same value the profile tests expect
        // after logging out, so a guest run has no login.
        AppHelper.saveToken(RuntimeEnvironment.getApplication(), token == null ? "" : token);
        // Granted before the screen starts, so the app finds the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // FileProvider keeps the roots of the first test's data directory in a static cache: each test has its own
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection opens it; the map is static, which is why it is read
        // with get(null) below.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        MainActivity main = FeedTest.startMain();
        // A likes key on the first post shows that its counters have been loaded, so later reads
        // of the counts do not race the load.
        assertTrue(waitFor(() -> main.posts.length() > 0 && main.posts.optJSONObject(0).has("likes")));
        return main;
    }

    /** The row view at a position; the list is scrolled to it first. */
    static View row(PostActivity a, int pos) throws Exception {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the list is scrolled there first.
        a.recyclerView.scrollToPosition(pos);
        // A one-element array lets the lambda hand out the holder it found, since a captured local
        // must be effectively final.
        RecyclerView.ViewHolder[] h = {null};
        // Both conditions must hold: the holder is bound, and the post behind it already carries
        // its counters.
        assertTrue(waitFor(() -> (h[0] = a.recyclerView.findViewHolderForAdapterPosition(pos)) != null
                && a.posts.optJSONObject(pos).has("likes")));
        return h[0].itemView;
    }

    /**
     * Fails with a cast or null error if the view has no TextView with this id.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the entry with this text in the last popup menu shown: the app's own, or an androidx one (a list). */
    static void menu(int textId) throws Exception {
        // The resource is resolved here so that matching compares the text the popup actually
        // shows.
        String text = RuntimeEnvironment.getApplication().getString(textId);
        idle();
        // Only the most recent popup is searched, so a submenu must be opened before its entry is
        // tapped.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // A list-based popup is matched by comparing String.valueOf of each item with the text.
        // The item is clicked by position, with no row view passed.
        if (content instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) content;
            for (int i = 0; i < list.getCount(); i++)
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(null, i, list.getItemIdAtPosition(i));
                    // Lets the click's handlers run before the caller goes on to its next step.
                    idle();
                    return;
                }
        }
        View[] found = {null};
        // The result of waitFor is not checked here; the assertNotNull below reports a text that
        // never showed up.
        waitFor(() -> (found[0] = findByText(content, text)) != null);
        View v = found[0];
        assertNotNull(v);
        while (!v.isClickable()) v = (View) v.getParent();
        click(v);
    }

    /** The last activity of this class that a started, if any. */
    static Intent started(android.app.Activity a, Class<?> c) {
        Intent found = null;
        // The whole queue is drained and the last match is kept, so earlier matches and other
        // intents are consumed; null comes back when nothing matched.
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
            // Implicit intents such as a chooser have no component and are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) found = i;
        }
        return found;
    }

    /** As waitFor, for up to 30 s: the downloads take long on a busy machine. */
    static boolean waitLong(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each waitFor runs only if the one before it returned false, so the condition gets three
        // full waits before false is returned.
        return waitFor(condition) || waitFor(condition) || waitFor(condition);
    }

    /** The share chooser the activity started last. */
    static Intent chooser(android.app.Activity a) throws Exception {
        Intent[] found = {null};
        assertTrue(waitLong(() -> {
            // Only ACTION_CHOOSER intents count here; if several are queued, the last one wins.
            for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity())
                if (Intent.ACTION_CHOOSER.equals(i.getAction())) found[0] = i;
            return found[0] != null;
        }));
        // The chooser wraps the real send intent in EXTRA_INTENT; that inner intent is what the
        // tests check.
        return found[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Waits until the activity shows this text (a snackbar, for one). */
    static void seen(android.app.Activity a, String text) throws InterruptedException {
        // waitLong is used because a snackbar can follow a slow server call or download.
        assertTrue("not shown: " + text, waitLong(() -> findByText(content(a), text) != null));
    }

    /**
     * These are the live objects of the stub server, so tests can change a post before loading
     * (nsfw, for one) or read it after an action.
     */
    State.Post post(int id) { return server.state.post(id); }
    State.User user(int id) { return server.state.user(id); }

    /**
     * Post 8 starts with 2 likes. A like by user 2 makes it 3. A dislike then drops the like (back
     * to 2), adds 1 dislike and colours the dislike count red.
     */
    @Test
    public void likeAndDislikeToggleOnTheServerAndColourTheRow() throws Exception {
        MainActivity main = feed("token-boris");
        View row = row(main, 0);
        assertEquals("2", text(row, R.id.txt_like));
        click(row.findViewById(R.id.btn_like));
        assertTrue(waitFor(() -> "3".equals(text(row, R.id.txt_like))));
        assertTrue(post(8).likes.contains(2));
        click(row.findViewById(R.id.btn_dislike));
        assertTrue(waitFor(() -> "1".equals(text(row, R.id.txt_dislike))));
        assertEquals("2", text(row, R.id.txt_like));
        assertTrue(post(8).dislikes.contains(2) && !post(8).likes.contains(2));
        assertEquals(main.getColor(R.color.colorRedSelected), ((TextView) row.findViewById(R.id.txt_dislike)).getCurrentTextColor());
    }

    /**
     * A token unknown to the server acts as a guest: the like opens the login and post 8 keeps its
     * 2 likes.
     */
    @Test
    public void aGuestsLikeOpensTheLogin() throws Exception {
        MainActivity main = feed("a-device-the-server-does-not-know");
        click(row(main, 0).findViewById(R.id.btn_like));
        assertTrue(waitFor(() -> started(main, LoginActivity.class) != null));
        assertEquals(2, post(8).likes.size());
    }

    /**
     * The favourite entry opens a submenu whose add entry stores post 8 for user 2. The share-app
     * entry sends a chooser whose text ends with the store details id.
     */
    @Test
    public void favouriteAndShareTheAppFromThePostMenu() throws Exception {
        MainActivity main = feed("token-boris");
        click(row(main, 0).findViewById(R.id.btn_menu));
        menu(R.string.str_post_menu_favorite);
        menu(R.string.str_post_menu_add_favorite);
        assertTrue(waitFor(() -> user(2).favorites.contains(8)));
        seen(main, main.getString(R.string.str_added_favorite));
        click(row(main, 0).findViewById(R.id.btn_menu));
        menu(R.string.str_post_menu_share_app);
        assertTrue(chooser(main).getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.fenlavan.memes"));
    }

    /**
     * The share button sends the picture's link and a stream. Each share path (the chooser, the
     * messenger button bound to its app's package, and save) is recorded by the server, giving 1,
     * 2 and then 3 shares.
     */
    @Test
    public void shareSendsThePictureAndTheLinkToTheChooserOrTheMessengerAndSaveKeepsIt() throws Exception {
        MainActivity main = feed("token-boris");
        click(row(main, 0).findViewById(R.id.btn_share));
        Intent send = chooser(main);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/picture/OA"));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(waitFor(() -> server.state.shares.size() == 1));
        assertEquals("1", server.state.shares.get(0).get("type"));
        click(row(main, 0).findViewById(R.id.btn_whatsap));
        assertEquals("com.whatsapp", chooser(main).getPackage());
        assertTrue(waitFor(() -> server.state.shares.size() == 2));
        // Media permissions are granted up front, so saving goes straight to writing the file
        // instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppHelper.mediaPermissions);
        click(row(main, 0).findViewById(R.id.btn_save));
        // waitLong is used because saving first downloads the picture.
        assertTrue(waitLong(() -> server.state.shares.size() == 3));
        // 2: saved through MediaStore; 0: its fallback, the DownloadManager (Robolectric's MediaStore file
        // needs the JVM's java.io opened to it: --add-opens java.base/java.io=ALL-UNNAMED)
        assertTrue(java.util.Arrays.asList("0", "2").contains(server.state.shares.get(2).get("type")));
    }

    /**
     * A guest's first row shows the author, a tag and a dislike count of 0, and it loads its
     * picture. Post 8's view count reads 13 once the row is shown. Tapping the tag starts the tag
     * list with find.php?tag_id=1, which loads 3 posts, the last being post 5.
     */
    @Test
    public void anImageRowShowsItsPictureAuthorAndTagsWhichOpenTheirPosts() throws Exception {
        MainActivity main = feed(null);
        View row = row(main, 0);
        assertEquals("Boris", text(row, R.id.author_tittle));
        assertNotNull(findByText(row, "#cats"));
        assertEquals("0", text(row, R.id.txt_dislike));
        android.widget.ImageView picture = row.findViewById(R.id.imgPreview);
        // A ColorDrawable is only a placeholder; the wait lasts until a decoded picture replaces
        // it.
        assertTrue(waitFor(() -> picture.getDrawable() != null && !(picture.getDrawable() instanceof android.graphics.drawable.ColorDrawable)));
        assertEquals(13, post(8).views);
        click(findByText(row, "#cats"));
        Intent list = started(main, ImagesActivity.class);
        assertEquals("find.php?tag_id=1", list.getStringExtra("URL"));
        assertEquals("#cats", list.getStringExtra("TITLE"));
        ImagesActivity tagged = org.robolectric.Robolectric.buildActivity(ImagesActivity.class, list).setup().visible().get();
        assertTrue(waitFor(() -> tagged.posts.length() == 3 && tagged.posts.optJSONObject(2).optInt("post_id") == 5));
    }

    /**
     * Row 2 is post 6's video and row 3 a web page. Making row 2 the primary item loads p6.mp4
     * into the shared player. A tap flips the mute state and stores it under startMuteKey.
     */
    @Test
    public void aVideoRowGetsThePlayerATapMutesItAndAWebRowLoadsItsPage() throws Exception {
        MainActivity main = feed(null);
        View row = row(main, 2);
        // Makes position 2 the current item, which gives its row the adapter's player.
        main.postAdapter.setPrimaryItem(0, 2);
        assertEquals(server.baseUrl() + "/media/p6.mp4", main.postAdapter.player.getCurrentMediaItem().localConfiguration.uri.toString());
        boolean muted = main.postAdapter.muted;
        long t = android.os.SystemClock.uptimeMillis();
        View.OnTouchListener touch = shadowOf(row).getOnTouchListener();
        // The tap is fed straight to the row's touch listener as a DOWN then an UP 50 ms later, at
        // the same point.
        touch.onTouch(row, android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        touch.onTouch(row, android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        // Advances the main looper by 500 ms so that any delayed tap handling has run before the
        // mute state is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(!muted, main.postAdapter.muted);
        assertEquals(!muted, android.preference.PreferenceManager.getDefaultSharedPreferences(main).getBoolean(AppHelper.startMuteKey, false));
        android.webkit.WebView web = findWebView(row(main, 3));
        assertEquals(server.baseUrl() + "/media/p5.html", shadowOf(web).getLastLoadedUrl());
        // After releasePlayer, no progress message may stay queued on progressHandler.
        main.postAdapter.releasePlayer(); // as the screen's end does: the seek bar stops polling the player
        assertFalse(main.postAdapter.progressHandler.hasMessages(0));
    }

    /**
     * The first tap moves the player view into the activity's content view, sizes it to that view
     * and sets the fullscreen flag. The second tap puts it back into the row's videoView and
     * clears the flag.
     */
    @Test // B5
    public void theFullscreenButtonMovesTheVideoOverTheScreenAndBack() throws Exception {
        MainActivity main = feed(null);
        View row = row(main, 2);
        main.postAdapter.setPrimaryItem(0, 2);
        View player = row.findViewById(R.id.playerView);
        View screen = main.findViewById(android.R.id.content);
        View decor = main.getWindow().getDecorView();
        click(player.findViewById(R.id.btn_fullscreen));
        assertEquals(screen, player.getParent());
        // The new size only shows after a layout pass, hence the wait.
        assertTrue(waitFor(() -> player.getWidth() == screen.getWidth() && player.getHeight() == screen.getHeight()));
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        click(player.findViewById(R.id.btn_fullscreen));
        assertEquals(row.findViewById(R.id.videoView), player.getParent());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Depth-first search in child order; returns the first WebView found, or null.
     */
    static android.webkit.WebView findWebView(View v) {
        if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.webkit.WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }

    /**
     * The add-tag prompt opens a picker dialog whose search for "gam" lists #games. Picking it
     * shows the tag on the row and leaves post 8 with tags 1 and 3.
     */
    @Test
    public void aMemberAddsATagFromThePicker() throws Exception {
        MainActivity main = feed("token-boris");
        View row = row(main, 0);
        click(findByText(row, main.getString(R.string.str_tag_add_ask)));
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.widget.SearchView) picker.findViewById(R.id.searchView)).setQuery("gam", false);
        assertTrue(waitFor(() -> findByText(picker.findViewById(R.id.mList), "#games") != null));
        View item = findByText(picker.findViewById(R.id.mList), "#games");
        while (!item.isClickable()) item = (View) item.getParent();
        click(item);
        assertTrue(waitFor(() -> findByText(row, "#games") != null));
        assertEquals(java.util.Arrays.asList(1, 3), post(8).tags);
    }

    /**
     * In the debug build, a long press on a tag by the user holding token-anna removes tag 2 from
     * post 7 on the server and from its row.
     */
    @Test
    public void aModeratorRemovesATagByALongPress() throws Exception {
        AppHelper.debug = true;
        MainActivity main = feed("token-anna");
        View row = row(main, 1);
        findByText(row, "#work").performLongClick();
        assertTrue(waitFor(() -> !post(7).tags.contains(2)));
        assertTrue(waitFor(() -> findByText(row, "#work") == null));
    }

    /**
     * A guest's follow from the author menu opens the login instead of calling the server.
     */
    @Test
    public void aGuestsFollowOpensTheLogin() throws Exception {
        MainActivity main = feed(null);
        click(row(main, 0).findViewById(R.id.btn_author_menu));
        menu(R.string.str_btn_follow);
        assertTrue(waitFor(() -> started(main, LoginActivity.class) != null));
    }

    /**
     * User 3 already follows user 2, so the menu first offers unfollow, then follow; each step
     * changes the server's follows and shows its own snackbar.
     */
    @Test
    public void followAndUnfollowFromTheAuthorMenu() throws Exception {
        MainActivity main = feed("token-vera");
        View row = row(main, 0);
        click(row.findViewById(R.id.btn_author_menu));
        menu(R.string.str_btn_unfollow);
        assertTrue(waitFor(() -> !user(3).follows.contains(2)));
        seen(main, main.getString(R.string.str_follow_delete));
        click(row.findViewById(R.id.btn_author_menu));
        menu(R.string.str_btn_follow);
        assertTrue(waitFor(() -> user(3).follows.contains(2)));
        seen(main, main.getString(R.string.str_follow_done));
    }

    /**
     * A like reply must update the post it was sent for, not the post its row shows when the reply
     * arrives. The server marks post 8 nsfw before the like, so the reply carries that flag. The
     * holder is then rebound to post 7 before the main looper delivers the reply.
     */
    @Test
    public void aRowRecycledBeforeItsReplyLeavesTheReplyToItsPost() throws Exception {
        MainActivity main = feed("token-boris");
        row(main, 0);
        PostAdapter.PostViewHolder holder = (PostAdapter.PostViewHolder) main.recyclerView.findViewHolderForAdapterPosition(0);
        post(8).nsfw = true;
        int views = post(8).views;
        holder.sendLikeAction(0);
        // A change in post 8's views is taken as the sign that the request has reached the server;
        // the loop waits at most 500 × 20 ms = 10 s.
        for (int i = 0; i < 500 && post(8).views == views; i++) Thread.sleep(20);
        Thread.sleep(300); // post 8's reply waits on the main looper while a fast scroll binds the row to post 7
        // Rebinding the holder to position 1 (post 7) before the queued reply runs is what sets up
        // the race.
        main.postAdapter.bindHolder(holder, 1);
        assertTrue(waitFor(() -> main.posts.optJSONObject(0).optBoolean("nsfw")));
        assertTrue(waitFor(() -> String.valueOf(post(7).likes.size()).equals(text(holder.itemView, R.id.txt_like))));
        assertFalse(main.posts.optJSONObject(1).optBoolean("nsfw"));
        // Post 7 is not nsfw, so the reply for post 8 must not put a cover on this row.
        assertTrue(holder.itemView.findViewById(R.id.btnShow) == null);
    }

    /**
     * The rows come as a JSON extra in two shapes. Row 0 gives the post's author (user 2) under
     * post_autor and a different user under author_id/author; row 1 gives user 2 under author.
     * Unfollowing from row 0 must target user 2 and clear is_followed on both rows.
     */
    @Test
    public void unfollowFromARowNamingItsAuthorUnderPostAutorReachesEveryPostOfHis() throws Exception {
        AppHelper.saveToken(RuntimeEnvironment.getApplication(), "token-vera");
        // rows as the today list hands them on: the post's author under post_autor, the comment's under author_id/author
        org.json.JSONArray rows = new org.json.JSONArray()
                .put(new org.json.JSONObject().put("post_id", 8).put("post_content", server.baseUrl() + "/media/p8.jpg").put("type", "image")
                        .put("post_autor", new org.json.JSONObject().put("user_id", 2).put("name", "Boris")).put("author_id", 1).put("author", "Anna").put("is_followed", true))
                .put(new org.json.JSONObject().put("post_id", 3).put("post_content", server.baseUrl() + "/media/p3.jpg").put("type", "image")
                        .put("author", 2).put("author_name", "Boris").put("is_followed", true));
        // The JSON extra hands the rows to ImagesActivity directly, with no list request.
        ImagesActivity viewer = org.robolectric.Robolectric.buildActivity(ImagesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImagesActivity.class).putExtra("JSON", rows.toString())).setup().visible().get();
        View row = row(viewer, 0);
        assertEquals("Boris", text(row, R.id.author_tittle));
        click(row.findViewById(R.id.btn_author_menu));
        menu(R.string.str_btn_unfollow);
        assertTrue(waitFor(() -> !user(3).follows.contains(2)));
        assertTrue(waitFor(() -> !viewer.posts.optJSONObject(0).optBoolean("is_followed") && !viewer.posts.optJSONObject(1).optBoolean("is_followed")));
    }

    /**
     * Reason 1 records a report on post 8, from user 2 and of type 1, and drops the post, so post
     * 7 moves to position 0. Reason 8 instead opens the browser at the report page for post 7.
     */
    @Test
    public void reportAPostRemovesItFromTheFeed() throws Exception {
        MainActivity main = feed("token-boris");
        click(row(main, 0).findViewById(R.id.btn_menu));
        menu(R.string.str_post_menu_report);
        menu(R.string.str_post_report1);
        assertTrue(waitFor(() -> server.state.reports.size() == 1));
        State.Report r = server.state.reports.get(0);
        assertEquals(8, r.post);
        assertEquals(1, r.type);
        assertEquals(2, r.from);
        assertTrue(waitFor(() -> main.posts.optJSONObject(0).optInt("post_id") == 7));
        click(row(main, 0).findViewById(R.id.btn_menu));
        menu(R.string.str_post_menu_report);
        menu(R.string.str_post_report8);
        Intent web = started(main, BrowserActivity.class);
        assertEquals(server.baseUrl() + "/admin/report.php?id=7", web.getStringExtra("GOURL"));
    }

    /**
     * Reporting the author records user 2 with type 2 and removes the post from the feed.
     */
    @Test
    public void reportTheAuthorFromThePostMenu() throws Exception {
        MainActivity main = feed("token-anna");
        click(row(main, 0).findViewById(R.id.btn_menu));
        menu(R.string.str_post_menu_report_user);
        menu(R.string.str_post_report2);
        assertTrue(waitFor(() -> server.state.reports.size() == 1));
        assertEquals(2, server.state.reports.get(0).user);
        assertEquals(2, server.state.reports.get(0).type);
        assertTrue(waitFor(() -> main.posts.optJSONObject(0).optInt("post_id") == 7));
    }

    /**
     * Row 1 is post 7, written by user 3; after confirming, user 1 blocks user 3 and post 6 takes
     * position 1.
     */
    @Test
    public void blockTheAuthorAfterConfirming() throws Exception {
        MainActivity main = feed("token-anna");
        click(row(main, 1).findViewById(R.id.btn_menu));
        menu(R.string.str_post_menu_block_user);
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        click(confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        assertTrue(waitFor(() -> user(1).blockedUsers.contains(3)));
        seen(main, main.getString(R.string.str_block_user_done));
        assertTrue(waitFor(() -> main.posts.optJSONObject(1).optInt("post_id") == 6));
    }

    /**
     * Both nsfw posts are covered. Cancel drops post 8 from the feed. Show uncovers post 7 and
     * turns off the app-wide nsfwCoverEnabled flag.
     */
    @Test
    public void anNsfwPostIsCoveredUntilShownOrHidden() throws Exception {
        post(8).nsfw = true;
        post(7).nsfw = true;
        MainActivity main = feed("token-boris");
        View row = row(main, 0);
        assertTrue(waitFor(() -> row.findViewById(R.id.btnShow) != null));
        click(row.findViewById(R.id.btnCancel));
        assertTrue(waitFor(() -> main.posts.optJSONObject(0).optInt("post_id") == 7));
        View next = row(main, 0);
        assertTrue(waitFor(() -> next.findViewById(R.id.btnShow) != null));
        click(next.findViewById(R.id.btnShow));
        assertTrue(next.findViewById(R.id.btnShow) == null);
        assertFalse(((MyApplication) main.getApplication()).nsfwCoverEnabled);
    }

    /**
     * A row flagged ads in an ADS list, with no ad to fill it, still binds its post's author.
     */
    @Test
    public void anAdSlotWithNoAdShowsItsPost() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagesActivity.class)
                .putExtra("JSON", "[{\"post_id\":4,\"type\":\"image\",\"post_content\":\"" + server.baseUrl() + "/media/p4.jpg\",\"author\":1,\"author_name\":\"Anna\",\"ads\":true}]")
                .putExtra("ADS", true).putExtra("TITLE", "Ads");
        ImagesActivity images = org.robolectric.Robolectric.buildActivity(ImagesActivity.class, intent).setup().visible().get();
        View row = row(images, 0);
        assertEquals("Anna", text(row, R.id.author_tittle));
    }

    /**
     * In the debug build, the speed button sets playbackSpeed to 2. The can-stay entry moves post
     * 8 to state 3, and the comments-block entry blocks its comments; each shows its snackbar.
     */
    @Test
    public void theModeratorsDevMenu() throws Exception {
        AppHelper.debug = true;
        MainActivity main = feed("token-anna");
        click(main.findViewById(R.id.btn_speed));
        assertEquals(2, main.postAdapter.playbackSpeed);
        click(row(main, 0).findViewById(R.id.btn_menu));
        menu(R.string.str_menu_can_stay);
        assertTrue(waitFor(() -> post(8).state == 3));
        seen(main, "#8: in the sandbox");
        click(row(main, 0).findViewById(R.id.btn_menu));
        menu(R.string.str_menu_comments_block);
        assertTrue(waitFor(() -> post(8).commentsBlocked));
        seen(main, main.getString(R.string.str_comments_blocked));
    }

    /**
     * Row 2 is video post 6: history opens a dialog, edit is refused with a message, and similar
     * posts opens the sheet tagged "same".
     */
    @Test
    public void theDevMenusHistoryEditAndSimilarPosts() throws Exception {
        AppHelper.debug = true;
        MainActivity main = feed("token-anna");
        click(row(main, 2).findViewById(R.id.btn_menu));
        menu(R.string.str_menu_history);
        assertTrue(waitFor(() -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            TextView m = d == null ? null : d.findViewById(android.R.id.message);
            return m != null && m.getText().toString().startsWith("#6 by Anna, in the feed");
        }));
        click(row(main, 2).findViewById(R.id.btn_menu));
        menu(R.string.str_menu_edit);
        seen(main, "Video #6: videos are edited on the site");
        click(row(main, 2).findViewById(R.id.btn_menu));
        menu(R.string.str_menu_search_same);
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("same") instanceof similar.SimilarPostsSheet));
        // #6 is tagged #cats, as #8 and #5 are
        RecyclerView same = (RecyclerView) main.getSupportFragmentManager().findFragmentByTag("same").getView();
        assertTrue(waitFor(() -> same.getAdapter().getItemCount() == 2));
    }

    /**
     * Row 1 is a GIF and edit is refused with a message; row 0's picture opens EditActivity with
     * ID 8.
     */
    @Test
    public void theDevMenusEditRefusesAGifAndOpensTheEditorForAPicture() throws Exception {
        AppHelper.debug = true;
        MainActivity main = feed("token-anna");
        click(row(main, 1).findViewById(R.id.btn_menu));
        menu(R.string.str_menu_edit);
        seen(main, "GIF не редактировать");
        click(row(main, 0).findViewById(R.id.btn_menu));
        menu(R.string.str_menu_edit);
        assertEquals(8, started(main, EditActivity.class).getIntExtra("ID", 0));
    }

    /**
     * A plain user's approve is answered with "No rights", and post 8 stays in state 1.
     */
    @Test
    public void aPlainUsersModerationIsRefused() throws Exception {
        AppHelper.debug = true;
        MainActivity main = feed("token-boris");
        click(row(main, 0).findViewById(R.id.btn_menu));
        menu(R.string.str_menu_approve);
        seen(main, "No rights");
        assertEquals(1, post(8).state);
    }
}
