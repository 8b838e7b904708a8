package com.quabevel.mobilesheetspro.ui.annotations;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.ReaderViewJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The annotation editor's text panel, opened by the reader's annotate button on the PDF song opened from the Songs tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotTextPanelJobsTest {
    final AnnotSelectJobsTest ui = new AnnotSelectJobsTest();
    EditText box;

    /** The editor with its list shown and the notes Adagio, Vivace and Presto typed with the text tool, one under another. */
    void openWithNotes() throws Exception {
        ui.openWithList();
        box = ui.editor.findViewById(ViewIds.teTextEditBox);
        String[] notes = {"Adagio", "Vivace", "Presto"};
        for (int i = 0; i < 3; i++) {
            AnnotWriteJobsTest.touch(ui.editor, ViewIds.btnTextTop, 100, 100 + 150 * i, 100, 100 + 150 * i);
            AnnotSelectJobsTest.type(box, notes[i]);
        }
    }

    /** The notes' texts, and as their rows show them. */
    List<String> texts() {
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < ui.editor.annotations.size(); i++) {
            texts.add(((TextAnnotation) ui.editor.annotations.get(i)).getText());
            texts.add(ui.<TextView>row(i, ViewIds.text).getText().toString());
        }
        return texts;
    }

    /** A top bar button clicked, as UNDO must be: it lies past the screen's width, in the bar's scroll. */
    void click(int button) {
        ui.editor.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** OK, and the editor opened again from the reader: the notes as saved. */
    List<Annotation> okAndReopen() throws Exception {
        click(ViewIds.btnOK);
        ReaderViewJobsTest.controller.restart().start().resume();
        ui.editor = ui.app.openEditor();
        return ui.editor.annotations;
    }

    @Test
    public void withTwoNotesSelectedWhatIsTypedChangesOnlyThePanelsNoteAndEachUndoTakesBackOneTyping() throws Exception {
        openWithNotes();
        // Vivace by the select tool's tap, and typed into; then Adagio by its row: both selected, the panel shows Adagio.
        AnnotWriteJobsTest.touch(ui.editor, ViewIds.btnSelectTop, 110, 260, 110, 260);
        ui.tap(box);
        AnnotSelectJobsTest.type(box, "!");
        ui.tap(ui.row(0, ViewIds.text));
        assertEquals(Arrays.asList(0, 1), ui.marked());
        assertEquals("Adagio", box.getText().toString());
        ui.tap(box);
        AnnotSelectJobsTest.type(box, "!");
        assertEquals(Arrays.asList("Adagio!", "Adagio!", "Vivace!", "Vivace!", "Presto", "Presto"), texts());
        // The second typing taken back, then the first; Presto never changed.
        click(ViewIds.btnUndo);
        assertEquals(Arrays.asList("Adagio", "Adagio", "Vivace!", "Vivace!", "Presto", "Presto"), texts());
        click(ViewIds.btnUndo);
        assertEquals(Arrays.asList("Adagio", "Adagio", "Vivace", "Vivace", "Presto", "Presto"), texts());
        assertEquals("Adagio", box.getText().toString());
        AnnotSelectJobsTest.type(box, "?");
        ArrayList<String> saved = new ArrayList<>();
        for (Annotation a : okAndReopen()) saved.add(((TextAnnotation) a).getText());
        assertEquals(Arrays.asList("Adagio?", "Vivace", "Presto"), saved);
    }

    @Test
    public void notesMadeAndTypedInARowAreTakenBackAStepAnUndoTheLastFirstAndBroughtBackByRedoAsSaved() throws Exception {
        openWithNotes();
        // Each note and its row after 0 to 6 UNDOs: each typing and each note taken back in turn.
        String[][] notes = {{"Adagio", "Vivace", "Presto"}, {"Adagio", "Vivace", ""}, {"Adagio", "Vivace"}, {"Adagio", ""}, {"Adagio"}, {""}, {}};
        List<List<String>> shown = new ArrayList<>();
        for (String[] step : notes) {
            ArrayList<String> rows = new ArrayList<>();
            for (String note : step) rows.addAll(Arrays.asList(note, note));
            shown.add(rows);
        }
        for (int i = 1; i <= 6; i++) {
            click(ViewIds.btnUndo);
            assertEquals(shown.get(i), texts());
        }
        for (int i = 5; i >= 2; i--) {
            click(ViewIds.btnRedo);
            assertEquals(shown.get(i), texts());
        }
        ArrayList<String> saved = new ArrayList<>();
        for (Annotation a : okAndReopen()) saved.add(((TextAnnotation) a).getText());
        assertEquals(Arrays.asList("Adagio", "Vivace"), saved);
    }

    /** The note's text, whether bold, and where it stands (y, then x). */
    String state(TextAnnotation note) {
        float[] points = new float[8];
        note.getPoints(points);
        return note.getText() + "|" + note.isBold() + "|" + Math.round(points[1]) + "|" + Math.round(points[0]);
    }

    /** From the last of three states, UNDO gives the second and the first, and REDO the second and the last; the text box shows each. */
    void assertUndoneAndRedone(TextAnnotation note, List<String> states) {
        int[] steps = {ViewIds.btnUndo, ViewIds.btnUndo, ViewIds.btnRedo, ViewIds.btnRedo}, then = {1, 0, 1, 2};
        for (int i = 0; i < 4; i++) {
            click(steps[i]);
            assertEquals(states.get(then[i]), state(note));
            assertEquals(note.getText(), box.getText().toString());
        }
    }

    @Test
    public void typingThenBoldOrAHeldArrowUndoTakesBackTheBoldOrTheMoveThenTheTypingAndRedoBringsEachBackAsSaved() throws Exception {
        ui.editor = ui.app.openEditor();
        box = ui.editor.findViewById(ViewIds.teTextEditBox);
        AnnotWriteJobsTest.touch(ui.editor, ViewIds.btnTextTop, 100, 150, 100, 150);
        shadowOf(Looper.getMainLooper()).idle();
        TextAnnotation note = (TextAnnotation) ui.editor.annotations.get(0);
        List<String> states = new ArrayList<>();
        states.add(state(note));
        AnnotSelectJobsTest.type(box, "Adagio");
        states.add(state(note));
        ui.tap(ui.editor.findViewById(ViewIds.teBtnBold));
        states.add(state(note));
        assertUndoneAndRedone(note, states);
        AnnotSelectJobsTest.type(box, " ma");
        states.add(state(note));
        // RIGHT held at its centre.
        View right = ui.editor.findViewById(ViewIds.btnRightArrow);
        int[] at = AnnotPlaceJobsTest.at(right);
        touchAt(at[0] + right.getWidth() / 2f, at[1] + right.getHeight() / 2f, 400);
        states.add(state(note));
        // Moved right, and only that.
        String[] typed = states.get(3).split("\\|"), moved = states.get(4).split("\\|");
        assertTrue(Integer.parseInt(moved[3]) > Integer.parseInt(typed[3]));
        assertEquals(Arrays.asList(typed).subList(0, 3), Arrays.asList(moved).subList(0, 3));
        assertUndoneAndRedone(note, states.subList(2, 5));
        assertEquals(states.get(4), state((TextAnnotation) okAndReopen().get(0)));
    }

    /** A finger at a point of the window, held for the time and lifted; a nudge that it runs ended. */
    void touchAt(float x, float y, long held) throws Exception {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            ui.editor.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
            if (action == MotionEvent.ACTION_DOWN) Thread.sleep(held);
        }
        ui.editor.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tapsOnTheTextPanelsLabelAndGapMakeAndChangeNoNoteAndItsButtonsStillWork() throws Exception {
        openWithNotes();
        ViewGroup panel = ui.editor.findViewById(ViewIds.textEditorLayout);
        View label = panel.findViewById(ViewIds.teFontLabel), buttons = panel.getChildAt(0);
        int[] at = AnnotPlaceJobsTest.at(label), rows = AnnotPlaceJobsTest.at(buttons);
        List<String> before = texts();
        // The Font label, and the gap between the button rows and the panel's right edge.
        assertTrue(panel.getWidth() > buttons.getWidth() + 10);
        touchAt(at[0] + label.getWidth() / 2f, at[1] + label.getHeight() / 2f, 0);
        touchAt(rows[0] + (buttons.getWidth() + panel.getWidth()) / 2f, rows[1] + buttons.getHeight() / 2f, 0);
        assertEquals(before, texts());
        assertEquals(Arrays.asList(2), ui.marked());
        ui.tap(panel.findViewById(ViewIds.teBtnBold));
        assertTrue(((TextAnnotation) ui.editor.annotations.get(2)).isBold());
    }
    @Test
    public void aBorderTickedForATypedNoteIsTakenBackByUndo() throws Exception {
        ui.editor = ui.app.openEditor();
        box = ui.editor.findViewById(ViewIds.teTextEditBox);
        AnnotWriteJobsTest.touch(ui.editor, ViewIds.btnTextTop, 100, 150, 100, 150);
        AnnotSelectJobsTest.type(box, "Adagio");
        TextAnnotation note = (TextAnnotation) ui.editor.annotations.get(0);
        click(ViewIds.teCheckHasBorder);
        assertTrue(note.hasBorder());
        click(ViewIds.btnUndo);
        assertFalse(note.hasBorder());
        assertEquals("Adagio", note.getText());
    }

    @Test
    public void aTextSizeTypedIntoTheSizeDialogLaysTheTypedNoteOutAgain() throws Exception {
        ui.editor = ui.app.openEditor();
        box = ui.editor.findViewById(ViewIds.teTextEditBox);
        AnnotWriteJobsTest.touch(ui.editor, ViewIds.btnTextTop, 100, 150, 100, 150);
        AnnotSelectJobsTest.type(box, "Adagio\nmolto");
        TextAnnotation note = (TextAnnotation) ui.editor.annotations.get(0);
        int lineHeight = note.lineHeight;
        shadowOf(Looper.getMainLooper()).idle();
        ui.tap(ui.editor.findViewById(ViewIds.teEditTextSize));
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.valueEdit)).setText("48");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48, note.getTextSize(), 0);
        // At three times the size, the two lines are spaced and the box is sized for it.
        float[] drawn = new float[6];
        note.getPoints(drawn);
        assertTrue(note.lineHeight > 2 * lineHeight);
        assertEquals(2 * note.lineHeight + 10, drawn[3] - drawn[1], 0.5f);
    }
}
