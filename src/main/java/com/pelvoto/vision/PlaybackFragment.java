/*
 * Plays an MP4 file from a camera fullscreen with ExoPlayer, reading bytes through a data source
 * that the injected presenter opens for the file length and camera id. onStart connects the camera
 * and creates the player and a SourceLoader. onResume seeks to the saved position and gives that
 * loader a fresh PlayerSession, whose renderers come back through onSourceReady. The player is
 * prepared only if that session is still pending, and attachSurface binds the surface once both a
 * renderer and a valid surface exist. onPause releases the player; startPlayback repeats the path
 * for another file, and horizontal flings go to a SwipeListener.
 */
package com.pelvoto.vision;

import android.content.Context;
import android.media.MediaCodec;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.VideoSurfaceView;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer.util.PlayerControl;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The three interfaces deliver surface lifecycle, player state and errors, and video renderer
 * events such as size and first drawn frame; renderer events arrive on the injected handler passed
 * in SourceLoader.
 */
public class PlaybackFragment extends Fragment implements SurfaceHolder.Callback, ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener {

    private static final String TAG = "PlaybackFragment";

    interface SourceCallback {
        void onSessionReady(PlayerSession session);
    }

    /**
     * Carries no data; it is a token compared by identity in onSourceReady, so renderers delivered
     * for a session that onPause or startPlayback has abandoned are ignored.
     */
    final class PlayerSession {

        void attachSource(MediaCodecVideoTrackRenderer videoRenderer, MediaCodecAudioTrackRenderer audioRenderer) {
            onSourceReady(this, videoRenderer, audioRenderer);
        }
    }

    /**
     * Inner class: presenter, fileLength and cameraId are read from the fragment when
     * onSessionReady runs, while the uri is fixed at construction, so a new loader is needed after
     * filename changes, as startPlayback does.
     */
    class SourceLoader implements SourceCallback {

        private final PlaybackFragment fragment;
        private final Uri uri;

        SourceLoader(PlaybackFragment fragment, Uri uri) {
            this.fragment = fragment;
            this.uri = uri;
        }

        @Override
        public void onSessionReady(PlayerSession session) {
            DataChannelSource dataSource = presenter.openDataSource(fileLength, cameraId);

            // The audio and video renderers are both built on this one sample source, which the
            // MP4 extractor parses.
            Extractor extractor = new Mp4Extractor();
            ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, extractor, 2, 2000000);

            // Passing the fragment's handler and the fragment itself routes onVideoSizeChanged,
            // onDrawnToSurface and the decoder callbacks back to this class.
            MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0L, fragment.getHandler(), fragment, 50);
            MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);

            // Delivery is synchronous, so onSourceReady runs before onSessionReady returns.
            session.attachSource(videoRenderer, audioRenderer);
        }
    }

    AudioRouteReceiver audioRouteReceiver;
    HttpDataChannelFragment presenter;
    WebRtcClient webRtcClient;
    Handler handler;

    public ExoPlayer player;
    private VideoSurfaceView surfaceView;
    private Handler getHandler() {
        return handler;
    }

    // State
    private long playerPosition;
    /**
     * These values and playerPosition survive recreation through onSaveInstanceState and are read
     * back in onCreate.
     */
    private long fileLength;
    private String cameraId;
    private String filename;
    /**
     * Separate from the listener parameter of the same name in onPlayerStateChanged; starts true
     * so the first surface binding starts playback.
     */
    private boolean playWhenReady = true;

    // Video renderer the surface is sent to
    private MediaCodecVideoTrackRenderer videoRenderer;

    // Media player variables
    private MediaController mediaController;
    private View shutter;
    private ProgressBar bufferingIndicator;
    private TextView statusText;
    private GestureDetectorCompat gestureDetector;
    private Timer loadingTimer;
    private SwipeListener swipeListener;
    /**
     * Created in onStart and startPlayback; onResume uses it, so it relies on onStart having run
     * first.
     */
    private SourceCallback sourceFactory;
    /**
     * Non-null only while renderers for the current session are awaited; onPause and startPlayback
     * reset it.
     */
    private PlayerSession pendingSession;

    /**
     * Returns without a player when there is no activity or no socket service. Otherwise it marks
     * the stream active, reconnects if needed and creates a player that starts with playWhenReady
     * set. The listener is added whether the player is new or was made in onStart.
     */
    private void ensurePlayer() {
        if (player == null) {
            Log.d(TAG, "player null onResume");

            if (getActivity() == null || ((MainActivity)getActivity()).getSocketService() == null) {
                return;
            }

            presenter.setStreamActive(cameraId, true);

            // Request new media stream
            if (!webRtcClient.isDataOnly(cameraId) || !webRtcClient.isConnected(cameraId)) {
                // Reached unless the peer is both data-only and connected; for example, a
                // connected peer that is not data-only is disconnected, marked so and connected
                // again.
                webRtcClient.disconnectPeer(cameraId);
                webRtcClient.markDisconnected(cameraId);
                webRtcClient.connect(cameraId, true, null);
            }

            // Create a new player
            player = ExoPlayer.Factory.newInstance(2, 500, 3000);
            player.setPlayWhenReady(true);
        }

        player.addListener(this);
    }

    /**
     * The gesture detector sees every event first; only a down event it does not consume toggles
     * the controls. Returning true for all events keeps the view receiving the moves and the
     * release that a fling needs.
     */
    private boolean handleTouch(View view, MotionEvent motionEvent) {
        view.performClick();

        // Pass the touch event to the gesture detector
        if (this.gestureDetector.onTouchEvent(motionEvent)) {
            return true;
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            toggleControls();
        }
        return true;
    }

    /**
     * Called from both surfaceCreated and onSourceReady, so the binding happens on whichever of
     * the two comes last; before that, one of the checks fails and it returns.
     */
    private void attachSurface() {
        Surface surface = surfaceView.getHolder().getSurface();
        if (videoRenderer == null || surface == null || !surface.isValid()) {
            return;
        }
        player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        // playWhenReady is cleared after its first use, so later surface re-creations rebind the
        // surface without forcing play. onPause sets it again for the next player.
        if (playWhenReady) {
            Log.d(TAG, "setPlayWhenReady");
            player.setPlayWhenReady(true);
            playWhenReady = false;
        }
    }

    private SourceCallback createSourceFactory()
    {
        return new SourceLoader(this, Uri.parse(filename));
    }

    /**
     * Shows the loading spinner only if the player has not changed state within 2000 ms. Any state
     * change cancels this timer in onPlayerStateChanged(...).
     */
    private void startBufferingWatchdog() {
        // A new Timer per call; the pending one is cancelled only by onPlayerStateChanged, which
        // also sets this field to null.
        loadingTimer = new Timer();
        loadingTimer.schedule(new TimerTask() {
            private void showLoading() {
                // The spinner appears even when the activity is gone, but the status text needs
                // the activity to reach ConnectivityManager and shows only when there is no active
                // network.
                bufferingIndicator.setVisibility(View.VISIBLE);
                if (getActivity() == null) {
                    return;
                }
                ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager.getActiveNetworkInfo() == null) {
                    statusText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void run() {
                try {
                    // The task runs on the timer thread, so views are changed on the UI thread.
                    // When the fragment is detached, getActivity() is null and the
                    // NullPointerException is caught, so nothing is shown.
                    getActivity().runOnUiThread(() -> showLoading());
                } catch (NullPointerException ignored) {
                }
            }
        }, 2000L);
    }

    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            try {
                // Distances are in pixels. A fling that moves more than 250 vertically is ignored;
                // a horizontal one needs more than 80 and a horizontal speed above 100 per second.
                // Example: x from 500 to 380 gives diffX 120, a left swipe; 380 to 500 gives -120,
                // a right swipe.
                float diffY = Math.abs(event1.getY() - event2.getY());
                float diffX = event1.getX() - event2.getX();
                if (diffY > 250) {
                    return false;
                }
                // Left swipe
                if (diffX > 80 && Math.abs(velocityX) > 100) {
                    Log.d(TAG, "left swipe");
                    if (swipeListener != null) {
                        swipeListener.onSwipeLeft();
                    }
                }
                // Right swipe
                else if (-diffX > 80 && Math.abs(velocityX) > 100) {
                    Log.d(TAG, "right swipe");
                    if (swipeListener != null) {
                        swipeListener.onSwipeRight();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "error on gestures");
            }
            return false;
        }

    }

    public interface SwipeListener {
        void onSwipeRight();

        void onSwipeLeft();
    }

    /**
     * The listener is set on the instance, not in the arguments, so a fragment the system
     * recreates from its Bundle has no swipe listener; the null checks in onFling cover that.
     */
    public static PlaybackFragment newInstance(SwipeListener swipeListener, String filename, long fileLength, String cameraId) {
        PlaybackFragment fragment = new PlaybackFragment();
        fragment.setSwipeListener(swipeListener);
        Bundle args = new Bundle();
        args.putString("filename", filename);
        args.putLong("filelength", fileLength);
        args.putString("cameraid", cameraId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, so a recreated fragment resumes at the
        // saved position; a fresh one starts at 0.
        if (savedInstanceState != null) {
            this.playerPosition = savedInstanceState.getLong("playerPosition");
            this.filename = savedInstanceState.getString("filename");
            this.fileLength = savedInstanceState.getLong("filelength");
            this.cameraId = savedInstanceState.getString("cameraid");
        } else {
            this.playerPosition = 0;
            this.filename = getArguments().getString("filename");
            this.fileLength = getArguments().getLong("filelength");
            this.cameraId = getArguments().getString("cameraid");
        }
        // Injection must run before onCreateView and onStart, which use audioRouteReceiver,
        // presenter and webRtcClient.
        this.gestureDetector = new GestureDetectorCompat(getActivity(), new SwipeGestureListener());

        ((MainActivity)getActivity()).getAppComponent().visit(this);

        ((MainActivityCallbacks)getActivity()).setDrawerEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((MainActivity) getActivity()).getSupportActionBar().hide();
        // Fullscreen and the hidden action bar are undone in onDestroy.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View playbackView = inflater.inflate(R.layout.fragment_playback, container, false);

        playbackView.setOnTouchListener((View v, MotionEvent motionEvent) -> handleTouch(v, motionEvent));

        // Initialize the MediaController
        mediaController = new MediaController(getActivity());
        mediaController.setAnchorView(playbackView);

        shutter = playbackView.findViewById(R.id.shutter);

        VideoSurfaceView surfaceView = (VideoSurfaceView) playbackView.findViewById(R.id.surface_view);
        this.surfaceView = surfaceView;
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // Registers this fragment for surfaceCreated and surfaceDestroyed, which bind and unbind
        // the video surface.
        surfaceHolder.addCallback(this);

        bufferingIndicator = (ProgressBar) playbackView.findViewById(R.id.playback_buffering);
        statusText = (TextView) playbackView.findViewById(R.id.playback_status);

        // Start the buffering watchdog
        startBufferingWatchdog();

        // Paired with audioRouteReceiver.restore() in onDestroy.
        audioRouteReceiver.enableSpeakerphone();

        return playbackView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each step here undoes one made in onCreate, onCreateView or onStart.
        audioRouteReceiver.restore();
        ((MainActivityCallbacks)getActivity()).setDrawerEnabled(true);
        ((MonitorFragment.MonitorHost)getActivity()).setDetailVisible(false);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        (((MainActivity) getActivity()).getSupportActionBar()).show();

        // If the activity is not changing due to configuration change then mark camera as not watched
        if (!getActivity().isChangingConfigurations()) {
            presenter.setStreamActive(cameraId, false);
            presenter.setStreamEnabled(cameraId, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mediaController.hide();
        shutter.setVisibility(View.VISIBLE);

        // playWhenReady is set back to true so the next player starts playing once its surface is
        // bound.
        if (player != null) {
            // Save the position of the stream we are playing so it can be resumed on resume
            playerPosition = player.getCurrentPosition();

            player.release();
            player = null;
            playWhenReady = true;
        }

        // Clearing the session turns any late onSourceReady for it into a no-op, and clearing the
        // renderer stops surfaceDestroyed from messaging the released player.
        pendingSession = null;
        videoRenderer = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // After onStart the player usually exists and ensurePlayer only adds the listener; after
        // onPause without onStop the player is null and is created again here.
        ensurePlayer();

        if (player == null) {
            return;
        }

        Log.d(TAG, "seekTo " + playerPosition);
        // Seeking before prepare makes playback begin at the position saved in onPause or
        // onSaveInstanceState.
        player.seekTo(playerPosition);

        //media controller
        PlayerControl playerControl = new PlayerControl(player);
        mediaController.setMediaPlayer(playerControl);
        mediaController.setEnabled(true);

        // The session is stored before the request because SourceLoader answers synchronously and
        // onSourceReady compares against pendingSession.
        pendingSession = new PlayerSession();
        sourceFactory.onSessionReady(pendingSession);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "surfaceCreated");
        attachSurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "surfaceDestroyed");
        if (videoRenderer != null) {
            // Blocking, so the renderer has let go of the surface before this callback returns and
            // the surface is destroyed.
            player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong("playerPosition", playerPosition);
        savedInstanceState.putString("filename", filename);
        savedInstanceState.putLong("filelength", fileLength);
        savedInstanceState.putString("cameraid", cameraId);
    }

    /**
     * show(0) keeps the controller visible until it is hidden; a NullPointerException from the
     * controller is caught and ignored.
     */
    private void toggleControls() {
        if (mediaController == null) {
            return;
        }
        try {
            if (mediaController.isShowing()) {
                mediaController.hide();
            } else {
                mediaController.show(0);
            }
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Tracker mTracker = ((PelvotoApplication) getActivity().getApplication()).getTracker();
        mTracker.setScreenName("PlaybackFragment");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        ((MonitorFragment.MonitorHost)getActivity()).setDetailVisible(true);

        // The camera is attached and marked active even without a socket service; only the
        // connection and player creation below depend on it.
        presenter.attachCamera(cameraId, ((MainActivity)getActivity()).getSocketService(), true);
        presenter.setStreamActive(cameraId, true);

        if (((MainActivity)getActivity()).getSocketService() != null) {
            // Request new media stream
            if (!webRtcClient.isDataOnly(cameraId) || !webRtcClient.isConnected(cameraId)) {
                webRtcClient.disconnectPeer(cameraId);
                webRtcClient.markDisconnected(cameraId);
                webRtcClient.connect(cameraId, true, null);
            }

            // Create a new player
            player = ExoPlayer.Factory.newInstance(2, 500, 3000);
        }

        // Built even when no player was made, so onResume finds a loader; onResume still returns
        // early if ensurePlayer cannot make a player.
        sourceFactory = createSourceFactory();
    }

    private void onSourceReady(PlayerSession session, MediaCodecVideoTrackRenderer videoRenderer, MediaCodecAudioTrackRenderer audioRenderer) {
        // Ignores renderers for a session that is no longer pending, such as one abandoned by
        // onPause or startPlayback.
        if (pendingSession != session) {
            return;
        }

        pendingSession = null;
        // The renderer is stored so attachSurface and surfaceDestroyed can address it.
        this.videoRenderer = videoRenderer;
        player.prepare(videoRenderer, audioRenderer);

        attachSurface();
    }

    public void setSwipeListener(SwipeListener listener) {
        this.swipeListener = listener;
    }

    @Override
    public void onVideoSizeChanged(int videoWidth, int videoHeight, float pixelWidthHeightRatio) {
        Log.d(TAG, "onVideoSizeChanged");
        // Example: 640 by 480 with a pixel ratio of 1 gives 1.333; a height of 0 gives 1 instead
        // of dividing by zero.
        float widthHeightRatio = videoHeight == 0 ? 1 : (videoWidth * pixelWidthHeightRatio) / videoHeight;
        surfaceView.setVideoWidthHeightRatio(widthHeightRatio);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {

        // Any state change cancels the pending watchdog and hides the spinner and status text.
        // IDLE, BUFFERING, PREPARING and unknown states start a new 2000 ms watchdog; READY and
        // ENDED do not. So buffering that reaches READY within 2 seconds never shows the spinner.
        if (loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer = null;
        }

        bufferingIndicator.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);

        String playerState;
        switch (state) {
            case ExoPlayer.STATE_IDLE:
                startBufferingWatchdog();
                playerState = "Idle";
                break;
            case ExoPlayer.STATE_BUFFERING:
                startBufferingWatchdog();
                playerState = "Buffering";
                break;
            case ExoPlayer.STATE_READY:
                playerState = "Ready";
                break;
            case ExoPlayer.STATE_ENDED:
                playerState = "Ended";
                break;
            case ExoPlayer.STATE_PREPARING:
                startBufferingWatchdog();
                playerState = "Preparing";
                break;
            default:
                startBufferingWatchdog();
                playerState = "Undefined";
                break;
        }
        Log.d(TAG, "onPlayerStateChanged: " + playWhenReady + "  state: " + playerState);

        // At the end the controls stay until hidden; while preparing they show for 5000 ms.
        if (state == ExoPlayer.STATE_ENDED) {
            mediaController.show(0);
        }

        if (state == ExoPlayer.STATE_PREPARING) {
            mediaController.show(5000);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.d(TAG, "onPlayerError: " + error.getMessage());
        if (getActivity() == null) {
            return;
        }
        Toast.makeText(getActivity().getApplicationContext(), R.string.playback_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
        Log.d(TAG, "Dropped frames" + count);
    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
        Log.d(TAG, "onDecoderInitialized");
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException error) {
        Log.d(TAG, "onDecoderInitializationError");
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException cryptoError) {
        Log.d(TAG, "onCryptoError");
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        Log.d(TAG, "onPlayWhenReadyCommitted");
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
        Log.d(TAG, "onDrawnToSurface");
        // The shutter covers the surface until a frame is drawn; onPause shows it again.
        shutter.setVisibility(View.GONE);
    }

    public void onCameraRemoved(final String removedCameraId) {
        if (!removedCameraId.equals(cameraId)) {
            return;
        }
        // Posted to the UI thread, so this may be called from another thread; other camera ids are
        // ignored.
        getActivity().runOnUiThread(() -> popBackStack());
    }

    private void popBackStack() {
        getFragmentManager().popBackStack();
    }

    /**
     * Switches to another file from the start. A player that exists is released first.
     */
    public void startPlayback(String filePath, long fileLength, String cameraId) {
        this.filename = filePath;
        this.fileLength = fileLength;
        this.cameraId = cameraId;
        this.playerPosition = 0;

        // The old player is released before ensurePlayer, so ensurePlayer builds a fresh one and
        // reconnects the camera if needed.
        if (player != null) player.release();
        player = null;

        ensurePlayer();
        if (player == null) {
            return;
        }

        // Renderer and session are cleared before the new loader is made, so the old file's
        // renderers can no longer be addressed or accepted.
        videoRenderer = null;
        pendingSession = null;
        sourceFactory = createSourceFactory();

        player.seekTo(playerPosition);
        PlayerControl playerControl = new PlayerControl(player);
        mediaController.setMediaPlayer(playerControl);
        mediaController.setEnabled(true);
        pendingSession = new PlayerSession();
        sourceFactory.onSessionReady(pendingSession);
    }
}
