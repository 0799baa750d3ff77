package com.midelin.Dalnolor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import dalnolor.PixelFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * One selectable color palette with its native LUT id, a GUID used for equality, and a cached
 * preview bitmap. The static list of palettes is built once when the class loads.
 */
public class PaletteEntry {
    private String name; // Name as displayed to user.
    private String guid;
    private int lutId;

    private int bitsPerPixel;
    private int bitDepth;

    private PixelFormat pixelFormat;
    private PixelFormat pixelFormatA;

    /**
     * These paints are shared by every palette. Only labelPaint and backgroundPaint are
     * configured; imagePaint keeps its defaults apart from anti-aliasing.
     */
    private final static Paint imagePaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final static Paint labelPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final static Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static { // Initialize
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(24);
        labelPaint.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setTextSize(4);
        backgroundPaint.setAlpha(100);
        backgroundPaint.setTypeface(Typeface.DEFAULT_BOLD);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    protected Bitmap bitmap;
    protected ByteBuffer buffer;

    protected static ArrayList<PaletteEntry> palettes = new ArrayList<PaletteEntry>();
    static {
        // Static initializers run in the order they appear, so palettes must be declared above
        // this block or initPalettes would see null.
        initPalettes();
    }
    protected static long lastUpdate = 0;

    /**
     * Initialize static list of palette entries
     *
     */
    private static void initPalettes() {
        synchronized (palettes) {
            // names and lutIds are parallel arrays and must stay the same length. Index i pairs a
            // display name with its LUT id, so "RedHot" maps to 114.
            String[] names = {"White", "Black", "Spectra", "Prism", "Tyrian", "Iron", "Amber", "Hi", "HiLo", "RedHot"};
            int[] lutIds = {100, 101, 102, 103, 104, 105, 106, 107, 108, 114};
            // Clearing first means a repeated call rebuilds the list instead of appending
            // duplicates.
            palettes.clear();

            for (int i = 0; i < names.length; i++) {
                PaletteEntry entry = new PaletteEntry();

                entry.bitDepth = 8;
                entry.bitsPerPixel = 32;
                entry.pixelFormat = PixelFormat.DalnolorPixelFormat8;
                entry.pixelFormatA = PixelFormat.SeekwarePixelFormatA8R8G8B8;
                entry.name = names[i];
                // The GUID comes from the array position, e.g. "Spectra" at index 2 gets
                // "fake_lut_guid_2". Reordering names changes every GUID and therefore equals().
                entry.guid = "fake_lut_guid_" + i;
                entry.lutId = lutIds[i];
                entry.bitmap = null;
                entry.buffer = null;

                palettes.add(entry);
            }
        }
    }

    /**
     * Load the LUT image bundled for this palette, or a blank bitmap if there is none
     *
     */
    private Bitmap loadLutBitmap()
    {
        // The resource name follows the display name, e.g. "Iron" loads ".../LUT/Iron.jpg", so
        // renaming a palette needs a matching file.
        String path = "com/midelin/Dalnolor/simulation/LUT/" + this.getName() + ".jpg";
        InputStream stream = PaletteEntry.class.getClassLoader().getResourceAsStream(path);
        Bitmap result = null;
        if (stream != null) {
            try {
                result = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            // When no resource exists, a blank 624x624 bitmap is returned.
            result = Bitmap.createBitmap(624, 624, Bitmap.Config.RGB_565);
        }
        return result;
    }

    /**
     * Launch new thread to update cached LUT bitmaps
     *
     */
    static void startRenderAll(final long handle, final int width, final int height) {

        // lastUpdate is stamped both when rendering starts and when it ends.
        lastUpdate = System.currentTimeMillis();
        Thread thread = new Thread( new Runnable() {

            @Override
            public void run() {
                for(PaletteEntry palette : palettes) {

                    try {
                        // A failure on one palette is reported and the loop moves on to the next.
                        palette.render(handle, width, height);
                    } catch (Exception e) {
                        DalnolorManager.reportError(e);
                    }
                    Thread.yield();
                }
                lastUpdate = System.currentTimeMillis();
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Get the rendered preview of this palette, or the LUT image scaled to the frame size
     * if no preview has been rendered yet
     *
     * @return A Bitmap of a range of colors
     *
     */
    public synchronized Bitmap getBitmap() {
        // Until a render() has succeeded, each call builds and returns a new bitmap that is not
        // cached.
        if(bitmap == null) {
            int width = DalnolorManager.frameWidth;
            int height = DalnolorManager.frameHeight;
            Bitmap lutImage = loadLutBitmap();
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Rect rect = new Rect(0, 0, width, height);
            canvas.drawBitmap(lutImage, null, rect, null);
            // Only the scaled copy is returned, so the decoded LUT image is released here.
            lutImage.recycle();
            return result;
        }
        return bitmap;
    }

    @Override
    public boolean equals (Object obj) {
        // instanceof is already false for null. Entries are equal when their GUIDs match.
        if((obj instanceof PaletteEntry) && (obj != null)) {
            return((PaletteEntry)obj).getGuid().equals(this.getGuid());
        }
        return false;
    }

    /**
     * Colorize the given frame with this palette's LUT and draw it, labelled with
     * the palette name, into the cached bitmap
     *
     */
    synchronized void render(long domainHandle, int srcWidth, int srcHeight) {
        int requiredWidth  = DalnolorManager.frameWidth;
        int requiredHeight = DalnolorManager.frameHeight;
        float scaleX = (float) requiredWidth  / srcWidth;
        float scaleY = (float) requiredHeight  / srcHeight;
        // The larger ratio is used, e.g. a 640x480 target from a 320x240 source gives 2.0 on both
        // axes.
        float scale = Math.max(scaleX, scaleY);

        // The buffer is reused and only ever grows. At 4 bytes per ARGB pixel, a 320x240 frame
        // needs 307200 bytes.
        if((buffer == null) || (buffer.capacity() < srcWidth * srcHeight *4)) {
            buffer = ByteBuffer.allocateDirect(srcWidth * srcHeight * 4);
        }
        ((Buffer) buffer).rewind();

        int result;
        // The native call is serialized with other holders of the manager lock.
        synchronized(DalnolorManager.getLock()) {
            result = DalnolorNativeLib.colorizePreview(domainHandle, buffer, srcWidth, srcHeight, lutId);
        }
        // The cached bitmap is made and changed only on result 0; otherwise it keeps its previous
        // contents, or stays null so getBitmap shows the LUT image.
        if (result == 0) {
            try {
                if(bitmap == null) {
                    bitmap = Bitmap.createBitmap(requiredWidth, requiredHeight, Bitmap.Config.ARGB_8888);
                }
                ((Buffer) buffer).rewind();
                Bitmap frameImage = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
                frameImage.copyPixelsFromBuffer(buffer);
                Canvas canvas = new Canvas(bitmap);
                canvas.save();
                canvas.translate(requiredWidth / 2, requiredHeight / 2);
                // scale(-s,-s) is a half turn, so together with rotate(90) the frame is turned 270
                // degrees and enlarged about the centre.
                canvas.rotate(90);
                canvas.scale(-scale, -scale);
                // This translation is in scaled units. With 640x480 from 320x240 it is -160,-120,
                // half the source size, which centres the frame.
                canvas.translate(-requiredWidth / (2 * scale), -requiredHeight / (2 * scale));
                canvas.drawBitmap(frameImage, new Matrix(), imagePaint);
                // Restoring before the label keeps the text upright and unscaled.
                canvas.restore();
                float textWidth = labelPaint.measureText(getName());
                // The label band is 40px tall, ends 10px above the bottom and is inset 4px. For
                // height 480 it spans y 430 to 470, and the baseline falls at 458.
                canvas.drawRoundRect(new RectF(4, requiredHeight - 50, requiredWidth - 4, requiredHeight - 10), 10, 10, backgroundPaint);
                canvas.drawText(getName(), requiredWidth / 2 - textWidth / 2, requiredHeight - 30 + 8, labelPaint);
                frameImage.recycle();
            } catch (Exception ex) {
                DalnolorManager.reportError(ex);
            }
        }
    }

    /**
     * Get the last time the palette bitmaps were rendered
     *
     * @return The time of the last update of the bitmaps
     */
    static long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * GUID is a globally unique identifer for destinguishing palette settings
     *
     * return the guid as a string
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Return the lutId -- needed to call the SDK
     *
     */
    int getLutId() {
        return lutId;
    }
    /**
     * Returns the display name of this palette to present to the user
     *
     */
    public String getName() {
        return name;
    }
}
