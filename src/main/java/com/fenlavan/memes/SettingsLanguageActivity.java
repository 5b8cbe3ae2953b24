/*
 * Lets the user pick the app language and the content language and switch several on/off
 * preferences, all within one list. onCreate builds a flat list of LanguageItem rows, where header
 * rows have a null code, then reads the current app and content languages from MyApplication.
 * LanguageAdapter derives each row's view type from its type and code, and creates a text,
 * checkbox or divider holder whose bind fills the row. Text rows highlight the language equal to
 * the current value and pass taps to MyApplication; checkbox rows read and write integer flags in
 * app.prefs under the row's code.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SettingsLanguageActivity extends BaseLocalizedActivity
{
    MyApplication app;
    LanguageAdapter adapter;
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    int state = 0;
    /**
     * These defaults are replaced in onCreate by the values MyApplication reports; text holders
     * compare row codes against them to pick the highlight color.
     */
    String contentLanguage = AppHelper.defaultLanguageContent;
    String appLanguage = AppHelper.defaultLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_language_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.str_settings_lang);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                state = b.getInt("STATE");
            }
        }

        recyclerView = findViewById(R.id.mList);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Header rows have a null code and type 0, so getItemViewType makes them HEADER rows.
        // Language rows repeat codes across sections, and only type tells them apart: the "en" row
        // under the content header has type 1, so tapping it changes the content language, not the
        // app locale.
        ArrayList<LanguageItem> items = new ArrayList<>();

        items.add(new LanguageItem(R.string.str_settings_lang_app, null, 0));
        items.add(new LanguageItem(R.string.str_lang_en, "en", 0));
        items.add(new LanguageItem(R.string.str_lang_ru, "ru", 0));
        items.add(new LanguageItem(R.string.str_settings_lang_content, null, 0));
        items.add(new LanguageItem(R.string.str_lang_en, "en", 1));
        items.add(new LanguageItem(R.string.str_lang_ru, "ru", 1));
        items.add(new LanguageItem(R.string.str_lang_ur, "ur", 1));

        // Type 2 rows carry a preference key in place of a language code and become checkbox rows.
        items.add(new LanguageItem(R.string.str_settings_type_content, null, 0));
        items.add(new LanguageItem(R.string.str_dlg_hint_content_gif, AppHelper.contentGifKey, 2));
        items.add(new LanguageItem(R.string.str_dlg_hint_content_video, AppHelper.contentVideoKey, 2));
        items.add(new LanguageItem(R.string.str_dlg_hint_cache, AppHelper.cacheKey, 2));

        adapter = new LanguageAdapter(this, items);
        recyclerView.setAdapter(adapter);

        // Throws ClassCastException if the application object is not a MyApplication. setAdapter
        // only requests a layout, so rows are bound later and pick up the two values read below
        // rather than the field defaults.
        app = (MyApplication) getApplicationContext();

        appLanguage = app.getLocale();
        contentLanguage = app.getContentLanguage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // type: 0 = app language, 1 = content language, 2 = boolean preference keyed by code
    class LanguageItem
    {
        /**
         * String resource id; a value of 0 makes the row a DIVIDER unless its type is 2.
         */
        int title;
        String code;
        int type;

        LanguageItem(int title, String code, int type)
        {
            this.title = title;
            this.code = code;
            this.type = type;
        }
    }

    /**
     * View type constants returned by getItemViewType and tested in onCreateViewHolder; any other
     * value falls through to the divider layout.
     */
    class LanguageViewType
    {
        static final int DIVIDER = 0;
        static final int HEADER = 1;
        static final int ITEM_TEXT = 2;
        static final int ITEM_BOOL = 3;
    }

    /**
     * Raw adapter, so onBindViewHolder casts to LanguageBaseHolder; this holds because every
     * holder created below extends it.
     */
    public class LanguageAdapter extends RecyclerView.Adapter
    {
        private Context context;
        private LayoutInflater inflater;
        private List<LanguageItem> items;

        LanguageAdapter(Context context, List<LanguageItem> items)
        {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public void bindItem(LanguageBaseHolder holder, final int position) {
            holder.bind(items.get(position));
        }

        @Override
        public LanguageBaseHolder onCreateViewHolder(ViewGroup parent, int view_type)
        {
            View rootView;
            // Headers reuse LanguageTextHolder with a header layout, so they also get a label and
            // a click listener; the listener does nothing for them because their code is null.
            if (view_type == LanguageViewType.HEADER) {
                rootView = inflater.inflate(R.layout.item_lang_header, parent, false);
                return new LanguageTextHolder(rootView);
            } else if (view_type == LanguageViewType.ITEM_TEXT) {
                rootView = inflater.inflate(R.layout.item_lang, parent, false);
                return new LanguageTextHolder(rootView);
            } else if (view_type == LanguageViewType.ITEM_BOOL) {
                rootView = inflater.inflate(R.layout.item_bool, parent, false);
                return new LanguageCheckBoxHolder(rootView);
            } else {
                rootView = inflater.inflate(R.layout.item_lang_divider, parent, false);
                return new LanguageBaseHolder(rootView);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Type 2 is tested first, so a boolean row with a non-null key is never classed as
         * ITEM_TEXT. For other rows, a title with a null code gives HEADER, a title with a code
         * gives ITEM_TEXT, and a zero title gives DIVIDER.
         */
        @Override
        public int getItemViewType(int position) {
            LanguageItem item = items.get(position);
            if (item.type == 2) {
                return LanguageViewType.ITEM_BOOL;
            }

            if (item.title != 0 && item.code == null) {
                return LanguageViewType.HEADER;
            } else if (item.title != 0 && item.code != null) {
                return LanguageViewType.ITEM_TEXT;
            } else {
                return LanguageViewType.DIVIDER;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((LanguageAdapter.LanguageBaseHolder)holder, position);
        }

        /**
         * Base holder that only remembers the bound item; dividers use it as is, and subclasses
         * call super.bind so item is set before readSetting or saveSetting read it.
         */
        public class LanguageBaseHolder extends RecyclerView.ViewHolder
        {
            LanguageItem item;

            public LanguageBaseHolder(View itemView)
            {
                super(itemView);
            }

            void bind(LanguageItem item)
            {
                this.item = item;
            }
        }

        public class LanguageCheckBoxHolder extends LanguageBaseHolder
        {
            CheckBox checkBox;
            View rootView;

            LanguageCheckBoxHolder(View itemView)
            {
                super(itemView);
                rootView = itemView;
                checkBox = itemView.findViewById(R.id.cbBool);
            }

            @Override
            void bind(LanguageItem item)
            {
                super.bind(item);
                checkBox.setText(item.title);
                // On a recycled holder the previous listener is still attached here and fires
                // saveSetting, but super.bind has already replaced item, so it writes back the
                // value just read under the new key.
                checkBox.setChecked(readSetting());
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        saveSetting(b);
                    }
                });
            }

            boolean readSetting()
            {
                // A missing key defaults to 1, so each toggle shows as checked until it is first
                // switched off.
                return app.prefs.getInt(item.code, 1) == 1;
            }

            void saveSetting(boolean on)
            {
                SharedPreferences.Editor editor = app.prefs.edit();
                editor.putInt(item.code, on ? 1 : 0);
                // commit writes synchronously before returning, so the value is stored by the time
                // the listener finishes.
                editor.commit();
            }
        }

        public class LanguageTextHolder extends LanguageBaseHolder
        {
            TextView label;
            View rootView;

            LanguageTextHolder(View itemView)
            {
                super(itemView);
                rootView = itemView;
                label = itemView.findViewById(R.id.txt);
            }

            @Override
            void bind(final LanguageItem item)
            {
                super.bind(item);
                label.setText(item.title);
                // Type 1 rows compare against the content language, all other text rows against
                // the app language. Objects.equals lets a header's null code be compared without a
                // NullPointerException.
                String language = item.type == 1 ? contentLanguage : appLanguage;
                int color = Objects.equals(item.code, language) ? getResources().getColor(R.color.colorGreenSelected) : getResources().getColor(R.color.colorCommentText);
                label.setTextColor(color);
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (item.type == 2)
                            return;
                        // Header rows have a null code, so tapping one changes nothing.
                        if (item.code != null) {
                            if (item.type == 1) {
                                MyApplication.setContentLanguage(SettingsLanguageActivity.this, item.code, true);
                            } else {
                                MyApplication.setLocale(SettingsLanguageActivity.this, item.code, true);
                            }
                        }
                    }
                });
            }
        }
    }
}
