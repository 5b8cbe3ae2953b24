/*
 * Static helpers for the rating bar: converting a touch x into a stepped rating on one star,
 * clamping a rating, and telling a tap from a drag. One lazily built formatter uses "." as its
 * separator and keeps two decimals, so Float.parseFloat works on its output under any device
 * locale.
 */
package com.fenlavan.memes.ratingbar;

import android.view.MotionEvent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

abstract class RatingUtils {

    private static DecimalFormat formatter;

    /**
     * x must be in the same coordinates as star.getLeft(). For example, x 30 px into a 60 px star
     * gives 0.5. With step 0.5 it stays 0.5, and on the star tagged 3 the result is 3 - 0.5 = 2.5.
     */
    static float calculateRating(final RatingStar star, final float step, final float x) {
        NumberFormat formatter = getFormatter();
        float rawRating =
                Float.parseFloat(formatter.format((x - star.getLeft()) / star.getWidth()));
        rawRating = Math.round(rawRating / step) * step;
        // Now get the raw integer part and add our rounded rating to it.
        float newRating = ((int) star.getTag()) - (1 - rawRating);
        return Float.parseFloat(formatter.format(newRating));
    }

    static DecimalFormat getFormatter() {
        if (formatter == null) {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
            symbols.setDecimalSeparator('.');
            formatter = new DecimalFormat("#.##", symbols);
        }
        return formatter;
    }

    static float clampRating(float rating, final int numStars, final float stepSize) {
        if (rating < 0) {
            rating = 0;
        }
        if (rating > numStars) {
            rating = numStars;
        }

        return (rating % stepSize == 0) ? rating : stepSize;
    }

    static boolean isTap(final float downX, final float downY, final MotionEvent currentEvent) {
        // A touch counts as a tap only if it lasted at most 200 ms and moved no more than 5 px on
        // either axis from the down point.
        float eventLength = (currentEvent.getEventTime() - currentEvent.getDownTime());
        if (eventLength > 200) {
            return false;
        }

        float xDiff = Math.abs(downX - currentEvent.getX());
        float yDiff = Math.abs(downY - currentEvent.getY());
        return !(xDiff > 5) && !(yDiff > 5);
    }
}
