/*
 * Stand-in for a bulk IN request to the thermal camera (Robolectric shadow of UsbRequest): queue
 * reads the next bytes of the frame the UsbCameraStandIn is sending, and the request then completes
 * (the connection's requestWait returns it). The camera sends frames on its bulk IN endpoint only: a request
 * made on another endpoint is not queued.
 */
package standins;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbRequest;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class StandInUsbRequest extends ShadowUsbRequest {
    @RealObject private UsbRequest request;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        UsbCameraStandIn camera = connection == null ? null : ((StandInUsbConnection) Shadow.extract(connection)).camera();
        return camera != null && endpoint.getDirection() == UsbConstants.USB_DIR_IN && camera.bulkIn(request, buffer, length);
    }

    @Implementation
    protected void close() {
        connection = null;
    }
}
