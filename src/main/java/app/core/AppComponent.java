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
 * Central accessor for app-wide singletons; getter names do not match their return types, so
 * callers must go by the declared type.
 */
public interface AppComponent {
    AnalyticsTracker getCameraRepository();

    EventListAdapter getSensorRepository();

    WebRtcFactory getWebRtcFactory();

    WebRtcClient getAppSettings();

    HashMap<String, DataChannelSource> getCameraSessions();

    FrameCodec getFrameCodec();

    SharedPreferences getPreferences();

    /**
     * Two executors are exposed; which one a task lands on decides whether it runs on the
     * foreground or background path.
     */
    Executor getExecutor();

    Executor getBackgroundExecutor();

    DeviceCredentials getDeviceCredentials();

    Application getApplication();

    String getVersion();
}
