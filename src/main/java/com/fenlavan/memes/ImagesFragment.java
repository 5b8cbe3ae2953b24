/*
 * Shows a grid of a user's posts: the posts they created, or, when type is 1, their liked or
 * favorite posts, chosen with two toggle buttons. loadImages builds each request from the list
 * kind, a media filter read from preferences, the count of rows received plus skipped, and the
 * date of the last row. Its callback hands the JSON array to appendImages, which skips post_id 0
 * and duplicates before notifying ImagesAdapter. Scrolling near the end asks for more, and a reset
 * swaps in a new items array so that a reply to an older request is recognized and dropped. Cell
 * taps open ImagesActivity, and long presses call confirmation dialogs on the host
 * ProfileActivity.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.async.future.FutureCallback;

public class ImagesFragment extends Fragment {

    /**
     * Cached across onCreateView calls so re-attaching reuses the grid, the adapter and the loaded
     * rows.
     */
    View rootView;
    RecyclerView recyclerView;
    ImagesAdapter adapter;
    GridLayoutManager layoutManager;
    SharedPreferences prefs;
    /**
     * Set by the host before loading; while it is 0, every load is skipped.
     */
    public int userId;
    ProgressBar progressBar;
    /**
     * Relative path of the current list without paging parameters; cell taps hand it to
     * ImagesActivity.
     */
    String url;
    /**
     * Cells in grid order, indexed by adapter position. A reset installs a new array, and the
     * request callback compares identity with it to spot stale replies.
     */
    JSONArray items = new JSONArray();
    /**
     * 1 selects the liked/favorites mode with toggle buttons; any other value lists created posts.
     * It must be set before onCreateView, which hides the buttons for other values.
     */
    public int type = 0;

    Button likesButton, favoritesButton;
    int totalItemCount, lastVisibleItem;
    int clickedPosition = 0;
    boolean pendingLoad = false;
    /**
     * In liked mode, 1 lists likes and 2 lists favorites; it is sent as the state parameter and
     * decides long-press behaviour.
     */
    int state = 1;
    boolean loading = false;
    boolean hasMore = true;
    /**
     * Received entries that were not shown (post_id 0 or duplicates); added to the offset so the
     * server does not send them again.
     */
    int missedCount;
    /**
     * Cells beyond the last visible one that trigger the next page; in a grid this counts cells,
     * not rows.
     */
    int preloadThreshold = AppHelper.defaultPageSize;
    int spanCount = 2;


    public ImagesFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Replaces the field default before onCreateView reads it for the GridLayoutManager, so
        // the grid has three columns.
        spanCount = 3;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the existing view keeps loaded cells and scroll position when the fragment is
        // shown again.
        if(rootView != null) return rootView;
        rootView = inflater.inflate(R.layout.user_images_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.rv);
        layoutManager = new GridLayoutManager(getContext(), spanCount);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ImagesAdapter(getContext());
        recyclerView.setAdapter(adapter);


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // Fires on each scroll step; the loading and hasMore checks stop repeated
                // requests.
                if (!loading && totalItemCount <= lastVisibleItem + preloadThreshold && hasMore) {
                    loadImages(false);
                }

            }
        });

        progressBar = rootView.findViewById(R.id.pbLoading);
        progressBar.setVisibility(View.INVISIBLE);

        // The layout's btnTags and btnUsers buttons are relabelled here as the likes and favorites
        // toggles.
        likesButton = rootView.findViewById(R.id.btnTags);
        likesButton.setText(R.string.str_btn_likes);
        likesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // state is set before the call because loadImages reads it both for the button
                // highlight and for the url.
                state = 1;
                loadImages(true);
            }
        });

        favoritesButton = rootView.findViewById(R.id.btnUsers);
        favoritesButton.setText(R.string.str_btn_favorite);
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state = 2;
                loadImages(true);
            }
        });

        if(type != 1) {
            likesButton.setVisibility(View.GONE);
            favoritesButton.setVisibility(View.GONE);
        }

        // Replays a load asked for before the view existed, now that the buttons and progressBar
        // are assigned.
        if(pendingLoad)  loadImages(true);
        return rootView;
    }


    /**
     * Merges a page into items, dropping post_id 0 and entries whose post_id is already held, and
     * adding one to missedCount for each drop. Each entry is checked against the whole list. A
     * JSONException stops the merge, and entries added before it stay.
     */
    void appendImages(JSONArray array) throws JSONException {
        for (int  i = 0; i < array.length(); i++) {
            JSONObject image =  array.getJSONObject(i);
            if(image.getInt("post_id") == 0) {
                missedCount += 1;
                continue;
            }
            boolean addItem = true;
            for (int  j = 0; j < items.length(); j++) {
                JSONObject item =  items.getJSONObject(j);

                if(image.getInt("post_id") == item.getInt("post_id")) {
                    addItem = false;
                    missedCount += 1;
                    break;
                }
            }

            if(addItem) {
                items.put(image);
                adapter.notifyItemInserted(items.length() - 1);
            }
        }

        if (AppHelper.debug && array.length() > 0)
            Log.i("***IMAGES LIST ", "RES:" + array.getJSONObject(0));


    }


    public void loadImages(boolean reset) {
        if(userId == 0) return;
        // No views yet, so the request is remembered and onCreateView issues it as a reset load.
        if(recyclerView == null)  {
            pendingLoad = true;
            return;
        }

        // The button highlight is updated before the loading check. It follows state even when a
        // request is already running.
        if(type == 1){
            likesButton.setTextColor(getResources().getColor(R.color.colorGrey));
            favoritesButton.setTextColor(getResources().getColor(R.color.colorGrey));

            if(state == 1) {
                likesButton.setTextColor(getResources().getColor(R.color.colorGreenSelected));
            } else {
                favoritesButton.setTextColor(getResources().getColor(R.color.colorGreenSelected));
            }
        }

        // A reset (a switch to the other list) goes on while a page is loading; that page's reply
        // is then dropped.
        if(loading && !reset) return;

        // During a reset this keeps loading true across both requests, and the newest reply clears
        // it.
        setLoading(true);
        // Cleared here, so scrollToPosition runs after the response only for a row clicked while
        // the request is pending.
        clickedPosition = 0;

        // A reset clears the paging state and installs a fresh array; a pending request's
        // requested reference still points at the old one.
        if(reset) {
            missedCount = 0;
            hasMore = true;
            items = new JSONArray();
            adapter.notifyDataSetChanged();
        }

        if(type == 1)
            url ="user_liked.php?uid="+userId;
        else
            url ="user_created.php?uid="+userId;

        // Only liked mode sends state, so for favorites the path ends in &state=2.
        if(type == 1)  url += "&state="+state;

        // Date of the last held post, sent as dt; stays 0 for the first page or when the date is
        // not an integer.
        int lastDt = 0;
        if(items.length() > 0)
            try {
                JSONObject item =  items.getJSONObject(items.length() - 1);
                lastDt =  item.getInt("post_date");
            } catch (Exception e) {
                e.printStackTrace();
            }

        // Media filter bits derived from the shared preferences and sent as the filter parameter.
        int mediaFlags = AppHelper.getMediaFlags(prefs);
        // Server offset of the next page: 30 cells held and 2 skipped give 32.
        int offset = items.length() +  missedCount;

        // url keeps the relative path; it is handed on to ImagesActivity
        String requestUrl = AppHelper.baseUrl + "/" + url + "&filter=" + mediaFlags + "&cnt=" + AppHelper.minFreeSpaceMb + "&offset=" + offset + "&dt=" +lastDt;

        if(AppHelper.debug) Log.i("***USER IMAGES", "MISSED:" + missedCount + " TYPE:" + type + " URL:" + requestUrl);
        // Captured for the callback; if it is still the same object as items when the reply
        // arrives, no reset happened in between.
        final JSONArray requested = items;
        Ion.with(getContext())
                .load(requestUrl)
                .noCache()
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // A reset since this request replaced the list: the reply is dropped, and the
                // reset's own request clears loading.
                if(requested != items) return;
                // A null result (network error) changes nothing but the loading flag, so the next
                // scroll tries again.
                if(result != null)
                    try {
                        JSONArray  array = new JSONArray(result);
                        // An empty page ends paging until a reset; a page made up only of skipped
                        // entries does not.
                        if (array.length() > 0) {
                            appendImages(array);
                            if(clickedPosition != 0)
                                recyclerView.scrollToPosition(clickedPosition);
                        }
                        else {
                            hasMore = false;

                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                // Clears loading after any reply to the current list, whether it parsed or failed.
                setLoading(false);
            }
        });

    }


    /**
     * Adapter over the enclosing fragment's items; its click handlers read fragment fields such as
     * url, type and state at click time.
     */
    public class ImagesAdapter
            extends RecyclerView.Adapter {

        private LayoutInflater inflater;

        ImagesAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }




        @Override
        public int getItemCount(){
            // A null items shows one loading cell of view type 1.
            if(items == null) return  1;
            return items.length(); }

        @Override
        public int getItemViewType(int position) {
         return (items == null) ? 1 : 0;
            };

        /**
         * Holds the cell and its thumbnail; the state label is looked up at bind time.
         */
        public class ImageViewHolder extends RecyclerView.ViewHolder {

            final ImageView thumbnail;
            View rowView;

            ImageViewHolder(View view) {
                super(view);
                rowView = view;
                thumbnail = view.findViewById(R.id.itemIMG);

            }
        }

        public class ImagesLoadingViewHolder extends RecyclerView.ViewHolder {
            public final ProgressBar progressBar;

            ImagesLoadingViewHolder(View view) {
                super(view);
                progressBar = view.findViewById(R.id.progressBar1);
            }
        }






        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View itemView = inflater.inflate(R.layout.item_img, parent, false);
                return new ImageViewHolder(itemView);
            }
            else {
                View itemView = inflater.inflate(R.layout.item_loading, parent, false);
                return new ImagesLoadingViewHolder(itemView);
            }

        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ImageViewHolder) {
                ImageViewHolder viewHolder = (ImageViewHolder)holder;


                try  {
                    // A missing key throws, and the catch below logs it; the cell keeps what was
                    // bound so far, including listeners from an earlier binding.
                    JSONObject item =  items.getJSONObject(position);
                    final  int postID = item.getInt("post_id");
                    // The post's own state. It hides the fragment's state field, so the liked-mode
                    // branch below names ImagesFragment.this.state.
                    final  int state = item.getInt("state");


                    AppHelper.loadThumb(viewHolder.thumbnail, postID);

                    // Posts in state 2 open the rules page instead of the viewer, unless
                    // AppHelper.debug is set.
                    if(state == 2 && !AppHelper.debug)  {
                          viewHolder.rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AppHelper.showInfoPage(getContext(), getString(R.string.str_rulles_content));
                            }
                        });
                    }
                    else
                    {
                        viewHolder.rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Remembered so a page that arrives while the viewer is open
                                // scrolls back to this cell.
                                clickedPosition = position;
                                Intent intent = new Intent(getContext(), ImagesActivity.class);
                                if(type == 1)
                                    intent.putExtra("TITLE", getString(R.string.str_title_liked));
                                else
                                    intent.putExtra("TITLE", getString(R.string.str_title_memes));
                                Log.i("***CLICK POST", "SP:"+position+" ID:"+postID);
                                intent.putExtra("URL", url);
                                intent.putExtra("POS", position);
                                intent.putExtra("POSTID", postID);
                                startActivity(intent);
                            }
                        });
                    }


                    // Hidden first because a recycled cell may still show the previous post's
                    // label.
                    TextView stateView = viewHolder.rowView.findViewById(R.id.txtState);
                    stateView.setVisibility(View.INVISIBLE);
                    if(item.has("state_name")) {
                        stateView  = viewHolder.rowView.findViewById(R.id.txtState);
                        stateView.setVisibility(View.VISIBLE);
                        stateView.setText(item.getString("state_name"));
                        // Color.parseColor reads state_color and throws on an unparsable value,
                        // which the catch below logs; without state_color, state 2 is red and any
                        // other state green.
                        if(item.has("state_color"))
                            stateView.setTextColor(Color.parseColor(item.getString("state_color")));
                        else {
                            if(state == 2)
                                stateView.setTextColor(getResources().getColor(R.color.colorRedSelected));
                            else
                                stateView.setTextColor(getResources().getColor(R.color.colorGreenSelected));
                        }
                    }


                    // In created-posts mode a long press asks the host to confirm deleting the
                    // post, passing its state. If the host is not a ProfileActivity the cast fails
                    // and is only logged, and returning true consumes the press so no click
                    // follows.
                    if(type != 1) {
                        viewHolder.rowView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                            try {
                                ProfileActivity activity = (ProfileActivity)getActivity();
                                activity.confirmDeletePost(postID, state);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                                return  true;
                            }
                        });


                    } else {
                        // the selected list (likes or favorites), not the post's own state
                        if(ImagesFragment.this.state == 1)
                            viewHolder.rowView.setOnLongClickListener(null);
                        else
                            viewHolder.rowView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {

                                    try {
                                        // In the favorites list a long press asks the host
                                        // ProfileActivity to confirm removing the favorite; the
                                        // likes list sets no long-press handler.
                                        ProfileActivity activity = (ProfileActivity)getActivity();
                                        activity.confirmDeleteFavorite(postID);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    return  true;
                                }
                            });
                    }




                } catch (Exception e) {
                    e.printStackTrace();
                }


                }
            else if (holder instanceof ImagesLoadingViewHolder) {
                ImagesLoadingViewHolder loadingViewHolder = (ImagesLoadingViewHolder)holder;
                loadingViewHolder.progressBar.setIndeterminate(true);
            }
        }


    }

    /**
     * Keeps loading and the spinner in step; progressBar must already be assigned, and the
     * recyclerView check in loadImages ensures it is.
     */
    void setLoading(boolean value) {
        loading = value;
        progressBar.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }


}
