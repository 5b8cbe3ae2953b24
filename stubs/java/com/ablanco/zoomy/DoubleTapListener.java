/*
 * Stand-in for the Zoomy library (com.ablanco.zoomy): the double-tap callback that
 * Zoomy.Builder.register() calls with the target view.
 */
package com.ablanco.zoomy;

import android.view.View;

public interface DoubleTapListener {
    void onDoubleTap(View v);
}
