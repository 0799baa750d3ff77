/*
 * Walks the first-run tour, its settings screen and the error screen under Robolectric, pressing
 * their buttons and checking which activity each press starts and whether the screen finishes.
 * Started intents are read from the shadow activity one at a time, so each check takes the next
 * intent started. The tour test runs from the first pager page to the last, then builds the
 * settings screen from the tour's own intent and goes on to the main screen. The thumbnail test
 * writes a JPEG into the pictures folder and adds it to the media store before the error screen
 * opens.
 */
package com.midelin.SeekThermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midelin.Dalnolor.DalnolorManager;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standins.MediaStoreStandIn;

/** J16: the onboarding tour, its settings screen and the error screen, through their own buttons. */
@RunWith(RobolectricTestRunner.class)
public class GalleryScreensTest {

    private static void idle() {
        // Runs work queued on the main looper, such as a page change or a fragment transaction,
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tourPagesThenSettingsThenIntoTheApp() {
        OnBoardingActivity tour = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        ViewPager pager = tour.findViewById(R.id.pager);
        // Four indicator dots mean four tour pages, indices 0 to 3.
        assertEquals(4, ((LinearLayout) tour.findViewById(R.id.pager_indicator)).getChildCount());

        // Each swipe tap moves on one page: after taps 1, 2 and 3 the current item is 1, 2 and 3,
        // the last page.
        for (int page = 1; page < 4; page++) {
            tour.findViewById(R.id.swipe).performClick();
            idle();
            assertEquals(page, pager.getCurrentItem());
        }
        // The quick look page opens its video page.
        tour.findViewById(R.id.video_view).performClick();
        Intent quickLook = shadowOf(tour).getNextStartedActivity();
        assertEquals(CommunityActivity.class.getName(), quickLook.getComponent().getClassName());
        assertEquals(tour.getString(R.string.quick_look_url), quickLook.getStringExtra("url"));

        // On the last page swipe leaves the tour: the activity finishes and starts the settings
        // screen.
        tour.findViewById(R.id.swipe).performClick();
        assertTrue(tour.isFinishing());
        Intent next = shadowOf(tour).getNextStartedActivity();
        assertEquals(OnBoardingPreferenceActivity.class.getName(), next.getComponent().getClassName());

        // Built from the intent the tour started, so any extras it carries reach the settings
        // screen.
        OnBoardingPreferenceActivity settings = Robolectric.buildActivity(OnBoardingPreferenceActivity.class, next).setup().get();
        idle();
        // Looked up after idling, so the fragment's addition has run.
        OnBoardingPreferenceFragment fragment = (OnBoardingPreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.preference_container);
        assertTrue(fragment.findPreference("units") instanceof TemperatureUnitPreference);
        assertTrue(fragment.findPreference("display_aspect_ratio") instanceof AspectRatioPreference);

        // This button opens the general preference page, with the launch_fragment_name extra
        // picking the ImageAndVideo section.
        settings.findViewById(R.id.set_image_and_video).performClick();
        Intent imageAndVideo = shadowOf(settings).getNextStartedActivity();
        assertEquals(PreferencePage.class.getName(), imageAndVideo.getComponent().getClassName());
        assertEquals("ImageAndVideo", imageAndVideo.getStringExtra("launch_fragment_name"));

        settings.findViewById(R.id.done).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skipLeavesTheTourForTheApp() {
        OnBoardingActivity tour = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        // Skip works from the first page and goes straight to the main screen, passing over the
        // settings screen.
        tour.findViewById(R.id.skip).performClick();
        assertTrue(tour.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorScreenShowsTheErrorAndOpensTheGallery() {
        // No camera attached: the error stays, so the screen stays up.
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, new Intent()).setup().get();
        assertTrue(!error.isFinishing());
        assertEquals(error.getString(R.string.reminder_error_title),
                ((TextView) error.findViewById(R.id.text_reminder_title)).getText().toString());
        // getCreatedFromResId tells which drawable resource the icon was made from.
        assertEquals(R.drawable.reminder_error,
                shadowOf(((ImageView) error.findViewById(R.id.img_reminder_icon)).getDrawable()).getCreatedFromResId());

        // the shared layout's Help button (the reminder screen's onHelpClick) is not on this screen
        assertEquals(android.view.View.GONE, error.findViewById(R.id.btn_reminder_help).getVisibility());
        error.findViewById(R.id.btn_reminder_thumbnail).performClick();
        assertEquals(ImageViewerActivity.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());
    }

    /** The error screen's gallery button shows the thermal photo the media store holds. */
    @Test
    public void errorScreenThumbnailIsTheThermalPhoto() throws Exception {
        // Installed before the screen starts, so the row added below is in the store when the
        // screen reads it.
        MediaStoreStandIn store = MediaStoreStandIn.install();
        File folder = new File(DalnolorManager.getPicturesPath());
        folder.mkdirs();
        File photo = new File(folder, "img_01_thermal.jpg");
        // A blank 64 by 48 JPEG is written so the file exists with content before its row is
        // added.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Uri row = store.addFile(RuntimeEnvironment.getApplication(), photo);

        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, new Intent()).setup().get();
        // The media store stand-in serves rows, not file contents: the thumbnail button is seen asking for the row's image.
        boolean asked = false;
        // Any ImageView log line ending in the row's URI sets asked.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ImageView"))
            asked |= item.msg.endsWith(row.toString());
        assertTrue(asked);
    }

    /** Rotating the onboarding settings keeps one list: the restored fragment, no second one. */
    @Test
    public void onboardingSettingsKeepOneListWhenRecreated() {
        // setup runs create, start and resume; recreate then tears the activity down and builds it
        // again from its saved state.
        ActivityController<OnBoardingPreferenceActivity> controller = Robolectric.buildActivity(OnBoardingPreferenceActivity.class).setup();
        controller.recreate();
        idle();
        ViewGroup container = controller.get().findViewById(R.id.preference_container);
        // A second list added on recreate would show up as a second child here.
        assertEquals(1, container.getChildCount());
    }
}
