/*
 * Drives import and export through the file chooser of each cloud service against a local
 * CloudServer that serves a temporary folder. Before each test, storage is moved to a temporary
 * folder, a device account is added, and the Dropbox and Drive settings are pointed at the
 * server's URL; after each test, the server stops and the two static values are put back. start
 * seeds songs and opens the main screen, pickFromSongMenu and the main menu start a chooser, and
 * Chooser runs that chooser with its provider service bound and hands its result back to the main
 * screen. ok confirms the app's question dialog, and waitFor with taskDone waits for the
 * background task to finish.
 */
package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.actions.BaseSongListFragment;
import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;

import c.f.a.d.G;
import cloud.CloudServer;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.FileItem;
import group.pals.android.lib.ui.filechooser.remote.LocalFile;
import group.pals.android.lib.ui.filechooser.services.DropboxFileProvider;
import group.pals.android.lib.ui.filechooser.services.FileProviderService;
import group.pals.android.lib.ui.filechooser.services.GoogleDriveFileProvider;
import group.pals.android.lib.ui.filechooser.services.OneDriveFileProvider;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Import from the main menu and export from a song's menu through the chooser of each cloud
 * service: Dropbox and Drive served by cloud.CloudServer, OneDrive by its folder stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    /**
     * Emptied after each test; it holds the storage folder, the served folder and the seeded song
     * files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    CoreApplication app;
    File cloud;
    CloudServer server;
    /**
     * Read when each test instance is built, before the setup replaces it with the served folder,
     * so stopServer can restore it.
     */
    File oneDriveRoot = G.rootFolder;
    /**
     * Kept for the same reason: the setup sets this static field, and stopServer puts the saved
     * value back.
     */
    String storageDir = StorageSettings.storageDir;

    @Before
    public void signedInToTheServedFolder() throws Exception {
        // The database file is deleted so each test starts with no songs; start and the song
        // counts depend on it.
        app = (CoreApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.deleteDatabase(AppSettings.databaseFile);
        // Set both as the static field and as the saved preference, so code reading either finds
        // the temporary folder.
        StorageSettings.storageDir = tmp.newFolder("store").getAbsolutePath();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("storage_dir", StorageSettings.storageDir).commit();
        cloud = tmp.newFolder("cloud");
        // The export tests need this folder to exist so the chooser lists it.
        new File(cloud, "Songs").mkdir();
        server = new CloudServer(cloud);
        G.rootFolder = cloud;
        // The Drive settings below name this same account, so the Drive provider finds it on the
        // device.
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
        // Both services read their server from these settings, which send their requests to the
        // local CloudServer.
        app.getSharedPreferences("dropbox_settings", 0).edit().putString("server_url", server.getUrl()).commit();
        app.getSharedPreferences("drive_settings", 0).edit().putString("server_url", server.getUrl())
                .putString("drive account_name", "player@example.com").commit();
    }

    @After
    public void stopServer() {
        // Runs after a failed test too, so the server never outlives its test.
        server.stop();
        G.rootFolder = oneDriveRoot;
        StorageSettings.storageDir = storageDir;
    }

    /**
     * Two pages each, which the import checks count after loading.
     */
    File pdf(File folder, String name) throws Exception {
        File file = new File(folder, name);
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.addPage(new PDPage());
            doc.save(file);
        }
        return file;
    }

    /** Saves the songs (titles with a PDF each, or a title ending .png as its one-page image), then starts the main screen on them. */
    MainActivity start(String... titles) throws Exception {
        // Same database setup as the app uses; closed before the activity opens its own.
        SongDatabase db = new SongDatabase(app, null);
        new DatabaseHelper(app, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        for (String title : titles) {
            // An image title keeps its own name as the file name, while a PDF title gets ".pdf"
            // appended.
            boolean image = title.endsWith(".png");
            File file = image ? new File(tmp.getRoot(), title) : pdf(tmp.getRoot(), title + ".pdf");
            if (image)
                ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", file);
            Song draft = new Song();
            draft.title = title;
            draft.addSong(new PdfHandle(file.getAbsolutePath(), 0, image ? 0 : 1, image ? "1-1" : "1-2", file.length(), file.lastModified()), false);
            db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>(), draft);
        }
        db.closeDatabase();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no titles this waits for an empty song list; the menu controller being set shows
        // the main screen has finished starting.
        waitFor(() -> app.database != null && app.database.songs.size() == titles.length && activity.getMenuController() != null);
        return activity;
    }

    /** Runs the main looper until done holds, while the app's threads work (30 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The first idle runs even when the condition already holds.
        shadowOf(Looper.getMainLooper()).idle();
        // 3000 rounds of 10 ms make the 30 s limit.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Unlike a bare loop, a timeout fails here with the condition false.
        assertTrue(done.getAsBoolean());
    }

    /** The shown dialog that asks something (no progress): its OK is pressed. */
    static void ok() throws InterruptedException {
        // ProgressDialog is a subclass of AlertDialog, so it has to be excluded by name or a
        // running task's dialog would be pressed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * True when there is no dialog (null is not a ProgressDialog), when the latest dialog asks
     * rather than shows progress, or when the progress dialog is closed.
     */
    static boolean taskDone() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return !(dialog instanceof ProgressDialog) || !dialog.isShowing();
    }

    /**
     * The chooser that the main screen started, through its service's provider (bound as a device
     * binds it), signed in and showing its first folder; its result goes back to the main screen.
     */
    class Chooser {
        /**
         * The recorded start request; its intent goes back with the result, so the main screen
         * matches the result to its request.
         */
        final ShadowActivity.IntentForResult started;
        final FileChooserActivity activity;
        final TextView location;

        Chooser(MainActivity main) throws Exception {
            // Takes the next recorded start, so each Chooser consumes one start made by the main
            // screen.
            started = shadowOf(main).getNextStartedActivityForResult();
            Intent intent = started.intent;
            // The Dropbox flag is checked first, then the Drive flag; an intent with neither gets
            // the OneDrive provider.
            Class<? extends FileProviderService> provider = intent.getBooleanExtra(FileChooserActivity.EXTRA_DROPBOX, false)
                    ? DropboxFileProvider.class : intent.getBooleanExtra(FileChooserActivity.EXTRA_GOOGLE_DRIVE, false)
                    ? GoogleDriveFileProvider.class : OneDriveFileProvider.class;
            FileProviderService service = Robolectric.setupService(provider);
            Intent bind = new Intent(app, provider);
            // Registers the service's binder for that intent, so the chooser's bindService gets it
            // as it would on a device.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, provider), service.onBind(bind));
            activity = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
            location = activity.findViewById(ViewIds.afc_filechooser_activity_textview_full_dir_name);
            // The location text fills only once the provider has listed a folder, so an empty text
            // means not signed in or still loading.
            waitFor(() -> location.getText().length() > 0);
        }

        ListView list() {
            // The file list is the first child of the files container.
            return (ListView) ((ViewGroup) activity.findViewById(ViewIds.afc_filechooser_activity_view_files_container)).getChildAt(0);
        }

        /**
         * Matches the file name exactly; a missing name fails the test and the message shows the
         * folder that was shown.
         */
        void tap(String name) throws InterruptedException {
            ListView list = list();
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (((FileItem) list.getAdapter().getItem(i)).getFile().getName().equals(name)) {
                    // No row view is passed; the list's item listener uses the position.
                    list.performItemClick(null, i, i);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            fail(name + " is not listed in " + location.getText());
        }

        /**
         * The chooser must have finished, which shows it set its result.
         */
        void returnTo(MainActivity main) {
            assertTrue(activity.isFinishing());
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        }
    }

    /** A PDF in the service's root is picked from the main menu's import item and becomes a song of two pages. */
    void pdfInTheRootIsImported(int importItem) throws Exception {
        // Written into the served root, where each chooser opens first.
        pdf(cloud, "etude.pdf");
        MainActivity main = start();
        main.getLibraryPanel().selectItem(main.getLibraryPanel().mainMenu.findItem(importItem));
        Chooser chooser = new Chooser(main);
        chooser.tap("etude.pdf");
        chooser.returnTo(main);
        // Confirms the import question shown once the result arrives.
        ok();
        waitFor(() -> app.database.songs.size() == 1 && taskDone());
        Song etude = app.database.songs.get(0);
        assertEquals("etude", etude.title);
        // Pages are loaded on demand, so this call fills etude.pages before it is counted.
        app.database.loadSongData(etude);
        assertEquals(2, etude.pages.size());
        // The imported song's file exists locally.
        assertTrue(etude.songs.get(0).getFile().isFile());
    }

    @Test
    public void pdfInTheDropboxRootIsListedAndImported() throws Exception {
        pdfInTheRootIsImported(ViewIds.ab_dropbox_file);
    }

    @Test
    public void pdfInTheDriveRootIsImported() throws Exception {
        pdfInTheRootIsImported(ViewIds.ab_drive_file);
    }

    @Test
    public void pdfInTheOneDriveRootIsImported() throws Exception {
        pdfInTheRootIsImported(ViewIds.ab_one_drive_file);
    }

    /** In the chooser that the export opened, goes into the folder "Songs" (unless it opens there) and takes it. */
    void chooseSongsFolder(MainActivity main) throws Exception {
        Chooser chooser = new Chooser(main);
        // A chooser may reopen in the last folder used, so it only enters "Songs" when it is not
        // already there.
        if (!chooser.location.getText().toString().endsWith("Songs"))
            chooser.tap("Songs");
        waitFor(() -> chooser.location.getText().toString().endsWith("Songs"));
        // With no file tapped, OK takes the folder shown as the result.
        chooser.activity.findViewById(ViewIds.afc_filechooser_activity_button_ok).performClick();
        chooser.returnTo(main);
    }

    /** A song's menu exports it as .msf into the service's folder "Songs", under the name offered. */
    void songIsExportedToAFolder(int exportItem) throws Exception {
        MainActivity main = start("Autumn");
        pickFromSongMenu(main, "Autumn", exportItem);
        chooseSongsFolder(main);
        ok();
        // The expected message, with the offered file name put into the app's success string.
        String success = String.format(app.getString(StringResourceIds.export_file_success), "Autumn.msf");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && success.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The exported file has content in the served folder.
        assertTrue(new File(cloud, "Songs/Autumn.msf").length() > 0);
    }

    /** Long-presses the song in the songs tab and picks the item of the song menu that shows. */
    void pickFromSongMenu(MainActivity main, String title, int item) {
        // Tab 1 is the songs tab.
        TabManager.Tab songs = main.getMenuController().getTab(1);
        main.getMenuController().selectTab(songs);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = songs.fragment.getView().findViewById(((BaseSongListFragment) songs.fragment).getListViewId());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (StartJobsTest.shownTexts(list.getAdapter().getView(i, null, list), new ArrayList<>()).contains(title))
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        // The contextual menu appears after the long-press, so the looper is idled before its item
        // is picked.
        main.getLibraryPanel().selectItem(main.getLibraryPanel().cabMenu.findItem(item));
    }

    @Test
    public void songsFileExportedToEachServiceAndAFolderKeepsItsNameAndImportsBack() throws Exception {
        MainActivity main = start("Autumn Leaves");
        File folder = tmp.newFolder("exported");
        pickFromSongMenu(main, "Autumn Leaves", ViewIds.ab_export_files_local);
        // The local export's chooser is skipped: its recorded start is answered directly with the
        // temporary folder as the result.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(FileChooserActivity.EXTRA_RESULTS, new ArrayList<>(List.of(new LocalFile(folder.getAbsolutePath())))));
        ok();
        waitFor(() -> folder.list().length > 0 && taskDone());
        // Only the song's PDF arrives, named after the song title.
        assertEquals(List.of("Autumn Leaves.pdf"), List.of(folder.list()));
        // Each row pairs a service's export item with the main-menu import item of the same
        // service.
        int[][] items = {{ViewIds.ab_export_files_dropbox, ViewIds.ab_dropbox_file},
                {ViewIds.ab_export_files_drive, ViewIds.ab_drive_file}, {ViewIds.ab_export_files_onedrive, ViewIds.ab_one_drive_file}};
        File songs = new File(cloud, "Songs");
        for (int[] item : items) {
            pickFromSongMenu(main, "Autumn Leaves", item[0]);
            chooseSongsFolder(main);
            ok();
            // The served folder is emptied at the end of each round, so any file here comes from
            // this export.
            waitFor(() -> songs.list().length > 0 && taskDone());
            assertEquals(List.of("Autumn Leaves.pdf"), List.of(songs.list()));

            main.getLibraryPanel().selectItem(main.getLibraryPanel().mainMenu.findItem(item[1]));
            Chooser back = new Chooser(main);
            if (!back.location.getText().toString().endsWith("Songs")) // it opens where the export left it
                back.tap("Songs");
            waitFor(() -> back.location.getText().toString().endsWith("Songs"));
            back.tap("Autumn Leaves.pdf");
            back.returnTo(main);
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(ViewIds.spinnerDuplicateBehavior) != null);
            ((Spinner) ShadowDialog.getLatestDialog().findViewById(ViewIds.spinnerDuplicateBehavior)).setSelection(0); // the library holds it
            ok();
            waitFor(() -> app.database.songs.size() == 2 && taskDone());
            // The seeded song's file lies directly in the temporary root, so the other song is the
            // one imported back.
            Song imported = app.database.songs.get(0).songs.get(0).getFile().getParent().equals(tmp.getRoot().getPath())
                    ? app.database.songs.get(1) : app.database.songs.get(0);
            app.database.loadSongData(imported);
            assertEquals(2, imported.pages.size());
            // Removing the imported song brings the library back to one song, so the next round's
            // wait for two songs means a new import.
            assertTrue(app.database.deleteSongFiles(app, null, null, imported, true, false));
            // Emptying "Songs" lets the next service's export be detected by the folder no longer
            // being empty.
            assertTrue(new File(songs, "Autumn Leaves.pdf").delete());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageSongExportedToEachServiceIsNamedAsWhatItHolds() throws Exception {
        MainActivity main = start("bravo.png");
        File songs = new File(cloud, "Songs");
        for (boolean pageOrder : new boolean[]{true, false}) // the default draws the image into a PDF; without it the image is copied
            for (int item : new int[]{ViewIds.ab_export_files_dropbox, ViewIds.ab_export_files_drive, ViewIds.ab_export_files_onedrive}) {
                pickFromSongMenu(main, "bravo.png", item);
                chooseSongsFolder(main);
                // The export asks whether to keep the page order; the box is set before
                // confirming.
                waitFor(() -> ShadowDialog.getLatestDialog().findViewById(ViewIds.cbPageOrder) != null);
                ((CheckBox) ShadowDialog.getLatestDialog().findViewById(ViewIds.cbPageOrder)).setChecked(pageOrder);
                ok();
                waitFor(() -> songs.list().length > 0 && taskDone());
                // The folder holds only this file because each round deletes it afterwards.
                File sent = songs.listFiles()[0];
                assertEquals(pageOrder ? "bravo.png.pdf" : "bravo.png", sent.getName());
                // The first four bytes, read one character per byte, are compared with the PDF
                // header and the PNG signature.
                assertEquals(pageOrder ? "%PDF" : "\u0089PNG", new String(Files.readAllBytes(sent.toPath()), 0, 4, StandardCharsets.ISO_8859_1));
                // Deleted so the next round starts with an empty folder.
                assertTrue(sent.delete());
            }
    }

    @Test
    public void songExportedToADropboxFolderArrivesThere() throws Exception {
        // Each of these three tests runs the same export flow with one service's export item.
        songIsExportedToAFolder(ViewIds.ab_export_msf_dropbox);
    }

    @Test
    public void songExportedToADriveFolderArrivesThere() throws Exception {
        songIsExportedToAFolder(ViewIds.ab_export_msf_drive);
    }

    @Test
    public void songExportedToAOneDriveFolderArrivesThere() throws Exception {
        songIsExportedToAFolder(ViewIds.ab_export_msf_onedrive);
    }
}
