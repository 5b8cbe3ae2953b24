/*
 * Builds a popup menu: callers chain addItem calls, may set a listener, then call show. show
 * inflates a list layout, attaches a MenuAdapter over the shared items list and displays a
 * focusable PopupWindow. Items with id 0 render as dividers; the others render as a title row with
 * an optional icon. Tapping a row dismisses the popup and reports the item id. Click handlers read
 * the popupWindow field, which is assigned only in show.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class PopupMenu {
    public static class MenuItem2 {
        /**
         * title and iconResId hold resource ids; an iconResId of 0 hides the icon, and an itemId
         * of 0 makes the entry a divider.
         */
        int itemId=0, title=0, iconResId=0;

        public MenuItem2(int id, int title, int icon){
            this.itemId=id;
            this.title=title;
            this.iconResId=icon;
        }

        /**
         * Every field is 0, so this entry is rendered as a divider.
         */
        public MenuItem2(){
            this.itemId=0;
            this.title=0;
            this.iconResId=0;
        }
    }

    public interface OnItemSelectedListener{
        void onItemSelected(int id);
    }

    Context context;
    RecyclerView recyclerView;
    PopupWindow popupWindow;
    /**
     * While this is null, tapping a row only closes the popup.
     */
    OnItemSelectedListener listener=null;

    ArrayList items=new ArrayList();

    class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private LayoutInflater inflater;

        MenuAdapter(){
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        // items with id 0 are shown as dividers
        @Override
        public int getItemViewType(int position) {
            // The 1 and 0 returned here must match the viewType check in onCreateViewHolder, where
            // 1 selects the icon row.
            return ((MenuItem2)items.get(position)).itemId!=0?1:0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Divider holders have nothing to bind.
            if (holder instanceof IconViewHolder) {
                final MenuItem2 item=(MenuItem2) items.get(position);

                IconViewHolder viewHolder = (IconViewHolder) holder;
                viewHolder.titleView.setText(item.title);

                // Visibility is set on both branches because a recycled holder may keep the state
                // left by its previous row.
                if(item.iconResId==0)
                    viewHolder.iconView.setVisibility(View.GONE);
                else {
                    viewHolder.iconView.setVisibility(View.VISIBLE);
                    viewHolder.iconView.setImageResource(item.iconResId);
                }

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup closes first, and then the id is reported to any listener.
                        popupWindow.dismiss();
                        if(listener!=null)
                            listener.onItemSelected(item.itemId);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every type other than 1 gets the divider layout.
            if (viewType == 1) {
                return new IconViewHolder(this.inflater.inflate(R.layout.icon_menu_item, parent, false));
            }else {
                return new DividerViewHolder(this.inflater.inflate(R.layout.icon_menu_divider, parent, false));
            }
        }

        class IconViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView titleView;

            IconViewHolder(View v) {
                super(v);
                this.iconView=v.findViewById(R.id.itemIMG);
                this.titleView=v.findViewById(R.id.itemText);
            }
        }

        class DividerViewHolder extends RecyclerView.ViewHolder {

            DividerViewHolder(View v) {
                super(v);
            }
        }
    }

    public PopupMenu(Context context){
        this.context=context;
    }

    public PopupMenu addItem(MenuItem2 item){
        items.add(item);
        return this;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener){
        this.listener=listener;
    }

    public void show(View view){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.popup_menu_list, null);

        LinearLayoutManager layoutManager=new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerView=dialogView.findViewById(R.id.mList);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new MenuAdapter());

        // WRAP_CONTENT sizes the window to its list, and the last argument makes the window
        // focusable.
        popupWindow = new PopupWindow(dialogView, ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.PopupMenuAnimation);
        // Gravity.CENTER with zero offsets centres the popup in the window that holds view; view
        // supplies that window, not a position.
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }
}
