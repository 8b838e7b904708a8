/*
 * Writes a real two-page A4 PDF with PDFBox into the app's files directory and saves it as one
 * song through the data layer. It then starts MainActivity and opens that song through the main
 * controller. The reader's page count, current page and page-view image content are checked once
 * on open and again after a direct turn to the second page. Each wait polls until the background
 * render has produced the image, and only then do the assertions run.
 */
package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/** A two-page PDF song opened from the main screen shows its first page in the reader and turns to its second. */
@RunWith(RobolectricTestRunner.class)
public class ReaderOpenSongTest {
    @Test
    public void songOpensAndPageTurns() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The try-with-resources block closes the PDFBox document once it is saved. The reader
        // then has a real two-page file to render.
        File file = new File(context.getFilesDir(), "Two.pdf");
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage(PDRectangle.A4));
            pdf.addPage(new PDPage(PDRectangle.A4));
            pdf.save(file);
        }
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        db.reloadAll();
        Song draft = new Song();
        draft.title = "Two";
        draft.addSong(new PdfHandle(file.getPath(), 0, 1, "1-2", 100, 5), false);
        db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft);
        // The seeding connection is closed before the activity is built, and the app reads the
        // saved song through its own database.
        db.closeDatabase();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LibraryJobsTest.waitFor(() -> activity.getMenuController() != null);
        CoreApplication app = (CoreApplication) activity.getApplication();
        // Only one song was saved, so index 0 is the one written above.
        Song song = app.database.songs.get(0);
        activity.getMainController().displaySong(song, 0);
        SheetController reader = app.layoutEngine;
        // Waits for the count and the first page's drawn image together. getPageViewAt can return
        // null before the view exists, hence the null check ahead of hasImageContent.
        LibraryJobsTest.waitFor(() -> reader.getPageCount() == 2 && reader.getPageViewAt(0) != null && reader.getPageViewAt(0).hasImageContent());
        assertEquals(2, reader.getPageCount());
        assertEquals(0, reader.getCurrentPage());
        assertTrue(reader.getPageViewAt(0).hasImageContent());
        // goToPage must accept the turn and return true. The second page's image is awaited
        // separately because it is drawn after the call returns.
        assertTrue(reader.goToPage(1, false));
        LibraryJobsTest.waitFor(() -> reader.getCurrentPage() == 1 && reader.getPageViewAt(1) != null && reader.getPageViewAt(1).hasImageContent());
        assertEquals(1, reader.getCurrentPage());
        assertTrue(reader.getPageViewAt(1).hasImageContent());
    }
}
