package com.quabevel.mobilesheetspro.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.AudioSettings;
import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.MidiSettings;
import com.quabevel.mobilesheetspro.settings.PedalSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.settings.ScrollSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;

/**
 * Loads the app's settings classes from the default preferences.
 */
public class PrefsUtils {
    /**
     * Sets the app language before any screen is built: an empty or null language keeps the
     * current locale and only creates the sort collator.
     */
    public static void initPreferences(Context context, String language) {
        AppSettings.setLanguage(context, language == null ? "" : language);
    }

    /**
     * Reads all nine settings classes. AppSettings loads first, since the others read its
     * values; showWhatsNew lets AppSettings open the what's new dialog after an update.
     */
    public static void loadSettings(Context context, boolean showWhatsNew) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AppSettings.load(context, prefs, showWhatsNew);
        StorageSettings.load(context, prefs);
        LibrarySettings.load(context, prefs);
        ScoreSettings.load(prefs);
        ScrollSettings.load(prefs);
        AudioSettings.load(prefs);
        ChordSettings.load(prefs);
        PedalSettings.load(prefs);
        MidiSettings.load(context, prefs);
    }
}
