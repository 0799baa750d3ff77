/*
 * Sends vendor-specific control requests over an already open UsbDeviceConnection, one public
 * method per request. Each method either packs its parameters low byte first into a new array or
 * hands the caller's array to the device to fill. It then calls controlTransfer while holding this
 * instance's lock, so requests from threads sharing the object go out one at a time. The
 * transferred byte count becomes the return value: 0 for a positive count, and separate nonzero
 * codes for a zero count, a negative count, a null connection or, where checked, a buffer of the
 * wrong size.
 */
package usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;

import logging.Logger;

public class CustomRequests
{
    /**
     * Timeout in milliseconds for every controlTransfer call here; a transfer that fails, for
     * example by timing out, returns a negative count and so maps to 536870917.
     */
    private final int timeoutMs = 1000;
    // vendor request, recipient: interface
    private final int vendorOutType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT | 0x01;
    /**
     * Same vendor type and interface recipient as vendorOutType, but with the IN direction bit set
     * so the device writes into the buffer; used by getFactorySettings, getFirmwareInfo and
     * readChipId.
     */
    private final int vendorInType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN | 0x01;

    /**
     * Request numbers sent as bRequest; every method below passes 0 for both wValue and wIndex, so
     * only the request number and the payload differ between calls.
     */
    private final int cmdReserved53 = 53;
    private final int cmdReadChipId = 54;
    private final int cmdReserved55 = 55;
    private final int cmdReserved56 = 56;
    private final int cmdReserved57 = 57;
    private final int cmdReserved58 = 58;
    private final int cmdReserved59 = 59;
    private final int cmdSetOpMode = 60;
    private final int cmdReserved61 = 61;
    private final int cmdSetIpMode = 62;
    private final int cmdReserved63 = 63;
    private final int cmdReserved64 = 64;
    private final int cmdReserved65 = 65;
    private final int cmdReserved66 = 66;
    private final int cmdReserved67 = 67;
    private final int cmdReserved68 = 68;
    private final int cmdReserved69 = 69;
    private final int cmdReserved70 = 70;
    private final int cmdReserved71 = 71;
    private final int cmdReserved72 = 72;
    private final int cmdReserved73 = 73;
    private final int cmdReserved74 = 74;
    private final int cmdReserved75 = 75;
    private final int cmdReserved76 = 76;
    private final int cmdReserved77 = 77;
    private final int cmdGetFirmwareInfo = 78;
    private final int cmdReserved79 = 79;
    private final int cmdReserved82 = 82;
    private final int cmdReserved80 = 80;
    private final int cmdReserved81 = 81;
    private final int cmdRequestFrame = 83;
    private final int cmdSetTarget = 84;
    private final int cmdSetFirmwareInfoFeatures = 85;
    private final int cmdSetFactoryFeatures = 86;
    private final int cmdReserved87 = 87;
    private final int cmdGetFactorySettings = 88;
    private final int cmdReserved89 = 89;
    private final int cmdReserved93 = 93;


    /**
     * Platform codes; setTargetPlatform sends only the Android entry, whose value 1 is cast to the
     * single payload byte.
     */
    public enum TargetPlatform {
        eSUBI_WINDOWS_TARGET(0),
        eSUBI_ANDROID_TARGET(1),
        eSUBI_MACOS_TARGET(2),
        eSUBI_IOS_TARGET(3);

        private final int value;

        TargetPlatform(int index){
            this.value = index;
        }
        public int getValue(){
            return value;
        }
    }

    /**
     * Property codes held as shorts, the same type setFirmwareInfoFeatures packs into its two
     * payload bytes.
     */
    public enum FirmwareProperty{
        eSUBI_FIRMWARE_VERSION(0),
        eSUBI_FIRMWARE_DBG_LOG_LENGTH(13),
        eSUBI_FIRMWARE_DBG_LOG(14);

        private final short value;

        FirmwareProperty(int index){
            this.value = (short)index;
        }
        public short getValue(){
            return value;
        }
    }


/**
 * Asks for one frame of image data, sending its length in 16-bit words as a 32-bit value,
 * little-endian.
 *
 * @param wordCount
 * @return error code
 */
public int requestFrame(UsbDeviceConnection connection, int wordCount){
    // Starts at 0 and is overwritten only on failure, so any positive count, even one below four,
    // returns 0.
    int error = 0;
    int length = 4;
    byte[] bytes = new byte[length];
    // Low byte first: wordCount 70000 (0x11170) is sent as 70 11 01 00.
    bytes[0] = (byte)wordCount;
    bytes[1] = (byte)(wordCount >> 8);
    bytes[2] = (byte)(wordCount >> 16);
    bytes[3] = (byte)(wordCount >> 24);

    int bytesTransfered;

    // The lock covers both the null check and the transfer, so a caller never sees another
    // thread's request slip in between them on the same instance.
    synchronized (this){
        if (null!=connection){
            // controlTransfer returns the number of bytes moved, or a negative value on failure;
            // zero maps to 536870913 and a negative value to 536870917.
            bytesTransfered = connection.controlTransfer (vendorOutType, cmdRequestFrame, 0, 0, bytes, bytes.length, timeoutMs);
            if (bytesTransfered == 0) {
                error = 536870913; //to-do: check if response was valid
            }
            else if (bytesTransfered < 0) {
                error = 536870917;
            }
        }
        else {
            // No transfer is tried without a connection; every method in this class returns this
            // same code in that case.
            error = 536870915;
        }
    }
    return error;
}

    /**
     * Indicate target OS
     *
     * @return error code
     */
    public int setTargetPlatform(UsbDeviceConnection connection){
        int length = 1;
        byte[] bytes = new byte[length];
        // The payload is the single byte 1 from TargetPlatform's Android entry; callers cannot
        // choose another platform through this method.
        bytes[0] = (byte)TargetPlatform.eSUBI_ANDROID_TARGET.getValue();

        int error = 0;
        // Initialised to 0, so the debug line below logs 0 when the connection is null and no
        // transfer ran.
        int bytesTransfered = 0;

        synchronized (this){
            if (null!=connection){
                bytesTransfered = connection.controlTransfer (vendorOutType, cmdSetTarget, 0, 0, bytes, bytes.length, timeoutMs);
                if (bytesTransfered == 0) {
                    error = 536870913; //to-do: check if response was valid
                }
                else if (bytesTransfered < 0) {
                    error = 536870917;
                }
            }
            else {
                error = 536870915;
            }
        }
        Logger.debug("CustomRequests", "SUBI_TargetPlatform" + " bytesTransfered = " + bytesTransfered);
        return error;
    }

    /**
     * Sends one 16-bit value as two bytes, low byte first, with the same result codes as the other
     * setters; for example, 0x0102 is sent as 02 01.
     */
    public int setFirmwareInfoFeatures(UsbDeviceConnection connection, short data){
        int error = 0;
        int length = 2;
        byte[] bytes = new byte[length];
        bytes[0] = (byte)data;
        // The shift sign-extends a negative short, but the byte cast keeps only bits 8 to 15, so
        // the high byte is still right; -2 (0xFFFE) is sent as FE FF.
        bytes[1] = (byte)(data >> 8);

        int bytesTransfered = 0;

        synchronized (this){
            if (null!=connection){
                bytesTransfered = connection.controlTransfer (vendorOutType, cmdSetFirmwareInfoFeatures, 0, 0, bytes, bytes.length, timeoutMs);
                if (bytesTransfered == 0) {
                    error = 536870913; //to-do: check if response was valid
                }
                else if (bytesTransfered < 0) {
                    error = 536870917;
                }
            }
            else {
                error = 536870915;
            }
        }
        Logger.debug("CustomRequests", "SUBI_SetFirmwareInfoFeatures" + " bytesTransfered = " + bytesTransfered);

        return error;
    }

    /**
     * Setting the factory settings features, three 16-bit values, little-endian.
     *
     * @param connection
     * @param wordCount first value, the number of 16-bit words getFactorySettings reads
     * @param wordOffset second value, the word offset of the first word read
     * @param ft third value
     * @return error code
     */
    public int setFactorySettingsFeatures(UsbDeviceConnection connection, short wordCount, short wordOffset, short ft){
        int error = 0;

        int length = 6;
        byte[] bytes = new byte[length];
        // Each of the three values is written low byte first. For example, wordCount = 0x0A0B
        // fills bytes 0 and 1 with 0B 0A.
        bytes[0] = (byte)wordCount;
        bytes[1] = (byte)(wordCount >> 8);
        bytes[2] = (byte)wordOffset;
        bytes[3] = (byte)(wordOffset >> 8);
        bytes[4] = (byte)ft;
        bytes[5] = (byte)(ft >> 8);

        int bytesTransfered = 0;
        // Same lock and result mapping as requestFrame; any positive count, even fewer than six
        // bytes, returns 0.
        synchronized (this){
            if (null!=connection){
                bytesTransfered = connection.controlTransfer (vendorOutType, cmdSetFactoryFeatures, 0, 0, bytes, bytes.length, timeoutMs);
                if (bytesTransfered == 0) {
                    error = 536870913; //to-do: check if response was valid
                }
                else if (bytesTransfered < 0) {
                    error = 536870917;
                }
            }
            else {
                error = 536870915;
            }
        }
        Logger.debug("CustomRequests", "SUBI_SetFactorySettingsFeatures" + " bytesTransfered = " + bytesTransfered);
        return error;
    }

    /**
     * Get the factory settings .
     *
     * @param connection
     * @param factorySettings factory settings
     * @return error code
     */
    public int getFactorySettings(UsbDeviceConnection connection, byte[] factorySettings){
        int error = 0;
        int bytesTransfered = 0;
        synchronized (this){
            if (null!=connection){
                // The array's length sets how many bytes are requested, and the device writes into
                // it in place; nothing here links that length to the wordCount sent earlier, so
                // the caller sizes it. The array is read for its length, so it has to be non-null
                // whenever the connection is.
                bytesTransfered = connection.controlTransfer (vendorInType, cmdGetFactorySettings, 0, 0, factorySettings, factorySettings.length, timeoutMs);
                if (bytesTransfered == 0) {
                    error = 536870913; //to-do: check if response was valid
                }
                else if (bytesTransfered < 0) {
                    error = 536870917;
                }
            }
            else {
                error = 536870915;
            }
        }
        Logger.debug("CustomRequests", "SUBI_GetFactorySettings" + " bytesTransfered = " + bytesTransfered);
        return error;
    }


    /**
     * Retrieve firmware information.
     *
     * @param connection
     * @param firmwareInfo - firmware information
     * @return error code
     */
    public int getFirmwareInfo(UsbDeviceConnection connection, byte[] firmwareInfo){
        int error = 0;
        int bytesTransfered = 0;
        synchronized (this){
            if (null!=connection){
                // As in getFactorySettings, the caller's array length sets the request size and
                // the reply lands in that array; a positive count of any size returns 0.
                bytesTransfered = connection.controlTransfer (vendorInType, cmdGetFirmwareInfo, 0, 0, firmwareInfo, firmwareInfo.length, timeoutMs);
                if (bytesTransfered == 0) {
                    error = 536870913; //to-do: check if response was valid
                }
                else if (bytesTransfered < 0) {
                    error = 536870917;
                }
            }
            else {
                error = 536870915;
            }
        }
        Logger.debug("CustomRequests", "SUBI_GetFirmwareInfo" + " bytesTransfered = " + bytesTransfered + " error =" + error);
        return error;
    }

    /**
     * Reading a chip code.
     *
     * @param connection
     * @param chipId - chip code, 12 bytes
     * @return error code
     */
    public int readChipId(UsbDeviceConnection connection, byte[] chipId){
        int error = 0;
        int bytesTransfered = 0;
        synchronized (this){
            if (null!=connection){
                // Only a 12-byte array is accepted; any other length returns 536870914 without
                // contacting the device, and the log then shows 0 bytes.
                if (chipId.length==12){
                    bytesTransfered = connection.controlTransfer (vendorInType, cmdReadChipId, 0, 0, chipId, chipId.length, timeoutMs);
                    if (bytesTransfered == 0) {
                        error = 536870913; //to-do: check if response was valid
                    }
                    else if (bytesTransfered < 0) {
                        error = 536870917;
                    }
                }
                else {
                    error = 536870914;
                }
            }
            else {
                error = 536870915;
            }
        }
        Logger.debug("CustomRequests", "SUBI_ReadChipId" + " bytesTransfered =" + bytesTransfered + " error =" + error);
        return error;
    }

    /**
     * Setting the operating mode.
     *
     * @param connection
     * @param mode operation mode, 2 bytes
     * @return error code
     */
    public int setOpMode(UsbDeviceConnection connection, byte[] mode){
        int error = 0;
        int bytesTransfered = 0;
        synchronized (this){
            if (null!=connection){
                // A 2-byte mode is required, and any other length returns 536870914 without a
                // transfer; the caller's bytes are sent unchanged, so their byte order is up to
                // the caller.
                if (mode.length==2) {
                    bytesTransfered=connection.controlTransfer(vendorOutType, cmdSetOpMode, 0, 0, mode, mode.length, timeoutMs);
                    if (bytesTransfered == 0){
                        error = 536870913; //to-do: check if response was valid
                    }
                    else if (bytesTransfered < 0){
                        error = 536870917;
                    }
                }
                else{
                    error = 536870914;
                }
            }
            else {
                error = 536870915;
            }
        }
        Logger.debug("CustomRequests", "SUBI_SetOpMode" + " bytesTransfered =" + bytesTransfered + " error =" + error);
        return error;
    }

    /**
     * Setting the IP format.
     *
     * @param connection
     * @param mode IP mode, 2 bytes
     * @return error code
     */
    public int setIpMode(UsbDeviceConnection connection, byte[] mode){
        int error = 0;
        int bytesTransfered = 0;
        synchronized (this){
            if (null!=connection){
                // Same length rule and result codes as setOpMode; only the request number differs.
                if (mode.length==2) {
                    bytesTransfered=connection.controlTransfer(vendorOutType, cmdSetIpMode, 0, 0, mode, mode.length, timeoutMs);
                    if (bytesTransfered == 0){
                        error = 536870913; //to-do: check if response was valid
                    }
                    else if (bytesTransfered < 0){
                        error = 536870917;
                    }
                }
                else{
                    error = 536870914;
                }
            }
            else {
                error = 536870915;
            }
        }
        Logger.debug("CustomRequests", "SUBI_SetIpMode" + " bytesTransfered =" + bytesTransfered + " error =" + error);
        return error;
    }

}
