package com.quabevel.mobilesheetspro.bookmarks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotPlaceJobsTest;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotWriteJobsTest;
import com.quabevel.mobilesheetspro.ui.annotations.Annotation;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotationSettings;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotationsActivity;
import com.quabevel.mobilesheetspro.ui.annotations.TextAnnotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
        forceLayout(panel);
        panel.measure(0, 0);
        assertTrue(panel.getMeasuredHeight() <= height);
    }

    /** Drops the sizes that the views keep from earlier measures (a row pair keeps its rows' from before they were hidden), so that the next measure asks each control afresh. */
    static void forceLayout(View view) {
        view.forceLayout();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                forceLayout(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void withANoteSelectedTheTextPanelAndTheListShowWholeBesideTheNudgePanel() throws Exception {
        // Both sizes, and the phone turned sideways.
        for (String screen : new String[]{SCREENS[0], SCREENS[1], "w470dp-h320dp"}) {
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
            // Its rows show whole within it.
            assertTrue(list.getChildAt(list.getChildCount() - 1).getBottom() <= list.getHeight());
        }
    }

    /** Each control that the panel shows lies whole in the window (a row pair whose rows are hidden shows nothing). */
    static void assertControlsWhole(ViewGroup panel) {
        for (int i = 0; i < panel.getChildCount(); i++) {
            View control = panel.getChildAt(i);
            if (control.getVisibility() != View.VISIBLE) continue;
            if (control instanceof ViewGroup && !(control instanceof Spinner)) {
                assertControlsWhole((ViewGroup) control);
            } else {
                assertTrue(control.getHeight() > 0);
                assertWhole(control);
            }
        }
    }

    @Test
    public void withANoteSelectedOnAPhoneBothWaysRoundTheTextAndNudgePanelsShowWholeAndAHeldArrowMovesTheNoteAsLongAsItIsHeldEachNudgeUndone() throws Exception {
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
            assertHeldArrowMovesInTurn(editor, editor.selectedAnnotations.get(0));
        }
    }

    @Test
    public void aHeldArrowMovesARectangleAsLongAsItIsHeldEachNudgeUndone() throws Exception {
        AnnotationsActivity editor = app.openEditor();
        editor.findViewById(ViewIds.btnDrawTop).performClick();
        AnnotShapesJobsTest.pick(editor, ViewIds.drawingWindow, ViewIds.spinnerDrawType, 1);
        AnnotWriteJobsTest.touch(editor, ViewIds.btnDrawTop, 60, 120, 120, 150, 180, 200);
        AnnotWriteJobsTest.touch(editor, ViewIds.btnSelectTop, 120, 121, 120, 121);
        shadowOf(Looper.getMainLooper()).idle();
        assertHeldArrowMovesInTurn(editor, editor.selectedAnnotations.get(0));
    }

    @Test
    public void aHeldArrowWhoseTouchIsCancelledNudgesNoMore() throws Exception {
        AnnotationsActivity editor = app.openEditor();
        AnnotWriteJobsTest.touch(editor, ViewIds.btnTextTop, 100, 150, 100, 150);
        shadowOf(Looper.getMainLooper()).idle();
        Annotation note = editor.selectedAnnotations.get(0);
        // A parent that takes the gesture ends the arrow's touch with a cancel: the nudge ends there.
        hold(editor, editor.findViewById(ViewIds.btnRightArrow), 300, MotionEvent.ACTION_CANCEL);
        float[] left = new float[8], later = new float[8];
        note.getPoints(left);
        Thread.sleep(300);
        note.getPoints(later);
        assertArrayEquals(left, later, 0.01f);
    }

    /** RIGHT, touched where it shows and held, moves the selected annotation right; held four times as long, about four times as far; UNDO takes back each nudge in turn. */
    static void assertHeldArrowMovesInTurn(AnnotationsActivity editor, Annotation selected) throws Exception {
        float[][] at = new float[3][8];
        selected.getPoints(at[0]);
        View right = editor.findViewById(ViewIds.btnRightArrow);
        long[] held = {300, 1200};
        for (int i = 0; i < 2; i++) {
            hold(editor, right, held[i]);
            selected.getPoints(at[i + 1]);
        }
        float first = at[1][0] - at[0][0], second = at[2][0] - at[1][0];
        assertTrue(first > 0 && second > 2.5f * first && second < 6 * first);
        for (int step = 1; step >= 0; step--) {
            editor.findViewById(ViewIds.btnUndo).performClick();
            float[] now = new float[8];
            selected.getPoints(now);
            assertArrayEquals(at[step], now, 0.01f);
        }
    }

    /** A finger on the button where it shows, held for the time, then lifted; the nudge that it runs ended. */
    static void hold(AnnotationsActivity editor, View button, long millis) throws Exception {
        hold(editor, button, millis, MotionEvent.ACTION_UP);
    }

    /** The same, the touch ended by the given action. */
    static void hold(AnnotationsActivity editor, View button, long millis, int end) throws Exception {
        int[] at = AnnotPlaceJobsTest.at(button);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, end}) {
            MotionEvent e = MotionEvent.obtain(0, 0, action, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f, 0);
            editor.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
            if (action == MotionEvent.ACTION_DOWN) Thread.sleep(millis);
        }
        // The release ends the nudge.
        editor.executor.submit(() -> { }).get(5, java.util.concurrent.TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The note's values that the controls under MORE set. */
    static String values(TextAnnotation note) {
        return note.getColor() + " " + note.getFillColor() + " " + note.isAutoSize() + " " + note.hasBorder() + " " + note.getStrokeWidth() + " " + note.getBorderColor() + " " + note.getAlpha();
    }

    @Test
    public void sidewaysOnAPhoneEachControlUnderMoreOfTheTextPanelShowsWholeAndChangesTheNote() throws Exception {
        RuntimeEnvironment.setQualifiers("w470dp-h320dp");
        AnnotationsActivity editor = app.openEditor();
        AnnotWriteJobsTest.touch(editor, ViewIds.btnTextTop, 100, 150, 100, 150);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup text = editor.findViewById(ViewIds.textEditorLayout);
        AnnotPanelsJobsTest.tapOnScreen(editor, ViewIds.teBtnShowMoreOptions);
        assertUncovered(text);
        assertControlsWhole(text);
        TextAnnotation note = (TextAnnotation) editor.selectedAnnotations.get(0);
        int[] controls = {ViewIds.teSpinnerColorText, ViewIds.teViewColor, ViewIds.teSpinnerFillText, ViewIds.teViewFill, ViewIds.checkAutoSize,
                ViewIds.teCheckHasBorder, ViewIds.teSliderBorderWidth, ViewIds.teBorderWidthValue, ViewIds.teViewBorderColor, ViewIds.sliderTextAlpha};
        for (int id : controls) {
            View control = text.findViewById(id);
            String before = values(note);
            if (control instanceof SeekBar) {
                // Dragged from its middle to the end away from its thumb, it sets that end of its range (border widths 1-20, opacities 1-255).
                SeekBar slider = (SeekBar) control;
                int[] at = AnnotPlaceJobsTest.at(slider);
                boolean right = slider.getProgress() < slider.getMax() / 2;
                float y = at[1] + slider.getHeight() / 2f, from = at[0] + slider.getWidth() / 2f, to = right ? at[0] + slider.getWidth() - 1 : at[0] + 1;
                drag(editor, from, y, (from + to) / 2, y, to, y);
                boolean width = id == ViewIds.teSliderBorderWidth;
                assertEquals(right ? width ? 20 : 255 : 1, width ? note.getStrokeWidth() : note.getAlpha());
            } else {
                AnnotPanelsJobsTest.tapOnScreen(editor, id);
                if (control instanceof Spinner) {
                    AnnotPanelsJobsTest.tap((ListView) AnnotPanelsJobsTest.latestPopup().getContentView(), 2);
                } else if (!(control instanceof CheckBox)) {
                    // The number dialog takes another width; the colour dialog's hue, saturation and value bars another colour.
                    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                    assertTrue(dialog.isShowing());
                    EditText number = dialog.findViewById(ViewIds.valueEdit);
                    if (number != null) number.setText("7");
                    else for (int bar = 0; bar < 3; bar++) {
                        SeekBar hsv = (SeekBar) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(bar + 1);
                        hsv.setProgress(bar == 0 ? (hsv.getProgress() + 120) % 360 : 100);
                    }
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            assertNotEquals(before, values(note));
        }
    }

    /** Each text shown in the view and in the views within it. */
    static void collectTexts(View view, List<TextView> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Where the label's letters stand in the window, from the first to the last, beside its check box if it has one. */
    static Rect letters(TextView label) {
        int[] at = AnnotPlaceJobsTest.at(label);
        Layout lines = label.getLayout();
        float left = Float.MAX_VALUE, right = 0;
        for (int i = 0; i < lines.getLineCount(); i++) {
            left = Math.min(left, lines.getLineLeft(i));
            right = Math.max(right, lines.getLineRight(i));
        }
        int x = at[0] + label.getCompoundPaddingLeft(), y = at[1] + label.getExtendedPaddingTop();
        return new Rect(x + (int) left, y, x + (int) Math.ceil(right), y + lines.getHeight());
    }

    @Test
    public void sidewaysOnAPhoneWithTheListAndTheTextPanelOpenEachNudgeArrowMovesTheNoteEachLabelReadsOnItsOwnAndTheListsCloseClosesIt() throws Exception {
        RuntimeEnvironment.setQualifiers("w470dp-h320dp");
        AnnotationsActivity editor = app.openEditor();
        EditText box = editor.findViewById(ViewIds.teTextEditBox);
        String[] notes = {"Adagio", "Vivace", "Presto"};
        for (int i = 0; i < notes.length; i++) {
            AnnotWriteJobsTest.touch(editor, ViewIds.btnTextTop, 100, 150 + 40 * i, 100, 150 + 40 * i);
            box.requestFocus();
            box.append(notes[i]);
        }
        // Adagio picked in the list opens the text panel.
        ListView list = AnnotPanelsJobsTest.showPanel(editor, ViewIds.btnSelectTop, 3, ViewIds.leftContainer).findViewById(ViewIds.annotationList);
        AnnotPanelsJobsTest.tap(list, 0);
        Annotation note = editor.annotations.get(0);
        assertTrue(editor.selectedAnnotations.contains(note));
        ViewGroup text = editor.findViewById(ViewIds.textEditorLayout);
        assertEquals(View.VISIBLE, text.getVisibility());
        // The nudge panel's arrows, each held where it shows, move the note their way.
        // The page drawn first, as a finger waits for it.
        editor.executor.submit(() -> { }).get(5, java.util.concurrent.TimeUnit.SECONDS);
        int[] arrows = {ViewIds.btnLeftArrow, ViewIds.btnRightArrow, ViewIds.btnUpArrow, ViewIds.btnDownArrow};
        for (int i = 0; i < arrows.length; i++) {
            float[] before = new float[8], after = new float[8];
            note.getPoints(before);
            hold(editor, editor.findViewById(arrows[i]), 300);
            note.getPoints(after);
            float along = i < 2 ? after[0] - before[0] : after[1] - before[1], across = i < 2 ? after[1] - before[1] : after[0] - before[0];
            assertTrue(across == 0 && (i % 2 == 0 ? along < 0 : along > 0));
        }
        // Under MORE, each label's letters stand at least a space from those of the next on its line, and each control shows whole.
        AnnotPanelsJobsTest.tapOnScreen(editor, ViewIds.teBtnShowMoreOptions);
        List<TextView> labels = new ArrayList<>();
        collectTexts(text, labels);
        assertTrue(labels.size() > 10);
        for (TextView a : labels)
            for (TextView b : labels) {
                Rect one = letters(a), other = letters(b);
                if (a != b && one.top < other.bottom && other.top < one.bottom && one.left <= other.left)
                    assertTrue(a.getText() + " " + b.getText(), other.left - one.right >= a.getPaint().measureText(" "));
            }
        assertControlsWhole(text);
        // MORE closed again, the list's CLOSE, tapped where it shows, closes the list and leaves the note as it was.
        AnnotPanelsJobsTest.tapOnScreen(editor, ViewIds.teBtnShowMoreOptions);
        AnnotPanelsJobsTest.tapOnScreen(editor, ViewIds.listCloseButton);
        assertEquals(View.GONE, editor.findViewById(ViewIds.leftContainer).getVisibility());
        assertFalse(((TextAnnotation) note).isBold());
    }

    /** The view that takes a finger put down at the point of the window; the finger is then taken away by a cancel, so that the view runs nothing. */
    static View takerAt(AnnotationsActivity editor, float x, float y) throws Exception {
        View window = editor.getWindow().getDecorView(), taker = window;
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        window.dispatchTouchEvent(e);
        Field first = ViewGroup.class.getDeclaredField("mFirstTouchTarget"), child = first.getType().getDeclaredField("child");
        first.setAccessible(true);
        child.setAccessible(true);
        for (Object target; taker instanceof ViewGroup && (target = first.get(taker)) != null; )
            taker = (View) child.get(target);
        e.setAction(MotionEvent.ACTION_CANCEL);
        window.dispatchTouchEvent(e);
        e.recycle();
        return taker;
    }

    /** Each control of the panel (each row of its list) whose centre shows, cut off by no scrolling and covered by no panel after it, takes a finger put down at that centre; returns how many. */
    static int assertShownControlsTakeTaps(AnnotationsActivity editor, View view) throws Exception {
        View list = view.getParent() instanceof ListView ? (View) view.getParent() : null;
        if (!view.isShown()) return 0;
        if (view instanceof ViewGroup && !(view instanceof Spinner) && list == null) {
            int taken = 0;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                taken += assertShownControlsTakeTaps(editor, ((ViewGroup) view).getChildAt(i));
            return taken;
        }
        ViewGroup area = (ViewGroup) editor.findViewById(ViewIds.textEditorLayout).getParent();
        View panel = view;
        while (panel.getParent() != area) panel = (View) panel.getParent();
        int[] at = AnnotPlaceJobsTest.at(view);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        Rect shown = new Rect();
        if (!view.getGlobalVisibleRect(shown) || !shown.contains((int) x, (int) y)) return 0;
        for (int i = area.indexOfChild(panel) + 1; i < area.getChildCount(); i++) {
            View over = area.getChildAt(i);
            int[] from = AnnotPlaceJobsTest.at(over);
            if (over.getVisibility() == View.VISIBLE && new Rect(from[0], from[1], from[0] + over.getWidth(), from[1] + over.getHeight()).contains((int) x, (int) y)) return 0;
        }
        if (!view.isClickable() && !(view instanceof SeekBar) && list == null) return 0;
        View taker = takerAt(editor, x, y);
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.toString();
        if (list != null) assertTrue(name, taker == list && ((ListView) list).pointToPosition((int) (x - AnnotPlaceJobsTest.at(list)[0]), (int) (y - AnnotPlaceJobsTest.at(list)[1])) == ((ListView) list).getPositionForView(view));
        else assertSame(name, view, taker);
        return 1;
    }

    /** Each note's text, style and values, and where it stands. */
    static String notes(AnnotationsActivity editor) {
        StringBuilder all = new StringBuilder();
        for (Annotation note : editor.annotations) {
            float[] at = new float[8];
            note.getPoints(at);
            TextAnnotation text = (TextAnnotation) note;
            all.append(text.getText()).append(text.isBold()).append(text.isItalic()).append(text.getAlignmentCode()).append(values(text)).append(Arrays.toString(at)).append('\n');
        }
        return all.toString();
    }

    @Test
    public void sidewaysOnAPhoneWithTheListOpenAndANoteChosenByItsRowEachShownControlTakesATapAtItsCentreAndTheListsCloseClosesItWithMoreOpenOrClosed() throws Exception {
        RuntimeEnvironment.setQualifiers("w470dp-h320dp");
        for (int count : new int[]{3, 6}) {
            AnnotationsActivity editor = app.openEditor();
            EditText box = editor.findViewById(ViewIds.teTextEditBox);
            for (int i = 0; i < count; i++) {
                AnnotWriteJobsTest.touch(editor, ViewIds.btnTextTop, 100, 150 + 25 * i, 100, 150 + 25 * i);
                box.requestFocus();
                box.append("Note " + i);
            }
            ViewGroup text = editor.findViewById(ViewIds.textEditorLayout);
            // The first note's row tapped with MORE closed; then MORE opened, the text panel closed, the list opened again and the second note's row tapped.
            for (int row = 0; row < 2; row++) {
                ViewGroup panel = AnnotPanelsJobsTest.showPanel(editor, ViewIds.btnSelectTop, 3, ViewIds.leftContainer);
                ListView list = panel.findViewById(ViewIds.annotationList);
                View chosen = list.getChildAt(row);
                int[] at = AnnotPlaceJobsTest.at(chosen);
                drag(editor, at[0] + chosen.getWidth() / 2f, at[1] + chosen.getHeight() / 2f, at[0] + chosen.getWidth() / 2f, at[1] + chosen.getHeight() / 2f);
                // The list clicks the row once its pressed look has shown.
                shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getPressedStateDuration(), TimeUnit.MILLISECONDS);
                assertTrue(editor.selectedAnnotations.contains(editor.annotations.get(row)));
                assertEquals(row > 0, text.findViewById(ViewIds.textAlphaLayout).isShown());
                assertTrue(assertShownControlsTakeTaps(editor, text) > 10);
                assertTrue(assertShownControlsTakeTaps(editor, panel) > 0);
                // The list's CLOSE, tapped at its centre, closes the list and changes no note.
                String before = notes(editor);
                AnnotPanelsJobsTest.tapOnScreen(editor, ViewIds.listCloseButton);
                assertEquals(count + " " + row, View.GONE, panel.getVisibility());
                assertEquals(before, notes(editor));
                if (row == 0) {
                    AnnotPanelsJobsTest.tapOnScreen(editor, ViewIds.teBtnShowMoreOptions);
                    AnnotPanelsJobsTest.tapOnScreen(editor, ViewIds.teBtnClose);
                    assertEquals(View.GONE, text.getVisibility());
                }
            }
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
            // The page shown first, as a finger waits for it: a stroke made before its image places it elsewhere than the dropper's tap after.
            for (int i = 0; i < 1200 && !(editor.viewer.getPageViewAt(0) != null && editor.viewer.getPageViewAt(0).hasImageContent()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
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

    @Test
    public void sidewaysOnAPhoneWithTheListOpenAndANoteChosenByItsRowAfterTheTextPanelsCloseEachNudgeArrowHeldAtItsCentreMovesTheNoteWithTheTextPanelOpenAndClosedEachMoveUndone() throws Exception {
        RuntimeEnvironment.setQualifiers("w470dp-h320dp");
        AnnotationsActivity editor = app.openEditor();
        EditText box = editor.findViewById(ViewIds.teTextEditBox);
        ViewGroup nudge = editor.findViewById(ViewIds.floatingNudgeLayout), text = editor.findViewById(ViewIds.textEditorLayout);
        int[] arrows = {ViewIds.btnLeftArrow, ViewIds.btnRightArrow, ViewIds.btnUpArrow, ViewIds.btnDownArrow};
        for (int count = 3; count <= 6; count += 3) {
            // Three notes a column at the page's top, which the closed text panel covers, so that choosing one places it anew.
            for (int n; (n = editor.annotations.size()) < count; ) {
                AnnotWriteJobsTest.touch(editor, ViewIds.btnTextTop, 100 + 200 * (n / 3), 60 + 25 * (n % 3), 100 + 200 * (n / 3), 60 + 25 * (n % 3));
                box.requestFocus();
                box.append("Note " + n);
            }
            // The text panel closed by its CLOSE; the list opened and the first of the newest notes chosen by a tap on its row, which opens the text panel again.
            shadowOf(Looper.getMainLooper()).idle();
            AnnotPanelsJobsTest.tapOnScreen(editor, ViewIds.teBtnClose);
            assertEquals(View.GONE, text.getVisibility());
            ViewGroup panel = AnnotPanelsJobsTest.showPanel(editor, ViewIds.btnSelectTop, 3, ViewIds.leftContainer);
            ListView list = panel.findViewById(ViewIds.annotationList);
            View row = list.getChildAt(count - 3);
            int[] at = AnnotPlaceJobsTest.at(row);
            drag(editor, at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f, at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f);
            shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getPressedStateDuration(), TimeUnit.MILLISECONDS);
            Annotation note = editor.annotations.get(count - 3);
            assertTrue(editor.selectedAnnotations.contains(note));
            assertEquals(View.VISIBLE, text.getVisibility());
            // The page drawn first, as a finger waits for it.
            editor.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
            // Each arrow, held at its centre with the text panel open and after its CLOSE, moves the note its way; after CLOSE each shows whole and UNDO takes back each move, the last first.
            for (int closed = 0; closed < 2; closed++) {
                if (closed == 1) {
                    AnnotPanelsJobsTest.tapOnScreen(editor, ViewIds.teBtnClose);
                    assertEquals(View.GONE, text.getVisibility());
                    assertEquals(View.VISIBLE, panel.getVisibility());
                    assertUncovered(nudge);
                    assertControlsWhole(nudge);
                }
                float[][] points = new float[arrows.length + 1][8];
                note.getPoints(points[0]);
                for (int i = 0; i < arrows.length; i++) {
                    hold(editor, editor.findViewById(arrows[i]), 300);
                    note.getPoints(points[i + 1]);
                    float along = i < 2 ? points[i + 1][0] - points[i][0] : points[i + 1][1] - points[i][1], across = i < 2 ? points[i + 1][1] - points[i][1] : points[i + 1][0] - points[i][0];
                    assertTrue(count + " " + closed + " " + i, across == 0 && (i % 2 == 0 ? along < 0 : along > 0));
                }
                for (int step = arrows.length - 1; closed == 1 && step >= 0; step--) {
                    AnnotPanelsJobsTest.tapOnScreen(editor, ViewIds.btnUndo);
                    float[] now = new float[8];
                    note.getPoints(now);
                    assertArrayEquals(points[step], now, 0.01f);
                }
            }
            // The list, which ends above the nudge panel, scrolls to its last row at a drag.
            at = AnnotPlaceJobsTest.at(list);
            float x = at[0] + list.getWidth() / 2f;
            drag(editor, x, at[1] + list.getHeight() - 5, x, at[1] + list.getHeight() / 2f, x, at[1] + 5);
            assertEquals(count - 1, list.getLastVisiblePosition());
            assertTrue(list.getChildAt(list.getChildCount() - 1).getBottom() <= list.getHeight());
        }
    }
}
