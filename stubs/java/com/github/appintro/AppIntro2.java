/*
 * Stand-in for AppIntro's AppIntro2 (com.github.AppIntro:AppIntro, served only by JitPack): a small
 * working intro screen with only the members the app calls. It shows the added slides one at a
 * time above a bar with a back or skip button, one dot per slide and a next button that turns into
 * done on the last slide. Moving on (next or done) is refused while the current slide's
 * SlidePolicy is not respected; slides that are SlideSelectionListeners are told when they are
 * shown and left.
 */
package com.github.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro2 extends AppCompatActivity {

    private final List<Fragment> slides = new ArrayList<>();
    private int current = -1;
    private boolean backButtonLocked;
    private boolean skipEnabled = true;
    private boolean wizardMode;
    private int selectedColor = Color.WHITE;
    private int unselectedColor = Color.GRAY;

    // A fixed id, so that slides restored after a re-creation find their container again.
    private static final int CONTAINER_ID = 0x00A1F001;
    private Button leftButton;
    private Button nextButton;
    private LinearLayout indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        leftButton = new Button(this);
        leftButton.setOnClickListener(v -> onLeftClick());
        indicator = new LinearLayout(this);
        indicator.setGravity(Gravity.CENTER);
        nextButton = new Button(this);
        nextButton.setOnClickListener(v -> onNextClick());
        bar.addView(leftButton);
        bar.addView(indicator, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(nextButton);
        root.addView(bar);
        setContentView(root);
    }

    public void addSlide(Fragment fragment) {
        // After a re-creation the fragment manager has already restored the slide under its tag.
        FragmentManager fm = getSupportFragmentManager();
        String tag = "appintro_slide_" + slides.size();
        Fragment restored = fm.findFragmentByTag(tag);
        Fragment slide = restored != null ? restored : fragment;
        slides.add(slide);
        if (restored == null) fm.beginTransaction().add(CONTAINER_ID, slide, tag).hide(slide).commitNow();
        if (current < 0) showSlide(0);
        else updateBar();
    }

    public void setSystemBackButtonLocked(boolean locked) {
        backButtonLocked = locked;
    }

    public void setSkipButtonEnabled(boolean enabled) {
        skipEnabled = enabled;
        updateBar();
    }

    public void setWizardMode(boolean enabled) {
        wizardMode = enabled;
        updateBar();
    }

    public void showStatusBar(boolean show) {
        if (show) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void setIndicatorColor(int selected, int unselected) {
        selectedColor = selected;
        unselectedColor = unselected;
        updateBar();
    }

    protected void onDonePressed(Fragment currentFragment) {
    }

    protected void onSkipPressed(Fragment currentFragment) {
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        if (backButtonLocked) return;
        if (current > 0) showSlide(current - 1);
        else super.onBackPressed();
    }

    private void onLeftClick() {
        if (wizardMode) {
            if (current > 0) showSlide(current - 1);
        } else if (skipEnabled) {
            onSkipPressed(currentSlide());
        }
    }

    private void onNextClick() {
        Fragment slide = currentSlide();
        if (slide instanceof SlidePolicy && !((SlidePolicy) slide).isPolicyRespected()) {
            ((SlidePolicy) slide).onUserIllegallyRequestedNextPage();
            return;
        }
        if (current < slides.size() - 1) showSlide(current + 1);
        else onDonePressed(slide);
    }

    private Fragment currentSlide() {
        return current >= 0 && current < slides.size() ? slides.get(current) : null;
    }

    private void showSlide(int index) {
        Fragment old = currentSlide();
        if (old instanceof SlideSelectionListener && old.isAdded()) ((SlideSelectionListener) old).onSlideDeselected();
        current = index;
        Fragment slide = slides.get(index);
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (old != null && old != slide) ft.hide(old);
        ft.show(slide).commitNow();
        if (slide instanceof SlideSelectionListener) ((SlideSelectionListener) slide).onSlideSelected();
        updateBar();
    }

    private void updateBar() {
        if (nextButton == null) return;
        boolean last = current == slides.size() - 1;
        nextButton.setText(last ? "\u2713" : "\u203A");
        if (wizardMode) {
            leftButton.setText("\u2039");
            leftButton.setVisibility(current > 0 ? View.VISIBLE : View.INVISIBLE);
        } else {
            leftButton.setText("\u00BB");
            leftButton.setVisibility(skipEnabled ? View.VISIBLE : View.INVISIBLE);
        }
        indicator.removeAllViews();
        for (int i = 0; i < slides.size(); i++) {
            TextView dot = new TextView(this);
            dot.setText("\u25CF");
            dot.setPadding(6, 0, 6, 0);
            dot.setTextColor(i == current ? selectedColor : unselectedColor);
            indicator.addView(dot);
        }
    }
}
