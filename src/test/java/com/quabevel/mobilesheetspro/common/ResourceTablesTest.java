/*
 * Loads resources through Robolectric's application and checks that constants from the code's
 * resource tables name the intended entries. Where an entry name alone is not enough, it checks
 * what the constant actually loads.
 */
package com.quabevel.mobilesheetspro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fixed numbers of the code's tables reach the resources that carry those names. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTablesTest {
    /**
     * These are the resources of the application that Robolectric builds for the test.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void tableNumbersResolveToTheirResources() {
        assertEquals("ab_add_songs_to_collection", res.getResourceEntryName(StringResourceIds.ab_add_songs_to_collection));
        assertEquals("quabevel_store", res.getResourceEntryName(StringResourceIds.quabevel_store));
        // A transparent colour loads as the ARGB value 0, because all of its channels, alpha
        // included, are zero.
        assertEquals(0, res.getColor(ColorResources.transparent, null));
        assertEquals("blank_page_desc", res.getResourceEntryName(StringResources.blank_page_desc));
        // Entry names are shared across resource types, so the check above cannot tell a plural
        // from a string. Formatting both for a quantity of 3 shows that the constant reaches the
        // plural itself.
        assertEquals(res.getQuantityString(R.plurals.blank_page_desc, 3, 3), res.getQuantityString(StringResources.blank_page_desc, 3, 3));
        // The drawable must load, not merely resolve to a name.
        assertNotNull(res.getDrawable(group.pals.android.lib.ui.filechooser.DrawableRes.abc_ab_share_pack_mtrl_alpha, null));
        assertEquals("bongo", res.getResourceEntryName(RawResources.bongo));
        assertEquals("ab_song_menu", res.getResourceEntryName(MenuResources.ab_song_menu));
    }
}
