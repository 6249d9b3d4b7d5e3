/*
 * Streams a remote file to an ExoPlayer DataSource over a WebRTC data channel, and can also upload
 * a local file over the same channel. open() positions a 1638400-byte ring buffer and sends text
 * "get" requests of at most 327680 bytes. Binary replies arrive through onMessage(), carry a
 * one-byte request id, and are copied into the ring by handleMessage(), which signals a shared
 * condition. read() copies bytes out of the ring, waiting on that condition and requesting more
 * while data is short. Ring indices and positions are shared between the reading and receiving
 * threads under one ReentrantLock, and setFileLength() must give a non-zero length before open()
 * or open() throws.
 */
package com.pelvoto.vision;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.acra.ACRA;
import org.webrtc.DataChannel;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

public class DataChannelSource implements DataSource, DataChannel.Observer, WebRtcClient.ReadyListener {

    private final WebRtcClient webRtcClient;
    private final Executor callbackExecutor;
    private final Executor receiveExecutor;

    /**
     * File offset just past the last received byte; minus the buffered count it gives the file
     * offset of the byte at readIndex.
     */
    private long writePosition = 0; // write position
    private long fileLength = 0;
    private String currentUri = null;
    private final ReentrantLock lock;
    private final Condition condition;
    private final CharsetEncoder encoder;

    /**
     * Bytes still expected for the current request; set by sendRequest, reduced by each reply, and
     * the request counts as complete once it drops to zero or below.
     */
    private int pendingBytes = 0;

    /**
     * 100 × 16384 = 1638400 bytes; the buffered data runs from readIndex up to writeIndex,
     * wrapping past the end.
     */
    private final byte[] ringBuffer; // ring buffer
    private int readIndex = 0; // tail of buffered bytes
    private int writeIndex = 0; // head of buffered bytes

    /**
     * True from sending a get until its bytes have arrived; requestMore sends nothing while it is
     * set, so at most one get is outstanding.
     */
    private final AtomicBoolean requestInFlight;
    /**
     * Incremented for each get and each offer; its value mod 100 is the id byte sent with the
     * request and expected as the first byte of each binary reply.
     */
    private final AtomicInteger requestCounter;
    /**
     * Set to the counter value when requests are cancelled. read() refuses to run while the
     * counter still equals it, until the next open clears it or a request or offer moves the counter past it.
     */
    private final AtomicInteger cancelledRequestId;
    private String peerId;
    /**
     * Set by cancelRequests and cleared at the start of each read, so only a cancel during a read
     * stops its wait loop.
     */
    private boolean closed = false;
    /**
     * While true, waits in open, sendRequest and read give up instead of blocking.
     */
    private boolean disabled = false;
    private boolean preview = false;
    /**
     * Counts half-second waits in read with no reply; reset at each read and by each reply.
     */
    private int retryCount = 0;
    /**
     * Set when an empty binary reply arrives while bytes are pending; read then returns 0.
     */
    private boolean fileMissing = false;

    /**
     * Holds one outgoing upload chunk: the request id byte followed by up to 16383 file bytes.
     */
    private final ByteBuffer directBuffer;
    private final DataChannel.Buffer sendBuffer;
    private Runnable offerAckCallback = null;
    /**
     * new Handler() binds to the Looper of the thread that runs the constructor, so that thread
     * needs one; upload timeout callbacks run there.
     */
    private final Handler handler;

    private final CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();



    public DataChannelSource(WebRtcClient webRtcClient, Executor callbackExecutor, Context context) {
        Log.d("DataChannelSource", "constructor");
        this.webRtcClient = webRtcClient;
        this.callbackExecutor = callbackExecutor;
        this.receiveExecutor = new DirectExecutor();
        lock = new ReentrantLock();
        condition = lock.newCondition();
        encoder = Charset.forName("UTF-8").newEncoder();
        ringBuffer = new byte[100 * 16384];
        requestInFlight = new AtomicBoolean();
        requestCounter = new AtomicInteger();
        cancelledRequestId = new AtomicInteger(-1);
        directBuffer = ByteBuffer.allocateDirect(16384);
        sendBuffer = new DataChannel.Buffer(directBuffer, true); // binary datachannel!
        handler = new Handler();
        ContextInitializer.getInstallationId(context);
        if(webRtcClient != null) {
            // Registering lets onPeerReady wake threads waiting on the condition.
            webRtcClient.setReadyListener(this);
        }
    }


    /**
     * Runs each task at once on the calling thread, so handleMessage runs synchronously inside the
     * WebRTC message callback.
     */
    private class DirectExecutor implements Executor {
        @Override
        public void execute(Runnable runnable) {
            runnable.run();
        }
    }


    /**
     * Waits for an earlier request to finish, then reuses buffered bytes when the new position
     * lies inside them, otherwise empties the ring at that position, and sends a request. Returns
     * dataSpec.length, or the bytes from the position to the file end when no length is given;
     * returns 0 when disabled or interrupted while waiting.
     */
    @Override
    public synchronized long open(DataSpec dataSpec) throws IOException {

        Log.d("DataChannelSource", "open uri: " + dataSpec.uri.toString());
        Log.d("DataChannelSource", "length: " + dataSpec.length);
        Log.d("DataChannelSource", "position: " + dataSpec.position);
        Log.d("DataChannelSource", "absposition: " + dataSpec.absoluteStreamPosition);

        // Held once here; sendRequest drops this single hold while sending so handleMessage can
        // fill the ring, and takes it back before returning.
        lock.lock(); // locks reentrant lock and release also in downstream methods

        try {
            try {
                int count = 0;
                // 20 waits of 0.5 s give the 10 s; handleMessage, onPeerReady, enable, disable and
                // cancelRequests all wake this wait early.
                while (requestInFlight.get() && count < 20) { // wait max 10 seconds for response
                    if(disabled) {
                        Log.d("DataChannelSource", "open - disabled");
                        requestInFlight.set(false);
                        return 0;
                    }
                    condition.awaitNanos(500000000);
                    count++;
                }
                // Clearing the flag lets the new request go out even though the old reply never
                // completed.
                if(requestInFlight.get()) {
                    Log.d("DataChannelSource", "open - waited 10 sec - set inFlight = false");
                    requestInFlight.set(false);
                }
            } catch (InterruptedException e) {
                Log.d("DataChannelSource", "open - interrupted");
                requestInFlight.set(false);
                return 0;
            }

            // improve seek performance if new position is within already received bytes

            if(currentUri != null && !currentUri.equalsIgnoreCase(dataSpec.uri.toString())) {
                Log.d("DataChannelSource", "reset head-tail-position");
                writeIndex = 0;
                readIndex = 0;
                writePosition = 0;
            }

            currentUri = dataSpec.uri.toString();

            // Reads of this open are not cancelled, also when all its bytes are buffered and none are requested.
            cancelledRequestId.set(-1);

            pendingBytes = 0;

            boolean requested = false;

            // Example: writeIndex 100, readIndex 1638300 gives (100 − 1638300 + 1638400) % 1638400
            // = 200 buffered bytes.
            int bufferedBytes = (writeIndex - readIndex + ringBuffer.length) % ringBuffer.length;

            Log.d("DataChannelSource", "new pos: " + dataSpec.position + " high pos: " + writePosition + " low pos: " + (writePosition - bufferedBytes));

            // Example: writePosition 5000 with 2000 buffered covers offsets 3000 to 4999; position
            // 3500 gives diff 500, so readIndex skips 500 bytes and writePosition stays 5000.
            if (dataSpec.position < writePosition && dataSpec.position >= (writePosition - bufferedBytes)) {

                int diff = (int) (dataSpec.position - (writePosition - bufferedBytes));

                readIndex = (readIndex + diff) % ringBuffer.length;

                Log.d("DataChannelSource", "already buffered position " + writePosition + " new position " + dataSpec.position + "bufferedBytes " + bufferedBytes + " diff " + diff);

                try {
                    // requestMore may send nothing, when a request is in flight or the ring lacks
                    // room, yet requested is still set so no second attempt follows.
                    requestMore();
                    requested = true;
                } catch (InterruptedException | ExecutionException e) {
                    // request failed reinitialize
                    writeIndex = 0;
                    readIndex = 0;
                    writePosition = 0;
                    webRtcClient.markDisconnected(peerId);
                    e.printStackTrace();
                    throw new IOException();
                }

            } else {
                // Outside the buffered range the ring starts empty at the new position.
                writePosition = dataSpec.position;
                writeIndex = 0;
                readIndex = 0;
            }

            // A zero fileLength means setFileLength was not called; a position past the end is
            // refused.
            if(fileLength == 0 || writePosition > fileLength) {
                Log.d("DataChannelSource", "position " + writePosition + " > fileLength " + fileLength);
                throw new IOException();
            }

            long length = dataSpec.length >= 0 ? dataSpec.length : fileLength - dataSpec.position;

            if(!requested) {
                try {
                    requestMore();
                } catch (InterruptedException | ExecutionException e) {
                    webRtcClient.markDisconnected(peerId);
                    e.printStackTrace();
                    throw new IOException();
                }
            }

            return length;
        } finally {
            lock.unlock();
        }

    }

    /**
     * Wakes any wait in open, sendRequest or read so it rechecks the connection.
     */
    @Override
    public void onPeerReady(String peerId) {
        lock.lock();
        condition.signalAll();
        lock.unlock();
    }


    /**
     * Clears the in-flight flag and cancels, so a read blocked on the condition throws; the next
     * open clears the cancellation.
     */
    @Override
    public void close() {
        Log.d("DataChannelSource", "close");
        requestInFlight.set(false);
        cancelRequests(); // cancels pending read operation
        Log.d("DataChannelSource", "close done");
    }

    public void disable() {
        lock.lock();
        disabled = true;
        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public void enable() {
        lock.lock();
        disabled = false;
        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets closed so read's wait loop exits, and records the counter so further reads throw until
     * the counter moves or open resets it.
     */
    public void cancelRequests() {
        webRtcClient.markDataChannelOpen(peerId);
        lock.lock();
        closed = true; // make read return
        cancelledRequestId.set(requestCounter.get());
        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * open throws while this is 0, and requestMore and read compute the remaining bytes from it.
     */
    public void setFileLength(long length) {
        lock.lock();
        try {
            fileLength = length;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Uploads a file in chunks of at most 16383 payload bytes, each preceded by the request id
     * byte, after a text "offer" message. The callback runs when an offer_ack arrives or when 3 s
     * pass after the last chunk, whichever comes first.
     */
    public void offerFile(File file, Runnable callback) throws IOException, InterruptedException, ExecutionException {

        // Example: a counter of 257 gives id 57; the same id prefixes every chunk of this upload.
        byte requestId = (byte)(requestCounter.addAndGet(1) % 100);

        String filename = file.getName();

        long totalBytes = file.length();

        Log.d("DataChannelSource","offerFile (id " + requestId + ") " + filename + " " + totalBytes);

        if(!webRtcClient.isConnected(peerId))
        {
            Log.d("DataChannelSource", "webRtcClient not connected - reconnect!");
            webRtcClient.markDisconnected(peerId);
            webRtcClient.connect(peerId, true, this);
            // Gives the reconnect a fixed 1 s before the offer is sent.
            Thread.sleep(1000);
        }


        // Text message "offer,<size>,<name>,<id>" sent as a non-binary buffer.
        String offer = "offer,"+ totalBytes + "," + filename + "," + requestId;

        try {
            ByteBuffer encodedText = encoder.encode(CharBuffer.wrap(offer));

            DataChannel.Buffer buffer = new DataChannel.Buffer(encodedText, false);

            if(webRtcClient.sendBufferNonBlocking(peerId, buffer) < 0) {
                throw new IOException();
            }

        } catch (CharacterCodingException e) {
            throw new IOException();
        }


        FileInputStream fileInputStream = new FileInputStream(file);

        FileChannel fileChannel = fileInputStream.getChannel();

        int rest = (int)totalBytes;
        int count;



        try {
            while(rest > 0) {

                // Example: 40000 bytes go as chunks of 16383, 16383 and 7234 payload bytes, the
                // last with length 7235.
                int length = (rest + 1 < 16384) ? rest + 1 : 16384; // additional byte for requestId

                count = length - 1; // decrement because of request id

                rest -= count;

                ((Buffer) directBuffer).position(0);
                ((Buffer) directBuffer).limit(length);

                directBuffer.put(requestId);

                count = fileChannel.read(directBuffer);

                // A short read ends the loop after this chunk is sent.
                if (count != length - 1) {
                    Log.d("DataChannelSource", "count " + count + " length " + (length - 1) + "  !!!!");
                    rest = 0;
                }

                if (count < 0) {
                    Log.d("DataChannelSource", "read returned " + count + " respond with zero buffer");
                    ((Buffer) directBuffer).limit(1); // one zero byte as null response
                    rest = 0;
                }

                ((Buffer) directBuffer).position(0);

                webRtcClient.sendBufferWhenReady(peerId, sendBuffer);

                // handleMessage cancels this timeout and runs the callback on callbackExecutor
                // when offer_ack arrives; with an empty file no chunk is sent, so the callback is
                // neither stored nor scheduled.
                offerAckCallback = callback;
                handler.removeCallbacks(callback); // one timeout, counted from the last chunk
                handler.postDelayed(callback, 3000); // timeout for ack
            }
        } finally {
            fileInputStream.close();
            fileChannel.close();
        }

        Log.d("DataChannelSource","offerFile (id " + requestId + ") done");
    }

    /**
     * Sends a get for the next bytes only when none is in flight, bytes remain and the ring can
     * hold the whole request; the caller must hold the lock because sendRequest waits on and
     * releases it.
     */
    private void requestMore() throws IOException, InterruptedException, ExecutionException {

        if (requestInFlight.get()) {
            return;
        }

        // One byte stays unused, so a full buffer never looks empty. The free space is the gap
        // from writeIndex forward to readIndex, less that byte.
        int freeSpace = ringBuffer.length - 1;

        if(readIndex != writeIndex) {
            freeSpace = ((readIndex - writeIndex) + ringBuffer.length) % ringBuffer.length - 1;
        }

        long rest = fileLength - writePosition;

        // 327680 is 20 × 16384; near the end the request shrinks to the remaining bytes.
        long readLength = Math.min(327680L, rest);

        Log.d("DataChannelSource","requestMore: rest " + rest + " available " + freeSpace + " tail " + readIndex + " head " + writeIndex);

        if (rest < 0) {
            throw new InterruptedException("requesting negative size!");
        }

        // With too little room nothing is sent; read's wait loop calls again after it has drained
        // bytes.
        if (freeSpace < readLength) {
            return; // not enough buffer available
        }

        if (rest <= 0) {
            return; // end of file
        }

        sendRequest(writePosition, (int) readLength);
    }



    /**
     * Needs the lock held by the caller, since it waits on the condition and unlocks and relocks
     * around each send.
     */
    private void sendRequest(long start, int delta) throws IOException, InterruptedException, ExecutionException {

        byte requestId = (byte)(requestCounter.addAndGet(1) % 100);

        long end = start + delta;

        Log.d("DataChannelSource","request (id " + requestId + ") " + start + " - " + end + " delta " + delta);

        if(!webRtcClient.isConnected(peerId))
        {
            if(disabled) {
                Log.d("DataChannelSource", "request - not connected and disabled");
                requestInFlight.set(false);
                throw new IOException();
            }
            Log.d("DataChannelSource", "webRtcClient not connected - reconnect!");
            webRtcClient.markDisconnected(peerId);
            webRtcClient.connect(peerId, true, this);
        }

        int count = 0;
        // Waits up to 10 × 1 s for the channel to open, then sends regardless.
        while(!webRtcClient.isDataChannelOpen(peerId) && count < 10) {
            if(disabled) {
                Log.d("DataChannelSource", "request disabled - throw exception");
                requestInFlight.set(false);
                throw new IOException();
            }
            condition.awaitNanos(1000000000);
            count++;
        }

        // pendingBytes and the flag are set before sending, so a reply that arrives at once and
        // clears the flag is not overwritten afterwards.
        pendingBytes = delta;

        requestInFlight.set(true);

        // Text message "get,<start>,<end>,<uri>,<id>" with end = start + delta.
        String request = "get,"+ start + "," + end + "," + currentUri + "," + requestId;

        CharBuffer charBuffer = CharBuffer.wrap(request);

        try {

            ByteBuffer encodedText = encoder.encode(charBuffer);

            DataChannel.Buffer buffer = new DataChannel.Buffer(encodedText, false);

            // Releasing the lock during the send lets handleMessage store a reply that arrives
            // meanwhile.
            lock.unlock();

            fileMissing = false;

            int result = webRtcClient.sendBufferNonBlocking(peerId, buffer);

            lock.lock();

            if(result < 0) {
                // Result −2 first waits up to 10 s for the channel to open; any negative result
                // gets one more send, and a second failure clears the flag and throws.
                if (result == -2) {
                    if(disabled) {
                        Log.d("DataChannelSource", "request - disabled");
                        requestInFlight.set(false);
                        throw new IOException();
                    }
                    int retries = 0;
                    while(!webRtcClient.isDataChannelOpen(peerId) && retries < 10) {
                        if(disabled) {
                            Log.d("DataChannelSource", "request disabled - throw exception");
                            requestInFlight.set(false);
                            throw new IOException();
                        }
                        condition.awaitNanos(1000000000);
                        retries++;
                    }
                }
                lock.unlock();
                result = webRtcClient.sendBufferNonBlocking(peerId, buffer); // try again
                lock.lock();
                if (result < 0) {
                    requestInFlight.set(false);
                    Log.d("DataChannelSource", "request - sendAsync failed twice " + result);
                    throw new IOException();
                }
            }



        } catch (CharacterCodingException e) {
            throw new IOException();
        }
    }

    /**
     * Waits until readLength bytes are buffered or the file has no more, then copies up to
     * readLength bytes and asks for more. Returns −1 at end of file, 0 when the file is missing or
     * a wait fails, and on a failure during preview or for a uri not ending in "jpg" returns
     * whatever is buffered.
     */
    @Override
    public synchronized int read(byte[] readBuffer, int offset, int readLength) throws IOException {

        lock.lock();

        // This check precedes the try, so it releases the lock itself before throwing.
        if(requestCounter.get()==cancelledRequestId.get()) { // cancel read operation
            lock.unlock();
            throw new IOException("retrying to read cancelled request 1");
        }

        try {

            // Used only in log messages.
            byte requestId = (byte)(requestCounter.get() % 100);

            closed = false;

            retryCount = 0;

            long rest = fileLength - writePosition;

            boolean drop = false;

            // Loops while fewer than readLength bytes are buffered and the file still has bytes
            // beyond writePosition.
            while (((writeIndex - readIndex + ringBuffer.length) % ringBuffer.length) < readLength && rest > 0) // buffer smaller than readLength
            {
                try {

                    if (!webRtcClient.isConnected(peerId)) {
                        Log.d("DataChannelSource", "webRtcClient not connected (id " + requestId + ") - cancel inflight!");
                        // Clearing the flag lets requestMore send a fresh get, and sendRequest
                        // then reconnects.
                        requestInFlight.set(false); // reconnect then
                    }

                    if(requestCounter.get()==cancelledRequestId.get()) { // cancel read operation
                        throw new InterruptedException("retrying to read cancelled request 2");
                    }

                    if (fileMissing) {
                        Log.d("DataChannelSource", "file do not exist on camera - return null length");
                        return 0; // eof
                    }
                    else if (retryCount > 20) { // 10 seconds
                        int delta = ((writeIndex - readIndex + ringBuffer.length) % ringBuffer.length);
                        Log.d("DataChannelSource", "response not received (id " + requestId + ") - retry - tail: " + readIndex + " head: " + writeIndex + " delta: " + delta + " readLength: " + readLength);
                        retryCount = 0;
                        requestInFlight.set(false);
                        ACRA.getErrorReporter().handleException(null);
                        throw new InterruptedException("webrtc failed");
                    }
                     else {
                        requestMore();

                        if (disabled) {
                            Log.d("DataChannelSource", "read disabled - throw exception");
                            requestInFlight.set(false);
                            throw new IOException();
                        }

                        if (closed) {
                            Log.d("DataChannelSource", "read interrupted by other thread");
                            requestInFlight.set(false);
                            throw new InterruptedException("read interrupted by other thread");
                        }


                        // The wait releases the lock so handleMessage can fill the ring and
                        // signal.
                        condition.awaitNanos(500000000);
                        retryCount++;
                        // Recomputed because handleMessage may have moved writePosition.
                        rest = (fileLength - writePosition);

                    }

                } catch (InterruptedException | ExecutionException e) {
                    Log.d("DataChannelSource", "read interrupted (id " + requestId + ") !");
                    e.printStackTrace();
                    int delta = ((writeIndex - readIndex + ringBuffer.length) % ringBuffer.length);
                    readLength = delta;
                    cancelledRequestId.set(requestCounter.get());
                    Log.d("DataChannelSource", "busy " + preview + " file " + currentUri);

                    // Parsed as preview || (currentUri != null && !currentUri.endsWith("jpg")).
                    if(preview || currentUri != null && !currentUri.endsWith("jpg") ) {
                        drop = true;
                        break;
                    }

                    Log.d("DataChannelSource", "return 0");
                    return 0;

                }
            }

            // At the end of the file only the buffered bytes are returned, and -1 once none are left.
            int buffered = (writeIndex - readIndex + ringBuffer.length) % ringBuffer.length;
            if (buffered == 0 && rest <= 0) return -1;
            // Example: readLength 4096 with 1000 buffered copies 1000 bytes and returns 1000.
            readLength = Math.min(readLength, buffered);

            if ((readIndex + readLength) <= ringBuffer.length) {
                System.arraycopy(ringBuffer, readIndex, readBuffer, offset, readLength);
                readIndex = (readIndex + readLength) % ringBuffer.length;
            } else {
                // Example: readIndex 1638300, readLength 300 copies 100 bytes from the end and 200
                // from the start, leaving readIndex 200.
                int firstLength = ringBuffer.length - readIndex;
                System.arraycopy(ringBuffer, readIndex, readBuffer, offset, firstLength);
                int secondLength = readLength - firstLength;
                System.arraycopy(ringBuffer, 0, readBuffer, offset + firstLength, secondLength);
                readIndex = secondLength;
            }

            // After a failure no new request is sent; the buffered bytes are returned as they are.
            if(drop) {
                Log.d("DataChannelSource", "dropRequest");
                return readLength;
            }

            if(writePosition < fileLength) {
                try {
                    // Prefetches the next block so it may arrive before the next read.
                    requestMore(); // send new request parallel to reading thread
                } catch (InterruptedException | ExecutionException e) {
                    // ignored if socket disconnect reading failed anyway
                    e.printStackTrace();
                    Log.d("DataChannelSource", "read interrupted2 (id " + requestId + ") !");
                }
            }
        }
        finally {
            lock.unlock();
        }

        return readLength;
    }

    /**
     * Not guarded by the lock; read checks it only after a failed wait.
     */
    public void setPreview(boolean value) {
        preview = value;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    /**
     * Text messages matter only when they start with offer_ack, which runs the pending upload
     * callback once. Binary messages must start with the current request id; their payload is
     * appended to the ring, advancing writePosition and pendingBytes and waking read.
     */
    private void handleMessage(DataChannel.Buffer buffer) {

        if(!buffer.binary) {
            CharBuffer data;
            try {
                data = decoder.decode(buffer.data);
                String text = data.toString();
                Log.d("DataChannelSource", "received ack: " + text);
                String arr[] = text.split(",");
                if(offerAckCallback != null && arr[0].equalsIgnoreCase("offer_ack")) {
                    handler.removeCallbacks(offerAckCallback);
                    callbackExecutor.execute(offerAckCallback);
                    offerAckCallback = null;
                }
            } catch (CharacterCodingException e) {
                e.printStackTrace();
            }
            return;
        }

        // Counts the whole message, including the id byte removed below.
        int replyLength = buffer.data.remaining();

        byte requestId = -1;

        byte expectedRequestId = (byte) (requestCounter.get() % 100);

        // An empty binary message has no id byte, so it skips the id check.
        if (replyLength > 0) {
            requestId = buffer.data.get();
            if (requestId != expectedRequestId) {
                Log.w("DataChannelSource", "mismatch between request id " + expectedRequestId + " and response id " + requestId);
                return;
            }
            replyLength--;
        }


        lock.lock();

        try {

            // A new request may have been sent while this thread waited for the lock.
            if (expectedRequestId != (byte) (requestCounter.get() % 100)) {
                return;
            }

            int freeSpace = ringBuffer.length - 1;

            if(readIndex != writeIndex) {
                freeSpace = ((readIndex - writeIndex) + ringBuffer.length) % ringBuffer.length - 1;
            }

            // A reply too large for the free space is dropped whole; the request stays in flight
            // until read's retry limit clears it.
            if (replyLength > freeSpace) {
                Log.w("DataChannelSource", "response (id " + requestId + ") of " + replyLength + " bytes exceeds available buffer " + freeSpace);
                return;
            }

            // An empty reply to a pending request means the file does not exist; read returns 0 on
            // seeing the flag.
            if(replyLength==0 && pendingBytes>0) {  // file do not exists on camera
                Log.d("DataChannelSource","received null message - file did not exist");
                fileMissing = true;
            }

            retryCount = 0;
            pendingBytes -= replyLength;
            writePosition += replyLength;


            // The strict comparison sends a reply ending exactly at the array end into the split
            // branch. Example: writeIndex 1638000 and 400 bytes gives firstLength 400,
            // secondLength 0 and writeIndex 0, so writeIndex stays below the array length.
            if (replyLength < ringBuffer.length - writeIndex) {
                buffer.data.get(ringBuffer, writeIndex, replyLength);
                writeIndex += replyLength;
            } else {
                int firstLength = ringBuffer.length - writeIndex;
                buffer.data.get(ringBuffer, writeIndex, firstLength);
                int secondLength = replyLength - firstLength;
                buffer.data.get(ringBuffer, 0, secondLength);
                writeIndex = secondLength;
            }

            if (pendingBytes <= 0) {
                Log.d("DataChannelSource","done receive (id " + requestId + ")");
                requestInFlight.set(false);
            }


            // Wakes read, open and sendRequest waits to recheck the ring and flags.
            condition.signalAll();

        } finally {
            lock.unlock();
        }
    }

    /**
     * Logs the channel state; on OPEN it also marks the channel open and wakes waiters, so
     * sendRequest's open waits end early.
     */
    private void handleStateChange() {

        String stateText;

        DataChannel webrtcDataChannel = webRtcClient.getDataChannel(peerId);


        if(webrtcDataChannel == null) {
            Log.d("DataChannelSource", "webrtcdatachannel onStateChange: null");
            return;
        }

        if(webrtcDataChannel.state() == DataChannel.State.CLOSED) {
            stateText = "closed";
        }
        else if(webrtcDataChannel.state() == DataChannel.State.CLOSING) {
            stateText = "closing";
        }
        else if(webrtcDataChannel.state() == DataChannel.State.CONNECTING) {
            stateText = "connecting";
        }
        else if(webrtcDataChannel.state() == DataChannel.State.OPEN) {
            webRtcClient.markDataChannelOpen(peerId);

            lock.lock();
            try {
                condition.signalAll();
            } finally {
                lock.unlock();
            }

            stateText = "open";
        }
        else {
            stateText = "unknown";
        }

        Log.d("DataChannelSource", "webrtcdatachannel onStateChange: " + stateText);

    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
        Log.d("DataChannelSource", "onBufferedAmountChange: " + previousAmount);
    }

    @Override
    public void onMessage(final DataChannel.Buffer buffer) {
        // The direct executor runs handleMessage on the WebRTC callback thread before onMessage
        // returns.
        receiveExecutor.execute(() -> {
            handleMessage(buffer);
        });
    }

    @Override
    public void onStateChange() {
        // State changes are handled on callbackExecutor, off the WebRTC callback thread.
        callbackExecutor.execute(() -> {
            handleStateChange();
        });
    }

}
