package com.quabevel.mobilesheetspro.bookmarks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotPlaceJobsTest;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotWriteJobsTest;
import com.quabevel.mobilesheetspro.ui.annotations.Annotation;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotationSettings;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The annotation editor's top bar, text panel and list on a phone-sized and a tablet-sized screen, opened by the reader's annotate button on the PDF song opened from the Songs tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotLayoutJobsTest {
    static final String[] SCREENS = {"w320dp-h470dp", "w800dp-h1280dp"};
    final AnnotPanelsJobsTest app = new AnnotPanelsJobsTest();

    static void assertWhole(View view) {
        int[] at = AnnotPlaceJobsTest.at(view);
        View window = view.getRootView();
        assertTrue(view.getWidth() > 0 && view.isShown() && at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight());
    }

    /** A finger's drag on the window through the points, held still at its end. */
    static void drag(AnnotationsActivity editor, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 500L, action, xy[i], xy[i + 1], 0);
            editor.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theTextPanelShowsWholeWhereItIsPlacedAndHidesWhenAnotherToolIsPicked() throws Exception {
        for (String screen : SCREENS) {
            RuntimeEnvironment.setQualifiers(screen);
            AnnotationsActivity editor = app.openEditor();
            View panel = editor.findViewById(ViewIds.textEditorLayout);
            // A note near the page's lower right corner.
            float x = editor.drawingView.getWidth() - 20, y = editor.drawingView.getHeight() - 20;
            AnnotWriteJobsTest.touch(editor, ViewIds.btnTextTop, x, y, x, y);
            shadowOf(Looper.getMainLooper()).idle();
            assertWhole(panel);
            editor.findViewById(ViewIds.btnDrawTop).performClick();
            assertEquals(View.GONE, panel.getVisibility());
        }
    }

    /** The panel shows whole, under no view that comes after it, with the height that its controls ask. */
    static void assertUncovered(View panel) {
        assertWhole(panel);
        int[] at = AnnotPlaceJobsTest.at(panel);
        Rect shown = new Rect(at[0], at[1], at[0] + panel.getWidth(), at[1] + panel.getHeight());
        ViewGroup area = (ViewGroup) panel.getParent();
        for (int i = area.indexOfChild(panel) + 1; i < area.getChildCount(); i++) {
            View over = area.getChildAt(i);
            at = AnnotPlaceJobsTest.at(over);
            assertFalse(over.getVisibility() == View.VISIBLE && Rect.intersects(shown, new Rect(at[0], at[1], at[0] + over.getWidth(), at[1] + over.getHeight())));
        }
        int height = panel.getHeight();
        panel.measure(0, 0);
        assertTrue(panel.getMeasuredHeight() <= height);
    }

    @Test
    public void withANoteSelectedTheTextPanelAndTheListShowWholeBesideTheNudgePanel() throws Exception {
        for (String screen : SCREENS) {
            RuntimeEnvironment.setQualifiers(screen);
            AnnotationsActivity editor = app.openEditor();
            AnnotWriteJobsTest.touch(editor, ViewIds.btnTextTop, 100, 150, 100, 150);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, editor.findViewById(ViewIds.floatingNudgeLayout).getVisibility());
            assertUncovered(editor.findViewById(ViewIds.textEditorLayout));
            ViewGroup panel = AnnotPanelsJobsTest.showPanel(editor, ViewIds.btnSelectTop, 3, ViewIds.leftContainer);
            assertEquals(1, editor.selectedAnnotations.size());
            assertUncovered(panel);
            ListView list = panel.findViewById(ViewIds.annotationList);
            assertTrue(list.getChildCount() > 0 && list.getChildCount() == list.getCount());
        }
    }

    /** Each control that the panel shows lies whole in the window. */
    static void assertControlsWhole(ViewGroup panel) {
        for (int i = 0; i < panel.getChildCount(); i++) {
            View control = panel.getChildAt(i);
            if (control.getVisibility() != View.VISIBLE) continue;
            if (control instanceof ViewGroup && !(control instanceof Spinner)) assertControlsWhole((ViewGroup) control);
            else assertTrue(control.getHeight() > 0);
            assertWhole(control);
        }
    }

    @Test
    public void withANoteSelectedOnAPhoneBothWaysRoundTheTextAndNudgePanelsShowWholeAndTheNudgeMovesTheNote() throws Exception {
        // The list panel, which an earlier test may have left shown, closed as on a first start.
        AnnotationSettings.showGroupsBox = false;
        for (String screen : new String[]{"w320dp-h470dp", "w470dp-h320dp"}) {
            RuntimeEnvironment.setQualifiers(screen);
            AnnotationsActivity editor = app.openEditor();
            AnnotWriteJobsTest.touch(editor, ViewIds.btnTextTop, 100, 150, 100, 150);
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup nudge = editor.findViewById(ViewIds.floatingNudgeLayout), text = editor.findViewById(ViewIds.textEditorLayout);
            // The text panel, which comes later, lies nowhere over the nudge panel.
            assertUncovered(nudge);
            assertUncovered(text);
            assertControlsWhole(nudge);
            assertControlsWhole(text);
            // RIGHT, touched where it shows and held a moment, moves the note right.
            Annotation note = editor.selectedAnnotations.get(0);
            float[] before = new float[8], after = new float[8];
            note.getPoints(before);
            View right = editor.findViewById(ViewIds.btnRightArrow);
            int[] at = AnnotPlaceJobsTest.at(right);
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent e = MotionEvent.obtain(0, 0, action, at[0] + right.getWidth() / 2f, at[1] + right.getHeight() / 2f, 0);
                editor.getWindow().getDecorView().dispatchTouchEvent(e);
                e.recycle();
                Thread.sleep(300);
            }
            // The release ends the nudge.
            editor.executor.submit(() -> { }).get(5, java.util.concurrent.TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            note.getPoints(after);
            assertTrue(after[0] > before[0]);
        }
    }

    /** The list row's label as it shows. */
    static String label(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(ViewIds.text)).getText().toString();
    }

    @Test
    public void eachNotesRowShowsItsTextAsTypedCutPastElevenCharactersAndAsChanged() throws Exception {
        AnnotationsActivity editor = app.openEditor();
        ListView list = AnnotPanelsJobsTest.showPanel(editor, ViewIds.btnSelectTop, 3, ViewIds.leftContainer).findViewById(ViewIds.annotationList);
        EditText box = editor.findViewById(ViewIds.textEditorLayout).findViewById(ViewIds.teTextEditBox);
        String[] last = {"Fine", "Coda"};
        for (int note = 0; note < 2; note++) {
            AnnotWriteJobsTest.touch(editor, ViewIds.btnTextTop, 100, 150 + 150 * note, 100, 150 + 150 * note);
            box.requestFocus();
            for (char c : ("Note " + (3 + note)).toCharArray())
                box.append(String.valueOf(c));
            assertEquals("Note " + (3 + note), label(list, note));
            box.append(" dolce");
            assertEquals("Note " + (3 + note) + " dolc...", label(list, note));
            box.setText(last[note]);
            assertEquals(last[note], label(list, note));
        }
        assertEquals("Fine", label(list, 0));
    }

    @Test
    public void theListTakesTheRoomOfItsRowsAndThePageBesideItShowsAndIsDrawnOn() throws Exception {
        AnnotationsActivity editor = app.openEditor();
        View window = editor.getWindow().getDecorView();
        ViewGroup panel = AnnotPanelsJobsTest.showPanel(editor, ViewIds.btnSelectTop, 3, ViewIds.leftContainer);
        Bitmap before = AnnotPlaceJobsTest.shot(window);
        // A stroke drawn on the page beside the list, the pen's panel put away after it.
        float left = panel.getWidth() + 20, y = window.getHeight() - 40;
        editor.findViewById(ViewIds.btnDrawTop).performClick();
        drag(editor, left, y, left + 20, y + 10, window.getWidth() - 10, y);
        editor.findViewById(ViewIds.btnSelectTop).performClick();
        assertEquals(1, editor.annotations.size());
        // It shows beside the list, which lists it too.
        Rect shown = AnnotPlaceJobsTest.changed(window, before, AnnotPlaceJobsTest.shot(window));
        assertTrue(shown != null && shown.right > panel.getWidth());
        // Its row shows whole.
        ListView list = panel.findViewById(ViewIds.annotationList);
        View row = list.getAdapter().getView(0, null, list);
        row.measure(0, 0);
        assertTrue(row.getMeasuredWidth() <= list.getWidth());
    }

    @Test
    public void everyTopBarButtonCanBeReachedAndTheDropperAndEraserWorkFromThere() throws Exception {
        for (String screen : SCREENS) {
            RuntimeEnvironment.setQualifiers(screen);
            AnnotationsActivity editor = app.openEditor();
            View window = editor.getWindow().getDecorView();
            ViewGroup bar = editor.findViewById(ViewIds.topLayout);
            float y = AnnotPlaceJobsTest.at(bar)[1] + bar.getHeight() / 2f, from = window.getWidth() * 0.75f, to = window.getWidth() * 0.25f;
            // Each button shows whole, the bar swiped along where it is wider than the screen.
            for (int i = 1; i < bar.getChildCount(); i++) {
                View button = bar.getChildAt(i);
                for (int swipe = 0; swipe < 20 && AnnotPlaceJobsTest.at(button)[0] + button.getWidth() > window.getWidth(); swipe++)
                    drag(editor, from, y, from - 20, y, to, y, to, y);
                assertWhole(button);
            }
            AnnotWriteJobsTest.touch(editor, ViewIds.btnHighlightTop, 60, 300, 120, 320, 180, 310);
            AnnotPanelsJobsTest.tapOnScreen(editor, ViewIds.btnDropperTop);
            editor.drawingView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 120, 320, 0));
            assertEquals(editor.highlightColor, editor.penColor);
            AnnotPanelsJobsTest.tapOnScreen(editor, ViewIds.btnEraserTop);
            editor.drawingView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 120, 320, 0));
            assertTrue(editor.annotations.isEmpty());
            int toolbox = editor.findViewById(ViewIds.floatingToolboxLayout).getVisibility();
            AnnotPanelsJobsTest.tapOnScreen(editor, ViewIds.btnHideTools);
            assertNotEquals(toolbox, editor.findViewById(ViewIds.floatingToolboxLayout).getVisibility());
        }
    }
}
