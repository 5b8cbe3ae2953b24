/*
 * Lets the user pick one of three languages on a NumberPicker and saves the choice to the app
 * settings. Three parallel arrays, indexed by picker position, give the label, the UI locale and
 * the content language. Urdu pairs content "ur" with the English UI. Each picker change saves both
 * codes, switches the host activity's resources at once and reloads the slide texts.
 * onSlideDeselected saves the final position again. The starting position is found by matching the
 * stored language against the content codes.
 */
package com.fenlavan.memes.intro;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlavan.memes.AppHelper;
import com.fenlavan.memes.MyApplication;
import com.fenlavan.memes.R;
import com.github.appintro.SlidePolicy;
import com.github.appintro.SlideSelectionListener;

import java.util.Objects;

public class LanguageSlide extends Fragment implements SlidePolicy, SlideSelectionListener {

    View rootView;
    NumberPicker picker;
    // careful keeping everything in sync!
    String[] displayNames = new String[3]; // display names
    String[] localeCodes = new String[3]; // ui language
    String[] languageCodes = new String[3]; // comment language


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.intro_picker, container, false);

        picker = rootView.findViewById(R.id.picker);

        displayNames[0] = getString(R.string.str_lang_en);
        localeCodes[0] = "en";
        languageCodes[0] = "en";

        displayNames[1] = getString(R.string.str_lang_ru);
        localeCodes[1] = "ru";
        languageCodes[1] = "ru";

        displayNames[2] = getString(R.string.str_lang_ur);
        localeCodes[2] = "en"; // Urdu uses the English UI
        languageCodes[2] = "ur";

        picker.setMinValue(0);
        // The picker range 0..2 maps one-to-one onto the array indices, so it follows
        // displayNames.length.
        picker.setMaxValue(displayNames.length - 1);
        picker.setDisplayedValues(displayNames);
        picker.setWrapSelectorWheel(false);

        // select ACTUAL language
        selectCurrentLanguage();

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The cast requires this slide to be hosted by AppIntroActivity, whose applyLocale
                // is used below. requireActivity throws if the fragment is detached.
                AppIntroActivity activity = (AppIntroActivity) requireActivity();
                String displayName = displayNames[newVal];
                String language = languageCodes[newVal];
                String locale = localeCodes[newVal];
                if (AppHelper.debug)
                    Log.i("***POLICY", "LANG:" + displayName + " CODE:" + language);

                // save (actual selection is committed in onSlideDeselected)
                MyApplication.setLocale(activity, locale, false); // UI lang
                MyApplication.setContentLanguage(activity, language, false); // selected lang (used in comments)
                // Because the activity's resources now carry the new locale, updateTexts re-reads
                // the strings in that language. For example, index 2 sets the UI to "en" but
                // content to "ur".
                activity.applyLocale(locale);

                // update text
                updateTexts();
            }
        });

        // Fills the title and description for the first time, in whatever locale is current.
        updateTexts();

        return rootView;
    }

    @Override
    public void onSlideDeselected() {
        // commit current slide to the app settings
        int selectedPos = picker.getValue();
        // Both codes are read from the same picker index, so the UI locale and the content
        // language always come from one row.
        String displayName = displayNames[selectedPos];
        String language = languageCodes[selectedPos];
        String locale = localeCodes[selectedPos];
        if (AppHelper.debug)
            Log.i("***POLICY", "LANG:" + displayName + " CODE:" + language);

        // save
        MyApplication.setContentLanguage(requireActivity(), language, false); // selected lang (used in comments)
        MyApplication.setLocale(requireActivity(), locale, false); // UI lang
    }

    //----------------------------------- handy stuff

    void selectCurrentLanguage() {
        // If the stored language matches no content code, the picker keeps its current position.
        String lang = MyApplication.getLanguage(requireActivity());

        // The scan runs from the end, so a duplicated code would select its later row. With
        // today's distinct codes the order has no effect.
        for (int i = languageCodes.length - 1; i >= 0; --i)
            if (Objects.equals(languageCodes[i], lang)) {
                picker.setValue(i);
                break;
            }
    }

    void updateTexts() {
        TextView title = rootView.findViewById(R.id.picker_title);
        TextView desc = rootView.findViewById(R.id.picker_desc);

        title.setText(R.string.intro_lang_title);
        desc.setText(R.string.intro_lang_desc);
    }

    // ---------------- SlidePolicy

    @Override
    public boolean isPolicyRespected() {
        // Always true, so this slide never blocks Next or Done, and
        // onUserIllegallyRequestedNextPage below is never needed.
        return true; // who will stop user to choose the language?
    }

    @Override
    public void onSlideSelected() {

    }

    @Override
    public void onUserIllegallyRequestedNextPage() {

    }

}
