/*
 * Hosts a captioned-image editor: it draws a background bitmap scaled to fit the view, positions
 * the top and bottom EditTexts over it, and renders the final bitmap at content resolution in
 * getImage. bindEditText, setBitmap, setModeAndText and setSlider must supply the fields before
 * the first global layout, because the layout listener registered in initView reads them once to
 * fix the content size, the scale and the field positions. Mode 0 draws the two captions over the
 * image. Mode 1 hides the bottom field and renders the top text as a padded card with a border.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

/**
 * Content coordinates are the output bitmap's pixels, and scale maps them to on-screen pixels;
 * buildLayout divides by scale to go back.
 */
public class CaptionView extends View {

    Bitmap backgroundBitmap;
    EditText topEditText;
    EditText bottomEditText;
    SeekBar sizeSlider;
    Typeface typeface;
    int mode;
    /**
     * The output pixel count is clamped between minPixels and maxPixels only when there is no
     * background bitmap.
     */
    int maxPixels = 10000000;//1000000 means 1mpx
    int minPixels = 100000;
    private float density = 1;
    /**
     * Set on every global layout when the visible frame is more than 200 dp shorter than the root
     * view.
     */
    public boolean keyboardOpen = false;
    float scale = 1;
    /**
     * Zero until the first global layout; the listener uses that zero as its run-once guard.
     */
    int viewWidth = 0;
    int viewHeight = 0;
    int contentWidth = 0;
    int contentHeight = 0;
    /**
     * padding and strokeWidth are in content pixels and are used only for the mode-1 card.
     */
    int padding = 50;
    int strokeWidth = 6;

    private View rootView;


    public CaptionView(Context context, AttributeSet attrs) {
        super(context,attrs);
        initView();
    }

    /**
     * Puts the bottom field's top margin at the scaled image height minus the field's own text
     * height, so its lower edge sits on the image's bottom edge. It does nothing while getLayout
     * is still null, before the field has been laid out.
     */
    private void layoutBottomText(){
        Log.i("***SET FRAME", "TXT2");

        Layout bottomEditTextLayout = bottomEditText.getLayout();
        if(bottomEditTextLayout!=null) {

            int scaledWidth = (int) (contentWidth * scale);

            // keep the bottom field anchored to the bottom edge of the scaled image
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int) (contentWidth * scale), RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The left margin centres the field horizontally, matching the margin given to this
            // view and to the top field.
            p.setMargins((viewWidth-scaledWidth)/2, (int) (contentHeight * scale) - bottomEditTextLayout.getHeight(), 0, 0);
            bottomEditText.setLayoutParams(p);
        }
    }

    /**
     * Builds a StaticLayout in content pixels from an EditText's text, so getImage can draw it
     * onto the full-size bitmap.
     */
    StaticLayout buildLayout(EditText et, int mode){

        TextPaint textPaint = new TextPaint();
        String s = et.getText().toString();
        float below = (float) Math.ceil(AppHelper.dpToPx(getContext(), 1));

        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setShadowLayer(below, below, below, Color.BLACK);
        // Converts the on-screen size back to content pixels: a 60 px field at scale 0.5 renders
        // at 120 px.
        textPaint.setTextSize(et.getTextSize()/scale);
        if(typeface!=null) {
            textPaint.setTypeface(typeface);
        }
        StaticLayout tl;
        // In mode 1 the wrap width is the widest line, capped at 900 and at the content width
        // minus both paddings, so the card can be narrower than the image. For example, lines of
        // 400 and 700 px give a width of 700.
        if(s.length() > 0 && mode == 1){
            String[] rows = s.split("\n");
            float tot = 0;
            for(String row : rows){
                float w = textPaint.measureText(row);
                if(w > tot){
                    tot = w;
                }
            }
            if(tot > 900)tot = 900;
            if(tot > contentWidth-2*padding) tot = contentWidth-2*padding;
            tl = new StaticLayout(s, textPaint, (int)Math.ceil(tot), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        }
        else {
            // Mode 0 and empty text wrap at the full content width, and the text is centred within
            // it.
            tl = new StaticLayout(s, textPaint, contentWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        }
        return tl;
    }

    public void initView(){
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        Log.i("***INIT", "INIT");

        density = AppHelper.dpToPx(getContext(), 1);

        // The keyboard check compares the window's visible frame with the root height, because the
        // soft keyboard shrinks the visible frame.
        rootView = getRootView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = rootView.getRootView().getHeight();
                        int keypadHeight = screenHeight - (r.bottom - r.top);
                        float dp = keypadHeight/density;
                        keyboardOpen = dp > 200;

                        // The content and scale setup below runs only while viewWidth is still
                        // zero, so after a nonzero width is read it happens once and later layouts
                        // only refresh keyboardOpen.
                        if(viewWidth == 0) {
                            viewWidth = getWidth();
                            viewHeight = getHeight();

                            if (backgroundBitmap != null) {
                                contentWidth = backgroundBitmap.getWidth();
                                contentHeight = backgroundBitmap.getHeight();
                                Log.i("***SET BMP", "W:"+contentWidth+"  h:"+contentHeight);
                            }
                            else {
                                contentWidth = viewWidth;
                                contentHeight = viewHeight;
                                // A pixel count outside the range is brought back by scaling both
                                // sides by the square root of the ratio, which keeps the aspect
                                // ratio. For example, 200x250 = 50,000 px gives a ratio of about
                                // 1.414 and about 282x353, with the int compound assignment
                                // truncating.
                                float pixels = contentHeight * contentWidth;
                                if(pixels > maxPixels){
                                    float rat = (float) Math.sqrt(maxPixels / pixels);
                                    contentWidth *= rat;
                                    contentHeight *= rat;
                                }
                                else if(pixels < minPixels){
                                    float rat = (float) Math.sqrt(minPixels / pixels);
                                    contentWidth *= rat;
                                    contentHeight *= rat;
                                }
                                Log.i("***SET EMPTY", "W:"+contentWidth+"  h:"+contentHeight);
                            }

                            // Fits the width first and falls back to fitting the height if the
                            // image would be too tall. For example, 1000x2000 content in a
                            // 1000x800 view gives scale 1, then 2000 > 800, so the scale becomes
                            // 0.4.
                            scale = (float)viewWidth/contentWidth;
                            if(contentHeight * scale > viewHeight){
                                scale = (float)viewHeight / contentHeight;
                            }

                            int scaledImgWidth = (int) (contentWidth * scale);

                            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(scaledImgWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            p.setMargins((viewWidth-scaledImgWidth)/2, 0, 0, 0);
                            setLayoutParams(p);

                            // Mode 1 leaves the top field where it is and adds no bottom-field
                            // listener.
                            if (mode == 1) {

                            }
                            else {
                                RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(scaledImgWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                topParams.setMargins((viewWidth-scaledImgWidth)/2, 0, 0, 0);
                                topEditText.setLayoutParams(topParams);

                                layoutBottomText();

                                // The bottom field grows upward as lines are added, so it is
                                // re-anchored after every text change.
                                bottomEditText.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {
                                        layoutBottomText();
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * Applies the asset font to both fields and keeps it in typeface, so buildLayout renders the
     * exported text with the same face.
     */
    public void loadFont(){
        typeface = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(),"fonts/font005.ttf");
        if(typeface != null){
            topEditText.setTypeface(typeface);
            bottomEditText.setTypeface(typeface);
        }
    }
    /**
     * Needs bindEditText to have run first, because it dereferences both fields.
     */
    public void setModeAndText(int _mode, String text){

        mode = _mode;
        if(text != null) topEditText.setText(text);
        if(mode == 1){
            bottomEditText.setVisibility(GONE);
            topEditText.setBackgroundColor(0xff101010);
        }
    }
    /**
     * Closes the keyboard if it is open, then returns a new bitmap. In mode 0 it is the content
     * size; in any other mode it is the text card, or null if no layout is made.
     */
    Bitmap getImage(){

        if(keyboardOpen){
            toggleKeyboard(false);
        }
        Bitmap result = null;

        if(mode == 0) {

            result = Bitmap.createBitmap(contentWidth, contentHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(result);
            // The background is drawn unscaled at content resolution, unlike onDraw.
            if (backgroundBitmap != null) c.drawBitmap(backgroundBitmap, 0, 0, null);

            StaticLayout l = buildLayout(topEditText, 0);
            if (l != null) {
                l.draw(c);
            }

            StaticLayout l2 = buildLayout(bottomEditText, 0);
            if (l2 != null) {
                // Shifts the bottom layout down so its last line ends at the bitmap's bottom edge.
                c.translate(0, contentHeight - l2.getHeight());
                l2.draw(c);
            }
        }
        else {
            StaticLayout l = buildLayout(topEditText, 1);
            if(l != null){
                int bitmapWidth = l.getWidth()+padding*2;
                int bitmapHeight = l.getHeight()+padding*2;
                int minSize = 500;

                int xOffset = padding;
                int yOffset = padding;
                // Small cards are grown to at least 500 px per side, and the extra space is split
                // so the text stays centred. For example, a 300x100 layout gives 400x200, which
                // becomes 500x500 with offsets 100 and 200.
                if(bitmapWidth < minSize){
                    xOffset += (minSize-bitmapWidth) / 2;
                    bitmapWidth = minSize;
                }
                if(bitmapHeight < minSize){
                    yOffset += (minSize-bitmapHeight) / 2;
                    bitmapHeight = minSize;
                }

                result = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(result);
                c.drawColor(0xff050505);
                c.drawRect(0, 0, bitmapWidth, bitmapHeight, getPaint());

                // save and restore undo the text offset so the border below is positioned from the
                // bitmap origin.
                c.save();
                c.translate(xOffset, yOffset);
                l.draw(c);
                c.restore();

                Paint strokePaint = new Paint();
                strokePaint.setColor(0xff008b8b);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(strokeWidth);
                strokePaint.setStrokeJoin(Paint.Join.ROUND);
                // A stroke straddles its path, so shifting by half the width keeps it inside the
                // bitmap. With width 6, the rect 0..w-6 moves to 3..w-3 and the stroke covers
                // 0..w.
                c.translate(strokeWidth*0.5f, strokeWidth*0.5f);
                c.drawRect(0, 0, bitmapWidth-strokeWidth, bitmapHeight-strokeWidth, strokePaint);
            }
        }

        return result;

    }
    /**
     * Returns an opaque fill paint with its default color, used to cover the whole card before the
     * text is drawn.
     */
    Paint getPaint(){
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setAlpha(255);

        return p;
    }
    /**
     * Id 1 binds the top field and id 2 the bottom field; any other id still gets the styling but
     * is not stored.
     */
    void bindEditText(EditText et, int id){
        switch (id){
            case 1:
                topEditText = et;
                break;
            case 2:
                bottomEditText = et;
                break;
        }
        et.setBackgroundColor(0x22ff0000);

        Paint textPaint = et.getPaint();
        int color = Color.WHITE;
        float below = AppHelper.dpToPx(getContext(), 1);
        textPaint.setColor(color);
        textPaint.setAntiAlias(true);
        textPaint.setShadowLayer(below, below, below, Color.BLACK);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // This is in sp, which matches the slider's progress + 10 mapping, so 20 sp corresponds to
        // progress 10.
        et.setTextSize(20);

        et.setPadding(0,0,0,0);

        et.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    // Converts the focused field's pixel size back to sp and subtracts 10, which
                    // is the inverse of the slider's mapping.
                    sizeSlider.setProgress((int)(((EditText)view).getTextSize()/getResources().getDisplayMetrics().scaledDensity)-10);
                }
            }
        });
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev){
        super.onTouchEvent(ev);

        if(ev.getAction()== MotionEvent.ACTION_DOWN && keyboardOpen){
            toggleKeyboard(false);
            return true;
        }
        return false;
    }

    /**
     * toggleSoftInput flips the keyboard's current state, so both branches make the same call and
     * the direction depends on the state at the time. Callers ask to close only when keyboardOpen
     * is true. Exceptions are printed and swallowed.
     */
    public void toggleKeyboard(final boolean show){
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (show) {
                requestFocus();
                Log.i("***INPUT", "OPEN");
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
            else {
                Log.i("***INPUT", "CLOSE");
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        canvas.drawColor(Color.BLACK);

        // Scales the canvas so the content-sized bitmap fits the view, using the same scale that
        // sized the fields.
        canvas.scale(scale, scale);
        if(backgroundBitmap != null) canvas.drawBitmap(backgroundBitmap, 0, 0, null);

    }

    public void setBitmap(Bitmap bmp){
        backgroundBitmap = bmp;
    }

    /**
     * The range 0..50 maps to 10..60 sp text, and the start of 10 gives 20 sp, the size
     * bindEditText sets.
     */
    public void setSlider(SeekBar _sizeSlider){
        sizeSlider = _sizeSlider;
        sizeSlider.setMax(50);
        sizeSlider.setProgress(10);

        sizeSlider.setProgressDrawable(new TagIconDrawable(getContext()));

        sizeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){

                    if(keyboardOpen){
                        toggleKeyboard(false);
                    }

                    // The change goes to the bottom field if the input method is attached to it,
                    // and otherwise to the top field.
                    int newSize = progress+10;
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm.isActive(bottomEditText)){
                        bottomEditText.setTextSize(newSize);
                        // The re-anchor is posted so it runs after the field has re-laid out at
                        // the new size and getLayout reports the new height.
                        bottomEditText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                layoutBottomText();
                            }
                        }, 1);
                    }
                    else {
                        topEditText.setTextSize(newSize);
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
    }
}
