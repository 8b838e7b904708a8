/*
 * Every test calls start(), which writes a two-page PDF with one internal and one web link, two
 * small PNGs and a 200-line ChordPro file. It saves four songs over them, the last a transposed
 * copy of the ChordPro song, and builds MainActivity through a static controller. Songs open
 * either directly through the main controller in a chosen view mode, or by a click on a Songs tab
 * row. Each helper polls the main looper until the drawn page belongs to the expected song. Touch
 * helpers dispatch one- and two-finger MotionEvents straight to the page view, and turn() sends
 * configuration changes through the stored controller.
 */
package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.quabevel.mobilesheetspro.actions.BaseSongListFragment;
import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.adapter.AbstractPageView;
import com.quabevel.mobilesheetspro.adapter.ContinuousPageView;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.DisplaySettings;
import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.sync.ConnectionManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The reader's views and input: each view mode shows a song's pages; taps, swipes, pinches and links turn or zoom them. */
@RunWith(RobolectricTestRunner.class)
public class ReaderViewJobsTest {
    /** Runs the main looper until the condition holds (songs load and pages render on background threads; the first PDF takes seconds). */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 3000 rounds of idle plus a 10 ms sleep, about 30 seconds in all. The sleeps give
        // background threads wall time between looper drains.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last drain after the loop runs messages posted by the work that met the condition.
        // The result is returned rather than asserted, so each caller decides.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /**
     * Builds a Song with one handle per file, taking each handle's type from Entry.getFileType on
     * the path and its size and modification time from the file. A lone file gets the string
     * "1-2"; each of several files gets "1".
     */
    private static void save(SongDatabase db, String title, DisplaySettings settings, File... files) {
        Song draft = new Song();
        draft.title = title;
        for (File file : files)
            draft.addSong(new PdfHandle(file.getPath(), 0, Entry.getFileType(file.getPath()), files.length == 1 ? "1-2" : "1", file.length(), file.lastModified()), false);
        // Settings go on the first handle only. Every caller but the transposed song passes null
        // here.
        draft.songs.get(0).setBookmarks(settings);
        // Only draft.songs and draft.pages carry content. The other list arguments are fresh empty
        // lists.
        db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft);
    }

    /** Seeds a two-page PDF song, a two-image song and a two-page ChordPro song, and starts the main screen. */
    /** The started app's controller, for a test that leaves the app for another screen and comes back. */
    public static org.robolectric.android.controller.ActivityController<MainActivity> controller;

    public static MainActivity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pdf = new File(context.getFilesDir(), "Two.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(PDRectangle.A4));
            doc.addPage(new PDPage(PDRectangle.A4));
            // A link in the middle of page 1 leads to page 2.
            PDAnnotationLink link = new PDAnnotationLink();
            // PDRectangle takes x, y, width and height in points from the lower-left corner. This
            // link covers x 150–450 and y 300–550 of the 595 by 842 A4 page, which holds its
            // centre at y 421.
            link.setRectangle(new PDRectangle(150, 300, 300, 250));
            PDPageFitDestination destination = new PDPageFitDestination();
            destination.setPage(doc.getPage(1));
            link.setDestination(destination);
            doc.getPage(0).getAnnotations().add(link);
            // A web link near the foot of page 1.
            PDAnnotationLink web = new PDAnnotationLink();
            // The web link covers y 100–200, below the internal link, with the same horizontal
            // span.
            web.setRectangle(new PDRectangle(150, 100, 300, 100));
            PDActionURI uri = new PDActionURI();
            uri.setURI("http://www.example.com/score");
            web.setAction(uri);
            doc.getPage(0).getAnnotations().add(web);
            doc.save(pdf);
        }
        // Two 60 by 80 ARGB bitmaps, written as PNGs, become the image song's two pages.
        File[] images = {new File(context.getFilesDir(), "One.png"), new File(context.getFilesDir(), "Two.png")};
        for (File image : images) {
            try (FileOutputStream out = new FileOutputStream(image)) {
                Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        File cho = new File(context.getFilesDir(), "Long.cho");
        try (FileWriter writer = new FileWriter(cho)) {
            // A title and a key directive, then 200 lines that each start with a C chord. That is
            // enough text for the layout to reach at least two pages, as the mode test asserts.
            writer.write("{title: Long}\n{key: C}\n");
            for (int i = 0; i < 200; i++)
                writer.write("[C]Line number " + i + "\n");
        }
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        db.reloadAll();
        save(db, "A Pdf", null, pdf);
        save(db, "B Images", null, images);
        save(db, "C ChordPro", null, cho);
        // The same ChordPro song, with its text settings transposed up two semitones.
        DisplaySettings transposed = new DisplaySettings(-1);
        transposed.dirty = true;
        transposed.offset = 2;
        save(db, "D Transposed", transposed, cho);
        // The seeding connection is closed before the activity is built. The app then loads the
        // four songs itself.
        db.closeDatabase();
        // Kept in the static field so turn() and other test classes can send configuration changes
        // to this same activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The boolean is dropped, so a library that never reaches four songs shows up at the next
        // song lookup or open.
        waitFor(() -> activity.getMenuController() != null && activity.session.database.songs.size() == 4);
        return activity;
    }

    /**
     * Linear search by exact title. The first match is returned, and an unknown title fails the
     * test with an AssertionError carrying that title.
     */
    private static Song song(MainActivity activity, String title) {
        for (Song song : activity.session.database.songs)
            if (song.title.equals(title))
                return song;
        throw new AssertionError(title);
    }

    @Test
    public void songsShowTheirPagesInEachViewMode() throws Exception {
        MainActivity activity = start();
        SheetViewController reader = (SheetViewController) activity.session.layoutEngine;
        // Mode 9 is the synced page turn view, which reads the connection manager that a device group makes.
        activity.session.syncManager = new ConnectionManager(activity.getMainController(), activity.session, reader);
        for (String title : new String[]{"A Pdf", "B Images", "C ChordPro"}) {
            // Each of the modes 0 to 3 and 9 is applied to every song in turn, and the song is
            // reopened after each mode switch.
            for (int mode : new int[]{0, 1, 2, 3, 9}) {
                String where = title + " in mode " + mode;
                open(activity, title, mode);
                // A ChordPro song is laid out on the page it shows on: on the half-width pages of mode 1 it takes more.
                if (title.startsWith("C"))
                    assertTrue(where, reader.getPageCount() >= 2);
                else
                    assertEquals(where, 2, reader.getPageCount());
                // displaySong is called with page 0, so each open must start there.
                assertEquals(where, 0, reader.getCurrentPage());
                assertEquals(where, mode, reader.getViewMode());
                // Mode 1 shows both pages on one spread; the others turn to the second.
                assertTrue(where, mode == 1 || reader.goToPage(1, false));
                // In mode 1 the current page stays 0 while page view 1 still has to be drawn on
                // the same spread. In the other modes the turn makes page 1 current.
                assertTrue(where, waitFor(() -> reader.getCurrentPage() == (mode == 1 ? 0 : 1) && reader.getPageViewAt(1).hasImageContent()));
            }
        }
    }

    /** Opens the song by a tap on its row in the library's Songs tab and waits for its first page to show, drawn anew. */
    public static SheetViewController openFromSongsTab(MainActivity activity, String title) throws InterruptedException {
        SheetViewController reader = (SheetViewController) activity.session.layoutEngine;
        // The bitmap shown before the click is kept so the wait below can insist on a newly drawn
        // page rather than the previous song's.
        Bitmap shown = reader.getPageViewAt(0) == null ? null : reader.getPageViewAt(0).getPageData().bitmap;
        TabManager.Tab tab = activity.getMenuController().getTab(1);
        activity.getMenuController().selectTab(tab);
        LibraryJobsTest.idle();
        // The list id comes from the fragment itself, so any BaseSongListFragment in that tab is
        // read the same way.
        ListView list = tab.fragment.getView().findViewById(((BaseSongListFragment) tab.fragment).getListViewId());
        // Each row view is built from the adapter and its texts collected. Every row whose texts
        // contain the title is clicked, not only the first.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (StartJobsTest.shownTexts(list.getAdapter().getView(i, null, list), new ArrayList<>()).contains(title))
                list.performItemClick(null, i, i);
        // All must hold at once: the current song has the title, page view 0 exists and has image
        // content, and its bitmap is not the same object as the one captured before the click.
        assertTrue(title, waitFor(() -> reader.getCurrentSong() != null && reader.getCurrentSong().title.equals(title)
                && reader.getPageViewAt(0) != null && reader.getPageViewAt(0).hasImageContent() && reader.getPageViewAt(0).getPageData().bitmap != shown));
        return reader;
    }

    @Test
    public void imagePageFillsThePageAsAPdfPageDoesAndTextPagesStillDraw() throws Exception {
        MainActivity activity = start();
        SheetViewController reader = openFromSongsTab(activity, "B Images");
        // The 60x80 image is scaled to the page's height, not drawn at its own 80 pixels in a corner.
        assertEquals(reader.getPageView().getHeight(), reader.getPageViewAt(0).getPageData().bitmap.getHeight(), 1);
        File text = new File(activity.getFilesDir(), "Lyrics.txt");
        java.nio.file.Files.write(text.toPath(), "First line\nSecond line\n".getBytes());
        // Saved through the running app's database after start. Each of the two opens below passes
        // only once its first page has image content.
        save(activity.session.database, "E Text", null, text);
        open(activity, "C ChordPro", 0);
        open(activity, "E Text", 0);
    }

    /** Opens the song in the given view mode and waits for its first page to show. */
    private static SheetViewController open(MainActivity activity, String title, int mode) throws InterruptedException {
        SheetViewController reader = (SheetViewController) activity.session.layoutEngine;
        // The view mode is applied before displaySong, so the song opens in that mode, as the mode
        // test then checks.
        reader.applyAdapterType(mode, false, null);
        Song song = song(activity, title);
        activity.getMainController().displaySong(song, 0);
        // Matching the page data's source to this song by identity keeps a page left from the
        // previous open from satisfying the wait.
        assertTrue(title, waitFor(() -> reader.getPageViewAt(0) != null && reader.getPageViewAt(0).getPageData().source == song
                && reader.getPageViewAt(0).hasImageContent()));
        return reader;
    }

    private static void touch(View view, int action, float x, float y) {
        // The event time equals the down time read from the clock, so each call starts a fresh
        // gesture time.
        touch(view, SystemClock.uptimeMillis(), 0, action, x, y);
    }

    private static void touch(View view, long down, long after, int action, float x, float y) {
        // metaState is 0. The event is recycled straight after dispatch, so nothing may keep a
        // reference to it.
        MotionEvent event = MotionEvent.obtain(down, down + after, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tapOnTheRightZoneShowsTheNextPageAndAZoneRunsItsAction() throws Exception {
        // The bottom zone is set to action 11, the pedal's page back.
        RuntimeEnvironment.getApplication().getSharedPreferences("tap_actions", Context.MODE_PRIVATE).edit().putInt("bottom", 11).commit();
        MainActivity activity = start();
        SheetViewController reader = open(activity, "A Pdf", 0);
        View view = reader.getPageView();
        // A tap is a DOWN then an UP at the same point, 5 pixels inside the right edge at
        // mid-height.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() - 5, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() - 5, view.getHeight() / 2f);
        assertTrue(waitFor(() -> reader.getCurrentPage() == 1 && reader.getPageViewAt(1).hasImageContent()));
        // A point 5 pixels above the bottom edge, centred across, falls in the bottom zone. The
        // preference set before start maps that zone to action 11, which must bring page 0 back.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() - 5);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() - 5);
        assertTrue(waitFor(() -> reader.getCurrentPage() == 0));
    }

    @Test
    public void swipeTurnsThePageInSinglePageMode() throws Exception {
        MainActivity activity = start();
        SheetViewController reader = open(activity, "A Pdf", 0);
        View view = reader.getPageView();
        float y = view.getHeight() / 2f;
        float width = view.getWidth();
        long down = SystemClock.uptimeMillis();
        // Starts at 80% of the width and moves left 15% per step, 10 ms apart: 0.65, 0.5, 0.35,
        // 0.2. It then lifts at 0.2, a right-to-left swipe of 60% of the width within 50 ms.
        touch(view, down, 0, MotionEvent.ACTION_DOWN, width * 0.8f, y);
        for (int step = 1; step <= 4; step++)
            touch(view, down, step * 10, MotionEvent.ACTION_MOVE, width * (0.8f - 0.15f * step), y);
        touch(view, down, 50, MotionEvent.ACTION_UP, width * 0.2f, y);
        assertTrue(waitFor(() -> reader.getCurrentPage() == 1 && reader.getPageViewAt(1).hasImageContent()));
    }

    @Test
    public void attachingAPageViewAgainKeepsTheGapBetweenItsPages() throws Exception {
        // The density is set before start, so both page views compute their gaps at xhdpi.
        RuntimeEnvironment.setQualifiers("xhdpi");
        MainActivity activity = start();
        SheetViewController reader = open(activity, "A Pdf", 0);
        AbstractPageView paged = reader.getPageView();
        ContinuousPageView continuous = new ContinuousPageView(activity);
        // A second, continuous view is attached to the same reader. The flag is true on this first
        // attach and false on the re-attaches below.
        continuous.attachController(reader, true);
        int pagedGap = paged.pageGap, continuousGap = continuous.pageGap;
        // Both gaps must exceed 20 pixels first, so the comparison after re-attaching checks real
        // values rather than zeros.
        assertTrue(pagedGap > 20 && continuousGap > 20);
        // As after a configuration change, each view is attached once more.
        paged.attachController(reader, false);
        continuous.attachController(reader, false);
        assertEquals(pagedGap, paged.pageGap);
        assertEquals(continuousGap, continuous.pageGap);
    }

    /** A two-finger event, the fingers at x0 and x1 on the line y. */
    private static void pinch(View view, long down, long after, int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            // Pointer ids 0 and 1, both fingers, share the same y. Pressure and size are set to 1
            // so each pointer reads as a real contact.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
            coords[i].pressure = coords[i].size = 1;
        }
        // Pointer count 2, meta and button state 0, precision 1 on both axes, and device id, edge
        // flags, source and flags all 0.
        MotionEvent event = MotionEvent.obtain(down, down + after, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void nextPageActionTurnsOnePage() throws Exception {
        MainActivity activity = start();
        File pdf = new File(activity.getFilesDir(), "Two.pdf");
        // The same two-page file three times gives a song of three handles, each with the string
        // "1".
        save(activity.session.database, "E Three", null, pdf, pdf, pdf);
        SheetViewController reader = open(activity, "E Three", 0);
        // As the quick action bar's "Next page" runs it.
        reader.getOverlayController().nextPage();
        // This wait ends on any forward turn. The fixed 50 rounds below let any further queued
        // turn run, so the final check would catch a page past 1.
        assertTrue(waitFor(() -> reader.getCurrentPage() > 0 && reader.getPageViewAt(reader.getCurrentPage()).hasImageContent()));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, reader.getCurrentPage());
    }

    @Test
    public void pinchZoomsThePage() throws Exception {
        MainActivity activity = start();
        SheetViewController reader = open(activity, "A Pdf", 0);
        View view = reader.getPageView();
        // The zoom of page 0 before the gesture, the base for the 20% check at the end.
        float zoom = reader.getPageViewAt(0).getZoom();
        float middle = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The fingers start wider apart than the detector's least span, then spread from 180 to 300 pixels.
        touch(view, down, 0, MotionEvent.ACTION_DOWN, middle - 90, y);
        // POINTER_DOWN with index 1 shifted into the action's index bits marks the second finger
        // landing. The first came down alone at middle - 90.
        pinch(view, down, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), middle - 90, middle + 90, y);
        // Each step adds 10 pixels to each side, so step 6 puts the fingers at middle ± 150.
        for (int step = 1; step <= 6; step++)
            pinch(view, down, 10 + step * 10, MotionEvent.ACTION_MOVE, middle - 90 - 10 * step, middle + 90 + 10 * step, y);
        // The second finger lifts at the 300-pixel span, then the first lifts alone.
        pinch(view, down, 80, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), middle - 150, middle + 150, y);
        touch(view, down, 90, MotionEvent.ACTION_UP, middle - 150, y);
        shadowOf(Looper.getMainLooper()).idle();
        // Only one drain, no polling. The zoom must already be set by dispatch or by messages
        // posted during it, and it must exceed 1.2 times the start.
        assertTrue(reader.getPageViewAt(0).getZoom() > zoom * 1.2f);
    }

    @Test
    public void tapOnAPdfLinkShowsItsPageOrOpensItsAddress() throws Exception {
        MainActivity activity = start();
        SheetViewController reader = open(activity, "A Pdf", 0);
        View page = reader.getPageViewAt(0);
        // Waits for the page data to hold its links, since both taps below depend on them.
        assertTrue(waitFor(() -> reader.getPageViewAt(0).getPageData().links != null));
        // The web link lies at 100 to 200 of the page's 842 points from its foot.
        float x = page.getLeft() + page.getWidth() / 2f, y = page.getTop() + page.getHeight() * (1 - 150f / 842);
        touch(reader.getPageView(), MotionEvent.ACTION_DOWN, x, y);
        touch(reader.getPageView(), MotionEvent.ACTION_UP, x, y);
        // The web tap must start a VIEW intent for the link's address and leave the current page
        // unchanged.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.com/score", view.getDataString());
        assertEquals(0, reader.getCurrentPage());
        // Mid-height is 421 points from the foot, inside the internal link's 300–550 band, so this
        // tap must lead to page 2.
        y = page.getTop() + page.getHeight() / 2f;
        touch(reader.getPageView(), MotionEvent.ACTION_DOWN, x, y);
        touch(reader.getPageView(), MotionEvent.ACTION_UP, x, y);
        assertTrue(waitFor(() -> reader.getCurrentPage() == 1 && reader.getPageViewAt(1).hasImageContent()));
    }

    /** Turns the device to the orientation of the given qualifier ("+land", "+port") with the screen shown. */
    public static void turn(org.robolectric.android.controller.ActivityController<? extends android.app.Activity> screen, String orientation)
            throws InterruptedException {
        // Qualifiers change first, so the configuration passed on carries the new orientation. The
        // controller then delivers that configuration to the activity.
        RuntimeEnvironment.setQualifiers(orientation);
        screen.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        LibraryJobsTest.idle();
    }

    @Test
    public void turningTheDeviceThereAndBackKeepsTheReaderOnTheSameSongAndPage() throws Exception {
        MainActivity activity = start();
        SheetViewController reader = openFromSongsTab(activity, "A Pdf");
        assertTrue(reader.goToPage(1, false));
        for (String orientation : new String[]{"+land", "+port"}) {
            turn(controller, orientation);
            // The same instance after the turn means the configuration change was handled without
            // recreating the activity.
            assertSame(activity, controller.get());
            assertEquals(orientation, "A Pdf", reader.getCurrentSong().title);
            assertFalse(orientation, reader.getOverlayController().hasActiveLink()); // a tap turns pages, it places no link
            // After each turn, page 1 must still be current and be drawn again.
            assertTrue(orientation, waitFor(() -> reader.getCurrentPage() == 1 && reader.getPageViewAt(1).hasImageContent()));
        }
    }

    @Test
    public void chordProSongTransposedUpTwoShowsItsChordsMoved() throws Exception {
        MainActivity activity = start();
        SheetViewController reader = open(activity, "C ChordPro", 0);
        // The first segment of the first handle's sheet data is the file's first chord, C. The
        // transposed copy saved with offset 2 must show D.
        assertEquals("C", reader.getRenderer().getSheetData(reader.getCurrentSong().songs.get(0)).findFirstSegment().toString());
        open(activity, "D Transposed", 0);
        assertEquals("D", reader.getRenderer().getSheetData(reader.getCurrentSong().songs.get(0)).findFirstSegment().toString());
    }
}
