/*
 * Robolectric tests that build each screen of the activities package against a library made fresh
 * for the test, drive it through its views, result intents and dialogs, and then check the
 * database rows or files it leaves behind. The @Before method deletes the database file and opens
 * a new SongDatabase on the application object. The pdf and song helpers then write real PDF files
 * into a music folder under the files dir and save a one-file song that points at each. Screens
 * that finish their work later are waited on with awaitMainLooper, or by sleeping until a counter
 * on the activity reaches its target, and the main looper is idled before the asserts run. All
 * tests share the app and dir fields and the app's database; one test moves dir to a subfolder.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.bookmarks.PanelTextJobsTest;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.export.BackupRestorer;
import com.quabevel.mobilesheetspro.preference.PrefsUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.remote.LocalFile;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedLooper;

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
    /**
     * The application cast to CoreApplication; library() replaces its database field before every
     * test, and the tests read songs back through it.
     */
    CoreApplication app;
    /**
     * Folder the pdf helper writes into; library() resets it to files/music before every test, so
     * a test that reassigns it affects only itself.
     */
    File dir;

    @Before
    public void library() {
        app = (CoreApplication) RuntimeEnvironment.getApplication();
        // Deleting the database file first means the SongDatabase opened next does not see songs
        // saved by an earlier test in the same process; later asserts such as a song count of 3
        // rely on this.
        app.deleteDatabase(AppSettings.databaseFile);
        app.database = new SongDatabase(app, null);
        // The DatabaseHelper is built only for what it does to app.database; the instance is not
        // kept.
        new DatabaseHelper(app, app.database, new DatabaseOptions());
        // reloadAll reports success as true, so the test stops here if the new library cannot be
        // loaded.
        assertTrue(app.database.reloadAll());
        dir = new File(app.getFilesDir(), "music");
        // mkdirs returns false when the folder already exists, so its result is not checked.
        dir.mkdirs();
    }

    /**
     * Writes a PDF of the given number of blank pages into dir with PDFBox and returns the file; a
     * name already used in dir is overwritten.
     */
    File pdf(String name, int pages) throws Exception {
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++)
                doc.addPage(new PDPage());
            // Saving inside the try block, before the document is closed, means the file is
            // complete by the time song() reads its length and modification time.
            doc.save(file);
        }
        return file;
    }

    /**
     * Saves a song titled title whose only file is the given PDF, passing an empty list for every
     * other collection saveSong takes, and returns the Song it gives back; tests compare that
     * song's index after reloads.
     */
    Song song(String title, File file) {
        Song draft = new Song();
        draft.title = title;
        // The PdfHandle takes the file's length and lastModified, so the file must still exist
        // here; every test deletes a file only after song() has returned.
        draft.addSong(new PdfHandle(file.getAbsolutePath(), 0, 1, "1-1", file.length(), file.lastModified()), false);
        return app.database.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), draft);
    }

    @Test
    public void batchEditGivesBothSongsTheNewGenre() throws Exception {
        // Two one-page songs; their index values go into the song_ids int array extra, which is
        // how the batch edit screen is told which songs to change.
        Song a = song("A", pdf("a.pdf", 1)), b = song("B", pdf("b.pdf", 1));
        BatchEditActivity activity = Robolectric.buildActivity(BatchEditActivity.class,
                new Intent().putExtra("song_ids", new int[]{a.index, b.index})).setup().get();
        // Jazz is the only value in the second list, with an empty first list; the check box is
        // ticked as well before save().
        activity.fields.genresInput.setValues(new ArrayList<>(), new ArrayList<>(Collections.singletonList("Jazz")));
        activity.modifyCheckBox.setChecked(true);
        activity.save();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Reloading reads back what was written to the database, not the objects in memory; both
        // saved songs must then list Jazz as their first genre.
        assertTrue(app.database.reloadAll());
        for (Song song : app.database.songs)
            assertEquals("Jazz", song.genres[0].getTitle());
    }

    @Test
    public void batchEditWithNoSongIsRefused() {
        // With no song_ids extra the screen is expected to be finishing right after setup, with
        // RESULT_CANCELED as its result.
        BatchEditActivity activity = Robolectric.buildActivity(BatchEditActivity.class, new Intent()).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void missingFileIsFound() throws Exception {
        // Both songs are saved while their files exist; only gone is then deleted, so exactly one
        // song points at a file that is not on disk.
        File gone = pdf("gone.pdf", 1);
        song("Gone", gone);
        song("Kept", pdf("kept.pdf", 1));
        assertTrue(gone.delete());
        // Only create() is run; the test then waits until listView has an adapter before reading
        // missingSongs.
        FindMissingFilesActivity activity = Robolectric.buildActivity(FindMissingFilesActivity.class).create().get();
        awaitMainLooper(() -> activity.listView.getExpandableListAdapter() != null);
        assertEquals(1, activity.missingSongs.size());
        // missingFiles is looked up by the missing song and its first entry must be the absolute
        // path that was deleted.
        assertEquals(gone.getAbsolutePath(), activity.missingFiles.get(activity.missingSongs.get(0)).get(0));
    }

    /** On a phone's 320 dp the screen's title reads whole, and its action is offered from the overflow. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void missingFilesTitleReadsWholeOnAPhoneAndItsActionIsReachable() throws Exception {
        // Two songs lose their files, so the title has a count to show and the overflow has songs
        // to act on.
        for (String title : new String[]{"Gone", "Lost"}) {
            File file = pdf(title + ".pdf", 1);
            song(title, file);
            assertTrue(file.delete());
        }
        FindMissingFilesActivity activity = Robolectric.buildActivity(FindMissingFilesActivity.class).setup().get();
        awaitMainLooper(() -> activity.missingSongs.size() == 2);
        // A final idle runs whatever is still queued on the main looper before the toolbar views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> bar = new ArrayList<>();
        // findViewsWithText collects views whose text matches the activity title; the first match
        // is taken as the toolbar's title view.
        activity.getWindow().getDecorView().findViewsWithText(bar, activity.getTitle(), View.FIND_VIEWS_WITH_TEXT);
        TextView title = (TextView) bar.get(0);
        // An ellipsis count of 0 on the first line, with that line no wider than the view, means
        // the title is not cut at 320 dp.
        assertEquals(0, title.getLayout().getEllipsisCount(0));
        assertTrue(title.getLayout().getLineWidth(0) <= title.getWidth());
        // The title's parent is taken as the toolbar; each ActionMenuView child in it must open
        // its overflow, and the idle after lets the popup show.
        ViewGroup toolbar = (ViewGroup) title.getParent();
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ActionMenuView)
                assertTrue(((ActionMenuView) toolbar.getChildAt(i)).showOverflowMenu());
        shadowOf(Looper.getMainLooper()).idle();
        // The app's latest popup window is the overflow list; its first item must read as the
        // create collection from songs action.
        ListView overflow = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(activity.getString(StringResourceIds.ab_create_collection_from_songs), overflow.getAdapter().getItem(0).toString());
    }

    /** Work off the main thread (a task, the swap's reload thread) posts its end to the main looper: wait for each post. */
    static void awaitMainLooper(java.util.function.BooleanSupplier done) {
        // Polls up to 300 times, waiting up to 100 ms on the paused main looper each time, so
        // about 30 seconds at most, and stops as soon as done returns true; running out of tries
        // does not fail by itself, the asserts after the call do.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(100);
            // Idling after each poll runs the messages that arrived, so done sees their effects on
            // the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void missingFileIsFoundAndReplaced() throws Exception {
        // The missing file has one page and the replacement two, so a final page count of 2 shows
        // the new file was read.
        File gone = pdf("gone.pdf", 1);
        Song song = song("Gone", gone);
        assertTrue(gone.delete());
        File found = new File(new File(dir, "moved"), "found.pdf");
        found.getParentFile().mkdirs();
        // pdf writes found.pdf into dir and renameTo moves it into moved, so only the moved path
        // exists.
        assertTrue(pdf("found.pdf", 2).renameTo(found));
        // commit writes the storage_dir preference at once, before loadSettings reads it; the test
        // expects the chosen file to end up as storage/Gone/found.pdf, under a folder named after
        // the song.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("storage_dir", dir + "/storage").commit();
        new File(dir, "storage").mkdirs();
        PrefsUtils.loadSettings(app, false); // as the main screen does at its start
        FindMissingFilesActivity activity = Robolectric.buildActivity(FindMissingFilesActivity.class).setup().get();
        awaitMainLooper(() -> activity.listView.getExpandableListAdapter() != null);

        // Position 0 is the song's own row, so position 1 is the first file under it.
        activity.listView.performItemClick(null, 1, 0); // the missing file under its song
        // The click starts a chooser for a result; the test answers it as the chooser would, with
        // found as a LocalFile in EXTRA_RESULTS.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<ChooserFile> picked = new ArrayList<>(Collections.singletonList(new LocalFile(found)));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(FileChooserActivity.EXTRA_RESULTS, picked));
        // The positive button of the dialog that follows confirms the swap; the test then waits
        // until no song is listed as missing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitMainLooper(activity.missingSongs::isEmpty);

        assertTrue(activity.missingSongs.isEmpty());
        assertTrue(app.database.reloadAll());
        Song replaced = app.database.songs.get(0);
        // The song read back keeps its index, so the existing song was updated rather than a new
        // one added.
        assertEquals(song.index, replaced.index);
        File now = new File(replaced.songs.get(0).getFilePath());
        assertTrue(now.exists());
        assertEquals(new File(dir, "storage/Gone/found.pdf"), now);
        assertEquals(2, replaced.pages.size());
    }

    @Test
    public void fixFilePathsRepointsTheSongsAtTheNewFolder() throws Exception {
        song("A", pdf("a.pdf", 1));
        song("B", pdf("b.pdf", 1));
        File moved = new File(dir, "moved");
        assertTrue(moved.mkdirs());
        for (String name : new String[]{"a.pdf", "b.pdf"})
            assertTrue(new File(dir, name).renameTo(new File(moved, name)));
        File other = new File(moved, "other/b.pdf"); // a second b.pdf: the user is asked which
        other.getParentFile().mkdirs();
        // Copying leaves two files named b.pdf under moved, so song B has two candidates while
        // song A has one.
        java.nio.file.Files.copy(new File(moved, "b.pdf").toPath(), other.toPath());

        // setup starts the folder chooser for a result, and the reply picks moved as the folder to
        // search.
        FixFilePathsActivity activity = Robolectric.buildActivity(FixFilePathsActivity.class).setup().get();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<ChooserFile> picked = new ArrayList<>(Collections.singletonList(new LocalFile(moved)));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(FileChooserActivity.EXTRA_RESULTS, picked));
        // The choice dialog appears later, so the test waits for any alert dialog before reading
        // its list.
        awaitMainLooper(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.widget.ListView choices = ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.dialogList);
        PanelTextJobsTest.assertReadable("choices", choices, PanelTextJobsTest.themeBackground(choices.getContext())); // on the dark dialog
        // The order of the two b.pdf rows is not fixed, so the row holding other's path is picked
        // by comparing the first item.
        int pick = choices.getAdapter().getItem(0).equals(other.getAbsolutePath()) ? 0 : 1;
        choices.performItemClick(null, pick, pick);
        String done = activity.getString(StringResourceIds.successfully_updated_paths);
        // The end of the update is seen as a dialog whose message equals
        // successfully_updated_paths.
        awaitMainLooper(() -> done.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        assertTrue(app.database.reloadAll());
        // The asserts rely on reloadAll listing A before B: A moves to moved/a.pdf, and B takes
        // the chosen other/b.pdf rather than moved/b.pdf.
        assertEquals(new File(moved, "a.pdf").getAbsolutePath(), app.database.songs.get(0).songs.get(0).getFilePath());
        assertEquals(other.getAbsolutePath(), app.database.songs.get(1).songs.get(0).getFilePath());
    }

    @Test
    public void fixFilePathsSaysSoWhenTheFolderHoldsNoneOfTheMissingFiles() throws Exception {
        File gone = pdf("gone.pdf", 1);
        song("Gone", gone);
        assertTrue(gone.delete());
        FixFilePathsActivity activity = Robolectric.buildActivity(FixFilePathsActivity.class).setup().get();
        // dir no longer holds gone.pdf, so the search finds nothing and the dialog's message must
        // be no_matches_found.
        ArrayList<ChooserFile> picked = new ArrayList<>(Collections.singletonList(new LocalFile(dir)));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(FileChooserActivity.EXTRA_RESULTS, picked));
        awaitMainLooper(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(StringResourceIds.no_matches_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void userGuideOpensFromTheMainScreenAndShowsItsPage() throws Exception {
        // The cached guide is written under the name user_guide_cached_name gives, in the files
        // dir; the guide screen is expected to load that file's URI.
        File guide = new File(app.getFilesDir(), app.getString(StringResourceIds.user_guide_cached_name));
        java.nio.file.Files.write(guide.toPath(), "<html><body>Guide</body></html>".getBytes());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // openUserGuide is called only once getMenuController returns non-null.
        awaitMainLooper(() -> main.getMenuController() != null); // the library is loaded, its menu built
        main.getMainController().openUserGuide(); // the library menu's user guide item

        // Robolectric records the intent MainActivity starts without launching it, so that intent
        // is used to build the guide screen here.
        UserGuideActivity activity = Robolectric.buildActivity(UserGuideActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(Uri.fromFile(guide).toString(), shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(activity.getString(StringResourceIds.user_guide_activity_name), activity.getTitle().toString());
    }

    @Test
    public void folderOfThreePdfsImportsAsThreeSongs() throws Exception {
        File folder = new File(dir, "import");
        folder.mkdirs();
        // dir is pointed at the import folder so pdf writes the three two-page files there.
        dir = folder;
        for (String name : new String[]{"one.pdf", "two.pdf", "three.pdf"})
            pdf(name, 2);
        BatchImportActivity activity = Robolectric.buildActivity(BatchImportActivity.class).setup().get();
        activity.folderText.setText(folder.getAbsolutePath());
        activity.startImport();
        // Sleeps in steps of 50 ms, up to 600 times or 30 seconds, until importedCount reaches 3,
        // then idles the main looper to run what was posted meanwhile.
        for (int i = 0; i < 600 && activity.importedCount < 3; i++)
            Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, app.database.songs.size());
        // Each imported song's first file must carry both pages of its PDF.
        assertEquals(2, app.database.songs.get(0).songs.get(0).getPageCount());
    }

    @Test
    public void backupIsWrittenAndRestoresTheLibrary() throws Exception {
        song("Etude", pdf("etude.pdf", 1));
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // The start button says what it does: it backs up.
        assertEquals(activity.getString(com.quabevel.mobilesheetspro.common.StringResourceIds.backup_activity_name),
                ((android.widget.Button) activity.findViewById(com.quabevel.mobilesheetspro.common.ViewIds.btnOK)).getText().toString());
        app.currentActivity = activity; // the main screen is current in the program
        File backup = new File(dir, "library.msb");
        // writeBackup is called straight on a BackupTask with the arguments as given; a non-empty
        // library.msb shows something was written.
        new BackupActivity.BackupTask(activity, dir.getAbsolutePath(), backup.getName(), 0, false, true).writeBackup(backup);
        assertTrue(backup.length() > 0);

        BackupRestorer restorer = new BackupRestorer(activity, app, null);
        try (DataInputStream in = new DataInputStream(new FileInputStream(backup))) {
            // begin must accept the stream with these arguments and restore must return 1;
            // reloading then must find Etude as the first song.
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
        // The two-page PDF is queued and the output folder set; conversion is then polled on
        // convertedFiles for up to 30 seconds.
        activity.addFile(file.getAbsolutePath(), file.getName(), false);
        activity.outputPathText.setText(out.getAbsolutePath());
        activity.startConversion();
        for (int i = 0; i < 600 && activity.convertedFiles.size() < 2; i++)
            Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        // One PNG per page is expected, so two in the output folder.
        assertEquals(2, out.listFiles((d, name) -> name.endsWith(".png")).length);
    }

    @Test
    public void unreadableHeightIsReportedAndThePageConvertsAtItsOwnSize() throws Exception {
        File file = pdf("one.pdf", 1);
        ConvertPdfActivity activity = Robolectric.buildActivity(ConvertPdfActivity.class).setup().get();
        activity.addFile(file.getAbsolutePath(), file.getName(), false);
        // tall is not a number; the status text must then report desired_height_err while the page
        // still converts, with one entry in convertedFiles.
        activity.desiredHeightEdit.setText("tall");
        activity.startConversion();
        for (int i = 0; i < 600 && activity.convertedFiles.isEmpty(); i++)
            Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.statusText.getText().toString().contains(activity.getString(StringResourceIds.desired_height_err)));
        assertEquals(1, activity.convertedFiles.size());
    }
}
