package com.midelin.SeekThermal;

import com.midelin.Dalnolor.DeviceEvent;

/**
 * Device alerts handed to the screens registered with DeviceInfo. Each screen overrides the calls
 * it acts on; the others do nothing.
 */
public interface AlertListener {
    default void onDeviceEvent(DeviceEvent event) {}

    default void onThermalEvent(DeviceEvent event) {}

    default void onInitStarted() {}

    default void onInitFailed(DeviceEvent event) {}

    default void onLocked() {}

    default void onSessionLost() {}

    default void onAlertDismissed() {}

    default void onSigninStarted() {}

    default void openReminder() {}

    default void closeScreen() {}

    default void onEmpty() {}

    default void dismissAllDialogs() {}
}
