/*
 * Runs a wizard-style first-run intro with a language slide and then a policy slide, with the back
 * button locked and skipping disabled. attachBaseContext builds the context with the app's locale
 * override, and LanguageSlide calls applyLocale to switch resources live as its picker moves.
 * onCreate stores intro flag 2 when the slides start. onDonePressed stores 1 after committing the
 * visible slide's choice.
 */
package com.fenlavan.memes.intro;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fenlavan.memes.MyApplication;
import com.fenlavan.memes.R;
import com.github.appintro.AppIntro2;

import java.util.Locale;

import policy.PolicySlide;

public class AppIntroActivity extends AppIntro2 {
    /**
     * Sets the JVM default locale and this activity's resources to the new locale, so later
     * getString calls return the new language without recreating the activity.
     */
    void applyLocale(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);

        final Resources resources = this.getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The override configuration has to be applied before the base context is attached and
        // before any resources are read, or it cannot take effect.
        applyOverrideConfiguration(MyApplication.createLocaleConfig(base));

        super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSystemBackButtonLocked(true);
        showStatusBar(true);

        setSkipButtonEnabled(false); // skipping is disabled
        setWizardMode(true);

        setIndicatorColor(getResources().getColor(R.color.colorGreenSelected),
                getResources().getColor(R.color.colorCommentText));

        addSlide(new LanguageSlide());
        addSlide(new PolicySlide());

        // mark first app 'slides' run (in progress)
        MyApplication.setIntroFlag(this, 2);
    }

    @Override
    protected void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // lang will be saved in .onSlideDeselected()

        if (currentFragment instanceof LanguageSlide)
            ((LanguageSlide) currentFragment).onSlideDeselected();
        else if (currentFragment instanceof PolicySlide)
            ((PolicySlide) currentFragment).onSlideDeselected();

        // mark 'slides' finished
        MyApplication.setIntroFlag(AppIntroActivity.this, 1);

        finish();
    }

    @Override
    protected void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);

        finish(); // the intro status is left unchanged
    }
}
