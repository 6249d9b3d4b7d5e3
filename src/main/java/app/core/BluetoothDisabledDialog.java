/*
 * Shows a two-button alert asking the user to turn Bluetooth on. Enable sends the system request
 * to enable Bluetooth through the hosting activity. Cancel only closes the dialog, since alert
 * buttons dismiss it by default. newInstance sets no arguments, so nothing has to be restored when
 * the fragment is recreated.
 */
package app.core;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

public class BluetoothDisabledDialog extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage("Bluetooth disabled. Please enable to receive sensor data.")
                .setPositiveButton("Enable", this::onEnableClicked)
                .setNegativeButton("Cancel", BluetoothDisabledDialog::onCancelClicked);

        return builder.create();
    }

    /**
     * The system prompt lets the user refuse, so Bluetooth may still be off afterwards; the
     * activity then receives a cancelled result for this request code.
     */
    private void onEnableClicked(DialogInterface dialog, int which) {
        // Start activity to enable bluetooth
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Started by the activity, whose onActivityResult tells this request apart by code 13210.
        getActivity().startActivityForResult(intent, 13210);
    }

    private static void onCancelClicked(DialogInterface dialogInterface, int i) {
        // Do nothing
    }

    public static BluetoothDisabledDialog newInstance() {
        return new BluetoothDisabledDialog();
    }
}
