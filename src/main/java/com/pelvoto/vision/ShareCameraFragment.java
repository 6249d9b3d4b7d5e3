/*
 * Shows the email addresses one camera is shared with and lets the user add or remove them. The
 * share button checks the address, adds it to the list and builds a short dynamic link; when the
 * link is ready, a send_email command goes out over the socket service and the whole list is
 * pushed. A left swipe removes an address at once but holds it in pendingDeletedEmails behind an
 * undo snackbar; the full list is pushed only when the snackbar times out or the fragment is
 * destroyed. sharedUsersAdapter is the list that every push sends. The socket service is taken in
 * onAttach and cleared in onDetach.
 */
package com.pelvoto.vision;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ShareCameraListAdapter;

public class ShareCameraFragment extends Fragment {
    private RecyclerView recyclerView;
    private String cameraId;
    private String cameraName;
    private AppCompatTextView emptyText;
    /**
     * Taken from MainActivity in onAttach and set to null in onDetach; pushSharedUsers and the
     * email send do nothing while it is null.
     */
    private SocketIOService socketService;
    private Snackbar undoSnackbar;
    /**
     * Addresses swiped away since the last push; undo re-adds all of them, and resetPendingDeletes
     * clears them once the list has been pushed.
     */
    private final ArrayList<String> pendingDeletedEmails = new ArrayList<>();
    private AppCompatAutoCompleteTextView emailField;

    private Tracker tracker;

    /**
     * Both injected fields are filled by the component visit in onCreateView, so they cannot be
     * used before that call.
     */
    @Inject
    ShareCameraListAdapter sharedUsersAdapter;
    @Inject
    AnalyticsTracker cameraAdapter;

    /**
     * Checks the activity's socket service, while pushSharedUsers sends through the socketService
     * field. If either check fails, the pending list is kept as well, because the clear is skipped
     * with the push.
     */
    private void resetPendingDeletes() {
        if (getActivity() == null) {
            return;
        }
        if (((MainActivity) getActivity()).getSocketService() == null) {
            return;
        }
        pushSharedUsers();
        pendingDeletedEmails.clear();
    }

    /**
     * The "id" and "name" keys written here are read back in onCreateView.
     */
    public static ShareCameraFragment newInstance(String cameraId, String cameraName) {
        ShareCameraFragment ret = new ShareCameraFragment();

        Bundle b = new Bundle();
        b.putString("id", cameraId);
        b.putString("name", cameraName);
        ret.setArguments(b);
        return ret;
    }

    /**
     * Reads only the address column of contact email rows. Duplicates among contacts are kept,
     * because only camera addresses are checked against the list.
     */
    private void loadEmailSuggestions() {
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS};
        String selection = ContactsContract.CommonDataKinds.Email.MIMETYPE + "=?";
        String[] args = new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, selection, args, null);
        List<String> emails = new ArrayList<>();
        while (cursor.moveToNext()) {
            String address = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
            emails.add(address);
            Log.d("ShareCameraFragment", "contact email2 " + address);
        }
        cursor.close();
        // Shared-with addresses of every camera are offered, not just this one, so an address shared on another
        // camera can be picked quickly.
        for (int i = 0; i < cameraAdapter.getCount(); i++) {
            Camera cameraItem = cameraAdapter.getItem(i);
            for (String user : cameraItem.getSharedWith()) {
                if (!emails.contains(user)) {
                    emails.add(user);
                }
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.rowlayout_emailautocompletion, R.id.sharecameralist_autocomplete, emails);

        // With a threshold of 1, suggestions appear after the first typed character.
        emailField.setThreshold(1);
        emailField.setAdapter(adapter);
    }

    /**
     * Only left swipes are allowed, so the right-swipe drawing branch in onChildDraw is reached only for a
     * dX of zero or above.
     */
    private void setupSwipeToDelete() {
        // A drag-direction value of 0 turns off moving rows, so only swiping is handled.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                    Paint paint;
                    Drawable background;
                    Bitmap deleteIcon;
                    // Paint, background, icon and margin are built on the first onChildDraw and
                    // then reused for every later frame.
                    boolean initialized;
                    int iconMargin;

                    private Bitmap drawableToBitmap (Drawable drawable) {
                        // The bitmap takes the drawable's intrinsic size, so the icon is drawn at
                        // its resource size and not stretched to the row.
                        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                        return bitmap;
                    }

                    private void initResources() {
                        background = new ColorDrawable(Color.LTGRAY);

                        paint = new Paint();
                        paint.setColor(Color.DKGRAY);
                        paint.setStyle(Paint.Style.FILL);

                        // Converts 18dp to pixels, rounding to the nearest: with a density of 2.0,
                        // 18 * 2.0 + 0.5 = 36.5, cast to 36.
                        iconMargin = (int)(18 * getResources().getDisplayMetrics().density + 0.5f);

                        Drawable deleteDraw = getResources().getDrawable(R.drawable.ic_delete_white_36dp);
                        deleteIcon = drawableToBitmap(deleteDraw);
                        initialized = true;
                    }

                    // Restores every pending address, not only the one at position, then scrolls
                    // to the position captured at the first swipe. Clearing undoSnackbar makes the
                    // next swipe build a new snackbar.
                    private void restoreDeleted(final int position, final View view) {
                        for (String item : pendingDeletedEmails) {
                            Log.d("ShareCameraFragment", "undo " + item);
                            sharedUsersAdapter.add(item);
                        }
                        pendingDeletedEmails.clear();
                        recyclerView.scrollToPosition(position);
                        undoSnackbar = null;
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                        return ItemTouchHelper.LEFT;
                    }

                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                        View itemView = viewHolder.itemView;
                        // A holder that has lost its adapter position is skipped, so nothing is
                        // drawn for a row being removed.
                        int pos = viewHolder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) {
                            // view holder no longer has an adapter position
                            return;
                        }

                        if (!initialized) {
                            initResources();
                        }

                        if (dX < 0) {
                            // background for swipe left
                            background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                            background.draw(c);

                            // The icon appears only once the row has moved further than icon width
                            // plus margin: with a 72px icon and 36px margin, dX must go below
                            // -108.
                            if (Math.abs(dX) > deleteIcon.getWidth() + iconMargin) {
                                // icon
                                c.drawBitmap(deleteIcon,
                                        (float) itemView.getRight() - deleteIcon.getWidth() - iconMargin,
                                        (float) itemView.getTop() + ((float) itemView.getBottom() - (float) itemView.getTop() - deleteIcon.getHeight()) / 2,
                                        paint);
                            }
                        }
                        else {
                            // background for swipe right
                            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + (int) dX, itemView.getBottom());
                            background.draw(c);

                            if (Math.abs(dX) > deleteIcon.getWidth() + iconMargin) {
                                // icon
                                c.drawBitmap(deleteIcon,
                                        (float) itemView.getLeft() + iconMargin,
                                        (float) itemView.getTop() + ((float) itemView.getBottom() - (float) itemView.getTop() - deleteIcon.getHeight()) / 2,
                                        paint);
                            }
                        }
                        // Called after the background so the row itself is drawn over it and moved
                        // by dX.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        // The row leaves the adapter at once, but the server sees the change only
                        // when the snackbar times out.
                        final int pos = viewHolder.getAdapterPosition();
                        final String item = sharedUsersAdapter.getItem(pos);

                        sharedUsersAdapter.remove(item);
                        pendingDeletedEmails.add(item);

                        // A later swipe reuses the shown snackbar and restarts its time, so its
                        // undo action still scrolls to the position of the first swipe.
                        if (undoSnackbar != null) {
                            undoSnackbar.setDuration(Snackbar.LENGTH_LONG);
                            undoSnackbar.show();
                        }
                        else {
                            undoSnackbar = Snackbar.make(recyclerView, getString(R.string.deleted_recording), Snackbar.LENGTH_LONG)
                                .setAction(R.string.undo_delete_recording, view -> restoreDeleted(pos, view))
                                .addCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onDismissed(Snackbar snackbar, int componentEvent) {
                                        super.onDismissed(snackbar, componentEvent);
                                        // Only a timeout pushes the list; an undo tap or another
                                        // dismissal leaves the pending list to restoreDeleted or
                                        // onDestroy.
                                        if (componentEvent == DISMISS_EVENT_TIMEOUT) {
                                            resetPendingDeletes();
                                            // The empty text is shown only after the deletion is
                                            // pushed, not as soon as the last row is swiped away.
                                            if (sharedUsersAdapter.getItemCount() <= 0) {
                                                emptyText.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                });
                            undoSnackbar.show();
                        }
                    }
                };

        new ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView);
    }

    /**
     * Sends the whole current list, not a change, as an update_camerasettings message addressed to
     * the camera id. The JSON is built even when no socket is set, then dropped.
     */
    private void pushSharedUsers() {
        JSONArray sharedWithUsers = new JSONArray();

        JSONObject command = new JSONObject();
        try {
            for (int i = 0; i < sharedUsersAdapter.getItems().size(); i++) {
                String email = sharedUsersAdapter.getItems().get(i);
                JSONObject item = new JSONObject();
                item.put("user_email", email);
                sharedWithUsers.put(item);
            }
            command.put("message_type", "update_camerasettings");
            command.put("to", cameraId);
            command.put("shared_with_users", sharedWithUsers);
        }catch (JSONException je) {
            je.printStackTrace();
        }

        if (socketService == null) {
            return;
        }
        socketService.sendMessage(command);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host activity is a MainActivity; the service may still be null here, which
        // pushSharedUsers and the email send handle.
        socketService = ((MainActivity) getActivity()).getSocketService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View ret = inflater.inflate(R.layout.fragment_sharecamera, container, false);

        ((MainActivity) getActivity()).getAppComponent().visit(this);

        // Kept for the share event sent once an invitation goes out.
        tracker = ((PelvotoApplication) getActivity().getApplication()).getTracker();

        cameraId = getArguments().getString("id");
        cameraName = getArguments().getString("name");
        // Every camera with a matching id adds its shared-with addresses, so if ids repeat, emails may be added
        // more than once.
        for (int i = 0; i < cameraAdapter.getCount(); i++) {
            if (cameraAdapter.getItem(i).getCameraId().equals(cameraId)) {
                sharedUsersAdapter.addAll(cameraAdapter.getItem(i).getSharedWith());
            }
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView = ret.findViewById(R.id.sharecamera_recyclerview);
        // The list's own size does not change with its contents, so adding or removing rows skips
        // a full relayout.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        recyclerView.setAdapter(sharedUsersAdapter);

        emailField = ret.findViewById(R.id.sharecamera_email);
        AppCompatButton shareButton = ret.findViewById(R.id.sharecamera_sharebutton);
        emptyText = ret.findViewById(R.id.sharecamera_text);
        // Shows the empty text when the camera starts with no shared addresses; the share button
        // hides it again.
        if (sharedUsersAdapter.getItemCount() <= 0) {
            emptyText.setVisibility(View.VISIBLE);
        }

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Request code 2 is the one onRequestPermissionsResult checks before loading
            // suggestions.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 2);
        } else {
            loadEmailSuggestions();
        }
        shareButton.setOnClickListener(new View.OnClickListener() {
            private boolean isValidEmail(String email) {
                // The empty check comes before the pattern match, so an empty field is rejected
                // without matching.
                if (email.isEmpty()) {
                    return false;
                }
                return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
            }

            // The invitation goes to the address that was added to the list, even if the field
            // was edited while the link was made.
            private void onDynamicLinkCreated(String currentUser, String email, boolean alreadyShared, Task<com.google.firebase.dynamiclinks.ShortDynamicLink> task) {
                // If the socket is gone, the return skips clearing the field and pushing, so the
                // new address stays only in the local list.
                if (task.isSuccessful()) {
                    // Short link created
                    Uri shortLink = task.getResult().getShortLink();

                    JSONObject emailCommand = new JSONObject();
                    String emailText = getString(R.string.sharecamera_email_text,
                            currentUser, cameraName, email, shortLink.toString());

                    try {
                        emailCommand.put("message_type", "send_email");
                        emailCommand.put("to", cameraId);
                        emailCommand.put("email_to", email);
                        emailCommand.put("email_subject", getString(R.string.sharecamera_email_title));
                        emailCommand.put("email_text", emailText);
                    }catch (JSONException je) {
                        je.printStackTrace();
                    }

                    if (socketService == null) {
                        return;
                    }
                    socketService.sendMessage(emailCommand);
                    emailField.getText().clear();
                    pushSharedUsers();
                    tracker.send(new HitBuilders.EventBuilder().setCategory("ShareCameraFragment").setAction("shareCamera").build());
                } else {
                    Log.e("ShareCameraFragment", "unable to create dynamic link");
                    // Nothing was sent, so a new address leaves the list again and stays in the field.
                    if (!alreadyShared) {
                        sharedUsersAdapter.remove(email);
                    }
                    if (sharedUsersAdapter.getItemCount() <= 0) {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(emailField.getContext(), R.string.sharecamera_linkerror, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onClick(View v) {
                // The field text is read again for the adapter and the link, while the email
                // captured here goes to the listener.
                if (isValidEmail(emailField.getText().toString())) {
                    final String email = emailField.getText().toString();
                    // Checked before the add, so a failed link removes only an address that was
                    // not in the list before.
                    final boolean alreadyShared = sharedUsersAdapter.getItems().indexOf(email) >= 0;

                    sharedUsersAdapter.add(emailField.getText().toString());
                    emptyText.setVisibility(View.GONE);

                    final String user = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
                    // The link carries the camera id, the encoded name, the email and the sender's
                    // display name, and asks Android clients for at least version 302.
                    com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance().createDynamicLink()
                            .setLink(Uri.parse("https://www.share.example/share_camera" +
                                    "?id=" + cameraId + "&name=" + Uri.encode(cameraName) +
                                    "&email=" + Uri.encode(emailField.getText().toString()) + "&from_user=" + Uri.encode(user)))
                            .setDomainUriPrefix("https://links.share.example")
                            .setAndroidParameters(new com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters.Builder("com.pelvoto.vision")
                                    .setMinimumVersion(302).build())
                    .buildShortDynamicLink().addOnCompleteListener(task -> onDynamicLinkCreated(user, email, alreadyShared, task));
                }
                else {
                    Toast.makeText(getContext(), R.string.sharecamera_invalidemail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        setupSwipeToDelete();
        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dismiss() is not a timeout, so the snackbar callback will not push; resetPendingDeletes
        // is called directly so swiped deletions still reach the server.
        if (undoSnackbar != null) {
            undoSnackbar.dismiss();
            resetPendingDeletes();
        }
        ((MainActivity) getActivity()).setDetailVisible(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference makes a link completing after detach return before sending
        // anything.
        socketService = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 2:
                // Suggestions load only if there is at least one result and every result is
                // granted; an empty result, as from a cancelled request, loads nothing.
                if (grantResults.length >= 1) {
                    for (int granted : grantResults) {
                        if (granted != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    loadEmailSuggestions();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        // Paired with onDestroy, which sets detail visibility back to false.
        super.onStart();
        ((MonitorFragment.MonitorHost) getActivity()).setDetailVisible(true);

        // A local tracker is used for the screen-view hit, so the tracker field set in
        // onCreateView is not needed here.
        Tracker tracker = ((PelvotoApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName("ShareCameraFragment");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
