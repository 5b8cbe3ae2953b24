/*
 * Stand-in for CropImageView of the Android Image Cropper library (com.theartofdev.edmodo:
 * android-image-cropper), which no registry serves here. A small working replacement with only the
 * members the app calls: it shows a bitmap fitted into the view, keeps a crop window in bitmap
 * pixels that the user moves (drag inside) or resizes (drag an edge or corner), rotates the image
 * and returns the cropped bitmap. No guidelines, aspect-ratio lock, zoom or async loading.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
    private Bitmap bitmap;
    private final Rect crop = new Rect();
    private final RectF dst = new RectF();
    private final Paint shade = new Paint(), border = new Paint();
    private float scale = 1, lastX, lastY;
    private int dragEdges; // bits: 1 left, 2 top, 4 right, 8 bottom; 15 = move the window
    private final float touchSlop;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = 24 * density;
        shade.setColor(0x99000000);
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * density);
    }

    public void setImageBitmap(Bitmap bmp) {
        bitmap = bmp;
        Rect whole = getWholeImageRect();
        crop.set(whole == null ? new Rect() : whole);
        invalidate();
    }

    /** The whole image in bitmap pixels, or null when no image is set. */
    public Rect getWholeImageRect() {
        return bitmap == null ? null : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /** The crop window in bitmap pixels, or null when no image is set. */
    public Rect getCropRect() {
        return bitmap == null ? null : new Rect(crop);
    }

    public void setCropRect(Rect rect) {
        if (bitmap == null || rect == null) return;
        crop.set(rect);
        if (!crop.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) crop.set(getWholeImageRect());
        invalidate();
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        if (crop.isEmpty()) return bitmap;
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    /** Turns the image by degrees (negative = counterclockwise); the crop window turns with it. */
    public void rotateImage(int degrees) {
        if (bitmap == null) return;
        Matrix m = new Matrix();
        m.setRotate(degrees);
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF window = new RectF(crop);
        m.mapRect(bounds);
        m.mapRect(window);
        window.offset(-bounds.left, -bounds.top);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        Rect r = new Rect();
        window.round(r);
        setCropRect(r);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        scale = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
        float left = getPaddingLeft() + (w - bitmap.getWidth() * scale) / 2;
        float top = getPaddingTop() + (h - bitmap.getHeight() * scale) / 2;
        dst.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        canvas.drawBitmap(bitmap, null, dst, null);
        RectF c = windowOnScreen();
        canvas.drawRect(dst.left, dst.top, dst.right, c.top, shade);
        canvas.drawRect(dst.left, c.bottom, dst.right, dst.bottom, shade);
        canvas.drawRect(dst.left, c.top, c.left, c.bottom, shade);
        canvas.drawRect(c.right, c.top, dst.right, c.bottom, shade);
        canvas.drawRect(c, border);
    }

    private RectF windowOnScreen() {
        return new RectF(dst.left + crop.left * scale, dst.top + crop.top * scale,
                dst.left + crop.right * scale, dst.top + crop.bottom * scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (bitmap == null) return false;
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF c = windowOnScreen();
                dragEdges = 0;
                if (Math.abs(x - c.left) < touchSlop) dragEdges |= 1;
                if (Math.abs(y - c.top) < touchSlop) dragEdges |= 2;
                if (Math.abs(x - c.right) < touchSlop) dragEdges |= 4;
                if (Math.abs(y - c.bottom) < touchSlop) dragEdges |= 8;
                if (dragEdges == 0 && c.contains(x, y)) dragEdges = 15;
                lastX = x;
                lastY = y;
                if (dragEdges != 0) getParent().requestDisallowInterceptTouchEvent(true);
                return dragEdges != 0;
            case MotionEvent.ACTION_MOVE:
                int dx = Math.round((x - lastX) / scale), dy = Math.round((y - lastY) / scale);
                if (dx == 0 && dy == 0) return true;
                lastX = x;
                lastY = y;
                int bw = bitmap.getWidth(), bh = bitmap.getHeight(), min = Math.max(1, Math.round(touchSlop / scale));
                if (dragEdges == 15) {
                    dx = Math.max(-crop.left, Math.min(bw - crop.right, dx));
                    dy = Math.max(-crop.top, Math.min(bh - crop.bottom, dy));
                    crop.offset(dx, dy);
                } else {
                    if ((dragEdges & 1) != 0) crop.left = Math.max(0, Math.min(crop.right - min, crop.left + dx));
                    if ((dragEdges & 2) != 0) crop.top = Math.max(0, Math.min(crop.bottom - min, crop.top + dy));
                    if ((dragEdges & 4) != 0) crop.right = Math.min(bw, Math.max(crop.left + min, crop.right + dx));
                    if ((dragEdges & 8) != 0) crop.bottom = Math.min(bh, Math.max(crop.top + min, crop.bottom + dy));
                }
                invalidate();
                return true;
            default:
                dragEdges = 0;
                return true;
        }
    }
}
