/*
 * Runs the device as a monitoring camera: it owns a capture pipeline made of a WebRTC client, a
 * motion detector and a preview renderer, plus a bound socket service through which the server's
 * JSON messages arrive and the camera's state is reported. onCreate and onStart build the
 * detector, start capture and bind the service. The service then dispatches messages to the inner
 * command listeners, which update fields and preferences and usually end by scheduling
 * registerCamera on the message executor. A watchdog thread, a relaunch alarm and an
 * uncaught-exception handler exit the process when frames stop or a crash happens, and they count
 * relaunches in preferences so repeated failures stop retrying. Every tear-down runs under
 * cameraLock in the same pattern: the client field is cleared at once, and its release is handed
 * to the motion detector's stopRecording. Data channel observers serve file ranges to peers and
 * receive uploaded files through a ten-slot ring of chunk buffers.
 */
package com.pelvoto.vision;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Named;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

import app.core.BluetoothDisabledDialog;
import app.core.ViewVisitor;
import app.core.WebRtcFactory;
import cloud.DriveService;
import storage.RecordingStorage;
import storage.StorageFactory;
import sensors.SensorRecord;
import sensors.SensorRecordParser;

public class CameraActivity extends AppCompatActivity implements MotionDetector.Listener, SensorEventListener, WebRtcClient.CameraListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static, so isCameraRunning can report it without an instance. onCreate sets it and
     * stopCapture clears it. deleteOldRecordings and checkStorageLevel read it so they stop
     * background work once capture has ended.
     */
    private static boolean cameraRunning = false;
    /**
     * The only renderer handed to webRtcClient.init. Frames pass through it, so the preview is
     * turned on and off by swapping the proxy's target rather than initialising WebRTC again.
     */
    private final RendererProxy rendererProxy = new RendererProxy();
    /**
     * Held wherever webRtcClient, motionDetector or videoView is torn down or rebuilt:
     * stopCapture, the crash handler, the watchdog's stall path, TemperatureCheckTask and
     * startWebRtc. This keeps the three fields changing together across the main, watchdog, timer
     * and executor threads.
     */
    private final Object cameraLock = new Object();
    /**
     * The watchdog waits on this for up to 20 seconds before it starts checking frames.
     * startWebRtc notifies it once local media has started, and stopWatchdog notifies it so a stop
     * does not sit out the delay.
     */
    private final Object watchdogLock = new Object();
    /**
     * Filled by activityComponent.visit in onCreate and again in onStart. Every tear-down path
     * sets it to null, which is why readers check for null first.
     */
    @Inject
    WebRtcClient webRtcClient;
    @Inject
    SharedPreferences prefs;
    @Inject
    AudioRouteReceiver audioRouteReceiver;
    @Inject
    WebRtcFactory webRtcFactory;
    /**
     * registerCamera, epoch syncing and all data channel handling run on this executor, off the
     * main thread.
     */
    @Inject
    @Named("messageExecutor")
    Executor messageExecutor;
    /**
     * Used for disk work: event listing, old recording cleanup, single deletions and the storage
     * level check.
     */
    @Inject
    @Named("backgroundExecutor")
    Executor backgroundExecutor;
    @Inject
    ShareCameraItemDatabase shareDatabase;
    /**
     * Stays null until a GoogleOauth2Command arrives while Drive is enabled. onRecordingSaved
     * skips uploads while it is null.
     */
    DriveService googleDriveUploader = null;
    private ViewVisitor activityComponent;
    private boolean serviceBound = false;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set only when the activity is started with the "beam" extra. The service connection sends it
     * along with the token handover request.
     */
    private String handoverInstallationId;
    private AppCompatImageButton switchCameraButton;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView statusText;
    private SurfaceViewRenderer videoView;
    private View dimmerView;
    private Runnable dimmerRunnable;
    private SensorManager sensorManager;
    private Sensor lightSensor;
    /**
     * One 16384-byte direct buffer, allocated in onCreate and shared by every data channel
     * observer for outgoing chunks. sendBuffer wraps it as binary, so each send uses whatever
     * position and limit were set just before it.
     */
    private ByteBuffer sendByteBuffer = null;
    private DataChannel.Buffer sendBuffer;
    /**
     * Shared decoder for text messages on data channel callback threads. onMessage is synchronized
     * per observer, not across observers.
     */
    private CharsetDecoder utf8Decoder;
    /**
     * Time in milliseconds of the last touch or key press, 0 until the first one. shouldRestart,
     * stopCapture and showDimmerIfIdle measure idle time from it, so 0 reads as idle for a very
     * long time.
     */
    private long lastInteractionTime;
    /**
     * lockNow is called only while adminComponent is an active device admin.
     */
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    /**
     * System.nanoTime of the last frame. onFrame writes it on the capture side and the watchdog
     * thread reads it, hence an atomic.
     */
    private AtomicLong lastFrameTime;
    /**
     * Titles saved when the settings screen is pushed. navigateBack and onBackPressed pop them to
     * restore the title.
     */
    private Stack<CharSequence> titleStack;
    private SocketIOService socketService;
    /**
     * Each stopCapture replaces it with a fresh Timer, because a cancelled Timer cannot schedule
     * again. Every schedule and every replacement happens under timerLock.
     */
    private Timer timer;
    /**
     * True between startCapture and stopCapture. A second startCapture while it is true returns
     * early.
     */
    private boolean capturing = false;
    private MotionDetector motionDetector;
    private OrientationEventListener orientationListener;
    /**
     * Battery level as a percentage of the reported scale. BatteryReceiver updates it only when
     * the change crosses a threshold.
     */
    private int batteryLevel;
    private boolean batteryCharging;
    /**
     * Kept in tenths of a degree, as read from the battery broadcast. So 600 means 60.0 degrees,
     * the overheat limit in TemperatureCheckTask.
     */
    private int batteryTemperature;
    private BatteryReceiver batteryReceiver = null;
    private ScreenStateReceiver screenReceiver = null;
    /**
     * Empty until RegisterCommand stores the server's values. TemperatureCheckTask adds them again
     * as ICE servers after an overheat restart.
     */
    private String turnServer;
    private String turnUser;
    private String turnPassword;
    private String cameraName;
    private String cameraSelection;
    private String flashMode;
    private boolean proximityEnabled;
    private boolean faceDetection;
    private boolean lowlightDetection;
    /**
     * Filled by MacListCommand and RegisterMacCommand and never cleared while the activity lives.
     */
    private HashSet<String> macAddresses = null;
    // Added to on the Bluetooth scan thread, read on the message executor.
    private Set<String> sensorAddresses;
    /**
     * Together with numberOfInvites this picks the recording watermark. One license and fewer than
     * 5 invites give the fixed mark; anything else gives the camera name.
     */
    private int licensedCameras = 1;
    private int numberOfInvites = 0;
    /**
     * Start times of the account's other cameras, rebuilt from scratch by each camera list
     * response.
     */
    private List<Long> otherCameraStartTimes = null;
    /**
     * Created in onCreate on the main thread, so everything posted to it runs there: scan stops,
     * rescans, dimmer checks and retry resets.
     */
    private Handler handler;
    // The default handler this activity installed, and the one it replaced (put back at destroy).
    private Thread.UncaughtExceptionHandler crashHandler, previousHandler;
    /**
     * Taken from the "token" extra. It is put into relaunch intents so the next process can log
     * in. Logout, an invalid JWT and ClearTokenTask clear it.
     */
    private String loginToken;
    private RecordingStorage storage;
    /**
     * Shared with DataChannelObserver, which opens it to serve download requests.
     * closeRecordingResources closes it at destroy.
     */
    private FileInputStream recordingStream = null;
    /**
     * The watchdog thread sets this itself before it signals startWatchdog, so a second
     * startWatchdog returns early only once the first thread is running.
     */
    private boolean watchdogRunning = false;
    private Thread watchdogThread = null;
    /**
     * Handshake object. startWatchdog and stopWatchdog each wait on it until watchdogLoop signals
     * that it has started or finished.
     */
    private final Object watchdogMonitor = new Object();
    /**
     * waitThenStopCapture waits on stopMonitor. Setting stopCancelled makes that pending stop give
     * up; startCapture, screen-off, the crash handler, the watchdog's stall path and onDestroy all
     * set it.
     */
    private final Object stopMonitor = new Object();
    private boolean stopCancelled = false;
    /**
     * The last snapshot reported to the server. It stays null until registerCamera or
     * onRecordingSaved supplies one, and while it is null scheduleRegisterCamera sends nothing.
     */
    private String snapshotName = null;
    private long snapshotLength = 0;
    /**
     * Wall-clock start of this activity, reported as start_time. Other cameras' values arrive in
     * otherCameraStartTimes.
     */
    private long startTime = 0;
    /**
     * Latest light sensor reading. It starts at 0, so isLowLight is true until a reading arrives.
     */
    private float lightLevel = 0;
    /**
     * Set by LiveViewCommand. A settings update turns the torch on only while a viewer is
     * connected.
     */
    private boolean liveViewConnected = false;
    /**
     * Both locks are made non reference counted in onCreate. As a result, one release undoes any
     * number of acquires from screen-off and focus refresh.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Sensor readings in tenths, so 21.4 degrees is stored as 214. Each value is reported only
     * while its valid flag is set.
     */
    private int sensorTemperature;
    private boolean sensorTemperatureValid = false;
    private int sensorHumidity;
    private boolean sensorHumidityValid = false;
    /**
     * Set when a sensor advert is seen and by every non-periodic scan. A periodic scan that finds
     * it still false drops the old readings.
     */
    private boolean scanRestartNeeded = true;
    private int sensorBattery;
    private boolean sensorBatteryValid = false;
    private int sensorRssi;
    private String sensorName;
    private String sensorAddress;
    /**
     * When set, only the sensor with this address supplies readings. Every sensor still counts
     * towards sensor_count.
     */
    private String sensorAddressFilter;

    /**
     * Set when the user switches to the main view. onDestroy then passes false to stopCapture,
     * which closes the WebRTC client instead of disposing it.
     */
    private boolean switchToMain = false;
    /**
     * Guards timer, because timer tasks, listeners and stopCapture schedule on it or replace it
     * from different threads.
     */
    private final Object timerLock = new Object();
    /**
     * True when a crash or stall exit was saved less than 70 seconds ago. Example: saved at
     * 1,000,000 ms and checked at 1,050,000 ms gives a delta of 50,000, so true. With no saved
     * time the delta is the whole epoch time, so false.
     */
    private boolean recentBailout() {
        long bailoutTime = prefs.getLong("bailout_time", 0);
        long delta = (new Date()).getTime()-bailoutTime;

        Log.d("CameraActivity", "recentBailout delta " + delta + " bailoutTime " + bailoutTime);

        if (delta < 70000) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Local clock minus the server's epoch, in milliseconds. Example: local 1,000,500 against
     * server 1,000,000 gives 500. The detector uses it as its record start, and
     * DeleteRecordingsCommand subtracts it to get the server's time.
     */
    private long epochOffset = 0;
    /**
     * True while a token handover is pending. registerDevice and registerCamera are held back
     * until TokenHandoverCommand clears it.
     */
    private boolean handoverMode = false;

    /**
     * Persists the new name and reports the camera again. The report is skipped while no snapshot
     * has been seen yet.
     */
    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("camera_name", cameraName);
        editor.apply();

        scheduleRegisterCamera(snapshotName, snapshotLength);
    }

    /**
     * Only temperature and humidity validity are reset, so the next report omits them until a scan
     * fills them again. Battery validity stays as last read.
     */
    public void resetSensorReadingsAndRegister() {
        sensorTemperatureValid = false;
        sensorHumidityValid = false;
        scheduleRegisterCamera(snapshotName, snapshotLength);
    }

    /**
     * The registration runs on messageExecutor. The arguments are captured now, so a later
     * snapshot change does not affect this call.
     */
    private void scheduleRegisterCamera(final String snapshotName, final long snapshotLength) {
        if (snapshotName == null) {
            Log.d("CameraActivity", "don't register camera with empty snapshot name");
            return;
        }

        messageExecutor.execute(() -> {
                registerCamera(snapshotName, snapshotLength);
        });
    }

    /**
     * length is sent as a string and snapshot_length as a number. With no bound service the event
     * is dropped.
     */
    private void sendRegisterEvent(String filename, long length, String snapshotFilename, long snapshotLength) {
        JSONObject json = new JSONObject();
        try {
            json.put("message_type", "register_event");
            json.put("camera_name", this.cameraName);
            json.put("filename", filename);
            json.put("length", Long.toString(length));
            json.put("snapshot_filename", snapshotFilename);
            json.put("snapshot_length", snapshotLength);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (socketService != null)
            socketService.sendMessage(json);
    }

    /**
     * Runs sendEventList on the background executor, because it lists storage and reads file
     * sizes.
     */
    private void scheduleEventList() {
        backgroundExecutor.execute(this::sendEventList);
    }

    /**
     * The reply arrives as response_cameralist and is handled by CameraListCommand. Both callers
     * are service listeners, so socketService is set by then.
     */
    private void requestCameraList() {
        JSONObject json = new JSONObject();
        try {
            json.put("message_type", "request_cameralist");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        socketService.sendMessage(json);
    }

    /**
     * The reply arrives as response_maclist and is merged into macAddresses by MacListCommand.
     */
    private void requestMacList() {
        JSONObject json = new JSONObject();
        try {
            json.put("message_type", "request_maclist");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        socketService.sendMessage(json);
    }


    /**
     * Called once a start counts as recovered: immediately after five retries, or 90 seconds into
     * a relaunched onCreate.
     */
    private void resetRestartRetries() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("restart_retries", 0);
        editor.apply();
    }

    /**
     * Decides whether a failing process should arrange its own relaunch. After 5 counted retries
     * it reports and refuses. Otherwise it relaunches only if nobody has touched the device in the
     * last 60 seconds. Example: 2 retries and a last touch 90 s ago give true; a touch 20 s ago
     * gives false.
     */
    private boolean shouldRestart() {
        boolean restart;

        long now = System.currentTimeMillis();
        long inactive = now - lastInteractionTime;

        int restartRetries = prefs.getInt("restart_retries", 0);
        // Reaching 5 breaks the relaunch loop. onCreate resets the count when it sees this value.
        if (restartRetries>=5) {
            Log.e("CameraActivity", "max restarts reached bailing out");
            @SuppressWarnings("deprecation")
            ErrorReporter errorReporter = ACRA.getErrorReporter();
            errorReporter.handleException(null);
            restart = false;
        } else
            restart = inactive>60*1000;

        if (restart==false)
            Log.d("CameraActivity", "restartActivity: " + restart);

        return restart;
    }

    /**
     * Adds one to the persisted count before a relaunch is booked. Example: 4 becomes 5, after
     * which shouldRestart refuses.
     */
    private void saveRestartRetries() {
        int restartRetries = prefs.getInt("restart_retries", 0) + 1;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("restart_retries", restartRetries);
        editor.apply();

        Log.e("CameraActivity", "getintent restartRetries " + restartRetries);
    }

    /**
     * Uses commit rather than apply so the time is on disk before the caller exits the process a
     * few seconds later.
     */
    private void saveBailoutTime() {
        long time = (new Date()).getTime();
        Log.d("CameraActivity", "setBailoutTime " + time);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("bailout_time", time);
        editor.commit();
    }

    /**
     * stopCancelled is set before the capturing check, so a pending stop thread from onStop is
     * cancelled even when capture is already running.
     */
    private void startCapture() {
        stopCancelled = true;

        if (capturing) {
            Log.d("CameraActivity", "already capturing - ignore");
            return;
        }

        // Blocks until the watchdog thread is running. The watchdog then waits for startWebRtc,
        // called below, before it checks frames.
        startWatchdog();

        // Registered on every start and unregistered in stopCapture, so the two calls stay paired.
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        synchronized (timerLock) {
            // First check one minute after start, then every minute. stopCapture cancels it along
            // with the timer.
            timer.scheduleAtFixedRate(new TemperatureCheckTask(), 1000 * 60, 1000 * 60);
        }

        // Does nothing if an earlier stop cleared the client and it was not injected again.
        startWebRtc();

        audioRouteReceiver.setCommunicationMode();
        audioRouteReceiver.unmuteMicrophone();
        audioRouteReceiver.enableSpeakerphone();

        // Fetched again because stopCapture sets sensorManager to null.
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        capturing = true;
    }

    /**
     * Shows a 10-second progress animation and then dims the screen. outOfTouch is passed through
     * to showDimmer.
     */
    private void showLockCountdown(final boolean outOfTouch) {
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);

        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        animation.setDuration(1000 * 10); // 10 seconds.
        animation.setInterpolator(new DecelerateInterpolator());

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // toggleToolbar hides the bar. So hiding it during the countdown cancels the
                // dimming without stopping the animation itself.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    showDimmer(outOfTouch);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animation.start();
    }

    /**
     * Must run on a thread other than the watchdog, because it waits for that thread's start
     * signal.
     */
    private void startWatchdog() {
        if (watchdogRunning)
            return;

        watchdogThread = new Thread(this::watchdogLoop, "WatchdogThread");
        // The thread starts while this thread holds the monitor. Its notifyAll needs the monitor,
        // which only wait releases, so the signal cannot be missed.
        synchronized(watchdogMonitor) {
            try {
                watchdogThread.start();
                watchdogMonitor.wait();
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

    }

    /**
     * Tears down capture under cameraLock. With outOfTouch, WebRTC is disposed. Otherwise it is
     * closed. The client reference is cleared at once, and its release runs on the client taken
     * before, as the motion detector's stop callback.
     */
    private void stopCapture(boolean outOfTouch) {
        Runnable runnable = null;

        // Everything that swaps webRtcClient, motionDetector or videoView happens inside this
        // block, so the watchdog and crash handler never see a half-stopped pipeline.
        synchronized (cameraLock) {
            capturing = false;
            cameraRunning = false;

            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                sensorManager = null;
            }

            // A cancelled Timer cannot accept new tasks. The fresh one serves the next
            // startCapture and focus refresh.
            synchronized (timerLock) {
                if (timer != null)
                    timer.cancel();
                timer = new Timer();
            }

            if (orientationListener != null)
                orientationListener.disable();

            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
            }

            // Undoes the audio routing that startCapture set up.
            audioRouteReceiver.restore();
            // Tells the server the camera is gone and unbinds the service. onStart binds it again.
            unregisterCamera(true);
            // Frames that arrive during tear-down are released by the proxy instead of drawn.
            rendererProxy.setTarget(null);

            if (motionDetector != null) {
                motionDetector.requestKeyFrame();
                motionDetector.stopAudio();
            }

            // The flash is switched off before the client is handed to its release runnable.
            if (webRtcClient != null) {
                webRtcClient.setFlashMode("off");
                final WebRtcClient client = webRtcClient;
                if (outOfTouch) {
                    runnable = () -> disposeWebRtc(client);
                } else {
                    runnable = () -> closeWebRtc(client);
                }
                webRtcClient = null;
            }

            Log.d("CameraActivity", "stop motion detector");
            if (motionDetector != null) {
                // The close or dispose runnable goes to the detector's stopRecording, so the
                // client's release runs through the detector rather than here.
                motionDetector.stopRecording(runnable);
                motionDetector = null;
            }

            if (videoView != null) {
                videoView.release();
                videoView = null;
            }

            // These locks are not reference counted, so one release drops every earlier acquire.
            if (wifiLock != null) {
                wifiLock.release();
            }

            if (wakeLock != null) {
                wakeLock.release();
            }
        }

        // After a recent crash or stall exit, with nobody touching the device for 30 seconds, the
        // watchdog is left running. Example: a bailout 40 s ago and a last touch 2 minutes ago
        // return here.
        boolean userInteraction = System.currentTimeMillis()-lastInteractionTime<=30000;
        if (userInteraction==false && recentBailout()) {
            Log.d("CameraActivity", "no userinteraction last 30 seconds - exit stop thread");
            return;
        }

        stopWatchdog();
    }

    /**
     * Runs a 30-second BLE scan for sensor adverts when the Bluetooth setting is on, and books the
     * next scan 10 minutes later.
     */
    private void startBluetoothScan(boolean restart) {
        Log.d("CameraActivity", "start bluetooth scan");

        // Scans only when the Bluetooth switch is on in settings; the default is off.
        if (!prefs.getBoolean("bluetoothswitch_key", false))
            return;

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return;
        }

        final BluetoothAdapter adapter = bluetoothManager.getAdapter();

        // With the adapter off, a dialog is shown instead. It is skipped after
        // onSaveInstanceState, when fragment transactions are no longer allowed.
        if (adapter.isEnabled() == false) {
            DialogFragment bluetoothDialog = BluetoothDisabledDialog.newInstance();
            if (savedState == false)
                bluetoothDialog.show(getSupportFragmentManager(), "BluetoothDialogFragment");
            return;
        }

        // restart is true for periodic scans. If no sensor advert was seen since the last scan,
        // the stored readings are stale, so they are dropped and the camera is reported without
        // them.
        if (restart) {
            if (scanRestartNeeded == false) {
                resetSensorReadingsAndRegister();
            }

            scanRestartNeeded = false;
        } else
            scanRestartNeeded = true;

        final BluetoothAdapter.LeScanCallback scanCallback = (device, rssi, scanRecord) -> {
            processScanResult(device, rssi, scanRecord);
        };

        // Each scan is limited to 30 seconds by this delayed stop, which runs on the main thread.
        handler.postDelayed(() -> stopLeScanQuietly(adapter, scanCallback), 30000);

        adapter.startLeScan(scanCallback);
        // Schedule the next scan after 10 minutes
        handler.postDelayed(this::scheduleBluetoothScan, 600000);
    }

    /**
     * Called on the scan callback thread for each advert. Only the SensorRecord structures built
     * by the parser registered in onCreate are used.
     */
    private void processScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        for (com.neovisionaries.bluetooth.ble.advertising.ADStructure record : com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser.getInstance().parse(scanRecord)) {
            // Each sensor advert marks the scan as fruitful and adds the address. changed is true
            // only for an address not seen before.
            if (record instanceof SensorRecord) {
                SensorRecord sensorRecord = (SensorRecord) record;
                scanRestartNeeded = true;

                int size = sensorAddresses.size();
                sensorAddresses.add(device.getAddress());
                boolean changed = size != sensorAddresses.size();

                Log.d("CameraActivity", "sensorAddressFilter: " + (sensorAddressFilter == null ? "null" : sensorAddressFilter) + " address: " + device.getAddress());

                // With no filter every sensor overwrites the readings, so the last advert wins.
                // With a filter, only that address supplies them.
                if (sensorAddressFilter == null || sensorAddressFilter.equals(device.getAddress())) {
                    if (!sensorTemperatureValid)
                        changed = true;

                    Log.d("CameraActivity", "temperature: " + sensorRecord.getTemperature());
                    // Stored in tenths after truncation: a temperature of 21.37 becomes 213.
                    sensorTemperature = (int) (sensorRecord.getTemperature() * 10.0);
                    sensorTemperatureValid = true;

                    int humidity = (int) (sensorRecord.getHumidity() * 10.0);
                    sensorHumidity = humidity;
                    // Humidity is kept in tenths too, so 0..100 % is 0..1000.
                    sensorHumidityValid = humidity >= 0 && humidity <= 1000;

                    // A negative battery value marks the battery reading as unavailable.
                    sensorBattery = sensorRecord.getBattery();
                    sensorBatteryValid = sensorBattery >= 0;

                    sensorRssi = rssi;
                    sensorName = device.getName();
                    sensorAddress = device.getAddress();
                }

                // Reports again only on a new address or the first valid temperature, so repeated
                // adverts from known sensors do not each send a registration.
                if (changed)
                    scheduleRegisterCamera(snapshotName, snapshotLength);
                continue;
            }
        }
    }

    private void scheduleBluetoothScan() {
        startBluetoothScan(true);
    }

    /**
     * Runs from the post 30 seconds after the scan starts. A NullPointerException from stopLeScan
     * is swallowed so the main thread's handler keeps running.
     */
    private static void stopLeScanQuietly(BluetoothAdapter adapter, BluetoothAdapter.LeScanCallback scanCallback) {
        try {
            adapter.stopLeScan(scanCallback);
        } catch (NullPointerException e) {
        }
    }

    public boolean isLiveViewConnected() {
        return liveViewConnected;
    }

    /**
     * Below 20 counts as low light, which decides what the Auto flash mode does.
     */
    public boolean isLowLight() {
        return (lightLevel< 20);
    }

    /**
     * True while TemperatureCheckTask has stopped capture for heat. It is reported to the server,
     * and LiveViewCommand stops early while it is set.
     */
    private boolean overheatSuspended = false;

    /**
     * Hides or shows the preview and the camera switch button together.
     */
    public void setPreviewVisibility(int visibility) {
        switchCameraButton.setVisibility(visibility);
        if (videoView != null)
            videoView.setVisibility(visibility);
    }

    /**
     * The fixed renderer given to WebRTC; its target moves between the preview view and null. Both
     * methods are synchronized, so setTarget waits for a frame in progress and a frame is never
     * drawn to a view that was already released.
     */
    private static class RendererProxy implements VideoRenderer.Callbacks {
        private VideoRenderer.Callbacks target;

        synchronized void setTarget(VideoRenderer.Callbacks target) {
            this.target = target;
        }

        @Override
        public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
            try {
                // With no target, the frame is still passed to renderFrameDone so its buffer is
                // released.
                if (target == null) {
                    VideoRenderer.renderFrameDone(frame);
                    return;
                }

                target.renderFrame(frame);
            } catch (Exception e) {
                Log.e("CameraActivity", "ProxyRenderer java exception in webrtc thread");
                Log.e("CameraActivity", "target " + target + " width " + frame.rotatedWidth() + " height " + frame.rotatedHeight());
                e.printStackTrace();

                // Exceptions are reported and not rethrown, which keeps the WebRTC render thread
                // alive.
                @SuppressWarnings("deprecation")
                ErrorReporter errorReporter = ACRA.getErrorReporter();
                errorReporter.handleException(null);
            }
        }
    }

    /**
     * Returns the live set, not a copy, and listeners keep adding to it.
     */
    public HashSet<String> getMacAddresses() {
        return macAddresses;
    }

    /**
     * Called once the camera has started. It reapplies the saved zoom, crop and focus (-1 means
     * not set), reports the camera, starts audio detection from the epoch offset, and books a
     * focus refresh 30 minutes later that keeps rescheduling itself.
     */
    @Override
    public void startCamera() {
        // RegisterCommand reports the camera only after this flag is set, that is, once the camera
        // has started.
        focusApplied = true;

        int zoom = prefs.getInt("zoom", -1);
        int x = prefs.getInt("x", -1);
        int y = prefs.getInt("y", -1);
        int width = prefs.getInt("width", -1);
        int height = prefs.getInt("height", -1);
        String focus = prefs.getString("focus", getResources().getStringArray(R.array.focusOptionValues)[0]);

        webRtcClient.setZoom(zoom, x, y, width, height);
        webRtcClient.setFocus(getResources(), focus);

        // Without the service, registerCamera would drop the report anyway.
        if (socketService!=null)
            scheduleRegisterCamera(snapshotName, snapshotLength);

        if (motionDetector!=null)
            motionDetector.startAudioAsync(epochOffset);

        synchronized (timerLock) {
            timer.schedule(new FocusRefreshTask(), 1000 * 60 * 30);
        }
    }

    public ViewVisitor getActivityComponent() {
        return activityComponent;
    }

    /**
     * popBackStack is asynchronous, so the count read next still includes the entry being popped.
     * Example: with one settings entry the count is 1, the drawer indicator returns, and the one
     * saved title is popped.
     */
    public void navigateBack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack();
        if (fragmentManager.getBackStackEntryCount()<=1) {
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();
        }

        if (fragmentManager.getBackStackEntryCount()<=titleStack.size())
            setTitle(titleStack.pop());
    }

    /**
     * Every touch anywhere counts as interaction for the relaunch, stop and dimmer rules.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
        lastInteractionTime = System.currentTimeMillis();
        return super.dispatchTouchEvent(event);

    }

    /**
     * Handles the drawer menu. Settings opens the settings fragment and saves the title. Main
     * hands over to MainActivity. Support identifies the user to Freshchat and attaches device
     * properties before showing the FAQs. Log out clears the tokens and the service binding before
     * returning to MainActivity.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        switch (item.getItemId()){

            case R.id.action_settings:{
                FragmentManager fragmentManager = getSupportFragmentManager();

                // The tag lookup stops repeated taps from stacking a second settings fragment.
                if (fragmentManager.findFragmentByTag("LocalCameraSettingsFragment")==null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.fragment_container, LocalCameraSettingsFragment.newInstance(cameraName), "LocalCameraSettingsFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }

                titleStack.push(getTitle());
                setTitle(R.string.viewer_camera_settings_title);

                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerLayout.closeDrawers();
                return true;
            }

            // switch_view is stored for the next start. switchToMain makes onDestroy's stopCapture
            // take the close path; stopCapture(false) here has already queued a close and cleared
            // the client.
            case R.id.cameraaction_main:
                unregisterCamera(true);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("switch_view", true);
                editor.apply();

                switchToMain = true;
                stopCapture(false);
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;

            case R.id.cameraaction_support:{
                // The restore id is saved the first time the user is identified, and is passed
                // back to identifyUser on later visits.
                String restoreId = prefs.getString("freshchat_restore_id", null);

                String firebaseID = prefs.getString("firebase_uid", null);
                String firebaseDisplayName = prefs.getString("firebase_displayname", null);
                String firebaseEmail = prefs.getString("firebase_email", null);

                // User details go to Freshchat only when all three sign-in values are stored.
                // Otherwise the FAQs open with just the properties below.
                if (firebaseID!=null && firebaseDisplayName!=null && firebaseEmail!=null) {

                    try {
                        // Identify the user uniquely
                        Freshchat.getInstance(getApplicationContext()).identifyUser(firebaseID, restoreId);
                    } catch (MethodNotAllowedException e) {
                        e.printStackTrace();
                    }

                    FreshchatUser user = Freshchat.getInstance(getApplicationContext()).getUser();

                    user.setFirstName(firebaseDisplayName);
                    user.setEmail(firebaseEmail);

                    try {
                        //Setting user using the instance of Freshchat
                        Freshchat.getInstance(getApplicationContext()).setUser(user);
                    } catch (MethodNotAllowedException e) {
                        e.printStackTrace();
                    }

                    if (restoreId == null) {
                        restoreId = user.getRestoreId();

                        SharedPreferences.Editor restoreIdEditor = prefs.edit();
                        restoreIdEditor.putString("freshchat_restore_id", restoreId);
                        restoreIdEditor.apply();
                    }
                }

                HashMap<String, String> propMap = new HashMap<>();
                propMap.put("order id", "na");
                propMap.put("licensed cameras", "camera_mode " + licensedCameras);
                propMap.put("device id", ContextInitializer.getInstallationId(this));
                propMap.put("name", cameraName);

                propMap.put("detection enabled", Boolean.toString(prefs.getBoolean("detection_enabled", true)));
                propMap.put("audio sensitivity", Integer.toString(prefs.getInt("audio_sensitivity", 30)));
                propMap.put("motion sensitivity", Integer.toString(prefs.getInt("motion_sensitivity", 70)));
                propMap.put("audio detection low light", Boolean.toString(lowlightDetection));
                propMap.put("facedetection", Boolean.toString(faceDetection));
                propMap.put("proximity", Boolean.toString(proximityEnabled));

                propMap.put("flash", flashMode);
                propMap.put("overheat suspended", Boolean.toString(overheatSuspended));
                propMap.put("recording length", Integer.toString(prefs.getInt("recording_length", 10)));
                propMap.put("recording bitrate", Integer.toString(prefs.getInt("recording_bitrate", 500)));
                // Storage is reported in MiB, so 5,368,709,120 bytes gives 5120.
                propMap.put("storage available", Long.toString(storage.available() / (1024 * 1024)));
                propMap.put("storage capacity", Long.toString(storage.getCapacity() / (1024 * 1024)));

                propMap.put("charging", Boolean.toString(batteryCharging));
                propMap.put("focus", prefs.getString("focus", getResources().getStringArray(R.array.focusOptionValues)[0]));

                try {
                    Freshchat.getInstance(getApplicationContext()).setUserProperties(propMap);
                } catch (MethodNotAllowedException e) {
                    e.printStackTrace();
                }
                Freshchat.showFAQs(getApplicationContext());

                drawerLayout.closeDrawers();
                 break;
            }
            // Writing null for a key removes it from preferences, so the next start has no login
            // to reuse.
            case R.id.log_out:
                Freshchat.resetUser(getApplicationContext());
                stopWatchdog();
                loginToken = null;
                SharedPreferences.Editor tokenEditor = prefs.edit();
                tokenEditor.putString("token", loginToken);
                tokenEditor.putString("session_token", loginToken);
                tokenEditor.apply();

                if (webRtcClient != null)
                    webRtcClient.close();

                if (serviceBound) {
                    unbindService(socketServiceConnection);
                    serviceBound = false;
                }

                LoginFragment.signOut(this);
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Each data channel gets its own observer with its own chunk ring and open files. All
     * observers share sendByteBuffer.
     */
    @Override
    public DataChannel.Observer createDataChannelObserver(String channelId) {
        return new DataChannelObserver(channelId);
    }

    /**
     * On connection, listeners are added before logging in so replies to the login are caught.
     * Login uses loginToken if set, else a token handover request in handover mode, else the
     * stored session. With none of these the user is sent back to MainActivity.
     */
    private final ServiceConnection socketServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, final IBinder service) {
            Log.d("CameraActivity", "onServiceConnected");
            serviceBound = true;
            SocketIOService.LocalBinder binder = (SocketIOService.LocalBinder) service;
            if (binder == null)
                return;

            socketService = binder.getService();
            socketService.addListener(new UnregisterCameraCommand());
            socketService.addListener(new RegisterCommand());
            socketService.addListener(new InvalidJwtCommand());
            socketService.addListener(new UpdateCameraSettingsCommand());
            socketService.addListener(new RegisterCameraCommand());
            socketService.addListener(new CameraListCommand());
            socketService.addListener(new RegisterMacCommand());
            socketService.addListener(new MacListCommand());
            socketService.addListener(new LiveViewCommand());
            socketService.addListener(new SessionTokenRefreshCommand());
            socketService.addListener(new TokenHandoverCommand());
            socketService.addListener(new DeleteRecordingsCommand());
            socketService.addListener(new DeleteRecordingCommand());
            socketService.addListener(new LicensedCamerasCommand());
            socketService.addListener(new PersistentSettingsCommand());
            socketService.addListener(new SnapshotIntervalCommand());
            socketService.addListener(new GoogleOauth2Command());
            socketService.addListener(new RegisterEventCommand());

            if (loginToken != null) {
                Log.d("CameraActivity", "log in with token");
                socketService.setToken(loginToken, false);
            } else {
                String session = prefs.getString("session_token", null);
                if (handoverMode) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("message_type", "request_tokenhandover");
                        json.put("camera_id", ContextInitializer.getInstallationId(getBaseContext()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The handover request is sent under the other installation's id together with
                    // the stored session.
                    socketService.emitMessage(json, handoverInstallationId, session, true);
                } else if (session!=null) {
                    Log.d("CameraActivity", "log in with session");
                    socketService.setToken(session, true);
                } else {
                    // With no token of any kind the camera cannot log in, so it goes back to the
                    // main screen.
                    Log.e("CameraActivity", "no token for socketio service");

                    runOnUiThread(() -> {
                            returnToMainWithInvalidJwt();
                    });
                }
            }

            // In handover mode, TokenHandoverCommand registers the device once the session
            // arrives.
            if (!handoverMode) {
                socketService.registerDevice();
            }

            // Covers a client created before the service connected. startWebRtc hands over the
            // service itself when it runs later.
            if (webRtcClient != null)
                webRtcClient.setSocketService(CameraActivity.this.socketService);
        }

        // Only the flag is cleared; socketService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("CameraActivity", "onServiceDisconnected");
            serviceBound = false;
        }
    };

    /**
     * Clears both tokens and stops the watchdog so no relaunch is booked. It then closes WebRTC,
     * unbinds, reports, and opens MainActivity with invalid_jwt set.
     */
    private void returnToMainWithInvalidJwt() {
        loginToken = null;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", loginToken);
        editor.putString("session_token", loginToken);
        editor.apply();

        stopWatchdog();

        if (webRtcClient != null)
            webRtcClient.close();

        if (serviceBound) {
            unbindService(socketServiceConnection);
            serviceBound = false;
        }

        @SuppressWarnings("deprecation")
        ErrorReporter errorReporter = ACRA.getErrorReporter();
        errorReporter.handleException(null);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("invalid_jwt", true);
        startActivity(intent);
        finish();
    }

    /**
     * Sends a motion or sound notification tagged with the camera name, flash mode and camera
     * side, and counts it in analytics. Without the service it does nothing.
     */
    @Override
    public void onMotion(boolean audio) {

        if (socketService == null)
            return;

        Tracker tracker = ((PelvotoApplication) getApplication()).getTracker();

        JSONObject json = new JSONObject();
        try {
            json.put("message_type", "notification");

            if (audio==true) {
                json.put("type", "sound_detection");
                json.put("title", "Sound detected");
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CameraActivity")
                        .setAction("SoundDetected").build());
            } else {
                json.put("type", "motion_detection");
                json.put("title", getResources().getString(R.string.motion_detected));
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CameraActivity")
                        .setAction("MotionDetected").build());
            }

            json.put("message", cameraName);
            json.put("flash", flashMode);
            json.put("camera", cameraSelection);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        socketService.sendMessage(json);
    }

    /**
     * A non-null filename means a finished recording. It is reported, and when Drive is ready and
     * enabled and the video is not empty, its snapshot and video are uploaded, each naming the
     * other. A null filename means only a new snapshot, which becomes the camera's registration
     * snapshot.
     */
    @Override
    public void onRecordingSaved(final String filename, final long length, final String snapshot, final long snapshotLength) {

        if (filename!=null) {
            sendRegisterEvent(filename, length, snapshot, snapshotLength);

            if (googleDriveUploader!=null && length>0 && prefs.getBoolean("googledrive_enabled", false)) {
                try {
                    googleDriveUploader.uploadFile(cameraName, ContextInitializer.getInstallationId(this), snapshot, storage.getFile(snapshot), "image/jpeg", filename)
                            .addOnSuccessListener(new OnSuccessListener<String>() {
                                @Override
                                public void onSuccess(String id) {
                                    Log.d("CameraActivity", "uploaded " + snapshot);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    exception.printStackTrace();
                                    Log.d("CameraActivity", exception.getMessage());
                                }
                            });
                    googleDriveUploader.uploadFile(cameraName, ContextInitializer.getInstallationId(this), filename, storage.getFile(filename), "video/mp4", snapshot)
                            .addOnSuccessListener(new OnSuccessListener<String>() {
                                @Override
                                public void onSuccess(String id) {
                                    Log.d("CameraActivity", "uploaded " + filename);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    exception.printStackTrace();
                                    Log.d("CameraActivity", exception.getMessage());
                                }
                            });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else
            scheduleRegisterCamera(snapshot, snapshotLength);
    }

    /**
     * Reported to the server as unregister_event with the size the file had.
     */
    @Override
    public void onFileDeleted(String filename, long length) {
        sendUnregisterEvent(filename, length);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for this request code shows the enabled notice and starts a fresh
        // scan.
        if (requestCode==13210 && resultCode==RESULT_OK) {
            Toast.makeText(this, R.string.bluetooth_enabled, Toast.LENGTH_LONG).show();
            restartBluetoothScan();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The strict comparisons here differ from navigateBack's inclusive ones and expect the
        // back press to have removed the entry already. Example: a count of 0 with one saved title
        // restores both the title and the drawer indicator.
        if (fragmentManager.getBackStackEntryCount()<=0) {
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();
        }
        if (fragmentManager.getBackStackEntryCount()<titleStack.size())
            setTitle(titleStack.pop());
    }

    /**
     * Sets up the activity in order: dependency injection, relaunch bookkeeping, the watchdog,
     * locks, default settings, battery state, views and listeners, the motion detector, Bluetooth
     * scanning, capture, and the socket service binding.
     */
    @SuppressLint({"LongLogTag", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate and used for injection after the layout is set. prefs and
        // the other injected fields stay null until visit runs.
        activityComponent = AppComponentBuilder.builder()
                .appComponent(((PelvotoApplication) getApplication()).getComponent())
                .activityModule(new ActivityModule(this))
                .build();

        super.onCreate(savedInstanceState);
        Log.d("CameraActivity", "onCreate");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_camera);

        Toolbar toolbar = findViewById(R.id.camera_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null) {
            getSupportActionBar().hide();
        }

        activityComponent.visit(this);
        webRtcFactory.initialize();

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, PelvotoAdmin.class);

        lastFrameTime = new AtomicLong();
        handler = new Handler();

        // A count above 0 means this start is a relaunch after a crash or stall. At 5 or more the
        // count is reset, and if the exit was under 70 seconds ago the activity closes instead of
        // looping. When it carries on, the count is also reset after 90 seconds of running.
        int restartRetries = prefs.getInt("restart_retries", 0);
        Log.d("CameraActivity", "getintent restartRetries " + restartRetries);
        if (restartRetries>0) {
            if (restartRetries >= 5) {
                Log.d("CameraActivity", "reset restartRetries");
                resetRestartRetries();

                if (recentBailout()) {
                    Log.d("CameraActivity", "bailout");
                    finish();
                    return;
                } else {
                    Log.d("CameraActivity", "not bailout!");
                }
            }
            handler.postDelayed(() -> {
                    resetRestartRetries();
            }, 90000);
        }

        // Started early so a camera that never delivers frames still trips the watchdog. The
        // watchdog waits up to 20 seconds for startWebRtc.
        startWatchdog();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock. Only screen-off and the focus refresh while the display is off
        // acquire it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "camview:CameraWakeLock");
        wakeLock.setReferenceCounted(false);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CameraWifiLock");
        wifiLock.setReferenceCounted(false);

        turnServer = "";
        turnUser = "";
        turnPassword = "";
        macAddresses = new HashSet<>();
        // LinkedHashSet keeps first-seen order, so each sensor keeps a stable number in
        // registerCamera's sensor_N_address keys.
        sensorAddresses = Collections.synchronizedSet(new LinkedHashSet<>());
        otherCameraStartTimes = new ArrayList<>();
        timer = new Timer();
        lastInteractionTime = 0;
        // Cleared for this instance; onSaveInstanceState sets it again.
        savedState = false;
        storage = StorageFactory.create(getApplicationContext());

        if (getIntent().hasExtra("token")) {
            if (getIntent().getExtras() != null) {
                loginToken = getIntent().getExtras().getString("token");
                Log.d("CameraActivity", "token extra");
            }
        } else {
            Log.d("CameraActivity", "no token extra");
        }

        // A "beam" start waits for a token handover instead of logging in; the service connection
        // sends the request.
        if (getIntent().hasExtra("beam")) {
            getIntent().getExtras().getString("session_token");
            handoverInstallationId = getIntent().getExtras().getString("installationIdHandover");

            handoverMode = true;
        }

        switchCameraButton = findViewById(R.id.camera_switchcamera);
        AppCompatImageButton lockButton = findViewById(R.id.camera_lock);
        progressBar = findViewById(R.id.camera_progressbar);
        progressText = findViewById(R.id.camera_textview);
        statusText = findViewById(R.id.camera_stat);
        videoView = findViewById(R.id.camera_renderer);
        dimmerView = findViewById(R.id.camera_dimmer);

        drawerLayout = findViewById(R.id.camera_drawer_layout);
        NavigationView navigationView = findViewById(R.id.camera_navigation);

        View header = navigationView.getHeaderView(0);
        TextView email = header.findViewById(R.id.drawer_user);

        navigationView.setNavigationItemSelectedListener(this);
        setTitle(R.string.app_name);
        titleStack = new Stack<>();

        String signedInEmail = prefs.getString("firebase_email", null);
        if (signedInEmail != null)
            email.setText(signedInEmail);

        // The toggle refreshes the options menu whenever the drawer opens or closes.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
                syncState();
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();
        // The drawer stays locked closed until toggleToolbar shows the toolbar.
        setDrawerEnabled(false);

        cameraRunning = true;

        // Puts the boot receiver back to its manifest state while the camera runs.
        ComponentName bootReceiver = new ComponentName(this, BootBroadcastReceiver.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(bootReceiver,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);

        // catch all uncaught exceptions
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        previousHandler = defaultHandler;
        // The new handler keeps a reference to the one it replaced and passes the crash on to it
        // after its own clean-up.
        crashHandler = (t, e) -> {
                handleUncaughtException(defaultHandler, t, e);
        };
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        startTime = System.currentTimeMillis();

        // True while the camera activity is alive; onDestroy writes false.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("start_camera_on_update", true);
        editor.apply();

        // Missing keys are written once with defaults, so later reads find a stored value rather
        // than each reader's own fallback.
        if (!prefs.contains("detection_enabled")) {
            SharedPreferences.Editor edt = prefs.edit();
            edt.putBoolean("detection_enabled", true);
            edt.apply();
        }

        if (!prefs.contains("motion_sensitivity")) {
            SharedPreferences.Editor edt = prefs.edit();
            edt.putInt("motion_sensitivity", 50);
            edt.apply();
        }

        if (!prefs.contains("audio_sensitivity")) {
            SharedPreferences.Editor edt = prefs.edit();
            edt.putInt("audio_sensitivity", 30);
            edt.apply();
        }

        if (!prefs.contains("recording_length")) {
            SharedPreferences.Editor edt = prefs.edit();
            edt.putInt("recording_length", 10);
            edt.apply();
        }

        if (!prefs.contains("recording_bitrate")) {
            SharedPreferences.Editor edt = prefs.edit();
            edt.putInt("recording_bitrate", 500);
            edt.apply();
        }

        // The field is read only when the key already existed. A freshly written key means false,
        // which is already the field's initial value.
        if (!prefs.contains("proximity")) {
            SharedPreferences.Editor edt = prefs.edit();
            edt.putBoolean("proximity", false);
            edt.apply();
        } else {
            proximityEnabled = prefs.getBoolean("proximity", false);
        }

        if (!prefs.contains("face_detection")) {
            SharedPreferences.Editor edt = prefs.edit();
            edt.putBoolean("face_detection", false);
            edt.apply();
        } else {
            faceDetection = prefs.getBoolean("face_detection", false);
        }

        if (!prefs.contains("lowlight_detection")) {
            SharedPreferences.Editor edt = prefs.edit();
            edt.putBoolean("lowlight_detection", false);
            edt.apply();
        } else {
            lowlightDetection = prefs.getBoolean("lowlight_detection", false);
        }

        if (!prefs.contains("label_enabled")) {
            SharedPreferences.Editor edt = prefs.edit();
            edt.putBoolean("label_enabled", true);
            edt.apply();
        }

        if (!prefs.contains("timestamp_enabled")) {
            SharedPreferences.Editor edt = prefs.edit();
            edt.putBoolean("timestamp_enabled", true);
            edt.apply();
        }
        if (!prefs.contains("flash")) {
            SharedPreferences.Editor edt = prefs.edit();
            edt.putString("flash", "Off");
            edt.apply();
        }
        if (!prefs.contains("camera")) {
            SharedPreferences.Editor edt = prefs.edit();
            edt.putString("camera", "rear");
            edt.apply();
        }

        // Both keys exist by this point, so these fallbacks are not reached.
        flashMode = prefs.getString("flash", "Auto");
        cameraSelection = prefs.getString("camera", "rear");

        // Manufacturer and model with the first letter capitalised, so "vendor X1" becomes "Vendor
        // X1". A name stored earlier replaces it below.
        cameraName = Build.MANUFACTURER + " " + Build.MODEL;
        if (cameraName.length()>0) {
            cameraName = cameraName.substring(0, 1).toUpperCase(Locale.US) + cameraName.substring(1);

            ErrorReporter errorReporter = ACRA.getErrorReporter();
            errorReporter.putCustomData("camera_name", cameraName);
        }

        if (!prefs.contains("camera_name")) {
            SharedPreferences.Editor edt = prefs.edit();
            edt.putString("camera_name", cameraName);
            edt.apply();
        } else
            cameraName = prefs.getString("camera_name", cameraName);

        // Values stored from the last LicensedCamerasCommand, so the watermark is right before the
        // server answers.
        licensedCameras = prefs.getInt("licensed_cameras", 1);
        numberOfInvites = prefs.getInt("number_of_invites", 0);

        if (prefs.contains("sensor_address_filter"))
            sensorAddressFilter = prefs.getString("sensor_address_filter", null);

        int batteryStatus;
        int battery = -1;
        int scale = -1;
        int temperature = -1;
        // A null receiver only returns the sticky battery broadcast, which reads the current state
        // without subscribing.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (batteryIntent != null) {
            batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            battery = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        } else {
            batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
        }

        // Full also counts as charging, so a fully charged device on power is still reported as
        // charging.
        batteryCharging = (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL);
        // Level as a percent of the scale, e.g. 150 of 200 gives 75.
        batteryLevel = battery * 100 / scale;
        batteryTemperature = temperature;

        // The receiver acts only on screen-off; screen-on is handled in onStart.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        screenReceiver = new CameraActivity.ScreenStateReceiver();
        registerReceiver(screenReceiver, filter);

        // Tapping the preview toggles the toolbar, the lock button starts the kiosk countdown, and
        // tapping the dimmer undoes it.
        videoView.setOnClickListener(this::toggleToolbar);
        switchCameraButton.setSelected(cameraSelection.equals("front"));
        switchCameraButton.setOnClickListener(this::toggleCamera);

        lockButton.setOnClickListener(this::startKioskLock);
        dimmerRunnable = this::showDimmerIfIdle;
        dimmerView.setOnClickListener(this::unlockDimmer);
        // The first idle check runs 30 seconds after start.
        handler.postDelayed(dimmerRunnable, 1000*30);

        // 16384 bytes per chunk, matching the observers' receive slots and the download loop's
        // chunk size.
        sendByteBuffer = ByteBuffer.allocateDirect(16384);
        sendBuffer = new DataChannel.Buffer(sendByteBuffer, true);

        // Created under cameraLock like every other detector replacement, so the watchdog sees
        // either no detector or a complete one.
        synchronized (cameraLock) {
            motionDetector = new MotionDetector(this);
        }
        motionDetector.setDetectionEnabled(prefs.getBoolean("detection_enabled", true));
        motionDetector.setLabelEnabled(prefs.getBoolean("label_enabled", true));

        // Fixed mark for a single license with fewer than 5 invites, camera name otherwise.
        // Example: 1 license and 5 invites give the name.
        motionDetector.setWatermark(licensedCameras<=1&&numberOfInvites<5 ? "CAMVIEW\u2122" : cameraName);
        motionDetector.setTimestampEnabled(prefs.getBoolean("timestamp_enabled", true));
        motionDetector.setQuality(prefs.getInt("recording_bitrate", 500));

        utf8Decoder = Charset.forName("UTF-8").newDecoder();
        // Snaps the raw angle to four positions: 30 gives 0, 100 gives 270, 200 gives 180, 300
        // gives 90 and 330 gives 0. The listener is enabled only while paused, and each value is
        // saved so onStop can reuse it with the screen off.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees < 45) {
                    orientation = 0;
                } else if (degrees < 135) {
                    orientation = 270;
                } else if (degrees < 225) {
                    orientation = 180;
                } else if (degrees < 315) {
                    orientation = 90;
                } else {
                    orientation = 0;
                }

                if (webRtcClient != null)
                    webRtcClient.setOrientation(true, orientation);
                if (motionDetector != null)
                    motionDetector.setDisplay(true, orientation, landscapeOrientation);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("snappedOrientation", orientation);
                editor.apply();
            }
        };

        // Looked up once here; startCapture registers the listener for it.
        sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        if (sensorManager != null)
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        // Lets the advertising parser build SensorRecord objects from manufacturer-specific data
        // with this id, which is what processScanResult looks for.
        com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser.getInstance().registerManufacturerSpecificBuilder(307, new SensorRecordParser());
        restartBluetoothScan();

        Tracker tracker = ((PelvotoApplication)getApplication()).getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("CameraActivity")
                .setAction("SignIn").build());

        // Capture starts before the service is bound. The client receives the service in
        // onServiceConnected.
        startCapture();

        // On a fresh instance the flag is false, so the bind below is the usual path.
        if (serviceBound) {
            Log.d("CameraActivity", "socketIOService already bound");

            if (loginToken != null) {
                Log.d("CameraActivity", "register to server");
                socketService.setToken(loginToken, false);
                socketService.registerDevice();
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("camera", true);
            Intent socketServiceIntent = new Intent(this, SocketIOService.class);
            socketServiceIntent.putExtras(bundle);

            boolean rc = bindService(socketServiceIntent, socketServiceConnection, Context.BIND_AUTO_CREATE);
            Log.d("CameraActivity", "bind socketIOService rc " + (rc ? "true" : "false"));
        }

        // Deletes recordings older than the stored cutoff, in the background.
        scheduleOldRecordingCleanup();

        // Reports the relaunch so restarts show up in crash reports.
        if (restartRetries>0) {
            Log.d("CameraActivity", "camera restarted");
            @SuppressWarnings("deprecation")
            ErrorReporter errorReporter = ACRA.getErrorReporter();
            errorReporter.handleException(null);
        }
    }

    private void scheduleOldRecordingCleanup() {
        backgroundExecutor.execute(this::deleteOldRecordings);
    }

    /**
     * An .mp4 other than tmp.mp4 expires when the date before its second underscore is at or
     * before delete_older_than. With the default cutoff of 0 only dates before 1970 expire. Names
     * whose date cannot be parsed never expire.
     */
    private boolean isExpiredRecording(File dir, String filename) {
        long date;
        boolean expired;
        int secondUnderscore;

        expired = false;

        if (filename.toLowerCase(Locale.US).endsWith(".mp4") && !filename.equals("tmp.mp4")) {
            date = prefs.getLong("delete_older_than", 0);

            // With fewer than two underscores, indexOf returns -1 and substring throws: such a
            // name has no date either.
            secondUnderscore = filename.indexOf("_", filename.indexOf("_")+1);
            try {
                // For a name like "P_Q_rest.mp4", the prefix "P_Q" is parsed with
                // EventRecord.DATE_FORMAT.
                if (EventRecord.DATE_FORMAT.parse(filename.substring(0, secondUnderscore)).getTime() <= date)
                    expired = true;
            } catch (ParseException | IndexOutOfBoundsException pe) {
            }
        }

        return expired;
    }

    /**
     * Deletes expired recordings and their snapshots one per second and reports each as
     * unregister_event. It stops early once capture has ended.
     */
    private void deleteOldRecordings() {
        File[] files = storage.listFiles((dir, filename) -> {
            return isExpiredRecording(dir, filename);
        });

        String installationId = ContextInitializer.getInstallationId(this);

        for (File f : files) {
            // The snapshot name is cut at the last underscore twice, then the installation id is
            // added. Example: "/d/A_B_C.mp4" gives "/d/A_B", then "/d/A", then "/d/A_<id>.jpg".
            String snapshotFilename = f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf("_"));
            File snapshotFile = new File(snapshotFilename.substring(0, snapshotFilename.lastIndexOf("_")) + "_" + installationId + ".jpg");
            // The size is read before deletion, since a deleted file reports 0.
            long fileSize = f.length();

            Log.i("CameraActivity", "oldevents: delete file " + f.getName());
            f.delete();

            Log.i("CameraActivity", "oldevents: delete snapshot " + snapshotFile.getName());
            snapshotFile.delete();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            onFileDeleted(f.getName(), fileSize);

            // Checked after each file, so a stopped camera ends the loop.
            if (cameraRunning==false)
                break;
        }

    }

    /**
     * Initialises the client with the renderer proxy and motion detector, starts local media with
     * the selected camera, and wakes the watchdog. TemperatureCheckTask calls this while already
     * holding cameraLock, which works because Java monitors are reentrant.
     */
    private void startWebRtc() {
        synchronized (cameraLock) {
            if (webRtcClient == null) return;

            boolean hasMicrophone = getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);

            // The storage check reads the disk, so it goes to the background executor.
            backgroundExecutor.execute(() -> {
                    checkStorageLevel();
            });

            webRtcClient.init(false, rendererProxy, motionDetector, CameraActivity.this, true, hasMicrophone);
            if (serviceBound) {
                webRtcClient.setSocketService(socketService);
            }

            if (webRtcClient != null) {
                webRtcClient.startLocalMedia(cameraSelection.equals("front"));
                // Ends the watchdog's initial wait of up to 20 seconds, so frame checks begin as
                // soon as media starts.
                synchronized (watchdogLock) {
                    watchdogLock.notifyAll();
                }
            }
        }
    }

    /**
     * The toast appears only at or above 90 percent used, and only while the camera is still
     * running.
     */
    private void checkStorageLevel() {
        int usedPercentage = storage.getUsedPercent();

        if (cameraRunning == false)
            return;

        runOnUiThread(() -> {
                showNoStorageToast(usedPercentage);
        });
    }

    private void disposeWebRtcAfterCrash(WebRtcClient client) {
        client.dispose();
        Log.e("CameraActivity", "uncaught exception - webrtc disposed");
    }

    /**
     * Runs on the thread that crashed. It cancels a pending stop and tears down the pipeline as
     * stopCapture does. It then either books a relaunch in 10 seconds, counted in restart_retries,
     * or tells the server the camera is gone. Finally it records the bailout time, releases locks,
     * passes the crash to the previous handler and exits after 3 seconds.
     */
    private void handleUncaughtException(Thread.UncaughtExceptionHandler defaultHandler, Thread t, Throwable e) {
        synchronized (cameraLock) {
            Log.e("CameraActivity", "uncaught exception - stack trace (" + t.getName() + "): " + Log.getStackTraceString(e));
            Log.e("CameraActivity", "uncaught exception - " + e.getMessage());

            Log.e("CameraActivity", "uncaught exception - stop video source");
            Runnable runnable = null;
            // Cancelling the stop thread keeps it from calling stopCapture during the exit.
            synchronized (stopMonitor) {
                stopCancelled = true;
                stopMonitor.notifyAll();
            }

            rendererProxy.setTarget(null);
            if (motionDetector != null) {
                motionDetector.requestKeyFrame();
                motionDetector.stopAudio();
            }

            Log.e("CameraActivity", "uncaught exception - stop motion detector");
            if (webRtcClient != null) {
                webRtcClient.setFlashMode("off");
                // webRtcClient is cleared now, while disposal runs later through the motion
                // detector's stop callback, so the callback keeps the client taken here.
                final WebRtcClient client = webRtcClient;
                runnable = () -> disposeWebRtcAfterCrash(client);
                webRtcClient = null;
            }

            Log.e("CameraActivity", "uncaught exception - stop video source done");
            if (motionDetector != null) {
                motionDetector.stopRecording(runnable);
                motionDetector = null;
            }

            Log.e("CameraActivity", "uncaught exception - stop motion detector done");
            if (videoView != null) {
                videoView.release();
                videoView = null;
            }

            if (shouldRestart()) {
                saveRestartRetries();

                // A copy of the launching intent keeps its extras. The token and the
                // uncaught_exception flag are added for the relaunch.
                Intent intent = new Intent(getIntent());
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra("uncaught_exception", true);
                intent.putExtra("token", loginToken);
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this activity and
                // request code, including the watchdog's, with this one.
                PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (mgr != null)
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10000, pi);
            } else {
                unregisterCamera(true);
            }

            // Read by recentBailout on the next start and the next stop.
            saveBailoutTime();

            wifiLock.release();
            wakeLock.release();

            // The previous handler receives the crash for its own reporting. System.exit then ends
            // the process even if that handler returns.
            defaultHandler.uncaughtException(t, e);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            System.exit(0);
        }
    }

    /**
     * Toggles the toolbar and status text together. The drawer can open only while the toolbar
     * shows, and a running lock countdown is hidden, which also keeps it from dimming.
     */
    private void toggleToolbar(View v) {
        int visibility = statusText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        if (getSupportActionBar().isShowing()) {

            setDrawerEnabled(false);
            getSupportActionBar().hide();
        }
        else {

            setDrawerEnabled(true);
            getSupportActionBar().show();
        }

        statusText.setVisibility(visibility);
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
        }
    }

    private void setDrawerEnabled(boolean enabled) {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Switches between the front and rear camera, and is ignored with no client or before ICE
     * servers are known. The button's selected state decides the side: selected means front.
     */
    private void toggleCamera(View v) {
        if (webRtcClient == null || webRtcClient.hasNoIceServers())
            return;

        v.setSelected(!v.isSelected());
        if (v.isSelected()) {
            cameraSelection = "front";
        } else {
            cameraSelection = "rear";
        }

        if (motionDetector != null)
            motionDetector.markTrigger();
        webRtcClient.switchCamera(cameraSelection);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("camera", cameraSelection);
        editor.apply();

        // Reports the new side to the server.
        scheduleRegisterCamera(snapshotName, snapshotLength);
    }

    /**
     * Pins the app on API 21 and up and starts the dimming countdown. A second tap during the
     * countdown is ignored.
     */
    private void startKioskLock(View v) {

        if (progressBar.getVisibility() == View.VISIBLE)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startLockTask();
        }

        showLockCountdown(false);
    }

    private static final int LOCATION_REQUEST_CODE = 10343;

    /**
     * Forwards the location permission result to the settings fragment only when every permission
     * was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST_CODE:
                if (grantResults.length < 1) {
                    return;
                }

                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("LocalCameraSettingsFragment");
                if (fragment != null)
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Posts itself again every 30 seconds until the device has been idle for over 30 seconds. It
     * then starts the countdown and stops posting; unlockDimmer and onStart post it again.
     */
    private void showDimmerIfIdle() {
        boolean idle = (System.currentTimeMillis()-lastInteractionTime)>1000*30;
        if (idle) {
            showLockCountdown(true);
        } else
            handler.postDelayed(dimmerRunnable, 1000*30);
    }

    /**
     * Hides the countdown, covers the screen, drops brightness to 0 and stops drawing frames.
     * Capture and recording carry on.
     */
    private void showDimmer(boolean outOfTouch) {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        dimmerView.setVisibility(View.VISIBLE);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = 0;
        lp.dimAmount = 1.0f;
        getWindow().setAttributes(lp);
        rendererProxy.setTarget(null);
    }

    /**
     * Undoes the dimmer: preview frames resume and the idle check restarts. If the app was pinned
     * and is a device admin, the device is locked and the dimmer is hidden 500 ms later. Otherwise
     * the dimmer is hidden at once.
     */
    private void unlockDimmer(View v) {
        rendererProxy.setTarget(videoView);
        handler.postDelayed(dimmerRunnable, 1000*30);

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        boolean isKioskMode = false;

        // API 23 and up report the pinned state; 21 and 22 only say whether lock task mode is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (am!=null && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_PINNED) {
                stopLockTask();
                isKioskMode = true;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (am !=null && am.isInLockTaskMode()) {
                stopLockTask();
                isKioskMode = true;
            }
        }

        if (devicePolicyManager.isAdminActive(adminComponent) && isKioskMode) {
            Runnable hideDimmerAfterLock = this::hideDimmerAfterLock;
            devicePolicyManager.lockNow();

            handler.postDelayed(hideDimmerAfterLock, 500);
        } else {
            dimmerView.setVisibility(View.GONE);
        }
    }

    private void hideDimmerAfterLock() {
        dimmerView.setVisibility(View.GONE);
    }

    /**
     * Runs on its own thread from onResume. After a one-second wait, and only with the screen on,
     * it derives the landscape orientation from the display rotation and saves it for onStop.
     */
    @SuppressWarnings("deprecation")
    private void updateDisplayOrientation() {
        try {
            Thread.sleep(1000);

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            boolean screenOn;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                screenOn = powerManager.isInteractive();
            else
                screenOn = powerManager.isScreenOn();

            if (screenOn) {
                Display display = ((WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                int rotation = display.getRotation();
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    Log.d("CameraActivity", "portrait");

                    // In portrait the rotation is shifted one step, so rotation 3 gives 0 and
                    // rotation 1 gives 2.
                    landscapeOrientation = (rotation+1)%4;
                } else {
                    Log.d("CameraActivity", "landscape");

                    landscapeOrientation = rotation;
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("snappedLandscapeOrientation", landscapeOrientation);
                editor.apply();
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Runs on the thread started by onStop. It waits up to 3 seconds, and a notify ends the wait
     * early. Capture then stops unless a cancel was set or the dimmer is showing. startCapture
     * sets the flag without notifying, and that flag is still seen after the timeout.
     */
    private void waitThenStopCapture() {
        try {
            synchronized (stopMonitor) {
                stopMonitor.wait(3000);

                if (stopCancelled || dimmerView.getVisibility() == View.VISIBLE) {
                    Log.d("CameraActivity", "exit stop thread");
                    return;
                }
            }

            Log.d("CameraActivity", "stop thread invoking stop");
            stopCapture(false);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * -1 until the orientation listener or the saved preferences supply a value.
     */
    private int orientation = -1;
    private int landscapeOrientation = -1;

    private void hideDimmerOnStartAction() {
        dimmerView.setVisibility(View.GONE);
    }

    /**
     * Key presses count as interaction.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        lastInteractionTime = System.currentTimeMillis();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            case android.R.id.home:
                navigateBack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * While paused, the last snapped orientation is pushed to the client and detector, and the
     * listener keeps tracking changes.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("CameraActivity", "onPause");

        if (orientation > 0 && motionDetector != null) {
            if (webRtcClient != null)
                webRtcClient.setOrientation(true, orientation);
            if (motionDetector != null)
                motionDetector.setDisplay(true, orientation, landscapeOrientation);
        }

        orientationListener.enable();
    }

    /**
     * While resumed, the listener is off and both consumers receive false. The landscape value is
     * recomputed on a separate thread because that work sleeps for a second.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("CameraActivity", "onResume");

        orientationListener.disable();

        if (webRtcClient != null)
            webRtcClient.setOrientation(false, 0);
        if (motionDetector != null)
            motionDetector.setDisplay(false, 0, 0);

        new Thread(this::updateDisplayOrientation, "onResumeOrientation").start();
    }

    /**
     * Set once state has been saved. startBluetoothScan then skips its dialog, since showing a
     * fragment after that point throws.
     */
    private boolean savedState = false;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedState = true;
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Only light readings are used, and they feed isLowLight.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            lightLevel = event.values[0];
        }
    }

    /**
     * Injects again, since stopCapture cleared the client. With the screen on it rebuilds the
     * preview and undoes the dimmer and pinning. It then recreates the detector if needed,
     * restarts capture and binds the service again.
     */
    @SuppressLint("NewApi")
    @Override
    public void onStart() {
        super.onStart();
        Log.d("CameraActivity", "onStart");
        
        // visit fills the injected fields again, so a client cleared by stopCapture is present
        // before startCapture runs.
        activityComponent.visit(this);
        webRtcFactory.initialize();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean screenOn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            screenOn = powerManager.isInteractive();
        else
            screenOn = powerManager.isScreenOn();

        if (screenOn) {
            Log.d("CameraActivity", "init videoView - screen on");
        
            if (videoView == null) {
                videoView = findViewById(R.id.camera_renderer);
            }
            // Uses the client's EGL context, so a client must exist at this point.
            videoView.init(webRtcClient.getEglContext(), null);
            videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            videoView.setEnableHardwareScaler(true);

            rendererProxy.setTarget(videoView);

            // The first start with the screen on after a screen-off reports display_off as false
            // again.
            if (displayOff==true) {
                displayOff = false;

                scheduleRegisterCamera(snapshotName, snapshotLength);
            }

            if (dimmerView.getVisibility() == View.VISIBLE) {
                boolean wasInKioskMode = false;

                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (am!=null && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_PINNED) {
                        stopLockTask();
                        wasInKioskMode = true;
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (am !=null && am.isInLockTaskMode()) {
                        stopLockTask();
                        wasInKioskMode = true;
                    }
                }

                if (devicePolicyManager.isAdminActive(adminComponent) && wasInKioskMode) {
                    Runnable hideDimmerOnStartAction = this::hideDimmerOnStartAction;
                    devicePolicyManager.lockNow();

                    handler.postDelayed(hideDimmerOnStartAction, 500);
                } else {
                    dimmerView.setVisibility(View.GONE);
                }
                // Restarts the idle check, which stopped when the dimmer went up.
                handler.postDelayed(dimmerRunnable, 1000*30);
            }
        } else {
            Log.d("CameraActivity", "don't init videoView - screen off");
        }

        // The tear-downs clear the detector, so it is rebuilt here with the current settings.
        if (motionDetector == null) {
            synchronized (cameraLock) {
                motionDetector = new MotionDetector(this);
            }
            motionDetector.setDetectionEnabled(prefs.getBoolean("detection_enabled", true));
            motionDetector.setLabelEnabled(prefs.getBoolean("label_enabled", true));

            motionDetector.setWatermark(licensedCameras <= 1 && numberOfInvites < 5? "CAMVIEW\u2122" : cameraName);
            motionDetector.setTimestampEnabled(prefs.getBoolean("timestamp_enabled", true));
            motionDetector.setQuality(prefs.getInt("recording_bitrate", 500));
        }

        startCapture();

        // stopCapture unbinds the service, so a restart has to bind it again.
        if (!serviceBound) {
            Log.d("CameraActivity", "bind socketIOService");
            Bundle bundle = new Bundle();
            bundle.putBoolean("camera", true);
            Intent socketServiceIntent = new Intent(this, SocketIOService.class);
            socketServiceIntent.putExtras(bundle);

            bindService(socketServiceIntent, socketServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Clears the running flag, wakes the initial wait, interrupts the sleep, then waits until the
     * loop signals its exit. It must not run on the watchdog thread, which would then wait for its
     * own signal.
     */
    private void stopWatchdog() {
        Log.d("CameraActivity", "stopWatchdog start");
        try {
            synchronized (watchdogMonitor) {
                // Set under the monitor before the interrupt, so the loop's while test sees it.
                watchdogRunning = false;

                synchronized (watchdogLock) {
                    watchdogLock.notifyAll();
                }

                // With no thread there is nothing to wait for. Otherwise the loop's final notify
                // ends this wait.
                if (watchdogThread != null) {
                    watchdogThread.interrupt();
                    watchdogMonitor.wait();
                }
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        watchdogThread = null;
        Log.d("CameraActivity", "stopWatchdog done");
    }

    /**
     * The watchdog compares this value with System.nanoTime, so callers must pass time on that
     * clock.
     */
    @Override
    public void onFrame(long now) {
        lastFrameTime.set(now);
    }

    /**
     * Seconds without a frame before the watchdog takes the process down.
     */
    private static final int FRAME_TIME = 15;
    /**
     * Every 5 seconds this thread pushes a relaunch alarm 20 seconds ahead, or cancels it when
     * shouldRestart refuses, so a process that freezes or dies is relaunched. It also reconnects
     * the socket and checks that frames keep arriving. After 15 seconds without a frame it tears
     * down the pipeline, decides on a relaunch, saves the bailout time and exits the process.
     */
    private void watchdogLoop() {
        Log.d("CameraActivity", "startWatchdog");
        watchdogRunning = true;

        // The relaunch intent is a copy of the launching intent with watchdog_timeout set.
        Intent intent = new Intent(getIntent());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("watchdog_timeout", true);
        intent.putExtra("token", loginToken);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The start signal startWatchdog waits for; watchdogRunning is already true at this point.
        synchronized(watchdogMonitor) {
            watchdogMonitor.notifyAll();
        }

        try {
            synchronized (watchdogLock) {
                // Gives startWebRtc up to 20 seconds to notify, so the camera has time to open
                // before frames are checked.
                watchdogLock.wait(20000);
            }

            // Frame gaps are measured from now, not from before the initial wait.
            lastFrameTime.set(System.nanoTime());
            while (watchdogRunning) {

                // Renewed on each pass with the current token. While the loop keeps running the
                // alarm keeps moving ahead and does not fire.
                if (shouldRestart()) {
                    intent.putExtra("token", loginToken);
                    pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 20000, pi);
                } else {
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    alarmManager.cancel(pi);
                }

                // stopWatchdog's interrupt lands here or in the initial wait.
                Thread.sleep(1000 * 5);

                // Asks the service to reconnect when its socket is down.
                if (socketService!=null && socketService.isConnected()==false)
                    socketService.scheduleConnect();

                long last = lastFrameTime.get();
                long now = System.nanoTime();
                long delta = now - last;

                // The gap in nanoseconds is compared with 15 seconds. Example: a last frame 16
                // seconds ago gives 16,000,000,000 > 15,000,000,000, so the process is taken down.
                if (delta > FRAME_TIME * 1000000000L) {
                    synchronized (cameraLock) {
                        Log.e("CameraActivity", "not received frame within FRAME_TIME - start!");

                        rendererProxy.setTarget(null);
                        if (motionDetector != null) {
                            motionDetector.requestKeyFrame();
                            motionDetector.stopAudio();
                        }

                        Runnable runnable = null;
                        if (webRtcClient != null) {
                            webRtcClient.setFlashMode("off");
                            final WebRtcClient client = webRtcClient;
                            runnable = () -> disposeWebRtcOnStall(client);
                            webRtcClient = null;
                        }

                        if (motionDetector != null) {
                            motionDetector.stopRecording(runnable);
                            motionDetector = null;
                        }

                        if (videoView != null) {
                            videoView.release();
                            videoView = null;
                        }

                        // When relaunching, the alarm renewed at the top of the loop will start
                        // the activity again. The server is not told, and the stop thread is
                        // cancelled. Otherwise the server is told the camera is gone.
                        if (shouldRestart()) {
                            saveRestartRetries();
                            unregisterCamera(false);
                            synchronized (stopMonitor) {
                                stopCancelled = true;
                                stopMonitor.notifyAll();
                            }
                        } else {
                            // Cancel the restart alarm since the process is killed below
                            Log.d("CameraActivity", "watchdog alarm cancel");
                            AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                            mgr.cancel(pi);
                            pi.cancel();
                            unregisterCamera(true);
                        }

                        // Lets the next onCreate and stopCapture see a recent bailout.
                        saveBailoutTime();

                        if (wifiLock != null) {
                            wifiLock.release();
                            wifiLock = null;
                        }

                        if (wakeLock != null) {
                            wakeLock.release();
                            wakeLock = null;
                        }

                        Log.e("CameraActivity", "not received frame within FRAME_TIME - restarting! (last " + last / 1000000 + " now " + now / 1000000 + ")");

                        @SuppressWarnings("deprecation")
                        ErrorReporter errorReporter = ACRA.getErrorReporter();
                        try {
                            errorReporter.handleException(null);
                        } finally {
                            // In a finally block, so the process exits even if reporting throws.
                            Thread.sleep(3000);
                            System.exit(0);
                        }
                    }
                }
            }
        } catch (InterruptedException ie) {
            // An interrupt is how stopWatchdog ends the loop.
            Log.d("CameraActivity", "watchdog interrupted");
            watchdogRunning = false;
        }

        // Once the pending intent is cancelled, the relaunch alarm that uses it can no longer
        // start the activity.
        if (pi!=null)
            pi.cancel();

        // Wakes stopWatchdog, which is waiting for this signal.
        synchronized(watchdogMonitor) {
            watchdogMonitor.notifyAll();
        }
    }

    /**
     * Release runnable for the stall path. It gets the client captured before webRtcClient was
     * cleared and is handed to motionDetector.stopRecording.
     */
    private void disposeWebRtcOnStall(WebRtcClient client) {
        client.dispose();
    }

    /**
     * Release runnable for stopCapture with outOfTouch set, using the client captured before the
     * field was cleared.
     */
    private void disposeWebRtc(WebRtcClient client) {
        Log.d("CameraActivity", "dispose webrtc");
        client.dispose();
    }

    /**
     * Release runnable for stopCapture without outOfTouch. It closes the client rather than
     * disposing it.
     */
    private void closeWebRtc(WebRtcClient client) {
        Log.d("CameraActivity", "close webrtc");
        client.close();
    }

    /**
     * Stops the preview at once. If the activity was hidden while the screen is on and unlocked,
     * capture stops 3 seconds later unless something cancels. With the screen off or locked,
     * capture continues with the saved orientation.
     */
    @SuppressLint("NewApi")
    @Override
    public void onStop() {
        super.onStop();
        Log.d("CameraActivity", "onStop");


        rendererProxy.setTarget(null);
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }

        // Arms the pending stop. startCapture, screen-off, the crash handler, the watchdog and
        // onDestroy cancel it.
        stopCancelled = false;

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean screenOn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            screenOn = powerManager.isInteractive();
        else
            screenOn = powerManager.isScreenOn();

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean isKeyguardLocked = keyguardManager.isKeyguardLocked();

        if (screenOn && isKeyguardLocked==false) {
            Log.d("CameraActivity", "screenOn - start thread");

            new Thread(this::waitThenStopCapture, "onStopThread").start();
        } else {
            // Uses the values saved by the orientation listener and updateDisplayOrientation.
            orientation = prefs.getInt("snappedOrientation", -1);
            landscapeOrientation = prefs.getInt("snappedLandscapeOrientation", -1);
            if (orientation>=0) {
                Log.d("CameraActivity", "reusing last orientation: " + orientation);
                Log.d("CameraActivity", "reusing last landscape orientation: " + landscapeOrientation);

                if (webRtcClient != null)
                    webRtcClient.setOrientation(true, orientation);
                if (motionDetector != null)
                    motionDetector.setDisplay(true, orientation, landscapeOrientation);
            }
        }
    }

    /**
     * Final clean-up. It marks the camera as not to be started on update and cancels a pending
     * stop. It then releases the preview and stops capture, disposing WebRTC unless switching to
     * the main view. Last, it closes the screen receiver and download stream, releases the locks
     * and restores the crash handler chain.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("CameraActivity", "onDestroy");

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("start_camera_on_update", false);
        editor.apply();

        // Cancels the stop thread so it does not call stopCapture after the call below.
        synchronized (stopMonitor) {
            stopCancelled = true;
            stopMonitor.notifyAll();
        }

        if (videoView != null) {
            Log.d("CameraActivity", "release videoView");
            rendererProxy.setTarget(null);

            videoView.release();
            videoView = null;
        }

        stopCapture(switchToMain==false);
        closeRecordingResources();

        if (wifiLock != null) {
            wifiLock.release();
        }

        if (wakeLock != null) {
            wakeLock.release();
        }

        // A later activity's handler is left in place; this one no longer holds the chain.
        if (crashHandler != null && Thread.getDefaultUncaughtExceptionHandler() == crashHandler)
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    /**
     * The screen receiver is unregistered here, paired with its registration in onCreate.
     */
    private void closeRecordingResources() {
        if (screenReceiver!=null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        // Closes the download stream that a data channel observer may have left open.
        if (recordingStream != null) {
            try {
                recordingStream.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Does nothing unless bound. With notify set, the server is told the camera is gone before the
     * unbind. The watchdog's relaunch path passes false, so the camera is not reported as gone.
     */
    private void unregisterCamera(boolean notify) {
        if (serviceBound) {
            if (notify) {
                Log.d("CameraActivity", "unregister camera");

                JSONObject json = new JSONObject();
                try {
                    json.put("message_type", "unregister_camera");
                    json.put("name", cameraName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (socketService != null)
                    socketService.sendMessage(json);
            }

            Log.d("CameraActivity", "unbind service");
            // Cleared first, so a second call during tear-down does not unbind twice.
            serviceBound = false;
            unbindService(socketServiceConnection);
        }
    }

    /**
     * True from screen-off until onStart sees the screen on. It is reported as display_off, and
     * FocusRefreshTask uses it to keep or release the locks.
     */
    private boolean displayOff = false;

    /**
     * On screen-off, keeps the CPU and Wi-Fi awake, cancels any pending stop and reports the
     * display as off.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null)
                return;

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.i("CameraActivity", "ACTION_SCREEN_OFF");

                // Holds the wake lock for 40 minutes (60 × 40 × 1000 = 2,400,000 ms).
                // FocusRefreshTask renews it every 30 minutes while the display stays off, before
                // it times out.
                wakeLock.acquire(60 * 40 * 1000L);
                wifiLock.acquire();

                // The cancel and the flag change happen under stopMonitor. The stop thread checks
                // the flag under the same monitor, so it sees either the old state or the cancel.
                synchronized (stopMonitor) {
                    stopCancelled = true;
                    stopMonitor.notifyAll();

                    displayOff = true;
                    scheduleRegisterCamera(snapshotName, snapshotLength);
                    // Without a snapshot the report above was skipped, so this case is logged and
                    // reported.
                    if (snapshotName == null) {
                        Log.i("CameraActivity", "unable to register camera");

                        @SuppressWarnings("deprecation")
                        ErrorReporter errorReporter = ACRA.getErrorReporter();
                        errorReporter.handleException(null);
                    }
                }
            }
        }
    }

    /**
     * Set by startCamera. Until then RegisterCommand does not report the camera.
     */
    private boolean focusApplied = false;

    /**
     * Accepts only a single path component. "clip.mp4" passes; "", ".", "..", "a/b", "a\b" and
     * names containing a NUL character fail. Names from the server and from data channels are
     * checked with it before they reach storage.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Mirrors isExpiredRecording: an .mp4 other than tmp.mp4 whose date is after the cutoff. Names
     * without a parsable date are neither current nor expired.
     */
    private boolean isCurrentRecording(File dir, String name) {
        boolean current = false;

        if (name.toLowerCase(Locale.US).endsWith(".mp4") && !name.equals("tmp.mp4")) {
            long date = prefs.getLong("delete_older_than", 0);

            int secondUnderscore = name.indexOf("_", name.indexOf("_")+1);
            try {
                if (EventRecord.DATE_FORMAT.parse(name.substring(0, secondUnderscore)).getTime() > date)
                    current = true;
            } catch (ParseException | IndexOutOfBoundsException pe) {
            }
        }

        return current;
    }

    /**
     * Sends all current recordings in one register_events message, each with its size and its
     * derived snapshot name and size.
     */
    private void sendEventList() {
        File[] files = storage.listFiles((dir, name) -> {
                    return isCurrentRecording(dir, name);
        });

        // A failed listing sends nothing.
        if (files==null)
            return;

        String installationId = ContextInitializer.getInstallationId(this);

        JSONArray eventList = new JSONArray();
        for (File file : files) {
            JSONObject event = new JSONObject();
            try {
                event.put("camera_name", cameraName);
                event.put("id", installationId);
                event.put("filename", file.getName());
                event.put("length", file.length());
                // Same snapshot derivation as deleteOldRecordings. A snapshot that does not exist
                // reports a length of 0.
                String snapshotFilename = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf("_"));
                File snapshotFile = new File(snapshotFilename.substring(0, snapshotFilename.lastIndexOf("_")) + "_" + installationId + ".jpg");
                event.put("snapshot_filename", snapshotFile.getName());
                event.put("snapshot_length", snapshotFile.length());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            eventList.put(event);
        }

        JSONObject message = new JSONObject();
        try {
            message.put("message_type", "register_events");
            message.put("events", eventList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        socketService.sendMessage(message);
    }

    private void sendUnregisterEvent(String filename, long length) {
        String message = "unregister_event";

        JSONObject json = new JSONObject();
        try {
            json.put("message_type", message);
            json.put("camera_name", cameraName);
            json.put("filename", filename);
            json.put("length", Long.toString(length));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (socketService != null)
            socketService.sendMessage(json);
    }

    /**
     * Reports the whole camera state. The snapshot is stored first, even when nothing is sent, so
     * later calls through scheduleRegisterCamera reuse it. Nothing is sent without the service,
     * during a handover, or without a client.
     */
    private void registerCamera(String snapshot, long snapshotLength) {
        String type = "register_camera";
        this.snapshotName = snapshot;
        this.snapshotLength = snapshotLength;

        if (socketService == null)
            return;

        if (handoverMode)
            return;

        // Read once: onDestroy clears the field on the main thread while this runs.
        final WebRtcClient client = webRtcClient;
        if (client == null) {
            Log.d("CameraActivity", "webRtcClient == null in registerCamera");
            return;
        }

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "not available";
        }

        CameraVideoCapturer.CameraParameters cameraParameters = client.getCameraParameters();

        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("message_type", type);
            deviceInfo.put("name", cameraName);
            deviceInfo.put("snapshot_filename", snapshot);
            deviceInfo.put("snapshot_length", snapshotLength);
            // In MiB, as in the support properties.
            deviceInfo.put("storage_capacity", storage.getCapacity() / (1024 * 1024));
            deviceInfo.put("storage_available", storage.available() / (1024 * 1024));

            deviceInfo.put("detection_enabled", prefs.getBoolean("detection_enabled", true));
            deviceInfo.put("motion_sensitivity", prefs.getInt("motion_sensitivity", 70));
            deviceInfo.put("audio_sensitivity", prefs.getInt("audio_sensitivity", 30));
            deviceInfo.put("motion_zone", prefs.getBoolean("motion_zone", false));

            deviceInfo.put("battery_charging", batteryCharging);
            deviceInfo.put("battery_level", batteryLevel);
            deviceInfo.put("battery_temperature", batteryTemperature);
            deviceInfo.put("overheat_suspended", overheatSuspended);

            deviceInfo.put("version", version);
            deviceInfo.put("start_time", startTime);
            deviceInfo.put("proximity", proximityEnabled);
            deviceInfo.put("face_detection", faceDetection);
            deviceInfo.put("lowlight_detection", lowlightDetection);
            deviceInfo.put("label_enabled", prefs.getBoolean("label_enabled", true));
            deviceInfo.put("timestamp_enabled", prefs.getBoolean("timestamp_enabled", true));
            deviceInfo.put("googledrive_enabled", prefs.getBoolean("googledrive_enabled", false));
            deviceInfo.put("flash", flashMode);
            deviceInfo.put("camera", cameraSelection);

            deviceInfo.put("recording_length", prefs.getInt("recording_length", 10));
            deviceInfo.put("recording_bitrate", prefs.getInt("recording_bitrate", 500));

            deviceInfo.put("focus", prefs.getString("focus", getResources().getStringArray(R.array.focusOptionValues)[0]));

            deviceInfo.put("display_off", displayOff);

            // Has its own try, so a bad share entry loses only the share list and not the fields
            // after it.
            try {
                JSONArray jsonArray = new JSONArray();

                for (ShareCameraItem shareCameraItem : shareDatabase.cameraItemDao().getAll()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("user_email", shareCameraItem.getEmail());
                    jsonArray.put(jsonObject);
                }

                deviceInfo.put("shared_with_users", jsonArray);
            } catch (JSONException je) {
                je.printStackTrace();
            }

            // Camera parameters come from the client. Without them, only zoom_supported set to
            // false is sent.
            if (cameraParameters != null) {
                deviceInfo.put("zoom_supported", cameraParameters.isZoomSupported());
                deviceInfo.put("zoom_max", cameraParameters.getMaxZoom());
                // A negative zoom is reported as 0.
                if (cameraParameters.getZoom() < 0)
                    deviceInfo.put("zoom_current", 0);
                else
                    deviceInfo.put("zoom_current", cameraParameters.getZoom());
                // Crop counts as supported only when all four crop values are non-negative.
                if (cameraParameters.getX()<0 || cameraParameters.getY()<0 || cameraParameters.getWidth()<0 || cameraParameters.getHeight()<0)
                    deviceInfo.put("crop_supported", false);
                else
                    deviceInfo.put("crop_supported", true);
                // The last ratio in the list is reported as the maximum factor.
                if (cameraParameters.getZoomRatios()!=null && cameraParameters.getZoomRatios().isEmpty()==false)
                    deviceInfo.put("zoom_max_factor", cameraParameters.getZoomRatios().get(cameraParameters.getZoomRatios().size() - 1));
            } else {
                deviceInfo.put("zoom_supported", false);
            }

            // Sensor fields are sent only when at least one reading is valid. Addresses are
            // numbered from 1, so two sensors give sensor_1_address and sensor_2_address.
            boolean sensorReadingsAvailable = false;
            if (sensorTemperatureValid) {
                deviceInfo.put("sensor_temperature", sensorTemperature);
                sensorReadingsAvailable = true;
            }
            if (sensorHumidityValid) {
                deviceInfo.put("sensor_humidity", sensorHumidity);
                sensorReadingsAvailable = true;
            }
            if (sensorBatteryValid) {
                deviceInfo.put("sensor_battery", sensorBattery);
                sensorReadingsAvailable = true;
            }
            if (sensorReadingsAvailable) {
                // Copied first, since the scan thread may add addresses while the loop runs.
                List<String> addresses = new ArrayList<>(sensorAddresses);
                deviceInfo.put("sensor_count", addresses.size());
                int count = 1;
                for (String address : addresses) {
                    deviceInfo.put("sensor_" + count + "_address", address);
                    count++;
                }
                deviceInfo.put("sensor_name", sensorName);
                deviceInfo.put("sensor_address", sensorAddress);
                deviceInfo.put("sensor_rssi", sensorRssi);
            }

            // Stored as a string by PersistentSettingsCommand and parsed back here. Malformed
            // settings throw, which ends the field list, but the message is still sent.
            if (prefs.contains("persistent_settings"))
                deviceInfo.put("settings", new JSONObject(prefs.getString("persistent_settings", null)));

            if (prefs.contains("google_oauth2_refresh_token"))
                deviceInfo.put("refresh_token", prefs.getString("google_oauth2_refresh_token", null));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        socketService.sendMessage(deviceInfo);
    }

    /**
     * Asks the server for a new session token and books the next request 4 hours later.
     * SessionTokenRefreshCommand handles the reply.
     */
    private class TokenRefreshTask extends TimerTask {
        @Override
        public void run() {
            JSONObject json = new JSONObject();
            try {
                json.put("message_type", "request_tokenrefresh");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d("CameraActivity", "request session token refresh");

            socketService.sendMessage(json);
            synchronized (timerLock) {
                timer.schedule(new TokenRefreshTask(), 1000 * 60 * 60 * 4);
            }
        }
    }

    /**
     * Runs one hour after a session token arrives. It signs out and drops the login token, leaving
     * the stored session token for later logins.
     */
    private class ClearTokenTask extends TimerTask {
        @Override
        public void run() {
            Log.d("CameraActivity", "clear gitkit token");

            LoginFragment.signOut(CameraActivity.this);
            loginToken = null;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("token", loginToken);
            editor.apply();
        }
    }

    /**
     * Timer task that startCapture runs every minute. At 600 tenths (60.0 degrees) or more it
     * suspends capture. At 500 (50.0 degrees) or less after a suspension it restarts capture.
     * Between the two nothing changes, so the state does not flap.
     */
    private class TemperatureCheckTask extends TimerTask {
        /**
         * Runs on the UI thread. It rebuilds the detector and WebRTC with the current settings,
         * adds the ICE servers from the last register message again, and clears the suspension.
         * The client field was not cleared by the suspension, which closes the client without
         * clearing the field.
         */
        private void restartCaptureOnUi() {
            synchronized (cameraLock) {
                motionDetector = new MotionDetector(CameraActivity.this);
                motionDetector.setDetectionEnabled(prefs.getBoolean("detection_enabled", true));
                motionDetector.setLabelEnabled(prefs.getBoolean("label_enabled", true));

                motionDetector.setWatermark(licensedCameras <= 1 && numberOfInvites < 5? "CAMVIEW\u2122" : cameraName);
                motionDetector.setTimestampEnabled(prefs.getBoolean("timestamp_enabled", true));
                motionDetector.setQuality(prefs.getInt("recording_bitrate", 500));

                startWebRtc();
                webRtcClient.addIceServers(turnServer, turnUser, turnPassword);


                overheatSuspended = false;
                scheduleRegisterCamera(snapshotName, snapshotLength);
            }
        }

        @Override
        public void run() {
            // Reads the sticky battery broadcast directly, separate from BatteryReceiver.
            Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            batteryTemperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);

            Log.d("CameraActivity", "battery temperature: " + batteryTemperature);
            if (batteryTemperature >=600 && !overheatSuspended) {
                Log.d("CameraActivity", "suspend battery temperature: " + (batteryTemperature / 10));

                // Unlike the other tear-downs, this one keeps the client field: closeWebRtcTask
                // closes the client and restartCaptureOnUi reuses it.
                synchronized (cameraLock) {
                    overheatSuspended = true;
                    Runnable runnable = null;

                    if (motionDetector != null) {
                        motionDetector.requestKeyFrame();
                        motionDetector.stopAudio();
                    }

                    if (webRtcClient != null) {
                        webRtcClient.setFlashMode("off");
                        runnable = this::closeWebRtcTask;
                    }

                    Log.d("CameraActivity", "stop motion detector");
                    if (motionDetector != null) {
                        motionDetector.stopRecording(runnable);
                        motionDetector = null;
                    }
                }

                // Reports overheat_suspended to the server.
                scheduleRegisterCamera(snapshotName, snapshotLength);

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }

                // Stopped after 3 seconds, so the missing frames during the suspension do not make
                // the watchdog exit the process.
                stopWatchdog();

                @SuppressWarnings("deprecation")
                ErrorReporter errorReporter = ACRA.getErrorReporter();
                errorReporter.handleException(null);
            } else if (batteryTemperature <= 500 && overheatSuspended) {
                Log.d("CameraActivity", "restart battery temperature: " + (batteryTemperature / 10));

                // The watchdog restarts before capture, so stalls are caught again.
                startWatchdog();

                runOnUiThread(this::restartCaptureOnUi);
            }
        }

        /**
         * Closes the client through the field, which the suspension leaves set.
         */
        private void closeWebRtcTask() {
            Log.d("CameraActivity", "close webrtc");

            webRtcClient.close();
        }
    }

    /**
     * Every 30 minutes, reapplies the saved zoom, crop and focus and sets the locks by display
     * state. With the display off, the wake lock is renewed for 40 minutes and Wi-Fi is held; with
     * it on, both are released. It then reschedules itself.
     */
    private class FocusRefreshTask extends TimerTask {
        @Override
        public void run() {
            Log.d("CameraActivity", "refresh camera focus");

            int zoom = prefs.getInt("zoom", -1);
            int x = prefs.getInt("x", -1);
            int y = prefs.getInt("y", -1);
            int width = prefs.getInt("width", -1);
            int height = prefs.getInt("height", -1);
            String focus = prefs.getString("focus", getResources().getStringArray(R.array.focusOptionValues)[0]);

            if (webRtcClient != null) {
                webRtcClient.setZoom(zoom, x, y, width, height);
                webRtcClient.setFocus(getResources(), focus);
            }

            if (wakeLock != null) {
                if (displayOff)
                    wakeLock.acquire(60 * 40 * 1000L);
                else
                    wakeLock.release();
            }

            if (wifiLock != null) {
                if (displayOff)
                    wifiLock.acquire();
                else
                    wifiLock.release();
            }

            synchronized (timerLock) {
                if (timer != null)
                    timer.schedule(new FocusRefreshTask(), 1000 * 60 * 30);
            }
        }
    }

    /**
     * On each battery update the client and detector get the level. The camera is reported again
     * only on a significant change.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            int battery = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);

            Log.d("CameraActivity", "battery temperature: " + temperature);
            // Same scaling as onCreate: percent of the scale.
            int batteryNew = battery * 100 / scale;
            // Smaller steps count as the battery runs low. Above 20 percent a 10-point change is
            // needed, from 6 to 20 percent 5 points, and at 5 or below any change.
            int minChange;
            if (batteryLevel > 20)
                minChange = 10;
            else if (batteryLevel > 5)
                minChange = 5;
            else
                minChange = 1;

            // The stored values move only when something crosses a threshold, so slow drift adds
            // up. Example: 50 to 42 is 8 points and sends nothing, while 50 to 40 reports.
            // Temperature needs 10 tenths, which is one degree.
            if (isCharging != batteryCharging ||
                    Math.abs(batteryNew - batteryLevel) >= minChange ||
                    Math.abs(temperature - batteryTemperature) >= 10) {
                batteryCharging = isCharging;
                batteryLevel = batteryNew;
                batteryTemperature = temperature;
                scheduleRegisterCamera(snapshotName, snapshotLength);
            }

            if (webRtcClient != null) {
                webRtcClient.adaptCaptureFormat(batteryLevel, cameraSelection.equals("front"));
            }

            if (motionDetector != null)
                motionDetector.setBatteryLevel(batteryLevel);
        }
    }

    /**
     * Handles the server rejecting a message for an invalid token. The rejection carries the
     * message and its saved_type.
     */
    public class InvalidJwtCommand implements SocketIOService.MessageListener {
        /**
         * If a stored session token differs from the rejected token, it logs in with the session
         * and resends the message under its saved type. Otherwise, for example when the session
         * itself was rejected, it returns to the main screen.
         */
        private void retryWithSession(JSONObject message, String savedType) {
            String session = prefs.getString("session_token", null);

            if (session != null && message.has("token")) {
                try {
                    if (session.equals(message.getString("token")) == false) {
                        Log.d("CameraActivity", "invalid jwt for: " + savedType + " retry with session token");
                        loginToken = null;

                        socketService.setToken(session, true);
                        message.put("message_type", savedType);

                        socketService.sendMessage(message);
                        return;
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

            Log.e("CameraActivity", "invalid jwt for: " + savedType);
            returnToMainWithInvalidJwt();
        }

        @Override
        public void handleMessage(JSONObject message) {
            try {
                String savedType = message.getString("saved_type");

                // Runs on the UI thread because the fallback finishes the activity.
                runOnUiThread(() -> {
                        retryWithSession(message, savedType);
                });
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        @Override
        public String getMessageType() {
            return "invalid_jwt";
        }
    }

    /**
     * Handles a camera leaving. If it is this camera the activity finishes; otherwise the camera
     * list is refreshed.
     */
    public class UnregisterCameraCommand implements SocketIOService.MessageListener {
        @Override
        public void handleMessage(JSONObject message) {

            String localId = ContextInitializer.getInstallationId(CameraActivity.this);
            try {
                if (message.getString("id").equals(localId)) {
                    Log.d("CameraActivity", "CommandUnregisterCamera - finish");
                    runOnUiThread(() -> {
                            finish();
                    });
                } else {
                    requestCameraList();
                }

            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        @Override
        public String getMessageType() {
            return "unregister_camera";
        }
    }

    /**
     * Stores a refreshed session token and, when epoch is given, recomputes epochOffset. The
     * detector receives the offset either way.
     */
    public class SessionTokenRefreshCommand implements SocketIOService.MessageListener {
        @Override
        public void handleMessage(JSONObject message) {
            Log.d("CameraActivity", "session token refresh");

            try {
                String session = message.getString("session_token");

                socketService.setToken(session, true);

                if (message.has("epoch")) {
                    long now = (new Date()).getTime();
                    long epoch = message.getLong("epoch");
                    epochOffset = now - epoch;
                }

                if (motionDetector!=null)
                    motionDetector.setRecordStart(epochOffset);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("session_token", session);
                editor.apply();
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        @Override
        public String getMessageType() {
            return "response_tokenrefresh";
        }
    }

    /**
     * Completes a token handover: stores the session, leaves handover mode and registers the
     * device. Leaving handover mode also lets registerCamera send again.
     */
    public class TokenHandoverCommand implements SocketIOService.MessageListener {
        @Override
        public void handleMessage(JSONObject message) {
            Log.d("CameraActivity", "session token handover");

            try {
                String session = message.getString("session_token");

                socketService.setToken(session, true);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("session_token", session);
                editor.apply();

                handoverMode = false;
                socketService.registerDevice();
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        @Override
        public String getMessageType() {
            return "response_tokenhandover";
        }
    }

    /**
     * Deletes all recordings up to now. The cutoff is the current time on the server's clock,
     * local time minus epochOffset, stored for isExpiredRecording. An empty event list clears the
     * server's list, local cleanup runs in the background, and the Drive copies are cleared.
     */
    public class DeleteRecordingsCommand implements SocketIOService.MessageListener {
        @Override
        public void handleMessage(JSONObject message) {
            long date = (new Date()).getTime()-epochOffset;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("delete_older_than", date);
            editor.apply();

            JSONArray eventList = new JSONArray();

            JSONObject msg = new JSONObject();
            try {
                msg.put("message_type", "register_events");
                msg.put("events", eventList);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            socketService.sendMessage(msg);

            scheduleOldRecordingCleanup();

            if (googleDriveUploader!=null)
                googleDriveUploader.clearRemoteFiles(ContextInitializer.getInstallationId(CameraActivity.this));
        }

        @Override
        public String getMessageType() {
            return "delete_recordings";
        }
    }

    /**
     * Deletes one recording and its snapshot, named by the server, on the background executor.
     */
    public class DeleteRecordingCommand implements SocketIOService.MessageListener {
        private void deleteRecording(JSONObject message) {
            Log.d("CameraActivity", "delete recording");

            try {
                String filename = message.getString("name");
                String snapshotFilename = message.getString("snapshot_name");
                // Names that are not a single path component are refused.
                if (!isPlainFileName(filename) || !isPlainFileName(snapshotFilename)) {
                    Log.i("CameraActivity", "Unable to delete recording with name " + filename);
                    return;
                }
                long length = storage.getLength(filename);

                if (socketService == null) {
                    Log.i("CameraActivity", "Unable to delete recording as socketIOService is null");
                    return;
                }

                // The server is told first, with the size measured while the file still exists.
                onFileDeleted(filename, length);

                Log.i("CameraActivity", "delete file " + filename);
                storage.deleteFile(filename);

                Log.i("CameraActivity", "delete snapshot " + snapshotFilename);
                storage.deleteFile(snapshotFilename);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        @Override
        public void handleMessage(JSONObject message) {
            backgroundExecutor.execute(() -> {

                deleteRecording(message);
            });
        }

        @Override
        public String getMessageType() {
            return "delete_recording";
        }
    }

    /**
     * Stores the license and invite counts and updates the watermark at once. A missing
     * number_of_invites keeps the old count.
     */
    public class LicensedCamerasCommand implements SocketIOService.MessageListener {
        @Override
        public void handleMessage(JSONObject message) {
            try {
                licensedCameras = message.getInt("licenses");
                if (message.has("number_of_invites"))
                    numberOfInvites = message.getInt("number_of_invites");
                Log.d("CameraActivity", "licensed_cameras: " + licensedCameras + " number_of_invites: " + numberOfInvites);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("licensed_cameras", licensedCameras);
                editor.putInt("number_of_invites", numberOfInvites);
                editor.apply();

                if (motionDetector != null)
                    motionDetector.setWatermark(licensedCameras<=1&&numberOfInvites<5 ? "CAMVIEW\u2122" : cameraName);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        @Override
        public String getMessageType() {
            return "licensed_cameras";
        }
    }

    /**
     * Stored as received. registerCamera sends it back as a JSON object under settings.
     */
    public class PersistentSettingsCommand implements SocketIOService.MessageListener {
        @Override
        public void handleMessage(JSONObject message) {
            Log.d("CameraActivity", "persistent settings");
            try {
                String settings = message.getString("settings");

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("persistent_settings", settings);
                editor.apply();
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        @Override
        public String getMessageType() {
            return "persistent_settings";
        }
    }

    public class SnapshotIntervalCommand implements SocketIOService.MessageListener {
        @Override
        public void handleMessage(JSONObject message) {
            Log.d("CameraActivity", "camera snapshot interval");
            try {
                int interval = message.getInt("interval");
                if (motionDetector != null)
                    motionDetector.setSnapshotInterval(interval);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        @Override
        public String getMessageType() {
            return "camerasnapshot_interval";
        }
    }

    /**
     * Stores the Drive access token and the optional refresh token; registerCamera later sends the
     * refresh token back. Drive is set up only when it is enabled in settings.
     */
    public class GoogleOauth2Command implements SocketIOService.MessageListener {
        @Override
        public void handleMessage(JSONObject message) {
            Log.d("CameraActivity", "CommandGoogleOauth2");
            try {
                String accessToken = message.getString("access_token");
                Log.d("CameraActivity", "google oauth2 access_token received");

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("google_oauth2_access_token", accessToken);

                if (message.has("refresh_token"))
                    editor.putString("google_oauth2_refresh_token", message.getString("refresh_token"));
                editor.apply();

                if (prefs.getBoolean("googledrive_enabled", false))
                    initGoogleDrive(accessToken);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        @Override
        public String getMessageType() {
            return "request_googleoauth2";
        }
    }

    /**
     * Builds a Drive client from the given access token alone, replacing any earlier uploader.
     */
    private void initGoogleDrive(String accessToken) {
        com.google.api.client.googleapis.auth.oauth2.GoogleCredential credential = new com.google.api.client.googleapis.auth.oauth2.GoogleCredential().setAccessToken(accessToken);
        com.google.api.services.drive.Drive drive = new com.google.api.services.drive.Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), com.google.api.client.json.gson.GsonFactory.getDefaultInstance(), credential)
                .setApplicationName("Camview Home Monitor").build();
        googleDriveUploader = new DriveService(drive);
    }

    /**
     * Receives register_event messages and ignores them.
     */
    public class RegisterEventCommand implements SocketIOService.MessageListener {
        @Override
        public void handleMessage(JSONObject message) {

        }

        @Override
        public String getMessageType() {
            return "register_event";
        }
    }

    /**
     * Applies a partial settings update. Each field changes only when it is present and not null
     * in the message; org.json's isNull is true for absent keys too. Everything else keeps its
     * value from preferences or fields. All values are then persisted, the flash and detector are
     * updated, and the camera is reported again.
     */
    public class UpdateCameraSettingsCommand implements SocketIOService.MessageListener {
        /**
         * Runs on the UI thread, since it changes a view.
         */
        private void updateFacing(JSONObject message) {
            try {
                switchCameraButton.setSelected(message.getString("camera").equals("front"));
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        @Override
        public void handleMessage(JSONObject message) {
            try {
                int zoom;
                int x;
                int y;
                int width;
                int height;
                String oldFlash = flashMode;
                String focus = prefs.getString("focus", getResources().getStringArray(R.array.focusOptionValues)[0]);

                boolean detectionEnabled = prefs.getBoolean("detection_enabled", true);
                boolean labelEnabled = prefs.getBoolean("label_enabled", true);
                boolean timestampEnabled = prefs.getBoolean("timestamp_enabled", true);
                boolean motionZone = prefs.getBoolean("motion_zone", false);
                boolean googleDriveEnabled = prefs.getBoolean("googledrive_enabled", false);

                // -1 means "not given", and such values are skipped when writing below.
                int motionSensitivity = message.isNull("motion_sensitivity") ? -1 : message.getInt("motion_sensitivity");
                int audioSensitivity = message.isNull("audio_sensitivity") ? -1 : message.getInt("audio_sensitivity");
                motionZone = message.isNull("motion_zone") ? motionZone : message.getBoolean("motion_zone");

                int recordingLength = message.isNull("recording_length") ? -1 : message.getInt("recording_length");
                int recordingBitrate = message.isNull("recording_bitrate") ? -1 : message.getInt("recording_bitrate");

                if (!message.isNull("camera_name"))
                    cameraName = message.getString("camera_name");
                if (!message.isNull("proximity"))
                    proximityEnabled = message.getBoolean("proximity");
                if (!message.isNull("face_detection"))
                    faceDetection = message.getBoolean("face_detection");
                if (!message.isNull("lowlight_detection"))
                    lowlightDetection = message.getBoolean("lowlight_detection");
                if (!message.isNull("flash"))
                    flashMode = message.getString("flash");

                detectionEnabled = message.isNull("detection_enabled") ? detectionEnabled : message.getBoolean("detection_enabled");
                labelEnabled = message.isNull("label_enabled") ? labelEnabled : message.getBoolean("label_enabled");
                timestampEnabled = message.isNull("timestamp_enabled") ? timestampEnabled : message.getBoolean("timestamp_enabled");

                googleDriveEnabled = message.isNull("googledrive_enabled") ? googleDriveEnabled : message.getBoolean("googledrive_enabled");
                boolean record = message.isNull("record") ? false : message.getBoolean("record");

                // A different side switches the camera and updates the button; the same side is
                // just stored.
                if (!message.isNull("camera")) {
                    if (!cameraSelection.equals(message.getString("camera"))
                            && webRtcClient != null) {
                        runOnUiThread(() -> {
                            updateFacing(message);
                        });

                        if (motionDetector != null)
                            motionDetector.markTrigger();
                        webRtcClient.switchCamera(message.getString("camera"));
                    }

                    cameraSelection = message.getString("camera");
                }

                zoom = -1;
                x = -1;
                y = -1;
                width = -1;
                height = -1;
                // Crop fields are read only when a zoom value is present. Each missing one becomes
                // -1 and is not stored.
                if (!message.isNull("zoom")) {
                    zoom = message.getInt("zoom");
                    x = message.isNull("x") ? -1 : message.getInt("x");
                    y = message.isNull("y") ? -1 : message.getInt("y");
                    width = message.isNull("width") ? -1 : message.getInt("width");
                    height = message.isNull("height") ? -1 : message.getInt("height");

                    if (webRtcClient != null) {
                        webRtcClient.setZoom(zoom, x, y, width, height);
                    }
                }
                if (!message.isNull("focus")) {
                    focus = message.getString("focus");

                    if (webRtcClient != null) {
                        webRtcClient.setFocus(getResources(), focus);
                    }
                }

                // A new sensor filter invalidates the temperature and restarts the scan on the
                // main thread.
                if (!message.isNull("sensor_address")) {
                    sensorAddressFilter = message.getString("sensor_address");
                    sensorTemperatureValid = false;

                    handler.post(CameraActivity.this::restartBluetoothScan);
                }

                // The share list is replaced as a whole: all entries are deleted, then each given
                // email is inserted.
                if (!message.isNull("shared_with_users")) {
                    JSONArray jsonArray = message.getJSONArray("shared_with_users");

                    shareDatabase.cameraItemDao().deleteAll();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        ShareCameraItem shareCameraItem = new ShareCameraItem(jsonObject.getString("user_email"), null);
                        shareDatabase.cameraItemDao().insert(shareCameraItem);
                    }
                }

                Log.d("CameraActivity", "detection_enabled " + detectionEnabled +
                        " update motion_sensitivity " + motionSensitivity + " audio_sensitivity " + audioSensitivity +
                        " recording_length " + recordingLength + " recording_bitrate " + recordingBitrate +
                        " camera_name " + cameraName + " motion_zone " + motionZone +
                        " proximity " + proximityEnabled + " face_detection " + faceDetection +
                        " lowlight_detection " + lowlightDetection +
                        " label_enabled " + labelEnabled + " timestamp_enabled " + timestampEnabled +
                        " flash " + flashMode + " cameraSelection " + cameraSelection +
                        " zoom " + zoom + " focus " + focus +
                        " record " + record + " googledrive " + googleDriveEnabled);

                SharedPreferences.Editor editor = prefs.edit();

                if (motionSensitivity>=0)
                    editor.putInt("motion_sensitivity", motionSensitivity);
                if (audioSensitivity>=0)
                    editor.putInt("audio_sensitivity", audioSensitivity);
                if (recordingLength>=0)
                    editor.putInt("recording_length", recordingLength);
                // Bitrate must be positive, while the sensitivities and the length may be 0.
                if (recordingBitrate>0)
                    editor.putInt("recording_bitrate", recordingBitrate);
                if (zoom>=0)
                    editor.putInt("zoom", zoom);
                if (x>=0)
                    editor.putInt("x", x);
                if (y>=0)
                    editor.putInt("y", y);
                if (width>=0)
                    editor.putInt("width", width);
                if (height>=0)
                    editor.putInt("height", height);
                if (sensorAddressFilter != null)
                    editor.putString("sensor_address_filter", sensorAddressFilter);

                editor.putString("camera_name", cameraName);
                editor.putBoolean("detection_enabled", detectionEnabled);
                editor.putBoolean("motion_zone", motionZone);

                editor.putBoolean("proximity", proximityEnabled);
                editor.putBoolean("face_detection", faceDetection);
                editor.putBoolean("lowlight_detection", lowlightDetection);
                editor.putBoolean("label_enabled", labelEnabled);
                editor.putBoolean("timestamp_enabled", timestampEnabled);
                editor.putBoolean("googledrive_enabled", googleDriveEnabled);

                editor.putString("flash", flashMode);
                editor.putString("camera", cameraSelection);
                editor.putString("focus", focus);

                editor.apply();

                // Changing the flash to Off from any other mode switches the torch off now.
                if (flashMode.equals("Off") && !oldFlash.equals("Off")) {
                    if (motionDetector != null)
                        motionDetector.markTrigger();

                    if (webRtcClient != null && !webRtcClient.setFlashMode("off"))
                        Log.d("CameraActivity", "CommandUpdateCameraSettings setFlashMode torch failed");
                }

                // && binds tighter than ||, so the torch goes on for On, or for Auto in low light,
                // and only while a viewer is connected.
                if (liveViewConnected && (flashMode.equals("On") || flashMode.equals("Auto") && isLowLight())) {
                    if (motionDetector != null)
                        motionDetector.markTrigger();

                    if (webRtcClient != null && !webRtcClient.setFlashMode("torch")) {
                        Log.d("CameraActivity", "setFlashMode torch failed");
                    }
                }

                // Reads the values back from preferences after apply, which updates the in-memory
                // values at once, so the new settings reach the detector.
                if (motionDetector != null) {
                    motionDetector.setDetectionEnabled(prefs.getBoolean("detection_enabled", true));
                    motionDetector.setLabelEnabled(prefs.getBoolean("label_enabled", true));
                    motionDetector.setWatermark(licensedCameras<=1&&numberOfInvites<5 ? "CAMVIEW\u2122" : cameraName);
                    motionDetector.setTimestampEnabled(prefs.getBoolean("timestamp_enabled", true));
                    motionDetector.setQuality(prefs.getInt("recording_bitrate", 500));
                    // A true record value forces recording; an absent value clears it.
                    motionDetector.setForceRecording(record);
                }

                scheduleRegisterCamera(snapshotName, snapshotLength);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        @Override
        public String getMessageType() {
            return "update_camerasettings";
        }
    }

    /**
     * A non-periodic scan sets scanRestartNeeded, so the next periodic scan keeps the readings.
     */
    public void restartBluetoothScan() {
        startBluetoothScan(false);
    }

    /**
     * Every key except message_type holds one camera, and the start times of cameras other than
     * this one are collected. A parse error keeps whatever was collected so far.
     */
    public class CameraListCommand implements SocketIOService.MessageListener {
        @Override
        public void handleMessage(JSONObject json) {

            otherCameraStartTimes = new ArrayList<>();
            try {
                String localId = ContextInitializer.getInstallationId(CameraActivity.this);
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (!key.equals("message_type")) {
                        JSONObject camera = json.getJSONObject(key);
                        String id = camera.getString("id");
                        long cameraStartTime = camera.getLong("start_time");
                        Log.d("CameraActivity", "id: " + id + " start_time: " + cameraStartTime);

                        if (!id.equals(localId))
                            otherCameraStartTimes.add(cameraStartTime);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String getMessageType() {
            return "response_cameralist";
        }
    }

    /**
     * Adds every value in maclist to macAddresses. Existing entries are not removed.
     */
    public class MacListCommand implements SocketIOService.MessageListener {
        @Override
        public void handleMessage(JSONObject message) {

            try {
                JSONObject macList = message.getJSONObject("maclist");
                for (Iterator<String> it = macList.keys(); it.hasNext(); ) {
                    String key = it.next();
                    macAddresses.add(macList.getString(key));
                    Log.d("CameraActivity", "mac list: " + macList.getString(key));
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        @Override
        public String getMessageType() {
            return "response_maclist";
        }
    }

    /**
     * Adds one address to macAddresses.
     */
    public class RegisterMacCommand implements SocketIOService.MessageListener {
        @Override
        public void handleMessage(JSONObject message) {

            try {
                String mac = message.getString("mac");
                Log.d("CameraActivity", "register mac: " + mac);

                macAddresses.add(mac);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        @Override
        public String getMessageType() {
            return "register_mac";
        }
    }

    /**
     * Handles a viewer connecting or leaving. During an overheat suspension only the flag changes.
     * On connect, the microphone is enabled and the torch is lit according to the stored flash
     * setting. On leave, the microphone is disabled, forced recording ends, and the torch goes off
     * unless the detector is still recording.
     */
    public class LiveViewCommand implements SocketIOService.MessageListener {
        @Override
        public void handleMessage(JSONObject json) {

            try {
                liveViewConnected = json.getBoolean("connected");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d("CameraActivity", "liveview connected: " + liveViewConnected);
            synchronized (cameraLock) {
                if (overheatSuspended) {
                    Log.d("CameraActivity", "temperatureSuspended");
                    return;
                }
            }

            if (webRtcClient == null) {
                Log.d("CameraActivity", "webRtcClient null");
                return;
            }

            if (liveViewConnected == true) {
                webRtcClient.setMicrophoneEnabled(true);

                String flash = prefs.getString("flash", "Off");
                // Same precedence as in the settings update: On, or Auto in low light.
                if (flash.equals("On") || flash.equals("Auto") && isLowLight()) {
                    if (motionDetector != null)
                        motionDetector.markTrigger();

                    if (!webRtcClient.setFlashMode("torch")) {
                        Log.d("CameraActivity", "setFlashMode torch failed");
                    }
                }
                Tracker tracker = ((PelvotoApplication)getApplication()).getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CameraActivity")
                        .setAction("LiveView").build());
            } else {
                webRtcClient.setMicrophoneEnabled(false);

                if (motionDetector != null) {
                    motionDetector.setForceRecording(false);
                    // While a recording is running, the torch stays as it is.
                    if (motionDetector.isRecording())
                        return;

                    motionDetector.markTrigger();
                }

                if (!webRtcClient.setFlashMode("off")) {
                    Log.d("CameraActivity", "setFlashMode torch failed");
                }
            }
        }

        @Override
        public String getMessageType() {
            return "liveview";
        }
    }

    /**
     * Receives register_camera messages and ignores them.
     */
    public class RegisterCameraCommand implements SocketIOService.MessageListener {
        @Override
        public void handleMessage(JSONObject json) {

        }

        @Override
        public String getMessageType() {
            return "register_camera";
        }
    }

    /**
     * Handles the server's answer to registerDevice. It sets the clock offset, stores the TURN
     * credentials and session token, and schedules token refresh and clearing. It then gives the
     * client its ICE servers and sends the camera report, the event list and the list requests.
     */
    public class RegisterCommand implements SocketIOService.MessageListener {
        /**
         * Runs on messageExecutor under cameraLock, so it does not race a detector replacement.
         */
        private void syncEpoch() {
            synchronized(cameraLock) {
                Log.d("CameraActivity", "commandRegister - synchronized2");
                if (motionDetector!=null)
                    motionDetector.setRecordStart(epochOffset);
            }
        }

        @Override
        public void handleMessage(JSONObject message) {
            try {
                // Reset first, so a message without epoch treats the two clocks as equal.
                epochOffset = 0L;
                if (message.has("epoch")) {
                    long now = (new Date()).getTime();
                    long epoch = message.getLong("epoch");
                    epochOffset = now - epoch;
                }

                // All three are required. A missing one throws, which leads to a token refresh
                // request in 10 seconds.
                turnServer = message.getString("turn_server");
                turnUser = message.getString("turn_user");
                turnPassword = message.getString("turn_password");

                // Without a session token, a refresh is requested in 10 seconds and the rest is
                // skipped.
                if (message.has("session_token") == false || message.getString("session_token") == null) {
                    Log.d("CameraActivity", "commandRegister - not session token");
                    synchronized (timerLock) {
                        timer.schedule(new TokenRefreshTask(), 10000);
                    }

                    return;
                } else {
                    String session = message.getString("session_token");
                    socketService.setToken(session, true);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("session_token", session);
                    editor.apply();

                    // The token is cleared after one hour and refreshed after 30 minutes, then
                    // every 4 hours by the task itself.
                    synchronized (timerLock) {
                        timer.schedule(new ClearTokenTask(), 60 * 60 * 1000);
                        timer.schedule(new TokenRefreshTask(), 30 * 60 * 1000);
                    }
                }
            } catch (JSONException e) {
                Log.d("CameraActivity", "commandRegister - exception - request token refresh");
                e.printStackTrace();
                synchronized (timerLock) {
                    timer.schedule(new TokenRefreshTask(), 10000);
                }

                return;
            }

            if (CameraActivity.this.webRtcClient == null)
                return;

            Log.d("CameraActivity", "commandRegister - turner_server: " + turnServer);

            // The client may have been cleared since the check above, hence the second check under
            // the lock.
            synchronized(cameraLock) {
                Log.d("CameraActivity", "commandRegister - synchronized1");
                if (CameraActivity.this.webRtcClient!=null)
                    CameraActivity.this.webRtcClient.addIceServers(turnServer, turnUser, turnPassword);
                else
                    Log.d("CameraActivity", "client null");
            }

            messageExecutor.execute(this::syncEpoch);

            // Before the camera has started, startCamera sends the report instead.
            if (focusApplied)
                scheduleRegisterCamera(snapshotName, snapshotLength);

            scheduleEventList();
            requestCameraList();
            requestMacList();
        }

        @Override
        public String getMessageType() {
            return "register";
        }
    }

    public static boolean isCameraRunning() {
        return cameraRunning;
    }

    /**
     * Percentage of storage used at which the warning toast appears.
     */
    private static final int STORAGE_WARNING_LEVEL = 90;

    private void showNoStorageToast(int usedPercentage) {
        if (usedPercentage >= STORAGE_WARNING_LEVEL) {
            Toast.makeText(getApplicationContext(), R.string.no_storage_available, Toast.LENGTH_LONG).show();
        }
    }

    private void showNoCameraToast() {
        Toast.makeText(getApplicationContext(), R.string.exception_nocamera, Toast.LENGTH_LONG).show();
    }

    /**
     * Called from the camera side; the toast is shown on the main thread.
     */
    @Override
    public void onCameraFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNoCameraToast();
            }
        });
    }

    /**
     * Serves one data channel. A text "get,start,end,name,id" sends bytes start to end of a stored
     * file in chunks, each beginning with the id byte. A text "offer,size,name,id" opens an upload
     * into tmp_name. The binary chunks that follow, each starting with the id, are written until
     * size bytes have arrived; the file is then renamed to name, "offer_ack,id" is sent, and the
     * detector reloads its zone.
     */
    private class DataChannelObserver implements DataChannel.Observer {
        private final String channelId;
        /**
         * A ring of 10 receive slots of 16384 bytes. onMessage writes at offerHead on the callback
         * thread, and handleMessage consumes at offerTail on the executor.
         */
        private final int[] offerSizes = new int[10];
        private final byte[][] offerBuffers = new byte[10][16384];
        private int offerHead;
        private int offerTail;
        private BufferedOutputStream fileStream;
        /**
         * Payload bytes still expected for the current upload.
         */
        private long rxLength;
        /**
         * Id byte of the current transfer, set by both offer and get.
         */
        private byte offerId;
        private File targetFile = null;
        private File tempFile = null;
        private File sourceFile = null;
        /**
         * The file last opened for a get, kept open so consecutive ranges of the same file skip
         * reopening. Setting the name to null forces a reopen after an error.
         */
        private String openFileName = null;
        private FileChannel openChannel = null;

        /**
         * Encoder for the ack text, one per observer.
         */
        private final CharsetEncoder utf8Encoder;

        DataChannelObserver(String channelId) {
            this.channelId = channelId;
            this.utf8Encoder = Charset.forName("UTF-8").newEncoder();
        }

        @Override
        public void onBufferedAmountChange(long previousAmount) {

        }

        /**
         * Synchronized, so one channel's callbacks do not overlap while the ring is touched.
         * Binary data is copied into the ring here and text is decoded here; everything else runs
         * on messageExecutor.
         */
        @Override
        public synchronized void onMessage(final DataChannel.Buffer buffer) {
            try {
                String decodedText = "";

                if (buffer.binary) {
                    // Warns and reports when 9 slots are already waiting. Example: head 3 and tail
                    // 4 give (3 + 10 − 4) % 10 = 9.
                    if (offerHead != offerTail) {
                        int messagesWaiting = (offerHead + 10 - offerTail) % 10;
                        if (messagesWaiting >= 9) {
                            Log.e("CameraActivity", "overwritting offer buffer head " + offerHead + " tail " + offerTail);
                            @SuppressWarnings("deprecation")
                            ErrorReporter errorReporter = ACRA.getErrorReporter();
                            errorReporter.handleException(null);
                        }
                    }

                    // A chunk larger than a slot fails the copy, and the catch below answers with
                    // an empty reply.
                    offerSizes[offerHead] = buffer.data.remaining();
                    buffer.data.get(offerBuffers[offerHead], 0, offerSizes[offerHead]);
                    Log.d("CameraActivity", "binary head " + offerHead + " tail " + offerTail + " count " + offerSizes[offerHead]);
                    offerHead = (offerHead + 1) % 10;
                } else {
                    decodedText = utf8Decoder.decode(buffer.data).toString();
                }

                final String strMessage = decodedText;
                // The slot the next binary chunk goes to, read here on the callback thread, where
                // an offer takes it as the first slot of its upload.
                final int nextSlot = offerHead;
                messageExecutor.execute(() -> {
                    // A text message with too few or unparsable fields is dropped.
                    try {
                        handleMessage(buffer, strMessage, nextSlot);
                    } catch (IndexOutOfBoundsException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                // Any failure here is answered with an empty reply, sent from the executor.
                e.printStackTrace();
                messageExecutor.execute(this::sendNullReply);
            }
        }

        /**
         * Sends a zero-length binary buffer and forgets the open file, so the next get reopens it.
         */
        private void sendNullReply() {
            Log.d("CameraActivity", "caught excpetion2 - send null reply");

            sendByteBuffer.position(0);
            sendByteBuffer.limit(0);
            openFileName = null;
            try {
                webRtcClient.sendBufferWhenReady(channelId, sendBuffer);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            } catch (ExecutionException ee) {
                ee.printStackTrace();
            }
        }

        private void handleMessage(DataChannel.Buffer buffer, String strMessage, int nextSlot) {

            // After tear-down there is no client to answer through, so the message is dropped.
            if (webRtcClient == null) {
                return;
            }

            if (buffer.binary) {
                try {
                    byte id = -1;
                    int position = 0;

                    // A chunk with no upload open, e.g. before any offer or after a rejected one,
                    // is dropped, and its slot is cleared.
                    if (fileStream == null) {
                        offerSizes[offerTail] = 0;
                        offerTail = (offerTail + 1) % 10;
                        return;
                    }

                    // A slot with data starts with the transfer id, and a chunk for another
                    // transfer is discarded. Otherwise the id byte is skipped and the rest is
                    // written.
                    if (offerSizes[offerTail] > 0) {
                        id = offerBuffers[offerTail][0];
                        if (id != offerId) {
                            Log.w("CameraActivity", "mismatch between offer id " + offerId + " and response id " + id);
                            offerSizes[offerTail] = 0;
                            offerTail = (offerTail + 1) % 10;
                            return;
                        }
                        offerSizes[offerTail]--;
                        position = 1;
                    }

                    fileStream.write(offerBuffers[offerTail], position, offerSizes[offerTail]);
                    Log.d("CameraActivity", "binary write rxLength " + rxLength + " count " + offerSizes[offerTail]);

                    // Example: an offer of 20,000 bytes arrives as chunks of 16,384 and 3,618
                    // bytes. Their payloads of 16,383 and 3,617 bytes leave rxLength at 3,617 and
                    // then 0.
                    rxLength -= offerSizes[offerTail];
                    offerSizes[offerTail] = 0;
                    offerTail = (offerTail + 1) % 10;

                    // The upload completes only once the expected size is reached; the temporary
                    // file then replaces the target.
                    if (rxLength <= 0) {
                        Log.d("CameraActivity", "done receive (id " + id + ")");
                        fileStream.close();
                        fileStream = null;
                        tempFile.renameTo(targetFile);

                        String command = "offer_ack," + offerId;
                        try {
                            CharBuffer strChars = CharBuffer.wrap(command);
                            ByteBuffer bytes = utf8Encoder.encode(strChars);
                            DataChannel.Buffer ackBuffer = new DataChannel.Buffer(bytes, false);

                            int rc = webRtcClient.sendBufferNonBlocking(channelId, ackBuffer);
                            Log.d("CameraActivity", "ack rc " + rc);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        } catch (ExecutionException ee) {
                            ee.printStackTrace();
                        }

                        // Every completed upload makes the detector reload its zone.
                        if (motionDetector != null)
                            motionDetector.loadZone();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                return;
            }

            // Text messages are comma-separated. A "get" only logs in its branch and then falls
            // through to the range handling below.
            String[] parts = strMessage.split(",");
            if (parts.length > 0) {
                if (parts[0].equalsIgnoreCase("get")) {
                    // download request
                    Log.d("CameraActivity", "get range " + parts[1] + "-" + parts[2] + "  " + parts[3] + " id " + parts[4]);
                } else if (parts[0].equalsIgnoreCase("offer")) {
                    // upload request
                    Log.d("CameraActivity", "offer size " + parts[1] + " " + parts[2] + " id " + parts[3]);
                    // The offer's chunks start at the slot that was next when it arrived; the
                    // callback thread may have filled some since. Whatever an earlier transfer
                    // left in the ring is abandoned.
                    offerTail = nextSlot;

                    try {
                        // A rejected name returns before any file is created.
                        if (!isPlainFileName(parts[2]))
                            throw new IOException("not a file name: " + parts[2]);
                        targetFile = storage.createFile(parts[2]);
                        tempFile = storage.createFile("tmp_"+parts[2]);
                        FileOutputStream fileOut = new FileOutputStream(tempFile);

                        // An unfinished earlier upload is closed and abandoned.
                        if (fileStream != null)
                            fileStream.close();
                        fileStream = new BufferedOutputStream(fileOut);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        return;
                    }

                    // Parsed after the stream is open. Incoming chunks are matched against this
                    // id.
                    offerId = Byte.parseByte(parts[3]);
                    rxLength = Long.parseLong(parts[1]);

                    return;
                }
            }

            // For get,start,end,name,id the range is start inclusive to end exclusive, so end −
            // start bytes are sent.
            long start = Long.parseLong(parts[1]);
            long end = Long.parseLong(parts[2]);

            int length = (int) (end - start);

            offerId = Byte.parseByte(parts[4]);

            try {
                // Reopens only when the name changes, and closes the previous channel and stream
                // first.
                if (openFileName==null || openFileName.equalsIgnoreCase(parts[3])==false) {
                    Log.d("CameraActivity", "open file " + parts[3]);

                    if (!isPlainFileName(parts[3]))
                        throw new IOException("not a file name: " + parts[3]);

                    if (openChannel!=null)
                        openChannel.close();
                    if (recordingStream != null)
                        recordingStream.close();

                    openFileName = parts[3];
                    sourceFile = storage.getFile(parts[3]);
                    recordingStream = new FileInputStream(sourceFile);

                    openChannel = recordingStream.getChannel();
                }

                openChannel.position(start);

                // Each chunk holds the id byte plus up to 16,383 file bytes. Example: start 0 and
                // end 20,000 give chunks of 16,384 and 3,618 bytes.
                while (length > 0) {
                    int count = length + 1 < 16384 ? length + 1 : 16384;
                    length -= count - 1;
                    sendByteBuffer.position(0);
                    sendByteBuffer.limit(count);
                    sendByteBuffer.put(offerId);
                    final int bytesRead = openChannel.read(sendByteBuffer);
                    // A short read ends the transfer after this chunk.
                    if (bytesRead!=count-1) {
                        Log.d("CameraActivity", "count " + bytesRead + " length " + (count-1) + "  !!!!");
                        length = 0;
                    }

                    // A read that returns nothing, such as at end of file, sends the id byte
                    // alone.
                    if (bytesRead <= 0) {
                        Log.d("CameraActivity", "read returned " + bytesRead + " respond with zero buffer");
                        sendByteBuffer.limit(1);
                        length = 0;
                    }

                    // Rewinds so the send starts at the id byte and runs to the limit set above.
                    sendByteBuffer.position(0);

                    webRtcClient.sendBufferWhenReady(channelId, sendBuffer);
                }
            } catch (IOException | NullPointerException ioe) {
                ioe.printStackTrace();
                Log.d("CameraActivity", "caught exception - send null reply");
                // On a read error the reply is the id byte alone, and the open file is forgotten.
                sendByteBuffer.position(0);
                sendByteBuffer.limit(1);
                sendByteBuffer.put(offerId);
                openFileName = null;

                if (webRtcClient==null)
                    return;

                try {
                    webRtcClient.sendBufferWhenReady(channelId, sendBuffer);
                } catch (InterruptedException| ExecutionException ee) {
                    ee.printStackTrace();
                    Log.d("CameraActivity", "caught interrupted");
                }
            } catch (InterruptedException | ExecutionException ie) {
                ie.printStackTrace();
                Log.d("CameraActivity", "caught interrupted");
                openFileName = null;
            }
        }

        /**
         * Logs each state change. When the channel opens, the client is told to mark it open.
         */
        private void onChannelStateChanged() {
            if (webRtcClient == null)
                return;

            DataChannel dataChannel = webRtcClient.getDataChannel(channelId);
            if (dataChannel == null)
                return;

            String description;
            if (dataChannel.state() == DataChannel.State.CLOSED) {
                description = "closed";
            } else if (dataChannel.state() == DataChannel.State.CLOSING) {
                description = "closing";
            } else if (dataChannel.state() == DataChannel.State.CONNECTING) {
                description = "connecting";
            } else if (dataChannel.state() == DataChannel.State.OPEN) {
                webRtcClient.markDataChannelOpen(channelId);
                description = "open";
            } else {
                description = "unknown";
            }

            Log.d("CameraActivity", "webrtcdatachannel onStateChange: " + description);
        }

        /**
         * Handled on messageExecutor, so state changes are ordered with message handling.
         */
        @Override
        public void onStateChange() {
            messageExecutor.execute(this::onChannelStateChanged);
        }
    }
}
