/*
 * Runs the steps of making a post as fragments swapped into fragContainer. onCreate picks the
 * first step from the "BOOM", "IMG" and "TEXT" extras, and nextStep moves on by the class of the
 * fragment now shown: crop hands its cropped bitmap to caption, caption is saved as a cache JPEG
 * and handed to the image upload step, and an upload step opens its upload dialog. Every step
 * after the first goes on the back stack, so back returns to the previous step, and updateControls
 * keeps the rotate button, size slider and next label matched to the shown step. uploadImage and
 * uploadVideo send the file and either finish the activity or reopen the step's dialog for a
 * retry.
 */
package com.fenlavan.memes;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Creates a post from the "IMG" file Uri, by the "BOOM" type: a picture goes through crop, then
 * caption, then the upload step; a GIF goes straight to the upload step; 1 makes a text card from
 * "TEXT"; a video (4, 5, or "TEXT" "video") goes to the video upload step. The upload is a
 * multipart POST of the file with the chosen tags.
 */
public class CreateActivity extends AppCompatActivity {

    /**
     * The "BOOM" extra: 4 or 5 selects the video step, 1 the text card, 3 the direct image upload,
     * and any other value the crop step.
     */
    int actionType;
    Uri imageUri;
    String text;
    SeekBar slider;
    Button nextButton, prevButton;
    ImageView rotateButton;
    /**
     * Each step field holds the last fragment made for that step; nextStep and the upload callback
     * go through these fields, so a field must be set before its step can be shown.
     */
    CropFragment cropFragment;
    CaptionFragment captionFragment;
    UploadImageFragment uploadFragment;
    VideoUploadFragment videoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_activity);

        slider = findViewById(R.id.sizeSlider);
        rotateButton = findViewById(R.id.btn_rotate);
        // The rotate button is visible only while the crop step is shown, so cropFragment is set
        // whenever it can be clicked.
        rotateButton.setOnClickListener(v -> cropFragment.rotateImage());
        prevButton = findViewById(R.id.btnPrev);
        // Going through onBackPressed lets the caption step's editor rule apply to this button
        // too.
        prevButton.setOnClickListener(v -> onBackPressed());
        nextButton = findViewById(R.id.btnNext);
        nextButton.setOnClickListener(v -> nextStep());
        // showStep refreshes the controls on a forward move; this listener covers back-stack pops,
        // which change the shown step without calling showStep.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateControls);

        Bundle b = getIntent().getExtras();
        // Without extras there is no type or Uri to start from, so the activity closes at once.
        if (b == null) { finish(); return; }
        actionType = b.getInt("BOOM");
        imageUri = b.getParcelable("IMG");
        text = b.getString("TEXT");

        // A "TEXT" of "video" selects the video step whatever the type is.
        if (actionType == 4 || actionType == 5 || "video".equals(text)) {
            videoFragment = new VideoUploadFragment();
            videoFragment.videoUri = imageUri;
            // The first step is never put on the back stack, so back from it leaves the activity.
            showStep(videoFragment, false);
        } else if (actionType == 1) {
            // A text card has no image: mode 1 with the "TEXT" extra as its caption.
            showCaption(null, 1, text, false);
        } else if (actionType == 3) {
            // Skips crop and caption: the given Uri goes to the upload step as it is.
            showImageUpload(imageUri, false);
        } else {
            cropFragment = new CropFragment();
            cropFragment.sourceUri = imageUri;
            showStep(cropFragment, false);
        }
    }

    void showStep(Fragment f, boolean back) {
        // replace leaves only one step fragment in the container.
        androidx.fragment.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction().replace(R.id.fragContainer, f);
        if (back) t.addToBackStack(null);
        t.commit();
        // commit alone is asynchronous; running it now lets updateControls and currentStep see the
        // new fragment.
        getSupportFragmentManager().executePendingTransactions();
        updateControls();
    }

    void showCaption(Bitmap image, int mode, String captionText, boolean back) {
        captionFragment = new CaptionFragment();
        // The caption step shares the activity's slider view rather than owning one.
        captionFragment.slider = slider;
        captionFragment.setImage(image);
        captionFragment.setModeAndText(mode, captionText);
        showStep(captionFragment, back);
    }

    void showImageUpload(Uri uri, boolean back) {
        uploadFragment = new UploadImageFragment();
        uploadFragment.uri = uri;
        showStep(uploadFragment, back);
    }

    /**
     * Decides which step is shown; the fields can't, since a back pop changes the container
     * without touching them.
     */
    Fragment currentStep() {
        return getSupportFragmentManager().findFragmentById(R.id.fragContainer);
    }

    void updateControls() {
        Fragment f = currentStep();
        rotateButton.setVisibility(f instanceof CropFragment ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the slider's space in the layout, unlike the rotate button's GONE.
        slider.setVisibility(f instanceof CaptionFragment ? View.VISIBLE : View.INVISIBLE);
        nextButton.setText(f instanceof UploadImageFragment || f instanceof VideoUploadFragment ? R.string.str_upload_do : R.string.str_btn_next);
    }

    void nextStep() {
        Fragment f = currentStep();
        try {
            if (f instanceof CropFragment) {
                // Mode 0 is an image caption with no starting text.
                showCaption(cropFragment.getCroppedBitmap(), 0, null, true);
            } else if (f instanceof CaptionFragment) {
                Uri saved = saveBitmap(captionFragment.getCaptionImage());
                // If the JPEG can't be written saveBitmap returns null and the caption step stays
                // shown.
                if (saved != null) showImageUpload(saved, true);
            } else if (f instanceof UploadImageFragment) {
                // false marks a first attempt; the upload callback passes true when it offers a
                // retry.
                uploadFragment.showUploadDialog(false);
            } else if (f instanceof VideoUploadFragment) {
                videoFragment.showUploadDialog(false);
            }
        } catch (Exception e) {
            // no image was loaded into the step
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The first back only closes the caption keyboard.
        if (currentStep() instanceof CaptionFragment && captionFragment.closeEditor()) return;
        super.onBackPressed();
    }

    Uri saveBitmap(Bitmap bmp) {
        try {
            File file = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
            FileOutputStream fos = new FileOutputStream(file);
            // JPEG at quality 95 into the app's cache directory.
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            fos.close();
            return Uri.fromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
            // The null tells nextStep not to move on.
            return null;
        }
    }

    public void uploadImage(ProgressDialogHelper dialog, Uri uri, int type, String tagQuery) {
        // The caller's type goes into the query as it is; uploadVideo always sends 2.
        upload(dialog, uri, type, tagQuery, "image/*");
    }

    public void uploadVideo(ProgressDialogHelper dialog, Uri uri, String tagQuery) {
        upload(dialog, uri, 2, tagQuery, "video/*");
    }

    /**
     * POST /upload.php?type=<1 picture, 2 video><&tags[]=name...> (names URL-encoded by TagAdapter.buildTagQuery), the
     * file as multipart part "filename". The server answers a text containing "DONE"; anything
     * else offers a retry.
     */
    void upload(final ProgressDialogHelper dialog, Uri uri, int type, String tagQuery, String mime) {
        // The dialog is shown before the path is resolved, so the catch below dismisses it when
        // resolving throws, for example for a null Uri.
        dialog.show();
        try {
            // PathResolver may copy a content Uri into the cache to get a real file.
            File file = new File(PathResolver.getPath(this, uri));
            // tagQuery is appended unchanged, so it has to be empty or start with "&".
            Ion.with(this).load(AppHelper.baseUrl + "/upload.php?type=" + type + tagQuery)
                    .uploadProgressBar(dialog.progressBar)
                    .setMultipartFile("filename", mime, file)
                    .asString().setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    // Dismissed first, whatever the outcome.
                    dialog.dismiss();
                    if (e != null) e.printStackTrace();
                    // A network error leaves result null, which falls to the retry branch below.
                    if (result != null && result.contains("DONE")) {
                        Toast.makeText(CreateActivity.this, R.string.str_upload_done, Toast.LENGTH_LONG).show();
                        finish();
                    } else if (videoFragment != null) videoFragment.showUploadDialog(true);
                    else uploadFragment.showUploadDialog(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dialog.dismiss();
        }
    }
}
