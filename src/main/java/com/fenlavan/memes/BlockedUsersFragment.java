/*
 * Shows and edits the current user's block list on one screen with two tabs: blocked tags
 * (blockType 1) and blocked users (blockType 2). reload fetches the list for the chosen tab as a
 * JSON array from user_blocked.php into items. The inner adapter renders that array below an add
 * row. Adding goes through the tag or user picker dialogs and removal through confirm dialogs, and
 * every server change goes through sendBlockRequest, which calls doblock.php and then reloads.
 * userId must be set from outside before reload fetches anything, and a reload asked for before
 * the view exists is deferred through pendingLoad.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the pick listener for both picker dialogs opened from the add row.
 */
public class BlockedUsersFragment extends Fragment implements TagPickerDialog.OnTagPickedListener, UserPickerDialog.OnUserPickedListener {

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    BlockedUsersAdapter adapter;
    /**
     * Rows from the last user_blocked.php response; null while a request is pending, which makes
     * the adapter show a single loading row instead of the list.
     */
    JSONArray items;
    View rootView;
    /**
     * Id of the user whose list is shown; 0 means it has not been set, and reload then returns
     * without fetching.
     */
    public int userId;
    /**
     * Set when reload runs before onCreateView has built the list, so that the first onCreateView
     * performs the load.
     */
    boolean pendingLoad = false;
    /**
     * Position scrolled to after each load; nothing in this class changes it from 0, so each load
     * returns to the top.
     */
    int scrollPosition = 0;
    /**
     * Selected tab: 1 for tags, 2 for users. It also serves as the view type of every data row and
     * as the type parameter of both server calls.
     */
    int blockType = 1;
    Button tagsButton;
    Button usersButton;


    @Override
    public void onTagSelected(int tagId, String tagName) {
        // A picked tag is blocked: act 1 adds it, with bt 0 and the current blockType in the
        // request.
        sendBlockRequest(1, tagId, 0);
    }

    @Override
    public void onUserSelected(int user_id) {
        // A picked user is not sent to the server here; the pick opens that user's profile.
        AppHelper.openProfile(getContext(), user_id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept, so a repeat onCreateView hands back the same tree, and
        // the adapter and buttons made below are reused.
        if (rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.user_blocked_fragment, container, false);

        recyclerView = rootView.findViewById(R.id.rv);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new BlockedUsersAdapter(getContext());
        recyclerView.setAdapter(adapter);

        tagsButton = rootView.findViewById(R.id.btnTags);
        tagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // blockType must change before reload, because reload reads it for the button
                // colours, the URL and the row types.
                blockType = 1;

                reload();
            }
        });

        usersButton = rootView.findViewById(R.id.btnUsers);
        usersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                blockType = 2;
                reload();
            }
        });

        // Performs a reload that was asked for before the list existed.
        if (pendingLoad) {
            reload();
        }

        return rootView;
    }

    /**
     * Asks before removing a tag. The message template depends on blockType, and name is put into
     * it by String.format. Yes sends act 0 with the same id and bt 0.
     */
    void confirmDelete(int id, String name) {
        MaterialAlertDialogBuilder builderSingle = new MaterialAlertDialogBuilder(getContext());

        String txt = "";
        if(blockType == 1)
            txt = String.format(getString(R.string.dlg_delete_tag_text), name);
        else
            txt = String.format(getString(R.string.dlg_delete_user_text), name);

        builderSingle.setMessage(txt);
        builderSingle.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendBlockRequest(0, id, 0);
                dialog.dismiss();
            }
        });
        builderSingle.setNegativeButton(getString(R.string.str_no),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
            }
        });
        builderSingle.create().show();
    }


    /**
     * Refetches the list for the current tab. Clearing items first makes getItemCount return 1, so
     * the adapter shows the loading row until a response arrives.
     */
    public void reload() {
        if (userId == 0) //не инициализировали пользователя
            return;

        if (recyclerView == null) {
            pendingLoad = true;
            return;
        }

        // Both buttons are greyed first, then the current tab's button is coloured with the
        // selected green.
        tagsButton.setTextColor(getResources().getColor(R.color.colorGrey));
        usersButton.setTextColor(getResources().getColor(R.color.colorGrey));

        if(blockType == 1)
            tagsButton.setTextColor(getResources().getColor(R.color.colorGreenSelected));
        else
            usersButton.setTextColor(getResources().getColor(R.color.colorGreenSelected));

        items = null;
        adapter.notifyDataSetChanged();


        final int type = blockType;
        // For example, userId 7 on the users tab gives baseUrl + "/user_blocked.php?uid=7&type=2".
        String url = AppHelper.baseUrl + "/user_blocked.php?uid=" + userId + "&type=" + blockType;

        Log.i("***LOAD DATA BLOCKED", "URL:" + url);

        Builders.Any.B httpRequest = Ion.with(getContext()).load(url);
        // Ion reports through onCompleted, which casts the result to String and passes it to
        // onResponse. A null result leaves items null, so the loading row stays.
        httpRequest.asString().setCallback(new FutureCallback() {
            public void onResponse(Exception error, String result) {
                // The list of the kind asked for only; a switch meanwhile has asked again.
                if (result != null && type == blockType) {
                    try {
                        // A body that is not a JSON array throws here and is only logged, which
                        // also keeps the loading row.
                        items = new JSONArray(result);

                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(scrollPosition);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onCompleted(Exception error, Object result) {
                onResponse(error, (String) result);
            }
        });


    }

    /**
     * act chooses the operation (the calls in this class use 1 to add and 0 to remove), blockedID
     * is the tag or user id, and bt is the stored block kind of a user row, or 0 for tags. The
     * type sent is the current blockType. The callback reloads the list whatever the outcome,
     * including an error, so the screen is refetched after every call.
     */
    void sendBlockRequest(int act, int blockedID, int bt) {
        String url = AppHelper.baseUrl + "/doblock.php?blocked_id=" + blockedID +  "&act=" + act + "&type=" + blockType + "&uid=" + userId + "&bt=" + bt;

        if (AppHelper.debug) Log.i("***BLOCK PROC", "URL:" + url);

        Builders.Any.B httpRequest = Ion.with(getContext()).load(url);
        httpRequest.asString().setCallback(new FutureCallback() {
            public void onResponse(Exception error, String result) {
                reload();
            }

            @Override
            public void onCompleted(Exception error, Object result) {
                onResponse(error, (String) result);
            }
        });
    }

    /**
     * Unblock confirmation for a user row. The name is HTML-escaped before it goes into the
     * markup, so characters such as < or & in it show as text. FROM_HTML_MODE_LEGACY is used from
     * Android N, and the one-argument fromHtml below it.
     */
    void confirmUnblock(final int blockedID, String blockedName, final int bt) {
        String unblockText = getString(R.string.str_text_unblock);

        String html = getString(R.string.str_menu_unblock) + " <font color=\"#0287D0\">@" + TextUtils.htmlEncode(blockedName) + "</font>  ?<br><br>";
        html += unblockText;

        Spanned message;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            message = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            message = Html.fromHtml(html);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.str_menu_unblock,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The row's own block type goes back as bt, together with act 0.
                        sendBlockRequest(0, blockedID, bt);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(R.string.str_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Row layout: while items is null, there is one loading row. Otherwise position 0 is the add
     * row and every other position shows items[position - 1], so every item is shown below it.
     */
    public class BlockedUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
        /**
         * Created from the context passed in onCreateView and used for all row layouts.
         */
        private LayoutInflater inflater;

        public class TagViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            ImageButton deleteButton;
            TextView tagName;

            TagViewHolder(View view) {
                super(view);

                itemView = view;

                tagName = view.findViewById(R.id.txtTag);
                deleteButton = view.findViewById(R.id.btnDel);
            }
        }

        public class UserViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            ImageButton deleteButton;
            TextView nameText;
            ImageView avatar;
            TextView stateText;

            UserViewHolder(View view) {
                super(view);
                itemView = view;

                avatar = view.findViewById(R.id.imgUser);
                nameText = view.findViewById(R.id.txtUser);
                stateText = view.findViewById(R.id.txtState);
                deleteButton = view.findViewById(R.id.btnDel);
            }
        }

        public class AddViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            Button addButton;

            AddViewHolder(View view) {
                super(view);
                itemView = view;

                addButton = view.findViewById(R.id.btnAdd);
            }
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            LoadingViewHolder(View itemView) {
                super(itemView);

                progressBar = itemView.findViewById(R.id.progressBar1);
            }
        }


        BlockedUsersAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // No data yet means a single loading row.
            if (items == null)
                return 1; //кнопка загрузки

            // One extra row for the add button: 3 items give 4 rows.
            return items.length() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // View types are 0 for loading, 1 for a tag, 2 for a user and 3 for the add row.
            if(items == null)
                return 0;

            // the first row holds the add button
            if(position == 0)
                return 3;

            // Data rows take blockType, so every row after the add row is built as a tag row or
            // every one as a user row, following the current tab.
            return blockType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any type other than 1, 2 or 3 gets the loading layout, and that is where type 0 ends
            // up.
            if(viewType == 1) {
                View view = inflater.inflate(R.layout.item_blocked_tag, parent, false);
                return new TagViewHolder(view);
            }

            if(viewType == 2) {
                View view = inflater.inflate(R.layout.item_blocked_user, parent, false);
                return new UserViewHolder(view);
            }

            if(viewType == 3) {
                View view = inflater.inflate(R.layout.item_add, parent, false);
                return new AddViewHolder(view);
            }

            View view = inflater.inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The listener is set again on each bind and reads blockType at click time, so the
            // picker that opens follows the current tab. The fragment itself is passed as the pick
            // listener.
            if (holder instanceof AddViewHolder) {
                final AddViewHolder viewHolder = (AddViewHolder)holder;

                viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(blockType == 1) {
                            TagPickerDialog.show(getContext(), getString(R.string.str_add_tag_hint), BlockedUsersFragment.this);
                        }
                        else {
                            UserPickerDialog.show(getContext(), getString(R.string.str_add_user_hint), BlockedUsersFragment.this);
                        }
                    }
                });

                return;
            }

            if(holder instanceof UserViewHolder) {
                try {
                    final UserViewHolder viewHolder = (UserViewHolder)holder;

                    // Data rows are offset by one because of the add row: position 1 reads
                    // items[0].
                    JSONObject item = items.getJSONObject(position - 1);

                    final int userId = item.getInt("user_id");
                    final String name = item.getString("name");
                    // Kind of block stored for this user: 1 is shown as blocked and any other
                    // value as ignored. The same value is sent back as bt on unblock.
                    final int type = item.getInt("type");


                    viewHolder.stateText.setText(type == 1 ? R.string.str_state_block : R.string.str_state_ignore);

                    // ava_tm is optional; without it 0 is passed to loadAvatar.
                    long timestamp = 0;
                    if (item.has("ava_tm"))
                        timestamp = item.getLong("ava_tm");

                    if (position != 0) {
                        AppHelper.loadAvatar(viewHolder.avatar, userId, false, timestamp);
                    }

                    viewHolder.nameText.setText(name);

                    viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmUnblock(userId, name, type);
                        }
                    });

                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppHelper.openProfile(getContext(), userId);
                        }
                    });
                } catch(Exception ex) {
                    // A missing or mistyped field ends the bind here and is only logged, so views
                    // not yet set keep the content left from a recycled row.
                    ex.printStackTrace();
                }

                return;
            }

            if(holder instanceof TagViewHolder) {
                try {
                    final TagViewHolder viewHolder = (TagViewHolder) holder;

                    JSONObject item = items.getJSONObject(position - 1);

                    final int tagId = item.getInt("tag_id");
                    final String tagName = item.getString("tag_name");

                    viewHolder.tagName.setText(tagName);

                    // For tags, both the delete button and a tap on the whole row open the same
                    // delete confirmation.
                    viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDelete(tagId, tagName);
                        }
                    });

                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDelete(tagId, tagName);
                        }
                    });
                } catch(Exception ex) {
                    ex.printStackTrace();
                }

                return;
            }

            if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;

                // The loading row shows a spinner with no progress value.
                loadingViewHolder.progressBar.setIndeterminate(true);

                return;
            }
        }
    }



}
