/*
 * Two tests drive the reader's overlay through OverlayJobsTest, which opens a song and clicks its
 * buttons. One adds a link from the first page to the third and checks the link panel's row text
 * and the colour names for indices 0 to 9. The other walks the view tree under songRenderLayout
 * and expects no ImageButton without a drawable.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The reader's overlay shows the values of the texts that it formats, and art on its buttons. */
@RunWith(RobolectricTestRunner.class)
public class ResourceJobsTest {

    @Test
    public void linkRowNamesItsPagesAndColour() throws Exception {
        OverlayJobsTest overlay = new OverlayJobsTest();
        overlay.openSong("Three");
        OverlayJobsTest.click(overlay.activity.findViewById(ViewIds.btnLinks));
        OverlayJobsTest.click(overlay.reader.getPageLoader().getView().findViewById(ViewIds.btnAddLink));
        // The indexes passed are 0 and 2, while the expected row text below is formatted with 1
        // and 3.
        overlay.touchLink(0, 2);
        // The first link made is expected to carry colour 1's name.
        String colour = overlay.activity.getString(StringResourceIds.link_color_1);
        assertEquals(overlay.activity.getString(StringResourceIds.link_string, 1, 3, colour),
                overlay.reader.getPageLoader().listView.getAdapter().getItem(0).toString());
        // The colour names follow LinkTouchHandler.sourceColors, in their order.
        List<String> names = new ArrayList<>();
        // Ten indices, 0 to 9, matched in order against the ten names below.
        for (int i = 0; i < 10; i++)
            names.add(LinkPanel.getLinkColorName(i, overlay.activity));
        assertEquals(java.util.Arrays.asList("Dark blue", "Red", "Green", "Yellow", "Orange", "Teal", "Purple",
                "Dark green", "Light blue", "Pink"), names);
    }

    /**
     * Depth-first walk that collects the resource entry name of each ImageButton with no drawable;
     * a bare button without an id would make getResourceEntryName throw instead of being listed.
     */
    static void blank(View view, List<String> out) {
        if (view instanceof ImageButton && ((ImageButton) view).getDrawable() == null)
            out.add(view.getResources().getResourceEntryName(view.getId()));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                blank(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void everyButtonOfTheOverlayAndTheMediaPanelShowsArt() throws Exception {
        OverlayJobsTest overlay = new OverlayJobsTest();
        overlay.openSong("Three");
        List<String> blank = new ArrayList<>();
        blank(overlay.activity.findViewById(ViewIds.songRenderLayout), blank);
        // Comparing with an empty list makes a failure print the names of the bare buttons.
        assertEquals(new ArrayList<String>(), blank);
    }
}
