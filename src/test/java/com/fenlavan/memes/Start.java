package com.fenlavan.memes;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;

import com.fenlavan.memes.intro.AppIntroActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (`mvn -B test -Dtest=Start`): the host's part only. Starts the backend replacement, points the app
 * at it, launches the launcher activity of the manifest, goes through the intro on a first run as a user
 * does, lets the main looper run until the feed has loaded, prints what the screen shows and saves a picture
 * of it as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> mainController =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().visible();
        Intent next = shadowOf(mainController.get()).getNextStartedActivity();
        if (next != null && AppIntroActivity.class.getName().equals(next.getComponent().getClassName())) {
            mainController.pause().stop();
            AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class, next).setup().visible().get();
            show(intro);
            View done = findByText(content(intro), "\u203A");
            click(done);
            CheckBox rules = intro.findViewById(R.id.cbRules);
            if (rules != null && !rules.isChecked()) click(rules);
            click(findByText(content(intro), "\u2713"));
            assertTrue(intro.isFinishing());
            mainController.restart().resume();
        }
        // the intro's end makes the main screen recreate itself: the controller then holds the new one
        waitFor(() -> mainController.get().posts.length() > 0);
        MainActivity main = mainController.get();
        show(main);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < main.posts.length(); i++) ids.append(' ').append(main.posts.getJSONObject(i).optInt("post_id"));
        System.out.println("posts shown:" + ids);
        assertTrue(main.posts.length() > 0);
    }

    /** Prints the activity and the texts it shows, and saves a picture of it. */
    static void show(Activity activity) throws Exception {
        idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("on screen: " + activity.getClass().getName());
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("texts:" + texts);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("picture: " + out);
        assertNotNull(root);
    }

    static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.widget.TextView) {
            CharSequence t = ((android.widget.TextView) view).getText();
            if (t.length() > 0) out.append(" [").append(t).append(']');
        }
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), out);
    }
}
