/*
 * Declares the calls for building WebRTC media and connections. Audio and video sources become
 * tracks, tracks can be added to a stream from createLocalStream, and peer connections are made
 * from ICE servers, constraints and an observer. Audio recording is set up by initAudioRecording,
 * then started and stopped. Most calls can throw ExecutionException or InterruptedException, which
 * callers must catch or pass on.
 */
package app.core;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public interface WebRtcFactory {

    void initialize();

    AudioSource createAudioSource(MediaConstraints mediaConstraints) throws ExecutionException, InterruptedException;

    boolean isDefaultSampleRateOverridden() throws ExecutionException, InterruptedException;

    /**
     * EglBase.Context is the OpenGL ES context that video renderers, encoders and decoders can
     * share.
     */
    EglBase.Context getEglContext();

    void dispose();

    /**
     * Set before startAudioRecording so recording begins at this sample rate and channel count.
     */
    void initAudioRecording(int sampleRate, int channels) throws ExecutionException, InterruptedException;

    VideoSource createVideoSource(VideoCapturer videoCapturer) throws ExecutionException, InterruptedException;

    void stopAudioRecording() throws ExecutionException, InterruptedException;

    /**
     * The audio sample rate the WebRTC audio layer uses by default.
     */
    int getDefaultSampleRateHz() throws ExecutionException, InterruptedException;

    AudioTrack createAudioTrack(String id, AudioSource audioSource) throws ExecutionException, InterruptedException;

    /**
     * The observer receives the connection's callbacks, such as new ICE candidates and state
     * changes, as PeerConnection.Observer defines them.
     */
    PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints, PeerConnection.Observer observer) throws ExecutionException, InterruptedException;

    MediaStream createLocalStream(String mediaStreamId) throws ExecutionException, InterruptedException;

    VideoTrack createVideoTrack(String id, VideoSource videoSource) throws ExecutionException, InterruptedException;

    void startAudioRecording() throws ExecutionException, InterruptedException;
}
