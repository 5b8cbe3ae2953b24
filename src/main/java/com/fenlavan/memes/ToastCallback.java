/*
 * Shows an error string from AppHelper.openChat as a toast, on the activity reached through the
 * menu callback, click listener and holder.
 */
package com.fenlavan.memes;

class ToastCallback implements AppHelper.ErrorCallback {
    final MenuItemCallback menuItemCallback;

    ToastCallback(MenuItemCallback menuItemCallback) {
        this.menuItemCallback = menuItemCallback;
    }

    @Override
    public void onError(String error) {
        menuItemCallback.clickListener.holder.adapter().activity.showToast(error);
    }
}
