/*
 * Builds a fresh database and annotation cache on the application and writes a four-page PDF with
 * PDFBox. It then opens the song editor, adds that file and works the page-order field. A tap
 * opens its dialog, which starts at the file's full range and refuses a page the file lacks. On OK
 * it writes an accepted order back to the field and to the file's page count. The main looper is
 * idled after each step so posted work runs before the next check.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AppSettings;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** The editor's dialogs, opened from the song editor as the user opens them. */
@RunWith(RobolectricTestRunner.class)
public class DialogEditorJobsTest {
    @Test
    public void pageOrderFieldOpensItsDialogAndTakesAValidOrder() throws Exception {
        CoreApplication app = (CoreApplication) RuntimeEnvironment.getApplication();
        // Deleting the database file first means reloadAll starts from an empty store.
        app.deleteDatabase(AppSettings.databaseFile);
        app.database = new SongDatabase(app, null);
        new DatabaseHelper(app, app.database, new DatabaseOptions());
        assertTrue(app.database.reloadAll());
        // The cache is built from the database's extra bitmap paths and then set back on the
        // database, so the app and the database share one cache.
        app.annotationCache = new com.quabevel.mobilesheetspro.core.AnnotationCache(app, app.database.getExtraBitmapPaths());
        app.database.annotationCache = app.annotationCache;
        File file = new File(app.getFilesDir(), "suite.pdf");
        try (PDDocument doc = new PDDocument()) {
            // Four pages make the dialog's starting order "1-4".
            for (int i = 0; i < 4; i++)
                doc.addPage(new PDPage());
            doc.save(file);
        }
        SongEditorActivity activity = Robolectric.buildActivity(SongEditorActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.editorManager.addDocumentFile(file.getAbsolutePath(), file.getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idle();

        EditText field = activity.editorManager.filesFragment.pageOrderEditText;
        // A lone ACTION_UP at 0,0 is enough to open the page-order dialog.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText order = dialog.findViewById(ViewIds.orderEditText);
        assertEquals("1-4", order.getText().toString());
        // Page 7 is beyond the file's four pages. The OK button is checked only after 300 ms of
        // looper time, and it is then disabled.
        order.setText("7");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // "4,1" names two existing pages. After OK the field holds that text and the file's page
        // count becomes 2, one per listed page.
        order.setText("4,1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4,1", field.getText().toString());
        assertEquals(2, activity.editorManager.song.songs.get(0).getPageCount());
    }
}
