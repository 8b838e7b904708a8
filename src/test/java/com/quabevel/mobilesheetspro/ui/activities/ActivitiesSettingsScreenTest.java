package com.quabevel.mobilesheetspro.ui.activities;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.quabevel.mobilesheetspro.settings.LibrarySettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The settings screen: a preference changed there is read back by its settings class. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesSettingsScreenTest {

    @Test
    @SuppressWarnings("deprecation")
    public void changedSettingIsReadBySettingsClass() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("Library", true)).setup();
        SettingsActivity activity = controller.get();
        LibrarySettings.capitalizeEachWord = true;

        ((CheckBoxPreference) activity.findPreference("capitalize_each_word")).setChecked(false);
        assertFalse(LibrarySettings.capitalizeEachWord);

        // Once the screen is paused, changes made elsewhere are no longer its business
        controller.pause();
        ((CheckBoxPreference) activity.findPreference("capitalize_each_word")).setChecked(true);
        assertFalse(LibrarySettings.capitalizeEachWord);
    }
}
