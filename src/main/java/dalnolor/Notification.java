/*
 * Device and firmware-update event kinds, coded 0 to 6 in declaration order; the code field has no
 * accessor.
 */
package dalnolor;

public enum Notification {
	DalnolorNotificationDeviceAdded(0),
	DalnolorNotificationDeviceRemoved(1),
	DalnolorNotificationUpdateInProgress(2),
	DalnolorNotificationUpdateCompleteRestartNeeded(3),
	DalnolorNotificationDeviceDiscovered(4),
	DalnolorNotificationDowngradeRequired(5),
	DalnolorNotificationUpdateCompleteSoftResetComplete(6);

	private final int value;



	Notification(final int newValue) {
		value = newValue;
	}

}
