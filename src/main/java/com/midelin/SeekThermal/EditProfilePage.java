/*
 * Shows the signed-in user's profile as a preference screen where the user can change name,
 * location and password, or sign out. The activity hosts SettingsFragment through pushFragment and
 * popFragment, counting pushed fragments in fragmentLevel so that Back closes the page once the
 * root is popped. Clicking an editable entry first checks connectivity, then opens a dialog whose
 * save button sends a ProfileUpdateRequest through ApiTask. Stored values and the shown title or
 * summary change only when the server replies with status "success". Signing out clears the stored
 * user fields and finishes the activity.
 */
package com.midelin.SeekThermal;

import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.midelin.SeekThermal.restful.ApiTask;
import com.midelin.SeekThermal.restful.ApiResponse;
import com.midelin.SeekThermal.restful.ProfileUpdateRequest;

import app.settings.DebugLog;
import app.settings.ScreenOrientationListener;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditProfilePage extends PreferenceActivity
{
	private static final String TAG = EditProfilePage.class.getSimpleName();
	/**
	 * Starts at -1 for no fragment; the first push makes it 0, the root level.
	 */
	private int fragmentLevel = -1;
	private OrientationEventListener orientationListener;
	private TextView headerView;
	
	/**
	 * Handles clicks on five preferences. It is registered as a shared-preference listener between
	 * onResume and onPause, but its change callback does nothing.
	 */
	public static class SettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener, OnPreferenceClickListener
	{

		private Preference userNamePref;
		private Preference userEmailPref;
		private Preference userLocationPref;
		private Preference changePasswordPref;
		private Preference signOutPref;


		@SuppressWarnings("deprecation")
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.edit_profile_preference);
		}

		@Override
		public void onPause() {
			super.onPause();
			// Mirrors the registration in onResume, so the listener is held only while the
			// fragment is resumed.
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	    {

		}

		/**
		 * getActiveNetworkInfo returns null when no network is active, which is treated as
		 * offline.
		 */
		private boolean isNetworkAvailable() {
			ConnectivityManager cm =
					(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			return activeNetwork != null && activeNetwork.isConnected();
		}

		/**
		 * Sends a change for the location or password key; any other key builds a request but
		 * sends nothing. Each request carries the stored auth token and user id.
		 */
		private void sendProfileUpdate(final String key, final String value) {
			DebugLog.debug(TAG, "onSharedPreferenceChanged# key: " + key);

			final ProfileUpdateRequest request = new ProfileUpdateRequest();
			// The answer may come after the page has closed, when getActivity() is null.
			final Context context = getActivity().getApplicationContext();
			ApiTask api;
			switch(key) {
				case "user_location_key":
					request.authToken = AppPrefs.getAuthToken(getActivity());
					request.userId = AppPrefs.getUserId(getActivity());
					request.location = value;
					api = ApiTask.getInstance(getActivity());
					api.updateProfile(request, new Callback<ApiResponse>() {
						@Override
						public void success(ApiResponse apiResponse, Response response) {
							if("success".equals(apiResponse.status)) {
								// Local storage is updated only after the server confirms, so a
								// failed call leaves the old location in place.
								AppPrefs.setUserLocation(context, value);
								// The screen summary switches to the new location only on success.
								findPreference(key).setSummary(value);
							}else {
								DebugLog.debug(TAG, "Change location failed");
							}
						}

						@Override
						public void failure(RetrofitError error) {
							DebugLog.debug(TAG, "Change location failed");
						}
					});
					break;
				case "change_password":
					request.authToken = AppPrefs.getAuthToken(getActivity());
					request.userId = AppPrefs.getUserId(getActivity());
					request.password = value;

					api = ApiTask.getInstance(getActivity());
					api.updateProfile(request, new Callback<ApiResponse>() {
						@Override
						public void success(ApiResponse apiResponse, Response response) {
							if ("success".equals(apiResponse.status)) {
								// The new password is stored locally only after the server accepts
								// it.
								AppPrefs.setPassword(context, value);
							} else {
								DebugLog.debug(TAG, "Change password failed");
							}
						}

						@Override
						public void failure(RetrofitError error) {
							DebugLog.debug(TAG, "Change password failed");
						}
					});
					break;
				default:
					break;
			}
		}

		/**
		 * Returns true when the click was handled. It returns false when offline or when the key
		 * is unknown.
		 */
		@Override
		public boolean onPreferenceClick(final Preference preference)
	    {
			final String key = preference.getKey();
			DebugLog.debug(TAG, "onPreferenceClick# key: " + key);
			switch(key) {
				case "user_name_key":
					// When offline, shows an information dialog whose OK button only closes it,
					// and opens no editor.
					if(!isNetworkAvailable()) {
						new AlertDialog.Builder(getActivity())
								.setMessage(R.string.no_network_connection_title)
								.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

									}
								})
								.show();
						return false;
					}
					LayoutInflater inflater = LayoutInflater.from(getActivity());
					final View dialogView = inflater.inflate(R.layout.dialog_change_user_name, null);
					final EditText firstNameInput = dialogView.findViewById(R.id.first_name);
					final EditText lastNameInput = dialogView.findViewById(R.id.last_name);
					// Both fields start with the stored names.
					firstNameInput.setText(AppPrefs.getUserFirstName(getActivity()));
					lastNameInput.setText(AppPrefs.getUserLastName(getActivity()));
					final AlertDialog changeUserNameDialog = new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.pref_username))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.save_change), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									EditText firstNameInput = dialogView.findViewById(R.id.first_name);
									EditText lastNameInput = dialogView.findViewById(R.id.last_name);
									final String firstName = firstNameInput.getText().toString();
									final String lastName = lastNameInput.getText().toString();

									final ProfileUpdateRequest request = new ProfileUpdateRequest();
									final Context context = getActivity().getApplicationContext();
									request.authToken = AppPrefs.getAuthToken(getActivity());
									request.userId = AppPrefs.getUserId(getActivity());
									request.firstName = firstName;
									request.lastName = lastName;
									ApiTask api = ApiTask.getInstance(getActivity());
									api.updateProfile(request, new Callback<ApiResponse>() {
										@Override
										public void success(ApiResponse apiResponse, Response response) {
											if ("success".equals(apiResponse.status)) {
												// The display name is first name, one space, then
												// last name; for example, "A" and "B" give "A B".
												final String newUserName = firstName + " " + lastName;
												preference.setTitle(newUserName);
												AppPrefs.setUserName(context, newUserName);
												AppPrefs.setUserFirstName(context, firstName);
												AppPrefs.setUserLastName(context, lastName);
											} else {
												DebugLog.debug(TAG, "Change user name failed");
											}
										}

										@Override
										public void failure(RetrofitError error) {
											DebugLog.debug(TAG, "Change user name failed");
										}
									});
								}
							}).setNegativeButton(R.string.cancel, null).setView(dialogView).create();
					// One watcher serves both fields; save is enabled only while both trimmed
					// values are non-empty.
					TextWatcher watcher = new TextWatcher()
					{

						public void afterTextChanged(Editable s)
						{
							String first = firstNameInput.getText().toString();
							String last = lastNameInput.getText().toString();
							changeUserNameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
									!TextUtils.isEmpty(first.trim()) && !TextUtils.isEmpty(last.trim()));
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{
						}

						public void onTextChanged(CharSequence s, int start, int before, int count)
						{
						}
					};

					firstNameInput.addTextChangedListener(watcher);
					lastNameInput.addTextChangedListener(watcher);
					changeUserNameDialog.show();
					return true;
				case "user_email_key":
					// The email entry only shows the stored address; the click is consumed without
					// opening an editor.
					return true;
				case "user_location_key":
					if(!isNetworkAvailable()) {
						new AlertDialog.Builder(getActivity())
								.setMessage(R.string.no_network_connection_title)
								.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

									}
								})
								.show();
						return false;
					}
					final EditText locationInput = new EditText(getActivity());
					// The field starts with the stored location.
					locationInput.setText(AppPrefs.getUserLocation(getActivity()));
					final AlertDialog changeLocationDialog = new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.location_stamp))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.save_change), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											String newLocation = locationInput.getText().toString();
											// key here is "user_location_key", so
											// sendProfileUpdate takes its location branch.
											sendProfileUpdate(key, newLocation);
										}
									}).setNegativeButton(R.string.cancel, null).setView(locationInput).create();
					locationInput.addTextChangedListener(new TextWatcher()
					{
						
						public void afterTextChanged(Editable s)
						{
							
							String newLocation = locationInput.getText().toString();
							// Blank or whitespace-only input disables save; the value sent is the
							// untrimmed text.
							changeLocationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(newLocation.trim()));
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{
						}

						public void onTextChanged(CharSequence s, int start, int before, int count)
						{
						}
					});
					changeLocationDialog.show();
					return true;
				case "change_password":
					if(!isNetworkAvailable()) {
						new AlertDialog.Builder(getActivity())
								.setMessage(R.string.no_network_connection_title)
								.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

									}
								})
								.show();
						return false;
					}
					final EditText passwordInput = new EditText(getActivity());
					// The password field always starts empty; the current password is never shown.
					passwordInput.setText("");
					final AlertDialog changePasswordDialog = new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.change_password))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.save_change), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											String newPassword = passwordInput.getText().toString();
											// The password is sent exactly as typed; trimming is
											// used only to decide whether save is enabled.
											sendProfileUpdate(key, newPassword);
										}
									}).setNegativeButton(R.string.cancel, null).setView(passwordInput).create();
					passwordInput.addTextChangedListener(new TextWatcher()
					{
						
						public void afterTextChanged(Editable s)
						{
							String newPassword = passwordInput.getText().toString();
							changePasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(newPassword.trim()));
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{
						}

						public void onTextChanged(CharSequence s, int start, int before, int count)
						{
						}
					});
					changePasswordDialog.show();
					// The dialog buttons exist only once the dialog is shown, so save is disabled
					// here. The watcher enables it after a non-blank password is typed.
					changePasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					return true;
				case "sign_out":
					SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
					// Unregistering first keeps the writes that follow from calling back into this
					// fragment.
					preferences.unregisterOnSharedPreferenceChangeListener(this);
					preferences.edit().putString("change_password", null).apply();
					AppPrefs.setUserName(getActivity(), null);
					AppPrefs.setUserFirstName(getActivity(), null);
					AppPrefs.setUserLastName(getActivity(), null);
					AppPrefs.setUserCredentials(getActivity(), null, null);
					AppPrefs.setUserLocation(getActivity(),null);
					// Closing the activity ends the page without going through popFragment.
					getActivity().finish();
					return true;
				default:
					break;
			}
			return false;
	    }

		@Override
		public void onResume() {
			super.onResume();
			// Sets the shared header each time the fragment resumes.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			((EditProfilePage)getActivity()).setHeaderText(getString(R.string.preference_edit_profile));
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// Each key must match a preference defined in edit_profile_preference; findPreference
			// returns null for an absent key.
			userNamePref = findPreference("user_name_key");
			// The name entry shows the stored name as its title; email and location show theirs as
			// summaries.
			userNamePref.setTitle(AppPrefs.getUserName(getActivity()));
			userNamePref.setOnPreferenceClickListener(this);

			userEmailPref = findPreference("user_email_key");
			userEmailPref.setSummary(AppPrefs.getUserEmail(getActivity()));
			userEmailPref.setOnPreferenceClickListener(this);

			userLocationPref = findPreference("user_location_key");
			userLocationPref.setSummary(AppPrefs.getUserLocation(getActivity()));
			userLocationPref.setOnPreferenceClickListener(this);

			changePasswordPref = findPreference("change_password");
			changePasswordPref.setOnPreferenceClickListener(this);

			signOutPref = findPreference("sign_out");
			signOutPref.setOnPreferenceClickListener(this);
		}
	}

	private void initOrientationListener()
	{
		// Enabled in onResume and disabled in onPause, so it only runs while the page is visible.
		orientationListener = new ScreenOrientationListener(this, 5);
	}
	
	/*
	 * Sets background of the page to black. This is done by getting the parent of the listview that manages the preferences list and setting its background to black.
	 */
	private void setBlackBackground()
	{
		((View) getListView().getParent()).setBackgroundColor(Color.BLACK);
	}
	
	/*
	 * Setup the page's action bar. All main properties are are set here.
	 */
	@SuppressWarnings("deprecation")
	private void setupActionBar()
	{
		// Replaces the standard title with a custom view. Its back arrow goes through popFragment,
		// and its header text is set by the shown fragment.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		View customNav = getLayoutInflater().inflate(R.layout.preference_actionbar, null);
		actionBar.setCustomView(customNav, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.FILL_PARENT));
		customNav.findViewById(R.id.back_arrow).setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				popFragment();
			}
		});
		// setHeaderText depends on this field, so the action bar has to be built before any
		// fragment resumes.
		headerView = customNav.findViewById(R.id.header);
	}
	
	/*
	 * Final setting up of the page.
	 */
	private void setupPage()
	{
		// The action bar is built before the fragment is pushed, so headerView exists by the time
		// SettingsFragment.onResume calls setHeaderText.
		initOrientationListener();
		setBlackBackground();
		setupActionBar();
		pushFragment(new SettingsFragment());
	}
	
	private void setHeaderText(String text)
	{
		headerView.setText(text);
	}

	/*
	 * Return the page to the previous fragment.
	 */
	public void popFragment()
	{
		// Example: after the single push the level is 0; Back drops it to -1 and finishes the
		// activity instead of popping the root fragment off the back stack.
		fragmentLevel--;

		DebugLog.debug(TAG, "popFragment# stack level: " + fragmentLevel);
		if(fragmentLevel >= 0)
			getFragmentManager().popBackStack();
		else
			finish();
	}
	
	/*
	 * Replace the page with a sub-fragment.
	 */
	public void pushFragment(Fragment frag)
	{
		fragmentLevel++;

		DebugLog.debug(TAG, "pushFragment# fragment: " + frag + " stack level: " + fragmentLevel);
		// Each push is added to the back stack, so one popBackStack undoes exactly one push.
		getFragmentManager().beginTransaction().replace(android.R.id.content, frag).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();
	}

	private void setupPreferences()
	{
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features and the fullscreen flag are set before super.onCreate, ahead of any
		// content being installed.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setupPreferences();
		setupPage();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back goes through popFragment so that fragmentLevel stays in step with the fragment back
		// stack.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			popFragment();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
    protected void onPause()
	{
		super.onPause();
		// The orientation listener runs only while the page is in the foreground; onResume enables
		// it again.
		orientationListener.disable();
	}
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onResume()
	{
		super.onResume();
		orientationListener.enable();
	}
}
