/*
 * Runs the app's main feed: it requests pages of posts as JSON through Ion, drops rows it already
 * holds, and shows them one per page in a RecyclerView whose centred item becomes the adapter's
 * primary item. Intents from notification taps, app links and share actions become either a reload
 * aimed at one post or pending media for the create flow, and handleIntent's return value tells
 * onCreate whether to start the default "new" load 500 ms later. On every resume a check request
 * updates the new-post badge, a margin value, the ad and create switches, and may replace a stale
 * list. Fields here and inherited list state such as posts, position, loadedCount and
 * pendingAction are shared by the load callback, the scroll listener and the lifecycle methods.
 */
package com.fenlavan.memes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.koushikdutta.ion.Ion;
import text.ContentTextUtils;

import com.fenlavan.memes.add.SearchActivity;
import com.fenlavan.memes.chat.LastInfoActivity;
import com.fenlavan.memes.intro.AppIntroActivity;
import com.fenlavan.memes.shorts.PreCachingLayoutManager;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.ump.FormError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends PostActivity, whose list fields (posts, postAdapter, recyclerView, layoutManager,
 * position, loadingInProgress, hasMore) this class fills and moves through. The layout-change
 * listener only reacts to real size changes.
 */
public class MainActivity extends PostActivity implements
        View.OnLayoutChangeListener
{
    LinearLayout profileButton;
    LinearLayout searchButton;

    /**
     * Tab for the "new" list. Its children are found by tag: "1" is the icon and "2" the label
     * (see setTabSelected), and "3" is the count badge (see updateNewCount).
     */
    View newTagButton;
    LinearLayout bestTagButton;
    View sandTagButton;

    View lastButton;
    LinearLayout approveButton;

    /**
     * Holds the fast moderation buttons. setDevBarVisible shows it only while the approve list is
     * loaded in debug builds.
     */
    View devBar;
    TextView speedButton;
    TextView messageCountView;
    RelativeLayout mainBar;
    ImageButton fastHotButton;
    ImageButton fastRepeatButton;
    ImageButton fastStayButton;
    ImageButton fastLockButton;
    ImageButton fastInProfileButton;
    ImageButton fastEditButton;

    RelativeLayout adContainer;

    private BroadcastReceiver refreshReceiver;

    /**
     * Tag put on the work-info TextView, so that a later check response without work_info can find
     * it in adContainer and remove it.
     */
    final int workInfoTagId=334455;
    String workInfo;

    boolean isFirstRun=true;
    int savedIntSetting;
    /**
     * Id of the top post of the "new" list, recorded once by scrollToPost and sent as "first" to
     * check.php. It is reset to 0 before every fresh "new" load so that the next load records it
     * again.
     */
    int firstPostId=0;
    /**
     * Echoes the server's last_check value back as "lc" on the next check. It starts at 0.
     */
    long lastCheck =0;

    boolean keepPosition=true;

    /**
     * Count shown on the new tab and persisted under newCountKey. When it is 0 and the "new" list
     * is already open, a tap on the tab asks before reloading.
     */
    int newCount=0;
    boolean rateCheckPending=false;
    /**
     * True means the next back press advances the feed and warns. It is false for 2 s after such a
     * press, and a back press inside that window leaves the screen.
     */
    boolean exitPending=true;
    boolean workInfoShown =false;
    /**
     * Post to open. The next list URL carries it as post_id and loadList then clears it. While it
     * is non-zero, checkServerStatus ignores the server's reload hint.
     */
    int targetPostId =0;
    /**
     * One-shot flag: while it is true, the next shouldReloadOnStart call only clears it. It starts
     * true, so the first check after launch cannot replace the load started by onCreate.
     */
    boolean skipReload =true;
    boolean listInitialized =true;
    /**
     * Set when the intro activity is started. onCreate then returns early and skips the rate
     * timer, the receiver setup and the first list load.
     */
    boolean introShown=false;

    /**
     * On API 26 and later, registers five channels: memes_new, memes_comments, memes_answer and
     * memes_chat at default importance, and memes_cnt at minimum importance. Android allows
     * re-creating an existing id, which only updates its name and description, so calling this on
     * every onCreate is allowed. If one step throws, the channels created before it remain and the
     * rest are skipped.
     */
    static void createNotificationChannels(Context context) {
        // Create the NotificationChannel
        if (Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                CharSequence name = context.getString(R.string.channel_new);
                String id = "memes_new";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                mChannel.setDescription(context.getString(R.string.channel_new_description));
                notificationManager.createNotificationChannel(mChannel);

                name = context.getString(R.string.channel_comments);
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                id = "memes_comments";
                mChannel = new NotificationChannel(id, name, importance);
                mChannel.setDescription(context.getString(R.string.channel_comments_description));
                notificationManager.createNotificationChannel(mChannel);

                name = context.getString(R.string.channel_answer);
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                id = "memes_answer";
                mChannel = new NotificationChannel(id, name, importance);
                mChannel.setDescription(context.getString(R.string.channel_answer_description));
                notificationManager.createNotificationChannel(mChannel);

                name = context.getString(R.string.channel_cnt);
                // Minimum importance: notifications on this channel make no sound and show no
                // status-bar icon.
                importance = NotificationManager.IMPORTANCE_MIN;
                id = "memes_cnt";
                mChannel = new NotificationChannel(id, name, importance);
                mChannel.setDescription(context.getString(R.string.channel_cnt_description));
                notificationManager.createNotificationChannel(mChannel);

                name = context.getString(R.string.chat_notification_channel);
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                id = "memes_chat";
                mChannel = new NotificationChannel(id, name, importance);
                mChannel.setDescription(context.getString(R.string.chat_notification_channel_description));
                notificationManager.createNotificationChannel(mChannel);
            }
            catch (Exception e) {e.printStackTrace();}
        }
    }

    private static void handleConsentError(final FormError error) {
        // consent form errors are ignored
    }


    /**
     * Stores the count, writes it on the badge and hides the badge at zero. For example, 5 shows
     * "5" and 0 sets GONE. commit writes the value synchronously, unlike the apply used in
     * saveLastPauseTime.
     */
    private void updateNewCount(int count){
        newCount = count;

        TextView tv=newTagButton.findViewWithTag("3");
        String sNum=""+count;

        tv.setText(sNum);
        tv.setVisibility(count==0?View.GONE:View.VISIBLE);

        if (AppHelper.debug)
            Log.i("***NEW NUM", "NUM:"+sNum);

        SharedPreferences.Editor editor=prefs.edit();
        editor.putInt(AppHelper.newCountKey,count);
        editor.commit();

    }

    /**
     * Fetches one page of the named list. Only one request runs at a time: a call made while
     * loadingInProgress is set is dropped, not queued. With reload, all paging state is cleared
     * and listKey switches to the given list. Without it, the next page of the list is appended.
     */
    void loadList(final String list,final boolean reload)
    {

        if (loadingInProgress)
        {
            if (AppHelper.debug)
                Log.i("***LOAD LIST","RETURN LOADING");
            return;
        }

        setLoading(true);
        // The argument is inverted: setDevBarVisible(false) shows the dev bar. So in debug builds
        // the bar appears only for the approve list.
        if (AppHelper.debug)
            setDevBarVisible(!list.equalsIgnoreCase("approve"));

        if (posts==null)
            posts=new JSONArray();

        if (reload)
        {

            // The adapter's primary selection is cleared (position -1, id 0) before the adapter is
            // detached below, so no item from the old list stays primary.
            postAdapter.cycleSpeed(null,true);

            postAdapter.primaryPosition=-1;
            postAdapter.primaryPostId =0;
            postAdapter.setPrimaryItem(1,-1);

            hasMore =true;
            pendingAction=0;
            loadedCount=0;
            posts=new JSONArray();
            listKey=list;
            position =0;
            progressBar.setVisibility(View.VISIBLE);
            // The list stays blank with the progress bar showing until scrollToPost reattaches the
            // adapter after the first page arrives.
            recyclerView.setAdapter(null);

            // Only the "new" list tracks a first post id and a badge count, so reopening it zeroes
            // both.
            if (listKey.equalsIgnoreCase("new"))
            {
                firstPostId=0;
                updateNewCount(0);
            }

            updateTabs();
            listState =0;
        }

        // dt is the post_date of the last post held. It is 0 on a reload or an empty list and is
        // sent along with the offset.
        int dt=0;
        if (posts.length()>0)
        {
            try
            {
                dt=posts.getJSONObject(posts.length()-1).getInt("post_date");
            }
            catch(Exception e) {e.printStackTrace();}
        }

        // The offset counts kept posts plus pendingAction, the number of server rows dropped as
        // duplicates or id 0, so the next page starts after every row the server has already sent.
        // Example: 30 kept and 2 dropped give offset 32.
        int offset=posts.length()+pendingAction;
        int filter= AppHelper.getMediaFlags(prefs);
        // Example of the result: baseUrl + "/new.php?filter=F&cnt=P&offset=0&dt=0" for a reload of
        // "new".
        String url= AppHelper.baseUrl+"/"+list+".php?filter="+filter+"&cnt="+pageSize+"&offset="+offset+"&dt="+dt;

        // The target is used once. The field is cleared and the stored notification id is reset to
        // 0, so later pages and reloads do not repeat it.
        if (targetPostId !=0) {
            url += ("&post_id=" + targetPostId);
            targetPostId =0;
            AppHelper.saveNotificationId(prefs,0);
        }

        if (AppHelper.debug)
            Log.i("***LOAD LIST","RELOAG:"+reload+" CURRENT_PAGE:"+position+"  URL:"+url);

        Ion.with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback() {
                    public void onResult(Exception error, String data)
                    {
                        // The flag is cleared before parsing, so a page that fails to parse does
                        // not block the next loadList call.
                        setLoading(false);

                        try
                        {
                            targetPostId =0; // reset target post
                            if (data!=null)
                            {
                                // On success, a reload goes to index 0 through scrollToPost, which
                                // also reattaches the adapter and sets the count. A later page
                                // only updates the count. Either way the reload button is hidden.
                                appendPosts(data);

                                if (reload)
                                {
                                    scrollToPost(0);
                                }
                                else {
                                    // If appendPosts kept nothing, the size equals loadedCount,
                                    // and updateListSize sets hasMore false, which stops further
                                    // paging.
                                    updateListSize(posts.length());
                                }

                                container.setVisibility(View.INVISIBLE);
                                return;
                            }
                        }
                        catch(Exception e)
                        {
                            if (AppHelper.debug)
                                e.printStackTrace();
                        }

                        // A null body or a parse failure reaches this point. On a reload the
                        // reload button is shown. On a paging request nothing changes on screen,
                        // and the next scroll near the end tries again.
                        if (reload)
                        {
                            container.setVisibility(View.VISIBLE);
                            if (error!=null && AppHelper.debug)
                                error.printStackTrace();
                        }
                    }

                    @Override
                    public void onCompleted(Exception error, Object data)
                    {
                        onResult(error, (String) data);
                    }
                });
    }

    /**
     * Stored state of the rate prompt: a count from 0 to 20 between prompts, or a negative value
     * after the user rated (-100) or chose never (-200).
     */
    int getAskRateState()
    {
        return prefs.getInt("KEY_ASK_RATE",0);
    }

    /**
     * Returns true when the caller should still start the default "new" load. It returns false
     * when a notification click or an app link has already started a reload of the target post.
     */
    boolean handleIntent(final Intent intent)
    {
        // A null intent means nothing was targeted, so the caller runs its default load.
        if (intent==null)
            return true;

        boolean result=true;

        try
        {
            String action = intent.getAction();
            String type = intent.getType();

            if (AppHelper.debug)
                Log.i("***HANDLE INTENT", "ACT:" + action+"  TYPE:"+type);

            // A VIEW intent with data is an app link. If handleAppLink parsed an id, a reload is
            // now in progress and false tells the caller to skip its default load. If parsing
            // failed, true lets the default load run.
            if (Intent.ACTION_VIEW.equals(action)) {
                Uri intentData = intent.getData();
                if (intentData != null) {
                    handleAppLink(intentData.toString());
                    return !loadingInProgress;
                }
            }

            if (intent.hasExtra("TODO")) {
                AppHelper.cancelNotifications(this);
                int cmd=intent.getIntExtra("TODO",0);
                if (cmd== AppHelper.requestCodePost)
                {
                    // The post id is read from prefs, where it was saved earlier, not from the
                    // intent.
                    targetPostId =AppHelper.getNotificationId(prefs);
                    Log.i("***NOTIFICATION CLICK", "PARAM:" + targetPostId);

                    // check for launch from history
                    int fl=intent.getFlags();
                    // A launch from recents returns true, so the default load still runs. The
                    // targetPostId read just above is still appended to that load.
                    if ((fl& Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)!=0)
                    {
                        Log.i("***HANDLE INTENT", "FORM HISTORY:");
                        return true;
                    }
                    else if (targetPostId !=0)
                    {
                        // skipReload stops the check started by onResume from replacing this
                        // targeted load with a fresh "new" list.
                        skipReload =true;
                        loadList(listKey,true);
                        return false;
                    }
                }

                if (cmd== AppHelper.requestCodeChat) {
                    // The chat screen opens after 800 ms on uiHandler. The method returns true so
                    // the feed still loads behind it.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openLastInfo();
                        }
                    }, 800);
                    return true;
                }
            }

            // Codes stored for the create flow: 2 image, 4 video, 7 web link, and 0 when nothing
            // usable was shared.
            int actionType=0;
            Uri mediaUri = null;

            if (Intent.ACTION_SEND.equals(action) && type != null)
            {
                if (type.startsWith("image/"))
                {
                    mediaUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    actionType = (mediaUri == null ? 0 : 2);
                } else
                if (type.startsWith("video/"))
                {
                    mediaUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    actionType = (mediaUri == null ? 0 : 4);
                }

                // A separate if: text/plain never matches the image or video branches above, so
                // only one branch sets mediaUri.
                if ("text/plain".equals(type))
                {
                    // Handle text being sent
                    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (text!=null)
                    {
                        text=text.trim();
                        if (AppHelper.debug)
                            Log.i("***START INTENT DATA","TEXT:"+text);

                        // Shared text containing the app-link marker is handled like a VIEW link,
                        // and the same return rule applies.
                        if (text.contains(AppHelper.appLinkMarker)) {
                            handleAppLink(text);
                            return !loadingInProgress;
                        }

                        // Any other http or https text becomes the media URI with code 7. Text
                        // that is not a URL is ignored.
                        if (text.startsWith("https://")||text.startsWith("http://"))
                        {
                            mediaUri=Uri.parse(text);
                            actionType= 7;
                        }
                    }
                }

                // The URI and its code are stashed in fields and pendingMedia is set for
                // checkLogin to pick up. result stays true, so the feed loads as well.
                if (mediaUri!=null)
                {
                    if (AppHelper.debug)
                        Log.i("***INTENT URI", "TYPE:"+actionType+ "  URI:" + mediaUri);
                    result=true;

                    this.actionType=actionType;
                    this.mediaUri=mediaUri;
                    pendingMedia =true;
                    checkLogin();
                }
            }
        }
        catch(Exception e)
        {
            // Any exception is reported under "INTENT" and the method returns true, so the default
            // load still runs.
            e.printStackTrace();
            AppHelper.reportError(this,e,"INTENT",0);
        }

        return result;
    }


    /**
     * Parses one page and appends the posts not already held. An empty page sets hasMore false.
     * Each incoming row is checked only against the last 100 held posts; with 250 held, the check
     * starts at index 150. Rows kept earlier in the same page are inside that range, so duplicates
     * within one page are caught too.
     */
    void appendPosts(String json) throws JSONException
    {
        JSONArray list=new JSONArray(json);
        if (list.length()==0)
        {
            hasMore =false;
            return;
        }

        int start=(posts.length()-100);
        if (start<0)
            start=0;

        if (AppHelper.debug)
        {
            if (list.length()>0)
                Log.i("***MAIN LIST ","START POS:"+start+" RES:"+list.getJSONObject(0));
        }

        for(int i=0;i<list.length();i++)
        {
            boolean bAdd=true;

            JSONObject p=list.getJSONObject(i);
            // A row without post_id throws a JSONException out to the load callback. Rows appended
            // before it stay in posts.
            int postId=p.getInt("post_id");

            // Rows with id 0 are never added, but they count in pendingAction so the offset skips
            // past them.
            if (postId!=0)
            {
                for(int j=start;j<posts.length();j++)
                {
                    JSONObject p1=posts.getJSONObject(j);
                    if (postId==p1.getInt("post_id"))
                    {
                        // Every skipped row adds one to pendingAction. loadList adds it to the
                        // next offset and resets it on reload.
                        pendingAction++;
                        bAdd=false;
                        break;
                    }

                    // check for duplicate content; an empty content matches nothing
                    String s=ContentTextUtils.normalize(p1.getString("post_content"));
                    // The incoming raw content is tested for ending with the held post's
                    // normalized content. Example: held "abc" and incoming "xyz abc" means the
                    // incoming row is skipped.
                    if (s.length()>0 && p.getString("post_content").endsWith(s))
                    {
                        pendingAction++;
                        bAdd=false;
                        break;
                    }
                }
            }
            else
            {
                pendingAction++;
                bAdd=false;
            }

            if (bAdd)
                posts.put(p);
        }

    }


    /**
     * After the id text is extracted, it is Base64-decoded, read as UTF-8 and parsed as an int
     * into targetPostId, and a reload of the current list starts. Bad Base64 or non-numeric text
     * is printed and nothing loads.
     */
    void handleAppLink(final String data)
    {
        Log.i("***HANDLE APP LINK", "DATA:" + data);

        // The post id is the part after the last '-' of the last path segment, or the whole last
        // segment if it has no '-'. Example: ".../picture/x-abc" gives "abc". A '-' in the host
        // does not count.
        String parts[] = data.substring(data.lastIndexOf('/') + 1).split("-");
        // With no '-', the whole string is split on '/'. String.split drops trailing empty
        // strings, so for "a/b/x/" the substring after the last '/' is "", which yields one part,
        // and the fallback's last element is "x".
        if (parts.length==1)
            parts = data.split("/");

        if (parts.length > 0)
        {
            try
            {
                String param = parts[parts.length - 1];
                // in case of a query part, which is dropped
                if (param.contains("?"))
                {
                    // '?' is a regex metacharacter, so it is escaped. Example: "abc?ref=1" gives
                    // "abc".
                    String[] str = param.split("\\?");
                    param = str[0];
                }

                Log.i("***HANDLE APP LINK", "PARAM:" + param);
                // Base64.decode throws IllegalArgumentException on bad input, which the catch
                // below handles.
                byte[] bd = Base64.decode(param, Base64.DEFAULT);
                targetPostId = Integer.parseInt(new String(bd, StandardCharsets.UTF_8));

                Log.i("***APP LINK OPEN", "LINK:" + data + " ID:" + targetPostId);
                loadList(listKey,true);
            }
            catch(Exception e) {e.printStackTrace();}
        }
    }

    void openLastInfo()
    {
        startActivity(new Intent(this,LastInfoActivity.class));
    }

    void openProfile()
    {
        Intent i=new Intent(this,ProfileActivity.class);
        i.putExtra("UID",0);
        startActivity(i);
    }

    void openSearch()
    {
        Intent i=new Intent(this,SearchActivity.class);
        // Passes on the showAds value set by the last check response.
        i.putExtra("ADS",showAds);
        startActivity(i);
    }

    /**
     * Tries the store app through the market scheme first. If no activity handles it, the same
     * details page opens in a browser.
     */
    void openStoreListing()
    {
        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Tints the tab's icon (tag "1") and label (tag "2"): green when selected, grey otherwise.
     */
    void setTabSelected( View v, boolean state)
    {
        ImageView iv=v.findViewWithTag("1");
        TextView tv=v.findViewWithTag("2");

        int nColor = state?getResources().getColor(R.color.colorGreenSelected): getResources().getColor(R.color.colorGrey);
        iv.setColorFilter(nColor);
        tv.setTextColor(nColor);
    }


    /**
     * Only the new and approve tabs reflect listKey. The best and sand tabs are hidden in
     * onCreate. The reload button is also hidden here.
     */
    void updateTabs()
    {
        setTabSelected(newTagButton,listKey.equalsIgnoreCase("new"));
        setTabSelected(approveButton,listKey.equalsIgnoreCase("approve"));

        container.setVisibility(View.GONE);
    }

    /**
     * One switch drives both the app-wide ads flag and the create button, which is the share
     * anchor.
     */
    void setCreateVisible(boolean state)
    {
        MyApplication.setAdsEnabled(this,state);

        shareAnchor.setVisibility(state?View.VISIBLE:View.GONE);
    }

    /**
     * With state true, the dev bar is hidden, approveMode is cleared and the snap helper is
     * detached, so the list scrolls freely. With false, the bar shows and PagerSnapHelper stops
     * the list on one post at a time.
     */
    void setDevBarVisible(boolean state)
    {
        approveMode=!state;
        devBar.setVisibility(state?View.GONE:View.VISIBLE);
        snapHelper.attachToRecyclerView(state?null:recyclerView);
    }

    void onLayoutSizeChanged()
    {
    }

    /**
     * Stamped in onStop and read by shouldReloadOnStart for its 10-minute rule. apply writes it
     * asynchronously.
     */
    void saveLastPauseTime()
    {
        SharedPreferences.Editor editor=prefs.edit();
        editor.putLong(AppHelper.listTimeKey,System.currentTimeMillis());
        editor.apply();
    }

    /**
     * The adapter is notified only when the count changed. An unchanged count means the last page
     * added nothing, so paging stops. Example: loadedCount 40 and size 40 sets hasMore false,
     * while size 60 notifies.
     */
    void updateListSize(int size)
    {
        if (loadedCount!=size)
        {
            loadedCount=size;
            postAdapter.notifyDataSetChanged();
        }
        else
        {
            hasMore =false;
        }
    }

    void saveAskRate(int value)
    {
        SharedPreferences.Editor editor=prefs.edit();
        editor.putInt("KEY_ASK_RATE",value);
        editor.commit();
    }

    /**
     * The badge shows only when both prefs are 1, and both default to 1. Counts above 99 read
     * "99+", for example 150. A zero count keeps the badge's space (INVISIBLE), while a disabled
     * badge uses GONE.
     */
    void updateMessageBadge()
    {
        int cen=prefs.getInt(AppHelper.cenKey,1);
        int showBadge=prefs.getInt(AppHelper.showUnreadKey,1);
        if (cen==1&&showBadge==1)
        {
            messageCountView.setVisibility(View.VISIBLE);
            int count=prefs.getInt(AppHelper.unreadMessageCountKey,0);
            if (count>99)
                messageCountView.setText("99+");
            else messageCountView.setText(""+count);
            messageCountView.setVisibility(count==0? View.INVISIBLE:View.VISIBLE);
        }
        else {
            messageCountView.setVisibility(View.GONE);
        }

    }

    /**
     * The dot pulses while there are pending events or the report flag is set, and is hidden with
     * its animation cleared otherwise. Errors are only printed.
     */
    void updateRedDot() {
        try {
            int eventsCount = prefs.getInt(AppHelper.eventsCountKey, 0);
            boolean eventReport = prefs.getBoolean(AppHelper.eventsReportKey, false);
            View mView = findViewById(R.id.red_dot);
            if (eventsCount > 0 || eventReport) {
                mView.setVisibility(View.VISIBLE);
                mView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse));
            } else {
                mView.clearAnimation();
                mView.setVisibility(View.GONE);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skipped while the app is waiting to recreate, or when showIntroKey is 1. Any other stored
     * value, including the default 0 and the value 2 checked in onStart, starts the intro with no
     * transition animation.
     */
    void showIntroIfNeeded()
    {
        if (((MyApplication)this.getApplication()).recreateNeeded)
            return;
        int showIntro=prefs.getInt(AppHelper.showIntroKey,0);
        if (showIntro==1)
            return;

        introShown=true;

        Intent i=new Intent(this,AppIntroActivity.class);
        startActivity(i);

        overridePendingTransition(0, 0);
    }

    /**
     * Adds at most one notice to adContainer until a check response without work_info clears
     * workInfoShown and removes the view.
     */
    void showWorkInfo()
    {
        if (workInfoShown)
            return;
        workInfoShown=true;

        TextView mv=new TextView(this);
        mv.setTextColor(getResources().getColor(R.color.colorGrey));
        mv.setBackgroundColor(getResources().getColor(R.color.colorMainBar));
        mv.setText(workInfo);
        mv.setTextSize(16);
        // findViewWithTag matches with equals, so the boxed Integer tag is found again by
        // checkServerStatus.
        mv.setTag(workInfoTagId);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // setMargins takes pixels, so the margin is 15 px on every side.
        rlp.setMargins(15,15,15,15);

        adContainer.addView(mv,rlp);

    }

    /**
     * Called after a reload lands: it sets the count, reattaches the adapter, jumps to startPos
     * and makes that post current. On an empty list, getJSONObject(0) throws, the exception is
     * caught and post stays null.
     */
    @Override
    public void scrollToPost(int startPos)
    {
        updateListSize(posts.length());

        progressBar.setVisibility(View.GONE);
        recyclerView.setAdapter(postAdapter);

        if (AppHelper.debug)
            Log.i("***MAKE PAGES", "STARTPOS:"+startPos+"  CURRENT_PAGE:"+position);
        position=startPos;

        keepPosition=false;
        layoutManager.scrollToPosition(startPos);

        // reset
        post=null;

        try
        {
            post=posts.getJSONObject(position);
            postId=post.getInt("post_id");

            // Recorded only while it is still 0, so later scrolling in the same "new" list does
            // not move it.
            if (firstPostId ==0&&listKey.equalsIgnoreCase("new"))
                firstPostId =postId;
        }
        catch(Exception e) {e.printStackTrace();}

        postAdapter.markPendingPlay();
    }

    // ------------------------------- life cycle ------------------------------- //


    @Override
    public void onBackPressed()
    {
        // On the first press, unless the approve list is open, the feed scrolls to the next loaded
        // post and likePost is called on it with code 8. A toast then asks for a second press.
        // Within the next 2 s, a second press exits through super.
        if (exitPending)
        {
            try
            {
                if (!listKey.equals("approve"))
                {
                    int index=visibleIndex+1;
                    // If the visible post is the last one loaded, no scroll happens, but the press
                    // still counts as the first of two.
                    if (index<loadedCount)
                    {
                        userScrolled=false;
                        recyclerView.smoothScrollToPosition(index);
                        JSONObject post=posts.getJSONObject(visibleIndex+1);
                        likePost(post,8);
                    }
                }
            }
            catch(Exception e){e.printStackTrace();}

            exitPending=false;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending=true;
                }
            },2000);
            Toast.makeText(this,R.string.str_ask_back_twice,Toast.LENGTH_LONG).show();
        }
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (AppHelper.debug)
            Log.i("***START", "CREATE:");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // The intro may start here. Views are still built below, but the method returns before the
        // first load.
        showIntroIfNeeded();
        savedIntSetting=prefs.getInt(AppHelper.savedSettingKey,1);
        createNotificationChannels(this);
        AppHelper.fetchFcmToken(this);

        ((MyApplication)this.getApplication()).reportLanguageChange("",
                prefs.getString(AppHelper.languageContentKey,AppHelper.defaultLanguageContent));

        imageView=findViewById(R.id.imgVolume);
        dislikeIcon=findViewById(R.id.imgLike);

        progressBar=findViewById(R.id.pbLoading);
        adContainer=findViewById(R.id.adRL);
        mainBar=findViewById(R.id.mainBar);
        messageCountView=(TextView) findViewById(R.id.messageCount);

        profileButton= (LinearLayout) findViewById(R.id.btn_profile);
        profileButton.setClickable(true);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openProfile();
            }
        });

        setTabSelected(profileButton,false);

        shareAnchor=findViewById(R.id.btn_create);
        shareAnchor.setClickable(true);
        shareAnchor.setOnClickListener(new View.OnClickListener()
        {@Override public void onClick(View v)
            {
                pendingMedia=false;
                checkLogin();
            } });
        setTabSelected(shareAnchor,false);

        searchButton= (LinearLayout) findViewById(R.id.btn_search);
        searchButton.setClickable(true);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openSearch();
            }
        });
        setTabSelected(searchButton,false);

        // MAIN TAGS
        newTagButton=(LinearLayout)findViewById(R.id.btn_tag_new);
        newTagButton.setClickable(true);
        newTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap on the already open "new" list with nothing new asks for confirmation
                // first. Any other tap reloads at once and clears the badge.
                if (newCount==0&&listKey.equals("new"))
                    confirmReopenNew();
                else
                {
                    firstPostId =0;
                    keepPosition=false;

                    loadList("new",true);
                    updateNewCount(0);
                }
            }
        });

        bestTagButton=(LinearLayout)findViewById(R.id.btn_tag_best);
        bestTagButton.setClickable(true);
        bestTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadList("best",true);
            }
        });

        sandTagButton=(LinearLayout)findViewById(R.id.btn_tag_sand);
        sandTagButton.setClickable(true);
        sandTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadList("sand",true);
            }
        });

        // The best and sand tabs are wired but hidden.
        bestTagButton.setVisibility(View.GONE);
        sandTagButton.setVisibility(View.GONE);

        lastButton=findViewById(R.id.btn_last);
        lastButton.setClickable(true);
        lastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLastInfo();
            }
        });

        approveButton=(LinearLayout)findViewById(R.id.btn_approve);
        approveButton.setClickable(true);
        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadList("approve",true);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.mList);

        menuAnchor=profileButton;

        snapHelper=new androidx.recyclerview.widget.PagerSnapHelper();
        postAdapter=new PostAdapter(this);

        int pageCount= AppHelper.getPageCount(this, prefs);
        // The extra layout size grows with the page-count setting, for example 3 pages gives 2400.
        layoutManager=new PreCachingLayoutManager(this, pageCount*800);
        layoutManager.setOrientation(verticalMode ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Set when the scroll enters SETTLING, after a fling or a snap, so the IDLE that
            // follows updates the current post. An IDLE reached without a settling phase leaves
            // position unchanged.
            boolean dragging=false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView,int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState==RecyclerView.SCROLL_STATE_SETTLING)
                    dragging=true;

                if (newState== RecyclerView.SCROLL_STATE_IDLE&&dragging)
                {
                    dragging =false;

                    if (AppHelper.debug)
                        Log.i("***NEED SE\u0415 POS","POS:"+visibleIndex+" HASMORE:"+ hasMore);

                    // visibleIndex holds the index last chosen in onScrolled. If that index is out
                    // of range, post stays null.
                    position=visibleIndex;

                    // Cleared first, so a failed lookup leaves post null instead of keeping the
                    // previous one.
                    post=null;
                    try
                    {
                        post=posts.getJSONObject(position);
                        postId=post.getInt("post_id");
                    }
                    catch(Exception e) {e.printStackTrace();}
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                int first = centerIndex(dy);

                // The adapter's primary item changes only when the centred index actually changes,
                // not on every scroll pixel.
                if (visibleIndex !=first) {
                    visibleIndex =first;
                    postAdapter.setPrimaryItem(0,first);
                }

                // Prefetch: the next page is requested when the centred item gets within 2 of the
                // loaded count, for example at index 18 of 20. Repeat calls while a request is
                // running are dropped by loadList.
                if (visibleIndex >= (loadedCount-2))
                {
                    if (hasMore)
                        loadList(listKey,false);
                }
            }


            // When scrolling down (dy > 0) it prefers the last fully visible item, otherwise the
            // first. If none is fully visible (-1), it compares the visible share of the first and
            // last partly visible items, and ties go to the last. Example: 40% against 60% picks
            // the last.
            private int centerIndex(int dy)
            {
                int startPos;

                if (dy>0)
                    startPos=layoutManager.findLastCompletelyVisibleItemPosition();
                else
                    startPos=layoutManager.findFirstCompletelyVisibleItemPosition();

                if (startPos !=-1) return startPos;

                int firstPartiallyVisible=layoutManager.findFirstVisibleItemPosition();
                int lastPartiallyVisible = layoutManager.findLastVisibleItemPosition();

                int firstIndexPercent = visiblePercent(layoutManager.findViewByPosition(firstPartiallyVisible));
                int lastIndexPercent = visiblePercent(layoutManager.findViewByPosition(lastPartiallyVisible));


                if( firstIndexPercent > lastIndexPercent ) {
                    return firstPartiallyVisible;
                } else {
                    return lastPartiallyVisible;
                }

            }

            // Visible height over measured height, as a percentage. Example: 300 of 1200 px gives
            // 25. A view that is not visible gives 0.
            int visiblePercent(View view)
            {
                Rect r = new Rect();
                boolean isVisible= view.getLocalVisibleRect(r);
                int result=(int)( 100 * ((float)r.height() / (float) view.getMeasuredHeight()));
                return isVisible? result : 0;
            }



        });

        // Reload button: a tap reloads the current list from the start.
        container=findViewById(R.id.btn_reload);
        container.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {loadList(listKey,true);} });

        devBar=findViewById(R.id.devBar);
        fastHotButton=(ImageButton)findViewById(R.id.btn_fast_hot);
        fastHotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playLikeAnimation(fastHotButton,true);
                // The fast buttons send approvePost codes 1, 5, 3, 2 and 11. The edit button opens
                // editPost instead. Each plays the like animation on its own button first.
                approvePost(1);
            }
        });

        fastRepeatButton=(ImageButton)findViewById(R.id.btn_fast_repeat);
        fastRepeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playLikeAnimation(fastRepeatButton,true);
                approvePost(5);
            }
        });

        fastStayButton=(ImageButton)findViewById(R.id.btn_fast_stay);
        fastStayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playLikeAnimation(fastStayButton,true);
                approvePost(3);
            }
        });

        fastLockButton=(ImageButton)findViewById(R.id.btn_fast_lock);
        fastLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playLikeAnimation(fastLockButton,true);
                approvePost(2);
            }
        });

        fastInProfileButton=(ImageButton)findViewById(R.id.btn_fast_inprofile);
        fastInProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playLikeAnimation(fastInProfileButton,true);
                approvePost(11);
            }
        });

        fastEditButton=(ImageButton)findViewById(R.id.btn_fast_edit);
        fastEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playLikeAnimation(fastEditButton,true);
                editPost();
            }
        });


        // The speed button exists only in debug builds. The initial call with true sets its
        // starting state.
        if (AppHelper.debug)
        {
            speedButton=findViewById(R.id.btn_speed);
            speedButton.setVisibility(View.VISIBLE);
            speedButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    postAdapter.cycleSpeed(speedButton, false);
                } });

            postAdapter.cycleSpeed(speedButton,true);
        }


        if (introShown)
            return;

        // Once per onCreate, after 15 s, the rate counter advances or the prompt shows, and the
        // install referrer is fetched.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try
                {
                    rateCheckPending=true;
                    maybeAskRate();

                    AppHelper.fetchInstallReferrer(MainActivity.this,prefs,false);

                }
                catch (Exception e){e.printStackTrace();}
            }
        },15000);

        // Listens for the local "Events" broadcast and refreshes the red dot, the new badge (read
        // back from prefs) and the message badge. It is registered in onStart and unregistered in
        // onStop, so it updates only while the screen is started.
        refreshReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                updateRedDot();

                newCount=prefs.getInt(AppHelper.newCountKey,0);
                updateNewCount(newCount);

                updateMessageBadge();
            }
        };

        // Create is visible and ads are on until a check response sends allow_add.
        setCreateVisible(true);
        hasMore =true;

        boolean load=true;
        try
        {
            // The approve tab is hidden in release builds.
            if (!AppHelper.debug)
                approveButton.setVisibility(View.GONE);

            // An exception in handleIntent or in the consent request leaves load true, so the
            // default list still loads.
            load=handleIntent(getIntent());
            requestConsentInfo();
        }
        catch(Exception e) {e.printStackTrace();}

        if (load)
        {
            // The reload button stays hidden while the default "new" load waits 500 ms.
            container.setVisibility(View.INVISIBLE);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadList("new",true);
                }
            },500);
        }

        requestNotificationPermission();
    }

    @Override
    protected void onDestroy() {
        if (AppHelper.debug)
            Log.i("****DESTROY", "ADAPTER:"+postAdapter);

        // Releases the adapter's player before the activity is torn down.
        if (postAdapter!=null)
            postAdapter.releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // Compares the new width and height with the old bounds, so a move without a resize, such
        // as shifting 10 px, does not trigger the hook.
        boolean changed = (v.getWidth() != oldRight - oldLeft) || (v.getHeight() != oldBottom - oldTop);

        if (changed)
            onLayoutSizeChanged();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (AppHelper.debug)
            Log.i("***HANDLE NEW INTENT", "NEW");

        // The return value is ignored: the list is already showing, so no default load is started
        // here.
        handleIntent(intent);
    }

    @Override
    public void onPause()
    {
        if (AppHelper.debug)
            Log.i("****ON PAUSE", "PAUSE");

        // Clears the primary item while paused. onResume restores it from the adapter's
        // primaryPosition.
        postAdapter.setPrimaryItem(1,-1);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reset so that a back press from before the pause does not count as the first of two.
        exitPending=true;

        AppHelper.cancelNotifications(this);
        updateMessageBadge();
        updateRedDot();
        // Runs on every resume. Its response may reload the list through shouldReloadOnStart.
        checkServerStatus();

        postAdapter.setPrimaryItem(0,postAdapter.primaryPosition);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        try
        {
            // recreateIfNeeded runs before the receiver registration. Failures in either are
            // printed and recorded in Crashlytics.
            MyApplication.recreateIfNeeded(this);
            if (AppHelper.debug)
                Log.i("****ON START", "START");
            LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("Events"));
        }
        catch(Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // A stored value of 2 brings the intro up again on start, unless onCreate has just
        // started it.
        if (prefs.getInt(AppHelper.showIntroKey,0)==2&&!introShown)
            showIntroIfNeeded();
    }

    @Override
    protected void onStop()
    {
        if (AppHelper.debug)
            Log.i("****ON STOP", "STOP");
        postAdapter.setPrimaryItem(1,-1);

        // The timestamp feeds the 10-minute reload rule in shouldReloadOnStart.
        saveLastPauseTime();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);

        super.onStop();
    }

    @Override
    public void showToast(final String text)
    {
        // Messages appear as a short Snackbar on the main bar, not as a toast.
        Snackbar.make(mainBar, text, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Needs API 23 or later. A negative state stops all prompts. Below 20 each call adds one, and
     * at 20 the state resets to 0 and the dialog shows. Starting from 0, the 21st call prompts,
     * with one call per onCreate after 15 s.
     */
    void maybeAskRate()
    {
        if (Build.VERSION.SDK_INT <Build.VERSION_CODES.M)
            return;

        int askState=getAskRateState();
        if (AppHelper.debug)
            Log.i("***RATE", "STATE:"+askState);

        if (askState<0)
            return;

        if (askState<20)
        {
            askState++;
            saveAskRate(askState);
        }
        else
        {
            saveAskRate(0);

            rateCheckPending=false;

            MaterialAlertDialogBuilder dialog=new MaterialAlertDialogBuilder(this);
            dialog.setTitle(R.string.str_ask_rate_title);
            dialog.setMessage(R.string.str_ask_rate_text);

            // Never stores -200 and rate stores -100, and both stop later prompts. Later stores 0,
            // which starts the count again.
            dialog.setPositiveButton(R.string.btn_never, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAskRate(-200);
                    dialog.dismiss();
                }
            });

            dialog.setNegativeButton(R.string.btn_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAskRate(0);
                    dialog.dismiss();
                }
            });

            dialog.setNeutralButton(R.string.btn_rate, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAskRate(-100);
                    openStoreListing();
                    dialog.dismiss();
                }
            });

            dialog.create().show();
        }

    }

    /**
     * Asks before reopening "new" when there is nothing new. Confirming repeats the tab tap's
     * reset and reload, and cancelling does nothing.
     */
    void confirmReopenNew() {
        MaterialAlertDialogBuilder dialog=new MaterialAlertDialogBuilder(this);
        dialog.setMessage(getString(R.string.dlg_reopen_new));
        dialog.setPositiveButton(getString(R.string.str_open), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                firstPostId =0;
                keepPosition=false;

                loadList("new",true);
                updateNewCount(0);

                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.create().show();
    }

    void requestConsentInfo()
    {
        // Consent errors are routed to handleConsentError.
        ConsentManager.getInstance(this).requestConsentInfo(this, error -> handleConsentError(error));
    }

    /**
     * Returns true only if it started a reload. A pending skipReload consumes the first call.
     * Otherwise a gap of more than 600000 ms (10 min) since the last onStop starts a fresh "new"
     * list. Example: stopped at T and checked at T+11 min reloads. With no stored time (0) the gap
     * is huge, so it reloads.
     */
    boolean shouldReloadOnStart()
    {
        if (skipReload) {
            skipReload =false;
            return false;
        }

        long savedTm=prefs.getLong(AppHelper.listTimeKey,0);
        long tm=System.currentTimeMillis()-savedTm;

        if (AppHelper.debug)
            Log.i("***ONSTART RELOAD","TM:"+tm);

        if (tm>(1000*60*10))
        {
            postAdapter.setPrimaryItem(1,-1);

            targetPostId =0;
            firstPostId = 0;
            keepPosition = false;

            loadList("new",true);
            updateNewCount(0);

            return true;
        }

        return false;
    }

    /**
     * Runs on each resume. Response fields are applied one by one. A null or non-JSON body throws
     * in the JSONObject constructor and nothing is applied, and a failure partway leaves the later
     * fields unapplied.
     */
    void checkServerStatus()
    {
        int filter= AppHelper.getMediaFlags(prefs);
        String url = AppHelper.baseUrl + "/check.php?filter=" + filter +"&first="+ firstPostId +"&lc="+ lastCheck;
        if (AppHelper.debug)
            Log.i("***RESUME", "CHECK URL:" + url + " LIST_FIRST:"+ firstPostId);

        Ion.with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback() {
                    public void onResult(Exception e, String jsonStr)
                    {
                        try
                        {
                            if (AppHelper.debug)
                                Log.i("***CHECK LIST", "RES:"+jsonStr);

                            boolean reloaded=false;

                            JSONObject jsn=new JSONObject(jsonStr);

                            // The server's reload hint is honoured only when no target post is
                            // pending.
                            if (jsn.has("reload") &&targetPostId ==0)
                                reloaded=shouldReloadOnStart();

                            if (jsn.has("uid"))
                                MyApplication.setPendingUid(MainActivity.this,jsn.getInt("uid"),true);

                            // A fresh count is skipped after a reload, since the reload has
                            // already zeroed the badge.
                            if (jsn.has("state")&&!reloaded)
                            {
                                String state=jsn.getString("state");
                                if (state.equalsIgnoreCase("NEW"))
                                {
                                    if (jsn.has("new_num"))
                                    {
                                        int num=jsn.getInt("new_num");
                                        updateNewCount(num);
                                    }
                                }
                            }

                            if (jsn.has("last_check"))
                                lastCheck =jsn.getLong("last_check");

                            if (jsn.has("margin"))
                            {
                                // The server value is stored as-is in the inherited margin field.
                                margin =jsn.getInt("margin");

                                if (AppHelper.debug)
                                    Log.i("***MARGINE", "SET:"+ margin);
                            }

                            if (jsn.has("ad_type"))
                            {
                                int adType=jsn.getInt("ad_type");
                                // The ad type is persisted synchronously with commit.
                                SharedPreferences.Editor editor=prefs.edit();
                                editor.putInt(AppHelper.adTypeKey,adType);
                                editor.commit();
                            }

                            if (jsn.has("allow_add"))
                            {
                                boolean allowAdd=jsn.getBoolean("allow_add");
                                setCreateVisible(allowAdd);
                            }

                            // showAds is reset to true on every check unless hide_ad is true.
                            // openSearch passes it on.
                            showAds=true;
                            if (jsn.has("hide_ad"))
                            {
                                boolean bHide=jsn.getBoolean("hide_ad");
                                showAds=!bHide;
                            }

                            // If work_info is present, its text is shown. If it is absent, the
                            // notice view is removed and the next work_info can be shown again.
                            workInfo=null;
                            if (jsn.has("work_info"))
                            {
                                workInfo=jsn.getString("work_info");
                                showWorkInfo();
                            }
                            else {
                                workInfoShown=false;
                                adContainer.removeView(adContainer.findViewWithTag(workInfoTagId));
                            }

                        }
                        catch (Exception e1)
                        {
                            e1.printStackTrace();
                        }

                    }

                    @Override
                    public void onCompleted(Exception e, Object result)
                    {
                        onResult(e, (String) result);
                    }
                });

    }

}
