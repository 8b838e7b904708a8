/*
 * Drives MainActivity's library screen under Robolectric, using helpers shared with other job
 * tests to start the app, reach settings and wait for work to finish. Each test acts as a user
 * would: pressing Edit after the group editor returns, changing the tab order in settings and
 * coming back, turning the device, or switching tabs. A page counts as in view when its fragment's
 * view sits at left 0, and the texts on screen are read back to confirm what is shown.
 */
package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.ui.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The library screen's tabs: Edit after the group editor returns, each tab's page after the tab order changes, and the tab headers. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreenJobsTest {

    @Test
    public void editShowsOnTheTabAfterTheGroupEditorReturnsAndOpensItAgain() throws Exception {
        MainActivity activity = LibraryJobsTest.startOnGroups();
        TabManager tabs = activity.getMenuController();
        tabs.selectTab(tabs.getTab(4));
        LibraryJobsTest.idle();
        // Edit is taken from the action mode bar rather than from the main menu.
        ActionBarItem edit = activity.getActionMode().findItem(ViewIds.ab_edit);
        edit.onClick(null);
        // The editor covers the library, and returns to it.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        // Pausing, stopping and restarting before the result arrives replays the order Android
        // uses when another activity has covered this one. The result therefore lands before the
        // screen resumes.
        LibraryJobsTest.launched.pause().stop().restart();
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, new Intent());
        LibraryJobsTest.launched.resume();
        LibraryJobsTest.idle();
        // Edit must still be shown once the screen has resumed after the editor's result.
        assertTrue(edit.isVisible());
        Thread.sleep(1000); // the bar ignores a second press of one item within a second
        edit.onClick(null);
        // The second press must start the same editor component again, proving the item still
        // responds after the round trip.
        assertEquals(editor.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void tabShownInTheTabOrderInPlaceOfAMovedOneShowsItsOwnPageAfterBack() throws Exception {
        MainActivity activity = StartJobsTest.start("Autumn Leaves");
        // The intent MainActivity fired for settings is used to build a real SettingsActivity to
        // drive.
        Intent intent = StartTabsJobsTest.openSettings(activity);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        StartTabsJobsTest.tapRow(settings, "tab_order");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each click on a row of this list toggles whether that tab is shown.
        ListView list = dialog.findViewById(ViewIds.tab_order_layout);
        // Songs hidden moves the tabs after it up a place, and Composers, shown, comes in where Genres was.
        for (String title : new String[]{"Songs", "Composers"}) {
            int row = StartTabsJobsTest.row(list, title);
            // The row index is passed as both the position and the id.
            list.performItemClick(null, row, row);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LibraryJobsTest.idle();
        // Going back from settings to the library is when the new tab order takes effect.
        StartTabsJobsTest.back(activity, intent, settings);
        TabManager tabs = activity.getMenuController();
        // The Composers tab is waited for before it is selected, since its text may not be shown
        // straight after returning.
        LibraryJobsTest.waitFor(() -> StartTabsJobsTest.shown(activity).contains("Composers"));
        // selectTab must report that it switched to tab 7.
        assertTrue(tabs.selectTab(tabs.getTab(7)));
        LibraryJobsTest.idle();
        // Its page is the one in view.
        assertEquals(0, tabs.getTab(7).fragment.getView().getLeft());
    }

    @Test
    @Config(qualifiers = "h800dp") // the tab order dialog shows all its rows
    public void tabMovedOntoTheShownPageAppliesOnBackInPlaceAndEachTabShowsItsOwnPage() throws Exception {
        MainActivity activity = StartJobsTest.start("Autumn Leaves");
        TabManager tabs = activity.getMenuController();
        // Starting on tab 0 makes the page in view the one the dragged tab lands on.
        tabs.selectTab(tabs.getTab(0));
        LibraryJobsTest.idle();
        Intent intent = StartTabsJobsTest.openSettings(activity);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        StartTabsJobsTest.tapRow(settings, "tab_order");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(ViewIds.tab_order_layout);
        // Years, shown and dragged to the first place, comes onto the page in view (Recent's).
        int years = StartTabsJobsTest.row(list, "Years");
        list.performItemClick(null, years, years);
        // The click shows Years, and the drag then puts it in the first row.
        StartTabsJobsTest.dragToFirstRow(list, "Years");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LibraryJobsTest.idle();
        StartTabsJobsTest.back(activity, intent, settings);
        // Applying the new order on back must not close the library.
        assertFalse(activity.isFinishing());
        // The moved tab, index 13, must now sit at position 0.
        assertEquals(0, tabs.getTab(13).position);
        // Every shown tab, once selected, must bring its own page into view; hidden tabs are
        // skipped.
        for (TabManager.Tab tab : tabs.tabs) {
            if (tab.visible) {
                tabs.selectTab(tab);
                LibraryJobsTest.idle();
                assertEquals(tab.title, 0, tab.fragment.getView().getLeft());
            }
        }
    }

    @Test
    public void turningTheDeviceThereAndBackKeepsTheLibraryOnItsTab() throws Exception {
        MainActivity activity = LibraryJobsTest.startOnGroups();
        TabManager tabs = activity.getMenuController();
        TabManager.Tab artists = tabs.getTab(4);
        tabs.selectTab(artists);
        LibraryJobsTest.idle();
        for (String orientation : new String[]{"+land", "+port"}) {
            ReaderViewJobsTest.turn(LibraryJobsTest.launched, orientation);
            // The same activity instance must be kept through both turns, not replaced by a new
            // one.
            assertSame(activity, LibraryJobsTest.launched.get());
            assertEquals(0, artists.fragment.getView().getLeft());
            // The artists tab's rows must still be on screen, checked by one known name.
            assertTrue(StartTabsJobsTest.shown(activity).contains("Ellington"));
        }
    }

    @Test
    public void eachTabHeaderShowsItsTabsTitleAsTheTabsAreSwitched() throws Exception {
        MainActivity activity = LibraryJobsTest.startOnGroups();
        TabManager tabs = activity.getMenuController();
        // Switching across several tabs before reading the headers checks that selection leaves no
        // header with the wrong title.
        for (int tab : new int[]{1, 4, 0}) {
            tabs.selectTab(tabs.getTab(tab));
            LibraryJobsTest.idle();
        }
        List<String> headers = StartJobsTest.shownTexts(activity.getLibraryPanel().getTabIndicator(), new ArrayList<>());
        // The first header includes a count in brackets, so titles are compared with that count
        // included.
        assertEquals("Recent (1)", headers.get(0));
        // Each tab's title must appear at its own position among the headers.
        for (TabManager.Tab tab : tabs.tabs)
            assertEquals(tab.title, headers.get(tab.position));
    }
}
