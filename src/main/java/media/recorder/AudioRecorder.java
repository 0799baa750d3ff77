/*
 * Records mono 16-bit PCM from the camcorder source at 44100 Hz, encodes it to AAC and writes it
 * as a track of the muxer passed in. The constructor starts the encoder and an output thread. When
 * the encoder reports its output format, that thread adds the track, moves to READY, starts
 * capture and launches an input thread that feeds PCM to the encoder. Encoded chunks pass through
 * SampleQueue, which copies them and orders them by timestamp before they reach the muxer. stop()
 * leads to end-of-stream, and FINISHED comes on the EOS buffer or after more than 100 idle drains;
 * it releases the codec and recorder and wakes waiters on the encoder monitor.
 */
package media.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AudioRecorder {
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private AudioRecord audioRecord;
    private int bufferSize;
    private ByteBuffer readBuffer;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Set from muxer.addTrack once the encoder's output format is known; -1 until then.
     */
    private int trackIndex = -1;
    private long lastPts = -1L;

    private enum RecorderState {
        NONE, INITIALIZED, READY, STOP_REQUESTED, FINISHED
    };

    /**
     * volatile because the caller, the output thread and the input thread all read it without a
     * shared lock.
     */
    private volatile RecorderState state = RecorderState.NONE;
    private SampleQueue queue = new SampleQueue();
    /**
     * Creation time in microseconds, on the same System.nanoTime()/1000 base as the input
     * timestamps; it replaces a zero presentation time on output.
     */
    private long startTime = System.nanoTime() / 1000L;

    public AudioRecorder(MediaMuxer muxer) throws IOException {
        this.muxer = muxer;
        bufferInfo = new MediaCodec.BufferInfo();

        // The AudioRecord buffer is six times the platform minimum, while each read uses a sixth
        // of it, so the recorder can hold several reads' worth of audio.
        bufferSize = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 6;

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        readBuffer = ByteBuffer.allocateDirect(bufferSize / 6);

        // One channel at 44100 Hz, matching the capture settings above.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 65536);
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        // INITIALIZED keeps the output thread looping until the first format change.
        state = RecorderState.INITIALIZED;
        startOutputThread();
    }

    /**
     * READY and FINISHED both wake every thread waiting on the encoder monitor, as awaitReady and
     * awaitFinished do. notifyAll must come before releaseCodecs, because that sets encoder to
     * null and synchronizing on null throws.
     */
    private synchronized void setState(RecorderState s) {
        state = s;
        if (state == RecorderState.READY) {
            synchronized (encoder) {
                encoder.notifyAll();
            }
        }
        if (state == RecorderState.FINISHED) {
            synchronized (encoder) {
                encoder.notifyAll();
            }
            releaseCodecs();
        }
    }

    /**
     * Holds copies of encoded chunks sorted by presentation time and hands them out in that order.
     * Its lastPts is the time of the last sample returned, and anything older is dropped both on
     * add and on poll.
     */
    private class SampleQueue {
        private long lastPts = 0;
        private ArrayList<PendingSample> samples;

        public SampleQueue() {
            samples = new ArrayList<PendingSample>();
        }

        public synchronized PendingSample poll() {
            // While recording, keeps at least 4 samples pending; with 3 queued, nothing is
            // returned. Once a stop is requested the held-back samples are let out too.
            if (samples.size() < (getState() == RecorderState.READY ? 4 : 1))
                return null;

            PendingSample ps = null;

            if (samples.size() == 0)
                return null;

            // Takes the earliest sample and discards older entries while searching, so the
            // timestamps this returns never go backwards.
            while (samples.size() > 0) {
                PendingSample next = samples.remove(0);
                if (next.info.presentationTimeUs >= lastPts) {
                    ps = next;
                    break;
                }
            }
            if (ps != null)
                lastPts = ps.info.presentationTimeUs;
            return ps;
        }

        public synchronized void add(ByteBuffer sampleData, MediaCodec.BufferInfo info) {
            // Drops late chunks: with lastPts at 1000, a chunk stamped 900 is ignored and never
            // written.
            if (info.presentationTimeUs < lastPts) {
                return;
            }

            PendingSample newSample = new PendingSample(sampleData, info);
            if (samples.size() == 0) {
                samples.add(newSample);
                return;
            }

            boolean added = false;
            // Insertion sort by time: a new sample goes before the first one with a later time, so
            // equal times keep arrival order. With 10 and 30 queued, adding 20 inserts it at index
            // 1.
            for (int i = 0; i < samples.size(); ++i) {
                PendingSample ps = samples.get(i);
                if (ps.info.presentationTimeUs > info.presentationTimeUs) {
                    // insert here
                    samples.add(i, newSample);
                    added = true;
                    break;
                }
            }
            if (!added)
                samples.add(newSample);
        }

        public synchronized long getLastPts() {
            return lastPts;
        }
    }

    /**
     * Tries up to 100 times to get an input buffer, waiting 10 ms in each dequeue and sleeping 20
     * ms after each miss. It then queues an empty buffer flagged end-of-stream, stamped in
     * microseconds. If no buffer comes, nothing is queued and the output thread can finish only
     * through its idle count.
     */
    private void queueEndOfStream(long presentationTimeNanos) {
        // Just queue the end-of-stream signal into the audio codec
        ByteBuffer [] inputBuffers = encoder.getInputBuffers();

        long waitTime = 10000;
        int idx = 0;

        while (idx++ < 100) {
            int inputBufferIndex = encoder.dequeueInputBuffer(waitTime);
            if (inputBufferIndex > -1) {
                ByteBuffer audio = inputBuffers[inputBufferIndex];
                audio.clear();
                encoder.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeNanos / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                break;
            }

            // could not get input buffer, wait and retry
            if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fields are set to null, so a second call does nothing; any exception is printed rather than
     * thrown.
     */
    private void releaseCodecs() {
        try {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drains in a loop while INITIALIZED, READY or STOP_REQUESTED. Once a stop is requested it
     * counts drains that moved nothing, each waiting up to 10 ms, and a productive drain resets
     * the count; more than 100 in a row sets FINISHED. If drainOutput sets FINISHED on EOS, the
     * loop condition ends the thread.
     */
    private void startOutputThread() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int idleCycles = 0;
                while (getState() == RecorderState.READY
                        || getState() == RecorderState.STOP_REQUESTED
                        || getState() == RecorderState.INITIALIZED)
                {
                    boolean stalled = !drainOutput();
                    if (!stalled) {
                        idleCycles = 0;
                    }
                    if (getState() == RecorderState.STOP_REQUESTED) {
                        idleCycles += stalled ? 1 : 0;
                        if (idleCycles > 100) {
                            // ok, we've pushed everything
                            setState(RecorderState.FINISHED);
                            return;
                        }
                    }
                }
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Started only from drainOutput on the format change. It feeds PCM while the state is READY,
     * then queues end-of-stream stamped with the current time.
     */
    private void startInputThread() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (getState() == RecorderState.READY) {
                    feedInput(System.nanoTime());
                }
                queueEndOfStream(System.nanoTime());
            }
        });
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }

    /**
     * Deep copy of an encoded chunk, needed because the codec reuses its output buffer after
     * releaseOutputBuffer. The source's position and limit are put back so the caller can still
     * set them for its own write.
     */
    private class PendingSample {
        public ByteBuffer data;
        public MediaCodec.BufferInfo info;

        public PendingSample(ByteBuffer data, MediaCodec.BufferInfo info) {
            this.info = new MediaCodec.BufferInfo();
            this.info.set(info.offset, info.size, info.presentationTimeUs, info.flags);
            this.data = ByteBuffer.allocateDirect(data.capacity());
            int position = data.position();
            int limit = data.limit();
            data.rewind();
            // Copies from 0 to capacity rather than only offset..offset+size, so the stored offset
            // still points at the data.
            data.limit(data.capacity());
            this.data.put(data);
            data.position(position);
            data.limit(limit);
        }
    }

    /**
     * Returns false when nothing was dequeued or the chunk was not taken. It writes at most one
     * reordered sample per call, except at EOS, which writes all that are held back.
     */
    boolean drainOutput() {
        // Waits up to 10 ms for output.
        int status = encoder.dequeueOutputBuffer(bufferInfo, 10000L);

        if (bufferInfo != null && ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)) {
            // end of stream is handled below
        }

        boolean ret = true;

        switch (status) {
            // Neither case yields data, so the call counts as stalled; getOutputBuffers is called
            // fresh for each chunk, so a changed buffer set needs nothing more here.
            case MediaCodec.INFO_TRY_AGAIN_LATER:
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                ret = false;
                break;
            // The first format change adds the track and switches to READY, which wakes
            // awaitReady, before capture and the input thread start, so no PCM is fed before the
            // track exists.
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                MediaFormat newFormat = encoder.getOutputFormat();
                trackIndex = muxer.addTrack(newFormat);
                setState(RecorderState.READY);
                audioRecord.startRecording();
                startInputThread();
                break;
            default:
                if (status > -1) {
                    // A zero timestamp is replaced by startTime so it does not sort ahead of the
                    // real samples.
                    if (bufferInfo.presentationTimeUs == 0) {
                        bufferInfo.presentationTimeUs = startTime;
                    }

                    // valid chunk of data
                    if (getState() == RecorderState.READY || getState() == RecorderState.STOP_REQUESTED) {
                        // write to file
                        ByteBuffer output = encoder.getOutputBuffers()[status];
                        // The queue keeps its own copy, so the codec buffer can be released right
                        // after; position and limit are set for the direct EOS write of this
                        // buffer.
                        queue.add(output, bufferInfo);
                        output.position(bufferInfo.offset);
                        output.limit(bufferInfo.offset + bufferInfo.size);
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // The held-back samples are written first; the queue's own copy of
                            // this EOS buffer ends that loop.
                            PendingSample held;
                            while ((held = queue.poll()) != null
                                    && (held.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                                held.data.position(held.info.offset);
                                held.data.limit(held.info.offset + held.info.size);
                                muxer.writeSampleData(trackIndex, held.data, held.info);
                            }
                            // The EOS chunk is stamped no earlier than the last sample written:
                            // with lastPts at 5000 and EOS at 4000, it is written at 5000.
                            bufferInfo.presentationTimeUs = Math.max(bufferInfo.presentationTimeUs,
                            queue.getLastPts());
                            muxer.writeSampleData(trackIndex, output, bufferInfo);
                            encoder.releaseOutputBuffer(status, false);
                            // FINISHED releases the encoder and AudioRecord, so nothing after this
                            // point may touch them.
                            setState(RecorderState.FINISHED);
                            return true;
                        } else {
                            encoder.releaseOutputBuffer(status, false);
                        }
                    } else {
                        ret = false;
                    }
                } else {
                    // invalid index
                    ret = false;
                }
        }

        // Writes at most one queued sample per call; while READY, poll returns nothing until 4 are
        // queued and then gives the earliest.
        PendingSample ps = queue.poll();
        if (ps != null) {
            ps.data.position(ps.info.offset);
            ps.data.limit(ps.info.offset + ps.info.size);
            muxer.writeSampleData(trackIndex, ps.data, ps.info);
        }

        return ret;
    }

    /**
     * Reads at most one buffer's worth of PCM, capped by readBuffer's size, and queues it stamped
     * in microseconds with the time taken just before the read. When no input buffer comes within
     * 10 ms, the call does nothing.
     */
    void feedInput(long presentationTimeNanos) {
        ByteBuffer [] inputBuffers = encoder.getInputBuffers();
        int idx = encoder.dequeueInputBuffer(10000);
        if (idx > -1 && idx != MediaCodec.INFO_TRY_AGAIN_LATER) {
            long ptsNanos = System.nanoTime();
            int read = audioRecord.read(readBuffer, Math.min(readBuffer.capacity(), inputBuffers[idx].capacity()));
            if (read < 1)
                return;
            inputBuffers[idx].clear();
            readBuffer.clear();
            // AudioRecord.read into a ByteBuffer does not move its position, so the limit is set
            // to the byte count by hand before the bytes are copied into the codec buffer.
            readBuffer.limit(read);
            inputBuffers[idx].put(readBuffer);
            encoder.queueInputBuffer(idx, 0, read, ptsNanos / 1000, 0);
        }
    }

    /**
     * Capture is stopped only if it has started. STOP_REQUESTED ends the input thread's loop,
     * which then queues end-of-stream, and starts the output thread's idle countdown.
     */
    public void stop() {
        if (getState() == RecorderState.READY)
            audioRecord.stop();
        setState(RecorderState.STOP_REQUESTED);
    }

    /**
     * Blocks until setState wakes the encoder monitor on READY or FINISHED, and returns at once if
     * already READY. The check and the wait hold the monitor setState needs to notify, so a READY
     * set after the check still wakes this wait.
     */
    public void awaitReady() {
        synchronized (encoder) {
            if (getState() == RecorderState.READY)
                return;
            try {
                encoder.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks until FINISHED is notified; encoder is null only after FINISHED, so the early return
     * covers a recorder that has already finished.
     */
    public void awaitFinished() {
        // encoder is cleared once FINISHED, so the lock is taken from a copy.
        MediaCodec lock = encoder;
        if (lock == null)
            return;
        synchronized (lock) {
            if (getState() != RecorderState.FINISHED) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private RecorderState getState() {
        return state;
    }
}
