package com.midelin.SeekThermal;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import app.settings.AppPreferences;

public class SplashActivity extends Activity
{
	/**
	 * This is static, so once it is raised to 1000 it stays there for every later splash in the
	 * same process.
	 */
	static private long splashDelayMs = 10;
	private long remindRegisterDate;
	
	private void requestAppPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On M and later, the main activity is opened only from onRequestPermissionsResult.
			requestPermissions(new String[]{Manifest.permission.CAMERA, 
			                                Manifest.permission.ACCESS_FINE_LOCATION, 
			                                Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
		} else {
			// We're not M so assume all permissions are available
			openMainActivity();
		}
	}
	
	private void openMainActivity() {
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		// finish keeps Back on the main activity from returning to the splash screen.
		this.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
	
		// Use a longer splash delay when no stored date is present yet
		if ((remindRegisterDate = AppPreferences.getRemindRegisterDate(this)) == 0)
		{
			splashDelayMs = 1000;
		}

		// Request camera and other permissions in M and later versions
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				requestAppPermissions();
			}
		}, splashDelayMs);

		AppPreferences.getLatestPageVersion(this);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);		

		// An interrupted request comes back with empty arrays: it is taken as cancelled.
		if (permissions.length == 0)
			return;

		// Only the camera permission is checked
		String permission = permissions[0];

		// Camera is requested first, so it is expected as permissions[0]. Any other first entry
		// neither opens nor finishes anything.
		if (permission.compareTo(Manifest.permission.CAMERA) == 0) {
			// A denied camera permission ends the app without opening the main activity.
			if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
				Toast.makeText(this, "Please grant the camera permission in order to use the Heatlens app",
						Toast.LENGTH_LONG).show();
				this.finish();
			} else {
				openMainActivity();
			}
		}

	}
}
