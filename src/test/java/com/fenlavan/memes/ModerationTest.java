/*
 * Robolectric tests drive the support screen, the moderator's report dialogs, the moderation log,
 * the bad-user, buffer and blocked tabs, and the tag picker against a stub server. Each test seeds
 * the server's State with reports, bans or blocked tags, clicks through real views, and then
 * checks both the screen and the server's lists. Static helpers log in, open a screen, wait until
 * it stops loading and find rows by message id. Helpers from the profile tests are brought in by
 * static import. Loads finish asynchronously, so checks wait on conditions instead of asserting at
 * once.
 */
package com.fenlavan.memes;

import static com.fenlavan.memes.ProfileTest.clickMenu;
import static com.fenlavan.memes.ProfileTest.follow;
import static com.fenlavan.memes.ProfileTest.loginAs;
import static com.fenlavan.memes.ProfileTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/** Area H: support threads, the moderator's report lists, log, bad users, buffer and bans, and the blocked lists (H1-H14, B12, E7-E9). */
public class ModerationTest extends AppTest {

    /**
     * The Robolectric application, used as the context for preferences, intents and the clipboard
     * service.
     */
    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** The support screen as the own profile's report button opens it, once its list and the user are loaded. */
    static ReportsActivity support(String token) throws Exception {
        // Login comes first so that the profile, and then the support list, load for this token's
        // user.
        loginAs(token);
        // The doc comment calls this the own profile; its report button leads to the support
        // screen.
        ProfileActivity p = ProfileTest.open(0);
        click(p.reportButton);
        // follow picks up the activity the click started, and loaded blocks until its first fetch
        // ends, so callers can read visibleComments at once.
        return loaded(follow(p, ReportsActivity.class));
    }

    static ReportsActivity loaded(ReportsActivity a) throws Exception {
        // Both the hidden spinner and the cleared loading flag are required, so a screen that has
        // drawn but not finished its request does not pass; a failed wait stops the test here.
        assertTrue(waitFor(() -> a.progressBar.getVisibility() == View.GONE && !a.loading));
        return a;
    }

    /**
     * Gives the shown comment ids in display order, so tests can compare order with List.of; an
     * empty screen gives an empty list.
     */
    static List<Integer> shown(ReportsActivity a) {
        List<Integer> ids = new ArrayList<>();
        for (Comment c : a.visibleComments) ids.add(c.commentId);
        return ids;
    }

    static View messageRow(ReportsActivity a, int id) throws Exception {
        // Waits for the id to appear first, because a send or an expand refreshes the list
        // asynchronously and indexOf would otherwise give -1.
        assertTrue(waitFor(() -> shown(a).contains(id)));
        // The adapter position is taken as the id's index in visibleComments, so rows and that
        // list are assumed to line up one to one.
        return row(a.commentList, shown(a).indexOf(id));
    }

    /** Opens a message's menu and taps the item with this title. */
    static void menu(ReportsActivity a, int id, int title) throws Exception {
        // The row's own menu icon opens the popup, and choose then taps the entry whose text
        // equals the resolved string.
        click(messageRow(a, id).findViewById(R.id.img_menu));
        CommentsTest.choose(a.getString(title));
    }

    void send(ReportsActivity a, String text) throws Exception {
        // The text is set directly on the field before the click; the wait covers only the request
        // flag, so callers check the server, a toast or a dialog afterwards.
        a.inputField.setText(text);
        click(a.sendButton);
        assertTrue(waitFor(() -> !a.loading));
    }

    /**
     * Reads the server's copy of a message, not the screen's, so tests see what a request actually
     * changed.
     */
    State.Support message(int id) { return State.find(server.state.support, m -> m.id == id); }

    /**
     * Takes the last element of the server's support list as the newest message; with an empty
     * list, size() - 1 is -1 and get throws.
     */
    State.Support lastMessage() { return server.state.support.get(server.state.support.size() - 1); }

    /** A report as the server holds it: of a post (user 0), a user, or a comment. */
    void report(int post, int user, int comment, int type, int from) {
        State.Report r = new State.Report();
        // Ids count from 1 by list size, so the four reports seeded in h6 get ids 1 to 4.
        r.id = server.state.reports.size() + 1;
        r.post = post; r.user = user; r.comment = comment; r.type = type; r.from = from;
        // Dated a minute before the server's clock, so each report is already in the past when
        // listed.
        r.date = State.now() - 60;
        server.state.reports.add(r);
    }

    /** The list of the full-screen report dialog that the moderator menu item opens, once loaded. */
    static RecyclerView reportList(int item) throws Exception {
        // The moderator's token is used here, so the report dialog comes back filled.
        ProfileActivity p = ProfileTest.devMenu("token-anna");
        clickMenu(item);
        // The list is taken from the newest dialog before loading ends; the same view then
        // receives the rows.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.mList);
        // The dialog is fetched again inside the check, and only the spinner's visibility is
        // awaited.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.pbLoading).getVisibility() == View.GONE));
        return list;
    }

    static String text(View row, int id) {
        // Casts straight to TextView, so an id naming another kind of view throws
        // ClassCastException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static Intent started() throws Exception {
        // peek leaves the intent queued while waiting; get then removes it, so the next started()
        // call sees the next launch.
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void h1OwnSupportThreadOpensFromTheProfileAndAfterASupportPush() throws Exception {
        ReportsActivity a = support("token-boris");
        assertEquals(a.getString(R.string.str_support_title), a.getSupportActionBar().getTitle().toString());
        // The newest message is an answer, so its thread opens, oldest answer first.
        assertEquals(List.of(1001, 1002, 1003), shown(a));
        assertTrue(text(messageRow(a, 1002), R.id.txt_comment).contains("It repeats a post"));
        // Setting the report-event flag stands in for a support push; opening the profile must
        // then start the support screen on its own.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(AppHelper.eventsReportKey, true).commit();
        ProfileActivity p = ProfileTest.open(0);
        // Waits on the profile's own queue of started activities, since the profile is what
        // launches the support screen.
        assertTrue(waitFor(() -> shadowOf(p).peekNextStartedActivity() != null));
        assertEquals(ReportsActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void h1AMessageAskedForOpensInItsThread() throws Exception {
        // After this send the newest message is the user's own, so the default view lists threads,
        // as h2 shows; the commentID extra must still open the thread holding 1002.
        send(support("token-boris"), "My new post is stuck");
        Intent intent = new Intent(app(), ReportsActivity.class).putExtra("commentID", 1002);
        ReportsActivity a = loaded(Robolectric.buildActivity(ReportsActivity.class, intent).setup().visible().get());
        assertTrue(shown(a).contains(1002));
    }

    @Test
    public void h2SendAMessageAndAnAnswer() throws Exception {
        ReportsActivity a = support("token-boris");
        send(a, "My new post is stuck");
        State.Support m = lastMessage();
        assertEquals("My new post is stuck", m.text);
        // Owner 2 is the sender's user id, and root 0 marks a new thread, unlike the answer below
        // whose root is 1001.
        assertEquals(2, m.owner);
        assertEquals(0, m.root);
        // The new message heads the list with the older thread 1001 after it, so threads are shown
        // newest first.
        assertTrue(waitFor(() -> shown(a).equals(List.of(m.id, 1001))));
        // Tapping the answer count expands thread 1001, so its answer 1002 becomes a row the menu
        // can reach.
        click(messageRow(a, 1001).findViewById(R.id.txt_cnt_replys));
        // Choosing reply on 1002 sets the reply target, so the next send carries root 1001 and
        // parent 1002.
        menu(a, 1002, R.string.str_reply_reply);
        send(a, "Which one?");
        State.Support answer = lastMessage();
        assertEquals(1001, answer.root);
        assertEquals(1002, answer.parent);
        assertTrue(waitFor(() -> shown(a).contains(answer.id)));
    }

    @Test
    public void h2EmptyTextBanAndGuestSendNothing() throws Exception {
        // Counted before anything else, so the last assert proves that none of the three sends
        // added a message.
        int before = server.state.support.size();
        ReportsActivity a = support("token-boris");
        // Empty text is refused on the client, with a toast.
        send(a, "");
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // A ban dated now with an hour left makes the support screen show the ban dialog when it
        // opens.
        server.state.user(2).banDate = State.now();
        server.state.user(2).banFree = 3600;
        ReportsActivity banned = support("token-boris");
        // Only the start of the dialog text is compared, as the rest of it carries a time.
        assertTrue(waitFor(() -> ProfileTest.dialogText().startsWith(banned.getString(R.string.str_ban_account_till_time))));
        send(banned, "Let me post");
        // An unknown token leaves the user as a guest; the screen is opened without extras, and a
        // send must lead to login.
        loginAs("nobody");
        ReportsActivity guest = loaded(Robolectric.buildActivity(ReportsActivity.class, new Intent(app(), ReportsActivity.class)).setup().visible().get());
        send(guest, "Hello");
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        assertEquals(before, server.state.support.size());
    }

    @Test
    public void h3DeleteOwnMessageButNotTheModerators() throws Exception {
        ReportsActivity a = support("token-boris");
        // Deleting one's own message 1003 sets its server state to 0.
        menu(a, 1003, R.string.str_reply_delete);
        assertTrue(waitFor(() -> message(1003).state == 0));
        // The row at 1003's position must switch to view type 0, so the deleted message keeps its
        // place with a different layout.
        assertTrue(waitFor(() -> a.commentList.getAdapter().getItemViewType(shown(a).indexOf(1003)) == 0));
        // 1002 is the moderator's answer, so the same menu item must leave its state at 1; waiting
        // on loading lets any request finish before the check.
        menu(a, 1002, R.string.str_reply_delete);
        assertTrue(waitFor(() -> !a.loading));
        assertEquals(1, message(1002).state);
    }

    @Test
    public void h4ModeratorSeesOneRowAThreadAndOpensIt() throws Exception {
        ReportsActivity a = support("token-anna");
        // For the moderator the screen lists one row per thread, here 1004 and then 1003, with the
        // second written by user 2.
        assertEquals(List.of(1004, 1003), shown(a));
        assertEquals("Boris", a.visibleComments.get(1).author);
        click(messageRow(a, 1003));
        // The tap starts a thread screen that carries the thread owner's id as UID; shadowOf(a)
        // removes that intent from the queue.
        Intent thread = shadowOf(a).getNextStartedActivity();
        assertEquals(2, thread.getIntExtra("UID", 0));
        // The intent is replayed into a new activity, which titles itself with the owner's name
        // and holds the three messages of that thread.
        ReportsActivity boris = loaded(Robolectric.buildActivity(ReportsActivity.class, thread).setup().visible().get());
        assertEquals("Boris", boris.getSupportActionBar().getTitle().toString());
        assertEquals(3, boris.allComments.size());
        // Another's thread is a moderator's.
        loginAs("token-vera");
        // The same intent under a non-moderator login loads nothing and shows the empty view.
        ReportsActivity vera = loaded(Robolectric.buildActivity(ReportsActivity.class, thread).setup().visible().get());
        assertTrue(vera.allComments.isEmpty());
        assertEquals(View.VISIBLE, vera.emptyView.getVisibility());
    }

    @Test
    public void e8ReportASupportMessage() throws Exception {
        ReportsActivity a = support("token-boris");
        // The report item opens a second menu of reasons, and the first reason is chosen.
        menu(a, 1002, R.string.str_reply_report);
        CommentsTest.choose(a.getString(R.string.str_comment_report1));
        // The server keeps a message's reports as reporter id to reason, so user 2 maps to reason
        // 1.
        assertTrue(waitFor(() -> message(1002).reports.containsKey(2)));
        assertEquals(Integer.valueOf(1), message(1002).reports.get(2));
        assertTrue(waitFor(() -> a.getString(R.string.str_comments_reported).equals(ShadowToast.getTextOfLatestToast())));
        // findCommentById is checked for null before hasReport is read, so a list that has not yet
        // refreshed does not throw inside the wait.
        assertTrue(waitFor(() -> a.findCommentById(1002) != null && a.findCommentById(1002).hasReport));
    }

    @Test
    public void e9CopyASupportMessage() throws Exception {
        ReportsActivity a = support("token-boris");
        menu(a, 1002, R.string.chat_str_menu_copy);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item must hold the full text of 1002, the same text h1 matches in
        // part.
        assertEquals("It repeats a post already in the feed.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The copied notice is searched for as view text in the window, not as a toast.
        assertTrue(waitFor(() -> findByText(a.getWindow().getDecorView(), a.getString(R.string.str_commnet_copied)) != null));
    }

    @Test
    public void h5ReportedPostsOpenTheViewerAndAreDismissed() throws Exception {
        // A report on post 7 with user and comment 0, type 1, from user 3; type 1 reads as spam in
        // the row.
        report(7, 0, 0, 1, 3);
        RecyclerView list = reportList(R.id.mn_report_content);
        View first = row(list, 0);
        // The row title is the reporter's name and its content the reason text.
        assertEquals("Vera", text(first, R.id.txt_today_tittle));
        assertEquals("spam", text(first, R.id.txt_today_content));
        // The image opens the viewer; the intent is replayed into a viewer built here to check
        // that it holds post 7.
        click(first.findViewById(R.id.itemIMG));
        Intent open = started();
        ImagesActivity viewer = Robolectric.buildActivity(ImagesActivity.class, open).setup().get();
        assertEquals(7, viewer.posts.optJSONObject(0).optInt("post_id"));
        // Dismissing removes the report on the server and the row from the list.
        click(first.findViewById(R.id.itemDel));
        assertTrue(waitFor(() -> server.state.reports.isEmpty() && list.getAdapter().getItemCount() == 0));
    }

    @Test
    public void h6ReportedCommentsOpenAndAreHiddenOrTheCommentDeleted() throws Exception {
        // Four reports give four rows: two on comment 4, one on comment 3 and one on comment 5.
        // Row 0 is comment 5, and once it is hidden the next row 0 is comment 3, then comment 4
        // twice, so the latest added comes first.
        report(0, 0, 4, 2, 3);
        report(0, 0, 4, 1, 151);
        report(0, 0, 3, 1, 3);
        report(0, 0, 5, 3, 2);
        RecyclerView list = reportList(R.id.mn_report_comment);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 4));
        View first = row(list, 0);
        assertEquals("They do.", text(first, R.id.txt_comment_content));
        click(first);
        Intent comments = started();
        // The comment row opens the comments screen on post 8 with comment 5 as the target.
        assertEquals(8, comments.getIntExtra("postID", 0));
        assertEquals(5, comments.getIntExtra("commentID", 0));
        click(first.findViewById(R.id.img_menu));
        clickMenu(R.id.mn_hide);
        // Hide drops one report on the server along with its row, leaving three of each.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 3 && server.state.reports.size() == 3));
        click(row(list, 0).findViewById(R.id.img_menu));
        clickMenu(R.id.mn_delete);
        // Deleting sets comment 3's state to 0 and drops its row, yet its report stays on the
        // server, which is why one report is left at the end.
        assertTrue(waitFor(() -> CommentsTest.stored(this, 3).state == 0 && list.getAdapter().getItemCount() == 2));
        click(row(list, 0).findViewById(R.id.img_menu));
        clickMenu(R.id.mn_hide_all);
        // Hide all removes both rows and both reports of comment 4, leaving only the comment 3
        // report: 1 on the server, 0 rows.
        assertTrue(waitFor(() -> server.state.reports.size() == 1 && list.getAdapter().getItemCount() == 0));
    }

    @Test
    public void h7ReportedUsersOpenBothProfilesAndAreDismissed() throws Exception {
        // A report on user 2, type 2, from user 3; type 2 reads as insult.
        report(0, 2, 0, 2, 3);
        RecyclerView list = reportList(R.id.mn_report_users);
        View first = row(list, 0);
        assertEquals("Vera", text(first, R.id.txt_today_tittle));
        assertEquals("insult", text(first, R.id.txt_today_content));
        // The avatar opens the reporter's profile, UID 3, while the row itself opens the reported
        // user's, UID 2.
        click(first.findViewById(R.id.img_avatar));
        assertEquals(3, started().getIntExtra("UID", 0));
        click(first);
        assertEquals(2, started().getIntExtra("UID", 0));
        click(first.findViewById(R.id.itemDel));
        assertTrue(waitFor(() -> server.state.reports.isEmpty() && list.getAdapter().getItemCount() == 0));
    }

    @Test
    public void moderatorListsAndActsAreRefusedToOthers() throws Exception {
        // A content report exists, yet a non-moderator must see an empty list and have a ban
        // refused.
        report(7, 0, 0, 1, 3);
        AppHelper.debug = true;
        loginAs("token-boris");
        ProfileActivity p = ProfileTest.open(0);
        click(p.reportButton);
        clickMenu(R.id.mn_report_content);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(waitFor(() -> d.findViewById(R.id.pbLoading).getVisibility() == View.GONE));
        // Zero rows although the seeded report is still on the server.
        assertEquals(0, ((RecyclerView) d.findViewById(R.id.mList)).getAdapter().getItemCount());
        ProfileActivity vera = ProfileTest.open(3);
        click(vera.blockedButton);
        clickMenu(R.id.mn_user_ban);
        // The refusal comes back as a toast, and user 3's ban code stays 0.
        assertTrue(waitFor(() -> "No rights".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, server.state.user(3).ban);
    }

    @Test
    public void h9ModerationLogFiltersAndOpensTheViewer() throws Exception {
        AppHelper.debug = true;
        // Tab 5 of the moderator's own profile is the moderation log.
        ProfileActivity p = ProfileTest.ownTab("token-anna", 5);
        ModerationFragment log = (ModerationFragment) p.tabsAdapter.getItem(5);
        // the grid asks for a next page once laid out; a filter chosen while that runs is dropped
        assertTrue(waitFor(() -> log.items != null && log.items.length() == 2 && !log.hasMore && !log.loading));
        assertEquals(9, log.items.getJSONObject(0).getInt("post_id"));
        click(p.findViewById(R.id.btnDevFilter));
        // The first dev filter narrows the log from two entries to one.
        CommentsTest.choose(p.getString(R.string.str_dev_filter1));
        assertTrue(waitFor(() -> log.items.length() == 1 && !log.hasMore && !log.loading));
        click(row(log.recyclerView, 0));
        ImagesActivity viewer = follow(p, ImagesActivity.class);
        // The viewer receives only the filtered post, 9, not the whole log.
        assertTrue(waitFor(() -> viewer.posts.length() == 1 && viewer.posts.optJSONObject(0).optInt("post_id") == 9));
        click(p.findViewById(R.id.btnFilter));
        // A post filter on top of the dev filter leaves no entry, and the list empties instead of
        // keeping old rows.
        CommentsTest.choose(p.getString(R.string.str_post_filter2));
        assertTrue(waitFor(() -> !log.loading && log.items.length() == 0));
    }

    @Test
    public void h10BadUsersTabListsBansAndOpensTheProfile() throws Exception {
        State.User boris = server.state.user(2);
        // Ban code 4, set by user 1, dated now and lasting 3 * 86400 = 259200 seconds, must read
        // as "timeout 3 d" in the row.
        boris.ban = 4; boris.banBy = 1; boris.banDate = State.now(); boris.banFree = 3 * 86400;
        AppHelper.debug = true;
        ProfileActivity p = ProfileTest.ownTab("token-anna", 6);
        BadUsersFragment bad = (BadUsersFragment) p.tabsAdapter.getItem(6);
        // One entry is expected, with the seeded ban on user 2.
        assertTrue(waitFor(() -> bad.users != null && bad.users.length() == 1));
        View first = row(bad.listView, 0);
        assertEquals("Boris", text(first, R.id.txtUser));
        assertEquals("Anna", text(first, R.id.txtModerator));
        assertEquals("timeout 3 d", text(first, R.id.txtState));
        click(first);
        // Tapping the row opens the banned user's profile, UID 2.
        assertEquals(2, shadowOf(p).getNextStartedActivity().getIntExtra("UID", 0));
    }

    @Test
    public void h11BufferOpensTheApproverWithCountersTagsAndActs() throws Exception {
        // A like from user 2 on post 10 makes the approver's like count read 1.
        server.state.post(10).likes.add(2);
        AppHelper.debug = true;
        ProfileActivity p = ProfileTest.ownTab("token-anna", 7);
        BufferFragment buffer = (BufferFragment) p.tabsAdapter.getItem(7);
        assertTrue(waitFor(() -> buffer.recyclerView.getAdapter().getItemViewType(0) == 0)); // the loading row gone
        click(row(buffer.recyclerView, 0));
        ApproveActivity a = follow(p, ApproveActivity.class);
        // The like count is compared as text, so it must be exactly "1".
        assertTrue(waitFor(() -> "1".contentEquals(a.likeCount.getText())));
        RecyclerView tags = a.findViewById(R.id.tagsBar);
        click(row(tags, 0));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((SearchView) picker.findViewById(R.id.searchView)).setQuery("cat", false);
        RecyclerView found = picker.findViewById(R.id.mList);
        // Typing cat finds the existing tag, shown with its use count in brackets.
        assertTrue(waitFor(() -> findByText(found, "#cats(1)") != null));
        ProfileTest.clickText(found, "#cats(1)");
        // Picking it adds tag 1 to post 10 on the server and a chip to the bar.
        assertTrue(waitFor(() -> server.state.post(10).tags.contains(1)));
        assertTrue(waitFor(() -> findByText(tags, "#cats") != null));
        ProfileTest.clickText(tags, "#cats");
        ImagesActivity tagged = follow(a, ImagesActivity.class);
        // The chip opens the viewer on that tag's posts: four, with post 10 first.
        assertTrue(waitFor(() -> tagged.posts.length() == 4 && tagged.posts.optJSONObject(0).optInt("post_id") == 10));
        click(a.findViewById(R.id.btn_do_hot));
        // The hot button sets post 10's state to 1 and records a third act, whose code is 8.
        assertTrue(waitFor(() -> server.state.post(10).state == 1 && server.state.acts.size() == 3));
        assertEquals(8, server.state.acts.get(2).act);
        assertTrue(waitFor(() -> "#10: in the feed".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // legacy graphics shows no window, so no GIF runs
    public void b1AGifRunsWhileItsPostIsTheApproversCurrentOne() throws Exception {
        server.state.post(7).state = 0; // the GIF post waits in the buffer after post 10
        AppHelper.debug = true;
        ProfileActivity p = ProfileTest.ownTab("token-anna", 7);
        BufferFragment buffer = (BufferFragment) p.tabsAdapter.getItem(7);
        assertTrue(waitFor(() -> buffer.recyclerView.getAdapter().getItemViewType(0) == 0));
        click(row(buffer.recyclerView, 0));
        ApproveActivity a = follow(p, ApproveActivity.class);
        // A one-slot array lets the lambda keep the drawable it finds, since captured locals must
        // be effectively final.
        com.bumptech.glide.load.resource.gif.GifDrawable[] gif = {null};
        assertTrue(waitFor(() -> {
            // Position 1 is the GIF post, which the buffer lists after post 10.
            RecyclerView.ViewHolder h = a.recyclerView.findViewHolderForAdapterPosition(1);
            android.graphics.drawable.Drawable d = h == null ? null : ((android.widget.ImageView) h.itemView.findViewById(R.id.imgPreview)).getDrawable();
            // Glide can wrap the image in a crossfade, whose second layer is the loaded drawable.
            if (d instanceof android.graphics.drawable.TransitionDrawable) d = ((android.graphics.drawable.TransitionDrawable) d).getDrawable(1);
            // The assignment inside the condition keeps the GIF for the later checks.
            return d instanceof com.bumptech.glide.load.resource.gif.GifDrawable && (gif[0] = (com.bumptech.glide.load.resource.gif.GifDrawable) d) != null;
        }));
        // Scrolling one full width pages to the GIF post, which becomes current and runs.
        a.recyclerView.scrollBy(a.recyclerView.getWidth(), 0);
        assertEquals(1, a.visibleIndex);
        assertTrue(gif[0].isRunning());
        // Scrolling back makes post 10 current again, and the GIF stops.
        a.recyclerView.scrollBy(-a.recyclerView.getWidth(), 0);
        assertEquals(0, a.visibleIndex);
        assertFalse(gif[0].isRunning());
    }

    @Test
    public void h12TimeOutFreeAndConfirmAUser() throws Exception {
        AppHelper.debug = true;
        loginAs("token-anna");
        ProfileActivity p = ProfileTest.open(2);
        State.User boris = server.state.user(2);
        click(p.blockedButton);
        // Timeout, duration and reason are picked one after another in nested menus.
        clickMenu(R.id.mn_user_timeout);
        clickMenu(R.id.mn_time_3);
        clickMenu(R.id.mn_reason_1);
        // A timeout sets ban code 4, and 3 days is stored as 259200 seconds.
        assertTrue(waitFor(() -> boris.ban == 4));
        assertEquals(3 * 86400, boris.banFree);
        assertTrue(waitFor(() -> "Boris: timeout for 3 d, spam".equals(ShadowToast.getTextOfLatestToast())));
        click(p.blockedButton);
        clickMenu(R.id.mn_user_free);
        // Freeing clears both the ban code and the free time.
        assertTrue(waitFor(() -> boris.ban == 0 && boris.banFree == 0));
        assertTrue(waitFor(() -> "Boris: free".equals(ShadowToast.getTextOfLatestToast())));
        // verify is set first so confirming has something to clear; confirming sets ban code 5.
        boris.verify = true;
        click(p.blockedButton);
        clickMenu(R.id.mn_user_confirm);
        assertTrue(waitFor(() -> boris.ban == 5 && !boris.verify));
        assertTrue(waitFor(() -> "Boris: confirmed".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** The own profile's Blocked tab, once its list has loaded (row 0 is the add row). */
    static BlockedUsersFragment blockedTab(String token) throws Exception {
        // Tab 4 of the own profile holds the blocked tags and users.
        ProfileActivity p = ProfileTest.ownTab(token, 4);
        BlockedUsersFragment tab = (BlockedUsersFragment) p.tabsAdapter.getItem(4);
        // Waits only for the first load, not for a count, so callers check lengths themselves.
        assertTrue(waitFor(() -> tab.items != null));
        return tab;
    }

    @Test
    public void h13BlockedTagsAndUsersAreListedAndUnblocked() throws Exception {
        // Tag 3 and user 3 are blocked for user 2; row 1 shows the tag, since row 0 is the add
        // row.
        server.state.user(2).blockedTags.add(3);
        server.state.user(2).blockedUsers.add(3);
        BlockedUsersFragment tab = blockedTab("token-boris");
        assertEquals("games", text(row(tab.recyclerView, 1), R.id.txtTag));
        click(row(tab.recyclerView, 1).findViewById(R.id.btnDel));
        // Removal goes through a confirm dialog before any request.
        ProfileTest.confirm();
        // items excludes the add row, so its length is 0 once the only tag is gone.
        assertTrue(waitFor(() -> server.state.user(2).blockedTags.isEmpty() && tab.items != null && tab.items.length() == 0));
        // The users button switches the same list to blocked users.
        click(tab.usersButton);
        assertTrue(waitFor(() -> tab.items != null && tab.items.length() == 1));
        View vera = row(tab.recyclerView, 1);
        assertEquals(tab.getString(R.string.str_state_block), text(vera, R.id.txtState));
        click(vera);
        // Tapping the blocked user's row opens that profile, UID 3.
        assertEquals(3, started().getIntExtra("UID", 0));
        click(vera.findViewById(R.id.btnDel));
        ProfileTest.confirm();
        assertTrue(waitFor(() -> server.state.user(2).blockedUsers.isEmpty() && tab.items != null && tab.items.length() == 0));
    }

    @Test
    public void moderatorSeesAndEditsAnotherUsersBlockedList() throws Exception {
        server.state.user(2).blockedTags.add(3);
        AppHelper.debug = true;
        loginAs("token-anna");
        ProfileActivity p = ProfileTest.open(2);
        ((com.google.android.material.tabs.TabLayout) p.findViewById(R.id.tabs)).getTabAt(4).select();
        // The moderator sees user 2's tab 4 with that user's one blocked tag and may remove it.
        BlockedUsersFragment tab = (BlockedUsersFragment) p.tabsAdapter.getItem(4);
        assertTrue(waitFor(() -> tab.items != null && tab.items.length() == 1));
        click(row(tab.recyclerView, 1).findViewById(R.id.btnDel));
        ProfileTest.confirm();
        assertTrue(waitFor(() -> server.state.user(2).blockedTags.isEmpty() && tab.items != null && tab.items.length() == 0));
    }

    @Test
    public void b12BlockATagPickedInTheTagPicker() throws Exception {
        BlockedUsersFragment tab = blockedTab("token-boris");
        // The add row's button opens the tag picker dialog.
        click(row(tab.recyclerView, 0).findViewById(R.id.btnAdd));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((SearchView) picker.findViewById(R.id.searchView)).setQuery("foo", false);
        RecyclerView found = picker.findViewById(R.id.mList);
        // The query foo finds the tag food, which is tag 4 on the server.
        assertTrue(waitFor(() -> findByText(found, "#food") != null));
        ProfileTest.clickText(found, "#food");
        assertTrue(waitFor(() -> server.state.user(2).blockedTags.contains(4)));
        assertTrue(waitFor(() -> tab.items != null && tab.items.length() == 1));
        // The picker closes once a tag is picked.
        assertFalse(picker.isShowing());
    }

    @Test
    public void h14TagPickerRefusesShortTagsAndANewTagIsNotBlocked() throws Exception {
        BlockedUsersFragment tab = blockedTab("token-boris");
        click(row(tab.recyclerView, 0).findViewById(R.id.btnAdd));
        Dialog picker = ShadowDialog.getLatestDialog();
        SearchView search = picker.findViewById(R.id.searchView);
        // Submitting a two-letter query shows the length error inside the picker and leaves it
        // open.
        search.setQuery("ab", true);
        assertTrue(waitFor(() -> findByText(picker.getWindow().getDecorView(), tab.getString(R.string.str_add_tag_error_length)) != null));
        assertTrue(picker.isShowing());
        // A query with no stored tag behind it is still listed and can be tapped.
        search.setQuery("zebras", false);
        RecyclerView found = picker.findViewById(R.id.mList);
        assertTrue(waitFor(() -> findByText(found, "#zebras") != null));
        ProfileTest.clickText(found, "#zebras");
        // The wait lets the tab settle before checking that nothing was blocked.
        assertTrue(waitFor(() -> tab.items != null));
        assertTrue(server.state.user(2).blockedTags.isEmpty());
    }
}
