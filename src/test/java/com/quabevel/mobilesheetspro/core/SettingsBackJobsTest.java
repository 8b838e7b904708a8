/*
 * Drives the settings screen from a started library, one preference at a time. change opens the
 * settings through the library's menu, builds the settings activity from the intent that was
 * started, taps the row of one key and presses Back, handing the result to the library. Each test
 * reads a value before and after that round trip.
 */
package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.WindowManager;

import com.quabevel.mobilesheetspro.settings.MidiSettings;
import com.quabevel.mobilesheetspro.ui.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings changed on the settings screen, applied by the library on Back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackJobsTest {

    /** Opens the settings from the library, taps the row of that key and goes back. */
    static void change(MainActivity activity, String key) throws InterruptedException {
        // The intent is the one that the library's menu item started, so the result handed back
        // later matches that request.
        Intent intent = StartTabsJobsTest.openSettings(activity);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        StartTabsJobsTest.tapRow(settings, key);
        // Back has to run after the tap, so that the changed value is part of the result the
        // library receives.
        StartTabsJobsTest.back(activity, intent, settings);
    }

    @Test
    public void fullScreenUntickedOnTheSettingsScreenIsAppliedOnBack() throws Exception {
        MainActivity activity = StartJobsTest.start("Autumn Leaves");
        // The seeded start has the full-screen flag set, so one tap on the full_screen row unticks
        // it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        change(activity, "full_screen");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void showOnlyMidiDevicesChangedOnTheSettingsScreenIsWhatMidiSettingsHold() throws Exception {
        MainActivity activity = StartJobsTest.start("Autumn Leaves");
        // The flag starts true, so a single tap on its row must leave it false.
        assertTrue(MidiSettings.showOnlyMidi);
        change(activity, "show_only_midi");
        assertFalse(MidiSettings.showOnlyMidi);
    }
}
