/*
 * Shows a paged list of the user's chat dialogs, fetched as JSON from the chat server, and opens
 * ChatActivity when a dialog is tapped. onResume reloads the list from the start. A scroll
 * listener asks for further pages as the last visible row nears the end of the list. The isLoading
 * and hasMore flags gate these requests so that only one is pending at a time. Each response goes
 * through mergeDialogs, which appends to the shared dialogs array. The inner adapter reads that
 * same array to bind rows.
 */
package com.fenlavan.memes.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavan.memes.AppHelper;
import com.fenlavan.memes.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogsListActivity extends AppCompatActivity {


    RecyclerView dialogList;
    DialogAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * Written by the scroll listener on every scroll event and compared against lastVisible to
     * decide whether to load more.
     */
    int totalItemCount;
    int lastVisible;
    ProgressBar progressBar;
    /**
     * The single backing store for the adapter. A refresh replaces it with a new array, and its
     * length is the offset for the next page request.
     */
    JSONArray dialogs=new JSONArray();
    int scrollPosition=0;
    /**
     * True while a request is pending. It is changed only through setLoading, so the progress bar
     * always matches it.
     */
    boolean isLoading=false;
    /**
     * Cleared when the server returns an empty array, which stops scroll-triggered loads. Only a
     * refresh sets it back to true.
     */
    boolean hasMore=true;
    /**
     * Number of rows left below the last visible one at which the next page is requested; for
     * example, with a threshold of 40 and 100 rows loaded, loading starts once row index 60
     * becomes visible.
     */
    int loadThreshold=AppHelper.defaultPageSize*2;
    /**
     * Taken from the "UID" extra, defaulting to 0, and passed on unchanged to ChatActivity under
     * the same key.
     */
    int userId=0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_dialogs_activity);

        Intent intent=getIntent();
        if(intent!=null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                userId = bundle.getInt("UID", 0);
            }
        }
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null){
            actionBar.setTitle(R.string.chat_str_title_dialogs);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        dialogList =findViewById(R.id.mList);
        layoutManager=new LinearLayoutManager(DialogsListActivity.this);
        dialogList.setLayoutManager(layoutManager);
        adapter =new DialogAdapter(this);
        dialogList.setAdapter(adapter);

        dialogList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Worked case: with 50 rows, the last visible index at 15 and a threshold of 40,
                // 50 <= 55 holds, so a load starts unless one is already pending or hasMore is
                // false.
                totalItemCount= layoutManager.getItemCount();
                lastVisible= layoutManager.findLastVisibleItemPosition();

                // load the next part when the list is scrolled close to its end
                if(!isLoading && totalItemCount<=lastVisible+loadThreshold && hasMore)
                    loadDialogs(false);

            }
        });

        progressBar=findViewById(R.id.pbLoading);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs every time the activity returns to the foreground. It discards the list and fetches
        // from offset 0, but the isLoading guard skips the refresh if a request is still pending.
        loadDialogs(true);
    }

    /**
     * Compares each incoming dialog's "id" against every listed one, so the cost grows with both
     * sizes. If an element lacks an integer "id", a JSONException stops the loop, leaving the
     * earlier rows already appended.
     */
    void mergeDialogs(JSONArray res)throws JSONException{

        for(int i=0;i<res.length();i++){
            JSONObject dialog=res.getJSONObject(i);

            // append only dialogs that are not in the list yet
            boolean add=true;
            JSONObject existing;
            for(int d=0;d<dialogs.length();d++){
                existing=dialogs.getJSONObject(d);
                if(dialog.getInt("id")==existing.getInt("id")){
                    add=false;
                    break;
                }
            }

            if(add){
                dialogs.put(dialog);
                // Notifies each new row at its index as the last element, so the RecyclerView
                // animates appends without rebinding existing rows.
                adapter.notifyItemInserted(dialogs.length()-1);
            }
        }

        if(AppHelper.debug && res.length()>0)
            Log.i("***DIALOGS LIST ","RES:"+res.getJSONObject(0));

    }

    /**
     * Starts one asynchronous fetch. With refresh=true the list is emptied first, so the offset
     * becomes 0; otherwise the offset is the number of dialogs already listed. The call returns at
     * once if a request is pending.
     */
    public void loadDialogs(boolean refresh){
        if(isLoading)return;
        setLoading(true);
        scrollPosition=0;

        if(refresh) {
            hasMore = true;
            // A new array is assigned rather than the old one being cleared. notifyDataSetChanged
            // makes the RecyclerView drop the old rows before new ones are inserted.
            dialogs=new JSONArray();
            adapter.notifyDataSetChanged();
        }

        // The offset is the number of dialogs already listed, so each call asks for the next page.
        // mergeDialogs then appends only ids not yet shown.
        String url= AppHelper.chatUrl+"/dialogs.php?cnt="+ AppHelper.minFreeSpaceMb +"&offset="+dialogs.length()+"&dt=0";

        if(AppHelper.debug)
            Log.i("***USER DIALOGS","URL:"+url);



        // Ion's noCache bypasses the HTTP cache, so each page request reaches the server.
        Ion.with(this)
                        .load(url).noCache()
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception err, String res) {

                // A null response skips the merge; isLoading is cleared below either way.
                if(res!=null) {
                    try {
                        if(AppHelper.debug)
                            Log.i("***DIALOGS LIST","RES:"+res);

                        // A body that is not a JSON array throws here. The catch below only prints
                        // the stack trace, and the list stays as it was.
                        JSONArray result = new JSONArray(res);


                        if (result.length() > 0) {

                            mergeDialogs(result);


                            if(scrollPosition!=0)
                                dialogList.scrollToPosition(scrollPosition);

                        } else {
                            // An empty page means the server has nothing beyond the current
                            // offset.
                            hasMore=false;
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                // Runs on every path, including null and unparsable responses. Without it,
                // isLoading would stay true and every later load would be skipped.
                setLoading(false);
            }
        });

    }
    /**
     * Keeps the flag and the progress bar in step, so callers should not assign isLoading
     * directly.
     */
    void setLoading(boolean isLoading){
        this.isLoading=isLoading;
        progressBar.setVisibility(isLoading?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * Declared as an inner class, so it reads the activity's dialogs field directly. After a
     * refresh, it sees the replacement array without being given it.
     */
    public class DialogAdapter extends RecyclerView.Adapter {

        Context context;
        private LayoutInflater inflater;

        DialogAdapter(Context context) {

            this.context=context;
            this.inflater = LayoutInflater.from(context);

        }

        // inner class to hold a reference to each item of RecyclerView
        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;
            LoadingViewHolder(View view) {
                super(view);

                progressBar = view.findViewById(R.id.progressBar1);
            }
        }
        public class DialogViewHolder extends RecyclerView.ViewHolder {

            TextView nameView;
            TextView messageView;
            TextView timeView;
            TextView countView;
            ImageView avatar;

            View itemView;

            DialogViewHolder(View view) {
                super(view);

                itemView=view;

                avatar =  view.findViewById(R.id.imgAVA);
                nameView = view.findViewById(R.id.txtName);
                messageView = view.findViewById(R.id.txtMessage);
                timeView = view.findViewById(R.id.messageTime);
                countView = view.findViewById(R.id.messageCount);

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                            int viewType) {
            // View type 0 inflates a dialog row; any other type inflates a loading row.
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.chat_dialog_item, parent, false);
                return new DialogViewHolder(view);
            } else {
                View view2 = inflater.inflate(R.layout.item_loading, parent, false);
                // Return a new holder instance
                return new LoadingViewHolder(view2);
            }
        }
        @Override
        // this method would put the data in each recycler view item
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

            if(viewHolder instanceof DialogViewHolder){
                final DialogViewHolder holder=(DialogViewHolder) viewHolder;

                try {
                    // The adapter position indexes straight into dialogs, matching the positions
                    // used by notifyItemInserted.
                    JSONObject obj = dialogs.getJSONObject(position);

                    final int id = obj.getInt("id");
                    String msg=obj.getString("message");
                    holder.messageView.setText(msg);

                    // The server's "date" is in seconds, and SimpleDateFormat expects
                    // milliseconds.
                    long date = obj.getLong("date") * 1000;
                    String dateString = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).
                            format(date);

                    String currDate = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).
                            format(new Date());

                    // Rows from the current day in the device's default time zone show only HH:mm,
                    // and older rows show the date. The comparison is done on the formatted
                    // strings.
                    if (dateString.equals(currDate)) {
                        String timeString = new SimpleDateFormat("HH:mm", Locale.getDefault())
                                .format(date);

                        holder.timeView.setText(timeString);
                    } else {
                        holder.timeView.setText(dateString);
                    }

                    // A count of 0 hides the badge entirely. Setting it to VISIBLE in the other
                    // branch is needed because holders are recycled.
                    int cnt = obj.getInt("cnt");
                    if (cnt == 0)
                        holder.countView.setVisibility(View.GONE);
                    else {
                        holder.countView.setVisibility(View.VISIBLE);
                        // The count is concatenated to a String because TextView.setText(int)
                        // would treat the number as a resource id.
                        holder.countView.setText(cnt + "");
                    }

                    JSONObject secondUser = obj.getJSONObject("second_user");

                    // This local shadows the activity's userId field, which is why the click
                    // handler reads DialogsListActivity.this.userId for the "UID" extra.
                    final int userId = secondUser.getInt("user_id");
                    final String name = secondUser.getString("name");
                    int avaTm = secondUser.getInt("ava_tm");


                    AppHelper.loadAvatar(holder.avatar, userId, false, avaTm);

                    holder.nameView.setText(name);

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, ChatActivity.class);

                            intent.putExtra("CHAT_ID", id);
                            intent.putExtra("UID", DialogsListActivity.this.userId);
                            intent.putExtra("SUID", userId);
                            intent.putExtra("NAME", name);

                            context.startActivity(intent);

                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else if(viewHolder instanceof LoadingViewHolder){

                ((LoadingViewHolder) viewHolder).progressBar.setIndeterminate(true);
            }
        }


        @Override
        public int getItemViewType(int position) {
            // Returns 1 only when dialogs is null. In that case getItemCount also returns 1, so a
            // single loading row is shown.
            return dialogs==null?1:0;

        }



        @Override
        public int getItemCount() {
            return dialogs==null?1:dialogs.length();
        }




    }
}
