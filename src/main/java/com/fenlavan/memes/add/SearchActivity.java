/*
 * Shows a searchable grid whose content is a JSON array fetched page by page from the app's
 * server. It has three modes: the tag catalog (shown when the query is empty), free-text results,
 * and the results for a tapped tag. The search box, the tag tiles, the filter chips, swipe
 * refresh, scrolling and back all set catalogMode, tagId and query, then call loadData. loadData
 * builds a request from those fields and cursors taken from the last item, and appends the
 * response to results, which the inner adapter reads directly. Tapping a post or a special list
 * opens ImagesActivity with the relative URL.
 */
package com.fenlavan.memes.add;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenlavan.memes.BaseLocalizedActivity;
import com.fenlavan.memes.ImagesActivity;
import com.fenlavan.memes.AppHelper;
import com.fenlavan.memes.R;
import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.Chip;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search state lives in fields shared by the listeners, the loader and the inner adapter. Each
 * mode switch sets catalogMode, tagId and query together before reloading.
 */
public class SearchActivity extends BaseLocalizedActivity {

    RecyclerView list;
    SearchActivity.SearchAdapter adapter;
    GridLayoutManager layoutManager;
    /**
     * Accumulates every page returned by the server, and its length doubles as the offset for the
     * next request. A clearing load replaces it with a new array instead of emptying it.
     */
    JSONArray results = new JSONArray();
    Cancellable pendingRequest = null;
    SearchView searchView;
    AppBarLayout appBar;
    String query = "";
    /**
     * Guard set through setLoading. While it is true, loadData returns at once, so a scroll, chip
     * or refresh trigger during a request is dropped rather than queued.
     */
    boolean isLoading = false;
    /**
     * Cleared once a page comes back empty or shorter than the requested count. Scroll paging then
     * stops until a clearing load sets it back to true.
     */
    boolean hasMore = true;
    /**
     * How close the last visible position may get to the end of the list before the next page is
     * fetched.
     */
    int prefetchThreshold = AppHelper.defaultPageSize;
    int totalItemCount = 0;
    int lastVisible = 0;
    /**
     * True for the tag catalog. It selects the item layout, the cell width and the cat=1 request
     * flag. In this mode scroll paging and chip reloads are skipped.
     */
    boolean catalogMode = true;
    ProgressBar loading;


    SwipeRefreshLayout swipeRefresh;
    TextView titleText;
    TextView noResultText;
    View navigateBar;

    /**
     * 0 means free-text search or the catalog. A nonzero value comes from a tapped catalog tile
     * and switches the header to the tag title.
     */
    int tagId = 0;
    String tagName;
    Toolbar toolbar;
    SharedPreferences prefs;
    Chip videoChip;
    Chip imageChip;
    /**
     * Relative search path of the last load, without the offset and cursors. It is handed to
     * ImagesActivity when a post is opened.
     */
    String url;
    /**
     * Catalog position tapped last. It is restored after the catalog reloads and then reset to 0,
     * so position 0 is never scrolled to explicitly.
     */
    int pendingScrollPos;

    /**
     * Packs the chips into a bitmask: bit 0 for images, bit 1 for video. Both checked gives 1 | 2
     * = 3, only video gives 2, and neither gives 0.
     */
    int getFilter() {
        return (imageChip.isChecked() ? 1 : 0) | (videoChip.isChecked() ? 1 : 0) << 1;
    }


    boolean showAds = false;


    void setupSearch() {
        searchView.setQueryHint(getString(R.string.str_search_default));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String q) {
                // An empty submit returns to the catalog, and any other text leaves it. The tag is
                // always dropped, and the load always starts from offset 0.
                catalogMode = "".equals(q);
                tagId = 0;
                query = q;
                loadData(true, "SUBMIT");
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (AppHelper.debug) {
                    Log.i("***SEARCH", "TEXT:" + newText);
                }
                // Only clearing the box acts here, because typing alone never searches. The
                // catalogMode check stops repeated empty-text events from reloading the catalog
                // again.
                if ("".equals(newText)) {
                    if (!catalogMode) {
                        appBar.setExpanded(true, true);
                        catalogMode = true;
                        tagId = 0;
                        query = "";
                        loadData(true, "CLEAR");
                    }
                }
                return false;
            }
        });
    }

    void setupChip(Chip chip) {

        // The enabled and active states both map to the same green, so the icon tint does not
        // change between them.
        int states[][] = {{android.R.attr.state_enabled}, {android.R.attr.state_active}};
        int colors[] = {getResources().getColor(R.color.colorGreenSelected), getResources().getColor(R.color.colorGreenSelected)};
        ColorStateList myList = new ColorStateList(states, colors);

        chip.setChipIconTint(myList);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selected is the negation of isChecked as read inside this listener, and this
                // chip's icon visibility follows it.
                boolean selected = !chip.isChecked();
                chip.setChipIconVisible(selected);
                // When this chip goes off and the other chip is unchecked, the other chip's icon
                // is made visible.
                if (!selected) {
                    if (chip == imageChip && !videoChip.isChecked()) {
                        videoChip.setChipIconVisible(true);
                    }
                    if (chip == videoChip && !imageChip.isChecked()) {
                        imageChip.setChipIconVisible(true);
                    }
                }
                // In catalog mode the chips only change their own state. The filter reaches the
                // server with the next non-catalog load.
                if (!catalogMode) {
                    loadData(true, "CHIP");
                }
            }
        });
    }

    void refreshLayout() {
        updateSpanCount(getResources().getConfiguration());
    }


    /**
     * needClear restarts from offset 0, and place is only a label for the log. The header is
     * updated for the current mode before the request is sent. The page itself arrives
     * asynchronously and is appended in the callback.
     */
    public void loadData(final boolean needClear, String place) {
        Log.i("***LOAD DATA", "PLACE:" + place);
        // setLoading(false) in the response callback is the only thing that lets the next call
        // through.
        if (isLoading) {
            return;
        }
        setLoading(true);
        navigateBar.setVisibility(catalogMode ? View.GONE : View.VISIBLE);
        if (tagId != 0) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText("#" + tagName);
            toolbar.setTitle("#" + tagName);
            searchView.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.GONE);
            searchView.setVisibility(View.VISIBLE);
            toolbar.setTitle(R.string.str_search_default);
        }
        // Empties the grid right away, so the offset below becomes 0 and both cursors fall back to
        // 0.
        if (needClear) {
            hasMore = true;
            results = new JSONArray();
            adapter.notifyDataSetChanged();

        }

        // The last item's post_date and post_id are sent as cursors along with the offset. If the
        // list is empty, or the last item lacks the field (as catalog tiles do), the value stays
        // 0.
        int lastDate=0;
        if (results.length() > 0) {
            try {
                JSONObject last = results.getJSONObject(results.length() - 1);
                lastDate = last.getInt("post_date");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int lastPostId=0;
        if (results.length() > 0) {
            try {
                JSONObject last = results.getJSONObject(results.length() - 1);
                lastPostId = last.getInt("post_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        try {
            // The query is URL-encoded. For example, "cat memes" with tagId 0 gives
            // search.php?tag_id=0&text=cat+memes.
            url = "search.php?tag_id=" + tagId + "&text=" + URLEncoder.encode(query, "utf-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int filter = getFilter();
        url += "&filter=" + filter;
        // The offset is the number of items already held, so after 20 items the next page asks for
        // offset 20. cnt carries AppHelper.minFreeSpaceMb, the same value the response length is
        // compared against below.
        String requestUrl = AppHelper.baseUrl + "/" + url + "&offset=" + results.length() +  "&cnt=" + AppHelper.minFreeSpaceMb+"&dt="+lastDate+"&lpid="+lastPostId;
        if (catalogMode) {
            requestUrl += "&cat=1";
        }
        if (AppHelper.debug) {
            Log.i("***SEARCH", "URL:" + requestUrl);
        }
        // noCache makes every load, including refreshes and later pages, go to the network instead
        // of a cached response.
        Ion.with(this).load(requestUrl).noCache().asString().setCallback(new FutureCallback() {
            @Override
            public void onCompleted(Exception exception, Object o) {
                // Ion hands over the result as an Object. It is cast to String here, and it is
                // null when the request failed.
                onComplete(exception,(String)o);
            }
            public void onComplete(Exception exception, String o) {

                if (o != null) {
                    try {
                        JSONArray resp = new JSONArray(o);
                        if (resp.length() > 0) {
                            if (AppHelper.debug) {
                                Log.i("***SEARCH LIST", "COUNT:" + resp.length() + "LIST: " + resp.getJSONObject(0));
                            }
                            for (int i = 0; i < resp.length(); i++) {
                                results.put(resp.getJSONObject(i));
                            }
                            // The span count is recomputed because the cell width depends on
                            // catalogMode, which may have changed since the last layout.
                            refreshLayout();
                            adapter.notifyDataSetChanged();
                            // After returning to the catalog from a tile, the list scrolls back to
                            // the tapped position once the tiles are present again.
                            if (catalogMode && pendingScrollPos != 0) {
                                layoutManager.scrollToPosition(pendingScrollPos);
                                pendingScrollPos = 0;
                            }
                        } else {
                            hasMore = false;
                        }
                        // A page shorter than the requested count is treated as the last page. A
                        // parse error leaves hasMore unchanged.
                        if(resp.length()<AppHelper.minFreeSpaceMb){
                            hasMore = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // This runs for failed requests too, so the empty-state text and the loading guard
                // are updated after every response.
                noResultText.setVisibility(results.length() == 0 ? View.VISIBLE : View.GONE);
                setLoading(false);
            }
        });
    }

    void updateSpanCount(Configuration newConfig) {
        try {
            if (AppHelper.debug) {
                Log.i("***SEARCH", "SET LAYOUT");
            }
            // Catalog tiles are 160dp wide and posts 120dp, so a 360dp-wide screen gets 2 or 3
            // columns. The try catches setSpanCount rejecting a count below 1 on a screen narrower
            // than one cell.
            int cellSize = catalogMode ? 160 : 120;
            int spanCount = newConfig.screenWidthDp / cellSize;
            layoutManager.setSpanCount(spanCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the loading guard and the refresh spinner in step.
     */
    void setLoading(boolean newState) {
        isLoading = newState;
        swipeRefresh.setRefreshing(newState);
    }


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back runs the same reset in every non-root state.
        Log.i("***ON BACK", "FG:" + catalogMode);
        // Back first leaves a search or tag view for the catalog, and only closes the activity
        // from the root catalog.
        if (!catalogMode || tagId != 0) {
            searchView.setQuery("", false);
            catalogMode = true;
            tagId = 0;
            query = "";
            loadData(true, "ONBACK");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSpanCount(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.search_activity);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        videoChip = findViewById(R.id.btn_chip_vid);
        // The initial chip icons come from stored preferences, and a missing key counts as 1,
        // which shows the icon.
        videoChip.setChipIconVisible(prefs.getInt(AppHelper.contentVideoKey, 1) == 1);
        setupChip(videoChip);
        imageChip = findViewById(R.id.btn_chip_img);
        imageChip.setChipIconVisible(prefs.getInt(AppHelper.contentGifKey, 1) == 1);
        setupChip(imageChip);
        swipeRefresh = findViewById(R.id.mSwipe);
        swipeRefresh.setEnabled(true);
        // The user must pull 300 px before a refresh starts, and a refresh always clears the list
        // and reloads.
        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true, "REFRESH");
            }
        });
        appBar = findViewById(R.id.appbar);
        navigateBar = findViewById(R.id.navigateBar);
        navigateBar.setVisibility(View.GONE);
        toolbar = findViewById(R.id.toolbar);
        // Left empty here because loadData sets the toolbar title for each mode.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Поиск");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        titleText = findViewById(R.id.txt_title);
        titleText.setVisibility(View.GONE);
        noResultText = findViewById(R.id.txt_no_search);
        noResultText.setVisibility(View.GONE);
        ImageView btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button shares the back logic, so it first steps back to the catalog.
                onBackPressed();
            }
        });


        loading = findViewById(R.id.pbLoading);
        loading.setVisibility(View.GONE);
        searchView = findViewById(R.id.searchView);
        setupSearch();
        // Starts with 2 columns, which updateSpanCount replaces in onStart and after each page
        // arrives.
        layoutManager = new GridLayoutManager(this, 2);
        list = findViewById(R.id.mList);
        list.setLayoutManager(layoutManager);
        adapter = new SearchActivity.SearchAdapter(this);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();
                // load the next page when the end of the list comes near
                if (!isLoading && totalItemCount <= (lastVisible + prefetchThreshold) && hasMore) {
                    // Scroll paging applies only to search and tag results; the catalog is never
                    // paged from here.
                    if (!catalogMode) {
                        loadData(false, "SCROLL");
                    }
                }
            }
        });

        try {
            Intent intent = getIntent();
            if (null != intent) {
                Bundle bundle = intent.getExtras();
                // showAds is never read in this class except to be passed on in the extras of each
                // ImagesActivity launch.
                if (bundle != null && bundle.containsKey("ADS")) {
                    showAds = bundle.getBoolean("ADS");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first load always runs in catalog mode with an empty query.
        loadData(true, "START");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow uses the same back logic.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Recomputes the columns on each start, since the width may have changed while the
        // activity was stopped.
        updateSpanCount(getResources().getConfiguration());
    }

    class SearchAdapter extends RecyclerView.Adapter<SearchActivity.SearchAdapter.ItemHolder> {
        Context context;
        private LayoutInflater inflater;

        SearchAdapter(Context ctx) {
            context = ctx;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return results == null ? 0 : results.length();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type follows the current mode, not the item. After a mode switch,
            // notifyDataSetChanged makes RecyclerView inflate the layout for the new mode.
            if (catalogMode) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull SearchActivity.SearchAdapter.ItemHolder holder, final int position) {
            try {
                JSONObject item = results.getJSONObject(position);
                // A tile carrying keep stays in catalog mode when tapped, so it loads another set
                // of tiles instead of posts.
                final boolean keep = item.has("keep");
                if (catalogMode) {
                    String name = item.has("tag_name") ? item.getString("tag_name") : "";
                    int tid = item.has("tag_id") ? item.getInt("tag_id") : 0;
                    // Special list tiles get negative ids: best is -1, sand is -2 and follow is
                    // -3. These open their own feed instead of a tag search.
                    if (item.has("list")) {
                        String lname = item.getString("list");
                        if ("best".equals(lname) ) {
                            tid = -1;
                        }
                        if ("sand".equals(lname) ) {
                            tid = -2;
                        }
                        if ("follow".equals(lname)) {
                            tid = -3;
                        }
                    }
                    // list_name, when present, replaces the tag name in the displayed title.
                    if (item.has("list_name")) {
                        name = item.getString("list_name");
                    }
                    holder.tagText.setText("#" + name);
                    final String finalName = name;
                    final int finalTid = tid;

                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("***SEARCH", "TAG:" + finalTid);
                            // Remembered so the catalog can scroll back here once it reloads.
                            pendingScrollPos = position;
                            if (finalTid < 0) {
                                // Maps the negative id back to its feed path, which ImagesActivity
                                // receives as a relative URL.
                                String addr = "";
                                if (finalTid == -3) {
                                    addr = "follow.php?";
                                }

                                if (finalTid == -2) {
                                    addr = "sand.php?";
                                }
                                if (finalTid == -1) {
                                    addr = "best.php?";
                                }
                                Intent intent = new Intent(context, ImagesActivity.class);
                                intent.putExtra("TITLE", finalName);
                                intent.putExtra("URL", addr);

                                intent.putExtra("ADS", showAds);
                                startActivity(intent);
                                return;
                            } else {
                                // A regular tile switches to that tag's content and reloads from
                                // scratch. The content is results, or more tiles when keep is set.
                                catalogMode = keep;
                                tagId = finalTid;
                                tagName = finalName;
                                query = "";
                                loadData(true, "TAG");
                            }
                        }
                    });
                    String iurl = item.has("url") ? item.getString("url") : "";

                    // Catalog thumbnails are fetched by Ion from the tile's url, following
                    // redirects.
                    Ion.with(context).load(iurl).followRedirect(true).withBitmap().intoImageView(holder.thumb);
                } else {
                    // post_id and post_date are required here. If either is missing, the exception
                    // goes to the catch below and the rest of this binding is skipped.
                    final int id = item.getInt("post_id");
                    final int postDate = item.getInt("post_date");
                    AppHelper.loadThumb(holder.thumb, id);
                    String type = item.getString("type");
                    // post_type, when present, takes priority over type in deciding whether the
                    // post is a video.
                    String postType = item.has("post_type") ? item.getString("post_type") : type;
                    boolean isVideo = "video".equals(postType);
                    if (isVideo) {
                        holder.playIcon.setVisibility(View.VISIBLE);
                        holder.playIcon.setImageResource(R.drawable.jz_click_play_selector);

                    } else {
                        String thumbUrl = item.getString("post_content");
                        // A non-video post gets a GIF badge when its content ends in .gif.
                        // Otherwise the badge is made INVISIBLE, so it keeps its space in the
                        // layout.
                        if (thumbUrl.endsWith(".gif")) {
                            holder.playIcon.setVisibility(View.VISIBLE);
                            holder.playIcon.setImageResource(R.drawable.ic_gif_item);
                        } else {
                            holder.playIcon.setVisibility(View.INVISIBLE);
                        }
                    }

                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("***SEARCH", "SP:" + position + "POST:" + id);
                            Intent intent = new Intent(context, ImagesActivity.class);
                            // The title is the free-text query, or the tag name with # for tag
                            // results.
                            if (tagId == 0) {
                                intent.putExtra("TITLE",query);
                            } else {
                                intent.putExtra("TITLE", "#" + tagName);
                            }
                            // Passes the same relative search url, and the tapped post's date plus
                            // one (for example 500 becomes 501), along with its position and id.
                            intent.putExtra("URL", url);
                            intent.putExtra("LASTDATE",postDate+1);
                            intent.putExtra("POS", position);
                            intent.putExtra("POSTID", id);
                            intent.putExtra("ADS", showAds);
                            startActivity(intent);
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // Type 1 is the catalog tile, matching what getItemViewType returns in catalog mode.
            if (viewType == 1) {
                //catalog
                view = inflater.inflate(R.layout.item_search_catalog, parent, false);
            } else {
                view = inflater.inflate(R.layout.item_search, parent, false);
            }
            return new SearchActivity.SearchAdapter.ItemHolder(view);
        }

        @Override
        public void onViewRecycled(@NonNull SearchActivity.SearchAdapter.ItemHolder holder) {
            super.onViewRecycled(holder);
            // Cancels any Glide work on the thumbnail before the holder is reused.
            Glide.with(context).clear(holder.thumb);
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            View container;
            ImageView thumb;
            TextView tagText;
            ImageView playIcon;

            ItemHolder(View itemView) {
                super(itemView);
                container = itemView;
                thumb = itemView.findViewById(R.id.itemIMG);
                playIcon = itemView.findViewById(R.id.img_play);
                tagText = itemView.findViewById(R.id.txt_tag);
                // Clips the item's content to its outline, so a rounded background also rounds the
                // thumbnail.
                itemView.setClipToOutline(true);
            }
        }
    }

}
