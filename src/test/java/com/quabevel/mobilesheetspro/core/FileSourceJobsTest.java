/*
 * Imports a three-page PDF, exports the song as .msf, deletes the song and its PDF, then imports
 * the .msf into the library again. The song has to return and open in the reader with all three
 * pages drawn. The steps run in that order through LibraryJobsTest helpers and
 * ImportIntoSetlistJobsTest.importInto.
 */
package com.quabevel.mobilesheetspro.core;

import static com.quabevel.mobilesheetspro.core.ImportIntoSetlistJobsTest.importInto;
import static com.quabevel.mobilesheetspro.core.LibraryJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** A follow-up found while merging: a song whose file the importer keeps by its full path carries that file in its .msf. */
@RunWith(RobolectricTestRunner.class)
public class FileSourceJobsTest {
    @Test
    public void importedPdfExportedAsMsfComesBackWithItsPagesIntoALibraryWithoutIt() throws Exception {
        new LibraryJobsTest().storageInCache();
        MainActivity activity = start("Autumn Leaves");
        // No setlist is typed and no prompt answer is given.
        importInto(activity, pdf("Solar.pdf", 3), "", null);
        File msf = new File(Files.createTempDirectory("msf").toFile(), "Solar.msf");
        songMenu(activity, "Solar", ViewIds.ab_export_msf_local);
        press(choose(activity, msf), DialogInterface.BUTTON_POSITIVE);
        // Waits for the file and for any progress dialog to close.
        waitFor(() -> msf.exists() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        Song exported = song(activity, "Solar");
        // After the song's files are removed, its PDF is deleted as well, so the .msf is the only
        // source of the pages.
        assertTrue(database(activity).deleteSongFiles(activity, null, null, exported, true, false));
        exported.songs.get(0).getFile().delete();
        importInto(activity, msf, "", null);
        Song song = song(activity, "Solar");
        // On failure the message lists the latest dialog's texts, showing what the import said.
        assertTrue(StartJobsTest.shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).toString(), song != null);
        activity.getMainController().displaySong(song, 0);
        SheetController reader = ((CoreApplication) activity.getApplication()).layoutEngine;
        // The page count is set before pages render, so both are waited for.
        waitFor(() -> reader.getPageCount() == 3 && reader.getPageViewAt(0) != null && reader.getPageViewAt(0).hasImageContent());
        assertEquals(3, reader.getPageCount());
        assertTrue(reader.getPageViewAt(0).hasImageContent());
    }
}
