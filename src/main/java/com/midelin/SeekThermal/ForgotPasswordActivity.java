/*
 * Lets a user ask for a password-reset email. A text watcher on the email field rechecks it on
 * every edit, which shows or hides the clear button and the error icon and turns Reset on or off.
 * Pressing Reset checks connectivity, then ResetPasswordTask disables the form, posts the address
 * off the UI thread and turns the JSON reply into one of several dialogs. Every dialog but the
 * success one turns the form back on when OK is pressed; the success dialog leads to the sign-in
 * page instead.
 */
package com.midelin.SeekThermal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * View class corresponds to the ForgotPassword page.
 * <p>
 * User can enter an email to receive an password reset email.
 * 
 */
public class ForgotPasswordActivity extends Activity implements View.OnClickListener 
{
	private EditText emailField;
	private Button clearButton;
	private Button resetButton;
	private View emailErrorIcon;
	private ImageButton signInButton;
	private TextView signInTextView;
	
	/**
	 * Navigate to Sign In page.
	 */
	private void navigateToSignIn() {
		Intent intent = new Intent(this, SigninActivity.class); 
		startActivity(intent);
		// Finishing removes this screen from the back stack, so Back from sign-in does not return
		// to a half-used reset form.
		finish();
	}
	
	/**
	 * Update the Reset Password button status based on the email status.
	 */
	private void updateResetButton() {
		// validateEmail is called only from here, and it also sets the error icon, so each edit
		// keeps both the button and the icon in step with the field.
		resetButton.setEnabled(validateEmail());
	}
	
	/**
	 * Delete the email address text in the email text field.
	 */
	private void clearEmail() {
		emailField.setText("");
	}
	
	/**
	 * Disable all the functional buttons and text input fields in the page.
	 */
	private void disableForm() {
		emailField.setEnabled(false);
		clearButton.setEnabled(false);
		resetButton.setEnabled(false);
		signInTextView.setEnabled(false);
		// The sign-in text view and image button are dimmed with alpha so they look unavailable
		// while a request is running.
		signInTextView.setAlpha(0.5f);
		signInButton.setAlpha(0.5f);
	}
	
	/**
	 *  Enable input fields and button.
	 */
	private void enableForm() {
		emailField.setEnabled(true);
		clearButton.setEnabled(true);
		resetButton.setEnabled(true);
		signInTextView.setEnabled(true);
		signInTextView.setAlpha(1f);
		signInButton.setAlpha(1f);
	}
	
	/**
	 * Validate the email format. 
	 * @return true is the email address format is correct,otherwise false. 
	 */
	private boolean validateEmail() {
		boolean result = false;
		if ( !isValidEmail(emailField.getText())) {
			// When there is nothing in the field, the icon should be invisible.
			if ( emailField.getText().length() == 0 ) {
				emailErrorIcon.setVisibility(View.GONE);
			} else {
				emailErrorIcon.setVisibility(View.VISIBLE);	
			}
		} else {
			result = true;
			emailErrorIcon.setVisibility(View.GONE);
		}
		return result;
	}
	
	/**
     * Returns true if the string is a valid email address, otherwise false.
	 */
	private boolean isValidEmail(CharSequence target) {
	    if (target == null) {
	        return false;
	    } else {
	        // matches() needs the whole text to fit the pattern, so a stray leading or trailing
	        // space makes the address invalid.
	        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	
	private void requestPasswordReset() {
		// Connectivity check. Alert, fail if no connection.
		if (!ConnectivityHelper.isNetworkAvailable(this)) {
			ConnectivityHelper.showNoNetworkDialog(this);
			return;
		}
		
		// The URL is the task's only parameter and is read back as urls[0].
		new ResetPasswordTask().execute(AppPrefs.serverUrl(this, "https://server.example/forgot-password_cli.php"));
		
	}
	
	private void showMessageDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				enableForm();
			}
		});
		// The reply can arrive after the user has left the screen, and showing a dialog on a
		// finishing activity throws, so the dialog is skipped then.
		if (!this.isFinishing()) {
			builder.show();
		}
		
	}
	
	/**
	 * Show the Failed dialog after failed to reset password.
	 */
	private void showResetFailedDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.forgot_password_failed_title);
		builder.setMessage(message);
		// Because the dialog cannot be cancelled, the user must press OK, so enableForm always
		// runs and the form does not stay disabled.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				enableForm();
			}
		});
		if (!this.isFinishing()) {
			builder.show();
		}
	}
	
	private void showResetSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.password_reset_text);
		builder.setMessage(R.string.password_reset_introduction);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On success, OK leads to sign-in instead of turning the form back on.
				navigateToSignIn();
			}
		});
		if (!this.isFinishing()) {
			builder.show();
		}
	}
	
	private void showServerUnavailableDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.server_unavailable_title);
		builder.setMessage(R.string.server_unavailable_msg);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				enableForm();
			}
		});
		if (!this.isFinishing()) {
			builder.show();
		}
	}
	
	
	/**
	 * Watch the change of email input field and enable / disable, show / hide view> 
	 */
	private void bindEmailWatcher() {
		// clearEmail's setText("") also fires this watcher, so clearing hides the clear button and
		// disables Reset through the same path as typing.
		emailField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Show the clear button when there is text in the input field.
				if ( s.length() == 0 ) {
					clearButton.setVisibility(View.GONE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void afterTextChanged(Editable s) {
				updateResetButton();								
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.btn_forgot_email_delete:
			clearEmail();
			break;
		case R.id.btn_reset_password:
			requestPasswordReset();
			break;
		case R.id.btn_reset_sign_in:
		// The image button and the text label share one action.
		case R.id.textview_reset_sign_in:
			navigateToSignIn();
			break;
		}
		
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.activity_forgot_password);
        emailField = findViewById(R.id.input_reset_email);
        clearButton = findViewById(R.id.btn_forgot_email_delete);
        clearButton.setOnClickListener(this);
        resetButton = findViewById(R.id.btn_reset_password);
        resetButton.setOnClickListener(this);
        emailErrorIcon = findViewById(R.id.img_reset_email_err);
        signInButton = findViewById(R.id.btn_reset_sign_in);
        signInButton.setOnClickListener(this);
        signInTextView = findViewById(R.id.textview_reset_sign_in);
        signInTextView.setOnClickListener(this);

        // The watcher fires only on edits, so until the first change the controls keep the state
        // the layout gives them.
        bindEmailWatcher();
	}
	
	private class ResetPasswordTask extends AsyncTask<String, Integer, ServerResponse>
	{
		@Override
		protected ServerResponse doInBackground(String... urls)
		{
			// Stays null when no reply could be read; onPostExecute treats null as the server
			// being unavailable.
			ServerResponse serverResponse = null;

			HttpClient httpclient = HttpClientFactory.create(ForgotPasswordActivity.this);
			HttpPost httpPost = new HttpPost(urls[0]);
			
			try {		
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);  
				nameValuePair.add(new BasicNameValuePair("email", emailField.getText().toString()));

				//Encoding POST data  
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));  
				
				HttpResponse response = httpclient.execute(httpPost);				
				BufferedReader reader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));	

				StringBuilder builder = new StringBuilder();
				for (String line = null; (line = reader.readLine()) != null;) {
				    builder.append(line);
				}
				
				// The status code is kept whatever its value; only onPostExecute decides that
				// anything other than 200 is a failure.
				serverResponse = new ServerResponse(response.getStatusLine().getStatusCode(), builder.toString());
			} 
			catch (ClientProtocolException e) {} 
			catch (IOException e) {}
			
			return serverResponse;
		}
		
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before the background work, so the form is locked before the
			// request can go out and a second tap cannot send another one.
			disableForm();
		}

		@Override
		protected void onPostExecute(ServerResponse result)
		{			
			if (result == null) 
			{
				showServerUnavailableDialog();
				return;
			} 
			
			try {
				if (result.statusCode == HttpStatus.SC_OK) {
					Map<String,String> map = new HashMap<String,String>();
					Gson gson = new Gson();  
					// Gson fills a plain map from the JSON body. For example
					// {"result":"false","reason":"Invalid email address"} leads to the localized
					// account-not-found message.
					map = gson.fromJson(result.body, map.getClass());  
					
					// A missing "result" key makes map.get return null, and the
					// NullPointerException it causes is caught below as an internal error.
					if (map.get("result").equals("true")) {
						// Show the success dialog.
						showResetSuccessDialog();
					} else { 
						// Two known server reasons are replaced by localized strings; any other
						// reason text is shown to the user as it came.
						if ( map.get("reason").equals("Invalid email address")) {
							showResetFailedDialog(getResources().getString(R.string.forgot_password_failed_account_not_exist));
						} else if ( map.get("reason").equals("Your account is in-active. Check your emails / spam folder for account activation instructions")) {
							showResetFailedDialog(getResources().getString(R.string.forgot_password_failed_account_not_active));
						} else {
							showResetFailedDialog(map.get("reason"));
						}
					}
				} else {
					// A reply that is not 200 gets the same dialog as no reply at all.
					showServerUnavailableDialog();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showMessageDialog(getString(R.string.server_internal_error));
			}

		}	
	}	

}
