/*
 * Shows a vertical list of settings entries and sends each tap to the screen, dialog or helper
 * call that matches the entry's numeric action code. onCreate reads an optional STATE extra and
 * builds the SettingsItem list, leaving out the account, logout and delete rows unless STATE is 0
 * or absent. It then hands the list to the inner SettingsAdapter. The adapter inflates one
 * item_settings row per entry through SettingsViewHolder, and bindItem attaches a click listener
 * that passes the entry's action to handleClick, which chooses what to open by that value.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BaseLocalizedActivity
{
    SettingsAdapter adapter;
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    /**
     * Taken from the STATE intent extra; 0, which is also the value when the extra or the whole
     * extras bundle is missing, adds the account, logout and delete rows.
     */
    int state = 0;

    /**
     * Opens the server's delete page in a browser; any exception from building or launching it is
     * printed and swallowed, so the settings screen stays open.
     */
    void deleteAccount()
    {
        try {
            AppHelper.openBrowser(this, AppHelper.baseUrl+"/admin/delete.php");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.str_title_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                // Bundle.getInt returns 0 when the key is absent, so extras without STATE behave
                // like STATE 0.
                state = b.getInt("STATE");
            }
        }

        recyclerView = findViewById(R.id.mList);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The third constructor argument is the action code that handleClick matches on, not the
        // row position; e.g. the chats row sits second but carries 8. With STATE 0 the list has
        // nine rows, otherwise six.
        ArrayList<SettingsItem> items = new ArrayList<>();

        items.add(new SettingsItem(R.string.str_settings_content, R.drawable.icon_content, 0));
        items.add(new SettingsItem(R.string.str_settings_chats, R.drawable.icon_chat, 8));
        items.add(new SettingsItem(R.string.str_settings_notification, R.drawable.icon_notification, 1));
        if (state == 0) {
            items.add(new SettingsItem(R.string.str_settings_account, R.drawable.icon_account, 2));
        }
        items.add(new SettingsItem(R.string.str_settings_rules, R.drawable.icon_rules, 3));
        items.add(new SettingsItem(R.string.str_settings_privacy, R.drawable.icon_privacy, 4));
        if (state == 0) {
            items.add(new SettingsItem(R.string.str_settings_logout, R.drawable.icon_logout, 10));
        }
        if (state == 0) {
            items.add(new SettingsItem(R.string.str_settings_delete, R.drawable.btn_del, 11));
        }
        items.add(new SettingsItem(R.string.str_settings_about, R.drawable.icon_about, 6));

        adapter = new SettingsAdapter(this, items);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow enabled in onCreate arrives as android.R.id.home and is handled as a back
        // press.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Row model holding a string resource id for the title, a drawable resource id for the icon,
     * and the action code handed to handleClick.
     */
    class SettingsItem
    {
        int title;
        int icon;
        int action;

        SettingsItem(int title, int icon, int action)
        {
            this.title = title;
            this.icon = icon;
            this.action = action;
        }
    }

    /**
     * Raw RecyclerView.Adapter, so onBindViewHolder receives the base ViewHolder type and casts
     * it; the cast holds because onCreateViewHolder only returns SettingsViewHolder.
     */
    public class SettingsAdapter extends RecyclerView.Adapter
    {
        private Context context;
        private LayoutInflater inflater;
        private List<SettingsItem> items;

        SettingsAdapter(Context context, List<SettingsItem> items)
        {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Compares the action code with fixed values; a code with no branch, such as 9, only
         * produces the log line. Codes 0 and 7 both open SettingsLanguageActivity.
         */
        void handleClick(int action)
        {
            Log.i("***CLICK", "POS:"+action);
            if (action == 0) {
                Intent i = new Intent(SettingsActivity.this, SettingsLanguageActivity.class);
                startActivity(i);
            } else if (action == 1) {
                NotifySettingsDialog.create(context);
            } else if (action == 2) {
                AccountSettingsDialog.create(context);
            } else if (action == 3) {
                AppHelper.showInfoPage(context, "");
            } else if (action == 4) {
                AppHelper.showInfoPage(context, "\u0423\u0441\u043b\u043e\u0432\u0438\u044f\u043c\u0438");
            } else if (action == 5) {
                AppHelper.showHelp(context);
            } else if (action == 6) {
                AppHelper.showAbout(SettingsActivity.this);
            } else if (action == 7) {
                Intent i = new Intent(SettingsActivity.this, SettingsLanguageActivity.class);
                startActivity(i);
            } else if (action == 8) {
                ChatSettingsDialog.create(SettingsActivity.this);
            } else if (action == 10) {
                AppHelper.showLogoutDialog(SettingsActivity.this);
            } else if (action == 11) {
                deleteAccount();
            }
        }

        /**
         * The listener looks up items.get(position) at click time using the position captured at
         * bind; the list is not changed after onCreate in this code, so it resolves to the row
         * that was bound.
         */
        public void bindItem(SettingsViewHolder holder, final int position) {
            SettingsItem item = items.get(position);
            holder.titleView.setText(item.title);
            holder.iconView.setImageResource(item.icon);
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleClick(items.get(position).action);
                }
            });
        }

        @Override
        public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int view_type)
        {
            // attachToRoot is false because RecyclerView adds the row itself; parent is still
            // passed so the layout's parameters are resolved against it.
            View rootView = inflater.inflate(R.layout.item_settings, parent,false);
            return new SettingsViewHolder(rootView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((SettingsAdapter.SettingsViewHolder)holder, position);
        }

        public class SettingsViewHolder extends RecyclerView.ViewHolder
        {
            TextView titleView;
            ImageView iconView;
            View rootView;

            /**
             * Looks up the title and icon views once per holder, so each bind can set them without
             * repeating findViewById.
             */
            SettingsViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                titleView = itemView.findViewById(R.id.txt);
                iconView = itemView.findViewById(R.id.img);
            }
        }
    }
}
