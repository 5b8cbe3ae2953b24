package com.fenlavan.memes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The crop step of a profile image. It shows the image of the extra "URI" in a crop view. Save
 * writes the cropped part to a JPEG in the cache and returns it as a crop result, which the caller
 * reads with CropImage.getActivityResult. Cancel, or an image that cannot be read, returns
 * RESULT_CANCELED.
 */
public class CropImageActivity extends BaseLocalizedActivity {

    CropImageView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_activity);

        cropView = findViewById(R.id.cropImageView);

        try {
            Uri uri = getIntent().getParcelableExtra("URI");
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            cropView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCrop();
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    void saveCrop() {
        try {
            File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            cropView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();

            Intent result = new Intent();
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(file));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }
}
