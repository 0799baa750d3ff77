package app.settings;

/**
 * Callbacks for when the settings screen is opened and closed.
 */
public interface SettingsActionListener {
    void onSettingsOpened();
    void onSettingsClosed();
}
