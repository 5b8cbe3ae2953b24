/*
 * Shows a user's followers and followings in two tabs, each a FollowFragment for the same user id.
 * Intent extras supply the id, both counts, the name shown as the title, which tab to open, and
 * whether the profile is the user's own. onCreate reads the extras and binds the tabs to the pager
 * before setupViewPager fills it. onResume then asks every fragment to reload its list.
 */
package com.fenlavan.memes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class FollowActivity extends BaseLocalizedActivity {

    int followerCount;

    FollowPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    String userName;
    /**
     * A value of 2 opens on the followings tab; any other value stays on the first tab.
     */
    int state;
    Handler handler;
    SharedPreferences prefs;

    int followingCount;
    boolean tabsEnabled = true;
    int userId;
    boolean isMe = false;

    private void setupViewPager(ViewPager viewPager) {
       // Behavior 1 is FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the
       // visible page's fragment reaches the resumed state.
       pagerAdapter = new FollowPagerAdapter(getSupportFragmentManager(), 1);
        // The fragments are added in tab order: list type 1 goes under the followers tab and 2
        // under the followings tab, the same numbering that state uses.
        pagerAdapter.addFragment(new FollowFragment(userId, 1, isMe));
        pagerAdapter.addFragment(new FollowFragment(userId, 2, isMe));
        viewPager.setAdapter(pagerAdapter);

        // setupWithViewPager creates the tabs when the adapter is set, so these labels must be set
        // after setAdapter; the adapter supplies no page titles.
        tabLayout.getTabAt(0).setText(followerCount + " " + getString(R.string.str_info_followers));
        tabLayout.getTabAt(1).setText(followingCount + " " + getString(R.string.str_info_followings));
        if (state == 2)
            tabLayout.getTabAt(1).select();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.follow_activity);
        handler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle b = intent.getExtras();
                if (b != null) {
                    // Each key is optional; a missing one leaves the field at 0, null or false.
                    if (b.containsKey("UID")) userId = b.getInt("UID");
                    if (b.containsKey("FOLLOWINGS")) followingCount = b.getInt("FOLLOWINGS");
                    if (b.containsKey("FOLLOWERS")) followerCount = b.getInt("FOLLOWERS");
                    if (b.containsKey("NAME")) userName = b.getString("NAME");
                    if (b.containsKey("STATE")) state = b.getInt("STATE");
                    if (b.containsKey("ME")) isMe = b.getBoolean("ME");
                }
            }
        }
        catch (Exception ex) { ex.printStackTrace(); finish(); }

        ActionBar aBar = getSupportActionBar();
        aBar.setDisplayHomeAsUpEnabled(true);
        aBar.setTitle(userName);

        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        setupViewPager(viewPager);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pagerAdapter is built in onCreate, which always runs before onResume; the true argument
        // is passed to every fragment's reload.
        for (int i = 0; i < pagerAdapter.fragments.size(); i++) {
            FollowFragment fragment = (FollowFragment) pagerAdapter.fragments.get(i);
            fragment.loadUsers(true);
        }
    }

    class FollowPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        /**
         * Fragments in tab order; getItem casts each entry back to Fragment.
         */
        private final List fragments = new ArrayList();

        public FollowPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment)fragments.get(position);
        }

    }
}
