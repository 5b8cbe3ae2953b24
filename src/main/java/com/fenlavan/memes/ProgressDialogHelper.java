/*
 * Wraps a Material alert dialog whose only content is a ProgressBar inflated from dlg_progress,
 * and exposes the dialog and bar settings callers need. The constructor builds the dialog but does
 * not show it. Callers set title, buttons, cancel rules and progress first, then call show.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ProgressDialogHelper {
    AlertDialog dialog;
    ProgressBar progressBar;
    Context context;

    public ProgressDialogHelper(Context context) {
        this.context = context;
        View progressView = LayoutInflater.from(context).inflate(R.layout.dlg_progress, null, false);
        // The layout's root view must itself be a ProgressBar, or this cast throws.
        progressBar = (ProgressBar) progressView;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(progressBar);
        dialog = builder.create();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void addButton(int button, String title, DialogInterface.OnClickListener listener) {
        dialog.setButton(button, title, listener);
    }

    public void setCancelable(boolean value) {
        dialog.setCancelable(value);
    }

    public void setCanceledOnTouchOutside(boolean value) {
        dialog.setCanceledOnTouchOutside(value);
    }

    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    public void setProgress(int value) {
        progressBar.setProgress(value);
    }

    /**
     * Accepts a style constant but changes nothing, so the bar's look comes from the layout alone.
     */
    public void setStyle(int style) {
    }

    public void setTitleRes(int resource) {
        dialog.setTitle(resource);
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }
}
