/*
 * Builds a library of four one-page songs, Alpha to Delta, placed in named setlists, starts
 * MainActivity and then drives the Setlists tab and the reader's setlist window. startWithSetlists
 * has to run first, since it sets the activity and reader fields that openInReader and both tests
 * use. One test drops a row through the list's registered DropListener, saves, backs out to the
 * library and reopens, then checks the order in the library list, the window and the reader's
 * setlist. The other removes the first row and checks that the reader's setlist and page count
 * both shrink.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import static com.quabevel.mobilesheetspro.bookmarks.OverlayJobsTest.click;
import static com.quabevel.mobilesheetspro.bookmarks.OverlayJobsTest.idle;
import static com.quabevel.mobilesheetspro.bookmarks.OverlayJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.LibraryJobsTest;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.core.SheetViewController;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/** A setlist reordered in the reader's setlist window and saved keeps its new order in the library and when opened again. */
@RunWith(RobolectricTestRunner.class)
public class SetlistWindowSaveJobsTest {
    /**
     * Set by startWithSetlists and null until then.
     */
    MainActivity activity;
    /**
     * The application's layoutEngine, whose overlay and setlist window the tests drive.
     */
    SheetViewController reader;

    /** The texts of a list's rows from the first one given on, joined by spaces. */
    static String rows(ListView list, int first) {
        StringBuilder texts = new StringBuilder();
        // Starting at first skips leading rows: the library list is read from 1, the reader's
        // window from 0.
        for (int i = first; i < list.getAdapter().getCount(); i++)
            texts.append(i > first ? " " : "").append(list.getAdapter().getItem(i));
        return texts.toString();
    }

    /** Opens the setlist from the Setlists tab ("load all") and shows the reader's setlist window; answers the setlist tab's song rows. */
    ListView openInReader(String name) throws Exception {
        TabManager.Tab tab = activity.getMenuController().getTab(2);
        activity.getMenuController().selectTab(tab);
        idle();
        ListView groups = tab.fragment.getView().findViewById(ViewIds.groupListView);
        // Every group whose text contains the name is clicked, so a name contained in another
        // setlist's name would click both.
        for (int i = 0; i < groups.getAdapter().getCount(); i++)
            if (String.valueOf(groups.getAdapter().getItem(i)).contains(name))
                groups.performItemClick(null, i, 0);
        ListView songs = tab.fragment.getView().findViewById(ViewIds.libraryListView);
        // Five rows for four songs: row 0, clicked next, is the "load all" row, which
        // rows(library, 1) later skips.
        waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getCount() == 5);
        songs.performItemClick(null, 0, 0);
        // The wait ends only when the reader shows this very setlist and its window lists all four
        // songs.
        waitFor(() -> reader.isShowing() && reader.getSetlist() != null && name.equals(reader.getSetlist().name)
                && reader.getScrollController().getListView().getCount() == 4);
        reader.getOverlayController().show();
        idle();
        click(activity.findViewById(ViewIds.btnSetlist));
        // The tab's song list is returned, not the window's, so callers can check the library
        // order after reopening.
        return songs;
    }

    /** Saves Alpha, Beta, Gamma and Delta, one PDF page each, into each named setlist, and starts the app. */
    void startWithSetlists(String... names) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SongDatabase db = new SongDatabase(context, null);
        // The helper is built only for the work its constructor does on db; the object is not
        // kept.
        new DatabaseHelper(context, db, new DatabaseOptions());
        db.reloadAll();
        ArrayList<Setlist> setlists = new ArrayList<>();
        // Setlists are made before the songs so that each song can be added to all of them in
        // title order.
        for (String name : names)
            setlists.add(db.createSetlist(name));
        for (String title : new String[]{"Alpha", "Beta", "Gamma", "Delta"}) {
            File file = new File(context.getFilesDir(), title + ".pdf");
            try (PDDocument pdf = new PDDocument()) {
                pdf.addPage(new PDPage());
                pdf.save(file);
            }
            Song draft = new Song();
            draft.title = title;
            draft.addSong(new PdfHandle(file.getPath(), 0, 1, "1", 100, 5), false);
            Song song = db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>(), draft);
            // Songs are added in the loop's order, so each setlist starts as Alpha Beta Gamma
            // Delta, which the cases rearrange.
            for (Setlist setlist : setlists)
                db.addAttachmentTo(setlist, song);
        }
        // Closed before the activity is built, since the app then opens the database itself.
        db.closeDatabase();
        LibraryJobsTest.showAllTabs(context);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Setlists tab is used next, so this waits until the app's database has loaded the
        // setlists.
        waitFor(() -> activity.getMenuController() != null && !((CoreApplication) activity.getApplication()).database.setlists.isEmpty());
        reader = ((CoreApplication) activity.getApplication()).layoutEngine;
    }

    @Test
    public void reorderSavedInTheSetlistWindowStaysAfterBackAndReopening() throws Exception {
        startWithSetlists("Friday", "Sunday");

        // Friday: Alpha dragged to the end; Sunday: Delta dragged to the top.
        String[][] cases = {{"Friday", "0", "3", "Beta Gamma Delta Alpha"}, {"Sunday", "3", "0", "Delta Alpha Beta Gamma"}};
        // Each case holds the name, the drag's from and to rows, and the expected order; for
        // Friday, row 0 dropped at 3 turns Alpha Beta Gamma Delta into Beta Gamma Delta Alpha.
        for (String[] setlist : cases) {
            openInReader(setlist[0]);
            SetlistWindow window = reader.getScrollController();
            // Reflection reads DragSortListView's private dropListener so that drop runs as a
            // finished drag would, with no touch drag.
            java.lang.reflect.Field registered = DragSortListView.class.getDeclaredField("dropListener");
            registered.setAccessible(true);
            ((DragSortListView.DropListener) registered.get(window.getListView()))
                    .drop(Integer.parseInt(setlist[1]), Integer.parseInt(setlist[2]));
            // Saving here is what the library and the reopened setlist are checked against below.
            click(window.saveButton);

            activity.onBackPressed(); // hides the overlay
            activity.onBackPressed(); // back to the library
            idle();
            ListView library = (ListView) activity.getMenuController().getTab(2).fragment.getView().findViewById(ViewIds.libraryListView);
            // Row 0 of the library list is the "load all" row, hence the read from 1.
            assertEquals(setlist[0], setlist[3], rows(library, 1));
            activity.onBackPressed(); // out of the setlist, to the tab's list of setlists
            idle();

            ListView songs = openInReader(setlist[0]);
            assertEquals(setlist[0], setlist[3], rows(songs, 1));
            // The reader's window has no extra row and is read from 0.
            assertEquals(setlist[0], setlist[3], rows(reader.getScrollController().getListView(), 0));
            StringBuilder shown = new StringBuilder();
            // The reader's own setlist object has to hold the order too, not only the lists on
            // screen.
            for (Song song : reader.getSetlist().songs)
                shown.append(shown.length() > 0 ? " " : "").append(song.title);
            assertEquals(setlist[0], setlist[3], shown.toString());
            for (int back = 0; back < 3; back++) // the overlay, the reader, the setlist
                activity.onBackPressed();
            // Lets the back presses settle before the next case opens its setlist.
            idle();
        }
    }

    @Test
    public void songRemovedInTheSetlistWindowLeavesTheReadersSetlist() throws Exception {
        startWithSetlists("Friday");
        openInReader("Friday");
        // Each song is one PDF page, so removing a song should lower this count by one.
        int pages = reader.getPageCount();

        reader.getScrollController().removeItem(0); // the row's "remove from the active setlist"
        idle();
        StringBuilder shown = new StringBuilder();
        for (Song song : reader.getSetlist().songs)
            shown.append(shown.length() > 0 ? " " : "").append(song.title);
        // Alpha was row 0, so it is the one expected to be gone.
        assertEquals("Beta Gamma Delta", shown.toString());
        assertEquals(pages - 1, reader.getPageCount());
    }
}
