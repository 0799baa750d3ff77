/*
 * Stand-in for a live Surface on the phone's screen (Robolectric shadow of Surface): it is valid.
 */
package standins;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurface;

@Implements(Surface.class)
public class LiveSurface extends ShadowSurface {
    @Implementation
    protected boolean isValid() {
        return true;
    }
}
