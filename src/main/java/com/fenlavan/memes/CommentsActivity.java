/*
 * Shows the comment thread of one post and lets the signed-in user post text or sticker comments,
 * reply, edit, like, report, delete and block authors, talking to the server through Ion requests.
 * loadComments fills allComments from the server, buildTree copies the top-level comments (rootId
 * 0) into visibleComments and counts their replies, and the adapter draws visibleComments.
 * expandReplies and collapseReplies splice one thread's replies in and out below its root; a tap
 * collapses the open thread before expanding another. The busy flag is set by each write request
 * and cleared when the following reload (or a report's reply) returns, and openCommentId names a
 * comment to reveal after the next load. checkLogin runs on every resume and sets the userId,
 * loggedIn, ban and verification state that the send button and postComment check before anything
 * is sent.
 */
package com.fenlavan.memes;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import app.picker.StickerSheet;
import com.koushikdutta.async.future.FutureCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks itself, so the send button registered in onCreate lands in onClick below.
 */
public class CommentsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Post whose comments are shown, read from the "postID" extra; 0 when the extra is absent. It
     * is sent as post_id on every load and post.
     */
    int postId;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeRefresh;
    RecyclerView list;
    ImageView myAvatar;
    TextView noCommentsText;
    Button loginButton;
    RelativeLayout inputContainer;
    EditText input;
    ImageButton backButton,sendButton,clearButton;
    View answerBlock;
    TextView answerText;
    LinearLayoutManager layoutManager;
    /**
     * Ban details from the login check; while non-null, postComment only shows the ban message and
     * sends nothing.
     */
    JSONObject banInfo=null;
    /**
     * Set when the login check reports a signed-out state; the next edit of the input shows a
     * one-time sign-in snackbar and clears it.
     */
    boolean authRequired=false;
    /**
     * When true, postComment re-runs checkLogin(true) instead of sending, so the verification
     * prompt appears again.
     */
    boolean verifyRequired=false;

    int userId=0;
    boolean loggedIn=false;
    /**
     * Set while a delete, report or post request is in flight; row taps and pull-to-refresh do
     * nothing until loadComments or the report reply clears it.
     */
    boolean busy=false;
    SharedPreferences prefs;

    /**
     * Sort choice read from preferences (default 1) and sent to the server as the cen query
     * parameter.
     */
    int sortMode=0;
    MenuItem blockMenuItem;

    CommentsAdapter adapter;
    /**
     * allComments holds every parsed comment in server order; visibleComments is what the adapter
     * draws, the top-level comments plus the replies of an expanded thread; replyBuffer is scratch
     * space filled by collectReplies.
     */
    ArrayList allComments =new ArrayList(),visibleComments =new ArrayList(),replyBuffer=new ArrayList();
    /**
     * expandedComment is the root whose replies are currently spliced into visibleComments.
     * replyTarget and editTarget decide whether the next post is a reply, an edit or a new
     * top-level comment, and the menu actions set one while clearing the other.
     */
    Comment expandedComment=null,replyTarget=null,editTarget=null;
    /**
     * stickerMode follows the input: true when it is empty, so the send button opens the sticker
     * picker. keyboardVisible is kept by the layout listener.
     */
    boolean stickerMode,keyboardVisible;
    /**
     * Pixels per dp, set in onCreate; used to turn the keyboard height into dp.
     */
    private float density = 1;
    /**
     * Id of a comment to reveal once the next load finishes; 0 means none.
     */
    int openCommentId;


    /**
     * Watches every layout pass to track whether the soft keyboard is up. The reply and edit
     * actions read keyboardVisible so that they only open the keyboard when it is closed.
     */
    void addLayoutListener()
    {
        list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override public void onGlobalLayout() {
                Rect r = new Rect();
                list.getWindowVisibleDisplayFrame(r);
                int screenHeight = list.getRootView().getHeight();
                // Example: with density 3, a root view 2400 px tall and a visible frame 1500 px
                // tall, keypadHeight is 900 px, which is 300 dp, so the keyboard counts as shown.
                int keypadHeight = screenHeight - (r.bottom - r.top);
                // the keyboard counts as shown when it covers more than 200dp
                boolean isKeyboardShowing = keypadHeight / density > 200;
                // Only a change of state is recorded; repeat layouts with the same result are
                // ignored.
                if (isKeyboardShowing==keyboardVisible) return;
                keyboardVisible=isKeyboardShowing;
            }
        });
    }


    /**
     * Builds the long-press menu. Item ids are what onItemSelected switches on: 1 reply, 2
     * profile, 12 block, 6 share (sticker comments only), 5 copy, 3 report, 7 edit (own comments,
     * or any in debug), 4 delete.
     */
    void showCommentMenu(final Comment comment)
    {
        PopupMenu pm=new PopupMenu(this)
                .addItem(new PopupMenu.MenuItem2(1, R.string.str_reply_reply, 0))
                .addItem(new PopupMenu.MenuItem2(2, R.string.str_reply_profile, 0))
                .addItem(new PopupMenu.MenuItem2(12, R.string.str_post_menu_block_user, 0))
                .addItem(new PopupMenu.MenuItem2());

        // Type 1 marks a sticker comment, whose stickerUrl parseComment filled, so only those can
        // be shared.
        if (comment.type==1) { pm.addItem(new PopupMenu.MenuItem2(6, R.string.menu_share, 0)); }

        pm.addItem(new PopupMenu.MenuItem2(5, R.string.chat_str_menu_copy, 0));
        pm.addItem(new PopupMenu.MenuItem2(3, R.string.str_reply_report, 0));

        if (comment.authorId==userId || AppHelper.debug) { pm.addItem(new PopupMenu.MenuItem2(7, R.string.str_reply_edit, 0)); }

        pm.addItem(new PopupMenu.MenuItem2(4, R.string.str_reply_delete, 0));

        // On API level 22 and below an explicit cancel entry with id -1 is added; no branch below
        // handles -1, so choosing it only closes the menu.
        if (Build.VERSION.SDK_INT<=22) { pm.addItem(new PopupMenu.MenuItem2(-1, R.string.str_cancel, 0)); }
        pm.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int menuID) {
                if (menuID==1) {
                    // Choosing reply drops any pending edit; updateInputHint empties the input and
                    // shows who is being answered.
                    replyTarget=comment; editTarget=null; updateInputHint();
                    // The keyboard is raised 300 ms later, and only if it is not already up,
                    // because toggleSoftInput would hide a keyboard that is showing.
                    input.postDelayed(new Runnable() { @Override public void run() { if (!keyboardVisible) { toggleKeyboard(true); } } },300);
                }
                else if (menuID==2) { openProfile(comment.authorId,comment.authorName); } else if (menuID==4) { deleteComment(comment); } else if (menuID==3) { showReportMenu(comment); } else if (menuID==5) { copyComment(comment); } else if (menuID==6) { shareSticker(comment.stickerUrl); }
                else if (menuID==7) {
                    Log.i("***COMMENTS","EDIT:"+comment.text);
                    // Edit skips updateInputHint because that method empties the input, which
                    // would wipe the text loaded a few lines below.
                    editTarget=comment; replyTarget=null;
                    input.setHint(R.string.str_reply_placegolder_answer);
                    answerText.setText(R.string.str_reply_edit_comment);
                    answerBlock.setVisibility(View.VISIBLE);
                    // The existing text is loaded for editing; postComment then sends editTarget's
                    // id as edit_id.
                    input.setText(comment.text);
                    input.postDelayed(new Runnable() { @Override public void run() { if (!keyboardVisible) { toggleKeyboard(true); } } },300);
                }
                else if (menuID==12) { confirmBlockUser(comment.authorId); }
            }
        });
        pm.show(list);
    }

    /**
     * Copies the comment's text to the clipboard; for a sticker this is the fixed label
     * parseComment put in place of the URL. A failure is only logged.
     */
    private void copyComment(Comment c)
    {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", c.text);
            clipboard.setPrimaryClip(clip);
            showSnackbar(getString(R.string.str_commnet_copied));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void showReportMenu(final Comment comment)
    {
        // Report reasons carry ids 1 to 3, which reportComment sends as the report type; the
        // cancel entry has id -1 and is filtered out by menuID>0.
        PopupMenu pm=new PopupMenu(this).addItem(new PopupMenu.MenuItem2(1, R.string.str_comment_report1, 0)).addItem(new PopupMenu.MenuItem2(2, R.string.str_comment_report2, 0)).addItem(new PopupMenu.MenuItem2(3, R.string.str_comment_report3, 0)).addItem(new PopupMenu.MenuItem2()).addItem(new PopupMenu.MenuItem2(-1, R.string.str_menu_cancel, 0));
        pm.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener() { @Override public void onItemSelected(int menuID) { if (menuID>0) { reportComment(comment,menuID);} } });
        pm.show(list);
    }


    /**
     * Sends the delete request, then reloads the list and reopens a neighbour of the removed
     * comment. busy stays set until that reload finishes.
     */
    private void deleteComment(final Comment comment)
    {
        Log.i("***DELETE COMMENT","ID:"+comment.commentId);

        busy=true;
        progressBar.setVisibility(View.VISIBLE);

        Ion.with(this).load(AppHelper.baseUrl+"/del_comment.php")
                .setBodyParameter("code", "YOUR_SERVER_CODE")
                .setBodyParameter("comment_id", ""+comment.commentId)
                .asString().setCallback(new FutureCallback() {
            public void onResult(Exception error, String result) {
                Log.i("***DELETE RESUL","RES: "+result);

                try {
                    if (result!=null) {
                        // Success is judged by the body containing DONE; any other body shows the
                        // error snackbar, and a null body shows neither.
                        if (result.contains("DONE")) { showSnackbar(getString(R.string.str_comments_deleted)); }
                        else { showSnackbar(getString(R.string.str_comments_deleted_error)); }
                    }

                    openCommentId=0;
                    // Example: with rows [A,B,C], deleting C at index 2 reopens B; deleting A at
                    // index 0 reopens B at index 1. With a single row nothing is reopened.
                    if (visibleComments.size()>1) {
                        // open the previous comment, or the next one when the first was deleted
                        int idx = visibleComments.indexOf(comment); idx = idx!=0 ? idx-1 : 1;
                        Comment prevComment=(Comment)visibleComments.get(idx);
                        openCommentId=prevComment.commentId;
                    }
                    // The reload runs whatever the reply was, so the list reflects the server's
                    // state.
                    loadComments();
                } catch (Exception e) { e.printStackTrace(); }
            }

            @Override
            public void onCompleted(Exception error, Object result) { onResult(error, (String) result); }
        });
    }

    /**
     * Called after a block succeeds; reloads so the list reflects the block.
     */
    private void onUserBlocked()
    {
        showSnackbar(getString(R.string.str_block_user_done));
        loadComments();
    }

    private void blockUser(int userId) { AppHelper.blockUser(this,userId,() -> onUserBlocked()); }

    public void confirmBlockUser(int author)
    {
        // blockUser runs only from the dialog's confirm action.
        AppHelper.showConfirmDialog(this, R.string.str_text_block,R.string.str_menu_block,() -> blockUser(author));
    }

    /**
     * Sends the chosen reason. Unlike delete, the callback clears busy itself, shows the reported
     * toast without reading the reply, then reloads.
     */
    private void reportComment(final Comment comment,int reportType)
    {
        Log.i("***REPORT COMMENT","ID:"+comment.commentId);

        busy=true;
        progressBar.setVisibility(View.VISIBLE);

        Ion.with(this).load(AppHelper.baseUrl+"/rep_comment.php")
                .setBodyParameter("code", "YOUR_SERVER_CODE")
                .setBodyParameter("comment_id", ""+comment.commentId)
                .setBodyParameter("type", ""+reportType)
                .asString().setCallback(new FutureCallback() {
                public void onResult(Exception error, String result) {
                    Log.i("***REPORT RESUL","RES: "+result);
                    busy=false; progressBar.setVisibility(View.GONE);
                    Toast.makeText(CommentsActivity.this,R.string.str_comments_reported,Toast.LENGTH_SHORT).show();
                    loadComments();
                }

                @Override
                public void onCompleted(Exception error, Object result) { onResult(error, (String) result); }
                });
    }

    /**
     * Asks the server who is signed in and refreshes the avatar, userId, loggedIn, ban and
     * verification state; showWarning controls whether ban and verification dialogs pop up.
     */
    void checkLogin(final boolean showWarning)
    {
        // Reset first so that a failed or signed-out check leaves the screen signed out with the
        // default avatar.
        userId=0; loggedIn=false;
        myAvatar.setImageResource(R.drawable.noavatar);

        Ion.with(this).load(AppHelper.baseUrl+"/user.php")
                .asString().setCallback(new FutureCallback() {
                public void onResult(Exception error, String result) {
                    if (error!=null) {
                        error.printStackTrace();
                        // On a network error the method stops here, so loggedIn stays false and
                        // the send button leads to the login screen.
                        AppHelper.showConnectionError(CommentsActivity.this); return; }

                    if (AppHelper.debug) { Log.i("***checkLogin","RESULT:"+result); }

                    try {
                        // Status OK ends the method at the return below whatever the state; any
                        // other status, or a parse failure, falls through to the unknown-error
                        // message.
                        JSONObject o=new JSONObject(result); String status=o.getString("status");
                        if (status.equalsIgnoreCase("OK")) {
                            int state=o.getInt("state");
                            // State 1 means a user object is present; any other state marks
                            // authRequired so the next keystroke shows the sign-in snackbar.
                            if (state==1) {
                                JSONObject jsonUser=o.getJSONObject("user"); userId=jsonUser.getInt("user_id");
                                long avaTimeStamp=0;
                                // ava_tm is optional and defaults to 0; it is passed to loadAvatar
                                // along with the user id.
                                if (jsonUser.has("ava_tm")) { avaTimeStamp=jsonUser.getLong("ava_tm"); }
                                AppHelper.loadAvatar(myAvatar,userId,false,avaTimeStamp); loggedIn=true;
                                if (o.has("ban")) {
                                    banInfo=o.getJSONObject("ban");
                                    if (showWarning) { AppHelper.showBanMessage(CommentsActivity.this,banInfo); }
                                }
                                if (o.has("verify")) {
                                    verifyRequired=o.getBoolean("verify");
                                    // The verification prompt is skipped when a ban is known, so a
                                    // banned user sees only the ban message.
                                    if (banInfo==null && verifyRequired && showWarning) { AppHelper.showConfirmDialog(CommentsActivity.this,R.string.str_verify_title,R.string.str_btn_next,() -> openVerify()); }
                                }
                            } else { authRequired=true; } return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AppHelper.showUnknownError(CommentsActivity.this);
                }

                @Override
                public void onCompleted(Exception error, Object result) { onResult(error, (String) result); }
            });
    }

    private void openVerify() { AppHelper.openVerify(this); }

    /**
     * Returns the input area to new-comment mode: drops reply and edit targets, clears the text
     * and the answer banner, and hides the keyboard.
     */
    void resetInput()
    {
        editTarget=null; replyTarget=null;
        updateInputHint(); answerText.setText(""); answerBlock.setVisibility(View.GONE); toggleKeyboard(false);
    }
    /**
     * Removes the thread's replies, which expandReplies placed directly after the root. It relies
     * on replyCount equalling the rows inserted; both come from the same rootId match over
     * allComments, which only changes in loadComments, where expandedComment is reset.
     */
    void collapseReplies(Comment comment)
    {
        expandedComment=null;
        int idx= visibleComments.indexOf(comment);
        adapter.notifyItemChanged(idx);
        int sz=comment.replyCount;
        // Removing at idx+1 repeatedly shifts the next reply into that slot, so replyCount
        // removals clear the whole thread. Example: a root at row 4 with 3 replies loses rows 5, 6
        // and 7.
        for (int n=0; n<sz; n++) { visibleComments.remove(idx+1); }
        adapter.notifyItemRangeRemoved(idx+1,sz);
        // expandState 0 makes the next tap on the row body open the menu again and a tap on the
        // reply count expand.
        comment.expandState=0;
        adapter.notifyItemChanged(idx);
    }

    /**
     * Splices the root's replies in below it, marks it expanded and scrolls to rep when given,
     * otherwise to the root.
     */
    void expandReplies(Comment comment, Comment rep)
    {
        expandedComment=comment;
        int idx= visibleComments.indexOf(comment); comment.expandState=1;
        adapter.notifyItemChanged(idx);
        replyBuffer.clear(); collectReplies(comment);
        int sz=replyBuffer.size(),n;
        int added=0;
        // Inserting from the end of replyBuffer, one slot further down each time, lists the
        // replies in reverse allComments order. Example: buffer [A,B,C] with the root at 4 yields
        // C at 5, B at 6, A at 7.
        for (n=sz-1; n>=0; n--) { Comment c=(Comment)replyBuffer.get(n); added++; visibleComments.add(idx+added,c); }
        adapter.notifyItemRangeInserted(idx+1,comment.replyCount);

        if (rep!=null) {
            // rep is looked up after the insertion, so the scroll targets its new row.
            idx = visibleComments.indexOf(rep);
        }

        layoutManager.scrollToPositionWithOffset(idx, 0);
        // Cleared so the same comment is not revealed again by a later load.
        openCommentId=0;
        Log.i("***EXPAND","ID:"+comment.commentId+"   NEED:"+openCommentId);
    }

    /**
     * Linear search of allComments; returns null when no comment has that id.
     */
    Comment findCommentById(int commentId)
    {
        int sz= allComments.size();
        for (int n=0; n<sz; n++) { Comment c=(Comment) allComments.get(n); if (c.commentId==commentId) { return c; } }
        return null;
    }

    /**
     * Appends rather than replacing, so callers clear replyBuffer first, as expandReplies does.
     */
    void collectReplies(Comment comment)
    {
        int sz= allComments.size();
        for (int n=0; n<sz; n++) { Comment c=(Comment) allComments.get(n); if (comment.commentId==c.rootId) { replyBuffer.add(c); } }
    }
    /**
     * Counts comments whose rootId is this comment's id; buildTree stores the result as
     * replyCount.
     */
    int countReplies(Comment comment)
    {
        int sz= allComments.size(),n,count=0;
        for (n=0; n<sz; n++) { Comment c=(Comment) allComments.get(n); if (comment.commentId==c.rootId) { count++; } }
        return count;
    }

    /**
     * Sends a like (action 2 from the like button) or dislike (action 4 from the dislike button)
     * and copies the returned like state and count into the comment, then redraws that row.
     * Network errors are only logged.
     */
    void likeComment(final Comment comment,int action)
    {
        try {
            String url=AppHelper.baseUrl+"/docommentlike.php?id="+comment.commentId+"&act="+action;
            if (AppHelper.debug) { Log.i("***LIKE COMMENT","URL:"+url); }

            Ion.with(this).load(url).asString().setCallback(new FutureCallback() {
                public void onResult(Exception error, String result) {
                    if (error!=null) {
                        error.printStackTrace();
                        return; }

                    Log.i("***LIKE COMMENT","RESULT:"+result);

                    try {
                        JSONObject o=new JSONObject(result);
                        if (o.has("is_liked")) { comment.liked=o.getBoolean("is_liked"); }
                        if (o.has("is_disliked")) { comment.disliked=o.getBoolean("is_disliked"); }
                        if (o.has("likes")) { comment.likes=o.getInt("likes"); }
                        int idx=visibleComments.indexOf(comment); adapter.notifyItemChanged(idx);
                    } catch (Exception e) { e.printStackTrace(); }
                }

                @Override
                public void onCompleted(Exception error, Object result) { onResult(error, (String) result); }
            });
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Fetches the post's comments, rebuilds allComments and visibleComments, redraws, reveals
     * openCommentId if set and toggles the empty-list label. busy is cleared at the end whatever
     * happened.
     */
    void loadComments() {
        // Any open thread is forgotten because buildTree below leaves only top-level rows.
        expandedComment=null;
        progressBar.setVisibility(View.VISIBLE);

        String url=AppHelper.baseUrl+"/comments.php?post_id="+postId+"&cen="+sortMode+"&v=1";
        if (AppHelper.debug) { Log.i("***LOAD COMMENTS","URL:"+url); }

        // noCache makes each reload, including the one after a post or delete, ask the server
        // again.
        Ion.with(this).load(url).noCache().asString().setCallback(new FutureCallback() {
                public void onResult(Exception error, String result) {
                    try {
                        progressBar.setVisibility(View.GONE);
                        // A failed load keeps the comments shown, and the rows that rest on them.
                        if (error!=null) { AppHelper.showConnectionError(CommentsActivity.this); }
                        JSONArray json = new JSONArray(result);
                        // Cleared only after the body parsed as an array, so an unparsable body
                        // leaves the previous list in place.
                        allComments.clear();
                        int sz=json.length(),n;
                        for (n=0; n<sz; n++) {
                            JSONObject o=json.getJSONObject(n);
                            Comment c=parseComment(o,1);
                            allComments.add(c);

                            if (AppHelper.debug) { if (n==0) { Log.i("***COMMENTS","RES:"+o); } }
                        }

                        // notifyDataSetChanged is used because the whole visible list was rebuilt.
                        buildTree(); adapter.notifyDataSetChanged();
                        Log.i("***LOADED COMMENTS","  LEN:"+allComments.size()+"  NEEDOPEN:"+openCommentId);
                        // openCommentId comes from the launching intent, from a post, or from a
                        // delete. A reply is shown by expanding its root thread; a root comment is
                        // located by its index alone. One no longer listed is not opened.
                        if (openCommentId!=0) {
                            Comment c=findCommentById(openCommentId);
                            final Comment root;
                            if (c==null) { } else if (c.rootId!=0) { root=findCommentById(c.rootId); expandReplies(root,c); } else { int idx = visibleComments.indexOf(c); layoutManager.scrollToPositionWithOffset(idx, 0); }

                            openCommentId=0;
                        }

                        // The label reflects the rows the adapter draws, so it shows only when no
                        // top-level comment came back.
                        if (visibleComments.size()==0) { noCommentsText.setVisibility(View.VISIBLE); }
                        else { noCommentsText.setVisibility(View.INVISIBLE); }
                    } catch (Exception e) { e.printStackTrace(); }
                    busy=false;
                }

                @Override
                public void onCompleted(Exception error, Object result) { onResult(error, (String) result); }
            });
    }

    /**
     * Turns one server object into a Comment. defState is used only when o is null; otherwise
     * every field comes from the object, and a missing required key (state, the ids, author,
     * comment, comment_date) throws JSONException to the caller.
     */
    Comment parseComment(JSONObject o,int defState) throws JSONException
    {
        Comment c=new Comment();
        c.state=defState; c.expandState=0;
        if (o!=null) {
            c.state=o.getInt("state"); c.commentId=o.getInt("comment_id");
            c.rootId=o.getInt("root_id"); c.parentId=o.getInt("parent_id");
            c.authorId=o.getInt("author_id"); c.authorName=o.getString("author");
            c.text=o.getString("comment");

            if (o.has("ava_tm")) { c.avatarTime=o.getLong("ava_tm"); }

            Calendar cal=Calendar.getInstance(); cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The epoch time does not depend on the calendar's time zone, so this is plain Unix
            // seconds, and comment_date is treated as seconds too. Example: now 1000 and
            // comment_date 940 give ageSeconds 60.
            long currentSeconds=cal.getTime().getTime()/1000L;
            long commentSeconds=o.getLong("comment_date");
            c.ageSeconds=currentSeconds-commentSeconds;
            if (o.has("has_report")) { c.hasReport=o.getBoolean("has_report"); }

            if (o.has("likes")) { c.likes=o.getInt("likes"); }
            if (o.has("is_liked")) { c.liked=o.getBoolean("is_liked"); }
            if (o.has("is_disliked")) { c.disliked=o.getBoolean("is_disliked"); }

            // When type is absent the Comment keeps its initial value; 1 marks a sticker.
            if (o.has("type")) { c.type=o.getInt("type"); }
            // sticker comments carry the image URL in the text field
            if (c.type==1) { c.stickerUrl=c.text; c.text="Стикер"; }
        }
        return c;
    }

    /**
     * Rebuilds visibleComments as the top-level comments in server order and caches each one's
     * reply count, so every thread starts collapsed.
     */
    void buildTree()
    {
        int sz,n;
        visibleComments.clear(); sz= allComments.size();
        for (n=0; n<sz; n++) { Comment c=(Comment) allComments.get(n); if (c.rootId==0) { visibleComments.add(c); } }
        sz= visibleComments.size();
        for (n=0; n<sz; n++) { Comment c=(Comment) visibleComments.get(n); c.replyCount=countReplies(c); }
    }

    /**
     * Opens the sticker sheet; choosing a sticker posts its id as a type 1 comment, reusing the
     * current reply or edit target.
     */
    void showStickerPicker()
    {
        StickerSheet d= new StickerSheet(this);
        d.setStickerListener(new StickerSheet.StickerListener() {
            @Override
            public void onStickerSelected(String stickerId) {
                postComment(stickerId,1);
            }
        });
        d.show(getSupportFragmentManager(),"test");
    }

    /**
     * Opens the author's profile; only the user id is passed on.
     */
    void openProfile(int userId,String authorName)
    {
        Intent i1 = new Intent(this, ProfileActivity.class);
        i1.putExtra("UID",userId);
        startActivity(i1);
    }

    /**
     * Draws visibleComments. It reads the activity's lists directly, so every change to
     * visibleComments must be followed by the matching notify call.
     */
    public class CommentsAdapter extends RecyclerView.Adapter {

        Context context;
        private LayoutInflater inflater;

        CommentsAdapter(Context context)
        {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getItemViewType(int position)
        {
            // Type 0 is any comment whose state is not 1, type 1 a top-level comment and type 2 a
            // reply.
            Comment c= (Comment) visibleComments.get(position); if (c.state!=1) { return 0; }
            if (c.rootId==0) { return 1; }
            return 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            // When AppHelper.debug is set every type uses the full comment layout, so rows with
            // state other than 1 stay interactive and are only tinted in bind.
            if (AppHelper.debug) {
                view=inflater.inflate(R.layout.comment_item, parent, false);
                CommentViewHolder holder=new CommentViewHolder(view,viewType);
                return holder;
            }

            // Otherwise comments with state other than 1 get the reduced layout with no menu, like
            // or reply controls.
            if (viewType==0) {
                view=inflater.inflate(R.layout.comment_delete, parent, false);
                DeletedCommentViewHolder holder=new DeletedCommentViewHolder(view);
                return holder;
            }

            view=inflater.inflate(R.layout.comment_item, parent, false);
            CommentViewHolder holder=new CommentViewHolder(view,viewType);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,int position)
        {
            // The holder class, not the view type, picks the bind call, which keeps type 0 rows on
            // the full binding in debug.
            if (holder instanceof DeletedCommentViewHolder) {
                DeletedCommentViewHolder h = (DeletedCommentViewHolder) holder;
                Comment c= (Comment) visibleComments.get(position);
                h.bind(c);
            } else {
                CommentViewHolder h = (CommentViewHolder) holder;
                Comment c= (Comment) visibleComments.get(position);
                h.bind(c);
            }
        }

        @Override
        public int getItemCount() {
            return visibleComments.size();
        }

        /**
         * Full comment row; it listens to taps on the row, the reply button and the reply count,
         * which onClick below tells apart.
         */
        public class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            int viewType;
            View itemView;
            ImageView avatar;
            TextView commentText;
            TextView dateText;
            LinearLayout replyButton;
            ImageView replyIcon;
            TextView replyText;
            ImageView menuIcon;
            ImageView dislikeIcon;
            TextView likeText;
            ImageView likeIcon;
            TextView replyCountText;
            View likeButton,indentShift;
            ImageView mediaView;

            Comment comment;
            /**
             * ARGB colour ints are masked to their RGB part for HTML font tags. Example:
             * 0xFF0287D0 becomes "#0287D0".
             */
            String authorColor = String.format("#%06X",0xFFFFFF & getResources().getColor(R.color.colorCommentAuthor));
            String textColor = String.format("#%06X",0xFFFFFF & getResources().getColor(R.color.colorCommentText));
            String blueColor = String.format("#%06X",0xFFFFFF & getResources().getColor(R.color.colorBlue));

            CommentViewHolder(View view,int vType) {
                super(view);
                viewType=vType;
                this.itemView = view;
                avatar = view.findViewById(R.id.img_avatar);
                commentText = view.findViewById(R.id.txt_comment);
                dateText = view.findViewById(R.id.txt_date);
                replyButton = view.findViewById(R.id.btn_reply);
                replyIcon = view.findViewById(R.id.img_reply);
                replyText = view.findViewById(R.id.txt_reply);
                menuIcon = view.findViewById(R.id.img_menu);

                likeButton = view.findViewById(R.id.btn_like);
                likeText = view.findViewById(R.id.txt_like);
                likeIcon = view.findViewById(R.id.img_like);
                dislikeIcon = view.findViewById(R.id.img_dislike);

                replyCountText = view.findViewById(R.id.txt_cnt_replys);
                indentShift = view.findViewById(R.id.mShift);
                mediaView= view.findViewById(R.id.mediaView);
            }

            /**
             * Every visibility and listener is set on each bind because holders are recycled
             * across comments of different kinds.
             */
            void bind(Comment c) {
                comment=c;
                if (comment.rootId==0) { indentShift.setVisibility(View.GONE); } else { indentShift.setVisibility(View.VISIBLE); }
                AppHelper.loadAvatar(avatar,comment.authorId,false,comment.avatarTime);
                likeButton.setVisibility(View.VISIBLE); dislikeIcon.setVisibility(View.VISIBLE); menuIcon.setVisibility(View.VISIBLE);
                mediaView.setVisibility(View.GONE); commentText.setVisibility(View.VISIBLE);

                dateText.setText(comment.authorName+"  •   "+AppHelper.formatTimeAgo(context,comment.ageSeconds));

                // Reported comments show plain text only, hide the reply, like, dislike, menu and
                // count controls, and the row ignores taps.
                if (comment.hasReport) {
                    commentText.setText(comment.text); replyButton.setVisibility(View.INVISIBLE);
                    likeButton.setVisibility(View.INVISIBLE); dislikeIcon.setVisibility(View.INVISIBLE);
                    menuIcon.setVisibility(View.INVISIBLE);
                    replyCountText.setVisibility(View.GONE);
                    itemView.setOnClickListener(null);
                } else {
                    itemView.setOnClickListener(this);

                    String prefix = "";
                    // A reply to another comment starts with an @mention of that comment's author;
                    // a comment with parentId 0 gets none.
                    if (comment.parentId != 0) { prefix = prefix + buildMentionPrefix(comment.parentId); }
                    // The comment text is HTML-escaped before being wrapped in the colour tag, so
                    // markup typed by users shows as text.
                    String content = "<font color=\"" + textColor + "\">" + TextUtils.htmlEncode(comment.text) + "</font>";
                    Spanned t = Html.fromHtml(prefix + "&ensp;" + content);
                    commentText.setText(t);

                    // Sticker comments hide the text and load the image from stickerUrl instead.
                    if (comment.type == 1) {
                        mediaView.setVisibility(View.VISIBLE);
                        commentText.setVisibility(View.GONE);
                        AppHelper.loadWithProgress(mediaView, comment.stickerUrl);
                    }

                    // Reply controls appear and react only when replyCount is above 0.
                    if (comment.replyCount == 0) { replyButton.setVisibility(View.INVISIBLE); replyCountText.setVisibility(View.GONE); } else {
                        replyButton.setVisibility(View.VISIBLE);
                        replyText.setText("" + c.replyCount);
                        replyButton.setOnClickListener(this);
                        replyCountText.setVisibility(View.VISIBLE);
                        replyCountText.setText(AppHelper.formatAnswerCount(context, comment.replyCount));
                        replyCountText.setOnClickListener(this);
                    }

                    avatar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openProfile(comment.authorId,comment.authorName); } });
                    menuIcon.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showCommentMenu(comment); } });

                    likeText.setText(""+comment.likes);
                    // The like icon is blue when the user has liked the comment and grey
                    // otherwise; the dislike icon below follows the same rule.
                    int color=context.getResources().getColor(R.color.colorCommentTextGrey); if (comment.liked) { color=context.getResources().getColor(R.color.colorBlue); }
                    likeIcon.setColorFilter(color);

                    likeButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { likeComment(comment,2); } });

                    color=context.getResources().getColor(R.color.colorCommentTextGrey); if (comment.disliked) { color=context.getResources().getColor(R.color.colorBlue); }
                    dislikeIcon.setColorFilter(color);
                    dislikeIcon.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { likeComment(comment,4); } });
                }

                // Rows with state other than 1 are tinted in debug; colour 0 is transparent and
                // clears a tint left on a recycled holder.
                if (AppHelper.debug) { int bgColor=0; if (c.state!=1) { bgColor=context.getResources().getColor(R.color.colorItemDeleted); } itemView.setBackgroundColor(bgColor); }
            }

            /**
             * Looks for the parent only among visibleComments, so the mention is empty when the
             * parent row is not currently listed.
             */
            String buildMentionPrefix(int commentId) {
                String prefix = "";
                for (int n = 0; n < visibleComments.size(); n++) {
                    Comment c = (Comment) visibleComments.get(n);
                    if (c.commentId == commentId) {
                        prefix = "&ensp;<font color=\"" + blueColor + "\">@" + TextUtils.htmlEncode(c.authorName) + "</font>";
                        break;
                    }
                }
                return prefix;
            }

            @Override
            public void onClick(View v) {
                // Taps are ignored while a request is in flight.
                if (busy) { return; }
                // A tap on the body of a collapsed row opens its menu; taps on the reply button or
                // count, and any tap on an expanded root, fall through to expand or collapse.
                if (v==itemView && comment.expandState==0) { showCommentMenu(comment); return; }
                if (comment.expandState==0) {
                    // Only one thread stays open: the open one collapses at once and this one
                    // expands 150 ms later.
                    if (expandedComment!=null) {
                        collapseReplies(expandedComment);
                        list.postDelayed(new Runnable() { @Override public void run() {
                            expandReplies(comment,null); } },150);
                    } else { expandReplies(comment,null); }
                } else { collapseReplies(comment); }
            }
        }

        /**
         * Row for comments with state other than 1: author, text and a tinted background, with
         * only the avatar clickable.
         */
        public class DeletedCommentViewHolder extends RecyclerView.ViewHolder {
            ImageView avatar;
            TextView titleText, contentText;
            View itemView;

            Comment comment;

            DeletedCommentViewHolder(View view) {
                super(view);
                this.itemView = view;
                avatar = view.findViewById(R.id.img_avatar);
                titleText = view.findViewById(R.id.txt_comment_tittle);
                contentText = view.findViewById(R.id.txt_comment_content);
            }

            void bind(Comment c) {
                comment=c;
                AppHelper.loadAvatar(avatar,c.authorId,false,c.avatarTime);
                titleText.setText(comment.authorName); contentText.setText(comment.text);
                itemView.setBackgroundColor(getResources().getColor(R.color.colorItemDeleted));
                avatar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openProfile(comment.authorId,comment.authorName); } });
            }
        }
    }

    /**
     * Empties the input and sets the hint; with a reply target it also fills and shows the banner
     * naming the author being answered, HTML-escaped. Without one it leaves answerBlock as it is,
     * which resetInput hides.
     */
    void updateInputHint()
    {
        Log.i("***SET INPUT FOR","keyboard:"+keyboardVisible);

        // Clearing the text fires the input's text watcher, which switches the send button to
        // sticker mode.
        input.setText("");
        if (replyTarget==null) { input.setHint(R.string.str_reply_placegolder); } else {
            input.setHint(R.string.str_reply_placegolder_answer);

            String replyText="";

            replyText = "<font size='8px' color='#b4b9c2'>" + getString(R.string.str_reply_placegolder_to) + "</font>&nbsp&nbsp&nbsp<font size='10px' color='#0287D0'>" + TextUtils.htmlEncode(replyTarget.authorName) + "</font>";
            Spanned t = Html.fromHtml(replyText);

            answerText.setText(t); answerBlock.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts a new comment, a reply or an edit, then reloads and reveals the comment id the server
     * returns.
     */
    void postComment(String text,int type)
    {
        // A known ban or pending verification stops the post before any request is made.
        if (banInfo!=null) { AppHelper.showBanMessage(this,banInfo); return; }
        if (verifyRequired) { checkLogin(true); return; }

        openCommentId=0; expandedComment=null;

        int rootId=0,parentId=0;
        // Replies always hang off a top-level root. Example: answering root 10 gives root_id 10
        // and parent_id 10; answering its reply 15 (rootId 10) gives root_id 10 and parent_id 15.
        if (replyTarget!=null) { rootId=replyTarget.rootId; if (rootId==0) { rootId=replyTarget.commentId; } parentId=replyTarget.commentId; }

        int editId=0;
        // A nonzero edit_id makes the request an edit of that comment; 0 posts a new one.
        if (editTarget!=null) { editId=editTarget.commentId; }
        if (AppHelper.debug) { Log.i("***POST COMMENT","rootID:"+rootId+"  parentID:"+parentId); }
        busy=true;
        progressBar.setVisibility(View.VISIBLE);

        Ion.with(this).load(AppHelper.baseUrl+"/post_comment.php")
                .setBodyParameter("code", "YOUR_SERVER_CODE")
                .setBodyParameter("text", text)
                .setBodyParameter("post_id", ""+postId)
                .setBodyParameter("root_id", ""+rootId)
                .setBodyParameter("parent_id", ""+parentId)
                .setBodyParameter("edit_id", ""+editId)
                .setBodyParameter("type", ""+type)
                .asString().setCallback(new FutureCallback() {
                public void onResult(Exception error, String result) {
                    try {
                        if (AppHelper.debug) { Log.i("***POST RESUL STRING","STR: "+result); }

                        JSONObject json=new JSONObject(result);
                        // comment_id is read before the error check, so a reply without it throws,
                        // skipping both the snackbar and the input reset, while the reload below
                        // still runs.
                        openCommentId=json.getInt("comment_id");
                        if (json.has("error")) {
                            String error1=json.getString("error");
                            showSnackbar(error1);
                        } else {
                            // The input is reset only on success, so after an error the text and
                            // reply target remain for another try.
                            resetInput();
                        }

                    } catch (Exception e) { e.printStackTrace(); }

                    loadComments();
                }

                @Override
                public void onCompleted(Exception error, Object result) { onResult(error, (String) result); }
            });
    }

    /**
     * Empty input turns the send button into the sticker button; any text turns it back.
     */
    void updateSendIcon(int len)
    {
        if (len>0) { sendButton.setImageResource(R.drawable.btn_send); stickerMode=false; }
        else { sendButton.setImageResource(R.drawable.btn_sticker); stickerMode=true; }
    }

    /**
     * Downloads the sticker into the cache directory and offers it to other apps through the share
     * chooser, using the app's FileProvider authority.
     */
    void shareSticker(String stickerUrl) {
        try {
            progressBar.setVisibility(View.VISIBLE);
            int ln=stickerUrl.lastIndexOf("/");
            // The file name is the URL's last path segment. Example: ".../s/abc.png" gives the
            // cache path plus "/abc.png", since substring keeps the slash.
            String dstFile=getCacheDir()+stickerUrl.substring(ln);
            if (AppHelper.debug) { Log.i("***SHARE STICKER","URL:"+stickerUrl+"  NAME:"+dstFile); }
            Ion.with(this).load(stickerUrl)
                    .progress(new ProgressCallback() {
                @Override
                public void onProgress(long current, long total) { System.out.println(current + " / " + total); }})
                    .write(new File(dstFile)).setCallback(new FutureCallback() {
                public void onResult(Exception error, File file) {
                    progressBar.setVisibility(View.GONE);
                    if (file != null) {
                        try {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/*");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(CommentsActivity.this, "com.fenlavan.memes.provider", file));
                            if (!AppHelper.debug) { shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.str_share_text)); }
                            // The grant flags let the receiving app open the content URI without
                            // storage permission of its own.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_text)));
                        } catch (Exception e) { e.printStackTrace(); }
                        // The copy is marked for deletion when the runtime exits, not now, so the
                        // receiving app can still read it.
                        file.deleteOnExit();
                    } else  { if (AppHelper.debug) { Log.i("ERROR","ERROR LOAD"); } error.printStackTrace(); }
                }

                @Override
                public void onCompleted(Exception error, Object result) { onResult(error, (File) result); }
            });
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Shows or hides the keyboard for the input. toggleSoftInput flips the current state, so
     * callers check keyboardVisible before asking to show it.
     */
    public void toggleKeyboard(boolean show) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (show) {
                input.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            } else {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    void showSnackbar(String text)
    {
        // Snackbars attach to the input bar's container.
        Snackbar.make(inputContainer,text,Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) { if (!loggedIn) { Intent loginIntent = new Intent(this, LoginActivity.class); loginIntent.putExtra("FG",false); startActivity(loginIntent); return; }

        if (stickerMode) {
            showStickerPicker();
        } else {
            try {
                String txt=input.getText().toString();
                if (txt.length()>0) { Log.i("**send MSG","TEXT:"+txt); postComment(txt, 0); return; }
            } catch (Exception e) { e.printStackTrace(); }
            // Reached when stickerMode is false but the input is empty, showing a short notice.
            Toast.makeText(this, "Слишком короткий комментарий", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the post and comment ids, wires the views and starts the first load; checkLogin runs
     * from onResume, which follows onCreate.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_activity);

        ActionBar a=getSupportActionBar(); if (a!=null) { a.setTitle(R.string.str_title_comments); a.setDisplayHomeAsUpEnabled(true); }

        density= AppHelper.dpToPx(CommentsActivity.this,1);

        // sortMode is 1 when the preference was never saved.
        prefs=PreferenceManager.getDefaultSharedPreferences(this); sortMode=prefs.getInt(AppHelper.cenKey,1);

        Intent intent=getIntent(); if (intent!=null) {
            // commentID is the comment to reveal after the first load.
            BaseBundle extras = intent.getExtras(); if (extras!=null) { postId=extras.getInt("postID",0); openCommentId=extras.getInt("commentID",0); }
        }

        swipeRefresh=findViewById(R.id.mSwipe);
        // A 250 dp pull is needed to trigger a refresh.
        int offset = (int) AppHelper.dpToPx(this,250);
        swipeRefresh.setDistanceToTriggerSync(offset);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull only reloads when nothing is busy; the swipe spinner stops at once
                // because progressBar shows the load.
                if (!busy) { openCommentId=0; loadComments(); }
                swipeRefresh.setRefreshing(false);
            }
        });

        progressBar=findViewById(R.id.pbLoading);
        inputContainer=findViewById(R.id.mInput);
        input=findViewById(R.id.mText);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                if (authRequired) { authRequired=false; showSnackbar(getString(R.string.string_str_need_authorization)); }
                updateSendIcon(s.length());
            }
        });
        myAvatar=findViewById(R.id.img_my_avatar);

        noCommentsText=findViewById(R.id.txt_no_comments);
        noCommentsText.setVisibility(View.INVISIBLE);
        loginButton=findViewById(R.id.cm_btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { loginButton.setVisibility(View.GONE); }});

        sendButton=findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        // The in-layout back button is hidden; back goes through the action bar's home arrow
        // instead.
        backButton=findViewById(R.id.btn_back); backButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onBackPressed(); }}); backButton.setVisibility(View.GONE);
        answerBlock=findViewById(R.id.mAnswer);
        answerText=findViewById(R.id.txtAnswer);
        clearButton=findViewById(R.id.btnClear);
        clearButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { resetInput(); }});

        list=findViewById(R.id.mList);

        layoutManager=new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        DividerItemDecoration decoration = new DividerItemDecoration(CommentsActivity.this, layoutManager.getOrientation());
        list.addItemDecoration(decoration);

        adapter=new CommentsAdapter(this);
        list.setAdapter(adapter);
        // Registered after list is found, since the listener reads list's view tree.
        addLayoutListener();

        // Clearing the input here runs the text watcher set up above, so the send button starts in
        // sticker mode.
        updateInputHint();
        loadComments();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // The block item starts hidden. When AppHelper.debug is set, togglePostState is called
        // with 0 and its callback shows the item with the icon for the post's comment state.
        getMenuInflater().inflate(R.menu.comments_menu, menu); blockMenuItem=menu.findItem(R.id.mn_comments_block); blockMenuItem.setVisible(false);
        if (AppHelper.debug) {
            AppHelper.togglePostState(this, postId, 0, new AppHelper.BlockCallback() {
                @Override
                public void onBlock(Boolean isBlocked) {
                    blockMenuItem.setVisible(true);
                    blockMenuItem.setIcon(isBlocked ? R.drawable.btn_comments_off : R.drawable.btn_comments);
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { onBackPressed(); return true; }
        if (item.getItemId() == R.id.mn_comments_block) {
            if (AppHelper.debug) { Log.i("***COMMENTS","BLOCK BUTTON"); }
            // Called with 1 here; the callback receives the resulting state, updates the icon and
            // reports it in a snackbar.
            AppHelper.togglePostState(this, postId, 1, new AppHelper.BlockCallback() {
                @Override
                public void onBlock(Boolean isBlocked) {
                    blockMenuItem.setVisible(true);
                    blockMenuItem.setIcon(isBlocked ? R.drawable.btn_comments_off : R.drawable.btn_comments);
                    String msg=isBlocked ? getString(R.string.str_comments_blocked) : getString(R.string.str_comments_unlocked);
                    showSnackbar(msg);
                }
            });
            return true; } return super.onOptionsItemSelected(item);
    }

    /**
     * Re-checks sign-in on every resume without dialogs, so a login made on the login screen takes
     * effect on return.
     */
    @Override public void onResume() {
        super.onResume();
        checkLogin(false);
    }
}
