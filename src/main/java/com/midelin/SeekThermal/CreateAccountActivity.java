/*
 * Runs a sign-up screen that collects a username, email, password, password re-entry and terms
 * acceptance. The text watchers and the checkbox listener run lenient checks on every change to
 * enable or disable the submit button. Pressing submit runs stricter checks, then SignUpTask posts
 * the form with the device serial and stored coordinates, and turns the JSON reply into a finish
 * or an error dialog. The form is disabled in onPreExecute and re-enabled only from the OK button
 * of an error dialog. The shared session has this activity as its listener between onResume and
 * onPause.
 */
package com.midelin.SeekThermal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.midelin.Dalnolor.DeviceEvent;

import app.settings.TermsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class CreateAccountActivity extends Activity implements
		View.OnClickListener, LocationListener, AlertListener, DialogInterface.OnClickListener {
	private static final String logTag = CreateAccountActivity.class.getSimpleName();

	private EditText usernameInput;
	private EditText emailInput;
	private EditText passwordInput;
	private EditText reenterPasswordInput;

	private Button usernameDeleteButton;
	private Button emailDeleteButton;
	private Button passwordDeleteButton;
	private Button reenterPasswordDeleteButton;
	private CheckBox termsCheckBox;
	private Button createAccountButton;

	private View usernameErrorView;
	private View emailErrorView;
	private View reenterPasswordErrorView;
	private View passwordErrorView;

	private ImageButton signInButton;
	private TextView signInTextView;
	private ImageButton signUpLaterButton;
	private TextView signUpLaterTextView;

	/**
	 * Copied from the terms description's text colour in onCreate, so both clickable spans draw
	 * their links in that colour.
	 */
	private int linkColor;

	private double latitude;

	private double longitude;

	/**
	 * Device-info singleton whose serial is sent on sign-up; this activity is its listener only
	 * while resumed.
	 */
	private DeviceInfo session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_account);

		usernameInput = findViewById(R.id.input_username);
		emailInput = findViewById(R.id.input_email);
		passwordInput = findViewById(R.id.input_password);
		reenterPasswordInput = findViewById(R.id.reenter_password);

		usernameDeleteButton = findViewById(R.id.btn_username_delete);
		usernameDeleteButton.setOnClickListener(this);
		emailDeleteButton = findViewById(R.id.btn_email_delete);
		emailDeleteButton.setOnClickListener(this);
		passwordDeleteButton = findViewById(R.id.btn_password_delete);
		passwordDeleteButton.setOnClickListener(this);
		reenterPasswordDeleteButton = findViewById(R.id.btn_reenter_password_delete);
		reenterPasswordDeleteButton.setOnClickListener(this);

		usernameErrorView = findViewById(R.id.img_username_err);
		emailErrorView = findViewById(R.id.img_email_err);
		reenterPasswordErrorView = findViewById(R.id.img_reenter_password_err);
		passwordErrorView = findViewById(R.id.img_password_err);

		signInButton = findViewById(R.id.btn_create_sign_in);
		signInButton.setOnClickListener(this);
		signInTextView = findViewById(R.id.textview_create_sign_in);
		signInTextView.setOnClickListener(this);
		signUpLaterButton = findViewById(R.id.btn_create_sign_up_later);
		signUpLaterButton.setOnClickListener(this);
		signUpLaterTextView = findViewById(R.id.textview_create_sign_up_later);
		signUpLaterTextView.setOnClickListener(this);

		termsCheckBox = findViewById(R.id.check_terms_and_conditions);
		TextView termsDescTextView = findViewById(R.id.text_desc_terms_and_conditions);
		linkColor = termsDescTextView.getCurrentTextColor();

		// Without LinkMovementMethod the ClickableSpans in the terms text would not receive taps.
		termsDescTextView.setMovementMethod(LinkMovementMethod.getInstance());
		termsDescTextView.setText(buildTermsText());
		
		createAccountButton = findViewById(R.id.btn_create_account);
		createAccountButton.setOnClickListener(this);

		// Attached after every view is looked up, because the callbacks touch delete buttons,
		// error markers and the submit button.
		attachTextWatchers();

		session = DeviceInfo.getInstance(getApplicationContext());

		// The checkbox listener is already attached, so if this changes the state it also writes
		// the preference back and refreshes the submit button.
		setTermsChecked(AppPrefs.isTermsAccepted(this));
	}

	/**
	 * finish() drops this screen, so going back from sign-in does not return to the form.
	 */
	private void goToSignIn() {
		Intent signInIntent = new Intent(this, SigninActivity.class);
		this.startActivity(signInIntent);
		this.finish();
	}

	/**
	 * Runs after each text or checkbox change, so the button tracks only the lenient checks in
	 * isFormValid; stricter rules wait for attemptRegistration.
	 */
	private void updateSubmitButton() {
		if (isFormValid()) {
			createAccountButton.setEnabled(true);
		} else {
			createAccountButton.setEnabled(false);
		}
	}

	/**
	 * Setting empty text fires the field's watcher, which hides the delete button and recomputes
	 * the submit button.
	 */
	private void clearEmail() {
		emailInput.setText("");
	}

	private void clearPassword() {
		passwordInput.setText("");
	}

	private void clearReenterPassword() {
		reenterPasswordInput.setText("");
	}

	private void clearUsername() {
		usernameInput.setText("");
	}

	/**
	 * Repeats the live checks, then checks the network, then applies stricter rules, each of which
	 * shows a dialog and stops at the first failure. Example: with a valid username and email, a
	 * password "abc" typed the same in both fields passes isFormValid but stops at the 4-character
	 * rule.
	 */
	private void attemptRegistration() {
		if (!isFormValid()) {
			return;
		}

		if (!ConnectivityHelper.isNetworkAvailable(this)) {
			ConnectivityHelper.showNoNetworkDialog(this);
			return;
		}

		// The server address comes from preferences, with this literal as the fallback.
		String host = AppPrefs.serverUrl(this, "https://sdl.thermal.com//register_cli.php");

		// if username length < 1 or > 25 show an alert
		if ((this.usernameInput.getText().toString().length() < 1)
				|| (this.usernameInput.getText().toString().length() > 25)) {
			showErrorDialog(getString(R.string.username_1_25));
			usernameErrorView.setVisibility(View.VISIBLE);
			return;
		}

		// UsernameValidator decides which characters are allowed; a failure marks the username
		// field.
		if (!new UsernameValidator()
				.isValid(this.usernameInput.getText().toString())) {
			showErrorDialog(getString(R.string.username_alphanumeric_characters));
			usernameErrorView.setVisibility(View.VISIBLE);
			return;
		}

		// The length counts the Editable's chars, so four is the minimum accepted.
		if (this.passwordInput.getText().length() < 4) {
			showErrorDialog(getString(R.string.at_lease_4_characters));
			passwordErrorView.setVisibility(View.VISIBLE);
			return;
		}

		// A mismatch only shows a dialog; validatePasswords has already set the re-entry marker.
		if (!this.passwordInput.getText().toString()
				.equals(this.reenterPasswordInput.getText().toString())) {
			showErrorDialog(getString(R.string.confirm_password_not_match));
			return;
		}

		// host becomes params[0] in doInBackground.
		new SignUpTask().execute(host);
	}

	/**
	 * Joins the accept text, the terms link, the and text and the privacy link into one spannable,
	 * with a space before and after the middle word. Each span covers exactly its own string, so a
	 * tap only opens a page when it lands on the linked words.
	 */
	private SpannableStringBuilder buildTermsText() {
		String accept = getString(R.string.accept) + " ";
		SpannableStringBuilder builder = new SpannableStringBuilder(accept);

		String termsAndConditions = getString(R.string.terms_and_conditions);
		SpannableString link = new SpannableString(termsAndConditions);
		link.setSpan(termsSpan, 0, termsAndConditions.length(), 0);
		builder.append(link);

		String and = " " + getString(R.string.and) + " ";
		builder.append(and);

		String privacyPolicy = getString(R.string.privacy_policy);
		SpannableString privacy = new SpannableString(privacyPolicy);
		privacy.setSpan(privacyPolicySpan, 0, privacyPolicy.length(), 0);
		builder.append(privacy);

		return builder;
	}

	/**
	 * Called from onPreExecute so no field or navigation can change while the request runs; 0.5
	 * alpha marks the image and text links as inactive.
	 */
	private void disableForm() {
		usernameInput.setEnabled(false);
		usernameDeleteButton.setEnabled(false);

		emailInput.setEnabled(false);
		emailDeleteButton.setEnabled(false);

		passwordInput.setEnabled(false);
		passwordDeleteButton.setEnabled(false);

		reenterPasswordInput.setEnabled(false);
		reenterPasswordDeleteButton.setEnabled(false);

		termsCheckBox.setEnabled(false);
		createAccountButton.setEnabled(false);

		signInTextView.setEnabled(false);
		signInTextView.setAlpha(0.5f);

		signUpLaterTextView.setEnabled(false);
		signUpLaterTextView.setAlpha(0.5f);

		signInButton.setEnabled(false);
		signInButton.setAlpha(0.5f);

		signUpLaterButton.setEnabled(false);
		signUpLaterButton.setAlpha(0.5f);
	}

	/**
	 * Reached only from the OK button of the two error dialogs. It enables createAccountButton
	 * without rechecking isFormValid, and the next text or checkbox change recomputes it.
	 */
	private void enableForm() {
		usernameInput.setEnabled(true);
		usernameDeleteButton.setEnabled(true);

		emailInput.setEnabled(true);
		emailDeleteButton.setEnabled(true);

		passwordInput.setEnabled(true);
		passwordDeleteButton.setEnabled(true);

		reenterPasswordInput.setEnabled(true);
		reenterPasswordDeleteButton.setEnabled(true);

		termsCheckBox.setEnabled(true);
		createAccountButton.setEnabled(true);

		signInTextView.setEnabled(true);
		signInTextView.setAlpha(1f);

		signUpLaterTextView.setEnabled(true);
		signUpLaterTextView.setAlpha(1f);

		signInButton.setEnabled(true);
		signInButton.setAlpha(1f);

		signUpLaterButton.setEnabled(true);
		signUpLaterButton.setAlpha(1f);
	}

	/**
	 * The focused view supplies the window token; with nothing focused it returns early.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view == null) {
			return;
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * The && chain short-circuits, so validatePasswords and its marker update run only after the
	 * username and email pass.
	 */
	private boolean isFormValid() {
		return  isUsernameFilled()
				&& isEmailValid()
				&& validatePasswords()
				&& isTermsChecked();
	}

	private boolean isTermsChecked() {
		return termsCheckBox.isChecked();
	}

	/**
	 * Uses the platform email pattern; an empty field fails, which is why the email watcher hides
	 * the marker for empty text itself.
	 */
	private boolean isEmailValid() {
		if (matchesEmailPattern(emailInput.getText()) == false) {
			return false;
		}

		return true;
	}

	// Shows the mismatch marker; only an empty password makes the form invalid here
	private boolean validatePasswords() {
		boolean noError = true;

		if (!passwordInput.getText().toString().equals(reenterPasswordInput.getText().toString())) {
			// An empty re-entry field hides the marker, so it only shows once the user starts
			// confirming.
			if (reenterPasswordInput.getText().length() != 0) {
				reenterPasswordErrorView.setVisibility(View.VISIBLE);
			} else {
				reenterPasswordErrorView.setVisibility(View.INVISIBLE);
			}
		} else { // password and confirm password the same
			reenterPasswordErrorView.setVisibility(View.INVISIBLE);
		}

		// Example: "abc" against "abd" shows the marker yet returns true; attemptRegistration
		// rejects the mismatch later.
		if (passwordInput.getText().length() == 0) {
			noError = false;
		}

		return noError;
	}

	private boolean isUsernameFilled() {
		if (usernameInput.getText().length() == 0)
			return false;
		else
			return true;
	}

	/**
	 * Required by DialogInterface.OnClickListener; the dialogs built here pass their own anonymous
	 * listeners instead.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Do nothing
	}

	/**
	 * Opens the terms page; updateDrawState sets linkColor before super so the default link
	 * styling uses that colour.
	 */
	final private ClickableSpan termsSpan = new ClickableSpan() {
		@Override
		public void onClick(View view) {
			openTermsAndConditions();
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.linkColor = CreateAccountActivity.this.linkColor;
			super.updateDrawState(ds);
		}
	};
	
	/**
	 * Works like termsSpan but passes the privacy-policy url and title to TermsActivity.
	 */
	final private ClickableSpan privacyPolicySpan = new ClickableSpan() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(CreateAccountActivity.this, TermsActivity.class);
			intent.putExtra("url", getString(R.string.privacy_policy_url));
			intent.putExtra("title", getString(R.string.privacy_policy_title));
			startActivity(intent);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.linkColor = CreateAccountActivity.this.linkColor;
			super.updateDrawState(ds);
		}
	};

	/**
	 * Guards null before matching; matches() needs the whole text to fit the pattern, so trailing
	 * spaces fail.
	 */
	private boolean matchesEmailPattern(CharSequence email) {

		if (email == null)
			return false;

		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * TermsActivity receives the page through its "url" and "title" extras.
	 */
	private void openTermsAndConditions() {
		Intent intent = new Intent(this, TermsActivity.class);
		intent.putExtra("url", getString(R.string.terms_and_conditions_url));
		intent.putExtra("title", getString(R.string.terms_and_conditions_title));
		startActivity(intent);
	}
	
	/**
	 * Not cancelable, so only OK closes it, and OK re-enables the form. It is skipped when the
	 * activity is finishing.
	 */
	private void showErrorDialog(String errorMessage) {
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this);
		errorDialogBuilder.setMessage(errorMessage);
		errorDialogBuilder.setCancelable(false);
		errorDialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				enableForm();
			}
		});

		if (!isFinishing()) {
			errorDialogBuilder.show();
		}
	}

	/**
	 * Shown when no response arrived or the status was not 200; OK re-enables the form.
	 */
	private void showServerUnavailableDialog() {
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(
                this);
		errorDialogBuilder.setTitle(R.string.server_unavailable_title);
		errorDialogBuilder.setMessage(R.string.server_unavailable_msg);
		errorDialogBuilder.setCancelable(false);
		errorDialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				enableForm();
			}
		});

		if (!isFinishing()) {
			errorDialogBuilder.show();
		}
	}
	
	/**
	 * Unlike goToSignIn and the success path, this does not finish, so back returns here.
	 */
	private void goToMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		this.startActivity(intent);
	}
	
	/**
	 * Sign-up-later stays clickable in both states; the alpha only signals whether terms are
	 * accepted, and onClick enforces the rule.
	 */
	private void setTermsChecked(boolean checked) {
		if (checked) {
			termsCheckBox.setChecked(true);
			signUpLaterButton.setAlpha(1f);
			signUpLaterTextView.setAlpha(1f);
		} else {
			termsCheckBox.setChecked(false);
			signUpLaterButton.setAlpha(0.5f);
			signUpLaterTextView.setAlpha(0.5f);
		}
	}
	
	/**
	 * In each watcher, onTextChanged toggles the delete button and error marker, and
	 * afterTextChanged recomputes the submit button once the edit is applied.
	 */
	private void attachTextWatchers() {
		usernameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 0) {
					usernameDeleteButton.setVisibility(View.GONE);
				} else {
					usernameDeleteButton.setVisibility(View.VISIBLE);
				}

				// Any edit clears a marker left by a failed submit or a server rejection.
				usernameErrorView.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSubmitButton();
			}
		});

		emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (s.length() == 0) {
                    emailDeleteButton.setVisibility(View.GONE);
                } else {
                    emailDeleteButton.setVisibility(View.VISIBLE);
                }

            	// isEmailValid reads the field, which already holds s here; empty text hides the
            	// marker, so it only flags non-empty invalid input.
            	if (isEmailValid() || s.length() == 0) {
            		emailErrorView.setVisibility(View.GONE);
            	} else {
            		emailErrorView.setVisibility(View.VISIBLE);
            	}
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }
        });

		passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit clears the too-short marker set by attemptRegistration.
				passwordErrorView.setVisibility(View.GONE);

				if (s.length() == 0) {
					passwordDeleteButton.setVisibility(View.GONE);
				} else {
					passwordDeleteButton.setVisibility(View.VISIBLE);
				}

				// Compares with the re-entry field, so editing either password updates the
				// mismatch marker.
				validatePasswords();
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSubmitButton();
			}
		});

		reenterPasswordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 0) {
					reenterPasswordDeleteButton.setVisibility(View.GONE);
				} else {
					reenterPasswordDeleteButton.setVisibility(View.VISIBLE);
				}

				validatePasswords();
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSubmitButton();
			}
		});
		
		termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle is saved at once, and onCreate restores it the next time the screen
				// opens.
				AppPrefs.setTermsAccepted(CreateAccountActivity.this, isChecked);
				setTermsChecked(isChecked);
				updateSubmitButton();
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		// One listener serves every button and text link, dispatched by view id.
		switch (view.getId()) {
		case R.id.btn_create_account:
			attemptRegistration();
			break;
		case R.id.btn_create_sign_in:
		case R.id.textview_create_sign_in:
			goToSignIn();
			break;
		case R.id.btn_create_sign_up_later:
		case R.id.textview_create_sign_up_later:
			// Sign up later needs accepted terms; it records that choice and opens the main
			// screen.
			if (termsCheckBox.isChecked()) {
				AppPrefs.markSignupLater(this);
				goToMainActivity();
			} else {
				showErrorDialog(getString(R.string.accept_terms_conditions));
			}
			break;
		case R.id.btn_email_delete:
			clearEmail();
			break;
		case R.id.btn_password_delete:
			clearPassword();
			break;
		case R.id.btn_reenter_password_delete:
			clearReenterPassword();
			break;
		case R.id.btn_username_delete:
			clearUsername();
			break;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Geocoder gcd = new Geocoder(this);

		try {
			// Coordinates are assigned before the geocoder call, so they are kept even when that
			// call throws.
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * onPreExecute locks the form on the UI thread, doInBackground posts the form and returns the
	 * status and body, and onPostExecute reads them on the UI thread. A protocol or IO exception
	 * leaves the result null.
	 */
	private class SignUpTask extends AsyncTask<String, Integer, ServerResponse> {
		@Override
		protected ServerResponse doInBackground(String... params) {
			ServerResponse serverResponse = null;
			HttpClient httpClient = HttpClientFactory.create(CreateAccountActivity.this);
			HttpPost httpPost = new HttpPost(params[0]);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<>(2);
				nameValuePairs.add(new BasicNameValuePair("username", usernameInput.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("email", emailInput.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("serial", session.getSerial()));
				// Sent as latitude@longitude; for example 37.5 and -122.1 give "37.5@-122.1".
				nameValuePairs.add(new BasicNameValuePair("location", (latitude + "@" + longitude)));
				nameValuePairs.add(new BasicNameValuePair("password", passwordInput.getText().toString()));
				// UrlEncodedFormEntity form-encodes the five pairs as the request body.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse httpResponse = httpClient.execute(httpPost);
				BufferedReader bufReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				String line;
				StringBuilder builder = new StringBuilder();
				// readLine strips line breaks, so a multi-line body is joined with no separators.
				while ((line = bufReader.readLine()) != null) {
					builder.append(line);
				}
				// Any status is kept here and judged in onPostExecute.
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				serverResponse = new ServerResponse(statusCode, builder.toString());
			} catch (ClientProtocolException ignored) {
			} catch (IOException ignored) {
			}
			return serverResponse;
		}

		@Override
		protected void onPostExecute(ServerResponse serverResponse) {
			// null means an exception was thrown before a response could be built.
			if (serverResponse == null) {
				showServerUnavailableDialog();
				return;
			}
			try {
				if (serverResponse.statusCode == 200) {

					HashMap<String, String> jsonMap = new HashMap<>();
					// The map type comes from getClass(), so Gson fills it with whatever value
					// types the JSON holds; result is then matched against the string "true".
					jsonMap = new Gson().fromJson(serverResponse.body,
							jsonMap.getClass());

					// A missing result or reason key gives null, and equals on it throws into the
					// catch below.
					if (jsonMap.get("result").equals("true")) {
						// hide keyboard
						hideKeyboard();

						// save account prefs
						AppPrefs.setUserName(CreateAccountActivity.this, usernameInput.getText().toString());
						AppPrefs.setEmail(CreateAccountActivity.this, emailInput.getText().toString());
						AppPrefs.setTermsAccepted(CreateAccountActivity.this, termsCheckBox.isChecked());
						AppPrefs.setSignedIn(CreateAccountActivity.this, true);
						AppPrefs.setAccountCreated(CreateAccountActivity.this, true);
						
						// The extra is set to true for MainActivity to read; finish() keeps back
						// from returning to the filled form.
						Intent intent = new Intent(CreateAccountActivity.this, MainActivity.class);
						intent.putExtra("showEmailVerification", true);
						CreateAccountActivity.this.startActivity(intent);
						CreateAccountActivity.this.finish();

					} else if (jsonMap.get("reason").equals(String.format("Username %s is already in use", usernameInput.getText().toString()))) {
						// The reason is matched against exact text built from the entered value,
						// such as "Username bob is already in use"; a match shows a localized
						// message and marks the field.
						showErrorDialog(getString(R.string.sign_up_username_exists));
						usernameErrorView.setVisibility(View.VISIBLE);
					} else if (jsonMap.get("reason").equals(String.format("Email %s is already in use", emailInput.getText().toString()))) {
						showErrorDialog(getString(R.string.sign_up_email_exists));
						emailErrorView.setVisibility(View.VISIBLE);
					} else {
						// Any other reason from the server is shown word for word.
						showErrorDialog(jsonMap.get("reason"));
					}
				} else {
					// Any status other than 200 is treated as the server being unavailable.
					showServerUnavailableDialog();
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				// Catches JSON parse errors and missing keys.
				showErrorDialog(getString(R.string.server_internal_error));
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the fields are locked before their
			// values are read.
			disableForm();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume, so the session only calls back while this screen is in front.
		session.unregisterListener(this);
	}

	@Override
	protected void onRestart() {
		// Checked before super.onRestart: if the session is inactive and ReminderActivity's static
		// backPressed is set, the screen closes instead of reappearing.
		if (!session.isActive() && ReminderActivity.backPressed) {
			finish();
		}
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		session.registerListener(this);
	}

	@Override
	public void openReminder() {
		// Session callback that opens the reminder screen on top of this one.
		this.startActivity(new Intent(this, ReminderActivity.class));
	}

	@Override
	public void onThermalEvent(DeviceEvent eventID) {
	}

	@Override
	public void onSigninStarted() {
	}

	@Override
	public void closeScreen() {
		// Session callback that ends this screen.
		finish();
	}
}
