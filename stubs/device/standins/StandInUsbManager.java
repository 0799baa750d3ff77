/*
 * Stand-in for the system's USB permission dialog (Robolectric shadow of UsbManager, on top of
 * ShadowUsbManager's device list and grants): requestPermission records the app's request, which
 * UsbCameraStandIn.grantPermission answers as the system does when the user allows it.
 */
package standins;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        UsbCameraStandIn.permissionRequests.put(device.getDeviceName(), pi);
    }
}
