package com.fenlavan.memes;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import p6.i_2;

/**
 * Glide listener for showLoading. On failure it wires the retry button, and on success it adjusts
 * k6.c_2 drawables.
 */
class GlideRequestListener implements o6.e_2 {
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

    /**
     * Receives the load exception. The reload button, when present, retries with this listener's
     * url and post.
     */
    @Override
	public boolean a(z5.q_2 loadException, Object model, i_2 target, boolean isFirstResource) {
	    Log.i("****FAIL LOAD", "POS:");

	    if (reload != null) {
	        reload.setVisibility(View.VISIBLE);
	        reload.setOnClickListener(new RetryClickListener(this, loadException));
	    }
	    return false;
	}

    @Override
	public boolean b(Object obj, Object obj2, i_2 target, x5.a_2 dataSource, boolean isFirstResource) {
	    return handleReady((Drawable) obj, obj2, target, dataSource, isFirstResource);
	}

    /**
     * Other drawable types are left as they are. false is returned in every case.
     */
    public boolean handleReady(Drawable drawable, Object model, i_2 target, x5.a_2 dataSource, boolean isFirstResource) {
        if (drawable instanceof k6.c_2) {
            if(AppHelper.debug){
                Log.i("****READY","DR:"+drawable);
            }

            k6.c_2 d = (k6.c_2)drawable;
            d.stop();
            d.n(0);
        }
	    return false;
	}


}
