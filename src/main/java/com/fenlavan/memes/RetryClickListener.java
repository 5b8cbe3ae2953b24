/*
 * Restarts a failed image load when the reload button is tapped. It cancels any load for the URL
 * and reports the stored Glide exception with the URL and post id. Then it runs showLoading again
 * with the same preview and button.
 */
package com.fenlavan.memes;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final GlideRequestListener listener;
    final com.bumptech.glide.load.engine.GlideException exception;

    RetryClickListener(GlideRequestListener listener, com.bumptech.glide.load.engine.GlideException exception) {
        this.listener = listener;
        this.exception = exception;
    }

    @Override
	public void onClick(View v) {
        AppHelper.cancelImageLoad(listener.adapter.activity, listener.url);
	    AppHelper.reportError(listener.adapter.activity, exception, listener.url, listener.postId);
        listener.adapter.showLoading(listener.postId, listener.url, listener.preview, listener.reload);
    }


}
