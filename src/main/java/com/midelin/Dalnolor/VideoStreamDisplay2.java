/*
 * Drives a live thermal stream. processFrame takes each device frame, applies the current settings
 * to the native processor and reads back the min, max and spot statistics. It then draws overlays
 * into displayBitmap and hands that bitmap and a pooled frame buffer to the GL renderer. Public
 * setters only change fields, which the next processed frame picks up through applySettings and
 * drawOverlays. A capture request sets a flag under captureLock; the next frame consumes it,
 * copies its pixels and saves them on the executor through outputBitmap and Exif writing, adding
 * the visible camera image in thermal+ mode. initBitmaps must run before frames arrive, since it
 * creates the bitmaps and the three-frame buffer pool that processFrame uses, and video recording
 * attaches the MP4 encoder to the renderer as its frame sink.
 */
package com.midelin.Dalnolor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.BinaryConstants;

import com.midelin.Dalnolor.Calibration.CalibrationTask;
import com.midelin.Dalnolor.DalnolorNativeLib.Feature;
import com.midelin.Dalnolor.DalnolorNativeLib.FrameSpec;
import com.midelin.Dalnolor.DalnolorNativeLib.ThermographyMode;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import com.midelin.SeekThermal.R;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;

import app.render.RenderThread;
import app.render.ThermalVideoEncoder;
import app.render.ThermalVideoEncoder.EncoderConfig;
import app.render.VisibleCameraHandler;

import dalnolor.AspectRatio;
import dalnolor.DisplayMode;
import dalnolor.ImageFormat;
import dalnolor.ImageOptions;
import dalnolor.Result;
import dalnolor.ThermographyUnit;
import dalnolor.VideoFormat;
import dalnolor.VideoOptions;
import dalnolor.VideoStream;

/**
 * Implementation of a streaming mode display.
 *
 * This implementation applies the settings changed with the API to the streaming process.
 */
public class VideoStreamDisplay2 extends BaseDisplay {

  // fonts and marker bitmaps
  private static final Paint headlinePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private static final Paint valuePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private static final Paint logoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private static final Paint backgroundPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private static final Paint infoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private static final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  /**
   * Decoded once in the static block and shared by all instances; each stays null when its
   * resource is absent. drawOverlays draws the logo only when it is non-null, and drawMarker skips
   * a null icon.
   */
  private static Bitmap logoBitmap;
  private static Bitmap spotIconBitmap;
  private static Bitmap lowIconBitmap;
  private static Bitmap highIconBitmap;

  /**
   * captureLock guards pendingCapture and the capture fields set by requestCapture, and the bitmap
   * replacement in recreateBitmaps. processLock keeps the feature values written by applySettings
   * together with the native process call that uses them.
   */
  private final Object captureLock = new Object();
  private final Object processLock = new Object();

  // displayed and saved bitmaps
  private Bitmap displayBitmap;
  /**
   * outputBitmap is the drawing target for saved snapshots and displayBitmap the live overlay
   * layer; both are 1280 wide and 720 or 960 high depending on the aspect mode.
   */
  private Bitmap outputBitmap;

  // latest measured frame rate
  private double frameRate;
  // frames counted since the last frame rate update
  private int frameCount = 0;
  // frame rate reference time for determining update interval 
  private long fpsWindowStart;
  // time of the latest processed frame
  private long lastFrameNanos;

  // opengl renderer
  private RenderThread glRenderer;
  // mp4 video recorder
  private final ThermalVideoEncoder recorder;

  // executor used to move processing off of the main thread 
  private final ExecutorService executor;

  private final CalibrationTask calibrationTask;

  // pool of processed frame buffers
  private FrameBufferPool frameBufferPool;

  // output aspect ratio
  private AspectRatio aspectMode;

  // Thermography display mode
  private DisplayMode displayMode = DisplayMode.DalnolorDisplayModeDefault;

  // indicates the currently selected color palette
  private PaletteEntry colorLut;

  // display and capture options
  private boolean showSerial;
  private boolean showDate;
  private boolean showTime;
  private boolean showLogo;
  private boolean showFrequency;
  private boolean showGain;
  private boolean includeGps;
  private boolean enhancedProcessing;
  private boolean streamRecording;
  private boolean usePng;
  private boolean thermalPlus;
  private boolean levelFixed;

  /**
   * Blend ratio for thermal+ mode, kept in [0, 1] by setLevel and forced to 0.5 while the level is
   * fixed; thermal+ snapshots also store it as a text Exif tag.
   */
  private float level;

  // frame capture info
  private Boolean pendingCapture = Boolean.FALSE;
  /**
   * The capture request fields are written under captureLock by requestCapture, and pendingCapture
   * is read and cleared under it by processFrame; captureName is also read later by writeTiffFrame
   * and the snapshot task.
   */
  private ImageFormat captureFormat;
  private ImageOptions captureOptions;
  private String captureName;
  private boolean recording;
  private File recordFile;

  // display image adjustments and overlay
  private float zoom;
  /**
   * Stored with its axes swapped: setPanAndZoom writes the caller's y into x and x into y, and
   * getPanOffset swaps them back. The renderer and saveCapture use the stored order.
   */
  private PointF panOffset;
  private float magnification;
  private boolean showOverlay;
  
  // static initialization of overlay fonts and marker bitmaps
  static {

    // Text sizes step down from headline 48 (marker values) to value 32 (pan and magnification
    // text) to info 28 (info overlay lines), all in white.
    headlinePaint.setColor(Color.WHITE);
    headlinePaint.setTextSize(48.f);
    headlinePaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
    headlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);

    valuePaint.setColor(Color.WHITE);
    valuePaint.setTextSize(32.f);
    valuePaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
    valuePaint.setStyle(Paint.Style.FILL_AND_STROKE);

    infoPaint.setColor(Color.WHITE);
    infoPaint.setTextSize(28.f);
    infoPaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
    infoPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    logoPaint.setColor(Color.WHITE);
    logoPaint.setTextSize(58.f);
    logoPaint.setTypeface(Typeface.DEFAULT_BOLD);
    logoPaint.setStyle(Paint.Style.STROKE);
    logoPaint.setAlpha(255);

    // Near-black fill at alpha 70 of 255, drawn as the translucent rounded box behind info lines
    // and markers.
    backgroundPaint.setColor(Color.rgb(10, 0, 0));
    backgroundPaint.setTextSize(32.f);
    backgroundPaint.setAlpha(70);
    backgroundPaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
    backgroundPaint.setStyle(Paint.Style.FILL);
    
    // Resources are read through the class loader from the package path; a missing resource gives
    // a null stream and leaves the matching bitmap null.
    ClassLoader loader = VideoStreamDisplay2.class.getClassLoader();
    InputStream stream;

    logoBitmap = null;
    try {
      stream = loader.getResourceAsStream("com/midelin/Dalnolor/logo.png");
      if (stream != null) {
        logoBitmap = BitmapFactory.decodeStream(stream);
        // The ADD transfer mode adds the logo's colors onto what lies below it, brightening that
        // area; drawOverlays sets both paint properties again before each draw.
        logoPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        logoPaint.setShader(new BitmapShader(logoBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        stream.close();
      }
    } catch (IOException e) {
      DalnolorManager.reportError(e);
      e.printStackTrace();
    }

    spotIconBitmap = null;
    try {
      stream = loader.getResourceAsStream("com/midelin/Dalnolor/icon_indicator_spot.png");
      if (stream != null) {
        spotIconBitmap = BitmapFactory.decodeStream(stream);
        stream.close();
      }
    } catch (IOException e) {
      DalnolorManager.reportError(e);
      e.printStackTrace();
    }

    lowIconBitmap = null;
    try {
      stream = loader.getResourceAsStream("com/midelin/Dalnolor/icon_indicator_low.png");
      if (stream != null) {
        lowIconBitmap = BitmapFactory.decodeStream(stream);
        stream.close();
      }
    } catch (IOException e) {
      DalnolorManager.reportError(e);
      e.printStackTrace();
    }

    highIconBitmap = null;
    try {
      stream = loader.getResourceAsStream("com/midelin/Dalnolor/icon_indicator_high.png");
      if (stream != null) {
        highIconBitmap = BitmapFactory.decodeStream(stream);
        stream.close();
      }
    } catch (IOException e) {
      DalnolorManager.reportError(e);
      e.printStackTrace();
    }
  }

  /**
   * Sets defaults for every display option, starts a renderer on the given surface and creates the
   * video encoder. Bitmaps and the frame pool are not made here; initBitmaps does that. colorLut
   * stays null when the manager reports no palettes.
   */
  protected VideoStreamDisplay2(Context context, SeekDevice device, Surface surface) {
    super(context, device);

    frameRate = device.getFrameRate();
    fpsWindowStart = System.currentTimeMillis();
    streamRecording = false;

    // Two worker threads run snapshot saving and task cancellation off the frame thread, so a slow
    // save does not hold up the stream.
    executor = Executors.newFixedThreadPool(2);

    glRenderer = new RenderThread(context);
    glRenderer.initSurfaceAndWait(surface, 1.0f);

    recorder = new ThermalVideoEncoder();
    recording = false;
    recordFile = null;

    showFrequency = false;
    showOverlay = false;
    levelFixed = false;
    enhancedProcessing = true;
    panOffset = new PointF(0.0f, 0.0f);
    magnification = 1.0f;
    usePng = false;
    showSerial = false;
    showGain = false;
    showFrequency = false;
    thermalPlus = false;

    level = 0.5f;
    // emissivity is not declared in this class; it starts at 1.0 and feeds the gain line, the Exif
    // description and the native emissivity feature.
    emissivity = 1.0f;
    lastFrameNanos = System.nanoTime();
    calibrationTask = null;
    aspectMode = AspectRatio.DALNOLOR_ASPECT_4_3;
    
    ArrayList<PaletteEntry> palettes = new ArrayList<PaletteEntry>();
    DalnolorManager.getPalettes(palettes);
    if (palettes.size() > 0) {
      colorLut = palettes.get(0);
    }

  }

  /**
   * Flip a buffer vertically
   */
  private static void flipVertically(ByteBuffer buffer, int width, int height) {

    // This works on the (direct) buffer with 4 bytes per pixel, swapping row y with row
    // height-1-y. For example, width 320 gives a stride of 1280 bytes. With an odd height, the
    // middle row stays in place.
    ByteBuffer tempStorage = buffer.duplicate();
    int stride = width * 4;
    byte tempRow[] = new byte[stride];
    byte topRow[] = new byte[stride];
    for (int y = 0; y < height / 2; y++) {

      int topOffset = y * stride;
      int bottomOffset = ((height - 1) - y) * stride;

      // Both rows are copied into arrays before either is written, so neither overwrites the
      // other. The duplicate shares content with the caller's buffer but keeps its own position,
      // so the caller's position is left unchanged.
      tempStorage.position(bottomOffset);
      tempStorage.get(tempRow);
      tempStorage.position(topOffset);
      tempStorage.get(topRow);
      tempStorage.position(bottomOffset);
      tempStorage.put(topRow);
      tempStorage.position(topOffset);
      tempStorage.put(tempRow);
    }
  }

  /**
   * Set up internal buffers used in saving captured images.
   * We use the outputBitmap and displayBitmap for rendering.
   */
  private void recreateBitmaps() {

    // Replaces both bitmaps under captureLock, the lock that requestCapture and processFrame use
    // for the capture flag. For an aspect other than 16:9 or 4:3 the switch keeps the previous
    // bitmaps.
    synchronized (captureLock) {

      // recreate the bitmaps as necessary
      switch (aspectMode) {

      case DALNOLOR_ASPECT_16_9:
        displayBitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        outputBitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        break;

      case DALNOLOR_ASPECT_4_3:
        displayBitmap = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        outputBitmap = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        break;

      default:
        break;
      }
    }
  }

  /**
   * Redraw the image in a file with the current pan and magnification, add the overlays and
   * write it back as PNG or JPEG with Exif metadata.
   */
  private void saveCapture(File file) {

    // The file on disk is decoded at its own size and redrawn into a new bitmap the size of
    // outputBitmap, which is then written back over the same file.
    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

    Bitmap saveBitmap = Bitmap.createBitmap(
        outputBitmap.getWidth(),
        outputBitmap.getHeight(),
        outputBitmap.getConfig());

    // scale one half dimension from the center
    float mag = magnification;
    // Integer division happens before the float conversion, so an odd width of 641 gives a center
    // of 320. With a 640x480 image and magnification 2, width and height become 160 and 120, and
    // the source rectangle is (160,120) to (480,360).
    float oH = bitmap.getWidth() / 2;
    float oV = bitmap.getHeight() / 2;

    float width = oH / mag;
    float height = oV / mag;

    // image source rectangle portion
    Rect src = new Rect(
        (int) (oH - width),
        (int) (oV - height),
        (int) (oH + width),
        (int) (oV + height));

    // The pan is a fraction of the image size: a stored panOffset.x of 0.1 on a 640-wide image
    // moves the source rectangle 64 pixels right.
    src.offset(
        (int) (panOffset.x * bitmap.getWidth()),
        (int) (panOffset.y * bitmap.getHeight()));

    Canvas canvas = new Canvas(saveBitmap);
    // With the front camera, the output is mirrored horizontally about its center. Overlay steps
    // that call setMatrix replace this matrix.
    if (glRenderer.isFrontFacing()) {

      Matrix m = new Matrix();
      m.postScale(-1.0f, 1.0f, saveBitmap.getWidth() / 2.0f, saveBitmap.getHeight() / 2.0f);
      canvas.setMatrix(m);
    }

    // output image rectangle portion
    Rect dst = new Rect(0, 0, saveBitmap.getWidth(), saveBitmap.getHeight());

    // scale the camera image to the full output
    canvas.drawBitmap(bitmap, src, dst, bitmapPaint);

    // draw overlays
    drawOverlays(canvas, true);

    // Quality is 100; for PNG the value has no effect because PNG is lossless. The stream is
    // closed before writeExif reopens the file through ExifInterface.
    try {

      // prepare output stream as PNG or JPEG
      FileOutputStream fileOutputStream = new FileOutputStream(file);
      if (usePng) {

        saveBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
      } else {

        saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
      }

      fileOutputStream.flush();
      fileOutputStream.close();

      // build our description
      String description;
      // The description chosen by device model becomes the Exif Model tag through writeExif.
      if (getDevice().getDeviceModel() == SeekDevice.DeviceModel.COMPACT_PRO) {
        description = "PIR-324";
      } else {
        description = "PIR-206";
      }

      // update the Exif metadata on the image
      writeExif(file, includeGps, description);

    } catch (IOException e) {

      DalnolorManager.reportError(e);
      e.printStackTrace();
    }

  }

  /*
   * Draw the info overlay with time, date, and gps data.
   */
  private void drawInfoOverlay(Canvas canvas, Paint paint, float xOffset, int width, int height, float right, float top) {

    // collect each optional info line in an array for later display

    ArrayList<String> lines = new ArrayList<String>();
    // Either flag adds both lines, time first and then date, in the short style of the default
    // locale and time zone. The remaining lines follow in a fixed order: latitude, longitude,
    // firmware name, frame rate, emissivity.
    if (showDate || showTime) {

      DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
      DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

      Date now = new Date();

      timeFormat.setTimeZone(TimeZone.getDefault());
      dateFormat.setTimeZone(TimeZone.getDefault());

      String dateText = dateFormat.format(now);
      lines.add(timeFormat.format(now));
      lines.add(dateText);
    }

    // add gps info optionally
    if (includeGps) {

      Location location = DalnolorManager.getLastKnownLocation();
      if (location != null) {

        // Location.convert with FORMAT_SECONDS gives degrees, minutes and seconds joined by
        // colons; formatCoordinate drops the seconds fraction, so "37:46:29.7" becomes 37°46'29".
        String longitude = formatCoordinate(
            Location.convert(location.getLongitude(), Location.FORMAT_SECONDS));

        String latitude = formatCoordinate(
            Location.convert(location.getLatitude(), Location.FORMAT_SECONDS));

        // The sign is removed from the text and expressed instead by the hemisphere word added
        // below.
        if (longitude.startsWith("-")) {

          longitude = longitude.substring(1);
        }

        if (latitude.startsWith("-")) {

          latitude = latitude.substring(1);
        }

        // The test is strictly greater than zero, so a latitude of exactly 0.0 is labelled south
        // and a longitude of 0.0 west.
        latitude = latitude + " " +
             (location.getLatitude() > 0.0 ? context.getString(R.string.north) : context.getString(R.string.south));

        longitude = longitude + " " +
             (location.getLongitude() > 0.0 ? context.getString(R.string.east) : context.getString(R.string.west));

        lines.add(latitude);
        lines.add(longitude);

      } else {

        // Without a known location a single placeholder line replaces both coordinates.
        lines.add(context.getString(R.string.noLocation));
      }

    }

    if (showSerial && getDevice() != null) {

      lines.add(getDevice().getFirmwareName());
    }

    if (showFrequency && getDevice() != null) {

      // The English locale keeps a decimal point whatever the device locale is; a rate of 29.97 is
      // shown as "30.0 Hz".
      lines.add(String.format(Locale.ENGLISH, "%.1f", frameRate) + " Hz");
    }

    if (showGain) {

      lines.add(BaseDisplay.emissivitySymbol() + " = " + emissivity);
    }

    // The box height is the sum of the text sizes, 28 per line with infoPaint, and its width is
    // the widest measured line. With no lines the method returns before touching the canvas
    // matrix, so nothing is drawn.
    float textHeight = 0.0f;
    float maxLineWidth = 0.0f;

    // calculate the overlay box size
    for (String str : lines) {

      textHeight += paint.getTextSize();
      maxLineWidth = Math.max(maxLineWidth, paint.measureText(str));
    }

    if (lines.size() < 1) {

      return;
    }

    // From here on coordinates are in the rotated frame from buildOverlayMatrix, which replaces
    // any matrix already set on the canvas.
    canvas.setMatrix(buildOverlayMatrix(width, height));

    // draw the overlay box
    float boxLeft = right - maxLineWidth + xOffset;
    // For example, a right edge of 960, a widest line of 200 and xOffset of -30 give a boxLeft of
    // 730. Three lines at size 28 give a box height of 84 × 1.2 = 100.8.
    RectF r = new RectF(
        boxLeft - 10.f,
        top,
        boxLeft + (2.f + maxLineWidth) + 10.f,
        top + textHeight * 1.2f);

    canvas.drawRoundRect(r, 10, 10, backgroundPaint);

    // The first baseline sits 30 below the box top; drawTextLine returns each next baseline,
    // advancing by the text size plus 3.
    float offset = top + 30.f;

    // draw each line
    for (String line : lines) {

      offset = drawTextLine(canvas, xOffset, offset, right, line, paint);
    }

  }

  /**
   * Draw the logo, marker icons, temperature values, the info overlay and the palette overlay.
   */
  private void drawOverlays(Canvas canvas, Boolean forCapture) {

    // forCapture is true for saved images, which hides the pan and magnification text drawn only
    // on the live view.
    int width = canvas.getWidth();
    int height = canvas.getHeight();

    // m places the logo bitmap: it halves the logo's size and, in 16:9 mode, shifts it 110 pixels
    // along the axis the orientation quadrant selects. It is applied on top of the canvas matrix
    // from buildRotationMatrix.
    Matrix m = new Matrix();

    float infoTop;
    float left;
    float top;
    float right;

    float logoScale = 0.5f;

    m.postScale(logoScale, logoScale, 0.0f, 0.0f);

    headlinePaint.ascent();
    headlinePaint.descent();

    float canvasHeight = height;
    float canvasWidth = width;

    // right is the edge the info lines are right-aligned to in the overlay's rotated frame: the
    // canvas height in quadrants 0 and 2, where that frame runs up or down the canvas, and the
    // width in quadrants 1 and 3. For a 1280x960 canvas in quadrant 0, right is 960 and infoTop
    // 70.
    if (getAspect().equals(AspectRatio.DALNOLOR_ASPECT_16_9)) {

      switch (DalnolorManager.getOrientationQuadrant()) {
      case 0:
      case 2:

        m.postTranslate(0.0f, -110.0f);

        right = canvasHeight;
        left = 40.0f;
        top = 55.0f;
        infoTop = 70.0f;
        break;

      case 1:
      case 3:

        m.postTranslate(-110.0f, 0.0f);

        right = canvasWidth;
        left = 150.0f;
        top = 30.0f;
        infoTop = 0.0f;
        break;

      default:
        right = canvasHeight;
        left = 0.0f;
        top = 0.0f;
        infoTop = 0.0f;
        break;
      }

    } else if (getAspect().equals(AspectRatio.DALNOLOR_ASPECT_4_3)) {

      switch (DalnolorManager.getOrientationQuadrant()) {
      case 0:
      case 2:
        right = canvasHeight;
        left = 40.0f;
        top = 55.0f;
        infoTop = 70.0f;
        break;

      case 1:
      case 3:
        right = canvasWidth;
        left = 150.0f;
        top = 30.0f;
        infoTop = 0.0f;
        break;

      default:
        right = canvasHeight;
        left = 0.0f;
        top = 0.0f;
        infoTop = 0.0f;
        break;
      }

      m.postTranslate(0.0f, 0.0f);

    } else {

      right = canvasHeight;
      left = 0.0f;
      top = 0.0f;
      infoTop = 0.0f;
    }

    // The logo uses two matrices: the canvas matrix from buildRotationMatrix turns and places it
    // for the orientation, and m, applied to the bitmap itself, scales it to half size.
    if (showLogo && logoBitmap != null) {

      Matrix showLogoMatrix = buildRotationMatrix(width, height);
      canvas.setMatrix(showLogoMatrix);

      logoPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
      logoPaint.setShader(new BitmapShader(logoBitmap, Shader.TileMode.CLAMP,
          Shader.TileMode.CLAMP));

      canvas.drawBitmap(logoBitmap, m, logoPaint);
    }

    // These stay default-constructed unless the mode is min/max, the only mode that reads them.
    ThermalPixel minimumTemp = new ThermalPixel();
    ThermalPixel maximumTemp = new ThermalPixel();
    if (displayMode == DisplayMode.DalnolorDisplayModeMinMax) {

      getExtremes(minimumTemp, maximumTemp);
    }

    // A scale of 74 gives marker half sizes of 51.8 in both directions, so each marker box is
    // exactly 103.6 high and at least 103.6 wide.
    float scale = 37.0f * 2.0f;
    float markerHalfWidth = (float) (scale * 0.7);
    float markerHalfHeight = (float) (scale * 0.7);

    String format;
    // tempUnit is not declared in this class; any unit other than Fahrenheit or Kelvin falls back
    // to Celsius.
    if (tempUnit == ThermographyUnit.DalnolorThermographyUnitFahrenheit) {

      format = BaseDisplay.degreeSymbol() + "F";
    } else if (tempUnit == ThermographyUnit.DalnolorThermographyUnitKelvin) {

      format = "K";
    } else {

      format = BaseDisplay.degreeSymbol() + "C";
    }

    // The spot marker sits at the canvas center, and its temperature is rounded as getSpotReading
    // returns it, without the convertFromKelvin call used for the min and max markers.
    if (displayMode == DisplayMode.DalnolorDisplayModeSpot) {

      float x = canvasWidth / 2.0f;
      float y = canvasHeight / 2.0f;

      ThermalPixel spotReading = new ThermalPixel();
      getSpotReading(spotReading);

      int roundedTemp = Math.round(spotReading.getTemp());

      String text = String.format(Locale.ENGLISH, "%d%s", roundedTemp, format);

      drawMarker(canvas, x, y, markerHalfWidth, markerHalfHeight, spotIconBitmap, text);
    }

    if (displayMode == DisplayMode.DalnolorDisplayModeMinMax) {

      // Sensor coordinates scale to canvas pixels, and the float cast keeps the division from
      // truncating: column 160 on a 320-wide sensor and a 1280-wide canvas gives x = 640.
      float x = (float) minimumTemp.getColumn() / getDevice().getThermalSpec().getWidth() * canvasWidth;
      float y = (float) minimumTemp.getRow() / getDevice().getThermalSpec().getHeight() * canvasHeight;

      // Math.round rounds halves upward, so 21.5 shows as 22 and -3.5 as -3.
      float temp = convertFromKelvin(minimumTemp.getTemp(), tempUnit);

      int roundedTemp = Math.round(temp);

      String text = String.format(Locale.ENGLISH, "%d%s", roundedTemp, format);

      drawMarker(canvas, x, y, markerHalfWidth, markerHalfHeight, lowIconBitmap, text);
    }

    if (displayMode == DisplayMode.DalnolorDisplayModeMinMax) {

      float x = (float) maximumTemp.getColumn() / getDevice().getThermalSpec().getWidth() * canvasWidth;
      float y = (float) maximumTemp.getRow() / getDevice().getThermalSpec().getHeight() * canvasHeight;

      float temp = convertFromKelvin(maximumTemp.getTemp(), tempUnit);

      int roundedTemp = Math.round(temp);

      String text = String.format(Locale.ENGLISH, "%d%s", roundedTemp, format);

      drawMarker(canvas, x, y, markerHalfWidth, markerHalfHeight, highIconBitmap, text);
    }

    // draw the info overlay
    drawInfoOverlay(canvas, infoPaint, -30.0f, width, height, right, infoTop + 3.0f);

    // Shown only on the live view, in thermal+ mode with the level fixed. The pan values print y
    // first, scaled by canvas height and width. They are drawn under whatever matrix the last
    // drawing step above left on the canvas.
    if (thermalPlus && levelFixed && !forCapture) {

      String panText = String.format(Locale.ENGLISH, "Pan: %.3f, %.3f", panOffset.y * canvasHeight,
          panOffset.x * canvasWidth);
      String magnificationText = String.format(Locale.ENGLISH, "Mag: %.3f", magnification);

      canvas.drawText(panText, left, top, valuePaint);
      canvas.drawText(magnificationText, left, top + 30.f, valuePaint);
    }

    // The above, below and equal modes do not get the palette legend, even with showOverlay set.
    boolean shouldShowOverlay = true;
    switch (displayMode) {

    case DalnolorDisplayModeAbove:
    case DalnolorDisplayModeBelow:
    case DalnolorDisplayModeEqual:
      shouldShowOverlay = false;
      break;

    default:
      shouldShowOverlay = true;
      break;
    }

    if (showOverlay && shouldShowOverlay) {

      // The legend is drawn into a copy of the current clip bounds. Full-frame and span-and-level
      // modes use size 10, span text appears only in span-and-level mode, and other modes use size
      // 2.
      Rect overlayRect = canvas.getClipBounds();
      overlayRect = new Rect(
          overlayRect.left,
          overlayRect.top,
          overlayRect.right,
          overlayRect.bottom);

      int overlaySize;
      boolean showSpan;

      if (displayMode == DisplayMode.DalnolorDisplayModeFullFrame) {

        overlaySize = 10;
        showSpan = false;

      } else if (displayMode == DisplayMode.DalnolorDisplayModeSpanAndLevel) {

        overlaySize = 10;
        showSpan = true;

      } else {

        overlaySize = 2;
        showSpan = false;
      }

      // draw the color palette map at the display border
      palette.drawLegend(colorLut, overlaySize, showSpan, canvas, overlayRect);

    }

  }

  /**
   * Each of these setters packs one value as four little-endian bytes in a direct buffer and
   * passes it to the native library with the feature's code; booleans are sent as the int 1 or 0.
   */
  private void setFloatFeature(long handle, Feature feature, float value) {

    // putFloat moves the position to 4, but the length passed is the capacity, 4, so no flip is
    // needed before the call.
    ByteBuffer buf = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
    buf.putFloat(value);

    DalnolorNativeLib.setFeature(handle, feature.getCode(), buf, buf.capacity());
  }

  private void setIntFeature(long handle, Feature feature, int value) {

    ByteBuffer buf = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
    buf.putInt(value);

    DalnolorNativeLib.setFeature(handle, feature.getCode(), buf, buf.capacity());
  }

  private void setBoolFeature(long handle, Feature feature, boolean value) {

    ByteBuffer buf = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
    buf.putInt(value ? 1 : 0);

    DalnolorNativeLib.setFeature(handle, feature.getCode(), buf, buf.capacity());
  }

  /**
   * Copy an image to the working file, adding the device and software Exif tags.
   */
  private void writeFileWithMetadata(File jpegFile, File workingFile, String boundMedia)
      throws IOException {

    // Builds the Exif tag set from the JPEG's existing metadata when there is any, or a new
    // little-endian set otherwise. It then adds device, software and host tags, plus the thermal+
    // tags, and writes the result into workingFile.
    String hardwareVersion = getDevice().getFirmwareName();

    boolean isPng = usePng;
    TiffOutputSet outputSet = null;
    try {

      // For PNG no metadata is read, so a fresh tag set is built below.
      JpegImageMetadata metadataHolder = (JpegImageMetadata) (!isPng ? Sanselan.getMetadata(jpegFile) : null);

      if (metadataHolder != null) {

        TiffImageMetadata exifDirectory = metadataHolder.getExif();

        if (exifDirectory != null) {

          outputSet = exifDirectory.getOutputSet();
        }
      }

      if (outputSet == null) {

        outputSet = new TiffOutputSet(BinaryConstants.BYTE_ORDER_LITTLE_ENDIAN);
      }

    } catch (ImageWriteException e) {

      DalnolorManager.reportError(e);
      e.printStackTrace();

    } catch (ImageReadException e) {

      DalnolorManager.reportError(e);
      e.printStackTrace();
    }

    try {
      // camera specifications:
      addExifTag(outputSet, ExifTagConstants.EXIF_TAG_CAMERA_SERIAL_NUMBER, hardwareVersion);
      // The software tag joins session id, SDK version and hardware version info in the form
      // "<session> SDK <version> HW <info>".
      addExifTag(outputSet, ExifTagConstants.EXIF_TAG_SOFTWARE, DalnolorManager.getSessionId() + " " +
                                       "SDK " + DalnolorManager.getVersion() +
                                       " HW " + this.getDevice().getVersionInfo());

      addExifTag(outputSet, ExifTagConstants.EXIF_TAG_HOST_COMPUTER, android.os.Build.MODEL + ", " +
                                       "Android " + android.os.Build.VERSION.RELEASE);

      // bound media:
      if (thermalPlus) {

        // Thermal+ snapshots carry three more tags: a fixed document name, the emissivity with two
        // decimals as the description, and the blend level as the page name.
        addExifTag(outputSet, ExifTagConstants.EXIF_TAG_DOCUMENT_NAME, "Thermal+");
        addExifTag(outputSet, ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION, BaseDisplay.emissivitySymbol() + "=" +
                                          String.format("%.2f", emissivity));

        addExifTag(outputSet, ExifTagConstants.EXIF_TAG_PAGE_NAME, String.valueOf(level));
      }

      // PNG output is copied byte for byte with transferFrom. Only the JPEG branch writes the tag
      // set, rewriting the Exif segment without re-encoding the image data.
      if (isPng) {

        FileChannel inChannel = new FileInputStream(jpegFile).getChannel();
        FileChannel outChannel = new FileOutputStream(workingFile).getChannel();
        outChannel.transferFrom(inChannel, 0, inChannel.size());

      } else {

        FileOutputStream jpegOutput = new FileOutputStream(workingFile);
        BufferedOutputStream outputStream = new BufferedOutputStream(jpegOutput);

        new ExifRewriter().updateExifMetadataLossless(jpegFile, outputStream, outputSet);
      }

    } catch (ImageWriteException e) {

      DalnolorManager.reportError(e);
      e.printStackTrace();

    } catch (ImageReadException e) {

      DalnolorManager.reportError(e);
      e.printStackTrace();

    } catch (IOException e) {

      DalnolorManager.reportError(e);
      e.printStackTrace();

    }

  }

  /**
   * Write DateTime, orientation, gps, make, and model metadata to an image file, then copy it
   * with the remaining tags to the working file.
   */
  private void writeMetadataFile(File jpegFile, File workingFile, String boundMedia, String deviceModel)
      throws IOException {

    // Tags are saved into jpegFile first with ExifInterface. The Sanselan copy that follows reads
    // that file's Exif, so it carries these tags into workingFile along with its own.
    Time now = new Time(Time.getCurrentTimezone());

    int orientationValue = getOrientationExif();

    now.setToNow();

    // Exif DateTime uses colons in the date as well, giving year:month:day hour:minute:second on a
    // 24-hour clock in the current time zone.
    String time = now.format("%H:%M:%S");
    String date = now.format("%Y:%m:%d");

    // DateTime: Orientation: Make: and Model: are the tags we write here
    Location location = DalnolorManager.getLastKnownLocation();

    String jpegFilePath = jpegFile.getAbsolutePath();
    final ExifInterface metadata = new ExifInterface(jpegFilePath);

    metadata.setAttribute("DateTime", date + " " + time);
    metadata.setAttribute("Orientation", String.valueOf(orientationValue));

    if (location != null && includeGps) {

      metadata.setAttribute("GPSLatitude", DalnolorManager.formatLatitude(location));
      // The reference letters test strictly greater than zero, so the equator is tagged S and the
      // prime meridian W.
      metadata.setAttribute("GPSLatitudeRef", location.getLatitude() > 0 ? "N" : "S");
      metadata.setAttribute("GPSLongitude", DalnolorManager.formatLongitude(location));
      metadata.setAttribute("GPSLongitudeRef", location.getLongitude() > 0 ? "E" : "W");
      metadata.setAttribute("GPSAltitudeRef", location.getAltitude() < 0.0 ? "1" : "0");
      // Altitude is stored as an absolute rational in thousandths with a separate sign reference:
      // -12.3456 m gives GPSAltitudeRef "1" and GPSAltitude "12346/1000".
      metadata.setAttribute("GPSAltitude", Math.round(Math.abs(location.getAltitude()) * 1000) + "/1000");
    }

    metadata.setAttribute("Make", "Seek Thermal, Inc.");
    metadata.setAttribute("Model", deviceModel);

    // save changes
    metadata.saveAttributes();
    writeFileWithMetadata(jpegFile, workingFile, boundMedia);
  }

  /**
   * Writes the same tags as writeMetadataFile, but in place and with no Sanselan copy; saveCapture
   * uses it for the visible image.
   */
  public static void writeExif(File jpegFile, boolean includeGps, String deviceModel) throws IOException {

    Time now = new Time(Time.getCurrentTimezone());

    int orientationValue = getOrientationExif();

    now.setToNow();

    String time = now.format("%H:%M:%S");
    String date = now.format("%Y:%m:%d");

    Location location = DalnolorManager.getLastKnownLocation();

    String jpegFilePath = jpegFile.getAbsolutePath();
    final ExifInterface metadata = new ExifInterface(jpegFilePath);

    metadata.setAttribute("DateTime", date + " " + time);
    metadata.setAttribute("Orientation", String.valueOf(orientationValue));

    if (location != null && includeGps) {

      metadata.setAttribute("GPSLatitude", DalnolorManager.formatLatitude(location));
      metadata.setAttribute("GPSLatitudeRef", location.getLatitude() > 0 ? "N" : "S");
      metadata.setAttribute("GPSLongitude", DalnolorManager.formatLongitude(location));
      metadata.setAttribute("GPSLongitudeRef", location.getLongitude() > 0 ? "E" : "W");
      metadata.setAttribute("GPSAltitudeRef", location.getAltitude() < 0.0 ? "1" : "0");
      metadata.setAttribute("GPSAltitude", Math.round(Math.abs(location.getAltitude()) * 1000) + "/1000");
    }

    metadata.setAttribute("Make", "Seek Thermal, Inc.");
    metadata.setAttribute("Model", deviceModel);
    metadata.saveAttributes();
  }

  /**
   * Select the native thermography mode and lookup tables for the current display mode.
   */
  private void applyDisplayMode(long handle) {

    // Default mode keeps the default code. Above, below and equal also switch the base LUT to 1
    // and pick thermography LUT 20, 19 or 18, and min/max uses the Min code. A mode not listed
    // returns without setting the feature, so the native mode keeps its previous value.
    ThermographyMode mode = ThermographyMode.modeThermographyDefault;
    switch (displayMode) {

    case DalnolorDisplayModeDefault:
      break;

    case DalnolorDisplayModeAbove:
      mode = ThermographyMode.modeThermographyAbove;
      setLut(handle, 1);
      setLutThermography(handle, 20);
      break;

    case DalnolorDisplayModeBelow:
      mode = ThermographyMode.modeThermographyBelow;
      setLut(handle, 1);
      setLutThermography(handle, 19);
      break;

    case DalnolorDisplayModeEqual:
      mode = ThermographyMode.modeThermographyEqual;
      setLut(handle, 1);
      setLutThermography(handle, 18);
      break;

    case DalnolorDisplayModeMinMax:
      mode = ThermographyMode.modeThermographyMin;
      break;

    case DalnolorDisplayModeSpot:
      mode = ThermographyMode.modeThermographySpot;
      break;

    case DalnolorDisplayModeFullFrame:
      mode = ThermographyMode.modeThermographyFullFrame;
      break;

    case DalnolorDisplayModeSpanAndLevel:
      mode = ThermographyMode.modeThermographySpanAndLevel;
      break;

    default:
      return;
    }

    setIntFeature(handle, Feature.featureColorDisplayMode, mode.getCode());
  }

  /**
   * Apply all current settings to the native processing.
   */
  private void applySettings(long handle) {

    // Runs every frame under processLock and the manager lock. setColorLutFeature runs before
    // applyDisplayMode so that the LUT 1 chosen by the above, below and equal modes overrides the
    // palette's LUT.
    synchronized (DalnolorManager.getLock()) {

      setColorLutFeature(handle, colorLut);
      applyDisplayMode(handle);
      setIntFeature(handle, Feature.featureEnhancedProcessing, enhancedProcessing ? 1 : 0);

      ThermographyUnit celsius = ThermographyUnit.DalnolorThermographyUnitCelsius;
      // The threshold and span setpoints are sent in Celsius; levelTarget is converted from
      // Kelvin, so 300 K becomes about 26.85.
      setFloatFeature(handle, Feature.featureColorLutThermographyThreshold,
          convertFromKelvin(levelTarget, celsius));

      float spanMax = palette.getUpperSetpoint(celsius);
      float spanMin = palette.getLowerSetpoint(celsius);
      setFloatFeature(handle, Feature.featureThermographySpanMin, spanMin);
      setFloatFeature(handle, Feature.featureThermographySpanMax, spanMax);

      // The blend flag, over and under colors and emissivity come from BaseDisplay accessors not
      // declared in this class.
      setBoolFeature(handle, Feature.featureBlendThermographySpan, isPaletteEnabled());
      setIntFeature(handle, Feature.featureThermographySpanOverColor, getHighColorBytes());
      setIntFeature(handle, Feature.featureThermographySpanUnderColor, getLowColorBytes());
      setFloatFeature(handle, Feature.featureThermographyEmissivity, getEmissivity());
    }
  }

  /**
   * Save a captured frame with overlays, and in thermal+ mode also the visible camera image.
   */
  private Result saveSnapshot(String name, ImageFormat format, ImageOptions options, Bitmap bitmap) {

    // The thermal frame is stretched over all of outputBitmap. In 16:9 mode rows 19 through
    // height-21 are used, so a 240-row frame gives 201 rows stretched to 720; 4:3 uses the whole
    // frame.
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();

    Canvas canvas = new Canvas(outputBitmap);
    if (aspectMode == AspectRatio.DALNOLOR_ASPECT_16_9) {

      canvas.drawBitmap(bitmap, new Rect(0, 19, width, height - 20),
          new Rect(0, 0, outputBitmap.getWidth(), outputBitmap.getHeight()), bitmapPaint);
    } else {

      canvas.drawBitmap(bitmap, null,
          new Rect(0, 0, outputBitmap.getWidth(), outputBitmap.getHeight()), bitmapPaint);
    }

    drawOverlays(canvas, true);

    // The camera frame is taken for each snapshot. The finally block releases it on
    // every path, including IO errors.
    ByteBuffer cameraFrame = glRenderer.acquireCameraFrame();

    // Thermal+ snapshots need the visible camera frame, so without one nothing is written. This
    // return comes before the try, and there is no frame to release.
    if (cameraFrame == null && thermalPlus) {

      return Result.DalnolorResultIOError;
    }

    String thermalName = name + "_thermal";
    // Plain snapshots use name_thermal and thermal+ ones name_tp_thermal; createImageFile adds the
    // time in milliseconds and the extension, giving for example img_thermal_<millis>.jpg.
    String fileName = thermalPlus ? name + "_tp_thermal" : thermalName;

    try {

      File file = createImageFile(fileName);
      // The compressed image goes first to a temporary file in the cache directory;
      // writeMetadataFile copies it with tags into the final file, and the temporary file is then
      // deleted.
      File tempFile = File.createTempFile("deleteme", usePng ? ".png" : ".jpg", context.getCacheDir());

      FileOutputStream stream = new FileOutputStream(tempFile);
      if (usePng) {

        outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
      } else {

        outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
      }

      stream.flush();
      stream.close();

      String modelName = getDevice().getModelName();

      // In thermal+ mode the visible JPEG is written from the camera frame at preview size and
      // redrawn by saveCapture with the current pan, magnification and overlays. Only then is the
      // thermal file written, and both files go to MediaItem.reportFile.
      if (thermalPlus) {

        String visiblePath = ThermalImage.visibleNameFor(file.getAbsolutePath());
        if (visiblePath != null) {

          File visibleFile = new File(visiblePath);
          Camera.Size size = glRenderer.getPreviewSize();

          VisibleCameraHandler.saveFrameAsJpeg(cameraFrame.array(), size, visibleFile, includeGps, modelName);
          saveCapture(visibleFile);

          writeMetadataFile(tempFile, file, visiblePath, modelName);

          MediaItem.reportFile(file);
          MediaItem.reportFile(visibleFile);
          tempFile.delete();
        }

      } else {

        writeMetadataFile(tempFile, file, null, modelName);

        MediaItem.reportFile(file);
        tempFile.delete();
      }

    } catch (IOException e) {

      DalnolorManager.reportError(e);
      return Result.DalnolorResultIOError;

    } finally {

      if (cameraFrame != null) {

        glRenderer.releaseCameraFrame();
      }
    }

    return Result.DalnolorResultSuccess;
  }

  /**
   * Build the file for a captured image.
   */
  private File createImageFile(String name) {

    // The millisecond timestamp keeps repeated captures with the same name from overwriting each
    // other, unless two land in the same millisecond.
    File directory = new File(DalnolorManager.getPicturesPath());
    String extension = usePng ? ".png" : ".jpg";

    return new File(directory, name + "_" + System.currentTimeMillis() + extension);
  }

  /**
   * Build the transform placing the logo for the current orientation.
   */
  private Matrix buildRotationMatrix(int width, int height) {

    // Centers the logo on the origin, rotates it by minus the quadrant angle minus 90 degrees, and
    // moves it to (x, y). In 4:3 mode on a 1280-wide canvas, quadrant 0 places it at (1265, 22)
    // turned -90 degrees, and quadrant 1 at (15, 22) turned -180. logoBitmap must be non-null;
    // drawOverlays checks that first.
    int quadrant = DalnolorManager.getOrientationQuadrant();
    Matrix matrix = new Matrix();

    int x;
    if (getAspect() == AspectRatio.DALNOLOR_ASPECT_16_9) {
      x = -105;
    } else {
      x = 15;
    }

    int halfX = logoBitmap.getWidth() / 2;
    int halfY = logoBitmap.getHeight() / 2;

    int y = 0;
    float angle = 0.0f;

    switch (quadrant) {

    case 0:
      x = width - x;
      y = 22;
      break;

    case 1:
      angle = 90.0f;
      y = 22;
      break;

    case 2:
      angle = 180.0f;
      y = height - 22;
      break;

    case 3:
      angle = 270.0f;
      x = width - x;
      y = height - 22;
      break;

    default:
      x = 0;
      break;
    }

    double rotation = angle * -1.0f;

    matrix.postTranslate(-halfX, -halfY);
    matrix.postRotate((float) (rotation - 90.0));
    matrix.postTranslate(x, y);

    return matrix;
  }

  /**
   * Build the transform rotating a marker around its own position.
   */
  private Matrix buildPivotMatrix(int width, int height, float x, float y) {

    // Rotates about the marker's own point (x, y) by minus the quadrant angle minus 90 degrees:
    // -90 in quadrant 0, -180 in 1, -270 in 2, and a full turn, which leaves the marker as drawn,
    // in 3.
    int quadrant = DalnolorManager.getOrientationQuadrant();
    Matrix matrix = new Matrix();

    float angle = 0.0f;
    switch (quadrant) {

    case 1:
      angle = 90.0f;
      break;

    case 2:
      angle = 180.0f;
      break;

    case 3:
      angle = 270.0f;
      break;

    default:
      break;
    }

    double rotation = angle * -1.0f;

    matrix.postTranslate(-x, -y);
    matrix.postRotate((float) (rotation - 90.0));
    matrix.postTranslate(x, y);

    return matrix;
  }

  /**
   * Build the transform placing the info overlay for the current orientation.
   */
  private Matrix buildOverlayMatrix(int width, int height) {

    // The quadrant picks the corner that becomes the overlay's origin and the direction its x axis
    // runs. In quadrant 0 the origin is the bottom-left corner and text runs up the left edge.
    // Quadrant 1 runs left along the bottom from the bottom-right, 2 runs down the right edge from
    // the top-right, and 3 is the plain frame. The first translate shifts content one text size
    // along the overlay's y axis.
    int quadrant = DalnolorManager.getOrientationQuadrant();
    Matrix matrix = new Matrix();

    int x = 0;
    int y = height;
    float angle;

    switch (quadrant) {

    case 0:
      angle = 0.0f;
      break;

    case 1:
      x = width;
      angle = 90.0f;
      break;

    case 2:
      x = width;
      angle = 180.0f;
      y = 0;
      break;

    case 3:
      angle = 270.0f;
      y = 0;
      break;

    default:
      angle = 0.0f;
      y = 0;
      break;
    }

    double rotation = angle * -1.0f;

    matrix.postTranslate(0.0f, infoPaint.getTextSize());
    matrix.postRotate((float) (rotation - 90.0));
    matrix.postTranslate(x, y);

    return matrix;
  }

  /**
   * Build the file for a recorded video.
   */
  private File createVideoFile(String name) {

    // Uses the same millisecond naming scheme as captured images, with an .mp4 extension in the
    // movies path.
    File directory = new File(DalnolorManager.getMoviesPath());

    return new File(directory, name + "_" + System.currentTimeMillis() + ".mp4");
  }

  /**
   * Direct buffers holding one processed frame.
   */
  public class PooledFrame {

    /**
     * Each frame owns three direct little-endian buffers sized from the raw, color and thermal
     * frame specs, which the native process call fills. intBuffer holds the 32-bit pixels that
     * captures copy into a bitmap. release returns the frame to its pool, after which it must not
     * be used.
     */
    private final FrameBufferPool pool;
    ByteBuffer shortBuffer;
    ByteBuffer floatBuffer;
    public ByteBuffer intBuffer;

    PooledFrame(FrameBufferPool pool) {
      this.pool = pool;

      FrameSpec rawSpec = getDevice().getRawSpec();
      FrameSpec colorSpec = getDevice().getColorSpec();
      FrameSpec thermalSpec = getDevice().getThermalSpec();
      shortBuffer = ByteBuffer.allocateDirect(rawSpec.getByteCount()).order(ByteOrder.LITTLE_ENDIAN);
      floatBuffer = ByteBuffer.allocateDirect(colorSpec.getByteCount()).order(ByteOrder.LITTLE_ENDIAN);
      intBuffer = ByteBuffer.allocateDirect(thermalSpec.getByteCount()).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void release() {

      pool.release(this);
    }
  }

  /**
   * Implementation of a frame buffer pool.
   * This pool maintains a plurality of processed frames.
   */
  private class FrameBufferPool {

    /**
     * frames is the free list: acquire takes the first free frame, and release puts one back and
     * wakes a waiter.
     */
    private final Object lock = new Object();

    private final ArrayList<PooledFrame> frames;

    FrameBufferPool(int count) {
      frames = new ArrayList<PooledFrame>();

      for (int i = 0; i < count; i++) {

        frames.add(new PooledFrame(this));
      }
    }

    void release(PooledFrame frame) {

      synchronized (lock) {

        frames.add(frame);
        // One notify per returned frame wakes one waiting acquire, matching the single frame
        // added.
        lock.notify();
      }
    }

    PooledFrame acquire() {

      synchronized (lock) {

        PooledFrame frame = null;

        if (frames.size() > 0) {

          frame = frames.get(0);
          frames.remove(0);

        } else {

          try {

            // After waking, acquire calls itself again, so it rechecks the list. A frame taken by
            // another waiter, or a spurious wakeup, leads to another wait. Java monitors are
            // reentrant, so the recursive call can take lock again, and an interrupt while waiting
            // yields null.
            lock.wait();
            frame = acquire();

          } catch (InterruptedException e) {

            e.printStackTrace();
            frame = null;
          }
        }

        return frame;
      }

    }

  }

  /*
   * Add an Exif format tag.
   */
  static void addExifTag(TiffOutputSet outputSet, TagInfo info, String value)
      throws ImageWriteException {

    // The string is encoded as an ASCII field in the set's byte order and added to the root
    // directory under the tag's first data type.
    byte[] bytes = info.encodeValue(TiffFieldTypeConstants.FIELD_TYPE_ASCII, value, outputSet.byteOrder);
    TiffOutputField newField = new TiffOutputField(info, info.dataTypes[0], bytes.length, bytes);
    outputSet.getOrCreateRootDirectory().add(newField);
  }

  /**
   * Reverses the first size elements through absolute get and put on a duplicate, which shares
   * content with the argument, so the caller's data is reversed too. For a row-major image this
   * turns it by 180 degrees. With size 6, elements 0 and 5, 1 and 4, and 2 and 3 swap; with an odd
   * size the middle element stays.
   */
  private FloatBuffer flipFloatBuffer(FloatBuffer floatBuffer, int size) {
    FloatBuffer copy = floatBuffer.duplicate();

    int bottom = size - 1;
    int top = 0;
    float tmp = 0.0f;

    for (int i = 0; i < size / 2; i++, top++, bottom--) {

      tmp = copy.get(top);
      copy.put(top, copy.get(bottom));
      copy.put(bottom, tmp);
    }

    return copy;
  }

  /**
   * Same reversal as flipFloatBuffer, for 16-bit values.
   */
  private ShortBuffer flipShortBuffer(ShortBuffer shortBuffer, int size) {
    ShortBuffer copy = shortBuffer.duplicate();

    int bottom = size - 1;
    int top = 0;
    short tmp = 0;

    for (int i = 0; i < size / 2; i++, top++, bottom--) {

      tmp = copy.get(top);
      copy.put(top, copy.get(bottom));
      copy.put(bottom, tmp);
    }

    return copy;
  }

  /**
   * Any failure in splitting or indexing, such as fewer than three colon-separated parts, yields a
   * zero coordinate string.
   */
  private static String formatCoordinate(String coordinate) {
    try {
      String[] parts = coordinate.split("\\.")[0].split(":");

      return parts[0] + BaseDisplay.degreeSymbol() + parts[1] + "'" + parts[2] + "\"";
    } catch (Exception e) {
      e.printStackTrace();

      return "0" + BaseDisplay.degreeSymbol() + "00'00\"";
    }
  }

  /**
   * Pass the current orientation quadrant to the renderer.
   */
  private void applyRotation() {

    // Called once per rendered frame, so the renderer follows orientation changes as they happen.
    int quadrant = DalnolorManager.getOrientationQuadrant();
    glRenderer.setOrientationQuadrant(quadrant);
  }

  /**
   * Prepare the frame source and create the frame buffer pool.
   */
  private void initRenderers() {

    // The device starts its own source (it calls initBitmaps once imaging); the frame spec is read
    // here. The pool holds three frames, which limits how many processed frames are in use at once.
    getDevice().getThermalSpec();

    frameBufferPool = new FrameBufferPool(3);
  }

  /**
   * Cancel the task if needed.
   */
  private void cancelPendingTask() {

    // Runs on the executor when processFrame finds a task set.
    if (calibrationTask != null) {

      calibrationTask.cancel();
    }
  }

  /**
   * Write raw thermal data to a TIFF file.
   */
  private void writeTiffFrame(int width, int height, PooledFrame pooledFrame) {
    try {

      // The pictures path and captureName are joined with no separator added, giving
      // <path><name>_thermo_<millis>.tiff.
      final String outputFile = DalnolorManager.getPicturesPath() + captureName + "_thermo_" +
          System.currentTimeMillis() + ".tiff";

      Location lastKnownLocation = DalnolorManager.getLastKnownLocation();
      double latitude = 0.0;
      double longitude = 0.0;
      double altitude = 0.0;

      boolean hasLocation = false;
      // Without a location, or with GPS off, zeros are written and hasLocation is false.
      if (lastKnownLocation != null && includeGps) {

        latitude = lastKnownLocation.getLatitude();
        longitude = lastKnownLocation.getLongitude();
        altitude = lastKnownLocation.getAltitude();
        hasLocation = true;
      }

      float valueEmissivity = getEmissivity();
      short orientation = (short) getOrientationExif();
      String modelName = getDevice().getModelName();
      String softwareSupport = DalnolorManager.getSessionId() +
          " SDK " + DalnolorManager.getVersion() +
          " HW " + this.getDevice().getVersionInfo();

      String userDefined0 = android.os.Build.MODEL + ", " +
          "Android " + android.os.Build.VERSION.RELEASE;

      String userDefined1 = getDevice().getFirmwareName();

      // The raw and color data are reversed before writing, which also reverses them in the pooled
      // buffers; the thermal pixel data is passed as it stands.
      ShortBuffer shortBuffer = pooledFrame.shortBuffer.asShortBuffer();
      ShortBuffer shortData = flipShortBuffer(shortBuffer, width * height);

      FloatBuffer floatData = flipFloatBuffer(pooledFrame.floatBuffer.asFloatBuffer(), width * height);
      IntBuffer intData = pooledFrame.intBuffer.asIntBuffer();

      DalnolorNativeLib.imageIOWriteFile(
          outputFile,
          valueEmissivity,
          25.0f,
          orientation,
          modelName,
          softwareSupport,
          userDefined0,
          userDefined1,
          hasLocation,
          latitude,
          longitude,
          altitude,
          (short) width,
          (short) height,
          shortData,
          floatData,
          intData);

      MediaItem.reportPath(outputFile);

    } catch (Exception e) {

      // Any failure is only reported, so a TIFF error does not stop the stream or the snapshot.
      DalnolorManager.reportError(e);
    }
  }

  /**
   * Implementation of the frame processing interface.
   */
  protected boolean processFrame(long handle, ByteBuffer frame) {

    // Cancellation is handed to the executor so the frame thread does not wait on it.
    if (calibrationTask != null) {

      executor.submit(() -> cancelPendingTask());
    }

    // update the measured frame rate every three seconds
    frameCount++;
    long now = System.currentTimeMillis();
    // Once the window reaches 3000 ms, the rate is frames over elapsed seconds, so 90 frames in
    // 3000 ms gives 30.0 Hz; the count and window then restart.
    if (now - fpsWindowStart >= (3 * 1000.0)) {
      frameRate = frameCount / ((double) (now - fpsWindowStart) / 1000);
      frameCount = 0;
      fpsWindowStart = now;
    }

    lastFrameNanos = System.nanoTime();

    // We need the full frame spec
    FrameSpec thermalSpec = getDevice().getThermalSpec();

    int height = thermalSpec.getHeight();
    int width = thermalSpec.getWidth();

    // inDims carries four ints and outDims the element counts of the four output frames; outStats
    // receives four ints and then three floats, read back below.
    IntBuffer inDims = ByteBuffer.allocateDirect(4 * 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
    IntBuffer outDims = ByteBuffer.allocateDirect(4 * 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
    ByteBuffer outStats = ByteBuffer.allocateDirect(7 * 4).order(ByteOrder.LITTLE_ENDIAN);

    // define the SeekIPprocess inputs
    inDims.put(2);
    inDims.put(2);
    inDims.put(4);
    inDims.put(4);

    FrameSpec flatFieldSpec = getDevice().getFilteredSpec();
    FrameSpec rawSpec = getDevice().getRawSpec();
    FrameSpec colorSpec = getDevice().getColorSpec();
    FrameSpec thermographySpec = getDevice().getThermalSpec();

    // Each count is height times width, so a 320x240 spec gives 76800.
    outDims.put(flatFieldSpec.getHeight() * flatFieldSpec.getWidth());
    outDims.put(rawSpec.getHeight() * rawSpec.getWidth());
    outDims.put(colorSpec.getHeight() * colorSpec.getWidth());
    outDims.put(thermographySpec.getHeight() * thermographySpec.getWidth());

    boolean capture = false;
    // The flag is read and cleared in one locked step, so each request is consumed by the next
    // frame that reaches this point. Several requests before a frame collapse into one, using the
    // last name and options.
    synchronized (captureLock) {

      if (pendingCapture) {

        pendingCapture = Boolean.FALSE;
        capture = true;
      }
    }

    // apply all settings changes via the C API
    final PooledFrame pooledFrame = frameBufferPool.acquire();
    // The acquire just above blocks while all three pool frames are out, so processing waits for
    // one to come back.
    int result;
    // Locks nest processLock and then the manager lock, which applySettings takes again inside;
    // other code that takes both should use the same order.
    synchronized (processLock) {

      applySettings(handle);

      synchronized (DalnolorManager.getLock()) {

        result = DalnolorNativeLib.process(
            handle,
            inDims,
            outDims,
            frame,
            pooledFrame.shortBuffer,
            pooledFrame.floatBuffer.asFloatBuffer(),
            pooledFrame.intBuffer,
            outStats);
      }
    }

    // 1402 is not reported as an error
    if (result == 1402) {

      pooledFrame.release();
      return true;

    } else if (result != 0) {

      // Both failure branches return the frame to the pool and return true, so one bad frame does
      // not end the stream.
      pooledFrame.release();

      // don't abort the stream for this, although it probably indicates a coding problem
      DalnolorManager.reportError(new DalnolorException(Result.DalnolorResultGeneralFailure,
          "SeekIPprocess returned: " + result));

      return true;
    }

    // In thermal+ mode with the front camera, the thermal output is flipped vertically in place
    // before it is shown or captured.
    if (thermalPlus && isFrontFacing()) {

      flipVertically(pooledFrame.intBuffer, width, height);
    }

    // read in the SeekIPprocess outputs
    int minColumn, minRow, maxColumn, maxRow;
    float minTemp, maxTemp, spotTemp;
    // rewind reads the stats from the start. Columns and rows are mirrored against the spec, so
    // with a 320-wide spec a reported column of 10 becomes 310.
    outStats.rewind();

    minColumn = thermographySpec.getWidth() - outStats.getInt();
    minRow = thermographySpec.getHeight() - outStats.getInt();
    maxColumn = thermographySpec.getWidth() - outStats.getInt();
    maxRow = thermographySpec.getHeight() - outStats.getInt();

    minTemp = outStats.getFloat();
    maxTemp = outStats.getFloat();
    spotTemp = outStats.getFloat();

    // setExtremes stores the stats that drawOverlays reads for the min, max and spot markers.
    setExtremes(minColumn, minRow, maxColumn, maxRow, minTemp, maxTemp, spotTemp);
    resetLimits();

    // Palette previews are re-rendered at most once every 5 seconds, counted from PaletteEntry's
    // last update time.
    if ((PaletteEntry.getLastUpdate() + 5000) < System.currentTimeMillis()) {

      PaletteEntry.startRenderAll(handle, thermographySpec.getWidth(), thermographySpec.getHeight());
    }

    if (capture) {
      // The frame is copied here, before the renderer hands the pooled frame back for reuse.
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      // Rewinding before the copy reads from pixel 0, and rewinding after leaves the buffer at 0
      // for the renderer. A new bitmap per capture lets the saving task run after this frame's
      // buffer is reused.
      pooledFrame.intBuffer.rewind();
      bitmap.copyPixelsFromBuffer(pooledFrame.intBuffer);
      pooledFrame.intBuffer.rewind();
      // The save holds the manager lock, which also wraps processFrame's native section, so a save
      // and that section do not overlap.
      executor.submit(new Runnable() {
        @Override
        public void run() {
          synchronized (DalnolorManager.getLock()) {

            saveSnapshot(captureName, captureFormat, captureOptions, bitmap);
          }
        }
      });

      // TIFF frames are written only with stream recording on, and only in the full-frame and
      // span-and-level modes. The TIFF is written here, before the pooled frame it reads goes
      // back to the pool through the renderer.
      if (isStreamRecording() && (displayMode == DisplayMode.DalnolorDisplayModeFullFrame ||
          displayMode == DisplayMode.DalnolorDisplayModeSpanAndLevel)) {

        writeTiffFrame(width, height, pooledFrame);
      }
    }

    // glRenderer becomes null after release(), and this path then returns false.
    if (glRenderer != null) {

      applyRotation();

      // A released renderer ends processing: the frame goes back to the pool and false is
      // returned.
      if (glRenderer.isReleased()) {

        pooledFrame.release();
        return false;
      }

      // The renderer uploads the bitmap under its monitor, so it is never drawn while uploaded.
      synchronized (displayBitmap) {
      Canvas c = new Canvas(displayBitmap);
      // The layer is cleared to transparent with SRC mode so the previous frame's overlays do not
      // remain.
      c.drawColor(0, PorterDuff.Mode.SRC);

      // draw overlays
      drawOverlays(c, false);
      }

      // On success the pooled frame is handed to the renderer and is not released here.
      glRenderer.postBitmap(displayBitmap);
      glRenderer.postFrame(pooledFrame, width, height);

      return true;
    }

    pooledFrame.release();
    return false;
  }

  /**
   * Set the aspect ratio of the display
   */
  public void setAspect(AspectRatio aspect) {

    // The bitmaps are replaced before the renderer switches, so the next frame draws at the new
    // size.
    aspectMode = aspect;

    recreateBitmaps();

    if (glRenderer != null) {

      glRenderer.setAspectRatio(aspectMode);
    }
  }

  /**
   * Select a color lookup table (palette)
   */
  public void setColorLut(PaletteEntry colorLut) {

    // A null palette is ignored; the new LUT reaches the native side on the next frame's
    // applySettings.
    if (colorLut != null) {

      this.colorLut = colorLut;
      applyPaletteSpec(colorLut);
    }
  }

  /**
   * Set the display rotation
   */
  public void setRotation(int rotationDegrees) {

    if (glRenderer != null) {

      glRenderer.setRotation(rotationDegrees);
    }
  }

  /**
   * Set the locked mode of this display
   */
  public void setLevelFixed(boolean isFixed) {

    // The fixed state changes only in thermal+ mode and never while recording. The renderer's
    // align mode follows it.
    if (!thermalPlus || recording) {

      return;
    }

    levelFixed = isFixed;

    if (glRenderer != null) {

      glRenderer.setAlignMode(isFixed);
    }
  }

  /**
   * Set the level.  Level is limited to the interval [0.0, 1.0]
   */
  public void setLevel(float levelValue) {

    // Clamps the input, so 1.3 gives 1.0 and -0.2 gives 0.0; a fixed level overrides any input
    // with 0.5. Outside thermal+ mode the renderer gets a blend ratio of 0.
    level = Math.min(1.0f, Math.max(levelValue, 0.0f));
    if (isLevelFixed()) {

      level = 0.5f;
    }

    if (glRenderer != null) {

      glRenderer.setBlendRatio(thermalPlus ? level : 0.0f);
    }
  }

  /**
   * Initialize the bitmap used by the renderer
   */
  @Override
  public void initBitmaps() {

    // Creates the same sizes as recreateBitmaps, but without captureLock, and then builds the
    // frame pool; processFrame uses both, so this must run before the first frame.
    super.initBitmaps();

    // recreate the pre-rendered bitmaps as necessary
    switch (aspectMode) {

    case DALNOLOR_ASPECT_16_9:
      displayBitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
      outputBitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
      break;

    case DALNOLOR_ASPECT_4_3:
      displayBitmap = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
      outputBitmap = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
      break;

    default:
      break;
    }

    initRenderers();
  }

  /**
   * Reset the pan offset and magnification
   */
  public void resetPanZoom() {

    // check the builtin database for a desired zoom configuration
    FovParams params = FovParams.getFovParams(android.os.Build.MODEL, getDevice().getFovType());
    if (params != null) {

      panOffset.x = params.getPanX();
      panOffset.y = params.getPanY();
      magnification = params.getMagnification();

    } else {

      if (panOffset == null) {

        panOffset = new PointF();
      }

      panOffset.x = 0;
      panOffset.y = 0;
      magnification = 1.0f;
    }

    glRenderer.setZoomCenter(panOffset, magnification);
  }

  /**
   * Set the state of the thermalPlus flag
   */
  public void setThermalPlus(boolean enabled) {

    this.thermalPlus = enabled;

    if (glRenderer != null) {

      // Turning thermal+ off sends a blend ratio of 0; turning it on restores the stored level.
      glRenderer.setBlendRatio(enabled ? level : 0.0f);
    }
  }

  /**
   * Set the pan offset and magnification
   */
  public void setPanAndZoom(PointF pan, float zoom) {

    if (panOffset == null) {

      panOffset = new PointF(0.0f, 0.0f);
    }

    // A null pan returns before magnification is stored, so the zoom argument is dropped too.
    if (pan == null) {

      return;
    }

    magnification = zoom;

    float x = pan.x;
    float y = pan.y;

    // Each axis is clamped to [-1, 1] and stored swapped, so pan (1.5, -0.2) stores panOffset.x =
    // -0.2 and panOffset.y = 1.0. Magnification is not clamped here.
    x = Math.min(Math.max(x, -1.0f), 1.0f);
    y = Math.min(Math.max(y, -1.0f), 1.0f);

    panOffset.x = y;
    panOffset.y = x;

    glRenderer.setZoomCenter(panOffset, magnification);
  }

  /**
   * Request a capture of the next processed frame
   */
  public Result requestCapture(String name, ImageFormat format, ImageOptions options) {

    // Only records the request; the next processed frame saves it, so success here means queued,
    // not written.
    synchronized (captureLock) {

      pendingCapture = Boolean.TRUE;
      captureName = name;
      captureFormat = format;
      captureOptions = options;
    }

    return Result.DalnolorResultSuccess;
  }

  /**
   * Set the zoom, limited to the interval [1.0, 2.0]
   */
  public void setZoom(float zoomValue) {

    // The zoom is clamped to [1,2] and passed to the renderer as the thermal zoom.
    zoom = Math.min(2.0f, Math.max(1.0f, zoomValue));

    if (glRenderer != null) {

      glRenderer.setZoom(zoom);
    }
  }

  /**
   * Start video recording
   */
  public synchronized Result startRecording(String videoName, VideoFormat format, VideoOptions options) {

    // Synchronized with stopRecording. An active recording returns success without starting
    // another file.
    if (recording) {

      return Result.DalnolorResultSuccess;
    }

    // prepare the mp4 filename
    String outputFile;
    if (thermalPlus) {

      outputFile = videoName + "_plus";

    } else {

      outputFile = videoName;
    }

    IOException failure = null;

    int rotationDegrees = DalnolorManager.getOrientationQuadrant();

    // Portrait sizes: 480x640 by default and 720x1280 in 16:9 mode.
    int height = 640;
    int width = 480;

    switch (aspectMode) {

    case DALNOLOR_ASPECT_16_9:
      width = 720;
      height = 1280;
      break;

    default:
      break;
    }

    // Quadrant 1 becomes 90 degrees and quadrant 3 becomes 270; 0, 2 and any other value give 0.
    switch (rotationDegrees) {

    case 1:
      rotationDegrees = 90;
      break;

    case 3:
      rotationDegrees = 270;
      break;

    default:
      rotationDegrees = 0;
      break;
    }

    try {

      // update location metadata
      float lat = 0.f;
      // Coordinates stay zero without a location; includeGps is passed to the encoder along with
      // them.
      float lon = 0.f;

      Location location = DalnolorManager.getLastKnownLocation();
      if (location != null) {

        lat = (float) location.getLatitude();
        lon = (float) location.getLongitude();
      }

      // open the mp4 file and start the encoder
      File file = createVideoFile(outputFile);

      EncoderConfig config = new EncoderConfig(file,
          width,
          height,
          1500000,
          includeGps,
          lat,
          lon,
          rotationDegrees,
          glRenderer.getEglContext(),
          glRenderer);

      recorder.startRecording(config);
      // recording and recordFile are set only after startRecording returns, so a failure leaves
      // the state unchanged and stopRecording returns null.
      recording = true;
      recordFile = file;

      // Set the frame sink in the renderer
      glRenderer.setFrameSink(recorder);

    } catch (IOException e) {

      // An IOException is logged and turned into an IOError result below; out-of-memory and other
      // exceptions return their own codes at once.
      DalnolorManager.reportError(e);
      failure = e;
      Log.d("DalnolorGLStream", "could not create video file: " + outputFile);

    } catch (OutOfMemoryError err) {

      DalnolorManager.reportError(err);
      Log.d("DalnolorGLStream", "Out of memory error when starting");

      return Result.DalnolorResultSystemMemoryError;
    } catch (Exception ex) {

      DalnolorManager.reportError(ex);
      Log.d("DalnolorGLStream", "Generalized exception occurred when starting");

      return Result.DalnolorResultGeneralFailure;
    }

    return failure == null ? Result.DalnolorResultSuccess : Result.DalnolorResultIOError;
  }

  /**
   * Stop recording video
   */
  public synchronized String stopRecording() {

    // Returns null when nothing is recording; otherwise it returns the recorded file's path.
    if (!recording) {

      return null;
    }

    if (recorder != null) {
      try {

        recorder.stopRecording();
      } catch (OutOfMemoryError err) {

        DalnolorManager.reportError(err);
        Log.d("DalnolorGLStream", "Out of memory error when stopping recording");
      } catch (Exception e) {

        DalnolorManager.reportError(e);
        Log.d("DalnolorGLStream", "Generalized exception occurred when stopping recording");
      }
    }

    // Wait to acquire semaphore sReleased
    try {
      // Waits up to one second for the encoder's release semaphore; on a timeout it logs and
      // carries on, detaching the sink anyway.
      boolean didAcquire = ThermalVideoEncoder.sReleased.tryAcquire(1, TimeUnit.SECONDS);
      if (!didAcquire) {

        Log.d("DalnolorGLStream", "Acquire Semaphore function timed out before thread finished executing");
      }
    } catch (InterruptedException e) {
      e.printStackTrace();

      Log.d("DalnolorGLStream", "Exception occurred due to an error with the current thread");
    }

    glRenderer.detachFrameSink();

    // report the created video file
    String outputFile = recordFile.getAbsolutePath();
    try {

      MediaItem.reportFile(recordFile);

    } catch (OutOfMemoryError err) {

      DalnolorManager.reportError(err);
      Log.d("DalnolorGLStream", "Out of memory error saving file");
    } catch (Exception e) {

      DalnolorManager.reportError(e);
      Log.d("DalnolorGLStream", "Generalized exception saving file");
    }

    // State is cleared last, after the file has been reported.
    recordFile = null;
    recording = false;
    return outputFile;
  }

  /**
   * Release the GL renderer
   */
  void restartRenderer() {

    // Releases the renderer without clearing the field, unlike release().
    glRenderer.release();
  }

  /**
   * Resume rendering
   */
  public synchronized void resumeRendering() {

    if (glRenderer != null) {

      glRenderer.bindCameraTexture();
    }
  }

  /**
   * Without a renderer the camera counts as not front-facing.
   */
  public boolean isFrontFacing() {

    return glRenderer != null ? glRenderer.isFrontFacing() : false;
  }

  /**
   * setLut and setColorLutFeature write the same native feature: the first takes a fixed id, the
   * second the palette's id.
   */
  private void setLut(long handle, int value) {

    setIntFeature(handle, Feature.featureColorLut, value);
  }

  private void setColorLutFeature(long handle, PaletteEntry colorLut) {

    setIntFeature(handle, Feature.featureColorLut, colorLut.getLutId());
  }

  private void setLutThermography(long handle, int value) {

    setIntFeature(handle, Feature.featureColorLutThermography, value);
  }

  /**
   * Return the EXIF rotation code for the current device orientation
   */
  private static int getOrientationExif() {

    // Quadrants map to standard Exif orientation values: 0 to rotate 90 (6), 1 to rotate 180 (3),
    // 2 to rotate 270 (8), and 3 or any other value to normal (1).
    int quadrant = DalnolorManager.getOrientationQuadrant();

    int orientationValue = ExifInterface.ORIENTATION_NORMAL;

    switch (quadrant) {

    case 1:
      orientationValue = ExifInterface.ORIENTATION_ROTATE_180;
      break;

    case 0:
      orientationValue = ExifInterface.ORIENTATION_ROTATE_90;
      break;

    case 2:
      orientationValue = ExifInterface.ORIENTATION_ROTATE_270;
      break;

    default:
      break;
    }

    return orientationValue;
  }

  private boolean isLevelFixed() {

    return levelFixed;
  }

  /**
   * Set the display mode option
   */
  public void setDisplayModeOption(DisplayMode mode) {

    // A null mode is ignored; the new mode reaches the native side on the next frame's
    // applySettings.
    if (mode != null) {

      this.displayMode = mode;
    }
  }

  /**
   * Set the enhancedProcessing option
   */
  public void setEnhancedProcessing(boolean enhancedProcessing) {

    // Takes effect on the next frame's applySettings.
    this.enhancedProcessing = enhancedProcessing;
  }

  public void setUsePng(boolean enabled) {

    // Affects the format and extension of later snapshots and the branch taken in
    // writeFileWithMetadata.
    usePng = enabled;
  }

  /**
   * Set the include gps option
   */
  public void setIncludeGps(boolean includeGps) {

    // Controls location in the info overlay, Exif tags and TIFF frames, and is passed to the video
    // encoder.
    this.includeGps = includeGps;
  }

  /**
   * Set the overlay option
   */
  public void setOverlay(boolean on) {

    showOverlay = on;
  }

  public void setShowTime(boolean enabled) {

    // Either this flag or showDate shows both the date and time lines.
    showTime = enabled;
  }

  public void setShowGain(boolean enabled) {

    showGain = enabled;
  }

  public void setShowFrequency(boolean enabled) {

    showFrequency = enabled;
  }

  /**
   * Set the state of the logo overlay
   */
  public void setShowLogo(boolean enabled) {

    showLogo = enabled;
  }

  /**
   * Set the show serial option
   */
  public void setShowSerial(boolean enabled) {

    showSerial = enabled;
  }

  /**
   * Set whether thermal frames are written to disk with captures
   */
  public void setStreamRecording(boolean enabled) {

    // TIFF frames are written with captures only while this is on and the mode is full-frame or
    // span-and-level.
    streamRecording = enabled;
  }

  // report the performance mode of this display
  @Override
  public VideoStream getSession() {

    return VideoStream.DalnolorPerformanceVideoStreamDisplay;
  }

  /**
   * Release held resources.
   */
  public void release() {

    // The renderer is released asynchronously. Clearing the field makes processFrame return false
    // and the setters that check for null skip renderer calls.
    if (glRenderer != null) {

      glRenderer.releaseAsync();
    }

    glRenderer = null;
  }

  /**
   * Get the video aspect ratio
   */
  public AspectRatio getAspect() {

    return aspectMode;
  }

  /**
   * Get the currently selected color palette (LUT)
   */
  public PaletteEntry getColorLut() {

    return colorLut;
  }

  /**
   * Return true if we are writing thermal frames to disk
   */
  public boolean isStreamRecording() {

    return streamRecording;
  }

  /**
   * Return a PointF containing the pan or offset to apply when zooming or magnifying
   */
  public PointF getPanOffset() {

    // Swaps the stored axes back into caller order and returns a new PointF, so callers cannot
    // change the stored offset.
    return new PointF(panOffset.y, panOffset.x);
  }

  /**
   * Return the current magnification level
   */
  public float getMagnification() {

    return magnification;
  }

  /**
   * Draw a text line right-aligned at the current offset, returning the offset of the next line.
   */
  protected float drawTextLine(Canvas canvas, float x, float y, float w, String string,
      Paint paint) {
    // Right-aligns at x + w: with w 960, x -30 and a 200-wide line, the text starts at 730.
    // Returns y plus the text size plus 3, so 30 becomes 61 at size 28.
    float width = paint.measureText(string);

    float fontSize = paint.getTextSize();

    canvas.drawText(string, x + (w - width), y, paint);

    return y + fontSize + 3.0f;
  }

  /**
   * Draw a thermograph marker with its icon and text at the given position.
   */
  protected void drawMarker(Canvas canvas, float x, float y, float w, float h, Bitmap coloredDot, String text) {
    int width = canvas.getWidth();
    int height = canvas.getHeight();

    // The pivot matrix replaces the canvas matrix, so the marker turns about its own point.
    Matrix transform = buildPivotMatrix(width, height, x, y);
    canvas.setMatrix(transform);

    float textWidth = headlinePaint.measureText(text) / 2.0f;

    // build the marker rectangle
    float boxLeft = x - Math.max(w, textWidth);
    // The box half-width is the larger of w and half the text width, and its height is 2h. With w
    // = h = 51.8 at (640,480), it spans (588.2,428.2) to (691.8,531.8).
    float boxTop = y - h;
    float boxRight = Math.max(w, textWidth) + x;
    float boxBottom = y + h;

    RectF r = new RectF(boxLeft, boxTop, boxRight, boxBottom);
    canvas.drawRoundRect(r, h / 3.0f, h / 3.0f, backgroundPaint);

    // draw the icon
    Paint paint = headlinePaint;
    // The icon is centred horizontally on x and raised h/2 above the center. The text is centred
    // by subtracting half its measured width, and its baseline sits at y + h - 15, which is y +
    // 36.8 for h 51.8.
    if (coloredDot != null) {

      // draw the dot bitmap
      float left = x - coloredDot.getWidth() / 2;
      float top = y - coloredDot.getHeight() / 2 - h / 2.0f;
      canvas.drawBitmap(coloredDot, left, top, paint);
    }

    // draw the text
    canvas.drawText(text, x - textWidth, y + (h - 15), paint);

  }

  // struct used by getFovParams()
  private static class FovParams {
    /**
     * Each entry holds pan x, pan y and magnification for one phone model and field-of-view type;
     * resetPanZoom copies them into panOffset and magnification. Keys are matched against
     * Build.MODEL exactly, case included.
     */
    private static final FovParams wideFovXt1053 = new FovParams(0.035f, 0.056f, 1.515f);
    private static final FovParams wideFovSphl710 = new FovParams(0.032f, -0.001f, 1.889f);
    private static final FovParams wideFovGtI9505g = new FovParams(0.02f, 0.024f, 1.72f);
    private static final FovParams wideFovSmG900v = new FovParams(0.054f, 0.048f, 1.525f);
    private static final FovParams wideFovGtN7100 = new FovParams(0.03f, 0.051f, 1.756f);

    private static final FovParams narrowFovXt1053 = new FovParams(0.07f, 0.09f, 2.598f);
    private static final FovParams narrowFovSphl710 = new FovParams(0.053f, 0.031f, 3.128f);
    private static final FovParams narrowFovGtI9505g = new FovParams(0.2f, 0.024f, 2.793f);
    private static final FovParams narrowFovSmG900v = new FovParams(0.069f, 0.021f, 2.459f);
    private static final FovParams narrowFovGtN7100 = new FovParams(0.037f, 0.058f, 3.575f);

    private static final HashMap<String, FovParams> wideFovMap;
    private static final HashMap<String, FovParams> narrowFovMap;

    static {

      wideFovMap = new HashMap<String, FovParams>();
      wideFovMap.put("XT1053", wideFovXt1053);
      wideFovMap.put("SPHL710", wideFovSphl710);
      wideFovMap.put("GT-I9505G", wideFovGtI9505g);
      wideFovMap.put("SM-G900V", wideFovSmG900v);
      wideFovMap.put("GT-N7100", wideFovGtN7100);

      narrowFovMap = new HashMap<String, FovParams>();
      narrowFovMap.put("XT1053", narrowFovXt1053);
      narrowFovMap.put("SPHL710", narrowFovSphl710);
      narrowFovMap.put("GT-I9505G", narrowFovGtI9505g);
      narrowFovMap.put("SM-G900V", narrowFovSmG900v);
      narrowFovMap.put("GT-N7100", narrowFovGtN7100);

    }

    private final float panX, panY, magnification;

    protected FovParams(float panX, float panY, float magnification) {
      this.panX = panX;
      this.panY = panY;
      this.magnification = magnification;

    }

    /**
     * Return true if the table includes pan/zoom data for the given device.
     */
    static boolean hasFovParams(String model, SeekDevice.FovType fovType) {

      // Field-of-view types other than narrow and wide find no entry.
      boolean result = false;
      switch (fovType) {

      case NARROW_FOV:
        result = narrowFovMap.containsKey(model);
        break;

      case WIDE_FOV:
        result = wideFovMap.containsKey(model);
        break;

      default:
        break;
      }

      return result;
    }

    /**
     * Return pan/zoom data for the given device.
     */
    static FovParams getFovParams(String model, SeekDevice.FovType fovType) {

      // Returns null for a model or type without an entry, which resetPanZoom treats as the
      // default view.
      if (!hasFovParams(model, fovType)) {

        return null;
      }

      FovParams result = null;
      switch (fovType) {

      case NARROW_FOV:
        result = narrowFovMap.get(model);
        break;

      case WIDE_FOV:
        result = wideFovMap.get(model);
        break;

      default:
        break;
      }

      return result;
    }

    public float getPanX() {
      return panX;
    }

    public float getPanY() {
      return panY;
    }

    public float getMagnification() {
      return magnification;
    }
  }

}
