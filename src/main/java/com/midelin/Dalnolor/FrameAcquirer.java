/*
 * A stoppable thread that posts the same Runnable to the session over and over. Each time it runs
 * while the session is IMAGING, it sends a frame request, takes a free Chunk and reads the frame
 * over the bulk-in endpoint one slice at a time. When every slice has been marked, the slices are
 * copied into a direct frame buffer and the Chunk goes onto readyChunks. Consumers take frames
 * with takeReadyChunk and return them with releaseChunk, which resets the Chunk and puts it back
 * on freeChunks. Only the two Chunks made in the constructor ever circulate, and each list serves
 * as its own monitor for wait and notify.
 */
package com.midelin.Dalnolor;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import logging.Logger;
import usb.CustomRequests;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Thread that repeatedly posts a task which reads one frame of image data over USB,
 * split into chunks, and hands completed frames to a ready queue.
 *
 * Chunk states: 0 free, 1 ready, 2 in transit, 5 newly allocated, 6 complete.
 */
class FrameAcquirer extends StoppableThread {

    private class ThreadEntry {
        public Long time;
        public Long getTime() {
            return this.time;
        }
    }

    /**
     * Attached as client data to each UsbRequest, so a completion returned by requestWait can be
     * traced back to its Chunk and slice index.
     */
    class ChunkRequest
    {
        final Chunk chunk;
        final int index;
        public final FrameAcquirer owner;

        public ChunkRequest(FrameAcquirer owner, Chunk chunk, int index)
        {
            this.owner = owner;
            this.chunk = chunk;
            this.index = index;
        }

        /**
         * Acts only while the chunk is in state 2, which the image task sets before queuing. A
         * completion that arrives after the chunk was reset (state 0) or finished (state 6) is
         * dropped. Marking the last slice sets state 6, copies the slices into the frame buffer,
         * and enqueueReady then sets state 1.
         */
        synchronized void onTransferComplete()
        {
            if(this.chunk.getState() != 2) {
                //ignore late entries
                return;
            } else {
                this.chunk.markChunkFilled(this.index);//set chunk to filled
                if (this.chunk.isFull()) {
                    this.chunk.setState(6);
                    this.chunk.fillFrame();//copy chunk data to frame buffer
                    FrameAcquirer.this.enqueueReady(chunk);//move  chunk to ready queue
                }
            }
        }

        /**
         * Two requests are equal only when they point to the same Chunk object and the same slice
         * index.
         */
        @Override
        public boolean equals(Object obj)
        {
            if(obj instanceof ChunkRequest) {
                ChunkRequest castedObj = ((ChunkRequest)obj);
                return castedObj.chunk == chunk && this.index == castedObj.index;
            } else {
                return false;
            }
        }

    }

    /**
     * Holds one frame as chunkCount receive arrays plus the assembled direct buffer. Every size is
     * fixed at construction from the outer frameSize.
     */
    class Chunk
    {
        long sequence;
        /**
         * Set by fillFrame, that is, when the frame was assembled rather than when it was
         * requested.
         */
        long queuedTime;
        ByteBuffer frameBuffer;
        byte[][] chunks;

        boolean[] chunkFilled;

        int chunkCount = 0;
        int chunkSize;
        private int state;//current state of chunk


        /**
         * Clears the filled flags so getChunk and markChunkFilled work again. The slice bytes are
         * not zeroed, because the next transfers overwrite them. The state is left as it is, and
         * recycleChunk sets it.
         */
        synchronized void reset()
        {
            for(int i = 0; i < chunks.length; i++) {
                this.chunkFilled[i] = false;
            }
            this.frameBuffer.rewind();
        }

        /**
         * Throws once every slice is marked. Marking an index that is already set, while the chunk
         * is not yet full, is accepted without complaint.
         */
        synchronized void markChunkFilled(int index)
        {
            if(this.isFull()) {
                throw new IllegalStateException("requested chunk from full frame");
            }
            if(index < 0 || index >= this.chunks.length) {
                throw new IllegalArgumentException("requested invalid index from chunk buffer");
            }
            this.chunkFilled[index] = true;
        }

        /**
         * Every slice array is chunkSize long, but only getLastChunkSize bytes of the last one
         * belong to the frame. With frameSize 40000 and chunkSize 16224, that gives 16224 + 16224
         * + 7552, which exactly fills the buffer. The final rewind makes readers start at byte 0.
         */
        synchronized void fillFrame()
        {
            this.queuedTime = System.currentTimeMillis();
            this.frameBuffer.rewind();
            for (int i = 0; i < this.chunks.length; i++) {
                int len = i == this.chunks.length - 1 ? getLastChunkSize() : this.chunks[i].length;
                this.frameBuffer.put(this.chunks[i], 0, len);
            }
            this.frameBuffer.rewind();
        }

        /**
         * Returns the backing array itself, and USB writes into it directly. Access is refused
         * once the chunk is full.
         */
        synchronized byte[] getChunk(int index) {
            if(this.isFull()) {
                throw new IllegalStateException("requested chunk from full frame");
            }
            if(index < 0 || index >= this.chunks.length) {
                throw new IllegalArgumentException("requested invalid index from chunk buffer");
            }
            return this.chunks[index];
        }

        public synchronized boolean isFull()
        {
            for(boolean b : this.chunkFilled) {
                if(!b) return false;
            }
            return true;
        }

        synchronized void setState(int newState) { this.state = newState; }

        private Chunk() {
            // If the frame fits in one product chunk, it is a single slice of exactly frameSize.
            // Otherwise the count rounds up: 40000 / 16224 is about 2.47, which gives 3 slices. An
            // unknown product ID throws from chunkSizeForProduct, so the FrameAcquirer constructor
            // fails.
            float chunkSizeExact = (float) frameSize / chunkSizeForProduct();
            this.chunkSize = chunkSizeForProduct();
            if (frameSize <= chunkSizeForProduct()) {
                //doesn't need chunking
                this.chunkCount = 1;
                this.chunkSize = frameSize;
            } else {
                this.chunkCount = Double.valueOf(Math.ceil(chunkSizeExact)).intValue();
            }
            this.state = 5;
            this.frameBuffer = ByteBuffer.allocateDirect(frameSize);

            this.chunkFilled = new boolean[chunkCount];
            for(int i = 0; i < this.chunkFilled.length; i++) {
                this.chunkFilled[i] = false;
            }

            this.chunks = new byte[chunkCount][chunkSize];

        }

        int getChunkSize() { return chunkSize; }
        /**
         * With a single slice, chunkSize equals frameSize, so this returns frameSize.
         */
        int getLastChunkSize() { return frameSize - (chunkSize * (chunkCount - 1)); }

        synchronized ByteBuffer getFrameBuffer() {
            return this.frameBuffer;
        }

        int getChunkCount() { return chunkCount; }

        synchronized int getState() { return this.state; }

        void setSequence(long sequence) {
            this.sequence = sequence;
        }
    }

    private final int frameSize;
    /**
     * Counts loop iterations in run, that is, posts to the session, not frames received. It is
     * guarded by frameLock together with lastFpsTime.
     */
    private Integer frameCount;
    /**
     * Only the image task reads and advances this. The task stamps each Chunk with it before
     * queuing.
     */
    private long requestSeq;

    private Long lastFpsTime;

    private final CustomRequests usbTransport;
    private final DeviceSession session;
    private final HashMap<Thread, ThreadEntry> threadEntries;
    private final ArrayList<Chunk> freeChunks;
    private final ArrayList<Chunk> readyChunks;

    private final Object frameLock = new Object();
    private final ArrayList<Chunk> chunkPool = new ArrayList<>();

    public FrameAcquirer(DalnolorManager manager, final CustomRequests usbTransport, final DeviceSession session) {
        super(manager);
        this.frameSize = session.getRawSpec().getByteCount();
        this.frameCount = 0;
        this.requestSeq = 0;
        this.lastFpsTime = System.currentTimeMillis();

        //save references to use again
        this.usbTransport = usbTransport;
        this.session = session;

        //cache threads, and last time active
        this.threadEntries = new HashMap<>();
        this.freeChunks = new ArrayList<>();

        // preallocate two free chunks
        for (int i = 0; i < 2; i++) {
            this.freeChunks.add(newChunk());
        }
        this.readyChunks = new ArrayList<>();
    }

    private Chunk newChunk() {
        Chunk chunk = new Chunk();
        this.chunkPool.add(chunk);
        return chunk;
    }

    /**
     * Only product IDs 16 and 17 are accepted, and any other ID throws IllegalArgumentException.
     */
    private int chunkSizeForProduct() {
        switch(this.session.usbState.getDevice().getProductId()) {
            case 16:
                return 16224;
            case 17:
                return 13680;
            default:
                throw new IllegalArgumentException("Invalid device USB productID, couldn't determine frame-data chunk size.");
        }
    }

    /**
     * Blocks until some request on the connection completes, then marks whichever request
     * requestWait returned, found through its client data. The image task queues one slice and
     * waits before it queues the next. Returns false when requestWait gives null or the client
     * data is not a ChunkRequest.
     */
    private boolean awaitUsbCopy(UsbDeviceConnection connection, ChunkRequest chunkRequest) {
        ChunkRequest clientData;
        Logger.log("DAQ: awaiting USB copy");
        UsbRequest request;
        request = connection.requestWait();
        if(request == null) {
            return false;
        }
        if(request.getClientData() instanceof ChunkRequest) {
            clientData = (ChunkRequest)request.getClientData();
        } else {
            Logger.log("DAQ: awaiting USB copy failed! clientData incomprehensible");
            return false;
        }

        Logger.log("DAQ: awaiting USB copy complete!");
        clientData.onTransferComplete(); //mark this part of the frame as received
        Logger.log("DAQ: awaiting USB copy finalized (marked as such)");
        return true;
    }

    /**
     * The state change and the notify happen under the readyChunks lock, so a consumer waiting in
     * takeReadyChunk wakes up. notify wakes only one waiter.
     */
    private void enqueueReady(Chunk chunk) {
        synchronized (this.readyChunks) {
            chunk.setState(1);
            this.readyChunks.add(chunk);
            this.readyChunks.notify();
        }

    }

    void releaseChunk(Chunk chunk) {
        recycleChunk(chunk);
    }

    /**
     * Resets the chunk, appends it, marks it state 0 and wakes one waiter in takeFreeChunk, all
     * under the freeChunks lock.
     */
    private void recycleChunk(Chunk chunk) {
        synchronized (this.freeChunks) {
            chunk.reset();
            this.freeChunks.add(chunk);
            chunk.setState(0);
            this.freeChunks.notify();
        }
    }

    //look for free chunk, pull, mark queued, and read each of its parts over USB
    private Runnable createImageTask() {
        // Captured once, when run builds the task, and reused on every execution.
        final UsbDeviceConnection connection = this.session.getUsbState().getConnection();
        final UsbEndpoint endpoint = this.session.getUsbState().getBulkInEndpoint();
        return new Runnable() {
            @Override
            public void run() {
                final long start = System.currentTimeMillis();
                // Frames are read only while the session is IMAGING. Any other state ends the task
                // without calling releaseFrame.
                if (!session.currentState().equals(SeekDevice.DeviceState.IMAGING)) {
                    return;
                }
                // Passes half the frame's byte count. A nonzero rc skips the read, but
                // releaseFrame is still called.
                int rc = usbTransport.requestFrame(connection, frameSize / 2);
                if (rc == 0) {
                    Chunk chunk = null;
                    int chunkCount;
                    UsbRequest[] requests;
                    try {
                        // May block until a consumer releases a chunk. A null result means the
                        // thread is stopping, and the task then returns without calling
                        // releaseFrame.
                        chunk = takeFreeChunk(); //DAQ: grabs the next free chunk
                        if (chunk == null) return;
                        chunkCount = chunk.getChunkCount();
                        requests = new UsbRequest[chunkCount];
                        Logger.log("DAQ: using " + chunkCount +" chunks");
                        chunk.setSequence(requestSeq);
                        Logger.log("DAQ: queueing request# " + requestSeq);
                        requestSeq++;
                        // Set before any request exists, so onTransferComplete will accept
                        // completions for this chunk.
                        chunk.setState(2);
                        for (int i = 0; i < chunkCount; i++) {
                            requests[i] = new UsbRequest();
                            requests[i].initialize(connection, endpoint);
                            requests[i].setClientData(new ChunkRequest(FrameAcquirer.this, chunk,i));
                        }
                    } catch (InterruptedException ex) {
                        if(chunk != null) {
                            chunk.reset();
                            releaseChunk(chunk);
                        }

                        DalnolorManager.reportError(ex);
                        return;
                    } catch (NullPointerException ex) {
                        DalnolorManager.reportError((ex));
                        return;
                    }
                    int size = chunk.getLastChunkSize();
                    Logger.log("DAQ: last chunk len: " + size);
                    boolean[] queued = new boolean[chunkCount];
                    // Each slice is queued and then awaited before the next one. Every slice uses
                    // chunkSize except the last. On a queue or wait failure, the chunk goes back
                    // to the free list in state 0, so the slices already received are dropped and
                    // late completions are ignored.
                    for (int i = 0; i < chunkCount; i++) {
                        if (i == chunkCount - 1) {
                            size = chunk.getLastChunkSize();
                        } else {
                            size = chunk.getChunkSize();
                        }
                        queued[i] = requests[i].queue(ByteBuffer.wrap(chunk.getChunk(i)), size); //queue each chunk for USB
                        if(!queued[i]) {
                            Logger.log("Warning! image data request could not be queued! frame will fail!");
                            chunk.reset();
                            releaseChunk(chunk);
                            break;
                        } else {
                            queued[i] = awaitUsbCopy(connection, (ChunkRequest)requests[i].getClientData());
                            if(!queued[i]) {
                                Logger.log("Warning! waiting for image data failed! frame will fail!");
                                chunk.reset();
                                releaseChunk(chunk);
                                break;
                            }
                        }
                    }
                } else {
                    Logger.log("DAQ: USB control transfer failed!!");
                }
                // Reached after a full frame, after a failed control transfer and after a broken
                // slice loop, but not on the early returns above.
                session.releaseFrame();
                final long finished = System.currentTimeMillis();
                Logger.log("miliseconds per USB IMG transaction: " + (finished - start));
            }
        };
    }

    /**
     * Returns the oldest ready chunk. When the list is empty, shouldStop is checked before each
     * wait but not during one, so a stop request is seen only after a notify wakes the wait.
     */
    Chunk takeReadyChunk() throws InterruptedException {
        Chunk chunk;
        synchronized (this.readyChunks) {
            if (this.readyChunks.size() > 0) {
                chunk = this.readyChunks.remove(0);
            } else {
                do {
                    if(shouldStop()) return null;
                    this.readyChunks.wait();
                } while (this.readyChunks.size() <= 0);
                chunk = this.readyChunks.remove(0);
            }
        }
        return chunk;
    }

    /**
     * Works like takeReadyChunk but on the free list, and wakes on recycleChunk's notify.
     */
    private Chunk takeFreeChunk() throws InterruptedException {
        Chunk chunk;
        synchronized (this.freeChunks) {
            if (this.freeChunks.size() > 0) {
                chunk = this.freeChunks.remove(0);
            } else {
                do {
                    if(shouldStop()) return null;
                    this.freeChunks.wait();
                } while (this.freeChunks.size() <= 0);
                chunk = this.freeChunks.remove(0);
            }
        }
        return chunk;
    }

    @Override
    public void run() {
        final int delay = 1000 / this.session.getFrameRate();
        Runnable task = this.createImageTask();

        // Ends on a stop request, or on an interrupt, which Thread.interrupted also clears. While
        // the session reports pending requests, it waits before posting the same task again.
        while (true) {
            if(this.shouldStop()) {
                break;
            }
            if (Thread.interrupted()) {
                return;
            }
            if(this.session.getPendingRequests() > 0) this.session.waitForFrame();
            this.session.postFrameTask(task);
            Thread.yield();//try to yield between frame callbacks
            updateFps();
        }
    }

    /**
     * Divides the posts counted by the elapsed seconds. For example, 27 posts over 1.35 s logs
     * 20.0. It then resets the count and the time base.
     */
    private void updateFps() {
        synchronized (this.frameLock) {
            this.frameCount++;
            final long now = System.currentTimeMillis();
            if (now > lastFpsTime + 1000) {
                final double seconds = (now - lastFpsTime) / 1000.0;
                //log the rate and reset frame counter
                Logger.log("DAQ: fps: "+ (frameCount / seconds));
                Logger.log("DAQ: fps (finished queue size) " + readyChunks.size());
                lastFpsTime = now;
                frameCount = 0;
                this.countChunkStates();
                pruneThreads();
            }
        }
    }

    /**
     * Tallies every Chunk in chunkPool by state into seven slots indexed 0 to 6.
     */
    private void countChunkStates() {
        int[] counts = new int[7];
        for(int i = 0; i < 7; i++) {
            counts[i] = 0;
        }
        for(Chunk chunk : this.chunkPool) {
            counts[chunk.getState()]++;
        }
        for(int state = 0; state < 7; state++) {
        }
    }


    /**
     * Computes how long ago each entry's time was, while holding the threadEntries lock.
     */
    private void pruneThreads() {
        synchronized(this.threadEntries) {
            for(Thread key : this.threadEntries.keySet()) {
                ThreadEntry entry = this.threadEntries.get(key);
                final long startM = entry.getTime();
                final long delta = System.currentTimeMillis() - startM;
            }
        }
    }
}
