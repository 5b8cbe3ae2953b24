/*
 * Shows a paged, pull-to-refresh list of users fetched as JSON from user_follow.php for one user
 * id and list state, and lets the viewer toggle a follow action on each row. loadUsers uses the
 * current row count as the request offset, and its callback passes each page to appendUsers, which
 * drops rows with user id 0 and repeated ids before notifying the adapter. The scroll listener
 * asks for the next page when the last visible row comes within prefetchThreshold rows of the end.
 * The loading flag, set through setLoading, keeps a second list request from starting while one is
 * out. The nested adapter reads the same users array, flips a row's "ustate" when its button is
 * pressed, and sends the matching code to dofollow.php.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.builder.Builders;

public class FollowFragment extends Fragment
{

    /**
     * Empty constructor the system uses when it re-creates the fragment; onCreate then restores
     * the fields from the arguments bundle.
     */
    public FollowFragment()
    {
    }

    FollowFragment(int uid, int state, boolean own)
    {
        userId = uid;
        listState = state;
        isOwnList = own;
        // Kept as arguments too, so that the fragment the system re-creates (rotation, process
        // restore) shows the same list.
        Bundle args = new Bundle();
        args.putInt("UID", uid);
        args.putInt("STATE", state);
        args.putBoolean("ME", own);
        setArguments(args);
    }

    /**
     * userId is sent as the uid parameter and listState as state; when isOwnList is true,
     * listState values 1 and 2 also pick the button labels and action codes in the adapter.
     */
    int userId, listState;
    boolean isOwnList;

    View rootView;
    FollowUserAdapter adapter;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    LinearLayoutManager layoutManager;
    /**
     * Rows in display order, indexed the same as adapter positions; on reset the field is replaced
     * by a new empty array, so the adapter has to be notified afterwards.
     */
    JSONArray users = new JSONArray();
    /**
     * Sent as the q parameter and appended to the URL exactly as stored.
     */
    String query = "";
    /**
     * Set when loadUsers is called before onCreateView has created the list.
     */
    boolean pendingLoad = false;

    int totalItemCount, lastVisible;
    /**
     * Row to scroll to after a page arrives, where 0 means no scroll; loadUsers sets it back to 0
     * before each request.
     */
    int scrollTarget = 0;
    boolean loading = false;
    /**
     * Becomes false once a page comes back empty or shorter than the requested count; only
     * loadUsers(true) sets it back to true.
     */
    boolean hasMore = true;
    /**
     * Two pages of rows: if defaultPageSize were 20, the threshold is 40, so with 60 rows loaded
     * the next page is requested once row 20 is the last visible one (60 <= 20 + 40).
     */
    int prefetchThreshold = AppHelper.defaultPageSize * 2;
    String requestPath;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            userId = getArguments().getInt("UID");
            listState = getArguments().getInt("STATE");
            isOwnList = getArguments().getBoolean("ME");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // When the view is created again for the same instance, the existing view is returned as
        // is, so the rows already loaded stay and no new request is made.
        if (rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.follow_fragment, container, false);

        swipeRefresh = rootView.findViewById(R.id.mSwipe);
        swipeRefresh.setEnabled(true);

        // The distance is in pixels: the user must pull this far before onRefresh fires.
        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A refresh clears the list and starts paging again from offset 0.
                loadUsers(true);
            }
        });

        recyclerView = rootView.findViewById(R.id.mList);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FollowUserAdapter(getContext());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // Runs on every scroll event, however small, so the loading and hasMore checks
                // below are what keep requests from repeating.
                totalItemCount = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();

                // prefetch logic
                if (!loading && totalItemCount <= lastVisible + prefetchThreshold && hasMore)
                {
                    // loadUsers sets loading to true before returning, so later scroll events in
                    // the same gesture do nothing until the callback clears it.
                    loadUsers(false);
                }
            }
        });

        // The first load runs only when the view is first inflated, because of the early return
        // above.
        loadUsers(true);

        return rootView;
    }

    /**
     * Each row whose user_id is 0 or already present is skipped, and every row kept is announced
     * with its own notifyItemInserted at the new last index. For example, with ids 5 and 7 loaded,
     * a page [7, 0, 9] appends only 9, at index 2. A row without user_id throws JSONException and
     * ends the loop for the rest of the page. The caller catches that exception.
     */
    void appendUsers(JSONArray data) throws JSONException
    {
        for (int i = 0; i < data.length(); i++)
        {
            JSONObject one = data.getJSONObject(i);

            if (one.getInt("user_id") == 0) continue;

            // skip users already in the list
            boolean insert = true;
            for (int j = 0; j < users.length(); j++)
            {
                JSONObject oneC = users.getJSONObject(j);
                if (one.getInt("user_id") == oneC.getInt("user_id"))
                {
                    insert = false;
                    break;
                }
            }

            if (insert) {
                users.put(one);
                adapter.notifyItemInserted(users.length() - 1);
            }
        }

        if (AppHelper.debug && data.length() > 0)
            Log.i("***FOLLOW LIST ", "RES:" + data.getJSONObject(0));
    }

    /**
     * reset true empties the list and restarts at offset 0; false continues from offset
     * users.length().
     */
    public void loadUsers(boolean reset)
    {
        // A null list means onCreateView has not run yet, so there is no adapter or spinner to
        // update.
        if (recyclerView == null)
        {
            pendingLoad = true;
            return;
        }

        // Drops the call while a request is out, so a pull-to-refresh during a page load does not
        // clear the list.
        if (loading) return;

        setLoading(true);

        scrollTarget = 0;

        if (reset)
        {
            hasMore = true;
            // The adapter reads this field on every call, so after notifyDataSetChanged it sees
            // the new empty array.
            users = new JSONArray();
            adapter.notifyDataSetChanged();
        }

        requestPath = "user_follow.php?uid=" + userId + "&state=" + listState + "&q=" + query;

        // The offset counts only rows that were kept. When a page held zero ids or repeats, the
        // next page overlaps the last one, and appendUsers drops the repeats.
        int offset = users.length();
        // cnt, the number of rows asked for, is AppHelper.minFreeSpaceMb, and the callback
        // compares the page length with the same value to decide whether more pages exist.
        String url = AppHelper.baseUrl + "/" + requestPath + "&cnt=" + AppHelper.minFreeSpaceMb
                + "&offset=" + offset;

        if (AppHelper.debug) Log.i("***USER FOLLOW", "URL:" + url);

        Builders.Any.B request = Ion.with(getContext()).load(url);
        // noCache makes a refresh fetch fresh data rather than a stored copy of the same URL.
        request = request.noCache();
        Future pending = request.asString();
        pending.setCallback(new FutureCallback<String>()
        {
            @Override
            public void onCompleted(Exception error, String response)
            {
                // On a network failure the response is null, so hasMore is left as it was and a
                // later scroll tries the same offset again.
                if (response != null) {
                    try {
                        JSONArray data = new JSONArray(response);
                        // For example, with a count of 20, a full page of 20 keeps hasMore true, a
                        // page of 13 rows is appended and then sets it false, and an empty array
                        // sets it false directly.
                        if (data.length() > 0) {
                            appendUsers(data);
                            if (scrollTarget != 0) recyclerView.scrollToPosition(scrollTarget);
                        } else
                            hasMore = false;

                        if (data.length() < AppHelper.minFreeSpaceMb)
                            hasMore = false;
                    } catch (Exception e) {
                        // A malformed response is only logged; loading is still cleared below.
                        e.printStackTrace();
                    }
                }

                // This must run on every outcome; if loading stayed true, neither scrolling nor
                // refresh could ever load again.
                setLoading(false);
            }
        });
    }

    /**
     * Keeps the flag and the refresh spinner in step; swipeRefresh only exists after onCreateView.
     */
    void setLoading(boolean state)
    {
        loading = state;
        swipeRefresh.setRefreshing(loading);
    }

    /**
     * Binds rows straight from the fragment's users array, so adapter positions are indexes into
     * that array.
     */
    public class FollowUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        Context context;
        private LayoutInflater inflater;

        FollowUserAdapter(Context ctx)
        {
            context = ctx;
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = inflater.inflate(R.layout.item_follow_user, parent, false);

            return new FollowUserViewHolder(v);
        }

        /**
         * Sends the target uid and action code to dofollow.php. The response is parsed only far
         * enough to read "state", and any error is logged. The row's locally flipped ustate stays
         * as it is whatever the server answers.
         */
        void sendFollowAction(int uid, int action)
        {
            String url = AppHelper.baseUrl + "/dofollow.php?uid=" + uid + "&act=" + action;

            Log.i("***FOLLOW USER", "url:" + url);
            Builders.Any.B request = Ion.with(context).load(url);
            request.asString().setCallback(new FutureCallback<String>()
            {
                @Override
                public void onCompleted(Exception error, String response)
                {
                    if (response != null) {
                        if (AppHelper.debug) Log.i("***FOLLOW", "RES:" + response);

                        try {
                            JSONObject data = new JSONObject(response);
                            data.getInt("state");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        /**
         * Flips the row's ustate and redraws it before the request is sent. The code is chosen
         * from the old state: on the own list with listState 2 it is 1 or 2, on the own list
         * otherwise 3 or 4, and on another user's list 1 or 2. For example, own list, listState 1,
         * ustate absent: the value becomes true and code 4 is sent.
         */
        void toggleFollow(final int pos)
        {
            Log.i("***FOLLOW USER", "ACTION:" + listState + " POS:" + pos);

            try
            {
                JSONObject item = users.getJSONObject(pos);
                int uid = item.getInt("user_id");
                // A row without ustate counts as false.
                boolean state = item.has("ustate") ? item.getBoolean("ustate") : false;

                users.getJSONObject(pos).put("ustate", !state);

                notifyItemChanged(pos);

                if (isOwnList)
                {
                    if (listState == 2)
                        sendFollowAction(uid, state ? 1 : 2);
                    else
                        sendFollowAction(uid, state ? 3 : 4);
                }
                else
                    sendFollowAction(uid, state ? 1 : 2);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads a row's fields and sets the views. A missing required key throws, and the views
         * after that point keep whatever a recycled holder last showed.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder _holder, final int position)
        {
            FollowUserViewHolder holder = (FollowUserViewHolder) _holder;

            try {
                JSONObject data = users.getJSONObject(position);

                int uid = data.getInt("user_id");
                // ava_tm is read as an int and widened to long for the avatar call.
                long avaTime = data.getInt("ava_tm");
                AppHelper.loadAvatar(holder.avatar, uid, false, avaTime);

                holder.nameText.setText(data.getString("user_name"));

                // The login line appears only in debug builds, and only when the row carries one.
                if (AppHelper.debug && data.has("user_login")) {
                    holder.loginText.setText(data.getString("user_login"));
                    holder.loginText.setVisibility(View.VISIBLE);
                } else
                    holder.loginText.setVisibility(View.GONE);

                final int userId = uid;

                boolean isme = false;
                if (data.has("is_me")) {
                    isme = data.getBoolean("is_me");
                }

                // INVISIBLE rather than GONE keeps the button's space, so the user's own row lines
                // up with the others.
                holder.actionButton.setVisibility(isme ? View.INVISIBLE : View.VISIBLE);

                // On the own list, listState 1 uses resume/delete labels and 2 uses
                // follow/unfollow; any other listState sets neither text nor selection here.
                if (isOwnList)
                {
                    if (listState == 1)
                    {
                        boolean state = data.has("ustate") ? data.getBoolean("ustate") : false;

                        holder.actionButton.setText(state ? R.string.str_btn_resume : R.string.str_btn_delete);
                        holder.actionButton.setSelected(state);
                    }
                    if (listState == 2)
                    {
                        boolean state = false;
                        if (data.has("ustate")) state = data.getBoolean("ustate");

                        holder.actionButton.setText(state ? R.string.str_btn_follow : R.string.str_btn_unfollow);
                        holder.actionButton.setSelected(state);
                    }
                }
                else
                {
                    boolean state = false;
                    if (data.has("ustate")) state = data.getBoolean("ustate");

                    holder.actionButton.setText(state ? R.string.str_btn_follow : R.string.str_btn_unfollow);
                    holder.actionButton.setSelected(state);
                }

                // The listener keeps the bind-time position. This stays valid because new rows are
                // only appended at the end, and a reset rebinds every row.
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        toggleFollow(position);
                    }
                });

                // Holders are recycled, so the own row must clear a listener a previous row may
                // have set.
                if (!isme)
                {
                    holder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            AppHelper.openProfile(context, userId);
                        }
                    });
                }
                else
                    holder.root.setOnClickListener(null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount()
        {
            // The count is the length of the same users array that loadUsers replaces and
            // appendUsers grows.
            if (users != null) return users.length();
            return 1;
        }

        /**
         * Caches the item_follow_user views once per holder so that binding does not look them up
         * again.
         */
        public class FollowUserViewHolder extends RecyclerView.ViewHolder
        {
            View root;
            ImageView avatar;
            TextView nameText, loginText;
            androidx.appcompat.widget.AppCompatButton actionButton;

            FollowUserViewHolder(View itemView)
            {
                super(itemView);

                root = itemView;

                avatar = itemView.findViewById(R.id.imgUser);

                loginText = itemView.findViewById(R.id.txtLogin);
                nameText = itemView.findViewById(R.id.txtName);

                actionButton = itemView.findViewById(R.id.btnAction);
            }
        }
    }
}
