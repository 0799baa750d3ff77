package com.midelin.Dalnolor;

/**
 * An event of the attached device, handed through the alert and update listeners to the screens,
 * which pass it back (e.g. to accept or decline a firmware downgrade).
 */
public class DeviceEvent {
}
