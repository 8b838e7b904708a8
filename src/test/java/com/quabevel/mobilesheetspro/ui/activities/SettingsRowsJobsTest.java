package com.quabevel.mobilesheetspro.ui.activities;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.quabevel.mobilesheetspro.preference.PrefsUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen names every row, and a choice made in one of its lists is read by its settings class. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsJobsTest {

    @Test
    @SuppressWarnings("deprecation")
    public void everyRowIsNamedAndAListChoiceIsRead() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("Library", true)).setup().get();
        PreferenceScreen screen = activity.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference row = screen.getPreference(i);
            assertFalse(row.getKey() + " has no title", TextUtils.isEmpty(row.getTitle()));
            if (row instanceof ListPreference) {
                ListPreference list = (ListPreference) row;
                assertEquals(row.getKey(), list.getEntries().length, list.getEntryValues().length);
                assertTrue(row.getKey(), list.findIndexOfValue(list.getValue()) >= 0);
            }
        }

        ListPreference wakeLock = (ListPreference) activity.findPreference("wake_lock_mode");
        assertEquals("Scores", wakeLock.getValue());
        // AppSettings and ScoreSettings are read back by the library, on Back.
        for (int i = 0; i < 3; i++) {
            wakeLock.setValueIndex(i);
            PrefsUtils.loadSettings(activity, false);
            assertEquals(i, AppSettings.wakeLockMode);
        }
        ListPreference orientation = (ListPreference) activity.findPreference("force_orientation");
        orientation.setValueIndex(4);
        PrefsUtils.loadSettings(activity, false);
        assertEquals(4, ScoreSettings.forceOrientation);
        orientation.setValueIndex(0);
        PrefsUtils.loadSettings(activity, false);
        assertEquals(0, ScoreSettings.forceOrientation);
        wakeLock.setValueIndex(1);
    }
}
