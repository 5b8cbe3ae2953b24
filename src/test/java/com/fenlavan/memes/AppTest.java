package com.fenlavan.memes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.koushikdutta.ion.Ion;

import stubserver.StubServer;

/** What every test shares: the backend replacement with a fresh state, the app pointed at it, looper helpers. */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {
    /** Android gives every process a default handler of uncaught exceptions, which Crashlytics hands on to. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
    }

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        server.start();
        AppHelper.baseUrl = server.baseUrl();
        AppHelper.chatUrl = server.chatUrl();
    }

    @After
    public void stopServer() throws Exception {
        // The next test is a new process: no answer of this test's requests, no token cached, no moderator build.
        Ion.getDefault(RuntimeEnvironment.getApplication()).cancelAll();
        // Ion's client is static too: the next test's application adds its own header middleware
        Ion.getDefault(RuntimeEnvironment.getApplication()).getHttpClient().getMiddleware()
                .removeIf(m -> m.getClass().getName().startsWith(MyApplication.class.getName() + "$"));
        server.stop();
        AppHelper.saveToken(RuntimeEnvironment.getApplication(), "");
        AppHelper.debug = false;
        // The snackbar queue is static too: a snackbar this test left showing would hold back the next test's.
        java.lang.reflect.Field queue = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        queue.setAccessible(true);
        queue.set(null, null);
    }

    /** Lets the main looper run what is due now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run, its clock going with the real one, until the condition holds (10 s at most). */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > deadline) return false;
            Thread.sleep(20);
        }
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    /** The first view under root showing this text. */
    protected static View findByText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    protected static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }
}
