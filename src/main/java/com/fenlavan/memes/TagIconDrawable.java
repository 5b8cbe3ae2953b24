/*
 * Draws a tag-shaped icon that scales to whatever canvas it is drawn on. It paints a thick white
 * horizontal bar first, then a grey outline over it. The outline is a triangle pointing left, with
 * a circle centred on its right edge. Both paths are built from the canvas size minus fixed dp
 * margins and are cached until the canvas width changes. Alpha and color filter calls are passed
 * to the one Paint used for both paths.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class TagIconDrawable extends Drawable {

    Context context;
    Path outlinePath = null;
    Path linePath = null;
    /**
     * Width the cached paths were built for; it starts at 0, so the first draw on a canvas with
     * non-zero width builds them.
     */
    int lastWidth = 0;
    private final Paint paint;

    public TagIconDrawable(Context context) {
        super();
        this.context = context;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(AppHelper.dpToPx(context, 5));
    }

    @Override
    public void draw(Canvas canvas) {

        // Paths are rebuilt only when the canvas width changes
        if(lastWidth != canvas.getWidth()){
            lastWidth = canvas.getWidth();

            float left = AppHelper.dpToPx(context, 16);
            float top = AppHelper.dpToPx(context, 8);
            // At density 1 on a 200 px wide canvas, width is 200 - 70 = 130, so the triangle spans
            // x = 16 to x = 146 and the circle is centred on x = 146.
            float width = canvas.getWidth() - AppHelper.dpToPx(context, 70);
            // Leaves an 8 dp margin above and below, and the circle radius is half of what
            // remains.
            float height = canvas.getHeight() - AppHelper.dpToPx(context, 16);

            outlinePath = new Path();
            outlinePath.moveTo(left, top + (height / 2));
            outlinePath.lineTo(left + width, top + height);
            outlinePath.lineTo(left + width, top + 0);
            outlinePath.close();
            outlinePath.addCircle(left + width, top + (height / 2), (height / 2), Path.Direction.CCW);

            float startX = AppHelper.dpToPx(context, 15);
            // At density 1 on a 200 px canvas, startX is 15 and endX is 200 - 30 - 12 = 158, so
            // the bar runs along the vertical middle from 15 to 158.
            float endX = canvas.getWidth() - startX * 2 - AppHelper.dpToPx(context, 12);
            linePath = new Path();
            linePath.moveTo(startX, canvas.getHeight() / 2);
            linePath.lineTo(endX, canvas.getHeight() / 2);
        }

        // The bar is drawn before the outline so the outline lands on top; the stroke width is set
        // again before each path because both share the same Paint.
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(AppHelper.dpToPx(context, 30));
        canvas.drawPath(linePath, paint);

        paint.setColor(0xFFCCCCCC);
        paint.setStrokeWidth(AppHelper.dpToPx(context, 5));
        canvas.drawPath(outlinePath, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reports TRANSLUCENT whatever alpha or filter has been set.
        return PixelFormat.TRANSLUCENT;
    }
}
