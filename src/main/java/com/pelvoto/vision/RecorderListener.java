package com.pelvoto.vision;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Output sink for encoded media: start after adding tracks, write samples by track index, then
 * close.
 */
interface RecorderListener {
    // A face was found in the recording: sends the motion push still pending.
    void onFaceDetected();

    // Adds a track for the given format.
    int addTrack(MediaFormat mediaFormat);

    // Writes a sample of the given track.
    void writeSample(int track, ByteBuffer bytes, MediaCodec.BufferInfo bufferInfo);

    // Asks for the output to start once every track is added.
    void requestMuxerStart();

    // Releases the output.
    void close();
}
