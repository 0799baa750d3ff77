/*
 * Stand-in for the phone's video surface (Robolectric shadow of VideoView). A VideoView is a SurfaceView,
 * whose holder LiveSurfaceView plays, so its shadow must be a LiveSurfaceView too; the VideoView's own
 * code runs, and with no surface created on screen it opens no player.
 */
package standins;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;

@Implements(VideoView.class)
public class LiveVideoView extends LiveSurfaceView {
}
