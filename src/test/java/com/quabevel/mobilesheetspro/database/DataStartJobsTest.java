/*
 * Three unrelated startup checks. Stored preferences are read into ScoreSettings by PrefsUtils, a
 * changed link flag is written through a setlist's radius save, and PhoneticKey gives sound-alike
 * titles the same key. The setlist test opens a fresh library inline, the same way the other
 * database tests do.
 */
package com.quabevel.mobilesheetspro.database;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import com.quabevel.mobilesheetspro.preference.PrefsUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.PhoneticKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Settings loaded at the start, a setlist's link radius, and the voice search's sound-alike keys. */
@RunWith(RobolectricTestRunner.class)
public class DataStartJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startLoadsTheStoredSettings() {
        // The values are committed synchronously so they are stored before initPreferences and
        // loadSettings read them; the test expects "white" to load as bkColor 1.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("hide_status_bar", true).putString("bk_color", "white").commit();
        PrefsUtils.initPreferences(context, null);
        PrefsUtils.loadSettings(context, false);
        assertTrue(ScoreSettings.hideStatusBar);
        assertEquals(1, ScoreSettings.bkColor);
    }

    @Test
    public void setlistLinkRadiusIsSaved() {
        // This test resets the file, flags and storage root itself because the class has no
        // @Before method.
        context.deleteDatabase(AppSettings.databaseFile);
        AppSettings.statusFlags = 0;
        StorageSettings.storageDir = "/music";
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        Song draft = new Song();
        draft.title = "Nocturne";
        draft.addSong(new PdfHandle("/music/Nocturne.pdf", 0, 1, "1-4", 100, 5), false);
        Song song = db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft);
        Setlist setlist = db.createSetlist("Gig");
        db.addAttachmentTo(setlist, song);
        PageTransform link = new PageTransform(-1, 0.1f, 0.2f, 0.3f, 0.4f, 0, 3, 1, 1, 1, 1, song, 30);
        assertTrue(db.insertLink(link));
        // The link is added to the in-memory song, then its flags go from 30 to 45 in memory only;
        // reading 45 after reopening shows that saveSetlistRadius wrote it.
        song.highlights.add(link);
        link.flags = 45;
        assertTrue(db.saveSetlistRadius(setlist));
        db.closeDatabase();

        db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        Song back = db.songs.get(0);
        db.loadSongData(back);
        assertEquals(45, back.highlights.get(0).getFlags());
        db.closeDatabase();
    }

    @Test
    public void soundAlikeTitlesShareAKey() {
        PhoneticKey p = new PhoneticKey();
        p.setText("fuer elisse");
        // Each key is read only after process() has run on the current text.
        p.process();
        String spoken = p.getKey();
        p.setText("fur elise");
        p.process();
        // "fuer elisse" and "fur elise" must give the same key, and "moonlight" must give a
        // different one.
        assertEquals(spoken, p.getKey());
        p.setText("moonlight");
        p.process();
        assertNotEquals(spoken, p.getKey());
    }
}
