// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer, not served by any registry): the
// player behind ExoPlayer.Factory. Nothing is decoded, so the stream's bytes are its timeline:
// positions and the duration count bytes read. prepare starts a thread that opens the sample
// source and reads it to its end (pausing once ready while playWhenReady is false); seekTo reopens
// the source at the new position; release closes the source. States and errors reach the
// listeners on the thread that created the player.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Positions, seeks and the duration here count bytes read from the first renderer's source, not
 * milliseconds of decoded media as in ExoPlayer, and any other renderers passed to prepare are
 * ignored.
 */
final class ExoPlayerImpl implements ExoPlayer {
    private static final int CHUNK_SIZE = 16384;

    private final Handler eventHandler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Object lock = new Object();
    private SampleSource source;
    private Thread loader;
    private boolean playWhenReady;
    private boolean released;
    private boolean opened;
    private int state = STATE_IDLE;
    private long position;
    private long duration = UNKNOWN_TIME;
    private long pendingSeek = -1;

    ExoPlayerImpl() {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        eventHandler = new Handler(looper);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        synchronized (lock) {
            source = renderers[0].source;
            setState(STATE_PREPARING);
            loader = new Thread(this::load, "ExoPlayerImpl:Loader");
        }
        loader.start();
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        // The message is handled at once on the caller's thread, while ExoPlayer queues it for its
        // playback thread.
        target.handleMessage(messageType, message);
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        target.handleMessage(messageType, message);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        synchronized (lock) {
            if (this.playWhenReady != playWhenReady) {
                this.playWhenReady = playWhenReady;
                lock.notifyAll();
                final int s = state;
                eventHandler.post(() -> {
                    for (Listener l : listeners) {
                        l.onPlayerStateChanged(playWhenReady, s);
                    }
                });
            }
            eventHandler.post(() -> {
                for (Listener l : listeners) {
                    l.onPlayWhenReadyCommitted();
                }
            });
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        synchronized (lock) {
            return playWhenReady;
        }
    }

    @Override
    public void seekTo(long positionMs) {
        synchronized (lock) {
            pendingSeek = positionMs;
            position = positionMs;
            lock.notifyAll();
        }
    }

    @Override
    public long getCurrentPosition() {
        synchronized (lock) {
            return position;
        }
    }

    @Override
    public long getDuration() {
        synchronized (lock) {
            return duration;
        }
    }

    @Override
    public int getBufferedPercentage() {
        synchronized (lock) {
            // Worked from the read position, where ExoPlayer uses its buffered position: 4096
            // bytes read of a 16384-byte stream gives 25.
            return duration <= 0 ? 0 : (int) Math.min(100, position * 100 / duration);
        }
    }

    @Override
    public void release() {
        // Listener events already posted are not removed here, so they can still arrive after
        // release, unlike ExoPlayer, which clears its event handler.
        boolean close;
        synchronized (lock) {
            released = true;
            close = opened;
            lock.notifyAll();
        }
        // Closing from here also wakes a read that is waiting for data.
        if (close) {
            closeQuietly();
        }
    }

    /** Called with the lock held. */
    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        final boolean p = playWhenReady;
        eventHandler.post(() -> {
            for (Listener l : listeners) {
                l.onPlayerStateChanged(p, newState);
            }
        });
    }

    private void load() {
        byte[] buffer = new byte[CHUNK_SIZE];
        long end = -1;
        try {
            while (true) {
                long pos;
                synchronized (lock) {
                    if (released) {
                        return;
                    }
                    pos = pendingSeek >= 0 ? pendingSeek : position;
                    pendingSeek = -1;
                    opened = true;
                }
                try {
                    long length = source.open(pos, end < 0 ? -1 : end - pos);
                    if (length >= 0) {
                        end = pos + length;
                    }
                    synchronized (lock) {
                        duration = end;
                        setState(STATE_BUFFERING);
                    }
                    while (true) {
                        synchronized (lock) {
                            while (state == STATE_READY && !playWhenReady && !released && pendingSeek < 0) {
                                lock.wait();
                            }
                            if (released || pendingSeek >= 0) {
                                break;
                            }
                        }
                        int wanted = end < 0 ? CHUNK_SIZE : (int) Math.min(CHUNK_SIZE, end - pos);
                        int read = wanted > 0 ? source.read(buffer, 0, wanted) : -1;
                        synchronized (lock) {
                            if (released || pendingSeek >= 0) {
                                break;
                            }
                            if (read <= 0) {
                                end = pos;
                                duration = end;
                                setState(STATE_ENDED);
                                while (!released && pendingSeek < 0) {
                                    lock.wait();
                                }
                                break;
                            }
                            pos += read;
                            position = pos;
                            setState(STATE_READY);
                        }
                    }
                } finally {
                    boolean closedByRelease;
                    synchronized (lock) {
                        opened = false;
                        closedByRelease = released;
                    }
                    if (!closedByRelease) {
                        closeQuietly();
                    }
                }
            }
        } catch (IOException e) {
            synchronized (lock) {
                if (released) {
                    return;
                }
                final ExoPlaybackException error = new ExoPlaybackException(e);
                eventHandler.post(() -> {
                    for (Listener l : listeners) {
                        l.onPlayerError(error);
                    }
                });
                setState(STATE_IDLE);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void closeQuietly() {
        try {
            source.close();
        } catch (IOException ignored) {
            // The stream is given up either way.
        }
    }
}
