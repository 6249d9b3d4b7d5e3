/*
 * Shows recorded events in a RecyclerView with a fast-scroll handle, opens a PlaybackFragment when
 * a row is tapped, and lets the user swipe rows away with an undo snackbar. selectEvent copies the
 * chosen event's file name, owner and length into fields and remembers its position. The tap
 * handler and the playback swipe callbacks both use those fields, and the position is kept in the
 * saved state across recreation. Swiped records collect in a pending list: undo puts them back,
 * and a snackbar timeout sends delete messages over the socket service and to the drive service.
 */
package com.pelvoto.vision;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.futuremind.recyclerviewfastscroll.viewprovider.DefaultScrollerViewProvider;
import com.futuremind.recyclerviewfastscroll.viewprovider.ViewBehavior;
import com.futuremind.recyclerviewfastscroll.viewprovider.VisibilityAnimationManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.OverheatDialog;
import cloud.DriveService;

public class EventListFragment extends Fragment implements AdapterView.OnItemClickListener,
        EventListAdapter.OnDataChangedListener, PlaybackFragment.SwipeListener {

    /**
     * Records swiped away but not yet deleted. Undo re-adds them and the snackbar timeout deletes
     * them; both then clear the list.
     */
    private final ArrayList<EventRecord> recordings = new ArrayList<>();
    EventListAdapter adapter;
    /**
     * Camera entries, searched by camera id to find the owner of the selected event.
     */
    AnalyticsTracker cameraAdapter;
    /**
     * Adapter position of the last successfully selected event; the playback swipes step from it
     * by one.
     */
    private int position;
    private RecyclerView recyclerView;
    private String eventName;
    private String eventOwner;
    private long eventLength;
    private TextView emptyView;

    /**
     * Reused by later swipes while it exists; only undo sets it back to null.
     */
    private Snackbar undoSnackbar;

    private PlaybackFragment playbackFragment;

    public EventListFragment() {
        // Required empty public constructor
    }

    // Returns true on success
    private boolean selectEvent(int position) {
        // Fails and returns false in two cases: an IndexOutOfBoundsException raised by the
        // lookups, which is logged, or an owning camera in overheat suspension. position changes
        // only on success.
        Log.d("EventListFragment", "getEvent position " + position);
        try {
            eventName = adapter.getEvent(position).getFileName();
            eventOwner = adapter.getEvent(position).getDeviceName();
            eventLength = adapter.getEvent(position).getFileLength();

            // If no camera id matches the owner, the camera at index 0 is used for the checks
            // below.
            int cameraPosition = 0;
            for (int i = 0; i < cameraAdapter.getCount(); i++) {
                String cameraId = cameraAdapter.getItem(i).getCameraId();
                if (cameraId.equals(eventOwner)) {
                    cameraPosition = i;
                    break;
                }
            }

            int cameraCount = ((MainActivity) getActivity()).getLicensedCameraCount();
            if (cameraAdapter.getCount() > cameraCount) {
                long activeTime = cameraAdapter.getItem(cameraPosition).getLastSeen();
                for (int i = 0; i < cameraAdapter.getCount(); i++) {
                    if (i == cameraPosition) {
                        continue;
                    }
                    long cameraTime = cameraAdapter.getItem(i).getLastSeen();
                    int order = cameraTime < activeTime ? -1 : (cameraTime == activeTime ? 0 : 1);
                }
            }

            //  Is camera currently in passive / suspended mode?
            if (cameraAdapter.getItem(cameraPosition).isOverheatSuspended()) {
                // The dialog shows the camera's battery temperature against a fixed threshold of
                // 500, and the selection fails so nothing plays.
                int overheatThreshold = 500;
                OverheatDialog dialog = OverheatDialog.newInstance(
                        cameraAdapter.getItem(cameraPosition).getBatteryTemperature(), overheatThreshold);
                dialog.show(getFragmentManager(), "OverheatSuspendedDialogFragment");
                return false;
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e("EventListFragment", e.getMessage());
            return false;
        }
        // Reached only on success, so a failed swipe keeps stepping from the last good event.
        this.position = position;
        return true;
    }

    private void setupSwipeToDelete() {

        // Only left swipes are enabled, both in this constructor and in getSwipeDirs. Dragging
        // rows is off: dragDirs is 0 and onMove returns false.
        ItemTouchHelper.SimpleCallback swipeController = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT) {
            // Swipe to delete
            @Override
            public int getSwipeDirs(RecyclerView recyclerView,
                         RecyclerView.ViewHolder viewHolder) {
                return ItemTouchHelper.LEFT;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView,
                             RecyclerView.ViewHolder viewHolder,
                             RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(
                    RecyclerView.ViewHolder viewHolder,
                    int swipeDir) {

                // The position is captured for undo's scroll. The record is moved from the adapter
                // into the pending list instead of being deleted now.
                final int pos = viewHolder.getAdapterPosition();

                //  Get recording to be deleted
                EventRecord record = adapter.getEvent(pos);

                adapter.removeEvent(record);
                recordings.add(record);

                // When a snackbar already exists, the record joins the pending list and the same
                // snackbar is shown again. One timeout then deletes every pending record, and one
                // undo restores them all.
                if (undoSnackbar != null) {
                    undoSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    undoSnackbar.show();
                    return;
                }

                //  Show delete action snackbar with undo option
                undoSnackbar = Snackbar.make(recyclerView, getString(R.string.deleted_recording),
                        Snackbar.LENGTH_LONG)
                        .setAction(R.string.undo_delete_recording, v ->
                                undoDelete(pos, v)).addCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                super.onDismissed(snackbar, event);

                                // Only a timeout commits the deletion. Dismissal by the undo
                                // action, by a swipe or by a newer snackbar leaves the pending
                                // list as it is.
                                if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT) {

                                    if (getActivity() == null) return;

                                    SocketIOService socket =
                                            ((MainActivity) getActivity()).getSocketService();
                                    DriveService service =
                                            ((MainActivity) getActivity()).getDriveService();

                                    // Without a socket service nothing is sent and the pending
                                    // records stay in the list.
                                    if (socket == null) return;

                                    for (EventRecord r : recordings) {
                                        Log.d("EventListFragment", "delete recording " + r.getFileName());
                                        // Each message is addressed to the owning device and names
                                        // the recording and its snapshot. On a JSONException the
                                        // trace is printed and the partly filled object is still
                                        // sent.
                                        JSONObject json = new JSONObject();
                                        try {
                                            json.put("message_type", "delete_recording");
                                            json.put("to", r.getDeviceName());
                                            json.put("name", r.getFileName());
                                            json.put("snapshot_name", r.getThumbnail());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        socket.sendMessage(json);

                                        // The drive copy is deleted only when a drive service
                                        // exists; the socket message is sent either way.
                                        if (service != null) {
                                            service.deleteRecording(r.getDeviceName(),
                                                    r.getFileName());
                                        }
                                    }

                                    recordings.clear();
                                }
                            }
                        });

                undoSnackbar.show();
            }

            // Re-adds every pending record, then scrolls to the position captured by the swipe
            // that created this snackbar, because the action lambda holds that first pos.
            private void undoDelete(int position, View v) {
                for (EventRecord record : recordings) {
                    Log.d("EventListFragment", "undo " + record.getFileName());
                    adapter.addEvent(record);
                }

                recordings.clear();
                recyclerView.scrollToPosition(position);
                // With the snackbar cleared, the next swipe builds a new one that holds its own
                // position.
                undoSnackbar = null;
            }

            /**
             * Render the delete background and icon underneath the swiped list element.
             */
            Paint iconPaint;
            Drawable background;
            int iconMargin;
            Bitmap icon;
            boolean initialized;

            // Builds the paint, background, margin and icon once, on the first onChildDraw; the
            // initialized flag keeps them for later frames.
            private void initialize() {

                background = new ColorDrawable(Color.LTGRAY);

                iconPaint = new Paint();
                iconPaint.setColor(Color.DKGRAY);
                iconPaint.setStyle(Paint.Style.FILL);

                float density = getResources().getDisplayMetrics().density;
                // Converts 18 dp to pixels with rounding: at density 2.0, 18 × 2 + 0.5 = 36.5,
                // which the cast turns into 36.
                iconMargin = (int) ((density * 18) + 0.5f);
                Drawable deleteIcon = getResources().
                        getDrawable(R.drawable.ic_delete_white_36dp);

                icon = createIconBitmap(deleteIcon);

                initialized = true;
            }

            // Rasterizes the drawable at its intrinsic size so that onChildDraw can draw it as a
            // bitmap with iconPaint.
            private Bitmap createIconBitmap(Drawable drawable) {
                int intrinsicWidth = drawable.getIntrinsicWidth();
                int intrinsicHeight = drawable.getIntrinsicHeight();

                Bitmap iconBitmap =
                        Bitmap.createBitmap(intrinsicWidth, intrinsicHeight,
                                Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(iconBitmap);
                drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
                drawable.draw(c);

                return iconBitmap;
            }

            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState,
                                    boolean isCurrentlyActive) {

                View itemView = viewHolder.itemView;

                // A row already removed from the adapter has no position, so nothing is drawn for
                // it.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                if (!initialized) {
                    initialize();
                }

                // dX is the row's horizontal offset. When it is negative, the background spans
                // from the row's right edge back by |dX|.
                if (dX < 0) {   // Swiping to the left
                    background.setBounds(itemView.getRight() + (int) dX,
                            itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    background.draw(canvas);

                    // The icon appears only once the gap is wider than the icon plus its margin,
                    // and it is centred vertically. Example: for a row with top 100 and bottom 200
                    // and an icon 36 high, top = 100 + (100 − 36) / 2 = 132.
                    if (Math.abs(dX) > icon.getWidth() + iconMargin) {
                        float top =
                                itemView.getTop() + ((float) itemView.getBottom() - itemView.getTop() -
                                        icon.getHeight()) / 2.0F;
                        canvas.drawBitmap(icon, (float) itemView.getRight() - icon.getWidth() -
                                iconMargin, top, iconPaint);
                    }
                } else { //  Swiping to right
                    // A dX of 0 also lands here and gives the background zero width, so nothing
                    // visible is drawn.
                    background.setBounds(itemView.getLeft(),
                            itemView.getTop(), itemView.getLeft() + (int) dX,
                            itemView.getBottom());
                    background.draw(canvas);

                    if (Math.abs(dX) > icon.getWidth() + iconMargin) {
                        float top =
                                itemView.getTop() + ((float) itemView.getBottom() - itemView.getTop() -
                                        icon.getHeight()) / 2.0F;
                        canvas.drawBitmap(icon, (float) itemView.getLeft() + iconMargin, top,
                                iconPaint);
                    }
                }

                // The default drawing then moves the row itself by dX, on top of the background
                // just painted.
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState,
                        isCurrentlyActive);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeController);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onSwipeRight() {
        // Moves to the next adapter position. Playback restarts only if selectEvent succeeds, and
        // a failed step leaves position unchanged.
        if (selectEvent(position + 1)) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.previous_recording,
                    Toast.LENGTH_SHORT).show();
            playbackFragment.startPlayback(eventName, eventLength, eventOwner);
        }
    }

    @Override
    public void onAttach(Context context) {
        // After this the activity's app component fills the injected fields, which onCreateView
        // needs before it uses the adapter.
        super.onAttach(context);

        ((MainActivity) context).getAppComponent().visit(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the selection so that swipes in a restored playback screen continue from the
        // same event.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("lastPosition");
        }

        //  Gets existing playback fragment if present (e.g. activity restored from bundle)
        playbackFragment = (PlaybackFragment)
                getFragmentManager().findFragmentByTag("PlaybackFragment");

        // A restored PlaybackFragment gets this fragment back as its swipe listener. A new one is
        // passed this fragment through newInstance in onItemClick.
        if (playbackFragment != null) {
            playbackFragment.setSwipeListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_eventlist, container, false);
        emptyView = view.findViewById(R.id.eventlist_empty);

        FastScroller fastScroller = view.findViewById(R.id.fastscroll);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        recyclerView.setAdapter(adapter);

        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewProvider(new DragViewProvider());
        // The adapter reports clicks and data changes here. onDataChanged runs once now so the
        // empty view matches the initial contents.
        adapter.setItemClickListener(this);
        adapter.setLayoutManager(layoutManager);

        setupSwipeToDelete();
        adapter.setChangeListener(this);
        onDataChanged();

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int clickPosition, long id) {
        // Nothing opens when selection fails, for example for a suspended camera.
        if (!selectEvent(clickPosition)) {
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        playbackFragment = PlaybackFragment.newInstance(this, eventName, eventLength, eventOwner);

        //  Display playback fragment on top of existing fragment
        transaction.replace(R.id.fragment_container, playbackFragment, "PlaybackFragment");
        // replace swaps the list out, and the back-stack entry lets Back return to it.
        transaction.addToBackStack(null);
        transaction.commit();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under lastPosition, which onCreate reads back.
        outState.putInt("lastPosition", position);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sends a screen view to the application's analytics tracker each time the fragment
        // starts.
        Tracker mTracker = ((PelvotoApplication) getActivity().getApplication()).getTracker();
        mTracker.setScreenName("EventListFragment");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onSwipeLeft() {
        // Moves to the previous adapter position, under the same rules as onSwipeRight.
        if (selectEvent(position - 1)) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.next_recording,
                    Toast.LENGTH_SHORT).show();
            playbackFragment.startPlayback(eventName, eventLength, eventOwner);
        }
    }

    @Override
    public void onDataChanged() {
        // The empty message shows only when there are no items and the adapter also reports
        // isShowingAll. An empty list while it reports false keeps the message hidden.
        if (adapter.getItemCount() == 0 && adapter.isShowingAll()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    public static Fragment newInstance() {
        return new EventListFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Pair of enter and exit animators bound to a view.
     */
    static class AnimatorPair {

        private AnimatorSet enterAnimator;
        private AnimatorSet exitAnimator;

        AnimatorPair(View view, int animatorResEnter, int animatorResExit) {
            // A resource value of -1 leaves that animator null, so enter and exit skip it.
            if (animatorResEnter != -1) {
                enterAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(view.getContext(),
                        animatorResEnter);
                enterAnimator.setTarget(view);
            }
            if (animatorResExit != -1) {
                exitAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(view.getContext(),
                        animatorResExit);
                exitAnimator.setTarget(view);
            }
        }

        /**
         * Cancels a running exit before starting enter, so the two never run on the view at the
         * same time.
         */
        void enter() {
            if (exitAnimator != null) {
                exitAnimator.cancel();
            }
            if (enterAnimator != null) {
                enterAnimator.start();
            }
        }

        /**
         * The mirror of enter: cancels enter, then starts exit.
         */
        void exit() {
            if (enterAnimator != null) {
                enterAnimator.cancel();
            }
            if (exitAnimator != null) {
                exitAnimator.start();
            }
        }

        static class Builder {

            private final View view;
            private int enterRes;
            private int exitRes;

            Builder(View view) {
                this.view = view;
            }

            AnimatorPair.Builder withEnterAnimator(int resource) {
                this.enterRes = resource;
                return this;
            }

            AnimatorPair.Builder withExitAnimator(int resource) {
                this.exitRes = resource;
                return this;
            }

            AnimatorPair build() {
                return new AnimatorPair(view, enterRes, exitRes);
            }
        }
    }


    /**
     * dragging is set in onHandleGrabbed() and cleared in onHandleReleased(). While it is set,
     * onScrollFinished() does not hide the handle.
     */
    class DragController implements ViewBehavior {

        private final VisibilityAnimationManager animator;
        private final AnimatorPair animators;
        private boolean dragging;

        DragController(VisibilityAnimationManager animator, AnimatorPair animators) {
            this.animator = animator;
            this.animators = animators;
        }

        @Override
        public void onHandleReleased() {
            dragging = false;
            animator.hide();
            animators.exit();
        }

        @Override
        public void onHandleGrabbed() {
            dragging = true;
            animator.show();
            animators.enter();
        }

        @Override
        public void onScrollStarted() {
            // Any scroll shows the handle. onScrollFinished hides it again unless it is being
            // dragged.
            animator.show();
        }

        @Override
        public void onScrollFinished() {
            if (!dragging) {
                animator.hide();
            }
        }
    }

    class DragViewProvider extends DefaultScrollerViewProvider {

        /**
         * provideHandleBehavior builds its animators on this view, so it relies on
         * provideHandleView having run first.
         */
        View itemView;

        @Override
        protected ViewBehavior provideHandleBehavior() {
            // The handle hides after a 2000 ms delay and plays the grab and release animators when
            // touched.
            return new DragController(
                    new VisibilityAnimationManager
                            .Builder(itemView)
                            .withHideDelay(2000)
                            .build(),
                    new AnimatorPair.Builder(itemView)
                            .withEnterAnimator(R.animator.custom_grab)
                            .withExitAnimator(R.animator.custom_release)
                            .build());
        }

        @Override
        protected ViewBehavior provideBubbleBehavior() {
            // The bubble gets no behavior.
            return null;
        }

        @Override
        public View provideHandleView(ViewGroup recyclerView) {
            itemView = super.provideHandleView(recyclerView);
            // Hidden at first; the visibility manager shows it on the first scroll or grab.
            itemView.setVisibility(View.INVISIBLE);
            return itemView;
        }
    }
}
