/*
 * Runs a dedicated GL thread that owns an EGL context and draws the camera preview, thermal frames
 * and an overlay bitmap through one image processor onto a view surface. Callers on other threads
 * post work to its Handler: initSurfaceAndWait builds the EGL surface, textures and camera
 * SurfaceTexture, postFrame and postBitmap upload pixel data, and onFrameAvailable schedules a
 * draw for each camera image. Every draw goes through processFrame, which latches the camera
 * texture, hands it to the optional frame sink, then renders and swaps. The released flag, guarded
 * by this object's monitor, makes posting and drawing methods drop work once release has run, and
 * releaseAsync tears down the GL objects on the render thread.
 */
package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.midelin.Dalnolor.DalnolorManager;
import com.midelin.Dalnolor.VideoStreamDisplay2;

import gles.EglCore;
import gles.EglSurface;
import gles.Geometry;
import gles.SceneDrawer;

import dalnolor.AspectRatio;

import java.nio.ByteBuffer;

/** Render thread owning the EGL context. Thermal frames and overlay bitmaps are uploaded to
 * textures here and drawn by the image processor together with the camera preview texture.
 *
 * Settings such as aspect ratio, rotation and zoom are passed on to the image processor.
 */
public class RenderThread extends HandlerThread implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Shared by every instance; each setupRenderer call wraps it in a new SceneDrawer.
     */
    private static final Geometry rectangle = new Geometry(Geometry.ShapeType.RECTANGLE);
    protected EglCore eglCore;
    protected EglSurface eglSurface;
    /**
     * The three texture ids are assigned together in setupRenderer and deleted together in
     * deleteTextures.
     */
    protected int oesTextureId;
    protected int frameTextureId;
    protected int bitmapTextureId;

    protected ThermalOverlayRenderer imageProcessor;
    protected SurfaceTexture cameraTexture;
    /**
     * Receives the camera SurfaceTexture on every processFrame; null means frames are drawn but
     * not passed on.
     */
    protected ThermalVideoEncoder frameSink;

    /**
     * Filled by setupProjection so that x and y from -0.5 to 0.5 span the whole viewport.
     */
    private final float[] projectionMatrix = new float[16];
    /**
     * Set by release and cleared by initSurface once setup completes; posting methods check it on
     * the caller's thread to drop work early.
     */
    private boolean released;
    protected Rect viewportRect;
    protected Handler handler;
    /**
     * Captured in setupProjection from whatever context is current; null until the first setup.
     */
    private EGLContext eglContext;

    protected VisibleCameraHandler cameraController;
    private SceneDrawer sceneDrawer = null;

    protected AspectRatio aspectRatio = AspectRatio.DALNOLOR_ASPECT_4_3;

    /**
     * Needs the context current, so releaseResources calls it before releasing the EGL objects; GL
     * silently skips ids that are zero or not textures.
     */
    private void deleteTextures() {
        int[] textures = { oesTextureId, frameTextureId, bitmapTextureId };
        GLES20.glDeleteTextures(3, textures, 0);
    }

    /**
     * Draws into the back buffer, stamps it with the current monotonic time and presents it.
     */
    private synchronized void renderFrame() {
        if (!released && eglSurface != null) {
            eglSurface.makeCurrent();
            drawFrame();
            eglSurface.setPresentationTime(System.nanoTime());

            // A failed swap calls release, which sets released so later posts and draws are
            // skipped.
            if (!eglSurface.swapBuffers()) {
                // Stop rendering once the buffers can no longer be swapped.
                release();
                return;
            }
        }
    }

    /**
     * Runs on the render thread via uploadBitmapOnThread; GLUtils derives format and size from the
     * bitmap, and the binding is reset so later draws see texture 0 bound.
     */
    private synchronized void uploadBitmap(Bitmap bitmap) {
        if (released) {
            return;
        }
        eglSurface.makeCurrent();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmapTextureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * The buffer must hold width*height*4 bytes of RGBA, e.g. 320x240 needs 307200 bytes;
     * glTexImage2D reallocates the texture storage on every call.
     */
    private synchronized void uploadFrame(ByteBuffer buffer, int width, int height) {
        if (released) {
            return;
        }

        eglSurface.makeCurrent();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTextureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private synchronized void drawFrame() {
        if (released) {
            return;
        }
        // The viewport is reset to the full surface every frame, overriding any size set by
        // resizeViewport.
        GLES20.glViewport(0, 0, eglSurface.getWidth(), eglSurface.getHeight());
        GLES20.glClearColor(0.5f, 1.0f, 0.0f, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        sceneDrawer.draw(imageProcessor, projectionMatrix);
    }

    /**
     * Runs on the render thread; the notify below wakes the caller blocked in initSurfaceAndWait.
     */
    private void initSurface(Surface drawSurface, float ratio) {
        setupRenderer(drawSurface, ratio);
        released = false;

        // Wake the thread waiting for the setup to finish.
        synchronized(this) {
            notify();
        }
    }

    /**
     * Must run on the render thread: updateTexImage latches the newest camera image into the OES
     * texture and needs this context current. Sink failures, including OutOfMemoryError, are
     * reported and logged so drawing still happens.
     */
    private void processFrame() {
        eglSurface.makeCurrent();
        cameraTexture.updateTexImage();
        if (frameSink != null) {
            try {
                frameSink.onFrameAvailable(cameraTexture);
            }
            catch (OutOfMemoryError error) {
                DalnolorManager.reportError(error);
                Log.d("DalnolorGLStream", "Out of memory error writing frame");
            } catch (Exception e) {
                DalnolorManager.reportError(e);
                Log.d("DalnolorGLStream", "Generalized exception occurred writing frame");
            }
        }
        renderFrame();
    }

    private void releaseResources() {
        // Order matters: stop the camera and recorder first, delete the textures while the context
        // is still current, then release the camera texture, the EGL surface and context and clear
        // eglSurface so onFrameAvailable stops posting.
        release();
        deleteTextures();
        cameraTexture.release();
        eglSurface.release();
        eglCore.release();
        eglSurface = null;
    }

    private void uploadBitmapOnThread(Bitmap texBitmap) {
        synchronized (texBitmap) {
            uploadBitmap(texBitmap);
            texBitmap.notify();
        }
    }

    /**
     * Releasing in finally returns the pooled frame even if the upload or draw throws.
     */
    private void uploadBufferOnThread(VideoStreamDisplay2.PooledFrame frame, int width, int height) {
        synchronized (frame) {
            try {
                uploadFrame(frame.intBuffer, width, height);
                // Each thermal frame is drawn (and recorded), with or without camera frames.
                if (!isReleased()) {
                    processFrame();
                }
            }
            finally {
                frame.release();
            }
        }
    }

    /**
     * The thread is started before the Handler is built because getLooper blocks until the started
     * thread has prepared its looper.
     */
    public RenderThread(Context ctx) {
        super("ThermalPlusRenderThread");
        cameraController = new VisibleCameraHandler();
        setUncaughtExceptionHandler(DalnolorManager.getErrorHandler());
        cameraController.initialize(ctx);
        start();
        handler = new Handler(getLooper());
        setUncaughtExceptionHandler(DalnolorManager.getErrorHandler());
        frameSink = null;
        released = false;
        eglContext = null;
    }

    /**
     * Returns the sink at once but clears it on the render thread, so a processFrame already
     * queued still feeds it.
     */
    public ThermalVideoEncoder detachFrameSink() {
        ThermalVideoEncoder oldSink = frameSink;
        handler.post(() -> clearFrameSink());
        return oldSink;
    }

    /**
     * Unlike drawFrame it neither makes the surface current nor swaps buffers.
     */
    synchronized void resizeViewport(int width, int height) {
        if (released) {
            return;
        }

        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.5f, 1.0f, 0.0f, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        sceneDrawer.draw(imageProcessor, projectionMatrix);
    }

    public void setAlignMode(boolean align) {
        if (imageProcessor != null) {
            imageProcessor.setAlignMode(align);
        }
    }

    /**
     * Stored even before the processor exists, but setupRenderer builds the processor from its own
     * aspect argument, which shadows this field.
     */
    public void setAspectRatio(AspectRatio aspect) {
        this.aspectRatio = aspect;

        if (cameraController != null) {
            cameraController.setAspect(aspect);
        }

        if (imageProcessor != null) {
            imageProcessor.setAspectRatio(aspect);
        }
    }

    public void setBlendRatio(float ratio) {
        if (!released && imageProcessor != null) {
            imageProcessor.setBlendRatio(ratio);
        }
    }

    /**
     * The upload happens later on the render thread, so the bitmap must stay valid until then.
     */
    public void postBitmap(Bitmap infoTexBitmap) {
        if (released) {
            return;
        }

        handler.post(() -> uploadBitmapOnThread(infoTexBitmap));
    }

    public void setRotation(int rotation) {
        if (!released && imageProcessor != null) {
            imageProcessor.setRotation(rotation);
        }
    }

    public void setOrientationQuadrant(int quadrant)
    {
        // Quadrants 0 to 3 map to 0, -1, 2 and 1 quarter turns of the camera picture. Any other
        // quadrant leaves the turn unchanged. imageProcessor must already exist.
        switch (quadrant) {
            case 0:
                imageProcessor.setCameraQuarterTurns(0.000f);
                break;
            case 1:
                imageProcessor.setCameraQuarterTurns(-1.0f);
                break;
            case 2:
                imageProcessor.setCameraQuarterTurns(2.0f);
                break;
            case 3:
                imageProcessor.setCameraQuarterTurns(1.0f);
                break;
        }
    }

    /**
     * When released the frame goes straight back to its pool; otherwise the render thread owns it
     * and releases it after drawing.
     */
    public void postFrame(VideoStreamDisplay2.PooledFrame frame, int width, int height) {
        if (released) {
            frame.release();
            return;
        }

        handler.post(() -> uploadBufferOnThread(frame, width, height));
    }

    public void setZoomCenter(PointF position, float factor) {
        if (imageProcessor != null) {
            imageProcessor.setVisZoomAndPan(factor, position);
        }
    }

    public void setZoom(float zoom) {
        if (imageProcessor != null) {
            imageProcessor.setZoom(zoom);
        }
    }

    /**
     * The flag is set first so posting methods stop queueing; wait(200) gives up the monitor for
     * at most 200 ms, or less if a notify on this object comes first.
     */
    public synchronized void release() {
        released = true;
        cameraController.closeAndWait();

        if (frameSink != null) {
            frameSink.stopRecording();
            frameSink = null;
        }

        try {
            wait(200);
        }
        catch (InterruptedException e) {
            DalnolorManager.reportError(e);
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until setupRenderer has created cameraTexture; the flip is refreshed because
     * the camera's facing may change.
     */
    public synchronized void bindCameraTexture() {
        if (cameraController != null && cameraTexture != null) {
            cameraController.switchCamera(cameraTexture);
            imageProcessor.setFlipped(isFrontFacing());
        }
    }

    /**
     * A null recorder is ignored; use detachFrameSink to drop the current one.
     */
    public void setFrameSink(ThermalVideoEncoder mediaRecorder) {
        if (released) {
            return;
        }

        if (mediaRecorder != null) {
            frameSink = mediaRecorder;
        }
    }

    public void openShutter() {
        if (imageProcessor != null) {
            imageProcessor.setShutter(0.000f);
        }
    }

    void setupRenderer(Surface viewSurface, float aspectRatio) {
        // Without a surface the existing EGL surface is reused; a new one replaces the old surface,
        // context and camera texture, which are released. The view's Surface stays its owner's.
        if (viewSurface != null) {
            if (eglSurface != null) {
                cameraTexture.release();
                eglSurface.release();
                eglCore.release();
            }
            eglCore = new EglCore();
            eglSurface = new EglSurface(eglCore, viewSurface, false);
        }

        eglSurface.makeCurrent();
        sceneDrawer = new SceneDrawer(rectangle);
        setupProjection();

        imageProcessor = new ThermalOverlayRenderer(aspectRatio);
        // The camera OES texture backs the SurfaceTexture below; the thermal and overlay textures
        // receive uploadFrame and uploadBitmap data.
        oesTextureId = imageProcessor.getCameraTexture();
        frameTextureId = imageProcessor.createThermalTexture();
        bitmapTextureId = imageProcessor.createOverlayTexture();

        cameraTexture = new SurfaceTexture(oesTextureId);
        cameraController.startPreviewAsync(cameraTexture);
        imageProcessor.setFlipped(isFrontFacing());
        sceneDrawer.setTextureId(oesTextureId);
        // Registered last, so onFrameAvailable only posts once the processor, textures and flip
        // are in place.
        cameraTexture.setOnFrameAvailableListener(this);
    }

    @Override
    public synchronized void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        // May be called on any thread; a null eglSurface, set by releaseResources, stops further
        // posting.
        if (released || eglSurface == null)
            return;

        handler.post(() -> processFrame());
    }

    /**
     * Requires the new surface to be current, as setupRenderer ensures; records the context and a
     * viewport rect of the surface size.
     */
    void setupProjection() {
        int width = eglSurface.getWidth();
        int height = eglSurface.getHeight();

        GLES20.glViewport(0, 0, width, height);
        Matrix.orthoM(projectionMatrix, 0, -0.5f, 0.5f, -0.5f, 0.5f, -1.0f, 1.0f);

        eglContext = EGL14.eglGetCurrentContext();
        viewportRect = new Rect(0, 0, width, height);
    }

    public void initSurfaceAndWait(Surface surface, float aspect) {
        // Set up the GL context on the render thread and wait until it is done. Posted while
        // holding the lock, so the wake-up cannot come before wait().
        synchronized (this) {
            handler.post(() -> initSurface(surface, aspect));
            try {
                wait();
            }
            catch (InterruptedException e) {
                DalnolorManager.reportError(e);
                e.printStackTrace();
            }
        }
    }

    public boolean isFrontFacing() {
        if (cameraController != null) {
            return cameraController.isFrontFacing();
        }
        // Without a camera controller the picture is treated as not mirrored.
        return false;
    }

    private void clearFrameSink() {
        frameSink = null;
    }

    public void releaseCameraFrame() {
        cameraController.releaseFrame();
    }

    public EGLContext getEglContext() {
        return eglContext;
    }

    public ByteBuffer acquireCameraFrame() {
        return cameraController.acquireFrame();
    }

    public Camera.Size getPreviewSize() {
        return cameraController.getPreviewSize();
    }

    public synchronized boolean isReleased() {
        return released;
    }

    /**
     * Teardown runs on the render thread where the context is current; the looper itself is not
     * quit here.
     */
    public void releaseAsync() {
        handler.post(() -> releaseResources());
    }
}
