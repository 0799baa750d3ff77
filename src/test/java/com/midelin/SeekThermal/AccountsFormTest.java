/*
 * Exercises the account screens end to end against the AccountServer. Each test starts an
 * activity, fills its fields, taps a button, and then either compares the dialog message with a
 * string resource or checks the next started activity and the values saved in AppPrefs. Accounts
 * created early in a test are used by its later steps, and server.sentMail() shows which emails
 * the server produced.
 */
package com.midelin.SeekThermal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18-J21: the form-POST account screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountsFormTest extends AccountsBase {

    @Before
    public void grantLocation() {
        // Granted on the application shadow before any activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Fills all four sign-up fields and makes sure the terms box ends up checked.
     */
    private CreateAccountActivity fillSignUp(String user, String email, String pw, String confirm) {
        CreateAccountActivity a = start(CreateAccountActivity.class);
        type(a, R.id.input_username, user);
        type(a, R.id.input_email, email);
        type(a, R.id.input_password, pw);
        type(a, R.id.reenter_password, confirm);
        // performClick toggles the box, so it is clicked only when unchecked; clicking a checked
        // box would clear it.
        if (!((CheckBox) a.findViewById(R.id.check_terms_and_conditions)).isChecked()) {
            a.findViewById(R.id.check_terms_and_conditions).performClick();
        }
        return a;
    }

    /**
     * Kept in a field so tests can inspect the activity that signIn started, since signIn itself
     * returns only the dialog text.
     */
    private SigninActivity signInScreen;

    /** Signs in on a new sign-in screen; returns the dialog's message, null when it went on. */
    private String signIn(String who, String pw) {
        signInScreen = start(SigninActivity.class);
        type(signInScreen, R.id.input_email, who);
        type(signInScreen, R.id.input_password, pw);
        return tap(signInScreen, R.id.btn_sign_in);
    }

    private void register(String user, String email, String pw) {
        CreateAccountActivity a = fillSignUp(user, email, pw, pw);
        // Null means no dialog appeared and the screen moved on to the next activity.
        assertNull(tap(a, R.id.btn_create_account));
    }

    @Test
    public void createAccountThenSignIn() {
        CreateAccountActivity a = fillSignUp("ann", "ann@mail.test", "secret", "secret");
        assertNull(tap(a, R.id.btn_create_account));
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Sign-up passes the showEmailVerification flag to MainActivity, finishes itself, and
        // saves the name and email locally.
        assertTrue(main.getBooleanExtra("showEmailVerification", false));
        assertTrue(a.isFinishing());
        assertEquals("ann", AppPrefs.getUserName(app));
        assertEquals("ann@mail.test", AppPrefs.getUserEmail(app));

        // Signing in by user name works as well as by email.
        assertNull(signIn("ann", "secret"));
        main = shadowOf(signInScreen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The account is not verified yet.
        assertTrue(main.getBooleanExtra("showEmailVerification", false));
    }

    @Test
    public void signInRefusesWrongPasswordAndUnknownAccount() {
        register("bob", "bob@mail.test", "right");
        // A wrong password and an unknown name give the same message, so the dialog does not say
        // which part failed.
        assertEquals(str(R.string.sign_in_credentials_invalid), signIn("bob@mail.test", "wrong"));
        assertNull(shadowOf(signInScreen).getNextStartedActivity());
        // After OK the sign-in button is enabled again, so the same screen can retry.
        pressOk();
        assertTrue(signInScreen.findViewById(R.id.btn_sign_in).isEnabled());
        assertEquals(str(R.string.sign_in_credentials_invalid), signIn("nobody", "right"));
    }

    @Test
    public void secondAccountWithSameEmailOrNameIsRefused() {
        register("cat", "cat@mail.test", "pass1");
        // A new name with a taken email reports the email. The next step reuses the taken name
        // with a fresh email and gets the name error.
        CreateAccountActivity a = fillSignUp("cat2", "cat@mail.test", "pass1", "pass1");
        assertEquals(str(R.string.sign_up_email_exists), tap(a, R.id.btn_create_account));
        a = fillSignUp("cat", "other@mail.test", "pass1", "pass1");
        assertEquals(str(R.string.sign_up_username_exists), tap(a, R.id.btn_create_account));
    }

    @Test
    public void signUpFormChecks() {
        CreateAccountActivity a = fillSignUp("", "dan@mail.test", "pass", "pass");
        // The button stays disabled while any field is empty or the email is malformed, and an
        // error icon marks the bad email.
        assertFalse(a.findViewById(R.id.btn_create_account).isEnabled());
        type(a, R.id.input_username, "dan");
        type(a, R.id.input_email, "not-an-email");
        assertFalse(a.findViewById(R.id.btn_create_account).isEnabled());
        assertTrue(a.findViewById(R.id.img_email_err).isShown());
        type(a, R.id.input_email, "dan@mail.test");
        assertTrue(a.findViewById(R.id.btn_create_account).isEnabled());

        // Name characters, password length and the confirmation match are checked only on tap,
        // each with its own dialog.
        type(a, R.id.input_username, "dan!");
        assertEquals(str(R.string.username_alphanumeric_characters), tap(a, R.id.btn_create_account));
        type(a, R.id.input_username, "dan");
        type(a, R.id.input_password, "abc");
        type(a, R.id.reenter_password, "abc");
        // Three characters are refused. The next step's four-character "abcd" passes this check
        // and stops at the mismatch instead.
        assertEquals(str(R.string.at_lease_4_characters), tap(a, R.id.btn_create_account));
        type(a, R.id.input_password, "abcd");
        type(a, R.id.reenter_password, "abce");
        assertTrue(a.findViewById(R.id.img_reenter_password_err).isShown());
        assertEquals(str(R.string.confirm_password_not_match), tap(a, R.id.btn_create_account));
        // No mail was sent, since none of the invalid forms got past the checks.
        assertTrue(server.sentMail().isEmpty());
    }

    @Test
    public void signUpLaterFromSignIn() {
        SigninActivity s = start(SigninActivity.class);
        // Tapping sign-up-later only opens SignupLaterActivity; that screen is then started
        // directly to test it.
        s.findViewById(R.id.btn_sign_up_later).performClick();
        Intent later = shadowOf(s).getNextStartedActivity();
        assertEquals(SignupLaterActivity.class.getName(), later.getComponent().getClassName());

        SignupLaterActivity l = start(SignupLaterActivity.class);
        // Its button stays disabled until the terms box is checked, and the acceptance is stored
        // in AppPrefs.
        assertFalse(l.findViewById(R.id.btn_sign_up_later).isEnabled());
        l.findViewById(R.id.later_check_terms_and_conditions).performClick();
        click(l, R.id.btn_sign_up_later);
        assertEquals(MainActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppPrefs.isTermsAccepted(app));
    }

    @Test
    public void forgotPassword() {
        register("eve", "eve@mail.test", "pass1");
        ForgotPasswordActivity f = start(ForgotPasswordActivity.class);
        type(f, R.id.input_reset_email, "eve@");
        // "eve@" is not a valid email, so the reset button stays disabled.
        assertFalse(f.findViewById(R.id.btn_reset_password).isEnabled());
        type(f, R.id.input_reset_email, "eve@mail.test");
        assertEquals(str(R.string.password_reset_introduction), tap(f, R.id.btn_reset_password));
        assertTrue(server.sentMail().contains("eve@mail.test: reset your password"));
        pressOk();
        // OK on the reset dialog returns to the sign-in screen.
        assertEquals(SigninActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());

        f = start(ForgotPasswordActivity.class);
        type(f, R.id.input_reset_email, "nobody@mail.test");
        // An address with no account gets its own message.
        assertEquals(str(R.string.forgot_password_failed_account_not_exist), tap(f, R.id.btn_reset_password));
    }

    @Test
    public void changeEmailAndPasswordThenResend() {
        register("fay", "fay@mail.test", "pass1");

        ChangeEmailActivity e = start(ChangeEmailActivity.class);
        assertEquals("fay@mail.test", ((TextView) e.findViewById(R.id.text_current_email)).getText().toString());
        type(e, R.id.input_resend_email, "fay@new.test");
        type(e, R.id.input_password, "bad");
        // A wrong current password refuses the change. The stored email changes only after the
        // right password is given.
        assertEquals(str(R.string.change_failed_msg), tap(e, R.id.btn_save_email));
        pressOk();
        type(e, R.id.input_password, "pass1");
        assertEquals(str(R.string.email_change_msg), tap(e, R.id.btn_save_email));
        assertEquals("fay@new.test", AppPrefs.getUserEmail(app));

        ChangePasswordActivity p = start(ChangePasswordActivity.class);
        type(p, R.id.input_current_password, "pass1");
        type(p, R.id.input_new_password, "abc");
        type(p, R.id.input_confirm_password, "abc");
        // The new password's length is checked before the confirmation match.
        assertEquals(str(R.string.at_lease_4_characters), tap(p, R.id.btn_save_password));
        pressOk();
        type(p, R.id.input_new_password, "pass2");
        type(p, R.id.input_confirm_password, "pass3");
        assertTrue(p.findViewById(R.id.img_confirm_password_err).isShown());
        assertEquals(str(R.string.change_password_mismatch_message), tap(p, R.id.btn_save_password));
        pressOk();
        type(p, R.id.input_confirm_password, "pass2");
        assertEquals(str(R.string.password_change_msg), tap(p, R.id.btn_save_password));

        // After the change the old password is refused and the new one works, with the new email
        // as the login.
        assertEquals(str(R.string.sign_in_credentials_invalid), signIn("fay@new.test", "pass1"));
        assertNull(signIn("fay@new.test", "pass2"));

        ResendEmailActivity r = start(ResendEmailActivity.class);
        // The resend screen shows the email saved by the change.
        assertEquals("fay@new.test", ((TextView) r.findViewById(R.id.text_resend_email)).getText().toString());
        assertEquals(str(R.string.email_resend_message), tap(r, R.id.btn_resend_email));
        // Counts every mail sent to the new address so far, which must be exactly two.
        assertEquals(2, server.sentMail().stream().filter(m -> m.startsWith("fay@new.test")).count());
        r.findViewById(R.id.btn_change).performClick();
        assertEquals(ChangeEmailActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noNetworkShowsMessageAndSendsNothing() {
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        // A null active network leaves the app with no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        SigninActivity s = start(SigninActivity.class);
        type(s, R.id.input_email, "gil");
        type(s, R.id.input_password, "pw");
        // Uses click rather than tap, and the message is read right after the click without
        // running the looper, so the no-network dialog must already be showing.
        click(s, R.id.btn_sign_in);
        assertEquals(str(R.string.no_network_connection_msg),
                String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The form stays enabled for another try.
        assertTrue(s.findViewById(R.id.input_email).isEnabled());
    }
}
