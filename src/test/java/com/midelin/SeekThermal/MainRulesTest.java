/*
 * Checks the main screen's rules without live video. These cover how threshold values are
 * converted and clamped when the temperature unit changes, which mode the screen starts in, and
 * how it behaves with no camera, without storage permission or without a network. They also cover
 * the onboarding redirect on first launch. Preferences are written before the screen opens or
 * between a pause and a resume, so the screen picks them up when it loads.
 */
package com.midelin.SeekThermal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.midelin.Dalnolor.DalnolorManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the main screen's jobs rest on, and its paths without a camera, storage or network. */
@RunWith(RobolectricTestRunner.class)
public class MainRulesTest extends MainScreenBase {

    private String label(int position) {
        ThresholdGallery picker = screen.findViewById(R.id.threshold_view);
        // Builds the picker's row view at the given position with no view to reuse, and returns
        // its text.
        return ((TextView) picker.getAdapter().getView(position, null, picker)).getText().toString();
    }

    /**
     * The screen reloads its settings on resume, so the new unit is written while it is paused.
     */
    private void units(String stored) {
        controller.pause();
        prefs.edit().putString("units", stored).commit();
        controller.resume();
        idle();
    }

    private float threshold() {
        // NaN as the default makes a missing value fail every numeric comparison.
        return prefs.getFloat("temperature", Float.NaN);
    }

    @Test
    public void unitChangesConvertAndClampTheThreshold() {
        // Stored before opening, so the very first load must clamp the threshold.
        prefs.edit().putString("units", "2").putFloat("temperature", 100).commit();
        open();
        // 100 K is below the Kelvin range 250..525.
        assertEquals(250f, threshold(), 0.01f);
        // 276 entries: 250 K to 525 K inclusive.
        assertEquals(276, ((ThresholdGallery) screen.findViewById(R.id.threshold_view)).getAdapter().getCount());
        assertEquals("250 K", label(0));

        // 250 K is -23.15 °C, below the Celsius range -20..245.
        units("1");
        assertEquals(-20f, threshold(), 0.01f);
        assertEquals("-20 °C", label(0));

        // Stored as a name, as the settings page's default is.
        units("Fahrenheit");
        // -20 °C converts to -4 °F.
        assertEquals(-4f, threshold(), 0.01f);
        assertEquals("°F", ((SpanLevelView) screen.findViewById(R.id.span_level_seeker)).getTempUnit());
        // The Fahrenheit picker has 481 entries.
        assertEquals(481, ((ThresholdGallery) screen.findViewById(R.id.threshold_view)).getAdapter().getCount());
        units("Celsius");
        assertEquals(-20f, threshold(), 0.01f);
        assertEquals("°C", ((SpanLevelView) screen.findViewById(R.id.span_level_seeker)).getTempUnit());

        // A new start keeps the stored threshold in the stored unit.
        controller.pause().stop().destroy();
        open();
        // The reopened screen keeps -20 in Celsius, with no further conversion.
        assertEquals(-20f, threshold(), 0.01f);
    }

    @Test
    public void storedVideoModeIsWhereTheScreenStarts() {
        // previous_mode 3 is video mode.
        prefs.edit().putInt("previous_mode", 3).commit();
        open();
        assertEquals(View.VISIBLE, visibility(R.id.btn_rec));
        assertEquals(View.GONE, visibility(R.id.btn_shutter));
    }

    @Test
    public void withoutACameraTheScreenWaitsForOne() throws Exception {
        open();
        assertEquals(screen.getString(R.string.home_item_camera_not_plugged),
                ((TextView) screen.findViewById(R.id.text_camera_info)).getText().toString());
        click(R.id.home_screen_camera);
        assertEquals(View.GONE, visibility(R.id.home_screen));
        // Without a camera, the camera screen shows a reminder in place of live video.
        assertEquals(View.VISIBLE, visibility(R.id.reminder));

        // No palettes and no photo without a camera.
        click(R.id.nav_colorpalette_btn);
        assertEquals(View.GONE, visibility(R.id.color_palette_page));
        click(R.id.btn_shutter);
        // Gives any capture work time to write before checking that the pictures folder is missing
        // or empty.
        Thread.sleep(300);
        idle();
        File[] photos = new File(DalnolorManager.getPicturesPath()).listFiles();
        assertTrue(photos == null || photos.length == 0);
    }

    @Test
    public void galleryAndCaptureWaitForStoragePermission() {
        open();
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.nav_gallery_btn);
        // The gallery asks for storage permission instead of opening.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.nav_gallery_btn);
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), gallery.getComponent().getClassName());
        // Once permission is granted, the gallery opens and is told not to jump to the latest
        // item.
        assertFalse(gallery.getBooleanExtra("viewLatest", true));
    }

    @Test
    public void withoutNetworkALinkShowsAMessage() {
        open();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.id.nav_settings_btn);
        click(R.id.settings_connecting_camera);
        // The link opens nothing and shows a dialog titled with the no-network message.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(screen.getString(R.string.no_network_connection_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void firstLaunchShowsTheOnboarding() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Built without open(), so the first-launch flag is still unset.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(first.isFinishing());
        assertEquals(OnBoardingActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // The redirect also marks the first launch as done.
        assertFalse(prefs.getBoolean("first_time_launch_key", true));
    }
}
