/*
 * Feeds a RecyclerView of posts held as JSON in activity.posts and picks a row kind for each post:
 * native ad, web page, image, full-layout video, or small-layout video. Nested holders bind those
 * rows and register themselves in holders by position. One shared ExoPlayer is moved between video
 * rows by setPrimaryItem, which plays a row with state 0 and pauses with state 1. The player's
 * listener then updates the thumbnail, spinner and reload button that setPrimaryItem recorded.
 * Like, tag, follow and nsfw state is fetched with Ion and merged back into activity.posts and
 * into the row still showing that post. Native ads load one at a time and are pinned to a position
 * the next time getItemViewType sees an ads-flagged post there.
 */
package com.fenlavan.memes;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.media3.datasource.DataSource;

import androidx.media3.datasource.cache.SimpleCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.exoplayer.DefaultLoadControl;

public class PostAdapter extends RecyclerView.Adapter {
    PostActivity activity;
    /**
     * Maps each adapter position to the holder currently bound there. bind adds the entry and
     * release removes it. setPrimaryItem, refreshNsfwItem and the player error handler only reach
     * rows found here, so an unbound position is skipped.
     */
    SparseArray holders=new SparseArray();
    /**
     * Position and post id of the row last made active by setPrimaryItem. primaryPostId changes
     * only for video rows. refreshNsfwItem uses it to pause the player when that post gets
     * covered.
     */
    public int primaryPosition=-1;
    public int primaryPostId=-1;
    float imageMinWidth;
    AdLoader adLoader;
    /**
     * Ad delivered by adLoader that has no position yet. getItemViewType moves it into nativeAds
     * and clears it, and a load failure sets it to null.
     */
    com.google.android.gms.ads.nativead.NativeAd pendingNativeAd;

    /**
     * Views of the video row the player is attached to. setPrimaryItem records them so the player
     * listener can hide the thumbnail once playback is ready and show or hide the spinner.
     */
    ImageView currentPreview;
    ImageView currentLoadingIcon;
    View currentReloadButton;
    androidx.media3.exoplayer.ExoPlayer player;
    String currentUrl;
    /**
     * Pool of five threads that preloads video URLs in VideoViewHolder.bind while the cache
     * preference is on.
     */
    ExecutorService executor;
    SimpleCache mediaCache;
    /**
     * Set by markPendingPlay. The next image or video row bind clears it and calls
     * setPrimaryItem(0, 0), and a pause through setPrimaryItem with state 1 also clears it.
     */
    boolean pendingPlay=false;
    /**
     * Current playback speed, from 1 to 3, stepped by cycleSpeed.
     */
    int playbackSpeed=1;
    ImageView fullscreenButton;
    /**
     * PlayerView the shared player currently renders into. attachPlayer switches from it to the
     * new row's view, and onPlaybackStateChanged sets its keep-screen-on flag.
     */
    PlayerView activePlayerView;
    int loadCount=0;
    int errorCount=0;
    boolean videoReady=false;
    boolean firstBind=true;
    boolean muted=false;
    /**
     * Parent the fullscreen PlayerView was taken from, so exitFullscreen can put the view back.
     */
    ViewGroup fullscreenParent;
    boolean autoPlay = true;
    boolean fullscreen = false;
    SharedPreferences prefs;
    /**
     * Set only by enterFullscreen. exitFullscreen reads it, so an exit has to follow an enter.
     */
    PlayerView fullscreenPlayerView;

    /**
     * Drives the seek bar polling loop started in attachPlayer. It is built with no looper
     * argument, so it runs on the thread that creates the adapter.
     */
    Handler progressHandler = new Handler();
    /**
     * Native ads by position, keyed by the position as a string; for example, position 7 is stored
     * under "7". release removes the entry when the row is recycled.
     */
    HashMap nativeAds = new HashMap();
    /**
     * Time of the last ad load failure in milliseconds. loadAd skips requests for 5000 ms after
     * it.
     */
    long adFailTime=0;


    /**
     * An ad row first gets its pinned NativeAd. Then every row, ads included, gets the post at
     * position. A post without post_id or post_content makes bind throw, and that is only logged.
     */
    public void bindHolder(PostViewHolder holder, int position){
        try{
            Object ad = nativeAds.get("" +position);
            if(holder instanceof AdViewHolder && ad instanceof com.google.android.gms.ads.nativead.NativeAd){
                ((AdViewHolder)holder).bind((com.google.android.gms.ads.nativead.NativeAd) ad);
            }
            JSONObject post = activity.posts.getJSONObject(position);
            holder.bind(post,position);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View v;

        // Type 101 is an ad, 10 a web page, 1 an image and 2 a video on the full layout. Types 3,
        // 0 and any other value fall through to a video holder on shorts_post_small.
        if(viewType==101) {
            v = LayoutInflater.from(activity).inflate(R.layout.ad_unified, parent, false);
            return new AdViewHolder(v);
        }
        if(viewType==10) {
            v = LayoutInflater.from(activity).inflate(R.layout.post_fragment_web, parent, false);
            return new WebViewHolder(v);
        }

        if(viewType==1){
            v = LayoutInflater.from(activity).inflate(R.layout.shorts_post, parent, false);
            return new ImageViewHolder(v);
        }
        if(viewType==2){
            v = LayoutInflater.from(activity).inflate(R.layout.shorts_post, parent, false);
            return new VideoViewHolder(v);
        }
        v = LayoutInflater.from(activity).inflate(R.layout.shorts_post_small, parent, false);
        return new VideoViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        try {
            JSONObject post = activity.posts.getJSONObject(position);

            boolean flagAds=false;
            int viewType=0;

            // post_type, when present, overrides type.
            String type = post.getString("type");
            if(post.has("post_type")){
                type = post.getString("post_type");
            }

            if(post.has("ads")){
                flagAds=  post.getBoolean("ads");
            }

            // Ads are shown only when the post has ads=true and activity.showAds is set.
            // Without an ad ready, the row falls back to its normal type.
            if(flagAds && activity.showAds){
                // An ad already pinned to this position keeps the row an ad row on every later
                // call while the entry exists.
                if(nativeAds.get("" + position) instanceof com.google.android.gms.ads.nativead.NativeAd){
                    return 101;
                }

                // A waiting ad goes to the first ads-flagged position asked about after it
                // arrives. When no ad is waiting and no load is running, loadAd starts one, and
                // the row shows as a normal post until a later call finds the ad.
                if(pendingNativeAd != null) {
                    nativeAds.put("" + position, pendingNativeAd);
                    if(AppHelper.debug){
                        Log.i("****ADS", "GET TYPE ADMOB POS:" + position + " ADS:" + pendingNativeAd);
                    }
                    pendingNativeAd = null;
                    return 101;
                }else if(!adLoader.isLoading()){
                    loadAd();
                }

            }

            // Example: a video with ratio 562 gets type 3. A video with ratio 0 is treated as 1000
            // and gets type 2. An unknown type, or any exception, gives 0.
            if(type.contentEquals("web")){
                viewType=10;
            }else if(type.contentEquals("video")){
                viewType=2;
                if(post.has("ratio")){
                    int ratio=post.getInt("ratio");
                    if(ratio==0){
                        ratio=1000;
                    }
                    if(ratio<700){
                        viewType=3;
                    }

                }
            }else if(type.contentEquals("image")){
                viewType=1;
            }

            return viewType;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Covers a post flagged nsfw. Does nothing while app.nsfwCoverEnabled is false.
     */
    void applyNsfwBlur(PostViewHolder holder){

        View itemView = holder.itemView;
        MyApplication app = (MyApplication)activity.getApplicationContext();

        if(!app.nsfwCoverEnabled){
            return;
        }

        // A layout with its own itemNSFW view only has that view shown. setPrimaryItem later finds
        // the same view and does not play the row.
        View nsfwView = itemView.findViewById(R.id.itemNSFW);
        if(nsfwView != null){
            nsfwView.setVisibility(View.VISIBLE);
            return;
        }
        // Caps the container ratio at maxRatio while the row is covered; for example, 1600 becomes
        // 1250.
        holder.setNsfw(true);

        View blurView = LayoutInflater.from(activity).inflate(R.layout.item_blur, null);
        // Tag 1234 lets release find and remove this overlay when the row is recycled.
        blurView.setTag(1234);

        // container is set only by image and video holders, so this path expects one of those
        // rows.
        holder.container.addView(blurView);
        View btnOk = blurView.findViewById(R.id.btnShow);
        btnOk.setOnClickListener(new View.OnClickListener(){

            // Show: removes the overlay, clears app.nsfwCoverEnabled so later nsfw posts are not covered,
            // re-activates this row and sends action 10.
            @Override
            public void onClick(View p1){

                holder.setNsfw(false);
                detachFromParent(blurView);
                setPrimaryItem(0,holder.position);
                app.nsfwCoverEnabled=false;
                holder.sendLikeAction(10);
            }

        });

        View btnCancel = blurView.findViewById(R.id.btnCancel);
        // Cancel drops the post from the list, keeps covering later nsfw posts and reports action
        // 11 through activity.likePost.
        btnCancel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View p1){
                detachFromParent(blurView);
                activity.removePost(0,holder.postId);
                app.nsfwCoverEnabled=true;
                activity.likePost(holder.post,11);


            }

        });
    }
    /**
     * Gives a text view a black shadow with a 2.5 px radius, offset 2.5 px right and down. A null
     * view is ignored.
     */
    void applyTextShadow(TextView txt){
        if(txt==null){
            return;
        }
        txt.setShadowLayer(2.5f, 2.5f, 2.5f, Color.BLACK);
    }
    /**
     * Moves the given PlayerView out of its row into the activity content view at full size, and
     * hides the system bars. If a view is already fullscreen, exitFullscreen runs first and
     * returns that view to its row. The two toggleSystemUi calls then leave the bars hidden.
     */
    void enterFullscreen(PlayerView view) {
        if (this.fullscreen) {
            this.exitFullscreen();
        }
        this.toggleSystemUi();
        this.fullscreen = true;
        this.fullscreenPlayerView = view;
        // The button is looked up inside the PlayerView, so it moves with the view. Its icon and
        // click action switch to shrink and exit.
        this.fullscreenButton = view.findViewById(R.id.btn_fullscreen);
        this.fullscreenButton.setImageResource(R.drawable.jz_shrink);
        this.fullscreenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PostAdapter.this.exitFullscreen();
            }
        });
        this.fullscreenParent = (ViewGroup) view.getParent();
        this.fullscreenParent.removeView(view);
        ViewGroup vp = activity.findViewById(android.R.id.content);
        vp.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Reverses enterFullscreen: it flips the system bar flags back, restores the enlarge icon and
     * action, and adds the view back to fullscreenParent as its last child. It relies on
     * fullscreenPlayerView and fullscreenParent from an earlier enterFullscreen.
     */
    public void exitFullscreen() {
        this.toggleSystemUi();
        this.fullscreenButton = this.fullscreenPlayerView.findViewById(R.id.btn_fullscreen);
        this.fullscreenButton.setImageResource(R.drawable.jz_enlarge);
        this.fullscreenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PostAdapter.this.enterFullscreen(PostAdapter.this.fullscreenPlayerView);
            }
        });
        ViewGroup vp = (ViewGroup) fullscreenPlayerView.getParent();
        vp.removeView(fullscreenPlayerView);
        this.fullscreenParent.addView(fullscreenPlayerView);
        this.fullscreen = false;
    }
    /**
     * Common part of every row. It finds the shared buttons, binds the post's author, actions,
     * counts and tags, and talks to the server for likes and tags. Subclasses set constraint and
     * container where their layout has them, and extend bind.
     */
    public abstract class PostViewHolder extends RecyclerView.ViewHolder implements TagAdapter.TagListener, TagPickerDialog.OnTagPickedListener{
        /**
         * Largest height-per-1000-width ratio allowed while an nsfw cover is shown.
         */
        final int maxRatio=1250;
        ConstraintLayout constraint;
        JSONObject post;
        int position;
        int postId=0;
        String postContent="";
        RelativeLayout container;
        boolean expanded=false;
        ImageView preview;
        View reloadButton;
        LinearLayout likeButton;
        ImageView likeIcon;
        TextView likeCount;
        LinearLayout dislikeButton;
        ImageView dislikeIcon;
        TextView dislikeCount;
        LinearLayout commentButton;
        TextView commentCount;
        ImageButton menuButton;
        ImageButton shareButton;
        ImageButton saveButton;
        ImageButton whatsappButton;
        TagAdapter tagAdapter;
        RecyclerView tagsBar;
        ImageButton authorMenuButton;
        /**
         * Height per 1000 of width, taken from the post's ratio key. It is 1000 until a post
         * supplies one, and it keeps its last value when a later bound post has none.
         */
        int ratio=1000;
        ImageView animationView;
        public PostViewHolder(View view) {
            super(view);
            view.setBackgroundColor(Color.BLACK);
            // A layout without one of these ids leaves that field null. bind touches the action
            // buttons only for rows whose view type is below 100.
            reloadButton = view.findViewById(R.id.btn_reload);

            likeButton = view.findViewById(R.id.btn_like);
            likeIcon = view.findViewById(R.id.img_like);
            likeCount = view.findViewById(R.id.txt_like);
            dislikeButton = view.findViewById(R.id.btn_dislike);
            dislikeIcon = view.findViewById(R.id.img_dislike);
            dislikeCount = view.findViewById(R.id.txt_dislike);
            commentButton = view.findViewById(R.id.btn_comment);
            commentCount = view.findViewById(R.id.txt_comment);

            menuButton = view.findViewById(R.id.btn_menu);

            shareButton = view.findViewById(R.id.btn_share);
            saveButton = view.findViewById(R.id.btn_save);
            whatsappButton = view.findViewById(R.id.btn_whatsap);

            tagsBar = view.findViewById(R.id.tagsBar);
            authorMenuButton = view.findViewById(R.id.btn_author_menu);
            animationView = view.findViewById(R.id.animation_view);

        }


        /**
         * Builds the width:height ratio string "1000:height" for container. With limitRatio, values
         * below 800 are raised to 800 first, e.g. 600 gives "1000:800".
         */
        private void setRatioHeight(int height){
            int ratioW=1000;
            if(activity.limitRatio && height<800){
                height=800;
            }
            // Holders that never set constraint or container, such as ad and web rows, keep their
            // layout's own ratio.
            if(constraint==null || container==null){
                return;
            }
            // The set is cloned from the current layout, so only the container's ratio changes and
            // all other constraints stay.
            androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
            constraintSet.clone(constraint);
            constraintSet.setDimensionRatio(container.getId(), ratioW+":"+height);
            constraintSet.applyTo(constraint);
        }

        /**
         * Adds a tag by name through add_tag.php; tagId is not sent. Whatever the reply, including
         * a network error, sendLikeAction(1) runs next so the tag bar reloads from the server.
         */
        @Override
        public void onTagSelected(int tagId, String tagName){

            String url = AppHelper.baseUrl+"/add_tag.php?post_id="+postId+"&tag="+Uri.encode(tagName);
            if(AppHelper.debug){
                Log.i("***ADD TAG", "URL: "+url);
            }

            Ion.with(activity)
                    .load(url)
                    .asString()
                    .setCallback(new FutureCallback(){

                public void onResult(Exception error, String response){
                    if(AppHelper.debug){
                        Log.i("***TAGS LIST","LIST: " +response);
                    }
                    sendLikeAction(1);
                }

                // Ion calls onCompleted, which forwards to the typed onResult by casting the reply
                // to String.
                @Override
                public void onCompleted(Exception error, Object response){
                    onResult(error, (String) response);
                }

            });


        }

        /**
         * The tag id becomes tag_id in the search URL.
         */
        @Override
        public void onTagClick(int tagId, String tagName) {
            // Opens a tag search screen titled with "#" and the tag name. It starts at position 0
            // and passes on whether ads are shown.
            Intent intent = new Intent(activity, ImagesActivity.class);
            intent.putExtra("TITLE", "#"+tagName);
            intent.putExtra("URL", "find.php?tag_id="+tagId);
            intent.putExtra("POS", 0);
            intent.putExtra("ADS", activity.showAds);

            activity.startActivity(intent);
        }

        /**
         * Long press deletes the tag. sendLikeAction(1) then refreshes the
         * tag bar.
         */
        @Override
        public void onTagLongClick(int tagId, String tagName) {
            String url = AppHelper.baseUrl+"/del_tag.php?post_id="+postId+"&tag_id="+tagId;
            if(AppHelper.debug){
                Log.i("***DELETE TAG", "URL:"+url);
            }

            // noCache makes Ion skip its response cache, so each delete reaches the server. The
            // result and any error are ignored.
            Ion.with(activity)
                    .load(url)
                    .noCache()
                    .asString().setCallback((e, result) -> sendLikeAction(1));

        }


        @Override
        public void onAddClick(){
            if(AppHelper.debug){
                Log.i("***ASK ADD TAG", "POST ID:"+postId);
            }

            // Opens the tag picker with this holder as its listener.
            TagPickerDialog.show(activity, activity.getString(R.string.str_add_tag_hint), this);
        }


        /**
         * Stores the post, reads post_id and post_content, and registers this holder under pos in
         * holders so that server replies and setPrimaryItem can find it. Rows of type below 100,
         * which is every row except ads, get a new TagAdapter, a state request with action 0, the
         * author and all click handlers. Every row then applies the post's ratio when it has one.
         */
        public void bind(JSONObject object, int pos) throws JSONException {

            post = object;
            position=pos;
            postId = object.getInt("post_id");
            postContent = object.getString("post_content");
            holders.put(pos,  this);

            Log.i("****ADAPTER", "BIND:"+pos);

            if(getItemViewType()<100){

                tagAdapter = new TagAdapter(tagsBar, 1);
                tagAdapter.setListener(this);

                // Action 0 asks the server for the current counts, tags and nsfw flag. A true nsfw
                // in that reply covers the row through refreshNsfwItem.
                sendLikeAction(0);
                bindAuthor(itemView);

                // The activity's share, download and menu methods take no post argument, so each
                // handler sets this row's id and JSON on the activity first.
                shareButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View p1){
                        activity.postId=postId;
                        activity.post=object;
                        activity.loadAndShare(0);
                    }

                });

                saveButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View p1){

                        activity.postId=postId;
                        activity.post=object;

                        activity.downloadPost(true);

                    }

                });
                whatsappButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View p1){
                        activity.postId=postId;
                        activity.post=object;
                        activity.loadAndShare(1);
                    }

                });
                likeButton.setClickable(true);
                likeButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View p1){
                        sendLikeAction(2);
                    }

                });
                dislikeButton.setClickable(true);
                dislikeButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View p1){
                        sendLikeAction(4);
                    }

                });
                commentButton.setClickable(true);
                commentButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View p1){
                        AppHelper.openComments(activity,postId,0);
                    }

                });

                menuButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View p1){

                        activity.postId=postId;
                        activity.post=object;
                        // In debug builds, MainActivity shows the developer menu instead of the
                        // post menu.
                        if(activity instanceof MainActivity && AppHelper.debug){
                            activity.showDevMenu();
                        }else{
                            activity.showPostMenu(activity.recyclerView, 0);
                        }

                    }

                });

            }


            // Without a ratio key, the container keeps its previous dimension ratio.
            if(object.has("ratio")){
                ratio=object.getInt("ratio");
                setRatioHeight(ratio);
            }

        }


        /**
         * Shows the given icon, tinted with color, over the post for the length of post_like_anim.
         * It becomes visible when the animation starts and is hidden when it ends.
         */
        void playPostAnimation(int res, int color){
            animationView.setImageResource(res);
            animationView.setColorFilter(color);
            Animation animation = AnimationUtils.loadAnimation(activity,R.anim.post_like_anim);
            animationView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener(){

                @Override
                public void onAnimationStart(Animation p1){
                    animationView.setVisibility(View.VISIBLE);
                }


                @Override
                public void onAnimationEnd(Animation p1){
                    animationView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation p1){}
            });
        }

        /**
         * Plays like_anim on the view. flagPlay does not change the animation.
         */
        void animateView(View view, boolean flagPlay) {
            view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.like_anim));
        }

        /**
         * Sends action codes to dolike.php and merges the reply into activity.posts, and into this
         * row while it still shows the post. Codes used here: 0 initial state, 1 tag refresh, 2 like,
         * 4 dislike, 10 nsfw shown. Network and parse errors are only logged.
         */
        void sendLikeAction(int action){
            try{

                // list is listKey up to its first dot; for example, "top.json" sends list=top. A
                // key without a dot is sent whole.
                String url = AppHelper.baseUrl+"/dolike.php?id="+postId+"&act="+action+"&list="+activity.listKey.split("\\.")[0];

                if(AppHelper.debug){
                    Log.i("***LIKE PROC","URL:"+url);
                }

                // The row may be rebound to another post before the reply comes, so the reply is
                // merged by the id it was asked for.
                final int askedId = postId;
                Ion.with(activity).load(url).asString().setCallback(new FutureCallback(){

                        public void onResult(Exception error, String response){
                            if(error != null){
                                error.printStackTrace();
                                return;
                            }

                            try{


                                JSONObject resb = new JSONObject(response);
                                // Only a reply with status OK is used. need_login opens the login
                                // screen, but the counts are still merged.
                                if(resb.getString("status").equalsIgnoreCase("OK")){
                                    if(resb.has("need_login") && resb.getBoolean("need_login")){
                                        AppHelper.openLogin(activity);
                                    }

                                    // Only the first loadedCount posts are searched, and only the
                                    // first one with the asked id is updated. If is_liked,
                                    // is_disliked, likes, dis_likes or comments is missing from
                                    // the reply, the JSONException stops the merge and skips
                                    // applyPostData.
                                    for(int i=0;i<activity.loadedCount;i++){
                                        JSONObject object = activity.posts.getJSONObject(i);

                                        if(object.getInt("post_id") == askedId){
                                            object.put("is_liked", resb.getBoolean("is_liked"));
                                            object.put("is_disliked", resb.getBoolean("is_disliked"));
                                            if(resb.has("is_followed")){
                                                object.put("is_followed", resb.getBoolean("is_followed"));
                                            }

                                            object.put("likes", resb.getInt("likes"));
                                            object.put("dis_likes", resb.getInt("dis_likes"));
                                            object.put("comments", resb.getInt("comments"));
                                            if(resb.has("tags")){
                                                object.put("tags", resb.getJSONArray("tags"));
                                            }
                                            if(resb.has("fg_add")){
                                                object.put("fg_add", resb.getBoolean("fg_add"));
                                            }
                                            if(resb.has("views")){
                                                object.put("views", resb.getInt("views"));
                                            }

                                            boolean nsfw=false;
                                            if(resb.has("nsfw")){
                                                nsfw=resb.getBoolean("nsfw");
                                            }
                                            // nsfw is written even when the reply lacks it, as
                                            // false, so an earlier true value is cleared.
                                            object.put("nsfw", nsfw);
                                            // Only the initial request covers the row; later
                                            // actions just store the flag.
                                            if(action==0 && nsfw){
                                                refreshNsfwItem(askedId);
                                            }


                                            activity.posts.put(i, object);
                                            break;
                                        }

                                    }

                                    // The counts come from the reply. Tags and fg_add are read
                                    // from the bound post in applyPostData, while it still shows it.
                                    if(postId == askedId) applyPostData(resb, action);
                                }

                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onCompleted(Exception error, Object response){
                            onResult(error, (String) response);
                        }

                    }

                );
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Called from onViewRecycled. It frees this position in holders and nativeAds, calls destroy()
         * on an ad holder's ad, and removes the nsfw overlay so a reused view starts uncovered.
         */
        public void release(){
            holders.remove(position);
            if(AppHelper.debug){
                Log.i("****ADAPTER", "RELEASE:"+position);
            }
            // Dropping the pinned ad lets this position take a new one the next time its view type
            // is asked for.
            nativeAds.remove("" + position);
            if(this instanceof AdViewHolder){
                AdViewHolder adViewHolder = (AdViewHolder) this;
                com.google.android.gms.ads.nativead.NativeAd nativeAd = adViewHolder.nativeAd;
                if(nativeAd != null){
                    nativeAd.destroy();
                    if(AppHelper.debug){
                        Log.i("***ADS", "DESTROY POS:"+position+" ADS:"+adViewHolder.nativeAd);
                    }
                }
            }
            if(container != null){
                View blurView = container.findViewWithTag(1234);
                if(blurView != null){
                    container.removeView(blurView);
                }
            }
        }

        /**
         * Switches the container between the post's own ratio and, while covered, at most
         * maxRatio. Example: ratio 1600 gives 1250 when covered and 1600 again when shown, while
         * ratio 900 stays 900 either way.
         */
        public void setNsfw(boolean nsfw){
            if(ratio > maxRatio && nsfw){
                if(AppHelper.debug){
                    Log.i("***NSFW", "ratio:"+ratio+" MAX:"+maxRatio);
                }
                setRatioHeight(maxRatio);
            }else{
                setRatioHeight(ratio);
            }
        }

        /**
         * Paints the like and dislike state and the counts from a server reply, then refreshes the
         * tags from the bound post. Actions 2 and 4 also play the icon animation and the overlay
         * flash in the new colour; every other action only repaints. Missing counts show as 0, and
         * missing flags show as not selected.
         */
        void applyPostData(JSONObject object, int action) throws JSONException {

            if(AppHelper.debug){
                Log.i("***SET POST DATA", "POST:"+post.getInt("post_id")+"  DATA:"+object.toString());
            }

            boolean hasLiked=object.has("is_liked") && object.getBoolean("is_liked");
            boolean hasDisLiked=object.has("is_disliked") && object.getBoolean("is_disliked");

            if(action==2){
                animateView(likeIcon,hasLiked);
                Resources res = activity.getResources();
                // Example: a like that the server reports as is_liked true flashes green, and one
                // that removes the like flashes grey.
                int color = hasLiked ? res.getColor(R.color.colorGreenSelected) : res.getColor(R.color.colorGrey);
                playPostAnimation(R.drawable.btn_like,color);
            }

            if(action==4){
                animateView(dislikeIcon,hasLiked);
                Resources res = activity.getResources();
                int color = hasDisLiked ? res.getColor(R.color.colorRedSelected) : res.getColor(R.color.colorGrey);
                playPostAnimation(R.drawable.btn_dislike,color);
            }

            Resources res = activity.getResources();
            int color = hasLiked ? res.getColor(R.color.colorGreenSelected) : res.getColor(R.color.colorGrey);
            likeIcon.setColorFilter(color);
            likeCount.setTextColor(color);
            String likes = "0";
            if(object.has("likes")){
                likes=object.getString("likes");
            }
            likeCount.setText(likes);

            res = activity.getResources();
            color = hasDisLiked ? res.getColor(R.color.colorRedSelected) : res.getColor(R.color.colorGrey);
            dislikeIcon.setColorFilter(color);
            dislikeCount.setTextColor(color);
            String dislikes = "0";
            if(object.has("dis_likes")){
                dislikes=object.getString("dis_likes");
            }

            dislikeCount.setText(dislikes);
            String comments = "0";
            if(object.has("comments")){
                comments=object.getString("comments");
            }

            commentCount.setText(comments);

            JSONArray tags=null;
            if(post.has("tags")){
                tags=post.getJSONArray("tags");
            }
            boolean flagTagAdd=false;
            if(post.has("fg_add")){
                flagTagAdd=post.getBoolean("fg_add");
            }
            // tags stays null when the post has none, and flagTagAdd is false when fg_add is
            // absent.
            tagAdapter.setTags(tags,flagTagAdd);
        }

        /**
         * Reads the author from whichever of three JSON shapes the post uses, and later shapes
         * win: author with author_name, author_id with author as the name, or a post_autor object
         * with user_id and name. The avatar and the name both open the profile. The author menu
         * gets a MenuClickListener with the id, name and avatar time.
         */
        void bindAuthor(View v) throws JSONException {
            String authorName="";
            int authorId=0;
            long avaTm=0;
            if(post.has("author") && post.has("author_name")){
                authorId=post.getInt("author");
                authorName=post.getString("author_name");
            }
            if(post.has("author_id") && post.has("author")){
                authorId=post.getInt("author_id");
                authorName=post.getString("author");
            }
            if(post.has("post_autor")){
                JSONObject authorObject = post.getJSONObject("post_autor");
                authorId=authorObject.getInt("user_id");
                authorName=authorObject.getString("name");
            }
            if(post.has("ava_tm")){
                avaTm=post.getLong("ava_tm");
            }

            final int id = authorId;
            final String authorName0=authorName;

            CircularImageView avatar = v.findViewById(R.id.author_avatar);
            AppHelper.loadAvatar(avatar, id, false, avaTm);
            TextView tvTitle = v.findViewById(R.id.author_tittle);
            tvTitle.setText(authorName);
            applyTextShadow(tvTitle);
            final int avaTm0 = (int) avaTm;

            avatar.setOnClickListener(new View.OnClickListener(){
                    
                @Override
                public void onClick(View v){
                    AppHelper.openProfile(activity, id);
                }
            });
            tvTitle.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v){
                    AppHelper.openProfile(activity, id);
                }

            });

            authorMenuButton.setOnClickListener(new MenuClickListener(this, id, authorName0, avaTm0));
            // Debug builds show the view count and state name in txt_cat; for example, 42 views
            // and no state_name give "42 ".
            if(AppHelper.debug){
                String stateName = "";
                if(post.has("state_name")){
                    stateName=post.getString("state_name");
                }
                int views=0;
                if(post.has("views")){
                    views=post.getInt("views");
                }
                TextView txt = itemView.findViewById(R.id.txt_cat);
                txt.setVisibility(View.VISIBLE);
                txt.setText(views + " " +stateName);
            }

        }

         /**
          * Gives listener classes outside this file, such as MenuClickListener, the adapter that
          * encloses a holder.
          */
         final PostAdapter adapter(){
          return PostAdapter.this;
        }
        
        
    }

    /**
     * Row for an image. showLoading loads the preview from postContent, and the preview is
     * registered with a Zoomy builder whose double tap sends a like.
     */
    public class ImageViewHolder extends PostViewHolder{
        ImageView loadingIcon;
        com.ablanco.zoomy.Zoomy.Builder loader;

        public ImageViewHolder(View v){
            super(v);
            constraint = v.findViewById(R.id.mConstraint);
            container = v.findViewById(R.id.mContainer);
            loadingIcon = v.findViewById(R.id.imgLoading);
            loadingIcon.setVisibility(View.GONE);
            loadingIcon.setAnimation(null);
            preview = v.findViewById(R.id.imgPreview);
            preview.setVisibility(View.VISIBLE);
            preview.setImageDrawable(null);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);

            loader = new com.ablanco.zoomy.Zoomy.Builder(activity)
                    .target(preview)
                    .doubleTapListener(new com.ablanco.zoomy.DoubleTapListener(){

                   @Override
                   public void onDoubleTap(View p1){
                       sendLikeAction(2);
                   }

               });
            loader.register();

        }

        @Override
        public void bind(JSONObject data,int pos) throws JSONException {

            super.bind(data, pos);

            // postContent is the image URL here.
            showLoading(postId, postContent,preview,reloadButton);

            // A play request made with markPendingPlay is served by the first image or video row
            // bound afterwards. That row activates position 0, which is not necessarily itself.
            if(PostAdapter.this.pendingPlay){
                PostAdapter.this.pendingPlay=false;
                setPrimaryItem(0,0);
            }


        }

    }

    /**
     * Starts a Glide load of url into preview behind a pulsing grey placeholder, and hides the
     * reload button until the load fails. GlideRequestListener keeps these arguments so
     * RetryClickListener can call this method again with the same ones. postId is only passed on
     * to that listener.
     */
    void showLoading(int postId, String url, ImageView preview,View reloadButton){

        if(reloadButton!=null){
            reloadButton.setVisibility(View.GONE);
        }
        ColorDrawable colorDrawable = new ColorDrawable(0xFF999999);
        // Alpha goes 255 to 160 and back to 255 over 1200 ms, and -1 repeats it until the listener
        // below ends it.
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(colorDrawable, PropertyValuesHolder.ofInt("alpha", 255, 160, 255));
        objectAnimator.setTarget(colorDrawable);
        objectAnimator.setDuration(1200);
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.start();
        // The pulse ends once the placeholder gives way to the image, the error drawable or the
        // next bind's placeholder, or the screen is gone.
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation){
                if(preview.getDrawable() != colorDrawable || activity.isDestroyed()){
                    animation.cancel();
                }
            }
        });
        preview.setVisibility(View.VISIBLE);
        
        // Uses a 50 ms crossfade. On failure Glide shows error_drawable, and the listener shows
        // the reload button.
        com.bumptech.glide.Glide.with(activity).load(url)
            .apply(new com.bumptech.glide.request.RequestOptions()
                       .placeholder(colorDrawable)
                       .error(R.drawable.error_drawable).fitCenter()
                       
               )
               .listener(new GlideRequestListener(this, reloadButton, url, postId, preview))
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(50))
               .into(preview);

    }
    /**
     * Row for a native ad. bindHolder calls bind(NativeAd) before the common bind, and the common
     * bind then skips all post wiring because the view type is 101.
     */
    public class AdViewHolder extends PostViewHolder{
        com.google.android.gms.ads.nativead.NativeAd nativeAd;

        public AdViewHolder(View view){
            super(view);
        }

        public void bind(com.google.android.gms.ads.nativead.NativeAd nativeAd){
            this.nativeAd = nativeAd;
            if(AppHelper.debug){
                Log.i("***ADS"," POS:"+position+" ON BIND ADMOB:"+nativeAd);
            }


            final NativeAdView adView = itemView.findViewById(R.id.ad_view);
            // 100 dp top margin. Side margins follow activity.margin and are 0 when it is not
            // positive.
            int h=(int) AppHelper.dpToPx(activity, 100);
            int w=0;
            if(activity.margin>0){
                w = (int) AppHelper.dpToPx(activity, activity.margin);
            }
            
            AppHelper.setMargins(adView, w, h, w, 0);

            // Each asset view is registered on the NativeAdView before the ad is handed to
            // NativeAdBinder.
            adView.setMediaView(adView
                    .findViewById(R.id.ad_media));

            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView
                    .findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_icon));
            adView.setPriceView(adView.findViewById(R.id.ad_price));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setStoreView(adView.findViewById(R.id.ad_store));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

            NativeAdBinder.bindNativeAd(nativeAd, adView);
        }
    }
    /**
     * Row that shows postContent as a web page with JavaScript enabled, keeping link taps inside
     * the row.
     */
    public class WebViewHolder extends PostViewHolder{
        WebView webView;
        ProgressBar progressBar;

        public WebViewHolder(View view){
            super(view);
            webView = view.findViewById(R.id.webPost);
            progressBar = view.findViewById(R.id.pbLoading);
        }

        @Override
        public void bind(JSONObject data,int pos) throws JSONException {

            super.bind(data, pos);

            String s=data.getString("post_content");

            webView.getSettings().setJavaScriptEnabled(true);
            // Both overrides route every link to openUrl and return true, so the WebView never
            // follows a link on its own.
            webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                        openUrl(request.getUrl().toString());

                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url){
                        openUrl(url);

                        return true;
                    }

                    private void openUrl(String url){
                        // Play Store and Telegram links go to AppHelper.openPlayStore. The test is
                        // a substring match, so such an address anywhere in the URL counts.
                        if(url.contains("https://play.google.com/")){
                            AppHelper.openPlayStore(activity, url);
                            return;
                        }
                        if(url.contains("https://t.me/")){
                            AppHelper.openPlayStore(activity, url);
                            return;
                        }

                        // Other links load in this same WebView, with the progress bar shown until
                        // onPageFinished.
                        progressBar.setVisibility(View.VISIBLE);
                        loadPage(url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url){
                        super.onPageFinished(view, url);
                        progressBar.setVisibility(View.INVISIBLE);
                        // After each page loads, the page's own onPageFinished JavaScript function
                        // is called.
                        view.loadUrl("javascript:onPageFinished();");

                    }

                });

            loadPage(s);
        }

        /**
         * App request headers are sent only to the app's own server, as decided by isAppServer.
         */
        private void loadPage(String url){
            if(isAppServer(url)){
                webView.loadUrl(url,AppHelper.getRequestHeaders(adapter().activity));
            }else{
                webView.loadUrl(url);
            }
        }

        /**
         * True only when the scheme, the host (ignoring case) and the port all match
         * AppHelper.baseUrl. Uri.getPort returns -1 when no port is written, so an address with an
         * explicit :443 does not match a base without one. A null URL, a null base, or an address
         * without host or scheme gives false.
         */
        private boolean isAppServer(String url){
            if(url == null || AppHelper.baseUrl == null){
                return false;
            }
            Uri target = Uri.parse(url);
            Uri base = Uri.parse(AppHelper.baseUrl);
            String targetHost = target.getHost();
            String baseHost = base.getHost();
            String targetScheme = target.getScheme();
            String baseScheme = base.getScheme();
            if(targetHost == null || baseHost == null || targetScheme == null || baseScheme == null){
                return false;
            }
            return targetHost.equalsIgnoreCase(baseHost)
                    && targetScheme.equalsIgnoreCase(baseScheme)
                    && target.getPort() == base.getPort();
        }
    }
    
    /**
     * Requests one native ad; the result arrives in the listeners built in the constructor.
     * Example: after a failure at time t, calls before t+5000 ms return at once, and the first
     * call after that loads again.
     */
    void loadAd(){
        if(System.currentTimeMillis() - adFailTime < 5000){
            return;
        }
        if(AppHelper.debug){
            Log.i("***ADS","LOAD ADMOB");
        }

        Bundle extras = new Bundle();
        // Caps ad content at the MA rating. npa=1 asks for non-personalized ads when consent is
        // NON_PERSONALIZED.
        extras.putString("max_ad_content_rating", "MA");

        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        if(consentInformation.getConsentStatus().equals(ConsentStatus.NON_PERSONALIZED)){
            extras.putString("npa", "1");
        }
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class,extras)
                .build();
        adLoader.loadAd(adRequest);
    }

    /**
     * Reads the start-muted preference, then builds the shared player and the ad loader. The first
     * setMuted call runs before any player exists, so it only sets muted. initPlayer repeats the
     * call once the player is built, which applies the volume.
     */
    public PostAdapter(PostActivity postActivity){
        activity = postActivity;
        imageMinWidth = activity.getResources().getDimension(R.dimen.image_min_width);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        muted = prefs.getBoolean(AppHelper.startMuteKey, false);
        setMuted(null, muted, false);
        initPlayer();

        // The ad unit id comes from AppHelper.getAdUnitId for "native". A loaded ad only waits in
        // pendingNativeAd. A failure clears it and starts the 5-second pause in loadAd.
        adLoader = new AdLoader.Builder(postActivity,AppHelper.getAdUnitId(prefs, "native"))
                .forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener(){
                    @Override
                    public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd ad){
                        pendingNativeAd = ad;
                        if(AppHelper.debug){
                            Log.i("***ADS","ADMOB NATIVE LOADED");
                        }
                    }

                })
                .withAdListener(new com.google.android.gms.ads.AdListener(){
                    @Override
                    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError p1){
                        pendingNativeAd = null;
                        if(AppHelper.debug){
                            Log.i("***ADS","ADMOB NATIVE FAILD:"+p1);
                        }
                        adFailTime = System.currentTimeMillis();
                    }

                })
                .build();

    }
    /**
     * Makes the next image or video row bind call setPrimaryItem(0, 0). A call to setPrimaryItem
     * with state 1 cancels the request.
     */
    public void markPendingPlay() {
        this.pendingPlay = true;
    }

    public void releaseHolder(PostViewHolder holder){
        holder.release();
    }

    /**
     * Sets player to null after release() so the null checks elsewhere skip it, and stops the
     * seek bar loop that polls it.
     */
    public void releasePlayer(){
        if(AppHelper.debug){
            Log.i("***RLEASE", "SZ:"+holders.size());
        }

        try{
            if(player != null){
                player.release();
            }
            player = null;
            progressHandler.removeCallbacksAndMessages(null);
        }catch(Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Covers the bound row showing post postId. Only the first match is handled, and unbound posts
     * are left alone.
     */
    public void refreshNsfwItem(int postId){

        if(AppHelper.debug){
            Log.i("***NSFW UPDATE", "ID:"+postId);
        }

        try{

            for(int i=0;i<holders.size();i++){

                PostViewHolder holder =(PostViewHolder) holders.valueAt(i);
                if(holder.postId == postId){
                    // The shared player is paused only when the covered post is the one last
                    // started.
                    if(primaryPostId==postId){
                        if(player!=null){
                            player.setPlayWhenReady(false);
                        }
                    }
                    applyNsfwBlur(holder);
                    return;
                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a view from its parent. A view with no parent is left alone.
     */
    void detachFromParent(View t){
        ViewParent vp = t.getParent();
        if(vp instanceof ViewGroup){
            ((ViewGroup)vp).removeView(t);
        }
    }

    /**
     * Builds the one ExoPlayer the adapter shares between video rows. When the cache preference is
     * 1, its default, media is read through the app's SimpleCache over OkHttp, and
     * FLAG_IGNORE_CACHE_ON_ERROR makes cache errors fall back to the network. When the preference
     * is 0, media goes to OkHttp directly. Both paths send the app's user agent.
     */
    void initPlayer(){
        executor = Executors.newFixedThreadPool(5);
        mediaCache = MyApplication.getMediaCache(activity);
        DataSource.Factory dataSourceFactory;
        if(prefs.getInt(AppHelper.cacheKey,1)==1){
            dataSourceFactory = (new androidx.media3.datasource.cache.CacheDataSource.Factory())
                    .setCache(mediaCache)
                    .setFlags(androidx.media3.datasource.cache.CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                    .setUpstreamDataSourceFactory((new androidx.media3.datasource.okhttp.OkHttpDataSource.Factory(MyApplication.getHttpClient(activity)))
                              .setUserAgent(AppHelper.userAgent));
        }else{
            dataSourceFactory=(new androidx.media3.datasource.okhttp.OkHttpDataSource.Factory(MyApplication.getHttpClient(activity)))
                    .setUserAgent(AppHelper.userAgent);
        }

        // Keeps a minimum and a maximum of 20 s buffered. Playback starts, including after a
        // rebuffer, once 1 s is buffered.
        DefaultLoadControl loadControl = (new DefaultLoadControl.Builder()).setBufferDurationsMs(20000, 20000, 1000, 1000).build();
        // Decoder fallback lets playback try another decoder when the first one fails to
        // initialise.
        androidx.media3.exoplayer.DefaultRenderersFactory renderersFactory = (new androidx.media3.exoplayer.DefaultRenderersFactory(activity)).setEnableDecoderFallback(true);
        androidx.media3.exoplayer.source.ProgressiveMediaSource.Factory mediaSourceFactory = new androidx.media3.exoplayer.source.ProgressiveMediaSource.Factory(dataSourceFactory);
        player = (new androidx.media3.exoplayer.ExoPlayer.Builder(activity))
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .setUseLazyPreparation(true)
                .setRenderersFactory(renderersFactory)
                .build();
        // Playback pauses when audio becomes noisy, such as when headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true);

        // Only the media item, playback state and error callbacks do work; the others call the
        // interface defaults.
        player.addListener(new Player.Listener(){


            @Override
            public void onEvents(Player var1, Player.Events var2){
                Player.Listener.super.onEvents(var1, var2);
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason){
                Player.Listener.super.onMediaItemTransition(mediaItem, reason);
                // The REPEAT_MODE_ONE set in attachPlayer makes each loop arrive here, and the
                // activity is told that a video has looped.
                if(reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT){
                    activity.videoLooped = true;
                    activity.onListChanged();
                }

            }

            @Override
            public void onDeviceVolumeChanged(int var1, boolean var2){
                Player.Listener.super.onDeviceVolumeChanged(var1, var2);
            }

            @Override
            public void onAvailableCommandsChanged(Player.Commands var1){
                Player.Listener.super.onAvailableCommandsChanged(var1);
            }

            @Override
            public void onIsPlayingChanged(boolean var1){
                Player.Listener.super.onIsPlayingChanged(var1);
            }

            @Override
            public void onPlayerStateChanged(boolean var1, int var2){
                Player.Listener.super.onPlayerStateChanged(var1, var2);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState){
                // Screen stays on only while player.getPlayWhenReady() holds and the state is neither 1 nor 4.
                if(activePlayerView != null){
                 if(playbackState != Player.STATE_IDLE  && playbackState != Player.STATE_ENDED && player.getPlayWhenReady()){
                     activePlayerView.setKeepScreenOn(true);
                 }else{
                     activePlayerView.setKeepScreenOn(false);
                 }
                }
                // State 4 leaves fullscreen and calls player.seekTo(1) and player.setPlayWhenReady(false).
                if(playbackState == Player.STATE_ENDED){
                    if(fullscreen){
                        exitFullscreen();
                    }
                    player.seekTo(1);
                    player.setPlayWhenReady(false);
                }

                // Ready hides the active row's thumbnail and stops and hides the spinner.
                if(playbackState==Player.STATE_READY){
                    if(currentPreview!=null){
                        currentPreview.setVisibility(View.INVISIBLE);
                    }
                    if(currentLoadingIcon!=null){
                        currentLoadingIcon.setAnimation(null);
                        currentLoadingIcon.setVisibility(View.GONE);
                    }
                }

                // Buffering shows the spinner with a rotation animation.
                if(playbackState==Player.STATE_BUFFERING){
                    if(currentLoadingIcon!=null){
                        currentLoadingIcon.setVisibility(View.VISIBLE);
                        currentLoadingIcon.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.loading_rotate));
                    }
                }
            }

            @Override
            public void onIsLoadingChanged(boolean var1){}

            @Override
            public void onSkipSilenceEnabledChanged(boolean var1){
                Player.Listener.super.onSkipSilenceEnabledChanged(var1);
            }

            @Override
            public void onPlayerError(PlaybackException error){
                if(AppHelper.debug){
                    Log.i("***PLAYER ERROR", "ERR:"+error);
                }

                try{
                    if(currentLoadingIcon != null){
                        currentLoadingIcon.setAnimation(null);
                        currentLoadingIcon.setVisibility(View.GONE);
                    }

                    // Shows the active row's reload button. On a video row, tapping it calls
                    // setPrimaryItem again for activity.visibleIndex.
                    PostViewHolder holder = (PostViewHolder) holders.get(primaryPosition);
                    if(holder != null){
                        holder.reloadButton.setVisibility(View.VISIBLE);
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onTimelineChanged(Timeline var1, int var2){
                Player.Listener.super.onTimelineChanged(var1, var2);
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled){
                Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
            }

            @Override
            public void onVolumeChanged(float var1){
                Player.Listener.super.onVolumeChanged(var1);
            }

            @Override
            public void onDeviceInfoChanged(DeviceInfo var1){
                Player.Listener.super.onDeviceInfoChanged(var1);
            }

            @Override
            public void onVideoSizeChanged(VideoSize var1){
                Player.Listener.super.onVideoSizeChanged(var1);
            }

            @Override
            public void onPlayWhenReadyChanged(boolean var1, int var2){
                Player.Listener.super.onPlayWhenReadyChanged(var1, var2);
            }

            @Override
            public void onAudioAttributesChanged(AudioAttributes var1){
                Player.Listener.super.onAudioAttributesChanged(var1);
            }

            @Override
            public void onSurfaceSizeChanged(int var1, int var2){
                Player.Listener.super.onSurfaceSizeChanged(var1, var2);
            }

            @Override
            public void onTrackSelectionParametersChanged(TrackSelectionParameters var1){
                Player.Listener.super.onTrackSelectionParametersChanged(var1);
            }

            @Override
            public void onTracksChanged(Tracks var1){
                Player.Listener.super.onTracksChanged(var1);
            }

            @Override
            public void onPlayerErrorChanged(PlaybackException var1){
                Player.Listener.super.onPlayerErrorChanged(var1);
            }

            @Override
            public void onRepeatModeChanged(int var1){
                Player.Listener.super.onRepeatModeChanged(var1);
            }

            @Override
            public void onMetadata(Metadata var1){
                Player.Listener.super.onMetadata(var1);
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo var1, Player.PositionInfo var2, int var3){
                Player.Listener.super.onPositionDiscontinuity(var1, var2, var3);
            }

            @Override
            public void onLoadingChanged(boolean var1){
                Player.Listener.super.onLoadingChanged(var1);
            }

            @Override
            public void onRenderedFirstFrame(){
                Player.Listener.super.onRenderedFirstFrame();
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int var1){
                Player.Listener.super.onPlaybackSuppressionReasonChanged(var1);
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters var1){
                Player.Listener.super.onPlaybackParametersChanged(var1);
            }

            @Override
            public void onPositionDiscontinuity(int var1){
                Player.Listener.super.onPositionDiscontinuity(var1);
            }

            @Override
            public void onCues(List var1){
                Player.Listener.super.onCues(var1);
            }

            @Override
            public void onCues(CueGroup var1){
                Player.Listener.super.onCues(var1);
            }
        });
        // Applies the saved mute state now that the player exists. The assignment also refreshes
        // muted from the preference.
        setMuted(null, muted = prefs.getBoolean(AppHelper.startMuteKey, false), false);

    }

    /**
     * Every holder from onCreateViewHolder is a PostViewHolder, so the casts here hold.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((PostViewHolder)viewHolder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        releaseHolder((PostViewHolder)viewHolder);
    }

    /**
     * Asks dofollow.php to follow userId (act 1), or to unfollow when flagFollowed is true (act
     * 2). Reply state 1 or 2 shows a toast and updates every loaded post by that author. isUser
     * false opens the login screen. Any other reply, or JSON that cannot be read, shows a server
     * error toast. A null result, as on a network error, shows nothing.
     */
    void followUser(Button button,int userId,boolean flagFollowed){

        int act=1;
        if(flagFollowed){
            act=2;
        }

        String url = AppHelper.baseUrl+"/dofollow.php?uid="+userId+"&act="+act;
        if(AppHelper.debug){
            Log.i("***FOLLOW USER","url:"+url);
        }

        Ion.with(activity).load(url).asString().setCallback(new FutureCallback(){

                public void onResult(Exception e, String result){
                    if(result != null){
                        if(AppHelper.debug){
                            Log.i("***FOLLOW","RES:"+result);
                        }
                        try{
                            JSONObject object = new JSONObject(result);
                            int state = object.getInt("state");
                            if(state == 1){
                                activity.showToast(activity.getString(R.string.str_follow_done));
                                updateFollowState(button, userId, true);
                                return;
                            }

                            if(state == 2){
                                activity.showToast(activity.getString(R.string.str_follow_delete));
                                updateFollowState(button, userId, false);
                                return;
                            }

                            if(object.has("isUser") && object.getBoolean("isUser") == false){
                                AppHelper.openLogin(activity);
                                return;
                            }
                        }catch (Exception e1){
                            e1.printStackTrace();
                        }

                        activity.showToast(activity.getString(R.string.str_error_server));
                    }
                }

                @Override
                public void onCompleted(Exception e, Object result){
                    onResult(e, (String) result);
                }

            });

    }

    /**
     * Updates is_followed on every loaded post whose author, in any of bindAuthor's shapes, is
     * userId. button may be null, as it is from the author menu.
     */
    void updateFollowState(Button button, int userId, boolean status){
        try{
            for(int i=0;i<activity.loadedCount;i++){
                JSONObject object = activity.posts.getJSONObject(i);
                // the author id of each shape that bindAuthor reads
                if(AppHelper.getAuthorId(object) == userId){
                    object.put("is_followed",status);
                    if(AppHelper.debug){
                        Log.i("***SET FOLLOWING","ITEM:"+object.toString());
                    }
                }
            }

            if(button != null){
                button.setText(status ? R.string.str_btn_unfollow : R.string.str_btn_follow);
            }


        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps the speed 1, 2, 3, 1 on each call, or resets it to 1 when force is set, and labels it
     * like "2.0x". Nothing changes while no player exists.
     */
    void cycleSpeed(TextView view, boolean force){
        if(player != null){
            if(playbackSpeed < 3 && !force){
                playbackSpeed = playbackSpeed + 1;
            }else{
                playbackSpeed = 1;
            }

            player.setPlaybackSpeed(playbackSpeed);
            if(view != null){
                view.setText(playbackSpeed + ".0x");
            }
        }
    }


    /**
     * Row for a video. setPrimaryItem attaches the shared player through attachPlayer, and until
     * then the row shows the post's thumbnail. A tap toggles mute, a double tap likes, and the
     * seek bar follows playback.
     */
    public class VideoViewHolder extends PostViewHolder{
        PlayerView playerView;
        RelativeLayout videoContainer;
        ImageView loadingIcon;
        ImageView volumeIcon;
        View retryButton;
        SeekBar seekBar;
        boolean prepared=false;
        private GestureDetector gestureDetector;
        /**
         * True while the user drags the seek bar, so the polling loop does not move the thumb
         * under the finger.
         */
        boolean seeking = false;

        /**
         * Converts the position to a percentage of the duration; for example, 15000 of 60000 ms
         * gives 25.
         */
        private void updateProgress(long currentPosition, long duration) {
            if (!seeking && seekBar != null) {
                seekBar.setProgress((int) (currentPosition * 100 / duration));
            }
        }

        public VideoViewHolder(final View view){
            super(view);
            constraint = view.findViewById(R.id.mConstraint);
            container = view.findViewById(R.id.mContainer);
            videoContainer = view.findViewById(R.id.videoView);
            seekBar = view.findViewById(R.id.seekVideo);
            retryButton = view.findViewById(R.id.btn_reload);
            volumeIcon = view.findViewById(R.id.imgVolume);

            loadingIcon = view.findViewById(R.id.imgLoading);
            loadingIcon.setVisibility(View.GONE);
            loadingIcon.setAnimation(null);
            preview = view.findViewById(R.id.imgPreview);
            preview.setVisibility(View.VISIBLE);
            preview.setImageDrawable(null);

            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            playerView = view.findViewById(R.id.playerView);
            // The built-in controller is off. The row's own touch handling and seek bar replace
            // it.
            playerView.setUseController(false);

        }
        private boolean handleTouch(View view, MotionEvent motionEvent) {
            return gestureDetector.onTouchEvent(motionEvent);
        }

        @Override
        public void bind(JSONObject data, int pos) throws JSONException {

            super.bind(data, pos);

            // Retry reactivates the row at activity.visibleIndex, which is not necessarily this
            // row's pos.
            retryButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View p1){
                        setPrimaryItem(0, activity.visibleIndex);
                    }

            });
            playerView.findViewById(R.id.btn_fullscreen).setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View p1){
                        enterFullscreen(playerView);
                    }

            });

            final int index=pos;
            // onDown returns true so the detector keeps receiving the gesture. A single tap counts
            // only once a double tap is ruled out, so a double tap likes without also toggling
            // mute.
            gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }


                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        sendLikeAction(2);
                        return true;
                    }
                    
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        setMuted(volumeIcon,!muted,true);
                        if(AppHelper.debug){
                            Log.i("***CLICK","MUTE");
                        }
                        return true;
                    }
                });
            itemView.setOnTouchListener((view, motionEvent) -> handleTouch(view, motionEvent));
            

            // With caching on, the video URL and its position are passed to
            // MyApplication.preloadUrl on the executor.
            if(prefs.getInt(AppHelper.cacheKey,1)==1){
                executor.execute(new Runnable(){
                        @Override
                        public void run(){
                            MyApplication.preloadUrl(adapter().activity, postContent,index);
                        }

                    });
            }

            // The thumbnail is looked up by post id, not from postContent.
            AppHelper.loadThumb(preview, postId);

            if(PostAdapter.this.pendingPlay){
                PostAdapter.this.pendingPlay=false;
                setPrimaryItem(0,0);
            }
        }

        /**
         * Points the shared player at currentUrl, which setPrimaryItem sets to this row's
         * postContent just before the call, and moves the player's output here. switchTargetView
         * detaches the player from the previous row's view. The preview stays visible until the
         * player reports ready. REPEAT_MODE_ONE loops the video, and playback starts as soon as it
         * is prepared.
         */
        void attachPlayer(Player player){
            MediaItem mi = MediaItem.fromUri(currentUrl);
            player.setMediaItem(mi);

            if(activePlayerView != playerView){
                PlayerView.switchTargetView(player, activePlayerView, playerView);
            }else{
                playerView.setPlayer(player);
            }

            activePlayerView = playerView;
            
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
            player.prepare();
            player.setPlayWhenReady(true);

            videoContainer.setVisibility(View.VISIBLE);
            preview.setVisibility(View.VISIBLE);

            if(seekBar != null){
                seekBar.setVisibility(View.VISIBLE);
                seekBar.setThumbOffset(5);
                
                // The handler is shared by all rows, so callbacks from the previously attached row
                // are cleared first and one 500 ms loop runs. It keeps running until the next
                // attach or releasePlayer.
                progressHandler.removeCallbacksAndMessages(null);
                // Each run reads the player's position and duration, updates the seek bar, and
                // posts itself again.
                progressHandler.post(new Runnable(){
                        @Override
                        public void run(){
                            long currentPosition = player.getCurrentPosition();
                            long duration = player.getDuration();
                            updateProgress(currentPosition, duration);
                            progressHandler.postDelayed(this, 500); // обновляем каждые 500 мс
                        }
                    });

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                // Example: dragging to 40 on a 60000 ms video seeks to 24000 ms.
                                player.seekTo(progress * player.getDuration() / 100);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            seeking = true;
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            seeking = false;
                        }
                    });
            }
        }
    }
    
    /**
     * Sets muted and the player volume: 0 when muted, 0.5 otherwise. Without an icon, as in the
     * constructor and initPlayer, it stops there. With an icon it saves the state under
     * startMuteKey and, when flagAnimate is set, shows the icon for the length of
     * shorts_volume_anim.
     */
    void setMuted(ImageView btnVolume, boolean flagMute,boolean flagAnimate){
        muted = flagMute;
        if(player != null){
            player.setVolume(flagMute ? 0.0f : 0.5f);
        }
        if (btnVolume == null) return;

        btnVolume.setImageResource(muted ? R.drawable.jz_close_volume : R.drawable.jz_add_volume);

        // сохраняем настройку
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(AppHelper.startMuteKey, muted);
        // commit writes the preference synchronously on this thread.
        e.commit();

        if(flagAnimate){
            Animation animation = AnimationUtils.loadAnimation(activity,R.anim.shorts_volume_anim);
            btnVolume.startAnimation(animation);

            animation.setAnimationListener(new Animation.AnimationListener(){

                    @Override
                    public void onAnimationStart(Animation p1){
                        btnVolume.setVisibility(View.VISIBLE);
                    }


                    @Override
                    public void onAnimationEnd(Animation p1){
                        btnVolume.setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation p1){
                    }

                });
        }
    }
    
    /**
     * XOR flips hide-navigation, fullscreen and immersive-sticky together, so two calls restore
     * the original flags. enterFullscreen and exitFullscreen rely on calling it in pairs.
     */
    public void toggleSystemUi() {
        int newUiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();
        newUiOptions ^=View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOptions ^=View.SYSTEM_UI_FLAG_FULLSCREEN;
        newUiOptions ^=View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        activity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    /**
     * Counts activity.loadedCount rather than the length of activity.posts. sendLikeAction and
     * updateFollowState search the same range.
     */
    @Override
    public int getItemCount() {
        return activity.loadedCount;
    }

    /**
     * state 1 pauses the row at position. state 0 makes it the active row, and other values are
     * ignored. Failures are logged only.
     */
    public  void setPrimaryItem(int state, int position){

        try {
            PostViewHolder holder;
            if(AppHelper.debug){
                Log.i("***SET STATE", "STATE:"+state+" POS:"+position+" PLAYER:"+player);
            }

            if(state==1){

                // A pause cancels a pending play request, pauses the shared player whichever row
                // it is on, and stops an image row's animation.
                pendingPlay=false;

                if(player!=null){
                    player.setPlayWhenReady(false);
                }
                
                holder = (PostViewHolder) holders.get(position);
                if (holder instanceof ImageViewHolder) {
                    AppHelper.setAnimated(holder.preview,false);
                }
                return;
            }
            
            if(state != 0){
                return;
            }
            if(AppHelper.debug){
                Log.i("***SET PRIMARY ITEM", "SZ:"+holders.size()+" POS:"+position+"  LP:"+primaryPosition+" PID:"+primaryPostId);
            }

            holder = (PostViewHolder) holders.get(position);

            // A position that is not bound, or an empty post list, changes nothing, not even
            // primaryPosition.
            if(holder == null){
                return;
            }
            if(activity.posts.length()==0){
                return;
            }

            primaryPosition=position;
            holder.reloadButton.setVisibility(View.GONE);
            // A row whose layout has an itemNSFW view never plays: the player and the animation
            // stop, and the cover is shown again.
            View nsfwView = holder.itemView.findViewById(R.id.itemNSFW);
            if(nsfwView != null){
                if(AppHelper.debug){
                    Log.i("***NSFW BLOCK","BLOCK PLAY:"+position+" POSTID:"+holder.postId);
                }
                if(player != null){
                    player.setPlayWhenReady(false);
                }
                AppHelper.setAnimated(holder.preview,false);
                nsfwView.setVisibility(View.VISIBLE);
                return;
            }

            // An image row pauses any video and animates its own preview.
            if(holder instanceof ImageViewHolder) {
                if (player != null) {
                    player.setPlayWhenReady(false);
                }

                AppHelper.setAnimated(holder.preview, true);
                return;
            }
            
            // Other row types stop after recording primaryPosition and hiding the reload button.
            if(holder instanceof VideoViewHolder) {
                VideoViewHolder videoViewHolder = (VideoViewHolder) holder;

                if(AppHelper.debug){
                    Log.i("***CONTAINER", "W:"+videoViewHolder.container.getWidth());
                }

                currentUrl = videoViewHolder.postContent;
                primaryPostId=holder.postId;

                // The previous video row's thumbnail is shown again before the new row's views
                // become current, because the player is leaving that row.
                if(currentPreview!=null){
                    currentPreview.setVisibility(View.VISIBLE);
                }

                currentPreview = videoViewHolder.preview;
                currentLoadingIcon = videoViewHolder.loadingIcon;
                currentReloadButton=videoViewHolder.retryButton;

                videoViewHolder.attachPlayer(player);

                if(AppHelper.debug){
                    Log.i("***PLAY", "ID:"+primaryPostId+" URL:"+currentUrl);
                }

            }


        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
