package com.midelin.SeekThermal;

import com.midelin.Dalnolor.DeviceEvent;

/**
 * Firmware update progress of the attached device, handed to the listeners added to DeviceInfo.
 */
public interface FirmwareUpdateListener {
    void showUpdateProgress();

    void hideUpdateProgress();

    void onUpdateComplete();

    void hideUpdateComplete();

    void onUpdateFailed(DeviceEvent event);

    void onDowngradePrompt(DeviceEvent event);
}
