/*
 * Loads the image named by the "GOURL" extra into a zoomable view with Ion and shows a spinner
 * until the load finishes. When the load ends, the zoom range is widened for images smaller than
 * the configured minimum size.
 */
package com.fenlavan.memes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class FullscreenImageActivity extends AppCompatActivity {

    ProgressBar progressBar;
    float minWidth;
    TouchImageView imageView;
    String imageUrl;

    /**
     * Applies only when either side is below minWidth; the smaller of the two scale ratios becomes
     * the minimum zoom, never below 1, and the maximum is three times that. With minWidth 300, a
     * 100x200 image gives ratios 3 and 1.5, so zoom runs from 1.5 to 4.5; a 100x600 image gives
     * 0.5, which is raised to 1.
     */
    void applyZoomLimits(TouchImageView timg)
    {
        float w = timg.getDrawable().getIntrinsicWidth();
        float h = timg.getDrawable().getIntrinsicHeight();
        if (w < minWidth || h < minWidth)
        {
            float min = Math.min(minWidth / w, minWidth / h);
            if (min <1) min = 1;
            timg.setMinZoom(min);
            timg.setMaxZoom(min * 3);
            timg.setZoom(min);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_image_activity);

        // getDimension returns the value already converted to pixels.
        minWidth = getResources().getDimension(R.dimen.image_min_width);
        imageUrl = null;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                imageUrl = b.getString("GOURL");
            }
        }

        // Without an address there is nothing to load.
        if (imageUrl == null) { finish(); return; }

        progressBar = findViewById(R.id.pbLoading);
        // Brought to the front so the spinner draws above the image view.
        progressBar.bringToFront();

        imageView = findViewById(R.id.imgMain);

        progressBar.setVisibility(View.VISIBLE);
        Ion.with(this)
                .load(imageUrl)
                .withBitmap()
                .intoImageView(imageView)
                .setCallback(new FutureCallback<ImageView>() {
            @Override
            public void onCompleted(Exception e, ImageView result) {
                // The callback also runs when the load fails, so the spinner is always hidden.
                progressBar.setVisibility(View.INVISIBLE);

                applyZoomLimits(imageView);
            }
        });
    }
}
