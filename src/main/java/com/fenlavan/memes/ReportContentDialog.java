/*
 * Shows a full-screen list of reported posts fetched from the server, with a delete button on each
 * row. The constructor builds the list and dialog, shows the dialog, then starts loadReports,
 * whose callback replaces the reports array and refreshes ReportContentAdapter. deleteReport posts
 * one removal and then reloads the whole list. The shared loading flag stops a delete from
 * starting while any request is in flight. The adapter reads reports directly, so the rows reflect
 * whatever the last completed load stored.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.Calendar;

import com.koushikdutta.ion.Ion;

import com.koushikdutta.ion.builder.Builders;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportContentDialog {

    Context context;

    /**
     * Set to null on dismiss, whether the close button or something else closed the dialog.
     */
    AppCompatDialog dialog = null;

    ProgressBar progressBar;

    /**
     * Starts empty, so getItemCount is 0 before the first load. It is set to null while a response
     * is being parsed.
     */
    JSONArray reports = new JSONArray();
    String content;

    /**
     * True from the start of a load or delete until the reload's callback runs; deleteReport
     * refuses to start while it is set.
     */
    boolean loading;
    Future<String> pendingRequest = null;

    RecyclerView recyclerView;
    ReportContentAdapter adapter;

    ReportContentDialog(Context context, int titleId) {

        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dlg_report_list, null, false);

        TextView titleView = view.findViewById(R.id.mTitle);
        titleView.setText(titleId);

        progressBar = view.findViewById(R.id.pbLoading);
        progressBar.setVisibility(View.GONE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, layoutManager.getOrientation());

        recyclerView = view.findViewById(R.id.mList);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ReportContentAdapter();
        recyclerView.setAdapter(adapter);

        dialog = new AlertDialog.Builder(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ReportContentDialog.this.dialog = null;
                    }
                })
                .create();

        Button btnClose = view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                ReportContentDialog.this.dialog = null;
            }
        });

        dialog.show();

        loadReports();
    }

    private void loadReports() {

        // A previous request that is still running is cancelled so only the newest response fills
        // the list. A finished one is simply replaced.
        if (pendingRequest != null) {
            if (!pendingRequest.isDone()) {
                pendingRequest.cancel();
                pendingRequest = null;
            }
        }

        progressBar.setVisibility(View.VISIBLE);
        loading = true;

        String path = AppHelper.baseUrl + "/get_report_content.php";

        pendingRequest = Ion.with(context)
                .load(path)
                .noCache()
                .asString();

        pendingRequest.setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // This runs whether or not the request failed. e is not checked, so any outcome
                // goes to the parser below.
                progressBar.setVisibility(View.GONE);
                loading = false;

                try {
                    content = result;
                    // Nulling first means that if parsing throws, the adapter reports zero rows
                    // instead of keeping the previous list.
                    reports = null;
                    reports = new JSONArray(result);

                    Log.i("***REPORTS", "CONTENT:" + result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                adapter.notifyDataSetChanged();
            }
        });
    }


    private void deleteReport(int report_id) {

        // Taps made while a load or another delete is running are dropped, not queued.
        if (loading)
            return;

        Log.i("***DELETE REPORT", "ID:" + report_id);

        loading = true;

        progressBar.setVisibility(View.VISIBLE);

        String path = AppHelper.baseUrl + "/del_report.php";

        Builders.Any.B request = Ion.with(context).load(path);

        // Posts a fixed code, type 2 and the row's report_id as form fields.
        Builders.Any.U builder = request.setBodyParameter("code", "REPORT_DELETE_CODE");
        builder = builder.setBodyParameter("type", "2");
        builder = builder.setBodyParameter("report_id", "" + report_id);

        builder.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception error, String result) {

                Log.i("***DELETE RESUL", "RES: " + result);

                // The reload runs whatever the outcome, and its callback clears loading and hides
                // the progress bar. The delete response itself is only logged.
                loadReports();
            }
        });
    }


    class ReportContentAdapter extends RecyclerView.Adapter {

        Calendar calendar;
        private LayoutInflater inflater;

        ReportContentAdapter() {

            inflater = LayoutInflater.from(context);
            calendar = Calendar.getInstance();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View row = inflater.inflate(R.layout.item_report_content, parent, false);

            return new ReportContentViewHolder(row);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ReportContentViewHolder vh = (ReportContentViewHolder) holder;

            try {
                JSONObject json = reports.getJSONObject(position);

                // Stays 0 when the row has no ava_tm, and is passed to loadAvatar as is.
                long ava_tm = 0;

                if (json.has("ava_tm"))
                    ava_tm = json.getLong("ava_tm");

                AppHelper.loadAvatar(vh.avatar, json.getInt("author_id"), false, ava_tm);

                // The thumbnail URL is built from post_id; for example, post_id 42 gives baseUrl +
                // "/thumb.php?id=42".
                String img_path = AppHelper.baseUrl + "/thumb.php?id=" + json.getInt("post_id");

                Ion.with(vh.thumbnail).load(img_path);

                vh.titleView.setText(json.getString("author"));
                vh.contentView.setText(json.getString("meta_name"));

                long current_seconds = Calendar.getInstance().getTime().getTime() / 1000;

                // meta_date is compared with the current time in whole seconds. With now at
                // 1000600 and meta_date at 1000000, 600 seconds go to formatTimeAgo.
                long passed_seconds = current_seconds - json.getLong("meta_date");

                vh.dateView.setText(AppHelper.formatTimeAgo(context, passed_seconds));

                // Captured on each bind, so the delete button acts on this row's report and not on
                // a report the recycled holder showed earlier.
                int report_id = json.getInt("report_id");

                vh.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteReport(report_id);
                    }
                });

            } catch (Exception ex) {
                // A missing or mistyped field stops the bind at that point. The views not yet
                // reached keep what the holder showed on its previous bind.
                ex.printStackTrace();
            }


            // Set outside the try, so the thumbnail opens the viewer even when the row's fields
            // failed to bind. It passes the whole reports array and this row's position.
            vh.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(context, ImagesActivity.class);
                    intent.putExtra("TITLE", context.getString(R.string.str_toady_title));
                    intent.putExtra("JSON", reports.toString());
                    intent.putExtra("POS", position);
                    context.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {

            // reports is null after a failed parse, and that shows as an empty list.
            if (reports == null)
                return 0;

            return reports.length();
        }

        class ReportContentViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail;
            CircularImageView avatar;
            TextView titleView;
            TextView dateView;
            TextView contentView;
            ImageView deleteButton;

            View rootView;
            View commentContainer;

            ReportContentViewHolder(View row) {
                super(row);

                rootView = row;

                commentContainer = row.findViewById(R.id.dataComment);

                thumbnail = row.findViewById(R.id.itemIMG);
                avatar = row.findViewById(R.id.img_avatar);
                titleView = row.findViewById(R.id.txt_today_tittle);
                dateView = row.findViewById(R.id.txt_today_date);
                contentView = row.findViewById(R.id.txt_today_content);
                deleteButton = row.findViewById(R.id.itemDel);
            }
        }
    }
}
