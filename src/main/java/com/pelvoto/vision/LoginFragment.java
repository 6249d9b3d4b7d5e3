/*
 * Shows the sign-in screen and turns a FirebaseUI sign-in into an ID token that is passed to the
 * host through SignInListener. onAttach takes the listener and tracker from the host activity, and
 * onCreate injects remoteConfig and prefs and reads the two tokens from the arguments.
 * onCreateView tries to reuse a token before it shows the form. The viewer and camera buttons set
 * the "switch_view" preference and launch sign-in, whose result comes back in onActivityResult.
 * Each successful path ends in storeTokenAndNotify, while the static fetchToken gets a token
 * without any fragment instance.
 */
package com.pelvoto.vision;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.firebase.ui.auth.AuthUI;
import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONObject;

public class LoginFragment extends Fragment
{
    /**
     * Callbacks the host implements; onAttach throws unless the host context implements this
     * interface.
     */
    public interface SignInListener
    {
        void onSignInFinished();
        void onTokenUpdated(String token);
        /**
         * Only the static token helpers call this, passing eventData through unchanged and a null
         * token when no user is signed in or the token task failed.
         */
        void onTokenReady(String token, JSONObject eventData);
    }

    /**
     * Passed to startActivityForResult so onActivityResult can pick out the FirebaseUI result from
     * other requests.
     */
    private static final int LOGIN_REQ_CODE = 105;
    private SignInListener listener;
    private Tracker tracker;
    /**
     * Both come from the fragment arguments in onCreate and either may be null; tryReuseToken
     * chooses between them by "switch_view", and clearSessionAndSignOut clears only token.
     */
    private String token, sessionToken;
    private TextView statusText;
    private LinearLayout statusLayout;
    private ScrollView formView;

    private FirebaseAnalytics analytics;

    /**
     * Filled by getAppComponent().visit(this), which both onCreate and tryReuseToken call before
     * they read these fields.
     */
    @Inject
    FirebaseRemoteConfig remoteConfig;

    @Inject
    SharedPreferences prefs;


    /**
     * Static, so fetchToken can deliver tokens without a fragment instance. A failed task is
     * logged and reported to the listener as a null token.
     */
    private static void onTokenReceived(SignInListener signInListener, JSONObject eventData, Task<GetTokenResult> task) {
        Log.d("GitKitFragment", "received callback");
        try {
            signInListener.onTokenReady(task.getResult().getToken(), eventData);
        }
        catch (RuntimeExecutionException ex) {
            Log.d("GitKitFragment", "getToken failed");
            ex.printStackTrace();
            signInListener.onTokenReady(null, eventData);
        }
    }

    private void handleSignInTask(Task<GetTokenResult> task)
    {
        Log.d("GitKitFragment", "token received callback - signin");
        // A failed token task counts as a failed sign-in: the form is shown again.
        if (!task.isSuccessful()) {
            setFormVisible(true);
            return;
        }
        // The task succeeded, so getResult returns the token result here.
        final String token = task.getResult().getToken();
        tracker.send(new HitBuilders.EventBuilder().setCategory("SignIn").setAction("Done").build());
        analytics.logEvent("SignIn_Done", new Bundle());
        storeTokenAndNotify(token);
    }

    /**
     * Sets the installation id as a "device id" user property, then opens the FAQ screen; if
     * setting the property throws MethodNotAllowedException, the error is only printed and the
     * FAQs still open.
     */
    private void onSupportClick(View view)
    {
        Map<String, String> props = new HashMap<>();
        props.put("device id", ContextInitializer.getInstallationId(getContext()));
        try {
            Freshchat.getInstance(getContext()).setUserProperties(props);
        } catch (MethodNotAllowedException e) {
            e.printStackTrace();
        }
        Freshchat.showFAQs(getContext());
    }

    private void onCameraButtonClick(View view)
    {
        // Camera sign-in needs all three permissions. If any is missing, all three are requested
        // with request code 1, and onRequestPermissionsResult calls startCameraSignIn once every
        // one is granted.
        boolean recordAudioResult = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        boolean cameraResult = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        boolean writeResult = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (recordAudioResult && cameraResult && writeResult) {
            // Acts only when the click came from the signin_camera button.
            switch (view.getId()) {
                case R.id.signin_camera:
                    analytics.logEvent("SignIn_Click", new Bundle());
                    startCameraSignIn();
                    break;
            }
        } else {
            requestPermissions(
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1
            );
        }
    }

    /**
     * Both shake helpers start the same Animation object; onCreateView schedules them at different
     * delays.
     */
    private static void shakeViewerButton(AppCompatImageButton viewerButton, Animation shakeAnimation) {
        viewerButton.startAnimation(shakeAnimation);
    }

    private static void shakeCameraButton(AppCompatImageButton cameraButton, Animation shakeAnimation) {
        cameraButton.startAnimation(shakeAnimation);
    }

    /**
     * Storing switch_view true makes a later tryReuseToken prefer the token argument over the
     * session token.
     */
    private void onViewerButtonClick(View view)
    {
        // set switch_view
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("switch_view", true);
        edit.apply();

        switch (view.getId()) {
            case R.id.signin_viewer:
                tracker.send(new HitBuilders.EventBuilder().setCategory("SignIn").setAction("Viewer").build());
                analytics.logEvent("SignIn_Click", new Bundle());
                startSignIn();
                break;
        }
    }

    /**
     * Camera mode sets switch_view to false. If a session token already exists, FirebaseUI is
     * skipped: the form is hidden and the listener gets a null token and then onSignInFinished.
     * Without a session token it runs the same sign-in as the viewer button.
     */
    private void startCameraSignIn() {
        // set switch_view
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("switch_view", false);
        edit.apply();

        tracker.send(new HitBuilders.EventBuilder().setCategory("SignIn").setAction("Camera").build());
        if (sessionToken != null) {
            setFormVisible(false);
            if (listener != null) {
                listener.onTokenUpdated(null);
                listener.onSignInFinished();
            }
        } else {
            startSignIn();
        }
    }



        /**
         * The arguments are kept across fragment re-creation and read back in onCreate; either
         * value may be null.
         */
        public static LoginFragment newInstance(String token, String sessionToken)
    {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("token", token);
        args.putString("session_token", sessionToken);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background. The
     * listener is told only while attached, always onTokenUpdated first and then onSignInFinished.
     */
    private void storeTokenAndNotify(String token) {
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putString("token", token);
        edit.apply();

        if (listener != null) {
            listener.onTokenUpdated(token);
            listener.onSignInFinished();
        }
    }

    /**
     * Returns true once a stored token has been handed on. switch_view counts as true when unset,
     * so with token "abc" and no preference the first branch stores "abc". With switch_view false
     * and a session token, the stored token is null. It returns false, for example, when a token
     * exists but switch_view is false and sessionToken is null.
     */
    public boolean tryReuseToken()
    {
        ((MainActivity)getActivity()).getAppComponent().visit(this);

        boolean switchView = prefs.getBoolean("switch_view", true);
        if (token != null && switchView) {
            showStatus(true, getString(R.string.login_reuse_token));
            storeTokenAndNotify(token);
            return true;
        }
        else if (sessionToken != null && !switchView) {
            showStatus(true, getString(R.string.login_reuse_token));
            storeTokenAndNotify(null);
            return true;
        }
        return false;
    }

    // Sign-out and set token to null
    public void clearSessionAndSignOut(FragmentActivity fragmentActivity)
    {
        // sessionToken is left as is, so a later camera sign-in can still skip FirebaseUI.
        token = null;
        AuthUI.getInstance().signOut(fragmentActivity);
    }

    // Launch FirebaseAuth
    public void startSignIn()
    {
        // The form stays hidden while FirebaseUI runs, which offers email, Google and Facebook
        // sign-in; onActivityResult or handleSignInTask shows it again on failure.
        setFormVisible(false);
        startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(Arrays.asList(new AuthUI.IdpConfig.EmailBuilder().build(), new AuthUI.IdpConfig.GoogleBuilder().build(), new AuthUI.IdpConfig.FacebookBuilder().build()))
                        .setLogo(R.drawable.logo)
                        .setTheme(R.style.CustomFirebaseUI)
                        .setTosAndPrivacyPolicyUrls("https://app.example/terms-of-service/", "https://app.example/privacy-policy/")
                        .build(),
                LOGIN_REQ_CODE);
    }

    /**
     * Replaces the listener set in onAttach, for a host that shows this fragment again.
     */
    public void setListener(SignInListener listener)
    {
        this.listener = listener;
    }

    public void setFormVisible(boolean visible)
    {
        // The views exist only after onCreateView, but this public method may be called earlier or
        // from an async callback.
        if (formView == null) {
            return;
        }

        // INVISIBLE keeps the form's layout space, whereas showStatus hides its status layout with
        // GONE.
        formView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void showStatus(boolean show, String status)
    {
        // When hiding, the status argument is ignored and the text is left unchanged.
        if (!show) {
            if (statusLayout != null) {
                statusLayout.setVisibility(View.GONE);
            }
            return;
        }

        if (statusText != null) {
            statusText.setText(status);
        }
        if (statusLayout != null) {
            statusLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (request == LOGIN_REQ_CODE) {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            final FirebaseUser user = auth.getCurrentUser();

            // A cancelled or failed sign-in, or no current user, counts as failure: it is tracked
            // as "Failed" and the form is shown again.
            if (result == Activity.RESULT_OK && user != null) {
                // Display name and email can be null for some accounts and are then stored as
                // null.
                final SharedPreferences.Editor edit = prefs.edit();
                edit.putString("firebase_uid", user.getUid());
                edit.putString("firebase_displayname", user.getDisplayName());
                edit.putString("firebase_email", user.getEmail());
                edit.apply();

                // getIdToken(false) may return a cached token at once. Otherwise, also when the
                // task failed, the result is handled by the completion listener.
                if (user.getIdToken(false).isSuccessful()) {
                    Log.d("GitKitFragment", "token received - signin");
                    final String token = user.getIdToken(false).getResult().getToken();
                    tracker.send(new HitBuilders.EventBuilder().setCategory("SignIn").setAction("Done").build());
                    analytics.logEvent("SignIn_Done", new Bundle());
                    storeTokenAndNotify(token);
                } else {
                    Log.d("GitKitFragment", "token not complete - signin");
                    user.getIdToken(false).addOnCompleteListener(task -> handleSignInTask(task));
                }
            } else {
                tracker.send(new HitBuilders.EventBuilder().setCategory("SignIn").setAction("Failed").build());
                setFormVisible(true);
            }
        }
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        // The host context must implement SignInListener, otherwise a RuntimeException ends the
        // attach.
        if (context instanceof SignInListener) {
            listener = (SignInListener)context;

            // Assumes the listener context is MainActivity and the application is
            // PelvotoApplication. Any other type throws ClassCastException.
            final Application app = ((MainActivity)context).getApplication();
            tracker = ((PelvotoApplication)app).getTracker();
        } else {
            String errstr = context.toString() + " must implement OnFragmentInteractionListener";
            throw new RuntimeException(errstr);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((MainActivity)getActivity()).getAppComponent().visit(this);

        super.onCreate(savedInstanceState);
        // Requires creation through newInstance, since getArguments returns null for a fragment
        // built without arguments.
        token = getArguments().getString("token");
        sessionToken = getArguments().getString("session_token");
        analytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_git_kit, container, false);
        formView = (ScrollView)view.findViewById(R.id.login_form);

        statusLayout = (LinearLayout)view.findViewById(R.id.login_status_form);
        statusText = (TextView)view.findViewById(R.id.login_status);

        // Runs after the status views are found so that showStatus can fill them. Only when no
        // token can be reused is the form shown and the display and screen view logged.
        if (!tryReuseToken()) {
            formView.setVisibility(View.VISIBLE);

            tracker.send(new HitBuilders.EventBuilder().setCategory("SignIn").setAction("Display").build());
            tracker.setScreenName("GitKitFragment");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());

            analytics.logEvent("SignIn_Open", new Bundle());
        }

        final TextView supportButton = (TextView)view.findViewById(R.id.login_support);
        final AppCompatImageButton cameraButton = (AppCompatImageButton) view.findViewById(R.id.signin_camera);
        final AppCompatImageButton viewerButton = (AppCompatImageButton) view.findViewById(R.id.signin_viewer);

        // Controlled by remote config. The viewer button shakes after the configured delay in
        // milliseconds and the camera button 2000 ms later, so a delay of 1000 gives 1 s and 3 s.
        // The no-argument Handler posts to the looper of the thread running onCreateView.
        if (remoteConfig.getBoolean("signin_icon_animation")) {
            // Load the animation
            Animation shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);

            // Start the animation with a delay
            Handler handler = new Handler();
            handler.postDelayed(() -> shakeViewerButton(viewerButton, shakeAnimation), remoteConfig.getLong("signin_icon_animation_delay"));
            handler.postDelayed(() -> shakeCameraButton(cameraButton, shakeAnimation), remoteConfig.getLong("signin_icon_animation_delay") + 2000);

        }

        // Adds the underline flag to the support text so it looks like a link, keeping its other
        // paint flags.
        supportButton.setPaintFlags(supportButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        supportButton.setOnClickListener(v -> onSupportClick(v));
        cameraButton.setOnClickListener(v -> onCameraButtonClick(v));
        viewerButton.setOnClickListener(v -> onViewerButtonClick(v));
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later async callbacks find a null listener and skip notification through the null checks
        // in storeTokenAndNotify and startCameraSignIn.
        listener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length < 1) {
                    return;
                }
                // A single denial stops the flow; for example, with audio and camera granted but
                // storage denied, nothing happens until the user taps the camera button again,
                // which asks again.
                for(int idx=0;idx<grantResults.length;idx++) {
                    if (grantResults[idx] != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                startCameraSignIn();
            }
        }
    }

    /**
     * Unlike clearSessionAndSignOut, this static form leaves every fragment field untouched.
     */
    public static void signOut(FragmentActivity fragmentActivity)
    {
        AuthUI.getInstance().signOut(fragmentActivity);
    }

    /**
     * Gets the current user's ID token without forcing a refresh. A cached token is delivered at
     * once; otherwise onTokenReceived delivers it when the task completes. Each path calls
     * onTokenReady once.
     */
    public static void fetchToken(SignInListener signInListener, JSONObject eventData)
    {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        final FirebaseUser user = auth.getCurrentUser();

        if (user == null) {
            Log.d("GitKitFragment", "user null, goto login");
            signInListener.onTokenReady(null, eventData);
        }
        else {
            // A failed task also takes the else branch, where onTokenReceived reports it as a null
            // token.
            if (user.getIdToken(false).isSuccessful()) {
                Log.d("GitKitFragment", "token isComplete");
                String tokenres = user.getIdToken(false).getResult().getToken();
                signInListener.onTokenReady(tokenres, eventData);
            } else {
                Log.d("GitKitFragment", "request token with callback");
                user.getIdToken(false).addOnCompleteListener(task -> onTokenReceived(signInListener, eventData, task));
            }
        }
    }
}
