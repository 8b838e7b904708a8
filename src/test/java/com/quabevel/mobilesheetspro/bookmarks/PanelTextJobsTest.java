package com.quabevel.mobilesheetspro.bookmarks;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The reader's setlist, bookmark, link and smart-button panels: every row, and the remove button's word, reads clearly on its panel. */
@RunWith(RobolectricTestRunner.class)
public class PanelTextJobsTest {

    /** The first opaque colour behind a view: its own background, else its parents'. */
    static int backgroundBehind(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getBackground() instanceof ColorDrawable && Color.alpha(((ColorDrawable) v.getBackground()).getColor()) == 255)
                return ((ColorDrawable) v.getBackground()).getColor();
        }
        return Color.WHITE;
    }

    static double luminance(int color) {
        double[] c = {Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0};
        for (int i = 0; i < 3; i++)
            c[i] = c[i] <= 0.03928 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    /** Each text of the row, drawn on the list's background, has a contrast of at least 4.5 to 1. */
    static void assertReadable(String panel, View row, AbsListView list) {
        assertReadable(panel, row, backgroundBehind(list));
    }

    /** Each text under the view, drawn on the background colour, has a contrast of at least 4.5 to 1. */
    public static void assertReadable(String panel, View row, int background) {
        double back = luminance(background);
        if (row instanceof TextView && !(row instanceof EditText) && ((TextView) row).getText().length() > 0) {
            double text = luminance(((TextView) row).getCurrentTextColor());
            double contrast = (Math.max(back, text) + 0.05) / (Math.min(back, text) + 0.05);
            assertTrue(panel + " row \"" + ((TextView) row).getText() + "\": contrast " + contrast, contrast >= 4.5);
        }
        if (row instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
                assertReadable(panel, ((ViewGroup) row).getChildAt(i), background);
    }

    /** The background colour that a screen's or a dialog's theme draws its window in. */
    public static int themeBackground(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    static void assertRowsReadable(String panel, AbsListView list) {
        Adapter adapter = list.getAdapter();
        assertTrue(panel + " lists rows", adapter.getCount() > 0);
        for (int i = 0; i < adapter.getCount(); i++)
            assertReadable(panel, adapter.getView(i, null, list), list);
    }

    @Test
    public void everyRowOfTheReadersPanelsReadsOnItsPanel() throws Exception {
        OverlayJobsTest reader = new OverlayJobsTest();
        reader.openSong("Alpha", "Beta");

        // The setlist panel: the shown song's row is green, the other white, each numbered.
        OverlayJobsTest.click(reader.activity.findViewById(ViewIds.btnSetlist));
        assertRowsReadable("setlist", reader.reader.getScrollController().listView);

        // The bookmark panel: a bookmark of the song, then the PDF's outline.
        OverlayJobsTest.click(reader.activity.findViewById(ViewIds.btnBookmarks));
        BookmarkController bookmarks = reader.reader.getSliderController();
        OverlayJobsTest.click(bookmarks.addButton);
        ((EditText) OverlayJobsTest.lastDialog().findViewById(ViewIds.bookmarkNameEdit)).setText("Bridge");
        OverlayJobsTest.ok();
        assertRowsReadable("bookmark", bookmarks.bookmarkListView);
        bookmarks.pdfCheckBox.setChecked(true);
        OverlayJobsTest.waitFor(() -> bookmarks.loadTask == null);
        ExpandableListView outline = bookmarks.expandableView;
        ExpandableListAdapter outlineRows = outline.getExpandableListAdapter();
        int group = outlineRows.getGroupCount() - 1;
        assertReadable("outline", outlineRows.getGroupView(group, true, null, outline), outline);
        assertReadable("outline", outlineRows.getChildView(group, 0, true, null, outline), outline);

        // The link panel: a link from page 1 to page 3.
        OverlayJobsTest.click(reader.activity.findViewById(ViewIds.btnLinks));
        LinkPanel links = reader.reader.getPageLoader();
        OverlayJobsTest.click(links.getView().findViewById(ViewIds.btnAddLink));
        reader.touchLink(0, 2);
        assertRowsReadable("link", links.listView);

        // The smart-button panel: a button placed on the page.
        OverlayJobsTest.click(reader.activity.findViewById(ViewIds.btnSmartButtons));
        SmartButtonsWindow smartButtons = reader.reader.getAnnotationController();
        OverlayJobsTest.click(smartButtons.getView().findViewById(ViewIds.btnAddButton));
        OverlayJobsTest.select(ViewIds.spinnerAction, 14);
        ((EditText) OverlayJobsTest.lastDialog().findViewById(ViewIds.editUrl)).setText("example.org/score");
        OverlayJobsTest.ok();
        reader.turnTo(0);
        assertTrue(reader.reader.getOverlayController().getSmartButtons().handleTouchDown(200, 200, reader.reader.getPageViewAt(0)));
        assertRowsReadable("smart-button", smartButtons.listView);
    }

    /** The remove button's word is drawn light on its solid plate, so it reads on the dark panels as on light rows. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void removeButtonsWordReadsOnItsPlate() {
        assertWordReadsOnPlate(DrawableIds.delete_x_button);
    }

    /** The word of the button art is drawn solid on its plate: no pixel across the plate shows what lies behind, and the word reads on the plate. */
    public static void assertWordReadsOnPlate(int drawable) {
        Bitmap art = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
        int y = art.getHeight() / 2, first = 0, last = art.getWidth() - 1;
        while (Color.alpha(art.getPixel(first, y)) < 255)
            first++;
        while (Color.alpha(art.getPixel(last, y)) < 255)
            last--;
        double darkest = 1, lightest = 0;
        for (int x = first; x <= last; x++) {
            assertTrue("pixel " + x + " of the plate shows what lies behind", Color.alpha(art.getPixel(x, y)) == 255);
            darkest = Math.min(darkest, luminance(art.getPixel(x, y)));
            lightest = Math.max(lightest, luminance(art.getPixel(x, y)));
        }
        assertTrue((lightest + 0.05) / (darkest + 0.05) >= 4.5);
    }
}
