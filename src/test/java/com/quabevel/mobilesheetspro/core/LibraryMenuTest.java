/*
 * Checks that the library's action bar, built on the main layout, holds the library menu and hands
 * a selected item to its filter. barWithLibraryMenu starts a bare Activity, sets the main layout,
 * and wraps its decor view and library pager in an ActionBarManager. That manager's filter
 * inflates the library menu and records every item it is handed, and each test then reads the
 * manager's mainMenu.
 */
package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The library screen's bar: the main layout's bar views carry the library menu that MainActivity fills. */
@RunWith(RobolectricTestRunner.class)
public class LibraryMenuTest {
    /**
     * Items handed to the filter, in order. JUnit makes a new test instance per test, so the list
     * starts empty each time.
     */
    final ArrayList<ActionBarItem> selected = new ArrayList<>();

    ActionBarManager barWithLibraryMenu() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The layout must be set before the pager lookup below, or findViewById would return null
        // for the pager.
        activity.setContentView(LayoutIds.main);
        return new ActionBarManager(activity, activity.getWindow().getDecorView(),
                (ViewPager) activity.findViewById(ViewIds.libraryFragmentPager), new ActionBarManager.ActionMenuFilter() {
            @Override
            public boolean filterItem(ActionBarItem item) {
                // Recording the item lets a test check which items a selection reached.
                selected.add(item);
                return true;
            }

            @Override
            public boolean filterMenu(ActionMenu menu) {
                // The tests later find these inflated items through the manager's mainMenu.
                menu.inflate(MenuResources.ab_library_menu);
                return true;
            }
        });
    }

    @Test
    public void libraryMenuHoldsTheItemsItsHandlerChecksAndHandsThemOn() {
        ActionBarManager bar = barWithLibraryMenu();
        ActionMenu menu = bar.mainMenu;
        // One id per library menu action, including items nested in sub-menus such as the local
        // file entry. Every one must resolve through findItem.
        int[] handled = {ViewIds.ab_new_item, ViewIds.ab_edit, ViewIds.ab_connect_devices, ViewIds.ab_sync,
                ViewIds.ab_sync_library, ViewIds.ab_settings, ViewIds.ab_user_guide, ViewIds.ab_full_manual,
                ViewIds.ab_batch_import, ViewIds.ab_batch_audio_import, ViewIds.ab_import_index,
                ViewIds.ab_create_placeholder, ViewIds.ab_local_file, ViewIds.ab_dropbox_file, ViewIds.ab_drive_file,
                ViewIds.ab_one_drive_file, ViewIds.ab_external_cloud_file, ViewIds.ab_toggle_filters};
        for (int id : handled)
            assertNotNull("menu item " + id, menu.findItem(id));

        ActionBarItem settings = menu.findItem(ViewIds.ab_settings);
        // Selecting Settings must reach the filter exactly once, as the very same object rather
        // than a copy.
        bar.selectItem(settings);
        assertEquals(1, selected.size());
        assertSame(settings, selected.get(0));
    }

    @Test
    public void subMenusNestTheirItemsAndHiddenItemsStayHidden() {
        ActionMenu menu = barWithLibraryMenu().mainMenu;
        ActionBarItem local = menu.findItem(ViewIds.ab_local_file);
        // The local file item sits in a sub-menu, so its parent lists it and the top-level list
        // does not. findItem therefore searches nested items too.
        assertNotNull(local.parentItem);
        assertTrue(local.parentItem.subItems.contains(local));
        assertFalse(menu.items.contains(local));
        // The filter toggle exists but starts hidden, and the delete-song id is not in this menu,
        // so findItem returns null for it.
        assertFalse(menu.findItem(ViewIds.ab_toggle_filters).isVisible());
        assertNull(menu.findItem(ViewIds.ab_delete_song));
    }
}
