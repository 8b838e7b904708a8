/*
 * Exercises library merging three ways: from a backup file picked on SyncToBackupActivity, through
 * a cloud folder served by a local CloudServer on SyncToFolderActivity, and between two
 * SyncToDeviceActivity screens over loopback. library() gives each test a fresh empty database and
 * a storage folder. Helpers make one-page PDFs, save songs pointing at them, and wait by polling
 * while idling the main looper, so background sync work can post to it. The second device lives in
 * the same process: OtherDevice and otherLibrary() redirect its database, cache and preferences to
 * a private "other" folder or prefix. syncDevices() must swap app.database while building the
 * server screen, and closeSessions() shuts scanners and the held port after each test.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.quabevel.mobilesheetspro.bookmarks.PanelTextJobsTest;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.ReaderViewJobsTest;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.ui.activities.BackupActivity;

import c.f.a.d.G;
import cloud.CloudServer;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.remote.LocalFile;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/** Library sync: with a backup file, a cloud folder and another device. */
@RunWith(RobolectricTestRunner.class)
public class LibrarySyncJobsTest {
    CoreApplication app;
    /**
     * Storage folder for PDFs and backups;
     * librariesOfTwoDevicesMergeOverLoopbackAndExchangeTheirFiles repoints it at the other
     * device's folder partway through.
     */
    File dir;

    @Before
    public void library() {
        app = (CoreApplication) RuntimeEnvironment.getApplication();
        // Storage is marked mounted first, so the external root used for dir is available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test starts on an empty library in the app's own database file.
        app.database = emptyLibrary(AppSettings.databaseFile);
        dir = new File(FileUtils.getExternalStorageRootPath(app), "music"); // the storage folder
        dir.mkdirs();
    }

    SongDatabase emptyLibrary(String file) {
        // Deleting the file first drops songs left there by an earlier library with the same name.
        app.deleteDatabase(file);
        SongDatabase db = new SongDatabase(app, null);
        new DatabaseHelper(app, db, new DatabaseOptions());
        // reloadAll must succeed, or the test stops here before any song is added.
        assertTrue(db.reloadAll());
        return db;
    }

    File pdf(String name) throws Exception {
        File file = new File(dir, name);
        // One blank page is enough for a valid PDF; try-with-resources closes the document after
        // save.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(file);
        }
        return file;
    }

    /**
     * Same as the four-argument form with an empty subtitle.
     */
    Song song(SongDatabase db, String title, File file) {
        return song(db, title, file, "");
    }

    Song song(SongDatabase db, String title, File file, String subtitle) {
        Song draft = new Song();
        draft.title = title;
        draft.subtitle = subtitle;
        // The handle takes the file's path, length and modification time as they are now, so the
        // PDF must already exist.
        draft.addSong(new PdfHandle(file.getAbsolutePath(), 0, 1, "1-1", file.length(), file.lastModified()), false);
        // Only draft.songs and draft.pages carry data; every other list is a fresh empty one. The
        // returned Song is the one saved in db.
        return db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), draft);
    }

    void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // At most 800 rounds 25 ms apart, about 20 seconds in all. Each round idles the main
        // looper so work posted by sync threads runs.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails as an assertion instead of
        // returning quietly.
        assertTrue(done.getAsBoolean());
    }

    /** Backs the library up into dir from the backup screen; the backup file. */
    private File backUp() throws Exception {
        BackupActivity backups = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // The backup screen is made the app's current activity before its OK button is pressed.
        app.currentActivity = backups;
        ((EditText) backups.findViewById(ViewIds.editBackupPath)).setText(dir.getAbsolutePath());
        backups.findViewById(ViewIds.btnOK).performClick();
        // Waits until the success dialog appears, which marks the backup file as written.
        dialogSaying(StringResourceIds.backup_success);
        // Takes the first .msb file in dir; each test makes one backup, and an empty result would
        // throw ArrayIndexOutOfBoundsException.
        return dir.listFiles((d, name) -> name.endsWith(".msb"))[0];
    }

    @Test
    public void backupMergedIntoTheLibraryAddsItsSongs() throws Exception {
        File etude = pdf("etude.pdf");
        song(app.database, "Etude", etude);
        File backup = backUp();
        assertEquals("Library_backup.msb", backup.getName()); // a backup of the library, not a field's label
        // With an empty library and the PDF deleted, both the song and its file can only come back
        // from the backup.
        app.database = emptyLibrary(AppSettings.databaseFile);
        assertTrue(etude.delete());

        SyncToBackupActivity activity = Robolectric.buildActivity(SyncToBackupActivity.class).setup().get();
        ArrayList<ChooserFile> picked = new ArrayList<>(Collections.singletonList(new LocalFile(backup)));
        // The picked backup is delivered straight to onActivityResult with request code 997,
        // without opening the chooser.
        activity.onActivityResult(997, Activity.RESULT_OK, new Intent().putExtra(FileChooserActivity.EXTRA_RESULTS, picked));
        activity.findViewById(ViewIds.btnStartMerge).performClick();
        // The merge runs in the background, so the test polls until one song is listed.
        waitFor(() -> app.database.songs.size() == 1);
        assertEquals("Etude", app.database.songs.get(0).title);
        // The song's path must point at a real file again, written back from the backup.
        assertTrue(new File(app.database.songs.get(0).songs.get(0).getFilePath()).isFile());
    }

    @Test
    public void backupFolderMappingSavedInItsDialogStillMapsTheFilesWhenTheScreenOpensAgain() throws Exception {
        File etude = pdf("etude.pdf");
        song(app.database, "Etude", etude);
        File backup = backUp();
        app.database = emptyLibrary(AppSettings.databaseFile);
        assertTrue(etude.delete());
        // mapped is beside dir, not inside it, so a match below shows the mapping moved the file.
        File mapped = new File(dir.getParentFile(), "mapped"); // the backup's music folder lies here on this device
        assertTrue(mapped.mkdirs());

        SyncToBackupActivity screen = Robolectric.buildActivity(SyncToBackupActivity.class).setup().get();
        // Opens the folder mappings dialog through its menu item.
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(ViewIds.ab_folder_settings));
        AlertDialog mappings = ShadowAlertDialog.getLatestAlertDialog();
        mappings.findViewById(ViewIds.btnNewMapping).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // Delivered while the edit dialog is open: the dialog takes the picked mapped folder, and
        // the backup's original folder is typed into its path field next.
        screen.onActivityResult(999, Activity.RESULT_OK, new Intent().putExtra(FileChooserActivity.EXTRA_RESULTS,
                new ArrayList<ChooserFile>(Collections.singletonList(new LocalFile(mapped)))));
        ((EditText) edit.findViewById(ViewIds.editBackupPath)).setText(dir.getAbsolutePath());
        // Confirms the edit dialog, then the mappings dialog; idling after each lets their click
        // handlers finish on the main looper.
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        mappings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // saved: the screen is left and opened again

        // A fresh screen, so the mapping has to come from what was saved rather than from the
        // first screen's state.
        SyncToBackupActivity activity = Robolectric.buildActivity(SyncToBackupActivity.class).setup().get();
        activity.onActivityResult(997, Activity.RESULT_OK, new Intent().putExtra(FileChooserActivity.EXTRA_RESULTS,
                new ArrayList<ChooserFile>(Collections.singletonList(new LocalFile(backup)))));
        activity.findViewById(ViewIds.btnStartMerge).performClick();
        waitFor(() -> app.database.songs.size() == 1);
        // The restored file must land in mapped under its original name, not back in dir.
        assertEquals(new File(mapped, "etude.pdf"), new File(app.database.songs.get(0).songs.get(0).getFilePath()));
    }

    @Test
    public void turningTheDeviceThereAndBackKeepsTheChosenBackupOnTheBackupSyncScreen() throws Exception {
        File backup = new File(app.getCacheDir(), "library.msb"); // outside the storage folder that the other tests read
        assertTrue(backup.createNewFile());
        ActivityController<SyncToBackupActivity> screen = Robolectric.buildActivity(SyncToBackupActivity.class).setup();
        SyncToBackupActivity activity = screen.get();
        ArrayList<ChooserFile> picked = new ArrayList<>(Collections.singletonList(new LocalFile(backup)));
        activity.onActivityResult(997, Activity.RESULT_OK, new Intent().putExtra(FileChooserActivity.EXTRA_RESULTS, picked));
        // Picking a backup enables the merge button; the loop checks it stays enabled through both
        // turns.
        assertTrue(activity.findViewById(ViewIds.btnStartMerge).isEnabled());
        for (String orientation : new String[]{"+land", "+port"}) {
            ReaderViewJobsTest.turn(screen, orientation);
            // The controller must still hold the original activity after each turn, so the screen
            // is not recreated.
            assertSame(activity, screen.get());
            assertTrue(orientation, activity.findViewById(ViewIds.btnStartMerge).isEnabled());
        }
    }

    /**
     * The dialog dialogSaying last returned; a later call waits for a different one, so two
     * dialogs with the same text are not taken for each other.
     */
    AlertDialog answered;

    /** Waits for a new message dialog that says the given text and returns it. */
    AlertDialog dialogSaying(int message) throws Exception {
        // The resource id is resolved once to text, because the shadow reports the message as
        // text.
        String text = app.getString(message);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != answered
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return answered = ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Starts a folder sync with the last chosen cloud folder, signing in when asked: Dropbox's
     * sign-in screen returns to this one, the others answer with a result.
     */
    void syncToFolder(int service, boolean first) throws Exception {
        ActivityController<SyncToFolderActivity> screen = Robolectric.buildActivity(SyncToFolderActivity.class).setup();
        screen.get().findViewById(ViewIds.btnStartMerge).performClick();
        // For service 1, the sign-in screen returning to this one is acted out by pause and
        // resume; any other service gets a successful result with request code 0 and no data.
        if (service == 1)
            screen.pause().resume();
        else
            screen.get().onActivityResult(0, Activity.RESULT_OK, null);
        if (first) // the folder holds no library yet: one is made there
            dialogSaying(StringResourceIds.no_cloud_library_found).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Every run ends on the success dialog, which is confirmed here.
        dialogSaying(StringResourceIds.library_sync_successful).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the answer ends the sync, which closes its databases
    }

    /** A library synced to the cloud folder, then an empty library synced from it. */
    void libraryGoesUpAndComesBack(int service, String pathKey, String path, File remoteFolder) throws Exception {
        // Stores the service number and its folder path under the given key, so the screen starts
        // with that folder chosen.
        app.getSharedPreferences("sync_folder_settings", 0).edit().putInt("last_sync_type", service)
                .putString(pathKey, path).commit();
        File etude = pdf("etude.pdf");
        song(app.database, "Etude", etude);
        // The first sync finds no library in the folder, creates one and uploads the PDF under
        // music.
        syncToFolder(service, true);
        assertTrue(new File(remoteFolder, "music/etude.pdf").isFile());

        // With a fresh library and no local PDF, the second sync has to bring back both the song
        // and its file.
        app.database = emptyLibrary(AppSettings.databaseFile);
        assertTrue(etude.delete());
        syncToFolder(service, false);
        assertEquals("Etude", app.database.songs.get(0).title);
        assertTrue(new File(app.database.songs.get(0).songs.get(0).getFilePath()).isFile());
    }

    @Test
    public void folderSyncWritesTheLibraryToDropboxAndASecondLibraryReadsItBack() throws Exception {
        File cloud = new File(app.getFilesDir(), "dropbox");
        cloud.mkdirs();
        // CloudServer serves the cloud folder at a local URL that the settings point the client
        // at; stop in finally ends it even when an assertion fails.
        CloudServer server = new CloudServer(cloud);
        try {
            app.getSharedPreferences("dropbox_settings", 0).edit().putString("server_url", server.getUrl()).commit();
            libraryGoesUpAndComesBack(1, "sync_folder_dropbox_path", "/Library", new File(cloud, "Library"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void folderSyncWritesTheLibraryToDriveAndASecondLibraryReadsItBack() throws Exception {
        File cloud = new File(app.getFilesDir(), "drive");
        new File(cloud, "Library").mkdirs();
        CloudServer server = new CloudServer(cloud);
        try {
            // An account is added to the shadow AccountManager and its name is stored in the
            // settings for sign-in.
            shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
            app.getSharedPreferences("drive_settings", 0).edit().putString("server_url", server.getUrl())
                    .putString("drive account_name", "player@example.com").commit();
            libraryGoesUpAndComesBack(2, "sync_folder_drive_path", "Library", new File(cloud, "Library"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void folderSyncWritesTheLibraryToOneDriveAndASecondLibraryReadsItBack() throws Exception {
        G.rootFolder = new File(app.getFilesDir(), "onedrive");
        new File(G.rootFolder, "Library").mkdirs();
        // No server is started for this service; the remote folder is the Library folder made just
        // above.
        libraryGoesUpAndComesBack(4, "sync_folder_onedrive_path", "Library", new File(G.rootFolder, "Library"));
    }

    /** The other device: its own database, cache folders and settings in the same app. */
    public static class OtherDevice extends SyncToDeviceActivity {
        @Override
        public File getDatabasePath(String name) {
            // Same folder and name that otherLibrary uses, so this screen opens that library's
            // database file.
            return otherDatabase(this, name);
        }

        @Override
        public File getExternalCacheDir() {
            // The cache goes to a "cache" entry in the other device's private folder instead of
            // the shared external cache.
            return otherDatabase(this, "cache");
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            // The other_ prefix keeps this device's settings apart; tests configure it by writing
            // other_sync_devices_settings.
            return super.getSharedPreferences("other_" + name, mode);
        }
    }

    static File otherDatabase(Context context, String name) {
        // Resolves to files/other/name; the folder is created on every call so callers can write
        // there at once.
        File folder = new File(context.getApplicationContext().getFilesDir(), "other");
        folder.mkdirs();
        return new File(folder, name);
    }

    /**
     * Context of the other device's library, kept so a test can reopen that database after the
     * sync.
     */
    Context other;
    SyncToDeviceActivity server, client;
    /**
     * Channel returned by holdPort, closed in closeSessions.
     */
    java.nio.channels.FileChannel port;

    /** The other device's library, in its own database file. */
    SongDatabase otherLibrary() {
        // Only getDatabasePath is redirected; every other lookup falls through to app.
        other = new ContextWrapper(app) {
            @Override
            public File getDatabasePath(String name) {
                return otherDatabase(this, name);
            }
        };
        SongDatabase library = new SongDatabase(other, null);
        new DatabaseHelper(other, library, new DatabaseOptions());
        assertTrue(library.reloadAll());
        return library;
    }

    /** The other device serves its library; this one connects to the typed address 127.0.0.1. */
    void syncDevices(SongDatabase otherLibrary) throws Exception {
        port = com.quabevel.mobilesheetspro.sync.SyncJobsTest.holdPort(48001); // the devices' sync port
        SongDatabase own = app.database;
        // app.database is swapped while the server screen is built, then restored before the
        // client screen is made; both screens read this one field, so the order matters.
        app.database = otherLibrary;
        server = Robolectric.buildActivity(OtherDevice.class).setup().get();
        // The other device starts serving its library.
        server.findViewById(ViewIds.btnCreateServer).performClick();
        app.database = own;

        client = Robolectric.buildActivity(SyncToDeviceActivity.class).setup().get();
        app.currentActivity = client; // the main screen is current in the program
        // Opens the dialog for typing an address directly.
        client.findViewById(ViewIds.btnDirectConnect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog typed = ShadowAlertDialog.getLatestAlertDialog();
        int[] fields = {ViewIds.ipField1, ViewIds.ipField2, ViewIds.ipField3, ViewIds.ipField4};
        String[] address = {"127", "0", "0", "1"};
        for (int i = 0; i < 4; i++)
            ((EditText) typed.findViewById(fields[i])).setText(address[i]);
        typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @After
    public void closeSessions() throws Exception {
        // The null checks cover tests that never built a server or never reached a prompt.
        if (server != null && server.configListener != null && server.configListener.skipButton != null)
            server.configListener.skipButton.performClick(); // lets a waiting merge go on to its end
        // closed for good: a reset would announce the server again on the shared task executor
        if (server != null)
            server.syncManager.getScanner().close();
        if (client != null)
            client.syncManager.getScanner().close();
        if (port != null)
            port.close();
    }

    @Test
    public void librariesOfTwoDevicesMergeOverLoopbackAndExchangeTheirFiles() throws Exception {
        // One song here and three on the other side, so a full merge lists four.
        song(app.database, "Dolphin", pdf("dolphin.pdf")); // this device's own song
        File own = dir;
        dir = otherDatabase(app, "scores"); // the other device's folder, which it maps as "Scores"
        dir.mkdirs();
        String[] devices = {"sync_devices_settings", "other_sync_devices_settings"}, folders = {own.getPath(), dir.getPath()};
        // Both devices map the folder name Scores, each to its own path: this one to own, the
        // other to dir, so files move between the two folders.
        for (int i = 0; i < 2; i++) // this device keeps "Scores" in its own storage folder
            app.getSharedPreferences(devices[i], 0).edit().putInt("number_folder_mappings", 1)
                    .putString("folder_name_0", "Scores").putString("folder_path_0", folders[i]).commit();
        SongDatabase full = otherLibrary();
        for (String title : new String[]{"Autumn", "Blues", "Caravan"})
            song(full, title, pdf(title.toLowerCase() + ".pdf"));
        syncDevices(full);
        File others = dir; // the merge is listed before the files that it asks for arrive whole
        // Done only when four songs exist and each file's length is positive and equals its
        // source's in the other folder; a copy still being written fails the length match.
        waitFor(() -> app.database.songs.size() == 4 && app.database.songs.stream().allMatch(song -> {
            File copy = new File(song.songs.get(0).getFilePath());
            return copy.length() > 0 && copy.length() == new File(others, copy.getName()).length();
        }));
        for (Song song : app.database.songs) { // each file has a copy on the other side, sent over the socket
            File copy = new File(song.songs.get(0).getFilePath());
            // Every copy lands in this device's folder under the source's name.
            assertEquals(own, copy.getParentFile());
            assertArrayEquals(Files.readAllBytes(new File(dir, copy.getName()).toPath()), Files.readAllBytes(copy.toPath()));
        }
        // Reopening the other device's database shows the merge also gave that side all four
        // songs.
        SongDatabase kept = new SongDatabase(other, null);
        new DatabaseHelper(other, kept, new DatabaseOptions());
        assertTrue(kept.reloadAll());
        assertEquals(4, kept.songs.size());
    }

    @Test
    public void deviceSyncOfASharedSongAsksNothingAboutItsFile() throws Exception {
        app.getSharedPreferences("other_sync_devices_settings", 0).edit().putInt("merge_behavior", 1).commit(); // the other device asks
        File autumn = pdf("autumn.pdf");
        song(app.database, "Autumn", autumn);
        SongDatabase shared = otherLibrary();
        // Both libraries point at the same PDF, so title and file agree and no question about the
        // file is expected.
        song(shared, "Autumn", autumn);
        syncDevices(shared);
        String done = app.getString(StringResourceIds.library_sync_successful);
        // Stops as soon as either a prompt opens or the success dialog shows; the assert then
        // requires that it was the success dialog.
        waitFor(() -> server.configListener != null || (ShadowAlertDialog.getLatestAlertDialog() != null
                && done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        assertNull(server.configListener);
    }

    @Test
    public void songChangedOnBothSidesPrompts() throws Exception {
        syncASongChangedOnBothSides();
        server.configListener.useMineButton.performClick();
        waitFor(() -> server.configListener == null);
    }

    /** Autumn's subtitle is Swing here and Ballad on the other device, which merges and shows its prompt: returns its library. */
    SongDatabase syncASongChangedOnBothSides() throws Exception {
        app.getSharedPreferences("other_sync_devices_settings", 0).edit().putInt("merge_behavior", 1).commit(); // the other device merges
        File autumn = pdf("autumn.pdf");
        // Same title and file, but subtitle Swing here and Ballad on the other side, so the merge
        // sees a conflict.
        song(app.database, "Autumn", autumn, "Swing");
        SongDatabase changed = otherLibrary();
        song(changed, "Autumn", autumn, "Ballad");
        syncDevices(changed);
        waitFor(() -> server.configListener != null);
        SyncMergeDialog prompt = server.configListener;
        // The button must exist and be visible before a caller clicks it.
        waitFor(() -> prompt.useMineButton != null && prompt.useMineButton.isShown());
        return changed;
    }

    @Test
    public void songChangedOnBothSidesKeepsMineAndTheSyncEnds() throws Exception {
        SongDatabase changed = syncASongChangedOnBothSides();
        // Use-mine is pressed on the other device's prompt, so that side's Ballad is the value
        // kept.
        server.configListener.useMineButton.performClick();
        String done = app.getString(StringResourceIds.library_sync_successful);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // changed is the other device's library object, checked once the success dialog shows.
        assertEquals("Ballad", changed.songs.get(0).subtitle);
    }

    @Test
    public void backupSongMatchingTwoLibrarySongsOffersThemInRowsThatRead() throws Exception {
        // Two songs titled Etude, each with its own PDF, go into the backup.
        song(app.database, "Etude", pdf("etude-a.pdf"));
        song(app.database, "Etude", pdf("etude-b.pdf"));
        File backup = backUp();
        // The backup holds two songs of that title, the library another one: the merge asks which of the two it is.
        app.database = emptyLibrary(AppSettings.databaseFile);
        song(app.database, "Etude", pdf("etude-c.pdf"));
        SyncToBackupActivity activity = Robolectric.buildActivity(SyncToBackupActivity.class).setup().get();
        activity.onActivityResult(997, Activity.RESULT_OK, new Intent().putExtra(FileChooserActivity.EXTRA_RESULTS,
                new ArrayList<ChooserFile>(Collections.singletonList(new LocalFile(backup)))));
        activity.findViewById(ViewIds.btnStartMerge).performClick();
        // Waits for a dialog that holds the candidate list.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(ViewIds.dialogList) != null);
        android.app.Dialog chooser = ShadowDialog.getLatestDialog();
        // assertReadable is run over the dialog's whole view tree against its theme background.
        PanelTextJobsTest.assertReadable("song chooser", chooser.getWindow().getDecorView(), PanelTextJobsTest.themeBackground(chooser.getContext()));
        // None of them, for each song that it asks about: the merge ends.
        waitFor(() -> {
            android.widget.ListView rows = ShadowDialog.getLatestDialog().findViewById(ViewIds.dialogList);
            if (rows != null && ShadowDialog.getLatestDialog().isShowing())
                rows.performItemClick(null, rows.getCount() - 1, 0);
            return app.getString(StringResourceIds.library_sync_successful).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        });
    }
    @Test
    public void connectingByWifiInsteadOfBluetoothLetsTheBluetoothReceiverGo() {
        app.getSharedPreferences("sync_devices_settings", 0).edit().putInt("connect_using", 0).commit(); // Bluetooth
        client = Robolectric.buildActivity(SyncToDeviceActivity.class).setup().get();
        // The mode follows the stored choice, 0 here.
        assertEquals(0, client.syncManager.getMode());
        ((android.widget.Spinner) client.findViewById(ViewIds.spinnerConnectUsing)).setSelection(1); // Wi-Fi
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper handles the selection, the manager's mode is 1.
        assertEquals(1, client.syncManager.getMode());
        // No receiver still registered with the app may be a BluetoothEventReceiver after the
        // switch.
        for (org.robolectric.shadows.ShadowApplication.Wrapper held : shadowOf(app).getRegisteredReceivers())
            assertFalse(held.getBroadcastReceiver() instanceof BluetoothEventReceiver);
    }

    @Test
    public void newFolderMappingTypedInADialogOpenedWithoutAnActivityCanBeConfirmed() {
        ArrayList<StringPair> added = new ArrayList<>();
        // Shown from the application context, with no activity behind it.
        new FolderMappingDialog(app, new FolderMappingDialog.MappingListener() {
            public void onMappingAdded(StringPair mapping) { added.add(mapping); }
            public void onMappingUpdated(StringPair mapping) { }
        }).show();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(ViewIds.editName)).setText("Scores");
        ((EditText) edit.findViewById(ViewIds.editPath)).setText(dir.getPath());
        // With a name and a path typed, the positive button must be enabled.
        assertTrue(edit.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The listener receives the mapping whose second part is the typed path.
        assertEquals(dir.getPath(), added.get(0).getSecond());
    }
}
