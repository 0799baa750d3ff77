/*
 * Finds a device's vendor-specific interface and its bulk endpoints, opens and claims it, and
 * later releases it, keeping every result in a UsbState the caller supplies. open first runs
 * initialize, which stores the interface and the bulk IN and OUT endpoints. It then checks
 * permission, opens the device, claims the interface and stores the connection plus a byte taken
 * from the device descriptor. close needs the interface and connection that open stored. Each step
 * returns 0 or a nonzero error code.
 */
package usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

import logging.Logger;

public class UsbInitializer
{
    /**
     * Android's USB service, looked up once in the constructor; getDeviceList checks it for null.
     */
    private UsbManager usbManager;

    public String appId;


    public UsbInitializer(Context context, String appId){
        this.usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        this.appId = appId;
        // Logger.appId belongs to the Logger class rather than to this instance, so it holds the
        // id of the most recently constructed UsbInitializer.
        Logger.appId = appId;
    }

    /**
     * Finds USB interface and endpoints.
     *
     * @param state
     * @return error code
     */
    private int initialize(UsbState state){
        // If the device reports no interfaces, the loop never runs and this stays 0; open then
        // finds no interface in a new state and returns 536870919 itself.
        int error = 0;
        UsbDevice usbDevice = state.getDevice();
        UsbInterface usbInterface;
        UsbEndpoint usbEndpoint;
        int endpointCount;
        int interfaceCount;
        int endpoint;
        int intf;

        if (null != usbDevice)  {
            Logger.debug("UsbInit", "SUBI_Initialize "+usbDevice);
            interfaceCount = usbDevice.getInterfaceCount();
            Logger.debug("UsbInit", "usbDevice.getInterfaceCount() " + interfaceCount);
            if (interfaceCount >= 0){
                state.setDevice(usbDevice);
                // Nothing stops the loop early, so if several interfaces match, the state ends up
                // with the last matching interface and the last bulk endpoint seen in each
                // direction.
                for (intf = 0; intf < interfaceCount; intf++){
                    usbInterface = usbDevice.getInterface(intf);
                    Logger.debug("UsbInit", "usbInterface.getInterfaceClass() " + usbInterface.getInterfaceClass());
                    // vendor specific class, subclass 0xF0
                    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC &&
                            usbInterface.getInterfaceSubclass() == 240 &&
                            usbInterface.getInterfaceProtocol() == 0){
                        Logger.debug("UsbInit", "VENDOR_SPEC interface found");
                        // Only an interface with this class, subclass and protocol is recorded for
                        // open to claim; others are only logged.
                        endpointCount = usbInterface.getEndpointCount();
                        state.setUsbInterface(usbInterface);

                            for(endpoint = 0; endpoint < endpointCount; endpoint++){
                                usbEndpoint = usbInterface.getEndpoint(endpoint);
                                Logger.debug("UsbInit", "usbEndpoint.getType() " + usbEndpoint.getType());
                                if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_CONTROL)
                                    Logger.debug("UsbInit", "endpoint = USB_ENDPOINT_XFER_CONTROL");
                                if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_ISOC)
                                    Logger.debug("UsbInit", "endpoint = USB_ENDPOINT_XFER_ISOC");
                                // Only bulk endpoints are stored, split by direction; control,
                                // isochronous and interrupt endpoints are just logged.
                                if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK){
                                    Logger.debug("UsbInit", "endpoint = USB_ENDPOINT_XFER_BULK");
                                    if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN){
                                        Logger.debug("UsbInit", "endpoint = USB_ENDPOINT_XFER_BULK + USB_DIR_IN");
                                        state.setBulkInEndpoint(usbEndpoint);
                                    }
                                    else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT){
                                        Logger.debug("UsbInit", "endpoint = USB_ENDPOINT_XFER_BULK + USB_DIR_OUT");
                                        state.setBulkOutEndpoint(usbEndpoint);
                                    }
                                }
                                if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT){
                                    Logger.debug("UsbInit", "endpoint = USB_ENDPOINT_XFER_INT");
                                }
                            }

                    }
                    // This check runs after each interface rather than once after the loop, so the
                    // error returned comes from the last interface. Endpoints stay in the state,
                    // so ones found on an earlier interface still pass it. A missing bulk IN gives
                    // 536870920, and a missing bulk OUT gives 536870921.
                    if (state.getBulkInEndpoint() == null){
                        error = 536870920;
                    }
                    else if (state.getBulkOutEndpoint() == null){
                        error = 536870921;
                    }
                    else {
                        error = 0;
                    }
                }
            }
            else {
                Logger.debug("UsbInit", "could not find interfaces");
                error = 536870919;
            }
        }
        else{
            // The caller must put the device into the state before open, or this code is returned.
            error = 536870918;
        }
        return error;
    }

    /**
     * Releasing the USB interface. Disconnecting device.
     * @param state
     * @return error code
     */
    public int close(UsbState state){
        int error = 0;
        Logger.debug("UsbInit", "Close");

        // Releases the claimed interface before closing the connection, undoing open's steps in
        // reverse; the state's fields are left unchanged.
        if (null!=state){
            UsbDeviceConnection connection = state.getConnection();
            UsbInterface usbInterface =state.getUsbInterface();

            if (null!=usbInterface){
                if (null!=connection) {
                    connection.releaseInterface(usbInterface);
                    connection.close();
                }
                else{
                    error = 536870915;
                }
            }
            else{
                error = 536870919;
            }
        }
        else {
            error = 536870918;
        }

        return error;
    }

    /**
     * Initializes the module allocating interfaces and endpoints.
     * Establishes connection to the device.
     *
     * @param state
     * @return error code
     */
    public int open(UsbState state){
        int error = 0;

        // Everything below reads what initialize stored, so its error is returned unchanged and
        // nothing is opened when it fails.
        error = initialize(state);
        if (error == 0){
            UsbDevice usbDevice = state.getDevice();
            UsbInterface usbInterface = state.getUsbInterface();

            if (null!=usbDevice){
                if (null!=usbInterface){
                    // openDevice is attempted only once UsbManager reports permission for the
                    // device, so the app has to obtain that permission before calling open.
                    if (usbManager.hasPermission(usbDevice)){
                        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
                        if (null!=connection){
                            Logger.debug("UsbInit", "Connection open");
                            // force = true lets Android detach a kernel driver bound to the
                            // interface if needed. On failure the new connection is closed here,
                            // because it never reaches the state.
                            if (connection.claimInterface(usbInterface, true)){
                                Logger.debug("UsbInit", "interface = " + usbInterface);
                                // The connection is stored only after a successful claim, so close
                                // and CustomRequests receive a connection only when the interface
                                // is claimed.
                                state.setConnection(connection);
                                byte[] rawDescriptor = connection.getRawDescriptors();
                                // byte 7 of the device descriptor is bMaxPacketSize0
                                state.setTarget((byte)(rawDescriptor[7] - 2));
                                Logger.debug("UsbInit", "bMaxPacketSize0 = " + state.getTarget());
                            }
                            else {
                                Logger.debug("UsbInit", "claim interface failed");
                                error = 536870922;
                                connection.close();
                            }
                        }
                        else {
                            Logger.debug("UsbInit", "Open failed");
                            error = 536870923;
                        }
                    }
                    else {
                        error = 536870924;
                        Logger.debug("UsbInit", "No permission granted");
                    }
                }
                else {
                    error = 536870919;
                    Logger.debug("UsbInit", "UsbInterface is null");
                }
            }
            else {
                error = 536870918;
                Logger.debug("UsbInit", "UsbDevice is null");
            }
        }

        return error;
    }



    /**
     * Returns the attached devices keyed by device name, as UsbManager reports them, or null when
     * the constructor got no USB service.
     */
    public HashMap<String, UsbDevice> getDeviceList(){
        if (this.usbManager!=null){
            return this.usbManager.getDeviceList();
        }
        else{
            return null;
        }
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }
}
