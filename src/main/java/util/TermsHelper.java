package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;

import com.midelin.SeekThermal.AppPrefs;
import com.midelin.SeekThermal.R;

/**
 * Whether the user has accepted the terms and conditions (the flag the account screens keep in
 * AppPrefs), and the dialog that asks for it.
 */
public class TermsHelper {

    public static boolean isAccepted(Context context) {
        return AppPrefs.isTermsAccepted(context);
    }

    /**
     * Accept stores the acceptance and closes the dialog; decline runs the given listener.
     */
    public static void showTermsDialog(final Activity activity, DialogInterface.OnClickListener declineListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.terms_and_conditions)
                .setMessage(R.string.terms_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.terms_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPrefs.setTermsAccepted(activity, true);
                    }
                })
                .setNegativeButton(R.string.terms_decline, declineListener);
        if (!activity.isFinishing()) {
            builder.show();
        }
    }
}
