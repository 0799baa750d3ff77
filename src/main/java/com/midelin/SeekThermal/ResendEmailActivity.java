/*
 * Lets the user ask a server to resend an email to the address stored in AppPrefs. onResume fills
 * the email field from AppPrefs. After a network check, the resend button starts ResendEmailTask,
 * which posts the field's text as a form value and parses the JSON reply. Buttons are disabled
 * while a request runs and enabled again by the OK button of each failure dialog, while success
 * finishes the screen. Cancel finishes and change opens ChangeEmailActivity.
 */
package com.midelin.SeekThermal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

public class ResendEmailActivity extends Activity {

	private TextView emailText;
	private View errorImage;
	private Button resendButton;
	private Button deleteButton;
	private Button cancelButton;
	private Button changeButton;

	/**
	 * Runs one resend request: buttons off on the UI thread, the POST on a background thread, then
	 * a dialog chosen from the reply back on the UI thread.
	 */
	private class ResendEmailTask extends AsyncTask<String, Integer, ServerResponse> {

		@Override
		protected void onPreExecute() {
			disableButtons();
		}

		@Override
		protected ServerResponse doInBackground(String... params) {
			HttpClient client = HttpClientFactory.create(ResendEmailActivity.this);
			// The URL is the first execute argument; the form carries the email field's text under
			// the usernameoremail key.
			HttpPost postRequest = new HttpPost(params[0]);

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("usernameoremail", emailText.getText().toString()));
				postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = client.execute(postRequest);

				// The whole body is read line by line and joined without line breaks.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuilder total = new StringBuilder();
				for (String line; (line = reader.readLine()) != null;) {
					total.append(line);
				}

				// Any status code is returned; onPostExecute decides what counts as success.
				return new ServerResponse(response.getStatusLine().getStatusCode(), total.toString());
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			// Null stands for a protocol or I/O failure and is shown as server unavailable.
			return null;
		}

		@Override
		protected void onPostExecute(ServerResponse response) {
			if (response == null) {
				showServerUnavailableDialog();
				return;
			}

			try {
				// Any status other than 200 gets the same server-unavailable dialog as no reply at
				// all.
				if (response.statusCode == 200) {

					// A 200 reply must be a JSON object with a result key, and with a reason key
					// when result is not the string "true". A missing key or another kind of body
					// throws into the catch below, which shows the internal-error dialog. For
					// example, reason "Invalid email address" shows the app's own
					// resend_failed_msg text, and any other reason is shown as the server sent it.
					Map<String, String> responseMap = new Gson().fromJson(response.body, HashMap.class);

					if (responseMap.get("result").equals("true")) {
						showResendSuccessDialog();
					} else {
						if (responseMap.get("reason").equals("Invalid email address")) {
							showEmailUnavailableDialog(getString(R.string.resend_failed_msg));
						} else {
							showEmailUnavailableDialog(responseMap.get("reason"));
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

	/**
	 * Blocks every action, cancel included, until a dialog's OK button enables them again.
	 */
	private void disableButtons() {
		deleteButton.setEnabled(false);
		resendButton.setEnabled(false);
		cancelButton.setEnabled(false);
		changeButton.setEnabled(false);
	}

	private void enableButtons() {
		deleteButton.setEnabled(true);
		resendButton.setEnabled(true);
		cancelButton.setEnabled(true);
		changeButton.setEnabled(true);
	}

	private void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ResendEmailActivity.this);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				enableButtons();
			}
		});
		// Skipped once the activity is finishing; the buttons then stay disabled.
		if (!isFinishing())
			builder.show();
	}

	private void showEmailUnavailableDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ResendEmailActivity.this);
		builder.setTitle(R.string.email_not_available);
		builder.setMessage(message);

		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				enableButtons();
			}
		});
		if (!isFinishing())
			builder.show();
	}

	/**
	 * Success is the only outcome that closes the screen, when OK is pressed.
	 */
	private void showResendSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ResendEmailActivity.this);
		builder.setTitle(R.string.email_resend_title);
		builder.setMessage(R.string.email_resend_message);

		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		if (!isFinishing())
			builder.show();
	}

	private void showServerUnavailableDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ResendEmailActivity.this);
		builder.setTitle(R.string.server_unavailable_title);
		builder.setMessage(R.string.server_unavailable_msg);

		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				enableButtons();
			}
		});
		if (!isFinishing())
			builder.show();
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_resend_email:
			// Without a network no request starts and the buttons stay enabled.
			if (!ConnectivityHelper.isNetworkAvailable(this)) {
				ConnectivityHelper.showNoNetworkDialog(this);
				return;
			}
			// The URL comes from AppPrefs.serverUrl, given a default address.
			new ResendEmailTask().execute(AppPrefs.serverUrl(this, "https://sdl.vendor.example/resend-activation_cli.php"));
			break;
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_change:
			startActivity(new Intent(this, ChangeEmailActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resend_email);
		emailText = findViewById(R.id.text_resend_email);
		errorImage = findViewById(R.id.img_reset_email_err);
		resendButton = findViewById(R.id.btn_resend_email);
		deleteButton = findViewById(R.id.btn_email_delete);
		cancelButton = findViewById(R.id.btn_cancel);
		changeButton = findViewById(R.id.btn_change);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume, so returning from another screen shows the address stored at
		// that moment.
		emailText.setText(AppPrefs.getUserEmail(this));
	}
}
