/*
 * Lets the user change the account password. The user enters the current password, a new one and a
 * confirmation. Text watchers keep Save enabled only while all three fields are filled and mark a
 * confirmation that differs from the new password. Save adds the checks the watchers skip: a
 * network connection, a minimum length of four and an exact match. It then posts the old and new
 * passwords to the server on a background task and reads a JSON reply. Inputs stay disabled during
 * the request; error dialogs unlock them on OK, and the success dialog closes the screen.
 */
package com.midelin.SeekThermal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

public class ChangePasswordActivity extends Activity {

	/**
	 * Tag for the network exception logs in the background task.
	 */
	private static final String logTag = ChangePasswordActivity.class.getSimpleName();
	
	EditText currentPasswordInput;
	EditText newPasswordInput;
	EditText confirmPasswordInput;
	
	Button clearCurrentPasswordButton;
	Button clearNewPasswordButton;
	Button clearConfirmPasswordButton;
	
	Button saveButton;
	Button cancelButton;
	
	/**
	 * Error icons: the first is shown only from onClick, the second only by checkPasswordsMatch.
	 */
	View newPasswordErrorIcon;
	View confirmPasswordErrorIcon;
	
	/**
	 * Save depends only on all three fields being non-empty; length and match are checked in
	 * onClick.
	 */
	private void updateSaveButton() {
		saveButton.setEnabled(areFieldsFilled());
	}
	
	private void clearConfirmPassword() {
		confirmPasswordInput.setText("");
	}
	
	private void clearCurrentPassword() {
		currentPasswordInput.setText("");
	}
	
	private void clearNewPassword() {
		newPasswordInput.setText("");
	}
	
	private void disableInputs() {
		currentPasswordInput.setEnabled(false);
		newPasswordInput.setEnabled(false);
		confirmPasswordInput.setEnabled(false);
		
		clearCurrentPasswordButton.setEnabled(false);
		clearNewPasswordButton.setEnabled(false);
		clearConfirmPasswordButton.setEnabled(false);
		
		saveButton.setEnabled(false);
		cancelButton.setEnabled(false);
	}
	
	private void enableInputs() {
		currentPasswordInput.setEnabled(true);
		newPasswordInput.setEnabled(true);
		confirmPasswordInput.setEnabled(true);
		
		clearCurrentPasswordButton.setEnabled(true);
		clearNewPasswordButton.setEnabled(true);
		clearConfirmPasswordButton.setEnabled(true);
		
		saveButton.setEnabled(true);
		cancelButton.setEnabled(true);
	}
	
	/**
	 * True only when current, new and confirmation fields all contain text.
	 */
	private boolean areFieldsFilled() {
		return !currentPasswordInput.getText().toString().isEmpty() &&
			   !newPasswordInput.getText().toString().isEmpty() &&
			   !confirmPasswordInput.getText().toString().isEmpty();
	}
	
	/**
	 * Example: new "abcd", confirm "ab" shows the icon and returns false; confirm "abcd" hides it.
	 * INVISIBLE keeps the icon's space in the layout.
	 */
	private boolean checkPasswordsMatch() {
		// an empty confirmation field is not shown as a mismatch
		if (newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString()) ||
			confirmPasswordInput.getText().length() == 0) {
			confirmPasswordErrorIcon.setVisibility(View.INVISIBLE);
			return true;
		} else {
			confirmPasswordErrorIcon.setVisibility(View.VISIBLE);
			return false;
		}
	}
	
	/**
	 * Untitled dialog for the length rule and reply-parsing errors; OK re-enables the inputs.
	 */
	private void showErrorDialog(String message) {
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
	 * Titled version used for a mismatch and for rejections from the server; OK re-enables the
	 * inputs.
	 */
	private void showTitledErrorDialog(String title, String message) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(title);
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
	 * Success dialog; OK finishes the activity instead of unlocking the form.
	 */
	private void showPasswordChangedDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.password_change_title);
		dialogBuilder.setMessage(R.string.password_change_msg);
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
	 * Shown for a null response or any status other than 200.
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
	 * Each watcher shows its field's clear button only while the field has text and updates Save
	 * after the edit.
	 */
	private void addTextWatchers() {
		currentPasswordInput.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		        if (s.length() == 0) {
		        	clearCurrentPasswordButton.setVisibility(View.GONE);
		        } else {
		        	clearCurrentPasswordButton.setVisibility(View.VISIBLE);
		        }
		    }
		    @Override
            public void afterTextChanged(Editable s) {
		        updateSaveButton();
		    }
		});
		newPasswordInput.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		        if (s.length() == 0) {
		        	clearNewPasswordButton.setVisibility(View.GONE);
		        } else {
		        	clearNewPasswordButton.setVisibility(View.VISIBLE);
		        }
		        // The length error icon is cleared once the new password reaches 4 characters;
		        // shortening it again does not bring the icon back until Save is pressed.
		        if (s.length() >= 4) {
		        	newPasswordErrorIcon.setVisibility(View.GONE);
		        }
		    }
		    @Override
            public void afterTextChanged(Editable s) {
		        updateSaveButton();
		    }
		});
		confirmPasswordInput.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		        if (s.length() == 0) {
		        	clearConfirmPasswordButton.setVisibility(View.GONE);
		        } else {
		        	clearConfirmPasswordButton.setVisibility(View.VISIBLE);
		        }
		        // Only edits to the confirmation field run the match check, so changing the new
		        // password leaves the icon as it was.
		        checkPasswordsMatch();
		    }
		    @Override
            public void afterTextChanged(Editable s) {
		        updateSaveButton();
		    }
		});
	}
	
	/**
	 * Save checks, in order: all fields filled, network available, new password at least 4
	 * characters, then exact match. For example, new "abc" stops at the length dialog and shows
	 * the error icon.
	 */
	public void onClick(View source) {
		switch (source.getId()) {
		case R.id.btn_save_password:
			if (!areFieldsFilled()) {
				return;
			}
			if (!ConnectivityHelper.isNetworkAvailable(this)) {
				ConnectivityHelper.showNoNetworkDialog(this);
				return;
			}
			if (newPasswordInput.getText().length() < 4) {
				showErrorDialog(getString(R.string.at_lease_4_characters));
				newPasswordErrorIcon.setVisibility(View.VISIBLE);
				return;
			}
			if (!newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
				showTitledErrorDialog(getString(R.string.password_mismatch), getString(R.string.change_password_mismatch_message));
				return;
			}
			// The request URL comes from AppPrefs.serverUrl, which is given the fixed
			// change-password address.
			new PasswordChangeTask().execute(new String[] {AppPrefs.serverUrl(this, "https://sdl.thermal.com/change_password_cli.php")});
			break;
		case R.id.btn_current_password_delete:
			clearCurrentPassword();
			break;
		case R.id.btn_new_password_delete:
			clearNewPassword();
			break;
		case R.id.btn_confirm_password_delete:
			clearConfirmPassword();
			break;
		case R.id.btn_cancel:
			finish();
			break;
		}
	}
	
	/**
	 * All views must be looked up before the watchers are added, because the watchers use these
	 * fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_change_password);
		
		currentPasswordInput = findViewById(R.id.input_current_password);
		newPasswordInput = findViewById(R.id.input_new_password);
		confirmPasswordInput = findViewById(R.id.input_confirm_password);
		
		clearCurrentPasswordButton = findViewById(R.id.btn_current_password_delete);
		clearNewPasswordButton = findViewById(R.id.btn_new_password_delete);
		clearConfirmPasswordButton = findViewById(R.id.btn_confirm_password_delete);
		
		saveButton = findViewById(R.id.btn_save_password);
		cancelButton = findViewById(R.id.btn_cancel);
		
		newPasswordErrorIcon = findViewById(R.id.img_new_password_err);
		confirmPasswordErrorIcon = findViewById(R.id.img_confirm_password_err);
		
		addTextWatchers();
	}
			
	/**
	 * Same flow as the email screen: onPreExecute disables the form, doInBackground posts, and
	 * onPostExecute chooses a dialog.
	 */
	private class PasswordChangeTask extends AsyncTask<String, Void, ServerResponse> {
		
		@Override
		protected void onPreExecute() {
			disableInputs();
		}
		
		@Override
		protected ServerResponse doInBackground(String... urls) {
			
			HttpClient client = HttpClientFactory.create(ChangePasswordActivity.this);
			HttpPost post = new HttpPost(urls[0]);
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// Form fields sent: "usernameoremail" from AppPrefs, "oldpassword" and
				// "newpassword".
				nameValuePairs.add(new BasicNameValuePair("usernameoremail", AppPrefs.getUsernameOrEmail(ChangePasswordActivity.this)));
				nameValuePairs.add(new BasicNameValuePair("oldpassword", currentPasswordInput.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("newpassword", newPasswordInput.getText().toString()));
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = client.execute(post);
				// The reply body is joined line by line without separators before the JSON parse.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			
				return new ServerResponse(response.getStatusLine().getStatusCode(), sb.toString());
			} catch (ClientProtocolException e) {
				// Exceptions are logged and fall through to the null return, which means server
				// unavailable.
				Log.e(logTag, "ClientProtocolException e:" + e);
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(logTag, "IOException e:" + e);
				e.printStackTrace();
			}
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
            	// Only status 200 is parsed; other statuses show the server-unavailable dialog.
            	if (serverResponse.statusCode == 200) {
            		Gson gson = new Gson();
            		Map<String, String> responseMap = gson.fromJson(serverResponse.body, HashMap.class);
            		// On success nothing is written to AppPrefs; only the confirmation dialog is
            		// shown.
            		if (responseMap.get("result").equals("true")) {
            			showPasswordChangedDialog();
                    } else {
            			// This one known reason text gets a localized message; any other reason is
            			// shown raw, and both use the invalid-password title.
            			if (responseMap.get("reason").equals("Current password doesn't match the one we have on record")) {
            				showTitledErrorDialog(getString(R.string.invalid_password), getString(R.string.change_password_failed_msg));
            			} else {
            				showTitledErrorDialog(getString(R.string.invalid_password), responseMap.get("reason"));
            			}
            		}
            	} else {
            		showServerUnavailableDialog();
            	}
                
            } catch (Exception e) {
                e.printStackTrace();
                showErrorDialog(getString(R.string.server_internal_error));
            }
		}
	}
}
