/*
 * Shows a dialog with one on/off switch per chat setting, each stored as an int 1 or 0 in the
 * default shared preferences under its own key. The constructor builds a fixed list of four
 * NotifyItem rows and hands it to NotifyAdapter, an inner class that reads the outer preferences
 * and writes them through saveNotifySetting. Turning a switch stores the value at once, and for
 * two of the keys also forwards it to AppHelper. There is no save step: Cancel only closes the
 * dialog.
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

public class ChatSettingsDialog {

    Context context;
    RecyclerView list;
    LinearLayoutManager layoutManager;
    NotifyAdapter adapter;
    SharedPreferences preferences;

    ChatSettingsDialog(Context context) {

        this.context = context;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.settings_messages_dialog, null);

        View icon = view.findViewById(R.id.icon);

        // On screens AppHelper counts as small, the icon is removed from the layout entirely
        // (GONE, not just invisible).
        if (AppHelper.isSmallScreen(context))
            icon.setVisibility(View.GONE);

        list = view.findViewById(R.id.mList);

        layoutManager = new LinearLayoutManager(context);
        list.setLayoutManager(layoutManager);

        // Row order here is the display order. Each key must match the one bindItem compares
        // against for its default and side effects.
        ArrayList<NotifyItem> items = new ArrayList<>();

        items.add(new NotifyItem(AppHelper.allowMessagesKey, context.getString(R.string.chat_settings_allow), context.getString(R.string.chat_settings_allow_description)));
        items.add(new NotifyItem(AppHelper.messagesOnlyFollowingKey, context.getString(R.string.chat_settings_only_following), context.getString(R.string.chat_settings_only_following_description)));
        items.add(new NotifyItem(AppHelper.showMessagesNotificationKey, context.getString(R.string.chat_settings_show_notification), context.getString(R.string.chat_settings_show_notification_description)));
        items.add(new NotifyItem(AppHelper.showUnreadKey, context.getString(R.string.chat_settings_show_unread), context.getString(R.string.chat_settings_show_unread_description)));

        adapter = new NotifyAdapter(context, items);
        list.setAdapter(adapter);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

        builder.setView(view);

        AlertDialog dialog = builder.create();

        AppCompatButton btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static ChatSettingsDialog create(Context context) {

        return new ChatSettingsDialog(context);
    }

    /**
     * Stores one setting as 1 for on or 0 for off. commit writes before returning, so a later
     * getInt in bindItem sees the new value.
     */
    void saveNotifySetting(String key, int value) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Holds one row's data: the preference key it controls, plus the title and description shown
     * for it.
     */
    class NotifyItem {

        String key;
        String title;
        String description;

        NotifyItem(String key, String title, String description) {
            this.key = key;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Rows are bound against the outer preferences field, so the adapter must be created after the
     * constructor has set preferences.
     */
    public class NotifyAdapter extends RecyclerView.Adapter {

        private LayoutInflater inflater;
        private Context context;
        private List<NotifyItem> items;

        NotifyAdapter(Context context, List<NotifyItem> items) {

            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public NotifyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View row = inflater.inflate(R.layout.item_notify_settings, parent, false);

            return new NotifyViewHolder(row);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            bindItem((NotifyViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {

            return items.size();
        }

        /**
         * Reads the current state from preferences on every bind rather than caching it, so a
         * recycled row shows the latest stored value.
         */
        public void bindItem(NotifyViewHolder vh, int position) {

            NotifyItem item = items.get(position);

            vh.titleView.setText(item.title);
            vh.descriptionView.setText(item.description);

            // A setting that was never stored reads as on. Only-following defaults to off, so on a
            // fresh install every switch but that one shows on.
            int def_value = 1; //default

            if (item.key.equals(AppHelper.messagesOnlyFollowingKey))
                def_value = 0; //default

            int on_state = preferences.getInt(item.key, def_value);
            // The listener of the row's previous item is dropped first, so restoring the stored
            // state writes nothing back, under this key or the previous one.
            vh.toggle.setOnCheckedChangeListener(null);
            vh.toggle.setChecked(on_state == 1);

            // A fresh listener captures this row's item, so a change is saved under the key of the
            // item bound now, not one bound earlier to the same holder.
            vh.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton b, boolean onOff) {

                    if (AppHelper.debug)
                        Log.i("***SET NOTIFY", item.key + " => " + onOff);

                    saveNotifySetting(item.key, onOff ? 1 : 0);

                    // Allowing messages is stored as 1 but passed inverted to setMessagesBlocked:
                    // switching on sends 0 and switching off sends 1.
                    if (item.key.equals(AppHelper.allowMessagesKey))
                        AppHelper.setMessagesBlocked(context, onOff ? 0 : 1);

                    // Only-following is forwarded with the same polarity it is stored with: on
                    // sends 1 and off sends 0.
                    if (item.key.equals(AppHelper.messagesOnlyFollowingKey))
                        AppHelper.setMessagesOnlyFollowing(context, onOff ? 1 : 0);
                }
            });
        }

        public class NotifyViewHolder extends RecyclerView.ViewHolder {

            View rootView;
            TextView titleView;
            TextView descriptionView;
            Switch toggle;

            NotifyViewHolder(View view) {
                super(view);

                rootView = view;
                titleView = view.findViewById(R.id.txtName);
                descriptionView = view.findViewById(R.id.txtDesc);
                toggle = view.findViewById(R.id.switchV);
            }
        }
    }
}
