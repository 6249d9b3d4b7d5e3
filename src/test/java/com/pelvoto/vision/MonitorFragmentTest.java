package com.pelvoto.vision;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.EglBase;

/** The live view closes when the server reports its camera gone, and only then. */
@RunWith(RobolectricTestRunner.class)
public class MonitorFragmentTest {

    @Test
    public void removingTheShownCameraClosesTheLiveView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        fragments.beginTransaction()
                .add(android.R.id.content, MonitorFragment.newInstance(99, "cam-1", "Off", "rear"), "MonitorFragment")
                .addToBackStack(null)
                .commit();
        shadowOf(Looper.getMainLooper()).idle();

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
        SharedEglContext factory = new SharedEglContext(RuntimeEnvironment.getApplication(), queued::add);
        EglBase.Context renderers = factory.getEglContext(); // a screen's renderers, before the queued setup ran
        queued.forEach(Runnable::run);
        assertSame(renderers, factory.getEglContext());
    }
}
