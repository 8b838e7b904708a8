package com.quabevel.mobilesheetspro.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quabevel.mobilesheetspro.storage.IntList;

import org.junit.Test;

/** The positions a page shows at, which the reader's song search picks the nearest of. */
public class PageOrderPositionsTest {
    @Test
    public void listsEveryPositionOfARepeatedPageAndNoneOfAMissingOne() {
        PageOrder order = new PageOrder("1-3,2,5");
        IntList positions = new IntList();
        order.getPages(1, positions);
        assertEquals(2, positions.count);
        assertArrayEquals(new int[] {1, 3}, java.util.Arrays.copyOf(positions.values, positions.count));

        IntList none = new IntList();
        order.getPages(3, none);
        assertEquals(0, none.count);
    }
}
