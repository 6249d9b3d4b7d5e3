/*
 * Builds the app's shared objects from one Context: an AnalyticsTracker over a new camera list,
 * looper-backed executors, the frame codec, the WebRTC factory and client, device credentials and
 * the app's private preferences. The WebRTC factory takes an executor and the WebRTC client takes
 * both a factory and an executor, so callers build those first and pass them in.
 */
package com.pelvoto.vision;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;

import app.core.DeviceCredentials;
import app.core.FrameCodec;
import app.core.WebRtcFactory;

class AppModule {

    private final Context context;

    public AppModule(Context context) {
        this.context = context;
    }

    /**
     * Each call makes a new, empty list, so two adapters built here never share camera entries.
     */
    public AnalyticsTracker createCameraListAdapter() {
        ArrayList<Camera> cameraList = new ArrayList<>();
        return new AnalyticsTracker(context, cameraList);
    }

    /**
     * The looper is started before the executor is returned, so callers can submit work at once;
     * each call creates its own looper.
     */
    public Executor createExecutor() {
        LooperExecutor executor = new LooperExecutor();
        executor.startLooper();
        return executor;
    }

    public Executor createBackgroundExecutor() {
        LooperExecutor executor = new LooperExecutor();
        executor.startLooper();
        return executor;
    }

    /**
     * The Context given to the constructor must be the Application itself, or this cast throws
     * ClassCastException.
     */
    public Application getApplication() {
        return (Application) context;
    }

    public HashMap<String, DataChannelSource> createDataChannelSources(WebRtcClient webRtcClient, Executor executor) {
        return new HashMap<>();
    }

    public EventListAdapter createEventListAdapter() {
        return new EventListAdapter();
    }

    public FrameCodec createFrameCodec() {
        return new MotionDetectorEngine(context);
    }

    public WebRtcFactory createWebRtcFactory(Executor executor) {
        return new SharedEglContext(context, executor);
    }

    /**
     * MODE_PRIVATE limits the file to this app; the name comes from getPreferencesName, so code
     * that injects that name opens the same file.
     */
    public SharedPreferences providePreferences() {
        return context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
    }

    public String getPreferencesName() {
        return "com.pelvoto.vision";
    }


    public DeviceCredentials createDeviceCredentials() {
        return new DeviceCredentials();
    }

    public WebRtcClient createWebRtcClient(WebRtcFactory webRtcFactory, Executor executor) {
        return new WebRtcClient(context, webRtcFactory, executor);
    }
}
