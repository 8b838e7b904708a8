/*
 * Re-imports a song file through the main screen controller, answers the conflict prompts that
 * appear, and checks how many songs the database ends with. Library setup, activity start and
 * polling come from an ExportJobsTest instance. Each test first prepares the .msf through
 * delegateSongImport, forwardActivityIntent and ExportJobsTest.ok, then calls importAgain, which
 * starts an import and confirms its settings dialog. Prompts are found among Robolectric's shown
 * dialogs by their exact row labels, so choose calls must follow the order in which the prompts
 * appear.
 */
package com.quabevel.mobilesheetspro.export;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.quabevel.mobilesheetspro.actions.MainScreenController;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Re-importing an exported song: the song prompt's and the file prompt's rows do what they say.
 * Import as new adds a song (the file under a new name), skip adds nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ConflictPromptJobsTest {
    /**
     * prompt matches the full label list in order, so a renamed or added row makes choose fail to
     * find the dialog.
     */
    static final String[] SONG_PROMPT = {"Import As New", "Replace Existing"};
    static final String[] FILE_PROMPT = {"Import As New", "Replace Existing", "Skip"};
    /**
     * Supplies the app, the working directory and the setup and polling helpers shared with the
     * export tests.
     */
    final ExportJobsTest library = new ExportJobsTest();

    /** Waits for the prompt that shows these rows, checks the row named choice and presses OK. */
    static void choose(String[] shown, String choice) throws InterruptedException {
        // Polls until the prompt is showing, then looks it up again because the condition only
        // yields a boolean.
        ExportJobsTest.waitFor(() -> prompt(shown) != null);
        Dialog prompt = prompt(shown);
        assertNotNull("no prompt " + Arrays.toString(shown), prompt);
        ListView rows = prompt.findViewById(ViewIds.listConflictActions);
        // Walks the rows until one equals choice. choice must be one of the shown labels, or
        // getItem runs past the adapter's end and throws.
        int row = 0;
        while (!rows.getAdapter().getItem(row).equals(choice))
            row++;
        rows.setItemChecked(row, true);
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Imports the file again, with the import settings as they stand. */
    static void importAgain(MainScreenController controller, File msf) throws InterruptedException {
        controller.importPaths(Arrays.asList(msf.getAbsolutePath()));
        // The import first shows a settings dialog, recognised by its duplicate-behavior spinner;
        // its OK accepts the settings as they stand.
        ExportJobsTest.waitFor(() -> showing(ViewIds.spinnerDuplicateBehavior) != null);
        ((AlertDialog) showing(ViewIds.spinnerDuplicateBehavior)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The showing dialog that holds the view. */
    static Dialog showing(int viewId) {
        // Skips dismissed dialogs among all those Robolectric recorded as shown, and returns the
        // first that holds the view.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(viewId) != null)
                return dialog;
        return null;
    }

    /** The showing prompt with these rows. */
    static Dialog prompt(String[] shown) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ListView rows = dialog.isShowing() ? dialog.findViewById(ViewIds.listConflictActions) : null;
            // Passes over dialogs with no action list, no adapter or a different row count. The
            // 2-row song prompt and the 3-row file prompt therefore never match each other.
            if (rows == null || rows.getAdapter() == null || rows.getAdapter().getCount() != shown.length)
                continue;
            int same = 0;
            // Counts matching rows from the top; a full count means every label matched in order.
            while (same < shown.length && rows.getAdapter().getItem(same).equals(shown[same]))
                same++;
            if (same == shown.length)
                return dialog;
        }
        return null;
    }

    /** No import progress is showing. */
    static boolean importEnded() {
        // Any showing ProgressDialog means an import is still running.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && dialog.isShowing())
                return false;
        return true;
    }

    @Test
    public void importAsNewAddsASongAndSkipAddsNothing() throws Exception {
        library.folders();
        CoreApplication app = library.app;
        MainActivity activity = library.start(library.song("Etude", null, library.pdf("etude.pdf", 2), 2));
        MainScreenController controller = activity.getMainController();
        File msf = new File(library.dir, "etude.msf");
        controller.delegateSongImport(msf.getName(), new ArrayList<>(app.database.songs), true, 0);
        controller.forwardActivityIntent(ExportJobsTest.chosen(msf), 121);
        ExportJobsTest.ok();

        // The song's file is not yet in the storage folder: only the song prompt asks
        importAgain(controller, msf);
        choose(SONG_PROMPT, "Import As New");
        // Waits for both the second song and the end of the progress dialog, so the next import
        // does not start while this one is still running.
        ExportJobsTest.waitFor(() -> app.database.songs.size() == 2 && importEnded());
        assertEquals(2, app.database.songs.size());

        // Now it is, and belongs to the song just imported: the file prompt asks too
        importAgain(controller, msf);
        choose(SONG_PROMPT, "Import As New");
        choose(FILE_PROMPT, "Import As New");
        // After Import As New on the file prompt, a name dialog appears, and its OK accepts the
        // name it offers.
        ExportJobsTest.waitFor(() -> showing(ViewIds.nameEditText) != null);
        ((AlertDialog) showing(ViewIds.nameEditText)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ExportJobsTest.waitFor(() -> app.database.songs.size() == 3 && importEnded());
        assertEquals(3, app.database.songs.size());
        // The second and third songs point to different files, so the file came in under a new
        // name.
        assertNotEquals(app.database.songs.get(1).songs.get(0).getFile(), app.database.songs.get(2).songs.get(0).getFile());

        importAgain(controller, msf);
        choose(SONG_PROMPT, "Import As New");
        choose(FILE_PROMPT, "Skip");
        ExportJobsTest.waitFor(ConflictPromptJobsTest::importEnded);
        // Skip on the file prompt leaves the count at 3, even though the song prompt said Import
        // As New.
        assertEquals(3, app.database.songs.size());
    }

    @Test
    public void nextSongsPromptIsAnsweredAfterAFileWasRenamed() throws Exception {
        library.folders();
        CoreApplication app = library.app;
        MainActivity activity = library.start(library.song("Etude", null, library.pdf("etude.pdf", 2), 2),
                library.song("Sketch", null, library.pdf("sketch.pdf", 1), 1));
        MainScreenController controller = activity.getMainController();
        File msf = new File(library.dir, "two.msf");
        controller.delegateSongImport(msf.getName(), new ArrayList<>(app.database.songs), true, 0);
        controller.forwardActivityIntent(ExportJobsTest.chosen(msf), 121);
        ExportJobsTest.ok();
        importAgain(controller, msf); // puts both songs' files in the storage folder
        choose(SONG_PROMPT, "Import As New");
        // The file holds two songs, so the song prompt appears twice.
        choose(SONG_PROMPT, "Import As New");
        ExportJobsTest.waitFor(() -> app.database.songs.size() == 4 && importEnded());

        importAgain(controller, msf);
        choose(SONG_PROMPT, "Import As New");
        choose(FILE_PROMPT, "Import As New");
        ExportJobsTest.waitFor(() -> showing(ViewIds.nameEditText) != null);
        ((AlertDialog) showing(ViewIds.nameEditText)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        choose(SONG_PROMPT, "Import As New"); // the next song's prompt, after the rename
        choose(FILE_PROMPT, "Skip");
        ExportJobsTest.waitFor(() -> app.database.songs.size() == 5 && importEnded());
        assertEquals(5, app.database.songs.size());
        // No progress dialog is left showing, so the rename did not leave the import stuck.
        assertTrue(importEnded());
    }
}
