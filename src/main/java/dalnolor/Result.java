/*
 * Operation outcomes, with success as 0. The codes fall into sparse ranges: general errors 1 to 9,
 * device 64 to 67, permission and memory 128 to 130, path and file 192 to 194, and firmware 257 to
 * 260. The codes are stored without an accessor, so callers compare constants rather than numbers.
 */
package dalnolor;

public enum Result {
	DalnolorResultSuccess(0),
	DalnolorResultGeneralFailure(1),
	DalnolorResultUnimplemented(2),
	DalnolorResultDeprecated(3),
	DalnolorResultInvalidParameter(4),
	DalnolorResultInvalidOperation(5),
	DalnolorResultNotRegistered(6),
	DalnolorResultInvalidAppHandle(7),
	DalnolorResultBufferTooSmall(8),
	DalnolorResultLutNotFound(9),
	DalnolorResultInvalidDeviceHandle(64),
	DalnolorResultDeviceNotFound(65),
	DalnolorResultDeviceCommError(66),
	DalnolorResultDeviceImagingError(67),
	DalnolorResultPermissionsError(128),
	DalnolorResultSystemMemoryError(129),
	DalnolorResultDiskMemoryError(130),
	DalnolorResultInvalidPath(192),
	DalnolorResultIOError(193),
	DalnolorResultFileExists(194),
	DalnolorResultFirmwareWriteInProgress(257),
	DalnolorResultFirmwareVerifyInProgress(258),
	DalnolorResultFirmwareWriteFailed(259),
	DalnolorResultFirmwareVerifyFailed(260);

	private final int value;



	Result(final int newValue) {
		value = newValue;
	}

}
