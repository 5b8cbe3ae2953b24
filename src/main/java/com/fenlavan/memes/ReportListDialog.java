/*
 * Shows a full-screen dialog listing reported comments fetched from get_report_comment.php, and
 * lets the user delete a comment or hide reports from a popup menu. The constructor inflates the
 * layout, shows the dialog and starts the first load. Each delete or hide POST reloads the whole
 * list in its callback. The requestPending flag is set by every request and cleared only when a
 * list load completes, so no second delete or hide can start until that reload finishes. The
 * adapter binds each JSON report row and opens the profile, comments or image screen on tap.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.Date;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import org.json.JSONArray;
import org.json.JSONObject;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

public class ReportListDialog
{
    Context context;
    AppCompatDialog dialog = null;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    ReportAdapter adapter;
    JSONArray reports = new JSONArray();
    /**
     * The list load in flight; a new load cancels it if it has not finished.
     */
    Future<String> pendingRequest = null;
    /**
     * Cleared only in the loadReports callback, so a delete or hide counts as pending until the
     * reload that follows it completes.
     */
    boolean requestPending;
    /**
     * Raw text of the last response, passed whole to the image viewer.
     */
    String reportJson;
    /**
     * Position of the row whose menu was opened last.
     */
    int selectedPosition;

    /**
     * title is a string resource id. The dialog is shown and the first load started from here, so
     * callers only construct the object.
     */
    ReportListDialog(Context ctx, int title)
    {
        context = ctx;

        View root = LayoutInflater.from(ctx).inflate(R.layout.dlg_report_list, null, false);

        TextView mTitle = root.findViewById(R.id.mTitle);
        mTitle.setText(title);

        progressBar = root.findViewById(R.id.pbLoading);
        // Hidden until loadReports or a delete shows it.
        progressBar.setVisibility(View.GONE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        DividerItemDecoration decorator = new DividerItemDecoration(ctx, layoutManager.getOrientation());

        recyclerView = root.findViewById(R.id.mList);

        recyclerView.addItemDecoration(decorator);

        recyclerView.setLayoutManager(layoutManager);
        adapter = new ReportAdapter();
        recyclerView.setAdapter(adapter);

        // The full-screen theme makes the dialog cover the whole screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        builder.setView(root);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                // Clears the reference however the dialog is closed.
                dialog = null;
            }
        });

        dialog = builder.create();

        Button closeButton = root.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                dialog = null;
            }
        });

        dialog.show();

        loadReports();
    }

    /**
     * Ignored while any load, delete or hide is pending. POSTs comment_id and code. The callback
     * reloads even on error, and that reload is what clears requestPending and the spinner.
     */
    private void deleteComment(int cid)
    {
        if (requestPending) return;

        Log.i("***DELETE COMMENT", "ID:" + cid);
        requestPending = true;
        progressBar.setVisibility(View.VISIBLE);

        Builders.Any.U builder = Ion.with(context).
                load(AppHelper.baseUrl + "/del_comment.php").setBodyParameter("code", "YOUR_DELETE_COMMENT_CODE");

        builder = builder.setBodyParameter("comment_id", "" + cid);
        builder.asString().setCallback(new FutureCallback<String>()
        {
            @Override
            public void onCompleted(Exception error, String response)
            {
                Log.i("***DELETE RESUL", "RES: " + response);
                loadReports();
            }
        });
    }

    /**
     * fg is 0 for the mn_hide item and 1 for mn_hide_all; type is always "1". The callback reloads
     * whatever the response is.
     */
    private void deleteReport(int rid, int fg)
    {
        if (requestPending) return;

        Log.i("***DELETE REPORT", "ID:" + rid + " ALL:" + fg);
        requestPending = true;
        progressBar.setVisibility(View.VISIBLE);

        Builders.Any.U builder = Ion.with(context).
                load(AppHelper.baseUrl + "/del_report.php").setBodyParameter("code", "YOUR_DELETE_REPORT_CODE");

        builder = builder.setBodyParameter("type", "1");
        builder = builder.setBodyParameter("report_id", "" + rid);
        builder = builder.setBodyParameter("fg", "" + fg);
        builder.asString().setCallback(new FutureCallback<String>()
        {
            @Override
            public void onCompleted(Exception error, String response)
            {
                Log.i("***DELETE RESUL", "RES: " + response);
                loadReports();
            }
        });
    }

    /**
     * Cancels an unfinished earlier load before starting a new one, then shows the spinner and
     * marks a request pending.
     */
    private void loadReports()
    {
        if (pendingRequest != null && !pendingRequest.isDone())
        {
            pendingRequest.cancel();
            pendingRequest = null;
        }

        progressBar.setVisibility(View.VISIBLE);
        requestPending = true;

        String url = AppHelper.baseUrl + "/get_report_comment.php";

        Builders.Any.B request = Ion.with(context).load(url);
        request = request.noCache();
        pendingRequest = request.asString();
        pendingRequest.setCallback(new FutureCallback<String>()
        {
            @Override
            public void onCompleted(Exception error, String response)
            {
                // Runs on failure too, so the spinner and the pending flag are always reset.
                progressBar.setVisibility(View.GONE);
                requestPending = false;

                try {
                    reportJson = response;
                    // reports is cleared first, so if parsing fails, for example on a null
                    // response, it stays null and getItemCount shows 0 rows: a failed reload
                    // empties the list.
                    reports = null;
                    reports = new JSONArray(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The whole array was replaced, so the whole list is redrawn.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * mn_delete deletes comment cid, mn_hide hides report rid with fg 0, and mn_hide_all uses fg
     * 1; every item click returns true.
     */
    void showReportMenu(View anchor, int rid, int cid)
    {
        PopupMenu popup = new PopupMenu(context, anchor, Gravity.END);
        popup.inflate(R.menu.report_action_menu);
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if (item.getItemId() == R.id.mn_delete)
                {
                    deleteComment(cid);
                    return true;
                }
                if (item.getItemId() == R.id.mn_hide)
                {
                    deleteReport(rid, 0);
                    return true;
                }
                if (item.getItemId() == R.id.mn_hide_all)
                {
                    deleteReport(rid, 1);
                }
                return true;
            }
        });
    }

    class ReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * Calendar.getInstance captures the current time once, when the adapter is created, and
         * getTime does not move it forward, so every row's age is measured from that moment.
         */
        Calendar calendar = Calendar.getInstance();
        private LayoutInflater inflater;

        ReportAdapter()
        {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = inflater.inflate(R.layout.item_report_comment, parent, false);

            return new ReportViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position)
        {
            final ReportViewHolder holder = (ReportViewHolder) viewHolder;

            try {
                JSONObject data = reports.getJSONObject(position);

                final int imgID = data.getInt("post_id");
                // The thumbnail is requested by the reported post's id.
                final String imgUrl = AppHelper.baseUrl + "/thumb.php?id=" + imgID;

                Ion.with(holder.postImage).load(imgUrl);

                long avaTm = 0;
                // ava_tm is optional and defaults to 0.
                if (data.has("ava_tm"))
                    avaTm = data.getLong("ava_tm");

                final int uid = data.getInt("author_id");
                AppHelper.loadAvatar(holder.avatar, uid, false, avaTm);

                holder.titleText.setText(data.getString("author"));

                holder.contentText.setText(data.getString("comment"));

                holder.stateText.setText(data.getString("meta_type"));

                Date currentDate = calendar.getTime();
                // Milliseconds become seconds so the value can be subtracted from comment_date
                // directly; for example, a "now" of 1000000 and a comment_date of 999400 give 600
                // seconds for formatTimeAgo.
                long nowTime = currentDate.getTime() / 1000;
                long deltaTime = nowTime - data.getLong("comment_date");
                String deltaTimeString = AppHelper.formatTimeAgo(context, deltaTime);
                holder.dateText.setText(deltaTimeString);

                final int rid = data.getInt("report_id");
                final int cid = data.getInt("comment_id");

                holder.menuButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        showReportMenu(holder.menuButton, rid, cid);
                        // Recorded when the menu opens, before any item is chosen.
                        selectedPosition = position;
                    }
                });

                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {

                        // Opens the comment author's profile.
                        Intent nextScreen = new Intent(context, ProfileActivity.class);
                        nextScreen.putExtra("UID", uid);
                        context.startActivity(nextScreen);
                    }
                });

                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // Opens the comments of the reported post, passing the comment id as well.
                        Intent nextScreen = new Intent(context, CommentsActivity.class);
                        nextScreen.putExtra("postID", imgID);
                        nextScreen.putExtra("commentID", cid);
                        context.startActivity(nextScreen);
                    }
                });

                holder.postImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // Passes the full response text and this row's position, so the viewer
                        // gets every report and knows which row was tapped.
                        Intent nextScreen = new Intent(context, ImagesActivity.class);
                        nextScreen.putExtra("TITLE", "Жалобы");
                        nextScreen.putExtra("JSON", reportJson);
                        nextScreen.putExtra("POS", position);
                        context.startActivity(nextScreen);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount()
        {
            // reports is null after a failed parse, which shows as an empty list.
            if (reports == null) return 0;
            return reports.length();
        }

        /**
         * Caches the item_report_comment views once per holder so that binding does not look them
         * up again.
         */
        class ReportViewHolder extends RecyclerView.ViewHolder
        {
            View root;

            ImageView menuButton;
            ImageView avatar;
            ImageView postImage;
            TextView titleText;
            TextView contentText;
            TextView dateText;
            TextView stateText;

            ReportViewHolder(View itemView)
            {
                super(itemView);

                root = itemView;

                menuButton = itemView.findViewById(R.id.img_menu);
                postImage = itemView.findViewById(R.id.imgPost);
                avatar = itemView.findViewById(R.id.img_avatar);
                titleText = itemView.findViewById(R.id.txt_comment_tittle);
                dateText = itemView.findViewById(R.id.txt_comment_date);
                contentText = itemView.findViewById(R.id.txt_comment_content);
                stateText = itemView.findViewById(R.id.txtState);
            }
        }
    }
}
