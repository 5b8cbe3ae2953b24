/*
 * Hosts a CaptionView inside CreateActivity. onCreateView hands it the stored bitmap, mode, text
 * and slider, wires the top and bottom text fields, and loads the font.
 */
package com.fenlavan.memes;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

/**
 * Editor that draws top and bottom text over an image. setImage, setModeAndText and slider must be set
 * before the view is created, because onCreateView reads them only once.
 */
public class CaptionFragment extends Fragment {
    CreateActivity activity;
    public SeekBar slider;
    CaptionView captionView;
    Bitmap image;
    int mode;
    String text;

    public CaptionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host is CreateActivity; any other host throws ClassCastException.
        activity = (CreateActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.caption_fragment, null);
        captionView = view.findViewById(R.id.imgView);
        captionView.setSlider(slider);
        // The numbers 1 and 2 tell CaptionView which of its two text fields each EditText feeds,
        // matching the topText and botText layout ids.
        captionView.bindEditText(view.findViewById(R.id.topText),1);
        captionView.bindEditText(view.findViewById(R.id.botText),2);

        captionView.setBitmap(image);
        captionView.setModeAndText(mode, text);
        captionView.loadFont();
        return view;
    }

    /**
     * Valid only after onCreateView, since captionView is null before it.
     */
    public Bitmap getCaptionImage() {
        return captionView.getImage();
    }

    boolean closeEditor() {
        // Returns true when an open keyboard was closed, so the caller can treat the event as
        // handled; false lets it carry on.
        if(captionView.keyboardOpen) {
            captionView.toggleKeyboard(false);
            return true;
        }
        return false;
    }

    void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setModeAndText(int newMode, String newText) {
        mode = newMode;
        text = newText;
    }
}
