/*
 * Previews a picked image inside CreateActivity and lets the user build a tag list before
 * uploading it. The tags JSONArray is shared with a TagAdapter: a tag picked in TagPickerDialog is
 * appended, and tapping a tag rebuilds the array without it. The uri field must be set before
 * onCreateView, which resolves it to a file path for the preview. showUploadDialog asks the user
 * to confirm, then startUpload hands a progress dialog, the uri and the adapter's tag query to
 * activity.uploadImage.
 */
package com.fenlavan.memes;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.koushikdutta.ion.Ion;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadImageFragment extends Fragment implements TagAdapter.TagListener, TagPickerDialog.OnTagPickedListener {
    CreateActivity activity;
    boolean uploading;
    TouchImageView imageView;
    RecyclerView tagsBar;
    TagAdapter tagAdapter;
    Uri uri;
    JSONArray tags = new JSONArray();

    public UploadImageFragment() {
       
    }

    @Override
    public void onTagSelected(int position, String item) {
        Log.i("***ADD TAG", "ID: " + item);
        try {
            JSONObject tag = new JSONObject();
            // New tags get tag_id 0, and removal in onTagClick matches by name only.
            tag.put("tag_id", 0);
            tag.put("tag_name", item);
            // Appended in place with no duplicate check, so picking the same name twice adds two
            // entries.
            tags.put(tag);
            tagAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTagClick(int position, String item) {
        try {
            JSONArray newList = new JSONArray();
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.getJSONObject(i);
                // Drops every tag whose name equals item ignoring case, so duplicates go together;
                // for tags A, b, B and item b only A is kept.
                if (!tag.getString("tag_name").equalsIgnoreCase(item)) {
                    newList.put(tag);
                }
            }
            tags = newList;
            // The filtered array replaces tags, so it is handed to the adapter again before
            // refreshing.
            tagAdapter.setTags(tags, true);
            tagAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTagLongClick(int position, String item) {
    }

    @Override
    public void onAddClick() {
        TagPickerDialog.show(getContext(), getString(R.string.str_add_tag_hint), this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (CreateActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.upload_fragment, null);
        imageView = view.findViewById(R.id.imgView);
        try {
            // PathResolver turns the uri into a file path; a null uri or unresolved path throws,
            // is logged here, and skips the tag bar setup below.
            File file = new File(PathResolver.getPath(activity, uri));
            // noCache makes Ion read the file again rather than reuse a cached copy.
            Ion.with(getContext()).load(file).noCache().intoImageView(imageView);
            AppHelper.setAnimated(imageView, true);
            tagsBar = view.findViewById(R.id.tagsBar);
            tagAdapter = new TagAdapter(tagsBar, 0);
            tagAdapter.setListener(this);
            tagAdapter.maxVisible = 10;
            tagAdapter.setTags(tags, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    void showUploadDialog(boolean isError) {
        int messageId = R.string.str_upload_pic_title;
        // After an error the message changes to the error text, but the same upload and cancel
        // buttons are offered.
        if (isError) {
            messageId = R.string.str_upload_error1;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.str_upload_do, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startUpload();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_upload_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    void startUpload() {
        uploading = false;
        // Set up as determinate and non-cancelable, then passed unshown to uploadImage with the
        // uri and the tag query.
        ProgressDialogHelper dialog = new ProgressDialogHelper(activity);
        dialog.setStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitleRes(R.string.str_download_file);
        dialog.setIndeterminate(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        String tagQuery = tagAdapter.buildTagQuery();
        activity.uploadImage(dialog, uri, 1, tagQuery);
    }
}
