/*
 * Exercises the image viewer on files written by the test itself, JPEGs with EXIF tags and short
 * video files, each added to the media store before the viewer opens. setUp installs the media
 * store, connects the device manager and makes the pictures folder; capture and record then write
 * files with chosen modification times. Files are found in MediaItem's static list by name, with
 * each item's file read from a field through reflection. The tests go through grid, pager, mixer,
 * share and trash, using await wherever the result comes later from other threads.
 */
package com.midelin.SeekThermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.midelin.Dalnolor.DalnolorManager;
import com.midelin.Dalnolor.MediaItem;
import com.midelin.Dalnolor.ThermalImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.settings.AppPreferences;

import standins.LiveSurface;
import standins.LiveSurfaceView;
import standins.LiveVideoView;
import standins.MediaStoreStandIn;
import standins.StandInUsbConnection;
import standins.StandInUsbManager;
import standins.StandInUsbRequest;

/** J14: the gallery on captured photos, through the viewer's own grid, pager, mixer and buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbConnection.class, StandInUsbRequest.class, StandInUsbManager.class,
        LiveSurfaceView.class, LiveVideoView.class, LiveSurface.class})
public class GalleryViewerTest {
    private Application app;
    private MediaStoreStandIn mediaStore;
    private File folder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installed first so that every file added later can be found by the viewer.
        mediaStore = MediaStoreStandIn.install();
        // The main screen creates and connects the device manager before its gallery button can be pressed.
        DalnolorManager.getInstance("gallery", app).connect();
        folder = new File(DalnolorManager.getPicturesPath());
        folder.mkdirs();
    }

    /** A photo as the camera saves it (JPEG with EXIF), reported to the media store. */
    private File capture(String name, long time) throws Exception {
        File file = new File(folder, name);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // One orange pixel per column, along a diagonal that wraps at row 48, so the image is not
        // blank.
        for (int x = 0; x < 64; x++) image.setRGB(x, x % 48, 0xFF8800);
        ImageIO.write(image, "jpg", file);
        // The EXIF make and date are added after ImageIO has saved the JPEG; saveAttributes writes
        // them into the file.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:12:16 08:00:00");
        exif.saveAttributes();
        // Set after the EXIF save, since rewriting the file changes its modification time.
        file.setLastModified(time);
        mediaStore.addFile(app, file);
        return file;
    }

    /** A video as the camera records it, reported to the media store. */
    private File record(String name, long time) throws Exception {
        File movies = new File(DalnolorManager.getMoviesPath());
        movies.mkdirs();
        File file = new File(movies, name);
        // Eight fixed bytes are written; no real video content is needed here.
        java.nio.file.Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        file.setLastModified(time);
        mediaStore.addFile(app, file);
        return file;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // A ten-second budget: the loop asserts before each retry, so a condition that never holds
        // fails with timed out instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass runs main-looper work and then sleeps 50 ms, leaving time for background
            // threads to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle lets work posted by whatever made the condition true finish before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int indexOf(File file) {
        // Gives the first position whose item has a positive id and the same file name, or -1 when
        // none does.
        for (int i = 0; i < MediaItem.getCount(); i++) {
            MediaItem item = MediaItem.getItem(i);
            if (item.getId() > 0 && file.getName().equals(fileOf(item).getName())) return i;
        }
        return -1;
    }

    private static File fileOf(MediaItem item) {
        try {
            // ThermalImage keeps its file in mainFile and other items in file; a missing field
            // becomes an AssertionError that fails the test.
            java.lang.reflect.Field f = item.getClass().getDeclaredField(item instanceof ThermalImage ? "mainFile" : "file");
            f.setAccessible(true);
            return (File) f.get(item);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the viewer and waits until the media store's photos are listed. */
    private ImageViewerActivity openViewer(File... files) throws InterruptedException {
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, new Intent(app, ImageViewerActivity.class)).setup().get();
        await(() -> {
            // A load asked for within 3 s of the last one is refused; the scanner asks again later.
            MediaItem.addListener(null, app);
            // Every given file must be listed; one missing makes await poll again, asking for a
            // new load each time.
            for (File f : files) if (indexOf(f) < 0) return false;
            return true;
        });
        return viewer;
    }

    private static String text(ImageViewerActivity viewer, int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }

    private static void openFromGrid(ImageViewerActivity viewer, int position) {
        GridView grid = viewer.findViewById(R.id.grid_thumbnails);
        // The position doubles as the item id; the click opens the pager at that item.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drag(View view, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        // Down, move and up are sent 50 ms apart at one height, giving the view a sideways drag
        // from fromX to toX.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static Intent sharedIntent(ImageViewerActivity viewer) {
        // Share starts a chooser that wraps a SEND intent; both actions are checked and the
        // wrapped intent is returned.
        viewer.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void swipeBlendShareAndDeleteCapturedPhotos() throws Exception {
        long now = System.currentTimeMillis();
        // Times a second apart put plain, video and thermal in consecutive positions, as the page
        // checks below expect; the visible photo shares the thermal one's time and name stem.
        File plain = capture("img_thermal_" + now + ".jpg", now - 3000);
        File video = record("thermalVideo_" + now + ".mp4", now - 2000);
        File thermal = capture("img_tp_thermal_" + now + ".jpg", now - 1000);
        File visible = capture("img_tp_visible_" + now + ".jpg", now - 1000);
        // Only plain, video and thermal must be listed before the test goes on.
        ImageViewerActivity viewer = openViewer(plain, video, thermal);
        int first = indexOf(plain);
        int count = MediaItem.getCount();
        // The grid shows one cell per MediaItem.
        assertEquals(count, ((GridView) viewer.findViewById(R.id.grid_thumbnails)).getAdapter().getCount());

        openFromGrid(viewer, first);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.viewer_page_viewer_container).getVisibility());
        // Page numbers count from one: position first shows first+1 of count.
        assertEquals((first + 1) + " of " + count, text(viewer, R.id.text_viewer_page_number));
        MixerView mixer = viewer.findViewById(R.id.mixer_view);
        assertFalse(mixer.isShown());

        // Swipe on to the video, recorded a second later: its page offers play; a tap hides the panels.
        ViewPager pager = viewer.findViewById(R.id.pager);
        pager.setCurrentItem(first + 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals((first + 2) + " of " + count, text(viewer, R.id.text_viewer_page_number));
        // Pager pages are tagged with their position.
        View page = pager.findViewWithTag(first + 1);
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_play_video).getVisibility());
        page.findViewById(R.id.clickable_area).performClick();
        assertEquals(View.GONE, viewer.findViewById(R.id.top_panel).getVisibility());

        // Swipe on to the thermal-plus photo: the video is paused, which brings the panels back, and
        // the blend mixer comes up.
        pager.setCurrentItem(first + 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.top_panel).getVisibility());
        assertEquals((first + 3) + " of " + count, text(viewer, R.id.text_viewer_page_number));
        assertTrue(mixer.isShown());
        ThermalImage photo = (ThermalImage) MediaItem.getItem(first + 2);
        // A thermal-plus photo starts at a blend ratio of 0.5.
        assertEquals(0.5f, photo.getBlendRatio(), 0.01f);
        // Dragging from half the mixer's width to a quarter of it must move the ratio from 0.5 to
        // about 0.25, so the ratio follows the x position across the width.
        drag(mixer, mixer.getWidth() / 2f, mixer.getWidth() / 4f, mixer.getHeight() / 2f);
        assertEquals(0.25f, photo.getBlendRatio(), 0.02f);

        Intent send = sharedIntent(viewer);
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must point at a non-empty file on disk.
        assertTrue(new File(stream.getPath()).length() > 0);

        // Deleting the thermal-plus photo must remove both its thermal and visible files and yet
        // drop only one list item, leaving first+2 of count-1.
        viewer.findViewById(R.id.btn_trash).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !thermal.exists() && !visible.exists() && indexOf(thermal) < 0);
        assertTrue(plain.exists());
        assertEquals(count - 1, MediaItem.getCount());
        assertEquals((first + 2) + " of " + (count - 1), text(viewer, R.id.text_viewer_page_number));

        // The video deleted too: once the scan the delete makes has run, the reopened gallery does
        // not list it.
        pager.setCurrentItem(first + 1);
        shadowOf(Looper.getMainLooper()).idle();
        viewer.findViewById(R.id.btn_trash).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !video.exists());
        // A fixed second of wall time passes before reopening; the new viewer must then list
        // count-2 items.
        Thread.sleep(1000);
        ImageViewerActivity again = openViewer(plain);
        assertTrue(indexOf(video) < 0);
        assertEquals(count - 2, ((GridView) again.findViewById(R.id.grid_thumbnails)).getAdapter().getCount());
    }

    @Test
    public void losslessShareOfThermalPlusPhotoIsAFilledPng() throws Exception {
        // Lossless compression is switched on for this test only, and finally switches it off
        // again even when the share checks fail.
        AppPreferences.setLosslessComp(app, true);
        try {
            shareLossless();
        } finally {
            AppPreferences.setLosslessComp(app, false);
        }
    }

    private void shareLossless() throws Exception {
        long now = System.currentTimeMillis();
        // Thermal and visible files with the same time and stem are listed as one thermal-plus
        // item in the test above.
        File thermal = capture("img_tp_thermal_" + now + ".jpg", now);
        capture("img_tp_visible_" + now + ".jpg", now);
        ImageViewerActivity viewer = openViewer(thermal);
        openFromGrid(viewer, indexOf(thermal));

        Uri stream = sharedIntent(viewer).getParcelableExtra(Intent.EXTRA_STREAM);
        File shared = new File(stream.getPath());
        assertTrue(shared.getName().endsWith(".png"));
        // A PNG file's signature has the letters PNG at bytes 1 to 3, after a first byte that is
        // not ASCII, so reading four bytes is enough.
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(shared)) {
            assertEquals(4, in.read(head));
        }
        assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
    }
}
