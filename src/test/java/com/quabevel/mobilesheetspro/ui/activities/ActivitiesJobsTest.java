package com.quabevel.mobilesheetspro.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.export.BackupRestorer;
import com.quabevel.mobilesheetspro.settings.AppSettings;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Pending until CoreApplication is in the build: the screens of ui/activities on a library made
 * for the run.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesJobsTest {
    CoreApplication app;
    File dir;

    @Before
    public void library() {
        app = (CoreApplication) RuntimeEnvironment.getApplication();
        app.deleteDatabase(AppSettings.databaseFile);
        app.database = new SongDatabase(app, null);
        new DatabaseHelper(app, app.database, new DatabaseOptions());
        assertTrue(app.database.reloadAll());
        dir = new File(app.getFilesDir(), "music");
        dir.mkdirs();
    }

    File pdf(String name, int pages) throws Exception {
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++)
                doc.addPage(new PDPage());
            doc.save(file);
        }
        return file;
    }

    Song song(String title, File file) {
        Song draft = new Song();
        draft.title = title;
        draft.addSong(new PdfHandle(file.getAbsolutePath(), 0, 1, "1-1", file.length(), file.lastModified()), false);
        return app.database.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), draft);
    }

    @Test
    public void batchEditGivesBothSongsTheNewGenre() throws Exception {
        Song a = song("A", pdf("a.pdf", 1)), b = song("B", pdf("b.pdf", 1));
        BatchEditActivity activity = Robolectric.buildActivity(BatchEditActivity.class,
                new Intent().putExtra("song_ids", new int[]{a.index, b.index})).setup().get();
        activity.fields.genresInput.setValues(new ArrayList<>(), new ArrayList<>(Collections.singletonList("Jazz")));
        activity.modifyCheckBox.setChecked(true);
        activity.save();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(app.database.reloadAll());
        for (Song song : app.database.songs)
            assertEquals("Jazz", song.genres[0].getTitle());
    }

    @Test
    public void batchEditWithNoSongIsRefused() {
        BatchEditActivity activity = Robolectric.buildActivity(BatchEditActivity.class, new Intent()).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void missingFileIsFound() throws Exception {
        File gone = pdf("gone.pdf", 1);
        song("Gone", gone);
        song("Kept", pdf("kept.pdf", 1));
        assertTrue(gone.delete());
        FindMissingFilesActivity activity = Robolectric.buildActivity(FindMissingFilesActivity.class).create().get();
        for (int i = 0; i < 100 && activity.listView.getExpandableListAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, activity.missingSongs.size());
        assertEquals(gone.getAbsolutePath(), activity.missingFiles.get(activity.missingSongs.get(0)).get(0));
    }

    @Test
    public void folderOfThreePdfsImportsAsThreeSongs() throws Exception {
        File folder = new File(dir, "import");
        folder.mkdirs();
        dir = folder;
        for (String name : new String[]{"one.pdf", "two.pdf", "three.pdf"})
            pdf(name, 2);
        BatchImportActivity activity = Robolectric.buildActivity(BatchImportActivity.class).setup().get();
        activity.folderText.setText(folder.getAbsolutePath());
        activity.startImport();
        for (int i = 0; i < 100 && activity.importedCount < 3; i++)
            Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, app.database.songs.size());
        assertEquals(2, app.database.songs.get(0).songs.get(0).getPageCount());
    }

    @Test
    public void backupIsWrittenAndRestoresTheLibrary() throws Exception {
        song("Etude", pdf("etude.pdf", 1));
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        app.currentActivity = activity; // the main screen is current in the program
        File backup = new File(dir, "library.msb");
        new BackupActivity.BackupTask(activity, dir.getAbsolutePath(), backup.getName(), 0, false, true).writeBackup(backup);
        assertTrue(backup.length() > 0);

        BackupRestorer restorer = new BackupRestorer(activity, app, null);
        try (DataInputStream in = new DataInputStream(new FileInputStream(backup))) {
            assertTrue(restorer.begin(in, 0, false, false, -1, false));
            assertEquals(1, restorer.restore());
        }
        assertTrue(app.database.reloadAll());
        assertEquals("Etude", app.database.songs.get(0).title);
    }

    @Test
    public void twoPagePdfConvertsIntoTwoPngFiles() throws Exception {
        File file = pdf("two.pdf", 2);
        File out = new File(dir, "out");
        out.mkdirs();
        ConvertPdfActivity activity = Robolectric.buildActivity(ConvertPdfActivity.class).setup().get();
        activity.addFile(file.getAbsolutePath(), file.getName(), false);
        activity.outputPathText.setText(out.getAbsolutePath());
        activity.startConversion();
        for (int i = 0; i < 100 && activity.convertedFiles.size() < 2; i++)
            Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, out.listFiles((d, name) -> name.endsWith(".png")).length);
    }
}
