package app.settings;

/**
 * Callbacks from DeviceManager: one for each frame, and one once the preview stream is registered.
 */
public interface SettingsActionListener {
    void onFrame();
    void onPreviewStreamRegistered();
}
