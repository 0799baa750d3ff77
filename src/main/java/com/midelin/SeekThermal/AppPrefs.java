/*
 * Reads and writes single values of the account, sign-up, download and developer settings, each
 * under its own key in the default SharedPreferences. Every method fetches those preferences from
 * the Context it is given, so the class keeps no state. Every setter uses apply: the new value is
 * visible to readers in this process at once, while the disk write happens later. Getters return
 * null or false for a key never written.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.settings.AppPreferences;

/**
 * The account, sign-up and download settings, kept in the app's default preferences next to
 * AppPreferences' keys: one key per value.
 */
public class AppPrefs extends AppPreferences {
    // The readers below that AppPreferences also has (getUserEmail, getUserFirstName,
    // getUserLastName) read the same keys without its cached SharedPreferences.

    private static SharedPreferences prefs(Context ctx) {
        // Looked up on each call rather than cached, so any Context of the app serves.
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * The servers' address. With "server_base_url" set (e.g. "http://host:port"), the scheme and
     * host of the given URL are replaced by it; without it the URL is used as written.
     */
    public static String serverUrl(Context ctx, String url) {
        String base = prefs(ctx).getString("server_base_url", null);
        if (TextUtils.isEmpty(base)) {
            return url;
        }
        return url.replaceFirst("^https?://[^/]+", base);
    }

    public static boolean isTermsAccepted(Context ctx) {
        // False until setTermsAccepted stores a value.
        return prefs(ctx).getBoolean("terms_accepted_key", false);
    }

    public static void setTermsAccepted(Context ctx, boolean accepted) {
        prefs(ctx).edit().putBoolean("terms_accepted_key", accepted).apply();
    }

    public static void markSignupLater(Context ctx) {
        // Only ever stores true; no method here clears this key.
        prefs(ctx).edit().putBoolean("sign_up_later_key", true).apply();
    }

    public static String getUserName(Context ctx) {
        return prefs(ctx).getString("user_name_key", null);
    }

    public static void setUserName(Context ctx, String userName) {
        prefs(ctx).edit().putString("user_name_key", userName).apply();
    }

    public static String getUsernameOrEmail(Context ctx) {
        String userName = getUserName(ctx);
        // Falls back to the e-mail when the user name is null or empty, and gives null when
        // neither is stored.
        return TextUtils.isEmpty(userName) ? getUserEmail(ctx) : userName;
    }

    public static String getUserEmail(Context ctx) {
        return prefs(ctx).getString("user_email_key", null);
    }

    /**
     * Writes the same key as setUserCredentials, so whichever runs last wins.
     */
    public static void setEmail(Context ctx, String email) {
        prefs(ctx).edit().putString("user_email_key", email).apply();
    }

    public static String getUserFirstName(Context ctx) {
        return prefs(ctx).getString("user_first_name_key", null);
    }

    public static void setUserFirstName(Context ctx, String firstName) {
        prefs(ctx).edit().putString("user_first_name_key", firstName).apply();
    }

    public static String getUserLastName(Context ctx) {
        return prefs(ctx).getString("user_last_name_key", null);
    }

    public static void setUserLastName(Context ctx, String lastName) {
        prefs(ctx).edit().putString("user_last_name_key", lastName).apply();
    }

    public static void setSignedIn(Context ctx, boolean signedIn) {
        prefs(ctx).edit().putBoolean("signed_in_key", signedIn).apply();
    }

    public static void setAccountCreated(Context ctx, boolean created) {
        prefs(ctx).edit().putBoolean("account_created_key", created).apply();
    }

    public static void setHasAccount(Context ctx, boolean hasAccount) {
        prefs(ctx).edit().putBoolean("has_account_key", hasAccount).apply();
    }

    public static void setEmailVerified(Context ctx, boolean verified) {
        prefs(ctx).edit().putBoolean("email_verified_key", verified).apply();
    }

    public static void setSignInDeferred(Context ctx, boolean deferred) {
        prefs(ctx).edit().putBoolean("sign_in_deferred_key", deferred).apply();
    }

    public static void setSignInDeferredTime(Context ctx, long time) {
        prefs(ctx).edit().putLong("sign_in_deferred_time_key", time).apply();
    }

    public static void setSignUpPromptDone(Context ctx, boolean done) {
        prefs(ctx).edit().putBoolean("sign_up_prompt_done_key", done).apply();
    }

    public static void setSignUpOptedOut(Context ctx, boolean optedOut) {
        prefs(ctx).edit().putBoolean("sign_up_opted_out_key", optedOut).apply();
    }

    /** Read back by getRemindRegisterDate. */
    public static void setSignUpRemindTime(Context ctx, long time) {
        prefs(ctx).edit().putLong("remind_register_date", time).apply();
    }

    /** The signed-in account: its e-mail and the server's token. */
    public static void setUserCredentials(Context ctx, String email, String authToken) {
        // Both keys go into one editor, so apply stores them together and no reader sees the new
        // e-mail with the old token.
        prefs(ctx).edit().putString("user_email_key", email).putString("auth_token_key", authToken).apply();
    }

    public static String getAuthToken(Context ctx) {
        return prefs(ctx).getString("auth_token_key", null);
    }

    public static String getUserId(Context ctx) {
        return prefs(ctx).getString("user_id_key", null);
    }

    public static void setUserId(Context ctx, String userId) {
        prefs(ctx).edit().putString("user_id_key", userId).apply();
    }

    public static void setRegisteredDevice(Context ctx, String email, String serial) {
        // E-mail and serial are stored together in one edit; no getter here reads them back.
        prefs(ctx).edit().putString("registered_device_email_key", email)
                .putString("registered_device_serial_key", serial).apply();
    }

    public static String getUserLocation(Context ctx) {
        return prefs(ctx).getString("user_location_key", null);
    }

    public static void setUserLocation(Context ctx, String location) {
        prefs(ctx).edit().putString("user_location_key", location).apply();
    }

    /** Kept under "change_password", the key sign-out clears. */
    public static void setPassword(Context ctx, String password) {
        prefs(ctx).edit().putString("change_password", password).apply();
    }

    /** The version of the downloaded content pages. */
    public static String getInstalledVersion(Context ctx) {
        // Null until setInstalledVersion first runs.
        return prefs(ctx).getString("the_latest_page_version", null);
    }

    public static void setInstalledVersion(Context ctx, String version) {
        prefs(ctx).edit().putString("the_latest_page_version", version).apply();
    }

    // The developer switches of AnalyticsPolicyPreference.
    public static void setRegistrationDisabled(Context ctx, boolean disabled) {
        prefs(ctx).edit().putBoolean("disable_registration_key", disabled).apply();
    }

    public static void setUseStagingServer(Context ctx, boolean useStaging) {
        prefs(ctx).edit().putBoolean("use_staging_server_key", useStaging).apply();
    }
}
