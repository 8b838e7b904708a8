package com.quabevel.mobilesheetspro.bookmarks;

import static com.quabevel.mobilesheetspro.bookmarks.OverlayJobsTest.click;
import static com.quabevel.mobilesheetspro.bookmarks.OverlayJobsTest.idle;
import static com.quabevel.mobilesheetspro.bookmarks.OverlayJobsTest.openDatabase;
import static com.quabevel.mobilesheetspro.bookmarks.OverlayJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.LibraryJobsTest;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.database.PageTransform;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A link removed from the reader's links panel, by its REMOVE or by a swipe, is the one gone from the database and the panel;
 * in a setlist, a tapped row shows the shown song's page at the link's other end.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkRemoveJobsTest {
    final OverlayJobsTest screen = new OverlayJobsTest();

    @After
    public void unpaid() {
        AppSettings.statusFlags = 0;
    }

    /** Starts the reader again on the song and opens its links panel. */
    LinkPanel open(int song) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getMenuController() != null);
        CoreApplication app = (CoreApplication) main.getApplication();
        main.getMainController().displaySong(app.database.songs.get(song), 0);
        screen.activity = main;
        screen.reader = app.layoutEngine;
        waitFor(() -> screen.reader.getCurrentSong() != null && screen.drawn(0));
        screen.reader.getOverlayController().show();
        idle();
        click(main.findViewById(ViewIds.btnLinks));
        return screen.reader.getPageLoader();
    }

    /** The panel's rows, without their colours. */
    static List<String> rows(LinkPanel links) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < links.listView.getCount(); i++)
            rows.add(links.listView.getItemAtPosition(i).toString().replaceAll(" \\(.*", ""));
        return rows;
    }

    /** The song's links as the database holds them, read through a second connection. */
    static List<String> stored(int song) {
        SongDatabase db = openDatabase();
        Song saved = db.songs.get(song);
        db.loadSongData(saved);
        db.closeDatabase();
        List<String> links = new ArrayList<>();
        for (PageTransform link : saved.highlights)
            links.add("Page " + (link.mode + 1) + " to page " + (link.index + 1));
        return links;
    }

    /** A finger down at the first point of the list's window and lifted at the second, in eight moves. */
    static void touch(View list, float fromX, float y, float toX) throws InterruptedException {
        View window = list.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 8 && toX != fromX; i++)
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 8, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    static Rect shown(View view) {
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        return shown;
    }

    static void tapRemove(LinkPanel links, int row) throws InterruptedException {
        Rect remove = shown(links.listView.getChildAt(row).findViewById(ViewIds.click_remove));
        touch(links.listView, remove.centerX(), remove.centerY(), remove.centerX());
    }

    static void swipe(LinkPanel links, int row) throws InterruptedException {
        Rect shown = shown(links.listView.getChildAt(row));
        touch(links.listView, shown.left + 10, shown.centerY(), shown.right - 10);
    }

    /**
     * On two paid songs, each linked page 1 to 2, 2 to 3 and 1 to 3 from the panel: REMOVE on the third row, then a
     * swipe on the first, leave the one link that neither was, in the database and in the panel of the song opened
     * again; on the second song the links were first reordered by a drop of the first row on the third.
     */
    @Test
    public void removedLinksAreTheOnesGoneFromTheDatabaseAndThePanel() throws Exception {
        AppSettings.statusFlags = 0x6;
        screen.openSong("One", "Two");
        for (int song = 0; song < 2; song++) {
            LinkPanel links = open(song);
            for (int[] pages : new int[][]{{0, 1}, {1, 2}, {0, 2}}) {
                click(links.getView().findViewById(ViewIds.btnAddLink));
                screen.touchLink(pages[0], pages[1]);
            }
            List<String> all = Arrays.asList("Page 1 to page 2", "Page 2 to page 3", "Page 1 to page 3");
            assertEquals(all, stored(song));
            List<String> left = new ArrayList<>(all);
            if (song == 1) {
                // The panel is the drop listener of its list; this is the call a row dropped on the third makes.
                links.drop(0, 2);
                idle();
                left.add(left.remove(0));
                assertEquals(left, rows(links));
                assertEquals(left, stored(song));
            }
            tapRemove(links, 2);
            left.remove(2);
            assertEquals(left, rows(links));
            assertEquals(left, stored(song));
            swipe(links, 0);
            left.remove(0);
            assertEquals(left, rows(links));
            assertEquals(left, stored(song));
            assertEquals(left, rows(open(song)));
        }
        assertEquals(Arrays.asList("Page 2 to page 3"), stored(0));
        assertEquals(Arrays.asList("Page 1 to page 3"), stored(1));
    }

    /**
     * In the setlist "Gig" (four songs of three pages) opened from the library, on each of its first three songs
     * linked page 1 to 2, 2 to 3 and 1 to 3 from the panel: a tap on a row, from either end of its link, shows that
     * song's page at the other end.
     */
    @Test
    public void rowTappedOnASongOfASetlistShowsThatSongsPageAtTheOtherEnd() throws Exception {
        AppSettings.statusFlags = 0x6;
        screen.openSong("Alpha", "Beta", "Gamma", "Delta");
        LibraryJobsTest.showAllTabs(RuntimeEnvironment.getApplication());
        SetlistWindowSaveJobsTest library = new SetlistWindowSaveJobsTest();
        MainActivity main = library.activity = screen.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getMenuController() != null && !((CoreApplication) main.getApplication()).database.setlists.isEmpty());
        library.reader = screen.reader = ((CoreApplication) main.getApplication()).layoutEngine;
        library.openInReader("Gig");
        click(main.findViewById(ViewIds.btnLinks));
        LinkPanel links = screen.reader.getPageLoader();
        int[][] ends = {{0, 1}, {1, 2}, {0, 2}};
        for (int song = 0; song < 3; song++) {
            int first = 3 * song;
            for (int[] pages : ends) {
                click(links.getView().findViewById(ViewIds.btnAddLink));
                screen.touchLink(first + pages[0], first + pages[1]);
            }
            String title = screen.reader.getSetlist().songs.get(song).title;
            for (int row = 0; row < ends.length; row++) {
                screen.turnTo(first + ends[row][0]);
                for (int end : new int[]{1, 0}) {
                    Rect tapped = shown(links.listView.getChildAt(row));
                    touch(links.listView, tapped.centerX(), tapped.centerY(), tapped.centerX());
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the page turn's animation
                    assertEquals(title + " row " + row, title, screen.reader.getCurrentSong().title);
                    assertEquals(title + " row " + row, first + ends[row][end], screen.reader.getCurrentPage());
                }
            }
        }
    }
}
