// Stand-in for org.webrtc.PeerConnection (old Google WebRTC Android API, Plan B streams, not served
// here). Offers and answers are the stand-in's own SDP text, carried by the app's signalling. The
// offering side listens on 127.0.0.1 (an ephemeral port named in its SDP and ICE candidate), the
// answering side connects there once both descriptions are set; that loopback TCP link carries the
// data channels' messages (framed: channel id, kind, length, bytes) and, once a second, the size
// and rate of each local video track. Calls run on the factory's signaling thread, observers are
// called on the stand-in's own threads; video and audio themselves do not travel.
package org.webrtc;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Imitates WebRTC's PeerConnection for two peers on the same host, with no ICE, DTLS, SCTP or RTP
 * as in the library, so no audio or video travels. createOffer binds a loopback TCP server whose
 * port goes into home-made SDP and a candidate. The answering side dials that port once both
 * descriptions and the port are known, and a ufrag hello replaces connectivity checks. Over that
 * one socket a writer thread sends data-channel frames and per-second video size reports, and the
 * reading thread feeds channels and remote track figures.
 */
public class PeerConnection {
    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
    }

    public static class IceServer {
        final String uri;
        final String username;
        final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final String TAG = "PeerConnection";
    private static final int HELLO = 0;
    private static final int OPEN = 1;
    private static final int TEXT = 2;
    private static final int BINARY = 3;
    private static final int CLOSE = 4;
    private static final int VIDEO = 5;
    private static final int HEADER = 9;
    private static final int HANDSHAKE_TIMEOUT_MS = 5000;
    private static final Random RANDOM = new Random();

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final String ufrag = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean listening;
    private boolean gathered;
    private String remoteUfrag;
    private int remotePort = -1;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<DataChannel> channels = new ArrayList<>();
    private final Map<Integer, DataChannel> channelsById = new HashMap<>();
    private int nextChannelId;
    private ServerSocket server;
    private Link link;
    private boolean connecting;
    private boolean connected;
    private boolean closed;
    private long linkBytesSent;
    private long linkBytesReceived;
    private String localAddress = "";
    private String remoteAddress = "";

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    void post(Runnable task) {
        factory.post(task);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return factory.invoke(() -> {
            DataChannel channel = new DataChannel(this, label, -1, DataChannel.State.CONNECTING);
            Link open;
            synchronized (this) {
                channels.add(channel);
                open = connected ? link : null;
                if (open != null) {
                    announce(channel);
                }
            }
            if (open != null) {
                open.send(channel.id, OPEN, label.getBytes(StandardCharsets.UTF_8), null);
                channel.changeState(DataChannel.State.OPEN, false);
            } else {
                post(observer::onRenegotiationNeeded);
            }
            return channel;
        });
    }

    /**
     * The constraints argument is ignored here, whereas the library reads offer options from it.
     * The offer's SDP holds only this stub's loopback port, ufrag and local track ssrcs.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.invoke(() -> {
            String sdp = null;
            String error = null;
            synchronized (this) {
                if (closed) {
                    error = "CreateOffer called when PeerConnection is closed.";
                } else {
                    try {
                        listen();
                        sdp = buildSdp(true);
                    } catch (IOException e) {
                        error = "Failed to open local port: " + e.getMessage();
                    }
                }
            }
            String result = sdp;
            String failure = error;
            post(() -> {
                if (failure != null) {
                    sdpObserver.onCreateFailure(failure);
                } else {
                    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, result));
                }
            });
            return null;
        });
    }

    /**
     * Constraints are ignored here too, and the answer carries no candidate line: the answerer
     * dials the offerer's port instead of listening.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.invoke(() -> {
            String sdp = null;
            synchronized (this) {
                if (!closed && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                    sdp = buildSdp(false);
                }
            }
            String result = sdp;
            String state = signalingState.name();
            post(() -> {
                if (result == null) {
                    sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + state);
                } else {
                    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, result));
                }
            });
            return null;
        });
    }

    /**
     * Gathering yields a single loopback TCP candidate, passive when setting an offer and active
     * on port 9 otherwise, posted right after onSetSuccess. The library gathers candidates from
     * the device's network and configured ICE servers.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.invoke(() -> {
            List<Runnable> events = new ArrayList<>();
            String error = null;
            IceCandidate candidate = null;
            synchronized (this) {
                boolean offer = sdp.type == SessionDescription.Type.OFFER;
                if (closed) {
                    error = "SetLocalDescription called when PeerConnection is closed.";
                } else if (offer ? signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER
                        : signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                    error = "Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: "
                            + signalingState;
                } else if (offer && !listening) {
                    error = "Failed to set local offer sdp: not created by this PeerConnection";
                } else {
                    localDescription = sdp;
                    changeSignalingState(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE, events);
                    if (!gathered) {
                        gathered = true;
                        candidate = new IceCandidate("data", 0, candidateLine(offer));
                    }
                }
            }
            String failure = error;
            IceCandidate gatheredCandidate = candidate;
            post(() -> {
                if (failure != null) {
                    sdpObserver.onSetFailure(failure);
                    return;
                }
                for (Runnable event : events) {
                    event.run();
                }
                sdpObserver.onSetSuccess();
                if (gatheredCandidate != null) {
                    observer.onIceGatheringChange(IceGatheringState.GATHERING);
                    observer.onIceCandidate(gatheredCandidate);
                    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
                }
            });
            synchronized (this) {
                connectIfReady();
            }
            return null;
        });
    }

    /**
     * Only the ice-ufrag, a passive loopback TCP candidate and Plan B a=ssrc msid lines are read
     * from the remote SDP. Codec and other lines the library would use are skipped.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.invoke(() -> {
            List<Runnable> events = new ArrayList<>();
            String error = null;
            synchronized (this) {
                boolean offer = sdp.type == SessionDescription.Type.OFFER;
                Map<String, List<String[]>> streams = new LinkedHashMap<>();
                String[] transport = parseSdp(sdp.description, streams);
                if (closed) {
                    error = "SetRemoteDescription called when PeerConnection is closed.";
                } else if (offer ? signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_REMOTE_OFFER
                        : signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                    error = "Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: "
                            + signalingState;
                } else if (transport[0] == null) {
                    error = "Failed to set remote " + sdp.type.canonicalForm() + " sdp: no ice-ufrag";
                } else {
                    remoteDescription = sdp;
                    remoteUfrag = transport[0];
                    if (transport[1] != null && !listening) {
                        remotePort = Integer.parseInt(transport[1]);
                    }
                    changeSignalingState(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE, events);
                    updateRemoteStreams(streams, events);
                    if (listening && !connected) {
                        changeIceState(IceConnectionState.CHECKING, events);
                    }
                    notifyAll();
                }
            }
            String failure = error;
            post(() -> {
                if (failure != null) {
                    sdpObserver.onSetFailure(failure);
                    return;
                }
                for (Runnable event : events) {
                    event.run();
                }
                sdpObserver.onSetSuccess();
            });
            synchronized (this) {
                connectIfReady();
            }
            return null;
        });
    }

    public SessionDescription getLocalDescription() {
        return factory.invoke(() -> {
            synchronized (this) {
                return localDescription;
            }
        });
    }

    public SessionDescription getRemoteDescription() {
        return factory.invoke(() -> {
            synchronized (this) {
                return remoteDescription;
            }
        });
    }

    public SignalingState signalingState() {
        return factory.invoke(() -> {
            synchronized (this) {
                return signalingState;
            }
        });
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    /** Takes a trickled candidate; the answering side connects to a passive loopback one. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return factory.invoke(() -> {
            synchronized (this) {
                if (closed || remoteDescription == null) {
                    return false;
                }
                // Candidates other than a passive loopback TCP one are accepted yet change
                // nothing, unlike the library, which adds them as remote candidates to check.
                int port = passivePort(candidate.sdp);
                if (port > 0 && !listening && remotePort < 0) {
                    remotePort = port;
                }
                connectIfReady();
                return true;
            }
        });
    }

    public boolean addStream(MediaStream stream) {
        return factory.invoke(() -> {
            synchronized (this) {
                if (localStreams.contains(stream)) {
                    return false;
                }
                localStreams.add(stream);
            }
            post(observer::onRenegotiationNeeded);
            return true;
        });
    }

    public void removeStream(MediaStream stream) {
        factory.invoke(() -> {
            boolean removed;
            synchronized (this) {
                removed = localStreams.remove(stream);
            }
            if (removed) {
                post(observer::onRenegotiationNeeded);
            }
            return null;
        });
    }

    /**
     * Reports come from this stub's own counters (link bytes, data channel counts and the
     * per-second video size reports), not from RTP statistics as in the library.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        return factory.invoke(() -> {
            StatsReport[] reports = collectStats(track);
            post(() -> statsObserver.onComplete(reports));
            return true;
        });
    }

    public void close() {
        factory.invoke(() -> {
            List<Runnable> events = new ArrayList<>();
            Link oldLink;
            ServerSocket oldServer;
            List<DataChannel> open;
            synchronized (this) {
                if (closed) {
                    return null;
                }
                closed = true;
                changeSignalingState(SignalingState.CLOSED, events);
                changeIceState(IceConnectionState.CLOSED, events);
                oldLink = link;
                link = null;
                connected = false;
                oldServer = server;
                server = null;
                open = new ArrayList<>(channels);
                notifyAll();
            }
            closeQuietly(oldServer);
            if (oldLink != null) {
                oldLink.stop();
            }
            for (DataChannel channel : open) {
                channel.changeState(DataChannel.State.CLOSED, false);
            }
            post(() -> {
                for (Runnable event : events) {
                    event.run();
                }
            });
            return null;
        });
    }

    /**
     * Unlike the library, dispose frees no native object; it closes the connection and forgets
     * both stream lists.
     */
    public void dispose() {
        close();
        synchronized (this) {
            localStreams.clear();
            remoteStreams.clear();
        }
    }

    // ---- sending, called by DataChannel ----

    boolean sendMessage(DataChannel channel, boolean binary, byte[] bytes) {
        Link current;
        synchronized (this) {
            current = connected ? link : null;
        }
        if (current == null || channel.id < 0) {
            return false;
        }
        current.send(channel.id, binary ? BINARY : TEXT, bytes, channel);
        return true;
    }

    void closeChannel(DataChannel channel) {
        Link current;
        synchronized (this) {
            current = connected ? link : null;
        }
        if (current != null && channel.id >= 0) {
            current.send(channel.id, CLOSE, new byte[0], null);
        }
    }

    // ---- signalling helpers (called holding this) ----

    private void changeSignalingState(SignalingState newState, List<Runnable> events) {
        if (signalingState != newState) {
            signalingState = newState;
            events.add(() -> observer.onSignalingChange(newState));
        }
    }

    private void changeIceState(IceConnectionState newState, List<Runnable> events) {
        if (iceConnectionState != newState) {
            iceConnectionState = newState;
            events.add(() -> observer.onIceConnectionChange(newState));
        }
    }

    private void listen() throws IOException {
        if (listening) {
            return;
        }
        ServerSocket socket = new ServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        server = socket;
        listening = true;
        localAddress = "127.0.0.1:" + socket.getLocalPort();
        startThread("webrtc-accept", () -> acceptLink(socket));
    }

    private String candidateLine(boolean passive) {
        if (passive) {
            return "candidate:1 1 tcp 2122260223 127.0.0.1 " + server.getLocalPort()
                    + " typ host tcptype passive generation 0 ufrag " + ufrag;
        }
        return "candidate:2 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0 ufrag " + ufrag;
    }

    private String buildSdp(boolean offer) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n")
                .append("m=application 9 TCP/DTLS/SCTP webrtc-datachannel\r\n")
                .append("c=IN IP4 127.0.0.1\r\n")
                .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                .append("a=setup:").append(offer ? "passive" : "active").append("\r\n")
                .append("a=mid:data\r\n");
        if (offer) {
            sdp.append("a=").append(candidateLine(true)).append("\r\n");
        }
        appendTracks(sdp, "video", "96 VP8/90000");
        appendTracks(sdp, "audio", "111 opus/48000/2");
        return sdp.toString();
    }

    private void appendTracks(StringBuilder sdp, String kind, String rtpmap) {
        boolean first = true;
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> tracks = kind.equals("video") ? stream.videoTracks : stream.audioTracks;
            for (MediaStreamTrack track : tracks) {
                if (first) {
                    first = false;
                    sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(rtpmap.split(" ")[0]).append("\r\n")
                            .append("c=IN IP4 127.0.0.1\r\n")
                            .append("a=mid:").append(kind).append("\r\n")
                            .append("a=rtpmap:").append(rtpmap).append("\r\n");
                }
                sdp.append("a=ssrc:").append(track.ssrc).append(" msid:").append(stream.label).append(' ')
                        .append(track.id).append("\r\n");
            }
        }
    }

    /** Returns {ufrag, passive candidate port}; fills streams with label -> {kind, ssrc, track id}. */
    private static String[] parseSdp(String sdp, Map<String, List<String[]>> streams) {
        String[] transport = new String[2];
        String kind = "";
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2).split(" ")[0];
            } else if (line.startsWith("a=ice-ufrag:")) {
                transport[0] = line.substring("a=ice-ufrag:".length()).trim();
            } else if (line.startsWith("a=candidate:")) {
                int port = passivePort(line.substring(2));
                if (port > 0) {
                    transport[1] = Integer.toString(port);
                }
            } else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
                String[] parts = line.substring("a=ssrc:".length()).split(" ");
                if (parts.length >= 3) {
                    String label = parts[1].substring("msid:".length());
                    streams.computeIfAbsent(label, k -> new ArrayList<>())
                            .add(new String[]{kind, parts[0], parts[2]});
                }
            }
        }
        return transport;
    }

    /** The port of a "tcp ... 127.0.0.1 port typ host tcptype passive" candidate, else -1. */
    private static int passivePort(String candidate) {
        String[] parts = candidate.trim().split(" ");
        if (parts.length < 10 || !parts[2].equalsIgnoreCase("tcp") || !parts[4].equals("127.0.0.1")
                || !parts[8].equals("tcptype") || !parts[9].equals("passive")) {
            return -1;
        }
        try {
            return Integer.parseInt(parts[5]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void updateRemoteStreams(Map<String, List<String[]>> streams, List<Runnable> events) {
        for (String label : new ArrayList<>(remoteStreams.keySet())) {
            if (!streams.containsKey(label)) {
                MediaStream gone = remoteStreams.remove(label);
                events.add(() -> observer.onRemoveStream(gone));
            }
        }
        for (Map.Entry<String, List<String[]>> entry : streams.entrySet()) {
            if (remoteStreams.containsKey(entry.getKey())) {
                continue;
            }
            MediaStream stream = new MediaStream(entry.getKey());
            for (String[] track : entry.getValue()) {
                long ssrc = Long.parseLong(track[1]);
                if (track[0].equals("video")) {
                    stream.addTrack(new VideoTrack(track[2], ssrc, null));
                } else {
                    stream.addTrack(new AudioTrack(track[2], ssrc));
                }
            }
            remoteStreams.put(entry.getKey(), stream);
            events.add(() -> observer.onAddStream(stream));
        }
    }

    /** The answering side starts its connection check once both descriptions and a port are known. */
    private void connectIfReady() {
        if (listening || closed || connecting || link != null || localDescription == null
                || remoteDescription == null || remotePort < 0) {
            return;
        }
        connecting = true;
        List<Runnable> events = new ArrayList<>();
        changeIceState(IceConnectionState.CHECKING, events);
        post(() -> {
            for (Runnable event : events) {
                event.run();
            }
        });
        int port = remotePort;
        String expected = remoteUfrag;
        startThread("webrtc-connect", () -> connectLink(port, expected));
    }

    private static void startThread(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    // ---- the loopback link ----

    private void acceptLink(ServerSocket socket) {
        while (true) {
            Socket accepted;
            try {
                accepted = socket.accept();
            } catch (IOException e) {
                return;
            }
            try {
                accepted.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
                accepted.setTcpNoDelay(true);
                Link candidate = new Link(accepted);
                // A hello frame carrying the answerer's expected ufrag takes the place of the
                // library's STUN connectivity checks; a mismatch drops that socket and accepting
                // goes on.
                if (!ufrag.equals(candidate.readHello())) {
                    Log.w(TAG, "connection check with wrong ufrag refused");
                    accepted.close();
                    continue;
                }
                candidate.writeHello(ufrag);
                accepted.setSoTimeout(0);
                closeQuietly(socket);
                runLink(candidate);
                return;
            } catch (IOException e) {
                closeQuietly(accepted);
            }
        }
    }

    private void connectLink(int port, String expectedUfrag) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), HANDSHAKE_TIMEOUT_MS);
            socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            Link candidate = new Link(socket);
            candidate.writeHello(expectedUfrag);
            if (!expectedUfrag.equals(candidate.readHello())) {
                throw new IOException("connection check failed");
            }
            socket.setSoTimeout(0);
            runLink(candidate);
        } catch (IOException e) {
            Log.w(TAG, "connection to 127.0.0.1:" + port + " failed: " + e.getMessage());
            closeQuietly(socket);
            List<Runnable> events = new ArrayList<>();
            synchronized (this) {
                connecting = false;
                if (!closed) {
                    changeIceState(IceConnectionState.FAILED, events);
                }
            }
            post(() -> {
                for (Runnable event : events) {
                    event.run();
                }
            });
        }
    }

    /** Runs on the link's thread: waits for the remote description, opens the channels, then reads. */
    private void runLink(Link newLink) {
        List<DataChannel> toOpen = new ArrayList<>();
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            while (!closed && remoteDescription == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (closed || remoteDescription == null) {
                newLink.stop();
                return;
            }
            link = newLink;
            connected = true;
            connecting = false;
            localAddress = "127.0.0.1:" + newLink.socket.getLocalPort();
            remoteAddress = "127.0.0.1:" + newLink.socket.getPort();
            nextChannelId = listening ? 0 : 1;
            changeIceState(IceConnectionState.CONNECTED, events);
            for (DataChannel channel : channels) {
                if (channel.id < 0 && channel.state() == DataChannel.State.CONNECTING) {
                    announce(channel);
                    toOpen.add(channel);
                }
            }
        }
        post(() -> {
            for (Runnable event : events) {
                event.run();
            }
        });
        startThread("webrtc-link-writer", newLink::writeLoop);
        for (DataChannel channel : toOpen) {
            newLink.send(channel.id, OPEN, channel.label().getBytes(StandardCharsets.UTF_8), null);
            channel.changeState(DataChannel.State.OPEN, true);
        }
        newLink.readLoop();
    }

    private void announce(DataChannel channel) {
        channel.id = nextChannelId;
        nextChannelId += 2;
        channelsById.put(channel.id, channel);
    }

    private void onFrame(int channelId, int kind, byte[] payload) {
        DataChannel channel;
        synchronized (this) {
            linkBytesReceived += HEADER + payload.length;
            channel = channelsById.get(channelId);
            if (kind == OPEN && channel == null && !closed) {
                channel = new DataChannel(this, new String(payload, StandardCharsets.UTF_8), channelId,
                        DataChannel.State.OPEN);
                channels.add(channel);
                channelsById.put(channelId, channel);
                DataChannel incoming = channel;
                post(() -> observer.onDataChannel(incoming));
                return;
            }
            if (kind == VIDEO) {
                receiveVideoReport(payload);
                return;
            }
        }
        if (channel == null) {
            return;
        }
        if (kind == TEXT || kind == BINARY) {
            channel.received(new DataChannel.Buffer(ByteBuffer.wrap(payload), kind == BINARY), payload.length);
        } else if (kind == CLOSE) {
            channel.changeState(DataChannel.State.CLOSED, true);
        }
    }

    private void receiveVideoReport(byte[] payload) {
        ByteBuffer report = ByteBuffer.wrap(payload);
        long ssrc = report.getLong();
        for (MediaStream stream : remoteStreams.values()) {
            for (VideoTrack track : stream.videoTracks) {
                if (track.ssrc == ssrc) {
                    track.receivedWidth = report.getInt(8);
                    track.receivedHeight = report.getInt(12);
                    track.receivedFrameRate = report.getInt(16);
                    // The delay compares the sender's clock with this one, which over loopback is
                    // the same host's clock; no decoding or jitter buffering is counted as in the
                    // library.
                    track.receivedDelayMs = Math.max(0, System.currentTimeMillis() - report.getLong(20));
                    track.receivedBytes += HEADER + payload.length;
                    track.receivedReports++;
                }
            }
        }
    }

    /** The payloads of this second's video reports: ssrc, frame width, height, rate, send time. */
    private synchronized List<byte[]> videoReports() {
        List<byte[]> reports = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            for (VideoTrack track : stream.videoTracks) {
                if (track.source == null) {
                    continue;
                }
                reports.add(ByteBuffer.allocate(28).putLong(track.ssrc).putInt(track.source.frameWidth())
                        .putInt(track.source.frameHeight()).putInt(track.source.frameRate())
                        .putLong(System.currentTimeMillis()).array());
            }
        }
        return reports;
    }

    private void linkLost(Link lost) {
        List<Runnable> events = new ArrayList<>();
        List<DataChannel> open;
        synchronized (this) {
            if (link != lost) {
                return;
            }
            link = null;
            connected = false;
            open = new ArrayList<>(channels);
            if (!closed) {
                changeIceState(IceConnectionState.DISCONNECTED, events);
            }
        }
        lost.stop();
        for (DataChannel channel : open) {
            channel.changeState(DataChannel.State.CLOSED, true);
        }
        post(() -> {
            for (Runnable event : events) {
                event.run();
            }
        });
    }

    private synchronized StatsReport[] collectStats(MediaStreamTrack track) {
        List<StatsReport> reports = new ArrayList<>();
        if (track == null) {
            reports.add(report("Conn-" + ufrag + "-0", "googCandidatePair",
                    "googActiveConnection", Boolean.toString(connected),
                    "googTransportType", "tcp",
                    "googLocalAddress", localAddress,
                    "googRemoteAddress", remoteAddress,
                    "bytesSent", Long.toString(linkBytesSent),
                    "bytesReceived", Long.toString(linkBytesReceived)));
            for (DataChannel channel : channels) {
                reports.add(report("datachannel_" + channel.id, "datachannel", channel.statsValues()));
            }
        }
        for (MediaStream stream : localStreams) {
            for (VideoTrack video : stream.videoTracks) {
                if (video.source != null && (track == null || track == video)) {
                    reports.add(report("ssrc_" + video.ssrc + "_send", "ssrc",
                            "ssrc", Long.toString(video.ssrc),
                            "googTrackId", video.id,
                            "mediaType", "video",
                            "googFrameWidthSent", Integer.toString(video.source.frameWidth()),
                            "googFrameHeightSent", Integer.toString(video.source.frameHeight()),
                            "googFrameRateSent", Integer.toString(video.source.frameRate())));
                }
            }
        }
        for (MediaStream stream : remoteStreams.values()) {
            for (VideoTrack video : stream.videoTracks) {
                if (track == null || track == video) {
                    // packetsReceived counts video reports rather than RTP packets, and
                    // packetsLost is always 0 here.
                    reports.add(report("ssrc_" + video.ssrc + "_recv", "ssrc",
                            "ssrc", Long.toString(video.ssrc),
                            "googTrackId", video.id,
                            "mediaType", "video",
                            "googFrameWidthReceived", Integer.toString(video.receivedWidth),
                            "googFrameHeightReceived", Integer.toString(video.receivedHeight),
                            "googFrameRateReceived", Integer.toString(video.receivedFrameRate),
                            "googFrameRateOutput", Integer.toString(video.receivedFrameRate),
                            "googCurrentDelayMs", Long.toString(video.receivedDelayMs),
                            "bytesReceived", Long.toString(video.receivedBytes),
                            "packetsReceived", Long.toString(video.receivedReports),
                            "packetsLost", "0"));
                }
            }
        }
        return reports.toArray(new StatsReport[0]);
    }

    private static StatsReport report(String id, String type, String... namesAndValues) {
        StatsReport.Value[] values = new StatsReport.Value[namesAndValues.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = new StatsReport.Value(namesAndValues[2 * i], namesAndValues[2 * i + 1]);
        }
        return new StatsReport(id, type, values);
    }

    /** One TCP connection to the other end; frames are written by its writer thread. */
    private final class Link {
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;
        private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
        private final Object[] stop = new Object[0];

        Link(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        String readHello() throws IOException {
            if (in.readInt() != -1 || in.readByte() != HELLO) {
                throw new IOException("not a connection check");
            }
            int length = in.readInt();
            if (length < 0 || length > 256) {
                throw new IOException("bad connection check");
            }
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        void writeHello(String value) throws IOException {
            write(-1, HELLO, value.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void send(int channelId, int kind, byte[] payload, DataChannel owner) {
            queue.add(new Object[]{channelId, kind, payload, owner});
        }

        void stop() {
            queue.add(stop);
            closeQuietly(socket);
        }

        private void write(int channelId, int kind, byte[] payload) throws IOException {
            out.writeInt(channelId);
            out.writeByte(kind);
            out.writeInt(payload.length);
            out.write(payload);
        }

        void writeLoop() {
            long lastVideoReport = 0;
            try {
                while (true) {
                    Object[] frame = queue.poll(250, TimeUnit.MILLISECONDS);
                    if (frame == stop) {
                        return;
                    }
                    if (frame != null) {
                        byte[] payload = (byte[]) frame[2];
                        write((Integer) frame[0], (Integer) frame[1], payload);
                        synchronized (PeerConnection.this) {
                            linkBytesSent += HEADER + payload.length;
                        }
                        if (frame[3] != null) {
                            ((DataChannel) frame[3]).sent(payload.length);
                        }
                    }
                    long now = System.currentTimeMillis();
                    // Instead of RTP media, only a 28-byte size and rate report per local video
                    // track goes out. It is sent at most once a second, and only when the writer
                    // wakes for a frame or its 250 ms poll.
                    if (now - lastVideoReport >= 1000) {
                        lastVideoReport = now;
                        for (byte[] report : videoReports()) {
                            write(-1, VIDEO, report);
                        }
                    }
                    if (queue.isEmpty()) {
                        out.flush();
                    }
                }
            } catch (IOException | InterruptedException e) {
                closeQuietly(socket);
            }
        }

        void readLoop() {
            try {
                while (true) {
                    int channelId = in.readInt();
                    int kind = in.readByte();
                    int length = in.readInt();
                    if (length < 0) {
                        throw new IOException("bad frame length " + length);
                    }
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    onFrame(channelId, kind, payload);
                }
            } catch (IOException e) {
                Log.d(TAG, "link closed: " + e.getMessage());
            }
            linkLost(this);
        }
    }
}
