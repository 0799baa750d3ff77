/*
 * Signs a user in by posting the typed email or user name and the password to a login server, then
 * stores the returned account details and opens the main screen. Text watchers keep the sign-in
 * button enabled only while both fields are non-empty and show each field's clear button only
 * while that field has text. attemptSignIn checks the input and the network before it starts
 * LoginTask, whose onPreExecute disables every input. Each failure path ends in a non-cancelable
 * dialog whose OK button calls enableInputs. onCreate also asks the location service for one
 * fine-accuracy fix, which onLocationChanged handles.
 */
package com.midelin.SeekThermal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.midelin.Dalnolor.DeviceEvent;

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

public class SigninActivity extends Activity implements View.OnClickListener, LocationListener, AlertListener {

    private EditText emailField;
    private EditText passwordField;
    private Button signInButton;
    private TextView forgotPasswordText;
    private ImageButton forgotPasswordImage;
    private TextView signUpText;
    private ImageButton signUpImage;
    private TextView signUpLaterText;
    private ImageButton signUpLaterImage;
    private Button emailDeleteButton;
    private Button passwordDeleteButton;
    private LocationManager locMgr;
    /**
     * Latitude and longitude of the last fix from onLocationChanged; zero until one arrives.
     */
    private double lat;
    private double longi;

    private void showServerUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.server_unavailable_title);
        builder.setMessage(R.string.server_unavailable_msg);
        // Not cancelable, so pressing OK is the way out, and it re-enables the inputs that
        // LoginTask.onPreExecute disabled.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                enableInputs();
            }
        });

        // A finishing activity cannot host a dialog, so nothing is shown then and the inputs stay
        // disabled.
        if (!isFinishing()) {
            builder.show();
        }
    }

    private void showSignInFailedDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sign_in_failed_title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                enableInputs();
            }
        });

        if (!isFinishing()) {
            builder.show();
        }
    }
    
    /**
     * Runs the login request off the main thread. The result is null when the request did not
     * complete, and otherwise carries the HTTP status and body.
     */
    private class LoginTask extends AsyncTask<String, Integer, ServerResponse> {
    	
        @Override
        protected ServerResponse doInBackground(String... url) {
        	ServerResponse response = null;
        	
        	HttpClient httpClient = HttpClientFactory.create(SigninActivity.this);
        	// Only the first URL argument is used; attemptSignIn passes exactly one.
        	HttpPost httpPost = new HttpPost(url[0]);
        	
        	try {
	            List<NameValuePair> postData = new ArrayList<NameValuePair>(2);
	            postData.add(new BasicNameValuePair("usernameoremail", emailField.getText().toString()));
	            postData.add(new BasicNameValuePair("password", passwordField.getText().toString()));
	            // The two fields are sent form-encoded under the keys usernameoremail and
	            // password.
	            httpPost.setEntity(new UrlEncodedFormEntity(postData));
	            HttpResponse httpResponse = httpClient.execute(httpPost);	            
	            BufferedReader br = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
	            String line;
	            StringBuilder stringBuilder = new StringBuilder();
	            int statusCode = -1;
	            // readLine drops line breaks, so a body spread over several lines is joined into
	            // one string before JSON parsing.
	            while ((line = br.readLine()) != null) {
	                stringBuilder.append(line);
	            }
	            statusCode = httpResponse.getStatusLine().getStatusCode();
	            response = new ServerResponse(statusCode, stringBuilder.toString());
	        } catch (ClientProtocolException e) {
	   
	        } catch (IOException e) {
	  
	            
	        }
        	
            // A ClientProtocolException or IOException skips the construction above and returns
            // null, which onPostExecute reports as the server being unavailable.
            return response;
        }
        
        @Override
        protected void onPreExecute() {
        	// Runs on the main thread before doInBackground, so the form cannot be changed or
        	// resubmitted while the request is in flight.
        	disableInputs();
        }

        @Override
        protected void onPostExecute(ServerResponse response) {            
            
            if (response == null) {            	
            	showServerUnavailableDialog();
                return;
            }         
            
            try {   
            	
                // Any status other than 200, for example 500 or 404, shows the same dialog as an
                // unreachable server.
                if(response.statusCode == 200) {
                    // success
                    Gson gson = new Gson();
                    Map<String,String> responseMap = new HashMap<String,String>();
                    // The body is parsed into a map from key to value. The keys result, verified,
                    // username, email and error_description are read below and compared as
                    // strings.
                    responseMap = gson.fromJson(response.body, responseMap.getClass());
                   
                    // If the body has no result key, get returns null and the equals call throws
                    // into the catch below, which shows the internal-error dialog; a missing
                    // error_description ends the same way.
                    if(responseMap.get("result").equals("true")) {
                        // sign in succeeded, continue to the main activity
                        hideKeyboard();
                        AppPrefs.setSignedIn(SigninActivity.this, true);
                        Intent mainIntent = new Intent(SigninActivity.this, MainActivity.class);

                        // The main screen is told to show email verification only when verified is
                        // exactly false; with no verified key it is not told.
                        if(responseMap.containsKey("verified")) {
                        	if(responseMap.get("verified").equals("false")) {
                        		mainIntent.putExtra("showEmailVerification", true);
                        	}
                        }                        
                        AppPrefs.setUserName(SigninActivity.this, responseMap.get("username"));
                        AppPrefs.setEmail(SigninActivity.this, responseMap.get("email"));
                        AppPrefs.setHasAccount(SigninActivity.this, true);
                        // Stored as verified only for the exact string true, so a missing or other
                        // value stores false.
                        AppPrefs.setEmailVerified(SigninActivity.this, "true".equals(responseMap.get("verified")));
                        startActivity(mainIntent);
                        // Finishing removes the sign-in screen, so back from the main screen does
                        // not return here.
                        finish();
                    } else if(responseMap.get("error_description").equals("Invalid username and password combination")) {
                        // sign in failed, show a dialog for failed login
                        showSignInFailedDialog(getString(R.string.sign_in_credentials_invalid));
                    } else {
                        // Any server message other than the invalid-combination one is shown as
                        // sent, in place of a localized string.
                        showSignInFailedDialog(responseMap.get("error_description"));
                    }
                } else {
                	showServerUnavailableDialog();
                }
            }
            catch(Exception ex) {        	
            	ex.printStackTrace();
            	// Parsing and lookup failures land here, and the dialog's OK re-enables the inputs
            	// like the other failure dialogs.
            	showErrorDialog(getString(R.string.server_internal_error));
            }
            
        }
    }

    private void openForgotPassword() {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        startActivity(intent);
        // Unlike openSignUp, this finishes the sign-in screen, so the sign-in screen is not on the
        // back stack behind the forgot-password screen.
        finish();
    }
    
    private void openSignUp() {
        Intent intent = new Intent(this, CreateAccountActivity.class);
        startActivity(intent);
    }
    
    private void clearEmail() {
    	emailField.setText("");
    }
    
    private void clearPassword() {
    	passwordField.setText("");
    }

    private void hideKeyboard() {
        // make sure the keyboard is not showing on the login screen
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View localView = getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from.
        if(localView == null) {
            // don't work if localView is null
            return;
        }
        
        inputManager.hideSoftInputFromWindow(localView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private boolean canSubmit() {
        return hasEmail() && hasPassword();
    }
    
    private boolean hasEmail() {
        return emailField.getText().length() != 0;
    }
    
    private boolean hasPassword() {
        return passwordField.getText().length() != 0;
    }
    
    private void updateSignInButton() {
        // Runs after every edit of either field, so the button is enabled only while both fields
        // hold text.
        signInButton.setEnabled(canSubmit());
    }

    
    
    /**
     * Text links and image buttons are also dimmed to half opacity; enableInputs reverses each of
     * these changes.
     */
    private void disableInputs() {
    	emailField.setEnabled(false);
    	passwordField.setEnabled(false);
    	signInButton.setEnabled(false);
    	forgotPasswordText.setEnabled(false);
    	forgotPasswordText.setAlpha(0.5F);
    	forgotPasswordImage.setEnabled(false);
    	forgotPasswordImage.setAlpha(0.5F);
        emailDeleteButton.setEnabled(false);
        passwordDeleteButton.setEnabled(false);
    	signUpText.setEnabled(false);
    	signUpText.setAlpha(0.5F);
    	signUpImage.setEnabled(false);
    	signUpImage.setAlpha(0.5F);
    	signUpLaterText.setEnabled(false);
    	signUpLaterText.setAlpha(0.5F);
    	signUpLaterImage.setEnabled(false);
        signUpLaterImage.setAlpha(0.5F);
    }
    
    private void enableInputs() {
    	emailField.setEnabled(true);
    	passwordField.setEnabled(true);
    	// The sign-in button is enabled here whatever the fields hold; the text watchers recompute
    	// it on the next edit.
    	signInButton.setEnabled(true);
    	forgotPasswordText.setEnabled(true);
    	forgotPasswordText.setAlpha(1.0F);
    	forgotPasswordImage.setEnabled(true);
    	forgotPasswordImage.setAlpha(1.0F);
        emailDeleteButton.setEnabled(true);
        passwordDeleteButton.setEnabled(true);
    	signUpText.setEnabled(true);
    	signUpText.setAlpha(1.0F);
    	signUpImage.setEnabled(true);
    	signUpImage.setAlpha(1.0F);
    	signUpLaterText.setEnabled(true);
    	signUpLaterText.setAlpha(1.0F);
    	signUpLaterImage.setEnabled(true);
        signUpLaterImage.setAlpha(1.0F);
    }
    
    private void showErrorDialog(String message) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(message);
    	builder.setCancelable(false);
    	builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				enableInputs();
			}
    		
    	});
        if (!isFinishing()) {
            builder.show();
        }
    }
    
    private void attemptSignIn() {
    	
    	// These checks repeat canSubmit, so a click that arrives with an empty field does nothing.
    	if(!hasEmail() ) {
    		return;
    	}
    	
    	if(!hasPassword() ) {
            return;
        }
    	
    	// Without a network the task is not started, the inputs are never disabled, and only the
    	// no-network dialog appears.
    	if(!ConnectivityHelper.isNetworkAvailable(this)) {
            ConnectivityHelper.showNoNetworkDialog(this);
    		return;
    	}
    	
    	LoginTask loginTask = new LoginTask();
    	// The single URL comes from AppPrefs.serverUrl, given a fallback address, and
    	// doInBackground reads it as url[0].
    	loginTask.execute(new String[] { AppPrefs.serverUrl(this, "https://sdl.example/login_cli.php") });
    }
    
    private void setupTextWatchers() {
        emailField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is hidden while the field is empty and shown as soon as it has
                // one character.
                if(s.length() == 0) {
                	emailDeleteButton.setVisibility(View.GONE);
                }else {
                	emailDeleteButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // keep the submit button updated correctly
                updateSignInButton();
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 0) {
                	passwordDeleteButton.setVisibility(View.GONE);
                }else {
                	passwordDeleteButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // keep the submit button updated correctly
                updateSignInButton();
            }
        });
    }
    
    @Override
    public void onClick(View v) {
        // Each text link and its image button lead to the same action.
        switch(v.getId()) {
	        case R.id.btn_sign_in:
	            attemptSignIn();
	            break;
	        case R.id.btn_forgot_password:
                openForgotPassword();
                break;
            case R.id.btn_sign_up:
                openSignUp();
                break;
            case R.id.btn_sign_up_later:
            case R.id.btn_img_sign_up_later:
                // The sign-up-later screen opens on top of this one, and this screen is not
                // finished.
                Intent intent = new Intent(this, SignupLaterActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_img_sign_up:
            	openSignUp();
            	break;
            case R.id.btn_img_forgot_password:
            	openForgotPassword();
            	break;
            case R.id.btn_signin_email_delete:
                clearEmail();
                break;
            case R.id.btn_signin_password_delete:
                clearPassword();
                break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        
        emailField = findViewById(R.id.input_email);
        passwordField = findViewById(R.id.input_password);
        
        emailDeleteButton = findViewById(R.id.btn_signin_email_delete);
        emailDeleteButton.setOnClickListener(this);
        passwordDeleteButton = findViewById(R.id.btn_signin_password_delete);
        passwordDeleteButton.setOnClickListener(this);
        
        forgotPasswordText = findViewById(R.id.btn_forgot_password);
        forgotPasswordText.setOnClickListener(this);
        forgotPasswordImage = findViewById(R.id.btn_img_forgot_password);
        forgotPasswordImage.setOnClickListener(this);
        signInButton = findViewById(R.id.btn_sign_in);
        signInButton.setOnClickListener(this);
        signUpText = findViewById(R.id.btn_sign_up);
        signUpText.setOnClickListener(this);
        signUpImage = findViewById(R.id.btn_img_sign_up);
        signUpImage.setOnClickListener(this);
        signUpLaterText = findViewById(R.id.btn_sign_up_later);
        signUpLaterText.setOnClickListener(this);
        signUpLaterImage = findViewById(R.id.btn_img_sign_up_later);
        signUpLaterImage.setOnClickListener(this);
        // Asks for one location fix with fine accuracy. The null looper delivers it on the calling
        // thread's looper, here the main thread, to onLocationChanged.
        locMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        Criteria crit = new Criteria();
        crit.setAccuracy(Criteria.ACCURACY_FINE);
        locMgr.requestSingleUpdate(crit,this,null);
        setupTextWatchers();
    }

    @Override
    public void onThermalEvent(DeviceEvent deviceEvent) {

    }

    @Override
    public void onSigninStarted() {

    }

    @Override
    public void openReminder() {
        Intent intent = new Intent(this, ReminderActivity.class);
        startActivity(intent);
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	public void onLocationChanged(Location currloc) {
		// The new coordinates are reverse-geocoded into at most one address, on the main thread
		// where the update arrives.
		Geocoder gc = new Geocoder(this);
		Address addr;

		try {
			lat = currloc.getLatitude();
			longi = currloc.getLongitude();

			List<Address> list = gc.getFromLocation(lat, longi, 1);


			if (list != null && list.size() > 0) {
				addr = list.get(0);
			}
		}catch (IOException e) {
			// getFromLocation throws IOException when the lookup cannot be made, for example
			// without a network; the error is only printed, and lat and longi keep the new fix.
			e.printStackTrace();
		}

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}
}
