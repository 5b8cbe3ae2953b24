/*
 * Shows a fullscreen dialog for searching users by text; the picked user's id goes to a listener
 * and the dialog closes. Each text change cancels the running request and queries the server's
 * users endpoint through Ion. The parsed JSON array replaces the users field that the inner
 * adapter renders as rows with an avatar, a name and a formatted date. It uses the same dialog
 * layout as the tag picker with its own row layout. In debug builds, a search with empty text runs
 * as soon as the dialog opens.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.Future;

public class UserPickerDialog {
    OnUserPickedListener listener;

    Context context;
    AppCompatDialog dialog = null;
    /**
     * Set to text of at least three characters, or null for shorter text.
     */
    String query;
    boolean loading;
    ProgressBar loadingBar;
    RecyclerView list;
    SearchView searchView;
    /**
     * Rows carry user_id, name, a date in seconds and an optional ava_tm; this is null after a
     * search with no response body, and the adapter then shows zero rows.
     */
    JSONArray users = new JSONArray();
    Future<String> searchCall = null;
    UserAdapter adapter;

    /**
     * Builds and shows the dialog immediately, so constructing the object is what displays it.
     */
    UserPickerDialog(Context context, String hint, OnUserPickedListener listener){
        this.context = context;
        this.listener = listener;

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
                if (text.length() >= 3) {
                    query = text;
                } else {
                    query = null;
                }
                // Searches on every change, including text shorter than three characters and empty
                // text.
                search(text);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only logs the text; a user is chosen only by tapping a row.
                Log.i("***USE USER","USER:" + query);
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

        adapter = new UserAdapter();
        list.setAdapter(adapter);

        // Always the opaque fullscreen theme; this dialog has no translucent option.
        int theme = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
        dialog = new AlertDialog
                .Builder(context, theme)
                .setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the field makes selectUser skip dismissing once the dialog has
                        // closed.
                        UserPickerDialog.this.dialog = null;
                    }
                })
                .create();

        Button btnClose = view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Dismissing also runs the listener above, which clears the same field.
                dialog.dismiss();
                dialog = null;
            }
        });
        dialog.show();

        if(AppHelper.debug){
            // Fills the list before anything is typed.
            search("");
        }
    }

    public static UserPickerDialog show(Context context, String hint, OnUserPickedListener listener){
        return new UserPickerDialog(context, hint, listener);
    }

    void    search(String query){
        // Keeps only the request for the latest text pending by cancelling an unfinished one.
        if(searchCall != null && !searchCall.isDone()){
            searchCall.cancel();
            searchCall = null;
        }

        loadingBar.setVisibility(View.VISIBLE);
        loading = true;
        // Uri.encode escapes spaces and non-ASCII characters before they go into the query string.
        String url = AppHelper.baseUrl + "/users.php?search=" + Uri.encode(query);

        searchCall = Ion
                .with(context)
                .load(url)
                .noCache()
                .asString();

        searchCall
                .setCallback(new FutureCallback() {
                    // Handles the reply here: a null result sets users to null and shows no rows,
                    // while invalid JSON throws before the assignment and leaves the old list
                    // without a refresh; ex is not inspected.
                    public void onResult(Exception ex, String result) {
                        loadingBar.setVisibility(View.GONE);
                        loading = false;
                        try{
                            if(result == null)
                                users = null;
                            else
                                users = new JSONArray(result);
                            adapter.notifyDataSetChanged();
                        }catch(Exception ex0){
                            ex0.printStackTrace();
                        }
                    }

                    @Override
                    public void onCompleted(Exception ex, Object result) {
                        // The raw callback delivers an Object, which is cast back to the String
                        // this future produces.
                        onResult(ex, (String) result);
                    }
                });
    }

    /**
     * Calls the listener before closing the dialog, if it is still open.
     */
    void    selectUser(int id){
        if(listener != null)
            listener.onUserSelected(id);
        if(dialog != null)
            dialog.dismiss();
    }

    public interface OnUserPickedListener {
        void onUserSelected(int id);
    }

    class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {
        private LayoutInflater inflater;

        UserAdapter() {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_user_add, parent, false);
            return new UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {
            try{
                // Reads the outer users field, which the search callback replaces before notifying
                // this adapter.
                JSONObject data = users.getJSONObject(position);
                final int userId = data.getInt("user_id");

                // ava_tm is optional; 0 is passed when the field is absent.
                long ava_tm = data.has("ava_tm") ? data.getLong("ava_tm") : 0;
                AppHelper.loadAvatar(holder.avatar, userId, false, ava_tm);
                holder.nameText.setText(data.getString("name"));
                // date is in seconds, so it is multiplied by 1000 for the milliseconds DateFormat
                // expects, for example 1600000000 becomes 1600000000000; the 1000L keeps the
                // product a long.
                CharSequence dateText = DateFormat.format("yyyy-MM-dd HH:mm:ss", data.getLong("date") * 1000L);
                holder.dateText.setText(dateText);
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectUser(userId);
                    }
                });
            }catch(Exception ex){
                // A row whose entry lacks a required field is logged, and the holder keeps what it
                // showed before.
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // users is null after a search that returned no body.
            if(users == null)
                return 0;
            return users.length();
        }

        class UserViewHolder extends RecyclerView.ViewHolder {
            View root;
            ImageView avatar;
            TextView nameText;
            TextView dateText;

            UserViewHolder(View view) {
                super(view);
                root = view;
                avatar = view.findViewById(R.id.imgAVA);
                nameText = view.findViewById(R.id.txtName);
                dateText = view.findViewById(R.id.txtDate);
            }
        }
    }
}
