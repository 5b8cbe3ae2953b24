/*
 * Shows a picture named by a content URI in a crop view and hands back the cropped, rescaled
 * result. The caller must set sourceUri before the view is created. onCreateView decodes the whole
 * image into a bitmap and shows it with the crop frame covering the full picture; if opening or
 * decoding fails, it shows a toast instead. getCroppedBitmap and rotateImage work on the crop
 * view, so they need the view to exist.
 */
package com.fenlavan.memes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.FileDescriptor;

public class CropFragment extends Fragment {

    CreateActivity activity;
    CropImageView cropView;
    Uri sourceUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs the host activity to be a CreateActivity.
        activity = (CreateActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crop_fragment, null);

        cropView = view.findViewById(R.id.imgView);

        cropView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        try {
            final ParcelFileDescriptor parcelFileDescriptor = getContext().getContentResolver().openFileDescriptor(sourceUri, "r");
            final FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();

            if (bitmap != null) {
                cropView.setImageBitmap(bitmap);
                // Starting with the whole image rect means an untouched crop keeps the full
                // picture.
                cropView.setCropRect(cropView.getWholeImageRect());
            }
            else
                Toast.makeText(getContext(), R.string.crop_image_activity_no_permissions, Toast.LENGTH_LONG).show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getContext(), R.string.crop_image_activity_no_permissions, Toast.LENGTH_LONG).show();
        }

        return view;
    }

    public Bitmap getCroppedBitmap()
    {
        // The cropped image and the two fixed numbers are passed unchanged to
        // AppHelper.scaleBitmap.
        return AppHelper.scaleBitmap(cropView.getCroppedImage(), 4000000, 160000);
    }

    public void rotateImage()
    {
        // Each call turns the image by a further -90 degrees.
        cropView.rotateImage(-90);
    }
}
