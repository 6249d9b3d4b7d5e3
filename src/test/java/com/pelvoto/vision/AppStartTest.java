/*
 * Takes the application Robolectric created and asks its package manager for the launch intent. It
 * builds and sets up whichever activity that intent names, then finds the sign-in fragment by tag
 * and checks that its view is on screen.
 */
package com.pelvoto.vision;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A fresh install starts through PelvotoApplication and the launcher activity on the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void freshStartShowsSignIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PelvotoApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        // The cast fails with ClassCastException if the launcher activity is not MainActivity, and
        // a fragment added under another tag yields null here.
        Fragment signIn = ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag("GitKitFragment");
        assertTrue(signIn instanceof LoginFragment);
        assertTrue(signIn.getView().isShown());
    }
}
