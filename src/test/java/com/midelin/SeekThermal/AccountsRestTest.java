package com.midelin.SeekThermal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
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
import org.robolectric.RobolectricTestRunner;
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
        SignUpRequest r = new SignUpRequest();
        r.firstName = first;
        r.lastName = last;
        r.email = email;
        r.password = pw;
        ApiResponse[] reply = new ApiResponse[1];
        ApiTask.getInstance(app).createUser(r, new Callback<ApiResponse>() {
            public void success(ApiResponse a, Response response) { reply[0] = a; }
            public void failure(RetrofitError error) { fail(error.toString()); }
        });
        waitFor(() -> reply[0] != null);
        assertEquals("success", reply[0].status);
    }

    private NewSignInActivity newSignIn(String email, String pw) {
        NewSignInActivity a = start(NewSignInActivity.class);
        type(a, R.id.email_edit_text, email);
        type(a, R.id.password_edit_text, pw);
        a.findViewById(R.id.sign_in_button).performClick();
        return a;
    }

    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void newSignUpRegistersTheAttachedDevice() throws Exception {
        // The simulated camera stands for the attached one; the manager is put back afterwards.
        Field manager = DalnolorManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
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
            a.findViewById(R.id.create_account_button).performClick();
            assertEquals(str(R.string.sign_up_complete_fields), dialogMessage());
            type(a, R.id.location_edit_text, "Oslo");
            a.findViewById(R.id.create_account_button).performClick();
            waitFor(() -> a.findViewById(R.id.all_good_page).isShown());
            assertEquals("hal@mail.test", AppPrefs.getUserEmail(app));
            assertNotNull(AppPrefs.getAuthToken(app));
            assertNotNull(AppPrefs.getUserId(app));
            assertEquals("Hal Ito", AppPrefs.getUserName(app));

            NewSignUpActivity again = start(NewSignUpActivity.class);
            for (int id : new int[] {R.id.first_name_edit_text, R.id.last_name_edit_text, R.id.password_edit_text,
                    R.id.place_edit_text, R.id.location_edit_text}) {
                type(again, id, "x");
            }
            ((TextView) again.findViewById(R.id.date_edit_text)).setText("01/02/2024");
            type(again, R.id.email_edit_text, "hal@mail");
            again.findViewById(R.id.create_account_button).performClick();
            assertEquals(str(R.string.invalid_email), dialogMessage());
            type(again, R.id.email_edit_text, "HAL@mail.test");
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
        NewSignInActivity a = newSignIn("ida@mail.test", "bad");
        waitFor(() -> dialogMessage().startsWith(str(R.string.cannot_sign_in)));
        assertFalse(a.isFinishing());
        assertNull(AppPrefs.getAuthToken(app));

        a = newSignIn("ida@mail.test", "pw1");
        NewSignInActivity signedIn = a;
        waitFor(signedIn::isFinishing);
        assertNotNull(AppPrefs.getAuthToken(app));
        assertEquals("1", AppPrefs.getUserId(app));
        assertEquals("Ida Jones", AppPrefs.getUserName(app));
        assertEquals("Jones", AppPrefs.getUserLastName(app));

        a = start(NewSignInActivity.class);
        a.findViewById(R.id.forgot_password_text).performClick();
        AlertDialog forgot = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) forgot.findViewById(R.id.email_edit_text)).setText("ida@mail.test");
        forgot.findViewById(R.id.send).performClick();
        waitFor(() -> !forgot.isShowing());
        assertEquals(1, server.sentMail().size());
    }

    @Test
    public void newSignInChecksFieldsAndNetwork() {
        NewSignInActivity a = newSignIn("", "pw");
        assertEquals(str(R.string.sign_up_complete_fields), dialogMessage());
        a = newSignIn("kim@mail", "pw");
        assertEquals(str(R.string.invalid_email), dialogMessage());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        a = newSignIn("kim@mail.test", "pw");
        assertEquals(str(R.string.no_network_connection_title), dialogMessage());
        assertFalse(a.findViewById(R.id.sign_in_button).isEnabled());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(a.isFinishing());
    }

    @Test
    public void editProfileChangesNameOnTheServer() {
        createUser("Lea", "Moe", "lea@mail.test", "pw1");
        waitFor(newSignIn("lea@mail.test", "pw1")::isFinishing);

        EditProfilePage page = start(EditProfilePage.class);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PreferenceFragment f = (PreferenceFragment) page.getFragmentManager().findFragmentById(android.R.id.content);
        Preference name = f.findPreference("user_name_key");
        assertEquals("Lea Moe", name.getTitle());
        ListView list = f.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == name) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lea", ((EditText) dialog.findViewById(R.id.first_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.last_name)).setText("Nash");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Lea Nash".equals(String.valueOf(name.getTitle())));
        assertEquals("Nash", AppPrefs.getUserLastName(app));

        // The server keeps the new name: a new sign-in brings it back.
        AppPrefs.setUserLastName(app, null);
        waitFor(newSignIn("lea@mail.test", "pw1")::isFinishing);
        assertEquals("Nash", AppPrefs.getUserLastName(app));
    }

    @Test
    public void reminderAndDeviceRegistrationPages() {
        ReminderActivity r = start(ReminderActivity.class);
        assertFalse(r.isFinishing());
        r.findViewById(R.id.btn_reminder_help).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(r).getNextStartedActivity().getAction());
        r.findViewById(R.id.btn_reminder_thumbnail).performClick();
        assertEquals(ImageViewerActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());

        Intent i = new Intent(app, DeviceRegistrationActivity.class).putExtra("url", server.baseUrl() + "/register");
        DeviceRegistrationActivity d = org.robolectric.Robolectric.buildActivity(DeviceRegistrationActivity.class, i).setup().get();
        android.webkit.WebView web = d.findViewById(R.id.device_registration_view);
        assertEquals(server.baseUrl() + "/register", shadowOf(web).getLastLoadedUrl());
        d.log("other");
        assertFalse(d.isFinishing());
        d.log("closeWebView called");
        assertTrue(d.isFinishing());
    }
}
