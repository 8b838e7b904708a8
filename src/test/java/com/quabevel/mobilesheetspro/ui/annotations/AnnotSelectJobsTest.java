/*
 * Checks notes chosen again in the editor, either by the select tool's taps on the page or by taps
 * on rows of the annotation list. It also checks what follows a choice: typing into the text
 * panel, bold, select all and none, a drag, and the PDF written afterwards. openWithList opens the
 * editor through an AnnotPlaceJobsTest and brings the list panel up. tap, row and marked then
 * drive and read that list through touch events dispatched to the window. The tests compare the
 * editor's annotations and selectedAnnotations lists with what the rows show.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Notes chosen again in the annotation editor, opened by the reader's annotate button on the PDF song opened from the Songs tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotSelectJobsTest {
    /**
     * JUnit makes a new test object for each test method, so this holder's main starts null and
     * each test launches the app anew.
     */
    final AnnotPlaceJobsTest app = new AnnotPlaceJobsTest();

    /** The editor with its list panel shown, and the list. */
    AnnotationsActivity editor;
    /**
     * Set by openWithList; the drag test never opens the list and leaves it null.
     */
    ListView list;

    void openWithList() throws Exception {
        editor = app.openEditor();
        editor.findViewById(ViewIds.btnSelectTop).performClick();
        // The option is picked at most twice, stopping as soon as the left panel shows, so a pick
        // that leaves it hidden gets one more try.
        for (int i = 0; i < 2 && editor.findViewById(ViewIds.leftContainer).getVisibility() != View.VISIBLE; i++)
            AnnotWriteJobsTest.pickOption(editor, 3);
        list = editor.findViewById(ViewIds.annotationList);
        assertTrue(list.isShown());
    }

    /** A finger's tap on the view where it shows. */
    void tap(View view) {
        int[] at = AnnotPlaceJobsTest.at(view);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share one timestamp and the view's centre in window coordinates, the
            // space the decor view dispatches from.
            MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
            editor.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
        // Advances the looper's clock by a second so work posted with a delay after the tap also
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The view of the list's row as it shows. */
    <T extends View> T row(int row, int id) {
        // Idles first so the list rebinds its rows after the last change; getChildAt counts shown
        // rows, so the index matches the note only while the list starts at its first row.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(row).findViewById(id);
    }

    /** The rows whose box shows checked. */
    List<Integer> marked() {
        ArrayList<Integer> rows = new ArrayList<>();
        // One row per annotation, in the order of the annotations list.
        for (int i = 0; i < editor.annotations.size(); i++)
            if (this.<CheckBox>row(i, ViewIds.checkbox).isChecked()) rows.add(i);
        return rows;
    }

    static void type(EditText box, String text) {
        // Appended one character at a time, so each keystroke reaches the box's text listeners as
        // a separate change.
        box.requestFocus();
        for (char c : text.toCharArray())
            box.append(String.valueOf(c));
    }

    @Test
    public void anEarlierNoteChosenAgainByTheSelectToolOrItsRowTakesWhatIsTypedAsDrawnInItsRowAndInThePdf() throws Exception {
        openWithList();
        View panel = editor.findViewById(ViewIds.textEditorLayout);
        EditText box = panel.findViewById(ViewIds.teTextEditBox);
        TintableImageButton bold = panel.findViewById(ViewIds.teBtnBold);
        String[] notes = {"Largo", "Presto", "Crescendo poco a poco"};
        for (int i = 0; i < 3; i++) {
            // Notes 150 px apart at y 100, 250 and 400; after each, only the newest row is
            // checked.
            AnnotWriteJobsTest.touch(editor, ViewIds.btnTextTop, 100, 100 + 150 * i, 100, 100 + 150 * i);
            type(box, notes[i]);
            assertEquals(Arrays.asList(i), marked());
        }
        // The last note is made bold; the earlier ones stay plain.
        bold.performClick();
        // Largo chosen by the select tool's tap; then, the text panel closed off the list, Largo's row tapped off and Presto's on.
        for (int i = 0; i < 2; i++) {
            // The first pass chooses Largo on the page; the second closes the panel, unticks
            // Largo's row and ticks Presto's.
            if (i == 0)
                AnnotWriteJobsTest.touch(editor, ViewIds.btnSelectTop, 110, 110, 110, 110);
            else {
                tap(panel.findViewById(ViewIds.teBtnClose));
                tap(row(0, ViewIds.text));
                tap(row(1, ViewIds.text));
            }
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals(notes[i], box.getText().toString());
            // Bold was pressed only while the third note was chosen, so each note chosen here
            // shows plain.
            assertFalse(bold.isChecked());
            assertEquals(Arrays.asList(i), marked());
            Bitmap before = AnnotPlaceJobsTest.shot(editor.drawingView);
            type(box, " ma");
            Rect drawn = AnnotPlaceJobsTest.changed(editor.drawingView, before, AnnotPlaceJobsTest.shot(editor.drawingView));
            // The redraw must stay in the chosen note's band: for i = 1, from 240 to under 390
            // below the drawing view's top, short of the next note at 400.
            int top = AnnotPlaceJobsTest.at(editor.drawingView)[1] + 100 + 150 * i;
            assertTrue(String.valueOf(drawn), drawn != null && drawn.top >= top - 10 && drawn.bottom < top + 140);
            assertEquals(notes[i] + " ma", this.<TextView>row(i, ViewIds.text).getText().toString());
        }
        // Two OKs as in the write tests; AsyncTasks run synchronously before the second, so the
        // file is complete when it is read.
        AnnotWriteJobsTest.pickOption(editor, 9);
        AnnotWriteJobsTest.ok();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AnnotWriteJobsTest.ok();
        try (PDDocument pdf = Loader.loadPDF(new File(app.main.getFilesDir(), "Two.pdf"))) {
            // \\R splits on any line break, so each note is compared as a whole line; the third
            // note was never typed into after creation and keeps its text.
            List<String> lines = Arrays.asList(new PDFTextStripper().getText(pdf).split("\\R"));
            assertTrue(lines.toString(), lines.containsAll(Arrays.asList("Largo ma", "Presto ma", "Crescendo poco a poco")));
        }
    }

    @Test
    public void selectNoneUnselectsEveryStrokeAndLeavesThemAll() throws Exception {
        openWithList();
        for (int y : new int[]{100, 250})
            AnnotWriteJobsTest.touch(editor, ViewIds.btnDrawTop, 300, y, 360, y + 20, 420, y + 10);
        tap(editor.findViewById(ViewIds.btnSelectAll));
        assertEquals(Arrays.asList(0, 1), marked());
        tap(editor.findViewById(ViewIds.btnSelectNone));
        // Select none must clear the selection without deleting: both strokes remain.
        assertEquals(2, editor.annotations.size());
        assertEquals(Arrays.asList(), editor.selectedAnnotations);
        assertEquals(Arrays.asList(), marked());
    }

    @Test
    public void aTapOnARowSelectsItsNoteAndTheNextUnselectsIt() throws Exception {
        openWithList();
        for (int y : new int[]{100, 250}) {
            AnnotWriteJobsTest.touch(editor, ViewIds.btnTextTop, 100, y, 100, y);
            type(editor.findViewById(ViewIds.teTextEditBox), "Fine " + y);
        }
        // Nothing selected, then each row tapped on its label or its box: on, on, off, off.
        AnnotWriteJobsTest.touch(editor, ViewIds.btnSelectTop, 300, 450, 300, 450);
        // The select tool's tap at (300,450), away from both notes, has left nothing selected
        // before the rows are tapped.
        Annotation first = editor.annotations.get(0), second = editor.annotations.get(1);
        // Each tap toggles its row's note, whether it lands on the label or the box.
        int[][] taps = {{0, ViewIds.text}, {1, ViewIds.checkbox}, {0, ViewIds.checkbox}, {1, ViewIds.text}};
        List<?>[] selected = {Arrays.asList(first), Arrays.asList(first, second), Arrays.asList(second), Arrays.asList()};
        List<?>[] rows = {Arrays.asList(0), Arrays.asList(0, 1), Arrays.asList(1), Arrays.asList()};
        for (int i = 0; i < taps.length; i++) {
            tap(row(taps[i][0], taps[i][1]));
            assertEquals(selected[i], editor.selectedAnnotations);
            assertEquals(rows[i], marked());
        }
    }

    @Test
    public void aNoteDraggedByTheSelectToolIsChosenAgainWhereItWasLeft() throws Exception {
        editor = app.openEditor();
        AnnotWriteJobsTest.touch(editor, ViewIds.btnTextTop, 100, 150, 100, 150);
        type(editor.findViewById(ViewIds.teTextEditBox), "Adagio");
        Annotation note = editor.annotations.get(0);
        // Chosen, dragged 300 down, and left by a tap beside it.
        AnnotWriteJobsTest.touch(editor, ViewIds.btnSelectTop, 110, 160, 110, 160);
        AnnotWriteJobsTest.touch(editor, ViewIds.btnSelectTop, 110, 160, 110, 310, 110, 460);
        AnnotWriteJobsTest.touch(editor, ViewIds.btnSelectTop, 600, 700, 600, 700);
        assertTrue(editor.selectedAnnotations.isEmpty());
        // A tap where it was chooses nothing; one where it shows chooses it.
        AnnotWriteJobsTest.touch(editor, ViewIds.btnSelectTop, 110, 160, 110, 160);
        // A tap at the old place hits nothing; only the note's new place chooses it.
        assertTrue(editor.selectedAnnotations.isEmpty());
        AnnotWriteJobsTest.touch(editor, ViewIds.btnSelectTop, 110, 460, 110, 460);
        assertEquals(Arrays.asList(note), editor.selectedAnnotations);
    }
}
