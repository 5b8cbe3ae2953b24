/*
 * Downloads a video into the cache, shows single frames from it in a crop view, and lets the user
 * choose a frame with the seek bar and set a crop area. downloadVideo saves the file and shows the
 * frame at 0 percent. The seek bar and the select button call extractFrame with a percentage. The
 * crop button stores the selection in full-frame coordinates as cropRect, and extractFrame applies
 * that rectangle again to every frame it loads later. Once isCut is set, Cancel no longer leaves
 * the screen.
 */
package com.fenlavan.memes;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.future.ResponseFuture;

public class EditVideoActivity extends AppCompatActivity {

    CropImageView cropView;
    SeekBar seekBar;
    Button nextButton, prevButton;
    ImageView cropButton, cutButton, selectButton;
    boolean isCut = false;
    Bitmap frameBitmap = null;
    /**
     * Crop area in full-frame coordinates, or null when the whole frame is used.
     */
    Rect cropRect = null;
    int videoId;
    /**
     * localPath is set by downloadVideo and read by every later extractFrame call.
     */
    String videoUrl, localPath;

    void downloadVideo(String url)
    {
        // shortName keeps the leading slash: ".../v/clip.mp4" gives "/clip.mp4", so the file is
        // cacheDir + "/clip.mp4". A URL with no "/" makes substring(-1) throw.
        int idx = url.lastIndexOf("/");
        final String shortName = url.substring(idx);
        final String locName = getCacheDir() + shortName;
        localPath = locName;
        final String outName = getCacheDir() + "out_" + shortName;

        if (AppHelper.debug)
            Log.i("***SHARE DATA DOWNLOAD", "URL:" + url + "  NAME:" + locName + " OUT:" + outName);

        final ProgressDialogHelper progress = new ProgressDialogHelper(this);
        progress.setStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setTitleRes(R.string.str_download_file);
        progress.setIndeterminate(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(false);
        // Ion moves the dialog's bar as bytes arrive; the dialog is shown only after the callback
        // and the Cancel button are attached.
        final ResponseFuture download = Ion.with(this)
                .load(url)
                .progressBar(progress.progressBar)
                .write(new File(locName));

        download.setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                progress.dismiss();
                // A null result covers both a failed download and one cancelled with the dialog
                // button; in either case no frame is shown.
                if (result == null) {
                    if (e != null) e.printStackTrace();
                    if (AppHelper.debug) Log.i("ERROR", "ERROR LOAD");
                } else {
                    try {
                        extractFrame(localPath, 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        progress.addButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                download.cancel();
            }
        });
        progress.show();
    }

    /**
     * progress is a percentage from 0 to 100. The duration metadata is in milliseconds and
     * getFrameAtTime takes microseconds, so 8000 ms becomes 8,000,000, and 25 percent seeks to
     * 2,000,000 (2 s). A null frame keeps the current image. The retriever is always released in
     * finally.
     */
    void extractFrame(String localPath, int progress)
    {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(localPath);
            // If the duration key is missing, parseInt throws, and the catch below keeps the
            // current frame.
            long len = Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            len = len * 1000;
            long seek = progress * len / 100L;
            Bitmap bmp = media.getFrameAtTime(seek, MediaMetadataRetriever.OPTION_CLOSEST);
            if (bmp != null) {
                Log.i("***LOAD FRAME", "LEN:" + len + "  SEEEK:" + seek);
                cropView.setImageBitmap(bmp);
                // The full rectangle is set first, then replaced by cropRect when one is saved, so
                // the earlier crop stays selected on the new full frame.
                cropView.setCropRect(cropView.getWholeImageRect());
                if (cropRect != null )
                    cropView.setCropRect(cropRect);

                // The previous frame is recycled only after the view has switched to bmp.
                if (frameBitmap != null)
                    frameBitmap.recycle();
                frameBitmap = bmp;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            try { media.release(); } catch (Exception ex) { ex.printStackTrace(); }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_video_activity);

        cropView = findViewById(R.id.imgCropView);

        nextButton = findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        prevButton = findViewById(R.id.btnPrev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isCut)
                    EditVideoActivity.this.onBackPressed();
            }
        });

        prevButton.setText(R.string.str_cancel);
        nextButton.setText("Перезалить");

        cropButton = findViewById(R.id.btn_crop);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation a = AnimationUtils.loadAnimation(EditVideoActivity.this, R.anim.btn_anim);
                v.startAnimation(a);

                isCut = true;
                // The rect is saved before cropping so extractFrame can reapply it to full frames
                // picked later. A crop of a crop is moved by the first one's corner into the
                // frame's coordinates; the view then shows an image of cropRect's size.
                Rect shown = cropView.getWholeImageRect();
                Rect r = cropView.getCropRect();
                if (cropRect != null && shown.width() == cropRect.width() && shown.height() == cropRect.height()) r.offset(cropRect.left, cropRect.top);
                cropRect = r;
                frameBitmap = cropView.getCroppedImage();
                cropView.setImageBitmap(frameBitmap);
                cropView.setCropRect(cropView.getWholeImageRect());
            }
        });

        cutButton = findViewById(R.id.btn_cut);
        cutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation a = AnimationUtils.loadAnimation(EditVideoActivity.this, R.anim.btn_anim);
                v.startAnimation(a);

                isCut = true;
            }
        });

        selectButton = findViewById(R.id.btn_select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation a = AnimationUtils.loadAnimation(EditVideoActivity.this, R.anim.btn_anim);
                v.startAnimation(a);

                // Clearing cropRect and loading the current seek position again gives the full
                // frame with all of it selected.
                cropRect = null;
                extractFrame(localPath, seekBar.getProgress());
            }
        });


        seekBar = findViewById(R.id.cropSeekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user load frames; changes made in code are ignored.
                if (fromUser) {
                    try {
                        extractFrame(localPath, progress);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Handle the Intent
        Intent intent = getIntent();
        if (intent != null)
        {
            Bundle b = intent.getExtras();
            if (b != null)
            {
                videoId = b.getInt("ID");
                // The "URL" extra must be present, because downloadVideo calls lastIndexOf on it.
                videoUrl = b.getString("URL");
                downloadVideo(videoUrl);
                return;
            }
        }
        finish();
    }
}
