package com.midelin.SeekThermal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.midelin.Dalnolor.DalnolorManager;

import dalnolor.AspectRatio;
import dalnolor.DisplayMode;
import dalnolor.ThermographyUnit;

import java.io.File;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standins.StandInUsbConnection;
import standins.StandInUsbManager;
import standins.StandInUsbRequest;
import standins.UsbCameraStandIn;

/** J5-J13 through the main screen's own buttons, gestures and menus, with the stand-in camera plugged in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbConnection.class, StandInUsbRequest.class, StandInUsbManager.class,
        standins.LiveSurfaceView.class, standins.LiveVideoView.class, standins.LiveSurface.class})
public class MainJobsTest extends MainScreenBase {

    // Reads a private field of the live stream display held by DeviceManager. The caller's target
    // type fixes T, so a field of another type fails with a ClassCastException where the result is
    // assigned or cast.
    private static <T> T shown(String field) {
        return ReflectionHelpers.getField(stream(), field);
    }

    private void touch(View v, int action, float x, float y, long downTime, long time) {
        // One event at (x, y) with no modifier keys. Sharing downTime across calls is what makes
        // the events one gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
    }

    /** A quick finger stroke over a view, from (x0,y0) to (x1,y1). */
    private void stroke(View v, float x0, float y0, float x1, float y1) {
        // One start time serves as downTime for every event of the stroke, so the screen's gesture
        // handling sees a single continuous touch.
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, x0, y0, t, t);
        for (int i = 1; i <= 4; i++)
            touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, t, t + 10 * i);
        touch(v, MotionEvent.ACTION_UP, x1, y1, t, t + 50);
        // Lets handlers the gesture posted run before the caller checks the result.
        idle();
    }

    private static File newest(String folder, String ext) {
        File[] files = new File(folder).listFiles((d, n) -> n.endsWith(ext));
        // Gives the first match listFiles reports, and null when the folder does not exist
        // (listFiles then returns null) or holds no match. Callers mostly use it as an "any such
        // file yet" test.
        return files == null || files.length == 0 ? null : files[0];
    }

    @Test
    public void j05ModeButtonsChangeTheViewAndAreRemembered() throws Exception {
        // With the camera streaming, the home screen is hidden in favour of the live view.
        openWithCamera();
        assertEquals(View.GONE, visibility(R.id.home_screen));
        click(R.id.nav_mode_btn);
        assertEquals(View.VISIBLE, visibility(R.id.layout_primary_overlay));

        click(R.id.btn_spot);
        assertEquals(DisplayMode.DalnolorDisplayModeSpot, shown("displayMode"));
        // The stored display mode is the flag word; 1 is the spot flag, as in the table of
        // streamFollowsModeFlagsAndAspectCodes.
        assertEquals(1, prefs.getInt("display_mode", -1));

        // Above: the threshold picker opens; one degree up and Apply sets the threshold.
        click(R.id.btn_threshold_above);
        assertEquals(DisplayMode.DalnolorDisplayModeAbove, shown("displayMode"));
        // 32 is the flag that streamFollowsModeFlagsAndAspectCodes maps to the above-threshold
        // mode.
        assertEquals(32, prefs.getInt("threshold_mode_key", -1));
        assertEquals(View.VISIBLE, visibility(R.id.threshold_setting_container));
        // A settings reload while the picker is open keeps the threshold.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        float threshold = prefs.getFloat("temperature", 0);
        // Changing an unrelated preference is what triggers the settings reload; the second idle
        // lets that reload run.
        prefs.edit().putBoolean("show_temperature_bar", false).commit();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(threshold, prefs.getFloat("temperature", 0), 0.01f);
        ThresholdGallery picker = screen.findViewById(R.id.threshold_view);
        // The picker's current value is in the displayed unit.
        int before = picker.getCurrentValue();
        click(R.id.btn_threshold_up);
        click(R.id.btn_threshold_apply);
        // The threshold stored after Apply is the picker's value plus one step.
        assertEquals(before + 1, prefs.getFloat("temperature", 0), 0.01);
        // The stream's level target is in kelvin: (F + 459.67) × 5/9. With the picker at 80, the
        // target is (81 + 459.67) × 5/9 ≈ 300.37.
        assertEquals((before + 1 + 459.67f) * 5 / 9, (float) shown("levelTarget"), 0.01);
        // Apply also closes the mode page.
        assertEquals(View.GONE, visibility(R.id.layout_primary_overlay));

        // Span and level (offered by this 320x240 camera) opens its panel; full frame closes it.
        click(R.id.nav_mode_btn);
        assertEquals(View.VISIBLE, visibility(R.id.btn_span_level));
        click(R.id.btn_span_level);
        assertEquals(DisplayMode.DalnolorDisplayModeSpanAndLevel, shown("displayMode"));
        assertEquals(View.VISIBLE, visibility(R.id.span_level_layout));
        click(R.id.btn_full_frame);
        assertEquals(DisplayMode.DalnolorDisplayModeFullFrame, shown("displayMode"));
        assertEquals(View.GONE, visibility(R.id.span_level_layout));
        // Full frame stores 128. In the flag table, 0xC0 (64 for span and level, plus 128) also
        // resolves to full frame.
        assertEquals(128, prefs.getInt("display_mode", -1));
    }

    @Test
    public void j06ThermalPlusBlendsAndAligns() throws Exception {
        openWithCamera();
        click(R.id.nav_mode_btn);
        click(R.id.btn_overlay_thermal_plus);
        // The overlay choice is both persisted and pushed to the stream's own flag.
        assertTrue(prefs.getBoolean("thermal_plus_on_off", false));
        assertTrue((Boolean) shown("thermalPlus"));
        assertEquals(View.VISIBLE, visibility(R.id.btn_switch));
        // Reads the static facing field before the switch so the test can show that the switch
        // flipped it.
        int facing = ReflectionHelpers.getStaticField(app.render.VisibleCameraHandler.class, "facing");
        click(R.id.btn_switch);
        assertNotEquals(facing, (int) ReflectionHelpers.getStaticField(app.render.VisibleCameraHandler.class, "facing"));
        MixerView mixer = screen.findViewById(R.id.mixer_view);
        assertEquals(View.VISIBLE, mixer.getVisibility());

        // A tap closes the mode page. Dragging the slider's grabber quickly from the middle to the
        // left edge then moves the blend there, and is no swipe to video.
        assertTrue(mixer.performClick());
        // 600 ms lets the tap's delayed handling run before the page is checked closed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals(View.GONE, visibility(R.id.layout_primary_overlay));
        int w = mixer.getWidth(), h = mixer.getHeight();
        assertTrue(w > 0);
        // A fast stroke from the centre to the left edge. The blend level must reach 0 within
        // 0.02.
        stroke(mixer, w / 2f, h / 2f, 0, h / 2f);
        assertEquals(0f, (float) shown("level"), 0.02f);
        // previous_mode stays 2, so the stroke did not count as a swipe into video mode (that
        // stores 3, as j12 shows).
        assertEquals(2, prefs.getInt("previous_mode", -1));

        // A double tap then enters align mode; a drag pans the camera picture; another double tap
        // leaves it and stores the offset.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertTrue(mixer.performClick());
        assertTrue(mixer.performClick());
        assertTrue(screen.isAlignMode());
        // Drags up and to the left by a quarter of the view in align mode; only the horizontal pan
        // is checked afterwards.
        stroke(mixer, w / 2f, h / 2f, w / 4f, h / 4f);
        float panX = stream().getPanOffset().x;
        assertNotEquals(0f, panX, 0.0001f);
        assertTrue(mixer.performClick());
        assertTrue(mixer.performClick());
        assertFalse(screen.isAlignMode());
        // Leaving align mode stores the current pan offset.
        assertEquals(panX, prefs.getFloat("vis_offset_x_key", 0), 0.0001f);
        // A stored manual alignment clears the default-alignment flag.
        assertFalse(prefs.getBoolean("vis_align_default", true));
    }

    @Test
    public void j07PaletteGalleryShowsNamedPreviewsAndRecolours() throws Exception {
        openWithCamera();
        click(R.id.nav_colorpalette_btn);
        assertEquals(View.VISIBLE, visibility(R.id.color_palette_page));
        LutGallery gallery = screen.findViewById(R.id.galley_lut);
        // The gallery offers one entry per colour lookup table.
        assertEquals(DeviceManager.getLutList().size(), gallery.getAdapter().getCount());
        assertTrue(gallery.getChildCount() > 1);
        // Child 0 is the first visible item, not necessarily position 0, so its name is compared
        // with the name at getFirstVisiblePosition().
        ViewGroup item = (ViewGroup) gallery.getChildAt(0);
        int first = gallery.getFirstVisiblePosition();
        // The item's second child is its name label.
        assertEquals(DeviceManager.getLutName(first), ((TextView) item.getChildAt(1)).getText().toString());

        // Choosing the next palette (a gallery's touch scrolling cannot run under Robolectric's
        // frozen clock, so it is selected as the gallery does when a scroll settles).
        int target = gallery.getSelectedItemPosition() + 1;
        // setSelection takes the place of a settled scroll, which is what stores the palette.
        gallery.setSelection(target);
        // The palette index is written asynchronously, hence the poll.
        await(() -> prefs.getInt("color_palette", -1) == target);
        // The stream must hold the very same lookup-table object as the list entry, not a copy.
        assertSame(DeviceManager.getLutList().get(target), stream().getColorLut());
    }

    @Test
    public void j08MaterialListSetsTheEmissivity() throws Exception {
        openWithCamera();
        click(R.id.nav_mode_btn);
        click(R.id.btn_spot);
        // The surface (emissivity) option is offered once spot mode is on.
        assertEquals(View.VISIBLE, visibility(R.id.text_surface_option));
        click(R.id.text_surface_option);
        assertEquals(View.VISIBLE, visibility(R.id.surface_option_container));
        ListView list = screen.findViewById(R.id.list_surface_options);
        // Granite is taken to be position 0 in the material list.
        int granite = 0;
        // A ListView's children hold only the visible rows, so the child index is the position
        // minus the first visible position.
        View row = list.getChildAt(granite - list.getFirstVisiblePosition());
        // Each row's label is the emissivity followed by the material name.
        assertEquals("0.45 Granite", ((TextView) row.findViewById(R.id.text_surface_name)).getText().toString());
        // Choosing the row stores the material by name and applies its emissivity to the stream.
        list.performItemClick(row, granite, granite);
        idle();
        assertEquals("Granite", prefs.getString("surface_option", null));
        assertEquals(0.45f, stream().getEmissivity(), 0.001f);
        assertTrue(((TextView) screen.findViewById(R.id.text_surface_option)).getText().toString().endsWith("0.45 Granite"));
        // Tapping the list's own container dismisses it.
        click(R.id.surface_option_container);
        assertEquals(View.GONE, visibility(R.id.surface_option_container));
        // Closing the mode page reloads the settings: this camera takes the Emissivity and Background value (Matte).
        click(R.id.layout_gesture);
        assertEquals(View.GONE, visibility(R.id.layout_primary_overlay));
        assertEquals(0.95f, stream().getEmissivity(), 0.001f);
    }

    /** The unit is chosen on the preferences page; back on this screen the view and picker follow it. */
    @Test
    public void j09UnitChosenInSettingsReachesTheView() throws Exception {
        openWithCamera();
        click(R.id.nav_settings_btn);
        click(R.id.settings_preferences);
        // Only the launch of the preferences page is checked. The page itself is not run: the
        // user's choice is then written to the preferences while the screen is paused.
        assertEquals(PreferencePage.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        controller.pause();
        prefs.edit().putString("units", "1").commit();
        // Resuming is when the screen reloads the unit.
        controller.resume();
        idle();
        assertEquals(ThermographyUnit.DalnolorThermographyUnitCelsius, shown("tempUnit"));
        ThresholdGallery picker = screen.findViewById(R.id.threshold_view);
        // 266 entries cover -20..245 °C in one-degree steps.
        assertEquals(266, picker.getAdapter().getCount());
        // The stored threshold is converted from Fahrenheit: 80 °F becomes (80 − 32) × 5/9 ≈ 26.67
        // °C.
        assertEquals((80 - 32) * 5 / 9f, prefs.getFloat("temperature", 0), 0.01f);
        // The span and level bar's unit label follows as well.
        assertEquals("°C", ((SpanLevelView) screen.findViewById(R.id.span_level_seeker)).getTempUnit());
    }

    @Test
    public void j10AspectRatioChosenInSettingsReachesTheView() throws Exception {
        openWithCamera();
        // 4:3 is the aspect the stream starts with here.
        assertEquals(AspectRatio.DALNOLOR_ASPECT_4_3, stream().getAspect());
        View preview = screen.findViewById(R.id.camera_preview_texture);
        ViewGroup.LayoutParams lp = preview.getLayoutParams();
        // The ratio is height over width, so the preview is laid out taller than it is wide.
        assertEquals(4 / 3f, lp.height / (float) lp.width, 0.01f);
        controller.pause();
        // "0" is the code for 16:9 (see the aspect table in streamFollowsModeFlagsAndAspectCodes).
        prefs.edit().putString("display_aspect_ratio", "0").commit();
        controller.resume();
        idle();
        assertEquals(AspectRatio.DALNOLOR_ASPECT_16_9, stream().getAspect());
        lp = preview.getLayoutParams();
        assertEquals(16 / 9f, lp.height / (float) lp.width, 0.01f);
    }

    /** On a tall screen the preview, centred in its area, stays with its margins inside its frame in 4:3 and in 16:9. */
    @Test
    @Config(qualifiers = "w320dp-h700dp")
    public void j10PreviewFitsATallScreen() throws Exception {
        // The qualifier gives a narrow, very tall screen: 320 dp wide and 700 dp high.
        openWithCamera();
        View preview = screen.findViewById(R.id.camera_preview_texture);
        // "1" selects 4:3 and "0" selects 16:9. Each is applied through a pause and resume, as if
        // chosen in settings.
        for (String ratio : new String[]{"1", "0"}) {
            controller.pause();
            prefs.edit().putString("display_aspect_ratio", ratio).commit();
            controller.resume();
            idle();
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) preview.getLayoutParams();
            // The ratio code is the failure message. The preview's bottom edge plus its bottom
            // margin must fit within its parent's height.
            assertTrue(ratio, preview.getBottom() + lp.bottomMargin <= ((View) preview.getParent()).getHeight());
        }
    }

    /** A shutter press on the camera screen before the camera is plugged in leaves the shutter working. */
    @Test
    public void j11ShutterWorksAfterAPressWithoutCamera() throws Exception {
        open();
        // Moves to the camera screen without a camera plugged in.
        click(R.id.home_screen_camera);
        click(R.id.btn_shutter);
        // Real sleep time lets any background work started by the early press finish before the
        // main looper is drained.
        Thread.sleep(200);
        idle();
        plugInCamera();
        // A second press, now with the camera streaming, must still produce a JPEG.
        click(R.id.btn_shutter);
        await(() -> newest(DalnolorManager.getPicturesPath(), ".jpg") != null);
    }

    @Test
    public void j11ShutterSavesAPhoto() throws Exception {
        openWithCamera();
        assertEquals(View.VISIBLE, visibility(R.id.btn_shutter));
        click(R.id.btn_shutter);
        await(() -> newest(DalnolorManager.getPicturesPath(), ".jpg") != null
                && newest(DalnolorManager.getPicturesPath(), ".jpg").length() > 2);
        File photo = newest(DalnolorManager.getPicturesPath(), ".jpg");
        byte[] head = new byte[2];
        try (java.io.FileInputStream in = new java.io.FileInputStream(photo)) {
            assertEquals(2, in.read(head));
        }
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
    }

    @Test
    public void j12SwipeToVideoRecordsAMovie() throws Exception {
        openWithCamera();
        View preview = screen.findViewById(R.id.layout_gesture);
        // A right-to-left stroke across the gesture layer, from 80 % to 10 % of its width at y =
        // 200, switches to video mode.
        stroke(preview, preview.getWidth() * 0.8f, 200, preview.getWidth() * 0.1f, 200);
        assertEquals(View.VISIBLE, visibility(R.id.btn_rec));
        assertEquals(View.GONE, visibility(R.id.btn_shutter));
        // Video mode is remembered as previous_mode 3.
        assertEquals(3, prefs.getInt("previous_mode", -1));

        click(R.id.btn_rec);
        // Either the stream or the screen's own flag may report recording first, so either one
        // passes.
        assertTrue(stream().isStreamRecording() || (Boolean) shown("recording"));
        // The recording timer runs on wall-clock time, so the test really waits over a second. It
        // then drains the looper so the timer's updates reach the label.
        Thread.sleep(1100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        // Expects one to nine elapsed seconds in hh:mm:ss form.
        assertTrue(((TextView) screen.findViewById(R.id.text_rec_time)).getText().toString().matches("00:00:0[1-9]"));
        click(R.id.btn_rec);
        // Stopping clears the elapsed-time label.
        assertEquals("", ((TextView) screen.findViewById(R.id.text_rec_time)).getText().toString());
        await(() -> newest(DalnolorManager.getMoviesPath(), ".mp4") != null);
    }

    @Test
    public void j13MenuPagesAndLinks() throws Exception {
        open();
        click(R.id.home_screen_news);
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(CommunityActivity.class.getName(), page.getComponent().getClassName());
        // The news entry opens the community page with the product URL as its "url" extra.
        assertEquals(screen.getString(R.string.seek_compactxr_url), page.getStringExtra("url"));

        click(R.id.nav_settings_btn);
        assertEquals(View.VISIBLE, visibility(R.id.layout_setting_gesture));
        click(R.id.settings_about);
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        click(R.id.settings_modes);
        // The modes entry hands its URL to the started page through the "url" extra.
        assertEquals(screen.getString(R.string.modes_url), shadowOf(screen).getNextStartedActivity().getStringExtra("url"));
        click(R.id.settings_rate_seek);
        // Rating opens the store's details page for this package through a market: URI.
        assertEquals("market://details?id=com.midelin.SeekThermal", shadowOf(screen).getNextStartedActivity().getDataString());
        click(R.id.settings_send_feedback);
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data string is decoded before comparison because the address may be percent-encoded
        // in the URI.
        assertEquals("mailto:" + screen.getString(R.string.seek_email_url), android.net.Uri.decode(mail.getDataString()));
        // The feedback body includes the app version line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Application Version: Android v1.0"));

        click(R.id.btn_settings_close);
        // 300 ms lets the page's closing run before its visibility is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(View.GONE, visibility(R.id.layout_setting_gesture));
        click(R.id.nav_settings_btn);
        // A second press of the settings tab closes the page it opened.
        click(R.id.nav_settings_btn);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(View.GONE, visibility(R.id.layout_setting_gesture));
        click(R.id.btn_seekThermal_community);
        assertEquals(CommunityActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j13ModeTabClosesTheSettingsPage() throws Exception {
        openWithCamera();
        click(R.id.nav_settings_btn);
        assertEquals(View.VISIBLE, visibility(R.id.layout_setting_gesture));
        // Choosing the mode tab while settings are open swaps one page for the other.
        click(R.id.nav_mode_btn);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(View.GONE, visibility(R.id.layout_setting_gesture));
        assertEquals(View.VISIBLE, visibility(R.id.layout_primary_overlay));
    }

    /** The help overlays show over the live view and over thermal plus until the user dismisses them. */
    @Test
    public void j13HelpOverlaysShowUntilDismissed() throws Exception {
        openWithCamera();
        // The camera help overlay shows on the first live view.
        assertEquals(View.VISIBLE, visibility(R.id.camera_help_container));
        click(R.id.camera_help_container);
        assertEquals(View.GONE, visibility(R.id.camera_help_container));
        // Dismissal is remembered, so the help is not shown again.
        assertTrue(prefs.getBoolean("camera_help_key", false));
        click(R.id.nav_mode_btn);
        click(R.id.btn_overlay_thermal_plus);
        assertEquals(View.VISIBLE, visibility(R.id.thermal_plus_help_container));
        click(R.id.thermal_plus_help_container);
        assertEquals(View.GONE, visibility(R.id.thermal_plus_help_container));
        assertTrue(prefs.getBoolean("thermal_plus_help_key", false));
    }

    /** The radiometric TIFF of a full-frame photo follows the Image and Video page's switch. */
    @Test
    public void j11FullFrameTiffFollowsTheSettingsSwitch() throws Exception {
        openWithCamera();
        click(R.id.nav_mode_btn);
        click(R.id.btn_full_frame);
        // Tapping the gesture layer closes the mode page so the shutter can be pressed.
        click(R.id.layout_gesture);
        click(R.id.btn_shutter);
        await(() -> newest(DalnolorManager.getPicturesPath(), ".jpg") != null);
        // The half-second grace gives a TIFF time to appear, if one were being written, before
        // absence is asserted.
        Thread.sleep(500);
        assertNull(newest(DalnolorManager.getPicturesPath(), ".tiff"));

        click(R.id.nav_settings_btn);
        click(R.id.settings_preferences);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The main screen is paused and stopped, as when the preferences page covers it.
        controller.pause().stop();
        PreferencePage page = Robolectric.buildActivity(PreferencePage.class, intent).setup().get();
        idle();
        // Opens the Image and Video subpage, then flips its store_all_thermal_data switch.
        SettingsTestSupport.tapRow((PreferenceFragment) page.getFragmentManager().findFragmentById(android.R.id.content), "image_and_video");
        SettingsTestSupport.tapRow((PreferenceFragment) page.getFragmentManager().findFragmentById(android.R.id.content), "store_all_thermal_data");
        assertTrue(prefs.getBoolean("store_all_thermal_data", false));
        page.finish();
        // Returns to the main screen, where the settings page is still open and is then closed.
        controller.restart().resume();
        click(R.id.btn_settings_close);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        click(R.id.btn_shutter);
        // With the switch on, a full-frame photo also writes a TIFF.
        await(() -> newest(DalnolorManager.getPicturesPath(), ".tiff") != null);
    }

    /** The error screen closes when a camera is plugged in and allowed. */
    @Test
    public void errorScreenClosesWhenTheCameraArrives() throws Exception {
        open();
        // The error screen runs alone. It must finish on its own once a camera arrives and is
        // allowed.
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        assertFalse(error.isFinishing());
        // Kept in the field so the shared teardown unplugs it.
        camera = new UsbCameraStandIn(true);
        camera.plugIn(app);
        assertTrue(camera.grantPermission(app));
        await(error::isFinishing);
    }

    /** A plain photo leaves the phone camera's frames free: thermal plus then still saves the _visible photo. */
    @Test
    public void j11ThermalPlusPhotoAfterAPlainPhoto() throws Exception {
        // Declaring a camera feature and registering one camera lets the phone camera open under
        // Robolectric.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        openWithCamera();
        // The plain photo comes first; the point is that it leaves the phone camera usable for
        // thermal plus.
        click(R.id.btn_shutter);
        await(() -> newest(DalnolorManager.getPicturesPath(), ".jpg") != null);
        click(R.id.nav_mode_btn);
        click(R.id.btn_overlay_thermal_plus);
        click(R.id.layout_gesture);
        Object renderer = ReflectionHelpers.getField(stream(), "glRenderer");
        // Reaches the phone Camera through the stream's renderer and its camera controller, in
        // order to drive its preview.
        android.hardware.Camera phone = ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "cameraController"), "camera");
        await(() -> shadowOf(phone).isPreviewing());
        // One blank preview frame of 460800 bytes: a 640×480 frame at 1.5 bytes per pixel, as in
        // the 4:2:0 preview formats such as the default NV21.
        shadowOf(phone).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        click(R.id.btn_shutter);
        // Exactly one visible-light companion photo, marked _tp_visible_, must be saved.
        await(() -> new File(DalnolorManager.getPicturesPath()).list((d, n) -> n.contains("_tp_visible_")).length == 1);
    }

    /** The main screen closed and opened again picks up the camera, left plugged in or plugged in anew. */
    @Test
    public void reopenedScreenFindsTheCamera() throws Exception {
        openWithCamera();
        // Fully destroys the first screen while the camera stays plugged in.
        controller.pause().stop().destroy();
        open();
        // A new screen must find the camera that is already attached.
        await(() -> DeviceManager.isStreaming());
        camera.unplug(app);
        // The unplug and replug show that the reopened screen also follows later camera events.
        await(() -> !DeviceManager.isStreaming());
        camera.plugIn(app);
        assertTrue(camera.grantPermission(app));
        await(() -> DeviceManager.isStreaming());
    }

    /** Back on the main screen without a camera (from Home or from a page it opened), it stays. */
    @Test
    public void comingBackWithoutACameraKeepsTheScreen() throws Exception {
        open();
        controller.pause().stop();
        // Restart and resume mimic coming back from Home or from a page the screen opened.
        controller.restart().resume();
        idle();
        assertFalse(screen.isFinishing());
    }

    /** DeviceManager's codes: display-mode bit flags (a later bit wins) and aspect ratios stored as code or name. */
    @Test
    public void streamFollowsModeFlagsAndAspectCodes() throws Exception {
        openWithCamera();
        // Single flags and combinations: 6 is 2|4, 0x21 is 32|1, 0x18 is 16|8 and 0xC0 is 64|128.
        // Each pairs with the mode at the same index below.
        int[] flags = {0, 1, 6, 4, 8, 16, 32, 0x21, 0x18, 64, 0xC0};
        DisplayMode[] modes = {DisplayMode.DalnolorDisplayModeDefault, DisplayMode.DalnolorDisplayModeSpot,
                DisplayMode.DalnolorDisplayModeMinMax, DisplayMode.DalnolorDisplayModeMinMax,
                DisplayMode.DalnolorDisplayModeBelow, DisplayMode.DalnolorDisplayModeEqual,
                DisplayMode.DalnolorDisplayModeAbove, DisplayMode.DalnolorDisplayModeSpot,
                DisplayMode.DalnolorDisplayModeEqual, DisplayMode.DalnolorDisplayModeSpanAndLevel,
                DisplayMode.DalnolorDisplayModeFullFrame};
        for (int i = 0; i < flags.length; i++) {
            // The static setter drives the stream directly; the check reads the stream's private
            // mode field.
            DeviceManager.setDisplayMode(flags[i]);
            assertEquals("flags " + flags[i], modes[i], shown("displayMode"));
        }
        // Aspect codes as written by the settings, either as numerals or as names. "wide" is
        // expected to give 16:9.
        String[] codes = {"16:9", "1", "0", "wide", "4:3"};
        AspectRatio[] aspects = {AspectRatio.DALNOLOR_ASPECT_16_9, AspectRatio.DALNOLOR_ASPECT_4_3,
                AspectRatio.DALNOLOR_ASPECT_16_9, AspectRatio.DALNOLOR_ASPECT_16_9, AspectRatio.DALNOLOR_ASPECT_4_3};
        for (int i = 0; i < codes.length; i++) {
            DeviceManager.setAspectRatio(app, codes[i]);
            assertEquals(codes[i], aspects[i], stream().getAspect());
        }
    }

    /** Pulling the camera out ends the live view and returns to the home screen's "not plugged in". */
    @Test
    public void unpluggedCameraReturnsHome() throws Exception {
        openWithCamera();
        assertEquals(View.GONE, visibility(R.id.home_screen));
        camera.unplug(app);
        // Cleared so the teardown does not unplug it a second time.
        camera = null;
        await(() -> !DeviceManager.isStreaming());
        idle();
        assertEquals(View.VISIBLE, visibility(R.id.home_screen));
        // Thermal plus is disabled while no camera is present.
        assertFalse(screen.findViewById(R.id.btn_overlay_thermal_plus).isEnabled());
        assertEquals(screen.getString(R.string.home_item_camera_not_plugged),
                ((TextView) screen.findViewById(R.id.text_camera_info)).getText().toString());
    }
}
