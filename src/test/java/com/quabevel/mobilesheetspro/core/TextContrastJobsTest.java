package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.quabevel.mobilesheetspro.actions.MainScreenController;
import com.quabevel.mobilesheetspro.bookmarks.PanelTextJobsTest;
import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.dialogs.FileConflictDialog;
import com.quabevel.mobilesheetspro.dialogs.QuickFindDialog;
import com.quabevel.mobilesheetspro.dialogs.SongConflictDialog;
import com.quabevel.mobilesheetspro.synclibrary.SyncToDeviceActivity;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.remote.LocalFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The texts of the library's dark dialogs and of the device sync screen, and the smart-button dialog's button words, read on their backgrounds. */
@RunWith(RobolectricTestRunner.class)
public class TextContrastJobsTest {

    /** Songs' files go to a storage folder of the test's own. */
    @Before
    public void storageInCache() {
        new LibraryJobsTest().storageInCache();
    }

    /** Every text of the dialog reads on the dialog's own (dark) background. */
    static void assertRead(String name, Dialog dialog) {
        PanelTextJobsTest.assertReadable(name, dialog.getWindow().getDecorView(), PanelTextJobsTest.themeBackground(dialog.getContext()));
    }

    @Test
    public void filterChoiceDialogsAndQuickFindReadOnTheDarkDialog() throws Exception {
        MainActivity activity = LibraryJobsTest.startOnGroups();
        // The filter bar's type drop-down opens its choice dialog: rows and alphabet index.
        LibraryFilterJobsTest.touch(activity.findViewById(ViewIds.typeSpinner));
        LibraryJobsTest.assertTextsRead("type", ShadowDialog.getLatestDialog());
        // The additional filters: the Metronome and Audio files drop-downs, closed.
        activity.findViewById(ViewIds.btnMoreFilters).performClick();
        LibraryJobsTest.idle();
        LibraryJobsTest.assertTextsRead("additional filters", ShadowDialog.getLatestDialog());
        // Quick find's section letters, song rows and alphabet index.
        new QuickFindDialog(activity, (CoreApplication) activity.getApplication(), "Find", null).show();
        LibraryJobsTest.idle();
        Dialog find = ShadowDialog.getLatestDialog();
        int background = PanelTextJobsTest.themeBackground(find.getContext());
        PanelTextJobsTest.assertReadable("quick find index", find.findViewById(ViewIds.alphabetItems), background);
        ListView songs = find.findViewById(ViewIds.listItems);
        for (int i = 0; i < songs.getChildCount(); i++)
            PanelTextJobsTest.assertReadable("quick find rows", songs.getChildAt(i), background);
    }

    @Test
    public void importAndExportDialogsReadOnTheDarkDialog() throws Exception {
        File pdf = LibraryJobsTest.pdf("Nocturne.pdf", 2);
        Files.copy(pdf.toPath(), new File(RuntimeEnvironment.getApplication().getFilesDir(), "Nocturne.pdf").toPath());
        MainActivity activity = LibraryJobsTest.start("Nocturne");
        MainScreenController controller = activity.getMainController();
        // The index import dialog's rows, for the index file chosen beside its PDF.
        File csv = new File(pdf.getParentFile(), "Nocturne.csv");
        Files.write(csv.toPath(), "Title;Pages\nBallad;1-2\n".getBytes());
        controller.showFolderImport(csv.getPath());
        ListView rows = ImportJobsTest.dialogWith(ViewIds.lvSongs).findViewById(ViewIds.lvSongs);
        ImportJobsTest.waitFor(() -> rows.getChildCount() == 1);
        LibraryJobsTest.assertTextsRead("index import", ImportJobsTest.dialogWith(ViewIds.lvSongs));
        // The import results.
        controller.importPaths(List.of(LibraryJobsTest.pdf("Etude.pdf", 1).getPath()));
        ImportJobsTest.ok(ImportJobsTest.dialogWith(ViewIds.titleTypeSpinner));
        ImportJobsTest.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(ViewIds.resultsText) != null);
        LibraryJobsTest.assertTextsRead("import results", ShadowDialog.getLatestDialog());
        // A song exported into a folder that holds its file: the replace prompt, then the result.
        File out = Files.createTempDirectory("out").toFile();
        Files.copy(pdf.toPath(), new File(out, "Nocturne.pdf").toPath());
        controller.delegateSongImport("Nocturne.pdf", new ArrayList<>(List.of(LibraryJobsTest.song(activity, "Nocturne"))), false, 0);
        controller.forwardActivityIntent(new Intent().putExtra(FileChooserActivity.F, new ArrayList<>(List.of(new LocalFile(out.getPath())))), 121);
        LibraryFilterJobsTest.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog replace = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(replace.findViewById(ViewIds.resultsText).isShown());
        assertRead("replace prompt", replace);
        LibraryFilterJobsTest.press(replace, DialogInterface.BUTTON_POSITIVE);
        ImportJobsTest.waitFor(() -> ShadowDialog.getLatestDialog() != replace && ShadowDialog.getLatestDialog().findViewById(ViewIds.resultsText) != null);
        LibraryJobsTest.assertTextsRead("export results", ShadowDialog.getLatestDialog());
        // The song and file conflict prompts, as the import's progress tracker opens them.
        new SongConflictDialog(activity, "Nocturne", null).show();
        LibraryJobsTest.idle();
        assertRead("song conflict", ShadowDialog.getLatestDialog());
        new FileConflictDialog(activity, "Nocturne.pdf", true, null).show();
        LibraryJobsTest.idle();
        assertRead("file conflict", ShadowDialog.getLatestDialog());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void smartButtonDialogsDropDownsAndButtonWordsRead() throws Exception {
        Files.copy(LibraryJobsTest.pdf("Nocturne.pdf", 2).toPath(), new File(RuntimeEnvironment.getApplication().getFilesDir(), "Nocturne.pdf").toPath());
        MainActivity activity = LibraryJobsTest.start("Nocturne");
        CoreApplication app = (CoreApplication) activity.getApplication();
        activity.getMainController().displaySong(LibraryJobsTest.song(activity, "Nocturne"), 0);
        LibraryJobsTest.waitFor(() -> app.layoutEngine.getCurrentSong() != null);
        app.layoutEngine.getCurrentSong().annotations.add(new SetlistItem(-1, "Outro.wav", "/music/Outro.wav", 1, 0, 0, 0, 1000, 1000, 0.75f, "", 0, 1.0f));
        app.layoutEngine.getOverlayController().show();
        LibraryJobsTest.idle();
        activity.findViewById(ViewIds.btnSmartButtons).performClick();
        LibraryJobsTest.idle();
        app.layoutEngine.getAnnotationController().getView().findViewById(ViewIds.btnAddButton).performClick();
        LibraryJobsTest.idle();
        // The Action drop-down set to the audio file action, and the Audio file drop-down, closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(ViewIds.spinnerAction)).setSelection(13);
        LibraryJobsTest.idle();
        assertRead("smart button", dialog);
        for (int art : new int[]{DrawableIds.add_button, DrawableIds.edit_button, DrawableIds.search_button, DrawableIds.afc_file})
            PanelTextJobsTest.assertWordReadsOnPlate(art);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deviceSyncListReadsOnItsScreen() {
        SyncToDeviceActivity sync = Robolectric.buildActivity(SyncToDeviceActivity.class).setup().get();
        ListView devices = sync.findViewById(ViewIds.lvDevices);
        // A connected device's row, as the screen lists it.
        ((ArrayAdapter<String>) devices.getAdapter()).add("127.0.0.1");
        View row = devices.getAdapter().getView(0, null, devices);
        PanelTextJobsTest.assertReadable("device list", row, PanelTextJobsTest.themeBackground(sync));
    }
}
