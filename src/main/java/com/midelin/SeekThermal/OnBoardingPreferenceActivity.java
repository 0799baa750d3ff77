package com.midelin.SeekThermal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class OnBoardingPreferenceActivity extends Activity implements
		View.OnClickListener {
	private static final String TAG = OnBoardingPreferenceActivity.class.getSimpleName();

	/**
	 * Needs the layout from setContentView first: the fragment goes into preference_container and
	 * the three buttons are looked up in it. A recreated screen gets its fragment back from the
	 * saved state, so the fragment is added only when the container has none.
	 */
	protected void setupViews() {
		if (getFragmentManager().findFragmentById(R.id.preference_container) == null)
			getFragmentManager().beginTransaction()
				.add(R.id.preference_container, new OnBoardingPreferenceFragment())
				.commit();

		this.findViewById(R.id.set_image_and_video).setOnClickListener(this);
		this.findViewById(R.id.done).setOnClickListener(this);
		this.findViewById(R.id.skip).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Done and Skip end onboarding the same way. finish() only marks this screen for closing,
		// so startActivity after it still runs.
		case R.id.done:
		case R.id.skip:
			// onboarding complete.
			finish();
			startActivity(new Intent(this, MainActivity.class));
			break;
		case R.id.set_image_and_video:
			Intent intent = new Intent(this, PreferencePage.class);
			intent.putExtra("launch_fragment_name", "ImageAndVideo");
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so these calls stay ahead
		// of setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onboarding_preference);

		setupViews();
	}
	
	
}
