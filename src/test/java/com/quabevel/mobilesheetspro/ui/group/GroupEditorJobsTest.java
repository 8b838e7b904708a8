package com.quabevel.mobilesheetspro.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.adapter.SectionedListAdapter;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.database.Artist;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AppSettings;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
    private final File music = new File(context.getFilesDir(), "music");
    private SongDatabase db;
    private MainActivity library;

    @Before
    public void library() {
        context.deleteDatabase(AppSettings.databaseFile);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("storage_dir", context.getCacheDir().getPath()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        music.mkdirs();
        db = open();
    }

    private SongDatabase open() {
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        return db;
    }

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
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle() throws InterruptedException {
        int[] rounds = {0};
        waitFor(() -> rounds[0]++ > 3);
    }

    /** Starts the app on the saved library, shows a tab and picks Edit in the action bar: the group editor that it starts. */
    private GroupEditorTabActivity editFromTab(int tab) throws InterruptedException {
        db.closeDatabase();
        library = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> library.getMenuController() != null && !((CoreApplication) context).database.songs.isEmpty());
        library.getMenuController().selectTab(library.getMenuController().getTab(tab));
        idle();
        library.getLibraryPanel().selectItem(library.getActionMode().findItem(ViewIds.ab_edit));
        Intent intent = shadowOf(library).getNextStartedActivityForResult().intent;
        GroupEditorTabActivity editor = Robolectric.buildActivity(GroupEditorTabActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    /** The editor of the tab in view. */
    private static GroupEditor shown(GroupEditorTabActivity editor) {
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
        assertTrue(db.addAttachmentTo(miles, song("Alpha")));
        song("Bravo");
        GroupEditor artists = shown(editFromTab(4));
        assertEquals(2, artists.groupType);
        int row = rowOf(artists.groupListView, "Miles");
        artists.groupListView.performItemClick(null, row, row);
        idle();
        row = rowOf(artists.allSongsList, "Bravo");
        artists.allSongsList.performItemClick(null, row, row);
        artists.actionBarHost.selectItem(artists.saveItem);
        waitFor(() -> !artists.dirty);

        db = open();
        Artist back = (Artist) db.findItemByColumn(miles.getTypeInfo(), "Miles", miles.getTypeId());
        assertEquals(Arrays.asList("Alpha", "Bravo"), titles(back.songs));
        db.closeDatabase();
    }
}
