/*
 * Wraps android.util.Log debug, error and info calls behind one static flag; while enabled is
 * false, its default, every call returns without logging.
 */
package app.settings;

import android.util.Log;

/** Logging util, only logs while enabled
 */
public class DebugLog {
    public static boolean enabled = false;

    public static void debug(String tag, String msg) {
        if(!enabled)  return;
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        if(!enabled)  return;
        Log.e(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (!enabled) return;
        Log.i(tag, msg);
    }

}
