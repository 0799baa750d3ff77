/*
 * Declares the camera contract: frame specs for the raw, thermal, color and filtered stages, the
 * operation mode, view and stream setup, and identity queries. It also defines enums for
 * connection state, model, field of view and twist mode. FrameAcquirer sizes its frames from
 * getRawSpec's byte count and reads frames only while the session is IMAGING.
 */
package com.midelin.Dalnolor;

import android.content.Context;
import android.view.Surface;

import dalnolor.OperationMode;
import dalnolor.Result;

public interface SeekDevice
{
    class LiveStreamHolder {
        public VideoStreamDisplay2 view;

        public LiveStreamHolder(VideoStreamDisplay2 view) {
            this.view = view;
        }
    }

    static enum TwistMode {
        NONE,
        FIXED,
        MANUAL_TWIST;
    }

    /**
     * FrameAcquirer's image task reads nothing and returns in any state other than IMAGING.
     */
    static enum DeviceState
    {
        NONE,
        DISCONNECTED,
        INITIALIZING,
        READY,
        IMAGING,
        DISCONNECT_REQUESTED;
    }

    enum DeviceModel {
        COMPACT,
        COMPACT_XR,
        COMPACT_FF,
        COMPACT_XR_FF,
        COMPACT_PRO,
        COMPACT_PRO_XR,
        COMPACT_PRO_FF,
        COMPACT_PRO_XR_FF;
    }

    static enum FovType {
        NONE,
        WIDE_FOV,
        NARROW_FOV,
        WIDE_FOV324
    }

    interface OpenCallback
    {
        void onOpenResult(SeekDevice sender, int result);
    }

    DalnolorNativeLib.FrameSpec getRawSpec();

    DalnolorNativeLib.FrameSpec getThermalSpec();

    DalnolorNativeLib.FrameSpec getColorSpec();

    DalnolorNativeLib.FrameSpec getFilteredSpec();


    Result setOperationMode(OperationMode operationMode);

    VideoStreamDisplay2 createView(Context context, Surface surface) throws DalnolorException;

    Result unregisterStream(ThermalSource thermalSource);

    boolean isPro();

    FovType getFovType();

    int getFrameRate();

    /**
     * Unlike the other identity getters, this one can throw DalnolorException.
     */
    String getSerial() throws DalnolorException;

    String getFirmwareName();

    String getModelName();

    String getVersionInfo();

    DeviceModel getDeviceModel();
}
