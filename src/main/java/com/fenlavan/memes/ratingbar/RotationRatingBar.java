/*
 * A rating bar variant whose fillRatingBar empties every star above the new rating at once.
 * Filling of the remaining stars is posted with a 15 ms delay. It relies on BaseRatingBar for the
 * star list, the handler, the token and the posting call.
 */
package com.fenlavan.memes.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.fenlavan.memes.R;


public class RotationRatingBar extends BaseRatingBar {
    public RotationRatingBar( final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    private Runnable createFillRunnable(final float newRating, final RatingStar star,
                                        final int index, final double ceiling) {
        return new Runnable() {
            @Override
            public void run() {
                // Only the star at ceil(newRating) is partly filled. For example, 2.5 fills the
                // stars tagged 1 and 2 fully and fills star 3 by half.
                if (index == ceiling) {
                    star.setPartial(newRating);
                } else {
                    star.setFull();
                }
                // The rotation plays only when newRating is whole and equals this star's index.
                if (index == newRating) {
                    Animation animation =
                            AnimationUtils.loadAnimation(getContext(), R.anim.rotation);
                    star.startAnimation(animation);
                }
            }
        };
    }

    @Override
    protected void fillRatingBar(final float newRating) {
        if (runnable != null) {
            // Drops callbacks still queued under runnableToken from an earlier rating, so stale
            // fills cannot overwrite the new one.
            handler.removeCallbacksAndMessages(runnableToken);
        }
        for (RatingStar star : ratingStars) {
            int index = (int) star.getTag();
            double ceiling = Math.ceil(newRating);
            if (index > ceiling) {
                star.setEmpty();
            } else {
                //Magic Numbers alert!
                postRunnable(runnable = createFillRunnable(newRating, star, index, ceiling), 15);
            }
        }
    }
}
