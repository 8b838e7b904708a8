/*
 * Two Robolectric tests that seed a library through SongDatabase, start the main activity, and
 * drive exports through its menus and file chooser. The first test builds a three-song setlist in
 * a chosen order and exports it to an .msf file. It then deletes the setlist and every song with
 * its file, imports the file again, and expects the setlist back with its songs in the same order.
 * The second test saves an image song whose page is turned 90 degrees and cropped, exports it as a
 * PDF, and checks both the stored page settings and the exported page's shape. Most steps use
 * helpers statically imported from LibraryJobsTest.
 */
package com.quabevel.mobilesheetspro.core;

import static com.quabevel.mobilesheetspro.core.LibraryJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.content.DialogInterface;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Follow-ups found while merging: a setlist's .msf import, and the export of a rotated, cropped page. */
@RunWith(RobolectricTestRunner.class)
public class SetlistMsfAndCropExportJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Saves the songs and a setlist "Gig" of them in the given order, each song with a one-page PDF. */
    private MainActivity startWithGig(String... order) throws Exception {
        // Storage is set to the cache before seeding. The database is opened, filled and closed
        // before start, so the saved setlist is already on disk when the activity comes up.
        new LibraryJobsTest().storageInCache();
        MainScreenRunner.seedLibrary(order);
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        db.reloadAll();
        Setlist gig = db.createSetlist("Gig");
        for (String title : order) {
            Song song = db.findSongByTitle(title);
            // Each song's first file gets a one-page PDF, so every song in the setlist has its
            // file on disk.
            Files.copy(pdf(title + ".pdf", 1).toPath(), song.songs.get(0).getFile().toPath());
            // Songs are added in the loop's order, which makes the setlist order the same as the
            // order argument.
            assertTrue(db.addAttachmentTo(gig, song));
        }
        db.closeDatabase();
        return start();
    }

    private static ArrayList<String> titles(Setlist setlist) {
        ArrayList<String> titles = new ArrayList<>();
        for (Song song : setlist.songs)
            titles.add(song.title);
        return titles;
    }

    @Test
    public void setlistExportedAsMsfComesBackWithItsSongsInOrderIntoALibraryWithoutIt() throws Exception {
        // Charlie, Alpha, Bravo is not alphabetical, so a setlist that came back sorted by title
        // would fail the last assertion.
        MainActivity activity = startWithGig("Charlie", "Alpha", "Bravo");
        SongDatabase db = database(activity);
        rowMenu(activity, 2, "Gig", ViewIds.ab_export_msf_local);
        File msf = new File(Files.createTempDirectory("msf").toFile(), "Gig.msf");
        press(choose(activity, msf), DialogInterface.BUTTON_POSITIVE);
        // The file existing is not enough: the wait also requires the progress dialog to be gone
        // before the file's length is read.
        waitFor(() -> msf.exists() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertTrue(msf.length() > 0);

        assertTrue(db.deleteItem(db.setlists.get(0)));
        // The loop walks a copy of db.songs, because deleting songs may change the live list while
        // it is iterated.
        for (Song song : new ArrayList<>(db.songs)) {
            assertTrue(db.deleteSongFiles(context, null, null, song, true, false));
            song.songs.get(0).getFile().delete();
        }
        pick(activity, ViewIds.ab_local_file, msf);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(ViewIds.resultsText) != null);
        // With the setlist and its songs deleted, exactly one setlist named Gig after the import
        // shows it came from the file.
        assertEquals(1, db.setlists.size());
        assertEquals("Gig", db.setlists.get(0).name);
        assertEquals(Arrays.asList("Charlie", "Alpha", "Bravo"), titles(db.setlists.get(0)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotatedCroppedImagePageExportedAsPdfKeepsItsRotationAndCrop() throws Exception {
        new LibraryJobsTest().storageInCache();
        File png = new File(Files.createTempDirectory("png").toFile(), "Sketch.png");
        // A 400 by 600 pixel image, all black, since TYPE_INT_RGB starts zeroed.
        ImageIO.write(new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        db.reloadAll();
        Song draft = new Song();
        draft.title = "Sketch";
        draft.addSong(new PdfHandle(png.getPath(), 0, 0, "1", png.length(), png.lastModified()), false);
        draft.pages.get(0).rotation = 90;
        draft.pages.get(0).crop = new Rect(0, 0, 299, 199); // a 300x200 corner of the page turned to 600x400
        db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), draft);
        db.closeDatabase();
        MainActivity activity = start();

        File out = Files.createTempDirectory("out").toFile();
        songMenu(activity, "Sketch", ViewIds.ab_export_files_local);
        press(choose(activity, out), DialogInterface.BUTTON_POSITIVE);
        // The exported file is named after the image file with .pdf appended.
        waitFor(() -> new File(out, "Sketch.png.pdf").exists() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // The song is fetched again after the export, so the checks cover page settings as they
        // stand once the export is done.
        PageSettings page = song(activity, "Sketch").pages.get(0);
        assertEquals(90, page.rotation);
        assertEquals(new Rect(0, 0, 299, 199), page.crop);
        try (PDDocument pdf = Loader.loadPDF(new File(out, "Sketch.png.pdf"))) { // the page drawn turned and cut, 3:2
            // Only the media box's width over height is compared, with a tolerance of 0.01, so the
            // page's size in points may differ from the image's pixels.
            assertEquals(1.5f, pdf.getPage(0).getMediaBox().getWidth() / pdf.getPage(0).getMediaBox().getHeight(), 0.01f);
        }
    }
}
