package cloud;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Backs up a camera's recordings to the signed-in user's Google Drive and removes them again.
 * Each uploaded file carries the camera's installation id and the name of the file it belongs with
 * (a snapshot's recording, a recording's snapshot) as app properties, by which they are found
 * later. Drive calls run one at a time on a thread of their own.
 * The service's address is the setting "pelvoto.drive" (a system property), by default a Drive
 * stand-in on this machine.
 */
public class DriveService {

    private static final String TAG = "DriveService";
    private static final String ROOT_URL = "http://127.0.0.1:3001/";

    private final Drive drive;
    /**
     * One thread: uploads and deletes run one at a time, in the order they were queued.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public DriveService(Drive drive) {
        // The caller's client, pointed at the address of the setting.
        HttpRequestFactory requests = drive.getRequestFactory();
        // The client is rebuilt from the caller's transport, JSON factory and request initializer.
        // Whatever the initializer sets on each request still applies; only the root URL changes.
        this.drive = new Drive.Builder(requests.getTransport(), drive.getJsonFactory(), requests.getInitializer())
                .setRootUrl(System.getProperty("pelvoto.drive", ROOT_URL))
                .setApplicationName(drive.getApplicationName())
                .build();
    }

    /**
     * Uploads a file of a camera; the task gives the new Drive file's id.
     */
    public Task<String> uploadFile(String cameraName, String installationId, String name, java.io.File file,
                                   String mimeType, String relatedName) {
        return Tasks.call(executor, () -> {
            Map<String, String> properties = new HashMap<>();
            properties.put("installationId", installationId);
            properties.put("related", relatedName);

            File metadata = new File()
                    .setName(name)
                    .setMimeType(mimeType)
                    .setDescription(cameraName)
                    .setAppProperties(properties);

            Drive.Files.Create create = drive.files().create(metadata, new FileContent(mimeType, file));
            // Sends the whole file in one request rather than through a resumable upload session.
            create.getMediaHttpUploader().setDirectUploadEnabled(true);
            // Only the id is asked back. If the call throws, the task fails with that exception.
            return create.setFields("id").execute().getId();
        });
    }

    /**
     * Deletes every file of a camera.
     */
    public void clearRemoteFiles(String installationId) {
        // Runs after every upload queued before it, since both use the same thread.
        executor.execute(() -> delete(property("installationId", installationId)));
    }

    /**
     * Deletes a recording of a camera and the snapshot that goes with it.
     */
    public void deleteRecording(String installationId, String fileName) {
        executor.execute(() -> {
            // The first round removes the recording by name. The second removes files whose
            // "related" property names it, which is its snapshot.
            delete(property("installationId", installationId) + " and name = '" + quote(fileName) + "'");
            delete(property("installationId", installationId) + " and " + property("related", fileName));
        });
    }

    /**
     * Deletes the files the query finds. Deleting shifts the listing, so each round lists from
     * the start again until no further page is left.
     */
    private void delete(String query) {
        try {
            FileList files;
            do {
                files = drive.files().list()
                        .setQ(query)
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id)")
                        .execute();
                for (File file : files.getFiles()) {
                    drive.files().delete(file.getId()).execute();
                }
            } while (files.getNextPageToken() != null);
        } catch (IOException e) {
            // A failure ends this deletion. Files not yet deleted stay and are not tried again.
            Log.d(TAG, "delete failed: " + e);
        }
    }

    private static String property(String key, String value) {
        // Example: property("related", "a'b") gives appProperties has { key='related' and
        // value='a\'b' }.
        return "appProperties has { key='" + key + "' and value='" + quote(value) + "' }";
    }

    private static String quote(String value) {
        // Backslashes are doubled first, so the backslash put before a quote is not doubled again.
        // Example: it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
