/*
 * Shows a list of comments fetched from the server's today endpoint; each row has the author's
 * avatar, the post thumbnail, the comment text and its age. loadToday replaces the whole items
 * array on each reply, and the adapter reads that array directly. The options menu stores a
 * show-all flag through the host activity's preferences and reloads. The host must therefore be a
 * LastInfoActivity, or the casts fail. Taps open the comment thread, an image gallery over all
 * items, or the author's profile.
 */
package app.lists;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavan.memes.AppHelper;
import com.fenlavan.memes.ImagesActivity;
import com.fenlavan.memes.ProfileActivity;
import com.fenlavan.memes.R;
import com.fenlavan.memes.chat.LastInfoActivity;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class TodayFragment extends Fragment {

    Context activity;
    RecyclerView list;
    TodayAdapter adapter;
    /**
     * Replaced wholesale by each successful load; adapter positions index straight into it.
     */
    JSONArray items = new JSONArray();
    ProgressBar loadingBar;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add menu items here
        inflater.inflate(R.menu.today_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Show all stores 1 and hide not liked stores 0 under the same key; either way the list
        // reloads with the new flag.
        if (id == R.id.mn_today_show_all) {
            ((LastInfoActivity)activity).putIntPref(AppHelper.showAllCommentsKey,1);
            loadToday();
            return true;
        }
        if (id == R.id.mn_today_hide_not_liked) {
            ((LastInfoActivity)activity).putIntPref(AppHelper.showAllCommentsKey,0);
            loadToday();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        activity=getActivity();
        View view=inflater.inflate(R.layout.today_list_fragment,container,false);
        loadingBar   =view.findViewById(R.id.pbLoading);
        list      =view.findViewById(R.id.rv);
        list.addItemDecoration(new DividerItemDecoration(activity,DividerItemDecoration.VERTICAL));
        list.setLayoutManager(new LinearLayoutManager(this.activity));
        adapter=new TodayAdapter(activity);
        list.setAdapter(adapter);

        loadToday();

    return view;
    }

    /**
     * Each call sends the stored flag as the all parameter, defaulting to 0 when nothing has been
     * stored.
     */
    void loadToday(){
        loadingBar.setVisibility(View.VISIBLE);
        int all=((LastInfoActivity)activity).getIntPref(AppHelper.showAllCommentsKey,0);
        String url =AppHelper.baseUrl+"/get_today.php?cen=1&all="+all;
        if(AppHelper.debug)Log.i("***TODAY COMMENTS","URL:"+url);
        Ion.with(this)
                .load(url)
                .noCache()
                .asString()
                .setCallback(new FutureCallback<String>() {

                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The bar is hidden whether or not the request succeeded.
                        loadingBar.setVisibility(View.GONE);
                        if(result!=null) {
                            try {
                                // A failed request (null result) or an unparsable reply keeps the
                                // previous items on screen.
                                items = new JSONArray(result);
                                if (AppHelper.debug && items.length() > 0)
                                    Log.i("***MAIN LIST ", "RES:" + items.getJSONObject(0));
                                adapter.notifyDataSetChanged();
                            } catch (Exception error) {
                                error.printStackTrace();
                            }
                        }
                    }
                });

    }

    class TodayAdapter extends RecyclerView.Adapter{
        Calendar calendar = Calendar.getInstance();
        private LayoutInflater inflater;
        TodayAdapter(Context context){
            inflater=LayoutInflater.from(context);
            calendar.setTimeZone( TimeZone.getTimeZone("GMT"));
        }

        class TodayViewHolder extends RecyclerView.ViewHolder{
            View rootView,commentContainer;
            ImageView thumbnail;
            CircularImageView avatar;
            TextView dateText,commentText;
            TodayViewHolder(View itemView){
                super(itemView);
                rootView=itemView;

                commentContainer = itemView.findViewById(R.id.dataComment);
                thumbnail = itemView.findViewById(R.id.itemIMG);
                avatar = itemView.findViewById(R.id.img_avatar);
                dateText=itemView.findViewById(R.id.txt_date);
                commentText=itemView.findViewById(R.id.txt_comment);
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view=inflater.inflate(R.layout.item__today, parent, false);
            return new TodayViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                // The cast holds because onCreateViewHolder creates only TodayViewHolder rows.
                TodayViewHolder holder2=(TodayViewHolder)holder;
    try {
        JSONObject json = items.getJSONObject(position);
        // ava_tm is optional and falls back to 0.
        long ava_tm=0;
        if (json.has("ava_tm"))ava_tm = json.getLong("ava_tm");
        AppHelper.loadAvatar(holder2.avatar, json.getInt("author_id"),false,ava_tm);

        // The thumbnail is requested by post id and loaded straight into the row's image view.
        String imgUrl=AppHelper.baseUrl + "/thumb.php?id="+ json.getInt("post_id");
        Ion.with(holder2.thumbnail)
                .load(imgUrl);

        holder2.commentText.setText(json.getString("comment"));
        // Ages are measured from bind time. Example: bound at T with a comment at T-300 gives 300
        // seconds.
        long now = Calendar.getInstance().getTime().getTime()/1000;
        long dif = now - json.getLong("comment_date");
        // The age in seconds becomes text through AppHelper.formatTimeAgo and is shown after the
        // author name.
        holder2.dateText.setText(json.getString("author")+"  •   "+AppHelper.formatTimeAgo(activity,dif));
    } catch (Exception e) {
        e.printStackTrace();
    }

    // Listeners are set outside the try, so rows whose binding failed are still clickable; each
    // listener reads items at click time using the bound position.
    holder2.rootView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            try {
                JSONObject json = items.getJSONObject(position);
                if(AppHelper.debug)Log.i("***CLICK","POS:"+position+" JSON:"+json.toString());
                int postId= json.getInt("post_id");
                int commentId= json.getInt("comment_id");
                AppHelper.openComments(activity,postId,commentId);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
);
            holder2.thumbnail.setOnClickListener(new View.OnClickListener(){
        public void onClick(View v){
            Intent intent = new Intent(activity, ImagesActivity.class);
            intent.putExtra("TITLE",getString(R.string.str_toady_title));
            // The gallery receives the whole list serialized as JSON plus this row's position, so
            // it can page through every item.
            intent.putExtra("JSON",items.toString());
            intent.putExtra("POS",position);
            startActivity(intent);
        }
    });
            holder2.avatar.setOnClickListener(new View.OnClickListener(){
        public void onClick(View v){
                try {

                    JSONObject json = items.getJSONObject(position);
                    Intent intent = new Intent(activity, ProfileActivity.class);
                    intent.putExtra("UID",json.getInt("author_id"));
                    activity.startActivity(intent);

                }catch (Exception e){
                    e.printStackTrace();
                }

        }
    });

        }

        @Override
    public int getItemCount() {
        // A null array gives an empty list.
        return items==null?0:items.length();
    }
        }

}
