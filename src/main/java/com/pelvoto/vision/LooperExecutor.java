package com.pelvoto.vision;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;

// Thread that has its own run loop for scheduling executor events in order.

class LooperExecutor extends Thread implements Executor {

    /**
     * Written on the looper thread and read on any thread, hence volatile. It stays false after the
     * looper quits.
     */
    private volatile boolean running = false; // executor not active until looper started
    private Handler handler; // send Runnable objects to the loop by executing methods on the associated Looper
    private final Object startLock = new Object();
    private long threadId; // id of the looper thread

    private static void quitLooper() {
        Looper.myLooper().quit();
        Log.d("LooperExecutor", "looper thread finished.");
    }

    /**
     * Blocks until run() has created the handler, so execute() never sees it as null. A thread
     * starts only once, so after the looper has quit this does nothing.
     */
    public synchronized void startLooper() {
        if(running || getState() != State.NEW) {
            return;
        }
        handler = null;
        start(); // start looper and wait for handler initialization
        synchronized (startLock) {
            if(handler == null) {
                try {
                    startLock.wait(); // wait until Looper is ready
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public synchronized void stopLooper() {
        if(!running) {
            return;
        }
        // The quit is queued behind messages that are already pending.
        handler.post(() -> quitLooper()); // pending messages will be processed first

    }

    // Schedules Runnable to be added to the message queue
    @Override
    public void execute(Runnable runnable) {

        synchronized (this) {
            if (!running) {
                Log.d("LooperExecutor", "execute when not running");
                return;
            }
        }

        // A call from the looper thread itself runs inline, which avoids reordering behind its own
        // queue.
        if(Thread.currentThread().getId() == threadId) {
            // run on the same thread
            runnable.run();
        }
        else {
            handler.post(runnable);
            // Sends the Runnable to the MessageQueue, which will be polled by the android Looper, which then invokes "run".
        }
    }

    // thread body: prepares and runs the looper
    @Override
    public void run() {

        Looper.prepare(); // create a MessageQueue

        threadId = Thread.currentThread().getId();

        synchronized (startLock) {
            Log.d("LooperExecutor", "looper thread started");
            handler = new Handler(); // Handler processes the queued Runnable object passed to the execute() function
            running = true;
            startLock.notifyAll();
        }
        Looper.loop(); // runs the message queue in this thread until quit() is called
        // Reached only after quit(). Later execute() calls are then dropped.
        running = false;
    }
}
