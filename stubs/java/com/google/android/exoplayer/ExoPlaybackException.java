// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer, not served by any registry): the error
// the player reports to its listeners.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
