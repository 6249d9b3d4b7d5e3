/*
 * Declares the accessors through which app code reaches shared objects: the list adapters, the
 * WebRTC factory and client, a string-keyed map of data-channel sources, the frame codec,
 * preferences and their file name, two executors, TURN credentials and the Application.
 */
package app.core;

import android.app.Application;
import android.content.SharedPreferences;

import com.pelvoto.vision.AnalyticsTracker;
import com.pelvoto.vision.DataChannelSource;
import com.pelvoto.vision.EventListAdapter;
import com.pelvoto.vision.WebRtcClient;

import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Central accessor for app-wide singletons.
 */
public interface AppComponent {
    AnalyticsTracker getCameraListAdapter();

    EventListAdapter getEventListAdapter();

    WebRtcFactory getWebRtcFactory();

    WebRtcClient getWebRtcClient();

    HashMap<String, DataChannelSource> getDataChannelSources();

    FrameCodec getFrameCodec();

    SharedPreferences getPreferences();

    Executor getExecutor();

    Executor getBackgroundExecutor();

    DeviceCredentials getDeviceCredentials();

    Application getApplication();

    String getPreferencesName();
}
