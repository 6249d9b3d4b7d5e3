/*
 * Manages WebRTC sessions with several remote peers, keyed by peer id. For each peer it keeps a
 * peer connection, a data channel, an SDP observer and a negotiation sequence number; all peers
 * share one local camera and audio stream. Offers, answers and ICE candidates travel as JSON
 * through a socket service. In receiver mode it probes and opens a camera and answers incoming
 * offers; otherwise connect creates offers and attaches only local audio. Public methods mostly
 * set flags and queue work on the supplied executor, and state-changing library callbacks are
 * posted there too, while data-channel readiness is guarded by dataChannelLock. The usual order is
 * init, addIceServers and setSocketService, then startLocalMedia or connect, and finally close or
 * dispose.
 */
package com.pelvoto.vision;

import android.content.Context;
import android.content.res.Resources;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraEnumerationAndroid.CaptureFormat;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.IceConnectionState;
import org.webrtc.PeerConnection.IceGatheringState;
import org.webrtc.PeerConnection.IceServer;
import org.webrtc.PeerConnection.SignalingState;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.Size;
import org.webrtc.StatsObserver;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRenderer.Callbacks;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import app.core.WebRtcFactory;

/**
 * Callers may use it from any thread, but the per-peer maps are mostly read and written inside
 * tasks run by executor.
 */
public class WebRtcClient {

	private static final String TAG = "WebRtcClient";

	private final Context context;
	private final WebRtcFactory peerFactory;
    private final Executor executor;
	/**
	 * Used as the key of the sender-mode SDP observer created in init, and as the fallback peer id
	 * when an answer message has no id.
	 */
	private final String installationId;
	/**
	 * Filled with five entries by addIceServers and cleared by init and closeConnections; while it
	 * is empty, connectPeer cannot build a connection.
	 */
	private final List<IceServer> iceServers;
	/**
	 * Holds, per peer, the receiver-mode candidates that arrive before the local answer is set;
	 * drainIceCandidates applies them later. OfferSdpListener creates each list.
	 */
	private final HashMap<String, List<IceCandidate>> pendingCandidates;
	/**
	 * Filled by handleAddStream only when renderer callbacks exist for the peer, and emptied on
	 * reset, close and remote stream removal.
	 */
	private HashMap<String, MediaStream> remoteStreams;
	private final HashMap<String, VideoRenderer> remoteRenderers;
	/**
	 * Callbacks registered by attachVideoRenderer; handleAddStream uses them to create the peer's
	 * renderer once a stream arrives.
	 */
	private final HashMap<String, Callbacks> rendererCallbacks;
	private final HashMap<String, PeerConnection> peerConnections;
	private final HashMap<String, PeerObserver> peerObservers;
	private final HashMap<String, DataChannel> dataChannels;
	/**
	 * The current negotiation number per peer, stamped on outgoing SDP and candidates; incoming
	 * messages with a different number are dropped. It runs from 1 up to 999 and wraps to 0, and a
	 * receiver-mode reset sets it to -1.
	 */
	private final HashMap<String, Integer> offerAnswerSequences;
	/**
	 * The number used by the last offer round. When it equals the current number, a connection
	 * already exists for that round, so the next connect or offer resets the connection first.
	 */
	private final HashMap<String, Integer> oldOfferAnswerSequences;
	private final HashMap<String, SdpObserverImpl> sdpObservers;
	/**
	 * The last locally created description, possibly with bitrate lines added; sendLocalSdp sends
	 * it, and a reset nulls it so late callbacks send nothing.
	 */
	private final HashMap<String, SessionDescription> localSdps;
	/**
	 * Guarded by dataChannelLock. The send methods unbox it, so a peer must have an entry (set by
	 * connect) before they are called.
	 */
	private final HashMap<String, Boolean> dataChannelReady;
	private final HashMap<String, DataChannel.Observer> dataChannelObservers;
	private MediaConstraints videoConstraints;
	private MediaConstraints offerConstraints;
	private VideoSource videoSource = null;
	private AudioSource audioSource = null;
	private AudioTrack audioTrack = null;
	private VideoCapturer videoCapturer = null;
	private SocketIOService socketService;
	private Callbacks localCallbacks, remoteCallbacks;
	private MediaStream localStream;
	private boolean speakerOff = false;
	private ReadyListener readyListener;
	private boolean closing = false;
	/**
	 * Monitor for dataChannelReady; writers call notifyAll so that sendBufferWhenReady stops
	 * waiting.
	 */
	private final Object dataChannelLock = new Object();
	private CameraListener cameraListener;
	private boolean cameraFailed = false;
	/**
	 * These stay -1 until chooseCaptureResolution has found a size for a camera of that facing.
	 */
	private int frontWidth = -1;
	private int backWidth = -1;
	private int frontHeight = -1;
	private int backHeight = -1;
	/**
	 * At 0, or any value up to 64, local descriptions are left unchanged; above 64 it is split
	 * between the video codecs and Opus.
	 */
	private int bitrateLimit = 0;
	/**
	 * Together with fpsReduced and sizeReduced, this is the hysteresis state of
	 * adaptCaptureFormat; the capture-format tasks read these flags when they run.
	 */
	private boolean fpsMinReduced = false;
	private boolean fpsReduced = false;
	private boolean sizeReduced = false;
	/**
	 * Tells whether a peer has a live negotiated connection; connect returns early while it is
	 * true.
	 */
	private HashMap<String, Boolean> connected;
	private HashMap<String, Boolean> dataOnly;
	/**
	 * The sequence of the last answer applied per peer, so that a repeated answer for the same
	 * round is ignored.
	 */
	private HashMap<String, Integer> lastAnswerSequences;
	/**
	 * Peers whose connection has localStream added; in sender mode, its size decides whether the
	 * audio source can be disposed.
	 */
	private HashMap<String, Boolean> audioAttached;
	private static final String VIDEO_CODEC_VP8 = "VP8";
	private static final String VIDEO_CODEC_VP9 = "VP9";
	private static final String VIDEO_CODEC_H264 = "H264";
	private static final String AUDIO_CODEC_OPUS = "OPUS";
	/**
	 * True on the camera side, which captures video and answers offers; false on the side that
	 * sends offers and only adds audio.
	 */
	private boolean receiverMode;
	private boolean audioEnabled;
	private boolean flipped;
	private int rotation;

    /**
     * Atomic because isMicrophoneOn reads it from caller threads while executor tasks change it.
     */
    private final AtomicBoolean microphoneOn = new AtomicBoolean(false);

    /**
     * startCamera is called once local media has been created; createDataChannelObserver supplies
     * the receiver-mode observer for a channel opened by the remote side.
     */
    public interface CameraListener {
        void onCameraFailed();

        void startCamera();

        DataChannel.Observer createDataChannelObserver(String peerId);
    }

    /**
     * onPeerReady fires when a data channel opens, and also when connectPeer gives up for lack of
     * ICE servers or a socket service, so it marks the end of an attempt rather than success.
     */
    public interface ReadyListener {
        void onPeerReady(String peerId);
    }

	/**
	 * Only allocates empty state; no camera, connection or channel exists until init and the later
	 * calls.
	 */
	public WebRtcClient(Context context, WebRtcFactory factory, Executor executor) {
        Log.d(TAG, "constructor");
		this.context = context;
		this.peerFactory = factory;
        this.executor = executor;
		this.installationId = ContextInitializer.getInstallationId(context);
		this.iceServers = new LinkedList<>();
		this.pendingCandidates = new HashMap<>();
		this.remoteStreams = new HashMap<>();
		this.remoteRenderers = new HashMap<>();
		this.rendererCallbacks = new HashMap<>();
		this.peerConnections = new HashMap<>();
		this.peerObservers = new HashMap<>();
		this.dataChannels = new HashMap<>();
		this.offerAnswerSequences = new HashMap<>();
		this.oldOfferAnswerSequences = new HashMap<>();
		this.sdpObservers = new HashMap<>();
		this.localSdps = new HashMap<>();
		this.dataChannelReady = new HashMap<>();
        this.dataChannelObservers = new HashMap<>();
		this.connected = new HashMap<>();
		this.dataOnly = new HashMap<>();
		this.lastAnswerSequences = new HashMap<>();
		this.audioAttached = new HashMap<>();
	}

	/**
	 * Queues doSwitchCamera, which does nothing until createLocalMedia has built a capturer.
	 */
	public void switchCamera(String camera) {
		executor.execute(this::doSwitchCamera);
	}

	public EglBase.Context getEglContext() {
		return peerFactory.getEglContext();
	}

	/**
	 * A null service only clears the reference. A non-null one gets listeners for answerSdp,
	 * iceCandidate and offerSdp messages, whose handlers all run on executor.
	 */
	public void setSocketService(SocketIOService socketIOService) {
		this.socketService = socketIOService;

		if(socketService == null)
			return;

        socketService.addListener(new AnswerSdpListener());
        socketService.addListener(new IceCandidateListener());
        socketService.addListener(new OfferSdpListener());
	}

    /**
     * Runs on executor so the connection is looked up on the thread that replaces it; with no
     * connection for the peer, the observer is never called.
     */
    public void getStats(String peerId, StatsObserver statsObserver) {
        executor.execute(() -> fetchStats(peerId, statsObserver));
    }

	/**
	 * Reads the map directly on the caller's thread; the result is null before connect, after
	 * close, or between a reset and the new channel.
	 */
	public DataChannel getDataChannel(String peerId) {
		return dataChannels.get(peerId);
	}

	public boolean isReceiver() {
		return receiverMode;
	}

	/**
	 * A peer that has never connected counts as data-only.
	 */
	public boolean isDataOnly(String peerId) {
		if(dataOnly.get(peerId) == null) {
			return true;
		} else {
			return dataOnly.get(peerId);
		}

	}

	/**
	 * Only clears the flag, so the next connect for this peer goes through instead of returning
	 * early.
	 */
	public void markDisconnected(String peerId) {
		connected.put(peerId, false);
	}

	public boolean hasNoIceServers() {
		return iceServers.isEmpty();
	}

	/**
	 * Blocks for up to 2 s in getCameraParameters; returns false when there is no capturer or no
	 * parameters arrived, and true after writing the new mode back.
	 */
	public boolean setFlashMode(String mode) {
        CameraVideoCapturer.CameraParameters params = getCameraParameters();
        if (params == null) {
			Log.d(TAG, "setFlashMode params null");
            return false;
        }
        params.setFlashMode(mode);
        ((CameraVideoCapturer) videoCapturer).setCameraParameters(params);
        return true;
	}

	/**
	 * The mode is compared with the first two entries of the focusOptionValues resource array:
	 * index 0 selects "Auto", index 1 selects "Fixed". Any other value changes no focus mode, but
	 * the parameters are still written back.
	 */
	public void setFocus(Resources res, String mode) {
        CameraVideoCapturer.CameraParameters params = getCameraParameters();
        if (params == null) {
			Log.d(TAG, "setFocus params null");
            return;
        }
        Log.d(TAG, "focus: " + mode);
        params.getSupportedFocusModes();

        if (mode.equals(res.getStringArray(R.array.focusOptionValues)[0])) {
            params.setFocusMode("Auto");
        }

        if (mode.equals(res.getStringArray(R.array.focusOptionValues)[1])) {
            params.setFocusMode("Fixed");
        }

        ((CameraVideoCapturer) videoCapturer).setCameraParameters(params);
	}

	/**
	 * Picks the camera with the larger pixel area; a tie goes to the back camera. For example,
	 * front 1280x720 (921600) against back 1920x1080 (2073600) returns 1920; with nothing probed,
	 * both areas are 1 and the result is backWidth, -1.
	 */
	public int getPreviewWidth() {
		if((frontWidth * frontHeight) > (backWidth * backHeight))
			return frontWidth;
		else
			return backWidth;

	}

	/**
	 * Uses the same area comparison as getPreviewWidth, so the width and height always come from
	 * the same camera.
	 */
	public int getPreviewHeight() {
		if((frontWidth * frontHeight) > (backWidth * backHeight))
			return frontHeight;
		else
			return backHeight;
	}

    /**
     * Wakes every thread waiting in sendBufferWhenReady, then calls the ready listener while still
     * holding the lock.
     */
    public void markDataChannelOpen(String peerId) {
        synchronized (dataChannelLock) {
			dataChannelReady.put(peerId, true);

            dataChannelLock.notifyAll();
            if(readyListener != null) {
                readyListener.onPeerReady(peerId);
            }
        }
    }

	/**
	 * A peer never seen by connect or disconnect counts as not connected.
	 */
	public boolean isConnected(String peerId) {
		if(!connected.containsKey(peerId)) {
			return false;
		} else {
			return connected.get(peerId);
		}

	}

	/**
	 * Applies remote candidates on executor; a candidate is used only when the peer has a
	 * connection and the message carries the current negotiation number.
	 */
	public class IceCandidateListener implements SocketIOService.MessageListener {

		@Override
		public void handleMessage(final JSONObject message) {
			executor.execute(() -> {
                Log.i(TAG, "addIceCandidate");

                try {
                    String id = message.getString("id");

                    if(peerConnections.get(id) == null) {
                        Log.e(TAG, "no peerConnection! " + id);
                    } else {
                        int rxSequence = message.getInt("sequence");
                        // The comparison unboxes the stored number; a candidate from an older or
                        // newer offer/answer round is dropped rather than added to the current
                        // connection.
                        if (rxSequence != offerAnswerSequences.get(id)) {
                            Log.i(TAG, "discarding iceCandidate: offerAnswerSequence " + offerAnswerSequences.get(id) + " rxSequence " + rxSequence + " " + id);
                        } else {
                            IceCandidate candidate = new IceCandidate(message.getString("sdpMid"), message.getInt("sdpMLineIndex"), message.getString("sdp"));

                            // On the answering side, candidates that arrive before the local
                            // answer is set are queued; handleSetSuccess drains them after
                            // setLocalDescription succeeds.
                            if (receiverMode && peerConnections.get(id).getLocalDescription() == null) {
                                Log.d(TAG, "queue iceCandidate " + id);
                                pendingCandidates.get(id).add(candidate);
                            } else {
                                peerConnections.get(id).addIceCandidate(candidate);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
		}

		@Override
		public String getMessageType() {
			return "iceCandidate";
		}
	}

    /**
     * Applies the remote answer to an offer made by connectPeer; the answer must carry the current
     * number and must not repeat one already applied.
     */
    public class AnswerSdpListener implements SocketIOService.MessageListener {

        @Override
        public void handleMessage(final JSONObject message) {
			executor.execute(() -> {
                // If the message has no id, the id falls back to installationId and processing
                // continues.
                String id = installationId;
                try {
                    id = message.getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.i(TAG, "answerSdp " + offerAnswerSequences.get(id));

                if (peerConnections.get(id) == null) {
                    Log.i(TAG, "no peerconnection - abort " + id);
                    return;
                }

                try {
                    int rxSequence = message.getInt("sequence");
                    if (rxSequence != offerAnswerSequences.get(id)) {
                        Log.i(TAG, "discarding sdp: offerAnswerSequence " + offerAnswerSequences.get(id) + " rxSequence " + rxSequence + " camera " + id);
                    } else {
                        // An absent entry becomes -1 so that the first answer never matches. For
                        // example, with round 5, the first answer tagged 5 is applied and a second
                        // copy tagged 5 is discarded.
                        if (lastAnswerSequences.get(id) == null)
                            lastAnswerSequences.put(id, -1);
                        if (lastAnswerSequences.get(id) == rxSequence) {
                            Log.i(TAG, "discarding sdp: lastAnswerSequence " + lastAnswerSequences.get(id) + " rxSequence " + rxSequence);
                        } else {
                            lastAnswerSequences.put(id, rxSequence);

                            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(message.getString("type")), message.getString("sdp"));
                            Log.i(TAG, peerConnections.get(id).signalingState().toString());
                            Log.i(TAG, "set remote description " + id);
                            // The per-peer observer sees a remote description and, as initiator,
                            // only logs the success.
                            peerConnections.get(id).setRemoteDescription(sdpObservers.get(id), sessionDescription);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public String getMessageType() {
            return "answerSdp";
        }
    }

    private void fetchStats(String peerId, StatsObserver observer) {
        if(peerConnections.get(peerId) != null) {
            peerConnections.get(peerId).getStats(observer, null);
        }
    }

    /**
     * Returns -2 if the channel is not open yet, 0 if the send succeeded, and -1 if it failed, the
     * client is closing, or there is no channel. It does not wait for the channel to open, but it
     * still blocks until executor has run the send, and an unregistered peer makes the unboxing
     * throw.
     */
    public int sendBufferNonBlocking(String peerId, final DataChannel.Buffer buffer) throws InterruptedException, ExecutionException {
        synchronized (dataChannelLock) {
		    if(!dataChannelReady.get(peerId)) {
				return -2;
			}
        }

        return sendBufferAsync(peerId, buffer) ? 0 : -1;
	}

    /**
     * Waits at most 15 s for the channel to open; a wake-up for another peer's channel waits on.
     * Whether or not it opened, the buffer is then handed to the executor. Throws on unboxing if
     * the peer was never registered with connect.
     */
    public boolean sendBufferWhenReady(final String peerId, final DataChannel.Buffer buffer) throws InterruptedException, ExecutionException {
        synchronized (dataChannelLock) {
            // The deadline is computed once; each wake-up waits only for the time left, and
            // Math.max(1, …) keeps the argument from reaching 0, which would mean waiting with no
            // timeout.
            long end = System.currentTimeMillis() + 15000;
            while (!dataChannelReady.get(peerId) && System.currentTimeMillis() < end) {
                Log.d(TAG, "send wait");
                dataChannelLock.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }

        return sendBufferAsync(peerId, buffer);
    }

    /**
     * Sends on executor so the channel map is read on the thread that replaces channels, and
     * blocks the caller on get; an exception thrown by sendBuffer comes back wrapped in
     * ExecutionException.
     */
    private boolean sendBufferAsync(String peerId, final DataChannel.Buffer buffer) throws InterruptedException, ExecutionException {
        RunnableFuture<Boolean> f = new FutureTask<>(() -> sendBuffer(peerId, buffer));

        executor.execute(f);
        return f.get();

    }

    /**
     * closing is set by closeConnections and cleared again only by addIceServers, so sends fail
     * between a close and the next setup.
     */
    private Boolean sendBuffer(String peerId, DataChannel.Buffer buffer) throws Exception {

		if(closing) {
            Log.d(TAG, "abort send: close requested " + peerId);
			return false;
		}

        if(dataChannels.get(peerId) == null) {
            Log.d(TAG, "send failed - txDataChannel null! " + peerId);
            return false;
        }

        return dataChannels.get(peerId).send(buffer);
    }

	/**
	 * Does nothing until an audio track exists, which needs createLocalMedia with audio or
	 * createAudioStream, or when the requested state is already set.
	 */
	public void setMicrophoneEnabled(boolean microphoneEnabled) {
		executor.execute(() -> {
            Log.d(TAG, "microphone " + (microphoneEnabled ? "on" : "off"));
            if (localStream != null && audioTrack != null && microphoneOn.get() != microphoneEnabled) {
                microphoneOn.set(microphoneEnabled);
                audioTrack.setEnabled(microphoneEnabled);
            }
		});
	}

	public boolean isMicrophoneOn() {
		return microphoneOn.get();
	}

	/**
	 * The speaker state is shared by all peers, but only this peer's first remote audio track is
	 * toggled. It changes only when the state actually flips: with speakerOff false,
	 * setSpeaker(peer, false) finds speakerOff == speakerOn, disables the track and then sets
	 * speakerOff true. A repeat call sees true != false and skips.
	 */
	public void setSpeaker(String peerId, boolean speakerOn) {

		executor.execute(() -> {
            Log.d(TAG, "loadspeaker " + (speakerOn ? "on" : "off"));
            if (remoteStreams.get(peerId) != null && !remoteStreams.get(peerId).audioTracks.isEmpty()) {
                if(speakerOff == speakerOn) {
                    remoteStreams.get(peerId).audioTracks.getFirst().setEnabled(speakerOn);
                }
            }
            // Stored even when the peer has no stream yet, so handleAddStream can apply it to a
            // stream that arrives later.
            speakerOff = !speakerOn;
		});
	}

	/**
	 * A zoom above the maximum, or on a camera without zoom support, is skipped; x, y, width and
	 * height are forwarded unchanged with the zoom.
	 */
	public void setZoom(int zoom, int x, int y, int width, int height) {
        CameraVideoCapturer.CameraParameters params = getCameraParameters();
        if (params == null) {
			Log.d(TAG, "setZoom params null");
            return;
        }
        if(zoom <= params.getMaxZoom() && params.isZoomSupported()) {
			Log.d(TAG, "zooming: " + zoom);
            params.setZoom(zoom, x, y, width, height);
            ((CameraVideoCapturer) videoCapturer).setCameraParameters(params);
		}

	}

    /**
     * The capturer delivers parameters through a callback on another thread; this waits up to 2000
     * ms on the holder and returns whatever the callback stored, which is null on timeout or
     * interruption.
     */
    public CameraVideoCapturer.CameraParameters getCameraParameters() {
        if (videoCapturer == null) {
			Log.d(TAG, "getCameraParameters null videoCapturer!");
            return null;
        }

        CameraParamsHolder holder = new CameraParamsHolder();

        holder.params = null;
        ((CameraVideoCapturer) videoCapturer).getCameraParameters(parameters -> storeCameraParameters(holder, parameters));
        try {
            synchronized (holder) {
				holder.wait(2000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return holder.params;
    }

    /**
     * The stored values are also applied by openVideoCapturer when it falls back to the
     * opposite-facing camera.
     */
    public void setOrientation(boolean flipped, int rotation) {
        this.flipped = flipped;
        this.rotation = rotation;
        if(videoCapturer != null)
            videoCapturer.setOrientation(flipped, rotation);
    }

	/**
	 * Reads the flag without dataChannelLock and unboxes it, so an unknown peer throws.
	 */
	public boolean isDataChannelOpen(String peerId) {
		return dataChannelReady.get(peerId);
	}

	/**
	 * Only the receiver side builds local video; outside receiver mode the queued task returns at
	 * once.
	 */
	public void startLocalMedia(final boolean useFront) {
        executor.execute(()->{createLocalMedia(useFront);});
	}

	/**
	 * This is a hysteresis ladder on the battery level, in percent. Minimum fps (3) turns on below
	 * 30 and off at 45 or more. Size reduction applies only to 1080p sources and turns on at 50 or
	 * less, off at 65 or more. Reduced fps (10) turns on at 75 or less, unless minimum fps is
	 * active, and off at 90 or more. The flags change on this thread, but the capture changes run
	 * later on the executor.
	 */
	public void adaptCaptureFormat(int batteryLevel, boolean useFront) {
		int currentWidth, currentHeight;

		if(useFront) {
			currentWidth = frontWidth;
			currentHeight = frontHeight;
		} else {
			currentWidth = backWidth;
			currentHeight = backHeight;
		}

		int newWidth = currentWidth;
		int newHeight = currentHeight;
		boolean changeResolution = false;
		// Only an exact 1080p frame, in landscape or portrait, gets a 720p target; any other size
		// keeps its own, and changeResolution stays false so the size step below never fires.
		if (currentWidth == 1920 && currentHeight == 1080) {
			newWidth = 1280;
			newHeight = 720;
			changeResolution = true;
		} else if (currentWidth == 1080 && currentHeight == 1920) {
			newWidth = 720;
			newHeight = 1280;
			changeResolution = true;
		}

		// Final copies are needed because the queued lambdas capture them.
		final int targetWidth = newWidth;
		final int targetHeight = newHeight;

		// Example with a 1920x1080 back camera and every flag false: at 25 percent, the
		// minimum-fps task (3 fps) and the size task (1280x720) are queued, and the third step is
		// skipped because fpsMinReduced is now set. A later call at 50 percent queues
		// lowerCaptureFps (10 fps), and then reduceCaptureFps because fpsMinReduced has just been
		// cleared.
		if(fpsMinReduced) {
			if(batteryLevel >= 45) {
				executor.execute(() -> {lowerCaptureFps(useFront, targetWidth, targetHeight);});
				fpsMinReduced = false;
			}
		} else {
			if(batteryLevel < 30) {
				executor.execute(()-> {minimizeCaptureFps(useFront, targetWidth, targetHeight);});
				fpsMinReduced = true;
			}
		}

        // A size reduction is never queued again while sizeReduced is set, so repeated low
        // readings do not keep restarting the capture.
        if(sizeReduced) {
            if(batteryLevel >= 65) {
				executor.execute(()-> {restoreCaptureSize(useFront);});
                sizeReduced = false;
			}
		} else {
			if(batteryLevel <= 50 && changeResolution) {
				executor.execute(() -> {reduceCaptureSize(targetWidth, targetHeight);});
                sizeReduced = true;
			}
		}

		if(fpsReduced) {
			if(batteryLevel >= 90) {
			    executor.execute(()->{restoreCaptureFps(useFront);});
                fpsReduced = false;
			}
		} else {
			if(batteryLevel <= 75 && !fpsMinReduced) {
				executor.execute(()->{reduceCaptureFps(useFront, targetWidth, targetHeight);});
                fpsReduced = true;
			}
		}
	}

	/**
	 * Returns to the probed full size of the chosen camera, at 10 fps when fpsReduced is set and
	 * 30 otherwise.
	 */
	private void restoreCaptureSize(boolean useFront) {
		if(videoCapturer == null)
			return;

		Log.d(TAG, "full camera capture size");
		if(useFront) {
			videoCapturer.changeCaptureFormat(frontWidth, frontHeight, fpsReduced ? 10 : 30);
		} else {
			videoCapturer.changeCaptureFormat(backWidth, backHeight, fpsReduced ? 10 : 30);
		}
	}

	/**
	 * The frame rate follows the strongest active reduction: 3 when the minimum is on, else 10
	 * when reduced, else 30.
	 */
	private void reduceCaptureSize(int width, int height) {
		if(videoCapturer == null)
			return;

		Log.d(TAG, "reduce camera capture size!");
		int fps = fpsReduced ? 10 : 30;
		if(fpsMinReduced)
			fps = 3;
		videoCapturer.changeCaptureFormat(width, height, fps);
	}

	/**
	 * Restores full frame rate at the probed full size of the chosen camera.
	 */
	private void restoreCaptureFps(boolean useFront) {
		if(videoCapturer == null)
			return;

		Log.d(TAG, "full camera capture fps");
		if(useFront) {
			videoCapturer.changeCaptureFormat(frontWidth, frontHeight, 30);
		} else {
			videoCapturer.changeCaptureFormat(backWidth, backHeight, 30);
		}
	}

	/**
	 * Drops to 10 fps. The reduced width and height are the 720p targets that adaptCaptureFormat
	 * computed.
	 */
	private void reduceCaptureFps(boolean useFront, int reducedWidth, int reducedHeight) {
		if(videoCapturer == null)
			return;

		Log.d(TAG, "reduce camera capture size!");
		// keep the reduced resolution while the capture size is reduced
		if(useFront) {
			videoCapturer.changeCaptureFormat(sizeReduced ? reducedWidth : frontWidth, sizeReduced ? reducedHeight : frontHeight, 10);
		} else {
			videoCapturer.changeCaptureFormat(sizeReduced ? reducedWidth : backWidth, sizeReduced ? reducedHeight : backHeight, 10);
		}
	}

	/**
	 * Leaving the 3 fps minimum steps up to 10 fps, not 30; only restoreCaptureFps goes back to
	 * 30.
	 */
	private void lowerCaptureFps(boolean useFront, int reducedWidth, int reducedHeight) {
		if(videoCapturer == null)
			return;

		Log.d(TAG, "disable camera capture fps min");
		// keep the reduced resolution while the capture size is reduced
		if(useFront) {
			videoCapturer.changeCaptureFormat(sizeReduced ? reducedWidth : frontWidth, sizeReduced ? reducedHeight : frontHeight, 10);
		} else {
			videoCapturer.changeCaptureFormat(sizeReduced ? reducedWidth : backWidth, sizeReduced ? reducedHeight : backHeight, 10);
		}
	}

	/**
	 * Drops to 3 fps, the lowest rate on the battery ladder.
	 */
	private void minimizeCaptureFps(boolean useFront, int reducedWidth, int reducedHeight) {
		if(videoCapturer == null)
			return;

		Log.d(TAG, "reduce camera capture fps min");
		// keep the reduced resolution while the capture size is reduced
		if(useFront) {
			videoCapturer.changeCaptureFormat(sizeReduced ? reducedWidth : frontWidth, sizeReduced ? reducedHeight : frontHeight, 3);
		} else {
			videoCapturer.changeCaptureFormat(sizeReduced ? reducedWidth : backWidth, sizeReduced ? reducedHeight : backHeight, 3);
		}
	}

	/**
	 * Clears closing first, so sends work again even when the list is already filled. Only the
	 * first call after init or closeConnections builds servers; later calls keep the first server
	 * and credentials. For a server value S, it adds stun:S plus turn and turns entries on port
	 * 443 over UDP and TCP, all five with the same username and password.
	 */
	public void addIceServers(String server, final String username, final String password) {

		closing = false;

		if(!iceServers.isEmpty())
			return;

		final String stun = "stun:" + server;
		final String turnUdp = "turn:" + server + ":443?transport=udp";
		final String turnsUdp = "turns:" + server + ":443?transport=udp";
		final String turnTcp = "turn:" + server + ":443?transport=tcp";
		final String turnsTcp = "turns:" + server + ":443?transport=tcp";

		iceServers.add(new IceServer(stun, username, password));
		iceServers.add(new IceServer(turnUdp, username, password));
		iceServers.add(new IceServer(turnsUdp, username, password));
		iceServers.add(new IceServer(turnTcp, username, password));
		iceServers.add(new IceServer(turnsTcp, username, password));

        // Queues only a log line; no connection is created here.
        executor.execute(WebRtcClient::logCreatePeerConnection);
	}

    private static void logCreatePeerConnection() {
        Log.d(TAG, "create peerConnection");
    }

	/**
	 * Must run before addIceServers, because it clears the server list. It replaces
	 * offerConstraints, so a repeat call drops the receive pairs from an earlier call, and
	 * DTLS-SRTP agreement is always added at the end.
	 */
	public void init(boolean limitCodecs, final Callbacks localRenderer, final Callbacks remoteRenderer, final CameraListener cameraListener, boolean receiverMode, boolean audioEnabled) {
		Log.d(TAG, "init");

		this.localCallbacks = localRenderer;
		this.remoteCallbacks = remoteRenderer;
        this.audioEnabled = audioEnabled;
        this.cameraListener = cameraListener;
        this.receiverMode = receiverMode;

        this.offerConstraints = new MediaConstraints();
        iceServers.clear();

        // The sender-mode observer is keyed by installationId, not by a peer; connectPeer makes
        // separate observers for each peer id.
        if(!receiverMode)
			sdpObservers.put(installationId, new SdpObserverImpl(installationId, true));

		if (receiverMode) {
            executor.execute(() -> {
                // Only the receiver probes camera resolutions, and it does so on executor before
                // startLocalMedia's task can read the sizes.
                openCameraSafely(cameraListener);
            });
		} else {
            if(limitCodecs) {
                offerConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                offerConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            }
		}

        offerConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
	}

	/**
	 * The flags change on the caller's thread, so isConnected and the send methods see the
	 * disconnect before the queued reset runs.
	 */
	public void disconnectPeer(String peerId) {

		connected.put(peerId,false);
		synchronized (dataChannelLock) {
			dataChannelReady.put(peerId, false);
		}

		executor.execute(() -> {resetConnectionTask(peerId);});
	}
	
	/**
	 * Detaches and forgets the peer's renderer and callbacks; without a stored renderer nothing
	 * changes, including the stored callbacks.
	 */
	private void removeRendererFromStream(String peerId) {

        if(remoteRenderers.get(peerId) == null)
            return;

        if(remoteStreams.get(peerId) != null && !remoteStreams.get(peerId).videoTracks.isEmpty()) {
            Log.d(TAG, "remove video renderer from existing remoteMediaStream " + peerId);
            remoteStreams.get(peerId).videoTracks.get(0).removeRenderer(remoteRenderers.get(peerId));
        }

        remoteRenderers.remove(peerId);
        rendererCallbacks.remove(peerId);
    }
	
	/**
	 * Runs on executor so it cannot race handleAddStream over the same renderer entry.
	 */
	public void detachVideoRenderer(String peerId) {
		executor.execute(() -> {removeRendererFromStream(peerId);});
	}
	
	/**
	 * Attaches only when a remote stream with video already exists; otherwise handleAddStream
	 * creates the renderer from rendererCallbacks when the stream arrives.
	 */
	private void addRendererToStream(String peerId, Callbacks callbacks) {
        if (remoteStreams.get(peerId) != null && !remoteStreams.get(peerId).videoTracks.isEmpty()) {
            Log.d(TAG, "add video renderer to existing remoteMediaStream " + peerId);
            remoteRenderers.put(peerId, new VideoRenderer(callbacks));
            remoteStreams.get(peerId).videoTracks.get(0).addRenderer(remoteRenderers.get(peerId));
        }
    }
	
	public void attachVideoRenderer(String peerId, Callbacks callbacks) {

        // Stored synchronously, so a stream that arrives before the queued task runs still finds
        // the callbacks.
        rendererCallbacks.put(peerId, callbacks);

        executor.execute(() -> {
            addRendererToStream(peerId, callbacks);
        });
	}

	public void setReadyListener(ReadyListener listener) {
	    readyListener = listener;
    }

	/**
	 * Skipped while the peer counts as connected. The ready flag is cleared before queueing, so
	 * sendBufferWhenReady waits for the new channel instead of using the old one.
	 */
	public void connect(String peerId, boolean dataOnly, DataChannel.Observer dataChannelObserver) {
		if(connected.containsKey(peerId) && connected.get(peerId))
			return;

        synchronized (dataChannelLock) {
            dataChannelReady.put(peerId, false);
        }

		executor.execute(() -> {connectPeer(peerId, dataChannelObserver, dataOnly);});
	}

	/**
	 * Queues closeConnections and then the factory disposal; the socket reference is dropped at
	 * once, so later callbacks send no messages.
	 */
	public void dispose() {
        Log.d(TAG, "dispose");

		close();

		socketService = null;

		// Queued after close's task, so the factory is disposed only after the connections are.
		executor.execute(WebRtcClient.this::disposeFactory);
	}

	/**
	 * The teardown runs later on executor, after every task already queued.
	 */
	public void close() {
		executor.execute(WebRtcClient.this::closeConnections);
	}

	private void createLocalMedia(boolean front) {
        if(!receiverMode)
            return;

		// Besides its use here, a non-null videoConstraints tells doSwitchCamera that local media
		// has been built.
		videoConstraints = new MediaConstraints();
        videoConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        int resolutionWidth;
        int resolutionHeight;
        if(front) {
            resolutionWidth = frontWidth;
            resolutionHeight = frontHeight;
        }else{
            resolutionWidth = backWidth;
            resolutionHeight = backHeight;
        }
        // The minimum size is required only after chooseCaptureResolution found a size for that
        // camera; with the initial -1 values, no size constraint is added.
        if(resolutionWidth > 0 && resolutionHeight > 0) {
            videoConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("minWidth",
                            String.valueOf(resolutionWidth)));
            videoConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("minHeight",
                            String.valueOf(resolutionHeight)));
        }

        try {
            // A new local stream is created on every call and replaces the previous reference.
            localStream = peerFactory.createLocalStream("VISION");
            localStream.addTrack(createVideoTrack(front));

            if(audioEnabled) {
                MediaConstraints audioConstraints = new MediaConstraints();
                if (audioSource != null) {
                    audioSource.dispose();
                }
                audioSource = peerFactory.createAudioSource(audioConstraints);
                audioTrack = peerFactory
                        .createAudioTrack("VISIONa0", audioSource);
                localStream.addTrack(audioTrack);
                // The microphone always starts muted; setMicrophoneEnabled must turn it on.
                audioTrack.setEnabled(false);
                microphoneOn.set(false);
            }

            if (cameraListener != null) {

                // startCamera is retried while it throws NullPointerException: up to 50 attempts,
                // 100 ms apart, about 5 s in all. After the 50th failure, a report goes to ACRA
                // and the loop ends.
                int retry = 50;
                while (retry > 0) {
                    try {
                        cameraListener.startCamera();
                        retry = 0;
                    } catch (NullPointerException e) {
                        retry--;
                        if (retry == 0) {
                            Log.d(TAG, "unable to start camera");
                            ACRA.getErrorReporter().handleException(null);
                        }
                        Thread.sleep(100);
                    }
                }
            }

        } catch (ExecutionException | InterruptedException | RuntimeException e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to open camera");
            cameraFailed = true;
            if(cameraListener != null)
                cameraListener.onCameraFailed();
        }
	}
	
	private void closeConnections() {
        Log.d(TAG, "close");

		// Set first so that sendBuffer and handleIceConnectionChange ignore the connections while
		// they are being torn down.
		closing = true;

		// Map values are overwritten with null, not removed. This keeps the keys for the loop, and
		// connectPeer later sees null and builds a fresh connection.
		for (String peerId: peerConnections.keySet()) {
			if (peerConnections.get(peerId) != null) {
				Log.i(TAG, "peerConnection dispose " + peerId);

                // localStream is removed only from connections that received it, and the peer is
                // dropped from audioAttached.
                if (localStream != null && audioAttached.containsKey(peerId)) {
                    peerConnections.get(peerId).removeStream(localStream);
                    audioAttached.remove(peerId);
                }

				// Once the servers are cleared, connect cannot create a connection until
				// addIceServers runs again.
				iceServers.clear();
                peerConnections.get(peerId).dispose();
				peerConnections.put(peerId,null);
			}
			connected.put(peerId, false);
			remoteStreams.remove(peerId);
		}

		// Each open channel is marked not ready under the lock, its observer is unregistered when
		// one was recorded, and it is disposed and nulled.
		for (String peerId: dataChannels.keySet()) {
			if (dataChannels.get(peerId) != null) {
                Log.d(TAG, "dataChannel dispose " + peerId);
				synchronized (dataChannelLock) {
					dataChannelReady.put(peerId, false);
				}
                if(dataChannelObservers.get(peerId) != null)
				    dataChannels.get(peerId).unregisterObserver();
				dataChannels.get(peerId).dispose();
				dataChannels.put(peerId,null);
			}
		}


		// Capture is stopped before the capturer is disposed; an interrupted stop is printed and
		// disposal still goes ahead.
		if (videoCapturer != null) {
            Log.d(TAG, "videoCapturer dispose");
			try {
				videoCapturer.stopCapture();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			videoCapturer.dispose();
            videoCapturer = null;
		}

		// The local video track is taken out of the stream and disposed before the source it draws
		// from.
		if (videoSource != null) {
            Log.d(TAG, "videoSource dispose");
            if(localStream != null && !localStream.videoTracks.isEmpty()) {
                VideoTrack track = localStream.videoTracks.get(0);
                localStream.removeTrack(track);
                track.dispose();
            }
			videoSource.dispose();
            videoSource = null;
		}
	}

	/**
	 * Queued by dispose after closeConnections, so the factory outlives every connection and
	 * source it created.
	 */
	private void disposeFactory() {
        peerFactory.dispose();
		Log.d(TAG, "done dispose");
	}
	
	/**
	 * Applies the queued candidates in arrival order and then empties the list; it expects the
	 * list created by OfferSdpListener.
	 */
	private void drainIceCandidates(String peerId) {
        for (IceCandidate candidate: pendingCandidates.get(peerId)) {
            Log.d(TAG, "drain iceCandidate");
            peerConnections.get(peerId).addIceCandidate(candidate);
        }
        pendingCandidates.get(peerId).clear();
    }
	
	/**
	 * Builds or reuses the connection and its data channel, then starts a new offer round.
	 * Negotiation continues in SdpObserverImpl and AnswerSdpListener.
	 */
	private void connectPeer(String peerId, DataChannel.Observer dataChannelObserver, boolean dataOnly) {

        synchronized (dataChannelLock) {
            dataChannelReady.put(peerId, false);
        }

        if(dataChannelObserver != null)
            dataChannelObservers.put(peerId, dataChannelObserver);

        // A first connect has no old number, so the number is bumped to 1. A second connect finds
        // old and current both 1 and calls resetPeer, which in sender mode bumps the number to 2
        // and rebuilds the connection.
        if( oldOfferAnswerSequences.containsKey(peerId) && oldOfferAnswerSequences.get(peerId) == offerAnswerSequences.get(peerId)) {
            Log.d(TAG, "connect - resetPeerConnection");
            resetPeer(peerId);
        } else {
            bumpOfferAnswerSequence(peerId);
        }

		if (peerConnections.get(peerId) == null) {
			// The ready listener is still called, so a caller waiting on it learns that this
			// attempt ended without a channel.
			if (iceServers.isEmpty()) {
				Log.e(TAG, "unable to connect - peerConnection null");
                if(readyListener != null) {
                    readyListener.onPeerReady(peerId);
                }
				return;
			}

            if(peerObservers.get(peerId) == null)
				peerObservers.put(peerId, new PeerObserver(peerId));

            try {
                peerConnections.put(peerId, peerFactory.createPeerConnection(iceServers,
                        offerConstraints, peerObservers.get(peerId)));
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The offering side creates the channel itself; the answering side receives it through
            // PeerObserver.onDataChannel.
            dataChannels.put(peerId, peerConnections.get(peerId).createDataChannel("monitor_datachannel", new DataChannel.Init()));
			if(dataChannelObservers.get(peerId) != null) {
                Log.d(TAG, "register dataChannelObserver");
                dataChannels.get(peerId).registerObserver(dataChannelObservers.get(peerId));
            }
		}

        // Records the number this offer uses; handleCreateSuccess drops a created offer when the
        // current number no longer matches it.
        oldOfferAnswerSequences.put(peerId, offerAnswerSequences.get(peerId));


		// Without a socket the offer could not be signalled, so it stops after building the
		// connection and notifies the listener.
		if (socketService == null) {
			Log.d(TAG, "connect service null");
            if(readyListener != null) {
                readyListener.onPeerReady(peerId);
            }
			return;
		}

        connected.put(peerId, true);
        // The flag is stored per peer. Without dataOnly, audio and video receive is
        // requested and, in sender mode, local audio is attached.
        this.dataOnly.put(peerId, dataOnly);

		Log.d(TAG, "connect: " + peerConnections.get(peerId).signalingState().toString() + " " + offerAnswerSequences.get(peerId));
		MediaConstraints constraints = new MediaConstraints();

		if(!dataOnly) {
			constraints.mandatory.add(
					new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
			constraints.mandatory.add(
					new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

			// Only the sender adds its microphone stream; on a failure to create it, no offer is
			// made.
			if(!receiverMode) {
				try {
					createAudioStream(peerId);
				} catch (ExecutionException e) {
					e.printStackTrace();
					return;
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
        if(sdpObservers.get(peerId) == null)
		    sdpObservers.put(peerId, new SdpObserverImpl(peerId, true));

		Log.d(TAG, "create sdp offer");
		// Counts the request so that, when several offers overlap, handleCreateSuccess applies
		// only the last result.
		sdpObservers.get(peerId).addPendingOffer();
		peerConnections.get(peerId).createOffer(sdpObservers.get(peerId), constraints);
	}

    /**
     * The switch handler only logs the outcome; stored sizes and adaptation flags are not changed
     * by a switch.
     */
    private void doSwitchCamera() {
        if (videoConstraints == null || peerConnections == null)
            return;

        if (videoCapturer == null) {
            return;
        }

        Log.d(TAG, "switchCamera");

        ((CameraVideoCapturer)videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                Log.d(TAG, "onCameraSwitchDone: " + isFrontCamera);
            }

            @Override
            public void onCameraSwitchError(String message) {
                Log.d(TAG, "onCameraSwitchError: " + message);
            }
        });
    }

    /**
     * Serves both as the monitor that getCameraParameters waits on and as the slot the callback
     * fills.
     */
    private static class CameraParamsHolder {
        CameraVideoCapturer.CameraParameters params;
    }

	/**
	 * The parameters are stored before notify, so the woken waiter finds them set.
	 */
	private static void storeCameraParameters(CameraParamsHolder holder, CameraVideoCapturer.CameraParameters params) {
        holder.params = params;

        synchronized (holder) {
            holder.notify();
        }
    }

    /**
     * Creates the shared audio-only local stream once, muted, and reuses it for later peers. Each
     * peer with a connection gets it added and is recorded in audioAttached.
     */
    private void createAudioStream(String peerId) throws ExecutionException, InterruptedException {
        Log.d(TAG, "newAudioStream");

        if(localStream == null) {
            localStream = peerFactory.createLocalStream("VISION");

            MediaConstraints audioConstraints = new MediaConstraints();
            audioSource = peerFactory.createAudioSource(audioConstraints);
            audioTrack = peerFactory.createAudioTrack("VISIONa0", audioSource);
            localStream.addTrack(audioTrack);
            audioTrack.setEnabled(false);
            microphoneOn.set(false);
        }

        if (peerConnections.get(peerId) == null) {
            Log.d(TAG, "peerConnection null - no audio stream");
            return;
        }

        peerConnections.get(peerId).addStream(localStream);
        audioAttached.put(peerId, true);
    }

	/**
	 * Task queued by disconnectPeer, and runs only on executor.
	 */
	private void resetConnectionTask(String peerId) {
		resetPeer(peerId);
	}

	/**
	 * Resets with flush sequence -1, which is what the socket service receives when queued
	 * messages are dropped.
	 */
	private void resetPeer(String peerId) {

		resetPeerConnection(peerId, -1);
	}
	
	/**
	 * Tears down and rebuilds one peer's connection on executor. With no existing connection, it
	 * only updates the number, channel and flags.
	 */
	private void resetPeerConnection(String peerId, int flushSequence) {

        // A receiver sets -1, so messages from the old round are dropped until the next offer
        // supplies a number; a sender bumps the number for its next offer.
        if(receiverMode) {
            offerAnswerSequences.put(peerId, -1);
        } else {
            bumpOfferAnswerSequence(peerId);
        }

        Log.i(TAG, "resetPeerConnection " + offerAnswerSequences.get(peerId));

        if (dataChannels.get(peerId) != null) {
            Log.i(TAG, "close datachannel");
            synchronized (dataChannelLock) {
                dataChannelReady.put(peerId, false);
            }
            if(dataChannelObservers.get(peerId) != null)
                dataChannels.get(peerId).unregisterObserver();
            dataChannels.get(peerId).close();
            dataChannels.get(peerId).dispose();
            dataChannels.put(peerId, null);
        }

        connected.put(peerId, false);

        remoteStreams.remove(peerId);

        if(peerConnections.get(peerId) != null) {
            Log.i(TAG, "reset peerconnection");

            // The peer leaves audioAttached first. The stream is then removed from this connection
            // in receiver mode, or in sender mode while other peers still hold it.
            audioAttached.remove(peerId);
            if(localStream != null && (receiverMode || audioAttached.size() > 0)) {
                Log.i(TAG, "removestream");
                peerConnections.get(peerId).removeStream(localStream);
            }

            int retries = 0;

            // Clearing the stored description makes sendLocalSdp send nothing if a callback from
            // the old round arrives late.
            localSdps.put(peerId, null);

            Log.i(TAG, "close peerconnection");
            peerConnections.get(peerId).close();

            // Polls every 20 ms, up to 20 times (about 400 ms), for the ICE state to reach CLOSED
            // before disposing; a timeout only logs a warning.
            while (peerConnections.get(peerId).iceConnectionState() != PeerConnection.IceConnectionState.CLOSED && retries < 20) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                retries++;
            }

            if (peerConnections.get(peerId).iceConnectionState() != PeerConnection.IceConnectionState.CLOSED)
                Log.w(TAG, "resetPeerConnection unable to wait for iceConnectionState closed");

            Log.i(TAG, "dispose peerconnection");
            peerConnections.get(peerId).dispose();

            // When a sender's last peer is gone, the audio source is released and the stream
            // dropped, so createAudioStream builds a new muted one on the next connect.
            if(!receiverMode && audioAttached.size() == 0 && audioSource != null) {
                Log.i(TAG, "dispose audioSource");
                localStream = null;
                audioTrack = null;
                microphoneOn.set(false);
                audioSource.dispose();
                audioSource = null;
            }

            if (socketService != null && !receiverMode) {
                Log.d(TAG, "flush messages from socketIOService");
                // The flush sequence is -1 from resetPeer, or the incoming offer's number when
                // OfferSdpListener resets.
                socketService.removeQueuedMessages(flushSequence);
            }

            Log.i(TAG, "create peerconnection");
            try {
                if(!peerObservers.containsKey(peerId)) {
                    peerObservers.put(peerId, new PeerObserver(peerId));
                }
                // The replacement connection reuses the peer's observer, so callbacks keep
                // arriving under the same peer id.
                peerConnections.put(peerId, peerFactory.createPeerConnection(iceServers, offerConstraints, peerObservers.get(peerId)));
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Only the offering side opens a new channel, mirroring connectPeer.
            if(!receiverMode) {
                Log.i(TAG, "create datachannel");
                dataChannels.put(peerId, peerConnections.get(peerId).createDataChannel("monitor_datachannel", new DataChannel.Init()));
                if(dataChannelObservers.get(peerId) != null) {
                    Log.i(TAG, "register dataChannelObserver");
                    dataChannels.get(peerId).registerObserver(dataChannelObservers.get(peerId));
                }
            }

            // The receiver adds its camera stream to the new connection at once, so the next
            // answer includes it.
            if(receiverMode) {
                if(localStream != null) {
                    Log.i(TAG, "addstream");
                    peerConnections.get(peerId).addStream(localStream);
                    audioAttached.put(peerId, true);
                }
            }
        }
        Log.i(TAG, "resetPeerConnection done");
    }

    /**
     * Runs on executor from init; a NoSuchElementException during probing marks the camera as
     * failed and informs the listener.
     */
    private void openCameraSafely(CameraListener cameraListener) {
        try {
            chooseCaptureResolution();
        } catch (NoSuchElementException e) {
            Log.e(TAG, "Unable to open camera");
            cameraFailed = true;
            if(cameraListener != null)
                cameraListener.onCameraFailed();
        }
	}

    /**
     * Chooses a target of 1280x720, raised to 1920x1080 when an AVC encoder reports that size (API
     * 21+) or the high-quality camcorder profile reaches it. It then stores the closest supported
     * size per facing; when several cameras share a facing, the last one enumerated wins.
     */
    private void chooseCaptureResolution() throws NoSuchElementException {
		int requestWidth = 1280;
		int requestHeight = 720;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);

            MediaCodecInfo[] codecInfos = codecList.getCodecInfos();
            for (MediaCodecInfo codecInfo : codecInfos) {
                if (codecInfo.isEncoder()) {
                    boolean supportedType = false;
                    for (String type : codecInfo.getSupportedTypes()) {
                        if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                            supportedType = true;
                            break;
                        }
                    }
                    if (!supportedType) {
                        continue;
                    }

                    MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    if(codecCapabilities == null)
                        continue;

                    MediaCodecInfo.VideoCapabilities vc = codecCapabilities.getVideoCapabilities();
                    if (vc != null && vc.isSizeSupported(1920, 1080)) {
                        requestWidth = 1920;
                        requestHeight = 1080;
                    }
                }
            }
        }

        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

        if(camcorderProfile != null) {
            if(camcorderProfile.videoFrameWidth >= 1920 && camcorderProfile.videoFrameHeight >= 1080) {
                requestWidth = 1920;
                requestHeight = 1080;
            } else if(camcorderProfile.videoFrameWidth < 1280 || camcorderProfile.videoFrameHeight < 720){
                Log.e(TAG, "request width x height: " + requestWidth + " x " + requestHeight + " not supported!");
                Log.d(TAG,"try " + camcorderProfile.videoFrameWidth + " x " + camcorderProfile.videoFrameHeight);
            }
        }

        Log.d(TAG, "limiting capture resolution to " + requestWidth + " x " + requestHeight);

        CameraEnumerator cameraEnumerator;

        if (Camera2Enumerator.isSupported(context)) {
            Log.d(TAG, "findMaxCameraResolutions camera2 api");
            cameraEnumerator = new Camera2Enumerator(context);
        } else {
            Log.d(TAG, "findMaxCameraResolutions camera1 api");
            cameraEnumerator = new Camera1Enumerator(true);
        }

        String[] deviceNames = cameraEnumerator.getDeviceNames();
        for (String name : deviceNames) {
            List<Size> previewSizes = new ArrayList<>();
            try {
			    List<CaptureFormat> supportedFormats = cameraEnumerator.getSupportedFormats(name);
			    for (CaptureFormat format : supportedFormats) {
				    previewSizes.add(new Size(format.width, format.height));
			    }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                continue;
            }

            Size size = CameraEnumerationAndroid.getClosestSupportedSize(previewSizes, requestWidth, requestHeight);
            // A 1080p target is used only when matched exactly; otherwise the closest size to 720p
            // is taken. For example, if the closest is 1920x1088, the camera is stored as its
            // closest size to 1280x720.
            if(requestWidth == 1920 && requestHeight == 1080) {
                if(size.width != requestWidth || size.height != requestHeight) {
                    size = CameraEnumerationAndroid.getClosestSupportedSize(previewSizes, 1280, 720);
                }
            }
			// Any camera that does not report front-facing fills the back sizes.
			if (cameraEnumerator.isFrontFacing(name)) {
				frontWidth = size.width;
				frontHeight = size.height;
				Log.i(TAG, "front facing camera supports " + frontWidth + " x " + frontHeight);
			} else {
				backWidth = size.width;
				backHeight = size.height;
				Log.i(TAG, " back facing camera supports " + backWidth + " x " + backHeight);
			}
		}
	}
	
	/**
	 * Opens the requested camera, or the opposite one, starts capture at the probed size at 30
	 * fps, and returns a track drawn to both the local and the remote callbacks.
	 */
	private VideoTrack createVideoTrack(boolean isFront) throws ExecutionException, InterruptedException, RuntimeException {
        Log.i(TAG, "createVideoTrack");

		// A capturer of an earlier start is stopped and released first, so the camera is not kept open.
		if (videoCapturer != null) {
			videoCapturer.stopCapture();
			videoCapturer.dispose();
		}

		videoCapturer = openVideoCapturer(isFront);

		// The exception reaches createLocalMedia's catch, which marks the camera as failed.
		if(videoCapturer == null)
			throw new RuntimeException("failed to open camera");

        // A source from an earlier start is released before the new capturer gets its own.
        if (videoSource != null) {
            videoSource.dispose();
        }
        videoSource = peerFactory.createVideoSource(videoCapturer);

		if(isFront) {
			videoCapturer.startCapture(
					frontWidth, frontHeight, 30);
		} else {
			videoCapturer.startCapture(
                    backWidth, backHeight, 30);
		}


		// The track id records which facing was requested, even if openVideoCapturer fell back to
		// the other camera.
		String videoTrackId = isFront?"frontFacing":"backFacing";

		VideoTrack videoTrack = peerFactory.createVideoTrack("VISIONv0" + videoTrackId, videoSource);
        videoTrack.addRenderer(new VideoRenderer(localCallbacks));
        videoTrack.addRenderer(new VideoRenderer(remoteCallbacks));
		
		return videoTrack;
	}
	
	/**
	 * Starts a peer at 1 and wraps modulo 1000, so 999 becomes 0 and a receiver's reset value of
	 * -1 becomes 0.
	 */
	private void bumpOfferAnswerSequence(String peerId) {
		if(offerAnswerSequences.get(peerId) != null)
			offerAnswerSequences.put(peerId, (offerAnswerSequences.get(peerId) + 1) % 1000);
		else
			offerAnswerSequences.put(peerId, 1);
	}
	
	/**
	 * Uses Camera2 when the device supports it, else Camera1. It returns the first camera with the
	 * requested facing, otherwise the first with the opposite facing, and null when neither
	 * exists; the event handlers only log.
	 */
	private VideoCapturer openVideoCapturer(boolean isFront) {

        CameraEnumerator cameraEnumerator;

        if (Camera2Enumerator.isSupported(context)) {
            Log.d(TAG, "getVideoCapturer camera2 api");
            cameraEnumerator = new Camera2Enumerator(context);
        } else {
            Log.d(TAG, "getVideoCapturer camera1 api");
            cameraEnumerator = new Camera1Enumerator(true);
        }

        String[] deviceNames = cameraEnumerator.getDeviceNames();

        for (String name: deviceNames) {

            Log.d(TAG, "try1 " + name + " useFontFacing " + isFront);
            if (isFront ? cameraEnumerator.isFrontFacing(name) : cameraEnumerator.isBackFacing(name)) {
                Log.d(TAG, "creating " + (isFront?"front":"back") + " camera");
                return cameraEnumerator.createCapturer(name, new CameraVideoCapturer.CameraEventsHandler() {
                    @Override
                    public void onCameraError(String s) {
                        Log.d(TAG, "onCameraError: " + s);
                    }

                    @Override
                    public void onCameraDisconnected() {
                        Log.d(TAG, "onCameraDisconnected");
                    }

                    @Override
                    public void onCameraFreezed(String s) {
                        Log.d(TAG, "onCameraFreezed: " + s);
                    }

                    @Override
                    public void onCameraOpening(String s) {
                        Log.d(TAG, "onCameraOpening: " + s);
                    }

                    @Override
                    public void onFirstFrameAvailable() {
                        Log.d(TAG, "onFirstFrameAvailable");
                    }

                    @Override
                    public void onCameraClosed() {
                        Log.d(TAG, "onCameraClosed");
                    }
                });
            }
        }

		Log.d(TAG, "did not find camera - try the opposite");

        for (String name: cameraEnumerator.getDeviceNames()) {
            Log.d(TAG, "try2 " + name + " useFontFacing " + isFront);
            // The operands are swapped from the first loop, so this matches only cameras facing
            // the other way from the one requested.
            if (!isFront ? cameraEnumerator.isFrontFacing(name) : cameraEnumerator.isBackFacing(name)) {
                Log.d(TAG, "creating " + (isFront?"back":"front") + " camera");
                VideoCapturer videoCapturer = cameraEnumerator.createCapturer(name, new CameraVideoCapturer.CameraEventsHandler() {
                    @Override
                    public void onCameraError(String s) {
                        Log.e(TAG, "onCameraError: " + s);
                    }

                    @Override
                    public void onCameraDisconnected() {
                        Log.d(TAG, "onCameraDisconnected");
                    }

                    @Override
                    public void onCameraFreezed(String s) {
                        Log.d(TAG, "onCameraFreezed: " + s);
                    }

                    @Override
                    public void onCameraOpening(String s) {
                        Log.d(TAG, "onCameraOpening: " + s);
                    }

                    @Override
                    public void onFirstFrameAvailable() {
                        Log.d(TAG, "onFirstFrameAvailable");
                    }

                    @Override
                    public void onCameraClosed() {
                        Log.d(TAG, "onCameraClosed");
                    }
                });

                // Only this fallback capturer gets the stored orientation before it is returned.
                videoCapturer.setOrientation(flipped, rotation);
                return videoCapturer;
            }
        }
		
		Log.e(TAG, "failed to open capturer");
		return null;
	}

    /**
     * Read in handleCreateSuccess, so it affects only descriptions created after this call.
     */
    public void setBitrateLimit(int bitrateLimit) {
        this.bitrateLimit = bitrateLimit;
    }
    
    /**
     * One observer per peer id, reused across resets. Callbacks that change shared state are
     * posted to executor; the others only log on the library's thread.
     */
    private class PeerObserver implements PeerConnection.Observer {

        private static final String TAG = "PeerObserver";

        private final String peerId;

        PeerObserver(String id) {
            peerId = id;
        }
        
        /**
         * The received channel replaces any stored one. If it is already open, readiness is set
         * and waiters and the listener are told at once; otherwise readiness comes later through
         * handleSignalingChange or markDataChannelOpen.
         */
        private void handleDataChannel(DataChannel dc) {
            Log.i(TAG, "dataChannel onDataChannel: " + dc.label() + " state: " + dc.state().name() + " " + peerId);
            synchronized (dataChannelLock) {
				dataChannels.put(peerId, dc);

                if (dataChannels.get(peerId).state() == DataChannel.State.OPEN) {
                    dataChannelReady.put(peerId, true);
                    dataChannelLock.notifyAll();
                    if(readyListener != null) {
                        readyListener.onPeerReady(peerId);
                    }
                } else {
                    dataChannelReady.put(peerId, false);
                }
			}

            // In receiver mode, the observer is created lazily from cameraListener the first time
            // a channel arrives for the peer.
            if(receiverMode && dataChannelObservers.get(peerId) == null)
                dataChannelObservers.put(peerId, cameraListener.createDataChannelObserver(peerId));

            if(dataChannelObservers.get(peerId) != null) {
                Log.d(TAG, "onDataChannel: register dataChannelObserver " + peerId);
                dataChannels.get(peerId).registerObserver(dataChannelObservers.get(peerId));
            }
		}
        
        /**
         * A stream is kept only when renderer callbacks were registered for the peer; otherwise it
         * is not stored, so setSpeaker and addRendererToStream cannot reach it.
         */
        private void handleAddStream(MediaStream stream) {

			if(rendererCallbacks.get(peerId) == null)
				return;

			remoteStreams.put(peerId, stream);

            Log.i(TAG, "onAddStream " + peerId);

            // Remote video is drawn only on the sending side; the receiver's remote stream is
            // stored but not rendered.
            if(!receiverMode && !stream.videoTracks.isEmpty()) {
                remoteRenderers.put(peerId, new VideoRenderer(rendererCallbacks.get(peerId)));
                stream.videoTracks.get(0).addRenderer(remoteRenderers.get(peerId));
            }

			// Applies a speaker-off choice made before the stream arrived.
			if (!receiverMode && !stream.audioTracks.isEmpty() && speakerOff)
				stream.audioTracks.getFirst().setEnabled(!speakerOff);

            Log.i(TAG, "onAddStream done " + peerId);
        }
        
        private void handleRemoveStream() {
			remoteStreams.remove(peerId);
            Log.i(TAG, "onRemoveStream " + peerId);
            Log.i(TAG, "onRemoveStream done " + peerId);
		}
        
        /**
         * Sends each local candidate with the current negotiation number, so the other side can
         * drop candidates from an older round. The message is built even when no socket is set.
         */
        private void handleIceCandidate(IceCandidate iceCandidate) {
            Log.i(TAG, "onIceCandidate " + peerId);
			 JSONObject message = new JSONObject();

			  try {
				  message.put("message_type", "iceCandidate");
				  message.put("sequence", offerAnswerSequences.get(peerId));
				  message.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
				  message.put("sdpMid", iceCandidate.sdpMid);
				  message.put("sdp", iceCandidate.sdp);
				  message.put("to", peerId);
			  } catch (JSONException e) {
				  e.printStackTrace();
			  }

	        if(socketService == null) {
                Log.d(TAG, "onIceCandidate service null " + peerId);
		        return;
			}

			socketService.sendMessage(message);
        }
        
        /**
         * Only the receiver reacts, and only to DISCONNECTED outside a close, by clearing
         * connected so that a new connect is allowed.
         */
        private void handleIceConnectionChange(IceConnectionState newState) {
            Log.i(TAG, "onIceConnectionChange: " + newState.name() + " " + peerId);
            if(!closing) {
				if(receiverMode) {
					if (newState.compareTo(IceConnectionState.DISCONNECTED) == 0) {
                        connected.put(peerId, false);
                    }
				}
			}
        }
        
        /**
         * Data-channel readiness is refreshed from the channel's state on every signalling change,
         * under the lock.
         */
        private void handleSignalingChange(SignalingState newState) {
            Log.i(TAG, "onSignalingChange: " + newState.name() + " " + peerId);

            if (dataChannels.get(peerId) != null) {
                Log.i(TAG, "dataChannel state: " + dataChannels.get(peerId).state().name() + " " + peerId);
                if (dataChannels.get(peerId).state() == DataChannel.State.OPEN) {
                    synchronized (dataChannelLock) {
                        dataChannelReady.put(peerId, true);
                        dataChannelLock.notifyAll();
                        if(readyListener != null) {
                            readyListener.onPeerReady(peerId);
                        }
                    }

                    // When the channel opens on the sending side, an enabled microphone is turned
                    // off, so each new session starts muted.
                    if (localStream != null && audioTrack != null && !receiverMode && microphoneOn.get()) {
                        audioTrack.setEnabled(false);
                        microphoneOn.set(false);
                    }

                } else {
                    synchronized (dataChannelLock) {
                        dataChannelReady.put(peerId, false);
                    }
                }
            } else {
                synchronized (dataChannelLock) {
                    dataChannelReady.put(peerId, false);
                }
            }
		}
        
        @Override
        public void onDataChannel(final DataChannel dc) {
			// Posted so the channel map changes only on executor.
			executor.execute(() -> handleDataChannel(dc));
        }

        @Override
        public void onAddStream(final MediaStream stream) {
			executor.execute(() -> handleAddStream(stream));
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            Log.i(TAG, "onIceCandidatesRemoved: length " + candidates.length + " " + peerId);
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            // Posted so the removal cannot interleave with handleAddStream for the same peer.
            executor.execute(() -> handleRemoveStream());
        }

        @Override
        public void onRenegotiationNeeded() {
            Log.i(TAG, "onRenegotiationNeeded " + peerId);
        }

        @Override
        public void onIceCandidate(final IceCandidate iceCandidate) {
            executor.execute(() -> handleIceCandidate(iceCandidate));
        }

        @Override
        public void onIceConnectionChange(final IceConnectionState newState) {
			executor.execute(() -> handleIceConnectionChange(newState));
        }


        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Log.i(TAG, "onIceConnectionReceivingChange: " + receiving + " " + peerId);
        }

        @Override
        public void onIceGatheringChange(IceGatheringState newState) {
            Log.i(TAG, "onIceGatheringChange: " + newState.name() + " " + peerId);
        }

        @Override
        public void onSignalingChange(final SignalingState newState) {
            executor.execute(() -> handleSignalingChange(newState));
        }
    }
    
    /**
     * Receives both create and set results for one peer. initiator decides whether a set success
     * leads to sending an offer or to creating an answer, and pendingOffers counts create requests
     * still in flight.
     */
    private class SdpObserverImpl implements SdpObserver {

		private static final String TAG = "SdpObserver";

		private final String peerId;
		private final boolean initiator;


		private int pendingOffers = 0;

		SdpObserverImpl(String peerId, boolean initiator) {
			this.peerId = peerId;
			this.initiator = initiator;
		}
		
		void addPendingOffer() {
			pendingOffers++;
		}
		
		/**
		 * A failure is ignored once the connection is gone; otherwise it is reported to ACRA and
		 * the peer's connection is rebuilt.
		 */
		private void handleSetFailure(String error) {

			if(peerConnections.get(peerId) == null) {
				return;
			}

			Log.w(TAG, "onSetFailure: " + error + " peerConnectionState: " + peerConnections.get(peerId).signalingState().toString() + " " + peerId);
			ACRA.getErrorReporter().handleException(null);

			Log.i(TAG, "try to reset peerConnection " + peerId);
			resetPeer(peerId);
		}
		
		private void handleSetSuccess() {
            Log.i(TAG, "onSetSucess " + peerId);

			if(peerConnections.get(peerId) == null) {
				return;
			}

			if (initiator) {
				// For offering peer connection we first create offer and set
				// local SDP, then after receiving answer set remote SDP.
				if (peerConnections.get(peerId).getRemoteDescription() == null) {
                    Log.i(TAG, "initiator: local sdp set succesfully " + peerId);
					sendLocalSdp();
				} else {
                    Log.i(TAG, "initiator: remote sdp set succesfully " + peerId);
				}
			} else {
				// For answering peer connection we set remote SDP and then
				// create answer and set local SDP.
				if (peerConnections.get(peerId).getLocalDescription() != null) {
                    Log.i(TAG, "receiver: local sdp set succesfully " + peerId);
					sendLocalSdp();
					// The candidates queued by IceCandidateListener while no local description
					// existed are added now, after the answer is in place.
					drainIceCandidates(peerId);
				} else {
                    Log.i(TAG, "receiver: remote sdp set succesfully " + peerId);
					MediaConstraints constraints = new MediaConstraints();
					constraints.mandatory.add(
							new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
					constraints.mandatory.add(
							new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
					// The answer counts as a pending create, so handleCreateSuccess treats it like
					// an offer.
					sdpObservers.get(peerId).addPendingOffer();
					peerConnections.get(peerId).createAnswer(sdpObservers.get(peerId), constraints);
				}
			}
		}
		
		/**
		 * Sends the stored description as offerSdp or answerSdp, depending on the role, with the
		 * current number; nothing is sent when a reset has cleared it.
		 */
		private void sendLocalSdp() {

			if(localSdps.get(peerId) == null) {
				Log.d(TAG, "localSdp null " + peerId);
				return;
			}
			JSONObject message = new JSONObject();

			try {
				if(initiator) {
					message.put("message_type", "offerSdp");
				} else {
					message.put("message_type", "answerSdp");
				}
				message.put("sequence", offerAnswerSequences.get(peerId));
				message.put("type", localSdps.get(peerId).type.canonicalForm());
				message.put("sdp", localSdps.get(peerId).description);
				message.put("to", peerId);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(socketService == null) {
				Log.d(TAG, "localSdp service null " + peerId);
				return;
			}
			socketService.sendMessage(message);
		}
		
		/**
		 * Finds the first rtpmap line whose encoding name matches the codec exactly and takes its
		 * payload type. If an fmtp line for that payload already has a key=digits parameter, ";
		 * x-google-max-bitrate=N" is appended to it; otherwise a new fmtp line is inserted right
		 * after the rtpmap. Without a match, the SDP is returned unchanged; in every other case
		 * each line is rejoined with CRLF.
		 */
		private String setCodecBitrate(String codec, String sdp, int bitrate) {
            String[] lines = sdp.split("\r\n");
            int rtpmapLine = -1;
            String codecRtpMap = null;
            // Search for codec rtpmap in format
            // a=rtpmap:<payload type> <encoding name>/<clock rate> [/<encoding parameters>]
            String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
            Pattern codecPattern = Pattern.compile(regex);
            for (int i = 0; i < lines.length; i++) {
                Matcher codecMatcher = codecPattern.matcher(lines[i]);
                if (codecMatcher.matches()) {
                    // Only the first payload type is used, so a codec listed under several payload
                    // types is capped on one of them.
                    codecRtpMap = codecMatcher.group(1);
                    rtpmapLine = i;
                    break;
                }
            }
            if (codecRtpMap == null) {
                Log.w(TAG, "No rtpmap for " + codec + " codec");
                return sdp;
            }
            Log.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + " at " + lines[rtpmapLine]);

            // Check if a=fmtp string already exists in the SDP for this codec and
            // update it with new bitrate parameter.
            regex = "^"+"a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";

            codecPattern = Pattern.compile(regex);
            boolean lineChanged = false;
            for (int i = 0; i < lines.length; i++) {
                Matcher codecMatcher = codecPattern.matcher(lines[i]);
                if (codecMatcher.matches()) {
                    Log.d(TAG, "Found " + codec + " " + lines[i]);
                    lines[i] += "; x-google-max-bitrate=" + bitrate;
                    Log.d(TAG, "Update remote SDP line: " + lines[i]);
                    lineChanged = true;
                    break;
                }
            }

            StringBuilder newSdpDescription = new StringBuilder();
            for (int i = 0; i < lines.length; i++) {
                newSdpDescription.append(lines[i]).append("\r\n");
                // Append new a=fmtp line if no such line exist for a codec.
                if (!lineChanged && i == rtpmapLine) {
                    // Example: with "a=rtpmap:96 VP8/90000" and no fmtp for 96, and a limit of
                    // 1000, the inserted line reads "a=fmtp:96 x-google-max-bitrate=936".
                    String fmtpLine = "a=fmtp:" + codecRtpMap + " x-google-max-bitrate=" + bitrate;
                    Log.d(TAG, "Add remote SDP line: " + fmtpLine);
                    newSdpDescription.append(fmtpLine).append("\r\n");
                }

            }
            return newSdpDescription.toString();
        }
		
		/**
		 * Applies a created offer or answer only if it is the last request in flight and its round
		 * is still current; it may first rewrite bitrate lines.
		 */
		private void handleCreateSuccess(SessionDescription localSdp) {
            Log.i(TAG, "onCreateSuccess " + offerAnswerSequences.get(peerId) + " " + peerId);

			// Example: two quick connects leave pendingOffers at 2, so the first result drops it
			// to 1 and is ignored, and the second drops it to 0 and proceeds.
			if(--pendingOffers > 0) {
                Log.d(TAG, "several create offers in flight " + pendingOffers + " ignore all but the last one " + peerId);
				return;
			}

            // A result from a round that a reset or a new offer has since replaced is not applied.
            if(oldOfferAnswerSequences.get(peerId) != offerAnswerSequences.get(peerId)) {
                Log.i(TAG, "setLocalDescription peerConnectionState abort: old offerAnswerSequence " + oldOfferAnswerSequences.get(peerId) + " offerAnswerSequence" + offerAnswerSequences.get(peerId) + " " + peerId);
                return;
            }

            // The three video codecs get the limit minus 64 and Opus gets 64; for a limit of 1000
            // that is 936 and 64.
            if(bitrateLimit > 64) {
                // cap the video codecs and the audio codec to their share of the bitrate limit
                String sdpDescription = localSdp.description;
                sdpDescription = setCodecBitrate(VIDEO_CODEC_VP8, sdpDescription, bitrateLimit - 64);

                sdpDescription = setCodecBitrate(VIDEO_CODEC_VP9, sdpDescription, bitrateLimit - 64);

                sdpDescription = setCodecBitrate(VIDEO_CODEC_H264, sdpDescription, bitrateLimit - 64);

                sdpDescription = setCodecBitrate(AUDIO_CODEC_OPUS, sdpDescription, 64);

                localSdp = new SessionDescription(localSdp.type, sdpDescription);
            }

			// Stored before setLocalDescription; handleSetSuccess sends this stored copy once the
			// set succeeds.
			localSdps.put(peerId, localSdp);

			if (peerConnections.get(peerId) == null) {
				return;
			}

            Log.i(TAG, "setLocalDescription peerConnectionState: " + peerConnections.get(peerId).signalingState().toString() + " " + peerId);

			peerConnections.get(peerId).setLocalDescription(sdpObservers.get(peerId), localSdp);
		}
		
		/**
		 * Keeps the in-flight count from going below zero and reports the failure; no retry is
		 * made.
		 */
		private void handleCreateFailure(String error) {
            Log.w(TAG, "onCreateFailure: " + error + " peerConnection state: " + (peerConnections.get(peerId) != null?peerConnections.get(peerId).signalingState().toString():"null") + " " + peerId);

            if(pendingOffers > 0) {
                pendingOffers--;
			}

			ACRA.getErrorReporter().handleException(null);
		}
		
		@Override
		public void onCreateSuccess(final SessionDescription origSdp) {
			// All four observer callbacks are posted to executor, so they never run alongside
			// resets or message handlers.
			executor.execute(() -> handleCreateSuccess(origSdp));
		}
		
		@Override
		public void onCreateFailure(final String error) {
			executor.execute(() -> handleCreateFailure(error));
		}

		@Override
		public void onSetSuccess() {
			executor.execute(this::handleSetSuccess);
		}
		
		@Override
		public void onSetFailure(final String error) {
			executor.execute(() -> handleSetFailure(error));
		}
	}
    
    /**
     * Applies a remote offer. A receiver creates the peer's connection on the first offer and
     * attaches any existing local stream; a sender rejects offers for peers it has no connection
     * for.
     */
    public class OfferSdpListener implements SocketIOService.MessageListener {
    	
    	@Override
    	public void handleMessage(final JSONObject message) {

    		executor.execute(()->{
                Log.i(TAG, "offerSdp");

                try {

                    String id = message.getString("id");

                    Log.i(TAG, "offerSdp "  + id );

                    if (peerConnections.get(id) == null) {
                        if(!receiverMode) {
                            Log.e(TAG,"offerSdp received with null peerConnection " + id);
                            return;
                        }

						peerObservers.put(id, new PeerObserver(id));
						try {
							peerConnections.put(id, peerFactory
									.createPeerConnection(iceServers, offerConstraints,
											peerObservers.get(id)));
						} catch (ExecutionException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

                        if (localStream != null) {
                            Log.d(TAG, "mediaStream already created - add to peerConnection");
                            peerConnections.get(id).addStream(localStream);
                            audioAttached.put(id, true);
                        }
                    }

                    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(message.getString("type")), message.getString("sdp"));

					// When old and current numbers match, the connection from the previous round
					// is rebuilt before the new offer is applied. For a peer's first offer both
					// are absent, so they compare equal and the new connection is rebuilt as well.
					if(oldOfferAnswerSequences.get(id) == offerAnswerSequences.get(id)) {
                        Log.d(TAG, "offerSdpListener - resetPeerConnection oldOfferAnswerSequence " + oldOfferAnswerSequences.get(id));
                        resetPeerConnection(id, message.getInt("sequence"));
                    }

                    // Adopts the offerer's number, so the answer and later candidates carry it and
                    // pass the other side's checks.
                    offerAnswerSequences.put(id, message.getInt("sequence"));
                    oldOfferAnswerSequences.put(id, offerAnswerSequences.get(id));

                    Log.i(TAG, peerConnections.get(id).signalingState().toString());
                    Log.i(TAG, "set remote sdp (sequence = " + offerAnswerSequences.get(id) + ") " + id);

					if(!sdpObservers.containsKey(id)) {
						// The observer's initiator flag is !receiverMode, so on the receiver a
						// successful remote set leads to creating an answer.
						sdpObservers.put(id,new SdpObserverImpl(id, !receiverMode));
					}

					// Created before the remote description is set, so candidates arriving before
					// the answer can be queued.
					if(!pendingCandidates.containsKey(id)) {
						pendingCandidates.put(id, new LinkedList<>());
					}

					peerConnections.get(id).setRemoteDescription(sdpObservers.get(id), sessionDescription);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
        	});
    	}

    	@Override
    	public String getMessageType() {
    		return "offerSdp";
    	}
    }

}
