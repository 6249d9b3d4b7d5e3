/*
 * Shows a confirmation dialog that, on Delete, sends a delete_recordings message to every camera
 * listed by the injected AnalyticsTracker over the socket service and clears that camera's remote
 * Drive files; Cancel only lets the dialog close.
 */
package com.pelvoto.vision;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import cloud.DriveService;

public class DeleteRecordingsDialog extends androidx.appcompat.app.AppCompatDialogFragment {

    /**
     * Set by visit(this) in onCreateDialog; null until the dialog is created.
     */
    AnalyticsTracker adapter;

    public DeleteRecordingsDialog() {
    }

    /**
     * The hosting activity must be a MainActivity, since it is cast to one for injection and
     * services.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        ((MainActivity) getActivity()).getAppComponent().visit(this); // inject adapter

        builder.setMessage(R.string.delete_dialog_message)
                .setPositiveButton(R.string.delete_dialog_delete, (dialog, id) -> deleteRecordings(dialog, id))
                .setNegativeButton(R.string.dialog_cancel, (dialog, id) -> onCancelClicked(dialog, id));

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private void deleteRecordings(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id)
    {

        final SocketIOService service = ((MainActivity) getActivity()).getSocketService();
        final DriveService driveService = ((MainActivity) getActivity()).getDriveService();

        // Without the socket service nothing is deleted, Drive files included.
        if(service == null) {
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++)
        {
            Camera cameraInfo = adapter.getItem(i);

            // Builds {"message_type":"delete_recordings","to":<camera id>}; if a put fails, the
            // message is still sent with the fields added so far.
            final JSONObject object = new JSONObject();
            try {
                object.put("message_type", "delete_recordings");
                object.put("to", cameraInfo.getCameraId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            service.sendMessage(object);

            // Drive files are cleared only when a DriveService exists, independently of the socket
            // message.
            if(driveService != null)
            {
                driveService.clearRemoteFiles(cameraInfo.getCameraId());
            }
        }
    }

    private static void onCancelClicked(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id)
    {

    }

    public static DeleteRecordingsDialog newInstance() {
        return new DeleteRecordingsDialog();
    }

}
