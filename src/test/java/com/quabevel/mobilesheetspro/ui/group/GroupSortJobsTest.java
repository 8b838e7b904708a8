/*
 * Checks the group editor's sort dialog on an empty setlist opened by id in the tabbed editor. The
 * test lists the orders the dialog offers and picks Shuffle. It then checks that the setlist takes
 * that order, that the reshuffle and save-order items appear, and that reopening the dialog marks
 * Shuffle.
 */
package com.quabevel.mobilesheetspro.ui.group;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The group editor's sort: its five orders are offered, shuffle order brings the reshuffle item, and the dialog marks the order in use. */
@RunWith(RobolectricTestRunner.class)
public class GroupSortJobsTest {

    @Test
    public void sortOffersShuffleAndThenReshuffle() {
        Context context = RuntimeEnvironment.getApplication();
        context.deleteDatabase(AppSettings.databaseFile);
        AppSettings.statusFlags = 0;
        // The database file is emptied and the static flags reset first, so the setlist created
        // here is the only group.
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        Setlist setlist = db.createSetlist("Friday");
        ((CoreApplication) context).database = db;
        Intent intent = new Intent(context, GroupEditorTabActivity.class);
        intent.putExtra("com.quabevel.mobilesheetspro.ui.group.GroupEditorActivity.GroupId", setlist.id);
        intent.putExtra("com.quabevel.mobilesheetspro.ui.group.GroupEditorActivity.GroupTypeId", 0);
        GroupEditor editor = Robolectric.buildActivity(GroupEditorTabActivity.class, intent).setup().get().groupEditor;
        // A new setlist does not start in shuffle order, so the reshuffle item starts hidden.
        assertFalse(editor.reshuffleItem.isVisible());

        editor.sortItem.onClick(null);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView orders = dialog.findViewById(ViewIds.sortList);
        String[] shown = new String[orders.getAdapter().getCount()];
        for (int i = 0; i < shown.length; i++)
            shown[i] = orders.getAdapter().getItem(i).toString();
        // The order of this list gives each choice its index, and Shuffle sits at index 2.
        assertArrayEquals(new String[]{"Manual", "A-Z", "Shuffle", "Date Created", "Date Modified"}, shown);

        // Clicking index 2 picks Shuffle; the dialog closes at once, and the setlist's sortOrder
        // takes the same number as the row index.
        orders.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(2, editor.currentGroup.sortOrder);
        assertTrue(editor.reshuffleItem.isVisible());
        assertTrue(editor.saveOrderItem.isVisible());
        // Opened again, the dialog marks the order in use.
        editor.sortItem.onClick(null);
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.sortList)).getCheckedItemPosition());
        db.closeDatabase();
    }
}
