/*
 * Drives the account screens (sign up, sign in with forgot password, and profile editing) through
 * their own views and checks what ends up in AppPrefs and on the server. Most outcomes are read
 * from the latest alert dialog's message, or from the screen finishing. Accounts are created
 * directly through ApiTask, and the sign-in form is filled and submitted by a shared helper. Some
 * tests hold a server path and release it later, so a reply arrives after a cancel or after the
 * page has closed. One test swaps the DalnolorManager singleton through reflection and restores it
 * in finally.
 */
package com.midelin.SeekThermal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.midelin.Dalnolor.DalnolorManager;
import com.midelin.SeekThermal.restful.ApiResponse;
import com.midelin.SeekThermal.restful.ApiTask;
import com.midelin.SeekThermal.restful.SignUpRequest;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import app.simulation.SimulationMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** J22: the Retrofit account screens (new sign up, new sign in, edit profile) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountsRestTest extends AccountsBase {

    /** An account made through the app's REST client, as NewSignUpActivity makes it. */
    private void createUser(String first, String last, String email, String pw) {
        // Only name, email and password are sent; the sign-up screen's date, place and location
        // fields play no part here.
        SignUpRequest r = new SignUpRequest();
        r.firstName = first;
        r.lastName = last;
        r.email = email;
        r.password = pw;
        // A one-element array lets the anonymous callback hand its result out, since an inner
        // class can only capture effectively final locals; it stays null until success runs.
        ApiResponse[] reply = new ApiResponse[1];
        ApiTask.getInstance(app).createUser(r, new Callback<ApiResponse>() {
            public void success(ApiResponse a, Response response) { reply[0] = a; }
            public void failure(RetrofitError error) { fail(error.toString()); }
        });
        // The test waits until success has stored a reply, then requires the status field to read
        // success, so a refused account stops the test here.
        waitFor(() -> reply[0] != null);
        assertEquals("success", reply[0].status);
    }

    /**
     * Starts a fresh sign-in screen on each call and returns it without waiting, so each caller
     * picks its own wait: a dialog, the screen finishing, or nothing.
     */
    private NewSignInActivity newSignIn(String email, String pw) {
        NewSignInActivity a = start(NewSignInActivity.class);
        type(a, R.id.email_edit_text, email);
        type(a, R.id.password_edit_text, pw);
        a.findViewById(R.id.sign_in_button).performClick();
        return a;
    }

    /**
     * Gives an empty string when no dialog was ever shown, so startsWith and contains checks
     * inside waitFor conditions never meet null.
     */
    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void newSignUpRegistersTheAttachedDevice() throws Exception {
        // The simulated camera stands for the attached one; the manager is put back afterwards.
        Field manager = DalnolorManager.class.getDeclaredField("instance");
        // The field is not public, so reflection opens it; clearing it makes getInstance below
        // build a new manager for this test only.
        manager.setAccessible(true);
        // Kept so that finally can put back the earlier instance even when an assertion fails.
        Object previous = manager.get(null);
        manager.set(null, null);
        DalnolorManager.getInstance("test", app);
        DalnolorManager.setSimulation(SimulationMode.SIMULATE_PIR206);
        try {
            NewSignUpActivity a = start(NewSignUpActivity.class);
            assertFalse(a.isFinishing());
            type(a, R.id.first_name_edit_text, "Hal");
            type(a, R.id.last_name_edit_text, "Ito");
            type(a, R.id.email_edit_text, "hal@mail.test");
            type(a, R.id.password_edit_text, "pw1");
            ((TextView) a.findViewById(R.id.date_edit_text)).setText("01/02/2024");
            type(a, R.id.place_edit_text, "Shop");
            // Location is still empty, so this tap must stop at the complete-fields dialog.
            a.findViewById(R.id.create_account_button).performClick();
            assertEquals(str(R.string.sign_up_complete_fields), dialogMessage());
            type(a, R.id.location_edit_text, "Oslo");
            a.findViewById(R.id.create_account_button).performClick();
            // The all-good page appearing marks the end of the sign-up round trip; the checks
            // after it read what the screen stored.
            waitFor(() -> a.findViewById(R.id.all_good_page).isShown());
            assertEquals("hal@mail.test", AppPrefs.getUserEmail(app));
            assertNotNull(AppPrefs.getAuthToken(app));
            assertNotNull(AppPrefs.getUserId(app));
            // The stored name is first and last name joined by one space: Hal and Ito give Hal
            // Ito.
            assertEquals("Hal Ito", AppPrefs.getUserName(app));

            // A second screen tries the same address; every other field gets x, so only the email
            // decides the result.
            NewSignUpActivity again = start(NewSignUpActivity.class);
            for (int id : new int[] {R.id.first_name_edit_text, R.id.last_name_edit_text, R.id.password_edit_text,
                    R.id.place_edit_text, R.id.location_edit_text}) {
                type(again, id, "x");
            }
            ((TextView) again.findViewById(R.id.date_edit_text)).setText("01/02/2024");
            // hal@mail must be answered with the invalid-email dialog.
            type(again, R.id.email_edit_text, "hal@mail");
            again.findViewById(R.id.create_account_button).performClick();
            assertEquals(str(R.string.invalid_email), dialogMessage());
            type(again, R.id.email_edit_text, "HAL@mail.test");
            // The latest-dialog lookup keeps returning the old dialog until a new one is shown, so
            // the wait asks for a different dialog whose message has a line break.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            again.findViewById(R.id.create_account_button).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && dialogMessage().contains("\n"));
            assertTrue(dialogMessage().startsWith(str(R.string.sign_up_email_already_registered_1)));
        } finally {
            manager.set(null, previous);
        }
    }

    @Test
    public void newSignInStoresTokenAndForgotPasswordSendsMail() {
        createUser("Ida", "Jones", "ida@mail.test", "pw1");
        // A wrong password must end in the cannot-sign-in dialog, with the screen still open and
        // no token stored.
        NewSignInActivity a = newSignIn("ida@mail.test", "bad");
        waitFor(() -> dialogMessage().startsWith(str(R.string.cannot_sign_in)));
        assertFalse(a.isFinishing());
        assertNull(AppPrefs.getAuthToken(app));

        a = newSignIn("ida@mail.test", "pw1");
        NewSignInActivity signedIn = a;
        waitFor(signedIn::isFinishing);
        // A good sign-in finishes the screen, and the token, id, full name and last name are
        // stored from the reply.
        assertNotNull(AppPrefs.getAuthToken(app));
        assertEquals("1", AppPrefs.getUserId(app));
        assertEquals("Ida Jones", AppPrefs.getUserName(app));
        assertEquals("Jones", AppPrefs.getUserLastName(app));

        // Cancel on the forgot-password progress, before the answer comes, leaves sign-in working.
        NewSignInActivity page = start(NewSignInActivity.class);
        page.findViewById(R.id.forgot_password_text).performClick();
        AlertDialog forgot = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) forgot.findViewById(R.id.email_edit_text)).setText("ida@mail.test");
        // Holding this path keeps the request pending, so the progress dialog is still up when
        // Cancel is pressed.
        server.hold("/api/forgot_password");
        forgot.findViewById(R.id.send).performClick();
        // The progress dialog replaces the forgot dialog as the latest one, and its Cancel is
        // tapped while the request is held.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != forgot);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel).performClick();
        // Released only after the cancel: the late reply must still close the forgot dialog and
        // send exactly one mail, and sign-in on the same page must still finish.
        server.release("/api/forgot_password");
        waitFor(() -> !forgot.isShowing());
        assertEquals(1, server.sentMail().size());
        type(page, R.id.email_edit_text, "ida@mail.test");
        type(page, R.id.password_edit_text, "pw1");
        page.findViewById(R.id.sign_in_button).performClick();
        waitFor(page::isFinishing);
    }

    @Test
    public void newSignInChecksFieldsAndNetwork() {
        // An empty email trips the complete-fields check.
        NewSignInActivity a = newSignIn("", "pw");
        assertEquals(str(R.string.sign_up_complete_fields), dialogMessage());
        // kim@mail must be answered with the invalid-email dialog.
        a = newSignIn("kim@mail", "pw");
        assertEquals(str(R.string.invalid_email), dialogMessage());
        // With no active network, an address that passes the checks gets the no-network dialog.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        a = newSignIn("kim@mail.test", "pw");
        assertEquals(str(R.string.no_network_connection_title), dialogMessage());
        // The button stays disabled, and the screen must finish once two seconds of main-looper
        // time have been run.
        assertFalse(a.findViewById(R.id.sign_in_button).isEnabled());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(a.isFinishing());
    }

    private ActivityController<EditProfilePage> profilePage() {
        // setup runs create, start and resume, and the idle that follows runs posted main-thread
        // work before the preferences are looked up.
        ActivityController<EditProfilePage> page = Robolectric.buildActivity(EditProfilePage.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static Preference preference(EditProfilePage page, String key) {
        // The preference fragment sits in android.R.id.content, and the preference is found there
        // by its key.
        return ((PreferenceFragment) page.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    /** Taps the preference in the page's list and returns the dialog it opens. */
    private static AlertDialog tap(EditProfilePage page, Preference p) {
        // The fragment's list shows one row per preference; the row whose adapter item is p is
        // clicked as a user tap would be.
        ListView list = page.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == p) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        // When no row matched, this is whatever dialog was shown last.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the dialog's field and taps Save. */
    private static void save(AlertDialog dialog, View field, String text) {
        ((EditText) field).setText(text);
        // The idle after the positive button runs the main-thread work the save posts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editProfileChangesNameOnTheServer() {
        createUser("Lea", "Moe", "lea@mail.test", "pw1");
        // Signing in first gives the profile page a token and a stored name to show.
        waitFor(newSignIn("lea@mail.test", "pw1")::isFinishing);

        EditProfilePage page = profilePage().get();
        Preference name = preference(page, "user_name_key");
        // The title shows first and last name together.
        assertEquals("Lea Moe", name.getTitle());
        AlertDialog dialog = tap(page, name);
        assertEquals("Lea", ((EditText) dialog.findViewById(R.id.first_name)).getText().toString());
        // Only the last name changes; the title must turn into Lea Nash once the save is answered.
        save(dialog, dialog.findViewById(R.id.last_name), "Nash");
        waitFor(() -> "Lea Nash".equals(String.valueOf(name.getTitle())));
        assertEquals("Nash", AppPrefs.getUserLastName(app));

        // The server keeps the new name: a new sign-in brings it back.
        AppPrefs.setUserLastName(app, null);
        waitFor(newSignIn("lea@mail.test", "pw1")::isFinishing);
        assertEquals("Nash", AppPrefs.getUserLastName(app));
    }

    @Test
    public void profileChangesAnsweredAfterThePageClosedAreKept() {
        createUser("Max", "Roe", "max@mail.test", "pw1");
        waitFor(newSignIn("max@mail.test", "pw1")::isFinishing);
        // Holding the profile path keeps all three saves pending until after the page is
        // destroyed.
        server.hold("/api/profile");
        ActivityController<EditProfilePage> page = profilePage();
        AlertDialog name = tap(page.get(), preference(page.get(), "user_name_key"));
        save(name, name.findViewById(R.id.last_name), "Tate");
        AlertDialog location = tap(page.get(), preference(page.get(), "user_location_key"));
        // Location and password dialogs have a single field, taken as the dialog's own view.
        save(location, shadowOf(location).getView(), "Rome");
        AlertDialog password = tap(page.get(), preference(page.get(), "change_password"));
        save(password, shadowOf(password).getView(), "pw2");
        // The page goes through pause, stop and destroy before any reply arrives.
        page.pause().stop().destroy();
        server.release("/api/profile");
        // All three values must still be stored once replies land on the closed page; the password
        // is read back from the change_password preference.
        waitFor(() -> "Tate".equals(AppPrefs.getUserLastName(app)) && "Rome".equals(AppPrefs.getUserLocation(app))
                && "pw2".equals(pref("change_password")));
    }

    @Test
    public void reminderAndDeviceRegistrationPages() {
        ReminderActivity r = start(ReminderActivity.class);
        assertFalse(r.isFinishing());
        r.findViewById(R.id.btn_reminder_help).performClick();
        // Help starts a VIEW intent, and the thumbnail starts the image viewer; each check takes
        // the next started intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(r).getNextStartedActivity().getAction());
        r.findViewById(R.id.btn_reminder_thumbnail).performClick();
        assertEquals(ImageViewerActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());

        // The url extra decides what the web view loads.
        Intent i = new Intent(app, DeviceRegistrationActivity.class).putExtra("url", server.baseUrl() + "/register");
        DeviceRegistrationActivity d = org.robolectric.Robolectric.buildActivity(DeviceRegistrationActivity.class, i).setup().get();
        android.webkit.WebView web = d.findViewById(R.id.device_registration_view);
        assertEquals(server.baseUrl() + "/register", shadowOf(web).getLastLoadedUrl());
        // A log line reading closeWebView called finishes the page, while other text leaves it
        // open.
        d.log("other");
        assertFalse(d.isFinishing());
        d.log("closeWebView called");
        assertTrue(d.isFinishing());
    }
}
