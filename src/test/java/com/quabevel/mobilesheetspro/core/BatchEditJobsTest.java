/*
 * Seeds a fresh database with two one-page PDF songs, closes it, and starts the main screen, which
 * loads them on its own threads. The songs tab then chooses both rows and opens batch edit from
 * the row menu. The intent that batch edit was started with is fed to a BatchEditActivity built by
 * hand. That activity types keywords and a genre and saves. The database is then reopened from
 * disk to read what was stored for each song.
 */
package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.quabevel.mobilesheetspro.actions.BaseSongListFragment;
import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.ui.activities.BatchEditActivity;
import com.quabevel.mobilesheetspro.ui.common.AutoCompleteMultiInputBox;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/** Batch edit, from the song list of the started app, on two songs with real PDFs. */
@RunWith(RobolectricTestRunner.class)
public class BatchEditJobsTest {
    /**
     * Shared by every helper and the test, so the database, the files and the running app all use
     * the same application.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new database object and requires reloadAll to succeed; the caller owns it
     * and must closeDatabase it, as the test does before starting the activity and again at the
     * end.
     */
    private SongDatabase open() {
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        return db;
    }

    /** Runs the main looper, with the app's own threads let run between, until done says so (30 s at most). */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 1200 rounds of 25 ms give the 30 s limit; the condition is checked before each idle, so
        // an already true condition costs no sleep.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Runs after a timeout too and asserts nothing, so a condition that never held only shows
        // up in the caller's later assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses Autumn Leaves and Blue Bossa in the song list, then the row menu's batch edit; its intent. */
    static Intent chooseBothAndBatchEdit(MainActivity library) throws InterruptedException {
        // Tab 1 is the songs tab; selecting it creates its fragment and list.
        TabManager.Tab songs = library.getMenuController().getTab(1);
        library.getMenuController().selectTab(songs);
        int[] rounds = {0};
        // Not a real condition, only a fixed pause: the counter reads 0, 1, 2, 3 (false) and then
        // 4 (true), so four idle-and-sleep rounds run before the list is read. The one-element
        // array lets the lambda change the count.
        waitFor(() -> rounds[0]++ > 3);
        // The list is found through the fragment's own id for it.
        ListView list = songs.fragment.getView().findViewById(((BaseSongListFragment) songs.fragment).getListViewId());
        // getView with a null convert view builds a fresh row just to read its texts, so rows off
        // screen are checked too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            // A long-press on one song opens the selection menu used below, and a plain click on
            // the other adds it; the intent's two ids confirm that both were chosen.
            if (StartJobsTest.shownTexts(row, new ArrayList<>()).contains("Autumn Leaves"))
                list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
            else if (StartJobsTest.shownTexts(row, new ArrayList<>()).contains("Blue Bossa"))
                list.performItemClick(row, i, i);
        }
        // The contextual menu's edit-songs item starts batch edit for a result; Robolectric
        // records that start instead of launching it, so the intent is returned here.
        ActionBarManager bar = library.getLibraryPanel();
        bar.selectItem(bar.cabMenu.findItem(ViewIds.ab_edit_songs));
        return shadowOf(library).getNextStartedActivityForResult().intent;
    }

    @Test
    public void batchEditOfTwoChosenSongsKeepsTheirKeywordsAndGenre() throws Exception {
        // Deleting the file first means the database holds exactly the two songs made below, which
        // the final count relies on.
        context.deleteDatabase(AppSettings.databaseFile);
        SongDatabase db = open();
        for (String title : new String[]{"Autumn Leaves", "Blue Bossa"}) {
            File file = new File(context.getFilesDir(), title + ".pdf");
            try (PDDocument doc = new PDDocument()) {
                doc.addPage(new PDPage());
                doc.save(file);
            }
            Song draft = new Song();
            draft.title = title;
            // The handle records the file's real length and modification time.
            draft.addSong(new PdfHandle(file.getPath(), 0, 1, "1", file.length(), file.lastModified()), false);
            // Only the song's files and pages are passed; every other related list is empty.
            db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>(), draft);
        }
        // Closed so the app opens the database itself when the main screen starts.
        db.closeDatabase();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity library = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app loads songs off the main thread, so the loop waits until its database lists
        // them.
        waitFor(() -> library.getMenuController() != null && !((CoreApplication) context).database.songs.isEmpty());

        Intent intent = chooseBothAndBatchEdit(library);
        assertEquals(2, intent.getIntArrayExtra("song_ids").length);

        // Built from the recorded intent, so it receives the same song ids.
        BatchEditActivity edit = Robolectric.buildActivity(BatchEditActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(ViewIds.keywordsEdit)).setText("standard, jam");
        ((AutoCompleteMultiInputBox) edit.findViewById(ViewIds.inputBoxGenres)).getEditText().setText("Latin");
        // Lets delayed posts of the edit screen run, such as those reacting to the typed text.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The test needs the apply-to-all box ticked for the typed values to reach both songs.
        assertTrue(((android.widget.CheckBox) edit.findViewById(ViewIds.checkApplyAll)).isChecked());
        // clickMenuItem returns true only if the activity handled the save item.
        assertTrue(shadowOf(edit).clickMenuItem(ViewIds.ab_save));
        waitFor(edit::isFinishing);
        // Repeated because waitFor does not assert.
        assertTrue(edit.isFinishing());

        // A new database object reads what the save wrote to disk, not what the app holds in
        // memory.
        db = open();
        // Still two songs, so the batch save changed the existing ones rather than adding new
        // ones.
        assertEquals(2, db.songs.size());
        for (Song song : db.songs) {
            // The test expects the typed keywords text in each song's genre field and "Latin" as
            // the first of its genres.
            assertEquals("standard, jam", song.genre);
            assertEquals("Latin", song.genres[0].getTitle());
        }
        db.closeDatabase();
    }
}
