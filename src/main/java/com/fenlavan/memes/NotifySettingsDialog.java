/*
 * Shows a dialog listing four notification channels, each with a switch backed by an int in the
 * default shared preferences: 1 means on, 0 means off, and a missing key reads as on. The
 * constructor builds the channel list, binds it to a RecyclerView through ChannelAdapter, then
 * creates and shows the dialog at once; create is only a static wrapper around it. Flipping a
 * switch saves through saveSetting, and for the update and count channels it also calls
 * AppHelper.subscribeTopic with the stored content language.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class NotifySettingsDialog{
    /**
     * Set in the constructor before the adapter exists, then read by both row binding and
     * saveSetting.
     */
    SharedPreferences prefs;
    Context context;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    ChannelAdapter adapter;

    /**
     * One row: the preference key it toggles, plus the title and description shown for it.
     */
    class ChannelItem{
        String key, title, description;

        ChannelItem(String key, String title, String description){
            this.key=key;
            this.title=title;
            this.description=description;
        }
    }


    public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>{
        private Context context;
        private LayoutInflater inflater;
        /**
         * Raw list holding ChannelItem entries, which onBindViewHolder casts back.
         */
        private List items;

        ChannelAdapter(Context context, List items){
            this.context=context;
            this.inflater=LayoutInflater.from(context);
            this.items=items;
        }

        @Override
        public void onBindViewHolder(ChannelViewHolder holder, final int position) {
            final NotifySettingsDialog.ChannelItem item=(ChannelItem)items.get(position);
            holder.nameView.setText(item.title);
            holder.descView.setText(item.description);

            // A key that was never saved defaults to 1, so the row shows on; only a stored 1
            // checks the switch, and any other int shows it off.
            int value=prefs.getInt(item.key, 1);
            // A recycled row still holds the listener of the channel it showed before.
            holder.toggle.setOnCheckedChangeListener(null);
            holder.toggle.setChecked(value==1);
            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.i("***SET NOTIFY", item.key+" => "+isChecked);
                    NotifySettingsDialog.this.saveSetting(item.key, isChecked?1:0);
                    // The update and count channels also change a topic subscription, passing 1 or
                    // 0 and the saved content language, or AppHelper.defaultLanguageContent if
                    // none is stored.
                    if(item.key==AppHelper.notifyUpdateKey){
                        AppHelper.subscribeTopic("update", isChecked?1:0, prefs.getString(AppHelper.languageContentKey, AppHelper.defaultLanguageContent));
                    }
                    if(item.key==AppHelper.notifyCountKey){
                        AppHelper.subscribeTopic("cnt", isChecked?1:0, prefs.getString(AppHelper.languageContentKey, AppHelper.defaultLanguageContent));
                    }
                }
            });
        }

        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the parent with false gives the row RecyclerView layout params, while
            // RecyclerView does the attaching itself.
            View view=inflater.inflate(R.layout.item_notify_settings, parent, false);
            return new ChannelViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ChannelViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            TextView nameView, descView;
            Switch toggle;
            ChannelViewHolder(View v) {
                super(v);
                this.rootView = v;
                nameView=v.findViewById(R.id.txtName);
                descView=v.findViewById(R.id.txtDesc);
                toggle=v.findViewById(R.id.switchV);
            }
        }
    }

    /**
     * All the work happens here and the dialog is visible on return, so the caller needs no
     * further calls.
     */
    NotifySettingsDialog(Context context){
        this.context=context;
        prefs=PreferenceManager.getDefaultSharedPreferences(context);


        LayoutInflater inflater=LayoutInflater.from(context);
        // A null root is used because the dialog builder attaches this view itself.
        View dialogView=inflater.inflate(R.layout.settings_notify_dialog, null);

        View iconView=dialogView.findViewById(R.id.icon);
        if(AppHelper.isSmallScreen(context))
            iconView.setVisibility(View.GONE);

        recyclerView=dialogView.findViewById(R.id.mList);
        layoutManager=new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // The order of insertion is the order of the rows on screen.
        ArrayList<NotifySettingsDialog.ChannelItem> items = new ArrayList<>();
        items.add(new NotifySettingsDialog.ChannelItem(AppHelper.notifyUpdateKey, context.getString(R.string.channel_new), context.getString(R.string.channel_new_description)));
        items.add(new NotifySettingsDialog.ChannelItem(AppHelper.notifyPostCommentsKey, context.getString(R.string.channel_comments), context.getString(R.string.channel_comments_description)));
        items.add(new NotifySettingsDialog.ChannelItem(AppHelper.notifyAnswerCommentsKey, context.getString(R.string.channel_answer), context.getString(R.string.channel_answer_description)));
        items.add(new NotifySettingsDialog.ChannelItem(AppHelper.notifyCountKey, context.getString(R.string.channel_cnt), context.getString(R.string.channel_cnt_description)));
        adapter = new ChannelAdapter(context, items);
        recyclerView.setAdapter(adapter);


        MaterialAlertDialogBuilder builder=new MaterialAlertDialogBuilder(context);
        builder.setView(dialogView);

        // The dialog is built before the button listener so the listener can capture it as a final
        // local.
        final AlertDialog dialog=builder.create();


        // It only dismisses, because each toggle is already saved.
        AppCompatButton btnCancel=dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dialog.dismiss();
            }
        });

        // The dialog is shown as the last step of construction, after the list and the button are
        // wired.
        dialog.show();
    }

    public static NotifySettingsDialog create(Context context){
        return new NotifySettingsDialog(context);
    }

    /**
     * Example: switching the count channel off writes only its key as 0, while switching it on
     * writes 1 and also sets AppHelper.notifyKey to 1; turning a channel off never clears
     * notifyKey.
     */
    void saveSetting(String key, int value){
        SharedPreferences.Editor editor= prefs.edit();
        editor.putInt(key, value);
        // enabling any channel also turns notifications on in general
        if(value==1)
            editor.putInt(AppHelper.notifyKey, 1);
        // commit writes synchronously, so a row rebound later reads the new value; its boolean
        // result is ignored.
        editor.commit();
    }
}
