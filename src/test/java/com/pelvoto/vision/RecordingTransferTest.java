package com.pelvoto.vision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.webrtc.DataChannel;
import app.core.AppComponent;
import storage.RecordingStorage;
import storage.StorageFactory;
import stubs.server.SignallingServer;

/**
 * A viewer plays a recording: the camera (CameraActivity) announces the file in its storage, the
 * viewer's presenter connects to it and its DataChannelSource pulls the file over the data channel
 * from the camera's DataChannelObserver as a player reads it: open, read, close, and seeks that
 * reopen it while a reply of the previous request is still arriving. Uploads go the other way, and
 * the viewer can delete the camera's recordings.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTransferTest {
    private static final String TOKEN = "stub-idtoken:uid1:owner@example.com";
    /**
     * Captured when the test object is made, before CameraActivity installs its own, so tearDown
     * can restore it.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private SignallingServer server;
    private ActivityController<CameraActivity> camera;
    private final List<ServiceController<SocketIOService>> services = new ArrayList<>();

    @After
    public void tearDown() {
        // The camera activity ends before the services it bound.
        if (camera != null)
            camera.pause().stop().destroy();
        services.forEach(ServiceController::destroy);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler); // CameraActivity's handler ends the process
        LocalServer.stop(server);
    }

    /** Runs the main looper until the condition holds or the time is up. */
    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        // Like LocalServer.await, with the caller's timeout. It also returns quietly when time
        // runs out.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Opens the source at a position (to the end, as the player does) and reads up to max bytes. */
    private static byte[] play(DataSource source, Uri uri, long position, int max, long fileLength) throws IOException {
        // Length -1 means read to the end, so open must report the bytes left. For example, 700001
        // - 99999 = 600002.
        assertEquals(fileLength - position, source.open(new DataSpec(uri, position, -1)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[32768];
        // Stops at max or when read returns 0 or less. It can overshoot max by up to one buffer;
        // 65536 takes exactly two 32768-byte reads. Closing with data unread is the seek case.
        for (int count; bytes.size() < max && (count = source.read(buffer, 0, buffer.length)) > 0; )
            bytes.write(buffer, 0, count);
        source.close();
        return bytes.toByteArray();
    }

    private static void send(WebRtcClient channel, boolean binary, byte[] bytes) throws Exception {
        // Queued for camera-1's data channel until it is ready. The flag sends the bytes as binary
        // or as text.
        channel.sendBufferWhenReady("camera-1", new DataChannel.Buffer(ByteBuffer.wrap(bytes), binary));
    }

    @Test
    public void viewerReadsRecordingFromCamera() throws Exception {
        // Pass-through encoders with 2 MiB buffers (1 << 21 = 2097152), so media codecs can be
        // created for video and audio.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        server = LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Both "phones" share this process: each side's objects are made under its own id.

        // Viewer side (first, so it hears the camera announce itself): a second phone's components,
        // joined as MainActivity joins them, fill the presenter.
        LocalServer.installationId("viewer-1");
        // A component of its own, so the viewer's WebRtcClient is not the camera's.
        AppComponent viewerApp = AppComponentImpl.builder().appModule(new AppModule(app)).build();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HttpDataChannelFragment presenter = new HttpDataChannelFragment(activity);
        AppComponentBuilder.builder().appComponent(viewerApp).activityModule(new ActivityModule(activity)).build().visit(presenter);
        services.add(Robolectric.buildService(SocketIOService.class, new Intent(app, SocketIOService.class)).create().bind());
        SocketIOService viewer = services.get(0).get();
        viewer.setToken(TOKEN, false);
        presenter.initialize();
        presenter.start(null, viewer, false);
        // The playback screen watches the camera, so no snapshot fetch shares its session.
        presenter.setStreamActive("camera-1", true);
        viewer.addListener(new SocketIOService.MessageListener() { // as MainActivity answers "register"
            public String getMessageType() { return "register"; }
            public void handleMessage(JSONObject json) {
                presenter.setTurnServer(viewer, json.optString("turn_server"), json.optString("turn_user"),
                        json.optString("turn_password"));
            }
        });
        viewer.registerDevice();
        // The register reply's TURN server must reach the client before the camera comes up.
        await(() -> !presenter.webRtcClient.hasNoIceServers(), 10000);

        // Camera side: a recording in its storage; its activity binds the socket service, signs in
        // and announces the recording to the account's viewers.
        LocalServer.installationId("camera-1");
        // 700001 = 7 × 99999 + 8: the eighth seek, at 699993, reads only 8 bytes.
        byte[] content = new byte[700001];
        // A fixed seed gives the same content on every run.
        new Random(7).nextBytes(content);
        String fileName = EventRecord.DATE_FORMAT.format(new Date()) + "_camera-1_manual.mp4";
        try (FileOutputStream out = new FileOutputStream(StorageFactory.create(app).createFile(fileName))) {
            out.write(content);
        }
        Intent serviceIntent = new Intent(app, SocketIOService.class).putExtra("camera", true);
        services.add(Robolectric.buildService(SocketIOService.class, serviceIntent).create());
        // The camera activity's bindService gets this service, made under the camera's id.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketIOService.class),
                services.get(1).get().onBind(serviceIntent));
        camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class).putExtra("token", TOKEN)).setup();
        await(() -> presenter.eventListAdapter.getItemCount() == 1, 20000);
        EventRecord record = presenter.eventListAdapter.getEvent(0);
        assertEquals(fileName, record.getFileName());
        assertEquals(content.length, record.getFileLength());

        // The playback screen: connect, then the player reads the source on a thread of its own.
        presenter.attachCamera("camera-1", viewer, true);
        DataChannelSource source = presenter.openDataSource(record.getFileLength(), "camera-1");
        Uri uri = Uri.parse(record.getFileName());
        // Reads block until replies arrive, while this thread keeps running the main looper in
        // await.
        FutureTask<byte[]> player = new FutureTask<>(() -> {
            // The player reads a little, seeks (reopening while a reply is still arriving), then plays it all.
            for (int position = 0; position < content.length; position += 99999)
                assertArrayEquals(Arrays.copyOfRange(content, position, Math.min(position + 65536, content.length)),
                        play(source, uri, position, 65536, content.length));
            return play(source, uri, 0, content.length, content.length);
        });
        new Thread(player, "player").start();
        await(player::isDone, 60000);
        // get rethrows a player-thread assertion failure wrapped in ExecutionException.
        assertArrayEquals(content, player.get());

        // Uploads, as DataChannelSource sends them: an offer, then chunks led by its id. Messages of
        // no upload (an unknown command, a chunk of another id or after the upload) are dropped.
        List<Throwable> uncaught = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e)); // not the camera's, which ends the process
        RecordingStorage storage = StorageFactory.create(app); // the camera's
        // Two uploads, ids 7 and 8, to the same name. The file is deleted first so each starts
        // empty.
        for (byte id = 7; id <= 8; id++) {
            storage.deleteFile("upload.mp4");
            // An unknown command, to be dropped.
            send(presenter.webRtcClient, false, "hello".getBytes());
            // The offer: size 2, file name, then the id that leads each chunk.
            send(presenter.webRtcClient, false, ("offer,2,upload.mp4," + id).getBytes());
            // A chunk of id 100, belonging to no upload, so dropped.
            send(presenter.webRtcClient, true, new byte[] {100, 1, 2});
            // The leading byte is the id; the remaining {id, 9} is the file's 2 bytes.
            send(presenter.webRtcClient, true, new byte[] {id, id, 9});
            await(() -> storage.getLength("upload.mp4") == 2, 10000);
            assertArrayEquals(new byte[] {id, 9}, Files.readAllBytes(storage.getFile("upload.mp4").toPath()));
            // A chunk after the upload is complete; dropped, so the length stays 2.
            send(presenter.webRtcClient, true, new byte[] {id, 1, 2});
        }

        // The viewer deletes the camera's recordings; the uploaded file, not named as one, stays.
        viewer.sendMessage(new JSONObject().put("message_type", "delete_recordings").put("to", "camera-1"));
        await(() -> !storage.fileExists(fileName), 10000);
        assertFalse("recording not deleted", storage.fileExists(fileName));
        // The uploaded file keeps its 2 bytes after the recordings are deleted.
        assertEquals(2, storage.getLength("upload.mp4"));
        // No thread ended with an uncaught exception.
        assertEquals(new ArrayList<>(), uncaught);
    }

    @Test
    public void executorStartedAgainAfterItsLooperQuitDoesNotThrow() throws Exception {
        LooperExecutor executor = new LooperExecutor();
        executor.startLooper();
        executor.stopLooper();
        // Waits up to 5 s for the looper's thread to end before starting again.
        executor.join(5000);
        executor.startLooper();
    }
}
