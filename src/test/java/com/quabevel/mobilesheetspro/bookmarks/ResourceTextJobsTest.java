package com.quabevel.mobilesheetspro.bookmarks;

import static org.junit.Assert.assertEquals;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Texts that the reader's overlay formats show their values where the user reads them. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTextJobsTest {

    @Test
    public void linkRowNamesItsPagesAndColour() throws Exception {
        OverlayJobsTest overlay = new OverlayJobsTest();
        overlay.openSong("Three");
        OverlayJobsTest.click(overlay.activity.findViewById(ViewIds.btnLinks));
        OverlayJobsTest.click(overlay.reader.getPageLoader().getView().findViewById(ViewIds.btnAddLink));
        overlay.touchLink(0, 2);
        String colour = overlay.activity.getString(StringResourceIds.link_color_1);
        assertEquals("Link string: page 1 to page 3, " + colour,
                overlay.reader.getPageLoader().listView.getAdapter().getItem(0).toString());
    }
}
