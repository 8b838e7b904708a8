/*
 * Robolectric test for the find missing files screen's create collection action: it rebuilds the
 * library, saves two one-page songs, deletes the file of the first, and opens the screen. After
 * waiting for the list adapter it checks the title's count, names a new collection Missing through
 * the action's dialog, and reloads the database to check that only the song whose file was deleted
 * ended up in it.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AppSettings;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The find missing files screen, as the settings open it, on a library of one song whose file is gone and one whose file is there. */
@RunWith(RobolectricTestRunner.class)
public class FindMissingFilesJobsTest {
    /**
     * Read once per test instance; the test replaces the application's database before any song()
     * call, so the songs land in the new library.
     */
    final CoreApplication app = (CoreApplication) RuntimeEnvironment.getApplication();

    /**
     * Writes a one-page PDF named after the title into the files dir and saves a song whose only
     * file is that PDF, with every other list passed to saveSong empty.
     */
    Song song(String title) throws Exception {
        File file = new File(app.getFilesDir(), title + ".pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(file);
        }
        Song draft = new Song();
        draft.title = title;
        draft.addSong(new PdfHandle(file.getAbsolutePath(), 0, 1, "1-1", file.length(), file.lastModified()), false);
        return app.database.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), draft);
    }

    @Test
    public void songsListedAsMissingAreGatheredInTheCollectionMissing() throws Exception {
        // The database file is deleted and reopened before any song is saved, so the collection
        // found later is the only one.
        app.deleteDatabase(AppSettings.databaseFile);
        app.database = new SongDatabase(app, null);
        new DatabaseHelper(app, app.database, new DatabaseOptions());
        assertTrue(app.database.reloadAll());
        // Gone's file is deleted as soon as it is saved, while Kept keeps its file, so one song is
        // missing.
        assertTrue(new File(song("Gone").songs.get(0).getFilePath()).delete());
        song("Kept");

        FindMissingFilesActivity activity = Robolectric.buildActivity(FindMissingFilesActivity.class).setup().get();
        // Sleeps 10 ms and idles, up to 300 times or about 3 seconds, until the expandable list
        // has an adapter.
        for (int i = 0; i < 300 && activity.listView.getExpandableListAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("1 song with missing files: 1", activity.getTitle().toString());
        // clickMenuItem returns true when the item was found; the action must open a dialog titled
        // New Collection.
        assertTrue(shadowOf(activity).clickMenuItem(ViewIds.ab_create_collection_from_songs));
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New Collection", shadowOf(name).getTitle().toString());
        ((EditText) name.findViewById(ViewIds.nameEditText)).setText("Missing");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive click posted before the database is reloaded.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.database.reloadAll());
        // The new collection is the only one, so index 0, and its songs must be exactly Gone.
        Collection missing = app.database.collections.get(0);
        assertEquals("Missing", missing.name);
        List<String> titles = new ArrayList<>();
        for (Song song : missing.songs)
            titles.add(song.title);
        assertEquals(List.of("Gone"), titles);
    }
}
