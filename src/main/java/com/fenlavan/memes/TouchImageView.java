/*
 * Shows a drawable through one Matrix that pinch and drag change step by step. fit rebuilds the
 * matrix from nothing, a scale of zoom times the fitting scale and centred, whenever the drawable,
 * its size, the view size or the zoom changes, which also drops any pan. The scale listener posts
 * each pinch step around the fingers' focus and the scroll listener posts each drag step; both end
 * in applyMatrix, which pulls the image back so no gap is left where it could cover the view. The
 * field zoom tracks the current factor relative to the fitted size, and touch handling uses it to
 * keep the parent from stealing gestures while zoomed.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView with pinch zoom and drag. Zoom 1 shows the whole drawable fitted into the view;
 * setMinZoom/setMaxZoom bound the pinch, and setZoom sets the zoom around the view's centre.
 */
public class TouchImageView extends AppCompatImageView {
    /**
     * The whole transform of the drawable; only fit resets it, gestures add to it.
     */
    private final Matrix matrix = new Matrix();
    /**
     * zoom is relative to the fitted scale: 2 shows the drawable twice as large as at 1.
     */
    private float minZoom = 1, maxZoom = 3, zoom = 1;
    /**
     * The drawable size at the last fit, so invalidateDrawable can tell a real size change from a
     * plain redraw.
     */
    private int fittedWidth, fittedHeight;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector dragDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // For example at zoom 2.5 a scale factor of 1.4 asks for 3.5, clamped to maxZoom
                // 3, so f is 3 / 2.5 = 1.2.
                float target = Math.max(minZoom, Math.min(maxZoom, zoom * d.getScaleFactor()));
                float f = target / zoom;
                zoom = target;
                matrix.postScale(f, f, d.getFocusX(), d.getFocusY());
                applyMatrix();
                return true;
            }
        });
        dragDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx and dy are the distance scrolled since the last event, opposite to the
                // finger, hence the minus signs.
                matrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }
        });
    }

    public void setMinZoom(float min) {
        minZoom = min;
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
    }

    public void setZoom(float z) {
        // Only the new value is clamped; setMinZoom and setMaxZoom do not re-clamp the current
        // zoom.
        zoom = Math.max(minZoom, Math.min(maxZoom, z));
        fit();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    /** A loader may swap the picture inside the same drawable; the new size is fitted again. */
    @Override
    public void invalidateDrawable(Drawable dr) {
        super.invalidateDrawable(dr);
        if (dr == getDrawable() && (dr.getIntrinsicWidth() != fittedWidth || dr.getIntrinsicHeight() != fittedHeight)) fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /** Scales the drawable to fit the view times zoom, centred. */
    private void fit() {
        Drawable d = getDrawable();
        // setImageDrawable can run from the superclass constructor before matrix is assigned, and
        // before layout the width is 0; onSizeChanged fits again later.
        if (d == null || matrix == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        fittedWidth = d.getIntrinsicWidth();
        fittedHeight = d.getIntrinsicHeight();
        // For example a 200x100 drawable in a 400x400 view at zoom 1 gives s = min(2, 4) = 2, so
        // it is drawn 400x200 and moved down (400 - 200) / 2 = 100.
        float s = zoom * Math.min(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight());
        matrix.setScale(s, s);
        matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * s) / 2, (getHeight() - d.getIntrinsicHeight() * s) / 2);
        applyMatrix();
    }

    /** Keeps the image over the view: centred when smaller than it, edge to edge when larger. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(r);
            // For example an image 800 wide at left -500 in a 400 view ends at 300, so dx = min(0,
            // 500) + max(0, 400 - 300) = 100 and its right edge meets the view's; an image smaller
            // than the view is centred instead.
            float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
                    : Math.min(0, -r.left) + Math.max(0, getWidth() - r.right);
            float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
                    : Math.min(0, -r.top) + Math.max(0, getHeight() - r.bottom);
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        dragDetector.onTouchEvent(event);
        // While zoomed in or pinching, a parent such as a pager may not intercept; at zoom 1 a
        // swipe can still reach it.
        if (zoom > 1 || scaleDetector.isInProgress()) getParent().requestDisallowInterceptTouchEvent(true);
        // Every event is consumed, so the detectors see whole gestures.
        return true;
    }
}
