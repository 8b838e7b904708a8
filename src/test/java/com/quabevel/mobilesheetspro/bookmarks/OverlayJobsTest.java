/*
 * Runs the reader's overlay panels end to end under Robolectric. Each test calls openSong, which
 * builds songs in a fresh database, starts MainActivity and shows the song or setlist; the test
 * then presses panel buttons and fills dialog fields. It checks the live reader state and, through
 * savedSong or openDatabase, what a second database connection reads back. The shared fields
 * activity, app and reader are set by openSong, so every test calls it before anything else.
 * Dialogs are reached as ShadowDialog's latest one, and idle or waitFor pump the main looper
 * between steps.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.core.SheetViewController;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/** Over a shown three-page song, each overlay panel opens from its button and does its job. */
@RunWith(RobolectricTestRunner.class)
public class OverlayJobsTest {
    /**
     * Set by openSong and null until it runs.
     */
    MainActivity activity;
    CoreApplication app;
    SheetViewController reader;

    /**
     * Twenty looper passes with a 20 ms real sleep after each, about 400 ms in all, so work that
     * other threads post after one pass is still run by a later pass; a single idle would only run
     * what is already queued.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper, letting the app's own threads run between, until done says so (30 s at most). */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 1500 passes of 20 ms give the 30 s bound. The loop ends silently on timeout, so the
        // caller's next assertion is what reports a condition that never came true.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Flushes work posted by the same step that made done true, so the assertions that follow
        // see it finished.
        idle();
    }

    /** Whether the reader shows the page, drawn. */
    boolean drawn(int page) {
        // Being on the page is not enough, because its image loads later; the null test guards the
        // hasImageContent call that follows.
        return reader.getCurrentPage() == page && reader.getPageViewAt(page) != null && reader.getPageViewAt(page).hasImageContent();
    }

    void turnTo(int page) throws InterruptedException {
        // The call returns before the page is drawn, so waiting for drawn makes later taps and
        // assertions act on a rendered page.
        reader.goToPage(page, false);
        waitFor(() -> drawn(page));
    }

    /**
     * Saves songs of three PDF pages each, as ReaderOpenSongTest does, and shows the first; two or
     * more songs go into the setlist "Gig", which is shown instead.
     */
    void openSong(String... titles) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Write permission is granted before the database is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SongDatabase db = new SongDatabase(context, null);
        // The helper is built but not kept; reloadAll then loads the database's lists before songs
        // are saved.
        new DatabaseHelper(context, db, new DatabaseOptions());
        db.reloadAll();
        for (String title : titles) {
            // A title ending in .cho is written under its own name as a ChordPro text file, and
            // any other title gets .pdf appended and becomes a PDF.
            boolean chordPro = title.endsWith(".cho");
            File file = new File(context.getFilesDir(), chordPro ? title : title + ".pdf");
            if (chordPro)
                java.nio.file.Files.write(file.toPath(), "{title: Lyrics}\n[C]One [G]line\n".getBytes());
            else try (PDDocument pdf = new PDDocument()) {
                // Three A4 pages, plus a one-entry outline whose "Verse" item points at page index
                // 2, the third page. The bookmark test reads that index back as pageIndex 2.
                for (int i = 0; i < 3; i++)
                    pdf.addPage(new PDPage(PDRectangle.A4));
                org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline outline =
                        new org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline();
                org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem verse =
                        new org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem();
                verse.setTitle("Verse");
                verse.setDestination(pdf.getPage(2));
                outline.addLast(verse);
                pdf.getDocumentCatalog().setDocumentOutline(outline);
                pdf.save(file);
            }
            Song draft = new Song();
            draft.title = title;
            // The page-range text is "1-3" for the three PDF pages and "1" for the text file. The
            // handle is added to draft.songs, which saveSong receives next.
            draft.addSong(new PdfHandle(file.getPath(), 0, chordPro ? 3 : 1, chordPro ? "1" : "1-3", 100, 5), false);
            // Every list is empty except draft.songs and draft.pages, which carry what the draft
            // holds.
            db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>(), draft);
        }
        // With two or more titles, each saved song is attached to one new setlist, "Gig", in
        // db.songs order, iterating over a copy of that list.
        if (titles.length > 1) {
            com.quabevel.mobilesheetspro.database.Setlist gig = db.createSetlist("Gig");
            for (Song song : new ArrayList<>(db.songs))
                db.addAttachmentTo(gig, song);
        }
        // The builder's connection is closed before the activity starts and opens the database
        // itself.
        db.closeDatabase();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu controller being non-null is taken as the sign that the activity's setup has
        // finished.
        waitFor(() -> activity.getMenuController() != null);
        app = (CoreApplication) activity.getApplication();
        if (titles.length > 1)
            activity.getMainController().displaySetlist(app.database.setlists.get(0), 0, 0);
        else
            activity.getMainController().displaySong(app.database.songs.get(0), 0);
        // The reader is the application's layoutEngine. The wait ends when a song is current and
        // its first page is drawn; only then is the overlay shown.
        reader = app.layoutEngine;
        waitFor(() -> reader.getCurrentSong() != null && drawn(0));
        reader.getOverlayController().show();
        idle();
    }

    static void click(android.view.View view) throws InterruptedException {
        // Android's performClick returns true only when a click listener was set, so this fails
        // for a button that does nothing; idle then runs what the click posted.
        assertTrue(view.performClick());
        idle();
    }

    /**
     * The cast fails if the latest dialog is not a platform AlertDialog.
     */
    static android.app.AlertDialog lastDialog() {
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The first list in a dialog's views (appcompat's stand-in sets its list as the view). */
    static android.widget.ListView listIn(android.view.View view) {
        // Depth first in child order, so the shallowest-leftmost list wins; null when the tree
        // holds none.
        if (view instanceof android.widget.ListView)
            return (android.widget.ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView list = listIn(((android.view.ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        }
        return null;
    }

    static void ok() throws InterruptedException {
        // Goes through click, so the test fails if the positive button has no listener.
        click(lastDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void bookmarkMadeOnPage2IsListedAndJumpsThere() throws Exception {
        openSong("Three");
        click(activity.findViewById(ViewIds.btnBookmarks));
        // The bookmark panel's controller, as the reader hands it back.
        BookmarkController bookmarks = reader.getSliderController();
        assertTrue(reader.getOverlayController().bookmarksPanel.isShowing());
        click(bookmarks.addButton);
        ((EditText) lastDialog().findViewById(ViewIds.bookmarkNameEdit)).setText("Bridge");
        ((android.widget.SeekBar) lastDialog().findViewById(ViewIds.bookmarkPageSeek)).setProgress(1);
        // The seek bar is 0-based, so progress 1 puts the bookmark on the second page.
        ok();
        assertEquals(1, bookmarks.bookmarkListView.getCount());
        assertTrue(bookmarks.bookmarkListView.getAdapter().getItem(0).toString().contains("Bridge"));
        // Saving does not move the reader; only the row click below turns to page index 1.
        assertEquals(0, reader.getCurrentPage());
        bookmarks.bookmarkListView.performItemClick(null, 0, 0);
        idle();
        assertEquals(1, reader.getCurrentPage());

        // Unpaid, a third bookmarked page is refused with the store's offer; a removed one goes.
        click(bookmarks.addButton);
        ((EditText) lastDialog().findViewById(ViewIds.bookmarkNameEdit)).setText("Coda");
        ((android.widget.SeekBar) lastDialog().findViewById(ViewIds.bookmarkPageSeek)).setProgress(2);
        // A second bookmark, on page index 2, makes two rows.
        ok();
        assertEquals(2, bookmarks.bookmarkListView.getCount());
        click(bookmarks.addButton);
        // The third add opens a dialog without the name field, the refusal; it is dismissed by
        // hand because it has no form to confirm.
        assertTrue(lastDialog().findViewById(ViewIds.bookmarkNameEdit) == null);
        lastDialog().dismiss();
        // Removing row 0 leaves one bookmark, and the second connection counts one annotated page.
        bookmarks.remove(0);
        idle();
        assertEquals(1, bookmarks.bookmarkListView.getCount());
        assertEquals(1, savedSong().countAnnotatedPages());

        // With the PDF's outline shown, its entry jumps to its page.
        bookmarks.pdfCheckBox.setChecked(true);
        // Checking the PDF box loads the outline in a task; loadTask going back to null marks the
        // load as done.
        waitFor(() -> bookmarks.loadTask == null);
        android.widget.ExpandableListView outline = bookmarks.expandableView;
        assertTrue(bookmarks.getActiveView() == outline);
        // The outline is taken as the last group, and its first child is the Verse entry built in
        // openSong, with pageIndex 2.
        int group = bookmarks.adapter.getGroupCount() - 1;
        assertEquals(2, bookmarks.adapter.getPdfBookmark(group, 0).pageIndex);
        // Starting from page 0 makes the jump to page 2 observable.
        turnTo(0);
        // The packed group and child position is turned into the flat position that
        // performItemClick takes.
        outline.performItemClick(null, outline.getFlatListPosition(
                android.widget.ExpandableListView.getPackedPositionForChild(group, 0)), 0);
        idle();
        assertEquals(2, reader.getCurrentPage());
    }

    /** The texts of a field's row, as they read. */
    static String row(android.app.Dialog dialog, int field) {
        // Every child of the field's parent is cast to TextView, so the row must hold only text
        // views. An EditText counts as one and adds its own text, and trim removes the last space:
        // the label "Name:" beside an empty field gives "Name: " and then "Name:".
        android.view.ViewGroup row = (android.view.ViewGroup) dialog.findViewById(field).getParent();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++)
            text.append(((android.widget.TextView) row.getChildAt(i)).getText()).append(' ');
        return text.toString().trim();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w320dp-h470dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void bookmarkDialogOnABookmarkedPageSaysSoWholeAndNamesItsFields() throws Exception {
        // The narrow-screen qualifier and native graphics give the title a real measured layout,
        // so the ellipsis check has a width to test against.
        openSong("Three");
        click(activity.findViewById(ViewIds.btnBookmarks));
        BookmarkController bookmarks = reader.getSliderController();
        click(bookmarks.addButton);
        ((EditText) lastDialog().findViewById(ViewIds.bookmarkNameEdit)).setText("Intro");
        // With the seek bar left as it is, "Intro" goes on the first page, the one the reader
        // shows.
        ok();
        click(bookmarks.addButton);
        android.app.AlertDialog dialog = lastDialog();
        android.widget.TextView title = dialog.findViewById(dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
        assertEquals("Page has a bookmark", title.getText().toString());
        // An ellipsis count of 0 on the first line means the title fits whole on a 320 dp screen.
        assertEquals(0, title.getLayout().getEllipsisCount(0));
        // On a page that already has a bookmark, the save button is off.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals("Name:", row(dialog, ViewIds.bookmarkNameEdit));
        // The page row counts from 1, so the first of three pages reads "1 of 3".
        assertEquals("Page: 1 of 3", row(dialog, ViewIds.editBookmarkPage));
    }

    /** Taps page `from`, then page `to`, as the link mode's two touches. */
    void touchLink(int from, int to) throws Exception {
        // Each onTap must report the touch as handled. The first tap, at (100, 100), is the spot
        // the link test taps again later to hit the source marker.
        com.quabevel.mobilesheetspro.core.LinkTouchHandler touch = reader.getOverlayController().getLinkTouchHandler();
        turnTo(from);
        assertTrue(touch.onTap(100, 100, reader.getPageViewAt(from)));
        turnTo(to);
        assertTrue(touch.onTap(120, 150, reader.getPageViewAt(to)));
        idle();
    }

    @Test
    public void linkFromPage1ToPage3IsMadeAndFollowedAndAThirdIsRefusedUnpaid() throws Exception {
        openSong("Three");
        click(activity.findViewById(ViewIds.btnLinks));
        // The link panel, as the reader hands it back.
        LinkPanel links = reader.getPageLoader();
        assertTrue(reader.getOverlayController().linksPanel.isShowing());
        click(links.getView().findViewById(ViewIds.btnAddLink));
        // Pressing add arms link mode, and the two taps in touchLink then make the link and disarm
        // it.
        assertTrue(reader.getOverlayController().hasActiveLink());
        touchLink(0, 2);
        Song song = reader.getCurrentSong();
        assertEquals(1, song.highlights.size());
        assertEquals(1, links.listView.getCount());
        assertFalse(reader.getOverlayController().hasActiveLink());

        // Followed from its source marker on page 1, and from the panel's row.
        turnTo(0);
        // A tap at the same (100, 100) used for the link's source lands on its marker and jumps to
        // page index 2.
        assertTrue(reader.getOverlayController().getLinkTouchHandler().onTap(100, 100, reader.getPageViewAt(0)));
        idle();
        assertEquals(2, reader.getCurrentPage());
        turnTo(0);
        links.listView.performItemClick(null, 0, 0);
        idle();
        assertEquals(2, reader.getCurrentPage());

        // A second link, from page index 1 to 2, makes two highlights.
        click(links.getView().findViewById(ViewIds.btnAddLink));
        touchLink(1, 2);
        assertEquals(2, song.highlights.size());
        // Clears the dialogs seen so far, so lastDialog below can only be the one the third press
        // opens.
        ShadowDialog.reset();
        click(links.getView().findViewById(ViewIds.btnAddLink));
        // The third press does not arm link mode; it shows a dialog instead.
        assertFalse(reader.getOverlayController().hasActiveLink());
        assertNotNull(lastDialog());
        assertTrue(lastDialog().isShowing());
    }

    @Test
    public void smartButtonIsAddedAndRunsItsAction() throws Exception {
        openSong("Three");
        click(activity.findViewById(ViewIds.btnSmartButtons));
        // The smart buttons window, as the reader hands it back.
        SmartButtonsWindow window = reader.getAnnotationController();
        assertTrue(reader.getOverlayController().smartButtonsPanel.isShowing());
        // Position 14 is the open-URL kind, going by the kind list in the next test.
        click(window.getView().findViewById(ViewIds.btnAddButton));
        ((android.widget.Spinner) lastDialog().findViewById(ViewIds.spinnerAction)).setSelection(14, false);
        // idle lets the dialog switch to that kind's controls before the URL field is looked up.
        idle();
        ((EditText) lastDialog().findViewById(ViewIds.editUrl)).setText("example.org/score");
        ok();
        com.quabevel.mobilesheetspro.core.SmartButtons buttons = reader.getOverlayController().getSmartButtons();
        com.quabevel.mobilesheetspro.ui.views.PageView page = reader.getPageViewAt(0);
        // After the dialog closes, a touch at (200, 200) places the button, which then appears as
        // the song's one bookmark and the window's one row.
        assertTrue(buttons.handleTouchDown(200, 200, page));
        Song song = reader.getCurrentSong();
        assertEquals(1, song.bookmarks.size());
        assertEquals(1, window.listView.getCount());

        // A press and a tap on the placed button open its address.
        assertTrue(buttons.handleLongPress(200, 200, page));
        assertTrue(buttons.handleTouchDown(200, 200, page));
        android.content.Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://example.org/score", opened.getDataString());

        // Edited from its row, it keeps its new label; swiped away, it goes.
        assertTrue(window.listView.getOnItemLongClickListener().onItemLongClick(window.listView, null, 0, 0));
        idle();
        ((EditText) lastDialog().findViewById(ViewIds.editLabel)).setText("Score");
        ok();
        // The new label is read back from the saved bookmark's fontName.
        assertEquals("Score", savedSong().bookmarks.get(0).fontName);
        assertTrue(window.listView.getAdapter().getItem(0).toString().startsWith("Score - "));
        // Removing row 0 deletes the button from the live song and from the database.
        window.remove(0);
        assertEquals(0, song.bookmarks.size());
        assertEquals(0, savedSong().bookmarks.size());
    }

    /** The name a field shows: its hint, or the plain label before it in its row. */
    static String nameOf(android.view.View field) {
        // A hint wins; otherwise the scan walks left from the field. Because the class is compared
        // exactly, EditText, Button and other TextView subclasses are skipped, so only plain
        // labels count. The method returns null when no label precedes the field.
        if (field instanceof EditText && ((EditText) field).getHint() != null)
            return ((EditText) field).getHint().toString();
        android.view.ViewGroup row = (android.view.ViewGroup) field.getParent();
        for (int i = row.indexOfChild(field) - 1; i >= 0; i--)
            if (row.getChildAt(i).getClass() == android.widget.TextView.class)
                return ((android.widget.TextView) row.getChildAt(i)).getText().toString();
        return null;
    }

    @Test
    public void smartButtonDialogShowsTheChosenKindsNamedControlsOnly() throws Exception {
        openSong("Three");
        click(activity.findViewById(ViewIds.btnSmartButtons));
        SmartButtonsWindow window = reader.getAnnotationController();
        // MIDI commands, load song, open file, audio file, open URL: each kind's controls, the first of them a named field.
        int[] kinds = {0, 7, 9, 13, 14};
        int[][] controls = {{ViewIds.midiCommandList, ViewIds.btnNewCmd, ViewIds.btnEditCmd}, {ViewIds.labelSongName, ViewIds.btnFindSong},
                {ViewIds.labelFile, ViewIds.btnFile}, {ViewIds.spinnerAudioFile, ViewIds.editStartTime}, {ViewIds.editUrl}};
        String[] names = {"MIDI commands:", "Song:", "File:", "Audio file:", "URL:"};
        for (int k = 0; k < kinds.length; k++) {
            click(window.getView().findViewById(ViewIds.btnAddButton));
            // The row for kind k must show exactly group k and hide every other group. isShown is
            // true only when the view and all its ancestors are visible.
            select(ViewIds.spinnerAction, kinds[k]);
            for (int c = 0; c < controls.length; c++)
                for (int id : controls[c])
                    assertEquals("kind " + kinds[k] + ", control of kind " + kinds[c], c == k, lastDialog().findViewById(id).isShown());
            // The first control of each group must carry the expected name.
            assertEquals(names[k], nameOf(lastDialog().findViewById(controls[k][0])));
            if (kinds[k] == 7)
                assertEquals("Page:", nameOf(lastDialog().findViewById(ViewIds.editPage)));
            if (kinds[k] == 13)
                assertEquals("Position:", nameOf(lastDialog().findViewById(ViewIds.editStartTime)));
            lastDialog().dismiss();
        }
        // The label, action and size fields are common to every kind, so they are checked once, on
        // the latest dialog after the loop.
        assertEquals("Label:", nameOf(lastDialog().findViewById(ViewIds.editLabel)));
        assertEquals("Action:", nameOf(lastDialog().findViewById(ViewIds.spinnerAction)));
        assertEquals("Button size:", nameOf(lastDialog().findViewById(ViewIds.spinnerButtonSize)));
    }

    @Test
    public void metronomeAt120TicksThroughAudioTrackAndTurnsThePageAfterItsBeats() throws Exception {
        openSong("Three");
        click(activity.findViewById(ViewIds.btnMetronome));
        // The metronome controller, as the reader hands it back.
        MetronomeController metronome = reader.getGestureController();
        assertTrue(reader.getOverlayController().metronomeSettings.isShowing());
        // Three taps half a second apart set 120 bpm.
        for (int i = 0; i < 3; i++) {
            // Each tap comes after the looper clock moves 500 ms, and a 500 ms gap gives 60000 /
            // 500 = 120 bpm.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            click(metronome.tapButton);
        }
        assertEquals(120, metronome.getTempo());
        click(metronome.optionsButton);
        ((EditText) lastDialog().findViewById(ViewIds.beatsPerPageEdit)).setText("4");
        ((android.widget.CompoundButton) lastDialog().findViewById(ViewIds.switchAutoTurn)).setChecked(true);
        ok();
        // The beats per page are stored in page 0's pageOffset.
        assertEquals(4, reader.getCurrentSong().getPage(0).pageOffset);

        java.util.concurrent.atomic.AtomicLong written = new java.util.concurrent.atomic.AtomicLong();
        // Counts the bytes written to any AudioTrack, so written shows whether clicks were played
        // at all.
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        click(metronome.startToggle);
        assertTrue(metronome.playing);
        // A beat at 120 bpm lasts 500 ms. After 1600 ms the label reads 4 and the page is
        // unchanged; 500 ms more passes the 2000 ms that four beats take, so the page turns to
        // index 1.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        assertEquals(0, reader.getCurrentPage());
        assertEquals("4", metronome.beatCountLabel.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        idle();
        assertEquals(1, reader.getCurrentPage());
        // The clicks go out on the metronome's own thread.
        for (int i = 0; i < 1500 && written.get() == 0; i++)
            Thread.sleep(20);
        // Stopping comes only after the wait above has seen bytes written or run out of 30 s of
        // real time.
        metronome.stop();
        assertTrue(written.get() > 0);

        // The tempo and the page's beats are kept with the song.
        idle();
        Song saved = savedSong();
        assertEquals(120, saved.tempos.get(0));
        assertEquals(4, saved.getPage(0).pageOffset);
    }

    /**
     * The same build as in openSong; the caller must close the returned database.
     */
    static SongDatabase openDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        db.reloadAll();
        return db;
    }

    /** The first song as the database holds it now, read through a second connection. */
    static Song savedSong() {
        SongDatabase db = openDatabase();
        // loadSongData fills in the first song's details before the connection is closed.
        Song saved = db.songs.get(0);
        db.loadSongData(saved);
        db.closeDatabase();
        return saved;
    }

    @Test
    public void setlistPanelJumpsAndSavesItsReorder() throws Exception {
        openSong("Alpha", "Beta");
        click(activity.findViewById(ViewIds.btnSetlist));
        // The setlist window, as the reader hands it back.
        SetlistWindow window = reader.getScrollController();
        assertTrue(reader.getOverlayController().setlistPanel.isShowing());
        assertEquals(2, window.listView.getCount());
        // Row 1 is Beta, and the switch finishes on the looper, so the test waits on the title.
        window.listView.performItemClick(null, 1, 1);
        waitFor(() -> "Beta".equals(reader.getCurrentSong().title));
        assertEquals("Beta", reader.getCurrentSong().title);

        // Moving row 1 to row 0 makes the order Beta, Alpha; after saving, the button turns off
        // and a second connection reads "BetaAlpha".
        window.drop(1, 0);
        click(window.saveButton);
        assertFalse(window.saveButton.isEnabled());
        SongDatabase db = openDatabase();
        com.quabevel.mobilesheetspro.database.Setlist back = db.setlists.get(0);
        StringBuilder order = new StringBuilder();
        for (Song song : back.getSongs())
            order.append(song.title);
        db.closeDatabase();
        assertEquals("BetaAlpha", order.toString());

        // A placeholder goes into the setlist at the chosen place.
        click(window.placeholderButton);
        ((EditText) lastDialog().findViewById(ViewIds.nameEditText)).setText("Break");
        // With the position left as it is, the placeholder lands at index 2, after the two songs.
        ok();
        assertEquals(3, window.listView.getCount());
        assertEquals("Break", reader.getSetlist().songs.get(2).title);

        // A library song found in the quick find dialog is added too.
        click(window.addSongButton);
        // Picking row 1 of the quick find list adds that song at index 3, and the row's text must
        // name its title.
        android.widget.ListView found = lastDialog().findViewById(ViewIds.listItems);
        assertTrue(found.getCount() > 0);
        String row = found.getAdapter().getItem(1).toString();
        found.performItemClick(null, 1, 1);
        idle();
        assertEquals(4, window.listView.getCount());
        assertTrue(row.contains("title=" + reader.getSetlist().songs.get(3).title));

        // A row's context menu opens the song editor on that song.
        android.widget.AdapterView.AdapterContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, 0);
        // The menu item's info says position 0, so the editor opens on the first song in the
        // setlist, and the intent's SongId extra carries that song's index.
        activity.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(ViewIds.editSongItem) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        android.content.Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.quabevel.mobilesheetspro.ui.editor.SongEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(reader.getSetlist().songs.get(0).index, editor.getIntExtra("com.quabevel.mobilesheetspro.SongId", -1));
        // The two additions are not saved yet, so the save button is on again.
        assertTrue(window.saveButton.isEnabled());
    }

    @Test
    public void placeholderPutBeforeThePlayingSongLeavesThatSongHighlighted() throws Exception {
        openSong("Alpha", "Beta");
        click(activity.findViewById(ViewIds.btnSetlist));
        SetlistWindow window = reader.getScrollController();
        click(window.placeholderButton);
        ((EditText) lastDialog().findViewById(ViewIds.nameEditText)).setText("Break");
        ((android.widget.SeekBar) lastDialog().findViewById(ViewIds.seekPosSetlist)).setProgress(0);
        // Seek progress 0 puts the placeholder first, so Alpha, the song being played, moves from
        // row 0 to row 1, and the highlight moves with it.
        ok();
        assertEquals("Break", reader.getSetlist().songs.get(0).title);
        assertEquals(1, window.adapter.getSelectedPosition());
    }

    @Test
    public void pageSeekBarJumpsToAPage() throws Exception {
        openSong("Three");
        // The page seek controller, as the reader hands it back.
        PageSeekController seek = reader.getStatusController();
        assertTrue(seek.isVisible());
        // Three pages give a 0-based maximum of 2.
        assertEquals(2, seek.seekBar.getMax());
        // The listener's callbacks are called by hand to stand for a drag; fromUser is true. Its
        // label counts from 1, so progress 2 reads "3 / 3".
        seek.onStartTrackingTouch(seek.seekBar);
        idle();
        seek.seekBar.setProgress(2);
        seek.onProgressChanged(seek.seekBar, 2, true);
        assertEquals("3 / 3", seek.pageLabel.getText().toString());
        // Once the drag pauses, the preview shows that page.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // Advancing the clock 300 ms stands for the pause, and the wait then lets the preview draw
        // page 2 before it is checked.
        waitFor(() -> seek.previewHelper.getPageViewAt(2) != null && seek.previewHelper.getPageViewAt(2).hasImageContent());
        assertEquals(android.view.View.VISIBLE, seek.previewHelper.getContainer().getVisibility());
        assertEquals(2, seek.previewHelper.getCurrentPage());
        assertTrue(seek.previewHelper.getPageViewAt(2).hasImageContent());
        seek.onStopTrackingTouch(seek.seekBar);
        idle();
        // Letting go of the bar moves the reader itself to the previewed page.
        assertEquals(2, reader.getCurrentPage());
    }

    @Test
    public void orientationLockIsSavedPerSongAndAppliedOnOpen() throws Exception {
        openSong("Three");
        // The orientation controller, as the reader hands it back.
        OrientationController orientation = reader.getIndexController();
        orientation.onToggleClicked();
        assertTrue(orientation.isLocked());
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        Song saved = savedSong();
        // Locking to portrait is saved on the song as viewMode 1.
        assertEquals(1, saved.viewMode);

        orientation.onToggleClicked();
        assertFalse(orientation.isLocked());
        // After unlocking, the requested orientation is cleared and viewMode is set back to 1 in
        // memory, so showing the song again must lock portrait from the song alone.
        activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        reader.getCurrentSong().viewMode = 1;
        activity.getMainController().displaySong(reader.getCurrentSong(), 0);
        idle();
        assertTrue(orientation.isLocked());
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void quickActionBarButtonsAct() throws Exception {
        openSong("Three");
        QuickActionBar bar = reader.getOverlayController().getHostLayout();
        assertEquals(android.view.View.VISIBLE, bar.quickActionBox.getVisibility());

        // performanceMode is a static flag, so the test compares against its value before the
        // click, not a fixed value.
        boolean performance = com.quabevel.mobilesheetspro.settings.ScoreSettings.performanceMode;
        click(bar.perfButton);
        assertEquals(!performance, com.quabevel.mobilesheetspro.settings.ScoreSettings.performanceMode);

        // Each bar button toggles, so two clicks bring the metronome and auto-scroll back to
        // stopped.
        click(bar.metronomeButton);
        assertTrue(reader.getGestureController().playing);
        click(bar.metronomeButton);
        assertFalse(reader.getGestureController().playing);

        click(bar.autoScrollButton);
        assertTrue(reader.getAutoScroller().isScrolling());
        click(bar.autoScrollButton);
        assertFalse(reader.getAutoScroller().isScrolling());
        // A long press on auto-scroll opens its settings dialog instead of toggling.
        assertTrue(bar.autoScrollButton.performLongClick());
        idle();
        assertTrue(lastDialog().isShowing());
        lastDialog().dismiss();

        // The user button's first action shows the setlist panel; a chosen one is kept and run.
        click(bar.userButton);
        // With nothing chosen yet, the user button shows the setlist panel.
        assertTrue(reader.getOverlayController().setlistPanel.isShowing());
        bar.userButton.performLongClick();
        idle();
        // The choice dialog's list is found in its decor view. Row 1 is stored as 1 in the
        // "tap_actions" preferences, and the next press shows the bookmarks panel.
        listIn(lastDialog().getWindow().getDecorView()).performItemClick(null, 1, 1);
        idle();
        assertEquals(1, activity.getSharedPreferences("tap_actions", 0).getInt("user_action", -1));
        click(bar.userButton);
        assertTrue(reader.getOverlayController().bookmarksPanel.isShowing());
    }

    @Test
    public void nextUpShowsTheNextSongOfASetlist() throws Exception {
        // Written before openSong, so the activity reads the preference when it starts.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("show_next_up_mode", "Before").commit();
        openSong("Alpha", "Beta");
        android.view.View layout = activity.findViewById(ViewIds.next_up_layout);
        assertEquals(android.view.View.GONE, layout.getVisibility());
        // Two three-page songs lie in one run of global pages: 0 to 2 are Alpha and 3 to 5 are
        // Beta. Page 2 is Alpha's last page, where next-up appears naming Beta, and page 3 is
        // Beta's first, where it hides again.
        reader.goToPage(2, false);
        waitFor(() -> layout.getVisibility() == android.view.View.VISIBLE);
        assertEquals(android.view.View.VISIBLE, layout.getVisibility());
        android.widget.TextView text = activity.findViewById(ViewIds.nextUpView);
        assertTrue(text.getText().toString().contains("Beta"));
        reader.goToPage(3, false);
        waitFor(() -> layout.getVisibility() == android.view.View.GONE);
        assertEquals(android.view.View.GONE, layout.getVisibility());
    }

    @Test
    public void annotateButtonOpensTheShownPageOfItsSong() throws Exception {
        openSong("Alpha", "Beta");
        // Global page 4 is Beta's second page, so the annotation intent carries Beta's index and
        // page 4 - 3 = 1 within the song.
        reader.goToPage(4, false);
        waitFor(() -> "Beta".equals(reader.getCurrentSong().title));
        click(activity.findViewById(ViewIds.btnAnnotations));
        android.content.Intent annotate = shadowOf(activity).getNextStartedActivity();
        assertEquals(reader.getCurrentSong().index, annotate.getIntExtra(com.quabevel.mobilesheetspro.ui.annotations.AnnotationsActivity.EXTRA_SONG_ID, -1));
        assertEquals(1, annotate.getIntExtra(com.quabevel.mobilesheetspro.ui.annotations.AnnotationsActivity.EXTRA_PAGE, -1));
    }

    static void select(int spinnerId, int position) throws InterruptedException {
        ((android.widget.Spinner) lastDialog().findViewById(spinnerId)).setSelection(position, false);
        idle();
    }

    @Test
    public void readerDialogsOpenFromTheirPlacesAndHandOnTheirValues() throws Exception {
        openSong("Three");
        Song song = reader.getCurrentSong();

        // Auto-scroll: the quick action bar's long press; the pause is saved on the song.
        assertTrue(reader.getOverlayController().getHostLayout().autoScrollButton.performLongClick());
        // A pause of 7 is kept as 7 × 1000 = 7000 in the song's maxSpeed.
        idle();
        ((EditText) lastDialog().findViewById(ViewIds.editPauseDuration)).setText("7");
        ok();
        assertEquals(7000, song.viewSettings.maxSpeed);

        // Next up: its settings button; the fade is kept in the next-up preferences.
        click(activity.findViewById(ViewIds.btnNextUpSettings));
        // Fade choice 3 is stored as 3 under "fade_out" in the "next_song_prefs" preferences.
        select(ViewIds.nextUpFadeSpinner, 3);
        ok();
        assertEquals(3, activity.getSharedPreferences("next_song_prefs", 0).getInt("fade_out", -1));

        // Metronome display: the metronome panel's display button.
        MetronomeController metronome = reader.getGestureController();
        // The metronome panel's display button opens the display dialog, and choice 1 becomes the
        // controller's displayMode.
        click(metronome.displayButton);
        select(ViewIds.displayModeSpinner, 1);
        ok();
        assertEquals(1, metronome.displayMode);

        // Link radius: a long press on the link's row.
        click(activity.findViewById(ViewIds.btnLinks));
        // A link from page index 0 to 1 gives the links list one row to long-press.
        click(reader.getPageLoader().getView().findViewById(ViewIds.btnAddLink));
        touchLink(0, 1);
        android.widget.ListView links = reader.getPageLoader().listView;
        assertTrue(links.getOnItemLongClickListener().onItemLongClick(links, null, 0, 0));
        idle();
        ((EditText) lastDialog().findViewById(ViewIds.valueEdit)).setText("30");
        // The radius of 30 is kept in the highlight's flags, both in the live song and as saved.
        ok();
        assertEquals(30, song.highlights.get(0).getFlags());
        Song saved = savedSong();
        assertEquals(30, saved.highlights.get(0).getFlags());
    }

    /** Nothing in the reader opens these two yet (README, "Dialogs with no place yet"): they are given its objects. */
    @Test
    public void textAndDisplaySettingsDialogsHandOnTheirValuesInTheReader() throws Exception {
        openSong("Lyrics.cho");
        Song song = reader.getCurrentSong();
        // The ChordPro song's one file handle, whose bookmarks' pageSpacing carries the text size
        // the dialog changes.
        com.quabevel.mobilesheetspro.database.PdfHandle file = song.songs.get(0);
        com.quabevel.mobilesheetspro.dialogs.TextDisplaySettingsDialog text =
                new com.quabevel.mobilesheetspro.dialogs.TextDisplaySettingsDialog(activity, null, song, file, app.database);
        // The listener is what passes the dialog's result on to the reader's overlay controller.
        text.setListener(new TextDisplaySettingsListener(reader.getOverlayController()));
        text.show();
        idle();
        int size = file.getBookmarks().pageSpacing;
        // One press on the plus button raises the size by 1, both in the handle and as saved.
        click(lastDialog().findViewById(ViewIds.btnPlusTextSize));
        ok();
        assertEquals(size + 1, file.getBookmarks().pageSpacing);
        Song saved = savedSong();
        assertEquals(size + 1, saved.songs.get(0).getBookmarks().pageSpacing);

        new com.quabevel.mobilesheetspro.dialogs.DisplaySettingsDialog(activity, reader, song, reader.getViewMode(), reader.getViewMode()).show();
        idle();
        ((android.widget.CheckBox) lastDialog().findViewById(ViewIds.cbUseDefault)).setChecked(false);
        // The use-default box is cleared first, so the chosen display mode 3 applies. It becomes
        // the song's headerMargin and the reader's view mode.
        select(ViewIds.spinnerDisplayModes, 3);
        ok();
        assertEquals(3, song.layoutSettings.headerMargin);
        assertEquals(3, reader.getViewMode());
    }
}
