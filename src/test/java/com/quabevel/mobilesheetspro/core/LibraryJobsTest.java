/*
 * Drives the library's main activity under Robolectric and checks what its tabs, action bar menus,
 * row menus and dialogs do to the shared song database. Each test first builds a library, either
 * with seedLibrary or by writing a full database in startOnGroups and closing it, then calls
 * launch. launch waits until the activity's TabManager exists and the application's SongDatabase
 * holds songs. Helpers then select tabs, long-press rows, pick menu items and hand files back as
 * the file chooser would. Results are read from Robolectric's latest dialog, the started intents,
 * shared preferences or the database the activity itself uses. Because the app finishes work on
 * its own threads, steps are separated by waitFor or idle, and the static launched controller
 * keeps the current activity for tests that turn the screen.
 */
package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.bookmarks.PanelTextJobsTest;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.*;
import com.quabevel.mobilesheetspro.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The library main screen's jobs, on a library saved with one group of every kind. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
    /** Songs' files go to a storage folder of the test's own. */
    @org.junit.Before
    public void storageInCache() {
        // The edit is committed synchronously before any test launches the activity, so the app
        // reads this folder from its first start; the swap test later checks that a swapped file's
        // path begins with this cache folder.
        Context context = RuntimeEnvironment.getApplication();
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("storage_dir", context.getCacheDir().getPath()).commit();
    }

    /** Runs the main looper, with the app's own threads let run between, until done says so (30 s at most). */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 1200 rounds of at most 25 ms of sleep give the 30 s limit. done is checked before each
        // idle and again before sleeping, so a condition already met costs no sleep at all.
        // Sleeping gives the app's worker threads real time to run, because idling the shadow
        // looper alone runs only main-thread tasks.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (!done.getAsBoolean())
                Thread.sleep(25);
        }
        // A last idle runs any main-thread tasks posted by the work that made done true. It also
        // runs when the 30 s pass without done, so callers assert their condition again
        // afterwards.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Runs the main looper a few times, for work that it posts to itself. */
    /** Shows every library tab, as a user who turned them all on in the tab settings. */
    public static void showAllTabs(Context context) {
        // The activity reads the "tab_states" preferences when it builds its tabs, so these keys
        // must be committed before launch. Without them the fixed tab indexes that the tests use,
        // from 0 to 13, would not all exist.
        SharedPreferences.Editor tabs = context.getSharedPreferences("tab_states", Context.MODE_PRIVATE).edit();
        for (TabManager.TabDef def : TabManager.tabDefs)
            tabs.putBoolean(def.visibleKey, true);
        tabs.commit();
    }

    static void idle() throws InterruptedException {
        // The counter lives in an array because the lambda may only capture an effectively final
        // local.
        int[] rounds = {0};
        // Traced: the check sees 0, 1, 2, 3 and returns false, and sees 4 and returns true. That
        // gives two idles with two 25 ms sleeps inside the loop and one final idle, which is three
        // passes of the main looper in all.
        waitFor(() -> rounds[0]++ > 3);
    }

    /** Starts the app and waits until the library is loaded and its songs are listed. */
    static MainActivity start(String... titles) {
        // The activity is allowed external storage at once, so no permission prompt stands between
        // launch and a loaded library.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The titles become songs in the stored library before the activity opens it.
        MainScreenRunner.seedLibrary(titles);
        return launch();
    }

    /** The controller of the activity that launch started last, for a test that leaves it and comes back. */
    static org.robolectric.android.controller.ActivityController<MainActivity> launched;

    static MainActivity launch() {
        // setup drives the activity through create, start, resume and visible. The controller is
        // kept in launched so that ReaderViewJobsTest.turn can change its configuration later.
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = launched.get();
        try {
            // The library loads off the main thread, so this waits for the tab controller and a
            // non-empty song list. With a library of no songs the condition is never met, and the
            // wait ends only at its 30 s limit.
            waitFor(() -> activity.getMenuController() != null && !database(activity).songs.isEmpty());
            // A few more passes let the tab fragments fill their lists after the songs arrive.
            idle();
        } catch (InterruptedException e) {
            // The interruption is rethrown unchecked, so start and launch need no throws clause.
            throw new RuntimeException(e);
        }
        return activity;
    }

    static <T> ArrayList<T> one(T item) {
        // Returns a fresh mutable list holding one item, the form that saveSong takes for each
        // kind of group.
        return new ArrayList<>(Collections.singletonList(item));
    }

    /** Saves "Caravan" in one group of each kind, "Blue Bossa" in none, and a setlist and bookmark. */
    static MainActivity startOnGroups() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The database is opened here, in the test, before the activity exists. Everything written
        // below must be on disk by the time launch starts the app.
        SongDatabase db = new SongDatabase(context, null);
        // The helper is built against db and not kept; reloadAll then reads whatever the stored
        // library already holds into db.
        new DatabaseHelper(context, db, new DatabaseOptions());
        db.reloadAll();
        Song draft = new Song();
        draft.title = "Caravan";
        // The handle points at a Caravan.pdf in the app's files folder. Nothing here writes that
        // file.
        draft.addSong(new PdfHandle(context.getFilesDir() + "/Caravan.pdf", 0, 1, "1", 100, 5), false);
        // The lists go to saveSong in the order book, artist, genre, source type, composer, custom
        // group, files, an empty list, pages, key, signature, year and collection, followed by the
        // draft itself. Each group holds one name that eachTabListsItsGroups later looks for.
        Song song = db.saveSong(one(db.addBook("Real Book")), one(db.addArtist("Ellington")), one(db.addGenre("Swing")),
                one(db.addSourceType("Fake book")), one(db.addComposer("Tizol")), one(db.addCustomGroup("Gig list")),
                draft.songs, new ArrayList<>(), draft.pages, one(db.addKey("Fm")), one(db.addSignature("4/4")),
                one(db.addYear("1936")), one(db.addCollection("Standards")), draft);
        // Friday is the only setlist, so later tests reach it as setlists.get(0).
        db.addAttachmentTo(db.createSetlist("Friday"), song);
        // "Bridge" is the library bookmark that the bookmark tests find on tab 12.
        db.addBookmark(song, new ListEntry(-1, "Bridge", 0, 1, song));
        db.saveRecent(new Marker(-1, song));
        // Closing here releases the file before seedLibrary and the activity open the same
        // library. The tests rely on the seeding keeping Caravan beside Blue Bossa.
        db.closeDatabase();
        MainScreenRunner.seedLibrary(new String[]{"Blue Bossa"});
        // Every tab is turned on, so tab indexes 0 to 13 exist for the tab tests.
        showAllTabs(context);
        return launch();
    }

    /** The texts of every row that a page's lists hold, shown or scrolled away. */
    static List<String> listed(View view, List<String> texts) {
        // For a list with an adapter, every adapter position is turned into a fresh row view with
        // a null convertView. That way rows scrolled out of sight are counted too. A list without
        // an adapter falls to the ViewGroup branch and only its attached children are read.
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                StartJobsTest.shownTexts(list.getAdapter().getView(i, null, list), texts);
        } else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                listed(((ViewGroup) view).getChildAt(i), texts);
        // The same list is filled and returned, so callers can pass a new list and use the result
        // at once.
        return texts;
    }

    @Test
    public void eachTabListsItsGroups() throws Exception {
        MainActivity activity = startOnGroups();
        TabManager tabs = activity.getMenuController();
        // expected[i] is a text that tab i must list. For example, index 12 is the bookmark
        // "Bridge" and index 2 is the setlist "Friday", both written by startOnGroups.
        String[] expected = {"Caravan", "Blue Bossa", "Friday", "Standards", "Ellington", "Real Book", "Swing", "Tizol",
                "Fake book", "Gig list", "Fm", "4/4", "Bridge", "1936"};
        for (int i = 0; i < 14; i++) {
            TabManager.Tab tab = tabs.getTab(i);
            // selectTab must report success before the tab's fragment can be read.
            assertTrue(tab.def.label, tabs.selectTab(tab));
            // Gives the newly selected fragment time to create its view and load its rows.
            idle();
            List<String> listed = listed(tab.fragment.getView(), new ArrayList<>());
            assertTrue(tab.def.label + " " + listed, listed.contains(expected[i]));
        }
    }

    @Test
    public void eachMenuItemOpensItsScreen() throws Exception {
        MainActivity activity = start("Autumn Leaves");
        ActionBarManager bar = activity.getLibraryPanel();
        // Each item, and the screen it starts (a class name's end) or a text of the dialog it opens.
        Object[][] items = {{ViewIds.ab_connect_devices, activity.getString(StringResourceIds.free_version_warning)}, {ViewIds.ab_sync, ".SyncActivity"},
                {ViewIds.ab_sync_library, activity.getString(StringResourceIds.no_sync_library)}, {ViewIds.ab_full_manual, ".UserGuideActivity"},
                {ViewIds.ab_user_guide, ".UserGuideActivity"}, {ViewIds.ab_new_item, ".SongEditorActivity"},
                {ViewIds.ab_batch_import, ".BatchImportActivity"}, {ViewIds.ab_batch_audio_import, ".BatchImportActivity"},
                {ViewIds.ab_create_placeholder, activity.getString(StringResourceIds.create_placeholder_title)}, {ViewIds.ab_local_file, ".FileChooserActivity"},
                {ViewIds.ab_dropbox_file, ".FileChooserActivity"}, {ViewIds.ab_drive_file, ".FileChooserActivity"},
                {ViewIds.ab_one_drive_file, ".FileChooserActivity"}, {ViewIds.ab_external_cloud_file, Intent.ACTION_CHOOSER},
                {ViewIds.ab_edit, activity.getString(StringResourceIds.select_edit_target)}};
        for (Object[] item : items) {
            // The latest dialog is recorded before the click, so that a dialog opened by this item
            // can be told apart from one left by an earlier item.
            android.app.Dialog before = ShadowDialog.getLatestDialog();
            bar.selectItem(bar.mainMenu.findItem((Integer) item[0]));
            idle();
            // getNextStartedActivity removes the intent it returns, so each item sees only the
            // activity it started itself.
            Intent started = shadowOf(activity).getNextStartedActivity();
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            String expected = (String) item[1];
            if (expected.startsWith("."))
                assertTrue(expected, started.getComponent().getClassName().endsWith(expected));
            else if (expected.equals(Intent.ACTION_CHOOSER))
                assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            else {
                // When the item opened no new dialog, its text is looked for in the activity
                // window instead.
                View shown = dialog != before ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
                assertTrue(expected + StartJobsTest.shownTexts(shown, new ArrayList<>()), StartJobsTest.shownTexts(shown, new ArrayList<>()).contains(expected));
                // The dialog is dismissed so the next item starts with no dialog of this one left
                // open.
                if (dialog != before)
                    dialog.dismiss();
            }
        }
        // The preference defaults to true when unset. Toggling must store its opposite: for
        // example, true before the click means false after it.
        boolean filters = android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ShowFilters", true);
        bar.selectItem(bar.mainMenu.findItem(ViewIds.ab_toggle_filters));
        assertEquals(!filters, android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ShowFilters", true));
    }

    @Test
    public void unpaidNinthNewSongIsRefusedWithThePurchasePrompt() throws Exception {
        // Eight songs fill the library, so asking for a new song is the ninth, which this test
        // expects to be refused.
        MainActivity activity = start("S1", "S2", "S3", "S4", "S5", "S6", "S7", "S8");
        ActionBarManager bar = activity.getLibraryPanel();
        bar.selectItem(bar.mainMenu.findItem(ViewIds.ab_new_item));
        idle();
        // No editor may start; the refusal shows a dialog instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        android.app.AlertDialog prompt = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt text is the free_song_limit string formatted with the limit, 8.
        assertTrue(StartJobsTest.shownTexts(prompt.getWindow().getDecorView(), new ArrayList<>()).contains(activity.getString(StringResourceIds.free_song_limit, 8)));
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // One pass of the main looper is enough for the positive button to start the purchase
        // intent, which is compared by its data URI.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(AppSettings.getPurchaseIntent(activity).getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    static android.app.Dialog songMenu(MainActivity activity, String title, int itemId) throws InterruptedException {
        // Tab 1 is the tab that lists songs, so song rows are reached through rowMenu on it.
        return rowMenu(activity, 1, title, itemId);
    }

    /** Long-presses a row of a tab, which opens the row's menu, picks the item and returns the dialog it opens. */
    static android.app.Dialog rowMenu(MainActivity activity, int tab, String title, int itemId) throws InterruptedException {
        // The tab is selected first, so that its fragment has a view holding the list.
        TabManager.Tab songs = activity.getMenuController().getTab(tab);
        activity.getMenuController().selectTab(songs);
        android.widget.ListView list = findList(songs.fragment.getView());
        // Each row whose texts contain the title is long-pressed, with a null row view and its
        // position as the id. Two rows with the same title would both be pressed.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (StartJobsTest.shownTexts(list.getAdapter().getView(i, null, list), new ArrayList<>()).contains(title))
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
        // The long press turns on the action bar's contextual menu, so the item is found in
        // cabMenu, not mainMenu.
        ActionBarManager bar = activity.getLibraryPanel();
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        bar.selectItem(bar.cabMenu.findItem(itemId));
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // null means the item opened no dialog. The swap item, for example, starts the file
        // chooser instead, and swapFileFromTheSongMenuPutsTheChosenFileInTheSong asserts that.
        return dialog != before ? dialog : null;
    }

    static android.widget.ListView findList(View view) {
        // The search goes depth first, in child order, and returns the first ListView found, or
        // null if the tree holds none.
        if (view instanceof android.widget.ListView)
            return (android.widget.ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        return null;
    }

    static SongDatabase database(MainActivity activity) {
        // The database is the application's own, so tests see exactly what the activity and its
        // worker threads write.
        return ((CoreApplication) activity.getApplication()).database;
    }

    static Song song(MainActivity activity, String title) {
        // Returns the first song whose title matches exactly, or null. The null case is how tests
        // wait for a deletion to finish.
        for (Song song : database(activity).songs)
            if (song.title.equals(title))
                return song;
        return null;
    }

    static int copies(MainActivity activity, String title) {
        int copies = 0;
        // Counts exact title matches, so a duplicate import shows as 2.
        for (Song song : database(activity).songs)
            copies += song.title.equals(title) ? 1 : 0;
        return copies;
    }

    static void press(android.app.Dialog dialog, int which) {
        ((android.app.AlertDialog) dialog).getButton(which).performClick();
        // Only the main looper is run, not waitFor, so the tasks the click posts run but
        // background work may still be going on. Callers that need that work wait for it
        // themselves.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteFromTheSongMenuDeletesTheSongOnceConfirmed() throws Exception {
        MainActivity activity = startOnGroups();
        android.app.Dialog confirm = songMenu(activity, "Blue Bossa", ViewIds.ab_delete_song);
        // The confirmation text is the deletion message formatted with the song's title.
        assertTrue(StartJobsTest.shownTexts(confirm.getWindow().getDecorView(), new ArrayList<>()).contains(activity.getString(StringResourceIds.confirm_deletion_message, "Blue Bossa")));
        assertTrue(song(activity, "Blue Bossa") != null);
        press(confirm, android.content.DialogInterface.BUTTON_POSITIVE);
        // The song's removal from the shared list is awaited instead of checked at once after the
        // click.
        waitFor(() -> song(activity, "Blue Bossa") == null);
        assertNull(song(activity, "Blue Bossa"));
        // Caravan must survive, so the deletion hits only the pressed row's song.
        assertTrue(song(activity, "Caravan") != null);
    }

    @Test
    public void addToSetlistSearchAddsTheSongToTheChosenSetlist() throws Exception {
        MainActivity activity = startOnGroups();
        android.app.Dialog search = songMenu(activity, "Blue Bossa", ViewIds.ab_add_song_setlist);
        // The dialog's list holds the setlists to choose from; the row showing "Friday" is
        // clicked.
        android.widget.ListView lists = search.findViewById(ViewIds.listItems);
        for (int i = 0; i < lists.getAdapter().getCount(); i++)
            if (StartJobsTest.shownTexts(lists.getAdapter().getView(i, null, lists), new ArrayList<>()).contains("Friday"))
                lists.performItemClick(null, i, i);
        // Friday is the only setlist, so index 0 is the one chosen.
        waitFor(() -> database(activity).setlists.get(0).songs.contains(song(activity, "Blue Bossa")));
        assertTrue(database(activity).setlists.get(0).songs.contains(song(activity, "Blue Bossa")));
        // Choosing a setlist also closes the search dialog.
        assertTrue(!search.isShowing());
    }

    @Test
    public void notesFromTheSongMenuAreSavedAndPreviewedInThePopup() throws Exception {
        MainActivity activity = startOnGroups();
        android.app.Dialog notes = songMenu(activity, "Blue Bossa", ViewIds.ab_edit_notes);
        ((android.widget.EditText) notes.findViewById(ViewIds.notesTextBox)).setText("Swing the eighths");
        // The neutral button opens a preview popup as a separate dialog, which must show the typed
        // text.
        press(notes, android.content.DialogInterface.BUTTON_NEUTRAL);
        android.app.Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup != notes);
        assertTrue(StartJobsTest.shownTexts(popup.getWindow().getDecorView(), new ArrayList<>()).contains("Swing the eighths"));
        popup.dismiss();
        // The notes dialog is still open after the preview, so its positive button saves the
        // notes.
        press(notes, android.content.DialogInterface.BUTTON_POSITIVE);
        Song song = song(activity, "Blue Bossa");
        // Clearing the in-memory notes and reloading them proves the text was written to the
        // database, not only kept on the song object.
        song.songNotes = null;
        database(activity).loadSongNotes(song);
        assertEquals("Swing the eighths", song.songNotes.name);
    }

    @Test
    public void notesDropDownsShowAsTheCodeSaysAndTheTextSizeIsNamed() throws Exception {
        MainActivity activity = startOnGroups();
        android.app.Dialog notes = songMenu(activity, "Blue Bossa", ViewIds.ab_edit_notes);
        // For a song opened from the songs tab, both drop-downs start hidden.
        assertTrue(!notes.findViewById(ViewIds.spinnerNotesType).isShown() && !notes.findViewById(ViewIds.spinnerNotesDisplay).isShown());
        notes.findViewById(ViewIds.cbShowNotesOnLoad).performClick();
        // Turning on show-on-load reveals the display drop-down and its label.
        assertTrue(notes.findViewById(ViewIds.spinnerNotesDisplay).isShown() && notes.findViewById(ViewIds.tvLabelNotesDisplay).isShown());
        android.widget.TextView size = notes.findViewById(ViewIds.tvTextSize);
        // The size label is tied to the size field through labelFor, and its text is the
        // textSizeLabel string.
        assertTrue(size.isShown() && size.getLabelFor() == ViewIds.editTextSize);
        assertEquals(activity.getString(StringResourceIds.textSizeLabel), size.getText().toString());
        notes.dismiss();
        // Opened from the setlist: the notes type shows, on the setlist's notes.
        android.widget.Spinner type = setlistNotes(activity).findViewById(ViewIds.spinnerNotesType);
        assertTrue(type.isShown() && ShadowDialog.getLatestDialog().findViewById(ViewIds.tvNotesType).isShown());
        assertEquals(1, type.getSelectedItemPosition());
    }

    /** Opens the notes of Caravan, from its row in the setlist Friday. */
    static android.app.Dialog setlistNotes(MainActivity activity) throws InterruptedException {
        // Tab 2 lists the setlists.
        TabManager.Tab setlists = activity.getMenuController().getTab(2);
        activity.getMenuController().selectTab(setlists);
        idle();
        android.widget.ListView groups = setlists.fragment.getView().findViewById(ViewIds.groupListView);
        // Each group is matched by the string form of its adapter item. The row containing
        // "Friday" is clicked, which opens that setlist's songs.
        for (int i = 0; i < groups.getAdapter().getCount(); i++)
            if (String.valueOf(groups.getAdapter().getItem(i)).contains("Friday"))
                groups.performItemClick(null, i, 0);
        android.widget.ListView songs = setlists.fragment.getView().findViewById(ViewIds.libraryListView);
        // More than one row must be present, because row 0 is not a song.
        waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getCount() > 1);
        songs.getOnItemLongClickListener().onItemLongClick(songs, null, 1, 1); // row 0 is "Load all", row 1 Caravan
        idle();
        ActionBarManager bar = activity.getLibraryPanel();
        // The long press shows the contextual menu, from which the notes item opens the dialog
        // returned below.
        bar.selectItem(bar.cabMenu.findItem(ViewIds.ab_edit_notes));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Scrolls the view into sight; answers where it shows, if it shows whole there and a tap at its centre reaches it first, else null. */
    static android.graphics.Rect seen(View view) throws InterruptedException {
        // The true flag asks for an immediate scroll. Each scrolling parent brings the view's full
        // rectangle into sight if it can.
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle();
        android.graphics.Rect seen = new android.graphics.Rect(), shown = new android.graphics.Rect();
        // null for a view of zero width, one not visible at all, or one clipped in either
        // direction. For example, a 200 px tall box of which only 150 px show fails the height
        // check.
        if (view.getWidth() == 0 || !view.getGlobalVisibleRect(seen) || seen.width() != view.getWidth() || seen.height() != view.getHeight())
            return null;
        View reached = view.getRootView();
        // Hit test from the root: at each level children are scanned from last to first, as the
        // last drawn lies on top. The search descends into the first shown child whose visible
        // rectangle holds the centre, and stops when no child holds it or a leaf is reached.
        for (boolean deeper = true; deeper && reached instanceof ViewGroup; ) {
            deeper = false;
            for (int i = ((ViewGroup) reached).getChildCount() - 1; i >= 0 && !deeper; i--) {
                View child = ((ViewGroup) reached).getChildAt(i);
                if (child.isShown() && child.getGlobalVisibleRect(shown) && shown.contains(seen.centerX(), seen.centerY())) {
                    reached = child;
                    deeper = true;
                }
            }
        }
        // Walking up from the deepest view hit accepts the view itself or any of its descendants.
        // If a sibling drawn on top covers the centre, the walk never meets the view and the
        // answer is null.
        while (reached != null && reached != view)
            reached = reached.getParent() instanceof View ? (View) reached.getParent() : null;
        return reached == view ? seen : null;
    }

    /** A finger's tap on the view, where it shows whole; answers whether it could be tapped. */
    static boolean tap(View view) throws InterruptedException {
        android.graphics.Rect seen = seen(view);
        // Down and up are sent to the root at the exact centre found by seen, so the touch goes
        // through normal dispatch and an overlay would take it first. When seen is null, no event
        // is sent.
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP})
            if (seen != null)
                view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, seen.exactCenterX(), seen.exactCenterY(), 0));
        // The looper runs after the tap so that any dialog or state change it causes is in place.
        idle();
        return seen != null;
    }

    static float sp(int size) {
        // Converts a size in sp to pixels with the app's display metrics, the unit that
        // TextView.getTextSize returns.
        return android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, size, RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }

    @Test
    public void textSizeFieldOpensTheSizeDialogWhoseChoiceSizesThePreviewTheFieldAndTheNotesInTheReader() throws Exception {
        MainActivity activity = startOnGroups();
        // A one-page PDF is written where Blue Bossa's file should be, so the reader can open the
        // song at the end.
        java.nio.file.Files.copy(pdf("x.pdf", 1).toPath(), song(activity, "Blue Bossa").songs.get(0).getFile().toPath());
        android.app.Dialog notes = songMenu(activity, "Blue Bossa", ViewIds.ab_edit_notes);
        ((android.widget.EditText) notes.findViewById(ViewIds.notesTextBox)).setText("Swing the eighths");
        notes.findViewById(ViewIds.cbShowNotesOnLoad).performClick();
        assertTrue(tap(notes.findViewById(ViewIds.editTextSize)));
        android.app.Dialog size = ShadowDialog.getLatestDialog();
        android.widget.TextView preview = size.findViewById(ViewIds.textPreview), value = size.findViewById(ViewIds.valueEdit);
        android.widget.SeekBar slider = size.findViewById(ViewIds.valueSlider);
        // The size dialog opens on a size of 24.
        assertEquals("24", value.getText().toString());
        // The slider, tapped at its middle, then minus, then plus: each sets the field and the preview.
        assertTrue(tap(slider));
        // The field equals 12 plus the slider's progress. For example, 40 gives a progress of 28,
        // as asserted below.
        int slid = 12 + slider.getProgress();
        // A tap at the slider's middle must land above the starting 24.
        assertTrue(slid > 24);
        // A step whose id is 0 taps nothing and only checks the slid value. Minus then gives one
        // less and plus restores it; after each step the field and the preview's pixel size must
        // agree.
        int[][] steps = {{0, slid}, {ViewIds.minusValueButton, slid - 1}, {ViewIds.plusValueButton, slid}};
        for (int[] step : steps) {
            if (step[0] != 0)
                assertTrue(tap(size.findViewById(step[0])));
            assertEquals(String.valueOf(step[1]), value.getText().toString());
            assertEquals(sp(step[1]), preview.getTextSize(), 0.01);
        }
        // Typing into the field also resizes the preview and moves the slider.
        value.setText("40");
        assertEquals(sp(40), preview.getTextSize(), 0.01);
        assertEquals(28, slider.getProgress());
        assertTrue(tap(size.findViewById(ViewIds.btnCenterAlign)));
        // Set Default keeps size and alignment as the defaults; Apply To, Current Song, puts them in the open notes.
        assertTrue(tap(size.findViewById(ViewIds.buttonSetDefault)));
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        // Set Default stores 40 as the size, and centre alignment as 1.
        assertEquals(40, prefs.getInt("song_notes_text_size", 0));
        assertEquals(1, prefs.getInt("song_notes_text_alignment", 0));
        assertTrue(tap(size.findViewById(ViewIds.buttonApplyTo)));
        // Row 0 of the Apply To list is taken as the current song, per the comment above.
        findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 0, 0);
        idle();
        assertEquals("40", ((android.widget.TextView) notes.findViewById(ViewIds.editTextSize)).getText().toString());
        assertTrue(((com.quabevel.mobilesheetspro.ui.common.TintableImageButton) notes.findViewById(ViewIds.btnCenterAlign)).isChecked());
        press(size, android.content.DialogInterface.BUTTON_POSITIVE);
        press(notes, android.content.DialogInterface.BUTTON_POSITIVE);
        // Opened in the reader, the song shows its notes at that size, centred.
        ReaderViewJobsTest.openFromSongsTab(activity, "Blue Bossa");
        android.widget.TextView shown = ShadowDialog.getLatestDialog().findViewById(ViewIds.tvNotes);
        assertEquals("Swing the eighths", shown.getText().toString());
        assertEquals(sp(40), shown.getTextSize(), 0.01);
        // Only the horizontal bits of the gravity are compared, since the vertical part is not
        // under test.
        assertEquals(android.view.Gravity.CENTER_HORIZONTAL, shown.getGravity() & android.view.Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void notesDialogShowsEachControlWholeAndTappableOnAPhoneBothWaysRoundAndNamesTheNotesBox() throws Exception {
        MainActivity activity = startOnGroups();
        // Each control must show whole and be reachable by a tap at its centre.
        int[] controls = {ViewIds.spinnerNotesType, ViewIds.cbShowNotesOnLoad, ViewIds.spinnerNotesDisplay, ViewIds.editTextSize,
                ViewIds.notesTextBox, ViewIds.btnLeftAlign, ViewIds.btnCenterAlign, ViewIds.btnRightAlign};
        // The two qualifiers give a narrow phone upright and the same phone on its side. turn
        // applies each one to the launched activity before the dialog opens.
        for (String screen : new String[]{"w320dp-h470dp", "w470dp-h320dp"}) {
            ReaderViewJobsTest.turn(launched, screen);
            // In the setlist, with Show notes on: every control shows.
            android.app.AlertDialog notes = (android.app.AlertDialog) setlistNotes(activity);
            // Show-on-load is turned on first, so the display drop-down is among the controls that
            // must show.
            notes.findViewById(ViewIds.cbShowNotesOnLoad).performClick();
            android.widget.EditText box = notes.findViewById(ViewIds.notesTextBox);
            assertEquals(activity.getString(StringResourceIds.notes), box.getHint().toString());
            for (int id : controls)
                assertTrue(screen + " " + activity.getResources().getResourceEntryName(id), seen(notes.findViewById(id)) != null);
            // Each of the three dialog buttons must also show whole and take a tap.
            for (int which : new int[]{android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE, android.content.DialogInterface.BUTTON_NEUTRAL})
                assertTrue(screen + " " + which, seen(notes.getButton(which)) != null);
            assertTrue(tap(notes.findViewById(ViewIds.btnRightAlign)));
            assertTrue(((com.quabevel.mobilesheetspro.ui.common.TintableImageButton) notes.findViewById(ViewIds.btnRightAlign)).isChecked());
            // Dismissing lets the next screen size open a fresh dialog.
            notes.dismiss();
        }
    }

    @Test
    public void collectionFilterChoiceListsTheSongsOfTheChosenCollection() throws Exception {
        MainActivity activity = startOnGroups();
        // A single ACTION_UP at 0,0 is what opens the spinner's choice dialog here.
        activity.findViewById(ViewIds.collectionSpinner).dispatchTouchEvent(
                android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        android.app.Dialog choice = ShadowDialog.getLatestDialog();
        // The dialog carries a mode drop-down beside its list.
        assertTrue(choice.findViewById(ViewIds.modeSpinner) != null);
        android.widget.ListView items = choice.findViewById(ViewIds.listItems);
        // Standards is the only collection saved, so row 0 is taken as that choice.
        items.performItemClick(null, 0, 0);
        press(choice, android.content.DialogInterface.BUTTON_POSITIVE);
        TabManager.Tab songs = activity.getMenuController().getTab(1);
        activity.getMenuController().selectTab(songs);
        // The songs list is read again until Blue Bossa, which is in no collection, is filtered
        // out.
        waitFor(() -> !listed(songs.fragment.getView(), new ArrayList<>()).contains("Blue Bossa"));
        List<String> listed = listed(songs.fragment.getView(), new ArrayList<>());
        // Caravan stays, as it belongs to Standards.
        assertTrue(listed.toString(), listed.contains("Caravan"));
        assertTrue(listed.toString(), !listed.contains("Blue Bossa"));
    }

    @Test
    public void bookmarkEditedFromTheBookmarksTabIsSavedUnderItsNewName() throws Exception {
        MainActivity activity = startOnGroups();
        // Tab 12 is the bookmarks tab, which lists "Bridge".
        android.app.Dialog edit = rowMenu(activity, 12, "Bridge", ViewIds.ab_edit_bookmark);
        android.widget.TextView name = edit.findViewById(ViewIds.bookmarkNameEdit);
        assertEquals("Bridge", name.getText().toString());
        name.setText("Coda");
        press(edit, android.content.DialogInterface.BUTTON_POSITIVE);
        // The first library bookmark is read until its new name appears in the database.
        waitFor(() -> "Coda".equals(database(activity).getLibraryBookmarks().get(0).displayText));
        assertEquals("Coda", database(activity).getLibraryBookmarks().get(0).displayText);
    }

    @Test
    public void bookmarkDeletedFromTheBookmarksTabLeavesTheOpenSetlistsNotes() throws Exception {
        MainActivity activity = startOnGroups();
        Setlist friday = database(activity).setlists.get(0);
        Song caravan = song(activity, "Caravan");
        // A note on Caravan is stored for Friday. The entry's numeric fields are passed as they
        // stand.
        database(activity).upsertSetlistNote(friday, new SetlistSongEntry(-1, caravan.index, friday.id, "Slow intro", false, 0, 20, 0));
        // Friday is opened as the current setlist, and the wait below lasts until the layout
        // engine shows Caravan.
        activity.getMainController().displaySetlist(friday, 0, 0);
        CoreApplication app = (CoreApplication) activity.getApplication();
        waitFor(() -> app.layoutEngine.getCurrentSong() == caravan);
        // Deleting a bookmark opens no dialog here, so the returned value is not used.
        rowMenu(activity, 12, "Bridge", ViewIds.ab_delete_bookmark);
        // The bookmark is gone as soon as the menu item has been picked.
        assertTrue(database(activity).getLibraryBookmarks().isEmpty());
        database(activity).loadSetlistSongNotes(friday);
        // Reloading from the database shows that Friday's note for Caravan, keyed by the song's
        // index, survives the bookmark's deletion.
        assertEquals("Slow intro", friday.songStyles.get(caravan.index).name);
    }

    @Test
    public void swapFileFromTheSongMenuPutsTheChosenFileInTheSong() throws Exception {
        MainActivity activity = startOnGroups();
        // The swap item starts the file chooser instead of a dialog, so rowMenu returns null.
        assertNull(songMenu(activity, "Blue Bossa", ViewIds.ab_swap_file));
        java.io.File pdf = pdf("Blue Bossa v2.pdf", 2);
        android.app.Dialog swap = choose(activity, pdf);
        // The swap dialog names the chosen file.
        assertEquals(pdf.getName(), ((android.widget.TextView) swap.findViewById(ViewIds.newFileValue)).getText().toString());
        press(swap, android.content.DialogInterface.BUTTON_POSITIVE);
        Song song = song(activity, "Blue Bossa");
        // The pages reload on their own thread.
        waitFor(() -> song.totalPages == 2);
        // The new file is kept under the storage folder set in storageInCache and exists there, so
        // the song no longer depends on the temporary file it came from.
        assertTrue(song.songs.get(0).getFilePath(), song.songs.get(0).getFilePath().startsWith(activity.getCacheDir().getPath()));
        assertTrue(new java.io.File(song.songs.get(0).getFilePath()).exists());
        assertEquals(2, song.totalPages);
    }

    /** Every text of the dialog reads on the dialog's own (dark) background. */
    static void assertTextsRead(String name, android.app.Dialog dialog) {
        // Each text is checked against the dialog theme's background colour. The dialog is then
        // dismissed, so the next dialog becomes the latest one.
        PanelTextJobsTest.assertReadable(name, dialog.getWindow().getDecorView(), PanelTextJobsTest.themeBackground(dialog.getContext()));
        dialog.dismiss();
    }

    @Test
    public void deleteSwapAndWriteDialogsReadOnTheDarkDialog() throws Exception {
        // The song's PDF is placed in the files folder before launch, so its file exists when the
        // dialogs open.
        java.nio.file.Files.copy(pdf("Nocturne.pdf", 1).toPath(), new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "Nocturne.pdf").toPath());
        MainActivity activity = start("Nocturne");
        assertTextsRead("delete", songMenu(activity, "Nocturne", ViewIds.ab_delete_song));
        // The chooser started by the swap item is answered by choose on the next line.
        songMenu(activity, "Nocturne", ViewIds.ab_swap_file);
        assertTextsRead("swap", choose(activity, pdf("Nocturne v2.pdf", 2)));
        // The annotation editor's more-options menu, item 9, opens the write dialog.
        com.quabevel.mobilesheetspro.ui.annotations.AnnotationsActivity editor = Robolectric.buildActivity(com.quabevel.mobilesheetspro.ui.annotations.AnnotationsActivity.class,
                new Intent(activity, com.quabevel.mobilesheetspro.ui.annotations.AnnotationsActivity.class)
                        .putExtra(com.quabevel.mobilesheetspro.ui.annotations.AnnotationsActivity.EXTRA_SONG_ID, song(activity, "Nocturne").index)).setup().get();
        // The more-options button opens a popup whose list is clicked at position 9.
        editor.findViewById(ViewIds.btnMoreOptions).performClick();
        ((android.widget.ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 9, 0);
        idle();
        assertTextsRead("write", ShadowDialog.getLatestDialog());
    }

    static java.io.File pdf(String name, int pages) throws Exception {
        // Each call makes a new temporary folder, so two calls with the same name never collide.
        java.io.File pdf = new java.io.File(java.nio.file.Files.createTempDirectory("pick").toFile(), name);
        // The document is closed by try-with-resources after saving, so the file is complete when
        // it is returned.
        try (org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument()) {
            for (int i = 0; i < pages; i++)
                doc.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            doc.save(pdf);
        }
        return pdf;
    }

    /** Hands the file to the chooser that the menu item started, as the chooser returns it. */
    static android.app.Dialog pick(MainActivity activity, int itemId, java.io.File file) throws InterruptedException {
        ActionBarManager bar = activity.getLibraryPanel();
        // The main menu item starts the chooser that choose then answers.
        bar.selectItem(bar.mainMenu.findItem(itemId));
        return choose(activity, file);
    }

    /** Hands the file to the chooser that the activity started last, and returns the dialog that opens then. */
    static android.app.Dialog choose(MainActivity activity, java.io.File file) throws InterruptedException {
        // The chooser intent is taken from the started-activity queue and answered with RESULT_OK.
        // Its EXTRA_RESULTS list holds one local file, as the chooser library returns it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        ArrayList<group.pals.android.lib.ui.filechooser.remote.ChooserFile> files = new ArrayList<>();
        files.add(new group.pals.android.lib.ui.filechooser.remote.LocalFile(file));
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK,
                new Intent().putExtra(group.pals.android.lib.ui.filechooser.FileChooserActivity.EXTRA_RESULTS, files));
        // If the result opens no dialog, the dialog returned is whichever one was shown last
        // before.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void localFileImportAsksItsSettingsAndAddsTheSong() throws Exception {
        MainActivity activity = start("Autumn Leaves");
        android.app.Dialog settings = pick(activity, ViewIds.ab_local_file, pdf("Solar.pdf", 3));
        android.widget.EditText title = settings.findViewById(ViewIds.titleEdit);
        // The title is offered from the file name without its extension.
        assertEquals("Solar", title.getText().toString());
        title.setText("Solar lead sheet");
        press(settings, android.content.DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> song(activity, "Solar lead sheet") != null);
        // The new song counts the three pages of the chosen PDF.
        assertEquals(3, song(activity, "Solar lead sheet").totalPages);
    }

    @Test
    public void importIndexOfAPdfMakesASongOfEachBookmark() throws Exception {
        MainActivity activity = start("Autumn Leaves");
        java.io.File book = pdf("Fake book.pdf", 3);
        try (org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.Loader.loadPDF(book)) {
            org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline outline =
                    new org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline();
            String[] titles = {"Intro", "Ballad"};
            for (int i = 0; i < 2; i++) {
                org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem item =
                        new org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem();
                item.setTitle(titles[i]);
                // Bookmarks point at pages 0 and 2 of three. So Intro takes pages 0 to 1, two
                // pages, and Ballad takes page 2, one page, as asserted at the end.
                item.setDestination(doc.getPage(i * 2));
                outline.addLast(item);
            }
            doc.getDocumentCatalog().setDocumentOutline(outline);
            // The outline is saved into the same file before it is picked.
            doc.save(book);
        }
        // The first dialog shown after picking is a progress dialog. The wait below lasts until
        // the reading is done and it closes.
        android.app.Dialog progress = pick(activity, ViewIds.ab_import_index, book);
        waitFor(() -> !progress.isShowing());
        assertTrue(!progress.isShowing());
        // The index dialog is taken as the one listed just before the progress dialog in
        // Robolectric's list of shown dialogs.
        android.app.Dialog index = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().indexOf(progress) - 1);
        index.findViewById(ViewIds.btnSelectAll).performClick();
        press(index, android.content.DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> song(activity, "Ballad") != null);
        assertEquals(2, song(activity, "Intro").totalPages);
        assertEquals(1, song(activity, "Ballad").totalPages);
    }

    @Test
    public void exportFilesAsksTheExportOptionsAndWritesTheSongsFile() throws Exception {
        MainActivity activity = startOnGroups();
        // A two-page PDF at the song's file path gives the export real content to write.
        java.nio.file.Files.copy(pdf("x.pdf", 2).toPath(), song(activity, "Blue Bossa").songs.get(0).getFile().toPath());
        // The export item starts a chooser, which is answered with a folder.
        songMenu(activity, "Blue Bossa", ViewIds.ab_export_files_local);
        java.io.File folder = java.nio.file.Files.createTempDirectory("export").toFile();
        android.app.Dialog options = choose(activity, folder);
        android.widget.TextView name = options.findViewById(ViewIds.tvName);
        // The offered file name is the song title plus ".pdf".
        assertEquals("Blue Bossa.pdf", name.getText().toString());
        name.setText("Bossa for the gig.pdf");
        press(options, android.content.DialogInterface.BUTTON_POSITIVE);
        // The export ends with a dialog that shows results, which is what the wait looks for.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(ViewIds.resultsText) != null);
        // The folder holds exactly one file, under the edited name.
        assertEquals("[Bossa for the gig.pdf]", java.util.Arrays.toString(folder.list()));
    }

    @Test
    public void swappingInALockedPdfAsksItsPasswordAndOpensIt() throws Exception {
        MainActivity activity = startOnGroups();
        java.io.File locked = pdf("Locked.pdf", 3);
        try (org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.Loader.loadPDF(locked)) {
            // The PDF is saved with an owner password and a user password, so opening it needs the
            // user password that the test types later.
            doc.protect(new org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy("owner", "secret",
                    new org.apache.pdfbox.pdmodel.encryption.AccessPermission()));
            doc.save(locked);
        }
        songMenu(activity, "Blue Bossa", ViewIds.ab_swap_file);
        choose(activity, locked);
        // The latest dialog after choose is the swap dialog; confirming it starts reading the
        // locked file.
        press(ShadowDialog.getLatestDialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(ViewIds.passwordTextBox) != null);
        android.app.Dialog password = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) password.findViewById(ViewIds.passwordTextBox)).setText("secret");
        press(password, android.content.DialogInterface.BUTTON_POSITIVE);
        Song song = song(activity, "Blue Bossa");
        // Three pages counted means the file was opened with the password.
        waitFor(() -> song.totalPages == 3);
        assertEquals(3, song.totalPages);
    }


    @Test
    public void quickFindListsTheMatchingSongsAndHandsOnTheChosenOne() throws Exception {
        MainActivity activity = startOnGroups();
        // A one-slot array lets the listener lambda hand the chosen song back to the test.
        Song[] chosen = new Song[1];
        // As the reader's quick action bar opens it.
        com.quabevel.mobilesheetspro.dialogs.QuickFindDialog find = new com.quabevel.mobilesheetspro.dialogs.QuickFindDialog(
                activity, (CoreApplication) activity.getApplication(), "Find song", (song, position) -> chosen[0] = song);
        find.show();
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(ViewIds.searchEdit)).setText("bossa");
        // The clock is moved on one second, so filtering work that the search field posts with a
        // delay can run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        android.widget.ListView songs = dialog.findViewById(ViewIds.listItems);
        // Lower-case "bossa" must keep Blue Bossa and drop Caravan.
        assertTrue(listed(songs, new ArrayList<>()).toString(), !listed(songs, new ArrayList<>()).contains("Caravan"));
        for (int i = 0; i < songs.getAdapter().getCount(); i++)
            if (StartJobsTest.shownTexts(songs.getAdapter().getView(i, null, songs), new ArrayList<>()).contains("Blue Bossa"))
                songs.performItemClick(null, i, i);
        // Clicking the row passes its song straight to the listener.
        assertEquals("Blue Bossa", chosen[0].title);
    }

    @Test
    public void quickFindSortsASongAddedOrRenamedThisSessionByItsTitle() throws Exception {
        MainActivity activity = start("Alpha", "Beta");
        SongDatabase db = database(activity);
        // A placeholder, saved as the setlist panel saves one.
        Song draft = new Song();
        draft.title = "Break";
        draft.addSong(new PdfHandle("", -1, 5, "1-1", 0L, 0L), false);
        // The placeholder has a handle with an empty path and no groups, so every group list
        // passed is null.
        db.saveSong(null, null, null, null, null, null, draft.songs, draft.annotations, draft.pages, null, null, null, null, draft);
        // "Beta" renamed, as the song editor writes the edit back into the library's song.
        Song renamed = new Song();
        // The copy is renamed, then copied back into the library's Beta, as the editor writes an
        // edit back.
        renamed.copyFrom(song(activity, "Beta"));
        renamed.title = "Aaron";
        song(activity, "Beta").copyFrom(renamed);
        new com.quabevel.mobilesheetspro.dialogs.QuickFindDialog(activity, (CoreApplication) activity.getApplication(), "Find song", (song, position) -> { }).show();
        idle();
        android.widget.ListView songs = ShadowDialog.getLatestDialog().findViewById(ViewIds.listItems);
        // Aaron sorts before Alpha and Break after B, so the list orders songs by their current
        // titles, including the placeholder added and the song renamed this session. The letters
        // and empty strings are other texts the rows show.
        assertEquals("[A, Aaron, , Alpha, , B, Break, ]", listed(songs, new ArrayList<>()).toString());
    }

    @Test
    public void smartButtonDialogLoadsTheSongFoundForItAndHandsOnTheButton() throws Exception {
        MainActivity activity = startOnGroups();
        // The array holds the button passed to onButtonUpdated.
        com.quabevel.mobilesheetspro.database.DrawElement[] saved = new com.quabevel.mobilesheetspro.database.DrawElement[1];
        // As the reader's smart button window opens it for a new button.
        com.quabevel.mobilesheetspro.dialogs.SmartButtonDialog buttonDialog = new com.quabevel.mobilesheetspro.dialogs.SmartButtonDialog(
                activity, (CoreApplication) activity.getApplication(), song(activity, "Blue Bossa"),
                new com.quabevel.mobilesheetspro.dialogs.SmartButtonDialog.SmartButtonListener() {
                    public void onButtonSaved(com.quabevel.mobilesheetspro.database.DrawElement original, com.quabevel.mobilesheetspro.database.DrawElement working) {
                    }

                    public void onButtonUpdated(com.quabevel.mobilesheetspro.database.DrawElement working, com.quabevel.mobilesheetspro.database.DrawElement original) {
                        saved[0] = working;
                    }
                });
        buttonDialog.show();
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) dialog.findViewById(ViewIds.spinnerAction)).setSelection(7);
        idle();
        // Find Song opens a song list, and clicking Caravan's row fills the dialog's song name.
        dialog.findViewById(ViewIds.btnFindSong).performClick();
        idle();
        android.app.Dialog find = ShadowDialog.getLatestDialog();
        android.widget.ListView songs = find.findViewById(ViewIds.listItems);
        for (int i = 0; i < songs.getAdapter().getCount(); i++)
            if (StartJobsTest.shownTexts(songs.getAdapter().getView(i, null, songs), new ArrayList<>()).contains("Caravan"))
                songs.performItemClick(null, i, i);
        assertEquals("Caravan", ((android.widget.TextView) dialog.findViewById(ViewIds.labelSongName)).getText().toString());
        ((android.widget.EditText) dialog.findViewById(ViewIds.editLabel)).setText("To Caravan");
        press(dialog, android.content.DialogInterface.BUTTON_POSITIVE);
        // The label text is stored in fontName, and paramA takes Caravan's index, as the dialog
        // fills them.
        assertEquals("To Caravan", saved[0].fontName);
        assertEquals(7, saved[0].kind);
        assertEquals(song(activity, "Caravan").index, saved[0].paramA);
    }

    @Test
    public void reimportedSongAsksHowToResolveTheMatch() throws Exception {
        MainActivity activity = startOnGroups();
        // A two-page PDF is written at the song's file path, so the exported file carries real
        // pages.
        java.nio.file.Files.copy(pdf("x.pdf", 2).toPath(), song(activity, "Blue Bossa").songs.get(0).getFile().toPath());
        songMenu(activity, "Blue Bossa", ViewIds.ab_export_msf_local);
        // The chooser is answered with a path that does not exist yet; the wait lasts until the
        // export creates it.
        java.io.File msf = new java.io.File(java.nio.file.Files.createTempDirectory("msf").toFile(), "Blue Bossa.msf");
        press(choose(activity, msf), android.content.DialogInterface.BUTTON_POSITIVE);
        waitFor(msf::exists);
        assertTrue(msf.exists());
        // Importing the exported file back through the local file item asks its settings first.
        // Confirming them runs into a song that matches.
        press(pick(activity, ViewIds.ab_local_file, msf), android.content.DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(ViewIds.listConflictActions) != null);
        android.app.Dialog conflict = ShadowDialog.getLatestDialog();
        // The conflict text is the match message formatted with the title.
        assertTrue(StartJobsTest.shownTexts(conflict.getWindow().getDecorView(), new ArrayList<>()).contains(activity.getString(StringResourceIds.song_match_found, "Blue Bossa")));
        // The first action, preselected, keeps the library's song and adds the imported one beside it.
        press(conflict, android.content.DialogInterface.BUTTON_POSITIVE);
        // Two songs titled Blue Bossa show that the import was added beside the library's song.
        waitFor(() -> copies(activity, "Blue Bossa") == 2);
        assertEquals(2, copies(activity, "Blue Bossa"));
    }
}
