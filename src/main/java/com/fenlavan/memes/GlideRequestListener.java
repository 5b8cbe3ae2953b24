/*
 * Reacts to the outcome of one Glide image load started by PostAdapter.showLoading. It keeps that
 * load's post id, URL, preview and reload button so that a retry can repeat the load exactly. On
 * failure the reload button, when there is one, is shown and given a RetryClickListener that
 * carries this listener and the exception. On success a GIF is stopped and given loop count 0.
 * Both callbacks return false, so Glide still puts the error drawable or the loaded image into the
 * preview itself.
 */
package com.fenlavan.memes;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Glide listener for showLoading. On failure it wires the retry button, and on success it adjusts
 * GifDrawable drawables.
 */
class GlideRequestListener implements RequestListener {
    final int postId;
    final ImageView preview;
    final View reload;
    final String url;
    final PostAdapter adapter;

    GlideRequestListener(PostAdapter adapter, View reload, String url, int postId, ImageView preview) {
        this.adapter = adapter;
        this.reload = reload;
        this.url = url;
        this.postId = postId;
        this.preview = preview;
    }

    @Override
	public boolean onLoadFailed(GlideException loadException, Object model, Target target, boolean isFirstResource) {
	    Log.i("****FAIL LOAD", "POS:");

	    if (reload != null) {
	        reload.setVisibility(View.VISIBLE);
	        reload.setOnClickListener(new RetryClickListener(this, loadException));
	    }
	    return false;
	}

    @Override
	public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
	    // Glide passes the resource as Object. The cast assumes a Drawable, which is what a load
	    // into an ImageView produces.
	    return handleReady((Drawable) resource, model, target, dataSource, isFirstResource);
	}

    public boolean handleReady(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        if (drawable instanceof GifDrawable) {
            if(AppHelper.debug){
                Log.i("****READY","DR:"+drawable);
            }

            GifDrawable d = (GifDrawable)drawable;
            d.stop();
            d.setLoopCount(0);
        }
	    return false;
	}


}
