/*
 * Runs imports against a library rebuilt for each test. The @Before step empties the database,
 * resets the status flags and points song storage at a private folder, while source files are
 * written to a music folder. start saves songs, puts them in the setlist Gig and builds the main
 * activity, which fills the activity field; every other instance helper needs start to have run
 * first. pick, choose and batchImport drive the action bar, answer the file chooser with LocalFile
 * results and wait for the work through waitFor, which idles the main looper while the app's
 * threads run. Results are read back through the app's live database, a database opened afresh, or
 * raw SQLite.
 */
package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.*;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.ui.activities.BatchImportActivity;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Imports chosen from the main menu (files with their titles, a CSV index with its fields, a batch
 * import with the free limit and its songs' pages) and the song list file of a setlist, from the
 * setlists tab, on a library made for the run.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportJobsTest {
    /**
     * The running application, whose database and reader the tests inspect.
     */
    CoreApplication app;
    /**
     * Folder where the source PDFs and CSVs are written before they are chosen.
     */
    File dir;
    /**
     * Set by start; every helper that uses the action bar needs it.
     */
    MainActivity activity;

    @Before
    public void folders() {
        // The database is deleted and the flags reset on each run, so every test starts from an
        // empty library with status flags 0.
        app = (CoreApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.deleteDatabase(AppSettings.databaseFile);
        AppSettings.statusFlags = 0;
        dir = new File(app.getFilesDir(), "music");
        dir.mkdirs();
        File store = new File(app.getFilesDir(), "store");
        store.mkdirs();
        // The storage folder is set both in preferences and in the static StorageSettings field,
        // so code reading either sees the same folder.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("storage_dir", store.getAbsolutePath()).commit();
        StorageSettings.storageDir = store.getAbsolutePath();
    }

    /**
     * Writes a PDF of blank pages with PDFBox into dir, replacing any file of that name.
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

    /** Saves the songs, each with a one-page PDF and all in the setlist "Gig", then starts the main screen on them. */
    void start(String... titles) throws Exception {
        SongDatabase db = new SongDatabase(app, null);
        new DatabaseHelper(app, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        // The setlist is made only when there are titles, so the loop never adds a song to a null
        // setlist.
        Setlist gig = titles.length > 0 ? db.createSetlist("Gig") : null;
        for (String title : titles) {
            Song draft = new Song();
            draft.title = title;
            File file = pdf(title + ".pdf", 1);
            draft.addSong(new PdfHandle(file.getAbsolutePath(), 0, 1, "1-1", file.length(), file.lastModified()), false);
            db.addAttachmentTo(gig, db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), draft));
        }
        db.closeDatabase();
        // showAllTabs runs before the activity is built, so the tabs the tests select exist.
        LibraryJobsTest.showAllTabs(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The library loads in the background; the wait ends once the menu controller exists and
        // the database holds as many songs as were saved.
        waitFor(() -> activity.getMenuController() != null && app.database != null && app.database.songs.size() == titles.length);
    }

    /** Runs the main looper until done holds, while the app's own threads run between (30 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // One idle first, so a condition that already holds ends the wait without sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        // 3000 rounds of a 10 ms sleep give about 30 s; the sleep lets background threads progress
        // while the main looper is paused.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails here with its message.
        assertTrue("waited 30 s", done.getAsBoolean());
    }

    /** A task's progress dialog is gone: the task has ended. */
    static boolean taskDone() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // True when the latest dialog is not a progress dialog or is closed; with no dialog at
        // all, null is not a ProgressDialog, so it is true.
        return !(dialog instanceof ProgressDialog) || !dialog.isShowing();
    }

    /** The last dialog shown that holds the view. */
    static Dialog dialogWith(int viewId) {
        // Searches newest first, so the most recent dialog holding the view is returned.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).findViewById(viewId) != null)
                return shown.get(i);
        throw new AssertionError("no dialog holds " + viewId);
    }

    static void ok(Dialog dialog) throws InterruptedException {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(ImportJobsTest::taskDone);
    }

    /** Picks the item of the action bar's menu; the bar takes a second pick of one item only after a second, as a double tap. */
    void pick(boolean cab, int itemId) throws InterruptedException {
        ActionBarManager bar = activity.getLibraryPanel();
        ActionBarItem item = (cab ? bar.cabMenu : bar.mainMenu).findItem(itemId);
        // Only a repeat of the same item must wait; for another item last is 0 and the wait passes
        // at once.
        long last = bar.lastSelectedItem == item ? bar.lastSelectTime : 0;
        waitFor(() -> System.currentTimeMillis() - last > 1000);
        bar.selectItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item of the action bar's menu, then answers the file chooser it opens with the files. */
    ShadowActivity.IntentForResult choose(boolean cab, int itemId, File... files) throws InterruptedException {
        pick(cab, itemId);
        // The chooser the item opened is taken from the activity's started intents and answered
        // with the files as LocalFile results.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        ArrayList<LocalFile> chosen = new ArrayList<>();
        for (File file : files)
            chosen.add(new LocalFile(file.getAbsolutePath()));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(FileChooserActivity.EXTRA_RESULTS, chosen));
        shadowOf(Looper.getMainLooper()).idle();
        return chooser;
    }

    /** The texts of a list's row, or of all its rows (-1). */
    static List<String> rowTexts(ListView list, int row) {
        List<String> texts = new ArrayList<>();
        // Rows are built fresh from the adapter with no view to reuse, so rows scrolled off screen
        // are read too.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (row < 0 || row == i)
                texts(list.getAdapter().getView(i, null, list), texts);
        return texts;
    }

    static void texts(View view, List<String> texts) {
        // Buttons, check boxes and edit texts are TextViews, so their texts are collected as well,
        // depth first.
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
    }

    /** A folder of PDFs named name0, name1..., with the given numbers of pages. */
    File folder(String name, int... pages) throws Exception {
        // Each PDF is written in dir and moved into the folder, and the move must succeed.
        // Example: folder("part", 2, 3, 1) gives part0.pdf of 2 pages, part1.pdf of 3 and
        // part2.pdf of 1.
        File folder = new File(dir, name);
        folder.mkdirs();
        for (int i = 0; i < pages.length; i++)
            assertTrue(pdf(name + i + ".pdf", pages[i]).renameTo(new File(folder, name + i + ".pdf")));
        return folder;
    }

    /** Opens the batch import from the main menu, chooses the folder, starts it and returns the message it ends with. */
    String batchImport(File folder) throws Exception {
        pick(false, ViewIds.ab_batch_import);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The batch screen must be started with request code 116; it is then built from that
        // intent.
        assertEquals(116, started.requestCode);
        BatchImportActivity batch = Robolectric.buildActivity(BatchImportActivity.class, started.intent).setup().get();
        batch.findViewById(ViewIds.btnSelectFolder).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(batch).getNextStartedActivityForResult();
        ArrayList<LocalFile> chosen = new ArrayList<>(List.of(new LocalFile(folder.getAbsolutePath())));
        // The folder is answered as a single LocalFile result of the batch screen's own chooser.
        shadowOf(batch).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(FileChooserActivity.EXTRA_RESULTS, chosen));
        shadowOf(batch).clickMenuItem(ViewIds.ab_start_import);
        // The batch screen sets RESULT_OK when the import ends, so the wait ends then.
        waitFor(() -> shadowOf(batch).getResultCode() == Activity.RESULT_OK);
        // The batch import ends with an alert, and its message is returned.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Song song : app.database.songs)
            titles.add(song.title);
        return titles;
    }

    /** The song as the library holds it, read back from a database opened afresh. */
    Song readBack(String title) {
        SongDatabase db = new SongDatabase(app, null);
        new DatabaseHelper(app, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        for (Song song : db.songs)
            if (song.title.equals(title)) {
                // The song's full data is loaded before the database closes; the tests then read
                // its artists, pages and files.
                db.loadSongData(song);
                db.closeDatabase();
                return song;
            }
        throw new AssertionError(title + " not in the library");
    }

    @Test
    public void filesImportedTogetherKeepTheirOwnTitlesAndOneFileTakesATypedTitle() throws Exception {
        // An empty library with no setlist.
        start();
        choose(false, ViewIds.ab_local_file, pdf("Solar.pdf", 1), pdf("Nardis.pdf", 1));
        // With two files chosen the title box must be hidden, so each song keeps its file's name
        // as its title.
        assertFalse("a title is offered for two files", dialogWith(ViewIds.titleTypeSpinner).findViewById(ViewIds.titleEdit).isShown());
        ok(dialogWith(ViewIds.titleTypeSpinner));
        waitFor(() -> app.database.songs.size() == 2);
        assertTrue(titles().toString(), titles().containsAll(List.of("Solar", "Nardis")));

        // With one file chosen the title box is shown, and the typed title becomes the song's.
        choose(false, ViewIds.ab_local_file, pdf("blues.pdf", 1));
        Dialog settings = dialogWith(ViewIds.titleTypeSpinner);
        assertTrue(settings.findViewById(ViewIds.titleEdit).isShown());
        ((EditText) settings.findViewById(ViewIds.titleEdit)).setText("Blue Monk");
        ok(settings);
        waitFor(() -> app.database.songs.size() == 3);
        assertTrue(titles().toString(), titles().contains("Blue Monk"));
    }

    /** From the app's start, imports the index book.csv of these rows for a book.pdf of that many pages; its dialog, once it lists count rows. */
    private Dialog openIndex(int pages, String rows, int count) throws Exception {
        start();
        // The PDF shares the CSV's folder and base name, which is where the index finds it.
        pdf("book.pdf", pages);
        File csv = new File(dir, "book.csv");
        Files.write(csv.toPath(), rows.getBytes());
        choose(false, ViewIds.ab_import_index, csv);
        Dialog index = dialogWith(ViewIds.lvSongs);
        ListView list = index.findViewById(ViewIds.lvSongs);
        // The dialog's rows fill after it appears, so the wait is on the adapter's row count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return index;
    }

    @Test
    public void csvIndexOfTwoRowsImportsTheirArtistsAndPages() throws Exception {
        // Fields are split by semicolons: Ballad's pages 3-5 give 3 pages and Blues' 1-2 give 2,
        // shown as "Page count: 3" and "Page count: 2".
        Dialog index = openIndex(6, "Title;Pages;Artists\nBallad;3-5;Trio\nBlues;1-2;Quartet\n", 2);
        ListView rows = index.findViewById(ViewIds.lvSongs);
        List<String> shown = rowTexts(rows, -1);
        assertTrue(shown.toString(), shown.containsAll(List.of("Page count: 3", "Page count: 2")));
        // Auto crop starts checked.
        assertTrue(((CheckBox) index.findViewById(ViewIds.checkAutoCrop)).isChecked());

        index.findViewById(ViewIds.btnSelectAll).performClick();
        ok(index);
        waitFor(() -> app.database.songs.size() == 2 && taskDone());
        Song ballad = readBack("Ballad");
        assertEquals("Trio", ballad.artists[0].getTitle());
        assertEquals(3, ballad.pages.size());
        assertTrue("the song's file is where it points", ballad.songs.get(0).getFile().exists());
        assertEquals("Quartet", readBack("Blues").artists[0].getTitle());
        // Trio and Quartet make two artists.
        assertEquals(2, app.database.artists.size());
    }

    @Test
    public void indexDetailsShowTheSongsFileAndAnIndexWithoutItsPdfSaysSo() throws Exception {
        // One row of pages 3-4: with details shown, its row reads 2 pages and the file book.pdf.
        Dialog index = openIndex(4, "Title;Pages\nBallad;3-4\n", 1);
        ListView rows = index.findViewById(ViewIds.lvSongs);
        ((CheckBox) index.findViewById(ViewIds.checkShowDetails)).setChecked(true);
        assertTrue(rowTexts(rows, 0).toString(), rowTexts(rows, 0).contains("Page count: 2, book.pdf"));
        index.dismiss();

        File lone = new File(dir, "lone.csv");
        Files.write(lone.toPath(), "Title;Pages\nBallad;1-2\n".getBytes());
        choose(false, ViewIds.ab_import_index, lone);
        // There is no lone.pdf, so the wait is for the task to end with an alert that is not an
        // index dialog.
        waitFor(() -> taskDone() && ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.lvSongs) == null);
        assertEquals("The PDF file of the index lone.csv was not found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void indexRowsShowWhatOkTakesAndOkImportsTheCheckedRow() throws Exception {
        Dialog index = openIndex(4, "Title;Pages\nBallad;3-4\nBlues;1-2\n", 2);
        ListView rows = index.findViewById(ViewIds.lvSongs);
        View ok = ((AlertDialog) index).getButton(DialogInterface.BUTTON_POSITIVE);
        // OK's enabled state must match each row's check: rows unchecked with OK off, or checked
        // with OK on.
        for (int row = 0; row < 2; row++)
            assertEquals(ok.isEnabled(), ((CheckBox) rows.getAdapter().getView(row, null, rows).findViewById(ViewIds.list_checkbox)).isChecked());

        // The row order is not assumed; Blues is found by its text.
        int blues = rowTexts(rows, 0).contains("Blues") ? 0 : 1;
        rows.performItemClick(null, blues, blues);
        assertTrue(((CheckBox) rows.getAdapter().getView(blues, null, rows).findViewById(ViewIds.list_checkbox)).isChecked());
        assertTrue(ok.isEnabled());
        ok(index);
        waitFor(() -> app.database.songs.size() == 1 && taskDone());
        assertEquals(List.of("Blues"), titles());
    }

    @Test
    public void indexSearchNarrowsSelectAllAndOkImportsTheCheckedRows() throws Exception {
        // Three rows of two pages each from a six-page book.
        Dialog index = openIndex(6, "Title;Pages\nBallad;1-2\nMiddle;3-4\nBlues;5-6\n", 3);
        ListView rows = index.findViewById(ViewIds.lvSongs);
        EditText search = index.findViewById(ViewIds.searchEdit);
        assertEquals(app.getString(StringResourceIds.searchSongsLabel), search.getHint().toString());
        View ok = ((AlertDialog) index).getButton(DialogInterface.BUTTON_POSITIVE);
        for (String typed : new String[]{"Mid", "Bl"}) {
            search.setText(typed);
            // Advancing the clock 300 ms lets a delayed search filter run before the row count is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(1, rows.getAdapter().getCount());
            // Select all checks only the shown row: Middle after "Mid", then Blues after "Bl",
            // since "Ballad" has no "bl".
            index.findViewById(ViewIds.btnSelectAll).performClick();
        }
        index.findViewById(ViewIds.btnSelectNone).performClick();
        // Select none cleared only the shown Blues row, so Middle stays checked and OK stays
        // enabled.
        assertTrue("Middle is still checked", ok.isEnabled());
        search.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // With the search empty again, only Middle's row is checked across all three rows.
        for (int row = 0; row < 3; row++)
            assertEquals(rowTexts(rows, row).contains("Middle"), ((CheckBox) rows.getAdapter().getView(row, null, rows).findViewById(ViewIds.list_checkbox)).isChecked());
        ok(index);
        waitFor(() -> app.database.songs.size() == 1 && taskDone());
        assertEquals(List.of("Middle"), titles());
    }

    @Test
    public void eachSetlistsSongListIsWrittenToAFileFromTheSetlistsTabWithItsSetlistNotes() throws Exception {
        // The share format puts each song's title, its setlist note and its song note on one line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("setlist_share_song_format", "%TITLE% [%SETLIST_NOTES%] [%SONG_NOTES%]").commit();
        start("Alpha", "Bravo");
        // A second setlist; each setlist has its own note on each of its songs.
        SongDatabase db = app.database;
        Setlist encore = db.createSetlist("Encore");
        for (Song song : new ArrayList<>(db.songs)) {
            db.addAttachmentTo(encore, song);
            for (Setlist setlist : db.setlists)
                assertTrue(db.upsertSetlistNote(setlist, new SetlistSongEntry(-1, song.index, setlist.id, setlist + " " + song.title, false, 0, 20, 1)));
        }
        // The tab at index 2 holds the setlists.
        TabManager.Tab setlists = activity.getMenuController().getTab(2);
        activity.getMenuController().selectTab(setlists);
        shadowOf(Looper.getMainLooper()).idle();
        ListView groups = setlists.fragment.getView().findViewById(ViewIds.groupListView);
        for (String name : new String[]{"Gig", "Encore"}) {
            int row = 0;
            while (row < groups.getAdapter().getCount() && !rowTexts(groups, row).contains(name))
                row++;
            // A long press on the setlist's row selects it, so the contextual bar's menu is used
            // for the export.
            groups.getOnItemLongClickListener().onItemLongClick(groups, null, row, row);
            shadowOf(Looper.getMainLooper()).idle();
            File out = new File(dir, name + ".txt");
            // The export must start its chooser with request code 132; the chosen file is the
            // output.
            assertEquals(132, choose(true, ViewIds.ab_gen_song_list_local, out).requestCode);
            waitFor(out::exists);
            // Trace for Gig: its name, a blank line, then "Alpha [", Gig's note on its own line
            // and "] []" with no song note, the same for Bravo.
            assertEquals(name + "\n\nAlpha [\n" + name + " Alpha\n] []\nBravo [\n" + name + " Bravo\n] []", new String(Files.readAllBytes(out.toPath())));
        }
    }

    @Test
    public void unpaidBatchImportStopsAtTheFreeLimitWithItsMessage() throws Exception {
        start("Caravan");
        assertEquals(app.getString(StringResourceIds.free_song_limit_reached), batchImport(folder("song", 1, 1, 1, 1, 1, 1, 1, 1, 1, 1)));
        // Caravan plus seven imported songs make eight, where the import stops.
        assertEquals(8, app.database.songs.size());
        // At the limit, the menu item itself refuses with the free version's message and opens no screen.
        pick(false, ViewIds.ab_batch_import);
        // No screen may start; only the alert, naming the limit of 8, is shown.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(app.getString(StringResourceIds.free_song_limit, 8), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void paidBatchImportTakesEveryFile() throws Exception {
        AppSettings.statusFlags = 0x6; // the lock and full-access bits: the paid version
        try {
            start("Caravan");
            // Every file goes in: Caravan plus ten songs make 11.
            assertEquals(app.getString(StringResourceIds.batch_import_success), batchImport(folder("song", 1, 1, 1, 1, 1, 1, 1, 1, 1, 1)));
            assertEquals(11, app.database.songs.size());
        } finally {
            // The flags are static, so they are reset even when an assertion fails.
            AppSettings.statusFlags = 0;
        }
    }

    @Test
    public void batchImportedSongsKeepTheirPageRowsAndOpenWithAllTheirPages() throws Exception {
        start();
        // Three songs of 2, 3 and 1 pages.
        batchImport(folder("part", 2, 3, 1));
        Song three = null;
        // The database file is opened read-only beside the app's own connection, to count raw
        // rows.
        try (SQLiteDatabase rows = SQLiteDatabase.openDatabase(app.getDatabasePath(AppSettings.databaseFile).getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            for (Song song : app.database.songs) {
                // Each song's page list must match its total pages, and it must have one
                // ZoomPerPage row per page.
                assertEquals(song.title, song.totalPages, song.pages.size());
                assertEquals(song.title, song.totalPages, DatabaseUtils.queryNumEntries(rows, "ZoomPerPage",
                        "SongId = ?", new String[]{String.valueOf(song.index)}));
                if (song.totalPages == 3)
                    three = song;
            }
        }
        activity.getMainController().displaySong(three, 0);
        SheetController reader = app.layoutEngine;
        waitFor(() -> reader.getPageCount() == 3 && reader.getPageViewAt(0) != null && reader.getPageViewAt(0).hasImageContent());
        // Index 2 is the third page, which must also render.
        assertTrue(reader.goToPage(2, false));
        waitFor(() -> reader.getCurrentPage() == 2 && reader.getPageViewAt(2) != null && reader.getPageViewAt(2).hasImageContent());
    }
}
