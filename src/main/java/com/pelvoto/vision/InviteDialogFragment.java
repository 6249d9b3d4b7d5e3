/*
 * Shows a dialog asking the user to send invitations, with the invite limit and the number already
 * sent built into its message, and records open, invite and cancel as analytics events.
 * newInstance stores both numbers in the arguments, onCreateDialog reads them back, and the
 * positive button hands off to the host activity's sendInvitation.
 */
package com.pelvoto.vision;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.gms.analytics.HitBuilders;

public class InviteDialogFragment extends AppCompatDialogFragment {


    /**
     * The host activity must implement MainActivityCallbacks, or the cast below throws.
     */
    private void onInviteConfirmed(DialogInterface dialog, int id) {
        ((PelvotoApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("InviteDialogFragment")
                .setAction("invite")
                .build());

        ((MainActivityCallbacks) getActivity()).sendInvitation();
    }

    /**
     * Cancel only records the event; the dialog closes on the button press by itself.
     */
    private void onInviteCancelled(DialogInterface dialog, int id) {
        ((PelvotoApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("InviteDialogFragment")
                .setAction("cancel")
                .build());
    }

    /**
     * The values go into the arguments bundle, not fields, so they survive the dialog being
     * recreated.
     */
    public static InviteDialogFragment newInstance(int numberOfInvites, int inviteLimit) {
        InviteDialogFragment f = new InviteDialogFragment();

        // Supply input as an argument
        Bundle args = new Bundle();
        args.putInt("numberOfInvites", numberOfInvites);
        args.putInt("inviteLimit", inviteLimit);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        ((PelvotoApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("InviteDialogFragment")
                .setAction("open")
                .build());

        // Set the dialog message
        int numberOfInvites = getArguments().getInt("numberOfInvites");
        int inviteLimit = getArguments().getInt("inviteLimit");
        // With a limit of 5 and 3 invites sent, the text is message1, then " 5 (3 ", then
        // message2, then ") ", then message3; the positive button reuses message1 as its label.
        builder.setMessage(getString(R.string.invite_dialog_cameraname_message1) + " "
                + inviteLimit + " (" + numberOfInvites + " " + getString(R.string.invite_dialog_cameraname_message2) + ") "
                + getString(R.string.invite_dialog_cameraname_message3))
                // Set the action buttons
                .setPositiveButton(R.string.invite_dialog_cameraname_message1, (dialog, id) -> onInviteConfirmed(dialog, id))
                .setNegativeButton(R.string.dialog_cancel, (dialog, id) -> onInviteCancelled(dialog, id));

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
