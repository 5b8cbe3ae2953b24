/*
 * Lists the comments a user has written and appends further pages as the list is scrolled.
 * loadComments requests user_comments.php, using the number of comments already held as offset and
 * the last one's comment_date as dt. addComments then appends only the entries whose comment_id is
 * nonzero and not yet present. A scroll listener asks for the next page when the end is within
 * prefetchThreshold rows, and the loading flag, shown through the progress bar, keeps one request
 * in flight at a time. Tapping a row opens that post's comments, and tapping its thumbnail opens
 * the image viewer.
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
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.koushikdutta.async.future.FutureCallback;

public class UserCommentsFragment  extends Fragment{

    RecyclerView recyclerView;
    CommentsAdapter adapter;
    LinearLayoutManager layoutManager;
    public int userId;
    ProgressBar progressBar;
    /**
     * Accumulated comments in arrival order; a reset replaces it with a new empty array.
     */
    JSONArray comments = new JSONArray();
    /**
     * Path and query of the last list request, without base URL, offset or date; also handed to
     * ImagesActivity as URL.
     */
    String url;
    boolean pendingLoad = false;
    /**
     * Position of the last tapped row. loadComments clears it before each request, so the callback
     * scrolls only if a row was tapped while that request was running.
     */
    int selectedPosition = 0;
    boolean loading = false;
    /**
     * Goes false when a page comes back empty, which stops the scroll listener from asking again
     * until a reset.
     */
    boolean hasMore = true;
    int lastVisible;
    int totalItemCount;
    /**
     * Twice the default page size. If that size were 20, a page would be requested once the last
     * visible row is within 40 rows of the end.
     */
    int prefetchThreshold = AppHelper.defaultPageSize * 2;

    View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once; a repeat call returns the same tree along with its adapter and
        // scroll listener.
        if (rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.reload_list_fragment, container, false);

        recyclerView = rootView.findViewById(R.id.rv);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new CommentsAdapter(getContext());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();

                // load the next page when the end of the list comes near
                if((!loading) && (totalItemCount <= (lastVisible + prefetchThreshold)) && hasMore) {
                    loadComments(false);
                }
            }
        });

        progressBar = rootView.findViewById(R.id.pbLoading);
        // Hidden until setLoading(true); INVISIBLE keeps its space in the layout.
        progressBar.setVisibility(View.INVISIBLE);

        // Performs a load that was asked for before the list existed.
        if (pendingLoad) {
            loadComments(true);
        }

        return rootView;
    }

    public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;
        Context context;

        public class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
            ImageView image;
            TextView commentText;
            TextView   dateText;
            View itemView;

            CommentViewHolder(View view){
                super(view);
                itemView = view;
                image = view.findViewById(R.id.img_item);
                dateText = view.findViewById(R.id.txt_comment_date);
                commentText = view.findViewById(R.id.txt_comment_content);
            }

            @Override
            public void onClick(View v) {
                Log.i("***CLICK", "POS:");
            }
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            LoadingViewHolder(View itemView) {
                super(itemView);

                progressBar = itemView.findViewById(R.id.progressBar1);
            }
        }

        CommentsAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount(){
            // Only a null array gives the single loading row of type 1. Otherwise each entry is
            // one comment row of type 0, and an empty array shows no rows.
            if (comments == null)
                return 1;

            return comments.length();
        }

        @Override
        public int getItemViewType(int position) {
            boolean isLoading = (comments == null);
            if (isLoading) {
                return 1;
            }

            return 0;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if(holder instanceof CommentViewHolder) {
                final CommentViewHolder viewHolder = (CommentViewHolder)holder;

                try {
                    JSONObject comment = comments.getJSONObject(position);

                    final int postId = comment.getInt("post_id");

                    AppHelper.loadThumb(viewHolder.image, postId);

                    String comment_text = comment.getString("comment");

                    viewHolder.commentText.setText(comment_text);

                    viewHolder.dateText.setText(comment.getString("comment_date"));

                    // Age in seconds: current epoch seconds minus comment_date, which is read as
                    // epoch seconds. The GMT zone does not affect getTime, which counts
                    // milliseconds from the epoch in any zone.
                    Calendar c = Calendar.getInstance();
                    TimeZone gmt = TimeZone.getTimeZone("GMT");
                    c.setTimeZone(gmt);
                    long currentTime = c.getTime().getTime()/1000;

                    long timeDiff = currentTime - comment.getLong("comment_date");

                    // The relative text replaces the raw date set above.
                    String timeStr = AppHelper.formatTimeAgo(context, timeDiff);
                    viewHolder.dateText.setText(timeStr);

                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Records the tap so that a load finishing afterwards scrolls back to
                            // this row.
                            selectedPosition = position;
                            Intent intent = new Intent(getActivity(), CommentsActivity.class);
                            intent.putExtra("postID", postId);
                            startActivity(intent);
                        }
                    });

                    viewHolder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedPosition = position;

                            // The viewer receives the relative list path, this row's position and
                            // its post id.
                            Intent intent = new Intent(getContext(), ImagesActivity.class);
                            intent.putExtra("TITLE", getString(R.string.str_title_comments));
                            intent.putExtra("URL", url);
                            intent.putExtra("POS", position);
                            intent.putExtra("POSTID", postId);
                            startActivity(intent);
                        }
                    });

                } catch (Exception ex) {

                    ex.printStackTrace();
                }

                return;
            }

            if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
                loadingViewHolder.progressBar.setIndeterminate(true);

                return;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 0) {
                View view = inflater.inflate(R.layout.item_comment, parent, false);
                return new CommentViewHolder(view);
            }

            View view = inflater.inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }
    }

    /**
     * Appends each new item and notifies one insertion per item. Entries with comment_id 0 are
     * skipped. So is any id already present, whether from an earlier page or earlier in the same
     * page, so overlapping pages do not double rows. Each check scans the whole list, costing page
     * size times held comments comparisons. A JSONException from a missing field propagates to the
     * caller.
     */
    void addComments(JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);

            if(item.getInt("comment_id") == 0)
                continue;

            boolean toAdd = true;

            for (int j = 0; j < comments.length(); j++) { //проверка на наличие в списке
                JSONObject origItem = comments.getJSONObject(j);
                if (item.getInt("comment_id") == origItem.getInt("comment_id")) {
                    toAdd = false;
                    break;
                }
            }

            if (toAdd) {
                comments.put(item);
                adapter.notifyItemInserted(comments.length() - 1);
            }
        }

        if (AppHelper.debug && (items.length() > 0)) {
            Log.i("***COMMENTS LIST ", "RES:" + items.getJSONObject(0));
        }
    }

    /**
     * With reset true the list starts over: hasMore goes back to true and the list is emptied. The
     * method returns early when userId is 0, when the view is not built yet (deferring through
     * pendingLoad) or while a request is running.
     */
    public void loadComments(boolean reset)  {
        if (userId == 0)
            return;

        if (recyclerView == null) {
            pendingLoad = true;
            return;
        }

        if (loading)
            return;

        setLoading(true);

        selectedPosition = 0;

        if (reset) {
            hasMore = true;
            comments = new JSONArray();
            adapter.notifyDataSetChanged();
        }

        url = "user_comments.php?uid=" + userId;

        // dt is the comment_date of the last held item, or 0 for an empty list, and offset is the
        // number held. For example, 30 held comments whose last is dated 5000 give
        // offset=30&dt=5000.
        int date = 0;
        if(comments.length() > 0) {
            try {
                JSONObject lastItem = comments.getJSONObject(comments.length() - 1);
                date = lastItem.getInt("comment_date");
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        final int offset = comments.length();

        // cnt is filled from AppHelper.minFreeSpaceMb.
        String requestUrl = AppHelper.baseUrl + "/" + url + "&cnt=" + AppHelper.minFreeSpaceMb + "&offset=" + offset + "&dt=" + date;

        if (AppHelper.debug) {
            Log.i("***USER COMMENTS", "URL:" + requestUrl);
        }

        Builders.Any.B httpRequest = Ion.with(getContext()).load(requestUrl);
        // noCache makes Ion skip its response cache for each page. The callback always ends with
        // setLoading(false), even after a null result or bad JSON, so scrolling can request again.
        httpRequest.noCache().asString().setCallback(new FutureCallback() {
            public void onResponse(Exception error, String result) {
                if (result != null) {
                    try {
                        JSONArray items = new JSONArray(result);

                        if (items.length() > 0) {
                            addComments(items);
                            if (selectedPosition != 0)
                                recyclerView.scrollToPosition(selectedPosition);
                        } else {
                            hasMore = false;
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }

                setLoading(false);
            }

            @Override
            public void onCompleted(Exception error, Object result) {
                onResponse(error, (String) result);
            }
        });
    }

    /**
     * Keeps the flag and the progress bar in step. It uses progressBar, so onCreateView must have
     * run; loadComments ensures that through its recyclerView check.
     */
    void setLoading(boolean loading) {
        this.loading = loading;
        progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }
}
