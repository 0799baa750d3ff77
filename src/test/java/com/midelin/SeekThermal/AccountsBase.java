/*
 * Base for the account tests. Before each test it starts an AccountServer and stores its base URL
 * under the "server_base_url" preference, and it stops the server afterwards. The helpers drive
 * activities the way a user would: start() brings an activity through setup, type() fills a field,
 * click() taps a view that must be enabled, and tap() waits for the dialog or activity the tap
 * causes. All waiting goes through waitFor(), which runs the main looper while server replies
 * arrive on other threads.
 */
package com.midelin.SeekThermal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.midelin.stubs.AccountServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the account server stand-in and points the app's server setting at it. */
public abstract class AccountsBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected AccountServer server;

    @Before
    public void startServer() throws Exception {
        server = new AccountServer();
        // commit() writes synchronously, so the URL is stored before any activity under test reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_base_url", server.baseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        // setup() takes the activity through create, start and resume so its views can be found
        // and clicked.
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // A disabled view fails the test here, naming its id, instead of the click being silently
        // ignored.
        assertTrue("enabled: " + a.getResources().getResourceEntryName(id), v.isEnabled());
        v.performClick();
    }

    /** Runs the main looper until cond holds (the server answers on other threads). */
    protected static void waitFor(BooleanSupplier cond) {
        // Fails with "timed out" after 30 s. An interrupt is rethrown unchecked so callers need no
        // throws clause.
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Taps the view, waits for a new dialog (or a started activity) and returns the dialog's
     * message, or null.
     */
    protected static String tap(Activity a, int id) {
        // Drains any activity already started, so the check below sees only an activity started by
        // this tap.
        shadowOf(a).getNextStartedActivity();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(a, id);
        // Identity comparison: the latest dialog counts as new only when it is a different object
        // from the one shown before the click.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before || shadowOf(a).peekNextStartedActivity() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // If no new dialog appeared, the tap started an activity instead, and the result is null.
        return d == before ? null : String.valueOf(shadowOf(d).getMessage());
    }

    protected static void pressOk() {
        // Needs a dialog to be showing. The idle afterwards runs the work that the button posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String str(int id) {
        return app.getString(id);
    }

    protected static String pref(String key) {
        // Returns null when the key has not been stored.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }
}
