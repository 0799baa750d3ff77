/*
 * Collects a sign-up form, checks it locally, asks ServerCheck whether the server is up, and then
 * sends a SignUpRequest through ApiTask.createUser along with details of the connected device and
 * of the phone. onCreate must run initServices before initViews, because initViews shows the
 * device model and serial that initServices reads. While a request is pending, a progress dialog
 * is shown, and a delayed message 1 on SignUpHandler cancels it after 7 seconds. The ignoreResult
 * flag then makes the next createUser callback drop its result. A successful response stores the
 * user in AppPrefs and swaps the form page for the all-good page, while the opt-out and later
 * links record the user's choice and close the activity.
 */
package com.midelin.SeekThermal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.midelin.SeekThermal.restful.ApiTask;
import com.midelin.SeekThermal.restful.ApiResponse;
import com.midelin.SeekThermal.restful.SignUpRequest;
import com.midelin.Dalnolor.DalnolorManager;

import java.lang.ref.WeakReference;

import app.settings.DebugLog;
import app.settings.ScreenOrientationListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class NewSignUpActivity extends Activity {

    private static final String TAG = NewSignUpActivity.class.getSimpleName();

    /**
     * Selects which of the two root views showPage makes visible; the other one is set to GONE.
     */
    private enum PageState {
        SIGN_UP, ALL_GOOD
    }

    /**
     * Holds the activity only through a WeakReference, so a delayed message still in the queue
     * does not keep a closed activity in memory; once the activity has been collected, the message
     * is dropped.
     */
    private static class SignUpHandler extends Handler {
        private final WeakReference<NewSignUpActivity> activityRef;

        @Override
        public void handleMessage(Message msg) {
            NewSignUpActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Message 1 is the 7-second timeout posted by showProgressDialog and removed by both
            // createUser callbacks.
            switch (msg.what) {
                case 1:
                    activity.cancelSignUp();
                    break;
            }
        }

        private SignUpHandler(NewSignUpActivity activity) {
            activityRef = new WeakReference<NewSignUpActivity>(activity);
        }
    }

    private ApiTask apiTask;
    private Handler handler;
    /**
     * Set when the user or the timeout cancels a pending sign-up; the next createUser callback
     * clears it and discards its result instead of acting on it.
     */
    private boolean ignoreResult;

    // component
    private View signUpPage;
    private View allGoodPage;
    private ImageView logoImage;
    private TextView fillAllError;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private TextView    dateEdit;
    private EditText placeEdit;
    private EditText    locationEdit;
    private Button createAccountButton;

    private AlertDialog progressDialog;
    /**
     * Reused across showProgressDialog calls until a dismiss or cancel sets it to null, so that
     * the next dialog inflates a fresh view.
     */
    private View        progressView;

    private String deviceId;
    private String deviceSerial;
    private String deviceManufacturer;
    private String deviceModel;

    /**
     * Fixed to day/month/year with an English locale, so the text sent as request.date does not
     * depend on the device locale.
     */
    private SimpleDateFormat    dateFormat;

    private OrientationEventListener orientationListener;

    private void initOrientationListener() {
        orientationListener = new ScreenOrientationListener(this, 5);
    }

    private void initServices() {
        apiTask = ApiTask.getInstance(this);
        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        handler = new SignUpHandler(this);

        DeviceInfo deviceInfo = DeviceInfo.of(this);
        // finish() does not stop onCreate, so when no device is available initViews still runs and
        // the model and serial labels are set from null fields.
        if (deviceInfo.isAvailable()) {
            deviceSerial = deviceInfo.getSerial();
            deviceModel = deviceInfo.getModel();
            deviceManufacturer = deviceInfo.getManufacturer();
            deviceId = deviceInfo.getId();
        }
        else {
            Toast.makeText(this, "No Device Detected", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initViews() {
        initOrientationListener();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        signUpPage = findViewById(R.id.sign_up_page);
        allGoodPage = findViewById(R.id.all_good_page);
        logoImage = findViewById(R.id.seek_logo);
        fillAllError = findViewById(R.id.fill_all_error);
        firstNameEdit = findViewById(R.id.first_name_edit_text);
        lastNameEdit = findViewById(R.id.last_name_edit_text);
        emailEdit = findViewById(R.id.email_edit_text);
        passwordEdit = findViewById(R.id.password_edit_text);
        dateEdit = findViewById(R.id.date_edit_text);
        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
        placeEdit = findViewById(R.id.place_edit_text);
        locationEdit = findViewById(R.id.location_edit_text);
        locationEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true for every action so the keyboard never handles it; while
                // disableAndFinishDelayed has disabled the button, the action is swallowed without
                // submitting.
                if (!createAccountButton.isEnabled()) {
                    return true;
                }

                // Only the Done action hides the keyboard and submits, matching a tap on the
                // create-account button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(locationEdit.getWindowToken(), 0);
                    attemptSignUp();
                }
                return true;
            }
        });

        ((TextView)findViewById(R.id.model_name)).setText(deviceModel);
        ((TextView)findViewById(R.id.device_serial)).setText(deviceSerial);
        createAccountButton = findViewById(R.id.create_account_button);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignUp();
            }
        });

        TextView benefitsRegistration = findViewById(R.id.benefits_of_registration);
        benefitsRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(NewSignUpActivity.this, BenefitsOfRegistrationActivity.class));
            }
        });

        TextView optOutTextView = findViewById(R.id.opt_out);
        optOutTextView.setTextColor(Color.BLUE);
        optOutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text1 = getString(R.string.sign_up_opt_out_1);
                String text2 = getString(R.string.sign_up_opt_out_2);
                String text = text1 + "\n\n" + text2;

                // Opting out marks the prompt as done and opted out, and closes the screen only
                // after the user confirms the dialog.
                showMessageDialog(text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPrefs.setSignUpPromptDone(NewSignUpActivity.this, true);
                        AppPrefs.setSignUpOptedOut(NewSignUpActivity.this, true);
                        finish();
                    }
                });
            }
        });

        TextView laterTextView = findViewById(R.id.later);
        laterTextView.setTextColor(Color.BLUE);
        laterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After confirmation, trying later stores the current time as the reminder time
                // and marks the prompt as done.
                showMessageDialog(getString(R.string.sign_up_try_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPrefs.setSignUpRemindTime(NewSignUpActivity.this, System.currentTimeMillis());
                        AppPrefs.setSignUpPromptDone(NewSignUpActivity.this, true);
                        finish();
                    }
                });
            }
        });

        String fullText = getString(R.string.agree_terms_policy);
        String termsLinkText = getString(R.string.why_register_terms_of_use);
        String privacyLinkText = getString(R.string.privacy_policy_title_eng);

        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_and_conditions_url)));
                startActivity(intent);
            }
        };

        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
                startActivity(intent);
            }
        };

        // Both link texts must occur verbatim inside the full agreement string, because each span
        // starts at the indexOf position and runs for the link's length; each link gets a click
        // span and a blue color span over the same range.
        int termsStart = fullText.indexOf(termsLinkText);
        int privacyStart = fullText.indexOf(privacyLinkText);

        Spannable spannableString = new SpannableString(fullText);
        spannableString.setSpan(termsSpan, termsStart, termsStart + termsLinkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), termsStart, termsStart + termsLinkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(privacySpan, privacyStart, privacyStart + privacyLinkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), privacyStart, privacyStart + privacyLinkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView agreeTermsAndPolicyTextView = findViewById(R.id.agree_terms_policy);
        agreeTermsAndPolicyTextView.setText(spannableString);
        // LinkMovementMethod lets the ClickableSpans receive taps; without it the links would only
        // be colored.
        agreeTermsAndPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        Button goButton = findViewById(R.id.go_button);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The form page shows first; only a successful createUser response switches to ALL_GOOD.
        showPage(PageState.SIGN_UP);
    }

    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();

        // The picker opens with today's date preselected.
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                Calendar calendar = Calendar.getInstance();
                // DatePicker and Calendar both use zero-based months, so month index 2 with day 5
                // formats as 05/03/ followed by the year.
                calendar.set(year, month, day);
                dateEdit.setText(dateFormat.format(calendar.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showPage(PageState state) {
        switch (state) {
            case SIGN_UP:
                signUpPage.setVisibility(View.VISIBLE);
                allGoodPage.setVisibility(View.GONE);
                break;

            case ALL_GOOD:
                signUpPage.setVisibility(View.GONE);
                allGoodPage.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void cancelSignUp() {
        // Reached from the Cancel button and from timeout message 1. It does nothing when the
        // dialog is not showing, for example when the response already dismissed it; otherwise it
        // sets ignoreResult so the in-flight response is dropped when it arrives.
        if (!progressDialog.isShowing()) {
            return;
        }
        ignoreResult = true;
        // Dropping the view makes the next showProgressDialog inflate a new one instead of reusing
        // a view already attached to this dialog.
        progressView = null;
        progressDialog.dismiss();
    }

    private void showMessageDialog(String message, DialogInterface.OnClickListener listener) {
        // Skipped while the activity is finishing, so no dialog opens on an activity that is going
        // away; the listener runs only when OK is pressed.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.sign_up)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, listener)
                .show();
    }

    private void showAlert(String message, final boolean finishOnClose) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.sign_up)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With finishOnClose true, pressing OK also closes the activity; otherwise
                        // OK just closes the alert.
                        if (finishOnClose) {
                            finish();
                        }
                    }
                })
                .show();
    }

    private void showProgressDialog() {
        if (progressView == null) {
            progressView = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
            ((TextView) progressView.findViewById(R.id.progress_title)).setText(R.string.sign_up);
            ((TextView) progressView.findViewById(R.id.progress_description)).setText(R.string.registering);
            ((TextView) progressView.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelSignUp();
                }
            });
        }
        // A new dialog is built on each call, and timeout message 1 is posted 7000 ms later. Any
        // createUser callback removes that message, so cancelSignUp fires only if no answer
        // arrives within 7 seconds.
        progressDialog = new AlertDialog.Builder(this)
                .setView(progressView)
                .create();
        progressDialog.show();
        handler.sendEmptyMessageDelayed(1, 7000);
    }

    private void dismissProgressDialog() {
        // Does nothing after destroy, when no dialog was ever created, or when the dialog is
        // already closed, so callers can call it unconditionally, as the server-down path in
        // attemptSignUp does before any dialog exists.
        if (isDestroyed()) {
            return;
        }
        if (progressDialog == null || !progressDialog.isShowing()) {
            return;
        }
        progressView = null;
        progressDialog.dismiss();
    }

    private void disableAndFinishDelayed() {
        // Marks the prompt as done, disables the button (which also blocks the Done action on the
        // location field), and closes the activity 2000 ms later through the button's message
        // queue.
        AppPrefs.setSignUpPromptDone(NewSignUpActivity.this, true);
        createAccountButton.setEnabled(false);
        createAccountButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network counts as offline, the same as one that is present but not
        // connected.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    private boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        }
        else {
            // Requires the whole text to match Android's EMAIL_ADDRESS pattern, so an address
            // followed by a space fails.
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    private void attemptSignUp() {
        // Checks run in this order: empty fields, email format, connectivity, then the
        // asynchronous server check. Each early exit shows an alert and leaves the form open,
        // except the offline case, which also closes the activity after 2 seconds.
        if (!validateFields()) {
            showAlert(getString(R.string.sign_up_complete_fields), false);
            return;
        }

        // Read once into a final local, so the request carries the same address that passed the
        // format check.
        final String email = emailEdit.getText().toString();
        if (!isValidEmail(email)) {
            showAlert(getString(R.string.invalid_email), false);
            return;
        }

        if (!isNetworkConnected()) {
            showAlert(getString(R.string.no_network_connection_title), false);
            disableAndFinishDelayed();
            return;
        }

        checkServerStatus(new ServerCheck.ServerCheckCallback() {
            @Override
            public void onResult(boolean success) {
                if (!success) {
                    // No progress dialog is showing yet at this point, so the dismiss returns at
                    // once; pressing OK on the alert closes the activity.
                    dismissProgressDialog();
                    showAlert(getString(R.string.sign_up_fail_by_server_down), true);
                    return;
                }

                final SignUpRequest request = new SignUpRequest();
                request.firstName = firstNameEdit.getText().toString();
                request.lastName = lastNameEdit.getText().toString();
                request.email = email;
                request.password = passwordEdit.getText().toString();
                request.date = dateEdit.getText().toString();
                request.place = placeEdit.getText().toString();
                request.location = locationEdit.getText().toString();
                // Device fields come from initServices and stay null when no device was available.
                request.deviceSerial = deviceSerial;
                request.deviceModel = deviceModel;
                request.deviceManufacturer = deviceManufacturer;
                request.deviceId = deviceId;
                request.phoneManufacturer = Build.MANUFACTURER;
                request.phoneModel = Build.MODEL;
                request.phoneSerial = Build.SERIAL;
                request.osVersion = Build.VERSION.RELEASE;
                request.appVersion = getResources().getString(R.string.app_version);
                request.dalnolorVersion = DalnolorManager.getVersion();

                apiTask.createUser(request, new retrofit.Callback<ApiResponse>() {
                    @Override
                    public void success(ApiResponse apiResponse, Response response) {
                        DebugLog.debug(TAG, "createUser#success# response: " + apiResponse.status);

                        // Removing the timeout first keeps it from firing after the response has
                        // been handled.
                        handler.removeMessages(1);

                        // A result that arrives after a cancel is consumed here and the flag
                        // reset, so the next attempt is handled normally.
                        if (ignoreResult) {
                            ignoreResult = false;
                            return;
                        }

                        // Success needs both the status string and a non-empty token; a success
                        // status without a token falls through to the generic failure alert.
                        if ("success".equals(apiResponse.status) && !TextUtils.isEmpty(apiResponse.token)) {

                            AppPrefs.setUserCredentials(NewSignUpActivity.this, request.email, apiResponse.token);
                            AppPrefs.setUserName(NewSignUpActivity.this, request.firstName + " " + request.lastName);
                            AppPrefs.setUserFirstName(NewSignUpActivity.this, request.firstName);
                            AppPrefs.setUserLastName(NewSignUpActivity.this, request.lastName);
                            // The user id is stored only when the response carries a data object.
                            if (apiResponse.data != null) {
                                AppPrefs.setUserId(NewSignUpActivity.this, apiResponse.data.userId);
                            }

                            AppPrefs.setRegisteredDevice(NewSignUpActivity.this, request.email, request.deviceSerial);

                            dismissProgressDialog();
                            showPage(PageState.ALL_GOOD);
                        }
                        else if (TextUtils.equals("fail", apiResponse.status)) {
                            dismissProgressDialog();
                            showAlert(String.format("%s\n\n%s", getString(R.string.sign_up_email_already_registered_1), getString(R.string.sign_up_email_already_registered_2)), false);
                        }
                        else {
                            dismissProgressDialog();
                            showAlert(getString(R.string.sign_up_failed_title), false);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        DebugLog.debug(TAG, "createUser#failure# response: " + error);

                        // Network and HTTP errors go through the same timeout and cancel handling
                        // as a response, then show the generic failure alert.
                        handler.removeMessages(1);

                        if (ignoreResult) {
                            ignoreResult = false;
                            return;
                        }
                        dismissProgressDialog();
                        showAlert(getString(R.string.sign_up_failed_title), false);
                    }
                });

                // Shown after the request is queued; the 7-second timeout starts here.
                showProgressDialog();
            }
        });
    }

    private void checkServerStatus(ServerCheck.ServerCheckCallback callback) {
        ServerCheck.check(this, callback);
    }

    private boolean validateFields() {
        // Only checks that each field has at least one character, so a field holding just spaces
        // passes.
        if (TextUtils.isEmpty(firstNameEdit.getText().toString())) {
            return false;
        }
        if (TextUtils.isEmpty(lastNameEdit.getText().toString())) {
            return false;
        }
        if (TextUtils.isEmpty(emailEdit.getText().toString())) {
            return false;
        }
        if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
            return false;
        }
        if (TextUtils.isEmpty(dateEdit.getText().toString())) {
            return false;
        }
        if (TextUtils.isEmpty(placeEdit.getText().toString())) {
            return false;
        }
        if (TextUtils.isEmpty(locationEdit.getText().toString())) {
            return false;
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A press outside the focused EditText clears its focus and hides the keyboard; the event
        // is still passed to super, so the tapped view receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_sign_up);

        // initServices runs first because initViews reads the device model and serial it fills in.
        initServices();
        initViews();

        // The server is checked again on open so that a down server is reported at once; pressing
        // OK on that alert closes the activity.
        checkServerStatus(new ServerCheck.ServerCheckCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    return;
                }
                showAlert(getString(R.string.sign_up_fail_by_server_down), true);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The orientation listener runs only while the activity is in the foreground.
        orientationListener.disable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        orientationListener.enable();
    }
}
