/*
 * Robolectric tests drive the annotation editor through its own buttons and menu. openEditor
 * builds a fresh library whose one song points at a generated PDF, touch replays taps and drags on
 * the drawing view with a chosen tool, and pickOption plus ok walk the more-options popup and the
 * dialogs that follow it. The write tests reload the PDF with PDFBox to check the annotation
 * subtypes, text and fonts that reached page one. The grid test reads the static
 * AnnotationSettings that its dialog changes and restores them afterwards. The last test borrows
 * another test class's editor setup to check that the pen's smoothing choice survives reopening
 * the editor.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.AnnotationCache;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The annotation editor's more-options jobs: writing a page's annotations into its PDF, the grid settings. */
@RunWith(RobolectricTestRunner.class)
public class AnnotWriteJobsTest {
    /**
     * Clicks the tool's button first, so each following event is handled by that tool, then sends
     * the drawing view one MotionEvent for each x,y pair.
     */
    public static void touch(AnnotationsActivity activity, int tool, float... xy) {
        activity.findViewById(tool).performClick();
        for (int i = 0; i < xy.length; i += 2) {
            long t = SystemClock.uptimeMillis();
            // The first pair is a DOWN, the last an UP and any between a MOVE: 10,10,30,40,50,60
            // gives DOWN (10,10), MOVE (30,40), UP (50,60). With a single pair i == 0 wins and
            // only a DOWN is sent, which is why callers repeat a point, as in 100,100,100,100, to
            // make a tap.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t, action, xy[i], xy[i + 1], 0);
            activity.drawingView.onTouchEvent(e);
            // Returns the obtained event to MotionEvent's pool once the view has handled it.
            e.recycle();
        }
    }

    /** A library with one song on a one-page PDF; the editor opened on its page. */
    private AnnotationsActivity openEditor(File pdf) throws Exception {
        // Page one, A4 and empty, is the page the editor opens on and the one that takes the
        // marks; pages 2 to 101 each carry one line of 8 pt Helvetica, "bar 1" to "bar 100".
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(PDRectangle.A4));
            // Pages after it, which PDFBox reads from the file as it writes the marks into it.
            for (int i = 1; i <= 100; i++) {
                PDPage words = new PDPage(PDRectangle.A4);
                doc.addPage(words);
                try (PDPageContentStream text = new PDPageContentStream(doc, words)) {
                    text.beginText();
                    text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 8);
                    text.showText("bar " + i);
                    text.endText();
                }
            }
            // The file is saved and closed before the library refers to it, so the editor opens
            // the finished PDF.
            doc.save(pdf);
        }
        CoreApplication app = (CoreApplication) RuntimeEnvironment.getApplication();
        // Deleting the database file and clearing statusFlags start each test from an empty
        // library, whatever an earlier test in the same process left behind.
        app.deleteDatabase(AppSettings.databaseFile);
        AppSettings.statusFlags = 0;
        // The storage folder is the app's files folder, the same folder the PDF was written to.
        StorageSettings.storageDir = app.getFilesDir().getPath();
        SongDatabase db = new SongDatabase(app, null);
        // The helper is built only for its effect on db; the instance is not kept.
        new DatabaseHelper(app, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        Song draft = new Song();
        draft.title = "Nocturne";
        // The draft song gets a single PDF handle on the file written above.
        draft.addSong(new PdfHandle(pdf.getPath(), 0, 1, "1", 100, 5), false);
        // Only the song's files and pages lists are filled; every other list passed is empty, so
        // the song is saved with nothing else attached.
        db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft);
        // The application, database and annotation cache are linked by hand: the app holds the
        // database and a cache built from its extra bitmap paths, and the database holds that same
        // cache.
        app.database = db;
        app.annotationCache = new AnnotationCache(app, db.getExtraBitmapPaths());
        db.annotationCache = app.annotationCache;
        // The editor opens on the only song in the fresh library, at page 0.
        Intent intent = new Intent(app, AnnotationsActivity.class)
                .putExtra(AnnotationsActivity.EXTRA_SONG_ID, db.songs.get(0).index).putExtra(AnnotationsActivity.EXTRA_PAGE, 0);
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        return Robolectric.buildActivity(AnnotationsActivity.class, intent).setup().get();
    }

    /** Opens the more-options menu and picks its row. */
    public static void pickOption(AnnotationsActivity activity, int row) {
        activity.findViewById(ViewIds.btnMoreOptions).performClick();
        // The latest popup window is the more-options list the button just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, row, 0);
        // Runs what the item click posted to the main looper before the caller looks for a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the most recent AlertDialog, then lets the main looper run
     * what that press posted.
     */
    public static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void strokeTextAndStampAreWrittenIntoThePdf() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Nocturne.pdf");
        AnnotationsActivity activity = openEditor(pdf);
        // A three-point pen stroke: down at (10,10), through (30,40), up at (50,60).
        touch(activity, ViewIds.btnDrawTop, 10, 10, 30, 40, 50, 60);
        touch(activity, ViewIds.btnTextTop, 100, 100, 100, 100);
        // The text tool's tap made a note; its text is set directly instead of by typing.
        activity.setAnnotationText("rit.");
        touch(activity, ViewIds.btnStampTop, 200, 300, 200, 300);
        // The stroke, the note and the stamp are three separate annotations before the write
        // starts.
        assertEquals(3, activity.annotations.size());
        // Row 9 starts writing the page into its PDF; the first ok answers the first dialog.
        pickOption(activity, 9);
        ok();
        // From here AsyncTasks run on the calling thread, so the work the second ok starts has
        // finished when ok returns and the file can be read at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ok();
        try (PDDocument doc = org.apache.pdfbox.Loader.loadPDF(pdf)) {
            ArrayList<String> kinds = new ArrayList<>();
            // Each annotation on page one is recorded by its PDF subtype name.
            for (PDAnnotation a : doc.getPage(0).getAnnotations()) kinds.add(a.getSubtype());
            // The stroke reaches the page as an Ink annotation and the stamp as a Stamp; the note
            // is looked for in the extracted text on the next line rather than among the subtypes.
            assertTrue(kinds.toString(), kinds.contains("Ink") && kinds.contains("Stamp"));
            assertTrue(new PDFTextStripper().getText(doc).contains("rit."));
            // The pages that took no marks keep their text.
            List<String> lines = Arrays.asList(new PDFTextStripper().getText(doc).split("\\R"));
            // Lines are matched whole, so "bar 1" is not satisfied by the lines "bar 10" or "bar
            // 100".
            for (int i = 1; i <= 100; i++)
                assertTrue("bar " + i, lines.contains("bar " + i));
        }
    }

    /**
     * Native graphics mode draws real pixels, which lets sameAs tell a bold or italic note's
     * picture from the plain one.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void boldAndItalicTurnTheSelectedNoteOnAndOffAsDrawnAndAsWrittenIntoThePdf() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Styles.pdf");
        AnnotationsActivity activity = openEditor(pdf);
        TintableImageButton bold = activity.findViewById(ViewIds.teBtnBold), italic = activity.findViewById(ViewIds.teBtnItalic);
        // Two notes, at y 100 and y 300; each new note is the one selected when its loop pass
        // runs.
        for (int y : new int[]{100, 300}) {
            touch(activity, ViewIds.btnTextTop, 100, y, 100, y);
            activity.setAnnotationText("rit.");
            TextAnnotation note = (TextAnnotation) activity.selectedAnnotations.get(0);
            // Picture of the view with the new note still plain, the baseline each styled picture
            // is compared with.
            android.graphics.Bitmap plain = AnnotPlaceJobsTest.shot(activity.drawingView);
            // Each button on, then off: the note, its drawing and the button follow.
            for (TintableImageButton button : new TintableImageButton[]{bold, italic})
                for (boolean on : new boolean[]{true, false}) {
                    button.performClick();
                    assertEquals(on, button == bold ? note.isBold() : note.isItalic());
                    assertEquals(on, button.isChecked());
                    // A style turned on must change the picture and, turned off again, must give
                    // back the baseline pixel for pixel; each button is off before the next one is
                    // tried, so only one style is ever on at a time here.
                    assertEquals(on, !AnnotPlaceJobsTest.shot(activity.drawingView).sameAs(plain));
                }
        }
        // The second note, still selected, bold and italic; the first stays plain.
        bold.performClick();
        italic.performClick();
        // The same write path as the first test: row 9, confirm, run the AsyncTask in place,
        // confirm.
        pickOption(activity, 9);
        ok();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ok();
        try (PDDocument doc = org.apache.pdfbox.Loader.loadPDF(pdf)) {
            ArrayList<String> fonts = new ArrayList<>();
            // Collects the base font name of every font in page one's resources.
            for (COSName name : doc.getPage(0).getResources().getFontNames())
                fonts.add(doc.getPage(0).getResources().getFont(name).getName());
            // Plain Helvetica comes from the first note and Helvetica-BoldOblique from the second,
            // with both styles on.
            assertTrue(fonts.toString(), fonts.contains("Helvetica") && fonts.contains("Helvetica-BoldOblique"));
        }
    }

    @Test
    public void gridSettingsOpenFromTheMenuAndApply() throws Exception {
        AnnotationsActivity activity = openEditor(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Grid.pdf"));
        // The statics are saved here and put back in finally so that later tests see the values
        // they started with.
        boolean drawGrid = AnnotationSettings.drawGrid;
        int gridSize = AnnotationSettings.gridSize;
        try {
            // Row 8 opens the grid settings dialog.
            pickOption(activity, 8);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((CheckBox) dialog.findViewById(ViewIds.checkDrawGrid)).setChecked(!drawGrid);
            SeekBar slider = dialog.findViewById(ViewIds.sliderCellSize);
            // The slider's listener is called directly with progress 19, as a user's drag would;
            // the asserts show the cell size is progress plus one, so 19 gives 20.
            shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 19, true);
            assertEquals(!drawGrid, AnnotationSettings.drawGrid);
            assertEquals(20, AnnotationSettings.gridSize);
            // The size label beside the slider follows the new size.
            assertEquals("20", ((TextView) dialog.findViewById(ViewIds.cellSizeValue)).getText().toString());
        } finally {
            AnnotationSettings.drawGrid = drawGrid;
            AnnotationSettings.gridSize = gridSize;
        }
    }
    @Test
    public void thePensSmoothingChoiceHoldsWhenTheEditorOpensAgain() throws Exception {
        // Another test class's instance is made only to use its openEditor, which takes no file.
        AnnotPlaceJobsTest app = new AnnotPlaceJobsTest();
        AnnotationsActivity editor = app.openEditor();
        editor.findViewById(ViewIds.btnDrawTop).performClick();
        android.widget.Spinner smooth = editor.findViewById(ViewIds.drawingWindow).findViewById(ViewIds.spinnerSmoothMode);
        smooth.setSelection(3);
        // The listener is called by hand so the choice of position 3 is handled now instead of
        // whenever the spinner next reports it.
        smooth.getOnItemSelectedListener().onItemSelected(smooth, null, 3, 3);
        // Leaving the editor with the pen on keeps its settings; the next editor's pen draws with High.
        editor.onPause();
        editor.finish();
        // The activity controller held by ReaderViewJobsTest is taken through restart, start and
        // resume before the second editor opens.
        com.quabevel.mobilesheetspro.core.ReaderViewJobsTest.controller.restart().start().resume();
        editor = app.openEditor();
        touch(editor, ViewIds.btnDrawTop, 60, 300, 120, 320, 180, 310);
        // The first annotation of the new editor is the stroke just drawn, and its smoothing must
        // be the position picked in the first editor.
        assertEquals(3, ((FreehandAnnotation) editor.annotations.get(0)).smoothing);
    }
}
