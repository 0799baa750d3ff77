/*
 * A full-screen sign-in screen that checks the typed email and password, asks ServerCheck whether
 * the server is reachable, and then sends a sign-in request through ApiTask. On a successful reply
 * it stores the returned credentials in AppPrefs and closes. Each network action runs in the same
 * order: validate input, call checkServer, and only on an available result send the request and
 * show a progress dialog. The Cancel tap and a delayed handler message both end in cancelProgress,
 * which sets the cancelled flag so that the next sign-in reply is dropped. A forgot-password
 * dialog follows the same check-then-request path, and a "later" link marks sign-in as deferred.
 */
package com.midelin.SeekThermal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midelin.SeekThermal.restful.ApiTask;
import com.midelin.SeekThermal.restful.ForgotPasswordRequest;
import com.midelin.SeekThermal.restful.ApiResponse;
import com.midelin.SeekThermal.restful.SignInRequest;

import java.lang.ref.WeakReference;

import app.settings.DebugLog;
import app.settings.ScreenOrientationListener;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NewSignInActivity extends Activity {
    private static final String TAG = NewSignInActivity.class.getSimpleName();

    /**
     * Holds the activity only through a WeakReference, so a delayed timeout message still in the
     * queue does not keep a finished activity reachable.
     */
    private static class WeakActivityHandler extends Handler {
        private final WeakReference<NewSignInActivity> activityRef;

        private WeakActivityHandler(NewSignInActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NewSignInActivity activity = activityRef.get();
            // The activity may have been collected while the delayed message waited in the queue,
            // so a late message is simply dropped.
            if (activity == null) {
                return;
            }

            // Only MSG_CANCEL_PROGRESS has a case, and any other message code is ignored.
            switch (msg.what) {
                case MSG_CANCEL_PROGRESS:
                    activity.cancelProgress();
                    break;
            }
        }
    }

    /**
     * The only message code. showProgressDialog(true) posts it with a delay, and both sign-in
     * callbacks remove it as soon as a reply arrives.
     */
    private static final int MSG_CANCEL_PROGRESS = 1;

    /**
     * Created in initState before any sign-in can start, so the timeout post in showProgressDialog
     * always has a handler.
     */
    private Handler handler;
    private ImageView logoView;
    private TextView fillAllErrorText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private Button signInButton;
    private TextView forgotPasswordText;
    /**
     * Rebuilt on every showProgressDialog call. Dismissing and cancelling both work on whichever
     * instance was created last.
     */
    private AlertDialog progressDialog;
    private AlertDialog forgotPasswordDialog;
    /**
     * Cached inflated content of the progress dialog. It is set back to null on dismiss and
     * cancel, so the next show inflates it again and sets its title and text again.
     */
    private View progressView;

    private OrientationEventListener orientationListener;
    private ApiTask apiTask;

    /**
     * Set by cancelProgress, from the Cancel tap or the timeout. Cleared by the first sign-in
     * callback that sees it, and by the forgot-password answer.
     */
    private boolean cancelled;
    /**
     * Reset to false on every creation in initState. It is set to true only when an error dialog
     * built with finishOnOk is acknowledged, and because it is public and static, other classes
     * can read it after this screen closes.
     */
    public static boolean exitRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The framework requires window features to be requested before content is set, so this
        // and the fullscreen flags come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_sign_in);

        initState();

        initViews();

        // Probes the server once when the screen opens. If it is reachable nothing happens;
        // otherwise an error dialog is shown that closes the screen on OK.
        checkServer(new ServerCheck.ServerCheckCallback() {
            @Override
            public void onResult(boolean isAvailable) {
                if (isAvailable) {
                    return;
                }
                showErrorDialog(getString(R.string.sign_in_fail_by_server_down), true);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The orientation listener runs only while the screen is in the foreground; onResume turns
        // it back on.
        orientationListener.disable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        orientationListener.enable();
    }

    private void initState() {
        exitRequested = false;
        apiTask = ApiTask.getInstance(this);
        handler = new WeakActivityHandler(this);
    }

    private void initViews() {
        initOrientationListener();

        findViewById(R.id.seek_logo);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        logoView = findViewById(R.id.seek_logo);
        fillAllErrorText = findViewById(R.id.fill_all_error);
        emailEditText = findViewById(R.id.email_edit_text);
        passwordEditText = findViewById(R.id.password_edit_text);

        // Any editor action from the password field starts sign-in, because actionId is not
        // checked. Returning true consumes the action.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                attemptSignIn();
                return true;
            }
        });

        signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignIn();
            }
        });

        forgotPasswordText = findViewById(R.id.forgot_password_text);
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });

        TextView laterText = findViewById(R.id.later);
        laterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deferral needs confirmation. Only the OK button stores the current time and the
                // deferred flag and finishes; dismissing the dialog any other way leaves the
                // screen open with nothing stored.
                showMessageDialog(getString(R.string.sign_up_try_later),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppPrefs.setSignInDeferredTime(NewSignInActivity.this, System.currentTimeMillis());
                                AppPrefs.setSignInDeferred(NewSignInActivity.this, true);
                                finish();
                            }
                        });
            }
        });
    }

    // --------------------------------------- Methods for views ------------------------------------------------

    private void showMessageDialog(String message, DialogInterface.OnClickListener listener) {
        // When the activity is already finishing, a late call shows no dialog over the closing
        // window.
        if (isFinishing()) return;

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.sign_in))
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, listener)
                .show();
    }

    /**
     * With finishOnOk false, OK just closes the dialog and the user stays on the form. With true,
     * OK sets exitRequested and finishes the activity.
     */
    private void showErrorDialog(String errorMessage, final boolean finishOnOk) {
        if (isFinishing()) return;

        new AlertDialog.Builder(this)
                .setTitle(R.string.sign_in)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishOnOk) {
                            exitRequested = true;
                            finish();
                        }
                    }
                })
                .show();
    }

    private void showProgressDialog(boolean showSigningInMessage) {
        // The title and description are set only when the view is inflated, so they reflect the
        // showSigningInMessage value of the call that created the view.
        if (progressView == null) {
            progressView = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);

            TextView title = progressView.findViewById(R.id.progress_title);
            TextView description = progressView.findViewById(R.id.progress_description);
            if (showSigningInMessage) {
                title.setText(R.string.sign_in);
                description.setText(R.string.signing_in);
            } else {
                title.setText(R.string.forgot_password);
                description.setText(String.format("%s ...", getString(R.string.send)));
            }

            // Cancel in the progress view goes through cancelProgress, the same path as the
            // timeout.
            TextView cancelText = progressView.findViewById(R.id.cancel);
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelProgress();
                }
            });
        }

        // A new dialog wraps the cached view on every call, and progressDialog always refers to
        // the newest one.
        progressDialog = new AlertDialog.Builder(this).setView(progressView).create();
        progressDialog.show();

        // Only sign-in gets a timeout. The forgot-password progress stays open until its callback
        // arrives or the user taps Cancel.
        if (showSigningInMessage) {
            // stop waiting for the sign-in response after 7 seconds
            handler.sendEmptyMessageDelayed(MSG_CANCEL_PROGRESS, 7000);
        }
    }

    private void dismissProgressDialog() {
        // Callbacks can arrive after the activity is destroyed, and then nothing is dismissed.
        if (isDestroyed()) {
            return;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressView = null;
            progressDialog.dismiss();
        }
    }

    /**
     * Shared by the Cancel tap and the timeout. Trace: Cancel is tapped at 3 s, so cancelled
     * becomes true and the dialog closes; the reply then arrives at 5 s, its callback removes the
     * pending timeout, sees cancelled, clears it, and returns without storing credentials or
     * showing an error.
     */
    private void cancelProgress() {
        // A dialog that is already closed is left alone and cancelled stays unchanged, so a cancel
        // that comes too late does not swallow a later reply.
        if (!progressDialog.isShowing()) {
            return;
        }

        cancelled = true;
        progressView = null;
        progressDialog.dismiss();
    }

    private void showForgotPasswordDialog() {
        final LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_forgot_password, null);

        // The dialog gets the same tap-outside-to-hide-keyboard handling as the activity, since
        // touches on a dialog are dispatched to the dialog's own window.
        forgotPasswordDialog = new AlertDialog(this) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    View view = getCurrentFocus();
                    if (view instanceof EditText) {
                        Rect outRect = new Rect();
                        view.getGlobalVisibleRect(outRect);
                        // A touch-down outside the focused field's visible bounds clears focus and
                        // hides the soft keyboard. The event is still passed to super in every
                        // case.
                        if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                            view.clearFocus();

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                }
                return super.dispatchTouchEvent(ev);
            }
        };

        forgotPasswordDialog.setView(layout);
        forgotPasswordDialog.show();

        View closeButton = layout.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordDialog.dismiss();
            }
        });

        // Looked up inside the dialog layout, so this is the dialog's own email field, even though
        // the activity's form uses the same id.
        final EditText emailField = layout.findViewById(R.id.email_edit_text);

        View sendButton = layout.findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity context = NewSignInActivity.this;
                final String email = emailField.getText().toString();
                // Empty and malformed addresses get different messages. In both cases the
                // forgot-password dialog stays open so the user can correct the input.
                if (TextUtils.isEmpty(email)) {
                    showErrorDialog(getString(R.string.forgot_password_empty_email), false);
                    return;
                }

                if (!isValidEmail(email)) {
                    showErrorDialog(getString(R.string.invalid_email), false);
                    return;
                }

                checkServer(new ServerCheck.ServerCheckCallback() {
                    @Override
                    public void onResult(boolean isAvailable) {
                        if (isAvailable) {
                            ForgotPasswordRequest request = new ForgotPasswordRequest();
                            request.email = email;
                            apiTask.forgotPassword(request, new Callback<ApiResponse>() {
                                @Override
                                public void success(ApiResponse apiResponse, Response response) {
                                    DebugLog.debug(TAG, "forgotPassword#success response: " + apiResponse.status);
                                    // Cleared whether or not Cancel was tapped, so a cancel during
                                    // a forgot-password request cannot make a later sign-in reply
                                    // be discarded. The reply is handled even after a cancel.
                                    cancelled = false;
                                    // A "success" status closes both dialogs with no message. Any
                                    // other status closes them and shows the server-down error
                                    // without finishing the activity.
                                    if (TextUtils.equals("success", apiResponse.status)) {
                                        dismissProgressDialog();
                                        dismissForgotPasswordDialog();
                                    } else {
                                        dismissProgressDialog();
                                        dismissForgotPasswordDialog();
                                        showErrorDialog(getString(R.string.forgot_password_fail_by_server_down), false);
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    DebugLog.debug(TAG, "forgotPassword#failure error: " + error);
                                    cancelled = false;
                                    dismissProgressDialog();
                                    dismissForgotPasswordDialog();
                                    showErrorDialog(getString(R.string.forgot_password_fail_by_server_down), false);
                                }
                            });
                            // The progress dialog is shown right after the request is handed to
                            // ApiTask, without the sign-in timeout.
                            showProgressDialog(false);
                        } else {
                            // If the server is unreachable, nothing is touched on a destroyed
                            // activity. Otherwise the forgot-password dialog is closed and an
                            // error is shown that keeps the screen open.
                            if (context.isDestroyed()) {
                                return;
                            }

                            if (forgotPasswordDialog != null && forgotPasswordDialog.isShowing()) {
                                forgotPasswordDialog.dismiss();
                            }
                            showErrorDialog(getString(R.string.forgot_password_fail_by_server_down), false);
                        }
                    }
                });
            }
        });

    }

    // --------------------------------------- Methods for logic -------------------------------------------------

    private void attemptSignIn() {
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        // Both fields are required here. The email format is checked later, in signIn.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            showErrorDialog(getString(R.string.sign_up_complete_fields), false);
        } else {
            signIn(email, password);
        }
    }

    private void signIn(final String email, final String password) {
        if (!isValidEmail(email)) {
            showErrorDialog(getString(R.string.invalid_email), false);
            return;
        }

        // Without an active connection the server is not probed. The error is shown and the screen
        // locks and closes about 2 s later.
        if (!isNetworkConnected()) {
            showErrorDialog(getString(R.string.no_network_connection_title), false);
            lockAndExitDelayed();
            return;
        }

        checkServer(new ServerCheck.ServerCheckCallback() {
            @Override
            public void onResult(boolean isAvailable) {
                if (isAvailable) {
                    SignInRequest signInRequest = new SignInRequest();
                    signInRequest.email = email;
                    signInRequest.password = password;
                    apiTask.signIn(signInRequest, new Callback<ApiResponse>() {
                        @Override
                        public void success(ApiResponse apiResponse, Response response) {
                            DebugLog.debug(TAG, "signIn#success# response: " + apiResponse.status);
                            // The pending timeout is removed first, so it cannot fire after this
                            // reply has been handled.
                            handler.removeMessages(MSG_CANCEL_PROGRESS);

                            // A reply that arrives after a cancel is discarded once, and the flag
                            // is reset for the next attempt.
                            if (cancelled) {
                                cancelled = false;
                                return;
                            }
                            String responseMessage = apiResponse.status;
                            // Credentials are stored only when the status is "success" and data is
                            // present. The full name joins first and last with a space, so "Ann"
                            // and "Lee" give "Ann Lee".
                            if (TextUtils.equals("success", responseMessage) && apiResponse.data != null) {
                                AppPrefs.setUserCredentials(NewSignInActivity.this, email, apiResponse.token);
                                AppPrefs.setUserId(NewSignInActivity.this, apiResponse.data.userId);
                                AppPrefs.setUserName(NewSignInActivity.this, apiResponse.data.firstName + " " + apiResponse.data.lastName);
                                AppPrefs.setUserFirstName(NewSignInActivity.this, apiResponse.data.firstName);
                                AppPrefs.setUserLastName(NewSignInActivity.this, apiResponse.data.lastName);
                                dismissProgressDialog();
                                finish();
                            } else if (TextUtils.equals("user not found", responseMessage)) {
                                dismissProgressDialog();
                                showErrorDialog(String.format("%s\n\n%s", getString(R.string.cannot_sign_in), getString(R.string.sign_in_try_again)), false);
                            } else if (TextUtils.equals("fail", responseMessage)) {
                                dismissProgressDialog();
                                showErrorDialog(String.format("%s\n\n%s", getString(R.string.cannot_sign_in), getString(R.string.sign_in_try_again)), false);
                            } else {
                                dismissProgressDialog();
                                showErrorDialog(String.format("%s\n\n%s", getString(R.string.cannot_sign_in), getString(R.string.sign_in_try_again)), false);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            DebugLog.debug(TAG, "signIn#failure# response: " + error);
                            handler.removeMessages(MSG_CANCEL_PROGRESS);

                            if (cancelled) {
                                cancelled = false;
                                return;
                            }
                            dismissProgressDialog();
                            showErrorDialog(String.format("%s\n\n%s",
                                    getString(R.string.cannot_sign_in),
                                    getString(R.string.sign_in_try_again)), false);
                            // A transport failure, unlike a rejected sign-in, locks the form and
                            // closes the screen about 2 s later.
                            lockAndExitDelayed();
                        }
                    });
                    showProgressDialog(true);
                } else {
                    // Reached before any progress dialog was shown on this attempt. The error
                    // dialog closes the screen on OK and sets exitRequested.
                    dismissProgressDialog();
                    showErrorDialog(getString(R.string.sign_in_fail_by_server_down), true);
                }
            }
        });
    }

    /**
     * The single route to ServerCheck.check. The callback decides what happens next.
     */
    private void checkServer(ServerCheck.ServerCheckCallback callback) {
        ServerCheck.check(this, callback);
    }

    /**
     * Returns true only when a showing dialog was actually dismissed; it returns false when the
     * activity is destroyed or no dialog is showing.
     */
    private boolean dismissForgotPasswordDialog() {
        if (isDestroyed()) {
            return false;
        }

        if (forgotPasswordDialog != null && forgotPasswordDialog.isShowing()) {
            forgotPasswordDialog.dismiss();
            return true;
        }

        return false;
    }

    /**
     * Marks sign-in as deferred and disables both actions at once, so no new request can start
     * during the delay. The runnable posted on the button's queue then finishes the activity after
     * 2000 ms.
     */
    private void lockAndExitDelayed() {
        AppPrefs.setSignInDeferred(this, true);
        signInButton.setEnabled(false);
        forgotPasswordText.setEnabled(false);
        signInButton.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 2000L);
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo yields null and this returns false.
        return (networkInfo != null) && networkInfo.isConnected();
    }

    private boolean isValidEmail(CharSequence target) {
        if (target == null) return false;
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only touch-down events are examined, so a drag that starts inside the field and moves
        // outside does not hide the keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    view.clearFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void initOrientationListener() {
        // Runs from initViews during onCreate, so the listener already exists when onResume
        // enables it.
        orientationListener = new ScreenOrientationListener(this, 5);
    }
}
