/*
 * Seeds an empty database with one-page PDF songs and groups, starts MainActivity on it, shows a
 * library tab, picks Edit and builds GroupEditorTabActivity from the intent that started, then
 * drives the editor of the visible tab. waitFor and idle pump the main looper with sleeps between
 * so the app's threads can finish; rowOf finds list rows by their text, choose answers the file
 * chooser and ok confirms the latest dialog. The setup db must be closed before the app starts in
 * editFromTab, and saved results are checked by reopening it through open().
 */
package com.quabevel.mobilesheetspro.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.adapter.SectionedListAdapter;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.core.ReaderViewJobsTest;
import com.quabevel.mobilesheetspro.database.Artist;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AppSettings;

import group.pals.android.lib.ui.filechooser.FileAdapter;
import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.services.LocalFileProvider;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The tabbed group editor as the started app opens it: Edit on a group tab of the library, and
 * the editor's export items, on songs with real PDFs.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupEditorJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Folder for the songs' PDFs, made in library().
     */
    private final File music = new File(context.getFilesDir(), "music");
    /**
     * Connection used to seed data; editFromTab closes it before the app opens its own, and tests
     * reassign it from open() to read what was saved.
     */
    private SongDatabase db;
    private MainActivity library;
    /**
     * Kept so device turns can be applied to the editor.
     */
    private org.robolectric.android.controller.ActivityController<GroupEditorTabActivity> screen;

    @Before
    public void library() {
        // Drops the database file so every test starts from an empty library, points storage_dir
        // at the cache folder and grants write permission for exports.
        context.deleteDatabase(AppSettings.databaseFile);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("storage_dir", context.getCacheDir().getPath()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        music.mkdirs();
        db = open();
    }

    /**
     * Each call makes a new SongDatabase whose reloadAll must succeed, so it can read what another
     * connection saved.
     */
    private SongDatabase open() {
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        return db;
    }

    /**
     * Writes a one-page PDF named after the title and saves a song on it, passing empty lists for
     * every list argument except draft.songs and draft.pages; returns the saved Song.
     */
    private Song song(String title) throws Exception {
        File file = new File(music, title + ".pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(file);
        }
        Song draft = new Song();
        draft.title = title;
        draft.addSong(new PdfHandle(file.getPath(), 0, 1, "1", file.length(), file.lastModified()), false);
        return db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft);
    }

    /** Runs the main looper, with the app's own threads let run between, until done says so (30 s at most). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1200 rounds of 25 ms (30 s); the closing idle runs anything posted during the
        // last sleep.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle() throws InterruptedException {
        // The counter makes done false for its first four calls (0 to 3 are not above 3), so this
        // is four rounds of about 25 ms plus a final idle.
        int[] rounds = {0};
        waitFor(() -> rounds[0]++ > 3);
    }

    /** Starts the app on the saved library, shows a tab and picks Edit in the action bar: the group editor that it starts. */
    private GroupEditorTabActivity editFromTab(int tab) throws InterruptedException {
        // Frees the seeding connection, then waits for the app's menu controller and for its
        // database to list the songs.
        db.closeDatabase();
        library = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> library.getMenuController() != null && !((CoreApplication) context).database.songs.isEmpty());
        // Tab 4 is the artists tab here (its editor's groupType is 2) and tab 2 the setlists tab.
        library.getMenuController().selectTab(library.getMenuController().getTab(tab));
        idle();
        // Picks Edit from the action mode; the editor is built from the intent that this starts
        // for result.
        library.getLibraryPanel().selectItem(library.getActionMode().findItem(ViewIds.ab_edit));
        Intent intent = shadowOf(library).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(GroupEditorTabActivity.class, intent).setup();
        idle();
        return screen.get();
    }

    /** The editor of the tab in view. */
    private static GroupEditor shown(GroupEditorTabActivity editor) {
        // Matches the visible tab whose position is the host's current page; null if none matches.
        for (TabManager.Tab tab : editor.tabManager.tabs)
            if (tab.visible && tab.position == editor.actionModeHelper.getHost().getCurrentItem())
                return ((GroupEditorFragmentBase) tab.fragment).groupEditor;
        return null;
    }

    private static ArrayList<String> titles(java.util.List<Song> songs) {
        ArrayList<String> titles = new ArrayList<>();
        for (Song song : songs)
            titles.add(song.title);
        return titles;
    }

    /**
     * Compares String.valueOf of each row's song field, which matches group names as well as song
     * titles; rows whose item is null are skipped, and -1 means no row has the text.
     */
    private static int rowOf(ListView list, String text) {
        SectionedListAdapter adapter = (SectionedListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItemAt(i) != null && text.equals(String.valueOf(adapter.getItemAt(i).song)))
                return i;
        return -1;
    }

    @Test
    public void editOnTheArtistsTabOpensItsTabWhereASongAddedToAnArtistIsSaved() throws Exception {
        Artist miles = db.addArtist("Miles");
        // Only Alpha belongs to Miles, so tapping Bravo in the list of all songs adds it.
        assertTrue(db.addAttachmentTo(miles, song("Alpha")));
        song("Bravo");
        GroupEditor artists = shown(editFromTab(4));
        assertEquals(2, artists.groupType);
        int row = rowOf(artists.groupListView, "Miles");
        // Opens the group; position and id are both the row.
        artists.groupListView.performItemClick(null, row, row);
        idle();
        row = rowOf(artists.allSongsList, "Bravo");
        artists.allSongsList.performItemClick(null, row, row);
        artists.actionBarHost.selectItem(artists.saveItem);
        // The editor clears dirty once the save is done.
        waitFor(() -> !artists.dirty);

        db = open();
        Artist back = (Artist) db.findItemByColumn(miles.getTypeInfo(), "Miles", miles.getTypeId());
        assertEquals(Arrays.asList("Alpha", "Bravo"), titles(back.songs));
        db.closeDatabase();
    }

    /** Tapping a song that an artist holds takes out that song, and no other: sorted by title, as artists start, or by hand and descending. */
    @Test
    public void tappingASongOfAnArtistTakesOutThatSong() throws Exception {
        Artist miles = db.addArtist("Miles"), trane = db.addArtist("Trane");
        // Trane is sorted with sortOrder 0, descending, while Miles keeps the default; Bravo is
        // added before Alpha, so list order and title order differ.
        trane.sortOrder = 0;
        trane.ascending = false;
        assertTrue(db.updateSortFields(trane, trane.getTypeInfo()));
        for (String title : new String[]{"Bravo", "Alpha"}) {
            Song song = song(title);
            assertTrue(db.addAttachmentTo(miles, song) && db.addAttachmentTo(trane, song));
        }
        GroupEditor artists = shown(editFromTab(4));
        for (Artist artist : new Artist[]{miles, trane}) {
            int row = rowOf(artists.groupListView, artist.name);
            artists.groupListView.performItemClick(null, row, row);
            idle();
            row = rowOf(artists.allSongsList, "Bravo");
            artists.allSongsList.performItemClick(null, row, row);
            // Tapping Bravo, which each artist already holds, should remove it; saveGroup is
            // called directly rather than through the Save item.
            artists.saveGroup();
            waitFor(() -> !artists.dirty);
        }

        db = open();
        for (Artist artist : new Artist[]{miles, trane})
            assertEquals(artist.name, Arrays.asList("Alpha"), titles(((Artist) db.findItemByColumn(artist.getTypeInfo(), artist.name, artist.getTypeId())).songs));
        db.closeDatabase();
    }

    /** The rows of an artist's songs, which no selection is made in, show no checkbox. */
    @Test
    public void songRowsOfAnArtistShowNoCheckbox() throws Exception {
        Artist miles = db.addArtist("Miles");
        assertTrue(db.addAttachmentTo(miles, song("Alpha")));
        GroupEditor artists = shown(editFromTab(4));
        int row = rowOf(artists.groupListView, "Miles");
        artists.groupListView.performItemClick(null, row, row);
        idle();
        // The first visible row of the artist's songs must hide its checkbox.
        assertEquals(android.view.View.GONE, artists.groupSongList.getChildAt(0).findViewById(ViewIds.list_checkbox).getVisibility());
    }

    /** A library song drawn over the songs of a setlist sorted by creation date marks the row under it. */
    @Test
    public void songDrawnOverASetlistSortedByCreationMarksTheRowUnderIt() throws Exception {
        Setlist gig = db.createSetlist("Gig");
        assertTrue(db.addAttachmentTo(gig, song("Alpha")));
        // With the setlist's sort set as in the test's name, dragging must still mark the row
        // under the pointer.
        gig.sortOrder = 3;
        assertTrue(db.updateSortFields(gig, gig.getTypeInfo()));
        GroupEditor setlists = shown(editFromTab(2));
        int row = rowOf(setlists.groupListView, "Gig");
        setlists.groupListView.performItemClick(null, row, row);
        idle();
        android.view.View first = setlists.groupSongList.getChildAt(0);
        // A drag start, then a location event, both five pixels inside the first row's top-left
        // corner; pendingPosition 0 means that row is marked.
        for (int action : new int[]{android.view.DragEvent.ACTION_DRAG_STARTED, android.view.DragEvent.ACTION_DRAG_LOCATION})
            setlists.groupSongList.dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(action)
                    .setX(first.getLeft() + 5).setY(first.getTop() + 5).build());
        assertEquals(0, setlists.pendingPosition);
    }

    @Test
    public void turningTheDeviceThereAndBackKeepsTheGroupEditorOnItsGroup() throws Exception {
        assertTrue(db.addAttachmentTo(db.addArtist("Miles"), song("Alpha")));
        GroupEditorTabActivity editor = editFromTab(4);
        GroupEditor artists = shown(editor);
        int row = rowOf(artists.groupListView, "Miles");
        artists.groupListView.performItemClick(null, row, row);
        idle();
        for (String orientation : new String[]{"+land", "+port"}) {
            ReaderViewJobsTest.turn(screen, orientation);
            // A turn must not recreate the editor: the same activity, the same GroupEditor and
            // still Miles open.
            assertSame(editor, screen.get());
            assertSame(artists, shown(editor));
            assertEquals(orientation, "Miles", String.valueOf(artists.currentGroup));
        }
    }

    /** Answers the chooser that the editor started in the folder it opens, and hands its pick back to the editor. */
    private void choose(GroupEditorTabActivity editor, String folder) throws Exception {
        // Takes the chooser intent the editor started and serves LocalFileProvider through a
        // registered binder, so the chooser's service binding reaches it.
        Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
        LocalFileProvider provider = Robolectric.setupService(LocalFileProvider.class);
        Intent bind = new Intent(context, LocalFileProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(context, LocalFileProvider.class), provider.onBind(bind));
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, started).setup().get();
        AbsListView files = (AbsListView) ((ViewGroup) chooser.findViewById(ViewIds.afc_filechooser_activity_view_files_container)).getChildAt(0);
        // Waits for the folder listing before picking.
        waitFor(() -> files.getAdapter().getCount() > 0);
        // With no folder, OK accepts the folder the chooser opened in; otherwise the entry named
        // folder is long-clicked to pick it.
        if (folder == null)
            chooser.findViewById(ViewIds.afc_filechooser_activity_button_ok).performClick();
        else
            for (int i = 0; i < files.getAdapter().getCount(); i++)
                if (((FileAdapter) files.getAdapter()).getItem(i).getFile().getName().equals(folder))
                    files.getOnItemLongClickListener().onItemLongClick(files, null, i, i);
        // Hands the chooser's result code and intent to the editor, as the system would.
        shadowOf(editor).receiveResult(started, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
    }

    private static boolean taskDone() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // True when no dialog exists, the latest is not a ProgressDialog, or it is no longer
        // showing.
        return !(dialog instanceof ProgressDialog) || !dialog.isShowing();
    }

    private static void ok() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(GroupEditorJobsTest::taskDone);
    }

    @Test
    public void setlistExportedFromTheEditorAsMssMsfAndFilesComesBack() throws Exception {
        Setlist gig = db.createSetlist("Gig");
        assertTrue(db.addAttachmentTo(gig, song("Alpha")));
        assertTrue(db.addAttachmentTo(gig, song("Bravo")));
        // Export target with a files subfolder; lastBrowsePath makes the chooser open in it.
        File out = new File(context.getFilesDir(), "out");
        new File(out, "files").mkdirs();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lastBrowsePath", out.getPath()).commit();
        GroupEditorTabActivity editor = editFromTab(2);
        GroupEditor setlists = shown(editor);
        int[] items = {ViewIds.ab_export_mss_local, ViewIds.ab_export_msf_local, ViewIds.ab_export_files_local};
        for (int item : items) {
            int row = rowOf(setlists.groupListView, "Gig");
            // A long click on Gig opens its context menu, from which each export item is picked.
            setlists.groupListView.getOnItemLongClickListener().onItemLongClick(setlists.groupListView, null, row, row);
            idle();
            setlists.actionBarHost.selectItem(setlists.contextMenu.findItem(item));
            // File exports go into the files subfolder; the .mss and .msf exports go to the folder
            // itself.
            choose(editor, item == ViewIds.ab_export_files_local ? "files" : null);
            // Only the .msf and file exports raise a dialog to confirm.
            if (item != ViewIds.ab_export_mss_local)
                ok();
            waitFor(GroupEditorJobsTest::taskDone);
        }

        // Back into an emptied library: the .msf brings the songs, and, emptied again, the files bring them; the .mss the setlist
        SongDatabase app = ((CoreApplication) context).database;
        // Three imports: the .msf, then the PDFs, into a library emptied of setlists and songs;
        // then the .mss with the songs left in place, since only setlists are deleted before it.
        for (String[] paths : new String[][]{{"Gig.msf"}, {"files/Alpha.pdf", "files/Bravo.pdf"}, {"Gig.mss"}}) {
            ArrayList<String> files = new ArrayList<>();
            for (String path : paths)
                files.add(new File(out, path).getPath());
            for (Setlist setlist : new ArrayList<>(app.setlists))
                assertTrue(app.deleteItem(setlist));
            for (Song song : paths[0].endsWith(".mss") ? new ArrayList<Song>() : new ArrayList<>(app.songs))
                assertTrue(app.deleteSongFiles(context, null, null, song, true, false));
            library.getMainController().importPaths(files);
            // Confirms the import dialog.
            ok();
            // Waits for two songs and, for the .mss, a setlist holding both.
            waitFor(() -> titles(app.songs).size() == 2 && (!paths[0].endsWith(".mss") || !app.setlists.isEmpty() && app.setlists.get(0).songs.size() == 2));
            assertEquals(Arrays.asList("Alpha", "Bravo"), titles(app.songs));
        }
        // The last round's .mss brought back the setlist under its name and with its songs.
        assertEquals("Gig", app.setlists.get(0).name);
        assertEquals(Arrays.asList("Alpha", "Bravo"), titles(app.setlists.get(0).songs));
    }

    @Test
    public void voiceSearchMatchesReadOnTheDarkDialog() throws Exception {
        assertTrue(db.addAttachmentTo(db.addArtist("Miles"), song("Alpha")));
        GroupEditor artists = shown(editFromTab(4));
        int row = rowOf(artists.groupListView, "Miles");
        artists.groupListView.performItemClick(null, row, row);
        idle();
        // The voice search's result, as the editor's screen hands it on with a group open.
        artists.handleVoiceResults(new Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("alpha"))));
        idle();
        android.app.Dialog matches = ShadowDialog.getLatestDialog();
        com.quabevel.mobilesheetspro.bookmarks.PanelTextJobsTest.assertReadable("matches", matches.getWindow().getDecorView(),
                com.quabevel.mobilesheetspro.bookmarks.PanelTextJobsTest.themeBackground(matches.getContext()));
    }

    /** Every line of the view's text ends between words, and the view shows all of it. */
    private static boolean readsWhole(android.widget.TextView view) {
        // Every line but the last must end on whitespace, so words are not split; for example,
        // "Blue Bossa" wrapped as "Blue " and "Bossa" passes.
        android.text.Layout layout = view.getLayout();
        for (int line = 0; line < layout.getLineCount() - 1; line++)
            if (!Character.isWhitespace(view.getText().charAt(layout.getLineEnd(line) - 1)))
                return false;
        // The text must also fit the view's height inside its padding and pass
        // AudioJobsTest.whole.
        return layout.getHeight() <= view.getHeight() - view.getTotalPaddingTop() - view.getTotalPaddingBottom()
                && com.quabevel.mobilesheetspro.ui.audio.AudioJobsTest.whole(view);
    }

    /** At 320x470 dp both ways round, each row of a setlist's songs shows its title and its artist whole, its number and REMOVE beside them. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void songRowsReadWholeOnAPhoneBothWaysRound() throws Exception {
        Setlist gig = db.createSetlist("Gig");
        String[][] rows = {{"Blue Bossa", "Kenny Dorham"}, {"Caravan", "Duke Ellington"}};
        for (String[] row : rows) {
            Song song = song(row[0]);
            assertTrue(db.addAttachmentTo(db.addArtist(row[1]), song));
            assertTrue(db.addAttachmentTo(gig, song));
        }
        // The app starts at phone size; each turn below sets portrait, then landscape.
        RuntimeEnvironment.setQualifiers("w320dp-h470dp");
        GroupEditor setlists = shown(editFromTab(2));
        int row = rowOf(setlists.groupListView, "Gig");
        setlists.groupListView.performItemClick(null, row, row);
        idle();
        for (String size : new String[]{"w320dp-h470dp", "w470dp-h320dp"}) {
            ReaderViewJobsTest.turn(screen, size);
            for (int i = 0; i < rows.length; i++) {
                android.view.View shown = setlists.groupSongList.getChildAt(i);
                android.widget.TextView title = shown.findViewById(ViewIds.text), caption = shown.findViewById(ViewIds.list_complex_caption);
                android.view.View number = shown.findViewById(ViewIds.number), remove = shown.findViewById(ViewIds.click_remove);
                assertEquals(rows[i][0], title.getText().toString());
                assertTrue(caption.getText().toString().contains(rows[i][1]));
                String where = size + " row " + i;
                assertTrue(where + ": title and artist read whole", readsWhole(title) && readsWhole(caption));
                int[] at = new int[2];
                title.getLocationInWindow(at);
                // The box that title and caption share: left and right span both, top is the
                // title's and bottom the lower of the two.
                int left = at[0], right = at[0] + title.getWidth(), top = at[1];
                caption.getLocationInWindow(at);
                left = Math.min(left, at[0]);
                right = Math.max(right, at[0] + caption.getWidth());
                int bottom = Math.max(top + title.getHeight(), at[1] + caption.getHeight());
                number.getLocationInWindow(at);
                // The number must end at or left of that box and overlap it vertically.
                assertTrue(where + ": the number whole, left of them", com.quabevel.mobilesheetspro.ui.audio.AudioJobsTest.whole(number)
                        && at[0] + number.getWidth() <= left && at[1] < bottom && at[1] + number.getHeight() > top);
                remove.getLocationInWindow(at);
                // REMOVE must start at or right of the box and overlap it vertically.
                assertTrue(where + ": REMOVE whole, right of them", com.quabevel.mobilesheetspro.ui.audio.AudioJobsTest.whole(remove)
                        && at[0] >= right && at[1] < bottom && at[1] + remove.getHeight() > top);
            }
        }
    }
}
