/*
 * Shows a fullscreen dialog where the user searches tags by text and picks one; the choice goes to
 * a listener and the dialog closes. Each text change cancels the running request and queries the
 * server's tags endpoint through Ion. The string reply replaces the shared tags array that the
 * inner adapter renders. If the query has three or more characters and no returned name matches
 * it, the query is appended as a new entry with id 0. Submitting text of at least three characters
 * picks it directly with id 0. In debug builds, a fixed tag list chosen by content language fills
 * the list before any search.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.Future;

public class TagPickerDialog {

    interface OnTagPickedListener{
        void onTagSelected(int id, String name);
    }

    Context context;
    OnTagPickedListener listener;
    AppCompatDialog dialog = null;
    /**
     * Holds the search text when it has at least three characters, otherwise null; onTagsLoaded
     * appends a new-tag entry only while this is set.
     */
    String query;
    /**
     * True from the start of a search until its callback runs.
     */
    boolean loading;
    ProgressBar loadingBar;
    RecyclerView list;
    SearchView searchView;
    /**
     * Backing data for the adapter, made of objects with tag_id, tag_name and cnt; it becomes null
     * after a search with no response body, and the adapter then shows zero rows.
     */
    JSONArray tags = new JSONArray();
    /**
     * Holds the request in flight so that a newer keystroke can cancel it.
     */
    Future<String> searchCall = null;
    TagListAdapter adapter;
    boolean active = true;
    boolean translucent = false;

    /**
     * Builds the view, wires the search and close handlers and shows the dialog at once, so
     * constructing this object is what displays it.
     */
    TagPickerDialog(Context context, String hint, OnTagPickedListener listener){
        this.context = context;
        this.listener = listener;
        // This preference only has an effect together with AppHelper.debug, both here and in each
        // row's view holder.
        translucent = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AppHelper.tagsBackgroundTransparentKey, false);

        // Inflated without a parent; the dialog takes the view through setView below.
        View view = LayoutInflater
                .from(context)
                .inflate(R.layout.dlg_add_tag, null, false);

        loadingBar = view.findViewById(R.id.pbLoading);
        loadingBar.setVisibility(View.GONE);

        searchView = view.findViewById(R.id.searchView);
        searchView.setQueryHint(hint);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                // Only text of three or more characters is kept as a candidate new tag, but the
                // search below still runs for shorter text, including empty text.
                if (text.length() >= 3) {
                    query = text;
                } else {
                    query = null;
                }
                search(text);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so a query that is too short only
                // shows the snackbar and leaves the dialog open.
                if (query.length() < 3) {
                    showError(context.getString(R.string.str_add_tag_error_length));
                    return true;
                }
                // The typed text is picked as a new tag with id 0 even when a listed tag has the
                // same name.
                selectTag(0, query);
                return false;
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        DividerItemDecoration dividerItemDecoration = new
                DividerItemDecoration(context, layoutManager.getOrientation());

        list = view.findViewById(R.id.mList);
        list.addItemDecoration(dividerItemDecoration);
        list.setLayoutManager(layoutManager);

        adapter = new TagListAdapter();
        list.setAdapter(adapter);

        int theme;
        // The translucent theme and tinted list apply only when the debug flag and the preference
        // are both on.
        if (AppHelper.debug && translucent) {
            list.setBackgroundColor(0x20000000);
            theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        } else {
            theme = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
        }
        dialog = new AlertDialog
                            .Builder(context, theme)
                            .setView(view)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Clearing the field makes selectTag skip dismissing once the
                                    // dialog has closed by any route.
                                    TagPickerDialog.this.dialog = null;
                                }
                            })
                            .create();

        Button btnClose = view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Dismissing also runs the dismiss listener above, which clears the same field.
                dialog.dismiss();
                dialog = null;
            }
        });
        dialog.show();

        // In debug builds, a fixed list replaces the empty array: two shared tags, then a Russian
        // or English set chosen by content language; the application context must be a
        // MyApplication for the cast.
        if(AppHelper.debug){
            tags = new JSONArray();
            addTag(1914, "norate");
            addTag(1915, "nsfw");
            if(Objects.equals(((MyApplication) context.getApplicationContext()).getContentLanguage(), "ru")){
                addTag(101, "анекдот");
                addTag(18, "18+");
                addTag(102, "политика");
                addTag(103, "мат");
                addTag(104, "природа");
                addTag(105, "песня");
                addTag(106, "танцы");
                addTag(107, "животные");
                addTag(108, "собака");
                addTag(109, "кот");
                addTag(110, "1мая");
                addTag(111, "9мая");
                addTag(112, "пасха");
                addTag(113, "дети");
                addTag(114, "поздравление");
                addTag(115, "пожелание");
                addTag(116, "фразы");
                addTag(117, "файлы");
                addTag(118, "CC\u0421\u0420");
                addTag(119, "жесть");
                addTag(120, "девушки");
                addTag(121, "еда");
                addTag(122, "лайфхак");
                addTag(123, "музыка");
                addTag(124, "авто");
                addTag(125, "спорт");
                addTag(126, "армия");
                addTag(127, "творчество");

            }else{
                addTag(9, "videogames");
                addTag(11, "music");
                addTag(1014, "movie");
                addTag(13, "girls");
                addTag(12, "darkhumor");
                addTag(1042, "mood");
                addTag(1020, "fail");
                addTag(1025, "skill");
                addTag(1015, "respect");
                addTag(1036, "nice");
                addTag(8, "children");
                addTag(10, "animals");
                addTag(1018, "food");
                addTag(1037, "wtf");
                addTag(7, "cat");
                addTag(1001, "dog");
                addTag(1261, "fact");
                addTag(1030, "car");
                addTag(1028, "science");
                addTag(1101, "cute");
                addTag(1000, "cartoon");
                addTag(1106, "true");
                addTag(1010, "nature");
                addTag(1557, "sports");
                addTag(1338, "classics");
                addTag(1004, "dance");
            }
            // Needed because the adapter was attached while the array was still empty.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The constructor already shows the dialog; the returned object only gives access to its
     * state.
     */
    public static TagPickerDialog show(Context context, String hint, OnTagPickedListener listener){
        return new TagPickerDialog(context, hint, listener);
    }

    /**
     * Appends an entry in the same shape the server returns, with cnt 0; JSONObject.put declares
     * JSONException, which is only logged here.
     */
    void    addTag(int id, String name){
        try{
            JSONObject tag = new JSONObject();
            tag.put("tag_id", id);
            tag.put("tag_name", name);
            tag.put("cnt", 0);
            tags.put(tag);
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Cancels an unfinished request before starting a new one, so only the request for the latest
     * text stays pending.
     */
    void    search(String query){
        if(searchCall != null && !searchCall.isDone()){
            searchCall.cancel();
            searchCall = null;
        }

        loadingBar.setVisibility(View.VISIBLE);
        loading = true;
        // Uri.encode escapes spaces and non-ASCII characters, such as Cyrillic tag names, before
        // they go into the query string.
        String url = AppHelper.baseUrl + "/tags.php?search=" + Uri.encode(query);

        // noCache makes every text change go to the server instead of reusing a stored reply.
        searchCall = Ion
                .with(context)
                .load(url)
                .noCache()
                .asString();

        searchCall
            .setCallback(new FutureCallback() {
                // Runs for success and failure alike; the exception is not inspected, and a null
                // result reaches onTagsLoaded, which clears the list.
                public void onResult(Exception ex, String result) {
                    loadingBar.setVisibility(View.GONE);
                    loading = false;
                    onTagsLoaded(result);
                }

                @Override
                public void onCompleted(Exception ex, Object result) {
                    // The raw FutureCallback delivers an Object, so it is cast back to the String
                    // this future produces.
                    onResult(ex, (String) result);
                }
            });
    }

    // Appends the typed query as a new tag (id 0) when the result has no exact match
    void    onTagsLoaded(String data){
        // A null body sets tags to null, shown as zero rows; invalid JSON throws before the
        // assignment, so the previous array stays and the adapter is not notified.
        try{
            if(data == null)
                tags = null;
            else
                tags = new JSONArray(data);

            if(tags != null && query != null) {
                boolean isNew = true;
                for(int i = 0; i < tags.length(); i++){
                    JSONObject tag = tags.getJSONObject(i);
                    // The comparison ignores case, so typing Cat when the server returns cat adds
                    // no new entry.
                    if(query.equalsIgnoreCase(tag.getString("tag_name"))){
                        isNew = false;
                        break;
                    }
                }
                // Here isNew means no matching name was found.
                if(isNew){
                    JSONObject tag = new JSONObject();
                    tag.put("tag_id", 0);
                    tag.put("tag_name", query);
                    tag.put("cnt", 0);
                    // The new entry goes last, after all server results.
                    tags.put(tag);
                }
            }
            adapter.notifyDataSetChanged();
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Anchored to the search view, so the snackbar appears inside the dialog's layout.
     */
    void    showError(String message){
        Snackbar.make(searchView, message, Snackbar.LENGTH_SHORT)
                .show();
    }

    /**
     * Calls the listener before closing; once dismissed the field is null, so further calls only
     * reach the listener.
     */
    void    selectTag(int id, String name){
        if(listener != null)
            listener.onTagSelected(id, name);
        if(dialog != null)
            dialog.dismiss();
    }

    /**
     * Reads the outer tags field directly, so it must be notified each time that field is replaced
     * or filled.
     */
    class TagListAdapter extends RecyclerView.Adapter<TagListAdapter.TagViewHolder> {
        private LayoutInflater inflater;

        TagListAdapter() {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_tag_cnt, parent, false);
            return new TagViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TagViewHolder holder, int position) {
            try{
                JSONObject data = tags.getJSONObject(position);
                // getString turns the numeric count into text, so 0 becomes "0".
                String cnt = data.getString("cnt");
                holder.countText.setText(cnt);
                final int tagId = data.getInt("tag_id");
                final String tagName = data.getString("tag_name");
                // Produces labels like #cat; in debug builds the label is replaced by #cat(7) to
                // show the id.
                holder.tagText.setText("#" + tagName);

                if(AppHelper.debug){
                    holder.tagText.setText("#" + tagName + "("+tagId+")");
                }

                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectTag(tagId, tagName);
                    }
                });
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // tags is null after a search that returned no body.
            if(tags == null)
                return 0;
            return tags.length();
        }

        class TagViewHolder extends RecyclerView.ViewHolder {
            View root;
            TextView tagText;
            TextView countText;

            TagViewHolder(View view) {
                super(view);
                root = view;
                tagText = view.findViewById(R.id.txtTag);
                countText = view.findViewById(R.id.txtCnt);

                if(AppHelper.debug && translucent)
                    view.setBackgroundColor(0x40000000);
            }
        }
    }
}
