/*
 * Displays a horizontal row of tags from a JSONArray, optionally followed by an add entry, and
 * reports taps to a TagListener. The constructor attaches itself and a horizontal
 * LinearLayoutManager to the given RecyclerView, so constructing the adapter is enough to show it.
 * setTags then replaces the array and refreshes the rows. Each tag object needs "tag_id" and
 * "tag_name"; mode chooses the row layout and text color, and buildTagQuery turns the same array
 * into query parameters.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private LayoutInflater inflater;
    Context context;
    private RecyclerView recyclerView;
    /**
     * JSON objects with "tag_id" and "tag_name"; null means no tags are set, leaving at most the
     * add entry.
     */
    JSONArray tags = null;
    boolean hasAddButton = false;
    TagListener listener = null;
    /**
     * Only decides whether the add entry is shown: it appears only while there are fewer tags than
     * this. Tags beyond this count are still all listed.
     */
    int maxVisible = 4;
    /**
     * 1 selects the shorts_tag layout; 0 uses item_tag and colors tag text green; any other value
     * uses item_tag with the layout's own text color.
     */
    int mode;
    LinearLayoutManager layoutManager;

    interface TagListener
    {
        void onTagClick(int tagId, String tagName);
        void onTagLongClick(int tagId, String tagName);
        void onAddClick();
    }

    class TagViewHolder extends RecyclerView.ViewHolder
    {
        View rootView;
        TextView tagText;
        TagViewHolder(View itemView)
        {
            super(itemView);
            rootView = itemView;
            tagText = itemView.findViewById(R.id.txtTag);
        }
    }

    public TagAdapter(RecyclerView recyclerView, int mode)
    {
        this.mode = mode;
        // When AppHelper.debug is set, the add entry stays available until there are 20 tags.
        if (AppHelper.debug) {
            maxVisible = 20;
        }
        this.recyclerView = recyclerView;
        this.context = recyclerView.getContext();
        this.inflater = LayoutInflater.from(recyclerView.getContext());
        // The adapter attaches itself here, so callers only construct it and then call setTags.
        recyclerView.setAdapter(this);

        layoutManager = new LinearLayoutManager(recyclerView.getContext());
        // horizontal orientation
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Two tags "a" and "b" give "&tags[]=a&tags[]=b", each name URL-encoded. If tags is null or
     * an entry lacks "tag_name", the whole filter becomes "".
     */
    public String buildTagQuery()
    {
        String tagFilter = "";
        try {
            for (int i = 0; i < tags.length(); i++) {
                String tag = tags.getJSONObject(i).getString("tag_name");
                tagFilter = tagFilter + "&tags[]=" + URLEncoder.encode(tag, "UTF-8");
            }
            return tagFilter;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public void setTags(JSONArray tags, boolean hasAddButton)
    {
        this.tags = tags;
        this.hasAddButton = hasAddButton;
        notifyDataSetChanged();
    }

    public void setListener(TagListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        // Example with maxVisible 4 and hasAddButton true: 3 tags give 4 rows with the add entry
        // last, 4 tags give 4 rows with no add entry, and null tags give 1.
        if (tags == null) {
            return hasAddButton ? 1 : 0;
        }
        int count = tags.length();
        if (count < maxVisible && hasAddButton) {
            count++;
        }
        return count;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        TagViewHolder holder = (TagViewHolder)viewHolder;
        try {
            // The add entry is the row just past the last tag, or the only row when tags is null;
            // it exists only when getItemCount counted it.
            if (tags == null || position == tags.length()) {
                holder.tagText.setText(R.string.str_tag_add_ask);
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAddClick();
                        }
                    }
                });
            } else {
                if (mode == 0) {
                    holder.tagText.setTextColor(context.getResources().getColor(R.color.colorGreenSelected));
                }
                // getInt and getString throw JSONException when a key is missing; the catch below
                // then leaves the row with whatever text and listeners the holder already had.
                JSONObject tag = tags.getJSONObject(position);
                final int tagId = tag.getInt("tag_id");
                final String tagName = tag.getString("tag_name");
                holder.tagText.setText("#"+tagName);
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onTagClick(tagId, tagName);
                        }
                    }
                });
                // The long-click listener is attached only when AppHelper.debug is set.
                if (AppHelper.debug) {
                    holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (listener != null) {
                                listener.onTagLongClick(tagId, tagName);
                                // Returning true consumes the long press, so the ordinary click
                                // listener does not fire for the same touch.
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View rootView = null;
        // The layout depends only on mode, so every holder this adapter creates uses the same
        // layout and getItemViewType needs no override.
        if (mode == 1) {
            rootView = inflater.inflate(R.layout.shorts_tag, parent, false);
        } else {
            rootView = inflater.inflate(R.layout.item_tag, parent, false);
        }
        return new TagViewHolder(rootView);
    }
}
