/*
 * Replays recorded frames from two classpath resources in place of a live device. open() reads a
 * 512-byte little-endian file header, then a capped number of frames, then a fixed-size table that
 * it keeps in a direct buffer. Each frame is a 56-byte header followed by optional 16-byte
 * records, an optional preview and the pixel block. The returned SimulatorPlayer starts in the
 * finished state, so initSeek() must be called before nextFrame() hands out frames. initSeek
 * copies the table and the header's 64 settings bytes into fresh direct buffers for the native
 * init.
 */
package dalnolor.simulator;

import android.util.Log;

import com.midelin.Dalnolor.DalnolorManager;
import com.midelin.Dalnolor.DalnolorNativeLib;

import logging.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class DalnolorSimulator {

    /*
     * constructor will just record the filenames, load the data when open() called.
     */
    protected String dataName;
    /**
     * Both names are classpath resource paths, resolved in open() through the class loader of
     * DalnolorManager.
     */
    protected String tableName;

    protected FileHeader header;        // data file header
    protected ByteBuffer table;         // data file bad pixel table
    /**
     * Number of frames the player may use: the header's frameTotal clamped to 1..200, or 0 when
     * the header is short.
     */
    protected int frameCount = 0;
    /**
     * Byte size of the table buffer, and also of the copy of it that is handed to native init.
     */
    public final int bufferSize = 5 * 1024;
    /**
     * open() appends to this list and nothing clears it, while getFrame only uses indexes below
     * frameCount.
     */
    protected ArrayList<SimulatorFrame> frames;

    public DalnolorSimulator(String dataName, String tableName) {
        this.dataName = dataName;
        this.tableName = tableName;
        frames = new ArrayList<SimulatorFrame>();
    }

    /**
     * Copies the whole table into dest from position 0 and leaves both buffers rewound, so the
     * next initSeek can copy it again; dest needs room for bufferSize bytes or put throws
     * BufferOverflowException.
     */
    protected void copyTable(ByteBuffer dest) {
        dest.rewind();
        dest.put(table);
        dest.rewind();
        table.rewind();
    }

    /**
     * Same pattern as copyTable for the 64 settings bytes; the settings buffer is rewound so it
     * can be copied again.
     */
    protected void copyConfig(ByteBuffer dest) {
        dest.rewind();
        dest.put(header.settings.data);
        dest.rewind();
        header.settings.data.rewind();
    }

    /**
     * Matches the 64-byte SettingsBlock buffer; initSeek uses it to size the config buffer.
     */
    protected int getConfigSize() {
        return 64;
    }

    /**
     * Throws IllegalStateException when the header is not a full 512 bytes or reports zero frames,
     * and EOFException from readFully when a frame is cut short.
     */
    public SimulatorPlayer open() throws IOException {
        // read the file into memory.

        // flip open the data file and read the file header.
        InputStream inData = new BufferedInputStream(
                DalnolorManager.class.getClassLoader().getResourceAsStream(dataName));
        byte [] headerBuf = new byte[512];
        // Only a read that returns exactly 512 bytes is accepted; any other count is treated as a
        // malformed file.
        int count = inData.read(headerBuf, 0, 512);
        if (count != 512) {
            frameCount = 0;
            throw new IllegalStateException("malformed file: header too small");
        }
        header = new FileHeader(headerBuf);

        frameCount = header.frameTotal;
        if (frameCount == 0) {
            throw new IllegalStateException("malformed file: zero frames");
        }
        // Clamps the count to 1..200: a frameTotal of 350 loads 200 frames, and a negative one
        // loads 1.
        frameCount = Math.max(1, Math.min(frameCount, 200));

        // Frames are read back to back from one stream, so each SimulatorFrame constructor must
        // consume exactly its own bytes.
        for (int i = 0; i < frameCount; ++i) {
            frames.add(new SimulatorFrame(inData));
        }
        inData.close();

        // configure the bad pixel table input stream...
        InputStream inTable = new BufferedInputStream(
                DalnolorManager.class.getClassLoader().getResourceAsStream(tableName));

        byte [] tableBuf = new byte[bufferSize];
        inTable.read(tableBuf, 0, bufferSize);

        inTable.close();

        // The table is kept in a direct buffer rewound to 0, so copyTable can put it whole.
        table = ByteBuffer.allocateDirect(bufferSize);
        table.put(tableBuf);
        table.rewind();

        return new SimulatorPlayer(this);
    }

    protected SimulatorFrame getFrame(int index) {
        return frames.get(index);
    }

    protected int getFrameCount() {
        return frameCount;
    }

    /**
     * Cursor over the simulator's loaded frames. It stays unarmed until initSeek, and running past
     * the last frame disarms it again.
     */
    public class SimulatorPlayer {
        protected int frameIndex = 0;       // next frame to return
        /**
         * While true, nextFrame copies nothing.
         */
        protected boolean finished = true;
        protected DalnolorSimulator simulator;

        protected SimulatorPlayer(DalnolorSimulator sim) {
            simulator = sim;
        }

        // returns the native handle
        public long initSeek() {
            // Re-arms the player at frame 0. It passes table, config and an 8-byte buffer to
            // native init and returns the handle written there, read little-endian.
            Logger.log("Simulator: calling seekIP init!");
            finished = false;
            frameIndex = 0;

            // The order is set here so that getLong reads the 8 bytes the native side writes in
            // little-endian order.
            ByteBuffer handleBuffer = ByteBuffer.allocateDirect(8).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer cfgBuf = ByteBuffer.allocateDirect(simulator.getConfigSize());
            // Fresh buffers are made on each call, so the simulator's own table and settings keep
            // their positions for later calls.
            ByteBuffer tableBuf = ByteBuffer.allocateDirect(simulator.bufferSize);

            simulator.copyTable(tableBuf);
            simulator.copyConfig(cfgBuf);

            DalnolorNativeLib.init(tableBuf, cfgBuf, handleBuffer);
            // The native call writes into handleBuffer, so the buffer is rewound before getLong.
            handleBuffer.rewind();

            return handleBuffer.order(ByteOrder.LITTLE_ENDIAN).getLong();
        }

        /**
         * Attempts to copy the next simulator frame into the given buffer.
         * do NOT create a new buffer for each call - reuse the same one if you can.
         * @param dest a buffer at least as large as the frame buffers.
         * @return false when the sequence is exhausted (the player is then reset), true otherwise.
         */
        public boolean nextFrame(ByteBuffer dest) {
            if (finished)
                return true;
            // After the last frame the player resets and returns false. With 3 frames, calls 1 to
            // 3 copy frames 0 to 2 and call 4 returns false.
            if (frameIndex >= simulator.getFrameCount()) {
                this.reset();
                return false;
            }
            SimulatorFrame next = simulator.getFrame(frameIndex);
            Log.d("SIM", "cubePlayer returns frame: " + frameIndex);
            next.copyTo(dest);
            frameIndex++;
            return true;
        }

        /**
         * Puts the player back in the unarmed state; initSeek is needed before more frames are
         * copied.
         */
        public void reset() {
            finished = true;
            frameIndex = 0;
        }
    }

    /**
     * One recorded frame, read in file order: header, then recordCount 16-byte records, then
     * width*height*bytesPerPixel preview bytes, then pixelWidth*pixelHeight*pixelBytes pixel
     * bytes, each wrapped little-endian.
     */
    public class SimulatorFrame {
        public ByteBuffer metadata;
        public ByteBuffer preview;
        public ByteBuffer pixels;
        public FrameHeader header;

        public SimulatorFrame(InputStream s) throws IOException {
            header = new FrameHeader(s);

            if (header.recordCount > 0) {
                // Each record is 16 bytes, so 3 records read 48 bytes.
                byte[] records = new byte[16 * header.recordCount];
                new DataInputStream(s).readFully(records, 0, 16 * header.recordCount);
                metadata = ByteBuffer.wrap(records).order(ByteOrder.LITTLE_ENDIAN);
            } else {
                metadata = null;
            }

            // When width*height is zero or negative, the preview is not read and stays null.
            if (header.width * header.height > 0) {
                int previewSize = header.width * header.height * header.bytesPerPixel;
                byte[] previewData = new byte[previewSize];
                new DataInputStream(s).readFully(previewData, 0, previewSize);
                preview = ByteBuffer.wrap(previewData).order(ByteOrder.LITTLE_ENDIAN);
            } else {
                preview = null;
            }

            // The pixel block is read even when it is empty; a zero product reads nothing and
            // gives a buffer that getSize reports as 0.
            int pixelSize = header.pixelWidth * header.pixelHeight * header.pixelBytes;
            byte[] pixelData = new byte[pixelSize];
            new DataInputStream(s).readFully(pixelData, 0, pixelSize);

            pixels = ByteBuffer.wrap(pixelData).order(ByteOrder.LITTLE_ENDIAN);
        }

        /**
         * copyTo copies only the pixel block, so this is the size a destination needs.
         */
        public int getSize() {
            return pixels.capacity();
        }

        /**
         * Copies this frame into the given buffer.
         * @param dest the destination - must have at least getSize() bytes.
         * @throws IllegalArgumentException if not enough room in destination.
         */
        public void copyTo(ByteBuffer dest) {
            // Capacity is checked because dest is written from position 0 after the rewind below.
            if (dest.capacity() < this.getSize())
                throw new IllegalArgumentException("dest frame too small");
            // Rewinding pixels first lets the same frame be copied again on a later pass through
            // the sequence.
            pixels.rewind();
            dest.rewind();

            dest.put(pixels);

            // The caller gets dest positioned at 0, ready to read.
            dest.rewind();
        }
    }

    /**
     * Fixed 56-byte little-endian frame header made of fourteen 32-bit ints in declaration order;
     * the reserved ones are read so that later fields land at their offsets.
     */
    public class FrameHeader {
        int formatVersion;
        int sensorType;
        int serialNumber;
        int timestamp;
        int reserved0;
        int height;
        int width;
        int bytesPerPixel;
        int reserved1;
        int pixelWidth;
        int pixelHeight;
        int pixelBytes;
        int reserved2;
        int recordCount;

        public FrameHeader(InputStream s) throws IOException {
            byte[] buf = new byte[14 * 4];
            // readFully throws EOFException when the stream ends before all 56 bytes arrive, which
            // aborts open().
            new DataInputStream(s).readFully(buf, 0, 14 * 4);
            ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);

            formatVersion = bb.getInt();
            sensorType = bb.getInt();
            serialNumber = bb.getInt();
            timestamp = bb.getInt();
            reserved0 = bb.getInt();
            height = bb.getInt();
            width = bb.getInt();
            bytesPerPixel = bb.getInt();
            reserved1 = bb.getInt();
            pixelWidth = bb.getInt();
            pixelHeight = bb.getInt();
            pixelBytes = bb.getInt();
            reserved2 = bb.getInt();
            recordCount = bb.getInt();
        }
    }

    /**
     * Holds the header's 64 settings bytes in a direct buffer rewound to 0, which copyConfig
     * passes on to native init; input longer than 64 bytes overflows the put.
     */
    public class SettingsBlock {
        protected ByteBuffer data;
        public SettingsBlock(byte [] serialized) {
            this.data = ByteBuffer.allocateDirect(64);
            this.data.put(serialized);
            data.rewind();
        }
    }

    /**
     * Little-endian layout: two shorts (4 bytes), four 64-byte channel maps (256), three ints
     * (12), two 64-byte param blocks (128), 64 settings bytes, five ints (20) and a 28-byte
     * trailer, 512 bytes in all.
     */
    public class FileHeader {
        public short magicA;
        public short magicB;
        public byte [] channelMapA;
        public byte [] channelMapB;
        public byte [] channelMapC;
        public byte [] channelMapD;
        public byte [] paramsA;
        public byte [] paramsB;
        public byte [] trailer;
        public int widthHint;
        public int heightHint;
        public int depthHint;
        public SettingsBlock settings;
        public int reservedA;
        public int reservedB;
        public int reservedC;
        public int reservedD;
        public int frameTotal;

        public FileHeader(byte [] serialized) {
            channelMapA = new byte[64];
            channelMapB = new byte[64];
            channelMapC = new byte[64];
            channelMapD = new byte[64];
            paramsA = new byte[64];
            paramsB = new byte[64];
            trailer = new byte[28];

            ByteBuffer bb = ByteBuffer.wrap(serialized).order(ByteOrder.LITTLE_ENDIAN);
            // Fields are read strictly in file order, so moving any read shifts every field after
            // it.
            bb.rewind();
            magicA = bb.getShort();
            magicB = bb.getShort();
            bb.get(channelMapA, 0, 64);
            bb.get(channelMapB, 0, 64);
            bb.get(channelMapC, 0, 64);
            bb.get(channelMapD, 0, 64);
            widthHint = bb.getInt();
            heightHint = bb.getInt();
            depthHint = bb.getInt();
            bb.get(paramsA, 0, 64);
            bb.get(paramsB, 0, 64);
            byte [] settings = new byte[64];
            bb.get(settings, 0, 64);
            this.settings = new SettingsBlock(settings);
            reservedA = bb.getInt();
            reservedB = bb.getInt();
            reservedC = bb.getInt();
            reservedD = bb.getInt();
            // frameTotal sits at byte offset 480, just before the trailer.
            frameTotal = bb.getInt();
            bb.get(trailer, 0, 28);
        }
    }
}
