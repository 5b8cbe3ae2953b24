/*
 * Lays out numStars RatingStar views in a LinearLayout and keeps one rating shown on them. The
 * constructor reads the attributes, makes each star with the same filled and empty drawables, and
 * applies the start rating; every change of rating goes through setRating, which clamps it and
 * redraws only when it differs. Touch picks the rating from the star under the finger: a drag sets
 * it while moving, a tap on release sets or clears it, with the rating at the press kept to decide
 * a clear. The rating is saved and restored with the view's state.
 */
package com.fenlavan.memes.ratingbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.fenlavan.memes.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A row of RatingStar views set from the BaseRatingBar attributes. Taps and drags pick a rating in
 * steps of stepSize; subclasses decide how the stars are filled (fillRatingBar).
 */
public class BaseRatingBar extends LinearLayout {

    private int numStars;
    private float minimumStars;
    /**
     * Starts at -1 rather than 0, so a start rating of 0 still passes the equality check in
     * setRating and the stars are filled.
     */
    private float rating = -1;
    private float stepSize;
    private boolean isIndicator, scrollable, clickable, clearRatingEnabled;
    /**
     * Set on ACTION_DOWN and read on ACTION_UP to tell a tap and compare the tapped rating with
     * the one before the gesture.
     */
    private float downX, downY, previousRating;

    protected Handler handler = new Handler(Looper.getMainLooper());
    protected Runnable runnable;
    /**
     * postRunnable tags everything it posts with this token, so those posts can be removed from
     * the handler together.
     */
    protected String runnableToken = UUID.randomUUID().toString();
    protected List<RatingStar> ratingStars = new ArrayList<>();

    public BaseRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BaseRatingBar);
        numStars = a.getInt(R.styleable.BaseRatingBar_srb_numStars, 5);
        stepSize = a.getFloat(R.styleable.BaseRatingBar_srb_stepSize, 0.1f);
        // The minimum is clamped by RatingUtils against the star count and step size before any
        // rating is set.
        minimumStars = RatingUtils.clampRating(a.getFloat(R.styleable.BaseRatingBar_srb_minimumStars, 0), numStars, stepSize);
        float startRating = a.getFloat(R.styleable.BaseRatingBar_srb_rating, 0);
        int padding = a.getDimensionPixelSize(R.styleable.BaseRatingBar_srb_starPadding, 0);
        int width = a.getDimensionPixelSize(R.styleable.BaseRatingBar_srb_starWidth, 0);
        int height = a.getDimensionPixelSize(R.styleable.BaseRatingBar_srb_starHeight, 0);
        Drawable empty = a.getDrawable(R.styleable.BaseRatingBar_srb_drawableEmpty);
        Drawable filled = a.getDrawable(R.styleable.BaseRatingBar_srb_drawableFilled);
        isIndicator = a.getBoolean(R.styleable.BaseRatingBar_srb_isIndicator, false);
        scrollable = a.getBoolean(R.styleable.BaseRatingBar_srb_scrollable, true);
        clickable = a.getBoolean(R.styleable.BaseRatingBar_srb_clickable, true);
        clearRatingEnabled = a.getBoolean(R.styleable.BaseRatingBar_srb_clearRatingEnabled, true);
        a.recycle();
        // Missing attribute drawables fall back to the app's star images.
        if (empty == null) empty = ContextCompat.getDrawable(context, R.drawable.star_empty);
        if (filled == null) filled = ContextCompat.getDrawable(context, R.drawable.star_filled);

        for (int i = 1; i <= numStars; i++) {
            // The stars are made in order with their 1-based position i.
            RatingStar star = new RatingStar(context, i, width, height, padding);
            star.setLeftDrawable(filled);
            star.setRightDrawable(empty);
            addView(star);
            ratingStars.add(star);
        }
        setRating(startRating);
    }

    public void setRating(float newRating) {
        // For example with 5 stars a rating of 7 becomes 5; anything below minimumStars is raised
        // to it.
        if (newRating > numStars) newRating = numStars;
        if (newRating < minimumStars) newRating = minimumStars;
        // An equal value neither stores nor redraws.
        if (rating == newRating) return;
        rating = newRating;
        fillRatingBar(rating);
    }

    /** Fills stars up to the rating at once; the star at ceil(rating) is filled partially. */
    protected void fillRatingBar(final float newRating) {
        for (RatingStar star : ratingStars) {
            // Each star's tag is read as its 1-based position.
            int index = (int) star.getTag();
            // For example a rating of 2.3 gives ceiling 3: stars 1 and 2 full, star 3 partial, 4
            // and 5 empty; a rating of 0 empties every star.
            double ceiling = Math.ceil(newRating);
            if (index > ceiling) star.setEmpty();
            else if (index == ceiling) star.setPartial(newRating);
            else star.setFull();
        }
    }

    protected void postRunnable(Runnable r, long delayMs) {
        // postAtTime with the token so the post can be removed by it.
        handler.postAtTime(r, runnableToken, SystemClock.uptimeMillis() + delayMs);
    }

    /** The rating under x, or -1 when x is over no star. */
    private float ratingAt(float x) {
        for (RatingStar star : ratingStars) {
            // Star edges are in this layout's coordinates, the same as the event's x; a point
            // between stars matches none.
            if (x >= star.getLeft() && x <= star.getRight()) {
                // A rating under the finger is never below the minimum.
                return Math.max(minimumStars, RatingUtils.calculateRating(star, stepSize, x));
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An indicator ignores touches and returns false so the parent gets them.
        if (isIndicator) return false;
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = event.getY();
                previousRating = rating;
                break;
            case MotionEvent.ACTION_MOVE:
                // Without scrolling a drag changes nothing and the event is left unhandled.
                if (!scrollable) return false;
                float moved = ratingAt(x);
                if (moved >= 0) setRating(moved);
                break;
            case MotionEvent.ACTION_UP:
                // A release that RatingUtils does not count as a tap from the press point, or any
                // release when not clickable, sets nothing.
                if (!RatingUtils.isTap(downX, downY, event) || !clickable) return false;
                // For example with a rating of 3 at the press, tapping the star that gives 3 again
                // sets minimumStars when clearing is enabled; tapping 4 sets 4.
                float tapped = ratingAt(x);
                if (tapped < 0) return false;
                // Tapping the current rating again clears it when enabled.
                setRating(clearRatingEnabled && previousRating == tapped ? minimumStars : tapped);
                break;
        }
        // Once handled, the parent may not intercept, so a scroll container can't take over a drag
        // across the stars.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // Only the rating is saved; the stars are rebuilt by the constructor.
        state.setRating(rating);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        // Restoring through setRating clamps the value again and redraws the stars.
        setRating(saved.getRating());
    }
}
