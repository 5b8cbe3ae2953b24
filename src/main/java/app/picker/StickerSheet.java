/*
 * Shows a searchable, paged grid of stickers in a bottom sheet, reports the id of the tapped one
 * to the listener set with setStickerListener, then closes. Pages come as JSON arrays from a find
 * endpoint, queried by search text and offset. Each page is appended to the shared stickers array
 * that the adapter renders, with Glide loading each image. Typing restarts the list from offset
 * zero, and scrolling near the end fetches the next page until an empty page clears hasMore. The
 * loading, forceAfterLoad and hasMore flags coordinate these requests, while onStart and
 * onConfigurationChanged fit the grid's column count to the screen width.
 */
package app.picker;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavan.memes.AppHelper;
import com.fenlavan.memes.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerSheet extends BottomSheetDialogFragment {
        public interface StickerListener {
            void onStickerSelected(String id);
        }
        View rootView;
        Context context;
        ProgressBar progressBar;
        /**
         * Holds every fetched sticker object in display order. Its length is both the adapter's
         * item count and the offset of the next page.
         */
        JSONArray stickers = new JSONArray();
        Future pendingRequest = null;
        String searchText = "";
        StickerListener listener = null;
        boolean autoLoad = true;
        boolean loading = false;
        /**
         * Cleared when a page comes back empty and set again by a forced load. Scrolling fetches
         * more only while it is true.
         */
        boolean hasMore = true;
        /**
         * Records that a forced load was asked for while a request was in flight, so that it runs
         * once that request ends.
         */
        boolean forceAfterLoad = false;
        int preloadThreshold = AppHelper.defaultPageSize; // Load more when this many stickers are below visible range
        /**
         * Last values seen by the scroll listener, which reads them only inside onScrolled.
         */
        int totalItemCount = 0;
        int lastVisiblePosition = 0;

        public StickerSheet(Context c) {
            context = c;
        }
        /**
         * The loading flag allows only one request in flight; calls made while one is pending are
         * dropped, except that a forced one is made once the pending one ends.
         */
        public void loadStickers(boolean force) {
            // force is ORed in, so a deferred forced request is not lost when an unforced call
            // arrives later, before the pending one ends.
            if(loading) { forceAfterLoad |= force; return; }
            setLoading(true);

            // A forced load restarts from offset zero. The list is emptied and redrawn at once, so
            // earlier results do not stay on screen during the new search.
            if(force) {
                hasMore = true;
                stickers = new JSONArray();
                adapter.notifyDataSetChanged();
            }

            // The offset is the count already held. For example, with 40 stickers loaded the
            // request asks for offset=40.
            int appendIndex = stickers.length();
            // The search text is URL-encoded so that spaces or & in the query cannot break the
            // parameters.
            String url = AppHelper.baseUrl + "/stickers/find.php" +
                    "?text=" + Uri.encode(searchText) +
                    "&offset=" + appendIndex;

            if(AppHelper.debug) {
                Log.i("***FIND STICKERS", "URL:"+url);
            }

            Ion.with(context).load(url).noCache().asString().setCallback(new FutureCallback() {
                public void handleResponse(Exception ex, String resp) {
                    // A null response or text that is not a JSON array leaves the list and hasMore
                    // unchanged, so a later scroll can try the same offset again.
                    if(resp != null) {
                        try {
                            JSONArray finds = new JSONArray(resp);
                            int count = finds.length();
                            if(count > 0) {
                                for(int i=0; i<finds.length(); i++) {
                                    stickers.put(finds.getJSONObject(i));
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                // An empty page marks the end of the results for this search.
                                hasMore = false;
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Loading is cleared on every outcome and before the deferred forced reload.
                    // The reload would otherwise see loading still set and return at once.
                    setLoading(false);
                    if(forceAfterLoad) { forceAfterLoad = false; loadStickers(true); }
                }
                @Override
                public void onCompleted(Exception ex, Object resp) {
                    handleResponse(ex, (String)resp);
                }
            });

        }
        void applyConfiguration(Configuration newConfig) {
            try {
                if(AppHelper.debug) {
                    Log.i("***STICKERS", "SET LAYOUT");
                }
                // One column for each 120dp of screen width: 360dp gives 3 and 800dp gives 6. A
                // width under 120dp gives 0, which GridLayoutManager rejects with an exception
                // that the catch below absorbs.
                int spanCount = newConfig.screenWidthDp / 120;
                layoutManager.setSpanCount(spanCount);
                // Outside portrait the sheet is expanded fully; in portrait its state is left as
                // it is.
                if(newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
                    behavior = BottomSheetBehavior.from((View)rootView.getParent());
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        public void setStickerListener(StickerListener l) {
            this.listener = l;
        }
        /**
         * Keeps the flag and the spinner in step. It needs progressBar, so onCreateView must have
         * run first. INVISIBLE, unlike GONE, keeps the bar's space in the layout.
         */
        void setLoading(boolean value) {
            loading = value;
            progressBar.setVisibility(value ? View.VISIBLE:View.INVISIBLE);
        }
        SearchView searchView;
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            applyConfiguration(newConfig);
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.dlg_stickers, container, false);
            ImageView btnClose = rootView.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            progressBar = rootView.findViewById(R.id.pbLoading);
            // Hidden at first; the loadStickers call at the end of this method shows it.
            progressBar.setVisibility(View.GONE);

            searchView = rootView.findViewById(R.id.searchView);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // Each change of text starts a fresh search. While a request is in flight the
                    // search is deferred through forceAfterLoad, and only the latest text is
                    // fetched once that request ends.
                    searchText = query;
                    loadStickers(true);
                    return false;
                }
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting adds nothing, since a search already runs on each change.
                    return false;
                }
            });

            // Three columns until applyConfiguration sets a count from the screen width in
            // onStart.
            layoutManager = new GridLayoutManager(context, 3);
            recyclerView = rootView.findViewById(R.id.mList);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new StickerAdapter();
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    // Asks for the next page once the last visible index comes within
                    // preloadThreshold of the end. For example, with 60 items and a threshold of
                    // 20, this fires at position 40 or beyond.
                    if(!loading && (totalItemCount <= lastVisiblePosition + preloadThreshold) && hasMore) {
                        loadStickers(false);
                    }
                }
            });
            // Loads the first page. The adapter and progressBar must already be set above, because
            // loadStickers uses both.
            loadStickers(true);

            return rootView;
        }
        GridLayoutManager layoutManager;
        RecyclerView recyclerView;
        StickerAdapter adapter;
        @Override
        public void onStart() {
            super.onStart();
            // Applies the column count and expansion for the current configuration once the view
            // is attached to the sheet.
            applyConfiguration(context.getResources().getConfiguration());
        }
        BottomSheetBehavior behavior;

        /**
         * Renders the stickers array. Each cell loads the object's "src" image and reports its
         * "id" when tapped.
         */
        class StickerAdapter extends RecyclerView.Adapter {

            private LayoutInflater inflater;

            StickerAdapter() {
                this.inflater = LayoutInflater.from(context);
            }

            // inflates the row layout from xml when needed
            @Override
            public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = inflater.inflate(R.layout.item_sticker, parent, false);
                StickerViewHolder holder = new StickerViewHolder(view);
                return holder;
            }

            // binds the data to the view in each row
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder0, int position) {
                StickerViewHolder holder = (StickerViewHolder) holder0;
                try {
                    // getString throws if a key is missing, and the catch then skips the rest of
                    // this bind.
                    JSONObject data = stickers.getJSONObject(position);
                    // Each load below replaces the one before it in this view, which no listener
                    // hears of, so the spinner it shows is stopped first.
                    if(holder.image.getDrawable() instanceof Animatable) ((Animatable) holder.image.getDrawable()).stop();
                    AppHelper.loadWithProgress(holder.image, data.getString("src"));
                    if(holder.image.getDrawable() instanceof Animatable) ((Animatable) holder.image.getDrawable()).stop();

                    // A new spinner is created and started for each bind, to serve as the
                    // placeholder while the image loads; it stops when the load ends.
                    final androidx.swiperefreshlayout.widget.CircularProgressDrawable drawable = new androidx.swiperefreshlayout.widget.CircularProgressDrawable(context);
                    drawable.setStrokeWidth(5f);
                    drawable.setCenterRadius(30f);
                    // Tints the spinner with the app's selected-green color, using the Resources
                    // form of getColor without a theme.
                    drawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.colorGreenSelected), PorterDuff.Mode.SRC_ATOP));
                    drawable.start();

                    Glide.with(context)
                            .load(data.getString("src"))
                            .placeholder(drawable)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) { drawable.stop(); return false; }
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) { drawable.stop(); return false; }
                            })
                            .into(holder.image);

                    // Read once per bind, so the click listener reports the id of the sticker
                    // bound here.
                    final String stickerId = data.getString("id");
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Without a listener the tap is ignored and the sheet stays open.
                            if(listener != null) {
                                listener.onStickerSelected(stickerId);
                                dismiss();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // total number of rows
            @Override
            public int getItemCount() {
                return stickers == null ? 0 : stickers.length();
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder0) {
                super.onViewRecycled(holder0);
                StickerViewHolder holder = (StickerViewHolder) holder0;
                // Cancels any pending Glide load so that a recycled row cannot receive the image
                // of a sticker it no longer shows. The clear puts the spinner back; it is stopped.
                Glide.with(context).clear(holder.image);
                if(holder.image.getDrawable() instanceof Animatable) ((Animatable) holder.image.getDrawable()).stop();
            }

            // stores and recycles views as they are scrolled off screen
            class StickerViewHolder extends RecyclerView.ViewHolder {
                /**
                 * Hides ViewHolder's own itemView field while holding the same view.
                 */
                View itemView;
                ImageView image;

                StickerViewHolder(View itemView) {
                    super(itemView);
                    this.itemView = itemView;
                    image = itemView.findViewById(R.id.itemIMG);
                }
            }
        }

}
