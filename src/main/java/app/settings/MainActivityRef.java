package app.settings;

import com.midelin.SeekThermal.MainActivity;

/** Holds a reference to the main activity
 */
public final class MainActivityRef implements ActivityCallback {

    public final MainActivity activity;

    public MainActivityRef(MainActivity mainActivity) {
        activity = mainActivity;
    }
}
