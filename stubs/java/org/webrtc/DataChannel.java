// Stand-in for org.webrtc.DataChannel (old Google WebRTC Android API, not served here): a channel of
// the stand-in PeerConnection whose messages really travel over its loopback TCP link. send() copies
// and queues (bufferedAmount), messages that arrive before an observer is registered wait for it.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    private static final long MAX_BUFFERED_AMOUNT = 16L * 1024 * 1024;

    private final PeerConnection peerConnection;
    private final String label;
    /** Stream id on the link; -1 until the channel is announced. */
    volatile int id;
    private volatile State state;
    private volatile Observer observer;
    private final ArrayDeque<Buffer> received = new ArrayDeque<>();
    private boolean delivering;
    private long bufferedAmount;
    long bytesSent;
    long bytesReceived;
    long messagesSent;
    long messagesReceived;

    DataChannel(PeerConnection peerConnection, String label, int id, State state) {
        this.peerConnection = peerConnection;
        this.label = label;
        this.id = id;
        this.state = state;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
        peerConnection.post(this::deliver);
    }

    public void unregisterObserver() {
        observer = null;
    }

    /** Copies the buffer's remaining bytes (its position stays) and queues them; false when not open or the queue is full. */
    public boolean send(Buffer buffer) {
        byte[] bytes = new byte[buffer.data.remaining()];
        // WebRTC's own send reads with get(), which advances the buffer's position.
        buffer.data.duplicate().get(bytes);
        synchronized (this) {
            if (state != State.OPEN || bufferedAmount + bytes.length > MAX_BUFFERED_AMOUNT) {
                return false;
            }
            bufferedAmount += bytes.length;
        }
        if (!peerConnection.sendMessage(this, buffer.binary, bytes)) {
            synchronized (this) {
                bufferedAmount -= bytes.length;
            }
            return false;
        }
        return true;
    }

    public void close() {
        synchronized (this) {
            if (state == State.CLOSING || state == State.CLOSED) {
                return;
            }
            state = State.CLOSING;
        }
        peerConnection.post(this::notifyStateChange);
        peerConnection.closeChannel(this);
        changeState(State.CLOSED, false);
    }

    public void dispose() {
        close();
        observer = null;
    }

    /** The link wrote a queued message. */
    void sent(int length) {
        long previous;
        synchronized (this) {
            previous = bufferedAmount;
            bufferedAmount -= length;
            bytesSent += length;
            messagesSent++;
        }
        Observer o = observer;
        if (o != null) {
            o.onBufferedAmountChange(previous);
        }
    }

    /** A message arrived on the link. */
    void received(Buffer buffer, int length) {
        synchronized (this) {
            received.add(buffer);
            bytesReceived += length;
            messagesReceived++;
        }
        deliver();
    }

    /** Hands queued messages to the observer in order, on one thread at a time. */
    private void deliver() {
        synchronized (this) {
            if (delivering) {
                return;
            }
            delivering = true;
        }
        while (true) {
            Observer o;
            Buffer next;
            synchronized (this) {
                o = observer;
                if (o == null || received.isEmpty()) {
                    delivering = false;
                    return;
                }
                next = received.poll();
            }
            try {
                o.onMessage(next);
            } catch (RuntimeException e) {
                synchronized (this) {
                    delivering = false;
                }
                throw e;
            }
        }
    }

    /** Moves the state and tells the observer, here or on the signaling thread. */
    void changeState(State newState, boolean onThisThread) {
        synchronized (this) {
            if (state == newState || state == State.CLOSED) {
                return;
            }
            state = newState;
        }
        if (onThisThread) {
            notifyStateChange();
        } else {
            peerConnection.post(this::notifyStateChange);
        }
    }

    private void notifyStateChange() {
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
    }

    synchronized String[] statsValues() {
        return new String[]{
                "label", label,
                "datachannelid", Integer.toString(id),
                "state", state.name().toLowerCase(java.util.Locale.US),
                "bytesSent", Long.toString(bytesSent),
                "bytesReceived", Long.toString(bytesReceived),
                "messagesSent", Long.toString(messagesSent),
                "messagesReceived", Long.toString(messagesReceived)};
    }
}
