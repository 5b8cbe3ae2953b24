/*
 * Shows a bottom sheet of add-content options, reports the tapped option to the listener given at
 * construction, then closes. onCreateView inflates the layout and ties each option view to an
 * integer code through bindOption. Code 1 also reads the current clipboard text and passes it as
 * data; every other code passes null. onStart then expands the sheet fully, which needs the view
 * from onCreateView to be attached to its parent by then.
 */
package app.picker;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenlavan.memes.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class AddContentSheet extends BottomSheetDialogFragment {
    public interface ContentListener {
        void onContentSelected(int ctype, String data);
    }
    View rootView;
    ProgressBar progressBar;
    Context context;
    ContentListener listener = null;
    /**
     * The context is kept for the clipboard lookup in bindOption. The listener may be null.
     */
    public AddContentSheet(Context c, ContentListener l) {
        context = c;
        listener = l;
    }
    /**
     * With no listener set, nothing is reported and dismiss() is not reached either.
     */
    void notifyContentChosen(int ctype, String data) {
        if(listener != null) {
            listener.onContentSelected(ctype, data);
            dismiss();
        }
    }
    /**
     * Ties one option view to its code. Only codes 0 to 4, 6 and 7 are bound below, so a listener
     * never sees 5 from this sheet.
     */
    void bindOption(View v, int ctype) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ctype == 1) {
                    // Stays empty when the clipboard has no clip, holds no text or cannot be read
                    // (the catch below swallows the failure). Code 1 is then still reported, with "".
                    String text = "";
                    try {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        CharSequence clip = clipboard.getPrimaryClip().getItemAt(0).getText();
                        // Appending to the String turns any CharSequence, styled text included,
                        // into plain text.
                        if (clip != null) text += clip;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    notifyContentChosen(1, text);
                } else  {
                    notifyContentChosen(ctype, null);
                }

            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dlg_add_content, container, false);
        ImageView btnClose = rootView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        progressBar = rootView.findViewById(R.id.pbLoading);
        // The spinner starts hidden, and nothing in this class shows it again.
        progressBar.setVisibility(View.GONE);

        bindOption(rootView.findViewById(R.id.btn_add0), 0);
        bindOption(rootView.findViewById(R.id.btn_add1), 1);
        bindOption(rootView.findViewById(R.id.btn_add2), 2);
        bindOption(rootView.findViewById(R.id.btn_add3), 3);
        bindOption(rootView.findViewById(R.id.btn_add4), 4);
        bindOption(rootView.findViewById(R.id.btn_add6), 6);
        bindOption(rootView.findViewById(R.id.btn_add7), 7);

        return rootView;
    }
    @Override
    public void onStart() {
        super.onStart();
        // The BottomSheetBehavior sits on the sheet's parent view, which exists only once the
        // dialog has attached rootView, so this is done in onStart and not in onCreateView.
        behavior =  BottomSheetBehavior.from((View)rootView.getParent());
        // Opens fully expanded instead of at the default peek height.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
    BottomSheetBehavior behavior;

}
