/*
 * Helpers and tests for the library's tabs and for the way to and from the settings screen.
 * openSettings, tapRow and back replay the user's route through the settings, and because the two
 * activities are built separately, the settings result is fed to the library by hand. shown
 * gathers the visible texts along with the list rows. The tests cover the text size read from
 * preferences, a cancelled return, the counts in tab titles, and the tab-order dialog's check and
 * drag.
 */
package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.ui.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.util.ArrayList;
import java.util.List;

/** The start, the way back from the settings, the tab titles' counts and the tabs' order and visibility. */
@RunWith(RobolectricTestRunner.class)
public class StartTabsJobsTest {

    /** The texts shown, with every row that the lists hold, shown or scrolled below the filter bar. */
    public static List<String> shown(Activity activity) {
        // The decor view covers the whole window, action bar and tabs included, not just the
        // content.
        View window = activity.getWindow().getDecorView();
        return LibraryJobsTest.listed(window, StartJobsTest.shownTexts(window, new ArrayList<>()));
    }

    /** Opens the settings from the library's menu, as the user does, and returns the intent it starts. */
    public static Intent openSettings(MainActivity activity) {
        ActionBarManager bar = activity.getLibraryPanel();
        bar.selectItem(bar.mainMenu.findItem(ViewIds.ab_settings));
        // Robolectric only records the started intent; the settings activity is not built here,
        // and the result is null if nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the settings screen's row of the preference with that key. */
    @SuppressWarnings("deprecation")
    public static void tapRow(SettingsActivity settings, String key) throws InterruptedException {
        ListView rows = settings.getListView();
        // Rows are matched by identity with the Preference object; every match is clicked, and no
        // match means no click and no error.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (rows.getAdapter().getItem(i) == settings.findPreference(key))
                rows.performItemClick(null, i, i);
        // Lets the work posted by the click, such as a dialog, run before the caller looks at it.
        LibraryJobsTest.idle();
    }

    /** Back on the settings screen, which returns its result to the library. */
    public static void back(MainActivity activity, Intent intent, SettingsActivity settings) throws InterruptedException {
        // onBackPressed sets the result, and receiveResult hands its code and data to the library
        // as the answer to that intent.
        settings.onBackPressed();
        shadowOf(activity).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        LibraryJobsTest.idle();
    }

    @Test
    public void startWithChangedTextSizeShowsTheLibraryInThatSize() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The value is stored as the string "24", and commit writes it before start reads the
        // preferences.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("library_text_size", "24").commit();
        try {
            MainActivity activity = StartJobsTest.start("Autumn Leaves");
            ListView songs = LibraryJobsTest.findList(activity.getMenuController().getTab(1).fragment.getView());
            // Adapter position 1 is the song's row, as the title assertion below confirms.
            TextView title = songs.getAdapter().getView(1, null, songs).findViewById(ViewIds.list_complex_title);
            assertEquals("Autumn Leaves", title.getText().toString());
            // The expected size is 24 sp converted with the display metrics; at a density and font
            // scale of 1.0 that is 24 px.
            assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, context.getResources().getDisplayMetrics()),
                    title.getTextSize(), 0.01f);
        } finally {
            // Resets the static size so later tests in the same process do not inherit 24.
            LibrarySettings.libraryTextSize = 18;
        }
    }

    @Test
    public void backFromSettingsWithNoSongOpenReturnsToTheLibrary() throws Exception {
        MainActivity activity = StartJobsTest.start("Autumn Leaves");
        Intent settings = openSettings(activity);
        // RESULT_CANCELED with no data stands for leaving the settings without changes.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        LibraryJobsTest.idle();
        assertTrue(shown(activity).toString(), shown(activity).contains("Autumn Leaves"));
    }

    @Test
    public void tabTitlesCountTheGroupsAndSongsShown() throws Exception {
        MainActivity activity = LibraryJobsTest.startOnGroups();
        TabManager tabs = activity.getMenuController();
        // Tab index 12 is the tab whose title the next check reads as "Bookmarks (1)".
        tabs.selectTab(tabs.getTab(12));
        LibraryJobsTest.idle();
        assertTrue(shown(activity).toString(), shown(activity).contains("Bookmarks (1)"));
        TabManager.Tab artists = tabs.getTab(4);
        tabs.selectTab(artists);
        LibraryJobsTest.idle();
        assertTrue(shown(activity).toString(), shown(activity).contains("Artists (1)"));
        ListView groups = artists.fragment.getView().findViewById(ViewIds.groupListView);
        // Clicks every group row whose item text contains Ellington; the title then counts that
        // group's songs.
        for (int i = 0; i < groups.getAdapter().getCount(); i++)
            if (String.valueOf(groups.getAdapter().getItem(i)).contains("Ellington"))
                groups.performItemClick(null, i, 0);
        LibraryJobsTest.idle();
        assertTrue(shown(activity).toString(), shown(activity).contains("Ellington (1)"));
    }

    @Test
    public void tabShownAndMovedOnTheSettingsScreenAppearSoInTheLibraryAfterBack() throws Exception {
        MainActivity activity = StartJobsTest.start("Autumn Leaves");
        assertTrue(shown(activity).toString(), !shown(activity).contains("Composers"));
        Intent intent = openSettings(activity);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The tab_order row opens a dialog whose list holds the tab names.
        tapRow(settings, "tab_order");
        DialogInterface dialog = ShadowDialog.getLatestDialog();
        ListView list = ShadowDialog.getLatestDialog().findViewById(ViewIds.tab_order_layout);
        // A tap checks Composers; Genres, dragged sideways, is dropped on the first row.
        int composers = row(list, "Composers");
        // This uses the child view at the adapter position, which holds only while the list is
        // unscrolled; a missing title gives -1 and a null view.
        list.performItemClick(list.getChildAt(composers), composers, composers);
        dragToFirstRow(list, "Genres");
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LibraryJobsTest.idle();
        back(activity, intent, settings);
        // The tabs are rebuilt after the result arrives, so the test polls until Composers shows.
        LibraryJobsTest.waitFor(() -> shown(activity).contains("Composers"));
        List<String> tabs = shown(activity);
        assertTrue(tabs.toString(), tabs.contains("Composers"));
        // Genres was dropped on the first row, so it now comes before Recent.
        assertTrue(tabs.toString(), tabs.indexOf("Genres") < tabs.indexOf("Recent"));
    }

    /** Drags the row with that title sideways, as the user does, and drops it on the tab order list's first row. */
    static void dragToFirstRow(ListView list, String title) {
        try {
            View dragged = list.getChildAt(row(list, title));
            // x is a quarter into the row and y is mid-row, both in the list's coordinates.
            float x = dragged.getWidth() / 4f, y = dragged.getTop() + dragged.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            // Four moves of 40 px, 20 ms apart, carry the touch sideways; with a 400 px row, x
            // goes 100, 140, 180, 220, 260.
            for (int step = 1; step <= 4; step++)
                list.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, MotionEvent.ACTION_MOVE, x + 40 * step, y, 0));
            // The drag that the sideways move started leaves its clip data with the shadow window
            // manager, or null if no drag began.
            ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
            list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
            list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(clip)
                    .setX(x).setY(list.getChildAt(0).getHeight() / 2f).build());
            list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
        } finally {
            // Clears the recorded clip data so a later drag or test cannot read this one.
            ShadowWindowManagerGlobal.clearLastDragClipData();
        }
    }

    /**
     * Returns the first adapter position whose item equals the title as a String, or -1 when there
     * is none.
     */
    static int row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(list.getAdapter().getItem(i)))
                return i;
        return -1;
    }
}
