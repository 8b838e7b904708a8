package com.quabevel.mobilesheetspro.synclibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;

import cloud.CloudServer;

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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Folder sync to Dropbox, signed in on the way back to the screen, and a device sync of a shared song. */
@RunWith(RobolectricTestRunner.class)
public class DropboxAndDeviceSyncJobsTest {
    CoreApplication app;
    File dir;

    @Before
    public void library() {
        app = (CoreApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.database = emptyLibrary();
        dir = new File(FileUtils.getExternalStorageRootPath(app), "music");
        dir.mkdirs();
    }

    SongDatabase emptyLibrary() {
        app.deleteDatabase(AppSettings.databaseFile);
        SongDatabase db = new SongDatabase(app, null);
        new DatabaseHelper(app, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        return db;
    }

    File pdf(String name) throws Exception {
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(file);
        }
        return file;
    }

    void song(SongDatabase db, String title, File file) {
        Song draft = new Song();
        draft.title = title;
        draft.addSong(new PdfHandle(file.getAbsolutePath(), 0, 1, "1-1", file.length(), file.lastModified()), false);
        db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft);
    }

    /** Runs the main looper until done holds, while the sync's threads work (20 s at most). */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    AlertDialog answered;

    boolean says(int message) {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest != answered && latest != null
                && app.getString(message).equals(String.valueOf(shadowOf(latest).getMessage()));
    }

    /** Waits for a new message dialog that says the text, and presses its OK. */
    void ok(int message) throws Exception {
        waitFor(() -> says(message));
        answered = ShadowAlertDialog.getLatestAlertDialog();
        answered.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the answer runs: the last one ends the sync, which closes its databases
    }

    @Test
    public void folderSyncToDropboxSignsInOnReturnThenGoesUpAndComesBack() throws Exception {
        File cloud = new File(app.getFilesDir(), "dropbox");
        cloud.mkdirs();
        CloudServer server = new CloudServer(cloud);
        try {
            app.getSharedPreferences("dropbox_settings", 0).edit().putString("server_url", server.getUrl()).commit();
            app.getSharedPreferences("sync_folder_settings", 0).edit().putInt("last_sync_type", 1)
                    .putString("sync_folder_dropbox_path", "/Library").commit();
            File etude = pdf("etude.pdf");
            song(app.database, "Etude", etude);
            ActivityController<SyncToFolderActivity> first = Robolectric.buildActivity(SyncToFolderActivity.class).setup();
            first.get().findViewById(ViewIds.btnStartMerge).performClick();
            first.pause().resume(); // the Dropbox sign-in's screen returns to this one
            ok(StringResourceIds.no_cloud_library_found);
            ok(StringResourceIds.library_sync_successful);
            assertTrue(new File(cloud, "Library/music/etude.pdf").isFile());

            // signed in already: Start syncs at once
            app.database = emptyLibrary();
            assertTrue(etude.delete());
            Robolectric.buildActivity(SyncToFolderActivity.class).setup().get().findViewById(ViewIds.btnStartMerge).performClick();
            ok(StringResourceIds.library_sync_successful);
            assertEquals("Etude", app.database.songs.get(0).title);
            assertTrue(new File(app.database.songs.get(0).songs.get(0).getFilePath()).isFile());
        } finally {
            server.stop();
        }
    }

    SyncToDeviceActivity server, client;
    java.nio.channels.FileChannel port;

    @After
    public void closeSessions() throws Exception {
        if (server != null && server.configListener != null)
            server.configListener.skipButton.performClick(); // lets a waiting merge go on to its end
        if (server != null)
            server.syncManager.getScanner().close();
        if (client != null)
            client.syncManager.getScanner().close();
        if (port != null)
            port.close();
    }

    @Test
    public void deviceSyncOfASharedSongAsksNothingAboutItsFile() throws Exception {
        app.getSharedPreferences("other_sync_devices_settings", 0).edit().putInt("merge_behavior", 1).commit(); // the other device asks
        File autumn = pdf("autumn.pdf");
        song(app.database, "Autumn", autumn);
        Context other = new ContextWrapper(app) {
            @Override
            public File getDatabasePath(String name) {
                return LibrarySyncJobsTest.otherDatabase(this, name);
            }
        };
        SongDatabase shared = new SongDatabase(other, null);
        new DatabaseHelper(other, shared, new DatabaseOptions());
        assertTrue(shared.reloadAll());
        song(shared, "Autumn", autumn);

        port = com.quabevel.mobilesheetspro.sync.SyncJobsTest.holdPort(48001); // the devices' sync port
        SongDatabase own = app.database;
        app.database = shared;
        server = Robolectric.buildActivity(LibrarySyncJobsTest.OtherDevice.class).setup().get();
        server.findViewById(ViewIds.btnCreateServer).performClick();
        app.database = own;
        client = Robolectric.buildActivity(SyncToDeviceActivity.class).setup().get();
        app.currentActivity = client;
        client.findViewById(ViewIds.btnDirectConnect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog typed = ShadowAlertDialog.getLatestAlertDialog();
        int[] fields = {ViewIds.ipField1, ViewIds.ipField2, ViewIds.ipField3, ViewIds.ipField4};
        String[] address = {"127", "0", "0", "1"};
        for (int i = 0; i < 4; i++)
            ((EditText) typed.findViewById(fields[i])).setText(address[i]);
        typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> server.configListener != null || says(StringResourceIds.library_sync_successful));
        assertNull(server.configListener);
    }
}
