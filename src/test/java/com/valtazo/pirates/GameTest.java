package com.valtazo.pirates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.valtazo.pirates.activities.Home;
import com.valtazo.pirates.server.GameServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test against a fresh game server stand-in, and plays the page's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

    protected App app;
    protected GameServer server;
    protected String base;

    @Before
    public void startServer() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        base = app.getString(R.string.base_url);
        server = GameServer.start(base);
        server.reset();
    }

    /** Registers a user on the server, as PickClass does; returns its id. */
    protected String register(String name) throws Exception {
        return new JSONObject(Home.getJSONfromURL(base + "registerNew.php?team=Corsairs&username=" + name)).getString("data");
    }

    /** Registers a user and signs in as it. */
    protected GameServer.User signUp(String name) throws Exception {
        String id = register(name);
        app.setUserId(id);
        return server.user(id);
    }

    protected static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Does the action and waits for the next dialog it brings up. */
    protected static AlertDialog dialogAfter(Runnable action) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a dialog's button and waits for the next dialog that brings up. */
    protected static AlertDialog dialogAfterClick(AlertDialog dialog, int button) {
        return dialogAfter(() -> dialog.getButton(button).performClick());
    }

    protected static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    protected static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits for the screen to open another of the app's screens; returns that one's class name. */
    protected static String opened(Activity screen) {
        String[] name = {null};
        waitFor(() -> {
            Intent started = shadowOf(screen).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                name[0] = started.getComponent().getClassName();
            }
            return name[0] != null;
        });
        return name[0];
    }

    protected static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.webview);
    }

    protected static String page(Activity screen) {
        return shadowOf(webView(screen)).getLastLoadedUrl();
    }
}
