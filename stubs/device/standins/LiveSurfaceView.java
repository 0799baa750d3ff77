/*
 * Stand-in for the phone's preview surface (Robolectric shadow of SurfaceView): its holder hands out a
 * live Surface, as a SurfaceView on screen does; Robolectric's own holder has none. A VideoView, a
 * SurfaceView too, needs LiveVideoView beside it.
 */
package standins;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class LiveSurfaceView extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
