/*
 * Checks that SectionedListBuilder sorts its entries and that buildSections fills the adapter with
 * a header row before each first letter's rows. It also checks the adapter's positions, section
 * lookup and view types.
 */
package com.quabevel.mobilesheetspro.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's sectioned lists: entries sorted, a header before each letter's rows. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSectionedListTest {
    @Test
    public void entriesAreSortedUnderLetterHeaders() {
        SectionedListBuilder builder = new SectionedListBuilder();
        // The mixed case checks that sorting ignores case: "alpha" must come before "Beta".
        for (String title : new String[]{"Bravo", "alpha", "Charlie", "Beta"})
            builder.addItem(new SongEntry(title, "", null, false, false));
        builder.sortItems();

        SectionedListAdapter adapter = new SectionedListAdapter(RuntimeEnvironment.getApplication());
        builder.buildSections(RuntimeEnvironment.getApplication(), adapter, LayoutIds.list_complex,
                ViewIds.list_complex_title, 0, 0, 0, false, 18, true, false);

        // There are three headers and four songs. By position: 0 A, 1 alpha, 2 B, 3 Beta, 4 Bravo,
        // 5 C, 6 Charlie.
        assertEquals(7, adapter.getCount());
        assertEquals("A", adapter.getItem(0));
        assertEquals("alpha", adapter.getItemAt(1).title);
        // Header rows carry no song.
        assertNull(adapter.getItemAt(2).song);
        assertEquals("B", adapter.getItem(2));
        assertEquals("Beta", adapter.getItemAt(3).title);
        assertEquals("Bravo", adapter.getItemAt(4).title);
        // Section "C" is found at position 5, the position of its header.
        assertEquals(5, adapter.getSectionPosition("C", true));
        // Headers use view type 0 and song rows use view type 1.
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(1));
    }
}
