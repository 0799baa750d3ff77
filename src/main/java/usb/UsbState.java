/*
 * Holds one device's USB session for UsbInitializer and its callers. The caller sets the device,
 * initialize adds the interface and bulk endpoints, open adds the connection and target byte, and
 * close reads the connection and interface back. Nothing is checked or synchronized, and each
 * field is null or 0 until its setter runs.
 */
package usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class UsbState {
    public UsbState(){
    }
    /**
     * Set by open to byte 7 of the device descriptor minus 2.
     */
    private byte                        target;
    private UsbDevice                   device;
    private UsbDeviceConnection         connection;
    private UsbEndpoint                 bulkInEndpoint;
    private UsbEndpoint                 bulkOutEndpoint;
    private UsbInterface                usbInterface;


    public byte getTarget(){
        return target;
    }
    public UsbDevice getDevice(){
        return device;
    }
    public UsbDeviceConnection getConnection(){
        return this.connection;
    }
    public UsbEndpoint getBulkInEndpoint(){
        return this.bulkInEndpoint;
    }
    public UsbEndpoint getBulkOutEndpoint(){
        return this.bulkOutEndpoint;
    }
    public UsbInterface getUsbInterface(){
        return this.usbInterface;
    }


    public void setTarget(byte id){
        target = id;
    }
    public void setDevice(UsbDevice device){
        this.device = device;
    }
    public void setConnection(UsbDeviceConnection connection){
        this.connection = connection;
    }
    public void setBulkInEndpoint(UsbEndpoint bulkInEndpoint){
        this.bulkInEndpoint = bulkInEndpoint;
    }
    public void setBulkOutEndpoint(UsbEndpoint bulkOutEndpoint){
        this.bulkOutEndpoint = bulkOutEndpoint;
    }
    public void setUsbInterface(UsbInterface usbInterface){
        this.usbInterface = usbInterface;
    }
}
