/*
 * Shows a full-screen list of reported users fetched from the server. Each row shows the
 * reporter's avatar, an image for the reported user and a delete button. The constructor builds
 * the list and dialog, shows the dialog, then calls loadReportedUsers, whose callback replaces
 * reports and refreshes ReportUserAdapter. deleteReport posts one removal with type 3 and reloads
 * the list; the shared loading flag blocks a delete while a request is in flight. Tapping the
 * avatar opens the reporter's profile, and tapping the rest of the row opens the reported user's
 * profile.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.content.DialogInterface;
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

public class ReportUserDialog {

    Context context;

    /**
     * Set to null when the dialog is dismissed, by the close button or otherwise.
     */
    AppCompatDialog dialog = null;

    ProgressBar progressBar;

    /**
     * Holds the parsed rows the adapter reads by position. It starts empty, so the list has no
     * rows until the first response is parsed.
     */
    JSONArray reports = new JSONArray();
    String content;

    /**
     * Raised by a load or a delete and cleared only in the load callback, so a delete and its
     * following reload count as one busy period.
     */
    boolean loading;
    Future<String> pendingRequest = null;

    RecyclerView recyclerView;
    ReportUserAdapter adapter;

    ReportUserDialog(Context context, String title) {

        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dlg_report_list, null, false);

        TextView titleView = view.findViewById(R.id.mTitle);
        titleView.setText(title);

        progressBar = view.findViewById(R.id.pbLoading);
        progressBar.setVisibility(View.GONE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, layoutManager.getOrientation());

        recyclerView = view.findViewById(R.id.mList);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ReportUserAdapter();
        recyclerView.setAdapter(adapter);

        dialog = new AlertDialog.Builder(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ReportUserDialog.this.dialog = null;
                    }
                })
                .create();

        Button btnClose = view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                ReportUserDialog.this.dialog = null;
            }
        });

        dialog.show();

        loadReportedUsers();
    }

    private void loadReportedUsers() {

        // Cancels an unfinished earlier request so that a late older response cannot overwrite a
        // newer list.
        if (pendingRequest != null) {
            if (!pendingRequest.isDone()) {
                pendingRequest.cancel();
                pendingRequest = null;
            }
        }

        progressBar.setVisibility(View.VISIBLE);
        loading = true;

        String path = AppHelper.baseUrl + "/get_report_users.php";

        // noCache makes each reload hit the server, so the list shown after a delete comes from a
        // fresh request.
        pendingRequest = Ion.with(context)
                .load(path)
                .noCache()
                .asString();

        pendingRequest.setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // This runs on failure as well: e is ignored, the progress bar is hidden and
                // whatever result holds goes to the parser.
                progressBar.setVisibility(View.GONE);
                loading = false;

                try {
                    content = result;
                    // Nulling before parsing means a body that fails to parse leaves an empty list
                    // rather than the previous rows.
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

        // Taps made while a load or delete is running are ignored.
        if (loading)
            return;

        Log.i("***DELETE REPORT", "ID:" + report_id);

        loading = true;

        progressBar.setVisibility(View.VISIBLE);

        String path = AppHelper.baseUrl + "/del_report.php";

        Builders.Any.B request = Ion.with(context).load(path);

        Builders.Any.U builder = request.setBodyParameter("code", "REPORT_DELETE_CODE");
        // Type 3 is the only body field that differs from the delete in ReportContentDialog; the
        // same fixed code and the row's report_id are posted.
        builder = builder.setBodyParameter("type", "3");
        builder = builder.setBodyParameter("report_id", "" + report_id);

        builder.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception error, String result) {

                Log.i("***DELETE RESUL", "RES: " + result);

                // Reloading on every outcome is what clears loading again. The delete response is
                // only logged.
                loadReportedUsers();
            }
        });
    }


    class ReportUserAdapter extends RecyclerView.Adapter {

        Calendar calendar;
        private LayoutInflater inflater;

        ReportUserAdapter() {

            inflater = LayoutInflater.from(context);
            calendar = Calendar.getInstance();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View row = inflater.inflate(R.layout.item_report_user, parent, false);

            return new ReportUserViewHolder(row);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ReportUserViewHolder vh = (ReportUserViewHolder) holder;

            try {
                JSONObject json = reports.getJSONObject(position);

                long ava_tm = 0;

                // Stays 0 when the row has no ava_tm, and is then passed to loadAvatar as is.
                if (json.has("ava_tm"))
                    ava_tm = json.getLong("ava_tm");

                // The ids are kept in locals so the click listeners below open the profiles of
                // this row's users after the holder is reused.
                int author_id = json.getInt("author_id");
                AppHelper.loadAvatar(vh.avatar, author_id, false, ava_tm);

                int reported_id = json.getInt("reported_id");
                AppHelper.loadAvatar(vh.reportedImage, reported_id, false, ava_tm);


                vh.titleView.setText(json.getString("author"));
                vh.contentView.setText(json.getString("type"));

                long current_seconds = Calendar.getInstance().getTime().getTime() / 1000;
                // date is read as whole seconds; with now at 5000 and date at 1400, formatTimeAgo
                // receives 3600.
                long passed_seconds = current_seconds - json.getLong("date");

                vh.dateView.setText(AppHelper.formatTimeAgo(context, passed_seconds));

                // Captured per bind so the delete button removes this row's report.
                int report_id = json.getInt("report_id");

                vh.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteReport(report_id);
                    }
                });

                // The avatar consumes its own taps, so it opens the reporter's profile instead of
                // the row's target.
                vh.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppHelper.openProfile(context, author_id);
                    }
                });

                // A tap on the row outside the avatar and delete button opens the reported user's
                // profile.
                vh.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppHelper.openProfile(context, reported_id);
                    }
                });

            } catch (Exception ex) {
                // A missing or mistyped field stops the bind there. The views and listeners not
                // yet reached keep what they held from the holder's previous bind.
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {

            // reports is null after a failed parse, and the list then shows no rows.
            if (reports == null)
                return 0;

            return reports.length();
        }

        class ReportUserViewHolder extends RecyclerView.ViewHolder {

            ImageView reportedImage;
            CircularImageView avatar;
            TextView titleView;
            TextView dateView;
            TextView contentView;
            ImageView deleteButton;

            View rootView;
            View commentContainer;

            ReportUserViewHolder(View row) {
                super(row);

                rootView = row;

                commentContainer = row.findViewById(R.id.dataComment);

                reportedImage = row.findViewById(R.id.img_reported);
                avatar = row.findViewById(R.id.img_avatar);
                titleView = row.findViewById(R.id.txt_today_tittle);
                dateView = row.findViewById(R.id.txt_today_date);
                contentView = row.findViewById(R.id.txt_today_content);
                deleteButton = row.findViewById(R.id.itemDel);
            }
        }
    }
}
