/*
 * Hosts a tabbed pager that always has a "today" page and adds a dialogs page only when the server
 * reports a chat user and the messaging preference allows it. loadUserInfo queries check.php and
 * stores uid, the unread count and isUser, then calls updateInterface. updateInterface tears down
 * the previous pager adapter, tab mediator and listener and rebuilds them. The dialog list is
 * refreshed on tab changes, in onResume, and on local "Events" broadcasts received between onStart
 * and onStop. A menu item can disable messaging, which writes the preference and rebuilds the
 * interface.
 */
package com.fenlavan.memes.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.lists.DialogsFragment;
import app.lists.TodayFragment;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import com.fenlavan.memes.AppHelper;
import com.fenlavan.memes.BaseLocalizedActivity;
import com.fenlavan.memes.R;
import com.fenlavan.memes.UserPickerDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LastInfoActivity extends BaseLocalizedActivity {

    SharedPreferences prefs;
    ProgressBar progressBar;

    /**
     * Indexed by the pager position, with one title for each of the two pages the pager can hold.
     */
    private final int[] tabTitles = {
            R.string.chat_tab_today,
            R.string.chat_tab_dialogs
    };

    ViewPager2 pager;
    TabLayout tabLayout;
    TabLayoutMediator tabMediator;
    TabLayout.OnTabSelectedListener tabListener;
    DialogsFragment dialogsFragment;

    private void setTabTitle(TabLayout.Tab tab,int position) {

        tab.setText(tabTitles[position]);
    }


    /**
     * Set from check.php and handed to the dialogs fragment; it stays 0 until the first successful
     * response.
     */
    int uid=0;
    boolean isUser=false;
    int unreadCount=0;
    /**
     * A snapshot of the messaging preference taken at the last rebuild. onResume compares it with
     * the current value to detect a change.
     */
    int allowed=0;
    boolean initialized=false;

    void loadUserInfo(){

        String url= AppHelper.chatUrl+"/check.php";



        Ion.with(this).load(url)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception err, String res) {
                // The progress bar is hidden on any response, including errors, because it is only
                // shown once in onCreate.
                progressBar.setVisibility(View.INVISIBLE);

                try{
                    // A null or malformed response throws here. The catch leaves uid, unreadCount
                    // and isUser at their previous values, and the interface is still rebuilt
                    // below.
                    JSONObject obj=new JSONObject(res);

                    uid=obj.getInt("uid");

                    if(obj.has("cnt"))
                        unreadCount=obj.getInt("cnt");

                    SharedPreferences.Editor editor=prefs.edit();
                    // Stored even when "cnt" is absent, in which case the previous count is saved.
                    editor.putInt(AppHelper.unreadMessageCountKey,unreadCount);
                    editor.apply();

                    if(obj.has("is_user"))
                        isUser=obj.getBoolean("is_user");

                }catch(Exception e){
                    e.printStackTrace();
                }

                updateInterface();
            }
        });


    }
    public int getIntPref(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }
    /**
     * createFragment returns the prebuilt instances added through addFragment, in insertion order.
     */
    class InfoPagerAdapter extends FragmentStateAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List titles = new ArrayList<>();

        public InfoPagerAdapter(FragmentActivity activity) {
            super(activity);
        }

        @Override
        public Fragment createFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
        }
    }
    /**
     * Wired to both selection and unselection, so it fires whenever tab 0 is entered or left.
     * dialogsFragment is set whenever this listener is attached, because both depend on isUser.
     */
    void refreshOnFirstTab(TabLayout.Tab tab){
        if(tab.getPosition()==0)
            dialogsFragment.loadDialogs(false,0);

    }
    public void putIntPref(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }
    void updateInterface(){

        // The mediator and listener are detached before rebuilding; otherwise each rebuild would
        // add another listener and refresh calls would multiply.
        if(tabMediator!=null){
            pager.setAdapter(null);
            tabMediator.detach();
            tabLayout.removeOnTabSelectedListener(tabListener);
        }

        // Defaults to 1, so messaging counts as allowed until the preference is written.
        allowed=prefs.getInt(AppHelper.allowMessagesKey,1);

        // A disabled preference overrides the server's answer, leaving only the today page.
        if(allowed==0){
            isUser=false;
        }

        if(AppHelper.debug)
            Log.i("***UPDATE INTERFACE","ALLOW:"+allowed+"  isUser:"+isUser);

        InfoPagerAdapter adapter=new InfoPagerAdapter(this);

        TodayFragment todayFragment=new TodayFragment();

        adapter.addFragment(todayFragment, "");

        if(isUser) {
            dialogsFragment = new DialogsFragment();
            dialogsFragment.setUserId(uid);
            adapter.addFragment(dialogsFragment, "");
        }


        pager.setAdapter(adapter);

        if(isUser){

            tabLayout.setVisibility(View.VISIBLE);
            tabMediator = new TabLayoutMediator(tabLayout, pager,
                    (tab, position) -> LastInfoActivity.this.setTabTitle(tab,position));

            tabMediator.attach();

            tabListener=new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    refreshOnFirstTab(tab);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    refreshOnFirstTab(tab);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            };
            tabLayout.addOnTabSelectedListener(tabListener);

            if(AppHelper.debug)
                Log.i("***UNREAD MESSAGES---","CNT:"+unreadCount);

            // With unread messages, the pager opens on the dialogs page at index 1.
            if(unreadCount>0)
                pager.setCurrentItem(1);


        }else{
            // For non-users the pager holds a single page, so the tab strip is hidden.
            tabLayout.setVisibility(View.GONE);


        }


        // Lets onResume tell a preference change apart from the first launch, before loadUserInfo
        // has answered.
        initialized=true;
    }


    private BroadcastReceiver eventReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_last_info_activity);

        prefs= PreferenceManager.getDefaultSharedPreferences(this);

        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null){
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        progressBar=findViewById(R.id.pbLoading);
        progressBar.setVisibility(View.VISIBLE);



        tabLayout=findViewById(R.id.infoTabLayout);

        pager=findViewById(R.id.infoPager);



        loadUserInfo();

        AppHelper.cancelNotifications(this);

        // Created here but registered only in onStart. It refreshes dialogs only while the dialogs
        // page exists.
        eventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if(isUser && dialogsFragment!=null)
                    dialogsFragment.loadDialogs(false,0);
            }
        };



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }


        if(id==R.id.chat_menu_settings){
            if(AppHelper.debug)
                Log.i("***OPEN SETTTINGS","OPEN:");

            // Passes 1 when the account is not a chat user and 0 otherwise.
            AppHelper.openSettings(this,!isUser ? 1 : 0);
        }

        if(id==R.id.chat_menu_disable){
            SharedPreferences.Editor editor=prefs.edit();
            editor.putInt(AppHelper.allowMessagesKey,0);
            // commit writes synchronously, so updateInterface reads the new value of 0 right
            // after.
            editor.commit();

            AppHelper.setMessagesBlocked(this,1);

            updateInterface();
        }
        if(id==R.id.chat_menu_search){
            if(AppHelper.debug)
                Log.i("***OPEN USER SEARCH","OPEN:");

            UserPickerDialog.show(this, getString(R.string.str_add_user_hint), new UserPickerDialog.OnUserPickedListener() {
                @Override
                public void onUserSelected(int userId) {
                    AppHelper.openProfile(LastInfoActivity.this,userId);
                }
            });
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        super.onResume();

        // If the messaging preference differs from the value used in the last rebuild, the server
        // is queried again before rebuilding; otherwise only the dialog list is refreshed.
        if (allowed != prefs.getInt(AppHelper.allowMessagesKey, 1)&&initialized)// messaging setting changed since the interface was built
            loadUserInfo();
        else {

            if (dialogsFragment != null)
                dialogsFragment.loadDialogs(false, 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Receives only local broadcasts with the action "Events", and only while the activity is
        // started.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(eventReceiver, new IntentFilter("Events"));
    }

    @Override
    protected void onStop() {
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
        super.onStop();
    }
}
