package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.actions.MainScreenController;
import com.quabevel.mobilesheetspro.adapter.HighlightDrawable;
import com.quabevel.mobilesheetspro.bookmarks.PanelTextJobsTest;
import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.PageTransform;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.DisplaySettingsDialog;
import com.quabevel.mobilesheetspro.dialogs.FileConflictDialog;
import com.quabevel.mobilesheetspro.dialogs.ListOptionsDialog;
import com.quabevel.mobilesheetspro.dialogs.QuickFindDialog;
import com.quabevel.mobilesheetspro.dialogs.ScaleSettingsDialog;
import com.quabevel.mobilesheetspro.dialogs.SongConflictDialog;
import com.quabevel.mobilesheetspro.dialogs.WhatsNewDialog;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.MidiSettings;
import com.quabevel.mobilesheetspro.sync.ConnectionManager;
import com.quabevel.mobilesheetspro.synclibrary.SyncToBackupActivity;
import com.quabevel.mobilesheetspro.synclibrary.SyncToDeviceActivity;
import com.quabevel.mobilesheetspro.ui.activities.PedalActionActivity;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotationsActivity;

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

/** The texts, rows and drop-downs of the library's and the reader's dark dialogs, of the device sync and pedal screens and of the reader's page, and the smart-button dialog's button words, read on their backgrounds. */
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
        // Quick find's section letters and alphabet index (its song rows: songFinderRowsReadWithEveryAlternateRowColour).
        new QuickFindDialog(activity, (CoreApplication) activity.getApplication(), "Find", null).show();
        LibraryJobsTest.idle();
        Dialog find = ShadowDialog.getLatestDialog();
        int background = PanelTextJobsTest.themeBackground(find.getContext());
        PanelTextJobsTest.assertReadable("quick find index", find.findViewById(ViewIds.alphabetItems), background);
    }

    /** Each shown row of the list reads on its own colour: the one that its adapter paints, else the dialog's. */
    static void assertRowsRead(String name, ListView rows, int background) {
        assertTrue(name + " shows rows", rows.getChildCount() > 0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            PanelTextJobsTest.assertReadable(name, row, row.getBackground() instanceof HighlightDrawable ? ((HighlightDrawable) row.getBackground()).paint.getColor() : background);
        }
    }

    @Test
    public void songFinderRowsReadWithEveryAlternateRowColour() throws Exception {
        LibraryFilterJobsTest library = new LibraryFilterJobsTest();
        library.storage();
        MainActivity activity = library.start("Beta", "Bravo", "Caravan");
        CoreApplication app = LibraryFilterJobsTest.app(activity);
        activity.getMainController().displaySetlist(LibraryFilterJobsTest.gig(activity), 0, 0);
        LibraryJobsTest.waitFor(() -> app.layoutEngine.getCurrentSong() != null);
        app.layoutEngine.getOverlayController().show();
        LibraryJobsTest.idle();
        activity.findViewById(ViewIds.btnSetlist).performClick();
        LibraryJobsTest.idle();
        // The setlist panel's "Add a song" list (quick find, as the Find song action and a Load Song
        // button's SEARCH open it): Bravo's row takes the tint, the others white, or none with None;
        // last, None with "Skip one-song groups" on, which colours the titles, Beta's (a sort title) greyed.
        LibraryJobsTest.song(activity, "Beta").titleSort = "Beta";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String[] rowColours = {"None", "Light Gray", "Dark Gray", "Gray", "None"};
        for (int i = 0; i < rowColours.length; i++) {
            prefs.edit().putString("alternate_row_color", rowColours[i]).putBoolean("skip_one_song_groups", i == 4).commit();
            LibrarySettings.load(activity, prefs);
            activity.findViewById(ViewIds.btnAddSong).performClick();
            LibraryJobsTest.idle();
            Dialog find = ShadowDialog.getLatestDialog();
            assertRowsRead(rowColours[i], find.findViewById(ViewIds.listItems), PanelTextJobsTest.themeBackground(find.getContext()));
            find.dismiss();
        }
    }

    /** Picks an item of the library's menu and returns the dialog that it opens. */
    static Dialog menu(MainActivity activity, int itemId) throws InterruptedException {
        ActionBarManager bar = activity.getLibraryPanel();
        bar.selectItem(bar.mainMenu.findItem(itemId));
        LibraryJobsTest.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void libraryPickersAndChoicesReadOnTheDarkDialog() throws Exception {
        AppSettings.statusFlags = 0x6; // the paid version, which offers the library sync
        try {
            MainActivity activity = LibraryJobsTest.startOnGroups();
            // "Choose how to sync": the rows of the AlertDialog stand-in's setItems.
            LibraryJobsTest.assertTextsRead("sync choices", menu(activity, ViewIds.ab_sync_library));
            // A song's menu: the setlists to add it to, and those to remove it from.
            LibraryJobsTest.assertTextsRead("add to setlist", LibraryJobsTest.songMenu(activity, "Blue Bossa", ViewIds.ab_add_song_setlist));
            LibraryJobsTest.assertTextsRead("remove from setlist", LibraryJobsTest.songMenu(activity, "Caravan", ViewIds.ab_remove_song_setlist));
            // The songs tab's sort choices, and the songs that a voice search matched.
            LibraryJobsTest.assertTextsRead("sort", menu(activity, ViewIds.ab_sort));
            activity.getMainController().onVoiceSearchResult(new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("caravan"))));
            LibraryJobsTest.idle();
            LibraryJobsTest.assertTextsRead("voice matches", ShadowDialog.getLatestDialog());
        } finally {
            AppSettings.statusFlags = 0;
        }
    }

    /** The drop-downs under the view. */
    static List<Spinner> spinners(View view, List<Spinner> found) {
        if (view instanceof Spinner)
            found.add((Spinner) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                spinners(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** Every text under the view, its drop-downs closed, and every row of each drop-down opened, reads on the background. */
    static void assertReadClosedAndOpen(String name, View view, int background) {
        PanelTextJobsTest.assertReadable(name, view, background);
        for (Spinner spinner : spinners(view, new ArrayList<>()))
            for (int i = 0; i < spinner.getCount(); i++)
                PanelTextJobsTest.assertReadable(name + " open", spinner.getAdapter().getDropDownView(i, null, spinner), background);
    }

    static void assertReadClosedAndOpen(String name, Dialog dialog) {
        assertReadClosedAndOpen(name, dialog.getWindow().getDecorView(), PanelTextJobsTest.themeBackground(dialog.getContext()));
    }

    @Test
    public void midiActionDropDownAndThePedalScreensActionsRead() throws Exception {
        LibraryJobsTest.start("Nocturne");
        // The pedal screen, as the quick action bar starts it; its menu's New MIDI action.
        PedalActionActivity pedals = Robolectric.buildActivity(PedalActionActivity.class).setup().get();
        shadowOf(pedals).clickMenuItem(ViewIds.ab_new_item);
        LibraryJobsTest.idle();
        Dialog action = ShadowDialog.getLatestDialog();
        assertReadClosedAndOpen("MIDI action", action);
        // Saved: the screen lists the action.
        LibraryFilterJobsTest.press(action, DialogInterface.BUTTON_POSITIVE);
        ExpandableListView actions = pedals.findViewById(ViewIds.actionsList);
        assertTrue(actions.getExpandableListAdapter().getGroupCount() == 1);
        PanelTextJobsTest.assertReadable("MIDI actions", actions.getExpandableListAdapter().getGroupView(0, true, null, actions), PanelTextJobsTest.themeBackground(pedals));
    }

    /** The text that the page view shows in place of its page. */
    static TextView pageMessage(CoreApplication app) {
        ViewGroup page = app.layoutEngine.getPageViewAt(0);
        for (int i = 0; page != null && i < page.getChildCount(); i++)
            if (page.getChildAt(i) instanceof TextView)
                return (TextView) page.getChildAt(i);
        return null;
    }

    @Test
    public void readersMessageChoicesAndSettingsDropDownsRead() throws Exception {
        MainActivity activity = LibraryJobsTest.start("Nocturne");
        CoreApplication app = (CoreApplication) activity.getApplication();
        // The song's file is missing: the reader says so on the grey page.
        Song song = LibraryJobsTest.song(activity, "Nocturne");
        activity.getMainController().displaySong(song, 0);
        LibraryJobsTest.waitFor(() -> pageMessage(app) != null);
        PanelTextJobsTest.assertReadable("missing file", pageMessage(app), Color.rgb(75, 75, 75));
        // The quick action bar's user actions (a long press): the AlertDialog stand-in's single choice rows.
        app.layoutEngine.getOverlayController().show();
        LibraryJobsTest.idle();
        activity.findViewById(ViewIds.btnQabUser).performLongClick();
        LibraryJobsTest.idle();
        LibraryJobsTest.assertTextsRead("user actions", ShadowDialog.getLatestDialog());
        // A pedal's link scan with a link on the song: the link points to start from.
        song.highlights.add(new PageTransform());
        app.pedalController.startLinkScan();
        LibraryJobsTest.idle();
        LibraryJobsTest.assertTextsRead("link points", ShadowDialog.getLatestDialog());
        // The display and scale settings, with their icon drop-downs of modes.
        new DisplaySettingsDialog(activity, app.layoutEngine, song, 0, 0).show();
        LibraryJobsTest.idle();
        Dialog display = ShadowDialog.getLatestDialog();
        assertReadClosedAndOpen("display settings", display);
        // Its Apply to all: the rows that AdapterFactory makes on the stand-in's list.
        display.findViewById(ViewIds.btnApplyToAll).performClick();
        LibraryJobsTest.idle();
        LibraryJobsTest.assertTextsRead("apply to all", ShadowDialog.getLatestDialog());
        new ScaleSettingsDialog(activity, app.layoutEngine, song, 0, 0).show();
        LibraryJobsTest.idle();
        assertReadClosedAndOpen("scale settings", ShadowDialog.getLatestDialog());
        // The annotation editor's list and text panels (light), with the group, font, colour and symbol drop-downs.
        AnnotationsActivity editor = Robolectric.buildActivity(AnnotationsActivity.class,
                new Intent(activity, AnnotationsActivity.class).putExtra(AnnotationsActivity.EXTRA_SONG_ID, song.index)).setup().get();
        for (int panel : new int[]{ViewIds.leftContainer, ViewIds.textEditorLayout})
            assertReadClosedAndOpen("annotation panel", editor.findViewById(panel), ((ColorDrawable) editor.findViewById(panel).getBackground()).getColor());
    }

    @Test
    public void releaseNotesListOptionsAndReconnectPromptReadOnTheDarkDialog() throws Exception {
        MainActivity activity = LibraryJobsTest.start("Nocturne");
        // What's new, as the start opens it after an update (this host's package has no version name).
        new WhatsNewDialog(activity).show();
        LibraryJobsTest.idle();
        LibraryJobsTest.assertTextsRead("what's new", ShadowDialog.getLatestDialog());
        // The text settings' Apply to choices, as their panel opens them.
        new ListOptionsDialog(activity, List.of("Current song", "All songs"), new ArrayList<>(List.of("Include RTL")), null, "Apply to").show();
        LibraryJobsTest.idle();
        LibraryJobsTest.assertTextsRead("apply to", ShadowDialog.getLatestDialog());
        // A device group's dropped transfer asks whether to reconnect.
        CoreApplication app = (CoreApplication) activity.getApplication();
        new ConnectionManager(activity.getMainController(), app, app.layoutEngine).cancelTransfer();
        LibraryJobsTest.idle();
        LibraryJobsTest.assertTextsRead("reconnect", ShadowDialog.getLatestDialog());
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
        controller.forwardActivityIntent(new Intent().putExtra(FileChooserActivity.EXTRA_RESULTS, new ArrayList<>(List.of(new LocalFile(out.getPath())))), 121);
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
        // The MIDI commands action's new command: its types, and the output ports that a type one MIDI manager lists.
        MidiSettings.midiManagerType = 1;
        try {
            dialog.findViewById(ViewIds.btnNewCmd).performClick();
            LibraryJobsTest.idle();
            assertReadClosedAndOpen("MIDI command", ShadowDialog.getLatestDialog());
        } finally {
            MidiSettings.midiManagerType = 0;
        }
        for (int art : new int[]{DrawableIds.add_button, DrawableIds.edit_button, DrawableIds.search_button, DrawableIds.afc_file})
            PanelTextJobsTest.assertWordReadsOnPlate(art);
    }

    @Test
    public void librarySyncFolderMappingsReadOnTheDarkDialog() throws Exception {
        // A folder mapping saved for the device sync and for the backup sync.
        for (String settings : new String[]{"sync_devices_settings", "sync_backup_settings"})
            RuntimeEnvironment.getApplication().getSharedPreferences(settings, 0).edit().putInt("number_folder_mappings", 1)
                    .putString("folder_name_0", "Scores").putString("folder_path_0", "/sdcard/Scores")
                    .putInt("number_backup_folder_mappings", 1).putString("backup_folder_path_0", "/backup/Scores").commit();
        SyncToDeviceActivity device = Robolectric.buildActivity(SyncToDeviceActivity.class).setup().get();
        shadowOf(device).clickMenuItem(ViewIds.ab_folder_settings);
        LibraryJobsTest.idle();
        LibraryJobsTest.assertTextsRead("device folders", ShadowDialog.getLatestDialog());
        SyncToBackupActivity backup = Robolectric.buildActivity(SyncToBackupActivity.class).setup().get();
        shadowOf(backup).clickMenuItem(ViewIds.ab_folder_settings);
        LibraryJobsTest.idle();
        LibraryJobsTest.assertTextsRead("backup folders", ShadowDialog.getLatestDialog());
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
