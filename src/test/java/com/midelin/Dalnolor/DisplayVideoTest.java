package com.midelin.Dalnolor;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.render.ThermalVideoEncoder;
import com.midelin.SeekThermal.DeviceManager;

/** J12: record, frames, stop; the MP4 is made by the encoder and handed to the gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplayRig.Gl.class)
public class DisplayVideoTest {
    private final DisplayRig rig = new DisplayRig();

    @After
    public void tearDown() {
        MediaItem.clearListeners();
        ThermalVideoEncoder.recordAudio = false;
        rig.stop();
    }

    @Test
    public void recordingDrawsFramesIntoTheEncoderUntilStopped() throws Exception {
        rig.start();
        List<MediaItem> scanned = new CopyOnWriteArrayList<>();
        MediaItem.addListener(new MediaItem.MediaListener() {
            public void onItemsLoaded(List<MediaItem> items) { scanned.addAll(items); }
            public void onLoadStarted() {}
            public void onCountKnown(int count) {}
            public void onItemsAdded(List<MediaItem> items) {}
            public void onLoadFinished() {}
            public void onFolderChanged(FolderType folder) {}
        }, null);
        assertTrue(DeviceManager.captureVideo("thermalVideo"));
        // the encoder draws each frame at the portrait video size of the 4:3 aspect
        DisplayRig.await(() -> DisplayRig.Gl.viewports.contains("480x640"));
        int framesBefore = DisplayRig.Gl.frames;
        DisplayRig.await(() -> DisplayRig.Gl.frames > framesBefore + 2);

        String path = DeviceManager.stopVideoCapture();
        File video = new File(path);
        assertEquals(new File(DalnolorManager.getMoviesPath()), video.getParentFile());
        assertTrue(video.getName().matches("thermalVideo_\\d+\\.mp4"));
        assertTrue(video.exists());
        DisplayRig.await(() -> DisplayCaptureTest.galleryHolds(video));
        // the item the media scanner's report adds carries the date taken, which the gallery sorts by
        DisplayRig.await(() -> scanned.stream().anyMatch(i -> video.equals(((VideoFileStream) i).file)));
        assertEquals(video.lastModified(), scanned.get(scanned.size() - 1).getDateTaken());

        // a stopped recording no longer draws into the encoder
        synchronized (DisplayRig.Gl.class) {
            DisplayRig.Gl.viewports.clear();
        }
        int framesAfter = DisplayRig.Gl.frames;
        DisplayRig.await(() -> DisplayRig.Gl.frames > framesAfter + 2);
        assertFalse(DisplayRig.Gl.viewports.contains("480x640"));
    }

    /** With audio on, a stop before the encoder got a frame still ends and reports the file. */
    @Test(timeout = 20000)
    public void recordingWithAudioStopsAndReportsTheFile() throws Exception {
        rig.start();
        ThermalVideoEncoder.recordAudio = true;
        long start = System.nanoTime();
        assertTrue(DeviceManager.captureVideo("thermalVideo"));
        File video = new File(DeviceManager.stopVideoCapture());
        // the app swallows the timeout's interrupt, which alone ends a stop stuck on the audio track
        assertTrue(System.nanoTime() - start < 15_000_000_000L);
        assertTrue(video.exists());
        DisplayRig.await(() -> DisplayCaptureTest.galleryHolds(video));
    }
}
