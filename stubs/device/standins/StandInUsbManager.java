/*
 * Stand-in for the system's USB permission dialog (Robolectric shadow of UsbManager, on top of
 * ShadowUsbManager's device list and grants): requestPermission records the app's request, which
 * UsbCameraStandIn.grantPermission answers as the system does when the user allows it. A camera the
 * app may use already is answered at once, as the system does.
 */
package standins;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        if (!hasPermission(device)) {
            UsbCameraStandIn.permissionRequests.put(device.getDeviceName(), pi);
            return;
        }
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
