/*
 * Callback contract: takes a SeekDevice and a Notification and returns an int.
 */
package dalnolor.callback;

import com.midelin.Dalnolor.SeekDevice;

import dalnolor.Notification;

public interface DeviceListener {
    public int process(SeekDevice device, Notification notification);
}
