/*
 * Shows a sideways-paged list of posts passed as JSON in the launching intent, and lets a
 * moderator approve, tag, inspect and share the post in view. onCreate parses and deduplicates the
 * posts, then scrollToPost attaches the adapter and loads the starting post. A scroll listener
 * keeps visibleIndex on the centered page and, once a user drag settles, moves position, post and
 * postId to it. The action buttons, popup menu, tag callbacks and share download all act on postId
 * or position, so they follow the post chosen by the last settled drag. Each tag change is a plain
 * GET request followed by a tag reload through likePost.
 */
package com.fenlavan.memes;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavan.memes.shorts.PreCachingLayoutManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.net.URLEncoder;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApproveActivity extends PostActivity implements View.OnLayoutChangeListener, TagAdapter.TagListener, TagPickerDialog.OnTagPickedListener {

    /**
     * Lets only one add-tag request run at a time; it is set before the request starts and cleared
     * in its callback whatever the outcome.
     */
    boolean tagRequestRunning = false;
    /**
     * Dismissed when an add-tag request completes, but only if one has been set.
     */
    androidx.appcompat.app.AppCompatDialog tagDialog = null;

    ProgressBar loadingBar;
    RelativeLayout statsBar;
    View menuButton;
    /**
     * Holds an index into the intent's raw JSON array when onCreate reads it; parsePosts rewrites
     * it to the matching index in the deduplicated posts list.
     */
    int initialPos;

    @Override
    void showDevMenu() {
        PopupMenu popup = new PopupMenu(this, menuButton, Gravity.END);
        popup.inflate(R.menu.super_dev_menu);
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.mn_approve) {
                    playLikeAnimation(likeIcon, true);
                    approvePost(8);
                    return true;
                }

                if (item.getItemId() ==  R.id.mn_can_stay) {
                    playLikeAnimation(likeIcon, true);
                    approvePost(3);
                    return true;
                }

                if (item.getItemId() ==  R.id.mn_can_bayan) {
                    playLikeAnimation(likeIcon, true);
                    approvePost(5);
                    return true;
                }

                if (item.getItemId() ==  R.id.mn_block) {
                    playLikeAnimation(likeIcon, false);
                    approvePost(2);
                    return true;
                }

                if (item.getItemId() ==  R.id.mn_approve_fast) {
                    playLikeAnimation(likeIcon, true);
                    approvePost(6);
                    return true;
                }

                if (item.getItemId() ==  R.id.mn_edit ) {
                    editPost();
                    return true;
                }

                if (item.getItemId() ==  R.id.mn_del_repeat ) {
                    playLikeAnimation(likeIcon, true);
                    approvePost(10);
                    return true;
                }

                if (item.getItemId() ==  R.id.mn_only_user ) {
                    playLikeAnimation(likeIcon, true);
                    approvePost(11);
                    return true;
                }

                if (item.getItemId() ==  R.id.mn_history) {
                    showHistory();
                    return true;
                }

                // Unknown item ids return false, so the popup treats the click as not consumed.
                return false;
            }
        });
    }

    @Override
    public void scrollToPost(int position) {
        this.position = position;
        setPostCount(posts.length());
        recyclerView.setAdapter(postAdapter);
        recyclerView.scrollToPosition(this.position);

        try {
            post = posts.getJSONObject(this.position);
            postId = post.getInt("post_id");
            likePost(post, 1); // Load Tags
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Hidden even when loading the post failed, so the bar does not stay up once the first
        // page is shown.
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onTagSelected(int tagId, String tag) {
        String encodedTag = tag;
        try {
            encodedTag = URLEncoder.encode(tag, "UTF-8");
        } catch (Exception e) {
            // keep the raw tag
        }
        String tagPath = "/add_tag.php?post_id="+postId+"&tag="+encodedTag;
        String url = AppHelper.baseUrl + tagPath;

        Log.i("***ADD TAG", "URL: " + url);

        // The URL is built and logged before this check, but a pick made while a request is
        // running is dropped, not queued.
        if (tagRequestRunning) return;
        tagRequestRunning = true;
        loadingBar.setVisibility(View.VISIBLE);

        Ion.with(this).load(url).asString().setCallback(new FutureCallback() {
            // Runs on success and on failure alike. The result is only logged, and tags are
            // reloaded so the bar shows what the server now holds.
            public void onResult(Exception e, String result) {
                Log.i("***TAGS LIST", "LIST: " +result);
                loadingBar.setVisibility(View.GONE);
                ApproveActivity.this.tagRequestRunning = false;

                if (ApproveActivity.this.tagDialog != null) {
                    ApproveActivity.this.tagDialog.dismiss();
                }
                ApproveActivity.this.likePost(post, 1); // Reload Tags
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                onResult(e, (String) result);
            }
        });
    }

    @Override
    public void onTagClick(int tagId, String tag) {
        Intent intent = new Intent(ApproveActivity.this, ImagesActivity.class);
        intent.putExtra("TITLE", "#"+tag);
        intent.putExtra("URL", "find.php?tag_id="+tagId);
        intent.putExtra("POS", 0);
        startActivity(intent);
    }

    @Override
    public void onTagLongClick(int tagId, String tag) {
        String url = AppHelper.baseUrl + "/del_tag.php?post_id="+postId+"&tag_id="+tagId;

        Log.i("***DELETE TAG", "URL:" + url);

        Ion.with(this).load(url).noCache().asString();
        likePost(post, 1); // Reload tags
    }

    @Override
    public void onAddClick() {
        Log.i("***ASK ADD TAG", "POST ID:" + postId);
        TagPickerDialog.show(this, getString(R.string.str_add_tag_hint), this);
    }


    /// SHARE
    @Override
    public void loadAndShare(final int target) {
        // Downloads the current post's media into the cache directory and shares it through
        // FileProvider. The cache file keeps the last path segment of post_content, so content
        // '/up/abc.mp4' becomes '<cacheDir>/abc.mp4'.
        try {
            JSONObject post = posts.getJSONObject(position);
            loadingBar.setVisibility(View.VISIBLE);
            String filePath = post.getString("post_content");
            String serverPath = filePath;
            int pos = filePath.lastIndexOf("/");
            filePath = getCacheDir() + filePath.substring(pos);
            final String type = post.getString("type");

            // Only videos are fetched by their stored path. Other types go through img.php with
            // postId, so that download follows postId rather than the post read above.
            if (!type.contentEquals("video")) serverPath = AppHelper.baseUrl + "/img.php?id=" + postId;

            Log.i("DATA", "URL:" + serverPath +"  NAME:" + filePath);

            final File fileContent = new File(filePath);
            Ion.with(this).load(serverPath).progress(new ProgressCallback() {
                @Override
                public void onProgress(long loaded, long total) {
                    System.out.println(loaded + " / " + total);
                }
            }).write(fileContent).setCallback(new FutureCallback() {
                // A null file means the download failed: the exception is printed and nothing is
                // shared, and the loading bar has already been hidden above.
                public void onResult(Exception e, File file) {
                    ApproveActivity.this.loadingBar.setVisibility(View.GONE);

                    if (file == null) {
                        Log.i("ERROR", "ERROR LOAD");
                        e.printStackTrace();
                        return;
                    }

                    try {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        if (type.contentEquals("video")) {
                            shareIntent.setType("video/mp4");
                        } else {
                            shareIntent.setType("image/*");
                        }

                        // The authority string has to match the app's declared FileProvider, and
                        // the read grant added below lets the receiving app open the cache file.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ApproveActivity.this, "com.fenlavan.memes.provider", file));

                        // The share text string is added only when AppHelper.debug is off.
                        if (!AppHelper.debug) {
                            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.str_share_text));
                        }

                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                        // Targets 1 and 2 each limit the intent to one messenger package; 0, which
                        // the share button uses, leaves the chooser open to any app that accepts
                        // the type.
                        if (target == 1) shareIntent.setPackage("com.whatsapp");
                        if (target == 2) shareIntent.setPackage("org.telegram.messenger");

                        try {
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_text)));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } catch (Exception ex) {

                    }

                    // Deletion is deferred to process exit, so the file stays in the cache while
                    // the receiving app reads it.
                    file.deleteOnExit();
                }

                @Override
                public void onCompleted(Exception e, Object result) {
                    // The write call produces a File, so the untyped result is cast back to File.
                    onResult(e, (File) result);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        // Releases the adapter's player before the default back handling finishes the activity.
        postAdapter.releasePlayer();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.approve_activity);

        analytics = FirebaseAnalytics.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // These lookups must come before scrollToPost further down, which uses loadingBar,
        // recyclerView and postAdapter.
        loadingBar = findViewById(R.id.pbLoading);
        statsBar = findViewById(R.id.statsBar);
        imageView = findViewById(R.id.imgVolume);
        dislikeIcon = findViewById(R.id.imgLike);
        likeIcon = findViewById(R.id.img_like);
        likeCount = findViewById(R.id.txt_like);
        dislikeCount = findViewById(R.id.txt_dislike);
        commentCount = findViewById(R.id.txt_comment);
        tagList = new TagAdapter(findViewById(R.id.tagsBar), 1);
        tagList.setListener(this);
        recyclerView = findViewById(R.id.mList);
        // menuButton starts as the volume image and is replaced by the real menu button further
        // down, before any click can open the popup.
        menuButton = imageView;

        // The snap helper settles each fling or drag on a single page, which the centered-item
        // tracking below depends on.
        androidx.recyclerview.widget.PagerSnapHelper helper = new androidx.recyclerview.widget.PagerSnapHelper();
        helper.attachToRecyclerView(recyclerView);

        postAdapter = new PostAdapter(this);
        // Adds 400 per page from AppHelper.getPageCount; for example, a page count of 3 gives
        // 1200, which is passed to PreCachingLayoutManager.
        int extraLayoutSpace = (AppHelper.getPageCount(this, prefs) * 400);
        layoutManager = new PreCachingLayoutManager(this, extraLayoutSpace);

        flagY = false;
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // visibleIndex holds the index of the item currently treated as centered; position and post
        // follow it only after a user drag settles.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Set when a drag starts and consumed at the next idle state, so only user drags, not
            // programmatic scrolls, move position and post.
            boolean userScrolling = false;
            int edgeItem, firstItem, lastItem;

            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);

                // The first user drag clears flagX; until then, state changes are not forwarded to
                // the adapter.
                if (flagX && newState == RecyclerView.SCROLL_STATE_DRAGGING) flagX = false;

                // Dragging returns early, so the adapter hears only about settling and idle
                // states.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) { userScrolling = true; return; }

                if (!flagX) {
                    postAdapter.setPrimaryItem(newState, visibleIndex);
                }

                // Set new item were focused and assigned
                if (newState == RecyclerView.SCROLL_STATE_IDLE && userScrolling) {
                    userScrolling = false;
                    if (AppHelper.debug) Log.i("*****NEED SEt POS", "POS:" + visibleIndex);

                    position = visibleIndex;
                    // post is cleared first, so a bad index leaves it null rather than pointing at
                    // the previous page, while postId keeps its old value.
                    post = null;
                    try {
                        post = posts.getJSONObject(visibleIndex);
                        postId = post.getInt("post_id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                int centeredItem = findCurrentItem(dy);
                // When the centered item changes, the old item is told it is dragging and the new
                // one that it is idle, and only then does visibleIndex move.
                if (visibleIndex != centeredItem) {

                    postAdapter.setPrimaryItem(RecyclerView.SCROLL_STATE_DRAGGING, visibleIndex);
                    postAdapter.setPrimaryItem(RecyclerView.SCROLL_STATE_IDLE, centeredItem);

                    visibleIndex = centeredItem;

                }

                if (visibleIndex >= (loadedCount-1)) {
                    if(!flagH) {
                    }
                }
            }



            int findCurrentItem(int delta) {
                // A positive delta picks the last completely visible item and anything else picks
                // the first; a result of -1 means no item is fully on screen.
                if(delta > 0){
                    edgeItem = layoutManager.findLastCompletelyVisibleItemPosition();
                }else{
                    edgeItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                }

                if(edgeItem != -1){
                    return edgeItem;
                }else{
                    // in case there is no fully visible view, find the most visible one
                    firstItem = layoutManager.findFirstVisibleItemPosition();
                    lastItem = layoutManager.findLastVisibleItemPosition();

                    // Ties go to lastItem; for example, 50 against 50 percent returns lastItem.
                    if(visiblePercent(layoutManager.findViewByPosition(firstItem)) >
                            visiblePercent(layoutManager.findViewByPosition(lastItem)) ) return firstItem;
                    else return lastItem;
                }
            }

            // Returns the visible share of the view's width (pages run sideways), 0 to 100, e.g.
            // 300 of 1200 px visible gives 25. A view entirely off screen gives 0.
            int visiblePercent(View view){
                Rect bounds = new Rect();
                boolean hasRect = view.getLocalVisibleRect(bounds);

                int bvWidth = bounds.width();
                int vWidth = view.getMeasuredWidth();
                int res = (int)((((float)bvWidth)/ vWidth)*100);

                return hasRect ? res : 0;
            }
        });


        // These three buttons send their approvePost codes directly, without the like animation
        // that the menu entries play.
        ImageButton btnHot = findViewById(R.id.btn_do_hot);
        btnHot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                approvePost(8);
            }
        });

        ImageButton btnRepeat = findViewById(R.id.btn_do_repeat);
        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                approvePost(5);
            }
        });


        ImageButton btnFast = findViewById(R.id.btn_fast_stay);
        btnFast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                approvePost(3);
            }
        });


        menuButton = findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDevMenu();
            }
        });

        ImageButton share = findViewById(R.id.btn_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAndShare(0);
            }
        });

        // The title stays empty when the intent carries no extras.
        String title = "";
        try {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    listKey = "images";

                    title = bundle.getString("TITLE");
                    String json = bundle.getString("JSON");
                    // POS is read before parsePosts, which remaps it from the raw array to the
                    // deduplicated list that scrollToPost uses.
                    initialPos = bundle.getInt("POS");

                    parsePosts(json);
                    scrollToPost(initialPos);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // finish() does not end this method, so the action bar is still set up before the activity
        // closes on a missing or empty list.
        if (posts == null || posts.length() == 0) finish();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Compares width and height with the old bounds, so only real size changes reach
        // refreshLayout, not moves.
        boolean newW =  (v.getWidth() != oldRight - oldLeft);
        boolean newH =  (v.getHeight() != oldBottom - oldTop);

        if (newW || newH) {
            refreshLayout();
        }
    }

    void refreshLayout() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home arrow goes through onBackPressed, so the player is released here too.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds posts in input order, skipping entries whose post_id is 0 and any later entry that
     * repeats an earlier post_id. The duplicate check scans the list built so far, so the cost
     * grows quadratically with the input size.
     */
    void parsePosts(String json) throws JSONException {
        posts = new JSONArray();

        JSONArray jsonArray = new JSONArray(json);
        for (int idx = 0; idx < jsonArray.length();idx++) {
            JSONObject post = jsonArray.getJSONObject(idx);

            if (post.getInt("post_id") == 0) continue;

            boolean need = true;
            for (int pos = 0; pos < posts.length();pos++) {
                JSONObject postPrev = posts.getJSONObject(pos);
                if (post.getInt("post_id") == postPrev.getInt("post_id")) {
                    need = false;
                    break;
                }
            }

            if (need) posts.put(post);
        }

        // TRY TO SCROLL TO START POST
        JSONObject startPost = jsonArray.getJSONObject(initialPos);
        for (int pos = 0; pos < posts.length();pos++) {
            JSONObject postPrev = posts.getJSONObject(pos);
            if (startPost.getInt("post_id") == postPrev.getInt("post_id")) {
                initialPos = pos;
                break;
            }
        }
    }

    void setPostCount(int count) {
        // Stores the count that the scroll listener's end check compares visibleIndex against,
        // then refreshes the adapter.
        loadedCount = count;
        postAdapter.notifyDataSetChanged();
    }


    @Override
    public void onPause() {
        // Before pausing, reports the dragging state with index -1 to the adapter, the same call
        // onScrolled makes for a page that loses focus.
        postAdapter.setPrimaryItem(RecyclerView.SCROLL_STATE_DRAGGING, -1);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
