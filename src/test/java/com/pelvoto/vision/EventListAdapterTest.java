/*
 * Fills an EventListAdapter with records built from name parts, then changes a FilterState and
 * reapplies it. Each step checks which records are shown, in which order, and which survive
 * removal while hidden.
 */
package com.pelvoto.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The recordings filter: by trigger (from the file name) and by camera id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventListAdapterTest {

    /**
     * The clip name is stamp_camera_trigger.mp4 and the snapshot stamp_camera.jpg; the trigger is
     * read back from the clip name.
     */
    private static EventRecord record(String stamp, String camera, String trigger) {
        return new EventRecord(stamp + "_" + camera + "_" + trigger + ".mp4", camera, 1000,
                stamp + "_" + camera + ".jpg");
    }

    @Test
    public void filtersByTriggerAndCamera() {
        EventListAdapter adapter = new EventListAdapter();
        adapter.addEvent(record("20240101_100000", "cam-a", "motion"));
        adapter.addEvent(record("20240101_120000", "cam-a", "sound"));
        adapter.addEvent(record("20240101_110000", "cam-b", "manual"));
        adapter.addEvent(record("20240101_110000", "cam-b", "manual"));
        assertTrue(adapter.isShowingAll());
        // The record added twice counts once, so four additions give three rows.
        assertEquals(3, adapter.getItemCount());
        // Newest first.
        assertEquals("cam-a", adapter.getEvent(0).getDeviceName());
        assertEquals("sound", adapter.getEvent(0).getTrigger());

        EventListAdapter.FilterState state = adapter.getFilterState();
        state.showSound = false;
        adapter.applyFilter(state);
        assertFalse(adapter.isShowingAll());
        assertEquals(2, adapter.getItemCount());
        // With the sound clip hidden, the newest one left is cam-b's, stamped 110000.
        assertEquals("cam-b", adapter.getEvent(0).getDeviceName());

        state.cameraVisibility.put("cam-b", false);
        adapter.applyFilter(state);
        assertEquals(1, adapter.getItemCount());
        // Hiding cam-b as well leaves only cam-a's motion clip.
        assertEquals("motion", adapter.getEvent(0).getTrigger());

        // A hidden recording stays held and comes back when the filter lets it through.
        adapter.removeEvent(adapter.getEvent(0));
        state.showSound = true;
        state.cameraVisibility.put("cam-b", true);
        adapter.applyFilter(state);
        assertTrue(adapter.isShowingAll());
        // The motion clip was removed, so lifting both limits shows cam-a's sound clip and cam-b's
        // clip: two rows.
        assertEquals(2, adapter.getItemCount());

        // A camera's recordings go, also those the filter hides.
        state.showSound = false;
        adapter.applyFilter(state);
        // Removes cam-a's sound clip even though the filter hides it, so it does not return when
        // sound is shown again.
        adapter.removeEvents("cam-a");
        state.showSound = true;
        adapter.applyFilter(state);
        assertEquals(1, adapter.getItemCount());
        assertEquals("cam-b", adapter.getEvent(0).getDeviceName());
    }
}
