/*
 * Drives the group screens the way a user would under Robolectric, then checks the database file
 * itself. Each test seeds a freshly emptied database and acts through a dialog, the library
 * activity or the tabbed group editor. It then closes the database and reopens it, so only what
 * was saved is read back. The helpers open the database, save songs, replay a started editor
 * intent into a built activity, find list rows by their text and answer the newest dialog. Work
 * the screens post to the main looper runs only when a test idles it, and saves that finish later
 * are awaited by polling the looper with short sleeps.
 */
package com.quabevel.mobilesheetspro.ui.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quabevel.mobilesheetspro.actions.GroupDialogs;
import com.quabevel.mobilesheetspro.actions.LibraryGroupPage;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.adapter.SectionedListAdapter;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.Artist;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AppSettings;

import android.content.Intent;

import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Group jobs: renaming a group through GroupDialogs' name dialog; editing a setlist opened from the library; the tabbed editor's groups. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    /**
     * The application context, set before each test; the database file, open() and the casts to
     * CoreApplication all go through it.
     */
    private Context context;

    @Before
    public void fresh() {
        context = RuntimeEnvironment.getApplication();
        // Deleting the file makes each test start from an empty database rather than from one a
        // previous test left behind.
        context.deleteDatabase(AppSettings.databaseFile);
        // Static fields keep their values from test to test in one run, so these settings are put
        // back to their starting values.
        AppSettings.statusFlags = 0;
        com.quabevel.mobilesheetspro.settings.LibrarySettings.createdDatabaseDefaults = false;
    }

    /**
     * Loads the database file into memory; called again after closeDatabase, it shows exactly what
     * reached the file.
     */
    private SongDatabase open() {
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        // The helper is built around the database before the reload reads it, and the reload must
        // report success.
        assertTrue(db.reloadAll());
        return db;
    }

    /**
     * Opens the rename dialog for a group and returns it once the main looper has run. ran is a
     * one-element array because a lambda may only capture effectively final locals, and the
     * callback sets ran[0] so the test can see the rename complete.
     */
    private AlertDialog showRename(AppCompatActivity activity, SongDatabase db, Collection group, boolean[] ran) {
        GroupDialogs.renameGroup(activity, db, group, "Collection", () -> ran[0] = true);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void renamedCollectionIsSavedUnderItsNewName() {
        SongDatabase db = open();
        Collection group = db.addCollection("Classics");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        boolean[] ran = {false};
        AlertDialog dialog = showRename(activity, db, group, ran);
        ((EditText) dialog.findViewById(ViewIds.nameEditText)).setText("Baroque");
        // Confirming with the new name must run the completion callback, which the assertion below
        // checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ran[0]);
        // Closing and reopening shows that the new name reached the database and not only the
        // in-memory group.
        db.closeDatabase();

        db = open();
        assertNotNull(db.findItemByColumn(group.getTypeInfo(), "Baroque", group.getTypeId()));
        // The old name must not linger beside the new one.
        assertNull(db.findItemByColumn(group.getTypeInfo(), "Classics", group.getTypeId()));
    }

    /**
     * Saves a new song with one PDF, whose path is built from the title so each title gets its own
     * file, and returns the stored song. Only the draft's songs and pages lists are non-empty
     * among the lists passed to saveSong.
     */
    private Song saveSong(SongDatabase db, String title) {
        Song draft = new Song();
        draft.title = title;
        draft.addSong(new PdfHandle("/music/" + title + ".pdf", 0, 1, "1-2", 100, 5), false);
        return db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft);
    }

    @Test
    public void reorderedSetlistIsSavedAndRecreatedEditorKeepsIt() {
        SongDatabase db = open();
        // A setlist created first means Friday is not the first one, so the editor showing Friday
        // proves it opened the setlist named by the id extra.
        db.createSetlist("Other");
        Setlist setlist = db.createSetlist("Friday");
        for(String title : new String[]{"A", "B", "C"})
            assertTrue(db.addAttachmentTo(setlist, saveSong(db, title)));
        ((CoreApplication) context).database = db;
        // The test's database is placed on the application object before the editor activity is
        // built from this intent.
        Intent intent = new Intent(context, GroupEditorTabActivity.class);
        intent.putExtra("com.quabevel.mobilesheetspro.ui.group.GroupEditorActivity.GroupId", setlist.id);
        // Type id 0 is the one this file uses with setlists; openTab(db, 0) opens the setlist tab
        // as well.
        intent.putExtra("com.quabevel.mobilesheetspro.ui.group.GroupEditorActivity.GroupTypeId", 0);
        ActivityController<GroupEditorTabActivity> controller = Robolectric.buildActivity(GroupEditorTabActivity.class, intent).setup();
        // Recreating the activity, as on a configuration change, must leave the editor still
        // showing Friday.
        controller.recreate();
        GroupEditor editor = controller.get().groupEditor;
        assertEquals("Friday", editor.currentGroup.toString());
        // Moving the first song to index 2 turns A B C into B C A, which the reopened database
        // must hold.
        editor.drop(0, 2);
        editor.saveGroup();
        // Saving ends with the activity finishing. The loop runs the main looper and sleeps until
        // it does, giving up after 1500 rounds of 20 ms, about 30 seconds, and the assertion then
        // fails.
        for(int i = 0; i < 1500 && !controller.get().isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch(InterruptedException e) { }
        }
        assertTrue(controller.get().isFinishing());
        db.closeDatabase();

        db = open();
        // After the reopen the setlist is looked up by name, and its songs are read in their
        // stored order.
        Setlist back = (Setlist) db.findItemByColumn(setlist.getTypeInfo(), "Friday", setlist.getTypeId());
        StringBuilder order = new StringBuilder();
        for(Song song : back.getSongs())
            order.append(song.title);
        assertEquals("BCA", order.toString());
    }

    @Test
    public void emptyNameIsRefused() {
        SongDatabase db = open();
        Collection group = db.addCollection("Classics");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        boolean[] ran = {false};
        AlertDialog dialog = showRename(activity, db, group, ran);
        EditText name = dialog.findViewById(ViewIds.nameEditText);
        // The dialog opens filled with the group's current name.
        assertEquals("Classics", name.getText().toString());
        name.setText("");
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // With an empty name the OK button is disabled, and a single character is enough to enable
        // it again.
        assertFalse(ok.isEnabled());
        name.setText("B");
        assertTrue(ok.isEnabled());
    }

    @Test
    public void setlistWithASongAddedBySearchAndOneRemovedIsSaved() {
        SongDatabase db = open();
        Setlist setlist = db.createSetlist("Gig");
        for(String title : new String[]{"Alpha", "Bravo", "Charlie"})
            assertTrue(db.addAttachmentTo(setlist, saveSong(db, title)));
        // Delta is saved in the library but not in the setlist, so it can only reach the setlist
        // through the editor's search.
        saveSong(db, "Delta");
        // Closed so the library activity loads what was written here; the database it loads is
        // taken from the application object once it has started.
        db.closeDatabase();
        shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity library = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The library builds its menu controller later, so the looper is run for up to 1200 rounds
        // of 25 ms, about 30 seconds, until the controller exists.
        for(int i = 0; i < 1200 && library.getMenuController() == null; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(25); } catch(InterruptedException e) { }
        }
        db = ((CoreApplication) context).database;
        ((LibraryGroupPage) library.getMenuController().getTab(2).fragment).showGroupInfo(db.setlists.get(0));
        // Robolectric records the editor the library tried to start for a result without starting
        // it, so that intent is used to build the editor here.
        Intent intent = shadowOf(library).getNextStartedActivityForResult().intent;
        GroupEditorTabActivity activity = Robolectric.buildActivity(GroupEditorTabActivity.class, intent).setup().get();
        GroupEditor editor = activity.groupEditor;
        EditText search = editor.filterController.getSearchEditText();
        search.setText("delta");
        // Advancing the main looper's clock by a second lets work delayed by the text change run
        // before the editor action is sent.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The lowercase search found Delta and appended it after Charlie; removing index 0 drops
        // Alpha and leaves Bravo, Charlie and Delta.
        assertTrue(editor.removeSongAt(0));
        editor.saveGroup();
        for(int i = 0; i < 1500 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch(InterruptedException e) { }
        }
        assertTrue(activity.isFinishing());
        // The editor's result is handed back to the library as the system would on return.
        shadowOf(library).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The library's in-memory setlist already holds Delta in third place once the result is
        // delivered.
        assertEquals("Delta", db.setlists.get(0).songs.get(2).title);
        db.closeDatabase();

        db = open();
        Setlist back = (Setlist) db.findItemByColumn(setlist.getTypeInfo(), "Gig", setlist.getTypeId());
        StringBuilder order = new StringBuilder();
        for(Song song : back.getSongs())
            order.append(song.title).append(' ');
        assertEquals("Bravo Charlie Delta ", order.toString());
    }

    /**
     * Opens the tabbed editor on the given tab through GroupDialogs, replays the started intent
     * into a built activity and returns that tab fragment's editor. Tab 0 holds setlists and tab 2
     * artists in the tests below.
     */
    private GroupEditor openTab(SongDatabase db, int tab) {
        ((CoreApplication) context).database = db;
        AppCompatActivity library = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        GroupDialogs.openGroupEditor(library, tab, -1);
        Intent intent = shadowOf(library).getNextStartedActivityForResult().intent;
        GroupEditorTabActivity activity = Robolectric.buildActivity(GroupEditorTabActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return ((GroupEditorFragmentBase) activity.tabManager.getTab(tab).fragment).groupEditor;
    }

    /**
     * Finds the first row whose item's song, turned into a string, equals the text, skipping rows
     * with no item; returns -1 when no row matches.
     */
    private int rowOf(android.widget.ListView list, String text) {
        SectionedListAdapter adapter = (SectionedListAdapter) list.getAdapter();
        for(int i = 0; i < adapter.getCount(); i++)
            if(adapter.getItemAt(i) != null && text.equals(String.valueOf(adapter.getItemAt(i).song)))
                return i;
        return -1;
    }

    @Test
    public void artistTabAddsALibrarySongToAnArtist() {
        SongDatabase db = open();
        Artist artist = db.addArtist("Miles");
        assertTrue(db.addAttachmentTo(artist, saveSong(db, "Alpha")));
        saveSong(db, "Bravo");
        GroupEditor editor = openTab(db, 2);
        int row = rowOf(editor.groupListView, "Miles");
        // Clicking the artist's row makes it the group being edited, so the song clicked next is
        // added to that artist.
        editor.groupListView.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        int song = rowOf(editor.allSongsList, "Bravo");
        editor.allSongsList.performItemClick(null, song, song);
        editor.saveGroup();
        // Waits until the editor's dirty flag clears after saving, polling for up to 1500 rounds
        // of 20 ms; the reopened database then tells whether the save landed.
        for(int i = 0; i < 1500 && editor.dirty; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch(InterruptedException e) { }
        }
        db.closeDatabase();

        db = open();
        Artist back = (Artist) db.findItemByColumn(artist.getTypeInfo(), "Miles", artist.getTypeId());
        StringBuilder titles = new StringBuilder();
        for(Song s : back.songs)
            titles.append(s.title).append(' ');
        // The song already attached comes first, and the added one follows it.
        assertEquals("Alpha Bravo ", titles.toString());
    }

    private void longPress(android.widget.ListView list, int row) {
        // The long-click listener is called directly with no row view, and the looper is then run
        // so the context menu it opens is ready.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Types a name into the newest dialog's name field and confirms it, as the copy and add
     * actions ask for a name.
     */
    private void enterName(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.nameEditText)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void copiedArtistShowsUnderItsNameWithItsSongs() {
        SongDatabase db = open();
        Artist artist = db.addArtist("Miles");
        assertTrue(db.addAttachmentTo(artist, saveSong(db, "Alpha")));
        GroupEditor editor = openTab(db, 2);
        longPress(editor.groupListView, rowOf(editor.groupListView, "Miles"));
        // Copy is chosen from the context menu the long press opened; it asks for the new group's
        // name.
        editor.actionBarHost.selectItem(editor.contextMenu.findItem(ViewIds.ab_copy_group));
        ShadowLooper.idleMainLooper();
        enterName("Miles Davis");
        assertTrue(rowOf(editor.groupListView, "Miles Davis") >= 0);
        db.closeDatabase();

        db = open();
        Artist copy = (Artist) db.findItemByColumn(artist.getTypeInfo(), "Miles Davis", artist.getTypeId());
        assertEquals(1, copy.songs.size());
        assertEquals("Alpha", copy.songs.get(0).title);
        // The original artist stays beside its copy.
        assertNotNull(db.findItemByColumn(artist.getTypeInfo(), "Miles", artist.getTypeId()));
    }

    @Test
    public void deletedSetlistGoes() {
        SongDatabase db = open();
        assertTrue(db.addAttachmentTo(db.createSetlist("Gig"), saveSong(db, "Alpha")));
        GroupEditor editor = openTab(db, 0);
        longPress(editor.groupListView, rowOf(editor.groupListView, "Gig"));
        editor.actionBarHost.selectItem(editor.contextMenu.findItem(ViewIds.ab_delete_group));
        // The delete confirmation is a framework AlertDialog, unlike the AppCompat name dialogs,
        // and is cast to that class.
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(-1, rowOf(editor.groupListView, "Gig"));
        db.closeDatabase();
        // The reopened database must hold no setlists at all.
        assertTrue(open().setlists.isEmpty());
    }

    @Test
    public void deletedArtistGoesAndCreatedArtistComes() {
        SongDatabase db = open();
        Artist artist = db.addArtist("Miles");
        assertTrue(db.addAttachmentTo(artist, saveSong(db, "Alpha")));
        GroupEditor editor = openTab(db, 2);
        longPress(editor.groupListView, rowOf(editor.groupListView, "Miles"));
        editor.actionBarHost.selectItem(editor.contextMenu.findItem(ViewIds.ab_delete_group));
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(-1, rowOf(editor.groupListView, "Miles"));
        // The add item asks for a name through the same name dialog that enterName answers.
        editor.actionBarHost.selectItem(editor.addGroupItem);
        ShadowLooper.idleMainLooper();
        enterName("Bird");
        assertTrue(rowOf(editor.groupListView, "Bird") >= 0);
        db.closeDatabase();

        db = open();
        assertNull(db.findItemByColumn(artist.getTypeInfo(), "Miles", artist.getTypeId()));
        assertNotNull(db.findItemByColumn(artist.getTypeInfo(), "Bird", artist.getTypeId()));
    }
}
