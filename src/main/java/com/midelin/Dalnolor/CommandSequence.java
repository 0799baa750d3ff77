/*
 * Builds a singly linked chain of Command nodes and runs it inside execute while holding the
 * UsbState lock. Each node's transfer talks to the device through CustomRequests, and its Payload
 * supplies the byte array that the transport reads into or sends. If a node has a Callback, that
 * callback receives the integer result and the payload bytes and decides whether the run goes on.
 * The state field goes from NOT_STARTED to RUNNING, and then to ABORTED or COMPLETE. On an abort,
 * the firmware log is read through the same transport before the exception is thrown.
 */
package com.midelin.Dalnolor;

import android.text.format.Time;

import dalnolor.OperationMode;
import dalnolor.Result;
import usb.CustomRequests;
import usb.UsbState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;

/**
 * A singly linked list of USB commands that execute runs in order. A command's callback can abort
 * the run, after which the device firmware log is read and passed to the listener, and execute
 * throws DalnolorException.
 */
class CommandSequence
{
    /**
     * execute writes this under the sequence's own monitor. A cyclic chain leaves it at RUNNING,
     * because the cycle check runs after the state is set.
     */
    public enum State {
        NOT_STARTED,
        RUNNING,
        ABORTED,
        COMPLETE
    }

    /**
     * Both methods are called on the thread that runs execute. onError runs before the
     * DalnolorException is thrown, and onComplete runs only after every node has passed.
     */
    public interface Listener
    {
        void onError(String log);

        void onComplete();
    }

    /**
     * An inner, non-static class, so each Command is tied to the CommandSequence that created it.
     * next links the chain that execute walks from head.
     */
    abstract class Command
    {
        protected Command next = null;
        protected Callback callback = null;

        protected Command() {}

        /**
         * Walks from this node to the tail and links next there. It returns next, so
         * a.append(b).append(c) gives a -> b -> c no matter which node the call starts from.
         */
        public Command append(Command next)
        {
            Command curr = this;
            while (curr.next != null) {
                curr = curr.next;
            }
            return (curr.next = next);
        }

        /**
         * Both raw and reversed of EmptyPayload return null. A command that passes raw() to the
         * transport therefore passes null unless its constructor or withPayload set another
         * payload.
         */
        protected Payload payload = new EmptyPayload();//empty payloads by default


        /**
         * Writes checkValue=true and expected=0 into the Callback object itself, so any nonzero
         * transfer result aborts the run even when onResult returns true. The settings live on the
         * Callback, so one Callback shared by several commands keeps whatever the last
         * withCallback wrote.
         */
        public Command withCallback(Callback callback)
        {
            this.callback = callback;
            this.callback.checkValue = true;
            this.callback.expected = 0;
            return this;
        }

        /**
         * With checkValue false, only the boolean from onResult decides whether the run goes on.
         */
        public Command withCallback(Callback callback, boolean checkValue, int expected)
        {
            this.callback = callback;
            this.callback.checkValue = checkValue;
            this.callback.expected = expected;
            return this;
        }

        public Command withPayload(Payload payload)
        {
            this.payload = payload;
            return this;
        }

        //return a result of transfer
        public abstract int transfer(CustomRequests transport, UsbState usbState);
    }

    /**
     * raw is the array handed to the transport. reversed is what execute passes to callbacks.
     */
    abstract class Payload
    {
        /**
         * Returns a new array in the opposite order and leaves the input untouched, so {1, 2, 3}
         * gives {3, 2, 1}.
         */
        protected byte[] reverse(byte[] payload)
        {
            int len = payload.length;
            byte[] reversed = new byte[len];
            for (int i = 0; i < len; i++) {
                reversed[i] = payload[len - i - 1];
            }
            return reversed;
        }

        public abstract byte[] raw();

        public abstract byte[] reversed();

    }

    /**
     * Static, so a Callback can be created without a CommandSequence. withCallback sets checkValue
     * and expected, which execute reads after onResult returns.
     */
    static abstract class Callback
    {
        public boolean checkValue;
        public int expected;

        //return false to stop chaining
        public abstract boolean onResult(int result, byte[] response);
    }

    protected Listener listener;
    protected Command head;
    protected CustomRequests transport;
    protected boolean logging;
    /**
     * Read and written only inside synchronized (this) blocks in execute.
     */
    protected State state = State.NOT_STARTED;

    /**
     * head starts null, so execute before initHead has no nodes and goes straight to COMPLETE.
     */
    public CommandSequence(CustomRequests transport, boolean logging)
    {
        this.logging = logging;
        this.head = null;
        this.listener = null;
        this.transport = transport;
    }

    /**
     * Selects the log-length property and reads 4 bytes as a little-endian int. For example,
     * {0x50, 0, 0, 0} gives 80. It then selects the log property and reads the log in slices of at
     * most 32 bytes, so 80 bytes arrive as 32, 32 and 16.
     */
    private String readFirmwareLog(UsbState usbState) throws DalnolorException {
        byte[] len = new byte[4];
        int[] result = new int[5];
        result[0] = this.transport.setFirmwareInfoFeatures(usbState.getConnection(), CustomRequests.FirmwareProperty.eSUBI_FIRMWARE_DBG_LOG_LENGTH.getValue());
        result[1] = this.transport.getFirmwareInfo(usbState.getConnection(), len);
        ByteBuffer bbLength = ByteBuffer.wrap(len);
        bbLength.order(ByteOrder.LITTLE_ENDIAN);
        int length = bbLength.getInt();
        byte[] log = new byte[length];
        ByteBuffer bbLog = ByteBuffer.wrap(log);
        result[2] = this.transport.setFirmwareInfoFeatures(usbState.getConnection(), CustomRequests.FirmwareProperty.eSUBI_FIRMWARE_DBG_LOG.getValue());
        while (length > 0) {
            int nextChunkLength = 32;
            if (length < 32) {
                nextChunkLength = length;
            } else {
                nextChunkLength = Math.min(32, length);
            }
            byte[] nextChunk = new byte[nextChunkLength];
            // OR-ing keeps result[3] nonzero if any slice read returned nonzero, even when later
            // reads return 0.
            result[3] |= this.transport.getFirmwareInfo(usbState.getConnection(), nextChunk);
            bbLog.put(nextChunk);
            length -= nextChunkLength;
        }
        // Leaves the version property selected once the log has been read.
        result[4] = this.transport.setFirmwareInfoFeatures(usbState.getConnection(), CustomRequests.FirmwareProperty.eSUBI_FIRMWARE_VERSION.getValue());

        // Return codes are checked only after all transfers have run, so an early failure does not
        // skip the later steps. Any single nonzero code makes the whole read throw.
        for (int r : result) {
            if (r != 0) {
                throw new DalnolorException(Result.DalnolorResultDeviceCommError);
            }
        }
        // Decodes the bytes with the platform default charset.
        return new String(log);
    }

    /**
     * Holding the UsbState monitor for the whole run keeps other code that synchronizes on the
     * same UsbState from interleaving its transfers with this chain.
     */
    public void execute(UsbState usbState) throws DalnolorException {

        synchronized (usbState) {
            synchronized (this) {
                this.state = State.RUNNING;
            }
            // Checked before any transfer, because a looping chain would keep the while loop below
            // from ever ending.
            if (!this.isAcyclic()) {
                throw new IllegalStateException("This command sequence is infinite");
            }

            Command current = this.head;
            while (current != null) {
                // A node without a callback never aborts the run. Its result is at most logged.
                int result = current.transfer(this.transport, usbState);
                if (current.callback != null) {
                    // LoggingCallback accepts every result, and any exception from it or from
                    // reversed() is swallowed, so logging can't change the outcome.
                    if (this.logging) {
                        try {
                            LoggingCallback log = new LoggingCallback(current.getClass().getSimpleName());
                            log.onResult(result, current.payload.reversed());
                        } catch(Exception ex) {

                        }
                    }
                    // onResult runs before the abort test, so it sees every result, including one
                    // that fails the expected check. Its response argument depends on the payload:
                    // a reversed copy for the buffer, short and mode payloads, the same array for
                    // BytesPayload, and null for EmptyPayload.
                    boolean proceed = current.callback.onResult(result, current.payload.reversed());
                    final Callback callback = current.callback;
                    // With withCallback(cb), a result of 5 aborts even if cb returns true. With
                    // withCallback(cb, false, 0), only cb returning false aborts.
                    if((callback.checkValue && callback.expected != result) || !proceed) {
                        synchronized (this) {
                            this.state = State.ABORTED;
                        }
                        // The firmware log is fetched only when a listener is set. If
                        // readFirmwareLog throws, the listener gets the fallback text. If it
                        // succeeds, the log is also reported to DalnolorManager wrapped in an
                        // IllegalArgumentException.
                        if (this.listener != null) {
                            String log = "empty log due to communication failure while retriving firmware log.";
                            try {
                                log = this.readFirmwareLog(usbState);//try to get the log from the device
                                DalnolorManager.reportError(new IllegalArgumentException(log));
                            } catch (DalnolorException e) {
                                DalnolorManager.reportError(e);
                                e.printStackTrace();
                            }
                            this.listener.onError(log);
                        }
                        // The message names the command class and the raw result, for example
                        // "ReadChipIdCmd failed: -1".
                        throw new DalnolorException(Result.DalnolorResultDeviceCommError, current.getClass().getSimpleName() + " failed: " + result);
                    }
                } else {
                    if (this.logging) {
                        try {
                            LoggingCallback log = new LoggingCallback(current.getClass().getSimpleName());
                            log.onResult(result, current.payload.reversed());
                        } catch(Exception ex) {

                        }
                    }
                }
                current = current.next;
            }
            // Reached only after every node has passed.
            synchronized (this) {
                this.state = State.COMPLETE;
            }
            if (this.listener != null) {
                this.listener.onComplete();
            }
            return;
        }
    }

    /**
     * Records each visited node in a HashSet and reports a cycle as soon as a node is seen a
     * second time. Command does not override equals or hashCode, so identity decides.
     */
    protected boolean isAcyclic()
    {
        HashSet<Command> seen = new HashSet<Command>();
        Command current = this.head;
        while (current != null) {
            if (seen.contains(current)) {
                return false;
            }
            seen.add(current);
            current = current.next;
        }
        return true;
    }

    //Inserts a TimestampCmd as the head of the sequence
    public Command initHead() { return (this.head = new TimestampCmd()); }

// Debugging Wrappers
    class LoggingCallback extends Callback {
        protected String name;

        public LoggingCallback(String name) {
            this.name = name;
        }

        //accepts every result
        public boolean onResult(int result, byte[] response) {
            // Returns true without looking at result or response.
            return true;
        }
    }

// Payloads
    class BytesPayload extends Payload {
        protected byte[] bytes;

        public BytesPayload(byte[] bytes) {
            this.bytes = bytes;
        }

        /**
         * Returns the stored array as is, in the same order as raw, with no reversed copy.
         */
        public byte[] reversed() { return this.bytes; }

        public byte[] raw() { return this.bytes; }
    }

    class EmptyPayload extends Payload {

        /**
         * Callbacks on commands with this payload receive a null response.
         */
        public byte[] reversed() { return null; }

        public byte[] raw() { return null; }
    }

    /**
     * The transport writes straight into the backing array returned by raw. reversed allocates a
     * new byte-reversed copy on each call.
     */
    class BufferPayload extends Payload {
        ByteBuffer buffer;

        BufferPayload(int size) {
            this.buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        }

        public byte[] reversed() {
            return this.reverse(this.buffer.array());
        }

        public byte[] raw() {
            return this.buffer.array();
        }
    }

    /**
     * Stores the value little-endian, so 0x0102 gives raw {0x02, 0x01} and reversed {0x01, 0x02}.
     */
    class ShortPayload extends Payload {
        ByteBuffer buffer;

        public ShortPayload(short value) {
            this.buffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
            this.buffer.putShort(value);
        }

        public byte[] reversed() {
            return this.reverse(this.buffer.array());
        }

        public byte[] raw() {
            return this.buffer.array();
        }
    }


    /**
     * raw builds a new array on each call from mode.getValue() cast to short, so only the low 16
     * bits are kept. A value of 3 gives {3, 0}.
     */
    class OperationModePayload extends Payload {
        OperationMode mode;

        public OperationModePayload(OperationMode mode) {
            this.mode = mode;
        }

        public byte[] raw() {
            ByteBuffer b = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
            b.position(0);
            b.putShort((short)this.mode.getValue());
            return b.array();
        }
        public byte[] reversed() {
            return reverse(this.raw());
        }
    }

// Commands
    class TimestampCmd extends Command {

        public TimestampCmd() {
            this.payload = new EmptyPayload();
        }

        @Override
        public int transfer(CustomRequests transport, UsbState usbState) {
            Time time = new Time();
            time.setToNow();
            // Always returns 0, so this node passes the default check that expects 0.
            return 0;
        }
    }

    /**
     * Sleeps while execute still holds the UsbState lock. On interruption it prints the trace and
     * still returns 0. The interrupt flag is left cleared, as Thread.sleep clears it when it
     * throws.
     */
    class DelayCmd extends Command {
        protected int delayMs;

        public DelayCmd(int ms) {
            this.delayMs = ms;
        }

        @Override
        public int transfer(CustomRequests transport, UsbState usbState) {
            try {
                Thread.sleep(this.delayMs);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return 0;
        }
    }

    class ReadChipIdCmd extends Command {

        public ReadChipIdCmd() {
            // The transport fills this 12-byte array, and the callback sees a byte-reversed copy
            // of it.
            this.payload = new BufferPayload(12);
        }

        @Override
        public int transfer(CustomRequests transport, UsbState usbState) {
            return transport.readChipId(usbState.getConnection(), this.payload.raw());
        }
    }

    /**
     * No payload is set here, so setIpMode receives null unless withPayload supplied one.
     */
    class SetIpModeCmd extends Command {
        SetIpModeCmd() {
        }
        @Override
        public int transfer(CustomRequests transport, UsbState usbState) {
            return transport.setIpMode(usbState.getConnection(), this.payload.raw());
        }
    }

    class SetOpModeCmd extends Command {
        SetOpModeCmd() {
        }
        @Override
        public int transfer(CustomRequests transport, UsbState usbState) {
            // As with SetIpModeCmd, null is passed unless withPayload set a payload.
            return transport.setOpMode(usbState.getConnection(), this.payload.raw());
        }
    }

    /**
     * Selects a firmware property, as readFirmwareLog does before its reads. A GetFirmwareInfoCmd
     * placed after it reads that property.
     */
    class SetFirmwareInfoFeatureCmd extends Command {
        private final short featureId;

        public SetFirmwareInfoFeatureCmd(short featureId) {
            this.featureId = featureId;
        }

        @Override
        public int transfer(CustomRequests transport, UsbState usbState) {
            return transport.setFirmwareInfoFeatures(usbState.getConnection(), this.featureId);
        }
    }

    class SetFactorySettingsCmd extends Command {
        private final short wordCount;
        private final short wordOffset;
        private final short arg3;

        /**
         * The int arguments are narrowed to short, so values above 32767 wrap. For example, 40000
         * becomes -25536.
         */
        public SetFactorySettingsCmd(int wordCount, int wordOffset, int arg3) {
            this.wordCount = (short)wordCount;
            this.wordOffset = (short)wordOffset;
            this.arg3 = (short)arg3;
        }

        @Override
        public int transfer(CustomRequests transport, UsbState usbState) {
            return transport.setFactorySettingsFeatures(usbState.getConnection(), this.wordCount, this.wordOffset, this.arg3);
        }
    }

    class GetFactorySettingsCmd extends Command {
        public GetFactorySettingsCmd(int size) {
            // A zeroed array of the requested size that the transport fills. Its callback receives
            // it in transfer order.
            this.payload = new BytesPayload(new byte[size]);
        }

        @Override
        public int transfer(CustomRequests transport, UsbState usbState) {
            return transport.getFactorySettings(usbState.getConnection(), this.payload.raw());
        }

    }

    class GetFirmwareInfoCmd extends Command {

        public GetFirmwareInfoCmd() {
            // Defaults to 4 bytes, the same size readFirmwareLog uses to read the log length.
            this.payload = new BufferPayload(4);
        }

        public GetFirmwareInfoCmd(int size) {
            this.payload = new BufferPayload(size);
        }

        @Override
        public int transfer(CustomRequests transport, UsbState usbState) {
            return transport.getFirmwareInfo(usbState.getConnection(), this.payload.raw());
        }
    }

    /**
     * Sends no payload, so its payload plays no part in the transfer.
     */
    class SetTargetPlatformCmd extends Command {

        SetTargetPlatformCmd() {
        }

        @Override
        public int transfer(final CustomRequests transport, final UsbState usbState) {
            return transport.setTargetPlatform(usbState.getConnection());
        }
    }
}
