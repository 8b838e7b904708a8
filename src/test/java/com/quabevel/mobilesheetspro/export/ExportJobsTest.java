/*
 * Robolectric tests that build a throwaway song library on disk, start the main screen on it, and
 * drive the import, export, share, print, song-list and file-swap flows through the main
 * controller and the dialogs those flows open. Before each test, folders() resets the database and
 * storage folder. Each test then writes real PDF, PNG or chord-text files and saves songs with
 * start(). It feeds the controller chooser results built by chosen(). Progress is awaited by
 * pumping the main looper until the latest dialog is no longer a showing ProgressDialog. Printing
 * is observed through a PrintManager shadow that keeps the adapter, which print() then lays out
 * and writes itself.
 */
package com.quabevel.mobilesheetspro.export;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quabevel.mobilesheetspro.actions.MainScreenController;
import com.quabevel.mobilesheetspro.actions.ShareActions;
import com.quabevel.mobilesheetspro.actions.SongListExporter;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.ActionBarManager;
import com.quabevel.mobilesheetspro.core.ActionMenu;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.core.ShareActionBarItem;
import com.quabevel.mobilesheetspro.database.Artist;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.dialogs.SwapFileDialog;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Import, export, share and print, each through the main screen's controller on a library made for the run. */
@RunWith(RobolectricTestRunner.class)
public class ExportJobsTest {
    /**
     * The application under test, cast to its own class so tests can reach its live database; it
     * is assigned again before every test.
     */
    CoreApplication app;
    /**
     * Folder under the app's files directory that holds every source file the tests write and, in
     * most tests, the export targets as well.
     */
    File dir;

    /**
     * Runs before each test: it deletes the database file so start() saves into an empty library,
     * clears the static status flags, and points both the stored preference and the static storage
     * setting at a store folder.
     */
    @Before
    public void folders() {
        app = (CoreApplication) RuntimeEnvironment.getApplication();
        // Granted through the shadow, so code that checks write permission finds it already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.deleteDatabase(AppSettings.databaseFile);
        // Static fields keep their values between tests in the same JVM, so they are reset here
        // rather than assumed to start at zero.
        AppSettings.statusFlags = 0;
        dir = new File(app.getFilesDir(), "music");
        dir.mkdirs();
        File store = new File(app.getFilesDir(), "store");
        store.mkdirs();
        // commit() writes synchronously, so the preference is in place before the activity starts;
        // the static field is set to the same path so that readers of either one see the same
        // folder.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("storage_dir", store.getAbsolutePath()).commit();
        StorageSettings.storageDir = store.getAbsolutePath();
    }

    /**
     * Writes a blank PDF with the given number of pages into dir; try-with-resources closes the
     * document once it is saved.
     */
    File pdf(String name, int pages) throws Exception {
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++)
                doc.addPage(new PDPage());
            doc.save(file);
        }
        return file;
    }

    /**
     * Writes a 40 by 60 pixel black RGB PNG, which gives an image song one real page to draw.
     */
    File image(String name) throws Exception {
        File file = new File(dir, name);
        ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * Writes the body as UTF-8 bytes, replacing any file of the same name in dir.
     */
    File text(String name, String body) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Saves the songs as the data layer does, then starts the main screen on them. */
    MainActivity start(Song... songs) throws Exception {
        // A separate SongDatabase stores the songs and is closed before the activity starts, so
        // the app reads them back from disk.
        SongDatabase db = new SongDatabase(app, null);
        new DatabaseHelper(app, db, new DatabaseOptions());
        // reloadAll must succeed on the emptied database before any song is saved into it.
        assertTrue(db.reloadAll());
        for (Song draft : songs) {
            // The draft's artists are only titles; each one is added through the database so the
            // saved song refers to stored artists.
            ArrayList<Artist> artists = new ArrayList<>();
            if (draft.artists != null)
                for (Artist artist : draft.artists)
                    artists.add(db.addArtist(artist.getTitle()));
            // Most of the lists are passed empty: only the artists, the draft's file entries and
            // its pages are given, so the song is saved with no other metadata.
            db.saveSong(new ArrayList<>(), artists, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>(), draft);
        }
        db.closeDatabase();
        // setup() takes the activity through create, start and resume before waiting begins.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait holds until the database is set, holds exactly as many songs as were passed,
        // and no progress dialog is showing; with no songs it waits only for the database and the
        // task.
        waitFor(() -> app.database != null && app.database.songs.size() == songs.length && taskDone());
        return activity;
    }

    Song song(String title, String artist, File file, int pages) {
        // The artist id given here is never used, because start() stores each artist again by its
        // title; a null artist leaves artists null, and start() skips it.
        Song draft = new Song();
        draft.title = title;
        if (artist != null)
            draft.artists = new Artist[]{new Artist(-1, artist)};
        // The page range is written as 1-N from pages; the size and modification time are read
        // from disk when the handle is built, so the file must already exist.
        draft.addSong(new PdfHandle(file.getAbsolutePath(), 0, Entry.getFileType(file.getPath()), "1-" + pages, file.length(), file.lastModified()), false);
        return draft;
    }

    /** Runs the main looper until done holds, while background tasks finish (30 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // One idle before the loop lets posted work run even when done already holds.
        shadowOf(Looper.getMainLooper()).idle();
        // 3000 rounds of 10 ms give the 30 s ceiling; on timeout the method returns without
        // failing, and the caller's next assertion fails instead.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A task's progress dialog is gone: the task has ended. */
    static boolean taskDone() {
        // getLatestDialog can be null before any dialog has shown; instanceof is then false, so
        // having no dialog counts as done.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return !(dialog instanceof ProgressDialog) || !dialog.isShowing();
    }

    /**
     * The latest dialog must be an AlertDialog; its positive button is clicked, then the method
     * waits for any task that the click starts to end.
     */
    static void ok() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(ExportJobsTest::taskDone);
    }

    static Intent chosen(File file) {
        // The chooser returns its picks as a list of LocalFile under EXTRA_RESULTS, so a
        // single-file result is wrapped in a list the same way.
        ArrayList<LocalFile> files = new ArrayList<>(Collections.singletonList(new LocalFile(file.getAbsolutePath())));
        return new Intent().putExtra(FileChooserActivity.EXTRA_RESULTS, files);
    }

    Song byTitle(String title) {
        // Matches the exact title in the app's live list, and the first match wins; the failure
        // message lists the songs that are present.
        for (Song song : app.database.songs)
            if (song.title.equals(title))
                return song;
        throw new AssertionError(title + " not in " + app.database.songs);
    }

    @Test
    public void threeSongsExportedToMsfComeBackIntoAnEmptyLibrary() throws Exception {
        // The three songs cover the three file kinds: a two-page PDF with an artist, a one-page
        // image, and a chord text sheet.
        MainActivity activity = start(song("Etude", "Satie", pdf("etude.pdf", 2), 2),
                song("Sketch", null, image("sketch.png"), 1),
                song("Blues", null, text("blues.cho", "{title: Blues}\n[C]Walking [F]down\n"), 1));
        MainScreenController controller = activity.getMainController();
        File msf = new File(dir, "three.msf");
        // The export is delegated first and waits; the chooser result in the next call supplies
        // its target file.
        controller.delegateSongImport(msf.getName(), new ArrayList<>(app.database.songs), true, 0);
        // Because the chooser result already names the msf file, the dialog that follows must hide
        // its name field.
        controller.forwardActivityIntent(chosen(msf), 121);
        assertFalse("the chooser named the file", ShadowDialog.getLatestDialog().findViewById(ViewIds.nameEditText).isShown());
        // Confirming the dialog runs the export and waits for its progress dialog to close.
        ok();
        assertTrue(msf.length() > 0);

        // The list is copied first, because deleting songs changes the database's own list while
        // the loop walks it.
        for (Song song : new ArrayList<>(app.database.songs))
            assertTrue(app.database.deleteSongFiles(app, null, null, song, false, false));
        // Every source file except the archive is removed, so the restored songs and their files
        // can only come from the msf.
        for (File file : dir.listFiles((d, name) -> !name.endsWith(".msf")))
            assertTrue(file.delete());
        assertTrue(app.database.songs.isEmpty());

        // Importing the archive into the empty library opens a dialog that must be confirmed as
        // well.
        controller.importPaths(Arrays.asList(msf.getAbsolutePath()));
        ok();
        assertEquals(3, app.database.songs.size());
        Song etude = byTitle("Etude");
        assertEquals("Satie", etude.artists[0].getTitle());
        assertEquals(2, etude.pages.size());
        // The files exist again after the import, which shows that the archive carried their bytes
        // and not just their paths.
        assertTrue(etude.songs.get(0).getFile().exists());
        assertEquals(1, byTitle("Sketch").pages.size());
        assertTrue(byTitle("Sketch").songs.get(0).getFile().exists());
        assertEquals(1, byTitle("Blues").pages.size());
        assertTrue(byTitle("Blues").songs.get(0).getFile().exists());
        // No key was set, and none comes back.
        assertEquals(-1, byTitle("Blues").songs.get(0).getBookmarks().bounds.getIndex());
    }

    @Test
    public void setlistExportedToMssComesBackInItsOrder() throws Exception {
        MainActivity activity = start(song("Alpha", null, pdf("a.pdf", 1), 1), song("Bravo", null, pdf("b.pdf", 1), 1),
                song("Charlie", null, pdf("c.pdf", 1), 1));
        // The songs are added in an order unlike their saving order, so the round trip checks the
        // setlist's order rather than the library's order.
        Setlist gig = app.database.createSetlist("Gig");
        for (String title : new String[]{"Charlie", "Alpha", "Bravo"})
            app.database.addAttachmentTo(gig, byTitle(title));
        MainScreenController controller = activity.getMainController();
        File mss = new File(dir, "gig.mss");
        controller.delegateSetlistImport(mss.getName(), gig, 0);
        // Unlike the msf export, no dialog is confirmed here; the test only waits for the task to
        // end.
        controller.forwardActivityIntent(chosen(mss), 127);
        waitFor(ExportJobsTest::taskDone);
        assertTrue(mss.length() > 0);

        // Only the setlist is deleted; the three songs stay in the library.
        assertTrue(app.database.deleteItem(gig));
        assertTrue(app.database.setlists.isEmpty());
        controller.importPaths(Arrays.asList(mss.getAbsolutePath()));
        waitFor(ExportJobsTest::taskDone);
        // Exactly one setlist after the import: the archive brings the list back once.
        assertEquals(1, app.database.setlists.size());
        Setlist back = app.database.setlists.get(0);
        assertEquals("Gig", back.name);
        ArrayList<String> order = new ArrayList<>();
        for (Song song : back.songs)
            order.add(song.title);
        assertEquals(Arrays.asList("Charlie", "Alpha", "Bravo"), order);
    }

    @Test
    public void mergedPdfExportOfTwoSongsHasTheirPagesSummed() throws Exception {
        MainActivity activity = start(song("Alpha", null, pdf("a.pdf", 2), 2), song("Bravo", null, pdf("b.pdf", 3), 3));
        MainScreenController controller = activity.getMainController();
        File out = new File(dir, "out");
        out.mkdirs();
        // The chooser below answers with a folder rather than a file; the options dialog then
        // names the joined output.
        controller.delegateSongImport("both.pdf", new ArrayList<>(app.database.songs), false, 0);
        controller.forwardActivityIntent(chosen(out), 121);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) options.findViewById(ViewIds.cbJoinFiles)).setChecked(true);
        ((TextView) options.findViewById(ViewIds.tvName)).setText("both");
        // With Join Files checked and the name set to both, pages 2 + 3 go into a single both.pdf
        // of 5 pages.
        ok();
        try (PDDocument merged = org.apache.pdfbox.Loader.loadPDF(new File(out, "both.pdf"))) {
            assertEquals(5, merged.getNumberOfPages());
        }
    }

    @Test
    public void unpaidImportOfTenSongsStopsAtEightWithItsMessage() throws Exception {
        // Started with no songs, so the whole limit applies to this import.
        MainActivity activity = start();
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 1; i <= 10; i++)
            paths.add(pdf("song" + i + ".pdf", 1).getAbsolutePath());
        activity.getMainController().importPaths(paths);
        ok();
        // With the status flags cleared in folders(), eight of the ten are kept, and the results
        // dialog carries the free-limit message.
        assertEquals(8, app.database.songs.size());
        TextView results = ShadowDialog.getLatestDialog().findViewById(ViewIds.resultsText);
        assertTrue(results.getText().toString().contains(app.getString(StringResourceIds.free_song_limit_reached)));
    }

    /** The song menu's share item of a plain screen, handed to ShareActions as the song list's menu hands it. */
    static ShareActionBarItem shareItem(Activity activity, int menu, int id, String action, String type) {
        // The main layout provides the library pager that the action bar manager is built with.
        activity.setContentView(LayoutIds.main);
        // A one-slot array lets the anonymous filter hand the inflated menu back out of the
        // callback.
        ActionMenu[] inflated = new ActionMenu[1];
        new ActionBarManager(activity, activity.getWindow().getDecorView(),
                (ViewPager) activity.findViewById(ViewIds.libraryFragmentPager), new ActionBarManager.ActionMenuFilter() {
            @Override
            public boolean filterItem(ActionBarItem item) {
                // Every item is kept.
                return true;
            }

            @Override
            public boolean filterMenu(ActionMenu actionMenu) {
                // The filter is where the menu gets inflated, and it records that menu so the item
                // can be looked up at the end.
                actionMenu.inflate(menu);
                inflated[0] = actionMenu;
                return true;
            }
        });
        // A target app is registered through the shadow package manager for the given action and
        // MIME type, so the share popup has an app to list.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "org.example.viewer";
        target.activityInfo.name = "org.example.viewer.Share";
        target.activityInfo.applicationInfo = activity.getApplicationInfo();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action).setType(type), target);
        // The cast fails if the id does not name a share item in that menu.
        return (ShareActionBarItem) inflated[0].findItem(id);
    }

    static void chooseFirstApp(Activity activity, ShareActionBarItem item) {
        // Tapping the item opens the app list in a popup; clicking row 0 picks the first app, and
        // in these tests that choice opens the share options dialog.
        item.onClick(activity.getWindow().getDecorView());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, 0, 0);
    }

    /**
     * Native graphics mode lets the share path really render the image page into a PDF.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharedSongFilesGoToTheChosenApp() throws Exception {
        start(song("Alpha", null, pdf("a.pdf", 2), 2), song("Sketch", null, image("sketch.png"), 1));
        // A bare Activity hosts the share item, separate from the main screen that start()
        // created.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareActionBarItem item = shareItem(activity, MenuResources.ab_song_menu, ViewIds.ab_share_files, Intent.ACTION_SEND_MULTIPLE, "*/*");
        ShareActions actions = new ShareActions(activity, app, new ArrayList<>(app.database.songs), null);
        actions.shareItems(null, null, null, item, null);
        chooseFirstApp(activity, item);
        // The share options dialog is confirmed, and the share intent is started once the files
        // are ready.
        ok();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.viewer.Share", started.getComponent().getClassName());
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Uri> uris = started.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        for (Uri uri : uris)
            try (Cursor file = activity.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(file.moveToFirst());
                assertTrue(file.getLong(1) > 0);
                names.add(file.getString(0));
            }
        // The PDF keeps its name, while the image gets .pdf appended after its own extension; the
        // order follows the song list.
        assertEquals(Arrays.asList("a.pdf", "sketch.png.pdf"), names);
        // The URI's path is opened as a file path, so the second shared URI must point at the
        // drawn file on disk.
        try (PDDocument drawn = org.apache.pdfbox.Loader.loadPDF(new File(uris.get(1).getPath()))) {
            assertEquals(1, drawn.getNumberOfPages()); // the image page is drawn into a PDF
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void placeholderExportsAloneAndJoinedAsAPdfWithItsPage() throws Exception {
        MainActivity activity = start(song("Alpha", null, pdf("a.pdf", 2), 2));
        Song placeholder = new Song();
        placeholder.title = "Intermission";
        placeholder.addSong(new PdfHandle("", -1, 5, "1-1", 0L, 0L), false); // as the Songs tab's placeholder dialog makes it
        placeholder.locked = true;
        // The placeholder is stored directly with copySong; it has no file, so the export must
        // make its page itself.
        app.database.copySong(placeholder);
        MainScreenController controller = activity.getMainController();
        File out = new File(dir, "out");
        out.mkdirs();
        // The name ends in a dot, yet the file written is Intermission.pdf, as the next assertion
        // checks.
        controller.delegateSongImport("Intermission.", new ArrayList<>(Collections.singletonList(byTitle("Intermission"))), false, 0);
        controller.forwardActivityIntent(chosen(out), 121);
        ok();
        try (PDDocument alone = org.apache.pdfbox.Loader.loadPDF(new File(out, "Intermission.pdf"))) {
            assertEquals(1, alone.getNumberOfPages());
        }
        // All library songs this time: Alpha's two pages plus the placeholder's one page join into
        // 3.
        controller.delegateSongImport("both.pdf", new ArrayList<>(app.database.songs), false, 0);
        controller.forwardActivityIntent(chosen(out), 121);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(ViewIds.cbJoinFiles)).setChecked(true);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(ViewIds.tvName)).setText("both");
        ok();
        try (PDDocument joined = org.apache.pdfbox.Loader.loadPDF(new File(out, "both.pdf"))) {
            assertEquals(3, joined.getNumberOfPages());
        }
    }

    /** Types into a field as the keyboard does: only a shown, editable field takes it. */
    static void type(TextView field, String text) {
        assertTrue("the field shows and can be typed into", field.isShown() && field.onCheckIsTextEditor());
        // The keyboard types through an input connection, and the field only offers one when it is
        // an editor.
        InputConnection input = field.onCreateInputConnection(new EditorInfo());
        // Selecting all of the current text makes the commit replace it rather than insert beside
        // it.
        input.setSelection(0, field.length());
        // A new cursor position of 1 places the cursor after the committed text.
        input.commitText(text, 1);
    }

    @Test
    public void joinedFileIsExportedAndSharedUnderTheTypedName() throws Exception {
        MainActivity main = start(song("Alpha", null, pdf("a.pdf", 2), 2), song("Bravo", null, pdf("b.pdf", 3), 3));
        File out = new File(dir, "out");
        out.mkdirs();
        // The suggested name passed here is replaced by the name typed below.
        main.getMainController().delegateSongImport("ms_files-12_17_2026.pdf", new ArrayList<>(app.database.songs), false, 0);
        main.getMainController().forwardActivityIntent(chosen(out), 121);
        Dialog options = ShadowDialog.getLatestDialog();
        assertFalse("no name without Join Files", options.findViewById(ViewIds.tvName).isShown());
        ((CheckBox) options.findViewById(ViewIds.cbJoinFiles)).setChecked(true);
        // The name is typed rather than set, so the field must be shown once Join Files is
        // checked.
        type(options.findViewById(ViewIds.tvName), "gig");
        ok();
        // Only the joined file is written, named after the typed text plus .pdf.
        assertEquals("[gig.pdf]", Arrays.toString(out.list()));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareActionBarItem item = shareItem(activity, MenuResources.ab_song_menu, ViewIds.ab_share_files, Intent.ACTION_SEND_MULTIPLE, "*/*");
        // The same two songs are shared, and Join Files and the name are set the same way in the
        // share options dialog.
        new ShareActions(activity, app, new ArrayList<>(app.database.songs), null).shareItems(null, null, null, item, null);
        chooseFirstApp(activity, item);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(ViewIds.cbJoinFiles)).setChecked(true);
        type(ShadowDialog.getLatestDialog().findViewById(ViewIds.tvName), "gig");
        ok();
        ArrayList<Uri> shared = shadowOf(activity).getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first stream's last path segment carries the typed name.
        assertEquals("gig.pdf", shared.get(0).getLastPathSegment());
    }

    /** The row of the options dialog reads its warning when it shows, and shows only when told. */
    static void assertWarning(Dialog options, int row, int warning, boolean shown) {
        TextView text = options.findViewById(row);
        // The string is checked even while the row is hidden, so the row holds its warning in both
        // states.
        assertEquals(options.getContext().getString(warning), text.getText().toString());
        // A row counts as shown only when it is visible and laid out with a height, which is why
        // the caller idles for a frame first.
        assertEquals(text.getText().toString(), shown, text.isShown() && text.getHeight() > 0);
    }

    @Test
    public void exportAndShareOptionsWarnOfATextSongAndOfDrawBehindOnly() throws Exception {
        MainActivity main = start(song("Alpha", null, pdf("a.pdf", 1), 1), song("Blues", null, text("blues.cho", "{title: Blues}\n[C]Walking\n"), 1));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareActionBarItem item = shareItem(activity, MenuResources.ab_song_menu, ViewIds.ab_share_files, Intent.ACTION_SEND_MULTIPLE, "*/*");
        // For each song, both its export dialog and its share dialog are checked.
        for (String title : new String[]{"Alpha", "Blues"}) {
            ArrayList<Song> chosen = new ArrayList<>(Collections.singletonList(byTitle(title)));
            main.getMainController().delegateSongImport(title + ".pdf", chosen, false, 0);
            // dir is chosen as the export folder, but the dialog is only inspected and never
            // confirmed, so nothing is written.
            main.getMainController().forwardActivityIntent(chosen(dir), 121);
            Dialog export = ShadowDialog.getLatestDialog();
            new ShareActions(activity, app, chosen, null).shareItems(null, null, null, item, null);
            chooseFirstApp(activity, item);
            for (Dialog options : new Dialog[]{export, ShadowDialog.getLatestDialog()}) {
                // Each pass ends by clicking Draw Behind, so the second pass sees the box toggled
                // from its state in the first.
                for (boolean drawBehind : new boolean[]{false, true}) {
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a frame lays the rows out
                    // The text warning depends on the song: it shows only for the chord sheet.
                    assertWarning(options, ViewIds.lblWarning, StringResourceIds.export_text_warning, title.equals("Blues"));
                    assertWarning(options, ViewIds.lblHighlightWarning, StringResourceIds.highlight_warning, drawBehind);
                    CheckBox box = options.findViewById(ViewIds.cbDrawBehind);
                    assertTrue("Draw Behind can be tapped", box.getHeight() > 0 && box.isShown());
                    box.performClick();
                }
                // Dismissed so that the latest dialog becomes the next one opened.
                options.dismiss();
            }
        }
    }

    /** Exports the songs into the folder again, where it already holds their files: the prompt lists each, and No keeps them. */
    void exportAgainAndRefuse(MainScreenController controller, File out, String name, ArrayList<Song> songs, boolean pageOrder, String... held) throws Exception {
        // Each held file is overwritten with a marker so that any replacement would be seen.
        for (String file : held)
            Files.write(new File(out, file).toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        controller.delegateSongImport(name, songs, false, 0);
        controller.forwardActivityIntent(chosen(out), 121);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(ViewIds.cbPageOrder)).setChecked(pageOrder);
        // Page order is set per call before confirming; the export then finds the held files and
        // prompts.
        ok();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        String listed = ((TextView) prompt.findViewById(ViewIds.resultsText)).getText().toString();
        // Each held file must appear as its full path followed by CRLF in the prompt's text.
        for (String file : held)
            assertTrue(file + " in " + listed, listed.contains(new File(out, file).getAbsolutePath() + "\r\n"));
        // Choosing No must leave every held file with its marker.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(ExportJobsTest::taskDone);
        // Each held file still reads "kept" after the dialog closes.
        for (String file : held)
            assertEquals("kept", new String(Files.readAllBytes(new File(out, file).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void exportIntoAFolderHoldingItsFilesAsksBeforeReplacingEachUnderItsWrittenName() throws Exception {
        MainActivity main = start(song("Alpha", null, pdf("alpha.pdf", 1), 1), song("Bravo", null, image("bravo.png"), 1),
                song("Charlie", null, image("charlie.jpg"), 1));
        File out = new File(dir, "out");
        out.mkdirs();
        ArrayList<Song> all = new ArrayList<>(app.database.songs);
        main.getMainController().delegateSongImport("ms_files-12_17_2026.pdf", all, false, 0);
        main.getMainController().forwardActivityIntent(chosen(out), 121);
        ok();
        String[] written = out.list();
        Arrays.sort(written);
        // The PDF keeps its name, and each image is drawn into a PDF named with .pdf after its own
        // extension.
        assertEquals("[alpha.pdf, bravo.png.pdf, charlie.jpg.pdf]", Arrays.toString(written));
        exportAgainAndRefuse(main.getMainController(), out, "ms_files-12_17_2026.pdf", all, true, written); // the images drawn into PDFs
        exportAgainAndRefuse(main.getMainController(), out, "Bravo.png", new ArrayList<>(Collections.singletonList(byTitle("Bravo"))), false, "bravo.png.pdf"); // alone, page order off: it could be copied, yet a folder export draws it
    }

    /** The printer: keeps the adapter that the app hands to the print manager. */
    @Implements(PrintManager.class)
    public static class ShadowPrinter {
        /**
         * Static so print() can reach it; it keeps the last adapter handed over, even across tests
         * in the same JVM.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            // Returns null instead of a print job, so no print dialog runs; the adapter is driven
            // by print() instead.
            adapter = documentAdapter;
            return null;
        }
    }

    /** Lays the print out on Letter at dpi, writes it to out (each of writes in turn, else all pages), and returns the page count laid out. */
    static int print(int dpi, File out, PageRange... writes) throws Exception {
        PrintDocumentAdapter adapter = ShadowPrinter.adapter;
        // Letter paper, a square resolution of the given dpi, colour, and no margins.
        PrintAttributes letter = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(new PrintAttributes.Resolution("r", dpi + " dpi", dpi, dpi))
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // A one-slot holder for the page count set by the callback; 0 means not laid out yet.
        int[] pages = {0};
        // onLayout is given null old attributes, as on a first layout.
        adapter.onLayout(null, letter, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                pages[0] = info.getPageCount();
            }
        }, new Bundle());
        // A layout of zero pages would keep this wait running until its 30 s ceiling.
        waitFor(() -> pages[0] > 0);
        // Each range goes to its own onWrite call on the same file, so out ends up holding only
        // the last write.
        for (PageRange range : writes.length > 0 ? writes : new PageRange[]{PageRange.ALL_PAGES}) {
            String[] written = {null};
            // MODE_TRUNCATE empties the file before each write.
            adapter.onWrite(new PageRange[]{range}, ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE),
                    new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] ranges) {
                    written[0] = "written";
                }

                @Override
                public void onWriteFailed(CharSequence error) {
                    // The failure text is kept so that the assertion below shows it.
                    written[0] = error.toString();
                }
            });
            waitFor(() -> written[0] != null);
            assertEquals("written", written[0]);
        }
        return pages[0];
    }

    @Test
    @Config(shadows = ShadowPrinter.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void printWritesAPdfOfTheSongsPages() throws Exception {
        start(song("Alpha", null, pdf("a.pdf", 2), 2), song("Sketch", null, image("sketch.png"), 1));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Building the exporter hands its adapter to the print manager, where the shadow keeps it;
        // the exporter object itself is not needed afterwards.
        new com.quabevel.mobilesheetspro.actions.PdfExporter(activity, app.database, new ArrayList<>(app.database.songs), "print.pdf", null, false);
        File out = new File(dir, "printed.pdf");
        // 2 PDF pages plus 1 image page = 3 pages laid out, and 3 written.
        assertEquals(3, print(72, out));
        try (PDDocument printed = org.apache.pdfbox.Loader.loadPDF(out)) {
            assertEquals(3, printed.getNumberOfPages());
        }
    }

    /** At 144 dpi the rendered page is twice its size in points; it is drawn across the whole Letter page. */
    @Test
    @Config(shadows = ShadowPrinter.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void printedPageFillsThePaperAtThePrintersResolution() throws Exception {
        start(song("Alpha", null, pdf("a.pdf", 1), 1));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new com.quabevel.mobilesheetspro.actions.PdfExporter(activity, app.database, new ArrayList<>(app.database.songs), "print.pdf", null, false);
        File out = new File(dir, "printed.pdf");
        assertEquals(1, print(144, out));
        try (PDDocument printed = org.apache.pdfbox.Loader.loadPDF(out)) {
            // Parses the first page's content stream into a list of operands and operators.
            java.util.List<Object> tokens = new org.apache.pdfbox.pdfparser.PDFStreamParser(printed.getPage(0)).parse();
            for (int i = 0; i < tokens.size(); i++)
                if (tokens.get(i) instanceof org.apache.pdfbox.contentstream.operator.Operator
                        && ((org.apache.pdfbox.contentstream.operator.Operator) tokens.get(i)).getName().equals("cm")) {
                    // The six operands of cm are a b c d e f, so i-6 is a, the horizontal scale,
                    // and i-3 is d, the vertical scale. They equal 612 and 792, the Letter width
                    // and height in points, although at 144 dpi the image spans 1224 by 1584
                    // pixels.
                    assertEquals(612f, ((org.apache.pdfbox.cos.COSNumber) tokens.get(i - 6)).floatValue(), 1f);
                    assertEquals(792f, ((org.apache.pdfbox.cos.COSNumber) tokens.get(i - 3)).floatValue(), 1f);
                    // Only the first cm operator is checked.
                    return;
                }
            fail("no image drawn");
        }
    }

    /** The print preview asks for page 2 first, then for pages 1 and 2: each page is printed once, drawn. */
    @Test
    @Config(shadows = ShadowPrinter.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void printOfALaterPageFirstStillPrintsEachPageOnce() throws Exception {
        start(song("Alpha", null, pdf("a.pdf", 2), 2));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new com.quabevel.mobilesheetspro.actions.PdfExporter(activity, app.database, new ArrayList<>(app.database.songs), "print.pdf", null, false);
        File out = new File(dir, "printed.pdf");
        // PageRange is zero-based: page 2 alone is written first, then pages 1 and 2; the file
        // keeps the second write.
        assertEquals(2, print(72, out, new PageRange(1, 1), new PageRange(0, 1)));
        try (PDDocument printed = org.apache.pdfbox.Loader.loadPDF(out)) {
            assertEquals(2, printed.getNumberOfPages());
            // Each page must refer to an XObject, which shows it was drawn rather than left blank.
            for (PDPage page : printed.getPages())
                assertTrue(page.getResources().getXObjectNames().iterator().hasNext());
        }
    }

    @Test
    public void songListIsWrittenToTheChosenFile() throws Exception {
        MainActivity activity = start(song("Alpha", null, pdf("a.pdf", 1), 1), song("Bravo", null, pdf("b.pdf", 1), 1));
        Setlist gig = app.database.createSetlist("Gig");
        for (String title : new String[]{"Bravo", "Alpha"})
            app.database.addAttachmentTo(gig, byTitle(title));
        MainScreenController controller = activity.getMainController();
        // The text is built from the setlist and held by the controller until a chooser result
        // names its file.
        controller.selectExportFolder(SongListExporter.buildSongListText(activity, new ArrayList<>(Collections.singletonList(gig))), "Gig.txt", 0);
        File list = new File(dir, "Gig.txt");
        // The chosen file receives the held text.
        controller.handleExportResult(chosen(list));
        // The setlist name, a blank line, then the titles in setlist order; trim drops any
        // trailing line break.
        assertEquals("Gig\n\nBravo\nAlpha", new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8).trim());
    }

    @Test
    public void swappedFileRemapsTheSongsPages() throws Exception {
        MainActivity activity = start(song("Alpha", null, pdf("a.pdf", 1), 1));
        Song song = byTitle("Alpha");
        // The song's data is loaded before the swap dialog reads its file entries and pages.
        app.database.loadSongData(song);
        new SwapFileDialog(activity, song, song.songs.get(0), pdf("longer.pdf", 3), app).show();
        Dialog swap = ShadowDialog.getLatestDialog();
        TextView title = swap.findViewById(ViewIds.editSongTitle);
        // The title field stays hidden until Update Title is checked.
        assertFalse(title.isShown());
        ((CheckBox) swap.findViewById(ViewIds.checkUpdateTitle)).setChecked(true);
        assertTrue(title.isShown());
        title.setText("Alpha Long");
        ok();
        // The pages update after the dialog closes, so the test waits until there are three.
        waitFor(() -> song.pages.size() == 3);
        assertEquals(3, song.pages.size());
        assertEquals("longer.pdf", song.songs.get(0).getFile().getName());
        // Reloading from disk shows that the new title and page count were saved, not only held in
        // memory.
        assertTrue(app.database.reloadAll());
        assertEquals(3, byTitle("Alpha Long").totalPages);
    }
}
