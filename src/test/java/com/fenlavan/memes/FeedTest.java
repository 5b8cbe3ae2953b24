package com.fenlavan.memes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FeedTest extends AppTest {

    /** A user who has been through the intro. */
    static MainActivity startMain() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(AppHelper.showIntroKey, 1).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    @Test
    public void startShowsTheNewListNewestFirstWithItsCounters() throws Exception {
        MainActivity main = startMain();
        assertTrue(waitFor(() -> main.posts.length() > 0));
        assertEquals(8, main.posts.getJSONObject(0).getInt("post_id"));
        assertEquals(7, main.posts.getJSONObject(1).getInt("post_id"));
        RecyclerView list = main.findViewById(R.id.mList);
        assertTrue(waitFor(() -> {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
            return row != null && "2".contentEquals(((TextView) row.itemView.findViewById(R.id.txt_like)).getText());
        }));
    }
}
