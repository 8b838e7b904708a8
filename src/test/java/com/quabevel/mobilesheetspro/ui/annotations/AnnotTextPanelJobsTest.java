package com.quabevel.mobilesheetspro.ui.annotations;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    @Test
    public void withTwoNotesSelectedWhatIsTypedChangesOnlyThePanelsNoteAndUndoTakesItBack() throws Exception {
        openWithNotes();
        // Vivace by the select tool's tap, then Adagio by its row: both selected, the panel shows Adagio.
        AnnotWriteJobsTest.touch(ui.editor, ViewIds.btnSelectTop, 110, 260, 110, 260);
        ui.tap(ui.row(0, ViewIds.text));
        assertEquals(Arrays.asList(0, 1), ui.marked());
        assertEquals("Adagio", box.getText().toString());
        ui.tap(box);
        AnnotSelectJobsTest.type(box, "!");
        assertEquals(Arrays.asList("Adagio!", "Adagio!", "Vivace", "Vivace", "Presto", "Presto"), texts());
        // UNDO, past the screen's width in the top bar's scroll, clicked.
        ui.editor.findViewById(ViewIds.btnUndo).performClick();
        assertEquals(Arrays.asList("Adagio", "Adagio", "Vivace", "Vivace", "Presto", "Presto"), texts());
        AnnotSelectJobsTest.type(box, "?");
        ui.editor.findViewById(ViewIds.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ReaderViewJobsTest.controller.restart().start().resume();
        ui.editor = ui.app.openEditor();
        ArrayList<String> saved = new ArrayList<>();
        for (Annotation a : ui.editor.annotations) saved.add(((TextAnnotation) a).getText());
        assertEquals(Arrays.asList("Adagio?", "Vivace", "Presto"), saved);
    }

    /** A finger's tap at a point of the window. */
    void tapAt(float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            ui.editor.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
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
        tapAt(at[0] + label.getWidth() / 2f, at[1] + label.getHeight() / 2f);
        tapAt(rows[0] + (buttons.getWidth() + panel.getWidth()) / 2f, rows[1] + buttons.getHeight() / 2f);
        assertEquals(before, texts());
        assertEquals(Arrays.asList(2), ui.marked());
        ui.tap(panel.findViewById(ViewIds.teBtnBold));
        assertTrue(((TextAnnotation) ui.editor.annotations.get(2)).isBold());
    }
}
