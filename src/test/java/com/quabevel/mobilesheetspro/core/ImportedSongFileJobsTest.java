/*
 * Checks how the app treats a song's file depending on where it lies. One song is saved straight
 * into the database with its file outside the storage folder, and another is imported into the
 * storage folder. Each test starts the main screen through the shared job helpers, drives the
 * delete dialog or the reader, and polls until the app's background work shows its result. Both
 * tests depend on the storage folder being the cache directory, which is set up before each test.
 */
package com.quabevel.mobilesheetspro.core;

import static com.quabevel.mobilesheetspro.core.ImportIntoSetlistJobsTest.importInto;
import static com.quabevel.mobilesheetspro.core.LibraryJobsTest.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/** A follow-up found while merging: a song's file that the importer keeps by its full path (source 1) counts as a file on this device when the song is deleted or read. */
@RunWith(RobolectricTestRunner.class)
public class ImportedSongFileJobsTest {
    @Before
    public void storageOfItsOwn() {
        // Points the storage folder at the app's cache directory; the first test checks the
        // imported copy's path against that directory.
        new LibraryJobsTest().storageInCache();
    }

    @Test
    public void deletingAnImportedSongOffersToDeleteItsFileInTheStorageFolderAndDeletesIt() throws Exception {
        // A song whose file lies where the batch import found it, outside the storage folder.
        File outside = pdf("Nardis.pdf", 1);
        Context context = RuntimeEnvironment.getApplication();
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        db.reloadAll();
        Song draft = new Song();
        draft.title = "Nardis";
        // Size and modification time are read from the real file, so the handle describes what is
        // on disk.
        draft.addSong(new PdfHandle(outside.getPath(), 1, 1, "1-1", outside.length(), outside.lastModified()), false);
        db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), draft);
        // The seeding connection is closed before the main screen starts and loads the library
        // itself.
        db.closeDatabase();
        MainActivity activity = start("Autumn Leaves");
        importInto(activity, pdf("Solar.pdf", 3), "", null);
        File imported = song(activity, "Solar").songs.get(0).getFile();
        assertTrue(imported.getPath(), imported.exists() && imported.getPath().startsWith(activity.getCacheDir().getPath()));

        Dialog outsideConfirm = songMenu(activity, "Nardis", ViewIds.ab_delete_song);
        // For the song whose file lies outside the storage folder, the delete-files box starts
        // unticked, and confirming must leave the file in place.
        assertFalse(((CheckBox) outsideConfirm.findViewById(ViewIds.deleteFilesCheck)).isChecked());
        press(outsideConfirm, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> song(activity, "Nardis") == null);
        assertTrue(song(activity, "Nardis") == null && outside.exists());

        Dialog confirm = songMenu(activity, "Solar", ViewIds.ab_delete_song);
        CheckBox deleteFiles = confirm.findViewById(ViewIds.deleteFilesCheck);
        // For the imported copy inside the storage folder, the box is shown and ticked by default,
        // so confirming removes the file as well.
        assertTrue(deleteFiles.getVisibility() == View.VISIBLE && deleteFiles.isChecked());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> song(activity, "Solar") == null && !imported.exists());
        assertFalse(imported.exists());
    }

    @Test
    public void openingAnImportedSongWhoseFileIsGoneNamesTheMissingFile() throws Exception {
        MainActivity activity = start("Autumn Leaves");
        importInto(activity, pdf("Solar.pdf", 3), "", null);
        Song song = song(activity, "Solar");
        // Deleting the file directly leaves the song in the library with nothing behind it to
        // read.
        assertTrue(song.songs.get(0).getFile().delete());
        activity.getMainController().displaySong(song, 0);
        SheetController reader = ((CoreApplication) activity.getApplication()).layoutEngine;
        // The expected message is the app's own string, formatted with the file's name.
        String missing = activity.getString(StringResourceIds.file_does_not_exist, "Solar.pdf");
        waitFor(() -> ResourceJobsTest.texts(reader.getPageViewAt(0)).contains(missing));
        String shown = ResourceJobsTest.texts(reader.getPageViewAt(0));
        assertTrue(shown, shown.contains(missing));
    }
}
