/*
 * Builds a three-column grid of thumbnails in code and fills it from similar.php for one post id.
 * The inline adapter reads the posts field on every call, so the grid starts empty and the
 * request's callback only has to replace the array and notify. A tap passes the whole array as
 * JSON with the tapped position to ImagesActivity, then closes the sheet. The PostActivity given
 * to the constructor is the context for views, images and the request.
 */
package similar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavan.memes.AppHelper;
import com.fenlavan.memes.ImagesActivity;
import com.fenlavan.memes.PostActivity;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;

/**
 * Bottom sheet with the posts the server finds similar to one post (dev menu "search same"): a
 * grid of thumbnails from similar.php; a tap opens them in ImagesActivity at that post.
 */
public class SimilarPostsSheet extends BottomSheetDialogFragment {
    final PostActivity activity;
    final int postId;
    /**
     * Empty until the reply arrives, so the grid first has no cells.
     */
    JSONArray posts = new JSONArray();

    public SimilarPostsSheet(PostActivity activity, int postId) {
        this.activity = activity;
        this.postId = postId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new GridLayoutManager(activity, 3));
        // Square cells one third of the screen wide, matching the three columns.
        final int size = AppHelper.screenWidth / 3;
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ImageView cell = new ImageView(activity);
                cell.setLayoutParams(new RecyclerView.LayoutParams(size, size));
                cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
                return new RecyclerView.ViewHolder(cell) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                // Each array item is a JSON object whose "post_id" picks the thumbnail.
                AppHelper.loadThumb((ImageView) holder.itemView, posts.optJSONObject(position).optInt("post_id"));
                holder.itemView.setOnClickListener(v -> {
                    Intent intent = new Intent(activity, ImagesActivity.class);
                    // The whole list goes along so ImagesActivity can page through it, starting at
                    // "POS".
                    intent.putExtra("JSON", posts.toString());
                    intent.putExtra("POS", position);
                    activity.startActivity(intent);
                    dismiss();
                });
            }

            @Override
            public int getItemCount() {
                return posts.length();
            }
        });

        // The request runs on each onCreateView, so a recreated sheet loads the list again.
        Ion.with(activity).load(AppHelper.baseUrl + "/similar.php?post_id=" + postId).asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // On an error the grid stays empty.
                        if (e != null) { e.printStackTrace(); return; }
                        try {
                            // Replaces the array the adapter reads, then redraws with the new
                            // count.
                            posts = new JSONArray(result);
                            list.getAdapter().notifyDataSetChanged();
                        } catch (Exception ex) {
                            // A reply that isn't a JSON array is logged with its text and the grid
                            // keeps its old content.
                            Log.i("***SIMILAR", "RES:" + result);
                        }
                    }
                });
        return list;
    }
}
