/*
 * Fetches one server image by id, lets the user crop it or blur parts of it, and uploads the
 * result back to the same endpoint. onCreate reads the id and calls downloadForEdit, which writes
 * the server copy to a temporary file and hands it to loadImageFromUri. The crop and blur buttons
 * then work on editedBitmap, the working image that cropView always shows. Upload runs in this
 * order: showUploadConfirm, saveAndUpload, saveBitmapToUri, uploadImage. The activity closes only
 * when the server's reply contains "DONE".
 */
package com.fenlavan.memes;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.future.ResponseFuture;

public class EditActivity extends AppCompatActivity {

    CropImageView cropView;
    Button nextButton, prevButton;
    ImageView cropButton, blurButton, selectButton;
    /**
     * Set by crop and blur and cleared by downloadForEdit; it decides whether Cancel reloads the
     * server copy or leaves the screen.
     */
    boolean isEdited = false;
    /**
     * Working image that saveAndUpload writes out; applyBlur and loadImageFromUri replace it and
     * recycle the one before it.
     */
    Bitmap editedBitmap = null;
    /**
     * Read from the "ID" extra and used in both the download URL and the upload URL.
     */
    int imageId;

    /**
     * Only the positive button starts the save and upload; both buttons close the dialog.
     */
    void showUploadConfirm() {
        MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(this);
        dlg.setTitle(R.string.str_upload_pic_title);
        dlg.setPositiveButton(R.string.str_upload_do, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveAndUpload();
                dialog.dismiss();
            }
        });
        dlg.setNegativeButton(R.string.str_upload_cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dlg.create().show();
    }

    /**
     * Blurs only the selected area: it copies the crop rectangle into its own bitmap, blurs that,
     * then draws it back at the same offset onto a full-size copy of editedBitmap. Any exception
     * is logged and leaves the image as it was.
     */
    void applyBlur() {
        try {
            Rect r = cropView.getCropRect();
            // The size comes from the rectangle's edges; for example, (10,20)-(110,70) gives a
            // 100x50 bitmap.
            Bitmap crop = Bitmap.createBitmap(r.right-r.left, r.bottom-r.top, Bitmap.Config.ARGB_8888);
            Canvas cropCanvas = new Canvas(crop);
            // With the canvas shifted by minus the corner, drawing editedBitmap at 0,0 puts source
            // pixel (10,20) at the crop's origin (0,0).
            cropCanvas.translate(-r.left, -r.top);
            cropCanvas.drawBitmap(editedBitmap, 0, 0, null);

            // blur the selected area in place
            final RenderScript rs = RenderScript.create(this);
            final Allocation input = Allocation.createFromBitmap(rs, crop);
            final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, input.getElement());
            script.setInput(input);
            // The intrinsic accepts radii above 0 up to 25; 8 sets how strong the blur is.
            script.setRadius(8);
            // The output is written into the input allocation itself, so copyTo then reads the
            // blurred pixels back into crop.
            script.forEach(input);
            input.copyTo(crop);
            rs.destroy();

            // Draws onto a new bitmap because a Canvas needs a mutable bitmap, and BitmapFactory
            // returns immutable ones by default.
            Bitmap b = Bitmap.createBitmap(editedBitmap.getWidth(), editedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            canvas.drawBitmap(editedBitmap, 0, 0, null);
            canvas.drawBitmap(crop, r.left, r.top, null);

            cropView.setImageBitmap(b);
            // Restores the selection after the image is replaced, so the same area can be blurred
            // again.
            cropView.setCropRect(r);
            // The old bitmap is recycled only after the view shows b, so the view never draws a
            // recycled bitmap.
            editedBitmap.recycle();
            editedBitmap = b;
        }
        catch (Exception ex) {ex.printStackTrace(); }
    }

    /**
     * Returns to the server copy: it clears isEdited, downloads edit.php for imageId into a
     * timestamp-named file, and blocks input with a dialog that cannot be cancelled.
     */
    void downloadForEdit()
    {
        isEdited = false;
        String url = AppHelper.baseUrl + "/edit.php?id=" + imageId;
        File locFile = new File(getFilesDir(), System.currentTimeMillis() + ".tmp");
        locFile.deleteOnExit();

        final ProgressDialogHelper progress = new ProgressDialogHelper(this);
        progress.setStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(false);
        progress.show();

        // noCache makes each revert fetch from the server rather than reuse a cached response.
        ResponseFuture request = Ion.with(this).load(url).noCache()
                .uploadProgressBar(progress.progressBar)
                .write(locFile);
        request.setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                progress.dismiss();
                // Runs whatever the outcome; a missing or unreadable file ends in
                // loadImageFromUri's toast.
                loadImageFromUri(Uri.fromFile(locFile));
            }
        });
    }

    /**
     * Replaces editedBitmap with the image decoded from uri and selects all of it. A null decode
     * or any exception shows the no-permissions toast and keeps the image shown before.
     */
    void loadImageFromUri(Uri uri)
    {
        cropView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Kept so a failed decode can restore it; it is recycled only once the new image is on
        // screen.
        Bitmap shownBitmap = editedBitmap;

        try {
            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
            editedBitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
            parcelFileDescriptor.close();
            if (editedBitmap != null)
            {
                cropView.setImageBitmap(editedBitmap);
                cropView.setCropRect(cropView.getWholeImageRect());
                if (shownBitmap != null) shownBitmap.recycle();
            }
            else { editedBitmap = shownBitmap; Toast.makeText(this, R.string.crop_image_activity_no_permissions, Toast.LENGTH_LONG).show(); }
        }
        catch (Exception ex) {ex.printStackTrace(); Toast.makeText(this, R.string.crop_image_activity_no_permissions, Toast.LENGTH_LONG).show(); }
    }

    /**
     * Writes bmp as a JPEG at quality 100 to a timestamp-named file in the app's files directory
     * and returns its Uri, or returns null after any exception.
     */
    Uri saveBitmapToUri(Bitmap bmp)
    {
        try {
            File locFile = new File(getFilesDir(), System.currentTimeMillis() + ".jpg");
            // Happens only when a file with the same millisecond name already exists.
            if (locFile.exists()) { locFile.delete(); Log.i("***SAVE BMP", "DELETE"); }

            FileOutputStream fos = new FileOutputStream(locFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            locFile.deleteOnExit();

            return Uri.fromFile(locFile);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens a determinate dialog whose bar the upload fills; uploadImage is responsible for
     * dismissing it.
     */
    void saveAndUpload()
    {
        Uri file = saveBitmapToUri(editedBitmap);

        final ProgressDialogHelper progress = new ProgressDialogHelper(this);
        progress.setStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(false);
        progress.show();

        uploadImage(progress, file);
    }

    void uploadImage(final ProgressDialogHelper progress, Uri file)
    {
        // Uses the same edit.php address as downloadForEdit, with set=1 added for the upload.
        String url = String.format(AppHelper.baseUrl + "/edit.php?id=" + imageId + "&set=1");
        Log.i("***UPLOAD", "URL:" + url);
        Log.i("***UPLOAD", "FILE:" + file);

        try {
            // Any exception here, including one from resolving the Uri to a path, goes to the
            // catch below, which closes the dialog.
            File locFile = new File(PathResolver.getPath(this, file));
            Ion.with(this)
                    .load(url).uploadProgressBar(progress.progressBar)
                    .setMultipartFile("filename", "image/*", locFile)
                    .asString().setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {

                    if (progress != null)
                        progress.dismiss();
                    if (e != null) {
                        e.printStackTrace();
                    } else {
                        Log.i("***DONE", "RESULT:" + result);

                        // Only a reply containing "DONE" closes the activity; any other reply
                        // shows the upload error toast, and a transport error is only logged.
                        if (result.contains("DONE")) {
                            finish();
                        } else showToast(getString(R.string.str_upload_err));
                    }
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            progress.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_activity);

        cropView = findViewById(R.id.imgCropView);

        nextButton = findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUploadConfirm();
            }
        });

        prevButton = findViewById(R.id.btnPrev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With edits made, Cancel reloads the server copy and keeps the activity open;
                // without edits, it leaves.
                if (isEdited) { downloadForEdit(); }
                else EditActivity.this.onBackPressed();
            }
        });

        prevButton.setText(R.string.str_cancel);
        nextButton.setText("Перезалить");

        cropButton = findViewById(R.id.btn_crop);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation a = AnimationUtils.loadAnimation(EditActivity.this, R.anim.btn_anim);
                v.startAnimation(a);

                isEdited = true;
                // The cropped image becomes the working image, and the selection is reset to the
                // whole image for the next action.
                editedBitmap = cropView.getCroppedImage();
                cropView.setImageBitmap(editedBitmap);
                cropView.setCropRect(cropView.getWholeImageRect());
            }
        });

        blurButton = findViewById(R.id.btn_blur);
        blurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation a = AnimationUtils.loadAnimation(EditActivity.this, R.anim.btn_anim);
                v.startAnimation(a);

                isEdited = true;
                applyBlur();
            }
        });

        selectButton = findViewById(R.id.btn_select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation a = AnimationUtils.loadAnimation(EditActivity.this, R.anim.btn_anim);
                v.startAnimation(a);

                // Selects the whole image without changing any pixels or isEdited.
                cropView.setCropRect(cropView.getWholeImageRect());
            }
        });

        // Handle the Intent
        Intent intent = getIntent();
        if (intent != null)
        {
            Bundle b = intent.getExtras();
            if (b != null)
            {
                // An "ID" that is missing reads as 0 from getInt.
                imageId = b.getInt("ID");
                downloadForEdit();
                return;
            }
        }

        // Reached when there is no intent or no extras, since there is no image to edit.
        finish();
    }
}
