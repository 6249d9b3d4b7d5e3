/*
 * Tells the user the camera is suspended by heat, showing the current and resume temperatures in
 * both Celsius and Fahrenheit. The two integers travel through the fragment arguments, and the OK
 * button only dismisses the dialog.
 */
package app.core;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

public class OverheatDialog extends AppCompatDialogFragment {

    private static void onOkClicked(DialogInterface dialog, int which) {
        // do nothing
    }

    public static OverheatDialog newInstance(int temperature, int threshold) {
        OverheatDialog dialogFragment = new OverheatDialog();

        Bundle args = new Bundle();
        args.putInt("temperature", temperature);
        args.putInt("threshold", threshold);

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        int temperature = getArguments().getInt("temperature");
        int threshold = getArguments().getInt("threshold");

        // Both values are in tenths of a degree Celsius, and integer division truncates. For
        // example, temperature 455 gives 455/10 = 45℃ and 455*9/50 + 32 = 81 + 32 = 113℉.
        builder.setMessage("Camera overheated - suspended until temperature " +
                (temperature/10) + "\u2103/" + ((temperature * 9)/50 + 32) + "\u2109 decreases to " +
                (threshold/10) + "\u2103/" + ((threshold * 9)/50 + 32) + "\u2109.")
                .setNeutralButton("OK", OverheatDialog::onOkClicked);

        return builder.create();
    }
}
