package media.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * H.264 encoder fed through an input Surface at 15 fps with a keyframe every 5 s, writing to an
 * MPEG-4 muxer. An optional audio track shares the same muxer.
 */
public class VideoRecorder {
    private MediaCodec encoder;
    private Surface inputSurface;
    private MediaMuxer muxer;
    private AudioRecorder audioRecorder;
    private boolean audioEnabled = false;
    private int trackIndex = -1;
    private boolean muxerStarted;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public VideoRecorder(int width, int height, int bitrate, File outputFile,
                         int orientation, float latitude, float longitude,
                         boolean enableLocation, boolean enableAudio) throws IOException {

        audioEnabled = enableAudio;

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();

        encoder.start();

        muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            muxer.setOrientationHint(orientation);

            if (enableLocation) {
                // getMethod throws NoSuchMethodException where setLocation is absent. The catch
                // below absorbs it, so recording proceeds without location.
                Method setLoc = MediaMuxer.class.getMethod("setLocation", float.class, float.class);
                if (setLoc != null) {
                    muxer.setLocation(latitude, longitude);
                }
            }
        } catch (Exception e) {
            // orientation and location hints are optional
        }

        trackIndex = -1;
        muxerStarted = false;
    }

    /**
     * With endOfStream false, returns once no output arrives within 10 ms. With true, loops until
     * the EOS buffer (or about a second without output), then waits for audio to finish.
     */
    public void drainEncoder(boolean endOfStream) throws IOException {
        if (endOfStream) {
            encoder.signalEndOfInputStream();
            // Audio is stopped together with video input so both tracks end together.
            if (audioRecorder != null && audioEnabled)
                audioRecorder.stop();
        }

        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        int eosWaits = 0;
        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break; // out of while
                }
                // otherwise keep spinning to await EOS, for about a second: an encoder that was
                // never given a frame sends none, and the stop would hang
                if (++eosWaits > 100) {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = encoder.getOutputFormat();

                // now that we have the Magic Goodies, start the muxer
                trackIndex = muxer.addTrack(newFormat);
                // Every addTrack must precede muxer.start, so this blocks until the audio encoder
                // has added its track.
                if (audioEnabled) {
                    audioRecorder = new AudioRecorder(muxer);
                    audioRecorder.awaitReady();
                    // made by the final drain, after the stop above: stopped at once
                    if (endOfStream)
                        audioRecorder.stop();
                }
                muxer.start();
                muxerStarted = true;
            } else if (encoderStatus < 0) {
                Log.w("graphicaLib", "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                // Codec config data already reaches the muxer through the format given to
                // addTrack, so it is not written as a sample.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // the data in the buffer should be ignored
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);

                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);

                }

                // Released only after writeSampleData has read from the buffer.
                encoder.releaseOutputBuffer(encoderStatus, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w("graphicaLib", "reached end of stream unexpectedly");
                    }
                    break; // out of while
                }
            }
        }
        // Waits for the audio EOS write so the muxer is not stopped under it by release().
        if (endOfStream) {
            if (audioRecorder != null && audioEnabled)
                audioRecorder.awaitFinished();
        }
    }

    /**
     * Encoder is stopped before the muxer. A muxer that never started is released without a stop,
     * which would throw.
     */
    public void release() {
        try {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }
            if (muxer != null) {
                if (muxerStarted)
                    muxer.stop();
                muxer.release();
                muxer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }
}
