/*
 * Binds one EglCore to an Android Surface: the constructor makes the window surface, and every
 * later call passes it to the core together with the core's display. release destroys the EGL
 * surface first and then, only when the owner asked for it, the Surface itself.
 */
package gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * EGL window surface on an Android Surface (the display view or an encoder's input surface).
 */
public class EglSurface {
    private final EglCore eglCore;
    private EGLSurface eglSurface;
    private Surface surface;
    /**
     * Records whether this object owns the Surface and must release it.
     */
    private final boolean releaseSurface;

    /**
     * With releaseSurface set, release() also releases the Surface.
     */
    public EglSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        // Created here, so a surface that cannot be made throws from the constructor.
        eglSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    public int getWidth() {
        // Queried from EGL on each call, so it follows the current size of the underlying window.
        return eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH);
    }

    public int getHeight() {
        return eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT);
    }

    public void release() {
        // The EGL surface is destroyed before the Surface it draws into is released.
        eglCore.releaseSurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
        if (releaseSurface && surface != null) {
            surface.release();
        }
        // Dropped in either case, so this object no longer refers to a Surface it may not own.
        surface = null;
    }
}
