/*
 * Launches CommunityActivity and TermsActivity with a "url" extra and checks what their WebViews
 * load and which dialogs they show. The community page loads its address, then asks for the terms.
 * Accepting stores the acceptance in AppPrefs, so a second launch asks nothing; declining finishes
 * the page. The terms page loads its address and shows its title extra as the header. With no
 * active network it loads nothing and shows a dialog whose button closes the page.
 */
package com.midelin.SeekThermal;

import static com.midelin.SeekThermal.SettingsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import app.settings.TermsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J17: the web pages load their URL, ask for the terms, and say when there is no network. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWebPagesTest {
    /**
     * The pages are expected to load this address exactly as given in the extra.
     */
    private static final String URL = "https://www.vendor.example/news";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        forgetCachedPrefs();
    }

    private Activity community() {
        // The address travels in the "url" extra, the same key PreferencePage puts on the intent
        // it starts.
        Intent intent = new Intent(app, CommunityActivity.class).putExtra("url", URL);
        Activity a = Robolectric.buildActivity(CommunityActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private Activity terms() {
        // The "title" extra is what the terms page shows in its action bar header.
        Intent intent = new Intent(app, TermsActivity.class).putExtra("url", URL).putExtra("title", "Privacy Policy");
        Activity a = Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Clicks the given button on the most recent alert dialog, then idles so the button's handler
     * and anything it posts have run.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void communityPageLoadsItsUrlOnceTheTermsAreAccepted() {
        Activity page = community();
        WebView web = page.findViewById(R.id.web_community);
        // The page has loaded its address even while the terms question is still open.
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.terms_dialog_message), shadowOf(ask).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // Acceptance is read through AppPrefs, the store the community page writes, not
        // AppPreferences.
        assertTrue(AppPrefs.isTermsAccepted(app));
        assertFalse(page.isFinishing());

        // The dialog record is reset so any dialog seen next can only come from the second launch;
        // none is expected once the terms are accepted.
        ShadowAlertDialog.reset();
        Activity again = community();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(again.isFinishing());
    }

    @Test
    public void decliningTheTermsClosesTheCommunityPage() {
        Activity page = community();
        // Declining leaves the terms unaccepted and finishes the page.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(AppPrefs.isTermsAccepted(app));
        assertTrue(page.isFinishing());
    }

    @Test
    public void termsPageLoadsOnlineAndSaysWhenOffline() {
        Activity page = terms();
        assertEquals(URL, shadowOf((WebView) page.findViewById(R.id.web_terms_and_conditions)).getLastLoadedUrl());
        assertEquals("Privacy Policy",
                ((TextView) page.getActionBar().getCustomView().findViewById(R.id.header)).getText().toString());
        // Back finishes the terms page directly, with no dialog in between.
        page.onBackPressed();
        assertTrue(page.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is treated as offline: no address is loaded, and the no-network
        // dialog appears instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity offline = terms();
        assertNull(shadowOf((WebView) offline.findViewById(R.id.web_terms_and_conditions)).getLastLoadedUrl());
        assertEquals(app.getString(R.string.no_network_connection_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(offline.isFinishing());
    }
}
