/*
 * Shows the user's chat dialogs in a paged RecyclerView. It fetches them as JSON from the chat
 * server and keeps them in one shared JSONArray that the adapter reads directly. onCreateView
 * builds the list and starts the first load, and a scroll listener asks loadDialogs for more as
 * the end nears. Each reply goes through mergeDialogs, then sortDialogs, then updateUnreadCount.
 * Long-press and blocked-chat taps open showChatMenu, whose choices call setChatState or, after
 * confirmDelete, deleteChat; both patch the shared array from the server reply or reload it. The
 * loading flag keeps loadDialogs from starting a second request while one is pending.
 */
package app.lists;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavan.memes.AppHelper;
import com.fenlavan.memes.PopupMenu;
import com.fenlavan.memes.ProfileActivity;
import com.fenlavan.memes.R;
import com.fenlavan.memes.chat.ChatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class DialogsFragment extends Fragment {
    Context activity;
    RecyclerView list;
    DialogAdapter adapter;
    LinearLayoutManager layoutManager;
    SharedPreferences prefs;
    /**
     * Shared by the adapter, the merge, the sort and the delete and state callbacks; positions in
     * this array are the adapter positions.
     */
    JSONArray dialogs = new JSONArray();
    ProgressBar loadingBar;
    int lastVisibleItem,totalItemCount;
    int pendingScrollPosition = 0;
    boolean loading = false;
    boolean hasMore = true;
    /**
     * Prefetch distance of two pages: a load starts once the last visible row is within this many
     * rows of the end.
     */
    int prefetchThreshold = AppHelper.defaultPageSize * 2;
    int userId=0;
    /**
     * Date of the most recently appended dialog, sent as the dt parameter; 0 means paging starts
     * from the top.
     */
    long lastDate=0;
    /**
     * Number of dialogs held after the last append, sent as the offset parameter.
     */
    int offset=0;
    /**
     * Sum of cnt over all held dialogs, recomputed from scratch by updateUnreadCount.
     */
    int unreadCount=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add menu items here
        inflater.inflate(R.menu.chat_dialogs_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        // Kept for updateUnreadCount, which writes the unread total into these default
        // preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        View view = inflater.inflate(R.layout.chat_dialogs_activity, container, false);
        list = view.findViewById(R.id.mList);
        layoutManager = new LinearLayoutManager(activity);
        list.setLayoutManager(layoutManager);
        adapter = new DialogAdapter(activity);
        list.setAdapter(adapter);

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Example: if prefetchThreshold were 40 and 100 items were loaded, a request
                // starts once the last visible position reaches 60. The loading flag blocks
                // repeats while a request is pending, and hasMore stops paging after an empty
                // page.
                if (!loading && totalItemCount <= lastVisibleItem+prefetchThreshold && hasMore) {
                    // Passes the current offset as fromOffset, so while offset is still 0,
                    // loadDialogs also resets lastDate.
                    loadDialogs(false,offset);
                }
            }
        });
        // The bar is found before the first load because loadDialogs returns at once while
        // loadingBar is null.
        loadingBar   =view.findViewById(R.id.pbLoading);
        loadingBar.setVisibility(View.INVISIBLE);
        loadDialogs(true,offset);
        return view;
    }
    /**
     * Folds a server page into dialogs, keyed by the integer id. A known id is overwritten in
     * place only when its date, cnt or state changed, and an unknown id is appended. Each new item
     * scans the whole array, so a merge costs new × held comparisons. Example: with 20 held
     * dialogs, a page of 5 whose first id is already held with a new cnt replaces that entry at
     * its index and appends the other 4. Offset then becomes 24, and lastDate takes the date of
     * the last appended item.
     */
    void mergeDialogs(JSONArray newDialogs) throws JSONException {
        for (int i = 0; i < newDialogs.length(); i++) {
            JSONObject newDialog = newDialogs.getJSONObject(i);
            boolean isNew = true;

            for (int j = 0; j < dialogs.length(); j++) {
                JSONObject existingDialog = dialogs.getJSONObject(j);

                if (newDialog.getInt("id") == existingDialog.getInt("id")) {
                    isNew = false;

                    // если дата, счётчик или статус отличаются, заменяем
                    if (newDialog.getLong("date") != existingDialog.getLong("date") ||
                            newDialog.getInt("cnt") != existingDialog.getInt("cnt") ||
                            newDialog.getInt("state") != existingDialog.getInt("state")) {
                        dialogs.put(j, newDialog);  // заменяет старый объект
                    }

                    // Ids are treated as unique, so the scan stops at the first match.
                    break;
                }
            }

            if (isNew) {
                dialogs.put(newDialog);  // добавляем новый
                // Only appends move the paging cursor; replacements leave offset and lastDate
                // unchanged.
                offset=dialogs.length();
                lastDate=newDialog.getLong("date");
            }

        }
        if(AppHelper.debug && newDialogs.length()>0)Log.i("***DIALOGS LIST ", "RES:" + newDialogs.getJSONObject(0));
    }


    /**
     * Reads the fragment's dialogs array directly, so every change to that array must be followed
     * by a notify call on this adapter.
     */
    public class DialogAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        Context context;

        DialogAdapter(Context context) {
            this.context=context;
            inflater = LayoutInflater.from(context);
        }

        public class DialogViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            ImageView avatar;
            TextView nameText;
            TextView messageText;
            TextView timeText;
            TextView countText;
            ImageView stateIcon;

            DialogViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                avatar = itemView.findViewById(R.id.imgAVA);
                nameText = itemView.findViewById(R.id.txtName);
                messageText = itemView.findViewById(R.id.txtMessage);
                timeText = itemView.findViewById(R.id.messageTime);
                countText = itemView.findViewById(R.id.messageCount);
                stateIcon = itemView.findViewById(R.id.imgState);
            }
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progressBar1);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The loading row type is used only when dialogs is null; in that case getItemCount
            // reports a single row.
            if (dialogs == null) {
                return 1;
            }

            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.chat_dialog_item, parent, false);
                return new DialogViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // All binding runs in one try block. A missing JSON key or a malformed second_user
            // logs the error and leaves the rest of the row as the recycled view last showed it.
            if (holder instanceof DialogViewHolder) {
                DialogViewHolder holder2 = (DialogViewHolder) holder;
                try {
                    JSONObject json = dialogs.getJSONObject(position);
                    final int chatId=json.getInt("id");
                    final String message=json.getString("message");
                    holder2.messageText.setText(message);
                    final int chatState=json.getInt("state");
                    // State 0 hides the icon; states 1, 2 and 3 show the mute, block and delete
                    // icons.
                    if(chatState==0)holder2.stateIcon.setVisibility(View.GONE);
                    else{
                        holder2.stateIcon.setVisibility(View.VISIBLE);
                        if(chatState==1)holder2.stateIcon.setImageResource(R.drawable.icon_mute);
                        if(chatState==2)holder2.stateIcon.setImageResource(R.drawable.icon_block_user_chat);
                        if(chatState==3)holder2.stateIcon.setImageResource(R.drawable.btn_del);
                    }
                    // The server date is in seconds; multiplying by 1000 gives the milliseconds
                    // SimpleDateFormat expects, so 90 becomes 90000.
                    long updateTime=(json.getLong("date")*1000);

                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                    String updateDate=sdf.format(updateTime);

                    SimpleDateFormat sdfcur = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                    String today=sdfcur.format(new Date());

                    // Both sides are day-level strings in the default locale and time zone, so a
                    // dialog updated on the current calendar day shows only HH:mm and any other
                    // shows the date.
                    if(updateDate.equals(today)){
                        sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        String dateString = sdf.format(updateTime);
                        holder2.timeText.setText(dateString);
                    }
                    else{
                        holder2.timeText.setText(updateDate);
                    }

                    int cnt=json.getInt("cnt");
                    // A zero count hides the badge; any other value is shown as its decimal text.
                    if(cnt==0)holder2.countText.setVisibility(View.GONE);
                    else{
                        holder2.countText.setVisibility(View.VISIBLE);
                        holder2.countText.setText(""+cnt);
                    }


                    final JSONObject secondUser=json.getJSONObject("second_user");
                    final int uid=secondUser.getInt("user_id");
                    final String name=secondUser.getString("name");
                    final int avaTm=secondUser.getInt("ava_tm");

                    AppHelper.loadAvatar(holder2.avatar,uid,false,avaTm);
                    holder2.nameText.setText(name);


                    // Listeners are set anew on every bind, so a recycled row acts on the chat now
                    // bound to it with the chatId, uid and chatState captured here.
                    holder2.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            showChatMenu(chatId,uid,chatState);
                            return true;
                        }
                    });
                    holder2.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // A blocked chat does not open; the tap shows the menu instead, so the
                            // user can unblock or delete it.
                            if(chatState==2){ // ЗАБЛОКИРОВАННЫЙ ЧАТ
                                showChatMenu(chatId,uid,chatState);

                                return;
                            }

                            Intent intent = new Intent(context, ChatActivity.class);
                            intent.putExtra("CHAT_ID",chatId);
                            // UID is this fragment's own userId, which stays 0 unless setUserId
                            // was called; SUID is the other participant taken from second_user.
                            intent.putExtra("UID",userId);
                            intent.putExtra("SUID",uid);
                            intent.putExtra("AVA_TM",avaTm);
                            intent.putExtra("NAME",name);
                            context.startActivity(intent);
                        }
                    });


                    holder2.avatar.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Intent intent = new Intent(context, ProfileActivity.class);
                            intent.putExtra("UID",uid);
                            context.startActivity(intent);
                        }
                    });

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            } else if( holder instanceof  LoadingViewHolder){
                ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            return dialogs == null ? 1 : dialogs.length();
        }
    }


    /**
     * Asks before deleting: only the positive button calls deleteChat, and both buttons dismiss
     * the dialog.
     */
    void confirmDelete(final int chatId){
        MaterialAlertDialogBuilder builder =new MaterialAlertDialogBuilder(activity);
        builder.setMessage(this.getString(R.string.chat_ask_delete_chat));
        builder.setPositiveButton(this.getString(R.string.str_btn_delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteChat(chatId);
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(this.getString(R.string.str_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Recomputes the total rather than adjusting it, so it stays correct after merges, deletions
     * and reloads; entries without cnt add nothing. Example: counts 2, 0 and 5 give 7. apply
     * writes the preference asynchronously.
     */
    void updateUnreadCount(){
        try {
            unreadCount = 0;
            for (int j = 0; j < dialogs.length(); j++) {
                JSONObject existingDialog = dialogs.getJSONObject(j);
                if (existingDialog.has("cnt")) {
                    unreadCount += existingDialog.getInt("cnt");
                }
            }
            if(AppHelper.debug)Log.i("***UNREAD MESSAGE","CNT:"+unreadCount);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(AppHelper.unreadMessageCountKey, unreadCount);
            editor.apply();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to delete the chat. When the JSON reply has a delete key, the matching row
     * is dropped locally with a single-item notification.
     */
    void deleteChat(final int chatId){
        String url =AppHelper.chatUrl+"/check.php?chat_id="+chatId+"&delete=yes";
        if(AppHelper.debug)Log.i("***DELETE CHAT","URL:"+url);

        Ion.with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            if(AppHelper.debug)Log.i("***DELETE CHAT","RESL:"+result);
                            JSONObject json = new JSONObject(result);
                            if(json.has("delete")) {
                                for(int i=0;i<dialogs.length();i++){
                                    JSONObject existingDialog = dialogs.getJSONObject(i);
                                    if (existingDialog.getInt("id") == chatId) {
                                        dialogs.remove(i);
                                        adapter.notifyItemRemoved(i);
                                        return;
                                    }
                                }
                                // Reached only when no held row has this id, so the list is
                                // rebuilt from the first page.
                                loadDialogs(true,0);
                            }

                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    }
                });


    }

    /**
     * isFresh clears the list and resets paging. A fromOffset of 0 resets only offset and lastDate, so
     * the loaded dialogs stay.
     */
    public void loadDialogs(boolean isFresh,int fromOffset) {

        if(loadingBar==null)return;

        if (loading) return;
        // Setting the flag before the request means any call made before the callback runs returns
        // at the loading check.
        setLoading(true);
        pendingScrollPosition = 0;
        if(fromOffset==0){
            offset=0;
            lastDate=0;
        }

        if(isFresh){
            offset=0;
            lastDate=0;
            hasMore=true;
            // A fresh load discards the held dialogs and notifies at once, so the adapter never
            // indexes the old array.
            dialogs=new JSONArray();
            adapter.notifyDataSetChanged();
        }
        // The request pages by offset and lastDate; both are 0 on a fresh load.
        String url =AppHelper.chatUrl+"/dialogs.php?cnt="+AppHelper.minFreeSpaceMb+"&offset="+offset+"&dt="+lastDate;
        if(AppHelper.debug)Log.i("***USER DIALOGS","URL:"+url);

        Ion.with(this)
                .load(url)
                .noCache()
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // A null result means the request failed. The list is left as it was, but
                        // the loading flag is still cleared below so scrolling can retry.
                        if (result != null) {
                            try {
                                if(AppHelper.debug)Log.i("***DIALOGS LIST", "RES:" + result);
                                JSONArray newList = new JSONArray(result);
                                if (newList.length() > 0) {
                                    mergeDialogs(newList);
                                    if (pendingScrollPosition != 0) {
                                        list.scrollToPosition(pendingScrollPosition);
                                    }
                                } else {
                                    // An empty page marks the end and stops the scroll listener
                                    // from asking again until a fresh load sets hasMore back to
                                    // true.
                                    hasMore = false;
                                }
                                // Sorting runs after every successful parse, since appended and
                                // replaced entries may be out of date order.
                                sortDialogs();
                                adapter.notifyDataSetChanged();
                            } catch (Exception error) {
                                error.printStackTrace();
                            }
                            // Runs whenever a result arrived, even if parsing failed, so the
                            // stored count matches whatever dialogs now holds.
                            updateUnreadCount();
                        }
                        setLoading(false);
                    }
                });
    }
    /**
     * Sends the requested state for the chat and the other user. The local row takes the state the
     * server echoes back, not the requested one.
     */
    void setChatState(final int chatId, final int uid, final int state){
        String url =AppHelper.chatUrl+"/check.php?chat_id="+chatId+"&uid="+uid+"&state="+state;
        if(AppHelper.debug)Log.i("***SET CHAT STATE","URL:"+url);

        Ion.with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            if(AppHelper.debug)Log.i("***SET CHAT STATE","RESL:"+result);
                            JSONObject json = new JSONObject(result);
                            if(json.has("state")) {
                                int  newState= json.getInt("state");

                                    for(int i=0;i<dialogs.length();i++){
                                        JSONObject existingDialog = dialogs.getJSONObject(i);
                                        if (existingDialog.getInt("id") == chatId) {
                                            existingDialog.put("state",newState);
                                            // Blocking also clears the unread count shown on the
                                            // row.
                                            if(newState==2)existingDialog.put("cnt",0);
                                            adapter.notifyItemChanged(i);
                                            return;
                                        }
                                    }
                                    // As in deleteChat, a full reload happens only when the chat
                                    // is not found locally.
                                    loadDialogs(true,0);
                                }

                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    }
                });


    }

    /**
     * The flag and the bar's visibility change together; loadingBar must already exist, which
     * loadDialogs checks before calling this.
     */
    void setLoading(boolean state){
        loading=state;
        if(state){
            loadingBar.setVisibility(View.VISIBLE);
        }else{
            loadingBar.setVisibility(View.INVISIBLE);
        }
    }

    public void setUserId(int uid) {
        userId=uid;
    }

    /**
     * Menu ids 1 to 3 stand for delete, mute and block, with labels flipped to unmute or unblock
     * for the current state. Any other id, such as -1 for cancel, does nothing.
     */
    void showChatMenu(final int chatId, final int uid,final int state){
        PopupMenu menu = new PopupMenu(activity)
                .addItem(new PopupMenu.MenuItem2(1, R.string.chat_str_menu_delete_chat, 0))
                .addItem(new PopupMenu.MenuItem2(2, state == 1 ? R.string.chat_str_menu_unmute_user : R.string.chat_str_menu_mute_user, 0))
                .addItem(new PopupMenu.MenuItem2(3, state == 2 ? R.string.chat_str_menu_unblock_user : R.string.chat_str_menu_block_user, 0))
                .addItem(new PopupMenu.MenuItem2())
                .addItem(new PopupMenu.MenuItem2(-1, R.string.str_menu_cancel, 0));


        menu.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int id) {
                if(id==1){ // DELETE CHAT
                    confirmDelete(chatId);
                }else
                if(id==2){ // MUTE CHAT
                    // Toggles between 0 and 1. Example: a muted chat (1) sends 0, while a blocked
                    // chat (2) sends 1, so the mute replaces the block.
                    setChatState(chatId,uid,(state==1)?0:1);
                }else
                if(id==3){ // BLOCK CHAT
                    // Toggles between 0 and 2, so blocking a muted chat replaces the mute.
                    setChatState(chatId,uid,(state==2)?0:2);
                }

            }
        });
        menu.show(list);
    }

    /**
     * Orders dialogs newest first with an in-place exchange sort: each slot i is compared with
     * every later slot and swapped when the later date is larger. Example: dates 5, 9, 7 become 9,
     * 5, 7 after slot 0 and 9, 7, 5 after slot 1.
     */
    void sortDialogs(){
        if(dialogs.length()<2)return;
        try {
            for (int i = 0; i < dialogs.length(); i++) {
                for (int j = i + 1; j < dialogs.length(); j++) {
                    // Both objects are reread on each pass because a swap may have changed what
                    // sits at slot i.
                    JSONObject first = dialogs.getJSONObject(i);
                    JSONObject second = dialogs.getJSONObject(j);

                    if (second.getInt("date") > first.getInt("date")) {
                        dialogs.put(i, second);  // put кладет объект, заменяя старый
                        dialogs.put(j, first);   // и меняет местами
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }
}
