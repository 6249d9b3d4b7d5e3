// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer, not served by any registry): base of
// the audio and video renderers, with the decoder events a listener implements. No decoder is
// created here, so none of these events fire.
package com.google.android.exoplayer;

import android.media.MediaCodec;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception {
    }

    MediaCodecTrackRenderer(SampleSource source) {
        super(source);
    }
}
