/*
 * Stand-in for a USB connection to the thermal camera (Robolectric shadow of UsbDeviceConnection):
 * control transfers and request waits go to the UsbCameraStandIn plugged in under the connection's
 * device; a connection to a camera that was pulled out fails its transfers.
 */
package standins;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class StandInUsbConnection extends ShadowUsbDeviceConnection {
    @RealObject private UsbDeviceConnection connection;

    UsbCameraStandIn camera() {
        return UsbCameraStandIn.of((UsbDevice) ReflectionHelpers.getField(connection, "mDevice"));
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        UsbCameraStandIn camera = camera();
        return camera == null ? -1 : camera.control(requestType, request, buffer, length);
    }

    @Implementation
    protected UsbRequest requestWait() {
        UsbCameraStandIn camera = camera();
        return camera == null ? null : camera.takeCompleted();
    }

    /** The device descriptor: 18 bytes, bMaxPacketSize0 (byte 7) = 64. */
    @Implementation
    protected byte[] getRawDescriptors() {
        return new byte[]{18, 1, 0, 2, 0, 0, 0, 64, (byte) 0x9D, 0x28, 16, 0, 0, 1, 1, 2, 3, 1};
    }
}
