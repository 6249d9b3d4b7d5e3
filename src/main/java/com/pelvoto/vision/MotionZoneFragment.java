/*
 * Lets the user paint a motion mask over live video from one camera and, when the screen is left
 * for good, saves the mask as a PNG named after the camera id and hands it to the presenter.
 * onCreateView builds the drawing view over the WebRTC renderer and reloads any saved mask;
 * onStart and onResume start the stream, and onStart also begins a once-a-second stats poll that
 * resizes the mask view to the received video's aspect ratio and fades it in. onDestroy writes the
 * mask and, unless the activity is being recreated, detaches the renderer and passes the file to
 * the presenter with onTransmitDone, which drops the connection and stops the stream. Frames reach
 * the renderer through RenderFrameProxy so its target can be cut off before release.
 */
package com.pelvoto.vision;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.webrtc.RendererCommon;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

public class MotionZoneFragment extends Fragment {

    private static final String TAG = "MotionZoneFragment";

    /**
     * Read from the arguments in onCreate; it keys every stream and presenter call and the mask
     * file name.
     */
    private String cameraId;
    private String cameraName;

    HttpDataChannelFragment presenter;
    AnalyticsTracker cameraAdapter;

    /**
     * Starts true in onCreateView; the stats poll sets it from the received frame size, true only
     * when the video is wider than tall.
     */
    private boolean landscape;
    /**
     * Last frame width and height reported by the stats poll; the fit helpers run only after both
     * were found positive.
     */
    private int cameraWidth;
    private int cameraHeight;
    private boolean stateSaved;

    private SurfaceViewRenderer renderer;
    /**
     * Handed to the stream session as its renderer for the fragment's whole life, so the
     * SurfaceViewRenderer behind it can be set or removed without reattaching.
     */
    private final RenderFrameProxy renderProxy = new RenderFrameProxy();
    private MotionZoneView zoneView;
    /** The stats poll of the current start; a poll that is no longer this one ends. */
    private volatile Runnable statsPoll;

    WebRtcClient streamSession;
    AudioRouteReceiver audioRouteReceiver;
    SharedPreferences prefs;

    /**
     * Start viewing.
     */
    private void startViewing() {
        // With no activity the fragment is detached, so nothing is started.
        if (getActivity() == null) return;
        // Change bitrate config based on network info
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        presenter.setStreamActive(cameraId, true);
        // Only a non-WiFi active network caps the bitrate, using the viewerbitrate_key preference
        // or 0 when it is unset; on WiFi or with no active network the current limit is left
        // alone.
        if (activeNetwork != null && activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
            int bitrate = prefs.getInt("viewerbitrate_key", 0);
            streamSession.setBitrateLimit(bitrate);
        }

        // Read before the renderer is attached, so the check reflects the connection as it stood
        // on entry.
        boolean connected = streamSession.isConnected(cameraId);

        // The renderer is attached whether or not a peer is connected.
        streamSession.attachVideoRenderer(cameraId, renderProxy);

        // Reconnect when not connected or when the connection is receive only
        if (!connected || streamSession.isDataOnly(cameraId)) {
            // A data-only connection is torn down and marked disconnected, so it is then treated
            // like no connection and connected again below.
            streamSession.disconnectPeer(cameraId);
            streamSession.markDisconnected(cameraId);
            connected = false;
        }

        if (!connected) {
            streamSession.connect(cameraId, false, null);
        }
    }

    /**
     * Stop receiving stream.
     */
    private void stopViewing() {
        // Runs on its own thread when started from onTransmitDone, so these presenter calls happen
        // off the thread that ran the callback.
        presenter.setStreamActive(cameraId, false);
        presenter.setStreamEnabled(cameraId, false);
    }

    /**
     * Called once the motion zone has been sent to the camera.
     */
    private void onTransmitDone() {
        // Passed to the presenter's saveMotionZone from onDestroy, so it can run after the views
        // are gone; it only touches the stream session and the presenter.
        Log.d(TAG, "executing txDone");
        // The bitrate limit is set to 0 and the microphone muted before the peer is dropped.
        streamSession.setBitrateLimit(0);
        streamSession.setMicrophoneEnabled(false);

        streamSession.disconnectPeer(cameraId);
        new Thread(this::stopViewing).start();
    }

    /**
     * Both values are read back in onCreate under the same keys, so a key changed here must change
     * there too.
     */
    public static MotionZoneFragment newInstance(String cameraId, String cameraName) {
        MotionZoneFragment fragment = new MotionZoneFragment();
        Bundle args = new Bundle();
        args.putString("camera_id", cameraId);
        args.putString("camera", cameraName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fields are injected in onCreate, before onCreateView uses the presenter, stream session
        // and audio receiver; the host must be a MainActivity.
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).getAppComponent().visit(this);
        // Requires the arguments bundle that newInstance sets.
        cameraId = getArguments().getString("camera_id");
        cameraName = getArguments().getString("camera");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        // The action bar is hidden and the window made fullscreen; onDestroy undoes both.
        activity.getSupportActionBar().hide();

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View view = inflater.inflate(R.layout.fragment_motionzone, container, false);

        LinearLayout zoneRegion = view.findViewById(R.id.motionzone_region);
        // The mask view starts at alpha 0 and is faded in by the stats poll once the video size is
        // known.
        zoneView = new MotionZoneView(getContext());
        zoneView.setAlpha(0);
        zoneRegion.addView(zoneView);

        this.renderer = view.findViewById(R.id.motionzone_renderer);

        ((PelvotoApplication) getActivity().getApplication()).getTracker();

        // The speaker is switched off for this camera before it is attached through the activity's
        // socket service.
        this.streamSession.setSpeaker(cameraId, false);
        this.presenter.attachCamera(cameraId, ((MainActivity) getActivity()).getSocketService(), true);

        this.stateSaved = false;
        this.landscape = true;

        // The renderer gets the session's EGL context before drawing, and becomes the proxy's
        // target only after setup, so frames arriving earlier are dropped by the proxy.
        renderer.init(this.streamSession.getEglContext(), null);
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        renderer.setEnableHardwareScaler(true);
        renderProxy.setTarget(renderer);

        // These audio routing changes are reverted by restore() in onDestroy.
        audioRouteReceiver.setCommunicationMode();
        audioRouteReceiver.enableSpeakerphone();

        // Motion zones are persisted to the file system with the camera id.
        File motionZone = new File(getContext().getFilesDir(), cameraId + "_motionzone.png");
        // A saved mask replaces the empty one; setBitmap copies it into a mutable bitmap and
        // onSizeChanged later stretches it to the view's size.
        if (motionZone.exists()) {
            try (FileInputStream in = new FileInputStream(motionZone)) {
                Bitmap content = BitmapFactory.decodeStream(in);
                zoneView.setBitmap(content);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Toast.makeText(getContext(), R.string.motionzone_information, Toast.LENGTH_LONG).show();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Reverses the audio setup made in onCreateView.
        audioRouteReceiver.restore();

        // Save the current motion zone to the file system with the camera id

        File motionZone = new File(getContext().getFilesDir(), cameraId + "_motionzone.png");
        try {
            // The mask is written on every destroy, configuration changes included, so a recreated
            // fragment reloads it in onCreateView.
            motionZone.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(motionZone)) {
                // PNG is lossless, so Bitmap.compress ignores the quality value 70.
                zoneView.getBitmap().compress(Bitmap.CompressFormat.PNG, 70, fos);
                fos.flush();
            }

            // Only send the zone when the activity is not being recreated
            if (!getActivity().isChangingConfigurations()) {
                // With the proxy's target cleared first, frames that still arrive are dropped and
                // returned instead of reaching a released renderer.
                renderProxy.setTarget(null);
                renderer.release();

                Runnable transmitDone = this::onTransmitDone;
                // The saved file goes to the presenter together with onTransmitDone as its
                // completion callback.
                presenter.saveMotionZone(cameraId, motionZone, transmitDone);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        renderer.release();

        ((MainActivity) getActivity()).setFullscreen(false);
        // Clears the fullscreen state set in onStart and onCreateView and shows the action bar
        // again.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((MainActivity) getActivity()).getSupportActionBar().show();

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // On a configuration change playback and the microphone are left as they are; otherwise
        // playback is stopped and the microphone muted.
        if (!getActivity().isChangingConfigurations()) {
            this.presenter.setStreamPlaying(cameraId, false);
            streamSession.setMicrophoneEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // startViewing also runs from onStart; it reconnects only when the peer is not connected
        // or is data-only, so a live connection is kept.
        startViewing();
        this.presenter.setStreamPlaying(cameraId, true);
        streamSession.setMicrophoneEnabled(false);
        streamSession.setSpeaker(cameraId, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.stateSaved = true;
        // Only the camera name is saved; onCreate reads both values from the arguments, not from
        // this bundle.
        outState.putString("camera", cameraName);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((FullscreenListener) getActivity()).setFullscreen(true);

        // Each start reports a screen view named MotionZoneFragment.
        Tracker tracker = ((PelvotoApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName("MotionZoneFragment");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());


        // Starts the stream before the poll, which reads stats from that stream.
        startViewing();

        // Polls the stream stats every second to fit the zone view to the video size
        statsPoll = new Runnable() {
            @Override
            public void run() {
                // Kept so the observer can repost this same runnable and compare it with
                // statsPoll.
                Runnable poller = this;
                streamSession.getStats(cameraId, new StatsObserver() {

                    // Flattens the report's name and value pairs; a repeated name keeps its last
                    // value.
                    private Map<String, String> toMap(StatsReport statsReport) {
                        Map<String, String> map = new HashMap<>();
                        for (StatsReport.Value value : statsReport.values) {
                            map.put(value.name, value.value);
                        }
                        return map;
                    }

                    // Keeps the video's aspect ratio at the given width: a 640x480 stream in a
                    // 1080-wide view gets height 480*1080/640 = 810.
                    private void fitToWidth(int width) {
                        ViewGroup.LayoutParams params = zoneView.getLayoutParams();
                        params.height = cameraHeight * width / cameraWidth;
                        params.width = width;
                        zoneView.setLayoutParams(params);
                    }

                    // Keeps the aspect ratio at the given height: a 480x640 stream in a 1920-high
                    // view gets width 1920*480/640 = 1440.
                    private void fitToHeight(int height) {
                        ViewGroup.LayoutParams params = zoneView.getLayoutParams();
                        params.height = height;
                        params.width = height * cameraWidth / cameraHeight;
                        zoneView.setLayoutParams(params);
                    }

                    @Override
                    public void onComplete(StatsReport[] statsReports) {
                        for (StatsReport report : statsReports) {
                            // Only inbound stream reports count: type ssrc with an id containing
                            // both ssrc and recv.
                            if (
                                    report.type.equals("ssrc") &&
                                            report.id.contains("ssrc") &&
                                            report.id.contains("recv")
                            ) {
                                Map<String, String> map = toMap(report);

                                // The first such report whose track id contains VISIONv0 supplies
                                // the frame size, and the break below ignores any later ones.
                                if (map.get("googTrackId").contains("VISIONv0")) {
                                    cameraWidth = Integer.parseInt(map.get("googFrameWidthReceived"));
                                    cameraHeight = Integer.parseInt(map.get("googFrameHeightReceived"));

                                    // When the fragment has left its activity the result is
                                    // dropped, and returning here also skips the repost, ending
                                    // the poll.
                                    if (getActivity() == null) return;

                                    if (cameraWidth > 0 && cameraHeight > 0) {
                                        int w = zoneView.getWidth();
                                        int h = zoneView.getHeight();

                                        // The view is resized only when its shape disagrees with
                                        // the video: a landscape video in a taller-than-wide view
                                        // is fitted to the width, a portrait or square video in a
                                        // wider-than-tall view to the height, both on the UI
                                        // thread.
                                        if (cameraWidth > cameraHeight) {
                                            Log.d(TAG, "camera landscape");
                                            landscape = true;
                                            if (h > w) {
                                                getActivity().runOnUiThread(() -> fitToWidth(w));
                                            }
                                        } else {
                                            Log.d(TAG, "camera portrait");
                                            landscape = false;
                                            if (w > h) {
                                                getActivity().runOnUiThread(() -> fitToHeight(h));
                                            }
                                        }

                                        // Runs on every poll with a positive size, taking the mask
                                        // from its initial alpha 0 to 0.7.
                                        zoneView.animate().alpha(0.7f).withEndAction(zoneView::clearAnimation);
                                    }
                                    break;
                                }
                            }
                        }
                        // Posted again after every result, so the poll repeats about once a
                        // second until onStop or a later start replaces it.
                        if (poller == statsPoll) {
                            zoneView.postDelayed(poller, 1000);
                        }
                    }
                });
            }
        };
        // The first poll runs one second after start.
        zoneView.postDelayed(statsPoll, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart starts a new poll.
        zoneView.removeCallbacks(statsPoll);
        // Clearing statsPoll also ends a poll whose stats request is already in flight, since its
        // observer reposts only while it is still the current one.
        statsPoll = null;
    }

    /**
     * Fullscreen listener interface to manage activity visibility when entering/exit.
     */
    public interface FullscreenListener {

        /**
         * Hide/show various views.
         *
         * @param fullscreen True to enable fullscreen.
         */
        void setFullscreen(boolean fullscreen);

    }

    /**
     * Both methods synchronize on the proxy, so setTarget(null) waits for a frame being rendered
     * and every later frame is dropped.
     */
    private static class RenderFrameProxy implements VideoRenderer.Callbacks {
        private VideoRenderer.Callbacks target;

        synchronized void setTarget(VideoRenderer.Callbacks target) {
            this.target = target;
        }

        @Override
        public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
            // A dropped frame is still handed back through renderFrameDone so its buffers are
            // released.
            if (target == null) {
                Log.d(TAG, "Dropping frame in proxy because target is null.");
                VideoRenderer.renderFrameDone(frame);
                return;
            }

            target.renderFrame(frame);
        }
    }

    /**
     * A touch-drawn mask: the stroke in progress lives in strokePath and is drawn only on screen,
     * and each finished stroke is burnt into maskBitmap through maskCanvas.
     */
    private class MotionZoneView extends View {

        private int lastX;
        private int lastY;
        Bitmap maskBitmap;
        Canvas maskCanvas;
        private boolean drawing = false;
        final Paint strokePaint = new Paint();
        final Paint bitmapPaint;
        final Path strokePath;

        public MotionZoneView(Context c) {
            super(c);

            strokePaint.setAntiAlias(true);
            strokePaint.setDither(true);
            strokePaint.setColor(0xFF00BB00);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            // Replaced in onSizeChanged by a width based on the view height.
            strokePaint.setStrokeWidth(100);

            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setDither(true);
            bitmapPaint.setColor(0xFF00BB00);
            bitmapPaint.setStyle(Paint.Style.STROKE);
            bitmapPaint.setStrokeJoin(Paint.Join.ROUND);
            bitmapPaint.setStrokeCap(Paint.Cap.ROUND);
            bitmapPaint.setStrokeWidth(100);

            strokePath = new Path();
        }

        private void continueStroke(int x, int y) {
            // A move without a preceding down starts the stroke here.
            if (!drawing) {
                startStroke(x, y);
            }

            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);
            // Moves under 2 px on both axes are skipped; each kept point curves toward the
            // midpoint of the last and new points, so from (10,10) to (20,14) the curve ends at
            // (15,12) with (10,10) as control point.
            if (dx >= 2 || dy >= 2) {
                strokePath.quadTo(lastX, lastY, (x + lastX) / 2.0f, (y + lastY) / 2.0f);
                lastX = x;
                lastY = y;
            }
        }

        private void startStroke(int x, int y) {
            drawing = true;

            // Starting on an empty pixel paints, starting on a painted pixel erases
            if (maskBitmap.getPixel(x, y) == Color.TRANSPARENT)
                strokePaint.setXfermode(null);
            else
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            // Paint or erase mode holds for the whole stroke, since the xfermode is chosen only at
            // its start.
            strokePath.moveTo(x, y);
            lastX = x;
            lastY = y;
        }

        private void endStroke() {
            if (!drawing) return;

            // The final lineTo reaches the last touched point past the last midpoint before the
            // path is burnt into the mask and reset.
            strokePath.lineTo(lastX, lastY);
            maskCanvas.drawPath(strokePath, strokePaint);
            strokePath.reset();
            drawing = false;
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            // The committed mask is drawn first, then the stroke still in progress on top.
            canvas.drawBitmap(maskBitmap, 0, 0, bitmapPaint);
            canvas.drawPath(strokePath, strokePaint);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The first size creates an empty transparent mask; later sizes, or a mask set by
            // setBitmap before layout, are stretched without filtering so painted areas keep their
            // relative position.
            if (maskBitmap == null) {
                this.maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } else {
                this.maskBitmap = Bitmap.createScaledBitmap(maskBitmap, w, h, false);
            }

            // Stroke width is a fifteenth of the view height with a floor of 10 px: a 1080-high
            // view gives 72, a 120-high view gives 10.
            int strokeSize = Math.max(10, h / 15);
            bitmapPaint.setStrokeWidth(strokeSize);
            strokePaint.setStrokeWidth(strokeSize);

            // maskCanvas is rebuilt because maskBitmap was just replaced and the old canvas draws
            // into the old bitmap.
            this.maskCanvas = new Canvas(maskBitmap);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startStroke(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    continueStroke(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    endStroke();
                    invalidate();
                    break;
            }

            // Every event is consumed so the whole gesture stays with this view.
            return true;
        }

        /**
         * Returns the live mask bitmap itself; onDestroy compresses it to PNG.
         */
        Bitmap getBitmap() {
            return maskBitmap;
        }

        void setBitmap(Bitmap bitmap) {
            // Copied into a mutable ARGB_8888 bitmap because a Canvas can only draw into a mutable
            // bitmap; the decoded bitmap itself is not kept.
            this.maskBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
    }
}
