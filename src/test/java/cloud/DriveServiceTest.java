/*
 * Drives DriveService against a local DriveServer stub. The server's URL reaches both the Drive
 * client and the pelvoto.drive system property, and tearDown stops the server and clears that
 * property. Files are uploaded for two camera ids, one recording is deleted and one camera
 * cleared, and count asks the server what is left under each id.
 */
package cloud;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import stubs.drive.DriveServer;

/** Backed-up recordings are uploaded with their camera's id and removed per recording or per camera. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DriveServiceTest {

    private DriveServer server;

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("pelvoto.drive");
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds; getResult then throws if the task is
     * still unfinished.
     */
    private static String await(Task<String> task) throws Exception {
        for (int i = 0; i < 500 && !task.isComplete(); i++) {
            Thread.sleep(10);
        }
        return task.getResult();
    }

    private static int count(Drive drive, String installationId) throws Exception {
        // Matches files by their installationId app property.
        return drive.files().list()
                .setQ("appProperties has { key='installationId' and value='" + installationId + "' }")
                .execute().getFiles().size();
    }

    @Test
    public void deletesRecordingWithItsSnapshotAndClearsCamera() throws Exception {
        // Port 0 lets the server take a free port, read back through getPort.
        server = new DriveServer(0);
        server.start();
        String root = "http://127.0.0.1:" + server.getPort() + "/";
        System.setProperty("pelvoto.drive", root);
        // Camera mode's credential: the access token the server's token exchange handed it.
        Drive drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                new GoogleCredential().setAccessToken("stub-accesstoken:owner@example.com"))
                .setRootUrl(root).setApplicationName("test").build();
        DriveService service = new DriveService(drive);

        File file = File.createTempFile("recording", ".mp4");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        String video = "20240101_100000_cam1_motion.mp4";
        String snapshot = "20240101_100000_cam1.jpg";
        // The snapshot and the video each name the other in the last argument, so deleting the
        // video also removes the snapshot.
        await(service.uploadFile("Kitchen", "cam1", snapshot, file, "image/jpeg", video));
        await(service.uploadFile("Kitchen", "cam1", video, file, "video/mp4", snapshot));
        // A second cam1 recording that must survive the deletion.
        await(service.uploadFile("Kitchen", "cam1", "20240101_110000_cam1_sound.mp4", file, "video/mp4", "x.jpg"));
        await(service.uploadFile("Hall", "cam2", "20240101_100000_cam2_manual.mp4", file, "video/mp4", "y.jpg"));

        service.deleteRecording("cam1", video);
        // Drive calls run in order, so this upload ends after the deletion.
        await(service.uploadFile("Hall", "cam2", "20240101_120000_cam2_manual.mp4", file, "video/mp4", "z.jpg"));
        // cam1 keeps only the sound recording, and cam2 holds its two manual ones.
        assertEquals(1, count(drive, "cam1"));
        assertEquals(2, count(drive, "cam2"));

        service.clearRemoteFiles("cam2");
        // Awaiting this upload waits out the clearing, and it gives cam1 a second file again.
        await(service.uploadFile("Kitchen", "cam1", snapshot, file, "image/jpeg", video));
        assertEquals(0, count(drive, "cam2"));
        assertEquals(2, count(drive, "cam1"));
    }
}
