/*
 * Holds a screen while the device is not ready, and shows its initialisation, firmware downgrade
 * and firmware update dialogs. DeviceInfo reaches it through the AlertListener and
 * FirmwareUpdateListener methods, and most of these post their dialog work through runOnUiThread
 * so it runs on the UI thread whichever thread calls them. Listeners are added in onStart and
 * removed in onStop and onDestroy, which also dismiss every open dialog. onResume closes the
 * screen once deviceInfo reports the device ready. The four dialog fields track what is open so
 * later callbacks can dismiss it.
 */
package com.midelin.SeekThermal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.midelin.Dalnolor.DeviceEvent;

public class ReminderActivity extends Activity implements AlertListener,
		FirmwareUpdateListener, View.OnClickListener {
	/**
	 * Static, so it is shared by every instance and visible to the rest of the package; set by the
	 * back key and cleared on each resume.
	 */
	static boolean backPressed;
	private DeviceInfo deviceInfo;
	private ProgressDialog updateProgressDialog;
	private ProgressDialog initProgressDialog;
	private String fileFolderName = "";

	private AlertDialog downgradeDialog;
	private AlertDialog updateResultDialog;

	/**
	 * Dismisses each open dialog and clears its field, so later callbacks see nothing open.
	 */
	private void dismissDialogs() {
		if (initProgressDialog != null) {
			initProgressDialog.dismiss();
			initProgressDialog = null;
		}
		if (downgradeDialog != null) {
			downgradeDialog.dismiss();
			downgradeDialog = null;
		}
		if (updateProgressDialog != null) {
			updateProgressDialog.dismiss();
			updateProgressDialog = null;
		}
		if (updateResultDialog != null) {
			updateResultDialog.dismiss();
			updateResultDialog = null;
		}
	}

	private void openImageViewer() {
		Intent intent = new Intent(this, ImageViewerActivity.class);
		startActivity(intent);
	}

	private void initPlaceholder() {
	}

	@Override
	public void onInitFailed(DeviceEvent deviceEvent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (initProgressDialog != null)
					initProgressDialog.dismiss();
				// The screen closes when device initialisation fails.
				finish();
			}
		});
	}

	@Override
	public void onUpdateFailed(DeviceEvent deviceEvent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (updateResultDialog != null) {
					updateResultDialog.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(ReminderActivity.this);
				builder.setCancelable(true);
				builder.setMessage(getString(R.string.firmware_update_fail));
				builder.setTitle(getString(R.string.firmware_update_fail_title));
				// The failure dialog lives only in this local and the field is cleared below, so
				// the dismiss helpers leave it for the user to close.
				AlertDialog failDialog = builder.create();

				// Each show here and below is skipped once the activity is finishing, since its
				// window may already be going away.
				if (!isFinishing())
					failDialog.show();
				updateResultDialog = null;
			}
		});
	}

	@Override
	public void onUpdateComplete() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (updateProgressDialog != null) {
					updateProgressDialog.dismiss();
					updateProgressDialog = null;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(ReminderActivity.this);
				// Not cancelable, so this result stays until hideUpdateComplete or a dismiss
				// helper closes it.
				builder.setCancelable(false);
				builder.setMessage(getString(R.string.firmware_update_complete));
				builder.setTitle(getString(R.string.firmware_update_complete_title));
				updateResultDialog = builder.create();

				if (!isFinishing())
					updateResultDialog.show();
			}
		});
	}

	@Override
	public void onInitStarted() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initProgressDialog = new ProgressDialog(ReminderActivity.this);
				initProgressDialog.setTitle(getString(R.string.device_init_title));
				initProgressDialog.setMessage(getString(R.string.device_init_msg));
				// Not cancelable; it closes through onInitFailed or the dismiss helpers.
				initProgressDialog.setCancelable(false);
				if (!isFinishing())
					initProgressDialog.show();
			}
		});
	}

	@Override
	public void onDowngradePrompt(final DeviceEvent deviceEvent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ReminderActivity.this);
				builder.setCancelable(true);
				// Cancelling the dialog counts as declining. A dismiss from the helpers calls
				// neither listener, so deviceInfo then gets no answer.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						deviceInfo.declineDowngrade(deviceEvent);
					}
				});

				DialogInterface.OnClickListener downgradeOkListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deviceInfo.acceptDowngrade(deviceEvent);
					}
				};
				DialogInterface.OnClickListener downgradeCancelListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deviceInfo.declineDowngrade(deviceEvent);
					}
				};
				// Negative declines and positive accepts, each handing the same event back to
				// deviceInfo.
				builder.setNegativeButton(getString(R.string.firmware_downgrade_cancel), downgradeCancelListener);
				builder.setPositiveButton(getString(R.string.firmware_downgrade_ok), downgradeOkListener);
				builder.setMessage(getString(R.string.fimware_downgrade_msg));
				builder.setTitle(getString(R.string.firmware_downgrade_title));
				downgradeDialog = builder.create();
				if (!isFinishing())
					downgradeDialog.show();
			}
		});
	}

	@Override
	public void hideUpdateComplete() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (updateResultDialog != null) {
					updateResultDialog.dismiss();
					updateResultDialog = null;
				}
			}
		});
	}

	@Override
	public void hideUpdateProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (updateProgressDialog != null) {
					updateProgressDialog.dismiss();
					updateProgressDialog = null;
				}
			}
		});
	}

	@Override
	public void showUpdateProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				updateProgressDialog = new ProgressDialog(ReminderActivity.this);
				// Not cancelable; onUpdateComplete, hideUpdateProgress or a dismiss helper closes
				// it.
				updateProgressDialog.setCancelable(false);
				updateProgressDialog.setMessage(getString(R.string.firmware_update_in_progress));
				if (!isFinishing())
					updateProgressDialog.show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Any click that reaches this listener, whatever the view, opens the image viewer.
		openImageViewer();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_reminder);

		initProgressDialog = null;
		deviceInfo = DeviceInfo.getInstance(this
				.getApplicationContext());
		fileFolderName = getResources().getString(R.string.file_folder_name);
		initPlaceholder();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceInfo.removeAlertListener(this);
		deviceInfo.removeUpdateListener(ReminderActivity.this);
		dismissDialogs();
	}

	/**
	 * Opens a fixed web page with ACTION_VIEW, in whichever app the system picks.
	 */
	public void onHelpClick(View view) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/")));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only records the back key; the event still goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPressed = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		backPressed = false;

		// Coming back to this screen after the device became ready closes it at once.
		if (deviceInfo.isDeviceReady()) {
			finish();
		}
	}

	@Override
	protected void onStart() {
		// Added before super.onStart, so callbacks can arrive as soon as the screen starts.
		deviceInfo.addAlertListener(this);
		deviceInfo.addUpdateListener(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Listeners and dialogs are dropped while the screen is hidden; onStart adds the listeners
		// again.
		deviceInfo.removeAlertListener(this);
		deviceInfo.removeUpdateListener(ReminderActivity.this);
		dismissDialogs();
		super.onStop();
	}

	@Override
	public void onEmpty() {
	}

	@Override
	public void dismissAllDialogs() {
		if (updateProgressDialog != null) {
			updateProgressDialog.dismiss();
			updateProgressDialog = null;
		}

		if (initProgressDialog != null) {
			initProgressDialog.dismiss();
			initProgressDialog = null;
		}

		if (downgradeDialog != null) {
			downgradeDialog.dismiss();
			downgradeDialog = null;
		}

		if (updateResultDialog != null) {
			updateResultDialog.dismiss();
			updateResultDialog = null;
		}
	}
}
