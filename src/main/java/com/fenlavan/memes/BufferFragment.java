/*
 * Shows one user's buffered posts as a grid of thumbnails fetched from the user_buffer endpoint.
 * loadBuffer clears the list and shows a single loading row in one column. It then requests a JSON
 * array with Ion and, when a response arrives, keeps both the raw text and the parsed array and
 * switches to two columns. The adapter reads the shared items field: null means one loading row,
 * otherwise one thumbnail row per array element. uid must be nonzero before loadBuffer does
 * anything, and a call made before the view exists waits until onCreateView; tapping a row opens
 * ApproveActivity with the raw JSON and that row's position.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import org.json.JSONArray;
import org.json.JSONObject;

public class BufferFragment extends Fragment {

    /**
     * Created once in onCreateView and reused; null means the view is not built yet, which
     * loadBuffer checks to defer the load.
     */
    RecyclerView recyclerView;
    BufferAdapter adapter;
    GridLayoutManager layoutManager;
    /**
     * Parsed server response; null before the first load and while a load runs, which the adapter
     * turns into a single loading row.
     */
    JSONArray items;
    /**
     * Raw response text kept beside items so the click handler can pass the whole list to
     * ApproveActivity as a string.
     */
    String json;
    /**
     * While this is 0, loadBuffer returns at once, so the caller must set it before loading.
     */
    public int uid;
    boolean pendingLoad = false;
    /**
     * Position of the last tapped row, scrolled to after each successful load.
     */
    int scrollPos = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the existing RecyclerView keeps the loaded list and adapter when the
        // fragment's view is requested again.
        if(recyclerView != null)
            return recyclerView;

        recyclerView = (RecyclerView) inflater.inflate(R.layout.recyleview_fragment, container, false);

        layoutManager = new GridLayoutManager(getContext(), 1);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new BufferAdapter(getContext());
        recyclerView.setAdapter(adapter);

        recyclerView.setBackgroundColor(0xFF353535);

        // Runs a load that was asked for before the view existed.
        if(pendingLoad)
            loadBuffer();
        return recyclerView;
    }

    public void loadBuffer()
    {
        if(uid == 0)
            return;
        if(recyclerView == null) {
            pendingLoad = true;
            return;
        }

        // Clearing items first makes the adapter show its one loading row, and a span count of 1
        // lets that row fill the width.
        items = null;
        layoutManager.setSpanCount(1);
        adapter.notifyDataSetChanged();

        String api = AppHelper.baseUrl + "/user_buffer.php";
        Log.i("***URL", "URL:" + api);

         Ion.with(getContext())
                .load(api)
                .noCache().asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception ex, String res) {
                        // A null result means the request failed; items stays null and the loading
                        // row remains.
                        if(res != null) {
                            try {
                                json = res;
                                items = new JSONArray(res);

                                // Two columns once data is present; the notify comes after items
                                // is assigned so the adapter reads the new array.
                                layoutManager.setSpanCount(2);
                                adapter.notifyDataSetChanged();
                                recyclerView.scrollToPosition(scrollPos);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                });

    }


    public class BufferAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;

        BufferAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        // inflates the row layout from xml when needed
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 0) {
                View view = inflater.inflate(R.layout.item_moderation, parent, false);
                return new BufferViewHolder(view);
            }
            View view = inflater.inflate(R.layout.item_loading, parent, false);
            return new BufferAdapter.BufferLoadingViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            // Every position is type 1 while items is null, and getItemCount reports exactly one
            // row then.
            if(items == null)
                return 1;
            return 0;
        }

        // binds the data to the view in each row
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if(holder instanceof BufferViewHolder) {
                BufferViewHolder vh = (BufferViewHolder)holder;
                String status = "";
                try
                {
                    // A missing key or bad element throws JSONException, which is caught below and
                    // leaves the recycled holder's views as they were.
                    JSONObject row = items.getJSONObject(position);
                    final int postId = row.getInt("post_id");
                    String api = AppHelper.baseUrl + "/thumb.php?id=" + postId;
                    Ion.with(vh.image)
                            .load(api);

                    int state = row.getInt("state");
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
                        vh.status.setVisibility(View.VISIBLE);
                        vh.status.setText(status);
                        vh.status.setTextColor(getResources().getColor(R.color.colorGreenSelected));
                    }
                    else vh.status.setVisibility(View.GONE);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }

                vh.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Remembered so the next successful loadBuffer scrolls back to this row.
                        scrollPos = position;
                        Intent intent = new Intent(getContext(), ApproveActivity.class);
                        intent.putExtra("TITLE", getString(R.string.str_title_buffer));
                        intent.putExtra("JSON", json);
                        intent.putExtra("POS", position);
                        startActivity(intent);
                    }
                });
            }
            else if(holder instanceof BufferLoadingViewHolder)
            {
                ((BufferLoadingViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        // total number of rows
        @Override
        public int getItemCount() {
            if(items == null)
                return 1;
            return items.length();
        }



        // stores and recycles views as they are scrolled off screen
        public class BufferViewHolder extends RecyclerView.ViewHolder {

            View root;
            ImageView image;
            TextView status;

            BufferViewHolder(View itemView) {
                super(itemView);
                root = itemView;
                image = itemView.findViewById(R.id.itemIMG);
                status = itemView.findViewById(R.id.txtModeration);
            }

        }

        public class BufferLoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            BufferLoadingViewHolder(View view) {
                super(view);
                progressBar = view.findViewById(R.id.progressBar1);
            }
        }
    }

}
