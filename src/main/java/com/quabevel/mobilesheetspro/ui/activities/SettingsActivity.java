package com.quabevel.mobilesheetspro.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.XmlResources;
import com.quabevel.mobilesheetspro.preference.FormatEditDialog;
import com.quabevel.mobilesheetspro.settings.AudioSettings;
import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.MidiSettings;
import com.quabevel.mobilesheetspro.settings.PedalSettings;
import com.quabevel.mobilesheetspro.settings.ScrollSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;

/**
 * The preference screens (request 105; "Library" is set when started from the library). Each
 * change is read back into the settings classes at once, so the caller sees it on return; but
 * AppSettings and ScoreSettings are left to the caller, whose applyDisplaySettings compares the
 * values they held before (full screen, night mode) with those it reads back. "show_only_midi" is
 * also written to MidiSettings' own file, where MidiSettings.load reads it.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(StringResourceIds.ab_settings));
        addPreferencesFromResource(XmlResources.settings_fragment_1);
    }

    /** The song title, caption and setlist share format rows open the format editor (the last with its capo, notes and MIDI options); its OK saves the format under the row's key. */
    @Override
    @SuppressWarnings("deprecation")
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference row) {
        String key = row.getKey();
        boolean share = "setlist_share_song_format".equals(key);
        if (!share && !"song_title_format".equals(key) && !"song_caption_format".equals(key))
            return super.onPreferenceTreeClick(screen, row);
        String format = share ? LibrarySettings.setlistShareSongFormat
                : "song_title_format".equals(key) ? LibrarySettings.songTitleFormat : LibrarySettings.songCaptionFormat;
        new FormatEditDialog(this, format, row.getTitle().toString(),
                result -> row.getSharedPreferences().edit().putString(key, result).apply(), share).show();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("show_only_midi".equals(key))
            getSharedPreferences("midi_settings", MODE_PRIVATE).edit().putBoolean(key, prefs.getBoolean(key, true)).apply();
        LibrarySettings.load(this, prefs);
        AudioSettings.load(prefs);
        ChordSettings.load(prefs);
        MidiSettings.load(this, prefs);
        PedalSettings.load(prefs);
        ScrollSettings.load(prefs);
        StorageSettings.load(this, prefs);
        setResult(RESULT_OK);
    }
}
