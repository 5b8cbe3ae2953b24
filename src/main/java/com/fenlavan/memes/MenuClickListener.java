/*
 * Opens the author popup menu for one post row when its author menu button is tapped. The first
 * item reads Follow or Unfollow from the post's is_followed flag, which counts as false when the
 * key is absent. Items 2, 12 and 15 offer chat, block and report, and -1 cancels. The holder,
 * author id, name and avatar time stay in this listener so MenuItemCallback, which receives it
 * together with the tapped view, can act on the chosen id. Any exception while building the menu
 * is only printed.
 */
package com.fenlavan.memes;

import android.view.View;

class MenuClickListener implements View.OnClickListener {
    final PostAdapter.PostViewHolder holder;
    final int avatarTime;
    final int userId;
    final String authorName;

    MenuClickListener(PostAdapter.PostViewHolder holder, int userId, String authorName, int avatarTime) {
        this.holder = holder;
        this.userId = userId;
        this.authorName = authorName;
        this.avatarTime = avatarTime;
    }

    @Override
	public void onClick(View v) {
        try {

            boolean followed=false;
            if(holder.post.has("is_followed")){
                followed = holder.post.getBoolean("is_followed");
            }

            PopupMenu popupMenu = new PopupMenu(holder.adapter().activity);
            popupMenu.addItem(new PopupMenu.MenuItem2(1,followed ? R.string.str_btn_unfollow : R.string.str_btn_follow, 0));
            popupMenu.addItem(new PopupMenu.MenuItem2(2,R.string.chat_str_menu_write, 0))
                    .addItem(new PopupMenu.MenuItem2(12,R.string.str_post_menu_block_user, 0))
                    .addItem(new PopupMenu.MenuItem2(15, R.string.str_post_menu_report_user, 0))
                    .addItem(new PopupMenu.MenuItem2())
                    .addItem(new PopupMenu.MenuItem2(-1, R.string.str_menu_cancel, 0));

            popupMenu.setOnItemSelectedListener(new MenuItemCallback(this, v));
            popupMenu.show(holder.adapter().activity.recyclerView);


        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
