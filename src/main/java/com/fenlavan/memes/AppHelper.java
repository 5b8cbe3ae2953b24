/*
 * Static helpers that the app's activities share. They hold preference keys and backend URLs, keep
 * identity values (device id, session token, signature) in static fields backed by
 * SharedPreferences, send fire-and-forget Ion requests to backend endpoints, open dialogs and
 * activities, and format counts and ages as text. Network helpers build their URL from baseUrl or
 * chatUrl and act on the reply in an Ion completion callback. getRequestHeaders pairs getDeviceId
 * with getToken so that web views send the same identity as the other requests. The token cache is
 * filled from preferences by getToken, set by sendFcmToken when the server returns a token, and
 * emptied by logout through saveToken.
 */
package com.fenlavan.memes;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.fenlavan.memes.chat.ChatActivity;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import com.koushikdutta.ion.Ion;


import org.json.JSONException;
import org.json.JSONObject;

import com.koushikdutta.async.future.FutureCallback;

import kotlin.Unit;

/**
 * Declared abstract so no instance can be made; every field, method and nested interface is static
 * and is reached through the class name.
 */
public abstract class AppHelper {

    /**
     * Preference keys: the string values are what is saved on the device, so changing a value
     * strands data already stored under the old one.
     */
    static String adTypeKey = "KEY_AD_TYPE";
    static String showIntroKey = "KEY_SET_SHOW_INTRO";
    public static String languageKey = "KEY_SET_LANGUAGE";
    public static String defaultLanguage = "en";
    static String languageContentKey = "KEY_SET_LANGUAGE_CONTENT";
    static String defaultLanguageContent = "en";
    static String bornYearKey = "KEY_SET_BORN_YEAR";
    public static String unreadMessageCountKey = "KEY_UNREAD_MESSAGE_COUNT";
    public static String allowMessagesKey = "KEY_SET_ALLOW_MESSAGES";
    static String messagesOnlyFollowingKey = "KEY_SET_MESSAGES_ONLY_FOLLOWING";
    static String showUnreadKey = "KEY_SET_SHOW_UNREAD";
    static String showMessagesNotificationKey = "KEY_SET_SHOW_MESSAGES_NOTIFICATION";
    public static String showAllCommentsKey = "KEY_SET_SHOW_ALL_COMMENTS";
    public static String notificationIdKey = "KEY_NOTIFICATION_ID";

    /**
     * Three distinct request codes (100, 101, 102) that tell results apart when they come back to
     * an activity.
     */
    static int requestCodeChat = 100;
    static int requestCodePost = 101;
    static int requestCodeCount = 102;

    /**
     * Single host from which baseUrl, chatUrl, appLinkMarker and isAppHost all derive. Static
     * fields initialise in textual order, so this field must stay above baseUrl and chatUrl.
     */
    static String domain = "app-backend.example";

    /**
     * Gates most verbose logging in this class; a few Log calls, such as the page count and error
     * reports, run whatever its value.
     */
    public static boolean debug;

    static String userMailKey = "KEY_USER_MAIL";
    static String userLoginKey = "KEY_USER_LOGIN";
    static String userNameKey = "KEY_USER_NAME";
    static String userPassKey = "KEY_USER_PASS";
    static String cenKey = "KEY_SET_CEN";
    static String notifyKey = "KEY_SET_NOTIFY";
    public static String cacheKey = "KEY_SET_CACHE";
    static String economKey = "KEY_SET_ECONOM";
    static String eventsCountKey = "KEY_EVENTS_CNT";
    static String eventsReportKey = "KEY_EVENTS_REPORT";
    static String newCountKey = "KEY_NEW_CNT";
    static String swipeAnimKey = "KEY_SET_SWIPE_ANIM";
    public static String swipeAnim2Key = "KEY_SET_SWIPE_ANIM2";
    static String notifyUpdateKey = "KEY_NOTIFY_UPDATE";
    static String notifyPostCommentsKey = "KEY_NOTIFY_POST_COMMENTS";
    static String notifyAnswerCommentsKey = "KEY_NOTIFY_ANSWER_COMMENTS";
    static String notifyCountKey = "KEY_NOTIFY_CNT";
    static String listTimeKey = "KEY_LIST_TIME";
    public static String startMuteKey = "KEY_SET_START_MUTE";
    public static String contentGifKey = "KEY_SET_CONTENT_GIF";
    public static String contentVideoKey = "KEY_SET_CONTENT_VIDEO";
    static String installReferrerKey = "KEY_INSTALL_REFERRER";
    static String installReferrerClickTimeKey = "KEY_INSTALL_REFERRER_TIME_CLICK";
    static String installReferrerInstallTimeKey = "KEY_INSTALL_REFERRER_TIME_INSTALL";
    static String tagsBackgroundTransparentKey = "KEY_TAGS_BACKGROUND_TRANSPARENT";

    /**
     * Fixed at class load from domain, so changing domain at run time leaves these URLs on the old
     * host.
     */
    public static String baseUrl = "https://" + domain;
    public static String chatUrl = "https://chat." + domain;
    public static String userAgent = "memes android";

    static Random random = new Random();

    /**
     * Usable cache space, in MB, below which hasLowSpace reports low space. The lists also send it
     * as their page size (cnt).
     */
    public static int minFreeSpaceMb = 50;
    public static int defaultPageSize = 12;

    public static String giphyMarker = "#GIPHY#";

    /**
     * Holds the same string as cacheKey, so both names read and write one preference entry.
     */
    public static String cacheSettingKey = "KEY_SET_CACHE";

    /**
     * null means the device id has not been loaded yet; getDeviceId fills it once and then returns
     * it directly.
     */
    private static String cachedDeviceId = null;
    /**
     * Stays null until a signature is read from preferences or delivered by the fingerprint
     * callback in saveSignature.
     */
    private static String cachedSignature = null;
    /**
     * The empty string means "not loaded or logged out", so getToken rereads preferences on every
     * call while no token is set.
     */
    private static String cachedToken = "";

    static String lastListFileName = "last_list.dat";

    /**
     * Older storage permission names, given as plain strings.
     */
    public static final String[] storagePermissions = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Per-media read permissions together with the notification permission, taken from the
     * platform's Manifest constants.
     */
    public static final String[] mediaPermissions = {
            android.Manifest.permission.READ_MEDIA_IMAGES,
            android.Manifest.permission.READ_MEDIA_VIDEO,
            android.Manifest.permission.POST_NOTIFICATIONS
    };


    //Определение количества страниц для скачивания списка
    public static int getPageCount(Context context, SharedPreferences sPref) {
        // Result is 1 on API 27 and below, or when reading memory throws; otherwise it becomes 3,
        // whatever econom mode says.
        int count = 1;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            try {
                // Econom mode is stored as the int 1; memory is queried only when it is off, and
                // the readings go to the debug log.
                boolean economMode = sPref.getInt(economKey, 0) == 1;
                if (!economMode) {
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memoryInfo);
                    // Integer division by 1048576 happens before the cast, so values are whole
                    // megabytes; for example 1,572,864 bytes gives 1.0, not 1.5.
                    double totalMemory = (double) (memoryInfo.totalMem / 1048576L);  //MB
                    double freeMemory = (double) (memoryInfo.availMem / 1048576L);
                    if (debug) Log.i("****MEMORY", "TOTAL:" + totalMemory + "  AVAILABLE:" + freeMemory);
                    int tkey;
                    if (freeMemory < 500.0D) {
                        tkey = -1;
                    } else if (freeMemory == 500.0D) {
                        tkey = 0;
                    } else {
                        tkey = 1;
                    }
                }
                count = 3;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i("****PAGES", "SIZE:" + count);
        return count;
    }


    /**
     * Later checks override earlier ones. A "post_autor" object's user_id wins, then "author_id"
     * (only when "author" is also present), then "author" (only with "author_name"). For example,
     * {author:5, author_id:9} yields 9. Returns 0 when no key matches or a value fails to parse,
     * because the exception is caught.
     */
    public static int getAuthorId(JSONObject jsonObject) {
        int authorId = 0;
        try {
            if (jsonObject.has("author") && jsonObject.has("author_name")) {
                authorId = jsonObject.getInt("author");
            }
            if (jsonObject.has("author_id") && jsonObject.has("author")) {
                authorId = jsonObject.getInt("author_id");
            }
            if (jsonObject.has("post_autor")) {
                JSONObject jObj = jsonObject.getJSONObject("post_autor");
                authorId = jObj.getInt("user_id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authorId;
    }


    /**
     * Synchronized on the class, like saveToken and getDeviceId, so a read cannot interleave with
     * a write of the cached token.
     */
    public static synchronized String getToken(Context context) {
        if ("".equals(cachedToken)) {
            SharedPreferences tokenPrefs = context.getSharedPreferences("PREF_TOKEN_ID", Context.MODE_PRIVATE);
            cachedToken = tokenPrefs.getString("PREF_TOKEN_ID", "");
        }
        return cachedToken;
    }


    //Копировать файл или видео с телефона в кэш
    public static String copyUriToCache(Context context, Uri uri) {
        // The file name is a random number below 100000 placed directly in the app cache
        // directory, and the full path is what the method returns.
        String cachePath = context.getCacheDir().getAbsolutePath() + "/" + new Random().nextInt(100000);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cachePath);
            try {
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                InputStream is = context.getContentResolver().openInputStream(uri);
                // Copies in 8 KB chunks until read returns -1; a read of 0 bytes keeps the loop
                // going.
                byte[] data = new byte[8192];
                int cnt;
                while ((cnt = is.read(data)) >= 0) {
                    bos.write(data, 0, cnt);
                }
                bos.flush();
                is.close();
            } finally {
                // The sync in finally forces the written bytes to disk before close, and it runs
                // even when the copy throws.
                fos.getFD().sync();
            }
            fos.close();
        } catch (Exception e) {
            // On any failure the method returns null. fos is null when opening the output file
            // failed, so the resulting NullPointerException is caught here too, and that path also
            // returns null.
            try {
                fos.close();
            } catch (IOException | NullPointerException ie) {
                String msg = "Failed to close file streams: " + e.getMessage();
                Log.e("***UTIL", msg, null);
                return null;
            }
            String msg = "Failed to retrieve path: " + e.getMessage();
            Log.e("***UTIL", msg, null);
            return null;
        }
        Log.i("***UTIL", "File loaded and cached at:" + cachePath);
        return cachePath;
    }


    /**
     * Small means a current screen height below 700 dp; showLogoutDialog hides its logo in that
     * case.
     */
    static boolean isSmallScreen(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        int hsize = configuration.screenHeightDp;
        return hsize < 700;
    }


    /**
     * Clears the view first so that a reused view does not show the previous user's avatar while
     * loading. The tm parameter carries lastChange, so a new change time produces a new URL and
     * bypasses cached copies. retina adds full=1.
     */
    public static void loadAvatar(ImageView imageView, int uid, boolean retina, long lastChange) {
        imageView.setImageDrawable(null);
        String url = AppHelper.baseUrl + "/ava.php?uid=" + uid + "&tm=" + lastChange;
        if (retina) url += "&full=1";
        Ion.with(imageView.getContext()).load(url).asBitmap().setCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap result) {
                if (e != null) e.printStackTrace(); else imageView.setImageBitmap(result);
            }
        });
    }


    /**
     * Same pattern as loadAvatar for the profile background, without the full-size option.
     */
    public static void loadBackground(ImageView imageView, int uid, long lastChange) {
        imageView.setImageBitmap(null);
        String url = AppHelper.baseUrl + "/bg.php?uid=" + uid + "&tm=" + lastChange;
        Ion.with(imageView.getContext()).load(url).asBitmap().setCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap result) {
                if (e != null) e.printStackTrace(); else imageView.setImageBitmap(result);
            }
        });
    }


    /**
     * Shows the help page in a fullscreen dialog with a WebView. Store links open the store app,
     * links on the app's own host are loaded with the identity headers, and other links load
     * without them. If building the dialog throws, the error is reported and the help URL is
     * handed to an external viewer instead.
     */
    public static void showHelp(Context context) {
        String helpUrl;
        MyApplication app = (MyApplication) context.getApplicationContext();
        // The help language comes from the application's getLocale, so the context must belong to
        // MyApplication or the cast throws and the fallback path runs.
        helpUrl = AppHelper.baseUrl + "/help/help.php?lang=" + app.getLocale();
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.dlg_webview, null, false);
            final ProgressBar bar = dialogView.findViewById(R.id.pbLoading);
            bar.setVisibility(View.VISIBLE);

            final WebView mWeb = dialogView.findViewById(R.id.mWeb);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            builder.setView(dialogView);
            final androidx.appcompat.app.AppCompatDialog dialog = builder.create();

            Button btn_close = dialogView.findViewById(R.id.btnClose);
            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // The dialog is shown before the first load, so the spinner is visible while the page
            // loads.
            dialog.show();
            mWeb.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    bar.setVisibility(View.INVISIBLE);
                    // After each finished page, the page's own onPageFinished JavaScript function
                    // is called through a javascript: URL.
                    view.loadUrl("javascript:onPageFinished();");
                }

                private void openUrl(String url) {
                    // Store details links leave the WebView and go to openPlayStore; every other
                    // link shows the spinner again and stays inside the dialog.
                    if (url.contains("https://play.google.com/store/apps/details?id=")) {
                        openPlayStore(context, url);
                    } else {
                        bar.setVisibility(View.VISIBLE);
                        if (isAppHost(url)) {
                            mWeb.loadUrl(url, getRequestHeaders(context));
                        } else {
                            mWeb.loadUrl(url);
                        }
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    openUrl(request.getUrl().toString());
                    return true;
                }

                @Override
                @SuppressWarnings("deprecation")
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    openUrl(url);
                    return true;
                }
            });
            mWeb.loadUrl(helpUrl, getRequestHeaders(context));

        } catch (Exception e) {
            e.printStackTrace();
            reportError(context, e, "HELP", 0);
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
                context.startActivity(i);
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }
    }


    /**
     * Headers go only to HTTPS URLs whose host is domain itself or one of its subdomains. "chat."
     * plus domain passes, a host that merely ends in the domain text without a dot before it
     * fails, and plain http fails. The host is lowercased with ROOT so case does not matter.
     */
    private static boolean isAppHost(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null || !"https".equalsIgnoreCase(uri.getScheme())) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals(domain) || host.endsWith("." + domain);
    }


    //Загрузить изображение с индикатором прогресса в качестве заглушки
    public static void loadWithProgress(ImageView mImageView, String thumbUrl) {
        // The placeholder is a circular spinner tinted with colorGreenSelected, stroke 5 and
        // radius 30.
        androidx.swiperefreshlayout.widget.CircularProgressDrawable progressDrawable =
                new androidx.swiperefreshlayout.widget.CircularProgressDrawable(mImageView.getContext());
        progressDrawable.setStrokeWidth(5f);
        progressDrawable.setCenterRadius(30f);
        progressDrawable.setColorFilter(new PorterDuffColorFilter(
                mImageView.getContext().getResources().getColor(R.color.colorGreenSelected), PorterDuff.Mode.SRC_ATOP));
        progressDrawable.start();
        // the spinner stops when the load ends
        com.bumptech.glide.Glide.with(mImageView.getContext()).load(thumbUrl).placeholder(progressDrawable).listener(new com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable>() {
            // Both listener methods return false, so Glide still shows the loaded image or its
            // error drawable after the spinner stops.
            @Override
            public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target, boolean isFirstResource) { progressDrawable.stop(); return false; }
            @Override
            public boolean onResourceReady(android.graphics.drawable.Drawable resource, Object model, com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) { progressDrawable.stop(); return false; }
        }).into(mImageView);
    }


    //Info links
    public static void showInfoPage(final Context context, String title) {
        // Picks one of three pages: a title containing "info_content_set" gives info.php, a title
        // containing either terms phrase gives privacy.php, and anything else gives content.php.
        // On a failed request the result is null and no dialog appears.
        if (debug) Log.i("***LINK", "TEXT:" + title);
        String comLink = AppHelper.baseUrl + "/info.php";
        if (!title.contains("info_content_set")) {
            if (title.contains("Условиями") || title.contains("Terms of Service")) {
                comLink = AppHelper.baseUrl + "/privacy.php";
            } else {
                comLink = AppHelper.baseUrl + "/content.php";
            }
        }
        Ion.with(context).load(comLink).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (result != null) {
                    Spanned mSpanned = Html.fromHtml(result);
                    showHtmlDialog(context, mSpanned);
                }
            }
        });
    }


    /**
     * Rewrites the web details prefix to the market: scheme so the store app handles it; other
     * links pass through unchanged. Returns false when startActivity throws, for example when
     * nothing can handle the URI.
     */
    static boolean openPlayStore(Context context, String link) {
        try {
            link = link.replace("https://play.google.com/store/apps/details?id=", "market://details?id=");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * CommentsActivity reads the post id as "postID" and the comment to show as "commentID".
     */
    public static void openComments(Context context, int boomId, int answerId) {
        if (debug) Log.i("COMMENTS", "OPEN:" + boomId);
        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("postID", boomId);
        intent.putExtra("commentID", answerId);
        context.startActivity(intent);
    }


    static void downloadInstagram(final Context context, final int boomId, String link) {
        // With no link passed, the first clipboard item's text is used. A missing clip throws
        // inside the try and leaves link null, and an item with null text becomes the string
        // "null" through concatenation, which then fails the prefix check below.
        if (link == null) {
            try {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();
                link = "" + clip.getItemAt(0).getText();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (link == null) link = "";
        if (link.length() == 0) {
            Toast.makeText(context, R.string.str_error_buffer, Toast.LENGTH_LONG).show();
            return;
        }
        // Only links with this exact prefix go on; nothing is sent over the network before this
        // point.
        if (!link.startsWith("https://www.instagram.com")) {
            Toast.makeText(context, R.string.str_instagram_link_error, Toast.LENGTH_LONG).show();
            return;
        }
        // The dialog cannot be cancelled, so it stays up until one of the callbacks below
        // dismisses it.
        final ProgressDialogHelper progress = new ProgressDialogHelper(context);
        progress.setStyle(1);
        progress.setTitleRes(R.string.str_download_file);
        progress.setIndeterminate(true);
        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(false);
        progress.show();
        // Asks for the JSON form of the page through appendJsonFlag, with Ion's cache bypassed.
        link = appendJsonFlag(link);
        Ion.with(context).load(link).noCache().asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (result == null) {
                    e.printStackTrace();
                    progress.dismiss();
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The media URL is read from graphql.shortcode_media: video_url when is_video
                    // is true, otherwise display_url. Any missing key lands in the catch below
                    // with the link-error toast.
                    jsonObject = jsonObject.getJSONObject("graphql");
                    jsonObject = jsonObject.getJSONObject("shortcode_media");
                    final boolean isVideo = jsonObject.getBoolean("is_video");
                    String url2;
                    if (isVideo) {
                        url2 = jsonObject.getString("video_url");
                    } else {
                        url2 = jsonObject.getString("display_url");
                    }
                    // Media is written under the app's files directory, named by the current time
                    // with a .tmp suffix, and registered for deletion when the JVM exits.
                    final File file = new File(context.getFilesDir(), System.currentTimeMillis() + ".tmp");
                    file.deleteOnExit();
                    // Switches to determinate progress so Ion can drive the dialog's progress bar
                    // during the second download.
                    progress.setIndeterminate(false);
                    Ion.with(context).load(url2).noCache().progressBar(progress.progressBar).write(file).setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            progress.dismiss();
                            // a failed download opens nothing
                            if (e != null) {
                                e.printStackTrace();
                                showConnectionError(context);
                                return;
                            }
                            Intent intent = new Intent(context, CreateActivity.class);
                            intent.putExtra("BOOM", boomId);
                            intent.putExtra("IMG", Uri.fromFile(file));
                            if (isVideo) intent.putExtra("TEXT", "video");
                            else intent.putExtra("TEXT", "img");
                            context.startActivity(intent);
                        }
                    });
                } catch (Exception e2) {
                    e2.printStackTrace();
                    progress.dismiss();
                    Toast.makeText(context, R.string.str_instagram_link_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * LoginActivity receives FG = true.
     */
    public static void openLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("FG", true);
        context.startActivity(intent);
    }


    public static void openProfile(Context context, int uid) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("UID", uid);
        context.startActivity(intent);
    }


    /**
     * The state code reaches SettingsActivity as the "STATE" extra.
     */
    public static void openSettings(Activity activity, int stateCode) {
        if (debug) Log.i("***OPEN SETTTINGS", "OPEN:");
        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.putExtra("STATE", stateCode);
        activity.startActivity(intent);
    }

    /**
     * Any failure to start BrowserActivity is only logged.
     */
    static void openBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.putExtra("GOURL", url);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    static void openVerify(Context context) {
        openBrowser(context, AppHelper.baseUrl + "/admin/verify.php");
    }


    //Отправить отчет об ошибке на сервер
    public static void reportError(Context context, Exception e, String key, int boomId) {
        // The text falls back to "NULL EX" when e is null and to "EMPTY EX" when its message is
        // null or empty. The key goes out in the "url" form field and boomId in "post_id". The
        // reply is only logged, and failures inside this method are swallowed so reporting cannot
        // throw to the caller.
        try {
            String text = "NULL EX";
            if (e != null) {
                text = e.getMessage();
                if (text == null || "".equals(text)) text = "EMPTY EX";
            }
            String url = AppHelper.baseUrl + "/post_error.php";
            Ion.with(context).load(url).setBodyParameter("code", "ERROR_REPORT_CODE").setBodyParameter("text", text).setBodyParameter("post_id", "" + boomId).setBodyParameter("url", key).asString().setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    Log.i("****POST ERROR", "RES: " + result);
                }
            });
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }


    //Масштабирование изображения в заданные пределы площади
    public static Bitmap scaleBitmap(Bitmap mBitmap, int maxsize, int minsize) {
        // Scales by the square root of the area ratio so the new area reaches the bound and the
        // aspect ratio holds. For example, 2000×1000 (2,000,000) with maxsize 500,000 gives a
        // ratio of 0.25, a factor of 0.5, and 1000×500. Sizes already within the limits are passed
        // to createScaledBitmap at their own width and height. A null input returns null.
        Bitmap mmBitmap = null;
        if (mBitmap != null) {
            int w = mBitmap.getWidth();
            int h = mBitmap.getHeight();
            float floatSize = w * h;
            float multSize = 0.0F;
            int nh = 0;
            int nw = 0;
            if (floatSize > maxsize) {
                multSize = (float) maxsize / floatSize;
                multSize = (float) Math.sqrt(multSize);
            } else if (floatSize < minsize) {
                multSize = (float) minsize / floatSize;
                multSize = (float) Math.sqrt(multSize);
            }
            if (multSize != 0.0F) {
                // The int cast truncates, so the result can fall slightly under the target area;
                // for example, a factor of 0.3333 on 1000 gives 333.
                nw = (int) (w * multSize);
                nh = (int) (h * multSize);
                mmBitmap = Bitmap.createScaledBitmap(mBitmap, nw, nh, true);
            } else {
                mmBitmap = Bitmap.createScaledBitmap(mBitmap, w, h, true);
            }
        }
        return mmBitmap;
    }


    /**
     * Missing values fall back to "ZERO" for the referrer and 0 for both times. The installer
     * package name is sent alongside, and the reply is only logged.
     */
    static void sendInstallExtra(Context context, SharedPreferences sPref) {
        String referrerUrl = sPref.getString(installReferrerKey, "ZERO");
        String clickTime = "" + sPref.getLong(installReferrerClickTimeKey, 0L);
        String installTime = "" + sPref.getLong(installReferrerInstallTimeKey, 0L);
        final String url = baseUrl + "/extra.php";
        Ion.with(context).load(url).setBodyParameter("in", "" + getInstallerName(context)).setBodyParameter("extra", referrerUrl).setBodyParameter("time1", clickTime)
                .setBodyParameter("time2", installTime).setBodyParameter("code", "INSTALL_EXTRA_CODE").asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                Log.i("***SEND EXTRA", "RES:" + result);
            }
        });
    }


    /**
     * Posts the FCM token together with the born year. A token from the reply is saved only when
     * none is cached yet and status is 1, so an existing session token is never replaced here. A
     * null reply makes the JSONObject constructor throw, and that is caught.
     */
    static void sendFcmToken(final Context context, String fcmToken) {
        String url = baseUrl + "/fcm.php";
        Ion.with(context).load(url).setBodyParameter("code", "FCM_REGISTER_CODE").setBodyParameter("fcm", fcmToken).setBodyParameter("year", "" + MyApplication.getBornYear(context)).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (debug) Log.i("***FCM", "RES:" + result);
                try {
                    if ("".equals(getToken(context))) {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("status")) {
                            int status = jsonObject.getInt("status");
                            if (status == 1 && jsonObject.has("token")) {
                                String token = jsonObject.getString("token");
                                saveToken(context, token);
                                if (debug) Log.i("***FCM", "SET TOKEN");
                            }
                        }
                    }
                } catch (Exception s) {
                    s.printStackTrace();
                }
            }
        });
    }

    /**
     * Does nothing unless the view currently shows an animatable (GIF) drawable, which is started
     * when active and stopped otherwise.
     */
    public static void setAnimated(ImageView imageView, boolean active) {
        if (imageView == null) return;
        try {
            android.graphics.drawable.Drawable drawable = imageView.getDrawable();
            // a crossfade shows the loaded drawable as the last layer of a TransitionDrawable
            if (drawable instanceof android.graphics.drawable.TransitionDrawable)
                drawable = ((android.graphics.drawable.TransitionDrawable) drawable).getDrawable(((android.graphics.drawable.TransitionDrawable) drawable).getNumberOfLayers() - 1);
            if (drawable instanceof android.graphics.drawable.Animatable) {
                android.graphics.drawable.Animatable gifDrawable = (android.graphics.drawable.Animatable) drawable;
                if (gifDrawable != null) {
                    if (active) gifDrawable.start();
                    else gifDrawable.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the view's params carry no margins; requestLayout makes the new margins
     * take effect.
     */
    public static void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * The reply is only logged, so a failed request leaves the server setting as it was without
     * telling the user.
     */
    public static void setMessagesBlocked(final Context context, int check) {
        String url;
        url = chatUrl + "/check.php?blocked=" + check;
        if (debug) Log.i("***MESSAGES SETTINGS", "URL:" + url);
        Ion.with(context).load(url).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (debug) Log.i("***MESSAGES SETTINGS", "RES:" + result);
            }
        });
    }

    /**
     * Same fire-and-forget request as setMessagesBlocked, sending the "only" parameter instead.
     */
    public static void setMessagesOnlyFollowing(final Context context, int only) {
        String url;
        url = chatUrl + "/check.php?only=" + only;
        if (debug) Log.i("***MESSAGES SETTINGS", "URL:" + url);
        Ion.with(context).load(url).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (debug) Log.i("***MESSAGES SETTINGS", "RES:" + result);
            }
        });
    }


    /**
     * The view's tag holds the previous Ion future, which is cancelled so a slow earlier load
     * cannot overwrite this thumbnail. The new future then replaces the tag, so this method owns
     * the tag of any view passed to it.
     */
    public static void loadThumb(ImageView imageView, int thumbId) {
        try {
            imageView.setImageBitmap(null);
            String url = AppHelper.baseUrl + "/thumb.php?id=" + thumbId;
            Object oldFuture = imageView.getTag();
            if (oldFuture instanceof com.koushikdutta.ion.future.ImageViewFuture) {
                ((com.koushikdutta.ion.future.ImageViewFuture) oldFuture).cancel();
            }
            Object future = Ion.with(imageView.getContext()).load(url).followRedirect(true).withBitmap().intoImageView(imageView);
            imageView.setTag(future);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * commit writes synchronously, so the id is on disk when the method returns.
     */
    public static void saveNotificationId(SharedPreferences sPref, int id) {
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(notificationIdKey, id);
        editor.commit();
    }

    /**
     * Returns 0 when no id has been saved.
     */
    public static int getNotificationId(SharedPreferences sPref) {
        return sPref.getInt(notificationIdKey, 0);
    }

    /**
     * The logout button hands the dialog to logout, which dismisses it only after the server
     * request completes, whether it succeeded or failed.
     */
    static void showLogoutDialog(final Activity activity) {
        LayoutInflater factory = LayoutInflater.from(activity);
        View dialogView = factory.inflate(R.layout.dlg_logout, null);

        ImageView imgLogo = dialogView.findViewById(R.id.logo);

        if(AppHelper.isSmallScreen(activity)) {
            imgLogo.setVisibility(View.GONE);
        }

        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity);
        builder.setView(dialogView);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        CardView btnLogout = dialogView.findViewById(R.id.logout_button);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout(dialog,activity);
            }
        });

        dialog.show();
    }


    public static void saveBoolean(SharedPreferences sPref, String key, boolean value) {
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    /**
     * Removes every notification this app has posted; a missing service or other error is only
     * logged.
     */
    public static void cancelNotifications(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the cache before writing preferences. Passing "" logs the user out locally, and
     * getToken then rereads the stored empty value.
     */
    public static synchronized void saveToken(Context context, String token) {
        cachedToken = token;
        SharedPreferences tokenPrefs = context.getSharedPreferences("PREF_TOKEN_ID", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = tokenPrefs.edit();
        editor.putString("PREF_TOKEN_ID", cachedToken);
        editor.commit();
    }


    /**
     * Scales by the density relative to 160 dpi; for example, at 480 dpi, 10 dp becomes 30 px.
     */
    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return dp * (displayMetrics.densityDpi / 160f);
    }

    static void showAbout(Context context) {
        try {
            // The version shown here is the same "21" that getRequestHeaders sends as "ver".
            String text = "Ver: 21\n\nID: " + getDeviceId(context);
            com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(context);
            builder.setMessage(text);
            builder.setNegativeButton(context.getString(R.string.str_btn_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies in 1 KB chunks and stops at the first read that returns no bytes. Both streams are
     * closed: output first, then input, even when closing the output throws.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        try {
            byte[] bytes = new byte[1024];
            int count;
            while ((count = is.read(bytes)) > 0) {
                os.write(bytes, 0, count);
            }
        } finally {
            try {
                os.close();
            } finally {
                is.close();
            }
        }
    }


    /**
     * The positive button runs the callback when one is given; the close button only dismisses.
     */
    static void showConfirmDialog(final Context context, int messageId, int okMessageId, final ActionCallback callback) {
        try {
            com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(context);
            builder.setMessage(messageId);
            builder.setPositiveButton(context.getString(okMessageId), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (callback != null) callback.onAction();
                }
            });
            builder.setNegativeButton(context.getString(R.string.str_btn_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears Ion's HTTP response cache, its disk cache and its bitmap memory cache, then the app's
     * media cache, then the contents of the cache directory. root=true keeps the directory itself.
     * Any exception is reported to the server under the key "CLEAR".
     */
    public static void clearCache(Context context) {
        try {
            Ion ion = Ion.getDefault(context);
            ion.configure().getResponseCache().clear();
            ion.getCache().clear();
            ion.getBitmapCache().clear();
            MyApplication.clearMediaCache(context);
            File cacheDir = context.getCacheDir();
            deleteRecursive(cacheDir, true);
        } catch (Exception e) {
            e.printStackTrace();
            reportError(context, e, "CLEAR", 0);
        }
    }

    /**
     * The end of the ban is date plus free_time, both in seconds, converted to milliseconds; for
     * example, date 1000 and free_time 3600 give 4,600,000 ms. It is formatted in the device's
     * locale and time zone. A missing date or free_time key throws, and then no dialog is shown.
     */
    public static void showBanMessage(Context context, JSONObject jsonObject) {
        try {
            Log.i("***BAN MESSAGE","DATA:" + jsonObject);
            String message = context.getString(R.string.str_ban_account_till_time);
            long date = jsonObject.getLong("date");
            long sec = jsonObject.getLong("free_time");
            long ts = (date + sec) * 1000;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String sDate = simpleDateFormat.format(new Date(ts));
            String text = message + sDate + "\n\n";
            if (jsonObject.has("reason_name")) text += jsonObject.getString("reason_name");
            com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(context);
            builder.setMessage(text);
            builder.setNegativeButton(context.getString(R.string.str_btn_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Drops this URL's bitmap from Ion's memory cache, but clears the whole response cache, not
     * only the entry for this URL.
     */
    public static void cancelImageLoad(Context context, String url) {
        Ion.with(context).load(url).removeCachedBitmap();
        Ion.getDefault(context).configure().getResponseCache().clear();
    }


    public static void showConnectionError(Context context) {
        Toast.makeText(context, R.string.str_error_connection_try_again, Toast.LENGTH_LONG).show();
    }



    /**
     * Returns true only when the file, or the whole tree, was deleted. It stops at the first entry
     * that fails, leaving later entries in place. With root=true the children are deleted but the
     * directory stays and the result is false, so callers cannot use it as a success signal.
     */
    public static boolean deleteRecursive(File file, boolean root) {
        if (file != null) {
            if (file.isDirectory()) {
                String[] files = file.list();
                for (String temp : files) {
                    File childFile = new File(file, temp);
                    if (!deleteRecursive(childFile, false)) {
                        return false;
                    }
                }
                if (root) return false;
                Log.i("***DEL CACHE DIR", "FNAME:" + file.getAbsolutePath());
                return file.delete();
            } else if (file.isFile()) {
                Log.i("***DEL CACHE FILE", "FNAME:" + file.getAbsolutePath());
                return file.delete();
            }
        }
        return false;
    }


    /**
     * The Spanned text is shown as the dialog message with a single close button.
     */
    public static void showHtmlDialog(Context context, Spanned mSpanned) {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(context);
        builder.setMessage(mSpanned);
        builder.setNegativeButton(context.getString(R.string.str_btn_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    /**
     * On a transport error the user sees the connection toast. Otherwise the callback gets the
     * reply's "blocked" flag, false when absent. A reply that is not JSON is only logged and the
     * callback is not called.
     */
    public static void togglePostState(final Context context, int boomId, int act, final BlockCallback callback) {
        String url = AppHelper.baseUrl + "/post_state.php?post_id=" + boomId + "&act=" + act;
        if (debug) Log.i("***BLOCK COMMENTS", "URL:" + url);
        Ion.with(context).load(url).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e != null) {
                    showConnectionError(context);
                } else {
                    if (debug) Log.i("***BLOCK COMMENTS", "RES:" + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean blocked = false;
                        if (jsonObject.has("blocked")) blocked = jsonObject.getBoolean("blocked");
                        if (callback != null) callback.onBlock(blocked);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                }
            }
        });
    }


    /**
     * Called with no arguments when the user confirms an action or a request succeeds.
     */
    public interface ActionCallback {
        void onAction();
    }

    /**
     * Receives the blocked state parsed by togglePostState.
     */
    interface BlockCallback {
        void onBlock(Boolean blocked);
    }

    /**
     * Receives the raw error value from the chat server in openChat.
     */
    public interface ErrorCallback {
        void onError(String error);
    }


    /**
     * Codes e0001 to e0006 are compared case-insensitively; any other code gets the generic
     * unknown-error text.
     */
    static void showLoginError(Context context, String error) {
        String errorText = context.getString(R.string.str_error_unknown);
        if (error.equalsIgnoreCase("e0001")) {
            errorText = context.getString(R.string.str_error_login_pass);
        } else if(error.equalsIgnoreCase("e0002")) {
            errorText = context.getString(R.string.str_error_login_symbols);
        } else if (error.equalsIgnoreCase("e0003")) {
            errorText = context.getString(R.string.str_error_login_same);
        } else if (error.equalsIgnoreCase("e0004")) {
            errorText = context.getString(R.string.str_error_pass_short);
        } else if (error.equalsIgnoreCase("e0005")) {
            errorText = context.getString(R.string.str_error_email_symbols);
        } else if (error.equalsIgnoreCase("e0006")) {
            errorText = context.getString(R.string.str_error_email_same);
        }
        Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
    }

    /**
     * The token is cleared only when the request succeeds; on failure the user sees the connection
     * toast. The dialog, when given, is dismissed in both cases.
     */
    static void logout(final androidx.appcompat.app.AlertDialog dialog, final Context context) {
        Ion.with(context).load(baseUrl + "/logout.php").asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e != null) {
                    e.printStackTrace();
                    showConnectionError(context);
                } else {
                    saveToken(context, "");
                    Log.i("***doLogout", "RESULT:" + result);
                }
                if (dialog != null) dialog.dismiss();
            }
        });
    }

    public static void showUnknownError(Context context) {
        Toast.makeText(context, R.string.str_error_unknown_try_again, Toast.LENGTH_LONG).show();
    }


    /**
     * The result depends only on whether custom equals "banner".
     */
    public static String getAdUnitId(SharedPreferences sPref, String custom) {
        if ("banner".equals(custom)) return "YOUR_BANNER_AD_UNIT_ID";
        return "YOUR_AD_UNIT_ID";
    }

    /**
     * The server's HTML reply is logged and shown in a dialog; nothing is shown when the request
     * fails.
     */
    static void showUserHistory(final Context context, int anuid) {
        String url = baseUrl + "/user_info.php?uid=" + anuid;
        Ion.with(context).load(url).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (result != null) {
                    Log.i("***HISTORY", "HTML:" + result);
                    Spanned mSpanned = Html.fromHtml(result);
                    showHtmlDialog(context, mSpanned);
                }
            }
        });
    }


    //Стандартный набор заголовков запроса
    static Map getRequestHeaders(Context context) {
        // Headers for requests to the app's own host: the persistent device id, the session token
        // (empty when logged out), and fixed ver and build values.
        Map<String, String> map = new HashMap<>();
        map.put("device-id", getDeviceId(context));
        map.put("token", getToken(context));
        map.put("ver", "21");
        map.put("build", "1");
        return map;
    }


    /**
     * Chooses a plural form from the last digit: 1 gives form 1 (except 11), 2 to 4 give form 2,
     * and anything else gives form 3. So 21 uses form 1, 12 uses form 2, and 15 uses form 3.
     */
    static String formatAnswerCount(Context context, int count) {
        String ret = "";
        // Integer division drops the last digit, so count - count/10*10 is that digit; for
        // example, 37 - 30 = 7. Negative counts give a negative digit and fall to form 3.
        float ostatok2 = Math.round(count - count / 10 * 10);
        if(ostatok2 == 1 && count != 11) {
            ret = String.format(context.getString(R.string.str_time_answer1),count);
        } else if (ostatok2 == 2 || ostatok2 == 3 || ostatok2 == 4) {
            ret = String.format(context.getString(R.string.str_time_answer2), count);
        } else {
            ret = String.format(context.getString(R.string.str_time_answer3),count);
        }
        return ret;
    }


    //Функция подписки и отписки от топика
    static void subscribeTopic(String topic, int how, String lan) {
        // how equal to 1 subscribes and any other value unsubscribes. The topic gets "_" plus lan
        // unless lan is empty, so a null lan produces a "_null" suffix.
        try {
            if (how == 1) {
                FirebaseMessaging.getInstance().subscribeToTopic(Objects.equals(lan, "") ? topic : topic + "_" + lan);
                if (debug) Log.i("***SUBSCRIBE", "TO:" + topic + " locale:" + lan);
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(Objects.equals(lan, "") ? topic : topic + "_" + lan);
                if (debug) Log.i("***UN SUBSCRIBE", "TO:" + topic + " locale:" + lan);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A random UUID is made on the first call on a device, stored, and then reused from the static
     * cache; it changes only when the app's preferences are cleared.
     */
    public static synchronized String getDeviceId(Context context) {
        if (cachedDeviceId == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
            cachedDeviceId = sharedPrefs.getString("PREF_UNIQUE_ID", null);
            if (cachedDeviceId == null) {
                cachedDeviceId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("PREF_UNIQUE_ID", cachedDeviceId);
                editor.commit();
            }
        }
        return cachedDeviceId;
    }


    /**
     * Same key order as getAuthorId, but JSON errors reach the caller instead of yielding 0.
     */
    public static int parseAuthorId(JSONObject mjObject) throws JSONException {
        int authorId = 0;
        if (mjObject.has("author") && mjObject.has("author_name")) {
            authorId = mjObject.getInt("author");
        }
        if (mjObject.has("author_id") && mjObject.has("author")) {
            authorId = mjObject.getInt("author_id");
        }
        if (mjObject.has("post_autor")) {
            JSONObject jObj = mjObject.getJSONObject("post_autor");
            authorId = jObj.getInt("user_id");
        }
        return authorId;
    }


    /**
     * The token is read after MyApplication's refresh call. A failed task makes getResult throw,
     * which is caught, so nothing is sent.
     */
    static void fetchFcmToken(final Context context) {
        MyApplication.refreshFirebaseToken(context);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                try {
                    String token = (String) task.getResult();
                    if (debug) Log.d("***getFCM", "FCM:" + token);
                    sendFcmToken(context, token);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    //Функция форматирования возраста постов в читаемый вид
    public static String formatTimeAgo(Context context, long dtSeconds) {
        String ret = "";
        // Whole minutes, truncated; for example, 3599 s gives 59.
        long dtMin = (int) (dtSeconds / 60F);
        // Negative or very small ages, under 5 s, all show the "now" text.
        if (dtSeconds < 5) {
            ret = context.getString(R.string.str_time_now);
        } else if (dtSeconds < 60) {
            // Seconds use the same last-digit plural rule as formatAnswerCount, with 11 excluded
            // from form 1.
            float ostatok2 = Math.round(dtSeconds - (int) (dtSeconds / 10) * 10);
            if (ostatok2 == 1 && dtSeconds != 11) {
                ret = String.format(context.getString(R.string.str_time_sec1), (int) dtSeconds);
            } else if (ostatok2 == 2 || ostatok2 == 3 || ostatok2 == 4) {
                ret = String.format(context.getString(R.string.str_time_sec2), (int) dtSeconds);
            } else {
                ret = String.format(context.getString(R.string.str_time_sec3), (int) dtSeconds);
            }
        } else if (dtSeconds < 120) {
            ret = context.getString(R.string.str_time_min4);
        } else if (dtMin < 60) {
            float ostatok2 = Math.round(dtMin - (int) (dtMin / 10) * 10);
            if (ostatok2 == 1 && dtMin != 11) {
                ret = String.format(context.getString(R.string.str_time_min1), (int) dtMin);
            } else if (ostatok2 == 2 || ostatok2 == 3 || ostatok2 == 4) {
                ret = String.format(context.getString(R.string.str_time_min2), (int) dtMin);
            } else {
                ret = String.format(context.getString(R.string.str_time_min3), (int) dtMin);
            }
        } else if (dtMin < 120) {
            ret = context.getString(R.string.str_time_hour4);
        } else if (dtMin < 1440) {
            // In this branch dtMin is 120 to 1439, so hours runs from 2 to 23. 21 takes form 1; 2,
            // 3, 4, 22 and 23 take form 2; the rest take form 3.
            int hours = (int) Math.floor(dtMin / 60F);
            if (hours == 21) {
                ret = String.format(context.getString(R.string.str_time_hour1), hours);
            } else if (hours == 2 || hours == 3 || hours == 4 || hours == 22 || hours == 23) {
                ret = String.format(context.getString(R.string.str_time_hour2), hours);
            } else {
                ret = String.format(context.getString(R.string.str_time_hour3), hours);
            }
        } else if (dtMin < 2880) {  //>1440 && < 2880
            ret = context.getString(R.string.str_time_yestarday);
        } else if (dtMin < 10080) { //>2880 && <10080
            // Floor of whole days; for example, 4000 min gives 2. This range covers days 2 to 6.
            int days = (int) Math.floor(dtMin / 1440F);
            ret = String.format(context.getString(R.string.str_time_day), days);
        } else if (dtMin < 20160) { //>10080 && <20160
            ret = context.getString(R.string.str_time_week2);
        } else if (dtMin < 44640) { //>20160 && < 44640
            // Whole weeks up to 31 days; for example, 43,200 min (30 days) gives 4.
            int weeks = (int) Math.floor(dtMin / 10080F);
            ret = String.format(context.getString(R.string.str_time_week), weeks);
        } else if (dtMin < 87840) { //>44640 && < 87840
            ret = context.getString(R.string.str_time_month2);
        } else if (dtMin < 525960) {  //>87840  && < 525960
            // Months here are 30-day blocks of 43,200 min; for example, 100,000 min gives 2. The
            // branch ends at 525,960 min, which is 365.25 days.
            int months = (int) Math.floor(dtMin / 43200F);
            ret = String.format(context.getString(R.string.str_time_month), months);
        } else if (dtMin < 1052640) {  //>525960 && < 1052640
            ret = context.getString(R.string.str_time_year1);
        } else {
            ret = context.getString(R.string.str_time_year2);
        }
        return ret;
    }


    //get chat id
    public static void openChat(final Context context, final int suid, final String uname, final int ava_tm, final ErrorCallback errorCallback) {
        // The reply is handled in order. An "error" key goes to the callback, if one is given, and
        // stops. A "login" key opens the login screen. Otherwise chat_id and uid must both be
        // non-zero, or the connection toast appears. A null or non-JSON reply also ends in that
        // toast.
        String url = chatUrl + "/check.php?uid=" + suid;
        Ion.with(context).load(url).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (debug) Log.i("***GET CHAT ID", "RESULT:" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("error")) {
                        String error = jsonObject.getString("error");
                        if (errorCallback != null) errorCallback.onError(error);
                        return;
                    }
                    if (jsonObject.has("login")) {
                        openLogin(context);
                        return;
                    }
                    final int chatId = jsonObject.getInt("chat_id");
                    final int uid = jsonObject.getInt("uid");
                    if (chatId == 0 || uid == 0) {
                        showConnectionError(context);
                    } else {
                        // ChatActivity gets the chat id and uid from the server and the caller's
                        // suid, name and avatar time.
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("CHAT_ID", chatId);
                        intent.putExtra("UID", uid);
                        intent.putExtra("AVA_TM", ava_tm);
                        intent.putExtra("SUID", suid);
                        intent.putExtra("NAME", uname);
                        context.startActivity(intent);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    showConnectionError(context);
                }
            }
        });
    }

    /**
     * Signs out of Google sign-in and revokes its access, then logs out of the second login
     * manager. Any failure is only logged.
     */
    public static void signOut(Context context) {  //SIGN OUT
        try {
            com.google.android.gms.auth.api.signin.GoogleSignInClient googleSignInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(context.getString(R.string.google_server_client_id)).requestEmail().requestProfile().build());
            googleSignInClient.signOut();
            googleSignInClient.revokeAccess();
            com.facebook.login.LoginManager.getInstance().logOut();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any stored referrer string, including the error markers written below, counts as done, so
     * the referrer client is queried at most once per install. After that, sendExtra only resends
     * the stored values.
     */
    static void fetchInstallReferrer(final Context context, final SharedPreferences sPrefs, boolean sendExtra) {
        String url = sPrefs.getString(installReferrerKey, null);
        if (debug) Log.i("***INSTALL REFERRER", "URL:" + url);
        if (url != null) {
            if (sendExtra) sendInstallExtra(context, sPrefs);
            return;
        }
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                String referrerUrl = "";
                long referrerClickTime = 0;
                long appInstallTime = 0;
                // 0 is OK, 1 is SERVICE_UNAVAILABLE and 2 is FEATURE_NOT_SUPPORTED in the
                // install-referrer API. Any other code stores "" with zero times, which still
                // counts as done on the next call.
                switch (responseCode) {
                    case 0:
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            referrerUrl = response.getInstallReferrer();
                            referrerClickTime = response.getReferrerClickTimestampSeconds();
                            appInstallTime = response.getInstallBeginTimestampSeconds();
                        } catch (Exception e) {
                            e.printStackTrace();
                            referrerUrl = "ERROR";
                        }
                        break;
                    case 2:
                        referrerUrl = "FEATURE_NOT_SUPPORTED";
                        break;
                    case 1:
                        referrerUrl = "SERVICE_UNAVAILABLE";
                        break;
                }
                // commit is synchronous and runs before sendInstallExtra, which reads these same
                // keys back from sPrefs.
                SharedPreferences.Editor editor = sPrefs.edit();
                editor.putString(installReferrerKey, referrerUrl);
                editor.putLong(installReferrerClickTimeKey, referrerClickTime);
                editor.putLong(installReferrerInstallTimeKey, appInstallTime);
                editor.commit();
                sendInstallExtra(context, sPrefs);
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        });
    }

    /**
     * The callback runs whenever the request itself succeeds, without looking at the reply body.
     */
    public static void blockUser(final Context context, int blocked_id, final ActionCallback callback) {
        String url = AppHelper.baseUrl + "/doblock.php?blocked_id=" + blocked_id + "&act=1&type=2&bt=2";
        if (debug) Log.i("***BLOCK PROC", "URL:" + url);
        Ion.with(context).load(url).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e != null) {
                    AppHelper.showConnectionError(context);
                } else {
                    if (callback != null) callback.onAction();
                }
            }
        });
    }

    /**
     * Compares usable space in the cache directory, in whole MB, with minFreeSpaceMb; 49 MB gives
     * true and 50 gives false. Errors give false.
     */
    public static boolean hasLowSpace(Context context) {
        try {
            long mbFree = context.getCacheDir().getUsableSpace() / 1048576L;
            if (debug) Log.i("***SPACE", "MB:" + mbFree);
            if (mbFree < minFreeSpaceMb) return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shares the store page for this package through a chooser; failures are only logged.
     */
    public static void shareApp(Context context) {
        final String appPackageName = context.getPackageName();
        try {
            String text = "http://play.google.com/store/apps/details?id=" + appPackageName;
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.str_post_menu_share_app)));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Content URIs ask the resolver, and anything else is looked up by its lowercased file
     * extension. Either path can return null, for example for an unknown extension or a name with
     * no extension.
     */
    public static String getMimeType(Context context, Uri uri) {
        String mimeType;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    //Flags 0x01 GIF 0x02 VIDEO
    public static int getMediaFlags(SharedPreferences sPref) {
        // Bit 0 comes from the GIF setting and bit 1 from the video setting, both defaulting to 1,
        // so the default is 3 and GIF off with video on gives 2. This relies on each stored value
        // being 0 or 1, since a larger value spills into other bits.
        int ret = 0;
        int startGif = sPref.getInt(contentGifKey, 1);
        ret |= startGif;
        int startVideo = sPref.getInt(contentVideoKey, 1);
        ret |= startVideo << 1;
        return ret;
    }

    /**
     * Returns null as the Kotlin Unit that the fingerprint callback's type requires, after caching
     * the id and writing it to preferences.
     */
    private static Unit saveSignature(SharedPreferences sharedPrefs, com.fingerprintjs.android.fingerprint.DeviceIdResult response) {
        cachedSignature = response.getDeviceId();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("PREF_UNIQUE_SIGNATURE", cachedSignature);
        editor.commit();
        return null;
    }

    /**
     * When nothing is stored, the fingerprint request starts in the background and this call
     * returns "". The value appears once saveSignature runs, and every call made before then
     * starts another request.
     */
    public static synchronized String getSignature(final Context context) {
        if (cachedSignature == null) {
            final SharedPreferences sharedPrefs = context.getSharedPreferences("PREF_UNIQUE_SIGNATURE", Context.MODE_PRIVATE);
            cachedSignature = sharedPrefs.getString("PREF_UNIQUE_SIGNATURE", null);
            if (cachedSignature == null) {
                com.fingerprintjs.android.fingerprint.Fingerprinter client = com.fingerprintjs.android.fingerprint.FingerprinterFactory.create(context);
                client.getDeviceId(com.fingerprintjs.android.fingerprint.Fingerprinter.Version.V_5, response -> saveSignature(sharedPrefs, response));
            }
        }
        return (cachedSignature == null ? "" : cachedSignature);
    }


    /**
     * Adds the __a=1 query flag. "a?b=1" becomes "a?b=1&__a=1", "path/x/" becomes "path/x/?__a=1",
     * and "path/x" becomes "path/x/?__a=1".
     */
    static String appendJsonFlag(String link) {
        if (link.contains("?")) {
            link += "&__a=1";
        } else if (link.endsWith("/")) {
            link += "?__a=1";
        } else {
            link += "/?__a=1";
        }
        return link;
    }

    /**
     * Returns "nl" when the platform records no installer and "er" when the lookup throws.
     */
    public static String getInstallerName(Context context) {
        String ret;
        try {
            final String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            String installerName = packageManager.getInstallerPackageName(packageName);
            if (installerName == null) installerName = "nl";
            ret = installerName;
        } catch (Exception e) {
            e.printStackTrace();
            ret = "er";
        }
        return ret;
    }

    /**
     * Shared text containing this host is one of the app's own post links (see
     * PostActivity.getShareUrl).
     */
    static String appLinkMarker = domain;
    static String savedSettingKey = "KEY_SET_SAVED_SETTING";
    static String loginModeKey = "KEY_LOGIN_MODE";

    /**
     * Makes sure the channels exist before the push service posts to them, also when MainActivity
     * has not created them yet.
     */
    static void prepareNotifications(Context context) {
        MainActivity.createNotificationChannels(context);
    }

    // Display size in pixels, read when the class loads; PostActivity sizes its views from it.
    public static int screenWidth = android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels;
    /**
     * Read from system resources once, when the class loads, so later rotations or window changes
     * do not update screenWidth or screenHeight.
     */
    public static int screenHeight = android.content.res.Resources.getSystem().getDisplayMetrics().heightPixels;

    // Flags the dev menu's cache clearing sets in ProfileActivity.
    static String PREF_CACHE_FLAG_MAIN = "KEY_CACHE_FLAG_MAIN";
    static String PREF_CACHE_FLAG_LISTS = "KEY_CACHE_FLAG_LISTS";
}
