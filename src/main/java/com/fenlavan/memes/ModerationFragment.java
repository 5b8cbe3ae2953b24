/*
 * Shows a paged, filterable grid of moderation posts in three columns, loading more pages from the
 * user_moderation endpoint as the user scrolls. loadItems builds each request from filterType,
 * moderatorId and the media flags in the default shared preferences. Its Ion callback passes the
 * page to appendItems, which skips rows with post_id 0 and act_id values already in the list. The
 * loading flag, set and cleared through setLoading, lets only one loadItems request run at a time,
 * and hasMore turns false after an empty page so scrolling stops fetching. Tapping a thumbnail
 * opens ImagesActivity with the request path and the row position.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModerationFragment extends Fragment {

    /**
     * Built once; onCreateView hands the same view back later, so the list, scroll listener and
     * loaded pages are kept.
     */
    View rootView;
    RecyclerView recyclerView;
    ModerationAdapter adapter;
    GridLayoutManager layoutManager;
    /**
     * Null only before the first load, which the adapter shows as one loading row; a reload
     * replaces it with an empty array, and appendItems grows it in place.
     */
    JSONArray items;
    /**
     * Rows the server returned that appendItems skipped; added to items.length() to form the next
     * offset so those rows are not requested again. Example: 40 shown plus 3 skipped gives offset
     * 43.
     */
    int missedCount;
    boolean pendingLoad = false;
    SharedPreferences prefs;
    int scrollPos = 0;
    public int userId;
    String apiPath;
    ProgressBar progressBar;
    /**
     * True from the start of a request until its callback ends; checked by both loadItems and the
     * scroll listener.
     */
    boolean loading = false;
    /**
     * Set false after an empty page and reset to true on reload.
     */
    boolean hasMore = true;
    int totalItemCount, lastVisibleItem;
    /**
     * How close, in rows, the last visible row may come to the end before the next page is
     * fetched.
     */
    int prefetchThreshold = AppHelper.defaultPageSize;
    /**
     * Sent as the type parameter; the filter menu sets it to an id from 1 to 5.
     */
    int filterType = 1;
    /**
     * Sent as the uid parameter; 100 matches the first entry of the dev filter menu.
     */
    int moderatorId = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.user_moderation_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.rv);

        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ModerationAdapter(getContext());
        recyclerView.setAdapter(adapter);

        recyclerView.setBackgroundColor(0xFF353535);

        // loads the next page once the end of the list comes near
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example with a threshold of 20: 60 rows and last visible row 45 gives 60 <= 65,
                // so the next page loads; with last visible row 39, 60 <= 59 fails and nothing
                // loads.
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // The loading check comes first, so scroll events during a request do nothing;
                // hasMore stops requests once the server has returned an empty page.
                if (!loading && (totalItemCount <= (lastVisibleItem + prefetchThreshold)))
                    if(hasMore)
                        loadItems(false);
            }
        });
        progressBar = rootView.findViewById(R.id.pbLoading);
        progressBar.setVisibility(View.INVISIBLE);

        rootView.findViewById(R.id.btnFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterMenu();
            }
        });
        rootView.findViewById(R.id.btnTest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps to the last loaded row.
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            }
        });

        rootView.findViewById(R.id.btnDevFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDevFilterMenu();
            }
        });

        // Runs the first load if loadItems was called before the view existed.
        if(pendingLoad)
            loadItems(true);
        return rootView;
    }

    /**
     * Each new row is compared by act_id with every row already in items, and each row that is
     * added is announced with its own notifyItemInserted. Example: with act_id 7 already shown, a
     * page holding act_ids 7 and 8 plus a row with post_id 0 adds only 8 and raises missedCount by
     * 2.
     */
    void appendItems(JSONArray newItems) throws JSONException
    {
            for (int i = 0; i < newItems.length(); ++i) {
                JSONObject item = newItems.getJSONObject(i);
                if (item.getInt("post_id") != 0) {
                    int actId = item.getInt("act_id");
                    boolean needAppend = true;
                    for (int j = 0; j < items.length(); ++j)
                        if (actId == items.getJSONObject(j).getInt("act_id")) {
                            needAppend = false;
                            missedCount++;
                            break;
                        }
                    if (needAppend) {
                        items.put(item);
                        adapter.notifyItemInserted(items.length() - 1);
                    }
                }
                else
                    missedCount++;
            }
        if(AppHelper.debug && newItems.length() > 0)
            Log.i("***MODERATION LIST ", "RES:" + newItems.getJSONObject(0));
    }

    void showFilterMenu()
    {
        PopupMenu menu = new PopupMenu(getContext())
                .addItem(new PopupMenu.MenuItem2(1, R.string.str_post_filter1, 0))
                .addItem(new PopupMenu.MenuItem2(2, R.string.str_post_filter2, 0))
                .addItem(new PopupMenu.MenuItem2(3, R.string.str_post_filter3, 0))
                .addItem(new PopupMenu.MenuItem2(4, R.string.str_post_filter4, 0))
                .addItem(new PopupMenu.MenuItem2(5, R.string.str_post_filter5, 0));
        menu.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int id) {
                // Picking a filter asks for a reload from the first page.
                filterType = id;
                Log.i("***MENU FILTER", "TYPE:" + id);
                loadItems(true);
            }
        });
        menu.show(recyclerView);
    }

    void showDevFilterMenu()
    {
        // Entry 100 reuses the first post-filter label; the chosen id goes into the uid query
        // parameter.
        PopupMenu menu = new PopupMenu(getContext())
                .addItem(new PopupMenu.MenuItem2(100, R.string.str_post_filter1, 0))
                .addItem(new PopupMenu.MenuItem2(1, R.string.str_dev_filter1, 0))
                .addItem(new PopupMenu.MenuItem2(2, R.string.str_dev_filter2, 0))
                .addItem(new PopupMenu.MenuItem2(3, R.string.str_dev_filter3, 0))
                .addItem(new PopupMenu.MenuItem2(4, R.string.str_dev_filter4, 0));
        menu.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int id) {
                moderatorId = id;
                Log.i("***MENU MODERATOR", "UID:" + id);
                loadItems(true);
            }
        });
        menu.show(recyclerView);
    }

    /**
     * Fetches the next page, or the first page when reload is true. Returns without doing anything
     * while userId is 0 or a request is running. A call made before the view exists only sets
     * pendingLoad.
     */
    public void loadItems(boolean reload)
{
    if(userId == 0)
        return;
    if(recyclerView == null) {
        pendingLoad = true;
        return;
    }

    if(loading)
       return;
    // Set before the request is built, so scroll events that arrive meanwhile are turned away by
    // the loading check.
    setLoading(true);

    // Reset on each call, so the callback scrolls only if a row was tapped after this request
    // started.
    scrollPos = 0;
    // A reload, or the first load, empties the list and clears the skipped count, so the offset
    // starts at 0.
    if(reload || items == null)
    {
        missedCount = 0;
        hasMore = true;
        items = new JSONArray();
        adapter.notifyDataSetChanged();
    }

    int type = filterType;
    int mediaFilter = AppHelper.getMediaFlags(prefs);
    // The page size asked of the server is five times AppHelper.minFreeSpaceMb.
    int cnt = AppHelper.minFreeSpaceMb * 5;
    int offset = items.length() + missedCount;

        // apiPath is stored without the filter, count and offset parameters because the click
        // handler passes it to ImagesActivity.
        apiPath = "user_moderation.php?type=" + type + "&uid=" + moderatorId;
        String api = AppHelper.baseUrl + "/" + apiPath + "&filter=" + mediaFilter + "&cnt=" + cnt + "&offset=" + offset;
        if(AppHelper.debug)
            Log.i("***USER MODERATION", "MISSED:" + missedCount + " URL:" + api);

         Ion.with(getContext())
                .load(api)
                .noCache().asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception ex, String res) {
                        if(res != null) {
                            try {
                                if(AppHelper.debug)
                                    Log.i("***USER_MODERATON", "RES:" + res);

                                JSONArray newItems = new JSONArray(res);
                                // An empty array is the only thing that sets hasMore to false.
                                if(newItems.length() > 0)
                                {
                                    appendItems(newItems);
                                    if(scrollPos != 0)
                                        recyclerView.scrollToPosition(scrollPos);
                                }
                                else
                                    hasMore = false;
                            }
                            catch(Exception exx)
                            {
                                exx.printStackTrace();
                            }
                        }
                        // Runs after success, a failed request and a parse error alike; without it
                        // loading would stay true and no later page could load.
                        setLoading(false);
                    }
                });

    }

    void setLoading(boolean isLoading)
    {
        loading = isLoading;
        // INVISIBLE rather than GONE keeps the bar's space in the layout.
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    public class ModerationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;

        ModerationAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        // inflates the row layout from xml when needed
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 0) {
                View view = inflater.inflate(R.layout.item_moderation, parent, false);
                return new ModerationViewHolder(view);
            }
            View view = inflater.inflate(R.layout.item_loading, parent, false);
            return new ModerationLoadingViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            // While items is null, the single row is a loading spinner.
            if(items == null)
                return 1;
            return 0;
        }

        // binds the data to the view in each row
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if(holder instanceof ModerationViewHolder) {
                ModerationViewHolder vh = (ModerationViewHolder)holder;
                String status = "";
                try
                {
                    JSONObject row = items.getJSONObject(position);
                    final int postId = row.getInt("post_id");
                    AppHelper.loadThumb(vh.image, postId);
                    // state picks a fixed label and color: 2 red, 5 blue, 1 green, and any other
                    // value green with a fourth label.
                    int state = row.getInt("state");
                    if(state == 2)
                    {
                        vh.status.setText("ЗАБЛОКИРОВАННО");
                        vh.status.setTextColor(getResources().getColor(R.color.colorRedSelected));
                    }
                    else if(state == 5) {
                        vh.status.setText("СКРЫТО");
                        vh.status.setTextColor(getResources().getColor(R.color.colorBlue));
                    }
                    else if(state == 1)
                    {
                        vh.status.setText("ГОТОВИТЬСЯ В ЛЕНТУ");
                        vh.status.setTextColor(getResources().getColor(R.color.colorGreenSelected));
                    }
                    else
                    {
                        vh.status.setText("В ЛЕНТЕ");
                        vh.status.setTextColor(getResources().getColor(R.color.colorGreenSelected));
                    }

                    // When state_name is present it replaces that label, colored red for state 2,
                    // yellow for 5 or 6 and green otherwise.
                    if(row.has("state_name"))
                    {
                        status = row.getString("state_name");
                        // In debug builds, rows with role 10 also show aprv and, when present,
                        // aprv_name on extra lines.
                        if(AppHelper.debug)
                        {
                            if(row.getInt("role") == 10)
                            {
                                status += "\n" + row.getInt("aprv");
                                if(row.has("aprv_name"))
                                    status += "\n" + row.getString("aprv_name");
                            }
                        }
                        TextView tStatus = vh.status;
                        tStatus.setVisibility(View.VISIBLE);
                        tStatus.setText(status);
                        if(state == 2)
                            tStatus.setTextColor(getResources().getColor(R.color.colorRedSelected));
                        else if (state == 5 || state == 6)
                            tStatus.setTextColor(getResources().getColor(R.color.colorYellowSelected));
                        else
                            tStatus.setTextColor(getResources().getColor(R.color.colorGreenSelected));
                    }
                    // Set again on every bind, so a recycled holder opens the row it now shows,
                    // with that row's postId.
                    vh.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Remembered so the callback in loadItems can scroll back to it.
                            scrollPos = position;
                            Intent intent = new Intent(getContext(), ImagesActivity.class);
                            intent.putExtra("TITLE", getString(R.string.str_title_moderation));
                            intent.putExtra("URL", apiPath);
                            intent.putExtra("POS", position);
                            intent.putExtra("POSTID", postId);
                            startActivity(intent);
                        }
                    });
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            else if(holder instanceof ModerationLoadingViewHolder)
            {
                ((ModerationLoadingViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        // total number of rows
        @Override
        public int getItemCount() {
            // Exactly one row while items is null, for the loading spinner.
            if(items == null)
                return 1;
            return items.length();
        }


        // stores and recycles views as they are scrolled off screen
        public class ModerationViewHolder extends RecyclerView.ViewHolder {

            View root;
            ImageView image;
            TextView status;

            ModerationViewHolder(View itemView) {
                super(itemView);
                root = itemView;
                image = itemView.findViewById(R.id.itemIMG);
                status = itemView.findViewById(R.id.txtModeration);
            }

        }

        public class ModerationLoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            ModerationLoadingViewHolder(View view) {
                super(view);
                progressBar = view.findViewById(R.id.progressBar1);
            }
        }
    }

}
