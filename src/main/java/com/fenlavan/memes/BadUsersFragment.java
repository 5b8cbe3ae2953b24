/*
 * Shows a scrolling list of users fetched as a JSON array from the server's bad_users.php
 * endpoint. Each row shows an avatar, name, moderator, elapsed time and a colored ban label.
 * loadBadUsers clears the shared users array, which makes the inner adapter show a single spinner
 * row, then sends the request through Ion and stores the parsed array when it returns. The adapter
 * reads the outer fragment's users field directly, so each change to it is followed by
 * notifyDataSetChanged. Tapping a row opens ProfileActivity for that user id.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.TimeZone;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

public class BadUsersFragment extends Fragment {
    RecyclerView listView;
    LinearLayoutManager layoutManager;
    /**
     * Set when loadBadUsers runs before the view exists, so onCreateView starts the deferred load
     * once the list and adapter are built.
     */
    boolean pendingLoad = false;
    /**
     * Row index the list scrolls to after each successful load.
     */
    int scrollPosition = 0;
    /**
     * Parsed server response; null means loading, and the adapter then reports one spinner row
     * instead of user rows.
     */
    JSONArray users;
    BadUserAdapter adapter;

    public BadUsersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Returns the view built on an earlier call, so a recreated fragment view keeps its
        // adapter and data instead of inflating a fresh list.
        if (listView != null) {
            return listView;
        }
        listView = (RecyclerView)inflater.inflate(R.layout.recyleview_fragment,
                container, false);
        layoutManager = new LinearLayoutManager(getContext());
        listView.setLayoutManager(layoutManager);
        adapter = new BadUserAdapter(getContext());
        listView.setAdapter(adapter);
        // Runs a load that was requested before the list existed.
        if(pendingLoad) {
            loadBadUsers();
        }

        return listView;
    }

    public void loadBadUsers() {
        // Without a list and adapter the request cannot update anything, so it is deferred until
        // onCreateView.
        if(listView == null) {
            pendingLoad = true;
            return;
        }
        // Clearing users and notifying switches the list to the single loading row until the
        // response arrives.
        users = null;
        adapter.notifyDataSetChanged();
        String url = AppHelper.baseUrl + "/bad_users.php";

        Log.i("***LOAD DATA BLOCKED", "URL:" + url);
        Ion.with(getContext()).load(url)
                .setBodyParameter("code", "YOUR_ACCESS_CODE").asString().setCallback(new FutureCallback() {
            public void onResult(Exception e, String result) {
                // A failed request leaves result null, so users stays null and the spinner row
                // remains; a body that is not a JSON array is logged and has the same effect.
                if (result != null) {
                    try {
                        users = new JSONArray(result);
                        adapter.notifyDataSetChanged();
                        listView.scrollToPosition(scrollPosition);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onCompleted(Exception exception, Object result) {
                onResult(exception, (String) result);
            }
        });
    }

    public class BadUserAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        Context context;


        BadUserAdapter(Context context) {
            super();
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the loading row used while users is null, type 0 a user row;
            // onCreateViewHolder inflates a layout according to this value.
            if(users == null) return 1;
            return 0;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 0) {
                View view = inflater.inflate(R.layout.item_bad_list, parent, false);
                return new UserViewHolder(view);
            }

            View view = inflater.inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // One slot for the spinner while loading; an empty array gives zero rows.
            if(users == null) return 1;
            return users.length();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
            if(viewHolder instanceof UserViewHolder) {
                try {
                    final JSONObject user = users.getJSONObject(i);
                    final int userId = user.getInt("user_id");
                    String userName = user.getString("name");

                    // Avatar modification time stays 0 when the user has no ava_tm field and is
                    // passed either way to loadAvatar.
                    long avaMtime = 0;

                    if(user.has("ava_tm")) {
                        avaMtime = user.getLong("ava_tm");
                    }
                    AppHelper.loadAvatar(((UserViewHolder)viewHolder).avatar,
                            userId, false, avaMtime);

                    ((UserViewHolder)viewHolder).nameText.setText(userName);
                    ((UserViewHolder)viewHolder).moderatorText.setText(user.getString("moderator"));
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // Epoch milliseconds divided by 1000 give seconds, so date is treated as
                    // seconds; the time zone set above does not change this value. For example,
                    // now 5000 and date 4880 give 120 seconds for formatTimeAgo.
                    long currentTime = calendar.getTime().getTime() / 1000;
                    long publishTime = user.getLong("date");
                    long timeInterval = currentTime - publishTime;

                    ((UserViewHolder)viewHolder).dateText.setText(AppHelper.formatTimeAgo(context, timeInterval));
                    ((UserViewHolder)viewHolder).root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openProfile(userId);
                        }
                    });

                    // Without ban_name, the state text is cleared. With ban_name, ban is required.
                    if(user.has("ban_name")) {
                        int banState = user.getInt("ban");
                        ((UserViewHolder)viewHolder).banStateText.setText(user.getString("ban_name"));
                        int banColor = R.color.colorRedSelected;

                        // Ban state 1 or 4 shows red and 2 yellow; default is written first but
                        // still matches only unlisted values, so ban 3 or 0 gives blue.
                        switch (banState) {
                            default:
                                banColor = R.color.colorBlue;
                                break;
                            case 1:
                                banColor = R.color.colorRedSelected;
                                break;
                            case 2:
                                banColor = R.color.colorYellowSelected;
                                break;
                            case 4:
                                banColor = R.color.colorRedSelected;
                                break;
                        }

                        ((UserViewHolder)viewHolder).banStateText.setTextColor(getResources().
                                getColor(banColor));
                    }
                    else ((UserViewHolder)viewHolder).banStateText.setText("");
                } catch (Exception e) {
                    // A missing required field such as user_id, name, moderator or date is logged
                    // here, leaving the row only partly bound.
                    e.printStackTrace();
                }
            } else if(viewHolder instanceof LoadingViewHolder) {
                ((LoadingViewHolder)viewHolder).spinner.setIndeterminate(true);
            }
        }



        public class UserViewHolder extends RecyclerView.ViewHolder {
            View root;
            ImageView avatar;
            TextView nameText, dateText, moderatorText, banStateText;

            UserViewHolder(View itemView) {
                super(itemView);
                root = itemView;
                avatar = itemView.findViewById(R.id.imgUser);
                nameText = itemView.findViewById(R.id.txtUser);
                moderatorText = itemView.findViewById(R.id.txtModerator);
                dateText = itemView.findViewById(R.id.txtDate);
                banStateText = itemView.findViewById(R.id.txtState);
            }
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar spinner;

            LoadingViewHolder(View itemView) {
                super(itemView);
                spinner = itemView.findViewById(R.id.progressBar1);
            }
        }
    }

    /**
     * Starts ProfileActivity with the user id under the extra key UID.
     */
    void openProfile(int userId) {
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("UID", userId);
        startActivity(intent);
    }
}
