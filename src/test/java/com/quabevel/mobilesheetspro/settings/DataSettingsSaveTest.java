/*
 * Checks that MidiSettings survive a save and load, and that PreferenceFiles can back up and
 * restore a preference file. The MIDI test sets values, saves them, wipes the static fields and
 * loads them back through the default preferences. The backup test exports five typed values,
 * clears the file and imports them again. The last test imports a malformed file and expects the
 * stored value to stay as it was.
 */
package com.quabevel.mobilesheetspro.settings;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quabevel.mobilesheetspro.preference.PreferenceFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** MIDI settings survive save and load; a preference file is backed up and restored. */
@RunWith(RobolectricTestRunner.class)
public class DataSettingsSaveTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The manager type is a static setting that outlives the test: later tests get its default back. */
    @org.junit.After
    public void defaultMidiManagerType() {
        MidiSettings.midiManagerType = 0;
    }

    @Test
    public void midiSettingsSaveAndLoadBack() {
        MidiSettings.inputPorts.clear();
        MidiSettings.inputPorts.add("Port A");
        MidiSettings.midiManagerType = 1;
        MidiSettings.save(context);
        // The fields are wiped after save, so the asserts can pass only if load reads back what
        // save wrote.
        MidiSettings.inputPorts.clear();
        MidiSettings.midiManagerType = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A channel of 17 is stored as text and is expected to load as 15.
        prefs.edit().putString("midi_channel", "17").commit();
        MidiSettings.load(context, prefs);
        assertEquals("Port A", MidiSettings.inputPorts.get(0));
        assertTrue(MidiSettings.isMidiManagerTypeOne());
        assertEquals(15, MidiSettings.midiChannel);
    }

    @Test
    public void preferencesAreBackedUpAndRestored() {
        SharedPreferences prefs = context.getSharedPreferences("display_settings", Context.MODE_PRIVATE);
        // One key of each of the five types. The string holds '<', a character special to XML, so
        // it checks that the value comes back exactly.
        prefs.edit().putInt("columns", 3).putString("name", "a<b").putBoolean("on", true).putFloat("zoom", 1.5f).putLong("t", 9L).commit();
        File file = PreferenceFiles.exportPrefsToFile(context, "display_settings", new File(context.getCacheDir(), "display.xml").getPath());
        assertNotNull(file);
        // Clearing first proves the values come back from the file, not from memory.
        prefs.edit().clear().commit();
        PreferenceFiles.importPrefsFromFile(file.getPath(), prefs);
        assertEquals(3, prefs.getInt("columns", 0));
        assertEquals("a<b", prefs.getString("name", ""));
        assertTrue(prefs.getBoolean("on", false));
        // 1.5 is exact in float, so a delta of 0 is enough.
        assertEquals(1.5f, prefs.getFloat("zoom", 0), 0);
        assertEquals(9L, prefs.getLong("t", 0));
    }

    @Test
    public void aBrokenBackupLeavesThePreferencesAlone() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("tab_states", Context.MODE_PRIVATE);
        prefs.edit().putInt("tab", 2).commit();
        File bad = new File(context.getCacheDir(), "bad.xml");
        // The map is well formed, but its int entry holds the non-number x. The import is expected
        // to change nothing, neither clearing nor overwriting tab.
        java.nio.file.Files.write(bad.toPath(), "<map><int name=\"tab\" value=\"x\"/></map>".getBytes());
        PreferenceFiles.importPrefsFromFile(bad.getPath(), prefs);
        assertEquals(2, prefs.getInt("tab", 0));
    }
}
