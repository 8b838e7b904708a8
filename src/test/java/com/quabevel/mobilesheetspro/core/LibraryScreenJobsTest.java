package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.common.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library screen's tabs: Edit after the group editor returns. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreenJobsTest {

    @Test
    public void editShowsOnTheTabAfterTheGroupEditorReturnsAndOpensItAgain() throws Exception {
        MainActivity activity = LibraryJobsTest.startOnGroups();
        TabManager tabs = activity.getMenuController();
        tabs.selectTab(tabs.getTab(4));
        LibraryJobsTest.idle();
        ActionBarItem edit = activity.getActionMode().findItem(ViewIds.ab_edit);
        edit.onClick(null);
        // The editor covers the library, and returns to it.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        LibraryJobsTest.launched.pause().stop().restart();
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, new Intent());
        LibraryJobsTest.launched.resume();
        LibraryJobsTest.idle();
        assertTrue(edit.isVisible());
        Thread.sleep(1000); // the bar ignores a second press of one item within a second
        edit.onClick(null);
        assertEquals(editor.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
