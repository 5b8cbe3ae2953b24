/*
 * Stand-in for CropImage of the Android Image Cropper library (com.theartofdev.edmodo:
 * android-image-cropper), which no registry serves here: only the result members the app reads.
 * The crop screen (the app's own CropImageActivity) puts the Uri of the cropped file into its result
 * Intent under CROP_IMAGE_EXTRA_RESULT; getActivityResult reads it back. The library's own crop
 * activity and its builder are not rebuilt.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    /** Key of the cropped file's Uri in the crop screen's result Intent. */
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    /** The crop result carried by the Intent, or null when it holds none. */
    public static ActivityResult getActivityResult(Intent data) {
        Uri uri = data != null ? (Uri) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT) : null;
        return uri != null ? new ActivityResult(uri) : null;
    }

    public static class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** The cropped image's file. */
        public Uri getUri() {
            return uri;
        }
    }
}
