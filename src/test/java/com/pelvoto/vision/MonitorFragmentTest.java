package com.pelvoto.vision;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.webrtc.EglBase;

/** The live view closes when the server reports its camera gone, and only then, also after the app was in the background. */
@RunWith(RobolectricTestRunner.class)
public class MonitorFragmentTest {

    @Test
    public void removingTheShownCameraClosesTheLiveView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        fragments.beginTransaction()
                .add(android.R.id.content, MonitorFragment.newInstance(99, "cam-1", "Off", "rear"), "MonitorFragment")
                .addToBackStack(null)
                .commit();
        // Runs the commit posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The app goes to the background and comes back; the live view keeps its views.
        controller.pause().stop().saveInstanceState(new Bundle()).restart().resume();

        // An update for another camera leaves the live view open. Only cam-1, the camera given to
        // newInstance, closes it.
        activity.onCameraUpdate("cam-2");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragments.findFragmentByTag("MonitorFragment"));

        activity.onCameraUpdate("cam-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragments.findFragmentByTag("MonitorFragment"));
    }

    @Test
    public void rendererContextTakenBeforeSetupIsTheFactorysContext() {
        List<Runnable> queued = new ArrayList<>();
        // queued::add collects the setup instead of running it, so the context is taken before
        // setup.
        SharedEglContext factory = new SharedEglContext(RuntimeEnvironment.getApplication(), queued::add);
        EglBase.Context renderers = factory.getEglContext(); // a screen's renderers, before the queued setup ran
        queued.forEach(Runnable::run);
        // After setup the same context object must come back, so renderers made earlier keep
        // sharing it.
        assertSame(renderers, factory.getEglContext());
    }
}
