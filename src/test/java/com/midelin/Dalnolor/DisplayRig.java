/*
 * Runs the app's live thermal view in a Robolectric test. start() builds a DeviceManager, turns on
 * the simulated 206x156 camera and waits for it to attach, gives the preview a Surface on a
 * SurfaceTexture, then returns once more than two frames have been uploaded to GL. The Gl shadow
 * keeps a copy of each uploaded RGBA frame, counts of uploads and draws, and the viewport sizes,
 * all in static fields that tests read through await(), which polls a condition while idling the
 * main looper. ScalingCanvas and JpegYuvImage supply bitmap scaling and NV21-to-JPEG encoding to
 * tests that register them as shadows. stop() belongs in teardown after start().
 */
package com.midelin.Dalnolor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import app.simulation.SimulationMode;
import com.midelin.SeekThermal.DeviceManager;
import standins.MediaStoreStandIn;

/**
 * The app's camera screen without its activity: a DeviceManager showing the simulated 206x156
 * camera on a surface, as MainActivity drives it. The shadows stand in for what legacy graphics
 * mode leaves out: GL (recording the thermal frames uploaded and the draws), scaled bitmap drawing
 * and the NV21-to-JPEG encoder.
 */
class DisplayRig {
    final Application app = RuntimeEnvironment.getApplication();
    DeviceManager manager;

    DisplayRig start() throws Exception {
        // The counters and stored frames are static, so they are cleared first; otherwise the
        // previous test's frames would satisfy the waits below. Width and height are left as they
        // were.
        Gl.reset();
        MediaStoreStandIn.install();
        // The static instance is cleared so that a DalnolorManager from an earlier test is not
        // carried into this one.
        DalnolorManager.instance = null;
        manager = new DeviceManager(app);
        manager.resumePreview();
        DalnolorManager.setSimulation(SimulationMode.SIMULATE_PIR206);
        // The surface is handed over only after the simulated device reports that it is attached.
        // Each wait fails the test after about 15 s.
        await(DeviceManager::isDeviceAttached);
        manager.beginPreview(new Surface(new SurfaceTexture(0)));
        await(() -> Gl.frames > 2);
        return this;
    }

    /**
     * Does nothing when start() never got as far as creating the manager.
     */
    void stop() {
        if (manager != null) {
            manager.stopPreview();
            manager.release();
        }
    }

    /**
     * Polls up to 750 times with a 20 ms sleep, roughly 15 s plus looper work, idling the main
     * looper each round so posted callbacks run. The final assert fails the test if the condition
     * still does not hold.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The one file in dir whose name starts with prefix, once it is complete. */
    static File awaitFile(String dir, String prefix) throws InterruptedException {
        // The one-element array lets the lambda pass the file it found back out.
        File[] found = new File[1];
        await(() -> {
            File[] files = new File(dir).listFiles((d, name) -> name.startsWith(prefix));
            // Zero matching files and several matching files both count as not found, as does a
            // null listing for a missing directory.
            found[0] = files != null && files.length == 1 ? files[0] : null;
            return found[0] != null && found[0].length() > 0;
        });
        // A non-zero length only shows that writing has started, so a short pause follows before
        // the file is returned.
        Thread.sleep(300);
        return found[0];
    }

    /** Palette entry i of a palette id as 0xRRGGBB. */
    static int paletteColor(int lutId, int i) {
        // The buffer holds 256 palette entries of 4 bytes each. Entry i starts at byte 4*i and its
        // first three bytes are read as red, green and blue, so i = 255 reads bytes 1020 to 1022.
        ByteBuffer palette = ByteBuffer.allocateDirect(1024);
        DalnolorNativeLib.analysisGetPalette(lutId, palette);
        return (palette.get(4 * i) & 255) << 16 | (palette.get(4 * i + 1) & 255) << 8 | palette.get(4 * i + 2) & 255;
    }

    @Implements(GLES20.class)
    public static class Gl extends ShadowGLES20 {
        /**
         * Shared between the thread that uploads frames and the test thread, so the methods lock
         * the class. The counters are volatile so that await lambdas can read them without the
         * lock.
         */
        static final ArrayDeque<byte[]> uploads = new ArrayDeque<>();
        static final List<String> viewports = new ArrayList<>();
        static volatile int frames, draws, width, height;

        static synchronized void reset() {
            uploads.clear();
            viewports.clear();
            frames = draws = 0;
        }

        static synchronized byte[] lastFrame() {
            // Null when nothing has been uploaded since reset().
            return uploads.peekLast();
        }

        static synchronized List<byte[]> recentFrames() {
            // Returns a copy, so the caller can iterate while uploads keep arriving.
            return new ArrayList<>(uploads);
        }

        @Implementation
        protected static synchronized void glTexImage2D(int target, int level, int internalFormat, int w, int h,
                int border, int format, int type, Buffer pixels) {
            // Assumes pixels is a ByteBuffer with at least w*h*4 bytes; a 206x156 frame copies
            // 128,544 bytes.
            byte[] rgba = new byte[w * h * 4];
            // The duplicate is rewound so the copy starts at byte 0 without moving the caller's
            // buffer position.
            ByteBuffer frame = ((ByteBuffer) pixels).duplicate();
            frame.rewind();
            frame.get(rgba);
            uploads.add(rgba);
            // Only the latest 100 frames are kept, which bounds memory during long runs.
            if (uploads.size() > 100) {
                uploads.removeFirst();
            }
            width = w;
            height = h;
            frames++;
        }

        @Implementation
        protected static synchronized void glDrawArrays(int mode, int first, int count) {
            draws++;
        }

        @Implementation
        protected static synchronized void glViewport(int x, int y, int w, int h) {
            // Stored as "WxH", e.g. "480x640", which tests match as a string.
            viewports.add(w + "x" + h);
        }
    }

    /** Draws a bitmap scaled into a rectangle (nearest pixel), which legacy mode only records. */
    @Implements(Canvas.class)
    public static class ScalingCanvas extends ShadowLegacyCanvas {
        @Implementation
        protected void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            // The legacy shadow only records the call, so the pixels are then copied into the
            // canvas's target bitmap by hand.
            super.drawBitmap(bitmap, src, dst, paint);
            Bitmap target = ReflectionHelpers.getField(this, "targetBitmap");
            // A null source rectangle means the whole bitmap.
            Rect s = src != null ? src : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            int[] row = new int[dst.width()];
            // Rows outside the target bitmap are skipped. On each row, the count written is cut to
            // what fits right of dst.left.
            for (int y = Math.max(dst.top, 0); y < Math.min(dst.bottom, target.getHeight()); y++) {
                // Nearest-pixel mapping: when a 206-pixel-wide source is scaled into 412 pixels,
                // destination column 3 maps to source column 3*206/412 = 1.
                int sy = s.top + (y - dst.top) * s.height() / dst.height();
                for (int x = 0; x < row.length; x++) {
                    row[x] = bitmap.getPixel(s.left + x * s.width() / dst.width(), sy);
                }
                target.setPixels(row, 0, row.length, dst.left, y, Math.min(row.length, target.getWidth() - dst.left), 1);
            }
        }
    }

    /** NV21 to JPEG, which legacy mode leaves undone. */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        @RealObject
        YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
            int w = image.getWidth(), h = image.getHeight();
            byte[] nv21 = image.getYuvData();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int luma = nv21[y * w + x] & 255;
                    // NV21 stores the full luma plane first, then interleaved V,U pairs at half
                    // resolution in both directions. Each 2x2 block therefore shares the pair at
                    // w*h + (y/2)*w + x with its low bit cleared.
                    int c = w * h + (y / 2) * w + (x & ~1);
                    int v = (nv21[c] & 255) - 128, u = (nv21[c + 1] & 255) - 128;
                    // Full-range YUV-to-RGB coefficients. Luma 128 with both chroma bytes at 128
                    // gives grey 128,128,128.
                    bitmap.setPixel(x, y, Color.rgb(clamp(luma + 1.402f * v), clamp(luma - 0.344f * u - 0.714f * v),
                            clamp(luma + 1.772f * u)));
                }
            }
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }

        private static int clamp(float f) {
            // Rounds, then limits the value to 0..255, so out-of-range results of the conversion
            // cannot spill into neighbouring channels in Color.rgb.
            return Math.max(0, Math.min(255, Math.round(f)));
        }
    }
}
