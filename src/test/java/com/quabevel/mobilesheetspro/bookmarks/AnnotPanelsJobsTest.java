/*
 * Drives the annotation editor through its real views under Robolectric, reached from the reader's
 * annotate button. openEditor builds the editor from the intent the reader started; the static
 * helpers then pick More rows, show a tool's panel, open a spinner's popup list and tap its rows.
 * The three tests check each list's icons and text, the value a tap stores on the editor, the
 * smoothing choices and row labels, and where the panels sit and that Cancel and OK close the
 * editor. Each helper idles the main looper after acting, so posted work has run before the views
 * are read.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.core.ReaderViewJobsTest;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotWriteJobsTest;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The annotation editor's tool panels, opened by the reader's annotate button on the PDF song opened from the Songs tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // windows show to the user, as on a device, so an open list stays open
public class AnnotPanelsJobsTest {
    /**
     * Null until the first openEditor; later calls reuse this reader and restart it instead of
     * opening the song again.
     */
    MainActivity main;

    AnnotationsActivity openEditor() throws Exception {
        // The first call starts the app and opens the song; later calls bring the stopped reader
        // back to the foreground first.
        if (main == null)
            ReaderViewJobsTest.openFromSongsTab(main = ReaderViewJobsTest.start(), "A Pdf");
        else
            ReaderViewJobsTest.controller.restart().start().resume();
        main.findViewById(ViewIds.btnAnnotations).performClick();
        // Pauses and stops the reader, as happens when another activity covers it, before the
        // editor is built.
        ReaderViewJobsTest.controller.pause().stop();
        // The editor is built from the intent the annotate button started, so it gets the extras
        // the reader put there.
        AnnotationsActivity editor = Robolectric.buildActivity(AnnotationsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Lets the editor's posted start-up work run, so its panels and lists are ready for the
        // caller.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    static PopupWindow latestPopup() {
        // Idles first, so a popup that the last click posted is already shown and counted as the
        // latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Picks the row of the More menu. */
    static void pickOption(AnnotationsActivity editor, int row) {
        // Opens the More menu; the next line clicks the given row of its popup list.
        editor.findViewById(ViewIds.btnMoreOptions).performClick();
        ((ListView) latestPopup().getContentView()).performItemClick(null, row, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the tool and shows its panel, through its "Show ... settings" item under More while the panel is hidden. */
    static ViewGroup showPanel(AnnotationsActivity editor, int tool, int option, int panel) {
        editor.findViewById(tool).performClick();
        // At most two picks of the item, which hides or shows the panel; if it is still hidden
        // after both, the assertion below fails.
        for (int i = 0; i < 2 && editor.findViewById(panel).getVisibility() != View.VISIBLE; i++)
            pickOption(editor, option);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, editor.findViewById(panel).getVisibility());
        return editor.findViewById(panel);
    }

    /** Opens the list and returns its rows as they show. */
    static ListView open(Spinner list) {
        // Opening the spinner shows its rows in a popup; the popup's content view is the list of
        // rows.
        list.performClick();
        ListView rows = (ListView) latestPopup().getContentView();
        assertTrue(rows.getChildCount() > 0);
        return rows;
    }

    /** The row's icon, shown. */
    static void assertIcon(View row) {
        ImageView icon = row.findViewById(ViewIds.spinner_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNotNull(icon.getDrawable());
        // A positive height means the icon was laid out with room, not only given a drawable.
        assertTrue(icon.getHeight() > 0);
    }

    static String text(View row) {
        return ((TextView) row.findViewById(ViewIds.spinner_text)).getText().toString();
    }

    static void tap(ListView rows, int row) {
        // Position and id are both passed as the row index.
        rows.performItemClick(rows.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void iconListsShowIconAndTextClosedAndOpenAndATapPicksTheRow() throws Exception {
        AnnotationsActivity editor = openEditor();
        // More row 0 is the pen's item; drawingWindow is the pen's panel.
        ViewGroup pen = showPanel(editor, ViewIds.btnDrawTop, 0, ViewIds.drawingWindow);
        // The draw types show their icons alone.
        Spinner types = pen.findViewById(ViewIds.spinnerDrawType);
        assertIcon(types.getSelectedView());
        ListView rows = open(types);
        for (int i = 0; i < rows.getChildCount(); i++)
            assertIcon(rows.getChildAt(i));
        tap(rows, 1);
        // The tap on row 1 becomes the spinner's selection.
        assertEquals(1, types.getSelectedItemPosition());
        // The pen modes show their text, and their icon where they have one.
        Spinner modes = pen.findViewById(ViewIds.spinnerPenMode);
        rows = open(modes);
        assertEquals("Round", text(rows.getChildAt(1)));
        assertIcon(rows.getChildAt(1));
        tap(rows, 0);
        assertEquals("Flat", text(modes.getSelectedView()));
        tap(open(modes), 2);
        assertEquals("Square", text(modes.getSelectedView()));
        assertIcon(modes.getSelectedView());
        // The editor keeps the pen mode as its row index: Square is row 2.
        assertEquals(2, editor.penMode);

        // The open stamp list shows rows of icons, several at once, and a tap picks the stamp.
        Spinner stamps = showPanel(editor, ViewIds.btnStampTop, 2, ViewIds.floatingStampLayout).findViewById(ViewIds.spinnerStamp);
        // The stamps load over time: this waits up to 400 rounds of 10 ms, about 4 seconds, for at
        // least 90 stamps, sleeping so the loading can move on and idling so its posted results
        // reach the list.
        for (int i = 0; i < 400 && stamps.getCount() < 90; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertIcon(stamps.getSelectedView());
        rows = open(stamps);
        // More than three rows laid out means the open list shows several stamps at once.
        assertTrue(rows.getChildCount() > 3);
        assertIcon(rows.getChildAt(3));
        tap(rows, 3);
        assertEquals(3, editor.stampIndex);
    }

    /** The label that leads the control's row. */
    static String label(AnnotationsActivity editor, int panel, int control) {
        // The control's parent is its row, whose first child is the label.
        ViewGroup row = (ViewGroup) editor.findViewById(panel).findViewById(control).getParent();
        return ((TextView) row.getChildAt(0)).getText().toString();
    }

    @Test
    public void smoothingListsHoldTheirChoicesAChoiceSetsTheNextMarkAndLabelsNameTheirControls() throws Exception {
        AnnotationsActivity editor = openEditor();
        // Each entry holds the tool button, its More row, its panel and the smoothing row to pick:
        // row 3 for the pen, row 1 for the highlighter.
        int[][] panels = {{ViewIds.btnDrawTop, 0, ViewIds.drawingWindow, 3}, {ViewIds.btnHighlightTop, 1, ViewIds.highlightWindow, 1}};
        for (int[] p : panels) {
            Spinner smoothing = showPanel(editor, p[0], p[1], p[2]).findViewById(ViewIds.spinnerSmoothMode);
            assertEquals(4, smoothing.getCount());
            assertEquals("Medium", smoothing.getItemAtPosition(2).toString());
            tap(open(smoothing), p[3]);
            // A drag with the tool draws one mark, appended last to the editor's annotations.
            AnnotWriteJobsTest.touch(editor, p[0], 40, 200, 80, 220, 120, 210);
            // The new mark's kind equals the picked smoothing row, so the choice applies to the
            // mark drawn next.
            assertEquals(p[3], editor.annotations.get(editor.annotations.size() - 1).getKind());
            assertEquals("Line width:", label(editor, p[2], ViewIds.editLineWidth));
            assertEquals("Color:", label(editor, p[2], ViewIds.spinnerDrawColorText));
            assertEquals("Pen type", label(editor, p[2], ViewIds.spinnerPenMode));
            assertEquals("Smooth mode", label(editor, p[2], ViewIds.spinnerSmoothMode));
            assertEquals("Opacity", label(editor, p[2], ViewIds.sliderPenAlpha));
        }
        // These rows exist only in the pen's panel and in the text editor's layout, so they are
        // checked once, outside the loop.
        assertEquals("Fill:", label(editor, ViewIds.drawingWindow, ViewIds.drawSpinnerFillText));
        assertEquals("Font:", label(editor, ViewIds.textEditorLayout, ViewIds.teSpinnerFont));
        assertEquals("Text color:", label(editor, ViewIds.textEditorLayout, ViewIds.teSpinnerColorText));
        assertEquals("Fill:", label(editor, ViewIds.textEditorLayout, ViewIds.teSpinnerFillText));
    }

    /** A tap where the view shows, as the finger gives it to the window. */
    static void tapOnScreen(AnnotationsActivity editor, int id) {
        View view = editor.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Aims at the view's centre in window coordinates; for example, a view at (100, 20) sized
        // 80 by 40 is tapped at (140, 40).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            // Sent to the decor view, the touch goes through hit testing, so a view covering the
            // button would take it instead.
            editor.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shownPanelsDrawOnTheirBackgroundBelowTheTopBarAndCancelAndOkWork() throws Exception {
        // A fresh editor for each button, since Cancel and OK both finish the one they are tapped
        // in.
        for (int button : new int[]{ViewIds.btnCancel, ViewIds.btnOK}) {
            AnnotationsActivity editor = openEditor();
            // The nudge panel shows from the start; the pen's is shown too.
            showPanel(editor, ViewIds.btnDrawTop, 0, ViewIds.drawingWindow);
            View bar = editor.findViewById(ViewIds.topLayout);
            int[] barAt = new int[2], at = new int[2];
            bar.getLocationInWindow(barAt);
            for (int id : new int[]{ViewIds.floatingNudgeLayout, ViewIds.drawingWindow}) {
                View panel = editor.findViewById(id);
                assertEquals(View.VISIBLE, panel.getVisibility());
                // The panel's background is a ColorDrawable with alpha 0xFF, so it is fully
                // opaque.
                assertEquals(0xFF, ((ColorDrawable) panel.getBackground()).getAlpha());
                panel.getLocationInWindow(at);
                // The panel's top edge is at or below the bottom of the top bar.
                assertTrue(at[1] >= barAt[1] + bar.getHeight());
            }
            tapOnScreen(editor, button);
            assertTrue(editor.isFinishing());
        }
    }
}
