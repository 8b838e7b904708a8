/*
 * Drives the library screen's tabs, group pages and action-bar menus against a small seeded
 * library, then checks the outcome by reopening the database. Setup writes the songs, the
 * collection and the setlist through a separate connection, closes it, and only then starts the
 * main screen. Tests reach rows through click, which finds a row by its shown text, and menu items
 * through pick or the panel's selectItem. After each step, idle lets queued main-thread work and
 * the app's own threads run. Checks read a fresh connection from open, so they see only what was
 * saved.
 */
package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.quabevel.mobilesheetspro.actions.BaseSongListFragment;
import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The song list's and group pages' actions, on a library of three songs rated 1, 2 and 3 stars,
 * "Autumn Leaves" and "Caravan" in the collection "Standards", "Caravan" in the setlist "Friday".
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryActionsJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void start() throws InterruptedException {
        // Storage goes to the cache directory and write access is granted before any database is
        // opened.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("storage_dir", context.getCacheDir().getPath()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SongDatabase db = open();
        Collection standards = new Collection("Standards");
        String[] titles = {"Autumn Leaves", "Blue Bossa", "Caravan"};
        for (int i = 0; i < titles.length; i++) {
            Song draft = new Song();
            draft.title = titles[i];
            // Page counts become 1, 2 and 3 in seed order.
            draft.pageCount = i + 1;
            draft.addSong(new PdfHandle(context.getFilesDir() + "/" + draft.title + ".pdf", 0, 1, "1", 100, 5), false);
            Song song = db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>(), draft);
            // Index 1 is Blue Bossa, so the collection gets Autumn Leaves and Caravan. Index 2,
            // Caravan, also goes into a newly created setlist Friday, which therefore holds only
            // that song.
            if (i != 1)
                standards.songs.add(song);
            if (i == 2)
                db.addAttachmentTo(db.createSetlist("Friday"), song);
        }
        db.saveCollectionWithSongs(standards);
        db.closeDatabase();
        LibraryJobsTest.showAllTabs(context);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 400 times, 25 ms apart (about 10 s), until the menu controller exists and
        // the app's database holds songs, since the tests need both.
        for (int i = 0; i < 400 && (activity.getMenuController() == null || ((CoreApplication) activity.getApplication()).database.songs.isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        idle();
    }

    /** Runs the main looper a few times, with the app's own threads let run between. */
    private static void idle() throws InterruptedException {
        // Five rounds of about 25 ms each, roughly 125 ms in all; work that takes longer is not
        // waited for.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private SongDatabase open() {
        SongDatabase db = new SongDatabase(context, null);
        // The helper is built for its effect on db and its reference is dropped; reloadAll then
        // reads what is saved.
        new DatabaseHelper(context, db, new DatabaseOptions());
        db.reloadAll();
        return db;
    }

    /** Shows a tab and returns the list of its songs (the group list's songs once a group is open). */
    private ListView tab(int index, String group) throws InterruptedException {
        TabManager.Tab tab = activity.getMenuController().getTab(index);
        activity.getMenuController().selectTab(tab);
        idle();
        if (group == null)
            return tab.fragment.getView().findViewById(((BaseSongListFragment) tab.fragment).getListViewId());
        ListView groups = tab.fragment.getView().findViewById(ViewIds.groupListView);
        click(groups, group, false);
        return tab.fragment.getView().findViewById(ViewIds.libraryListView);
    }

    private void click(ListView list, String title, boolean longPress) throws InterruptedException {
        // Each row is built afresh through the adapter, so rows scrolled out of view are found
        // too; the first row whose texts contain the title is used.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (StartJobsTest.shownTexts(row, new ArrayList<>()).contains(title)) {
                // A long press calls the listener directly with no row view, which the tests use
                // to start a selection; a plain click goes through performItemClick.
                if (longPress)
                    list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
                else
                    list.performItemClick(row, i, i);
                break;
            }
        }
        // If no row matches, nothing is clicked and the method still idles, so a wrong title only
        // shows up in a later assertion.
        idle();
    }

    /** Picks an item of the action bar's menu (or of its selection menu) and returns the dialog it opens. */
    private Dialog pick(boolean cab, int itemId) throws InterruptedException {
        ActionBarManager bar = activity.getLibraryPanel();
        // The latest dialog is remembered so the check below fails if the menu item opened no new
        // dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        bar.selectItem((cab ? bar.cabMenu : bar.mainMenu).findItem(itemId));
        idle();
        assertTrue(ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    private static void ok(Dialog dialog, String name) {
        if (name != null)
            ((EditText) dialog.findViewById(ViewIds.nameEditText)).setText(name);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs)
            titles.add(song.title);
        return titles;
    }

    @Test
    public void songRemovedOnItsCollectionsPageLeavesTheCollection() throws Exception {
        // Opens tab 3 with Standards shown; the long press selects Caravan.
        click(tab(3, "Standards"), "Caravan", true);
        // With the collection open, its page takes the song out at once, without a choice of groups.
        activity.getLibraryPanel().selectItem(activity.getLibraryPanel().cabMenu.findItem(ViewIds.ab_remove_song_collection));
        idle();
        // The only collection seeded sits at index 0.
        assertEquals(List.of("Autumn Leaves"), titles(open().collections.get(0).songs));
    }

    @Test
    public void songsRemovedTogetherOnTheirSetlistsPageAreTheChosenOnes() throws Exception {
        SongDatabase db = ((CoreApplication) activity.getApplication()).database;
        // Added through the app's live database, so the open screen shows all three songs in
        // Friday; each add must report success.
        for (Song song : db.songs)
            if (!song.title.equals("Caravan"))
                assertTrue(db.addAttachmentTo(db.setlists.get(0), song));
        ListView songs = tab(2, "Friday");
        // The long press starts the selection with Autumn Leaves, and the plain click adds Blue
        // Bossa to it.
        click(songs, "Autumn Leaves", true);
        click(songs, "Blue Bossa", false);
        activity.getLibraryPanel().selectItem(activity.getLibraryPanel().cabMenu.findItem(ViewIds.ab_remove_song_setlist));
        idle();
        assertEquals(List.of("Caravan"), titles(open().setlists.get(0).songs));
    }

    @Test
    public void setlistCreatedFromAChosenSongHoldsIt() throws Exception {
        click(tab(1, null), "Blue Bossa", true);
        ok(pick(true, ViewIds.ab_create_setlist_from_songs), "Encore");
        SongDatabase db = open();
        assertEquals(2, db.setlists.size());
        // Friday must still hold only Caravan beside the new setlist.
        for (Setlist setlist : db.setlists)
            assertEquals(setlist.toString(), setlist.toString().equals("Encore") ? List.of("Blue Bossa") : List.of("Caravan"), titles(setlist.songs));
    }

    @Test
    public void songListSortedByRatingIsListedInThatOrderAndKept() throws Exception {
        ListView songs = tab(1, null);
        Dialog sort = pick(false, ViewIds.ab_sort);
        ((android.widget.CheckBox) sort.findViewById(ViewIds.checkAscending)).setChecked(false);
        ListView fields = sort.findViewById(ViewIds.bottomList);
        // Choosing row 5 of the field list applies the sort, with no OK button pressed.
        fields.performItemClick(null, 5, 5);
        idle();
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < songs.getAdapter().getCount(); i++)
            StartJobsTest.shownTexts(songs.getAdapter().getView(i, null, songs), listed);
        // Drops any other text the rows show, keeping the titles in list order.
        listed.retainAll(List.of("Autumn Leaves", "Blue Bossa", "Caravan"));
        // Descending order on that field gives the reverse of seed order, and the choice is stored
        // as 9.
        assertEquals(List.of("Caravan", "Blue Bossa", "Autumn Leaves"), listed);
        assertEquals(9, PreferenceManager.getDefaultSharedPreferences(context).getInt("sort_songs_by", 0));
    }

    @Test
    public void placeholderFromTheMenuIsSavedAsASongWithoutAFile() throws Exception {
        tab(1, null);
        ok(pick(false, ViewIds.ab_create_placeholder), "Intro");
        SongDatabase db = open();
        Song intro = db.songs.get(titles(db.songs).indexOf("Intro"));
        // Loads the song's data before its first file entry is read.
        db.loadSongData(intro);
        assertEquals("", intro.songs.get(0).getFilePath());
    }

    @Test
    public void setlistDeletedFromItsTabsMenuIsGoneAndItsSongStays() throws Exception {
        TabManager.Tab setlists = activity.getMenuController().getTab(2);
        activity.getMenuController().selectTab(setlists);
        idle();
        // The group row is long-pressed rather than opened, and the delete item is then taken from
        // the selection menu.
        click(setlists.fragment.getView().findViewById(ViewIds.groupListView), "Friday", true);
        // No name is typed; pressing OK alone confirms.
        ok(pick(true, ViewIds.ab_delete_group), null);
        SongDatabase db = open();
        assertEquals(0, db.setlists.size());
        assertEquals(3, db.songs.size());
    }
}
