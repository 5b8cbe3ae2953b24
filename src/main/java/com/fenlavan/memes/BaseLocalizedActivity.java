/*
 * Applies the locale configuration built by MyApplication.createLocaleConfig as an override on
 * each subclass before its base context is attached, so resources resolve in that locale.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseLocalizedActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(final Context newBase) {
        final Configuration config = MyApplication.createLocaleConfig(newBase);
        applyOverrideConfiguration(config);
        super.attachBaseContext(newBase);
    }
}
