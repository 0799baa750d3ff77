package app.settings;

import com.midelin.Dalnolor.ThermalDevice;

/**
 * Callbacks for camera changes. onCameraChanged receives the new ThermalDevice.
 */
public interface CameraListener {
    void onCameraChanged(ThermalDevice camera);
    void onCameraReset();
}
