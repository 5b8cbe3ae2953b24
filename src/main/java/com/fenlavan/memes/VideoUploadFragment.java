/*
 * Plays a picked video in an ExoPlayer preview inside CreateActivity and lets the user tag it
 * before uploading. Tag editing works on a shared JSONArray through TagAdapter and
 * TagPickerDialog, as on the image upload screen. onCreateView builds and starts the player, which
 * onDestroy releases. A listener rewinds and pauses at the end, and a mute button toggles the
 * volume. showUploadDialog checks the clip length and offers the upload button only for clips of
 * five minutes or less; startUpload then passes a progress dialog, videoUri and the tag query to
 * activity.uploadVideo.
 */
package com.fenlavan.memes;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class VideoUploadFragment extends Fragment implements TagAdapter.TagListener, TagPickerDialog.OnTagPickedListener {
    CreateActivity activity;
    ExoPlayer player;
    /**
     * Toggled by the mute button; updateMuteButton maps it to a volume and an icon.
     */
    boolean muted = false;
    boolean uploading;
    /**
     * Read by onCreateView to load the player and by hasValidLength through its path.
     */
    Uri videoUri;
    RecyclerView tagsBar;
    TagAdapter tagAdapter;
    JSONArray tags = new JSONArray();

    public VideoUploadFragment() {
    }

    @Override
    public void onTagSelected(int position, String item) {
        Log.i("***ADD TAG", "ID: " + item);
        try {
            JSONObject tag = new JSONObject();
            tag.put("tag_id", 0);
            tag.put("tag_name", item);
            // Appended even if the name is already present, since no duplicate check is made.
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
                // Keeps only tags whose name differs from item ignoring case; tags Cat, dog, CAT
                // with item cat leave only dog.
                if (!tag.getString("tag_name").equalsIgnoreCase(item)) {
                    newList.put(tag);
                }
            }
            tags = newList;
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
        View view = inflater.inflate(R.layout.upload_video_fragment, container, false);

        try {
            // DefaultDataSource reads file and content URIs, so the picked uri plays directly.
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(new DefaultDataSource.Factory(activity));
            player = new ExoPlayer.Builder(activity)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .build();

            PlayerView playerView = view.findViewById(R.id.videoView);
            playerView.setPlayer(player);
            // Controls hide 2.5 seconds after the last interaction and appear on their own when
            // playback starts, pauses or ends.
            playerView.setControllerShowTimeoutMs(2500);
            playerView.setControllerAutoShow(true);

            // Build the media item.
            MediaItem mediaItem = MediaItem.fromUri(videoUri);
            // Set the media item to be played.
            player.setMediaItem(mediaItem);

            // Only onPlaybackStateChanged adds behavior; the other overrides just delegate to the
            // interface defaults.
            player.addListener(new Player.Listener() {
                @Override
                public void onEvents(Player player, Player.Events events) {
                    Player.Listener.super.onEvents(player, events);
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    // 4: playback ended, rewind and pause
                    if (state == Player.STATE_ENDED) {
                        // Seeking to 1 ms and clearing play-when-ready leaves the preview paused
                        // at the start, ready to play again.
                        player.seekTo(1L);
                        player.setPlayWhenReady(false);
                    }
                }

                @Override
                public void onIsLoadingChanged(boolean isLoading) {
                    Player.Listener.super.onIsLoadingChanged(isLoading);
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    Player.Listener.super.onIsPlayingChanged(isPlaying);
                }
            });

            // Prepare the player.
            player.prepare();
            // Sets play-when-ready, so playback begins as soon as preparation finishes.
            player.play();
            // Any failure in the player setup above also skips the tag bar and button setup,
            // because they share this try block.
            tagsBar = view.findViewById(R.id.tagsBar);
            tagAdapter = new TagAdapter(tagsBar, 0);
            tagAdapter.setListener(this);
            tagAdapter.setTags(tags, true);
            // The mute and fullscreen buttons are looked up inside the PlayerView, so they must
            // exist in its controller layout.
            View btnMute = playerView.findViewById(R.id.btn_mute);
            btnMute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    muted = !muted;
                    // The clicked view is the ImageView whose icon is updated.
                    updateMuteButton(player, v);
                }
            });

            View btnFull = playerView.findViewById(R.id.btn_fullscreen);
            btnFull.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        try {
            // player is null if onCreateView never built it; release frees the player's decoders
            // and other resources.
            if (player != null) {
                player.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    void showUploadDialog(boolean isError) {
        int messageId = R.string.str_upload_video_title;

        if (isError) {
            messageId = R.string.str_upload_error1;
        }
        // An over-length video overrides any earlier message with error4, and then only the cancel
        // button is offered.
        boolean hasValidLength = hasValidLength();
        if (!hasValidLength) {
            messageId = R.string.str_upload_error4;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setMessage(messageId);
        if (hasValidLength) {
            builder.setPositiveButton(R.string.str_upload_do, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startUpload();
                    dialog.dismiss();
                }
            });
        }
        builder.setNegativeButton(R.string.str_upload_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    boolean hasValidLength() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoUri.getPath());
            String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Duration is read as milliseconds; a 299500 ms clip passes the check and a 301000 ms
            // clip fails it.
            int duration = Integer.parseInt(dur);
            Log.i("***VIDEO LEN", "LEN:" + duration);
            // at most five minutes, in milliseconds
            return duration <= 300000;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Release runs on both paths, and its own failure is only logged so it cannot replace
            // the return value.
            try { retriever.release(); } catch (Exception e) { e.printStackTrace(); }
        }
        // Reached only when the path cannot be read or has no numeric duration, and then the
        // length counts as acceptable.
        return true;
    }

    void updateMuteButton(ExoPlayer player, View button) {
        // The unmuted volume is 0.3 rather than full volume 1.0; muted sets 0.
        float volume = 0.3F;
        if (muted) {
            volume = 0.0F;
        }
        player.setVolume(volume);
        ImageView volumeButton = (ImageView) button;
        if (muted) {
            volumeButton.setImageResource(R.drawable.jz_close_volume);
        } else {
            volumeButton.setImageResource(R.drawable.jz_add_volume);
        }
    }

    void startUpload() {
        uploading = false;
        // Set up as a determinate, non-cancelable progress dialog and passed unshown to
        // uploadVideo with videoUri and the tag query.
        ProgressDialogHelper dialog = new ProgressDialogHelper(activity);
        dialog.setStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitleRes(R.string.str_download_file);
        dialog.setIndeterminate(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        String tagQuery = tagAdapter.buildTagQuery();

        activity.uploadVideo(dialog, videoUri, tagQuery);

    }
}
