/*
 * Stand-in for the USB thermal camera (vendor 0x289D), which cannot be had here. It plays the device
 * only: it answers the vendor control requests the app's CustomRequests sends (chip id 54, operation
 * mode 60, IP mode 62, firmware info 78 selected by 85, factory settings 88 addressed by 86, target
 * platform 84) and, after each frame request (83, "send N 16-bit words") while running, hands one
 * frame of u16 counts (hundredths of a kelvin: a cool background with a warm spot that moves from
 * frame to frame) to the bulk IN reads. StandInUsbConnection and StandInUsbRequest route the app's
 * UsbDeviceConnection and UsbRequest calls here; StandInUsbManager records permission requests.
 *
 * plugIn / grantPermission / unplug do what the system does when a camera is plugged in, the user
 * allows it, and it is pulled out: ShadowUsbManager's device list, the ATTACHED broadcast, the answer
 * to the app's permission request, the DETACHED broadcast.
 */
package standins;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import static org.robolectric.Shadows.shadowOf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UsbCameraStandIn {
    public static final int VENDOR_ID = 0x289D;
    static final Map<String, UsbCameraStandIn> plugged = new ConcurrentHashMap<>();
    static final Map<String, PendingIntent> permissionRequests = new ConcurrentHashMap<>();
    private static int nextAddress = 1;

    public final UsbDevice device;
    public final int sensorWidth, sensorHeight, rawWidth, rawHeight;
    /** A bRequest this camera fails (answers -1), to play a faulty device; -1 for none. */
    public volatile int failRequest = -1;
    /** Frames handed out so far. */
    public volatile int framesSent;

    private final byte[] flash = new byte[5120];
    private final byte[] chipId = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, 0x0F, 0x1E, 0x2D, 0x3C, 0x4B, 0x5A};
    private int opMode, infoFeature = -1, flashWords, flashOffset;
    private byte[] pending = new byte[0];
    private int pendingPos;
    private final ArrayDeque<UsbRequest> completed = new ArrayDeque<>();

    /** A 206x156 camera (USB product 16), or with pro a 320x240 one (product 17). */
    public UsbCameraStandIn(boolean pro) {
        sensorWidth = pro ? 320 : 206;
        sensorHeight = pro ? 240 : 156;
        rawWidth = pro ? 342 : 208;
        rawHeight = pro ? 260 : 156;
        UsbEndpoint bulkIn = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint bulkOut = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface intf = new UsbInterface(0, 0, "thermal", UsbConstants.USB_CLASS_VENDOR_SPEC, 0xF0, 0);
        intf.setEndpoints(new Parcelable[]{bulkIn, bulkOut});
        UsbConfiguration config = new UsbConfiguration(1, "camera", 0x80, 250);
        config.setInterfaces(new Parcelable[]{intf});
        device = new UsbDevice.Builder("/dev/bus/usb/001/" + String.format("%03d", nextAddress++), VENDOR_ID, pro ? 17 : 16,
                0, 0, 0, "Stand-in", "Thermal camera", "1.0", new UsbConfiguration[]{config}, "SN0001",
                false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN0001";
                    }
                });
        for (int i = 0; i < flash.length; i++) flash[i] = (byte) (i * 7);
        byte[] name = "STANDIN01CAM".getBytes();               // word 8: firmware name, 12 bytes
        System.arraycopy(name, 0, flash, 16, name.length);
        ByteBuffer.wrap(flash).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(96, 3)                                   // TH version
                .putShort(0x600 * 2, (short) 0)                  // lens: wide
                .putShort(0x601 * 2, (short) 0);                 // focus: fixed
    }

    static UsbCameraStandIn of(UsbDevice device) {
        return device == null ? null : plugged.get(device.getDeviceName());
    }

    synchronized int control(int requestType, int request, byte[] buffer, int length) {
        if (request == failRequest) return -1;
        ByteBuffer data = ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        if ((requestType & UsbConstants.USB_DIR_IN) == 0) {
            switch (request) {
                case 60: opMode = data.getShort(0); break;
                case 85: infoFeature = data.getShort(0); break;
                case 86: flashWords = data.getShort(0) & 0xFFFF; flashOffset = data.getShort(2) & 0xFFFF; break;
                case 83: if (opMode == 1) sendFrame(data.getInt(0) * 2); break;
                case 84: case 62: break;
                default: return -1;
            }
            return length;
        }
        byte[] answer;
        switch (request) {
            case 54: answer = chipId; break;
            case 78: answer = firmwareInfo(); break;
            case 88: answer = Arrays.copyOfRange(flash, flashOffset * 2, Math.min(flash.length, (flashOffset + flashWords) * 2)); break;
            default: return -1;
        }
        int n = Math.min(length, answer.length);
        System.arraycopy(answer, 0, buffer, 0, n);
        return n;
    }

    private byte[] firmwareInfo() {
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        switch (infoFeature) {
            case 21: b.putShort(20, (short) sensorWidth).putShort(22, (short) sensorHeight); break; // sensor info
            case 16: b.putShort(0, (short) 2); break;                                             // hardware version
            case 23: break;                                                                       // firmware version, no XR
            default: return new byte[]{1, 2, 3, 4};                                               // version bytes
        }
        return b.array();
    }

    /** One frame of raw counts: background 22..24 C, a 37 C spot moving along a wave. */
    private void sendFrame(int bytes) {
        ByteBuffer frame = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int n = framesSent;
        int cx = 20 + (n * 9) % (sensorWidth - 40);
        int cy = sensorHeight / 2 + (int) (sensorHeight / 4 * Math.sin(n * 0.3));
        for (int y = 0; y < rawHeight; y++) {
            for (int x = 0; x < rawWidth && frame.remaining() >= 2; x++) {
                double kelvin = 295.15 + 2.0 * Math.min(x, sensorWidth) / sensorWidth;
                double d2 = (x - cx) * (x - cx) + (y - cy) * (y - cy);
                if (x < sensorWidth && y < sensorHeight && d2 < 100) kelvin += (310.15 - kelvin) * (1 - d2 / 100);
                frame.putShort((short) Math.round(kelvin * 100));
            }
        }
        pending = frame.array();
        pendingPos = 0;
        framesSent = n + 1;
    }

    /** A bulk IN read of up to length bytes of the frame being sent; false when nothing is pending. */
    synchronized boolean bulkIn(UsbRequest request, ByteBuffer buffer, int length) {
        int n = Math.min(length, pending.length - pendingPos);
        if (n <= 0) return false;
        buffer.put(pending, pendingPos, n);
        pendingPos += n;
        completed.add(request);
        return true;
    }

    synchronized UsbRequest takeCompleted() {
        return completed.poll();
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** Plugs this camera in: it joins the device list (no permission yet) and ATTACHED is broadcast. */
    public UsbDevice plugIn(Context context) {
        plugged.put(device.getDeviceName(), this);
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return device;
    }

    /**
     * The user allows the app's permission request for this camera: the permission is granted and
     * the request's PendingIntent is answered. False when the app asked for none.
     */
    public boolean grantPermission(Context context) {
        PendingIntent request = permissionRequests.remove(device.getDeviceName());
        if (request == null) return false;
        usbManager(context).grantPermission(device);
        Intent answer = new Intent(shadowOf(request).getSavedIntent())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        context.sendBroadcast(answer);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return true;
    }

    /** Pulls the camera out: it leaves the device list and DETACHED is broadcast. */
    public void unplug(Context context) {
        plugged.remove(device.getDeviceName());
        shadowOf(usbManager(context)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
