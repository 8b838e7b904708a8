package com.quabevel.mobilesheetspro.core;

import static com.quabevel.mobilesheetspro.core.LibraryJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.ui.common.AutoCompleteMultiInputBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A follow-up found while merging: a song imported with a setlist chosen in the import settings joins that setlist. */
@RunWith(RobolectricTestRunner.class)
public class ImportIntoSetlistJobsTest {
    /** Imports the file from the main menu with the setlist chosen in the import settings, answering the prompt's row if one asks. */
    static void importInto(MainActivity activity, File file, String setlist, String answer) throws InterruptedException {
        waitFor(() -> System.currentTimeMillis() - activity.getLibraryPanel().lastSelectTime > 1000);
        Dialog settings = pick(activity, ViewIds.ab_local_file, file);
        ((AutoCompleteMultiInputBox) settings.findViewById(ViewIds.inputBoxSetlists)).getEditText().setText(setlist);
        press(settings, DialogInterface.BUTTON_POSITIVE);
        if (answer != null) {
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(ViewIds.listConflictActions) != null);
            Dialog prompt = ShadowDialog.getLatestDialog();
            ListView rows = prompt.findViewById(ViewIds.listConflictActions);
            int row = 0;
            while (!rows.getAdapter().getItem(row).equals(answer))
                row++;
            rows.setItemChecked(row, true);
            press(prompt, DialogInterface.BUTTON_POSITIVE);
        }
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(shown -> shown instanceof ProgressDialog && shown.isShowing()));
    }

    /** Each setlist of that name with its songs, as a database opened afresh reads them. */
    static List<String> setlistsNamed(String name) {
        Context context = RuntimeEnvironment.getApplication();
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        List<String> found = new ArrayList<>();
        for (Setlist setlist : db.setlists)
            if (setlist.name.equals(name))
                found.add(setlist.name + " " + setlist.songs);
        db.closeDatabase();
        return found;
    }

    @Test
    public void pdfImportedOverItsSongWithASetlistChosenJoinsThatSetlist() throws Exception {
        new LibraryJobsTest().storageInCache();
        MainActivity activity = startOnGroups();
        importInto(activity, pdf("Solar.pdf", 1), "", null);
        // A changed Solar.pdf: the file in the storage folder is the song's, and the file prompt replaces it.
        importInto(activity, pdf("Solar.pdf", 2), "Friday", "Replace Existing");
        assertEquals(List.of("Friday [Caravan, Solar]"), setlistsNamed("Friday"));
    }

    @Test
    public void msfSongImportedWithANewSetlistTypedJoinsThatSetlist() throws Exception {
        new LibraryJobsTest().storageInCache();
        MainActivity activity = startOnGroups();
        // A song whose file is kept on the device, exported as an .msf and imported over itself, into a setlist typed anew.
        Files.copy(pdf("Blue Bossa.pdf", 1).toPath(), song(activity, "Blue Bossa").songs.get(0).getFile().toPath());
        File msf = new File(Files.createTempDirectory("msf").toFile(), "Blue Bossa.msf");
        songMenu(activity, "Blue Bossa", ViewIds.ab_export_msf_local);
        press(choose(activity, msf), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> msf.exists() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        importInto(activity, msf, "Gig", "Replace Existing");
        assertEquals(List.of("Gig [Blue Bossa]"), setlistsNamed("Gig"));
    }
}
