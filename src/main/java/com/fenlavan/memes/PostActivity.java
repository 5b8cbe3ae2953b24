/*
 * Backs each post-feed screen with the shared state and actions for the post on screen (post,
 * postId): its like bar, plus menus for favoriting, reporting, blocking, sharing, saving, editing
 * and moderation. Most actions build a GET URL on AppHelper.baseUrl from postId and send it
 * through Ion. The callback then shows a toast, repaints the like bar, or calls removePost, which
 * drops the entry from posts and passes the index to the subclass's scrollToPost. Sharing and
 * saving go through loadAndShare, which takes the file from the video cache or downloads it, then
 * hands it to shareFile, saveToDownloads or saveAsFile. Creating a post runs checkLogin, a
 * storage-permission check, a picker or link download, and finally openCreateScreen. The
 * pendingDownload, pendingCreate and pendingMedia flags let onRequestPermissionsResult resume
 * whichever step a permission dialog stopped.
 */
package com.fenlavan.memes;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.android.ump.FormError;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.NavigableSet;
import java.util.Random;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.future.ResponseFuture;

import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.SimpleCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.picker.AddContentSheet;
import similar.SimilarPostsSheet;

/**
 * Abstract base for the post screens; scrollToPost is its only abstract member. The views,
 * adapter, layout manager and tag list used below are never assigned in this class, so they must
 * be set before the methods that use them run.
 */
public abstract class PostActivity extends BaseLocalizedActivity {

    public TagAdapter tagList;
    public int pendingAction;
    public int scrollTargetPos;
    /**
     * Temp file waiting for the save-as document picker. saveAsFile sets it, and the 2202 result
     * in onActivityResult copies it to the chosen document, then sets it back to null.
     */
    File pendingSaveFile;
    /**
     * True while mediaUri holds incoming media not yet copied. openCreateScreen copies it into the
     * cache and clears the flag; checkLogin and onRequestPermissionsResult read it to resume
     * creation.
     */
    public boolean pendingMedia;
    /**
     * Create-action code from handleCreateAction, sent to CreateActivity as the BOOM extra.
     * openCreateScreen changes it to 3 for GIF MIME types and loadLink to 2, 3 or 5 by the link's
     * MIME type. A value still at 7 makes loadLink stop with an error.
     */
    int actionType;
    /**
     * Media handed to the create screen; each picker and loadLink replace it with a file: URI of a
     * copy in the app cache.
     */
    Uri mediaUri;
    public ImageView imageView;
    public ImageView icon;
    ConsentManager adManager;
    Handler uiHandler;
    FirebaseAnalytics analytics;
    public SharedPreferences prefs;
    public RecyclerView recyclerView;
    PostAdapter postAdapter;
    LinearLayoutManager layoutManager;
    ProgressBar progressBar;
    SnapHelper snapHelper;
    public View container;
    public ImageView likeIcon;
    public TextView likeCount, dislikeCount;
    public ImageView dislikeIcon;
    TextView commentCount;
    public View menuAnchor;
    public View shareAnchor;
    final int requestLimit = 2000;
    /**
     * All posts of the current list as JSON objects with a post_id each; findPostIndex, removePost
     * and likePost search it.
     */
    public JSONArray posts = new JSONArray();
    /**
     * likePost only scans indices below this count when it applies a server reply.
     */
    public int loadedCount = 1;
    boolean loadingMore = false;
    public boolean showAds = false;
    public int position = 0;
    /**
     * The post on screen and its id. Menu actions, reports, favorites, sharing and downloads act
     * on these two fields rather than on a parameter; a postId of 0 makes toggleFavorite and
     * sendReport return at once.
     */
    public JSONObject post = null;
    public int postId = 0;
    androidx.appcompat.app.AppCompatDialog dialog = null;
    boolean dialogShown = false;
    androidx.appcompat.app.AppCompatDialog reportDialog = null;
    /**
     * likePost sends only the part before the first dot as its list parameter.
     */
    public String listKey = "new";
    public int viewWidth = AppHelper.screenWidth;
    public boolean loadingInProgress = false;
    public boolean refreshing = false;
    int halfHeight = (int) (AppHelper.screenHeight * 0.5);
    androidx.appcompat.app.AppCompatDialog infoDialog = null;
    /**
     * Raised by downloadPost before the permission check and lowered once the check passes, so a
     * grant arriving later can restart downloadPost(true).
     */
    boolean pendingDownload = false;
    /**
     * Raised when the add-content sheet picks an action, so a storage grant can replay
     * handleCreateAction with the saved actionType.
     */
    boolean pendingCreate = false;
    public int visibleIndex = 0;
    boolean resumed = false;
    /**
     * Filled by checkLogin from the user.php reply; the block and report paths use their own local
     * or parameter userId instead.
     */
    int userId = 0;
    public boolean userScrolled = false;
    public boolean checkOnResume = true;
    int lastPosition = 0;
    boolean initialized = false;
    // State the subclasses and PostAdapter share: limitRatio raises low post ratios to 800,
    // margin is the ad rows' side margin (dp, from check.php), pageSize the posts per page sent as
    // cnt, and flagX holds back scroll states until the first drag (ApproveActivity).
    public boolean limitRatio = false, videoLooped = false, hasMore = true, verticalMode = true;
    public int margin = 0, pageSize = AppHelper.minFreeSpaceMb, listState = 0;
    public boolean approveMode = false, loadDisabled = false, flagX = true, flagY = false, flagH = false;


    /**
     * Removes the post with the given id from posts, or the on-screen post when id is 0, then asks
     * the subclass to scroll to its old index. userId plays no part in the match. Example: ids
     * [10, 20, 30] and id 20 give index 1. Posts becomes [10, 30], and scrollToPost(1) lands on
     * 30. With an empty list, getJSONObject throws and the catch swallows it.
     */
    public void removePost(int userId, int id)
    {
        try {
            // An id of 0 means "the post on screen". The index comes from findPostIndex, which
            // falls back to a near-id post or to 0, so only an exact match is removed.
            int index = findPostIndex(id == 0 ? postId : id);
            if (posts.getJSONObject(index).getInt("post_id") != (id == 0 ? postId : id)) return;
            posts.remove(index);
            // After the removal the same index points at the next post, or one past the end when
            // the last post was removed; scrollToPost gets it unchanged.
            scrollToPost(index);
            postAdapter.setPrimaryItem(0, -1);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Callback after AppHelper.blockUser; removePost with id 0 drops the on-screen post, which is
     * the post whose author showPostMenu passed to confirmBlockUser.
     */
    private void onUserBlocked(int authorId) {
        showToast(getString(R.string.str_block_user_done));
        removePost(authorId, 0);
    }

    private void blockUser(JSONObject post) {
        int userId = AppHelper.getAuthorId(post);
        // The author id is read before the request and captured by the lambda, so the callback
        // does not read post again.
        AppHelper.blockUser(this, userId, () -> onUserBlocked(userId));
    }

    /**
     * The block runs only through the action passed to AppHelper's confirmation dialog, never
     * directly from the menu.
     */
    public void confirmBlockUser(final JSONObject post) {
        AppHelper.showConfirmDialog(this,
            R.string.str_text_block,
            R.string.str_menu_block,
            () -> blockUser(post));
    }

    /**
     * Opens the gallery picker for local videos. The result comes back to onActivityResult with
     * request code 2222 and goes to handleVideoPick. Without storage permission it stops once
     * checkStoragePermission has made its request.
     */
    private void startVideoPicker()
    {
      if(!checkStoragePermission()) return;

        Intent mediaChooser = new Intent(Intent.ACTION_PICK);
        mediaChooser.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        mediaChooser.setType("video/*");
        startActivityForResult(mediaChooser, 2222);
        if (AppHelper.debug) Log.i("***VIDEO PICKER", "START");
    }



    /**
     * Same as the video picker for images; pickType becomes the request code, and only 2233 is
     * routed by onActivityResult to handleImagePick, which then opens the create screen.
     */
    private void startImagePicker(final int pickType)
    {
        if(!checkStoragePermission()) return;

        Intent pictureActionIntent = new Intent(Intent.ACTION_PICK);
            pictureActionIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            pictureActionIntent.setType("image/*");
            startActivityForResult(pictureActionIntent, pickType);
            if (AppHelper.debug) Log.i("***IMAGE PICKER", "START");
    }


    /**
     * Video posts are edited on the server: edit.php is requested and its body shown as a toast,
     * while a null body shows the login error. Other posts open EditActivity with the post id,
     * except content URLs containing ".gif", which get a toast and no editor. A post lacking type
     * or post_content throws, and the exception is only logged.
     */
    void editPost() {
        try {
            if(AppHelper.debug) Log.i("***EDIT", "POSTID:" + postId  + "  POST" + post);

            if ("video".equals(post.getString("type"))) {
                String url = AppHelper.baseUrl + "/edit.php?id=" + postId;
                Ion.with(this).load(url).asString().setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String s) {
                        if (s != null) {
                            showToast(s);
                        } else {
                            AppHelper.showLoginError(PostActivity.this, "");
                        }
                    }
                });
            } else {
                if(post.getString("post_content").contains(".gif"))
                {
                    showToast("GIF не редактировать");
                    return;
                }
                Intent intent = new Intent(this, EditActivity.class);
                intent.putExtra("ID", postId);
                startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
                                }
    }

    /**
     * Fire-and-forget counter for the post. act is 0 after a DownloadManager download, 1 after the
     * share chooser opens and 2 after a MediaStore save. The reply is only logged.
     */
    void sendShareStats(JSONObject post, final int act)
    {
        if(post==null) return;
        try {
            final int id = post.getInt("post_id");
            String u = AppHelper.baseUrl + "/share.php?id=" + id + "&type=" + act;
            Ion.with(this).load(u).asString().setCallback(new FutureCallback<String>() {
                @Override public void onCompleted(Exception e, String s) {
                    Log.i("***SHARE STATS", "RES:"+s);
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null view is skipped, so callers may pass icons that are not bound yet.
     */
    void playLikeAnimation(View vi, boolean isLike)
    {
        if(vi==null) return;
        Animation anim;
        if(isLike) anim = AnimationUtils.loadAnimation(this, R.anim.like_anim);
        else anim = AnimationUtils.loadAnimation(this, R.anim.like_anim);
        vi.startAnimation(anim);
    }


    /**
     * Moderation popup anchored at menuAnchor. Each approval entry plays the like animation and
     * sends its own act code to approvePost. Favorite, edit, history and the similar-posts sheet
     * reuse the user actions. The comments entry toggles post state 1 through
     * AppHelper.togglePostState and toasts the new state. Unknown ids return false, leaving the
     * click unconsumed.
     */
    void showDevMenu()
    {
        final androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(this, menuAnchor, Gravity.END);
        popup.inflate(R.menu.dev_menu);
        popup.show();
        popup.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.mn_approve) { playLikeAnimation(likeIcon, true); approvePost(1); return true; }
                if (item.getItemId() == R.id.mn_can_stay) { playLikeAnimation(likeIcon, true); approvePost(3); return true; }
                if (item.getItemId() == R.id.mn_can_bayan) { playLikeAnimation(likeIcon, true); approvePost(5); return true; }
                if (item.getItemId() == R.id.mn_block) { playLikeAnimation(likeIcon, false); approvePost(2); return true; }
                if (item.getItemId() == R.id.mn_approve_fast) { playLikeAnimation(likeIcon, true); approvePost(6); return true; }
                if (item.getItemId() == R.id.mn_wait) { playLikeAnimation(likeIcon, true); approvePost(7); return true; }

                if (item.getItemId() == R.id.mn_favorite) { toggleFavorite(5); return true; }
                if (item.getItemId() == R.id.mn_edit) { editPost(); return true; }
                if (item.getItemId() == R.id.mn_history) { showHistory(); return true; }

                if (item.getItemId() == R.id.mn_del_repeat) { playLikeAnimation(likeIcon, true); approvePost(10); return true; }
                if (item.getItemId() == R.id.mn_only_user) { playLikeAnimation(likeIcon, true); approvePost(11); return true; }
                if (item.getItemId() == R.id.mn_comments_block) {
                    AppHelper.togglePostState(PostActivity.this, postId, 1, new AppHelper.BlockCallback() {
                        @Override public void onBlock(Boolean isBlocked) {
                            showToast(isBlocked?getString(R.string.str_comments_blocked):getString(R.string.str_comments_unlocked));
                        }
                    });
                    return true;
                }
                if (item.getItemId() == R.id.mn_search_same) { if(AppHelper.debug) Log.i("***SEARCH SAME", "POST ID:" + postId);  new SimilarPostsSheet(PostActivity.this, postId).show( getSupportFragmentManager(), "same");  return true; }
                return false;
            }
        });
    }


     /**
      * Favorite submenu: item 1 adds the post with toggleFavorite(5) and item 2 opens the
      * favorites list with openUserImages(2). The divider and cancel (-1) match no branch and do
      * nothing.
      */
     void showFavoriteMenu(View button)
     {
         final PopupMenu helper = new PopupMenu(this);
         helper.addItem(new PopupMenu.MenuItem2(1, R.string.str_post_menu_add_favorite, R.drawable.tab_icon_add))
                 .addItem(new PopupMenu.MenuItem2(2, R.string.str_post_menu_open_favorite, R.drawable.mn_favorite))
                 .addItem(new PopupMenu.MenuItem2())
                 .addItem(new PopupMenu.MenuItem2(-1, R.string.str_menu_cancel, 0));
         helper.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener() {
             @Override
             public void onItemSelected(int itemId) {
                 if (itemId == 1) { toggleFavorite(5);
                 } else if (itemId == 2) { openUserImages(2);
                 }
             }
         });
         helper.show(button);
     }




    /**
     * Builds the main post menu; the listener below dispatches on item ids. isFavorite 1 gives one
     * direct add-to-favorites entry (13). Any other value gives the favorite submenu entry (1) and
     * the liked list (2). Debug builds get the moderation entry (14). The privacy entry (16)
     * appears only when the consent manager requires privacy options, and an explicit cancel entry
     * only on API 22 and lower.
     */
    public  void showPostMenu(View button, int isFavorite)
    {
         final PopupMenu helper = new PopupMenu(this);
        if(AppHelper.debug)
        {
            helper.addItem(new PopupMenu.MenuItem2(14, R.string.str_post_menu_approve, R.drawable.mn_repeat));
            helper.addItem(new PopupMenu.MenuItem2());
        }
         if(isFavorite==1) helper.addItem(new PopupMenu.MenuItem2(13, R.string.str_post_menu_add_favorite, R.drawable.mn_favorite));
         else  helper.addItem(new PopupMenu.MenuItem2(1, R.string.str_post_menu_favorite, R.drawable.mn_favorite)).addItem(new PopupMenu.MenuItem2(2, R.string.str_post_menu_likes, R.drawable.mn_like));

         helper.addItem(new PopupMenu.MenuItem2());
         helper.addItem(new PopupMenu.MenuItem2(3, R.string.str_post_menu_report, R.drawable.mn_report))
                 .addItem(new PopupMenu.MenuItem2(12, R.string.str_post_menu_block_user, R.drawable.mn_block_user))
                 .addItem(new PopupMenu.MenuItem2(15, R.string.str_post_menu_report_user, R.drawable.mn_report));


         helper.addItem(new PopupMenu.MenuItem2());
         helper.addItem(new PopupMenu.MenuItem2(5, R.string.str_post_menu_share, R.drawable.mn_share))
                .addItem(new PopupMenu.MenuItem2(6, R.string.str_post_menu_download, R.drawable.mn_download))
                 .addItem(new PopupMenu.MenuItem2());


        helper.addItem(new PopupMenu.MenuItem2(7, R.string.str_post_menu_settings, R.drawable.btn_settings))
           .addItem(new PopupMenu.MenuItem2(11, R.string.str_post_menu_share_app, R.drawable.mn_share_app))
                .addItem(new PopupMenu.MenuItem2(8, R.string.str_post_menu_help, R.drawable.mn_help));

        if(adManager.isPrivacyOptionsRequired()) {
            helper.addItem(new PopupMenu.MenuItem2());
            helper.addItem(new PopupMenu.MenuItem2(16, R.string.str_post_menu_privacy, R.drawable.icon_privacy));
        }


        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP_MR1)
         helper.addItem(new PopupMenu.MenuItem2(-1, R.string.str_cancel, R.drawable.btn_close));

         helper.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener() {
             // Consent form errors are shown as a short toast; a null error means the form closed
             // without one.
             private void showFormError(FormError formError) { if (formError != null) { Toast.makeText(PostActivity.this, formError.getMessage(), Toast.LENGTH_SHORT).show(); } }
             @Override
             public void onItemSelected(int itemId) {
                 Log.i("***MENU","CLICK:"+itemId);
                 if (itemId == 13) { toggleFavorite(5);
                 } else if (itemId == 14) { showDevMenu();
                 } else if (itemId == 1) { showFavoriteMenu(button);
                 } else if (itemId == 2) { openUserImages(0); }
                 else if (itemId == 3) { showReportMenu(button, 0);
                 } else if (itemId == 4) { sendReport(0, 0, 0);
                 } else if (itemId == 5) { loadAndShare(0);
                 } else if (itemId == 6) {  downloadPost(true);
                 } else if (itemId == 7) {  AppHelper.openSettings(PostActivity.this, 1);
                 } else if (itemId == 8) {  AppHelper.showHelp(PostActivity.this);
                 } else if (itemId == 11) {  AppHelper.shareApp(PostActivity.this);
                 } else if (itemId == 12) {
                     confirmBlockUser(post);
                 }
                 // Report-user resolves the current post's author id and opens the report menu at
                 // menuAnchor instead of the clicked button; an exception from parseAuthorId is
                 // logged and no menu appears.
                 if(itemId==15) { try{ int authID = AppHelper.parseAuthorId(post); showReportMenu(menuAnchor, authID); } catch(Exception e) { e.printStackTrace(); }  }
                 if (itemId == 16) {
                     adManager.showPrivacyOptions(PostActivity.this, formError -> showFormError(formError));
                 }
             }
         });
         helper.show(button);
     }



    /**
     * Reasons for reporting the on-screen post. userId is 0 for a post report and the author id
     * for a user report, and it reaches doreport.php as uid. Reason 8 opens the admin report page
     * for postId in the browser instead; cancel (-1) is filtered out by itemId > 0.
     */
    void showReportMenu(View button, final int userId)
    {
        PopupMenu helper = new PopupMenu(this);
        helper.addItem(new PopupMenu.MenuItem2(8, R.string.str_post_report8, 0))
            .addItem(new PopupMenu.MenuItem2(1, R.string.str_post_report1, 0))
            .addItem(new PopupMenu.MenuItem2(2, R.string.str_post_report2, 0))
            .addItem(new PopupMenu.MenuItem2(3, R.string.str_post_report3, 0))
            .addItem(new PopupMenu.MenuItem2(4, R.string.str_post_report4, 0))
            .addItem(new PopupMenu.MenuItem2(5, R.string.str_post_report5, 0))
            .addItem(new PopupMenu.MenuItem2(6, R.string.str_post_report6, 0))
            .addItem(new PopupMenu.MenuItem2())
            .addItem(new PopupMenu.MenuItem2(-1, R.string.str_menu_cancel, 0));
        helper.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int itemId)
            {
                if(itemId==8) { AppHelper.openBrowser(PostActivity.this, AppHelper.baseUrl + "/admin/report.php?id="+postId);  }
                else
                {
                    Log.i("***MENU REPORT", "TYPE:" + itemId);
                    if (itemId > 0) sendReport(1, itemId, userId);
                }
            }
        });
        helper.show(button);
    }

    /**
     * Dispatches a create code and stores it in actionType for CreateActivity. Code 4 starts the
     * video picker and 6 goes to an AppHelper download helper. Code 7 loads a link from the
     * clipboard, 1 opens the create screen with the given text, and every other code starts the
     * image picker with request code 2233. The analytics event is logged before any permission
     * check, so it counts even when no picker appears.
     */
    public void handleCreateAction(int createAction, String link)
    {
        Log.i("***CREATE MENU", "ACTION:" + createAction + "  TEXT:" + link);
        actionType = createAction;
        logSelectContent("CONTENT", "MAKE" + createAction);
        if (createAction == 4) {  startVideoPicker();
        } else {
            if(createAction==6)
            {
                AppHelper.downloadInstagram(this, 6, null);
            }
            else {
                if(createAction==7) loadLink(null);
                else if(createAction==1) openCreateScreen(link);
                else startImagePicker(2233);
            }
        }
    }


    /**
     * Entry to post creation: asks user.php about the session. When status is OK and state is 1,
     * user_id is stored, and a ban object shows the ban message and stops. Otherwise pending
     * shared media goes to loadLink or the create screen, and with nothing pending the add-content
     * sheet opens. Any other status or state opens login; a network error shows the connection
     * error and unparsable JSON the unknown error.
     */
    public void checkLogin()
    {
        String u = AppHelper.baseUrl + "/user.php";
        Ion.with(this).load(u).asString().setCallback(new FutureCallback<String>() {
            @Override public void onCompleted(Exception e, String s) {
               if(e!=null) { e.printStackTrace(); AppHelper.showConnectionError(PostActivity.this); return; }
                if(AppHelper.debug) Log.i("***checkLogin", "RESULT:" + s);
               try {
                    JSONObject json = new JSONObject(s);
                    if(json.getString("status").equalsIgnoreCase("OK"))
                    {
                        if(json.getInt("state")==1)
                        {
                            JSONObject user = json.getJSONObject("user");
                            userId = user.getInt("user_id");
                            if(json.has("ban")) {
                                JSONObject ban = json.getJSONObject("ban");
                                AppHelper.showBanMessage(PostActivity.this,ban);
                                return ;
                            }
                            if(pendingMedia)
                            {
                                // actionType 7 means the pending media is a link, so its URI text
                                // goes to loadLink; other pending media is copied by
                                // openCreateScreen.
                                if(actionType == 7)
                                    loadLink(mediaUri.toString());
                                else openCreateScreen(null);
                            } else {
                                AddContentSheet addContentSheet = new AddContentSheet(PostActivity.this, new AddContentSheet.ContentListener() {
                                    // The create is marked pending before dispatch, so if the
                                    // picker path stops for a permission request,
                                    // onRequestPermissionsResult can replay it.
                                    @Override public void onContentSelected(int code, String url) {  pendingCreate = true;  handleCreateAction(code, url); }
                                });
                                addContentSheet.show(getSupportFragmentManager(), "add");
                            }
                            return;
                        } else  AppHelper.openLogin(PostActivity.this);
                    }
                    else  AppHelper.openLogin(PostActivity.this);
                } catch(Exception ex) {
                    ex.printStackTrace();
                    AppHelper.showUnknownError(PostActivity.this);
                }
            }
        });
    }


    /**
     * Returns true when the picker, download or link load may go ahead now. API 33+ needs both
     * READ_MEDIA_IMAGES and READ_MEDIA_VIDEO, else it requests AppHelper.mediaPermissions with
     * code 2200 and returns false. API 23 to 32 needs read and write external storage; if either
     * is missing and a rationale is due, nothing is requested and it falls through to true. Below
     * API 23 it returns true. On false the caller stops and waits for onRequestPermissionsResult.
     */
    boolean checkStoragePermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED)
                return true;
            requestPermissions(AppHelper.mediaPermissions, 2200);
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result1 != PackageManager.PERMISSION_GRANTED || result2 != PackageManager.PERMISSION_GRANTED)
            {
                if(shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    if(AppHelper.debug) Log.v("***PERMISSION","SHOULD SHOW");
                } else {
                    if(AppHelper.debug) Log.v("***PERMISSION","no permission");
                    requestPermissions(AppHelper.storagePermissions, 2200);
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Saves the current post's file. pendingDownload is raised first so a later grant can call
     * downloadPost(true). On API 29+ with alt set, the work goes to loadAndShare(3), which writes
     * into MediaStore Downloads. Otherwise DownloadManager saves post_content into the public
     * Downloads folder as postId plus the URL's extension, e.g. post 512 with ".../x.mp4" becomes
     * "512.mp4".
     */
    void downloadPost(boolean alt) {
        pendingDownload = true;

        if (checkStoragePermission())
        {
            pendingDownload = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && alt) {
                loadAndShare(3);
                return;
            }
            String url = "NULL";
            if (post != null) {
                try {
                    // a low-space warning is shown, but the download still goes on
                    if(AppHelper.hasLowSpace(this)) showNoSpace();

                    url = post.getString("post_content");
                    // A URL without a dot gives lastIndexOf -1; substring(-1) then throws, and the
                    // call lands in the catch branch below.
                    int sp = url.lastIndexOf(".");
                    String ext = url.substring(sp);
                    String fname = postId + ext;
                    if (AppHelper.debug) Log.i("***DOWNLOAD", "URL:" + url + "   FILE:" + fname);

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setDescription(getString(R.string.str_save_desc));
                    request.setTitle(getString(R.string.str_save_title));

                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fname);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);

                    sendShareStats(post, 0);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    if (AppHelper.debug) Log.i("***DOWNLOAD", "ERROR");
                    if(alt) loadAndShare(4);
                    else
                    {
                        showToast(getString(R.string.str_download_error));
                        AppHelper.reportError(this, ex, url, postId);
                    }
                }
            }
        }
    }


    /**
     * Sends the favorite action for the on-screen post to dolike.php. Act 5 toasts "added" and any
     * other act toasts "removed". The body is not read, so the toast depends only on action and on
     * the absence of a network error, which is just logged.
     */
    void toggleFavorite(final int action)
    {
        if(postId==0) return;
        final String u = AppHelper.baseUrl + "/dolike.php?id=" + postId + "&act=" + action ;
        Log.i("***FAVORITE PROC","URL:"+u);
        Ion.with(this).load(u).asString().setCallback(new FutureCallback<String>() {
            @Override public void onCompleted(Exception e, String s) {
                if(e!=null) { e.printStackTrace(); return; }
                showToast(getString(action==5?R.string.str_added_favorite:R.string.str_removed_favorite));
            }
        });
    }


    /**
     * Builds the public link: the decimal post id is Base64-encoded, '=' padding is dropped, and
     * the result goes under /video/ or /picture/ by type. Example: post_id 7 encodes "7" to
     * "Nw==", giving baseUrl + "/picture/Nw" for an image; Base64.DEFAULT also ends its output
     * with a line break, which the replace keeps. A null post or missing key returns baseUrl
     * alone.
     */
    String getShareUrl()
    {
        String res = AppHelper.baseUrl;
        try {
            String type = post.getString("type");
            byte[] bytes = ("" + post.getInt("post_id")).getBytes(StandardCharsets.UTF_8);
            String enc = Base64.encodeToString(bytes, Base64.DEFAULT).replace("=", "");
            if (type.equals("video")) { res += "/video/" + enc; } else { res += "/picture/" + enc;  }
        } catch(Exception e) { e.printStackTrace(); }
        return res;
    }



    // exact id first, then the first post whose id is close to it
    int findPostIndex(int id)
    {
        JSONObject obj;
        try {
            for(int r=0; r<posts.length(); r++)
            {
                obj = posts.getJSONObject(r);
                int id2 = obj.getInt("post_id");
                if(id2==id) {
                    return r;
                }
            }
            // Second pass: the first post whose id differs by less than 5 either way. Example: ids
            // [10, 20, 30] and id 22 give index 1, since |20 - 22| = 2. Id 50 matches nothing, and
            // the method falls through to 0, the same value as a real match in the first row, so
            // callers compare ids themselves as removePost does.
            for(int r=0; r<posts.length(); r++)
            {
                obj = posts.getJSONObject(r);
                int id2 = obj.getInt("post_id");
                int dif = Math.abs(id2-id);
                if(dif<5) {
                    return r;
                }
            }
        } catch(Exception e) { e.printStackTrace(); }
        return 0;
    }

    void onListChanged()
    {

    }


    /**
     * Sends a like-type action for one post with the list name, e.g. listKey "a.b" sends "a", and
     * merges the server's counters into that post's entry in posts. Type 0 only refreshes data: it
     * redraws the item when the reply marks it nsfw and leaves the like bar alone. Other types
     * also repaint the bar through bindPostData. A reply whose status is not OK is ignored;
     * need_login opens login, but the reply is still applied.
     */
    public  void likePost(final JSONObject post,final int type)
    {
        if(post==null ) return;
        if(posts==null) return;
        try {

            final int id = post.getInt("post_id");
            String u = AppHelper.baseUrl + "/dolike.php?id=" + id + "&act=" + type + "&list=" + listKey.split("\\.")[0] ;
            if (AppHelper.debug)  Log.i("***LIKE PROC", "URL:" + u);
            Ion.with(this).load(u).asString().setCallback(new FutureCallback<String>() {
                @Override public void onCompleted(Exception e, String s) {
                    if(e != null) { e.printStackTrace(); return; }
                    try {
                        JSONObject json = new JSONObject(s);
                        if(json.getString("status").equalsIgnoreCase("OK"))
                        {
                            if(json.has("need_login") && json.getBoolean("need_login"))
                                AppHelper.openLogin(PostActivity.this);
                        } else return;

                        int pid = json.getInt("post_id");
                        // Only the first loadedCount entries are searched, and only the first
                        // entry whose post_id equals the reply's is updated.
                        for(int r=0; r<loadedCount; r++)
                        {
                            JSONObject post = posts.getJSONObject(r);
                            if(post.getInt("post_id") != pid) continue;
                            boolean is_liked, is_disliked=false, nsfw = false;
                            is_liked = json.getBoolean("is_liked");
                            is_disliked = json.getBoolean("is_disliked");

                            post.put("is_liked", is_liked);
                            post.put("is_disliked", is_disliked);
                            if(json.has("is_followed"))  post.put("is_followed", json.getBoolean("is_followed"));
                            post.put("likes", json.getInt("likes"));
                            post.put("dis_likes", json.getInt("dis_likes"));
                            post.put("comments", json.getInt("comments"));
                            if(json.has("tags")) { post.put("tags", json.getJSONArray("tags"));  }
                            if(json.has("fg_add")) { post.put("fg_add", json.getBoolean("fg_add")); }
                            if(json.has("views")) { post.put("views", json.getInt("views")); }
                            if(json.has("nsfw")) { nsfw = json.getBoolean("nsfw");  }
                            // nsfw is written on every update, so a reply without the key sets it
                            // to false.
                            post.put("nsfw", nsfw);

                            posts.put(r, post);
                            if(type==0 && nsfw) postAdapter.refreshNsfwItem(pid);
                            break;
                        }

                       if(type != 0)
                        {
                            // bindPostData gets the reply JSON for its counters, while its tags
                            // come from the on-screen post field.
                            bindPostData(json, type);
                        }
                    } catch(Exception ex) { ex.printStackTrace(); }
                }
            });
        } catch (Exception e) { e.printStackTrace();  }
    }

    /**
     * Opens ImagesActivity with a relative user_liked.php URL carrying isFavorite as state, e.g. 2
     * gives "user_liked.php?uid=0&state=2". Value 0 uses the liked title and any other value the
     * favorites title.
     */
    void openUserImages(int isFavorite) {
        String url = "user_liked.php?uid=0&state=" + isFavorite + "";
        Intent intent = new Intent(this, ImagesActivity.class);
        if(isFavorite==0) intent.putExtra("TITLE", getString(R.string.str_title_liked));
                    else intent.putExtra("TITLE", getString(R.string.str_title_favorite));
        if (AppHelper.debug) Log.i("***OPEN USER IMAGES", "URL:" + url);
        intent.putExtra("URL", url);
        startActivity(intent);
    }
    
    /**
     * Logs a Firebase select_content event with type as content type and data as item id;
     * analytics must have been set by onCreate.
     */
    void logSelectContent(String type, String data) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, data);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }


    /**
     * Last step of every create path. With pendingMedia set, the flag is cleared first and the
     * incoming mediaUri is copied into the cache. A MIME type containing "gif" forces actionType
     * 3, and mediaUri becomes the copy's file URI. CreateActivity then gets BOOM (actionType), IMG
     * (mediaUri) and, if present, TEXT. The permission check runs before the flag is cleared, so a
     * grant can still replay the pending media.
     */
    void openCreateScreen(String link)
    {
        try {
            if(!checkStoragePermission()) return;
            if(pendingMedia) {
                String path = null;
                pendingMedia = false;
                Uri uri = mediaUri;
                path = AppHelper.copyUriToCache(this, uri);
                String type = AppHelper.getMimeType(this, mediaUri);
                if (AppHelper.debug)  Log.i("***INCOMING URI", "URI:" + uri + " PATH:" + path + " MIME:" + type);
                if(type != null && type.contains("gif")) actionType = 3;
                mediaUri = Uri.fromFile(new File(path));
            }
            Intent intent = new Intent(this, CreateActivity.class);
            intent.putExtra("BOOM", actionType);
            intent.putExtra("IMG", mediaUri);
            if(link!=null) intent.putExtra("TEXT", link);
            startActivity(intent);
        } catch (Exception e) {  e.printStackTrace(); }
    }


    /**
     * Copies the picked image into the cache so later steps read a file URI rather than the
     * gallery's content URI; only request 2233 goes on to the create screen. Any non-OK result,
     * cancel included, is reported as ERR_PICK_IMAGE with the result code.
     */
    void handleImagePick(int requestCode, int resultCode, Intent data )
    {
        if(AppHelper.debug) Log.i("***IMAGE PICKER", "PROCESSS:" + resultCode + "  DATA:" + data);
        if (resultCode == RESULT_OK)
        {
            String tempLoc = AppHelper.copyUriToCache(this, data.getData());
            if(AppHelper.debug)
            Log.i("***IMAGE PICKER","FILE:"+tempLoc);

            mediaUri = Uri.fromFile(new File(tempLoc));
            if(AppHelper.debug)
                Log.i("***RESULT IMAGE", "  PATH:" + mediaUri);
            if(requestCode == 2233) openCreateScreen(null);
        } else AppHelper.reportError(this, null, "ERR_PICK_IMAGE", resultCode);
    }


    /**
     * Video counterpart of handleImagePick: an OK result is copied into the cache and always opens
     * the create screen; any other result is reported as ERR_PICK_VIDEO.
     */
    void handleVideoPick(int resultCode, Intent data)
    {
        if (AppHelper.debug) Log.i("***VIDEO PICKER", "PROCESSS:" + resultCode + "  DATA:" + data);
        if (resultCode == RESULT_OK) {
            String path = AppHelper.copyUriToCache(this, data.getData());
            if(AppHelper.debug) Log.i("***VIDEO PICKER", "FILE:" + path);

            mediaUri = Uri.fromFile(new File(path));
            if (AppHelper.debug) Log.i("***RESULT VIDEO", "PATH:" + mediaUri);
            openCreateScreen(null);
        } else AppHelper.reportError(this, null, "ERR_PICK_VIDEO", resultCode);
    }


    /**
     * Sends a report for the on-screen post to doreport.php with act, type as the reason and uid,
     * and does nothing when postId is 0. Any reply removes the on-screen post. Type 10 suppresses
     * the toast; otherwise act 1 shows the report-done text and act 0 the repeat-report text. A
     * network error shows the server error and keeps the post.
     */
    void sendReport(final int act, final int type, final int userId)
    {
        if(postId == 0) return;
        final String u = AppHelper.baseUrl + "/doreport.php?id=" + postId + "&act=" + act + "&type=" + type + "&uid=" + userId;
        if (AppHelper.debug) Log.i("***REPORT PROC", "URL:" + u);
        Ion.with(this).load(u).asString().setCallback(new FutureCallback<String>() {
        @Override   public void onCompleted(Exception e, String s) {
                if(e!=null) { showToast(getString(R.string.str_error_server)); e.printStackTrace(); return; }
                if(AppHelper.debug) Log.i("***doReport", "RESULT:" + s);
            if(type != 10) {
                if(act==1) showToast(getString(R.string.str_report_done));
                if(act==0) showToast(getString(R.string.str_report_again_done));
            }
                removePost(userId, 0);
            }
         });
    }


    /**
     * Asks for notification permission on API 33+ when missing; its result arrives with code 101,
     * which onRequestPermissionsResult ignores.
     */
    public void requestNotificationPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }


    void  saveAsFile(final String url, File tmpFile, final String type, final int pickType)
    {
        pendingSaveFile = tmpFile;
        int sp = url.lastIndexOf(".");
        String ext = url.substring(sp);
        String fname = Integer.toHexString(postId) + Long.toHexString(System.currentTimeMillis());
        fname = fname.toUpperCase() + ext ;
        if (AppHelper.debug) Log.i("***SAVE AS", "FNAME:" + fname + " URL:" + url);
        String mime;
        if (type.equals("video")) mime = "video/mp4"; else mime = "image/*";
        final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_TITLE, fname);
        startActivityForResult(intent, 2202);
    }


    /**
     * On API 29+ copies the temp file into the shared Downloads collection through MediaStore,
     * using the same hex name as saveAsFile. The entry is inserted with IS_PENDING 1, filled from
     * the file's FileProvider URI, then set to IS_PENDING 0. If the insert yields no URI or any
     * step throws, it falls back to downloadPost(false), the DownloadManager route.
     */
    void saveToDownloads(final String url, File tmpFile, String type, int pickType)
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
        {
            Uri myUri = FileProvider.getUriForFile(this, "com.fenlavan.memes.provider", tmpFile);

            InputStream inputStream = null;

            try {
                String fname = Integer.toHexString(postId) + Long.toHexString(System.currentTimeMillis());
                fname = fname.toUpperCase() + url.substring(url.lastIndexOf("."));
                if (AppHelper.debug) Log.i("***SAVE FILE", "FNAME:" + fname + " URL:" + url);
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fname);
                if (type.equals("video")) values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                else values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(fname.substring(fname.lastIndexOf(".") + 1).toLowerCase()));

                // the entry stays hidden from other apps until IS_PENDING is reset below
                final int  IS_PENDING = 1;
                values.put(MediaStore.Images.Media.IS_PENDING, IS_PENDING);

                ContentResolver resolver = getContentResolver();
                Uri uri = resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (uri != null) {

                    inputStream = getContentResolver().openInputStream(myUri);
                    ParcelFileDescriptor wr = resolver.openFileDescriptor(uri, "w");
                    OutputStream fileOutStream = new ParcelFileDescriptor.AutoCloseOutputStream(wr);
                    try
                    {
                        int len;
                        byte[] buf= new byte[8192];
                        while ((len = inputStream.read(buf)) >= 0) fileOutStream.write(buf, 0, len);
                        fileOutStream.flush();
                    }
                    finally {
                        inputStream.close();
                        wr.close();
                    }

                    values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);

                    MediaScannerConnection.scanFile(this,
                            new String[]{uri.getPath()},
                            new String[]{fname},
                            null);
                    // The temp copy is only marked for deletion when the process exits.
                    tmpFile.deleteOnExit();
                    showToast(getString(R.string.str_save_done));
                    sendShareStats(post, 2);
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            downloadPost(false);
        }
    }



    /**
     * Opens the share chooser with the file as a FileProvider stream URI and the public post link
     * as text. shareType 1 limits the intent to one fixed app package; other values leave the
     * choice open. The stats call and delete-on-exit run only if the chooser started; a failure is
     * reported with the URL and post id.
     */
    void shareFile(final String url, File tmpFile, final String type, final int shareType)
    {
        String shareUrl = getShareUrl();

        if (AppHelper.debug) Log.i("***SEND FILE", "URL:" + url + "  NAME:" + tmpFile.getAbsolutePath()+" TYPE:"+shareType);

           final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            if (type.equals("video"))  sharingIntent.setType("video/mp4"); else sharingIntent.setType("image/*");

            Uri screenshotUri = FileProvider.getUriForFile(PostActivity.this, "com.fenlavan.memes.provider", tmpFile);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);

            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if(shareType==1) sharingIntent.setPackage("com.whatsapp");
            try {
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_text)));
                sendShareStats(post, 1);
                tmpFile.deleteOnExit();
            } catch (Exception e) { e.printStackTrace();  AppHelper.reportError(this, e, url, postId); }
        }



    /**
     * Sends a moderation act code for the on-screen post to dev.php and toasts the server's reply.
     * In debug builds it then scrolls one item past position, to the next post.
     */
    void approvePost(final int type)
    {
        final String u = AppHelper.baseUrl + "/dev.php?img=" + postId + "&act=" + type;
        Log.i("APPROVE","URL:"+u);
        Ion.with(this).load(u).asString().setCallback(new FutureCallback<String>() {
            @Override public void onCompleted(Exception e, String s) {
                try {
                    showToast(s);
                    if (AppHelper.debug) recyclerView.smoothScrollToPosition(position + 1);
                }catch(Exception e1) {
                    e1.printStackTrace();
                }
            }
          });
    }

    /**
     * Keeps loadingInProgress in step with the spinner; INVISIBLE rather than GONE keeps the bar's
     * layout space.
     */
    public void setLoading(boolean isLoading) {
        loadingInProgress = isLoading;
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Paints the like bar from a likes reply. The like icon and count turn green when is_liked and
     * the dislike ones red when is_disliked, grey otherwise; missing counters show "0". clicked 2
     * animates the like icon and 4 the dislike icon. Tags and fg_add are read from the on-screen
     * post field, not from json.
     */
    public void bindPostData(final JSONObject json,final int clicked) throws JSONException {

        if(AppHelper.debug) Log.i("***SET POST DATA", "POST:" + postId + "  DATA:" + json.toString());
        boolean is_liked=false, is_disliked=false;
        if(json.has("is_liked")) is_liked = json.getBoolean("is_liked");
        if(json.has("is_disliked")) is_disliked = json.getBoolean("is_disliked");

        if(clicked == 2) playLikeAnimation(likeIcon, is_liked);
        if(clicked == 4)  playLikeAnimation(dislikeIcon, is_liked);
                int color_sel;
                if (is_liked) color_sel = getResources().getColor(R.color.colorGreenSelected);
                else color_sel = getResources().getColor(R.color.colorGrey);
                likeIcon.setColorFilter(color_sel);
                likeCount.setTextColor(color_sel);
                String ls = "0";
                if (json.has("likes")) ls = json.getString("likes");
                likeCount.setText(ls);

                if (is_disliked) color_sel = getResources().getColor(R.color.colorRedSelected);
                else color_sel = getResources().getColor(R.color.colorGrey);
                dislikeIcon.setColorFilter(color_sel);
                dislikeCount.setTextColor(color_sel);
                ls = "0";
                if (json.has("dis_likes")) ls = json.getString("dis_likes");
                dislikeCount.setText(ls);

                ls = "0";
                if (json.has("comments")) ls = json.getString("comments");
                commentCount.setText(ls);

                JSONArray tagsArray = null;
                if(post.has("tags")) tagsArray = post.getJSONArray("tags");

                boolean fg_add = false;
                if(post.has("fg_add")) fg_add = post.getBoolean("fg_add");

                tagList.setTags(tagsArray, fg_add);
    }


    /**
     * Gets the on-screen post's file into the cache, then hands it on by type: 3 to
     * saveToDownloads, 4 to saveAsFile, anything else to shareFile, where 1 is the single-app
     * share. Low storage stops it with a toast before anything starts. Images are fetched through
     * img.php by post id unless type is 3 or 4; videos are first looked up in the player cache.
     */
    public void loadAndShare(final int type)
    {
        if (post == null) return;
        try {
            if(AppHelper.hasLowSpace(this)) { showNoSpace(); return; }

            final ProgressDialogHelper progressDialog = new ProgressDialogHelper(PostActivity.this);
            progressDialog.setStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitleRes(R.string.str_download_file);
            progressDialog.setIndeterminate(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);

            String url = post.getString("post_content");
            int sp2 = url.lastIndexOf("/");
            String imageName = getCacheDir() + "/" + url.substring(sp2);
            // The cache name is the post id and current time in uppercase hex, e.g. post 255 gives
            // the cache dir plus "/FF" and the time digits. The extension below comes from
            // post_content even when the download URL later changes to img.php.
            imageName = getCacheDir() + "/" + (Integer.toHexString(postId) + Long.toHexString(System.currentTimeMillis())).toUpperCase();
            int sp = url.lastIndexOf(".");
            String ext = url.substring(sp);
            String filePath = imageName + ext;
            if (AppHelper.debug) Log.i("***SEND FILE", "URL:" + url + "  NAME:" + filePath);

            final String postType = post.getString("type");

            if (!postType.equals("video")) {
                if (type != 3 && type != 4) url = AppHelper.baseUrl + "/img.php?id=" + postId;
            } else {
                // a fully cached video is taken from the player cache instead of downloading it again
                try {
                    // The lookup runs only when the cache preference is 1, the default. The cached
                    // file is reused only if its byte count equals the known content length and it
                    // sits in exactly one span, so that span holds the whole video. Sharing copies
                    // it to filePath first; saving passes the span file directly. In every other
                    // case, an exception included, the normal download below runs.
                    if (prefs.getInt(AppHelper.cacheKey, 1) == 1) {
                        SimpleCache cache = MyApplication.getMediaCache(PostActivity.this);
                        NavigableSet<CacheSpan> spans = cache.getCachedSpans(url);
                        long cachedBytes = cache.getCachedBytes(url, 0L, -1L);
                        long contentLength = ContentMetadata.getContentLength(cache.getContentMetadata(url));
                        if (AppHelper.debug) Log.i("***SHARE DATA CACHE", "SPANS:" + spans.size() + "LENF:" + contentLength + " LENS:" + cachedBytes);
                        if (contentLength == cachedBytes) {
                            if (AppHelper.debug) Log.i("***SHARE DATA CACHE", "URL:" + url + "  NAME:" + filePath + "  SPANS:" + spans.size());
                            if (spans.size() == 1) {
                                CacheSpan span = spans.pollFirst();
                                if (span.isCached && span.file != null && span.file.exists()) {
                                    if (AppHelper.debug) Log.i("***SHARE DATA CACHE", "URL:" + url + "  NAME:" + filePath);
                                    if (type == 3) saveToDownloads(url, span.file, postType, type);
                                    else if (type == 4) saveAsFile(url, span.file, postType, type);
                                    else {
                                        File tmpAlt = new File(filePath);
                                        AppHelper.copyStream(new FileInputStream(span.file), new FileOutputStream(tmpAlt));
                                        shareFile(url, tmpAlt, postType, type);
                                    }
                                    // Returning here skips the progress dialog, which is only
                                    // shown for the download path.
                                    return;
                                }
                            } else if (AppHelper.debug) Log.i("***SHARE DATA CACHE", "URL:" + url + "  MORE THAN ONE");
                        } else if (AppHelper.debug) Log.i("***SHARE DATA CACHE", "URL:" + url + "  NOT FULL");
                    }
                } catch (Exception efc) { efc.printStackTrace(); }
            }

            if(AppHelper.debug) Log.i("***SHARE DATA DOWNLOAD", "URL:" + url + "  NAME:" + filePath);
            // Ion writes the response to filePath while driving the dialog's progress bar; the
            // dialog's cancel button cancels this future.
            final ResponseFuture download = Ion.with(this).load(url).progressBar(progressDialog.progressBar).write(new File(filePath));
            final String url2 = url;
            download.setCallback(new FutureCallback<File>()  {
                @Override public void onCompleted(Exception e, File tmpFile) {
                    progressDialog.dismiss();
                    if(tmpFile==null)
                    {
                        if(e!=null) e.printStackTrace();
                        showToast(getString(R.string.str_download_error));
                        if (AppHelper.debug) Log.i("ERROR", "ERROR LOAD");
                        return;
                    }
                    try {
                        if (type == 3) {
                            saveToDownloads(url2, tmpFile, postType, type);
                            return;
                        }
                        if (type == 4) {
                            saveAsFile(url2, tmpFile, postType, type);
                            return;
                        }
                        shareFile(url2, tmpFile, postType, type);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }});
            progressDialog.addButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        download.cancel();
                    }
                });
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void showNoSpace() { showToast(getString(R.string.str_no_free_space)); }
    /**
     * Fetches history.php for the on-screen post and shows the returned text in AppHelper's HTML
     * dialog; a null body shows nothing.
     */
    void showHistory() {
         String url = AppHelper.baseUrl + "/history.php?id=" + postId;
        Ion.with(this).load(url).asString().setCallback(new FutureCallback<String>()  {
            @Override public void onCompleted(Exception e, String s) {
                if (s != null) {
                    Log.i("***HISTORY","HTML:"+s);
                    SpannableStringBuilder ssb; ssb = new SpannableStringBuilder ( s );
                    AppHelper.showHtmlDialog(PostActivity.this, ssb);
                }
            }});
    }




    /**
     * Subclasses scroll their list to the given index; removePost calls this right after removing
     * the post that sat there.
     */
    public abstract void scrollToPost(int postIndex);


      /**
       * Routes results by request code: 2222 video picker, 2202 save-as document, 2233 image
       * picker, anything else to the superclass. An exception from any branch is reported with the
       * "PICKER" tag and the request code.
       */
      @Override public void onActivityResult(int requestCode,  int resultCode, Intent data)
      {
        try {
            if(requestCode == 2222) { handleVideoPick(resultCode, data); }
            else if(requestCode == 2202) {
                if(AppHelper.debug) Log.i("***SAVE AS FILE", "RES:" + resultCode + "  DATA:" + data);
                try {
                    // A cancelled save-as dialog returns null data, so nothing is copied;
                    // pendingSaveFile is cleared after either outcome.
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
                            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                            InputStream originalFile = new FileInputStream(pendingSaveFile);
                            AppHelper.copyStream(originalFile, fileOutputStream);
                            fileOutputStream.close();
                            originalFile.close();
                        }
                    }
                } catch (Exception efv) { efv.printStackTrace(); showToast(getString(R.string.str_download_error)); AppHelper.reportError(PostActivity.this, efv, "SAVE_AS", postId); }
                   pendingSaveFile = null;
            }  else if(requestCode == 2233 )  handleImagePick(requestCode, resultCode, data);
             else      super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) { AppHelper.reportError(this, e, "PICKER", requestCode); e.printStackTrace(); }
    }


    /**
     * Creates the handler, consent manager, analytics and preferences that later methods read
     * (showPostMenu uses adManager, loadAndShare uses prefs), so subclasses must call
     * super.onCreate before any of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new Handler();
        adManager = ConsentManager.getInstance(getApplicationContext());
        analytics = FirebaseAnalytics.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }


    /**
     * Releases the adapter's player before teardown; a screen that never created the adapter skips
     * this.
     */
    @Override
    protected void onDestroy() {
        if (postAdapter != null) {
            postAdapter.releasePlayer();
        }
        super.onDestroy();
    }


     /**
      * Resumes the flow a storage request (2200) stopped when its first result is granted; only
      * res[0] is checked. A pending download wins over pending media, which wins over a pending
      * create, so one grant resumes one flow. Code 101 (notifications) returns with no toast.
      */
     @Override public void onRequestPermissionsResult(int requestCode, String[] perm, int[] res)
     {
        try {
        if(AppHelper.debug) Log.i("***onPermission", "CODE:" + requestCode + " LEN:" + res.length);
        if(requestCode == 101) return;
        if(requestCode == 2200 && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
   {
            if(pendingDownload) downloadPost(true);
            else if(pendingMedia) openCreateScreen(null);
            else if(pendingCreate) { pendingCreate = false; handleCreateAction(actionType, null); }
            return;
        }
       } catch(Exception e) { e.printStackTrace();  }
        // A denial, a request code other than 2200 or 101, and an exception all end here. Only the
        // download and create flags are cleared; pendingMedia keeps its value, so a later grant
        // still opens the create screen.
        pendingDownload = pendingCreate = false;
        showToast(getString(R.string.str_permission_error));
        super.onRequestPermissionsResult(requestCode, perm, res);
    }


    public void showToast(String text) { Toast.makeText(PostActivity.this, text, Toast.LENGTH_SHORT).show(); }

    /**
     * Fetches media from a URL for the create screen; a null link reads the first clipboard item's
     * text, and empty text shows the clipboard error. The extension's MIME type sets actionType: 2
     * for images, 3 for GIFs (image/gif matches "image" first, then is overwritten), 5 for video.
     * For example, ".../a.mp4" gives video/mp4 and 5. If actionType is still 7, no type was
     * recognised, so the link is reported and an error toast ends the call.
     */
    public void loadLink(String link)
    {
        try {
        if(!checkStoragePermission()) return;
        if(link!=null)
                    if(AppHelper.debug) Log.i("***LOAD LINK", "URL:" + link);

        String clip = "";
        if (link == null) {
            try {
                ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = clipboard.getPrimaryClip();
                clip += clipData.getItemAt(0).getText();
            } catch (Exception e) { e.printStackTrace(); }
        }
            if (link != null) clip = link;
            if(clip.length()==0)
            {
                showToast(getString(R.string.str_error_buffer));
                return;
            }

            String ext=MimeTypeMap.getFileExtensionFromUrl(clip);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());

            if(mimeType!=null)
            {
                if(mimeType.contains("image")) actionType = 2;
                if(mimeType.contains("gif")) actionType = 3;
                if(mimeType.contains("video")) actionType = 5;
            }
            if(actionType==7)
            {
               AppHelper.reportError(this, null, clip, 0);
               showToast(getString(R.string.str_load_link_error));
                return;
            }


                    final ProgressDialogHelper progressDialog = new ProgressDialogHelper(PostActivity.this);
                    progressDialog.setStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setTitleRes(R.string.str_download_file);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);

            // noCache makes Ion skip its response cache, so the link is always fetched again.
            final ResponseFuture download = Ion.with(this).load(clip).noCache().progressBar(progressDialog.progressBar).asInputStream();
                    download.setCallback(new FutureCallback<InputStream>()  {
                        @Override public void onCompleted(Exception e, InputStream inputStream) {
                            progressDialog.dismiss();
                            if(AppHelper.debug) Log.i("***LOAD LINK", "RES:" + inputStream);
                            if (inputStream != null)
                            {
                                // The copy gets a random number from 0 to 99999 as its name in the
                                // cache dir, with no extension, so the type travels only in
                                // actionType; an existing file of that name is overwritten.
                                String outFileName1 = getCacheDir().getAbsolutePath() + "/" + new Random().nextInt(100000);
                                FileOutputStream outputStream1 = null;
                                boolean saved = false;
                                try {
                                    outputStream1 = new FileOutputStream(outFileName1);
                                    try {
                                        OutputStream output = new BufferedOutputStream(outputStream1);
                                        byte[] data = new byte[8192];
                                        int count;
                                        while ((count = inputStream.read(data)) >= 0)
                                        {
                                            output.write(data, 0, count);
                                        }
                                        output.flush();
                                    } finally {
                                        // sync pushes the bytes to storage before CreateActivity
                                        // reads the file, and sits in finally so it also runs when
                                        // the copy loop throws.
                                        outputStream1.getFD().sync();
                                    }
                                    outputStream1.close();
                                    inputStream.close();
                                    saved = true;
                                } catch (Exception e3) {
                                    // handled below by closing the stream
                                }
                                // Only a finished copy goes on to the create screen; after a
                                // failed copy the partial file remains and the stream is closed
                                // below. A null input stream does nothing beyond closing the
                                // dialog.
                                if (saved) {
                                    if(AppHelper.debug) Log.i("***LOAD LINK", "File loaded and cached at:" + outFileName1);
                                    mediaUri = Uri.fromFile(new File(outFileName1));
                                    if(AppHelper.debug) Log.i("***LOADED URI", "URI:" + mediaUri + " PATH:" + outFileName1 + " MIME:" + mimeType);

                                    openCreateScreen(null);
                                    return;
                                }
                                try {
                                    outputStream1.close();
                                }
                                catch(IOException | NullPointerException e31) {
                                    if (AppHelper.debug) Log.e("***LOAD LINK", "Failed to close file streams: " + e.getMessage(), null);
                                    return;
                                }
                                if (AppHelper.debug) Log.e("***LOAD LINK", "Failed to retrieve path: " + e.getMessage(), null);
                            }
                        }
                    });
                    progressDialog.addButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            download.cancel();
                        }
                    });
                    progressDialog.show();

        } catch (Exception e) { e.printStackTrace(); }
    }

}
