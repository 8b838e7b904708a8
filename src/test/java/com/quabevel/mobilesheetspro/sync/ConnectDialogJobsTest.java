/*
 * Opens the Connect devices dialog on an app started by SyncJobsTest.start() with no songs, and
 * checks it through its fields. One test expects the discover switch to be hidden in the starting
 * connection mode 1, and shown with the search_switch text once spinner item 0 is picked. The
 * other runs PanelTextJobsTest's readability checks on the closed spinner, on each drop-down row
 * and on a list of two reported groups.
 */
package com.quabevel.mobilesheetspro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import com.quabevel.mobilesheetspro.bookmarks.PanelTextJobsTest;
import com.quabevel.mobilesheetspro.common.StringResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Connect devices dialog, opened from the main screen: its Bluetooth switch and its connection drop-down. */
@RunWith(RobolectricTestRunner.class)
public class ConnectDialogJobsTest {

    @Test
    public void discoverSwitchShowsWithItsNameOnlyInBluetoothMode() throws Exception {
        ConnectDevicesDialog dialog = SyncJobsTest.openConnectDialog(SyncJobsTest.start());
        assertEquals(1, dialog.syncController.getConnectionMode()); // Wi-Fi, as a new user finds it
        assertFalse(dialog.discoverSwitch.isShown());
        // Item 0 is the entry that shows the switch. SyncJobsTest's Bluetooth-off test picks the
        // same item.
        dialog.spinnerHelper.getSpinner().setSelection(0);
        // The main looper is idled so the posted selection work runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.discoverSwitch.isShown());
        assertEquals(dialog.context.getString(StringResourceIds.search_switch), dialog.discoverSwitch.getText().toString());
    }

    @Test
    public void wifiDropDownAndFoundGroupsReadOnTheDarkDialog() throws Exception {
        ConnectDevicesDialog dialog = SyncJobsTest.openConnectDialog(SyncJobsTest.start());
        Spinner spinner = dialog.spinnerHelper.getSpinner();
        int background = PanelTextJobsTest.themeBackground(spinner.getContext());
        PanelTextJobsTest.assertReadable("closed", spinner, background);
        // getDropDownView builds a fresh view for each row with the spinner as parent, so the
        // check covers the theme that open rows actually get.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            PanelTextJobsTest.assertReadable("open", spinner.getAdapter().getDropDownView(i, null, spinner), background);
        // Two groups found, as the manager reports them; the one the user picks shows picked.
        dialog.onGroupInfoUpdated(new BluetoothDeviceEntry("Band", "127.0.0.2", 1, true, true, true, false, 1));
        dialog.onGroupInfoUpdated(new BluetoothDeviceEntry("Choir", "127.0.0.3", 2, true, true, true, false, 1));
        // Picks the group at position 0.
        dialog.connectionList.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Both groups are expected to stay listed after the pick.
        assertEquals(2, dialog.connectionList.getChildCount());
        PanelTextJobsTest.assertReadable("groups", dialog.connectionList, background);
    }
}
