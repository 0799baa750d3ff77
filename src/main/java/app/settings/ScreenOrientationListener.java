/*
 * Readings arrive at SENSOR_DELAY_UI once the caller calls enable(). onOrientationChanged sorts
 * each angle into a bucket code, and applyOrientation turns the code into an ActivityInfo
 * orientation request. When a code's bit is not set in the mask, the current orientation stays in
 * place.
 */
package app.settings;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 * ScreenOrientationListener
 * <p>
 * Makes the activity follow the device rotation, limited to the orientations
 * enabled in the supported orientations bit mask (1, 2, 4, 8).
 */

public class ScreenOrientationListener extends OrientationEventListener {
    private static final String tag = ScreenOrientationListener.class.getSimpleName();

    private final Activity activity;
    private int supportedOrientations;


    public ScreenOrientationListener (Activity activity, int supportedOrientations) {
        super(activity, SensorManager.SENSOR_DELAY_UI);
        this.activity = activity;
        this.supportedOrientations = supportedOrientations;

    }

    /**
     * Code 2 requests reverse landscape and code 8 requests landscape, and any code other than the
     * four is ignored. For example, a mask of 9 (1 | 8) allows only portrait and landscape.
     */
    private void applyOrientation(int orientation) {
        switch (orientation) {
            case 1:
                if ((supportedOrientations & 1) == 1) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            case 2:
                if ((supportedOrientations & 2) == 2) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            case 4:
                if ((supportedOrientations & 4) == 4) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            case 8:
                if ((supportedOrientations & 8) == 8) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onOrientationChanged(int degrees) {
        // The ranges are tested in order, so 315 falls in the portrait branch and the left bucket
        // covers 226 to 314. A reading of -1, sent when the device lies flat, matches no branch
        // and leaves the orientation alone. For example, 100 degrees gives bucket 2.
        if ((degrees >= 0 && degrees <= 45)
            || (degrees >= 315 && degrees<= 360)) {
            // Portrait
            applyOrientation(1);
        } else if (degrees > 45 && degrees <= 135) {
            // Right
            applyOrientation(2);
        } else if (degrees > 135 && degrees <= 225) {
            // Flipped portrait
            applyOrientation(4);
        } else if (degrees > 225 && degrees <= 315) {
            // Left
            applyOrientation(8);
        }
    }

}
