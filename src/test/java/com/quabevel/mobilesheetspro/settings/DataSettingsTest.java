/*
 * Checks ScoreSettings.load and applyOrientation against the default shared preferences. Defaults
 * from the settings_fragment_1 XML are written first, stored strings then override them, and the
 * loaded static fields are applied to a plain Robolectric activity. A second test expects a
 * non-numeric or zero link point size to load as 28.
 */
package com.quabevel.mobilesheetspro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import com.quabevel.mobilesheetspro.common.XmlResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings start from the preference defaults, load what the user stored, and apply it. */
@RunWith(RobolectricTestRunner.class)
public class DataSettingsTest {

    @Test
    public void settingsLoadFromStoredPreferencesOverTheDefaults() {
        // With readAgain false, the XML defaults are applied only if they were never applied
        // before. Values already stored are never overwritten.
        PreferenceManager.setDefaultValues(RuntimeEnvironment.getApplication(), XmlResources.settings_fragment_1, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // show_preview is expected to default to true in that XML.
        assertTrue(prefs.getBoolean("show_preview", false));
        // Landscape is expected to load as forceOrientation 2 and then make the activity request
        // SCREEN_ORIENTATION_LANDSCAPE.
        prefs.edit().putString("force_orientation", "Landscape").putBoolean("use_half_page_turn", true).commit();

        ScoreSettings.load(prefs);

        assertEquals(2, ScoreSettings.forceOrientation);
        assertTrue(ScoreSettings.useHalfPageTurn);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScoreSettings.applyOrientation(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void badOrZeroLinkPointSizeFallsBackTo28() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // ScoreSettings keeps static fields, so load is called again after each change. Both the
        // non-number and zero are expected to fall back to 28.
        prefs.edit().putString("link_point_size", "abc").commit();
        ScoreSettings.load(prefs);
        assertEquals(28, ScoreSettings.linkPointSize);
        prefs.edit().putString("link_point_size", "0").commit();
        ScoreSettings.load(prefs);
        assertEquals(28, ScoreSettings.linkPointSize);
    }
}
