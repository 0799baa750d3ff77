/*
 * Lets the user change the account email. While the user types, the screen checks the email format
 * and that a password is present, and enables Save to match. Save posts the stored username or
 * email, the password and the new address to the server on a background task, then parses the JSON
 * reply. On success the new email is stored and marked unverified. During the request every
 * control is disabled; OK on any error dialog enables them again, while OK on the success dialog
 * closes the screen. onCreate must look up all views before adding the text watchers, because the
 * watchers use those fields.
 */
package com.midelin.SeekThermal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ChangeEmailActivity extends Activity {
	
	private EditText passwordInput;
	private EditText emailInput;
	
	private View emailErrorIcon;
	
	private Button saveEmailButton;
	private Button cancelButton;
	private Button clearEmailButton;
	private Button clearPasswordButton;
	
	/**
	 * Email watcher path: Save depends on the email format alone. onClick checks the password
	 * again before sending.
	 */
	private void updateSaveButton() {
		saveEmailButton.setEnabled(validateEmail());
	}
	
	/**
	 * Password watcher path: Save needs both a well-formed email and a non-empty password.
	 */
	private void updateSaveButtonWithPassword() {
		saveEmailButton.setEnabled(isFormValid());
	}
	
	private void clearEmail() {
		emailInput.setText("");
	}
	
	private void disableInputs() {
		emailInput.setEnabled(false);
		passwordInput.setEnabled(false);
		saveEmailButton.setEnabled(false);
		cancelButton.setEnabled(false);
		clearEmailButton.setEnabled(false);
		clearPasswordButton.setEnabled(false);
	}
	
	/**
	 * Save is enabled here without running validation again; onClick checks the fields before any
	 * request.
	 */
	private void enableInputs() {
		emailInput.setEnabled(true);
		passwordInput.setEnabled(true);
		saveEmailButton.setEnabled(true);
		cancelButton.setEnabled(true);
		clearEmailButton.setEnabled(true);
		clearPasswordButton.setEnabled(true);
	}
	
	private boolean isFormValid() {
		return validateEmail() && isPasswordEntered();
	}
	
	private boolean validateEmail() {
		
		if (!isValidEmail(emailInput.getText())) {
			// no error icon while the field is still empty
			if (emailInput.getText().length() == 0) {
				emailErrorIcon.setVisibility(View.GONE);
			} else {
				emailErrorIcon.setVisibility(View.VISIBLE);
			}
			return false;
		} else {
			emailErrorIcon.setVisibility(View.GONE);
			return true;
		}
	}
	
	private boolean isPasswordEntered() {
		return (passwordInput.getText().length() != 0);
	}
	
	/**
	 * Null is invalid; other input must fully match the platform's Patterns.EMAIL_ADDRESS.
	 */
	private boolean isValidEmail(CharSequence target) {
	    if (target == null) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	
	/**
	 * Untitled dialog used when the reply cannot be handled. It cannot be cancelled, so inputs are
	 * re-enabled only through OK, and it is skipped if the activity is finishing.
	 */
	private void showRetryDialog(String message) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(message);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				enableInputs();
			}
		});
		if (!isFinishing()) {
				dialogBuilder.show();
			}
	}
	
	/**
	 * Shows the server's or a localized reason under the failure title; OK unlocks the form for
	 * another try.
	 */
	private void showFailureDialog(String message) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.email_update_unsuccessful);
		dialogBuilder.setMessage(message);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				enableInputs();
			}
		});
		if (!isFinishing()) {
			dialogBuilder.show();
		}
	}
	
	/**
	 * OK finishes the activity instead of re-enabling inputs.
	 */
	private void showSuccessDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.email_change_title);
		dialogBuilder.setMessage(R.string.email_change_msg);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		if (!isFinishing()) {
			dialogBuilder.show();
		}
	}
	
	/**
	 * Used for transport failures and for any status other than 200.
	 */
	private void showServerUnavailableDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.server_unavailable_title);
		dialogBuilder.setMessage(R.string.server_unavailable_msg);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				enableInputs();
			}
		});
		if (!isFinishing()) {
			dialogBuilder.show();
		}
	}
	
	/**
	 * Each watcher shows its field's clear button only while the field has text, then recomputes
	 * the Save state once the edit completes.
	 */
	private void addTextWatchers() {
		emailInput.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		        if (s.length() == 0) {
		        	clearEmailButton.setVisibility(View.GONE);
		        } else {
		        	clearEmailButton.setVisibility(View.VISIBLE);
		        }
		    }
		    @Override
            public void afterTextChanged(Editable s) {
		        updateSaveButton();
		    }
		});
		
		passwordInput.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		        if (s.length() == 0) {
		        	clearPasswordButton.setVisibility(View.GONE);
		        } else {
		        	clearPasswordButton.setVisibility(View.VISIBLE);
		        }
		    }
		    @Override
            public void afterTextChanged(Editable s) {
		        updateSaveButtonWithPassword();
		    }
		});
	}
	
	/**
	 * Handles clicks by view id. Save checks the email, then the password, then the network, and
	 * starts the request only if all three pass.
	 */
	public void onClick(View source) {
		switch (source.getId()) {
		case R.id.btn_save_email:
			if (!validateEmail()) {
				return;
			}
			if (!isPasswordEntered()) {
				return;
			}
			if (!ConnectivityHelper.isNetworkAvailable(this)) {
				ConnectivityHelper.showNoNetworkDialog(this);
				return;
			}
			// The request URL comes from AppPrefs.serverUrl, which is given the fixed change-email
			// address.
			new EmailChangeTask().execute(new String[] {AppPrefs.serverUrl(this, "https://sdl.thermal.com/change_email_cli.php")});
			break;
		case R.id.btn_email_delete:
			clearEmail();
			break;
		case R.id.btn_password_delete:
			passwordInput.setText("");
			break;
		case R.id.btn_cancel:
			finish();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_change_email);
		
		emailInput = findViewById(R.id.input_resend_email);
		passwordInput = findViewById(R.id.input_password);
		
		emailErrorIcon = findViewById(R.id.img_reset_email_err);
		
		saveEmailButton = findViewById(R.id.btn_save_email);
		cancelButton = findViewById(R.id.btn_cancel);
		clearEmailButton = findViewById(R.id.btn_email_delete);
		clearPasswordButton = findViewById(R.id.btn_password_delete);
        
        ((TextView) findViewById(R.id.text_current_email)).setText(AppPrefs.getUserEmail(this));
		
		addTextWatchers();
	}

	/**
	 * onPreExecute locks the form on the UI thread, doInBackground does the network call, and
	 * onPostExecute chooses one of the dialogs.
	 */
	private class EmailChangeTask extends AsyncTask<String, Integer, ServerResponse> {

		@Override
		protected void onPreExecute() {
			disableInputs();
		}
		
		@Override
		protected ServerResponse doInBackground(String... urls) {
			
			HttpClient client = HttpClientFactory.create(ChangeEmailActivity.this);
			HttpPost post = new HttpPost(urls[0]);
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// Form fields sent: "usernameoremail" from AppPrefs, "password" and the new
				// "email".
				nameValuePairs.add(new BasicNameValuePair("usernameoremail", AppPrefs.getUsernameOrEmail(ChangeEmailActivity.this)));
				nameValuePairs.add(new BasicNameValuePair("password", passwordInput.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("email", emailInput.getText().toString()));
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = client.execute(post);
				// Lines are concatenated without separators, which the JSON parse below tolerates.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				return new ServerResponse(response.getStatusLine().getStatusCode(), sb.toString());
			} catch (ClientProtocolException e) {
			} catch (IOException e) {}
			// Null signals a transport failure; onPostExecute maps it to the server-unavailable
			// dialog.
			return null;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(ServerResponse serverResponse) {
			
			if (serverResponse == null) {
				showServerUnavailableDialog();
				return;
			}
            
            try{
            	// Only status 200 is parsed; any other status counts as server unavailable.
            	if (serverResponse.statusCode == 200) {
            		Gson gson = new Gson();
            		Map<String, String> responseMap = gson.fromJson(serverResponse.body, HashMap.class);
            		// The "result" value is compared as the string "true"; a missing key throws
            		// inside the try and ends in the retry dialog.
            		if (responseMap.get("result").equals("true")) {
                    	AppPrefs.setEmail(ChangeEmailActivity.this, emailInput.getText().toString());
                    	// The new address is stored as unverified, so it needs verifying again.
                    	AppPrefs.setEmailVerified(ChangeEmailActivity.this, false);
                    	showSuccessDialog();
                    } else {
            			// This one known reason text is replaced by a localized message; any other
            			// reason is shown as the server sent it.
            			if (responseMap.get("reason").equals("Current password doesn't match the one we have on record")) {
            				showFailureDialog(getString(R.string.change_failed_msg));
            			} else {
            				showFailureDialog(responseMap.get("reason"));
            			}
            		}
            	} else {
            		showServerUnavailableDialog();
            	}
                
            } catch (Exception e) {
                e.printStackTrace();
                showRetryDialog(getString(R.string.server_internal_error));
            }
		}
	}


}
