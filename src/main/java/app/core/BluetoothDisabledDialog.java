package app.core;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Prompts the user to turn Bluetooth on so sensor data can be received.
 */
public class BluetoothDisabledDialog extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.h("Bluetooth disabled. Please enable to receive sensor data.")
                .q("Enable", this::onEnableClicked)
                .k("Cancel", BluetoothDisabledDialog::onCancelClicked);

        return builder.a();
    }

    private void onEnableClicked(DialogInterface dialog, int which) {
        // Start activity to enable bluetooth
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 13210 is how onActivityResult tells this enable request apart from others.
        startActivityForResult(intent, 13210);
    }

    /**
     * Cancel leaves Bluetooth off and just lets the dialog close.
     */
    private static void onCancelClicked(DialogInterface dialogInterface, int i) {
        // Do nothing
    }

    public static BluetoothDisabledDialog newInstance() {
        return new BluetoothDisabledDialog();
    }
}
