/*
 * Shows a user's profile screen, with an avatar, a background, counters and a pager of per-user
 * lists, and runs the account, moderation and posting actions reached from it. onCreate wires the
 * views and tabs, reads the target user id and any shared media from the intent, then calls
 * loadProfile. The server reply from loadProfile decides whether this is the caller's own profile,
 * fills the shared fields and calls refreshUi, which pushes the user id into every tab and reloads
 * it. Popup menus and dialogs lead to small Ion requests whose callbacks update fields such as
 * blockedState or avatarTimestamp and refresh the UI. Changing an image is a chain of activity
 * results: pick (2244), crop (2255), scale, save to a JPEG and multipart upload, with imageTarget
 * holding which image is being replaced.
 */
package com.fenlavan.memes;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.future.ResponseFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in plain fields that are shared by the view listeners and the Ion request
 * callbacks, which read and write them directly when each request completes.
 */
public class ProfileActivity extends BaseLocalizedActivity {
    private FirebaseAnalytics mAnalytics;
    private TabLayout tabLayout;
    /**
     * Acts as a back button while the app bar is expanded and as an expand button once it is fully
     * collapsed; the offset listener set up in onCreate swaps its icon.
     */
    ImageButton expandButton;
    ImageButton changeAvatarButton;
    CircularImageView avatarImage;

    ImageView backgroundImage;
    TextView loginText;

    private CustomViewPager viewPager;
    ProfileTabsAdapter tabsAdapter;

    ImageButton settingsButton;
    Button blockedButton;
    Button reportButton;
    Button chatButton;
    AppBarLayout appBar;
    /**
     * Tracks whether the app bar counts as expanded; the offset listener and the expand button
     * both update it.
     */
    boolean isExpanded=true;
    /**
     * Only loadProfile sets this to true, when the reply has me == 1; it gates the background,
     * avatar and login-name menus and hides the chat button.
     */
    boolean isOwnProfile=false;
    Handler handler;
    SharedPreferences prefs;

    /**
     * 0 asks profile.php for the signed-in user, and loadProfile then replaces it with the real id
     * from the reply; login-as, logout and logout-as reset it to 0.
     */
    int userId;
    String userName;
    /**
     * Filled by showUserInfo from the profile reply and forwarded to FollowActivity by
     * openFollowList.
     */
    int followingCount;
    int followerCount;

    /**
     * Current media to post or upload: first the shared URI from the intent, later a file URI in
     * the app cache after copying, picking or downloading.
     */
    Uri imageUri;
    /**
     * True when the launching intent carried ADD_FG; loadProfile then starts a post once the own
     * profile loads without a ban, and openCreatePost clears it after its first copy.
     */
    boolean addFromIntent;
    /**
     * Media kind passed to CreateActivity as BOOM; openCreatePost sets 3 for a GIF MIME type, and
     * loadLink sets 2, 3 or 5 from the URL extension and treats 7 on its own path.
     */
    int imageType;

    ProgressBar loadingBar;


    // Image being replaced: 2 - avatar, 3 - background
    int imageTarget=0;
    /**
     * Version stamp for the avatar and background: read from ava_tm in the profile reply, and set
     * to the current time after an upload or delete so the image loaders and the fullscreen URL
     * receive a new value.
     */
    long avatarTimestamp;
    /**
     * Position of the post last offered for deletion, stored by confirmDeletePost.
     */
    int lastPostIndex = 0;
    AppCompatDialog dialog = null;
    /**
     * Set before opening follow lists or settings; onResume consumes it once to reload the whole
     * profile instead of only re-selecting the tab.
     */
    boolean pendingRefresh=false;
    /**
     * Ban object from an own-profile reply; while it is non-null, loadProfile does not start a
     * post from the intent.
     */
    JSONObject banInfo = null;
    /**
     * 1 means the viewed user is blocked; it picks the block or unblock wording in showBlockMenu
     * and showBlockConfirm, and blockUser overwrites it with the state the server returns.
     */
    int blockedState = 0;
    /**
     * Set from the profile reply and by blockUser when the block type is 2.
     */
    int ignoredState = 0;
    /**
     * Guard read by loadProfile, so a second call made while a request is running returns at once;
     * setLoading keeps it in step with the progress bar.
     */
    boolean loadingInProgress=false;

    /**
     * Replaces the default tab view with the custom_tab layout so tintTab can later recolor its
     * icon and text; index must name a tab that already exists, otherwise getTabAt returns null
     * and setCustomView throws.
     */
    private void addTab(int index, int iconResId, int textResId) {
        LinearLayout tab = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        ImageView iconView = tab.findViewById(R.id.tab_img);
        iconView.setImageResource(iconResId);

        TextView textView = tab.findViewById(R.id.tab_txt);
        textView.setText(textResId);

        tabLayout.getTabAt(index).setCustomView(tab);
    }

    private void setupTabs(ViewPager viewPager) {
        // The order of the addFragment calls fixes the tab indices used across the class: 0 liked,
        // 1 comments, 2 uploaded, 3 events, 4 blocked, and, when AppHelper.debug is set, 5
        // moderation, 6 bad users, 7 buffer.
        tabsAdapter = new ProfileTabsAdapter(getSupportFragmentManager());

        // Both image lists are ImagesFragment instances; the type field separates the list under
        // the liked tab (1) from the one under the uploaded tab (2).
        ImagesFragment likesFragment = new ImagesFragment();
        likesFragment.type = 1;
        ImagesFragment uploadedFragment = new ImagesFragment();
        uploadedFragment.type = 2;

        tabsAdapter.addFragment(likesFragment);
        tabsAdapter.addFragment(new UserCommentsFragment());
        tabsAdapter.addFragment(uploadedFragment);
        tabsAdapter.addFragment(new EventsFragment());
        tabsAdapter.addFragment(new BlockedUsersFragment());

        if (AppHelper.debug) tabsAdapter.addFragment(new ModerationFragment());
        if (AppHelper.debug) tabsAdapter.addFragment(new BadUsersFragment());
        if (AppHelper.debug) tabsAdapter.addFragment(new BufferFragment());

        // The TabLayout was linked to this ViewPager in onCreate, so setting the adapter here is
        // what creates the tabs; every addTab call has to come after this line.
        viewPager.setAdapter(tabsAdapter);

        addTab(0, R.drawable.tab_liked, R.string.str_profile_liked);
        addTab(1, R.drawable.tab_comments, R.string.str_profile_comments);
        addTab(2, R.drawable.tab_uploaded, R.string.str_profile_memes);
        addTab(3, R.drawable.tab_events, R.string.str_profile_events);
        addTab(4, R.drawable.tab_icon_blocked, R.string.str_profile_blocked);

        // The debug-only tabs 5 to 7 are added under the same flag as their fragments, which keeps
        // tab indices and fragment indices aligned.
        if (AppHelper.debug) addTab(5, R.drawable.btn_lock, R.string.str_title_moderation);
        if (AppHelper.debug) addTab(6, R.drawable.btn_lock, R.string.str_title_bad_users);
        if (AppHelper.debug) addTab(7, R.drawable.btn_buffer, R.string.str_title_buffer);


        // The listener below fires only on later changes, so the tab that starts selected (0) is
        // tinted by hand here.
        int selectedColor = getResources().getColor(R.color.colorGreenSelected);
        tintTab(tabLayout.getTabAt(0).getCustomView(), selectedColor);

        // Selecting a tab tints it green and reloads its fragment with the flag set. Unselecting
        // tints it grey and calls updateFragment with false, which still reloads the blocked,
        // bad-users and buffer fragments.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int selectedColor = getResources().getColor(R.color.colorGreenSelected);
                tintTab(tab.getCustomView(), selectedColor);
                onTabChanged(tab, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int selectedColor = getResources().getColor(R.color.colorGrey);
                tintTab(tab.getCustomView(), selectedColor);
                onTabChanged(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting only re-tints the tab; no reload happens.
                tintTab(tab.getCustomView(), getResources().getColor(R.color.colorGreenSelected));
            }
        });

    }

    /**
     * Starts the system picker for local images only. If a permission is missing, the permission
     * request starts instead and the pick is not retried after a grant, so the user has to choose
     * the menu entry again.
     */
    private void pickImage(int requestCode) {
        if (!checkStoragePermission())
            return;

        Intent pickImage = new Intent(Intent.ACTION_PICK);
        pickImage.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        pickImage.setType("image/*");
        startActivityForResult(pickImage, requestCode);

        if (AppHelper.debug) Log.i("***IMAGE PICKER", "START");
    }

    /**
     * target goes into imageTarget before anything else because the pick, crop and upload steps
     * finish in later activity results and read it from there; uploadFile maps 3 to up_bg.php and
     * any other value to up_ava.php.
     */
    void showImageMenu(View v, final int target) {
        imageTarget = target;
        PopupMenu popupMenu = new PopupMenu(this, v, 0);
        popupMenu.inflate(R.menu.profile_img_menu);
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Request code 2244 makes handleImagePickResult pass the picked file on to the
                // crop screen rather than to post creation.
                if (item.getItemId() == R.id.mn_profile_set) {
                    pickImage(2244);
                    return true;
                }
                if (item.getItemId() == R.id.mn_profile_del) {
                    deleteProfileImage(imageTarget);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Second step of a timed ban: days comes from showBanTimeMenu, and the chosen reason (1 or 2)
     * is sent with ban type 4. Any other item closes the menu without a request.
     */
    void showBanReasonMenu(View v, final int days) {
        PopupMenu pop = new PopupMenu(this, v, Gravity.END);
        pop.inflate(R.menu.ban_reason_menu);
        pop.show();

        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.mn_reason_1) {
                    banUser(4, days, 1);
                }

                if (item.getItemId() == R.id.mn_reason_2) {
                    banUser(4, days, 2);
                }
                return true;
            }
        });
    }

    /**
     * Maps the chosen item to a day count and always opens the reason menu next at the same
     * anchor; an item outside the four choices leaves days at 0.
     */
    void showBanTimeMenu(View v) {
        PopupMenu pop = new PopupMenu(this, v, Gravity.END);
        pop.inflate(R.menu.ban_time_menu);
        pop.show();

        final View anchor = v;

        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int days = 0;

                if (item.getItemId() == R.id.mn_time_1) {
                    days = 1;
                }

                if (item.getItemId() == R.id.mn_time_3) {
                    days = 3;
                }

                if (item.getItemId() == R.id.mn_time_5) {
                    days = 5;
                }

                if (item.getItemId() == R.id.mn_time_14) {
                    days = 14;
                }

                showBanReasonMenu(anchor, days);
                return true;
            }
        });
    }

    /**
     * The block item's title comes from blockedState at the moment the menu opens: 1 shows unblock
     * and any other value shows block.
     */
    void showBlockMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v, Gravity.END);
        popupMenu.inflate(R.menu.block_user_menu);

        MenuItem blockItem = popupMenu.getMenu().findItem(R.id.mn_block);
        popupMenu.getMenu().findItem(R.id.mn_report);

        boolean isBlockedMode = blockedState == 1;
        blockItem.setTitle(isBlockedMode ? R.string.str_menu_unblock : R.string.str_menu_block);

        popupMenu.show();
        final View anchor = v;

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Block type 1 is passed, and showBlockConfirm works out from blockedState whether
                // that means block or unblock.
                if (item.getItemId() == R.id.mn_block) {
                    showBlockConfirm(1);
                    return true;
                }

                if (item.getItemId() == R.id.mn_report) {
                    // Reports the profile owner (userId) through the same reason list that is used
                    // for posts.
                    showPostReportDialog(anchor, userId);
                    return true;
                }
                return true;
            }
        });
    }

    /**
     * Only the positive button sends the removal request; the negative one just closes the dialog.
     */
    void confirmDeleteFavorite(final int imageId) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(getString(R.string.dlg_delete_favorite));

        builder.setPositiveButton(getString(R.string.str_btn_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                removeFavorite(imageId);
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * On confirm, the post state is set to 2 through setImageState, which then reloads the
     * uploaded tab (index 2).
     */
    void confirmDeletePost(final int postId, int position) {
        lastPostIndex = position;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(getString(R.string.dlg_delete_post_ask));

        builder.setPositiveButton(getString(R.string.str_btn_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setImageState(postId, 2);
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    void showLoginAsMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v, Gravity.END);
        popupMenu.inflate(R.menu.menu_login_as);
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.mn_login_as) {
                    // Login-as is offered only while the shown profile has one of these three ids;
                    // for any other profile the item does nothing.
                    if (userId == 151 || userId == 883 || userId == 8613) {

                        if (AppHelper.debug) Log.i("***NICE", "NICE");

                        UserPickerDialog.show(ProfileActivity.this, getString(R.string.str_add_user_hint), new UserPickerDialog.OnUserPickedListener() {
                            @Override
                            public void onUserSelected(int selectedUserId) {
                                if (AppHelper.debug)
                                    Log.i("***LOGIN", "AS:" + selectedUserId);

                                loginAs(selectedUserId);
                            }
                        });
                    }
                    return true;
                }

                // Clears the stored token, resets userId to 0 and reloads; with userId 0, a reply
                // without me == 1 sends the user to the login screen and closes this one.
                if (item.getItemId() == R.id.mn_logout_as) {
                    AppHelper.saveToken(ProfileActivity.this, "");
                    userId = 0;
                    isOwnProfile = false;
                    loadProfile();
                    return true;
                }

                return true;
            }
        });
    }

    /**
     * The dialog is created before the button listener is set so the listener can hand it to
     * logout, which dismisses it only after the server call completes without a network error.
     */
    void showLogoutDialog() {

        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dlg_logout, null);
        ImageView logo = dialogLayout.findViewById(R.id.logo);
        if (AppHelper.isSmallScreen(this))
            logo.setVisibility(View.GONE);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setView(dialogLayout);

        final AlertDialog logoutDialog = builder.create();

        CardView btnLogout = dialogLayout.findViewById(R.id.logout_button);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout(logoutDialog);
            }
        });

        logoutDialog.show();
    }

    /**
     * Developer menu opened from the report button when AppHelper.debug is set; each item opens
     * another screen or dialog or changes a local preference.
     */
    void showReportMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v, Gravity.END);
        popupMenu.inflate(R.menu.profile_report_menu);
        popupMenu.show();

        final View anchor = v;

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.mn_feedback) {
                    openReports();
                    return true;
                }

                if (item.getItemId() == R.id.mn_report_comment) {
                    ReportListDialog dlg = new ReportListDialog(ProfileActivity.this, R.string.str_dev_title_report_comments);
                    return true;
                }

                if (item.getItemId() == R.id.mn_report_content) {
                    ReportContentDialog dlg = new ReportContentDialog(ProfileActivity.this, R.string.str_dev_title_report_posts);
                    return true;
                }

                if (item.getItemId() == R.id.mn_clear_cache) {
                    AppHelper.clearCache(ProfileActivity.this);
                    AppHelper.saveBoolean(prefs, AppHelper.PREF_CACHE_FLAG_MAIN, true);
                    AppHelper.saveBoolean(prefs, AppHelper.PREF_CACHE_FLAG_LISTS, true);
                    return true;
                }

                if (item.getItemId() == R.id.mn_test) {
                    showLoginAsMenu(anchor);
                    return true;
                }

                if (item.getItemId() == R.id.mn_errors) {
                    openErrorPosts();
                    return true;
                }

                // The tags item flips the tagsBackgroundTransparentKey preference through
                // toggleDevMode.
                if (item.getItemId() == R.id.mn_tags) {
                    toggleDevMode();
                    return true;
                }

                if (item.getItemId() == R.id.mn_find_post) {
                    showFindPostDialog();
                    return true;
                }
                if (item.getItemId() == R.id.mn_report_users) {
                    ReportUserDialog dlg = new ReportUserDialog(ProfileActivity.this, "Жалобы на Пользователей");
                    return true;
                }

                return true;
            }

        });
    }

    /**
     * Builds the reason list with the app's own PopupMenu class, not the androidx one used
     * elsewhere: reason 8 first, then 1 to 6, then an item built with no arguments and a cancel
     * item with id -1.
     */
    void showPostReportDialog(View v, final int reportedUserId) {

        final com.fenlavan.memes.PopupMenu popupMenu = new com.fenlavan.memes.PopupMenu(this)
                .addItem(new com.fenlavan.memes.PopupMenu.MenuItem2(8, R.string.str_post_report8, 0))
                .addItem(new com.fenlavan.memes.PopupMenu.MenuItem2(1, R.string.str_post_report1, 0))
                .addItem(new com.fenlavan.memes.PopupMenu.MenuItem2(2, R.string.str_post_report2, 0))
                .addItem(new com.fenlavan.memes.PopupMenu.MenuItem2(3, R.string.str_post_report3, 0))
                .addItem(new com.fenlavan.memes.PopupMenu.MenuItem2(4, R.string.str_post_report4, 0))
                .addItem(new com.fenlavan.memes.PopupMenu.MenuItem2(5, R.string.str_post_report5, 0))
                .addItem(new com.fenlavan.memes.PopupMenu.MenuItem2(6, R.string.str_post_report6, 0))
                .addItem(new com.fenlavan.memes.PopupMenu.MenuItem2())
                .addItem(new com.fenlavan.memes.PopupMenu.MenuItem2(-1, R.string.str_menu_cancel, 0));

        popupMenu.setOnItemSelectedListener(new com.fenlavan.memes.PopupMenu.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int id) {

                if (AppHelper.debug) Log.i("***MENU REPORT", "TYPE:" + id);

                // Only positive ids send a report, so cancel (-1) is skipped; reports go out with
                // act 1, which shows the report-done snackbar.
                if (id > 0) sendReport(1, id, reportedUserId);
            }
        });

        popupMenu.show(v);
    }

    /**
     * Moderator menu for the viewed user. Most items resolve to a ban mode that is sent to banUser
     * with no days and no reason: block 1, ban 2, confirm 5 and free 0.
     */
    void showUserMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v, Gravity.END);
        popupMenu.inflate(R.menu.user_menu);
        popupMenu.show();

        final View anchor = v;

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.mn_cancel) {
                    return true;
                }

                if (item.getItemId() == R.id.mn_user_info) {
                    AppHelper.showUserHistory(ProfileActivity.this, userId);
                    return true;
                }

                if (item.getItemId() == R.id.mn_user_ignore) {
                    showBlockMenu(anchor);
                    return true;
                }

                // Any item that is not matched above or below also falls through to banUser with
                // mode 0, the same as mn_user_free.
                int bmode = 0;

                if (item.getItemId() == R.id.mn_user_block) {
                    bmode = 1;
                }

                if (item.getItemId() == R.id.mn_user_ban) {
                    bmode = 2;
                }

                // Timeouts leave this path and continue in showBanTimeMenu, which ends in banUser
                // with mode 4 and a day count.
                if (item.getItemId() == R.id.mn_user_timeout) {
                    showBanTimeMenu(anchor);
                    return true;
                }

                if (item.getItemId() == R.id.mn_user_free) {
                    bmode = 0;
                }

                if (item.getItemId() == R.id.mn_user_confirm) {
                    bmode = 5;
                }

                banUser(bmode, 0, 0);

                return true;
            }
        });
    }

    /**
     * commit writes the flipped flag synchronously, so it is stored before this method returns.
     */
    void toggleDevMode() {
        boolean checkOn = prefs.getBoolean(AppHelper.tagsBackgroundTransparentKey, false);

        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(AppHelper.tagsBackgroundTransparentKey, !checkOn);
        ed.commit();
    }

    /**
     * Returns true when media can be read now. On TIRAMISU and later, both the image and video
     * read permissions are needed; on M to below TIRAMISU, both external-storage read and write;
     * below M it returns true because permissions are granted at install. Each false return has
     * first started a permission request with code 2200.
     */
    boolean checkStoragePermission() {
        int sdk = android.os.Build.VERSION.SDK_INT;

        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            boolean canAccessImages = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            boolean canAccessVideos = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;

            if (canAccessImages && canAccessVideos) {
                return true;
            } else {

                requestPermissions(AppHelper.mediaPermissions, 2200);
                return false;
            }
        }

        if (sdk >= Build.VERSION_CODES.M) {
            boolean canRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean canWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            boolean hasPerm = canRead && canWrite;
            if (hasPerm) {
                return true;
            }

            boolean askPerm = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                    || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (askPerm) {
                if (AppHelper.debug) Log.v("***PERMISSION", "SHOULD SHOW");
            } else {
                if (AppHelper.debug) Log.v("***PERMISSION", "no permission");
                requestPermissions(AppHelper.storagePermissions, 2200);
                return false;
            }
        }

        return true;
    }

    /**
     * imageType here is the imageTarget value (2 or 3), sent as the type parameter. The callback
     * ignores both the error and the body: it always bumps avatarTimestamp and refreshes.
     */
    void deleteProfileImage(final int imageType) {
        String url = AppHelper.baseUrl + "/user_data/del.php?type=" + imageType;

        if (AppHelper.debug) Log.i("***DEL PROFILE IMAGE", "URL:" + url);

        // FutureCallback is used as a raw type, so onCompleted receives an Object; each callback
        // in this class casts it to the type its request produces (String after asString) and
        // forwards it to a typed onComplete.
        Ion.with(this).load(url).asString().setCallback(new FutureCallback() {
            public void onComplete(Exception e, String result) {

                if (AppHelper.debug) Log.i("***DEL PROFILE IMAGE", "RES:" + result);

                avatarTimestamp = System.currentTimeMillis();
                refreshUi(true);
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                onComplete(e, (String) result);
            }
        });
    }

    /**
     * Posts the chosen id as uid to login_as.php. A reply with status OK and state 1 carries a new
     * token, which is saved before userId is reset to 0, so the reload runs as an own-profile
     * request with that token.
     */
    void loginAs(int id) {
        String url = AppHelper.baseUrl + "/login_as.php";

        Ion.with(this).load(url).setBodyParameter("uid", id + "").asString().setCallback(new FutureCallback() {
            public void onComplete(Exception e, String result) {
                if (e != null) {
                    e.printStackTrace();
                    AppHelper.showConnectionError(ProfileActivity.this);
                    return;
                }

                if (AppHelper.debug) Log.i("doLogin", "RESULT:" + result);

                try {
                    JSONObject json = new JSONObject(result);

                    if (json.getString("status").equalsIgnoreCase("OK")) {
                        if (json.getInt("state") == 1) {
                            String token = json.getString("token");
                            AppHelper.saveToken(ProfileActivity.this, token);
                            userId = 0;
                            isOwnProfile=false;
                            loadProfile();

                        } else {
                            // For any state other than 1, the first entry of the error array is
                            // shown; a status other than OK, or a JSON error, falls through to the
                            // unknown-error message below.
                            JSONArray info = json.getJSONArray("error");
                            String loginResult = (String) info.get(0);
                            AppHelper.showLoginError(ProfileActivity.this, loginResult);
                        }

                        return;
                    }

                } catch (Exception error) {
                    error.printStackTrace();
                }

                AppHelper.showUnknownError(ProfileActivity.this);
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                onComplete(e, (String) result);
            }
        });
    }

    /**
     * On a network error the dialog stays open and only a connection error is shown. On any
     * completed response, whatever its body, the app signs out, clears the token, closes the
     * dialog and finishes this activity.
     */
    void logout(final AlertDialog logoutDlg) {
        String url = AppHelper.baseUrl + "/logout.php";


        Ion.with(this).load(url).asString().setCallback(new FutureCallback() {
            public void onComplete(Exception e, String result) {
                if (e != null) {
                    e.printStackTrace();
                    AppHelper.showConnectionError(ProfileActivity.this);
                    return;
                }
                AppHelper.signOut(ProfileActivity.this);

                AppHelper.saveToken(ProfileActivity.this, "");

                if (AppHelper.debug) Log.i("***doLogout", "RESULT:" + result);


                isOwnProfile=false;
                userId = 0;

                if (logoutDlg != null)
                    logoutDlg.dismiss();

                finish();
                return;
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                onComplete(e, (String) result);
            }
        });
    }

    /**
     * loadProfile passes 1 for a reply it could not parse, which shows the unknown-error message;
     * any other value shows the connection error. The screen closes either way.
     */
    void handleLoadError(int errType) {
        if (errType != 1) {
            AppHelper.showConnectionError(this);
        } else {
            AppHelper.showUnknownError(this);
        }

        finish();
    }

    /**
     * Sends act=6 to dolike.php for the image. A network error ends silently; otherwise the
     * snackbar shows and all tabs reload, whatever the body says.
     */
    void removeFavorite(int imageId) {
        String url = AppHelper.baseUrl + "/dolike.php?id=" + imageId + "&act=6";

        if (AppHelper.debug) Log.i("***FAVORITE PROC", "URL:" + url);

        Ion.with(this).load(url).asString().setCallback(new FutureCallback() {
            public void onComplete(Exception e, String result) {
                if (e != null) {
                    e.printStackTrace();
                    return;
                }

                showSnackbar(getString(R.string.str_removed_favorite));
                refreshUi(false);
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                onComplete(e, (String) result);
            }
        });
    }

    /**
     * Requests profile.php for userId and sets up the screen from the reply. A network error or an
     * unparsable reply closes the screen through handleLoadError; private == 1 shows a notice and
     * stops; status OK with state 1 fills the header and calls refreshUi; anything else opens
     * login and finishes.
     */
    void loadProfile() {
        if (loadingInProgress)
            return;

        setLoading(true);

        String url = AppHelper.baseUrl + "/profile.php?uid=" + userId;

        if (AppHelper.debug) Log.i("***PROFILE", "URL:" + url);


        Ion.with(this).load(url).asString().setCallback(new FutureCallback() {
            public void onComplete(Exception e, String result) {
                if (e != null) {
                    e.printStackTrace();
                    handleLoadError(0);
                    return;
                }

                try {

                    // The guard is cleared before parsing, so the private-profile and parse-error
                    // branches below also leave loadProfile free for the next call.
                    setLoading(false);

                    JSONObject json = new JSONObject(result);

                    // A private profile shows the notice and returns before any field or tab is
                    // set, so the header keeps what it showed before.
                    if (json.has("private")) {
                        if (json.getInt("private")==1) {
                            AppHelper.showHtmlDialog(ProfileActivity.this, Html.fromHtml(getString(R.string.str_text_private)));
                            return;
                        }
                    }

                    if (json.getString("status").equalsIgnoreCase("OK") && json.getInt("state") == 1) {
                        JSONObject user = json.getJSONObject("user");
                        userName = user.getString("name");

                        if (user.has("ava_tm"))
                            avatarTimestamp = user.getLong("ava_tm");

                        // Reset first so an earlier own-profile state does not survive a reload
                        // that now returns another user.
                        isOwnProfile=false;

                        // me == 1 marks the caller's own profile: the fresh token from the reply
                        // is saved, and userId is taken from the reply, replacing the 0 that may
                        // have been used for the request.
                        if (json.getInt("me") == 1) {
                            String token = json.getString("token");
                            AppHelper.saveToken(ProfileActivity.this, token);

                            userId = user.getInt("user_id");
                            isOwnProfile=true;

                            settingsButton.setVisibility(View.VISIBLE);
                            reportButton.setVisibility(View.VISIBLE);
                            changeAvatarButton.setVisibility(View.VISIBLE);

                            if (json.has("ban")) {
                                banInfo = json.getJSONObject("ban");
                                AppHelper.showBanMessage(ProfileActivity.this, banInfo);
                            }

                            // A post from the intent starts only on the own profile and only
                            // without a ban; in every other case addFromIntent stays set.
                            if (addFromIntent && banInfo == null) {
                                // type 7 is a web link that still has to be downloaded
                                if (imageType == 7)
                                    loadLink(imageUri.toString());
                                else
                                    openCreatePost();
                            }

                        } else {

                            // With userId 0 the request was for the signed-in user, so a reply
                            // without me == 1 sends the user to login and closes this screen.
                            if (userId == 0) {
                                AppHelper.openLogin(ProfileActivity.this);
                                finish();
                                return;
                            }

                            // blocked and ignored are optional keys; when one is absent, the
                            // previous state is kept.
                            if (json.has("blocked")) {
                                blockedState = json.getInt("blocked");
                            }

                            if (json.has("ignored")) {
                                ignoredState = json.getInt("ignored");
                            }

                            // Only other users' profiles get this button; the own profile gets
                            // settings, report and change-avatar instead.
                            blockedButton.setVisibility(View.VISIBLE);
                        }

                        // showUserInfo throws JSONException when a counter is missing, which lands
                        // in the catch below and closes the screen.
                        if (json.has("info")) {
                            showUserInfo(json.getJSONObject("info"));
                        }

                        refreshUi(true);

                    } else {
                        AppHelper.openLogin(ProfileActivity.this);
                        finish();
                    }

                } catch (Exception error) {
                    error.printStackTrace();
                    handleLoadError(1);
                }
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                onComplete(e, (String) result);
            }
        });
    }

    /**
     * setUserId must run before updateAllFragments, because every fragment reloads with the
     * user id it holds at that moment. The reloadLists argument does not change what is reloaded.
     */
    void refreshUi(boolean reloadLists) {
        tabsAdapter.setUserId(userId);
        tabsAdapter.updateAllFragments();

        loginText.setText(userName);

        // The same avatarTimestamp goes to both loaders, so a bump after an upload or delete
        // reaches the avatar and the background alike.
        AppHelper.loadAvatar(avatarImage, userId, true, avatarTimestamp);
        AppHelper.loadBackground(backgroundImage, userId, avatarTimestamp);

        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // INVISIBLE keeps the chat button's space in the layout on the own profile, whereas GONE
        // would remove it.
        if (isOwnProfile) {
            chatButton.setVisibility(View.INVISIBLE);
        } else {
            chatButton.setVisibility(View.VISIBLE);
            chatButton.setText(R.string.chat_str_btn_write);
        }

        SharedPreferences.Editor ed = prefs.edit();

        boolean showReports = prefs.getBoolean(AppHelper.eventsReportKey, false);

        // eventsReportKey is a one-shot flag: it is cleared and the reports screen opens. Only
        // when it is not set is the new-events counter reset, and the events tab (index 3) is
        // selected if the counter was above 0. Both edits are written by the single commit below.
        if (showReports) {
            ed.putBoolean(AppHelper.eventsReportKey, false);
            openReports();
        } else {
            int newEvents = prefs.getInt(AppHelper.eventsCountKey, 0);
            ed.putInt(AppHelper.eventsCountKey, 0);

            if (newEvents > 0) {
                try {
                    // The try catches the exception that getTabAt(3) would cause by returning null
                    // if that tab does not exist.
                    tabLayout.getTabAt(3).select();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }


        ed.commit();

        // Notifications are cleared on every refresh, not only when new events were counted.
        AppHelper.cancelNotifications(this);
    }

    /**
     * Sends a Firebase select_content event with name as the item id and type as the content type;
     * the help button uses it.
     */
    void logSelectContent(String type, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        mAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }


    /**
     * Hands the current media to CreateActivity. It stops early when a permission is missing;
     * onRequestPermissionsResult calls it again after a grant, as long as addFromIntent is still
     * set. Any exception along the way is sent to AppHelper.reportError instead of crashing the
     * screen.
     */
    void openCreatePost() {
        try {
            boolean hasPerm = checkStoragePermission();
            if (!hasPerm)
                return;

            // Media from the intent is copied into the app cache once, then addFromIntent is
            // cleared, so later calls pass imageUri through unchanged.
            if (addFromIntent) {
                addFromIntent = false;
                Uri uri = imageUri;
                String path = AppHelper.copyUriToCache(this, uri);
                // The MIME type is read from the original URI, before imageUri is replaced by the
                // cached file URI below.
                String mime = AppHelper.getMimeType(this, imageUri);

                if (AppHelper.debug)
                    Log.i("***INCOMING URI", "URI:" + uri + " PATH:" + path + " MIME:" + mime);

                // For example, a shared image/gif sets imageType to 3; other types keep the value
                // from the intent.
                if (mime != null && mime.contains("gif")) {
                    imageType = 3;
                }

                imageUri = Uri.fromFile(new File(path));
            }

            Intent intent = new Intent(this, CreateActivity.class);
            intent.putExtra("BOOM", imageType);
            intent.putExtra("IMG", imageUri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.reportError(this, e, "OPENCREATE", userId);
        }
    }

    /**
     * Opens the shared ImagesActivity on list.php at position 0 with ads turned off.
     */
    void openErrorPosts() {
        Intent intent = new Intent(this, ImagesActivity.class);
        intent.putExtra("TITLE", "LAST ERRORS POSTS");
        intent.putExtra("URL", "list.php");
        intent.putExtra("POS", 0);
        intent.putExtra("ADS", false);
        startActivity(intent);
    }

    /**
     * The dialog is dismissed before parsing, so input that is not an integer is only logged by
     * the catch and nothing opens. For example, 123 opens ImagesActivity titled #123 on
     * find.php?post_id=123.
     */
    void showFindPostDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dlg_find_post, null);
        final TextView postIdText = dialogView.findViewById(R.id.txtPostID);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setView(dialogView);
        final AlertDialog findDialog = builder.create();

        View btnFind = dialogView.findViewById(R.id.btn_find);
        btnFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    findDialog.dismiss();

                    int eid = Integer.parseInt(postIdText.getText().toString());

                    Log.i("***FIND POST", "POST ID:" + eid);

                    Intent intent = new Intent(ProfileActivity.this, ImagesActivity.class);
                    intent.putExtra("TITLE", "#" + eid);
                    intent.putExtra("URL", "find.php?post_id=" + eid);
                    intent.putExtra("POS", 0);
                    intent.putExtra("ADS", false);
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        findDialog.show();
    }

    /**
     * state 1 opens the followers list and 2 the followings list, as chosen in setInfoText.
     * pendingRefresh makes onResume reload the profile afterwards, so counts changed there show
     * up.
     */
    public void openFollowList(int state) {
        pendingRefresh = true;

        Intent intent = new Intent(this, FollowActivity.class);
        intent.putExtra("UID", userId);
        intent.putExtra("FOLLOWINGS", followingCount);
        intent.putExtra("FOLLOWERS", followerCount);
        intent.putExtra("NAME", userName);
        intent.putExtra("STATE", state);
        intent.putExtra("ME", isOwnProfile);
        startActivity(intent);
    }

    void openReports() {
        startActivity(new Intent(this, ReportsActivity.class));
    }

    /**
     * Copies the picked image into the cache and replaces imageUri with that file. Request 2233
     * continues to post creation, and 2244 to the crop screen, whose result comes back as 2255.
     * Any result other than RESULT_OK, a cancel included, is sent to AppHelper.reportError with
     * the result code.
     */
    void handleImagePickResult(int requestCode, int resultCode, Intent data) {
        if (AppHelper.debug) Log.i("***IMAGE PICKER", "PROCESSS:" + requestCode + "  DATA:" + data);

        if (resultCode == Activity.RESULT_OK) {
            // data is read only after RESULT_OK; a null data throws here and is caught in
            // onActivityResult, which reports it as a PICKER error.
            Uri uri = data.getData();
            String path = AppHelper.copyUriToCache(this, uri);

            if (AppHelper.debug) Log.i("***IMAGE PICKER", "FILE:" + path);

            imageUri = Uri.fromFile(new File(path));

            if (AppHelper.debug) Log.i("***RESULT IMAGE", "IMG_STATE:" + imageTarget + "  PATH:" + imageUri);

            if (requestCode == 2233) {
                openCreatePost();
            }

            if (requestCode == 2244) {
                Intent intent = new Intent(this, CropImageActivity.class);
                intent.putExtra("URI", imageUri);
                startActivityForResult(intent, 2255);
            }

            return;
        }

        AppHelper.reportError(this, null, "ERR_PICK_IMAGE", resultCode);
    }

    /**
     * Uses the same copy-to-cache step as images but always continues to post creation; imageType
     * is not changed, so it keeps its current value.
     */
    void handleVideoPickResult(int resultCode, Intent data) {
        if (AppHelper.debug) Log.i("***VIDEO PICKER", "PROCESSS:" + resultCode + "  DATA:" + data);

        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            String path = AppHelper.copyUriToCache(this, uri);

            if (AppHelper.debug) Log.i("***VIDEO PICKER", "FILE:" + path);

            imageUri = Uri.fromFile(new File(path));

            if (AppHelper.debug) Log.i("***RESULT VIDEO", "PATH:" + imageUri);

            openCreatePost();
            return;
        }

        AppHelper.reportError(this, null, "ERR_PICK_VIDEO", resultCode);
    }

    /**
     * Passes the change to the adapter, which decides by fragment type whether an unselected tab
     * still reloads.
     */
    void onTabChanged(TabLayout.Tab tab, boolean selected) {
        if (AppHelper.debug) Log.i("***TAB", "POS:" + tab.getPosition());
        tabsAdapter.updateFragment(tab.getPosition(), selected);
    }

    /**
     * act chooses the snackbar after a completed request: 1 shows str_report_done and 0 shows
     * str_report_again_done; other values finish silently. A network error shows a generic
     * server-error snackbar.
     */
    void sendReport(final int act, int rtype, int reportedUserId) {
        String url = AppHelper.baseUrl + "/doreport.php?id=0&act=" + act + "&type=" + rtype + "&uid=" + reportedUserId;

        if (AppHelper.debug) Log.i("***REPORT PROC", "URL:" + url);

        Ion.with(this).load(url).asString().setCallback(new FutureCallback() {
            public void onComplete(Exception e, String result) {

                if (e != null) {
                    showSnackbar(getString(R.string.str_error_server));
                    e.printStackTrace();
                    return;
                }

                if (AppHelper.debug) Log.i("***doReport", "RESULT:" + result);

                if (act == 1) {
                    showSnackbar(getString(R.string.str_report_done));
                }

                if (act == 0) {
                    showSnackbar(getString(R.string.str_report_again_done));
                }
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                onComplete(e, (String) result);
            }
        });
    }

    /**
     * Writes the bitmap as a full-quality JPEG, named by the current time in milliseconds, in the
     * app's files directory, and returns its file URI, or null on any failure. The bitmap is
     * recycled here, so the caller must not draw or reuse it afterwards; deleteOnExit only marks
     * the file for removal when the VM exits.
     */
    Uri saveBitmapToFile(Bitmap bitmap) {
        try {
            File file = new File(getFilesDir(), System.currentTimeMillis() + ".jpg");

            // Two calls in the same millisecond would choose the same name; the older file is
            // deleted first so the new one replaces it.
            if (file.exists()) {
                file.delete();
                if (AppHelper.debug) Log.i("***SAVE BMP", "DELETE");
            }

            FileOutputStream fOut = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

            fOut.close();

            file.deleteOnExit();
            bitmap.recycle();

            return Uri.fromFile(file);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the ban type, free days and reason for the viewed user; the callback only toasts the
     * raw reply and does not look at the error.
     */
    void banUser(final int banType, int freeDays, int reason) {
        String url = AppHelper.baseUrl + "/ban_user.php?uid=" + userId + "&ban=" + banType + "&free=" + freeDays + "&reason=" + reason;

        if (AppHelper.debug) Log.i("***BAN PROC", "URL:" + url);

        Ion.with(this).load(url).asString().setCallback(new FutureCallback() {
            public void onComplete(Exception e, String result) {

                Toast.makeText(ProfileActivity.this, result, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                onComplete(e, (String) result);
            }
        });
    }

    // blockType: 1 - blocked, 2 - ignored
    void blockUser(final int action, final int blockType) {
        // action 1 blocks and 0 unblocks, as chosen in showBlockConfirm; the viewed userId is sent
        // as blocked_id.
        String url = AppHelper.baseUrl + "/doblock.php?blocked_id=" + userId + "&act=" + action + "&bt=" + blockType;

        if (AppHelper.debug) Log.i("***BLOCK PROC", "URL:" + url);

        Ion.with(this).load(url).asString().setCallback(new FutureCallback() {
            public void onComplete(Exception e, String result) {
                if (e != null) {
                    e.printStackTrace();
                    return;
                }

                try {
                    if (AppHelper.debug) Log.i("***BLOCK PROC", "RESL:" + result);

                    JSONObject res = new JSONObject(result);
                    // Only an OK status changes local state: the returned state replaces
                    // blockedState or ignoredState according to blockType, so the next menu shows
                    // the matching title. Any failure leaves both unchanged and shows no message.
                    if (res.getString("status").equalsIgnoreCase("OK")) {
                        int state = res.getInt("state");

                        if (blockType == 1) {
                            blockedState = state;
                        }

                        if (blockType == 2) {
                            ignoredState = state;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            @Override
            public void onCompleted(Exception e, Object result) {
                onComplete(e, (String) result);
            }
        });
    }

    /**
     * Sets a post state through dev.php, then reloads the uploaded tab (fragment index 2) whatever
     * the reply; any exception from that reload is only printed.
     */
    void setImageState(final int postId, final int state) {
        String url = AppHelper.baseUrl + "/dev.php?img=" + postId + "&act=" + state;

        Ion.with(ProfileActivity.this).load(url).asString().setCallback(new FutureCallback() {
            public void onComplete(Exception e, String result) {

                if (AppHelper.debug) Log.i("***SET IMAGE STATE", "RES:" + result);

                try {
                    tabsAdapter.updateFragment(2, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                onComplete(e, (String) result);
            }
        });
    }

    /**
     * Counters are read twice, as strings for the labels and as ints for followerCount and
     * followingCount. With AppHelper.debug set on the own profile, the first four labels are
     * rewritten with developer captions over the same values, and the comments field gains
     * ready_cnt after a slash, for example 4/9.
     */
    void showUserInfo(JSONObject info) throws JSONException {
        setInfoText(R.id.txtInfoPosts, R.string.str_info_posts, info.getString("posts"));
        setInfoText(R.id.txtInfoLikes, R.string.str_info_likes, info.getString("cnt"));
        setInfoText(R.id.txtInfoDislikes, R.string.str_info_dislikes, info.getString("dcnt"));
        setInfoText(R.id.txtInfoComments, R.string.str_info_comments, info.getString("comments"));
        setInfoText(R.id.txtInfoFollowings, R.string.str_info_followings, info.getString("followings"));
        setInfoText(R.id.txtInfoFollowers, R.string.str_info_followers, info.getString("followers"));
        followerCount = info.getInt("followers");
        followingCount = info.getInt("followings");

        if (AppHelper.debug && isOwnProfile) {
            setInfoText(R.id.txtInfoPosts, R.string.str_dev_info_need_approve, info.getString("posts"));
            setInfoText(R.id.txtInfoLikes, R.string.str_dev_info_fast_hot, info.getString("cnt"));
            setInfoText(R.id.txtInfoDislikes, R.string.str_dev_info_online, info.getString("dcnt"));
            setInfoText(R.id.txtInfoComments, R.string.str_dev_info_buffer, info.getString("comments")+"/"+info.getString("ready_cnt"));
        }

        // The info bar stays hidden until a reply carries an info object.
        View barInfo = findViewById(R.id.barInfo);
        barInfo.setVisibility(View.VISIBLE);
    }

    /**
     * The text is the label, a colon, two spaces and the value; for example, label Posts and value
     * 12 give "Posts:  12". Each call replaces the view's click listener, and only the followers
     * and followings views act on a click.
     */
    void setInfoText(final int viewId, int strId, String value) {
        String text = getString(strId) + ":  " + value;
        View v = findViewById(viewId);

        if (v instanceof TextView) {
            ((TextView) v).setText(text);
            v.setVisibility(View.VISIBLE);
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (AppHelper.debug) Log.i("***TEXT", "TEXT CLICK:" + viewId);

                if (viewId == R.id.txtInfoFollowers) {
                    openFollowList(1);
                }

                if (viewId == R.id.txtInfoFollowings) {
                    openFollowList(2);
                }
            }
        });
    }

    /**
     * Routes by request code: 2222 is a video pick, 2233 and 2244 are image picks, and 2255 is the
     * crop result. The pick cases report any exception as a PICKER error and return without
     * calling super; 2255 and unknown codes reach super at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        switch (requestCode) {
            case 2222:
                try {
                    handleVideoPickResult(resultCode, data);
                } catch (Exception e) {
                    AppHelper.reportError(this, e, "PICKER", requestCode);
                    e.printStackTrace();
                }
                return;
            case 2233:
            case 2244:
                try {
                    handleImagePickResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    AppHelper.reportError(this, e, "PICKER", requestCode);
                    e.printStackTrace();
                }
                return;

            case 2255:
                if (resultCode == Activity.RESULT_OK) {

                    try {
                        if (AppHelper.debug) Log.i("***RESULT IMG", "IMG_STATE:" + imageTarget);

                        // imageTarget was set by showImageMenu before the pick. Targets 2 and 3
                        // differ here only in the two numbers passed to AppHelper.scaleBitmap, and
                        // uploadFile reads imageTarget again to choose the endpoint.
                        if (imageTarget == 2) {
                            CropImage.ActivityResult result = CropImage.getActivityResult(data);
                            Uri uri = result.getUri();

                            try {
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                                Bitmap scaledBitmap2 = AppHelper.scaleBitmap(bitmap, 640*1000, 40*1000);

                                // uploadBitmap recycles the scaled bitmap through
                                // saveBitmapToFile, and the bitmap decoded from the crop is
                                // recycled here afterwards.
                                uploadBitmap(scaledBitmap2);
                                bitmap.recycle();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (imageTarget == 3) {
                            CropImage.ActivityResult result = CropImage.getActivityResult(data);
                            Uri uri = result.getUri();


                            try {
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                                Bitmap scaledBitmap2 = AppHelper.scaleBitmap(bitmap, 1000*1000, 100*1000);

                                uploadBitmap(scaledBitmap2);
                                bitmap.recycle();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Views and tabs are set up before the intent is read because the tab-hiding step needs the
     * tab views, and loadProfile runs last because its callback uses the buttons and the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_activity);

        mAnalytics = FirebaseAnalytics.getInstance(this);
        handler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        loadingBar = findViewById(R.id.pbLoading);
        loadingBar.setVisibility(View.INVISIBLE);

        appBar = findViewById(R.id.appBar);
        // AppBarLayout reports offset 0 when fully expanded and minus the total scroll range when
        // fully collapsed. For example, with a range of 300, offset -300 gives 300 - 300 = 0, so
        // the bar counts as collapsed and the button shows the expand icon; any other offset
        // counts as expanded and shows back. The icon changes only on the transition, not on every
        // offset.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                if (Math.abs(offset) - appBarLayout.getTotalScrollRange() == 0) {

                    if (isExpanded) {
                        expandButton.setImageResource(R.drawable.btn_expand);
                    }

                    isExpanded = false;

                } else {

                    if (!isExpanded) {
                        expandButton.setImageResource(R.drawable.btn_back);
                    }

                    isExpanded = true;
                }
            }
        });

        expandButton = findViewById(R.id.btn_open);
        // While the bar is expanded, the button acts as back; while it is collapsed, the first tap
        // expands the bar.
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isExpanded == true) {
                    onBackPressed();
                } else {
                    isExpanded = true;
                    appBar.setExpanded(true);
                }
            }
        });

        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        setupTabs(viewPager);

        backgroundImage = findViewById(R.id.imgBG);
        // Only the owner gets the image menu; for anyone else a tap does nothing.
        backgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isOwnProfile)
                    showImageMenu(backgroundImage, 3);
            }
        });

        avatarImage = findViewById(R.id.imgAvatar);
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, FullscreenImageActivity.class);
                // The tm parameter follows avatarTimestamp, so after an upload or delete the
                // viewer gets a different URL.
                intent.putExtra("GOURL", AppHelper.baseUrl + "/ava.php?uid=" + userId + "&full=1" + "&tm=" + avatarTimestamp);
                startActivity(intent);
            }
        });


        changeAvatarButton = findViewById(R.id.btn_change_ava);
        // Hidden until loadProfile confirms the own profile.
        changeAvatarButton.setVisibility(View.GONE);
        changeAvatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isOwnProfile)
                    showImageMenu(avatarImage, 2);
            }
        });


        loginText = findViewById(R.id.txtLogin);
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the login name offers logout, and only on the own profile.
                if (isOwnProfile)
                    showLogoutDialog();
            }
        });

        settingsButton = findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (AppHelper.debug) Log.i("***OPEN SETTTINGS", "OPEN:");

                Intent intent = new Intent(ProfileActivity.this, SettingsActivity.class);
                startActivity(intent);
                // pendingRefresh makes onResume reload the profile on the way back from settings.
                pendingRefresh = true;
            }
        });

        View helpButton = findViewById(R.id.btn_help);
        // The help button stays hidden, although its listener is still wired.
        helpButton.setVisibility(View.INVISIBLE);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logSelectContent("PROFILE", "HELP");
                AppHelper.showHelp(ProfileActivity.this);
            }
        });

        blockedButton = findViewById(R.id.btnBlocked);
        blockedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With AppHelper.debug the moderator menu opens, which also leads to the block
                // menu; otherwise the block menu opens directly.
                if (AppHelper.debug) {
                    showUserMenu(blockedButton);
                } else {
                    showBlockMenu(blockedButton);
                }
            }
        });

        reportButton = findViewById(R.id.btnReport);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With AppHelper.debug the developer menu opens; otherwise the reports screen
                // opens directly.
                if (AppHelper.debug) {
                    showReportMenu(reportButton);
                } else {
                    openReports();
                }
            }
        });

        chatButton = findViewById(R.id.btnChat);
        // Stays hidden until refreshUi shows it on another user's profile.
        chatButton.setVisibility(View.INVISIBLE);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // allowMessagesKey set to 0 stops the chat from opening. The default of 1
                // allows it.
                boolean friendsMode = prefs.getInt(AppHelper.allowMessagesKey, 1) == 0;

                if (friendsMode) {
                    showSnackbar(getString(R.string.chat_str_do_allow_messages));
                } else {
                    AppHelper.openChat(ProfileActivity.this, ProfileActivity.this.userId, ProfileActivity.this.userName, (int)ProfileActivity.this.avatarTimestamp, new AppHelper.ErrorCallback() {
                        @Override
                        public void onError(String error) {
                            showSnackbar(error);
                        }
                    });
                }
            }
        });

        // Defaults to 0, the signed-in user, when the intent has no UID.
        userId = 0;

        Intent incoming = getIntent();
        if (incoming != null) {
            Bundle data = incoming.getExtras();
            if (data != null) {
                userId = data.getInt("UID", 0);

                // For another user's profile some tabs are hidden through the TabLayout's first
                // child, which holds the tab views: with AppHelper.debug, tabs 5 and 6
                // (moderation, bad users); otherwise tabs 3 and 4 (events, blocked). Their
                // fragments stay in the adapter.
                if (userId != 0) {
                    if (AppHelper.debug) {
                        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                        vg.getChildAt(5).setVisibility(View.GONE);
                        vg.getChildAt(6).setVisibility(View.GONE);
                    } else {
                        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                        vg.getChildAt(3).setVisibility(View.GONE);
                        vg.getChildAt(4).setVisibility(View.GONE);
                    }

                }

                // The adapter starts with 0; refreshUi later pushes the id that loadProfile
                // resolves.
                tabsAdapter.setUserId(0);
                // BOOM and IMG describe media to post and are read only when ADD_FG is true.
                addFromIntent = data.getBoolean("ADD_FG", false);
                if (addFromIntent) {
                    this.imageType = data.getInt("BOOM", 0);
                    this.imageUri = (Uri) data.get("IMG");
                }
            }
        }

        isOwnProfile=false;
        settingsButton.setVisibility(View.INVISIBLE);

        // onResume follows with pendingRefresh still false, so this is the only load at startup.
        loadProfile();
    }

    /**
     * Only request code 2200 with the first result granted resumes anything, and then only a
     * pending post from the intent. An empty result array makes grantResults[0] throw, and the
     * catch absorbs it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (AppHelper.debug) Log.i("***onPermission", "CODE:" + requestCode);

            if (requestCode == 2200 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (addFromIntent)
                    openCreatePost();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Without a pending refresh, the selected tab is selected again if TabLayout reports it as not
     * selected. When no tab is selected, getSelectedTabPosition returns -1, getTabAt gives null,
     * and the catch absorbs the exception.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (AppHelper.debug) Log.i("***PROFILE", "RESUME");

        try {
            if (pendingRefresh) {
                pendingRefresh = false;
                loadProfile();
            } else {
                int position = tabLayout.getSelectedTabPosition();
                TabLayout.Tab tab = tabLayout.getTabAt(position);

                if (tab.isSelected() == false) {
                    tab.select();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setLoading(boolean loading) {
        loadingInProgress = loading;
        loadingBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Works only on the custom_tab views installed by addTab; a tab without a custom view would
     * pass null here.
     */
    void tintTab(View v, int color) {

        ImageView iconView = v.findViewById(R.id.tab_img);
        iconView.setColorFilter(color);

        TextView textView = v.findViewById(R.id.tab_txt);
        textView.setTextColor(color);

    }

    /**
     * action is the opposite of the current state: blockedState 1 gives action 0 (unblock) with
     * the unblock texts, and any other value gives action 1 (block). The user name sits in a
     * colored span inside the HTML message; N and later use the flag form of Html.fromHtml, and
     * earlier versions have only the one-argument form.
     */
    void showBlockConfirm(final int blockType) {
        final int action = blockedState == 1 ? 0 : 1;

        int stringRes = action == 1 ? R.string.str_menu_block : R.string.str_menu_unblock;
        int textRes = action == 1 ? R.string.str_text_block : R.string.str_text_unblock;

        String commentTxt = getString(stringRes) + " <font color=\"#0287D0\">@" + userName + "</font>" + "  ?<br><br>" + getString(textRes);
        Spanned text;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            text = Html.fromHtml(commentTxt, Html.FROM_HTML_MODE_LEGACY);
        else
            text = Html.fromHtml(commentTxt);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

        builder.setMessage(text);
        builder.setPositiveButton(stringRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                blockUser(action, blockType);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    void showSnackbar(String message) {
        // Snackbars are anchored to viewPager, so they show over this screen's content.
        Snackbar snack = Snackbar.make(viewPager, message, Snackbar.LENGTH_SHORT);
        snack.show();
    }

    /**
     * Downloads a media URL into the cache and continues to post creation. With a null argument
     * the first clipboard item is used; a missing clip throws inside the try and leaves text null,
     * so the empty-URL snackbar shows.
     */
    void loadLink(String pastedClipData) {

        if (pastedClipData != null && AppHelper.debug)
            Log.i("***LOAD LINK", "URL:" + pastedClipData);

        String text = pastedClipData;
        if (text == null) {
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                text = "" + clipboard.getPrimaryClip().getItemAt(0).getText();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String url = text != null ? text : "";
        if (url.length() == 0) {
            showSnackbar(getString(R.string.str_error_buffer));
        } else {
            final String fileUrl = url;

            // The type comes only from the URL's extension. For example, a URL ending in .gif
            // gives image/gif, which sets 2 and then 3 because it contains both image and gif,
            // while .mp4 gives 5; with no known extension, imageType keeps its previous value.
            String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

            if (mimeType != null) {
                if (mimeType.contains("image"))
                    imageType = 2;

                if (mimeType.contains("gif"))
                    imageType = 3;

                if (mimeType.contains("video"))
                    imageType = 5;
            }

            // A type still at 7 is not downloaded here: Instagram URLs go to
            // AppHelper.downloadInstagram with type 6, and anything else is reported and shown as
            // a link error.
            if (imageType == 7) {
                if (url.contains("instagram.com")) {
                    AppHelper.downloadInstagram(this, 6, url);
                } else {
                    AppHelper.reportError(this, null, fileUrl, 0);
                    showSnackbar(getString(R.string.str_load_link_error));
                }

                return;
            }

            // The progress dialog cannot be dismissed by touch or back; the cancel button added
            // after the callback is its only exit, and it cancels the download future.
            final ProgressDialogHelper progressDialog = new ProgressDialogHelper(this);
            progressDialog.setStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitleRes(R.string.str_download_file);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            final ResponseFuture future = Ion.with(this).load(fileUrl).noCache().progressBar(progressDialog.progressBar).asInputStream();

            future.setCallback(new FutureCallback() {
                public void onComplete(Exception e, InputStream result) {

                    progressDialog.dismiss();

                    if (AppHelper.debug) Log.i("***LOAD LINK", "RES:" + result);

                    // A null stream ends quietly, after the dialog has already been dismissed.
                    if (result == null) {
                        return;
                    }

                    String cache = getCacheDir().getAbsolutePath();
                    // The cache name is a random number below 100000 with no extension, so a
                    // repeated number overwrites the earlier file.
                    String path = cache + "/" + (new Random().nextInt(100000));
                    FileOutputStream output = null;

                    try {
                        output = new FileOutputStream(path);

                        try {
                            final BufferedOutputStream out = new BufferedOutputStream(output);
                            byte[] buf = new byte[8192];
                            int len = 0;
                            // Copies in 8192-byte chunks until read returns -1; the finally forces
                            // the data to disk even when the copy throws, before the error path
                            // closes the file.
                            while ((len = result.read(buf)) >= 0) {
                                out.write(buf, 0, len);
                            }
                            out.flush();
                        } finally {
                            output.getFD().sync();
                        }
                        output.close();
                        result.close();

                        if (AppHelper.debug)
                            Log.i("***LOAD LINK", "File loaded and cached at:" + path);

                        imageUri = Uri.fromFile(new File(path));

                        if (AppHelper.debug)
                            Log.i("***LOADED URI", "URI:" + imageUri + " PATH:" + path + " MIME:" + mimeType);


                        // openCreatePost picks up the new imageUri; if addFromIntent is still set,
                        // it also copies this file into the cache once more.
                        openCreatePost();
                        return;
                    } catch (Exception ex) {
                        // the stream is closed below
                    }

                    // Reached only when writing failed; output is null when the file could not be
                    // opened, which the NullPointerException catch covers.
                    try {
                        output.close();
                    } catch (IOException | NullPointerException e2) {

                        if (AppHelper.debug)
                            Log.e("***LOAD LINK", "Failed to close file streams: " + e2.getMessage(), null);

                        return;
                    }

                    if (AppHelper.debug)
                        Log.e("***LOAD LINK", "Failed to retrieve path: " + path, null);
                }

                @Override
                public void onCompleted(Exception e, Object result) {
                    onComplete(e, (InputStream) result);
                }
            });

            progressDialog.addButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    future.cancel();
                }
            });

            progressDialog.show();
        }
    }

    /**
     * Shows the upload progress first, then saves the bitmap to a JPEG (recycling it), and hands
     * the dialog on so uploadFile can dismiss it.
     */
    void uploadBitmap(Bitmap bitmap) {
        ProgressDialogHelper progress = new ProgressDialogHelper(ProfileActivity.this);
        progress.setStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        Uri imageUri = saveBitmapToFile(bitmap);
        uploadFile(progress, imageUri);
    }

    void uploadFile(final ProgressDialogHelper progress, Uri imageUri) {
        String url;

        if (imageTarget == 3) {
            url = AppHelper.baseUrl + "/user_data/up_bg.php";
        } else {
            url = AppHelper.baseUrl + "/user_data/up_ava.php";
        }


        if (AppHelper.debug) Log.i("***UPLOAD", "URL:" + url);
        if (AppHelper.debug) Log.i("***UPLOAD", "FILE:" + imageUri);

        try {
            // An exception thrown before the request starts, for example while resolving the path,
            // is caught below and closes the progress dialog.
            File firstFile = new File(PathResolver.getPath(this, imageUri));

            Ion.with(this).load(url).uploadProgressBar(progress.progressBar).setMultipartFile("filename", "image/*", firstFile).asString().setCallback(new FutureCallback() {
                public void onComplete(Exception e, String result) {

                    if (progress != null)
                        progress.dismiss();

                    if (e != null) {
                        e.printStackTrace();
                        return;
                    }

                    if (AppHelper.debug) Log.i("***DONE", "RESULT:" + result);

                    if (result.contains("DONE")) {
                        avatarTimestamp = System.currentTimeMillis();
                        refreshUi(true);
                    } else {
                        showToast(getString(R.string.str_upload_err));
                    }
                }

                @Override
                public void onCompleted(Exception e, Object result) {
                    onComplete(e, (String) result);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            progress.dismiss();
        }
    }

    /**
     * Keeps the fragments in a list whose order is the tab order and sends reloads and user ids to
     * them by concrete type. All fragments are created up front in setupTabs, so getItem returns
     * those same instances.
     */
    class ProfileTabsAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();

        public ProfileTabsAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

        /**
         * Four fragment kinds reload only when needUiChanges is true and then pass true on, while
         * BlockedUsersFragment, BadUsersFragment and BufferFragment reload on every call. For
         * example, leaving tab 4 calls updateFragment(4, false), which still reloads the blocked
         * list. An index outside the list throws IndexOutOfBoundsException.
         */
        public void updateFragment(int index, boolean needUiChanges) {
            Fragment fragment = fragments.get(index);

            if (fragment instanceof EventsFragment) {
                if (needUiChanges)
                    ((EventsFragment) fragment).loadEvents(needUiChanges);
            } else if (fragment instanceof ImagesFragment) {
                if (needUiChanges)
                    ((ImagesFragment) fragment).loadImages(needUiChanges);
            } else if (fragment instanceof UserCommentsFragment) {
                if (needUiChanges)
                    ((UserCommentsFragment) fragment).loadComments(needUiChanges);
            } else if (fragment instanceof BlockedUsersFragment) {
                ((BlockedUsersFragment)fragment).reload();
            } else if (fragment instanceof ModerationFragment) {
                if (needUiChanges)
                    ((ModerationFragment)fragment).loadItems(needUiChanges);
            } else if (fragment instanceof BadUsersFragment) {
                ((BadUsersFragment)fragment).loadBadUsers();
            } else if (fragment instanceof BufferFragment) {
                ((BufferFragment)fragment).loadBuffer();
            }
        }

        /**
         * Reloads every tab in tab order, whether it is visible or not.
         */
        public void updateAllFragments() {
            for (int i = 0; i < fragments.size(); i++) {
                updateFragment(i, true);
            }
        }

        /**
         * Pushes the user id to each fragment. ModerationFragment receives it as userId, and
         * BadUsersFragment receives nothing.
         */
        public void setUserId(int uid) {
            // BufferFragment takes the id in its uid field; fragments of types not listed here are
            // left unchanged.
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                if (fragment instanceof EventsFragment) {
                    ((EventsFragment) fragment).userId = uid;
                } else if (fragment instanceof ImagesFragment) {
                    ((ImagesFragment) fragment).userId = uid;
                } else if (fragment instanceof UserCommentsFragment) {
                    ((UserCommentsFragment) fragment).userId = uid;
                } else if (fragment instanceof BlockedUsersFragment) {
                    ((BlockedUsersFragment)fragment).userId = uid;
                } else if (fragment instanceof ModerationFragment) {
                    ((ModerationFragment)fragment).userId = uid;
                } else if (fragment instanceof BufferFragment) {
                    ((BufferFragment)fragment).uid = uid;
                }
            }
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

}
