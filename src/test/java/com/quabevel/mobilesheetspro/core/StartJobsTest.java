/*
 * Starts MainActivity on a library seeded with the given titles, then checks what the library
 * screen shows. start grants storage permission, seeds the library, builds the activity, waits for
 * the tab manager and idles the main looper. shownTexts walks a view tree and collects the visible
 * texts, and the other tests here and elsewhere reuse both helpers.
 */
package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The start: MainActivity, launched on a saved library, loads it and lists its songs. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * The titles are seeded before the activity is built, and the method returns only once the
     * tabs exist and posted work has run.
     */
    public static MainActivity start(String... titles) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainScreenRunner.seedLibrary(titles);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The database loads on its own thread; its end builds the tabs on the main looper.
        LibraryJobsTest.waitFor(() -> activity.getMenuController() != null);
        // Runs the work that building the tabs posted, so lists and titles are filled before any
        // assertion.
        LibraryJobsTest.idle();
        return activity;
    }

    /**
     * Walks the tree depth-first in child order and appends to the same list it returns; a view
     * that is not VISIBLE cuts off its whole subtree.
     */
    static List<String> shownTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                shownTexts(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }

    @Test
    public void launchLoadsTheLibraryAndListsItsSongs() throws Exception {
        MainActivity activity = start("Caravan", "Autumn Leaves");
        assertTrue(activity.getApplication() instanceof MainApplication);
        List<String> shown = StartTabsJobsTest.shown(activity);
        assertTrue(shown.toString(), shown.contains("Autumn Leaves"));
        // Seeded as Caravan then Autumn Leaves, but shown with Autumn Leaves first, so the order
        // is not the seeding order.
        assertTrue(shown.toString(), shown.indexOf("Autumn Leaves") < shown.indexOf("Caravan"));
        // The songs tab title carries the count of the two seeded songs.
        assertTrue(shown.toString(), shown.contains("Songs (2)"));
    }

    @Test
    public void searchTextFiltersTheSongList() throws Exception {
        MainActivity activity = start("Autumn Leaves", "Blue Bossa", "Caravan");
        assertTrue(StartTabsJobsTest.shown(activity).contains("Autumn Leaves"));
        EditText search = activity.findViewById(ViewIds.searchEditText);
        search.setText("bossa");
        // Advances the main looper's clock by 400 ms, so work that the text change posted with a
        // delay can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The filtered title is written "Songs(1/3)": one match out of three songs, with no space,
        // unlike "Songs (2)".
        LibraryJobsTest.waitFor(() -> StartTabsJobsTest.shown(activity).contains("Songs(1/3)"));
        List<String> shown = StartTabsJobsTest.shown(activity);
        assertTrue(shown.toString(), shown.contains("Blue Bossa"));
        assertFalse(shown.toString(), shown.contains("Autumn Leaves"));
        assertFalse(shown.toString(), shown.contains("Caravan"));
        assertTrue(shown.toString(), shown.contains("Songs(1/3)"));
    }

    @Test
    public void unpaidLibraryOfEightSongsRefusesAnImportWithThePurchasePrompt() throws Exception {
        // Eight songs with no paid status; picking the import item must raise an alert dialog
        // instead of starting an activity.
        MainActivity activity = start("S1", "S2", "S3", "S4", "S5", "S6", "S7", "S8");
        ActionBarManager bar = activity.getLibraryPanel();
        bar.selectItem(bar.mainMenu.findItem(ViewIds.ab_import_index));
        LibraryJobsTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // Nothing was started, so the import screen never opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsMenuItemOpensTheSettingsScreen() throws Exception {
        MainActivity activity = start("Autumn Leaves");
        ActionBarManager bar = activity.getLibraryPanel();
        bar.selectItem(bar.mainMenu.findItem(ViewIds.ab_settings));
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        // The menu item only records the intent under Robolectric; the check is on the component's
        // class name.
        assertTrue(started.getComponent().getClassName().endsWith(".SettingsActivity"));
    }
}
