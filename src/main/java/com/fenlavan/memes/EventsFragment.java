/*
 * Shows a user's event feed (guest visits, comments and replies) as a vertical list that pages
 * itself in from the server. loadEvents builds each request from the number of rows received plus
 * skipped and the date of the last row. Its callback passes the JSON array to appendEvents, which
 * drops id-0 and duplicate entries and notifies EventsAdapter for each inserted row. The scroll
 * listener asks for the next page as the end nears, and the loading flag set by setLoading keeps
 * one request in flight. userId must be set before loading, and a load asked for before the view
 * exists is replayed from onCreateView.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.async.future.FutureCallback;

public class EventsFragment extends Fragment {

    /**
     * Kept across onCreateView calls so a re-attached fragment reuses the same list, adapter and
     * loaded rows.
     */
    View rootView;
    RecyclerView recyclerView;
    EventsAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * Set by the host before loading; while it is 0, loadEvents does nothing.
     */
    public int userId;
    ProgressBar progressBar;
    /**
     * Relative path of the last request, without paging parameters; image taps pass it to
     * ImagesActivity.
     */
    String url;
    /**
     * Rows in display order; adapter positions index straight into this array. A reset replaces it
     * with a new array rather than clearing it.
     */
    JSONArray items = new JSONArray();
    int totalItemCount, lastVisibleItem;
    /**
     * Set when loadEvents runs before the view exists; onCreateView then starts a reset load.
     */
    boolean pendingLoad = false;
    /**
     * Position of the last row the user tapped, set by row listeners and read after a page arrives
     * to scroll back to it.
     */
    int clickedPosition = 0;
    boolean loading = false;
    /**
     * Cleared when the server returns an empty array, which stops scroll-driven paging until a
     * reset.
     */
    boolean hasMore = true;
    /**
     * Entries the server sent that were not added (id 0 or already present). They still count
     * toward the offset, so the next page starts after them.
     */
    int missedCount;
    /**
     * How many rows below the last visible one trigger the next page. With a page size of 10 this
     * is 20, so 50 rows with row 30 visible (50 <= 30 + 20) start a load.
     */
    int preloadThreshold = AppHelper.defaultPageSize * 2;


    public EventsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view when the fragment view is built again keeps the loaded rows
        // and scroll position without reloading.
        if(rootView != null) return rootView;
        rootView = inflater.inflate(R.layout.reload_list_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.rv);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new EventsAdapter(getContext());
        recyclerView.setAdapter(adapter);


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // Runs on every scroll step, so the loading and hasMore checks are what keep
                    // it from sending repeated requests.
                    if (!loading && totalItemCount <= lastVisibleItem + preloadThreshold && hasMore) {
                        loadEvents(false);
                    }

            }
        });

        progressBar = rootView.findViewById(R.id.pbLoading);
        progressBar.setVisibility(View.INVISIBLE);
        // Replays a load asked for before the RecyclerView existed; progressBar is assigned just
        // above, which setLoading needs.
        if(pendingLoad)  loadEvents(true);
        return rootView;
    }


    /**
     * Merges one page into items. Duplicates are found by comparing with every held row, so the
     * cost grows with list length times page size. Each skipped entry raises missedCount by one,
     * keeping the offset in line with what the server has sent. A missing id or a non-object entry
     * throws JSONException to the caller, and rows appended before it stay.
     */
    void appendEvents(JSONArray array) throws JSONException {
        for (int  i = 0; i < array.length(); i++) {
            JSONObject event =  array.getJSONObject(i);
            if(event.getInt("id") == 0) {
                missedCount += 1;
                continue;
            }
            boolean addItem = true;
            for (int  j = 0; j < items.length(); j++) {
                JSONObject item =  items.getJSONObject(j);

                if(event.getInt("id") == item.getInt("id")) {
                    addItem = false;
                    missedCount += 1;
                    break;
                }
            }

            if(addItem) {
                items.put(event);
                adapter.notifyItemInserted(items.length() - 1);
            }
        }

        if (AppHelper.debug && array.length() > 0)
            Log.i("***EVENTS LIST ", "RES:" + array.getJSONObject(0));

    }


    /**
     * Requests the next page, or the first page when reset is true. A call while a request is
     * running returns without effect, reset included.
     */
    public void loadEvents(boolean reset) {

        if(userId == 0) return;
        // Views are not built yet, so the request is remembered and onCreateView issues it as a
        // reset load.
        if(recyclerView == null)  {
            pendingLoad = true;
            return;
        }

        if(loading) return;
        setLoading(true);
        // Cleared here, so scrollToPosition runs after the response only for a row clicked while
        // this request is pending. A click on position 0 looks the same as no click.
        clickedPosition = 0;

        // Starting over clears the paging counters together with the rows; notifyDataSetChanged
        // makes the adapter drop all old rows at once.
        if(reset) {
            missedCount = 0;
            hasMore = true;
            items = new JSONArray();
            adapter.notifyDataSetChanged();
        }

        url ="user_events.php?uid="+userId;
        // Date of the last held row, sent as dt; stays 0 on the first page or when that row has no
        // integer date.
        int lastDt = 0;
        if(items.length() > 0)
            try {
                JSONObject item =  items.getJSONObject(items.length() - 1);
                lastDt =  item.getInt("date");
            } catch (Exception e) {
                e.printStackTrace();
            }

       // Server-side position of the next page: 20 rows shown and 3 skipped give an offset of 23.
       int offset = items.length() +  missedCount;

        // url keeps the relative path; it is handed on to ImagesActivity
        String requestUrl = AppHelper.baseUrl + "/" + url + "&cnt=" + AppHelper.minFreeSpaceMb + "&offset=" + offset + "&dt=" +lastDt;

        if(AppHelper.debug) Log.i("***USER EVENTS", "MISSED:" + missedCount + " URL:" + requestUrl);
        Ion.with(getContext())
                .load(requestUrl)
                .noCache()
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // On a network error result is null, so nothing changes except that loading is
                // cleared below and the next scroll tries again.
                if(result != null)
                    try {
                        JSONArray  array = new JSONArray(result);
                        // An empty array signals the end of the list; a non-empty one keeps
                        // hasMore true even if every entry in it is skipped.
                        if (array.length() > 0) {
                            appendEvents(array);
                            if(clickedPosition != 0)
                                recyclerView.scrollToPosition(clickedPosition);
                        }
                        else {
                            hasMore = false;

                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                // Runs after success and after parse failures alike, so a failed page does not
                // leave loading set.
                setLoading(false);
            }
        });
    }

    /**
     * Starts CommentsActivity with the post and comment ids as the postID and commentID extras.
     */
    void openComments(int postID, int commentID) {
        Log.i("COMMENTS", "OPEN:" + postID);
        Intent intent = new Intent(getActivity(), CommentsActivity.class);
        intent.putExtra("postID", postID);
        intent.putExtra("commentID",commentID);
        startActivity(intent);
    }

    void  openProfile(int uId) {
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("UID", uId);
        startActivity(intent);
    }


    /**
     * Keeps the loading flag and the progress spinner in step; progressBar must already be
     * assigned by onCreateView.
     */
    void setLoading(boolean value) {
        loading = value;
        progressBar.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }




    /**
     * Binds rows from the enclosing fragment's items array and holds no row data of its own.
     */
    public class EventsAdapter
            extends RecyclerView.Adapter {

        Context context;
        private LayoutInflater inflater;

        EventsAdapter(Context context){
            this.context = context;
            inflater = LayoutInflater.from(context);
        }




        @Override
        public int getItemCount(){
            // When items is null, one row of view type 1 is shown, and it binds as a loading
            // spinner.
            if(items == null) return  1;
            return items.length(); }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is an event row and type 1 the loading row; the type depends only on whether
            // items is null, not on position.
            return (items == null) ? 1 : 0;
            };

        /**
         * Holds the row's child views so binding does not search the layout each time.
         */
        public class EventViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            final ImageView avatar, image;
            final TextView authorName, dateText, contentText;
            View rowView;

            EventViewHolder(View view) {
                super(view);
                rowView = view;
                avatar = view.findViewById(R.id.img_avatar);
                image = view.findViewById(R.id.img_item);
                authorName = view.findViewById(R.id.txt_comment_tittle);
                dateText = view.findViewById(R.id.txt_comment_date);
                contentText = view.findViewById(R.id.txt_comment_content);

            }


            @Override
            public void onClick(View view) {
                Log.i("***CLICK",  "POS:");
            }
        }


        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public final ProgressBar progressBar;

            LoadingViewHolder(View view) {
                super(view);
                progressBar = view.findViewById(R.id.progressBar1);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View itemView = inflater.inflate(R.layout.item_event, parent, false);
                return new EventViewHolder(itemView);
            }
            else {
                View itemView = inflater.inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(itemView);
            }

        }
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof EventViewHolder) {
                EventViewHolder viewHolder = (EventViewHolder)holder;

                try  {
                    // A missing key below throws; the catch at the end logs it and the row keeps
                    // whatever was bound before the failure.
                    JSONObject event =  items.getJSONObject(position);

                    int type = event.getInt("type");

                    String dateStr;
                    Calendar c = Calendar.getInstance();
                    c.setTimeZone(TimeZone.getTimeZone("GMT"));
                    long itemDt = event.getLong("date");
                    // Age in seconds: current epoch seconds minus the row's date, so a date 90
                    // seconds ago gives 90. The GMT zone does not alter the epoch value that
                    // getTime returns.
                    long timeSpan = (c.getTime().getTime() / 1000) - itemDt;
                    dateStr = AppHelper.formatTimeAgo(context, timeSpan);
                    viewHolder.dateText.setText(dateStr);

                    JSONObject data = event.getJSONObject("event_data");
                    final int authorID = data.getInt("author_id");
                    long avaTime = 0;
                    // ava_tm is optional, and 0 is passed when it is absent.
                    if(data.has("ava_tm"))   avaTime =  data.getLong("ava_tm");
                    AppHelper.loadAvatar( viewHolder.avatar, authorID, false, avaTime);
                    viewHolder.authorName.setText(data.getString("author_name"));

                    // Records the tapped row before leaving, so a page that arrives meanwhile
                    // scrolls back to it.
                    View.OnClickListener toProfile = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            clickedPosition = position;
                            openProfile(authorID);
                        }
                    };

                    // Holders are recycled, so listeners from an earlier binding are removed
                    // first; type 1 rows set none on the image, which would otherwise keep an old
                    // one.
                    viewHolder.rowView.setOnClickListener(null);
                    viewHolder.avatar.setOnClickListener(null);
                    viewHolder.image.setOnClickListener(null);

                    // Type 1 is a guest event with no post: the whole row and the avatar open the
                    // author's profile.
                    if(type == 1) {
                        viewHolder.image.setVisibility(View.GONE);
                        viewHolder.contentText.setText(R.string.str_event_guest);
                        viewHolder.rowView.setOnClickListener(toProfile);
                        viewHolder.avatar.setOnClickListener(toProfile);

                    } else {
                        final int postID,  commentID;
                        postID = data.getInt("post_id");
                        commentID = data.getInt("comment_id");
                        viewHolder.avatar.setOnClickListener(toProfile);
                        viewHolder.image.setVisibility(View.VISIBLE);
                        AppHelper.loadThumb(viewHolder.image, postID);
                        String str;
                        // Type 2 shows a single comment; any other type is treated as a reply and
                        // needs a parent object whose comment is quoted before the reply text.
                        if(type == 2) {
                            str = getString(R.string.str_event_comment) + data.getString("comment");
                            viewHolder.contentText.setText(str);
                        }
                        else {
                            JSONObject parent = data.getJSONObject("parent");
                            str = getString(R.string.str_event_reply1) + parent.getString("comment");
                            str = str + getString(R.string.str_event_reply2) + data.getString("comment");
                            viewHolder.contentText.setText(str);
                        }

                        View.OnClickListener toComment = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                clickedPosition = position;
                                openComments(postID, commentID);
                            }
                        };

                        viewHolder.rowView.setOnClickListener(toComment);
                        // Opens the image viewer at this row's position with the same relative
                        // url, so it works from the same server list.
                        viewHolder.image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                clickedPosition = position;
                                Intent intent = new Intent(getContext(), ImagesActivity.class);
                                intent.putExtra("TITLE", getString(R.string.str_title_events));
                                intent.putExtra("URL", url);
                                intent.putExtra("POS", position);
                                intent.putExtra("POSTID", postID);
                                startActivity(intent);
                            }
                        });
                    }



                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
            else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
                // Loading rows only need their spinner set to indeterminate.
                loadingViewHolder.progressBar.setIndeterminate(true);
            }
        }




    }


}
