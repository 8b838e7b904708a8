package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.render.PageState;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The reader after the device is turned, and its pages in night mode. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTurnNightJobsTest {
    /** Runs the main looper, its clock going on (the reader posts some of its redraws with a delay), until the condition holds. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** The shown page's bitmap, once it is drawn from the shown song. */
    private static Bitmap shownBitmap(SheetViewController reader) {
        PageState shown = reader.getPageViewAt(reader.getCurrentPage()) == null ? null : reader.getPageViewAt(reader.getCurrentPage()).getPageData();
        return shown == null || shown.source != reader.getCurrentSong() ? null : shown.bitmap;
    }

    /** Opens the song as a tap on its row in the library does, and waits for its first page. */
    private static SheetViewController open(MainActivity activity, String title) throws InterruptedException {
        SheetViewController reader = (SheetViewController) activity.session.layoutEngine;
        for (Song song : activity.session.database.songs)
            if (song.title.equals(title))
                activity.getMainController().displaySong(song, 0);
        assertTrue(title, waitFor(() -> reader.getCurrentSong().title.equals(title) && shownBitmap(reader) != null));
        return reader;
    }

    /** The shown song, page and page count, and the size that its page is drawn at. */
    private static String drawn(SheetViewController reader) {
        Bitmap bitmap = shownBitmap(reader);
        return reader.getCurrentSong().title + " page " + reader.getCurrentPage() + " of " + reader.getPageCount()
                + " drawn " + (bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static void turnAndCheck(SheetViewController reader, String orientation, String expected) throws InterruptedException {
        ReaderViewJobsTest.turn(ReaderViewJobsTest.controller, orientation);
        waitFor(() -> drawn(reader).equals(expected));
        assertEquals(orientation, expected, drawn(reader));
    }

    @Test
    public void turnedReaderDrawsTheSongAsWhenOpenedInThatOrientation() throws Exception {
        MainActivity activity = ReaderViewJobsTest.start();
        for (String title : new String[]{"A Pdf", "C ChordPro"}) {
            SheetViewController reader = open(activity, title);
            // The ChordPro song has fewer pages in landscape: it stays on its first.
            int page = title.startsWith("A") ? 1 : 0;
            reader.goToPage(page, false);
            assertTrue(waitFor(() -> reader.getCurrentPage() == page && shownBitmap(reader) != null));
            String portrait = drawn(reader);
            ReaderViewJobsTest.turn(ReaderViewJobsTest.controller, "+land");
            // The song opened anew in landscape.
            Bitmap turned = shownBitmap(reader);
            activity.getMainController().displaySong(reader.getCurrentSong(), page);
            assertTrue(waitFor(() -> reader.getCurrentPage() == page && shownBitmap(reader) != null && shownBitmap(reader) != turned));
            String landscape = drawn(reader);
            turnAndCheck(reader, "+port", portrait);
            turnAndCheck(reader, "+land", landscape);
            turnAndCheck(reader, "+port", portrait);
        }
    }

    private static boolean nightColours(SheetViewController reader) {
        Bitmap bitmap = shownBitmap(reader);
        // The blank A4 page is white in the file.
        return Color.red(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)) < 128;
    }

    /** The night flags are statics that outlive the app of one test: later tests draw in day colours. */
    @After
    public void dayMode() {
        ScoreSettings.nightMode = false;
        PdfRenderLibrary.setNightMode(false);
    }

    @Test
    public void nightModeSavedOnDrawsTheShownPageInNightColoursAtStart() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("night_mode", true).commit();
        MainActivity activity = ReaderViewJobsTest.start();
        SheetViewController reader = open(activity, "A Pdf");
        assertTrue(nightColours(reader));
    }

    /** Ticks night mode on the settings screen and goes back, a second after the last time (the bar ignores a second tap on an item within one). */
    private static void switchNightMode(MainActivity activity) throws InterruptedException {
        Thread.sleep(1000);
        SettingsBackJobsTest.change(activity, "night_mode");
    }

    @Test
    public void nightModeSwitchedInSettingsRedrawsTheShownPageOnBackInEachRenderMode() throws Exception {
        MainActivity activity = ReaderViewJobsTest.start();
        SheetViewController reader = open(activity, "A Pdf");
        assertFalse(nightColours(reader));
        for (String renderMode : new String[]{"Quality", "Speed"}) {
            // As the settings screen's render list saves the choice, read with the rest on Back.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("render_pref", renderMode).commit();
            switchNightMode(activity);
            assertTrue(renderMode, waitFor(() -> nightColours(reader)));
            switchNightMode(activity);
            assertTrue(renderMode, waitFor(() -> !nightColours(reader)));
        }
    }

    @Test
    public void twoPagesToggledInLandscapeStayForTheNextSongAndAcrossATurn() throws Exception {
        // The reader's user button set to "Toggle 2 pages", as its long-press list saves it.
        RuntimeEnvironment.getApplication().getSharedPreferences("tap_actions", 0).edit().putInt("user_action", 5).commit();
        RuntimeEnvironment.setQualifiers("+land");
        MainActivity activity = ReaderViewJobsTest.start();
        SheetViewController reader = ReaderViewJobsTest.openFromSongsTab(activity, "A Pdf");
        assertTrue(activity.findViewById(com.quabevel.mobilesheetspro.common.ViewIds.btnQabUser).performClick());
        // The two-page view drawn and settled before the next song opens.
        assertTrue(waitFor(() -> reader.getViewMode() == 1 && shownBitmap(reader) != null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ReaderViewJobsTest.openFromSongsTab(activity, "B Images");
        assertTrue(waitFor(() -> shownBitmap(reader) != null));
        assertEquals(1, reader.getViewMode());
        String twoPages = drawn(reader);
        ReaderViewJobsTest.turn(ReaderViewJobsTest.controller, "+port");
        assertTrue(waitFor(() -> reader.getViewMode() == 0 && shownBitmap(reader) != null));
        turnAndCheck(reader, "+land", twoPages);
        assertEquals(1, reader.getViewMode());
    }
}
