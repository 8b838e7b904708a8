package group.pals.android.lib.ui.filechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import com.quabevel.mobilesheetspro.bookmarks.PanelTextJobsTest;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.remote.GoogleDriveFile;
import group.pals.android.lib.ui.filechooser.remote.LocalFile;
import group.pals.android.lib.ui.filechooser.remote.OneDriveFile;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes.SelectionMode;
import group.pals.android.lib.ui.filechooser.remote.dropbox.DropboxFile;
import group.pals.android.lib.ui.filechooser.services.DropboxFileProvider;
import group.pals.android.lib.ui.filechooser.services.FileProviderService;
import group.pals.android.lib.ui.filechooser.services.GoogleDriveFileProvider;
import group.pals.android.lib.ui.filechooser.services.LocalFileProvider;
import group.pals.android.lib.ui.filechooser.services.OneDriveFileProvider;

import c.f.a.d.G;
import cloud.CloudServer;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chooser lists a local folder and returns picks and a typed save name to its caller. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a chooser intent rooted at a local folder in the given selection mode; the cast picks
     * putExtra's Parcelable overload for the root.
     */
    Intent chooserIntent(File dir, SelectionMode mode) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FileChooserActivity.class);
        intent.putExtra(FileChooserActivity.EXTRA_SELECTION_MODE, mode);
        intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH, (Parcelable) new LocalFile(dir));
        return intent;
    }

    /**
     * Starts the chooser with the local file provider.
     */
    FileChooserActivity start(Intent intent) throws Exception {
        return start(intent, LocalFileProvider.class);
    }

    /** Starts the chooser; Android's binding of the provider service is set up as a device does it. */
    FileChooserActivity start(Intent intent, Class<? extends FileProviderService> providerClass) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the provider service, and the binder its onBind returns is
        // registered, so a bindService with the same intent connects to it.
        FileProviderService provider = Robolectric.setupService(providerClass);
        Intent bind = new Intent(app, providerClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, providerClass), provider.onBind(bind));
        FileChooserActivity activity = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
        // Listing finishes later, so the looper runs for up to 3000 rounds of 10 ms, about 30
        // seconds, until a folder is shown or a toast reports a failure.
        for (int i = 0; i < 3000 && activity.getCurrentLocation() == null && org.robolectric.shadows.ShadowToast.shownToastCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    @Test
    public void returnsTwoPickedLocalFiles() throws Exception {
        File dir = tmp.newFolder("songs");
        for (String name : new String[] {"a.pdf", "b.pdf", "c.pdf"})
            new File(dir, name).createNewFile();
        Intent intent = chooserIntent(dir, SelectionMode.FilesOnly);
        intent.putExtra(FileChooserActivity.EXTRA_MULTI_SELECTION, true);
        FileChooserActivity activity = start(intent);
        assertEquals(3, activity.fileAdapter.getCount());
        // Rows 0 and 2 are a.pdf and c.pdf, as the result asserted below shows.
        activity.fileListView.performItemClick(null, 0, 0);
        activity.fileListView.performItemClick(null, 2, 2);
        // With multi-selection the picks are returned only when the save button confirms them.
        activity.saveButton.performClick();

        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<ChooserFile> files = FileChooserActivity.getResults(result, activity);
        assertEquals(2, files.size());
        assertEquals(new File(dir, "a.pdf").getAbsolutePath(), files.get(0).getAbsolutePath());
        assertEquals(new File(dir, "c.pdf").getAbsolutePath(), files.get(1).getAbsolutePath());
        // The local service reports 0 in this extra, against 1, 2 and 4 in the Dropbox, Google
        // Drive and OneDrive tests below.
        assertEquals(0, result.getIntExtra(FileChooserActivity.EXTRA_SERVICE, -1));
    }

    /** The multi-select rows, the checked one light blue and the others white, read on the chooser's screen. */
    @Test
    public void multiSelectRowsReadOnTheChooser() throws Exception {
        File dir = tmp.newFolder("backups");
        for (String name : new String[] {"monday.backup", "tuesday.backup"})
            new File(dir, name).createNewFile();
        Intent intent = chooserIntent(dir, SelectionMode.FilesOnly);
        intent.putExtra(FileChooserActivity.EXTRA_MULTI_SELECTION, true);
        FileChooserActivity activity = start(intent);
        // After the click one row is checked and one is not, so both row looks are read against
        // the activity's theme background.
        activity.fileListView.performItemClick(null, 0, 0);
        for (int i = 0; i < 2; i++)
            PanelTextJobsTest.assertReadable("file", activity.fileAdapter.getView(i, null, activity.fileListView), PanelTextJobsTest.themeBackground(activity));
    }

    @Test
    public void returnsTypedSaveName() throws Exception {
        File dir = tmp.newFolder("export");
        Intent intent = chooserIntent(dir, SelectionMode.FilesOnly);
        intent.putExtra(FileChooserActivity.EXTRA_SAVE_DIALOG, true);
        intent.putExtra(FileChooserActivity.EXTRA_DEFAULT_FILENAME, "songs.msf");
        FileChooserActivity activity = start(intent);
        // The default file name is shown in the name field.
        assertEquals("songs.msf", activity.txtFileName.getText().toString());
        // The spaces around the typed name are dropped: both the returned path and the file name
        // extra read mine.msf.
        activity.txtFileName.setText(" mine.msf ");
        activity.saveButton.performClick();

        Intent result = shadowOf(activity).getResultIntent();
        List<ChooserFile> files = FileChooserActivity.getResults(result, activity);
        assertEquals(new File(dir, "mine.msf").getAbsolutePath(), files.get(0).getAbsolutePath());
        assertEquals("mine.msf", result.getStringExtra(FileChooserActivity.EXTRA_FILENAME));
    }

    @Test
    public void saveNameThatIsEmptyOrAFolderIsRefused() throws Exception {
        File dir = tmp.newFolder("export");
        new File(dir, "sub").mkdir();
        Intent intent = chooserIntent(dir, SelectionMode.FilesOnly);
        intent.putExtra(FileChooserActivity.EXTRA_SAVE_DIALOG, true);
        FileChooserActivity activity = start(intent);
        // An empty name, the name of the existing folder sub and a name climbing out of the chosen
        // folder must each leave the chooser open with no result set.
        activity.confirmSaveAs("");
        activity.confirmSaveAs("sub");
        activity.confirmSaveAs("../x");
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void blankNewFolderNameAsksForAName() throws Exception {
        // The folder is empty, and confirming the new-folder dialog without typing a name must
        // bring up the empty-name toast.
        FileChooserActivity activity = start(chooserIntent(tmp.newFolder("songs"), SelectionMode.DirectoriesOnly));
        activity.createNewFolder();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(ResourceIds.afc_msg_filename_is_empty), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newFolderWhereTheFirstFolderCouldNotBeListedIsRefused() throws Exception {
        // The root folder is never created, so its first listing fails.
        Intent intent = chooserIntent(new File(tmp.getRoot(), "removed"), SelectionMode.DirectoriesOnly);
        intent.putExtra(FileChooserActivity.EXTRA_CREATE_DIR, true);
        FileChooserActivity activity = start(intent);
        activity.createNewFolder();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(dialog).getView()).setText("Scores");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast names the folder that could not be made.
        assertEquals(activity.getString(ResourceIds.afc_pmsg_cannot_create_folder, "Scores"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filterHidesOtherFilesAndFoldersComeFirst() throws Exception {
        File dir = tmp.newFolder("backups");
        new File(dir, "b.msb").createNewFile();
        new File(dir, "a.txt").createNewFile();
        new File(dir, ".hidden.msb").createNewFile();
        new File(dir, "z").mkdir();
        Intent intent = chooserIntent(dir, SelectionMode.FilesOnly);
        // The pattern keeps names ending in .msb in any case; the s flag lets the dot match line
        // breaks too.
        intent.putExtra(FileChooserActivity.EXTRA_FILE_FILTER, "(?si).*\\.(msb)$");
        FileChooserActivity activity = start(intent);
        // a.txt fails the filter and .hidden.msb is not shown although it matches, so two rows
        // remain, with the folder z ahead of the file b.msb.
        assertEquals(2, activity.fileAdapter.getCount());
        assertEquals("z", activity.fileAdapter.getItem(0).getFile().getName());
        assertEquals("b.msb", activity.fileAdapter.getItem(1).getFile().getName());
    }

    @Test
    public void signsInToDropboxAndPicksFromItsFolder() throws Exception {
        File cloud = tmp.newFolder("dropbox");
        new File(cloud, "Sheets").mkdir();
        new File(cloud, "Sheets/d.pdf").createNewFile();
        // A local folder is served by a CloudServer, whose URL goes into the dropbox_settings
        // preferences before the chooser starts; the server is stopped in finally even when an
        // assertion fails.
        CloudServer server = new CloudServer(cloud);
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("dropbox_settings", 0).edit()
                    .putString("server_url", server.getUrl()).commit();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileChooserActivity.class);
            intent.putExtra(FileChooserActivity.EXTRA_SELECTION_MODE, SelectionMode.FilesOnly);
            intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH, new DropboxFile("/Sheets"));
            intent.putExtra(FileChooserActivity.EXTRA_DROPBOX, true);
            FileChooserActivity activity = start(intent, DropboxFileProvider.class);
            assertEquals(1, activity.fileAdapter.getCount());
            // In single selection a click on a file returns it at once, with no save button
            // needed.
            activity.fileListView.performItemClick(null, 0, 0);

            // The result crosses to its caller in a parcel, and the picked file stays a file.
            android.os.Parcel parcel = android.os.Parcel.obtain();
            shadowOf(activity).getResultIntent().writeToParcel(parcel, 0);
            // The parcel is rewound to the start before the intent is read back, and recycled once
            // read.
            parcel.setDataPosition(0);
            Intent result = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            assertEquals(1, result.getIntExtra(FileChooserActivity.EXTRA_SERVICE, -1));
            ChooserFile picked = FileChooserActivity.getResults(result, activity).get(0);
            // The path is relative to the served folder, and the picked entry must still report
            // itself as a file after the parcel round trip.
            assertEquals("/Sheets/d.pdf", picked.getAbsolutePath());
            assertTrue(picked.isFile());
        } finally {
            server.stop();
        }
    }

    @Test
    public void newFolderIsMadeInTheOneDriveFolder() throws Exception {
        Intent intent = oneDriveFolderChooser();
        intent.putExtra(FileChooserActivity.EXTRA_CREATE_DIR, true);
        FileChooserActivity activity = start(intent, OneDriveFileProvider.class);
        activity.createNewFolder();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(dialog).getView()).setText("Scores");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The new folder lands in the OneDrive root the chooser shows, not inside Backups, the
        // only folder listed there.
        assertTrue(new File(G.rootFolder, "Scores").isDirectory());
        assertFalse(new File(G.rootFolder, "Backups/Scores").exists());
    }

    @Test
    public void signsInToOneDriveAndPicksAFolder() throws Exception {
        FileChooserActivity activity = start(oneDriveFolderChooser(), OneDriveFileProvider.class);
        assertEquals(1, activity.fileAdapter.getCount());
        // In folder mode a long click on the Backups row picks it and sets the result.
        activity.fileListView.getOnItemLongClickListener().onItemLongClick(activity.fileListView, null, 0, 0);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(4, result.getIntExtra(FileChooserActivity.EXTRA_SERVICE, -1));
        assertEquals("Backups", FileChooserActivity.getResults(result, activity).get(0).getAbsolutePath());
    }

    /** A chooser of folders in a OneDrive that holds the folder Backups. */
    private Intent oneDriveFolderChooser() throws Exception {
        // Each call points G.rootFolder at a new temporary folder holding only Backups.
        G.rootFolder = tmp.newFolder("onedrive");
        new File(G.rootFolder, "Backups").mkdir();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileChooserActivity.class);
        intent.putExtra(FileChooserActivity.EXTRA_SELECTION_MODE, SelectionMode.DirectoriesOnly);
        intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH, new OneDriveFile("root"));
        intent.putExtra(FileChooserActivity.EXTRA_ONEDRIVE, true);
        return intent;
    }

    @Test
    public void signsInToDriveAndPicksFromItsFolder() throws Exception {
        File cloud = tmp.newFolder("drive");
        new File(cloud, "e.pdf").createNewFile();
        CloudServer server = new CloudServer(cloud);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The same account name is registered with the account manager and stored in the
            // drive_settings preferences beside the server URL.
            shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
            app.getSharedPreferences("drive_settings", 0).edit().putString("server_url", server.getUrl())
                    .putString("drive account_name", "player@example.com").commit();
            Intent intent = new Intent(app, FileChooserActivity.class);
            intent.putExtra(FileChooserActivity.EXTRA_SELECTION_MODE, SelectionMode.FilesOnly);
            intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH, new GoogleDriveFile("root"));
            intent.putExtra(FileChooserActivity.EXTRA_GOOGLE_DRIVE, true);
            FileChooserActivity activity = start(intent, GoogleDriveFileProvider.class);
            assertEquals(1, activity.fileAdapter.getCount());
            activity.fileListView.performItemClick(null, 0, 0);

            Intent result = shadowOf(activity).getResultIntent();
            assertEquals(2, result.getIntExtra(FileChooserActivity.EXTRA_SERVICE, -1));
            ChooserFile picked = FileChooserActivity.getResults(result, activity).get(0);
            assertEquals("e.pdf", picked.getName());
            // A file in the Drive root has its bare name as its path.
            assertEquals("e.pdf", picked.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    @Test
    public void historyAndSearchFollowTheFolders() throws Exception {
        File dir = tmp.newFolder("library");
        new File(dir, "Jazz").mkdir();
        new File(dir, "Jazz/blue.pdf").createNewFile();
        new File(dir, "Jazz/green.pdf").createNewFile();
        FileChooserActivity activity = start(chooserIntent(dir, SelectionMode.FilesOnly));
        // Jazz is the only entry in the root, so row 0 opens it.
        activity.fileListView.performItemClick(null, 0, 0);
        waitFor(activity, "Jazz");
        assertEquals(2, activity.fileAdapter.getCount());
        // Once Jazz is shown, back is enabled.
        assertTrue(activity.backButton.isEnabled());

        // The uppercase query matches green.pdf, so the search ignores case; closing the search
        // brings both files back.
        activity.searchListener.onQueryTextSubmit("GREEN");
        assertEquals(1, activity.fileAdapter.getCount());
        assertEquals("green.pdf", activity.fileAdapter.getItem(0).getFile().getName());
        activity.searchListener.onClose();
        assertEquals(2, activity.fileAdapter.getCount());

        activity.backButton.performClick();
        waitFor(activity, "library");
        assertTrue(activity.forwardButton.isEnabled());
        activity.forwardButton.performClick();
        waitFor(activity, "Jazz");
        // After returning to the newest folder, forward is disabled again.
        assertFalse(activity.forwardButton.isEnabled());
    }

    /**
     * Runs the looper for up to 3000 rounds of 10 ms until the shown folder has the given name,
     * then fails if it does not; a folder must already be shown when it is called.
     */
    void waitFor(FileChooserActivity activity, String folder) throws Exception {
        for (int i = 0; i < 3000 && !folder.equals(activity.getCurrentLocation().getName()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(folder, activity.getCurrentLocation().getName());
    }
}
