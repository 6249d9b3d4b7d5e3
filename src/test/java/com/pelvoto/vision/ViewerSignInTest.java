/*
 * signInAsViewer starts the server and creates a SocketIOService, whose binder is registered so
 * that MainActivity's bindService receives it. It then launches MainActivity from the launcher
 * intent and taps the viewer button. Next it runs the captured EmailSignInActivity, fills in the
 * e-mail, signs in and hands the result back. Finally it waits until the service is bound,
 * GitKitFragment is gone, and a session token and a licence time are stored. Two tests check
 * stored preferences, visible views and the licensed camera count, with and without test
 * purchases. The third makes FirebaseUser's token request fail and expects the sign-in form back.
 * tearDown resets the purchases and the FirebaseAuth sign-in, which the test instance does not
 * own, then destroys the activity and service and stops the server.
 */
package com.pelvoto.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.firebase.ui.auth.EmailSignInActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import billing.BillingHelper;
import billing.Purchase;
import stubs.server.SignallingServer;

/** A viewer signs in from the launcher through the sign-in screen and gets the camera list and a licence count. */
@RunWith(RobolectricTestRunner.class)
public class ViewerSignInTest {

    private SignallingServer server;
    private SocketIOService service;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // With no arguments, the billing helper goes back to holding no purchases after
        // purchaseRaisesLicensedCameras.
        BillingHelper.setTestPurchases();
        FirebaseAuth.getInstance().signOut();
        if (controller != null)
            controller.pause().stop().destroy();
        // The service was created outside the activity, so it has to be destroyed by hand.
        if (service != null)
            service.onDestroy();
        LocalServer.stop(server);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.pelvoto.vision", Context.MODE_PRIVATE);
    }

    /** Starts the app fresh, taps "Watch my cameras" and signs in on the sign-in screen it opens. */
    private MainActivity signInAsViewer() throws Exception {
        server = LocalServer.start();

        Application app = RuntimeEnvironment.getApplication();
        // The service is built without a "camera" extra, as the viewer side is not a camera.
        service = Robolectric.buildService(SocketIOService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketIOService.class),
                service.onBind(new Intent(app, SocketIOService.class)));

        // Starting from the package's launch intent makes MainActivity open as it would from the
        // launcher.
        controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.signin_viewer).performClick();

        // Robolectric records startActivityForResult without running it, so the test builds the
        // sign-in screen itself from that intent.
        Intent signInIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EmailSignInActivity.class.getName(), signInIntent.getComponent().getClassName());
        Activity signIn = Robolectric.buildActivity(EmailSignInActivity.class, signInIntent).setup().get();
        ((EditText) LocalServer.byDescription(signIn, "E-mail")).setText("viewer@example.com");
        LocalServer.byDescription(signIn, "Sign in").performClick();
        // The sign-in screen's result code and data go back to MainActivity as its activity
        // result.
        shadowOf(activity).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // await gives up after about 20 s without failing, so a stalled sign-in shows up in the
        // assertions that follow.
        LocalServer.await(() -> activity.getSocketService() != null && activity.getSupportFragmentManager().findFragmentByTag("GitKitFragment") == null
                && prefs(activity).getString("session_token", null) != null
                && prefs(activity).getLong("licensed_cameras_time", 0) != 0);
        return activity;
    }

    @Test
    public void viewerSignInShowsCameraList() throws Exception {
        MainActivity activity = signInAsViewer();

        SharedPreferences prefs = prefs(activity);
        // The stored token must match a word-character part followed by the e-mail typed in, with
        // the dot escaped.
        assertTrue(prefs.getString("token", "").matches("stub-idtoken:\\w+:viewer@example\\.com"));
        assertTrue(prefs.getString("session_token", "").length() > 0);
        assertTrue(activity.findViewById(R.id.viewpager).isShown());
        assertTrue(activity.findViewById(R.id.sliding_tabs).isShown());
        // The billing stand-in holds no purchase: one camera.
        assertEquals(1, activity.getLicensedCameraCount());
        // The count is also cached in preferences under licensed_cameras.
        assertEquals(1, prefs.getInt("licensed_cameras", 0));
    }

    @Test
    public void purchaseRaisesLicensedCameras() throws Exception {
        // With nothing cached yet, the cached licence count defaults to one camera.
        assertEquals(1, StoreFragment.getCachedLicenseCount(prefs(RuntimeEnvironment.getApplication())));
        // A purchased 3-camera plan counts; a 10-camera one in another state (2) does not.
        BillingHelper.setTestPurchases(new Purchase("3_camera_one_month", "order-3", 0),
                new Purchase("10_camera_one_month", "order-10", 2));

        MainActivity activity = signInAsViewer();

        // Only the purchase in state 0 counts, so the result is 3 rather than 10 or 13.
        assertEquals(3, activity.getLicensedCameraCount());
        assertEquals(3, StoreFragment.getCachedLicenseCount(prefs(activity)));
        assertEquals(3, prefs(activity).getInt("licensed_cameras", 0));
    }

    /** The sign-in service signs the user in but cannot give an ID token, as without a network. */
    @Implements(FirebaseUser.class)
    public static class ShadowUserWithoutToken {
        /**
         * The shadow replaces getIdToken, so every token request fails.
         */
        @Implementation
        protected Task<GetTokenResult> getIdToken(boolean forceRefresh) {
            // The task is already failed with an IOException when it is returned.
            return Tasks.forException(new IOException("network error"));
        }
    }

    /**
     * instrumentedPackages lets Robolectric instrument the auth package, which it does not do by
     * default, so the FirebaseUser shadow takes effect.
     */
    @Test
    @Config(shadows = ShadowUserWithoutToken.class, instrumentedPackages = "com.google.firebase.auth")
    public void failedTokenRequestShowsTheSignInFormAgain() {
        // No server is started, since the flow stops at the failed token request.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.signin_viewer).performClick();
        Intent signInIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The user is signed in directly, so MainActivity's result handling reaches the token
        // request.
        FirebaseAuth.getInstance().signInWithEmail("viewer@example.com", null);
        // The result is RESULT_OK with an empty intent, so any failure has to come from the token
        // request.
        shadowOf(activity).receiveResult(signInIntent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.findViewById(R.id.login_form).isShown());
        // No token may be stored when the token request fails.
        assertNull(prefs(activity).getString("token", null));
    }
}
