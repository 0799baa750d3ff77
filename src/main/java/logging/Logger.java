package logging;

import android.util.Log;

/**
 * Log output of the device layer. appId names the log (UsbInitializer sets it to its log-file name).
 */
public class Logger {
    public static String appId = "Dalnolor";

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String msg) {
        Log.d(appId, msg);
    }
}
