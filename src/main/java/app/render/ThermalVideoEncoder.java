package app.render;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;

import com.midelin.Dalnolor.DalnolorManager;

import gles.EglCore;
import gles.EglSurface;
import media.recorder.VideoRecorder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * Frame sink of the render thread that records what it draws into an MP4 file. Each frame is
 * drawn again into the encoder's input surface through an EGL context shared with the render
 * thread's, then the encoder output is drained into the muxer.
 */
public class ThermalVideoEncoder {

    /**
     * Released once for each recording after the encoder and muxer have stopped.
     */
    public static final Semaphore sReleased = new Semaphore(0);

    /**
     * Record the microphone with the video; set from the app's permission state.
     */
    public static boolean recordAudio = false;

    /**
     * Settings of one recording.
     */
    public static class EncoderConfig {
        final File outputFile;
        final int width;
        final int height;
        final int bitRate;
        final boolean includeGps;
        final float latitude;
        final float longitude;
        final int rotationDegrees;
        final EGLContext sharedContext;
        final RenderThread renderer;

        public EncoderConfig(File outputFile, int width, int height, int bitRate, boolean includeGps,
                float latitude, float longitude, int rotationDegrees, EGLContext sharedContext,
                RenderThread renderer) {
            this.outputFile = outputFile;
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
            this.includeGps = includeGps;
            this.latitude = latitude;
            this.longitude = longitude;
            this.rotationDegrees = rotationDegrees;
            this.sharedContext = sharedContext;
            this.renderer = renderer;
        }
    }

    private EncoderConfig config;
    private VideoRecorder videoRecorder;
    private EglCore eglCore;
    private EglSurface inputSurface;

    /**
     * Creates the encoder and the muxer on the output file. The EGL side is set up on the render
     * thread with the first frame.
     */
    public synchronized void startRecording(EncoderConfig config) throws IOException {
        this.config = config;
        videoRecorder = new VideoRecorder(config.width, config.height, config.bitRate, config.outputFile,
                config.rotationDegrees, config.latitude, config.longitude, config.includeGps, recordAudio);
    }

    /**
     * Called on the render thread with its context current, for each drawn frame: draws the scene
     * into the encoder's surface.
     */
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (videoRecorder == null) {
            return;
        }

        if (inputSurface == null) {
            eglCore = new EglCore(config.sharedContext);
            inputSurface = new EglSurface(eglCore, videoRecorder.getInputSurface(), true);
        }

        try {
            videoRecorder.drainEncoder(false);
        } catch (IOException e) {
            DalnolorManager.reportError(e);
        }

        inputSurface.makeCurrent();
        config.renderer.resizeViewport(config.width, config.height);
        inputSurface.setPresentationTime(System.nanoTime());
        inputSurface.swapBuffers();
    }

    /**
     * Ends the stream, finishes the file and releases the encoder, then signals sReleased.
     */
    public synchronized void stopRecording() {
        if (videoRecorder == null) {
            return;
        }

        try {
            videoRecorder.drainEncoder(true);
        } catch (IOException e) {
            DalnolorManager.reportError(e);
        } finally {
            videoRecorder.release();
            videoRecorder = null;

            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            sReleased.release();
        }
    }
}
