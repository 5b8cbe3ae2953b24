/*
 * Robolectric tests that drive the search screen against the fake server's state: the catalog of
 * tag tiles, tag and group drilling, text search with chip filters, paging with pull to refresh,
 * and user pickers opened from two other screens. Every step that changes the screen returns
 * through loaded, which waits for the refresh spinner to stop, so the next read sees the new list.
 * Grid reads go through tile, which scrolls each position into view and waits for it to be bound
 * before reading it. Tests that add posts to the server state change what later searches return.
 */
package com.fenlavan.memes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenlavan.memes.add.SearchActivity;
import com.fenlavan.memes.chat.LastInfoActivity;

import app.lists.DialogsFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
public class SearchTest extends AppTest {

    /** The search screen as the main screen's button starts it, once its first list has come. */
    static SearchActivity open() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("ADS", false);
        // visible() attaches the window, so the grid is laid out and its tiles can be measured,
        // drawn and clicked.
        return loaded(Robolectric.buildActivity(SearchActivity.class, intent).setup().visible().get());
    }

    /** Once its load has ended; as long as a busy machine needs (the reply is not lost, only late). */
    static SearchActivity loaded(SearchActivity s) throws InterruptedException {
        // A screen whose load never sets the spinner passes at once, so loaded only proves that no
        // refresh is running.
        assertTrue(PostActionsTest.waitLong(() -> !((SwipeRefreshLayout) s.findViewById(R.id.mSwipe)).isRefreshing()));
        return s;
    }

    static RecyclerView grid(Activity s) {
        return s.findViewById(R.id.mList);
    }

    /** The tile at this position, scrolled into view and bound. */
    static View tile(Activity s, int pos) throws InterruptedException {
        RecyclerView g = grid(s);
        // scrollToPosition only asks for a layout; the wait lets that pass run and pending adapter
        // updates apply, so the holder found belongs to the current list rather than being null or
        // stale.
        g.scrollToPosition(pos);
        assertTrue(waitFor(() -> !g.isLayoutRequested() && !g.hasPendingAdapterUpdates() && g.findViewHolderForAdapterPosition(pos) != null));
        return g.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The catalog's tile labels, in order. */
    static String labels(Activity s) throws InterruptedException {
        List<String> out = new ArrayList<>();
        // The count is read again on each pass and each tile is fetched fresh, because scrolling
        // to a later position can recycle the views of earlier ones.
        for (int i = 0; i < grid(s).getAdapter().getItemCount(); i++) out.add(((TextView) tile(s, i).findViewById(R.id.txt_tag)).getText().toString());
        return String.join(" ", out);
    }

    /** The posts of the results grid in order, each as the viewer that its tile starts is told to show it. */
    static String posts(Activity s) throws InterruptedException {
        List<String> out = new ArrayList<>();
        // Clicking does not leave the screen under Robolectric, so every tile can be opened in
        // turn; a missing POSTID extra shows as 0.
        for (int i = 0; i < grid(s).getAdapter().getItemCount(); i++) out.add(String.valueOf(opened(s, i).getIntExtra("POSTID", 0)));
        return String.join(" ", out);
    }

    static Intent opened(Activity s, int pos) throws InterruptedException {
        click(tile(s, pos));
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // its own start; if nothing started, next is null and the test fails.
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(ImagesActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    static SearchActivity tap(SearchActivity s, String label) throws InterruptedException {
        // The loop has no bound: a missing label fails the wait inside tile once i runs past the
        // last tile.
        for (int i = 0; ; i++)
            if (label.contentEquals(((TextView) tile(s, i).findViewById(R.id.txt_tag)).getText())) {
                click(tile(s, i));
                return loaded(s);
            }
    }

    static SearchActivity submit(SearchActivity s, String text) throws InterruptedException {
        ((SearchView) s.findViewById(R.id.searchView)).setQuery(text, true);
        return loaded(s);
    }

    static String title(SearchActivity s) {
        return String.valueOf(((androidx.appcompat.widget.Toolbar) s.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void g1CatalogOpensFromTheMainScreenWithTileThumbnails() throws Exception {
        FeedTest.login("token-anna");
        MainActivity main = FeedTest.startMain();
        click(main.findViewById(R.id.btn_search));
        Intent intent = FeedTest.started(main, SearchActivity.class);
        SearchActivity s = loaded(Robolectric.buildActivity(SearchActivity.class, intent).setup().visible().get());
        ImageView thumb = tile(s, 0).findViewById(R.id.itemIMG);
        // Each poll draws the view on a 160 by 160 off-screen canvas, as a frame would, and passes
        // only once a drawable 160 pixels wide is set.
        Canvas screen = new Canvas(Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888));
        assertTrue(waitFor(() -> { thumb.draw(screen); return thumb.getDrawable() != null && thumb.getDrawable().getIntrinsicWidth() == 160; }));
        // Logged in, the catalog includes #following; the tests that never log in see the other
        // five labels.
        assertEquals("#best #sandbox #following #cats #work #hobbies", labels(s));
        assertEquals(s.getString(R.string.str_search_default), title(s));
        assertEquals(View.GONE, s.findViewById(R.id.navigateBar).getVisibility());
    }

    @Test
    public void g2CatalogListsOpenInTheViewer() throws Exception {
        FeedTest.login("token-anna");
        // A list tile such as #following starts the viewer instead of loading into the grid, so s
        // still shows the catalog afterwards.
        SearchActivity s = tap(open(), "#following");
        Intent follow = shadowOf(s).getNextStartedActivity();
        assertEquals("follow.php?", follow.getStringExtra("URL"));
        ImagesActivity viewer = Robolectric.buildActivity(ImagesActivity.class, follow).setup().visible().get();
        // posts fills in after the viewer's own request, hence the wait before its three entries
        // are read.
        assertTrue(waitFor(() -> viewer.posts.length() == 3));
        for (int i = 0; i < 3; i++) assertEquals(2, viewer.posts.getJSONObject(i).getInt("author"));
        assertEquals("following", viewer.getSupportActionBar().getTitle());
        tap(s, "#best");
        Intent best = shadowOf(s).getNextStartedActivity();
        assertEquals("best.php?", best.getStringExtra("URL"));
        ImagesActivity bestViewer = Robolectric.buildActivity(ImagesActivity.class, best).setup().visible().get();
        assertTrue(waitFor(() -> bestViewer.posts.length() == 2 && bestViewer.posts.optJSONObject(0).optInt("post_id") == 8));
    }

    @Test
    public void g3TagTilesShowTheirPostsOrTheirGroupsTags() throws Exception {
        SearchActivity s = tap(open(), "#cats");
        assertEquals("#cats", title(s));
        // A tag tile shows its posts, newest id first; a group tile such as #hobbies shows its
        // child tags, which can be opened in turn.
        assertEquals("8 6 5", posts(s));
        // Closing a tag starts a catalog load, which tap's wait through loaded must see finish.
        click(s.findViewById(R.id.btnClose));
        tap(loaded(s), "#hobbies");
        assertEquals("#hobbies", title(s));
        assertEquals("#games #food", labels(s));
        tap(s, "#games");
        assertEquals("7 3", posts(s));
    }

    @Test
    public void backLeavesATagOrGroupForTheRootCatalogAndThenCloses() throws Exception {
        SearchActivity s = tap(open(), "#hobbies");
        click(s.findViewById(R.id.btnClose));
        // The first close leaves the group for the root catalog and keeps the screen open; only a
        // close made from the root finishes it.
        assertEquals("#best #sandbox #cats #work #hobbies", labels(loaded(s)));
        assertEquals(View.VISIBLE, s.findViewById(R.id.searchView).getVisibility());
        assertFalse(s.isFinishing());
        click(s.findViewById(R.id.btnClose));
        assertTrue(s.isFinishing());
    }

    @Test
    public void g4TextSearchShowsBadgesAndClearingReturnsToTheCatalog() throws Exception {
        SearchActivity s = submit(open(), "A");
        assertEquals("8 7 6 5 3", posts(s));
        int[] badges = {View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE};
        // Positions 1, 2 and 4 hold posts 7, 6 and 3, the ones whose play badge shows.
        for (int i = 0; i < badges.length; i++) assertEquals(badges[i], tile(s, i).findViewById(R.id.img_play).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.navigateBar).getVisibility());
        ((SearchView) s.findViewById(R.id.searchView)).setQuery("", false);
        assertEquals("#best #sandbox #cats #work #hobbies", labels(loaded(s)));
    }

    @Test
    public void aSearchThatFindsNothingSaysSo() throws Exception {
        SearchActivity s = open();
        assertEquals(View.GONE, s.findViewById(R.id.txt_no_search).getVisibility());
        submit(s, "dogs");
        assertEquals(0, grid(s).getAdapter().getItemCount());
        // The empty grid alone does not say so; the no-results text shows once a search returns
        // nothing.
        assertEquals(View.VISIBLE, s.findViewById(R.id.txt_no_search).getVisibility());
    }

    @Test
    public void g5AResultOpensTheViewerAtThatPost() throws Exception {
        SearchActivity s = submit(open(), "cats");
        Intent intent = opened(s, 1);
        // The viewer gets the same search the grid made, the tapped position and a date one past
        // post 6's; with these its list starts at post 6 itself, then 5.
        assertEquals("search.php?tag_id=0&text=cats&filter=3", intent.getStringExtra("URL"));
        assertEquals(1, intent.getIntExtra("POS", 0));
        assertEquals(server.state.post(6).date + 1, intent.getIntExtra("LASTDATE", 0));
        ImagesActivity viewer = Robolectric.buildActivity(ImagesActivity.class, intent).setup().visible().get();
        assertTrue(waitFor(() -> viewer.posts.length() == 2));
        assertEquals(6, viewer.posts.getJSONObject(0).getInt("post_id"));
        assertEquals(5, viewer.posts.getJSONObject(1).getInt("post_id"));
        // The viewer's title is the query text, without the # that tag titles have.
        assertEquals("cats", viewer.getSupportActionBar().getTitle());
    }

    @Test
    public void g6ChipsFilterTheResultsAndWaitInTheCatalog() throws Exception {
        SearchActivity s = open();
        click(s.findViewById(R.id.btn_chip_vid));
        // A chip clicked in the catalog starts no load; it applies to the next search.
        assertFalse(((SwipeRefreshLayout) s.findViewById(R.id.mSwipe)).isRefreshing());
        submit(s, "a");
        // Trace: with the vid chip off, "a" drops post 6; the img chip then drops 7 and 3, leaving
        // 8 5; turning vid back on restores 6, giving 8 6 5.
        assertEquals("8 7 5 3", posts(s));
        click(s.findViewById(R.id.btn_chip_img));
        assertEquals("8 5", posts(loaded(s)));
        click(s.findViewById(R.id.btn_chip_vid));
        assertEquals("8 6 5", posts(loaded(s)));
    }

    /**
     * Drags the grid down by a finger as far as a pull to refresh takes. Robolectric ends the spinner's
     * animation without telling its view, so the end that a device's frame reports is reported here.
     */
    static void pull(SwipeRefreshLayout v) throws Exception {
        long t = SystemClock.uptimeMillis();
        // All events share one timestamp; the drag starts at y 50 and moves in 30 pixel steps to
        // 1050, far past the distance that starts a refresh.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 1050; y += 30) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1050, 0));
        assertTrue(v.isRefreshing());
        // onAnimationEnd is declared on View and protected, so it is looked up there and made
        // accessible before it is invoked on each child that is not the grid.
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < v.getChildCount(); i++) if (!(v.getChildAt(i) instanceof RecyclerView)) end.invoke(v.getChildAt(i));
    }

    @Test
    public void g7ScrollingPagesTheResultsAndAPullRefreshesThem() throws Exception {
        // Fifty-five new posts, ids 100 to 154, each tagged 1; with the three existing cats posts,
        // a search for "cats" matches 58.
        for (int id = 100; id < 155; id++) FeedTest.addPost(server.state, id).tags.add(1);
        SearchActivity s = submit(open(), "cats");
        // The first page stops at 50; scrolling to its last tile loads the remaining 8.
        assertEquals(50, grid(s).getAdapter().getItemCount());
        grid(s).scrollToPosition(49);
        assertTrue(waitFor(() -> grid(s).getAdapter().getItemCount() == 58));
        // Counting distinct ids shows the second page repeats nothing from the first.
        assertEquals(58, java.util.Arrays.stream(posts(s).split(" ")).distinct().count());
        FeedTest.addPost(server.state, 200).tags.add(1);
        grid(s).scrollToPosition(0);
        // The layout only starts a refresh when the grid cannot scroll further up, so the grid is
        // returned to the top and left idle before the drag.
        idle();
        pull(s.findViewById(R.id.mSwipe));
        // The refresh replaces the list with a fresh first page of 50, headed by the newly added
        // post 200.
        assertTrue(waitFor(() -> grid(s).getAdapter().getItemCount() == 50));
        assertEquals(200, opened(s, 0).getIntExtra("POSTID", 0));
    }

    /** The user picker that is shown: types the text and taps the only user found, whose name is given. */
    static void pick(String text, String name) throws InterruptedException {
        Dialog d = ShadowDialog.getLatestDialog();
        ((SearchView) d.findViewById(R.id.searchView)).setQuery(text, false);
        RecyclerView users = d.findViewById(R.id.mList);
        // The wait requires exactly one match, so the text must single out the given user.
        assertTrue(waitFor(() -> users.getAdapter().getItemCount() == 1));
        View row = ProfileTest.row(users, 0);
        assertEquals(name, ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        click(row);
        // Tapping a user also closes the picker.
        assertFalse(d.isShowing());
    }

    @Test
    public void g8UserPickerFromTheHubOpensTheProfile() throws Exception {
        FeedTest.login("token-anna");
        LastInfoActivity hub = Robolectric.buildActivity(LastInfoActivity.class).setup().visible().get();
        // The search item is only handled once the chats fragment's menu is visible; clicking
        // earlier would have no effect.
        assertTrue(waitFor(() -> {
            for (Fragment f : hub.getSupportFragmentManager().getFragments()) if (f instanceof DialogsFragment && f.isMenuVisible()) return true;
            return false;
        }));
        shadowOf(hub).clickMenuItem(R.id.chat_menu_search);
        pick("v", "Vera");
        Intent profile = shadowOf(hub).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The hub starts the profile of the picked user, id 3 for Vera.
        assertEquals(3, profile.getIntExtra("UID", 0));
    }

    @Test
    public void g8UserPickerFromTheBlockedTabOpensTheProfileOnly() throws Exception {
        ProfileActivity p = ProfileTest.ownTab("token-anna", 4);
        BlockedUsersFragment blocked = null;
        for (Fragment f : p.getSupportFragmentManager().getFragments()) if (f instanceof BlockedUsersFragment) blocked = (BlockedUsersFragment) f;
        assertNotNull(blocked);
        click(blocked.getView().findViewById(R.id.btnUsers));
        RecyclerView rows = blocked.getView().findViewById(R.id.rv);
        // The wait requires row 0 to be bound with its add button before it is tapped to open the
        // picker.
        assertTrue(waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null && rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnAdd) != null));
        click(rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnAdd));
        pick("bor", "Boris");
        assertEquals(2, shadowOf(p).getNextStartedActivity().getIntExtra("UID", 0));
        // Picking from this tab only opens the profile; the server's user 1 is left with no
        // blocked users.
        assertTrue(server.state.user(1).blockedUsers.isEmpty());
    }
}
