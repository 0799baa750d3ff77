/*
 * Device run states (sleep, run, and run with AGC disabled), coded 0 to 2 and exposed by getValue.
 */
package dalnolor;

public enum OperationMode {
	DalnolorOperationModeSleep(0),
	DalnolorOperationModeRun(1),
	DalnolorOperationModeDisableAGC(2);


	private final int value;

	OperationMode(final int newValue) {
		value = newValue;
	}

	public int getValue() { return value; }
}
