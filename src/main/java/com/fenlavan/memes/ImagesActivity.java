/*
 * Shows a scrolling feed of image posts held in a JSON array. The array is filled either from a
 * JSON string in the launching intent or page by page from the server with Ion. onCreate reads the
 * extras and starts one of those paths. loadImages builds the request URL, appendPosts merges each
 * response while dropping duplicates, and scrollToPost or updateItemCount then tells the adapter.
 * A scroll listener makes the most visible item the adapter's primary item, commits it as the
 * current post once a fling settles, and asks for the next page near the end, while pendingAction
 * counts skipped posts so the server offset matches what was sent.
 */
package com.fenlavan.memes;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavan.memes.shorts.PreCachingLayoutManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import text.ContentTextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagesActivity extends PostActivity
        implements View.OnLayoutChangeListener {

    /**
     * Index from the POS extra. A URL list moves it into pendingAction at the first load; a JSON
     * list has appendPosts rewrite it as an index into posts.
     */
    int initialPos = 0;
    /**
     * post_id from the POSTID extra. When nonzero, a reset load scrolls to that post instead of
     * the top.
     */
    int initialPostId = 0;
    /**
     * Date from the LASTDATE extra, sent as dt only while the list has no post with a usable
     * nonzero post_date.
     */
    int lastDate = 0;

    @Override
    public void scrollToPost(int pos) {
        position = pos;
        updateItemCount(posts.length());

        recyclerView.setAdapter(postAdapter);
        recyclerView.scrollToPosition(position);

        if (position!=0)
            postAdapter.setPrimaryItem(1, -1);

        if (posts.length()>position) {
            try {
                post = posts.getJSONObject(position);
                postId = post.getInt("post_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showToast(getString(R.string.str_error_no_posts));
        }

        postAdapter.markPendingPlay();
    }

    @Override
    public void onBackPressed() {
        // Releases the adapter's player before the activity finishes.
        postAdapter.releasePlayer();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.images_activity);

        analytics = FirebaseAnalytics.getInstance(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        progressBar = findViewById(R.id.pbLoading);
        progressBar.setVisibility(View.GONE);

        imageView = findViewById(R.id.imgVolume);
        dislikeIcon = findViewById(R.id.imgLike);

        recyclerView = findViewById(R.id.mList);
        menuAnchor = findViewById(R.id.btn_menu_helper);

        postAdapter = new PostAdapter(this);

        int pages = AppHelper.getPageCount(this,prefs);
        layoutManager = new PreCachingLayoutManager(this, pages*400);
        layoutManager.setOrientation(verticalMode? RecyclerView.VERTICAL:RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Set when a fling starts settling. A drag released without a fling never reaches
            // SETTLING, so it leaves position unchanged.
            boolean settling = false;
            int visiblePos, firstCompletePos, lastCompletePos;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView,
                                             int newState) {

                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_SETTLING)
                    settling = true;

                // Once a fling has come to rest, the visible item becomes the current post
                if (newState == RecyclerView.SCROLL_STATE_IDLE && settling) {
                    settling = false;
                    if (AppHelper.debug)
                        Log.i("***NEED SEЕ POS","POS:"+visibleIndex);
                    // visibleIndex holds the visible position last recorded by onScrolled.
                    position = visibleIndex;
                    post = null;
                    try {
                        post = posts.getJSONObject(position);
                        postId = post.getInt("post_id");
                    }catch (Exception e) { e.printStackTrace(); }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int newPos = currentVisiblePos(dy);
                if (visibleIndex != newPos) {
                    visibleIndex = newPos;
                    postAdapter.setPrimaryItem(0, visibleIndex);
                }
                // Asks for the next page when the visible item is within two of the end: with 20
                // loaded, reaching index 18 triggers it.
                if (visibleIndex >= loadedCount-2 && hasMore)
                    loadImages(listKey, false);
            }

            // Takes the leading edge in the scroll direction: dy > 0 gives the last visible item,
            // otherwise the first, so in horizontal mode, where dy stays 0, the first is used.
            // Only when that is NO_POSITION are the first and last completely visible items
            // compared, keeping the larger visible share and the last one on a tie.
            int currentVisiblePos(int dy) {
                if (dy > 0) //check for scroll down
                    visiblePos = layoutManager.findLastVisibleItemPosition();
                else
                    visiblePos = layoutManager.findFirstVisibleItemPosition();
                if (visiblePos != RecyclerView.NO_POSITION) return visiblePos;

                firstCompletePos = layoutManager.findFirstCompletelyVisibleItemPosition();
                lastCompletePos = layoutManager.findLastCompletelyVisibleItemPosition();
                View firstView = layoutManager.findViewByPosition(firstCompletePos);
                View lastView = layoutManager.findViewByPosition(lastCompletePos);

                if (visibleFraction(firstView)>visibleFraction(lastView)) {
                    return firstCompletePos;
                } else {
                    return lastCompletePos;
                }
            }

            // Returns the truncated visible percentage of the view's height: 600 of 800 pixels
            // gives 75, and a view with no visible part gives 0.
            int visibleFraction(View view) {
                Rect rect = new Rect();
                boolean visible = view.getLocalVisibleRect(rect);
                int visibleVertically = (int) (((float)rect.height() / view.getMeasuredHeight())*100);
                return visible?visibleVertically:0;
            }
        });
        container = findViewById(R.id.btn_reload);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the current list from scratch after a failed first load.
                loadImages(listKey, true);
            }
        });

        String title = "";
        try {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extrasToGet = intent.getExtras();
                if (extrasToGet != null) {
                    if (extrasToGet.containsKey("ADS"))
                        this.showAds = extrasToGet.getBoolean("ADS");
                    if (extrasToGet.containsKey("TITLE"))
                        title = extrasToGet.getString("TITLE");
                    // A LINK extra is only logged; no list is loaded on that path.
                    if (extrasToGet.containsKey("LINK")) {
                        Log.i("***IMAGES ACT", "LINK:" + extrasToGet.getString("LINK"));

                    } else {
                        if (extrasToGet.containsKey("POS"))
                            initialPos = extrasToGet.getInt("POS");
                        if (extrasToGet.containsKey("LASTDATE"))
                            lastDate = extrasToGet.getInt("LASTDATE");
                        if (extrasToGet.containsKey("POSTID"))
                            initialPostId = extrasToGet.getInt("POSTID");
                        if (extrasToGet.containsKey("URL")) {
                            String url = extrasToGet.getString("URL");
                            listKey = url;
                            loadImages(listKey, true);
                        }else if (extrasToGet.containsKey("JSON")) {
                            // An intent-supplied list is complete, so paging and the reload button
                            // are turned off.
                            hasMore = false;

                            container.setVisibility(View.GONE);
                            // appendPosts remaps initialPos into posts before scrollToPost uses
                            // it.
                            appendPosts(extrasToGet.getString("JSON"));
                            scrollToPost(initialPos);
                            // An empty list closes the activity.
                            if (posts == null) finish();
                            if (posts.length() == 0) finish();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The title is set even when reading the extras threw, and is then an empty string.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Compares the new size with the old bounds, so a layout pass that only moves the view
        // does not call onLayoutSettled.
        boolean layoutSizeChanged = (v.getWidth() != oldRight - oldLeft) ||
                (v.getHeight() != oldBottom - oldTop);
        if (layoutSizeChanged) {
            onLayoutSettled();
        }
    }

    void onLayoutSettled() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Goes through onBackPressed so the player is released just as for the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        postAdapter.setPrimaryItem(1, -1);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        try {
            if (AppHelper.debug) Log.i("***onPermission","CODE:"+requestCode+" LEN:"+grantResults.length);
            // Request code 2200 with the first permission granted retries the download. Any other
            // outcome, including an exception, ends at the error toast.
            if (requestCode == 2200 && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadPost(true);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        showToast(getString(R.string.str_permission_error));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause passes 1 and -1, while resuming passes 0 with the adapter's stored
        // primaryPosition.
        postAdapter.setPrimaryItem(0,
                postAdapter.primaryPosition);

    }

    void loadImages(String action, final boolean reset) {
        if (loadDisabled) return;
        setLoading(true);
        postAdapter.setPrimaryItem(1, -1);
        postAdapter.primaryPosition = -1;
        postAdapter.primaryPostId = 0;
        if (posts == null)
            posts = new JSONArray();
        // A reset restarts paging and the skip count but keeps posts already in the list, so their
        // count still goes into the offset.
        if (reset) {
            hasMore = true;
            pendingAction = 0;
            container.setVisibility(View.GONE);
            listKey = action;
            position = 0;
        }
        int mediaFlags = AppHelper.getMediaFlags(prefs);
        String url = AppHelper.baseUrl + "/" + action;
        // The media filter from the preferences is added only when the action carries no filter of
        // its own.
        if (!url.contains("filter="))
            url += (url.contains("?") ? "&filter=" : "?filter=") + mediaFlags;
        url += "&cnt=" + pageSize;
        // A start index is used once: with POS 10 and an empty list the first request asks for
        // offset 10, and initialPos becomes 0 so appendPosts will not remap it.
        if (initialPos != 0) {
            pendingAction = initialPos;
            initialPos = 0;
        }

        // The date is the last post's post_date. With no posts, or a zero or unreadable date, the
        // LASTDATE extra is used instead.
        int lastDate = 0;
        if (posts.length() > 0) {
            try {
                lastDate = posts.getJSONObject(posts.length() - 1).getInt("post_date");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        lastDate = lastDate==0? this.lastDate:lastDate;

        // Skipped duplicates are added to the offset so the server does not resend them
        url += "&offset=" + (posts.length() + pendingAction) + "&dt=" + lastDate;
        if (AppHelper.debug) Log.i("***LOAD LIST", "MISSED:" + pendingAction + "URL:" + url);
        Ion.with(this).load(url).asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception err, String res) {
                        // The loading state is cleared on every outcome before the response is
                        // handled.
                        setLoading(false);
                        if (res != null) {
                            try {
                                appendPosts(res);
                                if (reset) {
                                    // A reset load scrolls to the post with initialPostId when one
                                    // was given, else to the top. Later pages only grow the count,
                                    // which also ends paging if nothing new arrived.
                                    int pos = initialPostId!= 0 ? findPostIndex(initialPostId):0;
                                    scrollToPost(pos);
                                } else
                                    updateItemCount(posts.length());
                                container.setVisibility(View.GONE);
                                return;
                            } catch (Exception e) {
                                if (AppHelper.debug)
                                    e.printStackTrace();
                            }
                        }
                        // A null response or a parse failure lands here. For a later page this
                        // stays silent and hasMore stays set, so further scrolling near the end
                        // requests it again; only a failed reset load shows the reload button.
                        if (reset) {
                            container.setVisibility(View.VISIBLE);
                            if (err != null && AppHelper.debug)
                                err.printStackTrace();
                        }
                    }
                });
    }

    void appendPosts(String res) throws JSONException {
        JSONArray newPosts = new JSONArray(res);
        // An empty batch ends paging without changing posts.
        if (newPosts.length() == 0) {
            hasMore = false;
            return;
        }
        if (AppHelper.debug && newPosts.length() > 0)
            Log.i("***IMAGES LIST ", "RES:" + newPosts.getJSONObject(0));

        int postId = 0, actId = 0;
        for (int j = 0; j < newPosts.length(); j++) {
            boolean add = true;
            JSONObject newPost = newPosts.getJSONObject(j);
            postId = newPost.getInt("post_id");
            // Entries with post_id 0 are never shown but still count toward the offset.
            if (postId == 0) {
                pendingAction += 1;
                continue;
            }
            if (newPosts.getJSONObject(j).has("act_id")) {
                actId = newPosts.getJSONObject(j).getInt("act_id");
            } else actId = 0;
            // A post already in the list is skipped and counted as missed
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);
                // An existing post with act_id is matched on act_id alone. One without it is
                // matched on post_id, then on content: the new raw post_content ending with the
                // existing normalized, non-empty content counts as a duplicate.
                if (post.has("act_id")) {
                    if (actId == post.getInt("act_id")) {
                        pendingAction += 1;
                        add = false;
                        break;
                    }
                } else {
                    if (postId == post.getInt("post_id")) {
                        pendingAction += 1;
                        add = false;
                        break;
                    }

                    String postContent = ContentTextUtils.normalize(post.getString("post_content"));
                    if (!postContent.isEmpty() && newPost.getString("post_content").endsWith(postContent)) {
                        pendingAction += 1;
                        add = false;
                        break;
                    }
                }
            }
            // New posts join posts at once, so repeats inside one batch are caught by the same
            // loop.
            if (add)
                posts.put(newPost);
        }
        // Maps a given initialPos from an index in this batch to an index in posts. An index past
        // the batch is clamped to its last post, so 5 in a batch of 3 targets the third. A list
        // from URL has moved it into the first request's offset already.
        if (initialPostId == 0 && initialPos != 0) {
            JSONObject targetPost = initialPos<newPosts.length()?newPosts.getJSONObject(initialPos):newPosts.getJSONObject(newPosts.length()-1);
            // If no post in the list has the target's post_id, initialPos keeps its batch index.
            for (int j = 0; j < posts.length(); j++) {
                JSONObject post = posts.getJSONObject(j);
                if (targetPost.getInt("post_id") == post.getInt("post_id")) {
                    initialPos = j;
                    break;
                }
            }
        }
    }

    void updateItemCount(int count) {
        // An unchanged count means the last load added nothing, so paging stops: 20 posts before
        // and 20 after sets hasMore to false.
        if (loadedCount != count) {
            loadedCount = count;
            postAdapter.notifyDataSetChanged();
        } else {
            hasMore = false;
        }
    }

}
