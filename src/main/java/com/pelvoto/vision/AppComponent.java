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

/**
 * Hand-written factory for the app's collaborators. The context passed in must be the Application,
 * because getApplication casts it.
 */
class AppComponent {

    private final Context context;

    public AppComponent(Context context) {
        this.context = context;
    }

    public AppSettings createCameraList() {
        ArrayList<Camera> cameraList = new ArrayList<>();
        return new AppSettings(context, cameraList);
    }

    /**
     * Each call starts a new looper thread, so each call returns a separate executor rather than a
     * shared one.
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

    public Application getApplication() {
        return (Application) context;
    }

    public HashMap<String, DataChannelSource> createSessionCache(CameraFragment cameraFragment, Executor executor) {
        return new HashMap<>();
    }

    public FilterSettings createCache() {
        return new FilterSettings();
    }

    public FrameCodec createAuthClient() {
        return new MotionDetectorEngine(context);
    }

    public WebRtcFactory createRequestQueue(Executor executor) {
        return new RequestQueue(context, executor);
    }

    public SharedPreferences providePreferences() {
        // Uses a single private preferences file, named by getPreferencesName.
        return context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
    }

    public String getPreferencesName() {
        return "com.pelvoto.vision";
    }


    public DeviceCredentials createJsonParser() {
        return new DeviceCredentials();
    }

    public CameraFragment createServiceClient(WebRtcFactory requestQueue, Executor executor) {
        return new CameraFragment(context, requestQueue, executor);
    }
}
