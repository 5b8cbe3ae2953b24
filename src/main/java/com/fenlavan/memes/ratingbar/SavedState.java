/*
 * Parcelable view state that carries the bar's rating through save and restore. writeToParcel
 * appends the rating after the superclass data. The Parcel constructor reads the values back in
 * that same order, and the two must stay matched.
 */
package com.fenlavan.memes.ratingbar;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SavedState extends View.BaseSavedState {

    /**
     * Android uses CREATOR to rebuild the state from a Parcel.
     */
    public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
        @Override
        public SavedState createFromParcel( final Parcel in) {
            return new SavedState(in);
        }

        @Override
        public SavedState[] newArray(final int size) {
            return new SavedState[size];
        }
    };
    private float rating;

    SavedState(final Parcelable superState) {
        super(superState);
    }

    private SavedState(final Parcel in) {
        super(in);
        rating = in.readFloat();
    }

    public float getRating() {
        return rating;
    }

    public void setRating(final float rating) {
        this.rating = rating;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        super.writeToParcel(out, flags);
        out.writeFloat(rating);
    }
}
