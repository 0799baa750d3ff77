/*
 * Runs an Android camera on its own looper thread and keeps the newest NV21 preview frame for a
 * consumer to borrow. Public calls post work to the handler bound to this thread: initialize and
 * closeAndWait block until the posted open or release calls wakeWaiters, while startPreviewAsync
 * and setAspect return at once. Preview frames arrive in a small pool of callback buffers.
 * onPreviewFrame either stores the newest one or hands it back, and acquireFrame/releaseFrame mark
 * the stored buffer as borrowed so it is not swapped out while being read. The facing direction is
 * static and survives reopening the camera.
 */
package app.render;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.midelin.Dalnolor.DalnolorManager;
import com.midelin.Dalnolor.VideoStreamDisplay2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import dalnolor.AspectRatio;

public class VisibleCameraHandler extends HandlerThread implements Camera.PreviewCallback {
  private final static String TAG = VisibleCameraHandler.class.getSimpleName();

  protected Camera camera;
  /**
   * Callback buffers given to the current camera; openCamera resets it to 0 and allocateBuffer
   * stops adding at 4.
   */
  protected int bufferCount = 0;
  protected Camera.Size previewSize;
  /**
   * Newest stored frame, wrapping a callback buffer that stays out of the camera's queue until a
   * later stored frame replaces it.
   */
  protected ByteBuffer frameBuffer;

  /**
   * Static, so every instance shares the last chosen direction and a reopened camera keeps it.
   */
  private static int facing = CAMERA_FACING_BACK;
  /**
   * Negative sentinels for openCamera so they cannot match a real facing constant; any other
   * argument is taken as the facing itself.
   */
  private final int TOGGLE_FACING = -1;
  private final int KEEP_FACING = -2;

  protected AspectRatio aspect = AspectRatio.DALNOLOR_ASPECT_4_3;
  /**
   * Set by acquireFrame and cleared by releaseFrame; while true, onPreviewFrame returns each new
   * buffer to the camera instead of replacing frameBuffer.
   */
  protected Boolean frameInUse = false;
  // guards frameInUse and frameBuffer (frameInUse itself is reassigned, so it cannot be the lock)
  private final Object frameLock = new Object();

  /**
   * Bound to this thread's looper, so posted work runs one task at a time in posting order.
   */
  protected Handler handler;

  /**
   * Compresses an NV21 frame to a full-frame JPEG at quality 100, then passes the file to
   * VideoStreamDisplay2.writeExif with the GPS flag and model. A null file does nothing, and
   * exceptions are printed and swallowed, so callers get no failure signal.
   */
  public static void saveFrameAsJpeg(byte[] frame, Camera.Size size, File file, boolean includeGps, String deviceModel) {
    YuvImage im;
    if (file != null) {
      try {
        FileOutputStream os = new FileOutputStream(file);
        im = new YuvImage(frame, ImageFormat.NV21, size.width, size.height, null);
        Rect r = new Rect(0, 0, size.width, size.height);
        try {
          // A compression failure is caught here so the stream is still flushed and closed and the
          // EXIF step still runs.
          im.compressToJpeg(r, 100, os);
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        }
        os.flush();
        os.close();
        VideoStreamDisplay2.writeExif(file, includeGps, deviceModel);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  public VisibleCameraHandler() {
    super("VisibleCameraHandlerThread");
    this.setUncaughtExceptionHandler(DalnolorManager.getErrorHandler());
    // The thread must be started before getLooper, which blocks until the looper exists.
    this.start();

    handler = new Handler(this.getLooper());
    this.setUncaughtExceptionHandler(DalnolorManager.getErrorHandler());
  }

  private void startPreview(SurfaceTexture st) {
    try {
      // Opens with the stored facing only if nothing is open; if no camera with that facing
      // exists, the block below is skipped and no preview starts.
      if (camera == null)
      {
        openCamera(KEEP_FACING);
      }

      if (camera != null)
      {
        camera.reconnect();
        // Buffers are sized from the preview size that configureParameters sets, and they must be
        // queued before the callback is registered and preview starts, or frames have nowhere to
        // land.
        prepareBuffers();
        camera.setPreviewTexture(st);
        camera.setPreviewCallbackWithBuffer(this);
        camera.startPreview();
      }


    } catch (IOException ioe) {
      // Something bad happened
    }
  }

  private void initCamera(Context context) {
    // Opens only on devices that report some camera, but wakes waiters either way, so initialize
    // does not block forever on a device without a camera.
    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
      openCamera(KEEP_FACING);
    }
    wakeWaiters();
  }

  private void releaseAndNotify() {
    closeCamera();
    wakeWaiters();
  }

  private void storeFrame(byte[] frame) {
    if (frame == null)
      return;
    // Initial Frame
    if (frameBuffer == null) {
      // The first stored frame keeps its buffer out of circulation, so one more is allocated (up
      // to the cap of 4). After that, the previously held array goes back to the camera, which
      // keeps the number in circulation steady.
      allocateBuffer();
    } else {
      recycleBuffer(frameBuffer.array());
    }
    frameBuffer = ByteBuffer.wrap(frame);
  }


  protected void allocateBuffer() {
    Camera cam = this.camera;
    if (cam == null) {
      return;
    }

    // Allocation and recycling both lock the camera, so their buffer handoffs do not interleave.
    synchronized (cam) {
      if (bufferCount < 4) {
        // NV21 uses 12 bits per pixel, so a 640x480 preview needs 640*480*3/2 = 460800 bytes.
        cam.addCallbackBuffer(new byte[(previewSize.width * previewSize.height * 3) / 2]);
        bufferCount++;
      }
    }
  }

  protected void recycleBuffer(byte[] buffer) {
    Camera cam = this.camera;
    if (cam != null) {
      synchronized (cam) {
        cam.addCallbackBuffer(buffer);
      }
    }
  }

  /**
   * Three buffers start in circulation; the first stored frame adds a fourth to replace the one it
   * holds.
   */
  void prepareBuffers() {
    configureParameters();
    allocateBuffer();
    allocateBuffer();
    allocateBuffer();
  }


  public void releaseFrame() {
    synchronized (frameLock) {
      frameInUse = false;
    }
  }

  public ByteBuffer acquireFrame() {
    synchronized (frameLock) {
      // Returns null before any frame arrives or while the frame is borrowed; after release, the
      // same buffer can be handed out again until a newer frame replaces it.
      if (frameInUse || frameBuffer == null) {
        return null;
      }
      frameInUse = true;
      return frameBuffer;
    }
  }


  /**
   * Keeps the newest preview frame while no consumer holds one; otherwise the
   * buffer goes straight back to the camera.
   */
  @Override
  public void onPreviewFrame(byte[] frame, Camera camera) {
    // The lock is taken because acquireFrame and releaseFrame change the same state from consumer
    // threads.
    synchronized (frameLock) {
      if (frameInUse) {
        recycleBuffer(frame);
      } else {
        storeFrame(frame);
      }
    }
  }

  /**
   * Synchronized, so the notify cannot run until a blocked initialize or closeAndWait has released
   * the monitor inside wait().
   */
  synchronized void wakeWaiters() {
    this.notifyAll();
  }

  public void initialize(Context context) {
    synchronized (this) {
      // posted while holding the lock so the wake-up cannot arrive before wait()
      handler.post(() -> initCamera(context));
      try {
        // An interrupt ends the wait early, so initialize may return before the camera is open.
        this.wait();
      } catch (InterruptedException e) {

      }
    }
  }

  /**
   * Resolves the sentinel and stores the result in facing before searching, then opens the first
   * camera with that facing. Returns false if none matches or open throws; facing stays changed
   * either way. The field is overwritten without releasing a previous camera, so callers close
   * first.
   */
  boolean openCamera(int desiredFacing)
  {
    int j;
    boolean opened = false;
    if (TOGGLE_FACING == desiredFacing) {
      // Back becomes front; front, or any other value, becomes back.
      desiredFacing = (facing != CAMERA_FACING_BACK) ? CAMERA_FACING_BACK : CAMERA_FACING_FRONT;
    } else if (KEEP_FACING == desiredFacing) {
      if ((facing != CAMERA_FACING_BACK) && (facing != CAMERA_FACING_FRONT))
        facing = CAMERA_FACING_BACK;
      desiredFacing = facing;
    }
    facing = desiredFacing;
    this.camera =  null;

    int cameraCount = Camera.getNumberOfCameras();
    Camera.CameraInfo info = new Camera.CameraInfo();
    for (j = 0; j < cameraCount; j++) {
      Camera.getCameraInfo(j, info);
      if (info.facing == facing) {
        try {
          this.camera = Camera.open(j);
          this.camera.setDisplayOrientation(90);
          // A new camera starts with no callback buffers queued.
          this.bufferCount = 0;
          opened = true;
        } catch (Exception e) {
          break;
        }
        break;
      }
    }

    return opened;
  }

  void closeCamera() {
    if (this.camera == null) {
      Log.d("VISIBLECAMERAHANDLER", "couldn't unlock camera, it was null");
      return;
    }
    try {
      this.camera.stopPreview();
      this.camera.setPreviewTexture(null);
      Log.d("VISIBLECAMERAHANDLER", "camera unlock now!!");
      this.camera.release();
      this.camera = null;
      Log.d("VISIBLECAMERAHANDLER", "camera unlocked!");

    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  /**
   * Same handshake as initialize: the monitor is held until wait() releases it, so the posted
   * release cannot notify too early.
   */
  public synchronized void closeAndWait() {
    handler.post(() -> releaseAndNotify());

    try {
      this.wait();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs on the caller's thread, not on the handler thread.
   */
  public void switchCamera(SurfaceTexture st) {
    closeCamera();
    if (openCamera(TOGGLE_FACING)) {
      try {
        this.camera.reconnect();
        prepareBuffers();
        camera.setPreviewTexture(st);
        camera.setPreviewCallbackWithBuffer(this);
        camera.startPreview();
      } catch (IOException ioe) {
        // Something bad happened
        Log.e(TAG, "Can't open camera while switching", ioe);
      }
    }
  }

  public synchronized void setAspect(AspectRatio aspect) {
    // Only stores the value on the handler thread; it takes effect at the next
    // configureParameters, that is, the next preview start or camera switch.
    handler.post(() -> applyAspect(aspect));
  }

  void configureParameters() {
    if (this.camera == null)
      return;

    Camera.Parameters params = this.camera.getParameters();
    Camera.Size previewVideoSize = params.getPreferredPreviewSizeForVideo();
    List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
    // Falls back to the first supported size when the device has no preferred video size.
    if (previewVideoSize == null) previewVideoSize = supportedPreviewSizes.get(0);

    // Targets are 480x640 (area 307200) for 4:3 and 480x854 (area 409920) for 16:9.
    int width = 480, height = 640;

    switch(aspect){
      case DALNOLOR_ASPECT_16_9:
        height = 854;
        break;
      case DALNOLOR_ASPECT_4_3:
        width = 480;
        height = 640;
        break;
    }

    float minDelta = Math.abs(
        (previewVideoSize.width * previewVideoSize.height) - (width * height));
    Camera.Size selectedSize = previewVideoSize;
    for (Camera.Size candidate :
        supportedPreviewSizes) {
      int candidateArea = candidate.width * candidate.height;
      float delta = Math.abs(candidateArea - (width * height));
      // The strict comparison keeps the earlier size on ties, so the preferred size wins unless
      // another is strictly closer. For 16:9, 800x480 (delta 25920) beats 960x540 (delta 108480).
      if (delta < minDelta) {
        minDelta = delta;
        selectedSize = candidate;
      }
    }

    params.setPreviewSize(selectedSize.width, selectedSize.height);

    params.setPreviewFormat(ImageFormat.NV21);

    List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
    int[] bestRange = new int[]{fpsRanges.get(0)[0], fpsRanges.get(0)[1]};
    int min = 9000000;
    for (int[] range : fpsRanges) {
      // Ranges are in fps times 1000, so 15000 is 15 fps, and the score adds both ends' distances.
      // [7000,15000] scores 8000 and beats [15000,30000] at 15000; ties keep the earlier range.
      int delta = Math.abs(15000 - range[0]) + Math.abs(15000 - range[1]);
      if (delta < min) {
        min = delta;
        bestRange = range;
      }
    }

    params.setPreviewFpsRange(bestRange[0], bestRange[1]);
    // Cached for allocateBuffer's size calculation.
    this.previewSize = params.getPreviewSize();

    this.camera.setParameters(params);

    // Replaces the 90 that openCamera set when the front camera is open.
    if (isFrontFacing()) {
      this.camera.setDisplayOrientation(270);
    } else {
      this.camera.setDisplayOrientation(90);
    }
  }

  private void applyAspect(AspectRatio aspect) {
    this.aspect = aspect;
  }

  public void startPreviewAsync(SurfaceTexture st) {
    handler.post(() -> startPreview(st));
  }

  public Camera.Size getPreviewSize() {
    // Needs an open camera; reads the camera's live parameters rather than the cached previewSize
    // field.
    return this.camera.getParameters().getPreviewSize();
  }

  boolean isFrontFacing() {
    return VisibleCameraHandler.facing == CAMERA_FACING_FRONT;
  }
}
