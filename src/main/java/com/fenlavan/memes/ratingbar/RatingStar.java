/*
 * Draws one rating-bar star as two stacked images of the same size, each wrapped in a horizontal
 * ClipDrawable. The left (filled) image is clipped from the start and the right image from the
 * end. Levels run from 0 to 10000, and the two levels are kept summing to 10000 so both parts meet
 * at the same x. The view tag holds the star's index, which the rating code reads back.
 */
package com.fenlavan.memes.ratingbar;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class RatingStar extends RelativeLayout {

    private int width;
    private int height;
    private ImageView leftImage;
    private ImageView rightImage;

    public RatingStar(final Context context, final int index, final int width,
                      final int height, final int padding) {
        super(context);
        this.width = width;
        this.height = height;
        setTag(index);
        setPadding(padding, padding, padding, padding);
        initViews();
    }

    private void initViews() {
        // A zero width or height means wrap content. Both images get the same size so they overlap
        // exactly.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width != 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
                height != 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);

        leftImage = new ImageView(getContext());
        leftImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(leftImage, params);

        rightImage = new ImageView(getContext());
        rightImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(rightImage, params);

        // Levels set on an ImageView carry over to drawables assigned later, so the star starts
        // empty even before its drawables are set.
        setEmpty();
    }

    public void setEmpty() {
        leftImage.setImageLevel(0);
        rightImage.setImageLevel(10000);
    }

    public void setRightDrawable(final Drawable rightDrawable) {
        if (rightDrawable.getConstantState() == null) {
            // Handle the case that constant state is null to avoid crash
            return;
        }

        // newDrawable gives a separate Drawable instance, so the clip and level applied here act
        // on that instance and not on the object passed in.
        Drawable rightClipDrawable = new ClipDrawable(rightDrawable.getConstantState().newDrawable(),
                Gravity.END, ClipDrawable.HORIZONTAL);
        rightImage.setImageDrawable(rightClipDrawable);
    }

    public void setFull() {
        leftImage.setImageLevel(10000);
        rightImage.setImageLevel(0);
    }

    public void setLeftDrawable(final Drawable leftDrawable) {
        if (leftDrawable.getConstantState() == null) {
            // Handle the case that constant state is null to avoid crash
            return;
        }

        Drawable leftClipDrawable = new ClipDrawable(leftDrawable.getConstantState().newDrawable(),
                Gravity.START, ClipDrawable.HORIZONTAL);
        leftImage.setImageDrawable(leftClipDrawable);
    }

    public void setPartial(final float rating) {
        // The fractional part of the rating becomes the fill level. For example, 2.3 gives 3000
        // left and 7000 right. A whole rating has fraction 0 and is treated as fully filled, so
        // 3.0 gives 10000 and 0.
        int leftLevel = (int) ((rating % 1) * 10000);
        if (leftLevel == 0) {
            leftLevel = 10000;
        }
        int rightLevel = 10000 - leftLevel;
        leftImage.setImageLevel(leftLevel);
        rightImage.setImageLevel(rightLevel);
    }

    public void setHeight(final int height) {
        this.height = height;
        // Copies the left image's params onto both images so their sizes stay identical.
        ViewGroup.LayoutParams params = leftImage.getLayoutParams();
        params.height = this.height;

        leftImage.setLayoutParams(params);
        rightImage.setLayoutParams(params);
    }

    public void setWidth(final int width) {
        this.width = width;
        ViewGroup.LayoutParams params = leftImage.getLayoutParams();
        params.width = this.width;

        leftImage.setLayoutParams(params);
        rightImage.setLayoutParams(params);
    }
}
