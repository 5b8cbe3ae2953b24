/*
 * Loads the report comments for one uid from the server and shows them as two-level threads, where
 * each reply points at its top-level comment through rootId; the user can post, reply, delete,
 * report and copy them. loadComments parses the JSON into allComments, buildVisibleList keeps only
 * top-level entries in visibleComments, and CommentAdapter draws visibleComments. expandThread and
 * collapseThread splice one thread's replies into and out of that list in place. pendingOpenId
 * carries the comment to scroll to or open across a reload; the intent, a post or a delete sets
 * it. loadUser runs on every resume and decides whether the send button posts or opens login.
 */
package com.fenlavan.memes;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsActivity extends BaseLocalizedActivity implements View.OnClickListener {
    /**
     * Pixels per dp, set in onCreate from dpToPx(1); the keyboard check divides raw pixel heights
     * by it.
     */
    private float density = 1;

    SharedPreferences prefs;
    int userId = 0;
    boolean loggedIn = false;
    /**
     * Raised by the delete, report and post requests and lowered at the end of every loadComments
     * callback; row taps and pull-to-refresh do nothing while it is set.
     */
    boolean loading = false;
    RelativeLayout inputBar;
    EditText inputField;
    ImageView avatarView;
    Button loginButton;
    ImageButton sendButton;
    ImageButton backButton;
    View replyHintView;
    TextView replyHintText;
    ImageButton clearReplyButton;
    SwipeRefreshLayout swipeRefresh;
    ProgressBar progressBar;
    TextView emptyView;

    boolean keyboardVisible;
    String title;

    /**
     * Non-null only after user.php returned a ban object; postComment shows the ban instead of
     * sending while it is set.
     */
    JSONObject ban = null;

    int openCommentId;
    /**
     * Id of the comment to open after the next reload; 0 means none, and loadComments then falls
     * back to the first comment. loadComments and expandThread reset it to 0 once used.
     */
    int pendingOpenId;

    /**
     * Whose reports are listed, taken from the UID extra and sent with new posts; when it is 0,
     * tapping a row whose isMain flag is set opens that author's own list instead.
     */
    int uid = 0;

    RecyclerView commentList;
    LinearLayoutManager layoutManager;
    CommentAdapter adapter;

    /**
     * Every comment from the last successful load, in server order; the thread helpers search it
     * linearly.
     */
    ArrayList<Comment> allComments = new ArrayList<>();
    /**
     * Rows the adapter shows, which are the top-level comments plus the replies of the one
     * expanded thread placed right after their root.
     */
    ArrayList<Comment> visibleComments = new ArrayList<>();
    /**
     * Scratch buffer that collectChildren fills for expandThread; it is cleared before each use.
     */
    ArrayList<Comment> pendingChildren = new ArrayList<>();

    /**
     * The root whose replies are spliced in now, or null; only one thread is open at a time.
     */
    Comment expandedComment = null;
    /**
     * Comment being answered; postComment derives rootId and parentId from it, and null means a
     * new top-level comment.
     */
    Comment replyTarget = null;


    /**
     * Copies only the comment text, with an empty clip label, and confirms with a snackbar; any
     * failure is only logged.
     */
    private void copyComment(Comment c) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", c.text);
            clipboard.setPrimaryClip(clip);
            showSnackbar(getString(R.string.str_commnet_copied));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the delete and then reloads; before reloading it picks a neighbour to reopen, because
     * the deleted row will be gone.
     */
    private void deleteComment(Comment comment) {

        if(AppHelper.debug) Log.i("***DELETE REPORT", "ID:" + comment.commentId);
        // Stays true until the reload started in the callback finishes, so row taps are ignored
        // meanwhile.
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        Ion.with(this)
                .load(AppHelper.baseUrl + "/user_reports_del.php")
                .setBodyParameter("code", "YOUR_API_CODE")
                .setBodyParameter("comment_id", "" + comment.commentId)
                .asString().setCallback(new FutureCallback() {
            // The server reply is only logged; the list is reloaded whatever the result.
            void onResponse(Exception e, String res) {
                if(AppHelper.debug) Log.i("***DELETE RESUL", "RES: " + res);
                pendingOpenId = 0;
                // Picks the row next to the deleted one: the following row when it was first,
                // otherwise the previous one. With rows A,B,C, deleting A reopens B and deleting C
                // reopens B. With a single row nothing is picked and the reload opens the first
                // comment.
                if (visibleComments.size() > 1) {
                    int i = visibleComments.indexOf(comment);
                    if (i == 0) i++;
                    else i--;

                    Comment c = visibleComments.get(i);

                    pendingOpenId = c.commentId;
                }
                loadComments();
            }

            // Untyped callback entry; forwards the result as a string
            @Override
            public void onCompleted(Exception e, Object result) {
                onResponse(e, (String) result);
            }
        });

    }


    /**
     * reportType is the id chosen in showReportDialog, 1 to 3, and goes to the server as "type".
     */
    private void reportComment(Comment comment, int reportType) {

        Log.i("***REPORT COMMENT", "ID:" + comment.commentId);

        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        Ion.with(this)
                .load(AppHelper.baseUrl + "/rep_comment.php")
                .setBodyParameter("code", "YOUR_API_CODE")
                .setBodyParameter("comment_id", "" + comment.commentId)
                .setBodyParameter("type", "" + reportType)
                .asString().setCallback(new FutureCallback() {
            // Clears the progress state itself and then reloads; the toast appears whatever the
            // response says.
            void onResponse(Exception e, String res) {
                Log.i("***REPORT RESUL", "RES: " + res);
                loading = false;
                progressBar.setVisibility(View.GONE);

                Toast.makeText(ReportsActivity.this, R.string.str_comments_reported, Toast.LENGTH_SHORT).show();
                loadComments();
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                onResponse(e, (String) result);
            }
        });

    }


    /**
     * Keeps keyboardVisible current from layout changes, because the soft keyboard gives no direct
     * show or hide event.
     */
    void setupKeyboardListener() {
        commentList.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        commentList.getWindowVisibleDisplayFrame(r);
                        int screenHeight = commentList.getRootView().getHeight();
                        // Height of the root view not covered by the visible window frame. For
                        // example, a 2400 px root with a 1500 px visible frame at density 3 gives
                        // 900 px, which is 300 dp, so the keyboard counts as shown.
                        int keypadHeight = screenHeight - (r.bottom - r.top);
                        // More than 200dp hidden by the window means the keyboard is shown
                        keyboardVisible = keypadHeight / density > 200;
                    }
                });
    }


    /**
     * Ids 1 reply, 2 profile, 5 copy, 3 report and 4 delete are handled below; the item built with
     * no arguments is a divider entry.
     */
    void showCommentMenu(final Comment comment) {
        PopupMenu popupMenu = new PopupMenu(this)
                .addItem(new PopupMenu.MenuItem2(1, R.string.str_reply_reply, 0))
                .addItem(new PopupMenu.MenuItem2(2, R.string.str_reply_profile, 0))
                .addItem(new PopupMenu.MenuItem2())
                .addItem(new PopupMenu.MenuItem2(5, R.string.chat_str_menu_copy, 0))
                .addItem(new PopupMenu.MenuItem2(3, R.string.str_reply_report, 0))
                .addItem(new PopupMenu.MenuItem2(4, R.string.str_reply_delete, 0));
        // Adds an explicit cancel item on API 22 and lower; its id -1 matches no branch below, so
        // choosing it does nothing else.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
            popupMenu.addItem(new PopupMenu.MenuItem2(-1, R.string.str_cancel, 0));
        popupMenu.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int id) {
                if (id == 1) {
                    // Reply sets the target and rewrites the hint, then opens the keyboard 300 ms
                    // later unless the layout listener already sees it shown.
                    replyTarget = comment;
                    updateInputHint();

                    inputField.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!keyboardVisible) toggleKeyboard(true);
                        }
                    }, 300);

                } else if (id == 2) openProfile(comment.authorId, comment.author);
                else if (id == 4) deleteComment(comment);
                else if (id == 3) showReportDialog(comment);
                else if (id == 5) copyComment(comment);
            }
        });
        popupMenu.show(commentList);


    }


    /**
     * Items with ids 1 to 3 are report reasons; anything with an id of 0 or less, such as cancel
     * (-1), is ignored by the listener.
     */
    void showReportDialog(final Comment comment) {
        PopupMenu popupMenu = new PopupMenu(this)
                .addItem(new PopupMenu.MenuItem2(1, R.string.str_comment_report1, 0))
                .addItem(new PopupMenu.MenuItem2(2, R.string.str_comment_report2, 0))
                .addItem(new PopupMenu.MenuItem2(3, R.string.str_comment_report3, 0))
                .addItem(new PopupMenu.MenuItem2())
                .addItem(new PopupMenu.MenuItem2(-1, R.string.str_menu_cancel, 0));
        popupMenu.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int id) {
                if (id > 0) {
                    reportComment(comment, id);
                }
            }
        });
        popupMenu.show(commentList);
    }


    /**
     * Resets the login state first, so the send button treats the user as logged out until
     * user.php answers.
     */
    void loadUser() {
        userId = 0;
        loggedIn = false;
        avatarView.setImageResource(R.drawable.noavatar);
        Ion.with(this).load(AppHelper.baseUrl + "/user.php").asString().setCallback(new FutureCallback() {
            void onResponse(Exception error, String body) {
                // A network error shows a connection message and leaves the user logged out.
                if (error != null) {
                    error.printStackTrace();
                    AppHelper.showConnectionError(ReportsActivity.this);
                    return;
                }
                try {
                    JSONObject res = new JSONObject(body);
                    // A status of OK with a state other than 1 means nobody is logged in; that
                    // case returns quietly without an error message.
                    if (res.getString("status").equalsIgnoreCase("OK")) {
                        if (res.getInt("state") == 1) {
                            JSONObject u = res.getJSONObject("user");
                            userId = u.getInt("user_id");
                            long avaTime = 0;
                            // ava_tm is optional; 0 is passed when it is absent.
                            if (u.has("ava_tm"))
                                avaTime = u.getLong("ava_tm");

                            AppHelper.loadAvatar(avatarView, userId, false, avaTime);
                            loggedIn = true;

                            if (res.has("ban")) {
                                ban = res.getJSONObject("ban");
                                AppHelper.showBanMessage(ReportsActivity.this, ban);
                            }
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when status is not OK or when parsing threw.
                AppHelper.showUnknownError(ReportsActivity.this);
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                onResponse(e, (String) result);
            }
        });
    }


    /**
     * Drops the reply target, empties the input through updateInputHint, hides the reply banner
     * and closes the keyboard.
     */
    void clearReply() {
        replyTarget = null;
        updateInputHint();
        replyHintText.setText("");
        replyHintView.setVisibility(View.GONE);
        toggleKeyboard(false);
    }


    /**
     * Removes exactly childCount rows after the root, so it relies on expandThread having inserted
     * that many rows directly after it.
     */
    void collapseThread(Comment rootComment) {
        expandedComment = null;

        int firstIndex = visibleComments.indexOf(rootComment);
        adapter.notifyItemChanged(firstIndex);

        int countToRemove = rootComment.childCount;
        for (int i = 0; i < countToRemove; i++) {
            visibleComments.remove(firstIndex + 1);
        }
        adapter.notifyItemRangeRemoved(firstIndex + 1, countToRemove);

        // Row refresh after the flag flips so the root redraws in its collapsed state.
        rootComment.expanded = 0;
        adapter.notifyItemChanged(firstIndex);
    }


    /**
     * Marks the root expanded and inserts all its replies right below it, then scrolls to
     * branchComment when one is given, otherwise to the root.
     */
    void expandThread(Comment rootComment, Comment branchComment) {
        expandedComment = rootComment;

        int firstIndex = visibleComments.indexOf(rootComment);
        rootComment.expanded = 1;
        adapter.notifyItemChanged(firstIndex);

        pendingChildren.clear();
        collectChildren(rootComment);
        // Inserts the collected replies in reverse of their order in allComments. Replies A,B,C
        // (server order) end up as root, C, B, A.
        for (int i = pendingChildren.size() - 1, pos = 0; i >= 0; i--, pos++) {
            visibleComments.add(firstIndex + pos + 1, pendingChildren.get(i));
        }
        // The range size comes from childCount; it matches the inserted count because
        // countChildren and collectChildren test the same rootId condition on the same
        // allComments.
        adapter.notifyItemRangeInserted(firstIndex + 1, rootComment.childCount);

        int id = firstIndex;
        if (branchComment != null) {
            id = visibleComments.indexOf(branchComment);
        }
        layoutManager.scrollToPositionWithOffset(id, 0);

        pendingOpenId = 0;
        Log.i("***EXPAND", "ID:" + rootComment.commentId + "   NEED:" + pendingOpenId);
    }


    /**
     * Linear scan of allComments; returns null when no comment has that id.
     */
    Comment findCommentById(int id) {
        for (int i = 0; i < allComments.size(); i++) {
            Comment c = allComments.get(i);
            if (c.commentId == id) return c;
        }
        return null;
    }


    /**
     * Appends every comment whose rootId is the parent's id. Because posts send the thread root as
     * root_id, this collects all replies in the thread and not only direct answers.
     */
    void collectChildren(Comment parent) {
        for (int i = 0; i < allComments.size(); i++) {
            Comment child = allComments.get(i);
            if (parent.commentId == child.rootId)
                pendingChildren.add(child);
        }
    }


    /**
     * Uses the same test as collectChildren, so the count equals the number of rows expandThread
     * will insert.
     */
    int countChildren(Comment parent) {
        int cnt = 0;
        for (int i = 0; i < allComments.size(); i++) {
            Comment c = allComments.get(i);
            if (parent.commentId == c.rootId) cnt++;
        }
        return cnt;
    }


    /**
     * Refetches the whole list with caching off, rebuilds the rows and then opens pendingOpenId.
     * It does not set loading itself but always clears it at the end, which ends the busy state of
     * the write request that triggered it.
     */
    void loadComments() {
        expandedComment = null;

        progressBar.setVisibility(View.VISIBLE);
        String url = AppHelper.baseUrl + "/user_reports.php?uid=" + uid;
        if (AppHelper.debug) {
            Log.i("***LOAD COMMENTS", "URL:" + url);
        }
        Ion.with(this).load(url).noCache().asString().setCallback(new FutureCallback() {
            void onResponse(Exception e, String body) {
                try {
                    progressBar.setVisibility(View.GONE);
                    // The old list is dropped only after parsing. A body that is not a JSON array
                    // throws here and leaves allComments as the rows show it.
                    JSONArray arr = new JSONArray(body);
                    allComments.clear();

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        allComments.add(parseComment(o, 1));
                        if (AppHelper.debug && i == 0) {
                            Log.i("***COMMENTS", "RES:" + o);
                        }
                    }

                    buildVisibleList();
                    adapter.notifyDataSetChanged();

                    // Unless a delete, a post or the intent extra set pendingOpenId, the reload
                    // opens the first comment.
                    if (pendingOpenId == 0 && allComments.size() > 0) {
                        pendingOpenId = allComments.get(0).commentId;
                    }
                    Log.i("***LOADED COMMENTS", "  LEN:" + allComments.size() + "  NEEDOPEN:" + pendingOpenId);

                    // A top-level target is only scrolled to; a reply expands its root thread and
                    // scrolls to the reply. An id that is no longer present opens nothing, and the
                    // id is cleared either way.
                    if (pendingOpenId != 0) {
                        Comment c = findCommentById(pendingOpenId);
                        if (c != null) {
                            if (c.rootId == 0) {
                                int i = visibleComments.indexOf(c);
                                layoutManager.scrollToPositionWithOffset(i, 0);
                            } else {
                                Comment root = findCommentById(c.rootId);
                                if (root != null) {
                                    expandThread(root, c);
                                }
                            }
                        }
                        pendingOpenId = 0;
                    }

                    if (visibleComments.size() == 0) emptyView.setVisibility(View.VISIBLE);
                    else {
                        emptyView.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Outside the try, so a failed or unparsable response still ends the busy state.
                loading = false;
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                onResponse(e, (String) result);
            }
        });
    }


    /**
     * cState is only a default; when the JSON object is non-null its "state" field replaces it. A
     * null object gives a comment with just that state and every other field at its default.
     */
    Comment parseComment(JSONObject c, int cState) throws JSONException {
        Comment comment = new Comment();
        comment.state = cState;
        comment.expanded = 0;
        if (c != null) {
            comment.state = c.getInt("state");
            comment.commentId = c.getInt("comment_id");
            comment.rootId = c.getInt("root_id");
            comment.parentId = c.getInt("parent_id");
            comment.authorId = c.getInt("author_id");
            comment.author = c.getString("author");
            comment.text = c.getString("comment");
            if (c.has("ava_tm"))
                comment.avatarTime = c.getLong("ava_tm");

            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Current time in epoch seconds; the epoch value is the same whatever zone the
            // calendar uses.
            long time = cal.getTime().getTime() / 1000;

            // Age in seconds, assuming comment_date is in epoch seconds. Now 1000 and comment_date
            // 940 give 60.
            comment.timeAgo = time - c.getLong("comment_date");
            if (c.has("has_report")) {
                comment.hasReport = c.getBoolean("has_report");
            }
            if (c.has("likes")) {
                comment.likes = c.getInt("likes");
            }
            if (c.has("is_liked")) {
                comment.isLiked = c.getBoolean("is_liked");
            }
            if (c.has("is_disliked")) {
                comment.isDisliked = c.getBoolean("is_disliked");
            }
            if (c.has("isMain")) {
                comment.isMain = c.getBoolean("isMain");
            }
        }

        return comment;
    }


    /**
     * Rebuilds visibleComments with top-level comments only (rootId 0), in server order, so every
     * thread starts collapsed; childCount is filled in for each root.
     */
    void buildVisibleList() {
        visibleComments.clear();
        for (int i = 0; i < allComments.size(); i++) {
            Comment c = allComments.get(i);
            if (c.rootId == 0) {
                visibleComments.add(c);
            }
        }

        for (int i = 0; i < visibleComments.size(); i++) {
            Comment c = visibleComments.get(i);
            c.childCount = countChildren(c);
        }
    }


    /**
     * Only the id is passed to the profile screen; userName is not used.
     */
    void openProfile(int userId, String userName) {
        Intent i = new Intent(this, ProfileActivity.class);
        i.putExtra("UID", userId);
        startActivity(i);
    }


    /**
     * Opens another instance of this screen that lists the reports of the comment's author, titled
     * with the author's name.
     */
    void openThread(Comment c) {
        Intent i = new Intent(this, ReportsActivity.class);
        i.putExtra("UID", c.authorId);
        i.putExtra("TITLE", c.author);
        startActivity(i);
    }


    /**
     * Posting clears pendingOpenId and expandedComment, so the reload opens the new comment or
     * falls back to the first one.
     */
    void postComment(String text) {
        if (ban != null) {
            AppHelper.showBanMessage(this, ban);
            return;
        }

        pendingOpenId = 0;
        expandedComment = null;
        int rootId = 0;
        int parentId = 0;
        // Replies are flattened to two levels. Answering top-level comment 3 sends root 3 and
        // parent 3, and answering reply 7 of thread 3 sends root 3 and parent 7.
        if (replyTarget != null) {
            rootId = replyTarget.rootId != 0 ? replyTarget.rootId : replyTarget.commentId;
            parentId = replyTarget.commentId;
        }

        Log.i("***POST COMMENT", "rootID:" + rootId + "  parentID:" + parentId);
        loading = true;
        progressBar.setVisibility(View.VISIBLE);

        Ion.with(this)
                .load(AppHelper.baseUrl + "/user_reports_post.php")
                .setBodyParameter("code", "YOUR_API_CODE")
                .setBodyParameter("text", text)
                .setBodyParameter("post_id", "" + openCommentId)
                .setBodyParameter("root_id", "" + rootId)
                .setBodyParameter("parent_id", "" + parentId)
                .setBodyParameter("uid", "" + uid)
                .asString().setCallback(new FutureCallback() {
            void onResponse(Exception e, String res) {
                Log.i("***POST RESUL STRING", "STR: " + res);
                try {
                    JSONObject r = new JSONObject(res);
                    // The new id makes the following reload open the new comment. The reply state
                    // is cleared only when the response parsed, so after a failure the reply
                    // banner stays.
                    pendingOpenId = r.getInt("comment_id");
                    clearReply();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Reloads even after a failed parse; that reload also clears loading.
                loadComments();
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                onResponse(e, (String) result);
            }
        });

    }


    /**
     * Always empties the input, so switching the reply target drops any typed text. The reply
     * banner is shown here but hidden only by clearReply.
     */
    void updateInputHint() {
        Log.i("***SET INPUT FOR", "keyboard:" + keyboardVisible);
        inputField.setText("");
        if (replyTarget == null) {
            inputField.setHint(R.string.str_reply_placegolder);
        } else {
            inputField.setHint(R.string.str_reply_placegolder_answer);
            // The author name is inserted into the HTML as it is, without escaping.
            Spanned html = Html.fromHtml("<font size='8px' color='#b4b9c2'>"
                    + getString(R.string.str_reply_placegolder_to)
                    + "</font>&nbsp&nbsp&nbsp"
                    + "<font size='10px' color='#0287D0'>"
                    + replyTarget.author + "</font>");
            replyHintText.setText(html);
            replyHintView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Showing requests focus first so the implicit show has a target view; hiding uses the input's
     * window token.
     */
    public void toggleKeyboard(boolean show) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (show) {
                inputField.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            } else
                imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    void showSnackbar(String text) {
        // Anchored to the input bar.
        Snackbar sb = Snackbar.make(inputBar, text, Snackbar.LENGTH_SHORT);
        sb.show();
    }


    @Override
    public void finish() {
        super.finish();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the send button: without a login it opens LoginActivity and sends nothing; onResume
     * then reruns loadUser when the user comes back. Non-empty text is posted, and empty text or a
     * failure reading it ends in a fixed toast.
     */
    @Override
    public void onClick(View v) {
        if (!loggedIn) {
            Intent intLogin = new Intent(this, LoginActivity.class);
            intLogin.putExtra("FG", false);
            startActivity(intLogin);
            return;
        }
        try {
            String text = inputField.getText().toString();
            if (text.length() > 0) {
                Log.i("**send MSG", "TEXT:" + text);
                postComment(text);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(this,
                "\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u043a\u043e\u0440\u043e\u0442\u043a\u0438\u0439 \u043a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439",
                Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_activity);

        // Must come before any keyboard check, since that check divides by density.
        density = AppHelper.dpToPx(this, 1);


        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        title = getString(R.string.str_support_title);
        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                // commentID (default 0) chooses which comment the first load opens.
                pendingOpenId = b.getInt("commentID", 0);
                if (b.containsKey("UID"))
                    uid = b.getInt("UID", 0);
                if (b.containsKey("TITLE"))
                    title = b.getString("TITLE", "---");
            }
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(title);
            bar.setDisplayHomeAsUpEnabled(true);
        }

        swipeRefresh = findViewById(R.id.mSwipe);
        swipeRefresh.setDistanceToTriggerSync((int) AppHelper.dpToPx(this, 250));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh while a request runs is ignored, and the swipe indicator is stopped at
                // once because progressBar shows the load.
                if (!loading) {
                    pendingOpenId = 0;
                    loadComments();
                }
                swipeRefresh.setRefreshing(false);
            }
        });

        progressBar = findViewById(R.id.pbLoading);
        inputBar = findViewById(R.id.mInput);
        inputField = findViewById(R.id.mText);
        avatarView = findViewById(R.id.img_my_avatar);
        emptyView = findViewById(R.id.txt_no_comments);
        emptyView.setVisibility(View.INVISIBLE);

        loginButton = findViewById(R.id.cm_btn_login);
        // This click only hides the button.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginButton.setVisibility(View.GONE);
            }
        });

        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        backButton.setVisibility(View.GONE);

        replyHintView = findViewById(R.id.mAnswer);
        replyHintText = findViewById(R.id.txtAnswer);
        clearReplyButton = findViewById(R.id.btnClear);
        clearReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearReply();
            }
        });

        commentList = findViewById(R.id.mList);
        layoutManager = new LinearLayoutManager(this);
        commentList.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                layoutManager.getOrientation());
        commentList.addItemDecoration(dividerItemDecoration);
        adapter = new CommentAdapter(this);
        commentList.setAdapter(adapter);

        // Both calls need the views and adapter bound above; loadComments runs here, while
        // loadUser runs in onResume.
        setupKeyboardListener();

        updateInputHint();
        loadComments();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        loadUser();
    }


    /**
     * Draws visibleComments directly, so every change to that list must be followed by the
     * matching notify call, as the thread helpers do.
     */
    public class CommentAdapter extends RecyclerView.Adapter {

        Context context;
        private LayoutInflater inflater;

        CommentAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return visibleComments.size();
        }

        /**
         * Type 0 is any state other than 1 and uses the deleted layout, 1 is a top-level comment
         * and 2 a reply; types 1 and 2 share one layout.
         */
        @Override
        public int getItemViewType(int position) {
            Comment c = visibleComments.get(position);
            if (c.state != 1) {
                return 0;
            } else if (c.rootId == 0) {
                return 1;
            }
            return 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof DeletedCommentHolder) {
                ((DeletedCommentHolder) holder).bind(visibleComments.get(position));
            } else {
                ((CommentHolder) holder).bind(visibleComments.get(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.comment_delete, parent, false);
                return new DeletedCommentHolder(view);
            } else {
                View view = inflater.inflate(R.layout.comment_item, parent, false);
                return new CommentHolder(view, viewType);
            }
        }


        public class CommentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            int viewType;
            View root;
            ImageView avatarView;
            TextView textView;
            TextView dateView;
            LinearLayout replyButton;
            ImageView replyIcon;
            TextView replyCountView;

            ImageView menuIcon;
            View likeButton;
            TextView likeCountView;
            ImageView likeIcon;
            ImageView dislikeIcon;
            TextView repliesCountView;
            View shiftView;

            /**
             * Keeps only the RGB bits of the resource color so it can be used in a font tag. For
             * example 0xFF0287D0 becomes "#0287D0".
             */
            String authorColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.colorCommentAuthor)));
            String txtColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.colorCommentText)));
            String blueColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.colorBlue)));

            Comment comment;


            CommentHolder(View itemView, int viewType) {
                super(itemView);
                this.viewType = viewType;
                root = itemView;

                avatarView = itemView.findViewById(R.id.img_avatar);
                textView = itemView.findViewById(R.id.txt_comment);
                dateView = itemView.findViewById(R.id.txt_date);
                replyButton = itemView.findViewById(R.id.btn_reply);
                replyIcon = itemView.findViewById(R.id.img_reply);
                replyCountView = itemView.findViewById(R.id.txt_reply);
                menuIcon = itemView.findViewById(R.id.img_menu);
                likeButton = itemView.findViewById(R.id.btn_like);
                likeCountView = itemView.findViewById(R.id.txt_like);
                likeIcon = itemView.findViewById(R.id.img_like);
                dislikeIcon = itemView.findViewById(R.id.img_dislike);
                repliesCountView = itemView.findViewById(R.id.txt_cnt_replys);
                shiftView = itemView.findViewById(R.id.mShift);

                // The like, dislike and count views and the reply button are hidden once here, and
                // bind never makes them visible again.
                likeButton.setVisibility(View.INVISIBLE);
                dislikeIcon.setVisibility(View.INVISIBLE);
                likeCountView.setVisibility(View.INVISIBLE);
                replyButton.setVisibility(View.GONE);
            }


            void bind(Comment comment) {
                this.comment = comment;

                // The indent view is shown only for replies.
                shiftView.setVisibility(comment.rootId == 0 ? View.GONE : View.VISIBLE);
                AppHelper.loadAvatar(avatarView, comment.authorId, false, comment.avatarTime);
                menuIcon.setVisibility(View.VISIBLE);

                String s = comment.author + "  \u2022   " + AppHelper.formatTimeAgo(
                        context, comment.timeAgo);
                dateView.setText(s);

                // Reported comments are shown as plain text with the menu hidden and no row click;
                // holders are reused, so the else branch must set the listener again.
                if (comment.hasReport) {
                    textView.setText(comment.text);
                    replyButton.setVisibility(View.INVISIBLE);
                    menuIcon.setVisibility(View.INVISIBLE);
                    root.setOnClickListener(null);
                } else {
                    root.setOnClickListener(this);

                    String ansCont = "";
                    // Adds an @author prefix when the parent is among the visible rows.
                    if (comment.parentId != 0) {
                        ansCont += mentionHtml(comment.parentId);
                    }
                    // The comment text goes into the HTML without escaping, so markup in it is
                    // interpreted.
                    ansCont += "&ensp;<font color=\"" + txtColor + "\">" + comment.text + "</font>";

                    Spanned html = Html.fromHtml(ansCont);
                    textView.setText(html);


                    // The count view is clickable only when the thread has replies; clicks on it
                    // reach onClick below.
                    if (comment.childCount == 0) {
                        repliesCountView.setVisibility(View.GONE);
                    } else {
                        replyCountView.setText("" + comment.childCount);

                        repliesCountView.setVisibility(View.VISIBLE);
                        String countText = AppHelper.formatAnswerCount(
                                context, comment.childCount);
                        repliesCountView.setText(countText);
                        repliesCountView.setOnClickListener(this);
                    }

                    avatarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            outerAdapter().outerActivity().openProfile(comment.authorId, comment.author);
                        }
                    });

                    menuIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            outerAdapter().outerActivity().showCommentMenu(comment);
                        }
                    });


                }

            }


            /**
             * Searches visibleComments only, so the mention appears only when the parent row is on
             * screen (the root, or another reply of the expanded thread); otherwise it returns an
             * empty string.
             */
            String mentionHtml(int parentId) {
                for (int i = 0; i < visibleComments.size(); i++) {
                    Comment c = visibleComments.get(i);
                    if (c.commentId == parentId)
                        return "&ensp;<font color=\"" + blueColor + "\">@" + visibleComments.get(i).author + "</font>";
                }
                return "";
            }

            /**
             * Handles clicks on the row and on the reply count. In the main list (uid 0) a row
             * with isMain opens that author's list first. On a collapsed comment, a row tap opens
             * the menu and a count tap expands the thread; any tap on an expanded root collapses
             * it.
             */
            @Override
            public void onClick(View view) {
                ReportsActivity activity = outerActivity();
                if (activity.loading) return;

                if (activity.uid == 0 && comment.isMain) {
                    outerActivity().openThread(comment);
                    return;
                }

                if (view == root && comment.expanded == 0) {
                    activity.showCommentMenu(comment);
                } else if (comment.expanded == 0) {
                    // An open thread is collapsed first; the expand is posted 150 ms later, and
                    // expandThread looks up this root's row index again after the removal.
                    if (activity.expandedComment != null) {
                        activity.collapseThread(activity.expandedComment);
                        commentList.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                outerAdapter().outerActivity().expandThread(comment, null);
                            }
                        }, 150);
                    } else {
                        activity.expandThread(comment, null);
                    }
                } else {
                    activity.collapseThread(comment);
                }
            }

            final CommentAdapter outerAdapter() {
                return CommentAdapter.this;
            }
        }


        /**
         * Shown for comments whose state is not 1; author, text and avatar link are kept, on the
         * deleted background color.
         */
        public class DeletedCommentHolder extends RecyclerView.ViewHolder {
            ImageView avatarView;
            TextView authorView;
            TextView textView;
            View root;
            Comment comment;

            DeletedCommentHolder(View itemView) {
                super(itemView);
                root = itemView;
                avatarView = root.findViewById(R.id.img_avatar);
                authorView = root.findViewById(R.id.txt_comment_tittle);
                textView = root.findViewById(R.id.txt_comment_content);
            }

            void bind(Comment comment) {
                this.comment = comment;
                AppHelper.loadAvatar(avatarView, comment.authorId, false, comment.avatarTime);
                authorView.setText(this.comment.author);
                textView.setText(this.comment.text);

                root.setBackgroundColor(getResources().getColor(R.color.colorItemDeleted));

                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ReportsActivity activity = outerAdapter().outerActivity();
                        activity.openProfile(comment.authorId, comment.author);
                    }
                });
            }

            final CommentAdapter outerAdapter() {
                return CommentAdapter.this;
            }
        }


        /**
         * Gives the holders' listeners the enclosing activity.
         */
        final ReportsActivity outerActivity() {
            return ReportsActivity.this;
        }

    }


}
