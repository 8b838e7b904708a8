/*
 * Robolectric tests that look into the main activity's views. One test walks the reader's first
 * page view for a message naming the song's absent PDF. The other checks each library tab title
 * against the action bar's colour. The texts helper flattens a view tree into its TextView
 * strings, one per line, so that a test can search the shown words with contains. The contrast
 * helper turns two colours into a ratio built from their relative luminance.
 */
package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Texts that the app formats show their values where the user reads them, and read on their background. */
@RunWith(RobolectricTestRunner.class)
public class ResourceJobsTest {

    /**
     * Walks the tree depth first. A TextView gives its text plus a newline, a ViewGroup gives the
     * joined texts of its children in order, and null or any other view gives an empty string. For
     * a group holding TextViews "A" and "B" the result is "A\nB\n".
     */
    static String texts(View view) {
        if (view == null)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    @Test
    public void readerNamesTheMissingFileOfAPage() throws Exception {
        // The seeded song's PDF is not on the device.
        MainActivity activity = LibraryJobsTest.start("Caravan");
        CoreApplication app = (CoreApplication) activity.getApplication();
        activity.getMainController().displaySong(app.database.songs.get(0), 0);
        SheetViewController reader = app.layoutEngine;
        String missing = activity.getString(StringResourceIds.file_does_not_exist, "Caravan.pdf");
        // The condition fetches page 0 again each time it is checked, so a page view made after
        // this line still counts.
        LibraryJobsTest.waitFor(() -> texts(reader.getPageViewAt(0)).contains(missing));
        String shown = texts(reader.getPageViewAt(0));
        assertTrue(shown, shown.contains(missing));
    }

    /** WCAG's contrast ratio of two colours. */
    static double contrast(int a, int b) {
        double la = Color.luminance(a), lb = Color.luminance(b);
        // The 0.05 added to both luminances keeps the ratio finite for black and bounds it from 1
        // for equal colours to 21 for white on black, since (1 + 0.05) / (0 + 0.05) = 21.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    @Test
    public void libraryTabTitlesReadOnTheBarAndTellTheSelectedTab() throws Exception {
        MainActivity activity = LibraryJobsTest.start("Caravan");
        // The cast requires the bar's background to be a plain ColorDrawable; any other drawable
        // fails the test with a ClassCastException.
        int bar = ((ColorDrawable) activity.findViewById(ViewIds.action_bar_layout).getBackground()).getColor();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(ViewIds.ab_tabs)).getChildAt(0);
        TextView selected = null, other = null;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            // Every tab, selected or not, must reach a ratio of at least 4.5 against the bar
            // colour.
            assertTrue(tab.getText() + " reads on the bar", contrast(tab.getCurrentTextColor(), bar) >= 4.5);
            if (tab.isSelected()) selected = tab;
            else other = tab;
        }
        // Each variable ends up holding the last tab of its kind. With no selected tab, or no
        // unselected one, this line throws a NullPointerException instead of failing an assertion.
        assertNotEquals(other.getCurrentTextColor(), selected.getCurrentTextColor());
    }
}
