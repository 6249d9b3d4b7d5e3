package com.pelvoto.vision;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer.upstream.DataSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.DeviceCredentials;
import app.core.PreferenceExporter;

/**
 * The viewer's presenter, one per activity (ActivityModule builds it from the activity). It turns
 * what the signalling server reports about the account's cameras into Camera rows of the camera
 * list adapter and the cameras' recordings into the event list, keeps one data-channel session per
 * camera, fetches each camera's latest snapshot for the ImageLoader and opens the settings and share
 * screens of a row. Server messages arrive on the socket thread; rows and events are changed on the
 * main thread only. Blocking data-channel transfers run on a thread of its own.
 */
public class HttpDataChannelFragment implements AnalyticsTracker.CameraListener {

    private static final String TAG = "HttpDataChannelFragment";

    /**
     * Snapshot intervals in seconds, as MainActivity sends them to the cameras: short while the
     * camera list can be seen, long while another screen covers it.
     */
    private static final int LIST_SNAPSHOT_INTERVAL = 10;
    /**
     * 600 seconds is ten minutes between fetches while the list is covered.
     */
    private static final int HIDDEN_SNAPSHOT_INTERVAL = 600;

    /**
     * Implemented by the activity. Told when a camera went away, so screens showing it can close.
     */
    public interface HttpDataChannelListener {
        void onCameraUpdate(String cameraId);
    }

    /**
     * Filled by the component's visit in the constructor. That happens only when the activity is a
     * MainActivity.
     */
    AnalyticsTracker adapter;
    HashMap<String, DataChannelSource> sessions;
    EventListAdapter eventListAdapter;
    ImageLoader imageLoader;
    Executor executor;
    PreferenceExporter sharedCameras;
    DeviceCredentials deviceCredentials;
    WebRtcClient webRtcClient;

    private final AppCompatActivity activity;
    private final Handler mainHandler;
    private final ExecutorService transfers;
    private HttpDataChannelListener hostListener;
    private SocketIOService socketService;
    // Cameras whose connection a screen (monitor, motion zone, playback) is using.
    private final Set<String> watched = new HashSet<>();
    // Last snapshot each camera announced (file name, length) and the one fetched last.
    private final Map<String, Object[]> announcedSnapshots = new HashMap<>();
    private final Map<String, String> fetchedSnapshots = new HashMap<>();
    private final Map<String, Long> fetchTimes = new HashMap<>();
    /**
     * Guarded by the announcedSnapshots lock. It holds the camera whose snapshot the transfer
     * thread is reading, or null.
     */
    private String transferCameraId = null;
    /**
     * These are volatile because the main thread writes them and the transfer thread reads them.
     */
    private volatile boolean suspended = false;
    /**
     * Starts true, so no snapshot is fetched before start.
     */
    private volatile boolean stopped = true;
    private volatile int snapshotInterval = LIST_SNAPSHOT_INTERVAL;

    public HttpDataChannelFragment(AppCompatActivity activity) {
        this.activity = activity;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // One thread, so snapshot fetches and motion-zone sends queue behind each other. It is a
        // daemon, so it never keeps the process alive.
        this.transfers = Executors.newSingleThreadExecutor(HttpDataChannelFragment::newTransferThread);

        if (activity instanceof HttpDataChannelListener)
            hostListener = (HttpDataChannelListener) activity;

        // The activity component that builds this object also fills its injected fields.
        if (activity instanceof MainActivity)
            ((MainActivity) activity).getAppComponent().visit(this);
    }

    private static Thread newTransferThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "dataChannelTransfers");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Fresh state for a new sign-in: the rows, recordings and sessions of the previous account go.
     */
    public void initialize() {
        Log.d(TAG, "initialize");
        clearSessions();
        adapter.clear();
        removeEvents(null);
        // The three snapshot maps share the announcedSnapshots lock.
        synchronized (announcedSnapshots) {
            announcedSnapshots.clear();
            fetchedSnapshots.clear();
            fetchTimes.clear();
        }
        adapter.setListener(this);
    }

    /**
     * Starts serving the activity. A null host listener keeps the activity as listener; the service
     * may still be null while it is being bound (setTurnServer attaches it later).
     */
    public void start(HttpDataChannelListener host, SocketIOService service, boolean detailVisible) {
        Log.d(TAG, "start");
        if (host != null)
            hostListener = host;

        stopped = false;
        // A visible detail screen covers the list, so the long interval applies.
        snapshotInterval = detailVisible ? HIDDEN_SNAPSHOT_INTERVAL : LIST_SNAPSHOT_INTERVAL;
        adapter.setListener(this);
        setSuspended(false);
        // A service already attached is skipped, so listeners are added only once per service.
        attachService(service);
    }

    public void stop() {
        Log.d(TAG, "stop");
        // Only sets the flag. Fetches still queued give up; a read already running goes on.
        stopped = true;
    }

    /**
     * Asks the server for the account's cameras again and fetches snapshots that went stale.
     */
    public void resume() {
        Log.d(TAG, "resume");
        stopped = false;
        setSuspended(false);
        requestCameraList();
        fetchPendingSnapshots();
    }

    /**
     * While suspended no transfer starts, and blocked transfers give up.
     */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        // Sessions created later take the flag in getSession.
        synchronized (sessions) {
            for (DataChannelSource session : sessions.values()) {
                if (suspended)
                    session.disable();
                else
                    session.enable();
            }
        }
    }

    public void clearSessions() {
        synchronized (sessions) {
            for (DataChannelSource session : sessions.values()) {
                session.disable();
            }
            sessions.clear();
        }
        synchronized (watched) {
            watched.clear();
        }
    }

    /**
     * Called on every "register" reply: the viewer's WebRTC client gets the TURN server, and the
     * service its message listeners.
     */
    public void setTurnServer(SocketIOService service, String turnServer, String turnUser, String turnPassword) {
        Log.d(TAG, "setTurnServer " + turnServer);
        deviceCredentials.set(turnUser, turnPassword, turnServer);
        webRtcClient.init(true, null, null, null, false, true);
        webRtcClient.addIceServers(turnServer, turnUser, turnPassword);
        // Repeated "register" replies with the same service add no second set of listeners.
        attachService(service);
        requestCameraList();
    }

    public void setSnapshotInterval(int interval) {
        // A longer interval needs no fetch now. A shorter one may make waiting snapshots due at
        // once.
        boolean shorter = interval < snapshotInterval;
        snapshotInterval = interval;
        if (shorter)
            fetchPendingSnapshots();
    }

    /**
     * Makes sure the camera has a data-channel session, and when connect is set and the camera is
     * not connected yet, connects with the session as the data-channel observer.
     */
    public void attachCamera(String cameraId, SocketIOService service, boolean connect) {
        attachService(service);
        DataChannelSource session = getSession(cameraId);

        if (connect && !webRtcClient.isConnected(cameraId))
            webRtcClient.connect(cameraId, true, session);
    }

    /**
     * A screen starts or stops using the camera's connection. Snapshots of a watched camera are not
     * fetched, and a running fetch for it is cancelled.
     */
    public void setStreamActive(String cameraId, boolean active) {
        synchronized (watched) {
            if (active)
                watched.add(cameraId);
            else
                watched.remove(cameraId);
        }

        if (active) {
            synchronized (announcedSnapshots) {
                // Only a transfer for this camera is cancelled; transfers for other cameras go on.
                if (!cameraId.equals(transferCameraId))
                    return;
            }
            DataChannelSource session = findSession(cameraId);
            if (session != null)
                session.cancelRequests();
        }
    }

    /**
     * A screen let the camera's stream go (enabled false): reads still waiting on its session give up.
     */
    public void setStreamEnabled(String cameraId, boolean enabled) {
        DataChannelSource session = findSession(cameraId);
        if (session == null)
            return;

        if (enabled)
            session.enable();
        else
            session.disable();
    }

    /**
     * Tells the camera whether its live view is playing ("liveview").
     */
    public void setStreamPlaying(String cameraId, boolean playing) {
        JSONObject message = new JSONObject();
        try {
            message.put("message_type", "liveview");
            message.put("to", cameraId);
            message.put("connected", playing);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        sendMessage(message);
    }

    /**
     * The camera's session, set up to read a recording of the given length.
     */
    public DataChannelSource openDataSource(long fileLength, String cameraId) {
        DataChannelSource session = getSession(cameraId);
        // False for a recording; fetchSnapshot sets true for snapshots on the same session.
        session.setPreview(false);
        session.setFileLength(fileLength);
        session.enable();
        return session;
    }

    /**
     * Sends the motion-zone image to the camera over its session. done runs once the camera
     * acknowledged it (or the session's timeout passed), and also when sending failed.
     */
    public void saveMotionZone(String cameraId, File motionZone, Runnable done) {
        DataChannelSource session = getSession(cameraId);

        // The session is obtained here on the caller's thread. The blocking send runs on the
        // transfer thread.
        transfers.execute(() -> {
            try {
                session.enable();
                session.offerFile(motionZone, done);
            } catch (IOException | InterruptedException | ExecutionException e) {
                Log.d(TAG, "motion zone not sent: " + e);
                // On failure, done still runs, posted to the main thread.
                mainHandler.post(done);
            }
        });
    }

    // AnalyticsTracker.CameraListener: the rows' images are the snapshots fetched below.

    @Override
    public void loadThumbnail(String imageKey, ImageView target) {
        imageLoader.display(imageKey, target);
    }

    @Override
    public long getLastFrameTime(String imageKey) {
        return imageLoader.getLastModified(imageKey);
    }

    /**
     * True when the row shows an image, so its settings button is drawn light on top of it.
     */
    @Override
    public boolean isFavorite(String imageKey) {
        return imageLoader.isCached(imageKey);
    }

    @Override
    public boolean isPortraitLayout(String imageKey) {
        return imageLoader.isPortrait(imageKey);
    }

    @Override
    public void onSettingsRequested(String cameraId, String cameraName, boolean detectionEnabled, int motionSensitivity,
                                    int audioSensitivity, boolean motionZone, long storageAvailable, long storageCapacity,
                                    boolean batteryCharging, int batteryLevel, int batteryTemperature, String version, long startTime,
                                    boolean proximity, boolean faceDetection, boolean lowLight, String flash, String focus,
                                    boolean overheatSuspended, int recordingLength, int recordingBitrate, boolean labelEnabled, boolean timestampEnabled,
                                    boolean googleDriveEnabled, String sensorName, String sensorAddress, int sensorBatteryLevel, int sensorRssi) {
        // The activity must be a MainActivity here.
        int licensedCameras = ((MainActivity) activity).getLicensedCameraCount();
        showScreen(CameraSettingsFragment.newInstance(cameraId, cameraName, detectionEnabled, motionSensitivity,
                audioSensitivity, motionZone, storageAvailable, storageCapacity, batteryCharging, batteryLevel,
                batteryTemperature, version, startTime, proximity, faceDetection, lowLight, flash, focus, recordingLength, recordingBitrate,
                labelEnabled, timestampEnabled, googleDriveEnabled, sensorName, sensorAddress, sensorBatteryLevel, sensorRssi, licensedCameras),
                "CameraSettingsFragment");
    }

    @Override
    public void onShareRequested(String cameraId, String cameraName) {
        showScreen(ShareCameraFragment.newInstance(cameraId, cameraName), "ShareCameraFragment");
    }

    private void showScreen(Fragment fragment, String tag) {
        // A transaction committed after the state was saved would throw, so the request is dropped
        // instead.
        if (((MainActivity) activity).isStateSaved())
            return;

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    // Sessions

    private DataChannelSource findSession(String cameraId) {
        synchronized (sessions) {
            return sessions.get(cameraId);
        }
    }

    /**
     * Sessions are built on the main thread (a session needs a Looper).
     */
    private DataChannelSource getSession(String cameraId) {
        synchronized (sessions) {
            DataChannelSource session = sessions.get(cameraId);
            if (session == null) {
                session = new DataChannelSource(webRtcClient, executor, activity.getApplicationContext());
                session.setPeerId(cameraId);
                // Sessions created while suspended start disabled, matching setSuspended.
                if (suspended)
                    session.disable();
                sessions.put(cameraId, session);
            }
            return session;
        }
    }

    private void removeSession(String cameraId) {
        DataChannelSource session;
        synchronized (sessions) {
            session = sessions.remove(cameraId);
        }
        // Disabled outside the lock.
        if (session != null)
            session.disable();
    }

    private boolean isWatched(String cameraId) {
        synchronized (watched) {
            return watched.contains(cameraId);
        }
    }

    // Server messages

    private void attachService(SocketIOService service) {
        // Null or the same service does nothing, so each service gets its listeners only once.
        if (service == null || service == socketService)
            return;

        socketService = service;
        webRtcClient.setSocketService(service);
        service.addListener(new RegisterCameraCommand());
        service.addListener(new UnregisterCameraCommand());
        service.addListener(new RegisterEventsCommand());
        service.addListener(new RegisterEventCommand());
        service.addListener(new UnregisterEventCommand());
        service.addListener(new CameraListCommand());
    }

    private void sendMessage(JSONObject message) {
        // Read once, so the null check and the send use the same service.
        SocketIOService service = socketService;
        if (service != null)
            service.sendMessage(message);
    }

    private void requestCameraList() {
        JSONObject message = new JSONObject();
        try {
            message.put("message_type", "request_cameralist");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        sendMessage(message);
    }

    private Camera findCamera(String cameraId) {
        for (int index = 0; index < adapter.getCount(); ++index) {
            if (adapter.getItem(index).getCameraId().equals(cameraId))
                return adapter.getItem(index);
        }
        return null;
    }

    /**
     * Builds a row from a camera's "register_camera" message (field order as AnalyticsTracker hands
     * the values to CameraSettingsFragment).
     */
    static Camera toCamera(JSONObject json, boolean sharedWithMe) {
        String cameraId = json.optString("id");

        LinkedHashSet<String> sensorAddresses = new LinkedHashSet<>();
        int sensorCount = json.optInt("sensor_count", 0);
        for (int index = 1; index <= sensorCount; ++index) {
            // Sensors are numbered from 1. Missing addresses are skipped, and a repeated one is
            // kept once in first-seen order.
            String address = json.optString("sensor_" + index + "_address", null);
            if (address != null)
                sensorAddresses.add(address);
        }

        LinkedHashSet<String> sharedWith = new LinkedHashSet<>();
        JSONArray users = json.optJSONArray("shared_with_users");
        if (users != null) {
            for (int index = 0; index < users.length(); ++index) {
                JSONObject user = users.optJSONObject(index);
                if (user != null && user.has("user_email"))
                    sharedWith.add(user.optString("user_email"));
            }
        }

        // The key exists only when the camera announced a snapshot. It is the file name that
        // fetchSnapshot writes.
        String imageKey = json.has("snapshot_filename") ? cameraId + ".jpg" : null;

        // The name falls back to the id. The row's time is when this message was handled.
        return new Camera(json.optString("name", cameraId), cameraId, imageKey, System.currentTimeMillis(),
                json.optLong("storage_available"), json.optLong("storage_capacity"),
                json.optBoolean("detection_enabled", true),
                json.optInt("motion_sensitivity"), json.optInt("audio_sensitivity"),
                json.optBoolean("motion_zone"),
                json.optBoolean("battery_charging"), json.optInt("battery_level"),
                json.optInt("battery_temperature"),
                json.optString("version", ""), json.optLong("start_time"),
                json.optBoolean("proximity"), json.optBoolean("face_detection"), json.optBoolean("lowlight_detection"),
                json.optString("flash", "Off"), json.optString("camera", "rear"),
                json.optInt("recording_length"), json.optInt("recording_bitrate"),
                json.optBoolean("label_enabled", true), json.optBoolean("timestamp_enabled", true),
                json.optBoolean("googledrive_enabled"),
                json.optBoolean("zoom_supported"), json.optBoolean("crop_supported"), json.optBoolean("display_off"),
                json.optInt("zoom_max"), json.optInt("zoom_max_factor"), json.optInt("zoom_current"),
                json.optString("focus", "Auto"),
                json.optBoolean("overheat_suspended"),
                json.has("sensor_temperature"), json.optInt("sensor_temperature"),
                json.has("sensor_humidity"), json.optInt("sensor_humidity"),
                false, json.optInt("sensor_battery"),
                json.optString("sensor_name", null), json.optString("sensor_address", null),
                json.optInt("sensor_rssi"), 0,
                sensorAddresses, sharedWith, sharedWithMe);
    }

    private void onCameraRegistered(JSONObject json) {
        String cameraId = json.optString("id", null);
        if (cameraId == null)
            return;

        // The camera counts as shared with me when its id is among the exporter's keys.
        Camera camera = toCamera(json, sharedCameras.getKeys().contains(cameraId));
        Camera old = findCamera(cameraId);
        if (old == null) {
            adapter.add(camera);
        } else {
            // Replacing at the old position keeps the row where it was.
            int position = adapter.getPosition(old);
            adapter.remove(old);
            adapter.insert(camera, position);
        }
        // Creates the session here on the main thread, before any transfer needs it.
        getSession(cameraId);

        String snapshot = json.optString("snapshot_filename", null);
        long snapshotLength = json.optLong("snapshot_length", 0);
        // A snapshot announced without a name or with length 0 is not recorded.
        if (snapshot != null && snapshotLength > 0) {
            synchronized (announcedSnapshots) {
                announcedSnapshots.put(cameraId, new Object[]{snapshot, snapshotLength});
            }
            fetchSnapshotIfDue(cameraId);
        }
    }

    private void onCameraUnregistered(String cameraId) {
        Camera camera = findCamera(cameraId);
        if (camera != null) {
            adapter.remove(camera);
            if (camera.getImageKey() != null)
                imageLoader.evict(camera.getImageKey());
        }

        removeEvents(cameraId);
        removeSession(cameraId);
        // fetchTimes is kept, so a camera that comes back waits out the rest of its interval.
        synchronized (announcedSnapshots) {
            announcedSnapshots.remove(cameraId);
            fetchedSnapshots.remove(cameraId);
        }

        // The host is told after the camera's row, recordings and session are gone.
        if (hostListener != null)
            hostListener.onCameraUpdate(cameraId);
    }

    private void onCameraList(JSONObject json) {
        Set<String> online = new HashSet<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject entry = json.optJSONObject(key);
            // Every key except message_type that holds an object is a camera entry. An entry
            // without "id" adds "".
            if (!key.equals("message_type") && entry != null)
                online.add(entry.optString("id"));
        }

        List<String> gone = new ArrayList<>();
        for (int index = 0; index < adapter.getCount(); ++index) {
            String cameraId = adapter.getItem(index).getCameraId();
            if (!online.contains(cameraId))
                gone.add(cameraId);
        }
        // The ids are gathered first because onCameraUnregistered removes rows from the adapter.
        for (String cameraId : gone)
            onCameraUnregistered(cameraId);
    }

    private static EventRecord toEvent(JSONObject event, String cameraId) {
        long length = 0;
        try {
            // The length arrives as a string. A non-number gives 0, and the record is still kept.
            length = Long.parseLong(event.optString("length", "0"));
        } catch (NumberFormatException e) {
            Log.d(TAG, "bad recording length " + event.optString("length"));
        }
        // The event's own "id" wins over the camera id of the message.
        return new EventRecord(event.optString("filename"), event.optString("id", cameraId), length,
                event.optString("snapshot_filename", null));
    }

    private void addEvent(EventRecord record) {
        eventListAdapter.addEvent(record);
    }

    /**
     * Removes one recording, also one the filter hides (recordings are told apart by camera and file).
     */
    private void removeEvent(String cameraId, String fileName) {
        // Length and snapshot play no part in equality, so 0 and null are enough.
        eventListAdapter.removeEvent(new EventRecord(fileName, cameraId, 0, null));
    }

    /**
     * Removes the recordings of one camera, or all of them for null.
     */
    private void removeEvents(String cameraId) {
        eventListAdapter.removeEvents(cameraId);
    }

    // Snapshots

    private static File imageDir(android.content.Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = context.getExternalFilesDir(null);
            if (dir != null)
                return dir;
        }
        return context.getFilesDir();
    }

    private void fetchPendingSnapshots() {
        List<String> cameraIds;
        synchronized (announcedSnapshots) {
            // Copied so the fetches are queued without holding the lock.
            cameraIds = new ArrayList<>(announcedSnapshots.keySet());
        }
        for (String cameraId : cameraIds)
            fetchSnapshotIfDue(cameraId);
    }

    /**
     * A newly announced snapshot is fetched when the camera's last fetch is at least one snapshot
     * interval ago; otherwise it waits for resume or a shorter interval.
     */
    private void fetchSnapshotIfDue(String cameraId) {
        String fileName;
        long length;
        synchronized (announcedSnapshots) {
            Object[] snapshot = announcedSnapshots.get(cameraId);
            // Nothing is fetched when this file was already fetched.
            if (snapshot == null || snapshot[0].equals(fetchedSnapshots.get(cameraId)))
                return;
            Long last = fetchTimes.get(cameraId);
            // Example: with a 10 s interval and the last fetch 4 s ago, 4000 < 10000, so it waits.
            // The 1000L keeps the product in long.
            if (last != null && System.currentTimeMillis() - last < snapshotInterval * 1000L)
                return;
            fileName = (String) snapshot[0];
            length = (Long) snapshot[1];
        }

        // The name and length were taken under the lock, so the task uses a consistent pair.
        transfers.execute(() -> fetchSnapshot(cameraId, fileName, length));
    }

    /**
     * Runs on the transfer thread: reads the snapshot file over the camera's session into
     * "<cameraId>.jpg" beside the images the ImageLoader reads.
     */
    private void fetchSnapshot(String cameraId, String fileName, long length) {
        // Rechecked on the transfer thread, since the state may have changed while the task waited
        // in the queue.
        if (stopped || suspended || isWatched(cameraId))
            return;

        DataChannelSource session = findSession(cameraId);
        if (session == null)
            return;

        synchronized (announcedSnapshots) {
            transferCameraId = cameraId;
            // Set when the fetch starts, even if it then fails, so a camera is tried at most once
            // per interval.
            fetchTimes.put(cameraId, System.currentTimeMillis());
        }

        String imageKey = cameraId + ".jpg";
        File target = new File(imageDir(activity.getApplicationContext()), imageKey);
        // Written to ".part" first, so the ImageLoader never reads a half-written image.
        File partial = new File(target.getPath() + ".part");
        long received = 0;

        try {
            session.setPreview(true);
            session.setFileLength(length);
            session.open(new DataSpec(Uri.parse(fileName), 0, length));

            byte[] buffer = new byte[16384];
            try (FileOutputStream out = new FileOutputStream(partial)) {
                while (received < length) {
                    // The cast cannot overflow because the value is at most 16384.
                    int count = session.read(buffer, 0, (int) Math.min(buffer.length, length - received));
                    // A count of zero or less ends the read. A short result is dropped below.
                    if (count <= 0)
                        break;
                    out.write(buffer, 0, count);
                    received += count;
                }
            }
            session.close();
        } catch (IOException e) {
            Log.d(TAG, "snapshot " + fileName + " not fetched: " + e);
        } finally {
            synchronized (announcedSnapshots) {
                // Cleared whatever the outcome, so setStreamActive stops cancelling for this
                // camera.
                transferCameraId = null;
            }
        }

        // If the file is short or the rename fails, the partial file goes and fetchedSnapshots
        // stays unchanged, so the same snapshot is tried again.
        if (received != length || !partial.renameTo(target)) {
            partial.delete();
            return;
        }

        synchronized (announcedSnapshots) {
            fetchedSnapshots.put(cameraId, fileName);
        }

        mainHandler.post(() -> {
            // Evicted so the ImageLoader reads the new file instead of its cached image.
            imageLoader.evict(imageKey);
            adapter.notifyDataSetChanged();
        });
    }

    // Listeners for the server's camera and recording messages; each hands its work to the main thread.

    private class RegisterCameraCommand implements SocketIOService.MessageListener {
        @Override
        public String getMessageType() {
            return "register_camera";
        }

        @Override
        public void handleMessage(JSONObject json) {
            mainHandler.post(() -> onCameraRegistered(json));
        }
    }

    private class UnregisterCameraCommand implements SocketIOService.MessageListener {
        @Override
        public String getMessageType() {
            return "unregister_camera";
        }

        @Override
        public void handleMessage(JSONObject json) {
            String cameraId = json.optString("id", null);
            // The id is checked on the socket thread; a message without one is ignored.
            if (cameraId != null)
                mainHandler.post(() -> onCameraUnregistered(cameraId));
        }
    }

    private class CameraListCommand implements SocketIOService.MessageListener {
        @Override
        public String getMessageType() {
            return "response_cameralist";
        }

        @Override
        public void handleMessage(JSONObject json) {
            mainHandler.post(() -> onCameraList(json));
        }
    }

    private class RegisterEventsCommand implements SocketIOService.MessageListener {
        @Override
        public String getMessageType() {
            return "register_events";
        }

        @Override
        public void handleMessage(JSONObject json) {
            JSONArray events = json.optJSONArray("events");
            if (events == null)
                return;

            // Parsed on the socket thread, then added on the main thread in a single post.
            List<EventRecord> records = new ArrayList<>();
            for (int index = 0; index < events.length(); ++index) {
                JSONObject event = events.optJSONObject(index);
                if (event != null)
                    records.add(toEvent(event, json.optString("id")));
            }

            mainHandler.post(() -> {
                for (EventRecord record : records)
                    addEvent(record);
            });
        }
    }

    private class RegisterEventCommand implements SocketIOService.MessageListener {
        @Override
        public String getMessageType() {
            return "register_event";
        }

        @Override
        public void handleMessage(JSONObject json) {
            EventRecord record = toEvent(json, json.optString("id"));
            mainHandler.post(() -> addEvent(record));
        }
    }

    private class UnregisterEventCommand implements SocketIOService.MessageListener {
        @Override
        public String getMessageType() {
            return "unregister_event";
        }

        @Override
        public void handleMessage(JSONObject json) {
            // Missing fields become empty strings.
            String cameraId = json.optString("id");
            String fileName = json.optString("filename");
            mainHandler.post(() -> removeEvent(cameraId, fileName));
        }
    }
}
