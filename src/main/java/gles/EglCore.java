/*
 * Sets up EGL for GLES 2 rendering. The constructor initialises the default display, picks an
 * 8-bit RGBA config that GLES 2 can render to and that is marked recordable, and creates a context
 * that can share objects with a given one. Window surfaces are made with that same display and
 * config. makeCurrent binds a surface for both drawing and reading, swapBuffers posts it, and
 * setPresentationTime stamps its next frame. release destroys the context and resets the fields
 * but leaves the display initialised.
 */
package gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * EGL display and GLES 2 context. A context can share textures with another one, as the video
 * encoder's context shares the render thread's.
 */
public class EglCore {
    // EGL_RECORDABLE_ANDROID, so a window surface can feed a video encoder
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * These start as the EGL "none" values, which release() sets them back to.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    /**
     * Kept so every window surface is created with the config the context was made for.
     */
    private EGLConfig eglConfig;

    public EglCore() {
        this(null);
    }

    public EglCore(EGLContext sharedContext) {
        // Null means no sharing, which EGL expects as EGL_NO_CONTEXT rather than null.
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }

        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // eglInitialize writes the major version at index 0 and the minor at index 1.
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }

        // Key/value pairs ended by EGL_NONE: 8 bits per colour and alpha channel, GLES 2
        // renderable, recordable.
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        // At most one config is asked for, and the first match is used.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0);
        eglConfig = configs[0];

        // Client version 2 matches the GLES 2 renderable bit requested in the config.
        int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, sharedContext, contextAttribs, 0);
        // Both null and EGL_NO_CONTEXT are treated as failure, so a usable object never holds a
        // missing context.
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("unable to create EGL context");
        }
    }

    public EGLSurface createWindowSurface(Object surface) {
        // No surface attributes, only the list terminator.
        int[] surfaceAttribs = { EGL14.EGL_NONE };
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, surfaceAttribs, 0);
        if (eglSurface == null) {
            throw new RuntimeException("unable to create window surface");
        }
        return eglSurface;
    }

    public void makeCurrent(EGLSurface eglSurface) {
        // The same surface is bound for drawing and reading, together with this object's context,
        // on the calling thread.
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
    }

    public boolean swapBuffers(EGLSurface eglSurface) {
        // Returns false when EGL fails to post the frame; the caller decides what to do.
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        // Nanosecond timestamp given to the frame posted by the next swapBuffers on this surface.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs);
    }

    public int querySurface(EGLSurface eglSurface, int what) {
        int[] value = new int[1];
        // Reads one integer attribute, such as EGL_WIDTH or EGL_HEIGHT, through a one-element
        // array.
        EGL14.eglQuerySurface(eglDisplay, eglSurface, what, value, 0);
        return value[0];
    }

    public void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
    }

    /**
     * Destroys the context. The display stays initialised, as other contexts of the process use it.
     */
    public void release() {
        // After a first release the display is EGL_NO_DISPLAY, so a second call skips
        // eglDestroyContext.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroyContext(eglDisplay, eglContext);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
    }
}
