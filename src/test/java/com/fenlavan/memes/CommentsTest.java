/*
 * Robolectric tests that drive the comment screens against a stub server: the feed's comment
 * button, CommentsActivity, the sticker sheet and the LastInfoActivity hub. Each test checks the
 * widgets on screen and also the server's own record of the comment, so both the client and the
 * request it sent are covered. Every test starts as the guest through loggedOut; open then saves
 * the token for the user the test acts as and waits through started until loading ends. row, menu
 * and choose find a comment's row by its id and tap popup items by their title. stored reads a
 * comment back from server.state by id.
 */
package com.fenlavan.memes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;

import app.lists.TodayFragment;
import app.picker.StickerSheet;

import com.fenlavan.memes.chat.LastInfoActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/** Area E: comments and stickers (E1-E12), run from the screens that lead to them, against the server. */
public class CommentsTest extends AppTest {
    /**
     * A guest: a token that names nobody. An empty one would make AppHelper.getToken read the preferences of the
     * application that Ion's default instance was made with, which an earlier test may have logged in.
     */
    static final String GUEST = "nobody";

    /**
     * Robolectric's application, used as the context for saving tokens, building intents and
     * reading the clipboard.
     */
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Runs before each test, so a test that calls no login acts as the guest; open later
     * overwrites this with its own token.
     */
    @Before
    public void loggedOut() {
        AppHelper.saveToken(app(), GUEST);
    }

    /** The comments of a post, opened by the intent AppHelper.openComments makes, once its list and the user are loaded. */
    CommentsActivity open(String token, int postId, int commentId) throws Exception {
        // Saved before the activity is built, so the screen's first load is made as this user.
        AppHelper.saveToken(app(), token);
        Intent intent = new Intent(app(), CommentsActivity.class).putExtra("postID", postId).putExtra("commentID", commentId);
        // setup().visible() runs the activity through its lifecycle and attaches its window, which
        // the RecyclerView needs before it lays out any rows.
        return started(Robolectric.buildActivity(CommentsActivity.class, intent).setup().visible().get());
    }

    CommentsActivity started(CommentsActivity a) throws Exception {
        // Both a logged-in user and a guest pass this wait: loading must be over, the progress bar
        // gone, and one of loggedIn or authRequired set. If waitFor gives false, the assertion
        // fails the test.
        assertTrue(waitFor(() -> !a.busy && a.progressBar.getVisibility() == View.GONE && (a.loggedIn || a.authRequired)));
        return a;
    }

    /**
     * The index in visibleComments is used as the adapter position. The holder is null until that
     * row has been laid out, so the scan is retried until waitFor gives up.
     */
    static View row(CommentsActivity a, int commentId) throws Exception {
        View[] found = {null};
        assertTrue(waitFor(() -> {
            for (int i = 0; i < a.visibleComments.size(); i++)
                if (((Comment) a.visibleComments.get(i)).commentId == commentId) {
                    RecyclerView.ViewHolder h = a.list.findViewHolderForAdapterPosition(i);
                    if (h != null) found[0] = h.itemView;
                }
            return found[0] != null;
        }));
        return found[0];
    }

    /**
     * Reads the comment body from a row, whether the row belongs to the comments list or to the
     * Today list.
     */
    static String text(View row) {
        return ((TextView) row.findViewById(R.id.txt_comment)).getText().toString();
    }

    /** Opens the row's menu and taps the item with this title. */
    static void menu(CommentsActivity a, int commentId, String title) throws Exception {
        // Taps the overflow icon on the row found by comment id; that icon opens the popup that
        // choose searches.
        click(row(a, commentId).findViewById(R.id.img_menu));
        choose(title);
    }

    /** Taps the item with this title in the popup menu on the screen. */
    static void choose(String title) throws Exception {
        // The newest popup window known to the shadow application holds the menu's list.
        View content = shadowOf(app()).getLatestPopupWindow().getContentView();
        RecyclerView items = content.findViewById(R.id.mList);
        assertTrue(waitFor(() -> {
            items.scrollBy(0, 100); // the rows below the window's height are laid out once scrolled into it
            return findByText(content, title) != null;
        }));
        // The parent of the matched text is clicked, which is the item view that holds the title.
        click((View) findByText(content, title).getParent());
    }

    static State.Comment stored(AppTest t, int id) {
        // The server-side record with this id, or whatever State.find gives when none matches.
        return State.find(t.server.state.comments, c -> c.id == id);
    }

    static boolean snackbar(CommentsActivity a, String text) throws Exception {
        // Searches the whole window for the text, so it finds a snackbar wherever it is attached.
        return waitFor(() -> findByText(a.getWindow().getDecorView(), text) != null);
    }

    /**
     * Sends whatever text is given, blank included, and waits until the screen is no longer busy
     * with the request.
     */
    void send(CommentsActivity a, String text) throws Exception {
        a.input.setText(text);
        click(a.sendButton);
        assertTrue(waitFor(() -> !a.busy));
    }

    @Test
    public void e1ReadFromTheFeedRowAndOpenAThread() throws Exception {
        // The feed's first row is post 8. Its comment button starts the comments screen, and the
        // intent it starts is replayed here.
        MainActivity main = FeedTest.startMain();
        RecyclerView feed = main.findViewById(R.id.mList);
        assertTrue(waitFor(() -> feed.findViewHolderForAdapterPosition(0) != null));
        click(feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_comment));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(8, intent.getIntExtra("postID", 0));
        CommentsActivity a = started(Robolectric.buildActivity(CommentsActivity.class, intent).setup().visible().get());
        // Post 8 shows two top-level comments while every thread is collapsed.
        assertEquals(2, a.visibleComments.size());
        assertTrue(text(row(a, 1)).contains("What a cat!"));
        // Only the first ten characters are compared, the author's name and the separator, because
        // the rest of the label depends on the comment's date.
        assertEquals("Anna  •   ", ((TextView) row(a, 1).findViewById(R.id.txt_date)).getText().toString().substring(0, 10));
        click(row(a, 1).findViewById(R.id.btn_reply));
        // Tapping Reply on comment 1 expands its thread: 2 rows become 4, and comment 5 is among
        // the replies.
        assertEquals(4, a.visibleComments.size());
        assertTrue(text(row(a, 5)).contains("@Boris"));
        // Tapping the thread's root collapses it back to the two top-level rows.
        click(row(a, 1));
        assertEquals(2, a.visibleComments.size());
    }

    @Test
    public void e1TheTargetCommentOpensItsThreadAndAPostWithoutCommentsSaysSo() throws Exception {
        // Comment 5 as the target makes its thread open at once, so 4 rows show without a tap.
        CommentsActivity a = open(GUEST, 8, 5);
        assertEquals(4, a.visibleComments.size());
        assertTrue(text(row(a, 5)).contains("They do."));
        assertEquals(View.INVISIBLE, a.noCommentsText.getVisibility());
        // Post 1 has no comments, so the list is empty and the notice is shown.
        CommentsActivity empty = open(GUEST, 1, 0);
        assertEquals(0, empty.visibleComments.size());
        assertEquals(View.VISIBLE, empty.noCommentsText.getVisibility());
    }

    @Test
    public void e1AFailedReloadSaysSoAndKeepsTheThreadsShown() throws Exception {
        CommentsActivity a = open(GUEST, 8, 0);
        // Later requests go to a port with no listener, so the reload below fails.
        AppHelper.baseUrl = "http://127.0.0.1:1"; // nothing listens there
        a.loadComments();
        assertTrue(waitFor(() -> a.getString(R.string.str_error_connection_try_again).equals(ShadowToast.getTextOfLatestToast())));
        // The threads loaded before the failure are still there and can still be expanded.
        click(row(a, 1).findViewById(R.id.btn_reply));
        assertEquals(4, a.visibleComments.size());
        assertTrue(text(row(a, 5)).contains("They do."));
    }

    @Test
    public void e2WriteAComment() throws Exception {
        // Vera's new comment is the sixth on the server; the stub server starts with five, as the
        // refused-blank test confirms.
        CommentsActivity a = open("token-vera", 6, 0);
        send(a, "Once more, please");
        State.Comment c = stored(this, 6);
        assertEquals(3, c.author);
        // Root 0 marks a top-level comment; the input box is cleared after a send that succeeds.
        assertEquals(0, c.root);
        assertTrue(text(row(a, c.id)).contains("Once more, please"));
        assertEquals("", a.input.getText().toString());
    }

    @Test
    public void e2LoggedOutSendingOpensTheLoginAndABlankCommentIsRefused() throws Exception {
        CommentsActivity guest = open(GUEST, 6, 0);
        guest.input.setText("Hello");
        click(guest.sendButton);
        // As a guest, tapping send starts the login screen instead of posting. Its FG extra is
        // read with a default of true, so false proves the extra was set.
        Intent login = shadowOf(guest).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(login.getBooleanExtra("FG", true));

        CommentsActivity a = open("token-vera", 6, 0);
        // Three spaces count as empty: a snackbar says so and the server still holds five
        // comments.
        send(a, "   ");
        assertTrue(snackbar(a, "The comment is empty"));
        assertEquals(5, server.state.comments.size());
    }

    @Test
    public void e3ReplyToAReply() throws Exception {
        CommentsActivity a = open("token-vera", 8, 0);
        // Comment 4 is a reply inside comment 1's thread, so the thread is expanded first to give
        // it a row.
        click(row(a, 1).findViewById(R.id.btn_reply));
        menu(a, 4, "Reply");
        send(a, "Not mine");
        State.Comment c = stored(this, 6);
        // A reply to a reply stays in the root's thread (root 1) but records the reply it answers
        // (parent 4), and the text begins with a mention of that comment's author.
        assertEquals(1, c.root);
        assertEquals(4, c.parent);
        assertTrue(text(row(a, 6)).contains("@Boris"));
        assertTrue(text(row(a, 6)).contains("Not mine"));
    }

    @Test
    public void e3AReplyChosenAfterStartingAnEditIsSentAsAReply() throws Exception {
        CommentsActivity a = open("token-vera", 8, 0);
        // Starting an edit and then choosing Reply makes the send a new reply: comment 2 keeps its
        // text and a comment with id 6 appears under root 1.
        menu(a, 2, "Edit");
        menu(a, 1, "Reply");
        send(a, "Same here");
        assertEquals("Mine does the same.", stored(this, 2).text);
        State.Comment c = stored(this, 6);
        assertEquals(1, c.root);
        assertEquals("Same here", c.text);
    }

    @Test
    public void e4EditOwnCommentAndOthersOnlyAsModerator() throws Exception {
        CommentsActivity a = open("token-vera", 8, 0);
        menu(a, 2, "Edit");
        // Choosing Edit fills the input with the comment's current text.
        assertEquals("Mine does the same.", a.input.getText().toString());
        send(a, "Mine does it too.");
        assertEquals("Mine does it too.", stored(this, 2).text);
        assertTrue(text(row(a, 2)).contains("Mine does it too."));

        // AppHelper.debug is set before Boris's screen opens, and the Edit item is then found on
        // Vera's comment. The server refuses his change, so the stored text stays as Vera left it.
        AppHelper.debug = true;
        CommentsActivity boris = open("token-boris", 8, 0);
        menu(boris, 2, "Edit");
        send(boris, "Boris was here");
        assertTrue(snackbar(boris, "Only your own comments can be changed"));
        assertEquals("Mine does it too.", stored(this, 2).text);
    }

    @Test
    public void e5e6LikeAndDislikeAComment() throws Exception {
        CommentsActivity a = open("token-boris", 8, 0);
        click(row(a, 2).findViewById(R.id.btn_like));
        // Comment 2 is the second top-level row, which is why adapter position 1 is read here. Its
        // like label becomes "1" and Boris's user id 2 is stored in likes.
        assertTrue(waitFor(() -> "1".equals(((TextView) a.list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txt_like)).getText().toString())));
        assertTrue(stored(this, 2).likes.contains(2));
        // A dislike replaces the like: the id moves to dislikes, likes is emptied, and the label
        // returns to "0".
        click(row(a, 2).findViewById(R.id.img_dislike));
        assertTrue(waitFor(() -> "0".equals(((TextView) a.list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txt_like)).getText().toString())));
        assertTrue(stored(this, 2).dislikes.contains(2));
        assertTrue(stored(this, 2).likes.isEmpty());
    }

    @Test
    public void e5AGuestsLikeIsRefused() throws Exception {
        CommentsActivity a = open(GUEST, 8, 0);
        click(row(a, 2).findViewById(R.id.btn_like));
        // Nothing visible changes for a guest, so there is no condition to wait on. The test
        // idles, sleeps 300 ms and idles again to let any request arrive before it checks that
        // none was stored.
        idle();
        Thread.sleep(300);
        idle();
        assertTrue(stored(this, 2).likes.isEmpty());
        assertEquals("0", ((TextView) row(a, 2).findViewById(R.id.txt_like)).getText().toString());
    }

    @Test
    public void e7DeleteOwnCommentOthersOnlyAsModerator() throws Exception {
        CommentsActivity boris = open("token-boris", 8, 0);
        // Boris deleting Vera's comment is refused, and the stored state stays 1.
        menu(boris, 2, "Delete");
        assertTrue(snackbar(boris, "Couldn't delete the comment"));
        assertEquals(1, stored(this, 2).state);

        CommentsActivity vera = open("token-vera", 8, 0);
        menu(vera, 2, "Delete");
        // Vera's delete sets the stored state to 0. The row stays in the list, and its content
        // view then reads "Comment deleted".
        assertTrue(snackbar(vera, "Comment deleted"));
        assertEquals(0, stored(this, 2).state);
        assertTrue(waitFor(() -> {
            for (int i = 0; i < vera.visibleComments.size(); i++) {
                RecyclerView.ViewHolder h = vera.list.findViewHolderForAdapterPosition(i);
                if (((Comment) vera.visibleComments.get(i)).commentId == 2 && h != null) {
                    View text = h.itemView.findViewById(R.id.txt_comment_content);
                    // findViewById gives null in a row that lacks this view, and instanceof is
                    // false for null, so such a row fails the check instead of throwing.
                    return text instanceof TextView && "Comment deleted".contentEquals(((TextView) text).getText());
                }
            }
            return false;
        }));

        CommentsActivity anna = open("token-anna", 8, 0);
        // Anna's delete of comment 1 is accepted, just as Vera's was.
        menu(anna, 1, "Delete");
        assertTrue(snackbar(anna, "Comment deleted"));
        assertEquals(0, stored(this, 1).state);
    }

    @Test
    public void e8ReportAComment() throws Exception {
        CommentsActivity a = open("token-boris", 8, 0);
        menu(a, 1, "Report");
        // Report opens a second popup listing reasons, and choose taps Insult in it.
        choose("Insult");
        assertTrue(waitFor(() -> "Report sent".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // The server stores the report under Boris's user id 2 with the value 2.
        assertEquals(Integer.valueOf(2), stored(this, 1).reports.get(2));
        // After the reload the reported comment carries hasReport, and its row hides the menu
        // icon.
        assertTrue(waitFor(() -> !a.busy && ((Comment) a.visibleComments.get(0)).hasReport));
        assertEquals(View.INVISIBLE, row(a, 1).findViewById(R.id.img_menu).getVisibility());
    }

    @Test
    public void e9CopyAComment() throws Exception {
        CommentsActivity a = open(GUEST, 8, 0);
        // Copy needs no login; the clipboard gets the comment's plain text.
        menu(a, 2, "Copy");
        assertTrue(snackbar(a, "Comment copied"));
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Mine does the same.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void e10ShareASticker() throws Exception {
        State.Comment c = stored(this, 3);
        // Comment 3 is made a sticker on the server before the screen opens: type 1, with an image
        // URL served by the stub server as its text.
        c.type = 1;
        c.text = server.baseUrl() + "/stickers/cat.png";
        CommentsActivity a = open(GUEST, 6, 0);
        assertEquals(View.VISIBLE, row(a, 3).findViewById(R.id.mediaView).getVisibility());
        menu(a, 3, "Share");
        Intent[] chooser = {null};
        assertTrue(waitFor(() -> (chooser[0] = shadowOf(a).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // Share starts a chooser. The wrapped intent carries a content URI for the app's provider
        // authority that ends with the sticker's file name.
        Uri stream = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fenlavan.memes.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/cat.png"));
        // The image was downloaded into the cache directory before being shared, so the file there
        // is not empty.
        assertTrue(new java.io.File(a.getCacheDir(), "cat.png").length() > 0);
    }

    @Test
    public void e11PickASearchedStickerAndSendIt() throws Exception {
        CommentsActivity a = open("token-vera", 6, 0);
        // With an empty input, tapping send opens the sticker sheet, which is added under the tag
        // "test".
        click(a.sendButton);
        StickerSheet sheet = (StickerSheet) a.getSupportFragmentManager().findFragmentByTag("test");
        assertNotNull(sheet);
        RecyclerView grid = sheet.getView().findViewById(R.id.mList);
        ProgressBar loading = sheet.getView().findViewById(R.id.pbLoading);
        // The sheet is ready once the grid holds 12 stickers and the loading indicator is hidden.
        assertTrue(waitFor(() -> grid.getAdapter().getItemCount() == 12 && loading.getVisibility() == View.INVISIBLE));
        ((SearchView) sheet.getView().findViewById(R.id.searchView)).setQuery("co", false);
        // The query "co" leaves a single sticker in the grid.
        assertTrue(waitFor(() -> grid.getAdapter().getItemCount() == 1 && grid.findViewHolderForAdapterPosition(0) != null));
        click(grid.findViewHolderForAdapterPosition(0).itemView);
        // Tapping it posts it straight away as comment 6, of type 1, whose text is the sticker's
        // URL.
        assertTrue(waitFor(() -> server.state.comments.size() == 6 && !a.busy));
        assertEquals(server.baseUrl() + "/stickers/cool.png", stored(this, 6).text);
        assertEquals(1, stored(this, 6).type);
        assertEquals(View.VISIBLE, row(a, 6).findViewById(R.id.mediaView).getVisibility());
    }

    @Test
    public void e12TodayShowsLikedOrAllCommentsAndLeadsToThem() throws Exception {
        AppHelper.saveToken(app(), "token-vera");
        // Every comment is dated within the last ten minutes, and a higher id means a newer date.
        // For example, comment 5 gets now - 595 and comment 1 gets now - 599, so "They do." comes
        // first when all comments are listed.
        for (State.Comment c : server.state.comments) c.date = State.now() - 600 + c.id;
        // User 1's like on comment 2 makes it the single liked comment, so the Today list first
        // shows one row.
        stored(this, 2).likes.add(1);
        LastInfoActivity hub = Robolectric.buildActivity(LastInfoActivity.class).setup().visible().get();
        TodayFragment[] today = {null};
        assertTrue(waitFor(() -> {
            // The Today fragment is looked up among the hub's fragments on every try, because it
            // may not exist yet when the wait begins.
            for (Fragment f : hub.getSupportFragmentManager().getFragments()) if (f instanceof TodayFragment) today[0] = (TodayFragment) f;
            return today[0] != null && today[0].getView() != null && ((RecyclerView) today[0].getView().findViewById(R.id.rv)).getAdapter().getItemCount() == 1;
        }));
        RecyclerView rv = today[0].getView().findViewById(R.id.rv);
        assertTrue(waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null));
        assertEquals("Mine does the same.", text(rv.findViewHolderForAdapterPosition(0).itemView));

        // The menu item switches the list to all five comments, newest first.
        shadowOf(hub).clickMenuItem(R.id.mn_today_show_all);
        assertTrue(waitFor(() -> rv.getAdapter().getItemCount() == 5 && rv.findViewHolderForAdapterPosition(0) != null));
        assertEquals("They do.", text(rv.findViewHolderForAdapterPosition(0).itemView));

        // Tapping a row opens that comment's thread: post 8, with comment 5 as the target.
        click(rv.findViewHolderForAdapterPosition(0).itemView);
        Intent comments = shadowOf(hub).getNextStartedActivity();
        assertEquals(8, comments.getIntExtra("postID", 0));
        assertEquals(5, comments.getIntExtra("commentID", 0));
        // The image opens the viewer with the post as JSON: its content URL and its author's id 2.
        click(rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.itemIMG));
        Intent viewer = shadowOf(hub).getNextStartedActivity();
        assertEquals(ImagesActivity.class.getName(), viewer.getComponent().getClassName());
        JSONArray rows = new JSONArray(viewer.getStringExtra("JSON"));
        assertTrue(rows.getJSONObject(0).getString("post_content").endsWith("/media/p8.jpg"));
        assertEquals(2, rows.getJSONObject(0).getJSONObject("post_autor").getInt("user_id"));
        // The avatar starts a screen with UID 1.
        click(rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_avatar));
        assertEquals(1, shadowOf(hub).getNextStartedActivity().getIntExtra("UID", 0));
    }
}
