// Stand-in for org.webrtc.PeerConnectionFactory (old Google WebRTC Android API, not served here):
// builds the stand-in's sources, tracks, streams and peer connections; owns the signaling thread on
// which PeerConnection calls run and observers are called.
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Builds this stub's sources, tracks, streams and connections, and runs connection calls on one
 * daemon signaling thread. post queues a task and drops it after dispose. invoke waits for the
 * result, and calls directly when already on that thread or after dispose.
 */
public class PeerConnectionFactory {
    public static class Options {
    }

    public static class InitializationOptions {
        final Context applicationContext;
        final boolean enableVideoHwAcceleration;

        private InitializationOptions(Context applicationContext, boolean enableVideoHwAcceleration) {
            this.applicationContext = applicationContext;
            this.enableVideoHwAcceleration = enableVideoHwAcceleration;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private boolean enableVideoHwAcceleration;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setEnableVideoHwAcceleration(boolean enable) {
                enableVideoHwAcceleration = enable;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, enableVideoHwAcceleration);
            }
        }
    }

    private static volatile InitializationOptions initializationOptions;

    public static void initialize(InitializationOptions options) {
        // Only stores the options; unlike the library, it loads no native code, and nothing here
        // checks that it ran.
        initializationOptions = options;
    }

    private final ExecutorService signaling;
    private volatile Thread signalingThread;
    private EglBase.Context localEglContext;
    private EglBase.Context remoteEglContext;

    public PeerConnectionFactory(Options options, VideoEncoderFactory encoderFactory,
                                 VideoDecoderFactory decoderFactory) {
        signaling = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "signaling_thread");
            t.setDaemon(true);
            signalingThread = t;
            return t;
        });
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext,
                                              EglBase.Context remoteEglContext) {
        this.localEglContext = localEglContext;
        this.remoteEglContext = remoteEglContext;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id, -1);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    /** Old API: the source starts taking frames from the capturer at once. */
    public VideoSource createVideoSource(VideoCapturer capturer) {
        return new VideoSource(capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id, -1, source);
        source.addTrack(track);
        return track;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        // The ICE servers and constraints are ignored here, whereas the library uses them to
        // configure the connection.
        return new PeerConnection(this, observer);
    }

    public void dispose() {
        signaling.shutdown();
    }

    /** Queues a task (an observer call) on the signaling thread. */
    void post(Runnable task) {
        try {
            signaling.execute(task);
        } catch (RejectedExecutionException e) {
            // Factory disposed: its connections no longer report.
        }
    }

    /** Runs a call on the signaling thread and waits for it, like the real API's proxies. */
    <T> T invoke(Callable<T> call) {
        try {
            if (Thread.currentThread() == signalingThread) {
                return call.call();
            }
            Future<T> result;
            try {
                result = signaling.submit(call);
            } catch (RejectedExecutionException e) {
                return call.call();
            }
            return result.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
