package app.settings;

import com.midelin.Dalnolor.SeekDevice;

/**
 * Callbacks for camera changes. onCameraChanged receives the new SeekDevice.
 */
public interface CameraListener {
    void onCameraChanged(SeekDevice camera);
    void onCameraReset();
}
