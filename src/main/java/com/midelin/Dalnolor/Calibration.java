package com.midelin.Dalnolor;

/**
 * Calibration of a device.
 */
public class Calibration {

  /**
   * A running calibration; cancel stops it at its next step.
   */
  public static class CalibrationTask {

    private volatile boolean cancelled = false;

    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }
  }
}
