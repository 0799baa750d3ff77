/*
 * Manages one USB thermal imaging device on its own handler thread, from connection through
 * imaging to disconnection. open posts connectDevice, which runs command sequences that read
 * identity, lens, calibration table and sensor info into fields and direct buffers, then moves the
 * state to READY. setOperationMode queues start or sleep requests that later run on the same
 * handler. startImaging initialises the native library with the two buffers, then starts an
 * acquirer thread and a render thread; the render thread copies chunks into two alternating frame
 * buffers and pushes them to every registered view. The state field, guarded by this object, gates
 * most getters and the render loop, and disconnectDevice ends the session for good.
 */
package com.midelin.Dalnolor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import dalnolor.OperationMode;
import dalnolor.Result;
import usb.CustomRequests;
import usb.UsbState;
import logging.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extends HandlerThread so that connection, mode changes and the final release run one after
 * another on one looper thread, while frame acquisition and rendering run on the separate threads
 * started in startRenderThreads.
 */
public class DeviceSession extends HandlerThread implements SeekDevice {

    /**
     * Holders for views made by createView; copy-on-write, so the render thread can iterate while
     * views are added or removed from other threads.
     */
    private final CopyOnWriteArrayList<LiveStreamHolder> streams;

    /**
     * Set from the lens setting read during connection; getFovType hides it while INITIALIZING.
     */
    FovType fovType;
    TwistMode twistMode;
    /**
     * Stays -1 until readDeviceInfo succeeds; getVersionInfo shows it with thVersion and tlId, and
     * tlId is final and never leaves -1.
     */
    int hwVersion;
    private int thVersion;
    private final int tlId;
    /**
     * Built by readModel as 0x followed by two hex digits per model word; keeps its initial value
     * if that read fails.
     */
    String uidHex;
    String firmwareName;

    /**
     * Set by readFirmwareVersion; getFrameRate and getDeviceModel both depend on it.
     */
    boolean xrSupport;
    private FrameAcquirer acquirer;
    /**
     * Monitor that waitForFrame waits on and releaseFrame notifies.
     */
    private final Object waitLock;
    /**
     * Read and written only while holding this object's monitor, through currentState and
     * setState.
     */
    private DeviceState state;

    /**
     * Native image-processing handle, or -1 when none exists; checked and changed under
     * DalnolorManager.getLock().
     */
    private long deviceHandle;
    UsbState usbState;
    /**
     * Two render targets, each sized for one raw frame at two bytes per pixel, filled in turn by
     * the render thread and locked while being filled.
     */
    private ByteBuffer frameBufferA;
    private ByteBuffer frameBufferB;

    final ByteBuffer infoBuffer;
    /**
     * 5 KiB table filled in 64-byte pieces by readTable and passed to DalnolorNativeLib.init
     * together with infoBuffer.
     */
    final ByteBuffer tableBuffer;
    private final Handler handler;
    private final CustomRequests requests;
    /**
     * Count of frame tasks posted but not yet released, guarded by this object; postFrameTask
     * raises it, releaseFrame lowers it, and entering READY or IMAGING resets it to 0.
     */
    private Integer pendingRequests = 0;
    /**
     * Frame formats fetched from the native library on first request and dropped by clearSpecCache
     * on every state change and on close, so a new handle is queried again.
     */
    private DalnolorNativeLib.FrameSpec rawSpec;
    private DalnolorNativeLib.FrameSpec filteredSpec;
    private DalnolorNativeLib.FrameSpec thermalSpec;
    private DalnolorNativeLib.FrameSpec colorSpec;

    /**
     * Mode-change requests from setOperationMode, guarded by locking the list itself; only the
     * last one queued before a drain runs.
     */
    private final ArrayList<PendingOperation> pendingOps;
    /**
     * Pairs the requested mode with the task that performs it on the handler thread.
     */
    private static class PendingOperation {
        public Runnable task;
        public OperationMode operation;
        public PendingOperation(OperationMode operation, Runnable task) {
            this.task = task;
            this.operation = operation;
        }
    }
    /**
     * Raw reply of the firmware info read in shutdownDevice; getSerial formats it and throws while
     * it is null.
     */
    byte[] versionBytes;
    /**
     * Static, so it is shared by every session: set from the native library after init and cleared
     * when any session becomes DISCONNECTED.
     */
    public static String deviceType;

    public DeviceSession(UsbState usbState, CustomRequests requests) {
        super("DalnolorDeviceHandler");

        fovType = FovType.NONE;
        twistMode = TwistMode.NONE;
        this.usbState = usbState;
        deviceHandle = -1;
        xrSupport = false;
        this.requests = requests;
        state = DeviceState.NONE;

        hwVersion = -1;
        thVersion = -1;
        tlId = -1;
        clearSpecCache();

        pendingOps = new ArrayList<>();
        pendingRequests = 0;
        waitLock = new Object();

        streams = new CopyOnWriteArrayList<>();
        tableBuffer = ByteBuffer.allocateDirect(5*1024);
        // 64 bytes, filled by readSensorInfo and read by isPro.
        infoBuffer = ByteBuffer.allocateDirect(0x40);
        tableBuffer.rewind();

        acquirer = null;
        uidHex = "0x000001";
        firmwareName = "Error";

        versionBytes = null;

        // Installed before start so that an exception escaping a task on this thread reaches
        // handleUncaught and disconnects the device.
        setUncaughtExceptionHandler(uncaughtHandler());
        setPriority(MAX_PRIORITY);
        // start must come before getLooper, which returns null for a thread that has not started
        // and otherwise blocks until the looper exists; the handler is therefore bound to this
        // session's own thread.
        start();
        handler = new Handler(getLooper());
    }

    public boolean isXrSupported() {
        return this.xrSupport;
    }

    /**
     * Connection runs on the handler thread. The callback receives 0 on success and 2 on a
     * DalnolorException. Any other exception reaches handleUncaught, which disconnects.
     */
    public void open(OpenCallback callback) {
        // Returns at once; the callback runs later on the handler thread.
        handler.post(() -> connectDevice(callback));
    }

    private void readFirmwareName() throws DalnolorException {
        // Selects a factory-settings range with SetFactorySettingsCmd(6, 8, 0), then reads 12
        // bytes; on success the bytes are decoded as UTF-8 and upper-cased into firmwareName.
        final CommandSequence sequence = new CommandSequence(requests, true);
        sequence.
                initHead().
                append(sequence.new SetFactorySettingsCmd(6, 8, 0)).
                append(sequence.new GetFactorySettingsCmd(12)).withCallback(new CommandSequence.Callback() {
                    @SuppressLint("NewApi")
                    @Override
                    public boolean onResult(int error, byte[] response) {
                        if (error == 0 ) {
                            firmwareName = new String(response, StandardCharsets.UTF_8).toUpperCase();
                            return true;
                        } else {
                            // On error firmwareName keeps its earlier value.
                            return false;
                        }
                    }
                });
        sequence.execute(getUsbState());
    }

    @Override
    public String getFirmwareName() {
        // Outside READY and IMAGING a fixed string is returned in place of the stored name, so a
        // value read during INITIALIZING is not yet exposed.
        if (currentState().equals(DeviceState.READY) ||
                currentState().equals(DeviceState.IMAGING) ) {

            return firmwareName;
        } else {
            return "0000000001";
        }
    }

    private void sendStartCommand() throws DalnolorException {
        // One SetIpModeCmd with the short payload 8; connectDevice sends it after the table and
        // sensor info are read and before entering READY.
        final CommandSequence sequence = new CommandSequence(requests, true);
        sequence.initHead().
                append(sequence.new SetIpModeCmd().withPayload(sequence.new ShortPayload((short) 8)));
        sequence.execute(usbState);
    }

    private void startRenderThreads() {
        // Kept in a field so that setState, sleepDevice and disconnectDevice can ask it to stop;
        // the render thread takes its chunks from it.
        acquirer = new FrameAcquirer(DalnolorManager.getInstanceOrNull(), requests, this);
        Thread daqThread = DalnolorManager.getInstanceOrNull().startThread(acquirer);
        final Runnable frameARunnable = frameARunnable();
        final Runnable frameBRunnable = frameBRunnable();
        // The render loop ends when the state leaves IMAGING, when takeReadyChunk returns null, or
        // on an interrupt, which also disconnects the device.
        Thread renderThread = DalnolorManager.getInstanceOrNull().startThread(new StoppableThread(DalnolorManager.getInstanceOrNull()) {
                @Override
                public void run() {
                    int frameCount = 0;
                    while (currentState().equals(DeviceState.IMAGING)) {
                        FrameAcquirer.Chunk chunk;
                        try {
                            long timeBefore = System.nanoTime();
                            // Blocks until the acquirer has a chunk; the wait is logged for each
                            // frame.
                            chunk = acquirer.takeReadyChunk();
                            long timeAfter = System.nanoTime();
                            long diff = timeAfter - timeBefore;
                            // Nanoseconds to whole milliseconds: a 12,500,000 ns wait logs 12 ms.
                            long diffMs = diff / (long) 1e6;
                            Logger.log("DAQ: waited: " + diffMs + " ms to get a frame to render");

                            if (chunk == null) {
                                return;
                            }
                            // The chunk is set to state 3 when taken here and to 4 just before it
                            // goes back through releaseChunk.
                            chunk.setState(3);
                        } catch (InterruptedException e) {
                            DalnolorManager.reportError(e);
                            e.printStackTrace();
                            disconnectDevice();
                            return;
                        } catch (NullPointerException e) {
                            DalnolorManager.reportError(e);
                            e.printStackTrace();
                            continue;
                        }

                        // alternate between the two frame buffers
                        if (frameCount % 2 == 0) {
                            synchronized (frameBufferA) {
                                synchronized (chunk) {
                                    frameBufferA.rewind();
                                    // put copies everything remaining in the chunk buffer, so a
                                    // chunk must hold no more than one raw frame of bytes; the
                                    // rewinds leave position 0 for the views that read it.
                                    frameBufferA.put(chunk.getFrameBuffer());
                                    frameBufferA.rewind();
                                    chunk.setState(4);
                                    acquirer.releaseChunk(chunk);
                                }
                            }
                            // Runs on the render thread and hands buffer A to each registered view
                            // through pushFrameToStreams.
                            frameARunnable.run();
                        } else {
                            synchronized (frameBufferB) {
                                synchronized (chunk) {
                                    frameBufferB.rewind();
                                    frameBufferB.put(chunk.getFrameBuffer());
                                    frameBufferB.rewind();
                                    chunk.setState(4);
                                    acquirer.releaseChunk(chunk);
                                }
                            }
                            frameBRunnable.run();
                        }
                        frameCount++;
                        Thread.yield();
                    }
                }
            });
        // The acquirer thread starts first, so chunks can be produced while the render thread
        // waits for them.
        daqThread.start();
        renderThread.setPriority(Thread.MAX_PRIORITY);
        renderThread.start();
    }

    /**
     * Clears the spec cache on every call, even one that changes nothing. When the old state is
     * DISCONNECTED the call returns without storing the new one, so DISCONNECTED is final for a
     * session. Moving into the state already held stores it and returns before any side effects.
     */
    private void setState(DeviceState newState) {
        synchronized (this) {
            DeviceState oldState = this.state;
            clearSpecCache();
            if (oldState.equals(DeviceState.DISCONNECTED)) {
                return;
            }

            this.state = newState;
            if (newState == oldState) return;
            switch (newState) {
                case INITIALIZING:
                    break;
                case READY:
                case IMAGING:
                    // Entering READY or IMAGING drops the count of outstanding frame tasks; this
                    // second lock is on the monitor already held, which Java allows.
                    synchronized (this) {
                        pendingRequests = 0;
                    }
                    break;
                case DISCONNECT_REQUESTED:
                    // Only asks the acquirer to stop; the native handle and views are left as they
                    // are.
                    if (acquirer != null) acquirer.requestStop();
                    break;
                case DISCONNECTED:
                    // Clearing the static model name affects every session, because deviceType is
                    // shared.
                    deviceType = null;
                    if (acquirer != null) {
                        acquirer.requestStop();
                    }
                // falls through intentionally
                case NONE:
                default:
                    break;
            }
        }
    }

    private static String formatVersion(byte[] versionBytes) {
        StringBuilder result = new StringBuilder();
        if (versionBytes.length != 4) {
            return "fixme";
        }
        for (int i = versionBytes.length-1; i>=0; i--) {
            result.append(versionBytes[i]);
            if (i != 0) {
                result.append(".");
            }
        }
        return result.toString();
    }

    private void closeDevice() {
        // Frees the native handle under the shared library lock and sets it to -1, so hasImageProc
        // becomes false and the spec getters throw until the next init.
        clearSpecCache();
        if (hasImageProc()) {
            synchronized (DalnolorManager.getLock()) {
                DalnolorNativeLib.deInit(deviceHandle);
                deviceHandle = -1;
            }
        }
    }

    private void unregisterAllStreams() {
        // Collects the views first and then unregisters each one, so removals do not touch the
        // list being walked.
        ArrayList<ThermalSource> views = new ArrayList<>();
        for (LiveStreamHolder liveStreamHolder : streams) {
            views.add(liveStreamHolder.view);
        }
        for (ThermalSource view : views) {
            unregisterStream(view);
        }
    }

    /**
     * Runs on the handler thread as a queued operation and does nothing outside READY. Each start
     * calls initImageProcessing again, which allocates fresh frame buffers for the new handle.
     */
    private void startImaging() {
        if (currentState().equals(DeviceState.READY)) {
            initImageProcessing();
            // Without image processing there are no frame buffers to render into: stay READY.
            if (!hasImageProc()) return;
            initStreams();
            final CommandSequence sequence = new CommandSequence(requests, true);
            sequence.
                    initHead().
                    append(sequence.new SetOpModeCmd().
                            withPayload(sequence.new OperationModePayload(OperationMode.DalnolorOperationModeRun)));
            // A failed run command is only reported; the session still enters IMAGING and starts
            // both threads.
            try {
                sequence.execute(getUsbState());
            } catch (DalnolorException e) {
                DalnolorManager.reportError(e);
            }
            // IMAGING must be set before startRenderThreads, since the render loop exits at once
            // in any other state.
            setState(DeviceState.IMAGING);
            startRenderThreads();
        }
    }

    /**
     * Maps the 16-bit focus setting: 0 and 65535 both give FIXED, 1 gives MANUAL_TWIST, and any
     * other value gives NONE.
     */
    final TwistMode toTwistMode(int mode) {
        switch (mode) {
            case 0:
            case 65535:
                return TwistMode.FIXED;
            case 1:
                return TwistMode.MANUAL_TWIST;
            default:
                return TwistMode.NONE;
        }
    }

    private void incrementPending() {
        synchronized (this) {
            pendingRequests += 1;
        }
    }

    /**
     * Runs while the state is INITIALIZING; each step executes its own command sequence, and any
     * DalnolorException ends the connection attempt in connectDevice.
     */
    private void initDevice() throws DalnolorException {
        shutdownDevice();
        readModel();
        readFirmwareName();
        readFirmwareVersion();
        readLensConfig();
    }

    private void readTable() throws DalnolorException {
        // Builds one sequence of 80 steps, because 5120 divided by 64 is 80; each step selects an
        // offset, reads 64 bytes and pauses 10. With that exact fit, the shortening of the last
        // read never takes effect.
        final CommandSequence sequence = new CommandSequence(requests, true);
        CommandSequence.Command head = sequence.initHead();

        tableBuffer.rewind();
        final int bufSize = 5*1024;
        final int USB_BULK_SIZE = 64;
        int maxOffset = bufSize;
        int maxLen = USB_BULK_SIZE;
        for (int i=0; i < maxOffset; i+=maxLen) {
            int maxRemaining = (bufSize - i);
            if (maxRemaining < maxLen) {
                maxLen = maxRemaining;
            }
            // Length and offset are passed halved. For i = 128 and 64-byte reads, the call is
            // SetFactorySettingsCmd(32, 64, 0).
            head.append(sequence.new SetFactorySettingsCmd(maxLen / 2, i / 2, 0));
            head.
                    append(sequence.new GetFactorySettingsCmd(maxLen)).withCallback(new CommandSequence.Callback() {
                        @Override
                        public boolean onResult(int error, byte[] buf) {
                            // A failed chunk writes nothing but still returns true, so the
                            // sequence goes on and the buffer position moves only for chunks that
                            // succeeded.
                            if (error == 0) {
                                tableBuffer.put(buf);
                            }
                            return true;
                        }
                    }).
                    append(sequence.new DelayCmd(10));
        }
        sequence.execute(getUsbState());

        tableBuffer.rewind();
        // getInt with an index ignores the position and reads bytes 96 to 99; order changes the
        // buffer's own byte order, which stays little-endian afterwards.
        thVersion = tableBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(96);
    }

    /**
     * Two bytes per raw pixel: a 160 by 120 raw frame gives 38,400-byte buffers. Throws when no
     * native handle exists, since getRawSpec needs one.
     */
    private void allocateFrameBuffers() {
        if (hasImageProc()) {
            DalnolorNativeLib.FrameSpec spec = getRawSpec();
            this.frameBufferA = ByteBuffer.allocateDirect(spec.getWidth() * spec.getHeight() *2);
            this.frameBufferB = ByteBuffer.allocateDirect(spec.getWidth() * spec.getHeight() *2);
        } else {
            throw new IllegalStateException("IP lib not initialized");
        }
    }

    /**
     * Native init writes the new handle as a little-endian 64-bit value into an 8-byte direct
     * buffer, and asLongBuffer reads it in that order. On a nonzero return deviceHandle is not
     * updated, which startImaging detects through hasImageProc. Exceptions, including the one from
     * allocateFrameBuffers, are reported, not thrown.
     */
    private void initImageProcessing() {
        ByteBuffer handleBuffer = ByteBuffer.allocateDirect(8);
        handleBuffer.order(ByteOrder.LITTLE_ENDIAN);
        handleBuffer.rewind();
        try {
            // Held across init, buffer allocation and the device-type query; hasImageProc takes
            // the same lock, so it cannot read the handle partway through.
            synchronized (DalnolorManager.getLock()) {
                int ret = DalnolorNativeLib.init(tableBuffer, infoBuffer, handleBuffer);
                LongBuffer longBuffer = handleBuffer.asLongBuffer();
                if (ret == 0) {
                    deviceHandle = longBuffer.get(0);
                    allocateFrameBuffers();
                    deviceType = DalnolorNativeLib.getDeviceType(deviceHandle);
                } else {
                    DalnolorManager.reportError(new DalnolorException(Result.DalnolorResultGeneralFailure,"IP_init returned: " + ret));
                }
            }
        } catch (Exception e) {
            DalnolorManager.reportError(e);
        }
    }

    private void readSensorInfo() throws DalnolorException {
        // Selects firmware info feature 21, then reads 64 bytes into infoBuffer from position 0;
        // the reply must fit the 64-byte buffer for put to succeed.
        final CommandSequence sequence = new CommandSequence(requests, true);
        CommandSequence.Command head = sequence.initHead();
        infoBuffer.rewind();
        final byte[] buf = new byte[0x40];
        head.append(sequence.new SetFirmwareInfoFeatureCmd((short) 21).withCallback(new CommandSequence.Callback() {
                    @Override
                    public boolean onResult(int error, byte[] result) {
                        return error == 0;
                    }
                }));
        head.append(sequence.new GetFirmwareInfoCmd(0x40).withPayload(sequence.new BytesPayload(buf)).withCallback(new CommandSequence.Callback() {
                    @Override
                    public boolean onResult(int error, byte[] result) {
                        // The case of a successful request and response should land here
                        if (error == 0) {
                            infoBuffer.put(result);
                        }
                        // TODO on error, provide a good UI
                        return true;
                    }
                }));
        head.append(sequence.new DelayCmd(10));
        sequence.execute(getUsbState());
    }

    private void clearSpecCache() {
        // Uses this object's lock, like the spec getters, so no getter can fill a cache entry in
        // the middle of a clear.
        synchronized (this) {
            rawSpec = null;
            filteredSpec = null;
            thermalSpec = null;
            colorSpec = null;
        }
    }

    private boolean hasImageProc() {
        // The handle is checked under the library lock that closeDevice and initImageProcessing
        // hold while changing it.
        synchronized (DalnolorManager.getLock()) {
            return deviceHandle != -1;
        }
    }

    /**
     * Any DalnolorException from a step reports 2 to the callback, and the state stays where the
     * failing step left it, for example READY if readDeviceInfo fails.
     */
    private void connectDevice(OpenCallback callback) {
        setState(DeviceState.INITIALIZING);
        try {
            initDevice();
            readTable();
            // readSensorInfo must fill infoBuffer before readDeviceInfo, because readDeviceInfo
            // calls isPro to choose the response length. Both tableBuffer and infoBuffer must be
            // filled before startImaging passes them to DalnolorNativeLib.init.
            readSensorInfo();
            sendStartCommand();
            setState(DeviceState.READY);
            readDeviceInfo();
            callback.onOpenResult(this, 0);
        } catch (DalnolorException e) {
            e.printStackTrace();
            DalnolorManager.reportError(e);
            callback.onOpenResult(this, 2);
        }
    }

    private Thread.UncaughtExceptionHandler uncaughtHandler() {
        return (thread, ex) -> handleUncaught(thread, ex);
    }

    /**
     * Hands the failure to the manager's error handler first, then disconnects the device.
     */
    private void handleUncaught(Thread thread, Throwable ex) {
        ex.printStackTrace();
        DalnolorManager.getErrorHandler().uncaughtException(thread, ex);
        disconnectDevice();
    }

    /**
     * Posts the task only if nothing newer has been queued since the drain that scheduled this
     * call; otherwise the newer request's own drain handles it.
     */
    private void postOperation(PendingOperation operation) {
        synchronized (pendingOps) {
            if (pendingOps.size() == 0) {
                handler.post(operation.task);
            }
        }
    }

    /**
     * Both runnables feed the views from whichever buffer the render loop just filled.
     */
    private Runnable frameARunnable() {
        return () -> runFrameA();
    }

    private Runnable frameBRunnable() {
        return () -> runFrameB();
    }

    private void releaseIfInitialized() {
        // Posted by disconnectDevice as the only task left on the handler, so the native handle is
        // freed on the handler thread.
        if (isImageProcReady()) {
            closeDevice();
        }
    }

    /**
     * Takes this object's lock and then the library lock inside hasImageProc, the same order the
     * spec getters use.
     */
    private synchronized boolean isImageProcReady() {
        return hasImageProc();
    }

    /**
     * Runs as a queued Sleep request or from disconnectDevice. It sends the sleep command and
     * drops to READY only while IMAGING, and it frees the native handle whenever one exists, so a
     * later start initialises it again.
     */
    private void sleepDevice() {
        if (acquirer != null) acquirer.requestStop();
        if (currentState().equals(DeviceState.IMAGING)) {
            CommandSequence sequence = new CommandSequence(requests, true);
            sequence.
                    initHead().
                    append(sequence.new SetOpModeCmd().
                            withPayload(sequence.new OperationModePayload(OperationMode.DalnolorOperationModeSleep)));
            try {
                sequence.execute(getUsbState());
            } catch (DalnolorException e) {
                DalnolorManager.reportError(e);
            }
            // Leaving IMAGING makes the render loop exit at its next check; the acquirer was
            // already asked to stop above.
            setState(DeviceState.READY);
        }
        if (isImageProcReady()) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                DalnolorManager.reportError(e);
                e.printStackTrace();
            }
            closeDevice();
        }
    }

    /**
     * Lowers the count under this object's lock, then wakes one thread waiting in waitForFrame.
     */
    void releaseFrame() {
        synchronized (this) {
            pendingRequests -= 1;
        }
        synchronized (waitLock) {
            waitLock.notify();
        }
    }

    private void runFrameA() {
        pushFrameToStreams(frameBufferA);
    }

    private void runFrameB() {
        pushFrameToStreams(frameBufferB);
    }

    /**
     * Maps the 16-bit lens setting: 0 and 65535 give WIDE_FOV, 1 gives NARROW_FOV, and any other
     * value gives NONE.
     */
    final FovType toFovType(int mode) {
        switch (mode) {
            case 0:
            case 65535:
                return FovType.WIDE_FOV;
            case 1:
                return FovType.NARROW_FOV;
            default:
                return FovType.NONE;
        }
    }

    /**
     * Prepares every view registered so far; a view added during IMAGING is prepared in
     * createView.
     */
    private void initStreams() {
        for (LiveStreamHolder holder : streams) {
            holder.view.initBitmaps();
        }
    }

    /**
     * Passes the native handle along with the buffer so each view can process the frame; the
     * render loop has left the buffer at position 0.
     */
    private void pushFrameToStreams(ByteBuffer frameBuffer) {
        for (LiveStreamHolder liveStreamHolder : streams) {
            liveStreamHolder.view.processFrame(deviceHandle, frameBuffer);
        }
    }

    /**
     * Reads six big-endian 16-bit words from the chip id reply, which needs at least 12 bytes, and
     * keeps only the low byte of each in uidHex. Words 0x1234 and 0x00AB give 34 and ab, so the
     * result is 0x plus 12 hex digits.
     */
    private void readModel() throws DalnolorException {
        final short[] modelInfo = new short[6];
        final CommandSequence sequence = new CommandSequence(requests, true);
        sequence.
                initHead().
                append(sequence.new ReadChipIdCmd()).
                withCallback(new CommandSequence.Callback() {
                    @Override
                    public boolean onResult(int error, byte[] bytes) {
                        if (error != 0) {
                            return false;
                        }
                        ShortBuffer modelInfoDst = ShortBuffer.wrap(modelInfo);
                        ByteBuffer srcBuffer = ByteBuffer.wrap(bytes);
                        srcBuffer.rewind();
                        for (int i=0; i<6; i++) {
                            short next = srcBuffer.getShort();
                            modelInfoDst.put(next);
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append("0x");
                        for (short n : modelInfo) {
                            Short val = n;
                            sb.append(String.format("%02x", val & 0xff));
                        }

                        uidHex = sb.toString();
                        return true;
                    }
                }, false, 0);
        sequence.execute(usbState);
    }

    /**
     * Selects firmware info feature 23 and reads 64 bytes; xrSupport is taken from bytes 34 and 35
     * of the reply.
     */
    private void readFirmwareVersion() throws DalnolorException {
        final CommandSequence sequence = new CommandSequence(requests, true);
        final byte[] buf = new byte[0x40];
        sequence.
                initHead().
                append(sequence.new SetFirmwareInfoFeatureCmd((short)23).withCallback(new CommandSequence.Callback() {
                    @Override
                    public boolean onResult(int error, byte[] buf) {
                        return error == 0;
                    }
                })).
                append(sequence.new GetFirmwareInfoCmd(0x40).withPayload(sequence.new BytesPayload(buf)).withCallback(new CommandSequence.Callback() {

                    @Override
                    public boolean onResult(int error, byte[] buf) {
                        if (error != 0) {
                            return false;
                        }
                        // This buf is the callback's reply, which hides the outer array. Bytes are
                        // sign-extended before combining: 0x00 and 0x01 give 1 and set xrSupport,
                        // while two zero bytes give 0 and clear it.
                        int highByteXrValue = (buf[34] << 8);
                        int lowByteXrValue = (buf[35]);
                        int xrValue = (highByteXrValue + lowByteXrValue);
                        xrSupport = xrValue != 0;
                        return true;
                    }
                })).
                append(sequence.new DelayCmd(10));


        sequence.execute(getUsbState());
    }

    /**
     * Sends the target-platform command and a Sleep mode request, then reads firmware info; a
     * successful reply becomes versionBytes for getSerial. It is the first step of initDevice, so
     * each connection begins by requesting sleep mode.
     */
    private void shutdownDevice() throws DalnolorException {
        CommandSequence sequence = new CommandSequence(requests, true);
        sequence.initHead().
                append(sequence.new SetTargetPlatformCmd()).append(sequence.new SetOpModeCmd()).withPayload(sequence.new OperationModePayload(OperationMode.DalnolorOperationModeSleep)).
                append(sequence.new GetFirmwareInfoCmd()).withCallback(new CommandSequence.Callback() {
                    @Override
                    public boolean onResult(int error, byte[] response) {
                        if (error == 0) {
                            versionBytes = response;
                            return true;
                        }
                        return false;
                    }
                });
        sequence.execute(usbState);
    }

    /**
     * Selects firmware info feature 16 and reads a reply whose length isPro decides; a failed read
     * leaves hwVersion unchanged, -1 on a first connect.
     */
    private void readDeviceInfo() throws DalnolorException {
        final CommandSequence sequence = new CommandSequence(requests, true);
        CommandSequence.Command head = sequence.initHead();

        final short BO_INFO_LEN = 0x0002;

        final byte[] infoBytes;
        if (isPro()) {
            // A 0x14-byte (20-byte) response when isPro is true, otherwise 2 bytes. hwVersion
            // uses only the first two bytes, read little-endian.
            infoBytes = new byte[0x14];
        } else {
            infoBytes = new byte[BO_INFO_LEN];
        }
        head.
                append(sequence.new SetFirmwareInfoFeatureCmd((short) 16).withCallback(new CommandSequence.Callback() {
                    @Override
                    public boolean onResult(int error, byte[] result) {
                        return error == 0;
                    }
                })).
                append(sequence.new GetFirmwareInfoCmd(infoBytes.length).withPayload(sequence.new BytesPayload(infoBytes)).withCallback(new CommandSequence.Callback() {
                    @Override
                    public boolean onResult(int error, byte[] result) {
                        if (error == 0) {
                            hwVersion = ByteBuffer.wrap(infoBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
                            return true;
                        }
                        return false;
                    }
                })).
                append(sequence.new DelayCmd(10));
        sequence.execute(getUsbState());
    }

    /**
     * Reads two 2-byte factory settings, 0x600 for the lens and 0x601 for focus, each preceded by
     * its own SetFactorySettingsCmd, then pauses 10.
     */
    private void readLensConfig() throws DalnolorException {
        final CommandSequence sequence = new CommandSequence(requests, true);
        sequence.initHead().
                append(sequence.new SetFactorySettingsCmd(1, 0x600, 0)).
                append(sequence.new GetFactorySettingsCmd(2)).withCallback(
                    new CommandSequence.Callback() {
                        @Override
                        public boolean onResult(int error, byte[] response) {
                            if (error == 0) {
                                // Swapping the two bytes and padding with two zeros reads the pair
                                // as an unsigned little-endian value: reply {0x01, 0x00} gives 1
                                // and NARROW_FOV, and {0xFF, 0xFF} gives 65535 and WIDE_FOV.
                                byte first = response[0];
                                byte next = response[1];
                                response[0] = next;
                                response[1] = first;
                                ByteBuffer bb = ByteBuffer.wrap(new byte[]{0, 0, response[0], response[1]});
                                int lens = bb.getInt();
                                Log.d("wat", "LENS " + lens);
                                fovType = toFovType(lens);
                                return true;
                            }
                            return false;
                        }
                }).
                append(sequence.new SetFactorySettingsCmd(1, 0x601, 0)).
                append(sequence.new GetFactorySettingsCmd(2)).withCallback(
                    new CommandSequence.Callback() {

                        @Override
                        public boolean onResult(int error, byte[] response) {
                            if (error == 0) {
                                byte first = response[0];
                                byte next = response[1];
                                response[0] = next;
                                response[1] = first;
                                ByteBuffer bb = ByteBuffer.wrap(new byte[]{0, 0, response[0], response[1]});
                                int focus = bb.getInt();
                                Log.d("wat", "FOCUS " + focus);
                                // Decoded the same way as the lens value; 1 selects MANUAL_TWIST
                                // and 0 or 65535 selects FIXED.
                                twistMode = toTwistMode(focus);
                                return true;
                            }
                            return false;
                        }
                }).append(sequence.new DelayCmd(10));
        sequence.execute(usbState);
    }

    /**
     * Keeps only the most recent request and runs it 100 ms later through postOperation. If Run
     * and then Sleep are queued within 100 ms, the first drain takes Sleep and clears both, the
     * second drain finds an empty list, and only sleepDevice runs.
     */
    protected void drainOperations() {
        synchronized (pendingOps) {
            if (pendingOps.size() > 0) {
                final PendingOperation task = pendingOps.get(pendingOps.size() - 1);
                pendingOps.clear();
                handler.postDelayed(() -> postOperation(task), 100);
            }
        }
    }

    /**
     * Reached from the render thread and from handleUncaught among others; once the session is
     * DISCONNECTED, any later call returns at once.
     */
    void disconnectDevice() {
        DeviceState state = currentState();
        if (state.equals(DeviceState.DISCONNECTED)) return;
        if (acquirer != null) acquirer.requestStop();
        // The sleep is sent here, as the queue is cleared below; sleepDevice waits for a frame in
        // progress before it frees the native handle.
        if (currentState().equals(DeviceState.IMAGING)) {
            sleepDevice();
        }
        setState(DeviceState.DISCONNECTED);
        unregisterAllStreams();
        // Drops every queued task, pending mode changes and frame tasks included, before posting
        // the final release.
        handler.removeCallbacksAndMessages(null);
        handler.post(()->releaseIfInitialized());
    }

    void postFrameTask(Runnable runnable) {
        // The count rises even when the task is not posted outside IMAGING; the next move into
        // READY or IMAGING resets it.
        incrementPending();
        if (currentState().equals(DeviceState.IMAGING)) {
            handler.post(runnable);
        }
    }

    /**
     * Waits for a single notify, so with two frames outstanding it returns after the first
     * release; an interrupt is printed and the call returns.
     */
    void waitForFrame() {
        synchronized (waitLock) {
            try {
                // Checked under waitLock, so a releaseFrame that came first is not waited for.
                if (getPendingRequests() > 0) waitLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    DeviceState currentState() {
        synchronized (this) {
            return state;
        }
    }

    int getPendingRequests() {
        synchronized (this) {
            return pendingRequests;
        }
    }

    public UsbState getUsbState() {
        return usbState;
    }

    @Override
    public String getSerial() throws DalnolorException {
        // Allowed from INITIALIZING on, because versionBytes is read by the first step of
        // initDevice.
        if (! (currentState().equals(DeviceState.READY) ||
                currentState().equals(DeviceState.IMAGING) ||
                currentState().equals(DeviceState.INITIALIZING)) ||
                versionBytes == null) {
            throw new DalnolorException(Result.DalnolorResultDeviceCommError);
        }
        return formatVersion(versionBytes);
    }



    /**
     * Gives the frame format of the filtered frames generated by this session's imaging device as a FrameSpec.
     *
     * @return The frame format of the filtered frames.
     * @throws IllegalStateException if image processing is not initialized.
     */
    @Override
    public DalnolorNativeLib.FrameSpec getFilteredSpec() {
        synchronized (this) {
            if (filteredSpec != null) {
                return filteredSpec;
            }
            // Holds this object's lock and then the library lock in hasImageProc; the result stays
            // cached until clearSpecCache runs on the next state change or close.
            if (hasImageProc()) {
                return filteredSpec = DalnolorNativeLib.getFilteredImageFrame(deviceHandle);
            }
            throw new IllegalStateException("Image-processing not initialized");
        }
    }

    /**
     * Unregisters the thermal source from this session.
     *
     * @param stream The thermal source to unregister from this session.
     * @return <code>Result.DalnolorResultSuccess</code> for a known stream type, <code>Result.DalnolorResultNotRegistered</code> if
     * <code>stream</code> is null or of an unknown stream type.
     */
    @Override
    public Result unregisterStream( ThermalSource stream ) {
        // Only the performance display type is released and removed from streams; the thermal,
        // normalized and display types return success without removing anything.
        if (stream != null) {
            LiveStreamHolder target = null;
            switch (stream.getSession()) {
                case DalnolorVideoStreamThermal:
                case DalnolorVideoStreamNormalized:
                    break;
                case DalnolorVideoStreamDisplay:
                    break;
                case DalnolorPerformanceVideoStreamDisplay:
                    for (LiveStreamHolder streamRef : streams) {
                        VideoStreamDisplay2 src = streamRef.view;
                        // restartRenderer runs before release on the matching view, and only the
                        // first matching holder is removed.
                        if (src.equals(stream)) {
                            src.restartRenderer();
                            src.release();
                            target = streamRef;
                            break;
                        }
                    }
                    if (target != null) {
                        streams.remove(target);
                    }
                    break;
                default:
                    return Result.DalnolorResultNotRegistered;
            }
            return Result.DalnolorResultSuccess;
        } else {
            return Result.DalnolorResultNotRegistered;
        }
    }

    /**
     * Retrieves the thermal image frame specification associated with this camera.
     *
     * @return The frame format for thermal frames.
     * @throws IllegalStateException if image processing is not initialized.
     */
    @Override
    public DalnolorNativeLib.FrameSpec getThermalSpec( ) {
        synchronized (this) {
            if (thermalSpec != null) {
                return thermalSpec;
            }
            if (hasImageProc()) {
                return thermalSpec =  DalnolorNativeLib.getThermalImageFrame(deviceHandle);
            }
            throw new IllegalStateException("Image-processing not initialized");
        }
    }

    /**
     * Queues a switch of this imaging device to {@code operation}; the latest queued
     * request is run on the device handler thread after a short delay.
     *
     * @return Always {@code Result.DalnolorResultSuccess}.
     */
    @Override
    public Result setOperationMode(OperationMode operation) {
        synchronized (this) {
            long now = System.currentTimeMillis();
        }
        // Only Run and Sleep are queued; any other mode adds nothing but still schedules a drain.
        if (operation.equals(OperationMode.DalnolorOperationModeRun)) {
            synchronized (pendingOps) {
                pendingOps.add(new PendingOperation(operation, () -> startImaging()));
            }
        } else if (operation.equals(OperationMode.DalnolorOperationModeSleep)) {
            synchronized (pendingOps) {
                pendingOps.add(new PendingOperation(operation, () -> sleepDevice()));
            }
        }
        // Each call schedules its own drain 100 ms later; drainOperations explains how close calls
        // collapse to the last one.
        handler.postDelayed(() -> drainOperations(), 100);
        return Result.DalnolorResultSuccess;
    }

    /**
     * Retrieves the visual filtered image specification associated with this camera.
     *
     * @return The frame format for visual filtered frames.
     * @throws IllegalStateException if image processing is not initialized.
     */
    @Override
    public DalnolorNativeLib.FrameSpec getColorSpec() {
        synchronized (this) {
            if (colorSpec != null) {
                return colorSpec;
            }
            if (hasImageProc()) {
                return colorSpec = DalnolorNativeLib.getColorImageFrame(deviceHandle);
            }
            throw new IllegalStateException("Image-processing not initialized");
        }
    }

    @Override
    public String getVersionInfo() {
        // hwVersion 3 and thVersion 7 give "HW: v3 TH: v7 TLID: -1".
        return String.format(Locale.ENGLISH,"HW: v%d TH: v%d TLID: %d", hwVersion, thVersion, tlId);
    }

    @Override
    public VideoStreamDisplay2 createView(Context context, Surface surface) {
        // A view added while IMAGING gets its bitmaps here, because initStreams only runs as
        // imaging starts.
        VideoStreamDisplay2 view = new VideoStreamDisplay2(context, this, surface);
        synchronized (this) {
            streams.add(new LiveStreamHolder(view));
            if (currentState().equals(DeviceState.IMAGING)) {
                view.initBitmaps();
            }
            return view;
        }
    }

    @Override
    public DalnolorNativeLib.FrameSpec getRawSpec() {
        synchronized (this) {
            if (rawSpec != null) {
                return rawSpec;
            }
            if (hasImageProc()) {
                return rawSpec = DalnolorNativeLib.getRawImageFrame(deviceHandle);
            }
            throw new IllegalStateException("Image-processing not initialized");
        }
    }

    @Override
    public int getFrameRate() {
        // Pro devices report 18 with XR support and 9 without. Others report 16 and 8.
        return isPro() ? (isXrSupported() ? 18 : 9) : (isXrSupported() ? 16 : 8);
    }

    /**
     * Reads the 16-bit words at indices 10 and 11, bytes 20 to 23 of infoBuffer, as width and
     * height. 320 by 240 counts as pro; 206 by 156 and every other pair do not. Before
     * readSensorInfo fills the direct buffer both words are zero, giving false.
     */
    @Override
    public boolean isPro() {
        infoBuffer.rewind();
        short width = infoBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(10);
        short height = infoBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(11);
        if (width == 206 && height == 156) {
            return false;
        } else return width == 320 && height == 240;
    }

    @Override
    public DeviceModel getDeviceModel() {
        if (!isPro()) {
            if (getFovType() == FovType.NARROW_FOV) {
                if (isXrSupported()) {
                    return DeviceModel.COMPACT_XR_FF;
                }
                return DeviceModel.COMPACT_XR;
            } else {
                if (isXrSupported()) {
                    return DeviceModel.COMPACT_FF;
                }
                return DeviceModel.COMPACT;
            }
        } else {
            if (getFovType() == FovType.NARROW_FOV) {
                if (isXrSupported()) {
                    return DeviceModel.COMPACT_PRO_XR_FF;
                }
                return DeviceModel.COMPACT_PRO_XR;
            } else {
                if (isXrSupported()) {
                    return DeviceModel.COMPACT_PRO_FF;
                }
                return DeviceModel.COMPACT_PRO;
            }
        }
    }

    @Override
    public String getModelName() {
        // Returns the shared name from the native library, which is null before init and after any
        // session disconnects.
        return deviceType;
    }

    @Override
    public FovType getFovType() {
        // During INITIALIZING the lens setting may not be read yet, so NONE is returned in its
        // place.
        if (this.currentState() != DeviceState.INITIALIZING) {
            return fovType;
        }
        return FovType.NONE;
    }
}
