/*
 * Encodes raw mono PCM audio to AAC with MediaCodec's buffer-array API and hands encoded samples
 * to a RecorderListener. A caller feeds chunks through encode(), which first drains ready output
 * and then queues the new chunk. The first output format change adds a track and asks the listener
 * to start. Until markMuxerStarted() is called, data buffers are dropped instead of written. After
 * signalEndOfStream(), the next encode() sends an end-of-stream flag and keeps draining until
 * close() releases the codec and closes the listener.
 */
package com.pelvoto.vision;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Encodes mono AAC audio with MediaCodec and passes the output to a RecorderListener. Every codec call is
 * made under lock and rechecks codec for null, because release() sets it to null.
 */
class AudioEncoder {
    private final MediaCodec.BufferInfo bufferInfo;
    private final ByteBuffer[] inputBuffers;
    private final RecorderListener muxer;
    private final Object lock = new Object();
    /**
     * Replaced on INFO_OUTPUT_BUFFERS_CHANGED, because the codec's earlier array is then out of
     * date.
     */
    private ByteBuffer[] outputBuffers;
    private MediaCodec codec = null;
    private boolean muxerStarted = false;
    /**
     * Index returned by the listener's addTrack on the format change; every writeSample call
     * passes it.
     */
    private int trackIndex = 0;
    /**
     * Set by signalEndOfStream; the next encode call reads it and switches to the flush path.
     */
    private boolean endOfStreamRequested = false;
    /**
     * Set only by close(). isOpen() returns its negation, which is what ends the flush loop in
     * encode.
     */
    private boolean released = false;
    /**
     * Once set, encode returns at its first line, so no new chunk is handled after the flush has
     * begun.
     */
    private boolean flushing = false;

    /**
     * Presentation time, in microseconds, of the newest output sample accepted; output older than
     * this is not written.
     */
    private long lastTimestamp = 0;
    /**
     * Stays true until the first output buffer with a newer timestamp arrives; only that buffer is
     * checked against the 5 second limit.
     */
    private boolean firstBuffer = true;

    public AudioEncoder(RecorderListener muxerSink, int sampleRate) {
        Log.d("AudioEncoder", "constructor");
        muxer = muxerSink;
        bufferInfo = new MediaCodec.BufferInfo();

        MediaFormat outputFormat = new MediaFormat();
        outputFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        outputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        outputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        // 64000 bits per second for one channel. KEY_MAX_INPUT_SIZE asks for input buffers of at
        // least 16384 bytes, which bounds the chunk size that encode can copy in.
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

        synchronized (lock) {
            try {
                codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            } catch (IOException e) {
                e.printStackTrace();
            }

            codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // Both arrays are fetched once here. Only outputBuffers is refreshed later, in
            // drainOutput.
            outputBuffers = codec.getOutputBuffers();
            inputBuffers = codec.getInputBuffers();
        }
    }

    /**
     * Releases the codec first, then marks the encoder closed and closes the listener. Clearing
     * muxerStarted makes any later data buffer be dropped.
     */
    private void close() {
        release();
        Log.d("AudioEncoder", "audioencoder close");
        released = true;
        muxerStarted = false;
        muxer.close();
    }

    /**
     * Dequeues output with a 100 microsecond timeout and keeps going until TRY_AGAIN_LATER, an
     * unexpected negative code, an end-of-stream buffer, or a data buffer that arrives before the
     * listener has started.
     */
    private void drainOutput() {
        int encoderOutputBufferIndex;
        while (codec != null) {
            synchronized (lock) {
                if (codec == null) {
                    return;
                }
                encoderOutputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 100); // microSeconds
            }

            if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                synchronized (lock) {
                    if (codec == null) {
                        return;
                    }
                    outputBuffers = codec.getOutputBuffers();
                }
            } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Only one track is ever added, so a format change after samples have started is
                // treated as fatal.
                if (muxerStarted) {
                    throw new RuntimeException("Format changed after muxer start");
                }

                MediaFormat newFormat = null;
                synchronized (lock) {
                    if (codec == null) {
                        return;
                    }
                    newFormat = codec.getOutputFormat();
                }

                trackIndex = muxer.addTrack(newFormat);
                Log.d("AudioEncoder", "encoder output format changed: " + newFormat);

                // This only requests a start; output stays dropped until markMuxerStarted() sets
                // muxerStarted.
                muxer.requestMuxerStart();

            } else if (encoderOutputBufferIndex < 0) {
                Log.w("AudioEncoder", "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderOutputBufferIndex);
                break;

            } else {
                // Before the listener starts, the buffer goes back to the codec unwritten and the
                // whole drain pass ends, not just this buffer.
                if (!muxerStarted) {
                    synchronized (lock) {
                        if (codec == null) {
                            return;
                        }
                        codec.releaseOutputBuffer(encoderOutputBufferIndex, false);
                    }
                    return;
                }

                ByteBuffer encoderOutputBuffer = outputBuffers[encoderOutputBufferIndex];
                if (encoderOutputBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderOutputBufferIndex +
                            " was null");
                }
                // Codec-specific config data is not written as a sample. Zeroing size makes the
                // write check below skip it, while the buffer is still released afterwards.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }

                // Only a strictly newer timestamp advances lastTimestamp. Example: with
                // lastTimestamp 0, a first buffer at 6,000,000 µs is over the 5 s limit and is
                // dropped, and firstBuffer becomes false. A first buffer at 20,000 µs would
                // instead become lastTimestamp and be written.
                if (lastTimestamp < bufferInfo.presentationTimeUs) {

                        if (firstBuffer) {
                            firstBuffer = false;

                            if (bufferInfo.presentationTimeUs > 5000000) {
                                Log.w("AudioEncoder", "first presentationTimeUs > 5 seconds: "
                                        + bufferInfo.presentationTimeUs);
                                synchronized (lock) {
                                    if (codec == null) {
                                        return;
                                    }
                                    codec.releaseOutputBuffer(encoderOutputBufferIndex, false);
                                }
                                return;
                            }
                        }

                        lastTimestamp = bufferInfo.presentationTimeUs;
                }
                // A buffer at exactly lastTimestamp still passes. Position and limit narrow the
                // buffer to the encoded bytes before writeSample reads it.
                if (bufferInfo.size > 0 && bufferInfo.presentationTimeUs >= lastTimestamp) {
                    ((Buffer) encoderOutputBuffer).position(bufferInfo.offset);
                    ((Buffer) encoderOutputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSample(trackIndex, encoderOutputBuffer, bufferInfo);
                } else if (bufferInfo.presentationTimeUs < lastTimestamp) {
                    Log.w("AudioEncoder", "presentationTimeUs " + bufferInfo.presentationTimeUs +
                            " < lastTs " + lastTimestamp);
                }

                synchronized (lock) {
                    if (codec == null) {
                        return;
                    }
                    codec.releaseOutputBuffer(encoderOutputBufferIndex, false);
                }
                // End of stream is checked only after the buffer is released. close() then sets
                // codec to null, which also ends the outer while loop.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStreamRequested) {
                        Log.w("AudioEncoder", "unexpected eos");
                    } else {
                        Log.d("AudioEncoder", "end of stream");
                    }
                    close();
                    break;
                }


            }
        }
    }

    /**
     * Drains first so that input slots free up, then waits up to 5000 µs for a slot.
     * presentationTimeNs is treated as a start time, and the chunk's timestamp is the time elapsed
     * since it.
     */
    public void encode(ByteBuffer input, int length, long presentationTimeNs) {
        if (flushing) {
            return;
        }
        drainOutput();

        int inputBufferIndex;
        synchronized (lock) {
            if (codec == null) {
                return;
            }
            inputBufferIndex = codec.dequeueInputBuffer(5000);
        }

        // With no free slot the chunk is dropped. If end of stream was requested, the encoder
        // instead closes at once without queueing an end-of-stream flag.
        if (inputBufferIndex < 0) {
            Log.d("AudioEncoder","inputBufferIndex < 0 !!!");
            if (endOfStreamRequested) {
                Log.d("AudioEncoder","flush audio encoder!");
                lastTimestamp = 0;
                flushing = true;
                close();
            }
            return;
        }

        // put copies the input from its position to its limit. The codec reads the length argument
        // given to queueInputBuffer, not the number of bytes copied.
        if (isOpen()) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            ((Buffer) inputBuffer).clear();
            inputBuffer.put(input);
        }

        // Example: a presentationTimeNs taken 2,500,000 ns before now gives 2,500 µs. A start time
        // in the future would give a negative value, so it is clamped to 0.
        long presentationTimeUs = (System.nanoTime() - presentationTimeNs) / 1000;
        if (presentationTimeUs < 0) {
            presentationTimeUs = 0;
        }
        if (!endOfStreamRequested) {
            synchronized (lock) {
                if (codec == null) {
                    return;
                }
                codec.queueInputBuffer(inputBufferIndex, 0, length, presentationTimeUs, 0);
            }
        } else {
            // From here on, later encode calls return at once, and this call carries out the whole
            // flush.
            flushing = true;

                if (isOpen()) {
                    synchronized (lock) {
                        if (codec == null) {
                            return;
                        }
                    Log.d("AudioEncoder", "send eos to encoder");
                    codec.queueInputBuffer(inputBufferIndex, 0, length, presentationTimeUs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                }

            // Drains output and, whenever an input slot is free, queues another empty
            // end-of-stream buffer. The loop ends when drainOutput sees the end-of-stream output
            // and closes, or when no slot is free and close() is called here.
            while (isOpen()) {
                drainOutput();

                int eosInputBufferIndex;
                if (isOpen()) {
                    synchronized (lock) {
                        if (codec == null) {
                            return;
                        }
                        eosInputBufferIndex = codec.dequeueInputBuffer(0);
                    }

                    if (eosInputBufferIndex >= 0) {
                        ((Buffer) inputBuffers[eosInputBufferIndex]).clear();
                        synchronized (lock) {
                            if (codec == null) {
                                return;
                            }
                            codec.queueInputBuffer(eosInputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                    } else {
                        close();
                        lastTimestamp = 0;
                    }
                }
            }

        }
    }

    /**
     * After the first call codec is null, so later calls do nothing. released is not set here;
     * only close() sets it.
     */
    public void release() {
        synchronized (lock) {
            if (codec != null) {
                Log.d("AudioEncoder", "audioencoder release");
                codec.stop();
                codec.release();
                codec = null;
            }
        }
    }

    private boolean isOpen() {
        return !released;
    }

    /**
     * Until this is called, drainOutput drops every data buffer.
     */
    public void markMuxerStarted() {
        muxerStarted = true;
    }


    /**
     * Takes effect on the next encode call, which sends the end-of-stream flag with that call's
     * chunk.
     */
    public void signalEndOfStream() {
        endOfStreamRequested = true;
    }
}
