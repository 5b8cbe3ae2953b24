/*
 * Carries out the author menu item picked in a MenuClickListener menu, reaching the adapter and
 * activity through that listener's holder. Item 1 reads is_followed again at pick time and calls
 * followUser with no button, so only the loaded posts' flags change. Item 2 opens a chat unless
 * the allowMessagesKey preference, 1 when unset, is 0; in that case a toast is shown instead. Item
 * 12 asks to block the author and 15 opens the report menu anchored to the tapped view. Any other
 * id does nothing.
 */
package com.fenlavan.memes;

import android.view.View;

class MenuItemCallback implements PopupMenu.OnItemSelectedListener {

    final MenuClickListener clickListener;
    final View view;

    MenuItemCallback(MenuClickListener clickListener, View view) {
        this.clickListener = clickListener;
        this.view = view;
    }

    @Override
	public void onItemSelected(int itemId) {
        if (itemId == 1) {
            try {
                boolean followed = clickListener.holder.post.has("is_followed") && clickListener.holder.post.getBoolean("is_followed");
                clickListener.holder.adapter().followUser(null, clickListener.userId, followed);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        if (itemId == 2) {
            if (clickListener.holder.adapter().prefs.getInt(AppHelper.allowMessagesKey, 1) == 0) {
                PostActivity postActivity = clickListener.holder.adapter().activity;
                postActivity.showToast(postActivity.getString(R.string.chat_str_do_allow_messages));
                return;
            }
            AppHelper.openChat(clickListener.holder.adapter().activity, clickListener.userId, clickListener.authorName, clickListener.avatarTime, new ToastCallback(this));
        }

        if (itemId == 12) {
            clickListener.holder.adapter().activity.confirmBlockUser(clickListener.holder.post);
        }

        if (itemId == 15) {
            clickListener.holder.adapter().activity.showReportMenu(view, clickListener.userId);
        }

    }
}
