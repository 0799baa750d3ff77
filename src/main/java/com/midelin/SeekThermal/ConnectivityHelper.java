/*
 * Stateless helpers: a check for a connected active network, an OK-only alert for the no-network
 * case, and an HTTP download to a file that reports success as a boolean instead of throwing. The
 * download does network I/O in the calling thread, so it has to run off the main thread.
 */
package com.midelin.SeekThermal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network state, the no-network message and file downloads.
 */
public class ConnectivityHelper {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, which counts as
        // unavailable.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static void showNoNetworkDialog(Activity activity) {
        showNoNetworkDialog(activity, null);
    }

    /** okListener runs when OK is tapped; with null the dialog just closes. */
    public static void showNoNetworkDialog(Activity activity, DialogInterface.OnClickListener okListener) {
        // A finishing activity gets no dialog, and the listener never runs.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.no_network_connection_title)
                .setMessage(R.string.no_network_connection_msg)
                .setPositiveButton(R.string.dialog_ok, okListener)
                .show();
    }

    /**
     * Fetches the file at uri into destPath. Returns false when the server does not answer 200 or
     * the file can't be written.
     */
    public static boolean downloadFile(Context context, Uri uri, String destPath) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // This call makes the request; any status other than 200 returns false before the
            // destination file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            File dest = new File(destPath);
            // Missing parent folders are made first; if that fails, opening the stream throws an
            // IOException and the method returns false.
            dest.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                int len;
                // read returns -1 at the end of the body, which ends the copy; try-with-resources
                // closes both streams before true is returned.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every path, the early false included, so each opened connection is released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
