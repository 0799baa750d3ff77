/*
 * Opens PreferencePage with an explicit intent and works through its pages by tapping rows,
 * checking each choice through AppPreferences or the raw stored value. The action bar's custom
 * header names the page currently shown. The back arrow steps through those pages and finishes the
 * screen from the top page. Other checks cover the analytics opt-out log, the location stamp's
 * dependence on system location, the terms links opening CommunityActivity, the help reset dialog,
 * and which developer rows appear.
 */
package com.midelin.SeekThermal;

import static com.midelin.SeekThermal.SettingsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import app.settings.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** J15: the settings pages opened as the main screen opens them, each choice read back by its reader. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPreferencePageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by open(); every test calls open() before using top() or header().
     */
    private PreferencePage page;

    @Before
    public void setUp() throws Exception {
        forgetCachedPrefs();
    }

    /**
     * Builds and sets up the page, then idles so fragment transactions and posted work finish
     * before any row is looked up.
     */
    private void open() {
        ActivityController<PreferencePage> c = Robolectric.buildActivity(PreferencePage.class,
                new Intent(app, PreferencePage.class));
        page = c.setup().get();
        idle();
    }

    /**
     * Looked up on every call because tapping a page row puts a different fragment in the content
     * container, as the header changes show.
     */
    private PreferenceFragment top() {
        return (PreferenceFragment) page.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Reads the title text from the action bar's custom view, which names the page currently on
     * screen.
     */
    private String header() {
        return ((TextView) page.getActionBar().getCustomView().findViewById(R.id.header)).getText().toString();
    }

    @Test
    public void aspectChoicesAreTheCodesTheMainScreenReads() {
        open();
        assertEquals("Settings", header());
        tapRow(top(), "display_aspect_ratio");
        choose("16:9");
        // The 16:9 entry is stored as code "0". The 4:3 entry is read back as "1" through
        // AppPreferences, the reader the main screen uses.
        assertEquals("0", sp.getString("display_aspect_ratio", null));
        tapRow(top(), "display_aspect_ratio");
        choose("4:3");
        assertEquals("1", AppPreferences.getDisplayAspectRatio(app));
    }

    @Test
    public void analyticsOptOutIsStoredAndReported() {
        open();
        // Clearing the log first means only events logged after this tap can satisfy the check
        // below.
        ShadowLog.clear();
        tapRow(top(), "allow_analytics_key");
        assertFalse(AppPreferences.isAllowAnalytics(app));
        boolean sent = false;
        // Any Analytics log line carrying the Disable event action sets sent; the |= keeps it true
        // once one is found.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
            sent |= item.msg.contains("&ea=Disable");
        assertTrue(sent);
    }

    @Test
    public void locationStampNeedsSystemLocation() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location is turned off before the page opens, so the first stamp tap takes the refusing
        // path.
        shadowOf(lm).setLocationEnabled(false);
        open();
        tapRow(top(), "image_and_video");
        assertEquals("Image and Video", header());
        tapRow(top(), "watermarks");
        assertEquals("Watermarks", header());

        tapRow(top(), "location_stamp");
        // With location off, the tap leaves the stamp off and shows the GPS prompt instead.
        assertFalse(AppPreferences.isLocationStamp(app));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.gps_prompt), shadowOf(prompt).getMessage().toString());

        // Once location is on, the same tap turns the stamp on.
        shadowOf(lm).setLocationEnabled(true);
        tapRow(top(), "location_stamp");
        assertTrue(AppPreferences.isLocationStamp(app));
        tapRow(top(), "date_and_time_stamp");
        assertTrue(AppPreferences.isDateAndTimeStamp(app));

        // Back walks the pages and closes the screen after the first one.
        page.getActionBar().getCustomView().findViewById(R.id.back_arrow).performClick();
        idle();
        assertEquals("Image and Video", header());
        page.getActionBar().getCustomView().findViewById(R.id.back_arrow).performClick();
        idle();
        assertEquals("Settings", header());
        page.getActionBar().getCustomView().findViewById(R.id.back_arrow).performClick();
        // From the top page, the back arrow finishes the activity instead of changing pages.
        assertTrue(page.isFinishing());
    }

    @Test
    public void termsPagesOpenInTheWebPage() {
        open();
        tapRow(top(), "term_and_policies");
        assertEquals("Terms and Policies", header());
        tapRow(top(), "data_policy");
        // The data policy row opens CommunityActivity with the policy address in its "url" extra,
        // not a settings page.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(CommunityActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getString(R.string.data_policy_url), next.getStringExtra("url"));
    }

    @Test
    public void helpResetsTheHelpOverlays() {
        open();
        tapRow(top(), "help");
        // The help row opens a dialog-stack dialog, and its reset row is picked by title.
        tapDialogRow("Reset Help Overlays");
        assertTrue(AppPreferences.isResetHelp(app));
        assertEquals(app.getString(R.string.reset_help_overlays_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void developerSwitchesShowOnlyWhereAllowed() {
        // The allow flag is set before open() because the page decides which rows to build when it
        // is created.
        AppPreferences.setLosslessCompAllowed(app, true);
        open();
        // The sim and staging rows are missing because their allow flags are never set in this
        // test's fresh application.
        assertNull(top().findPreference("sim_mode_key"));
        assertNull(top().findPreference("use_staging_server_key"));
        tapRow(top(), "lossless_comp_key");
        assertTrue(AppPreferences.isLosslessComp(app));
    }
}
