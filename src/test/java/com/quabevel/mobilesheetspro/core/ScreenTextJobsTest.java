/*
 * Robolectric tests that open the library, the pedal screen, several dialogs, and the song, batch
 * and annotation editors. Each test checks that a field carries its expected string resource,
 * either as the plain TextView label before it or as its hint, and that some choice lists hold the
 * expected items. Field ids and their string ids are paired in int[][] tables that a loop walks.
 * labelBefore, assertShowsChoice and items read a view's neighbours, a spinner's shown choice and
 * its adapter, while chosenSongsMenu drives the song list's long-press selection and its action
 * menu. The @Before step sets the storage_dir preference to the cache directory before any test
 * starts an activity.
 */
package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.AutoScrollDialog;
import com.quabevel.mobilesheetspro.dialogs.MetronomePlaybackDialog;
import com.quabevel.mobilesheetspro.dialogs.NameDialog;
import com.quabevel.mobilesheetspro.dialogs.PositionDialog;
import com.quabevel.mobilesheetspro.dialogs.QuickFindDialog;
import com.quabevel.mobilesheetspro.settings.MidiSettings;
import com.quabevel.mobilesheetspro.ui.activities.PedalActionActivity;
import com.quabevel.mobilesheetspro.ui.activities.BatchEditActivity;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotationsActivity;
import com.quabevel.mobilesheetspro.ui.common.AutoCompleteMultiInputBox;
import com.quabevel.mobilesheetspro.ui.editor.SongEditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Each field and drop-down of the library's filters, the pedal screen and the dialogs and screens that edit songs is named and shows its value; texts and choice lists say what their code does. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTextJobsTest {
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void storageInCache() {
        // commit writes synchronously, unlike apply, so the preference is in place before any
        // activity the test starts reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("storage_dir", context.getCacheDir().getPath()).commit();
    }

    /** The text of the plain label that stands before the view in its row or column. */
    static String labelBefore(View view) {
        // The parent cast requires the view to sit directly inside a ViewGroup.
        ViewGroup row = (ViewGroup) view.getParent();
        // Scans backwards from the view's own index, so the nearest earlier label wins. The
        // exact-class check skips EditText, Button and other TextView subclasses, which an
        // instanceof test would accept. For children [label, spinner] with the spinner at index 1,
        // it returns the label's text. If nothing before the view qualifies it returns null, which
        // assertEquals then reports against the expected label.
        for (int i = row.indexOfChild(view) - 1; i >= 0; i--)
            if (row.getChildAt(i).getClass() == TextView.class)
                return ((TextView) row.getChildAt(i)).getText().toString();
        return null;
    }

    /** The drop-down draws its whole choice: the shown text fits the room that its row gives it, on one line. */
    static void assertShowsChoice(Spinner spinner) {
        String choice = spinner.getSelectedItem().toString();
        // The cast requires the adapter's selected row to be a TextView itself, not a layout
        // wrapping one.
        TextView shown = (TextView) spinner.getSelectedView();
        assertEquals(choice, shown.getText().toString());
        // The room is the width minus the total padding on both sides, which includes compound
        // drawables. A view that is not laid out has width 0, so the measured text cannot fit. The
        // assertion also requires a single line, so text that wraps fails even when each line
        // would fit.
        float room = shown.getWidth() - shown.getTotalPaddingLeft() - shown.getTotalPaddingRight();
        // Drawn with the real fonts (NATIVE graphics), as MainScreenRunner draws the screen.
        assertTrue(choice + " needs " + shown.getPaint().measureText(choice) + " of " + room,
                shown.getPaint().measureText(choice) <= room && shown.getLineCount() == 1);
    }

    static String[] items(Spinner spinner) {
        // Reads the adapter rather than the drop-down's views, so it returns every choice,
        // including those off screen, in adapter order and each by its toString.
        SpinnerAdapter adapter = spinner.getAdapter();
        String[] items = new String[adapter.getCount()];
        for (int i = 0; i < items.length; i++)
            items[i] = adapter.getItem(i).toString();
        return items;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void filterBarDropDownsShowTheirChoiceUnderTheirNames() {
        MainActivity activity = LibraryJobsTest.start("Autumn Leaves", "Blue Bossa");
        // Each row pairs a spinner id with the string id of the label expected just before that
        // spinner in its row.
        int[][] named = {{ViewIds.typeSpinner, StringResourceIds.source_type_label}, {ViewIds.keySpinner, StringResourceIds.key_label},
                {ViewIds.collectionSpinner, StringResourceIds.collectionLabel}, {ViewIds.genreSpinner, StringResourceIds.genreLabel},
                {ViewIds.difficultySpinner, StringResourceIds.difficultyLabel}, {ViewIds.ratingSpinner, StringResourceIds.ratingLabel}};
        for (int[] dropDown : named) {
            Spinner spinner = activity.findViewById(dropDown[0]);
            assertShowsChoice(spinner);
            assertEquals(activity.getString(dropDown[1]), labelBefore(spinner));
        }
        EditText search = activity.findViewById(ViewIds.searchEditText);
        // The search field has no label before it, so its hint carries the name. The next line
        // requires the whole hint to fit the field's inner width, measured with the field's own
        // paint.
        assertEquals(activity.getString(StringResourceIds.searchSongsLabel), search.getHint().toString());
        assertTrue(search.getWidth() - search.getTotalPaddingLeft() - search.getTotalPaddingRight() >= search.getPaint().measureText(search.getHint().toString()));
    }

    @Test
    public void additionalFiltersDropDownsAreNamed() {
        MainActivity activity = LibraryJobsTest.start("Autumn Leaves");
        activity.findViewById(ViewIds.btnMoreFilters).performClick();
        // getLatestDialog returns the last dialog shown, here the one the more-filters button
        // opened. The spinners below are looked up in that dialog, not in the activity.
        Dialog filters = ShadowDialog.getLatestDialog();
        int[][] named = {{ViewIds.composersSpinner, StringResourceIds.composersLabel}, {ViewIds.albumsSpinner, StringResourceIds.albumsLabel},
                {ViewIds.artistsSpinner, StringResourceIds.artistsLabel}, {ViewIds.yearsSpinner, StringResourceIds.yearsLabel},
                {ViewIds.signaturesSpinner, StringResourceIds.signaturesLabel}, {ViewIds.metronomeSpinner, StringResourceIds.metronomeLabel},
                {ViewIds.audioFilesSpinner, StringResourceIds.audioFilesLabel}};
        for (int[] dropDown : named)
            assertEquals(activity.getString(dropDown[1]), labelBefore(filters.findViewById(dropDown[0])));
    }

    @Test
    public void pedalScreenNamesEachPedalItsKeysTheRepeatCountAndTheDelay() {
        // The returned activity is not used; the call runs only for what start sets up before the
        // pedal screen is built.
        LibraryJobsTest.start("Autumn Leaves");
        PedalActionActivity pedals = Robolectric.buildActivity(PedalActionActivity.class).setup().get();
        // keys and names are parallel arrays: pedal i's key field must carry pedal i's name as its
        // label, so both arrays must keep the same order and length.
        int[] keys = {ViewIds.pone_keys_edit, ViewIds.ptwo_keys_edit, ViewIds.pthree_keys_edit, ViewIds.pfour_keys_edit, ViewIds.pfive_keys_edit, ViewIds.psix_keys_edit};
        int[] names = {StringResourceIds.pedalOneLabel, StringResourceIds.pedalTwoLabel, StringResourceIds.pedalThreeLabel,
                StringResourceIds.pedalFourLabel, StringResourceIds.pedalFiveLabel, StringResourceIds.pedalSixLabel};
        for (int i = 0; i < keys.length; i++) {
            EditText field = pedals.findViewById(keys[i]);
            assertEquals(pedals.getString(names[i]), labelBefore(field));
            assertEquals(pedals.getString(StringResourceIds.pedal_keys_label), field.getHint().toString());
        }
        assertEquals(pedals.getString(StringResourceIds.numCounts), labelBefore(pedals.findViewById(ViewIds.editNumCount)));
        View delay = pedals.findViewById(ViewIds.editFixedDuration);
        assertEquals(pedals.getString(StringResourceIds.labelFixedDuration), labelBefore(delay));
        // PedalDelayWatcher reads the delay as seconds.
        ViewGroup delayRow = (ViewGroup) delay.getParent();
        // The unit label must be the child right after the delay field in the same row. If the
        // field were last in its row, getChildAt would return null and the text read would throw.
        assertEquals(pedals.getString(StringResourceIds.seconds), ((TextView) delayRow.getChildAt(delayRow.indexOfChild(delay) + 1)).getText().toString());
        // A pedal's keys field opens the key dialog, whose field takes no typing: its message says what to do.
        pedals.findViewById(ViewIds.pone_keys_edit).performClick();
        // Runs the main looper's queued work, such as showing the key dialog, before the latest
        // alert dialog is fetched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.AlertDialog keyDialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pedals.getString(StringResourceIds.pedal_key_msg), shadowOf(keyDialog).getMessage().toString());
        assertEquals(pedals.getString(StringResourceIds.pedal_keys_label), ((EditText) keyDialog.findViewById(ViewIds.edit_pedal_keys)).getHint().toString());
    }

    /** Long-presses the first of the titles in the song list, taps the others, and picks the item of the menu for the chosen songs. */
    static void chosenSongsMenu(MainActivity activity, int itemId, String... titles) throws InterruptedException {
        // Selecting tab 1 and idling gives its fragment the chance to build its view before the
        // list is searched in it.
        TabManager.Tab songs = activity.getMenuController().getTab(1);
        activity.getMenuController().selectTab(songs);
        LibraryJobsTest.idle();
        ListView list = LibraryJobsTest.findList(songs.fragment.getView());
        for (int n = 0; n < titles.length; n++)
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (StartJobsTest.shownTexts(row, new java.util.ArrayList<>()).contains(titles[n])) {
                    // The first title is long-pressed and each later one is clicked, so titles[0]
                    // decides which row opens the choice menu.
                    if (n == 0)
                        list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
                    else
                        list.performItemClick(row, i, i);
                }
            }
        // The action is taken from the panel's cabMenu only after all rows are chosen, and the
        // idle that follows lets the resulting dialog or activity start.
        activity.getLibraryPanel().selectItem(activity.getLibraryPanel().cabMenu.findItem(itemId));
        LibraryJobsTest.idle();
    }

    @Test
    public void batchEditNamesEachGroupBoxAsTheSongEditorDoes() throws Exception {
        MainActivity main = LibraryJobsTest.start("Autumn Leaves", "Blue Bossa");
        chosenSongsMenu(main, ViewIds.ab_edit_songs, "Autumn Leaves", "Blue Bossa");
        // The menu item starts BatchEditActivity for a result. Its intent, taken from the shadow,
        // builds the screen with the chosen songs.
        BatchEditActivity edit = Robolectric.buildActivity(BatchEditActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        int[][] named = {{ViewIds.inputBoxArtists, StringResourceIds.artists}, {ViewIds.inputBoxAlbums, StringResourceIds.albums},
                {ViewIds.inputBoxGenres, StringResourceIds.genres}, {ViewIds.inputBoxComposers, StringResourceIds.composers},
                {ViewIds.inputBoxSourceTypes, StringResourceIds.source_types}, {ViewIds.inputBoxKeys, StringResourceIds.keys},
                {ViewIds.inputBoxSignatures, StringResourceIds.signatures}, {ViewIds.inputBoxCustomGroups, StringResourceIds.custom_group},
                {ViewIds.inputBoxSetlists, StringResourceIds.setlists}, {ViewIds.inputBoxCollections, StringResourceIds.collections},
                {ViewIds.inputBoxYears, StringResourceIds.years}};
        // String.valueOf turns a missing hint into the text "null", so the mismatch is reported by
        // assertEquals instead of throwing.
        for (int[] box : named)
            assertEquals(edit.getString(box[1]), String.valueOf(((AutoCompleteMultiInputBox) edit.findViewById(box[0])).getEditText().getHint()));
    }

    @Test
    public void deletingTwoChosenSongsAsksToDeleteTwoSongs() throws Exception {
        MainActivity main = LibraryJobsTest.start("Autumn Leaves", "Blue Bossa");
        chosenSongsMenu(main, ViewIds.ab_delete_song, "Autumn Leaves", "Blue Bossa");
        TextView message = ShadowDialog.getLatestDialog().findViewById(ViewIds.confirmMessageText);
        // The 2 in the expected text is the count of the two songs chosen above.
        assertEquals("Delete 2 Songs?", message.getText().toString());
    }

    @Test
    public void quickFindNamesItsSearchDropDownsAndSetlistPosition() throws Exception {
        // setlists.get(0) below requires the library started here to hold at least one setlist;
        // otherwise it throws.
        MainActivity main = LibraryJobsTest.startOnGroups();
        CoreApplication app = (CoreApplication) main.getApplication();
        // As the setlist panel opens it to add a song to its setlist.
        new QuickFindDialog(main, app, app.database.setlists.get(0), "Add", null).show();
        LibraryJobsTest.idle();
        Dialog find = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(StringResourceIds.searchSongsLabel), ((EditText) find.findViewById(ViewIds.searchEdit)).getHint().toString());
        int[][] named = {{ViewIds.typeSpinner, StringResourceIds.source_type_label}, {ViewIds.keySpinner, StringResourceIds.key_label},
                {ViewIds.collectionSpinner, StringResourceIds.collectionLabel}, {ViewIds.seekPosSetlist, StringResourceIds.positionSetlistLabel}};
        for (int[] field : named)
            assertEquals(main.getString(field[1]), labelBefore(find.findViewById(field[0])));
        // As the quick action bar opens it, with no setlist: no position to choose.
        new QuickFindDialog(main, app, "Find", null).show();
        LibraryJobsTest.idle();
        // isShown is false when the position view or any of its ancestors is not visible, so the
        // check passes however the dialog hides that row.
        assertTrue(!ShadowDialog.getLatestDialog().findViewById(ViewIds.seekPosSetlist).isShown());
    }

    @Test
    public void placeholderAndNewSetlistDialogsNameTheirFields() throws Exception {
        MainActivity main = LibraryJobsTest.start("Autumn Leaves");
        // As a setlist's page opens it: the placeholder song's title and its position in the setlist.
        new PositionDialog(main, "Placeholder", 3, null).show();
        LibraryJobsTest.idle();
        Dialog placeholder = ShadowDialog.getLatestDialog();
        // In this dialog the title field carries its name as a hint, while the setlist position
        // uses a label placed before its view.
        assertEquals(main.getString(StringResourceIds.titleLabel), ((EditText) placeholder.findViewById(ViewIds.nameEditText)).getHint().toString());
        assertEquals(main.getString(StringResourceIds.positionSetlistLabel), labelBefore(placeholder.findViewById(ViewIds.seekPosSetlist)));
        // Outside a setlist it asks no position.
        new PositionDialog(main, "Placeholder", null).show();
        LibraryJobsTest.idle();
        assertTrue(!ShadowDialog.getLatestDialog().findViewById(ViewIds.seekPosSetlist).isShown());
        // As the setlists page opens it for a new setlist.
        new NameDialog(main, "", main.getString(StringResourceIds.setlist), false, false).show();
        LibraryJobsTest.idle();
        assertEquals(main.getString(StringResourceIds.name), ((EditText) ShadowDialog.getLatestDialog().findViewById(ViewIds.nameEditText)).getHint().toString());
    }

    @Test
    public void metronomeAndAutoScrollDialogsNameTheirValues() throws Exception {
        MainActivity main = LibraryJobsTest.start("Autumn Leaves");
        CoreApplication app = (CoreApplication) main.getApplication();
        Song song = LibraryJobsTest.song(main, "Autumn Leaves");
        // Runs before either dialog is constructed from the same song object.
        app.database.loadSongData(song);
        // As the reader's menu opens them for the shown song.
        new MetronomePlaybackDialog(main, null, song, 0, null, app.database).show();
        LibraryJobsTest.idle();
        Dialog metronome = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(StringResourceIds.numCounts), labelBefore(metronome.findViewById(ViewIds.editNumCount)));
        assertEquals(main.getString(StringResourceIds.beatsPerPageLabel), labelBefore(metronome.findViewById(ViewIds.beatsPerPageEdit)));
        new AutoScrollDialog(main, app.database, null, song).show();
        LibraryJobsTest.idle();
        Dialog scroll = ShadowDialog.getLatestDialog();
        // Each pair names an auto-scroll field and the label string expected before it in the
        // scroll dialog.
        int[][] named = {{ViewIds.editPauseDuration, StringResourceIds.labelPauseDuration}, {ViewIds.editFixedDuration, StringResourceIds.labelFixedDuration},
                {ViewIds.editScrollAmount, StringResourceIds.labelScrollAmount}, {ViewIds.editTimeBeforeScroll, StringResourceIds.labelTimeBeforeScroll},
                {ViewIds.editTotalDuration, StringResourceIds.labelTotalDuration}};
        for (int[] field : named)
            assertEquals(main.getString(field[1]), labelBefore(scroll.findViewById(field[0])));
    }

    @Test
    public void importSettingsNameTheCustomGroupFieldBesideIt() throws Exception {
        MainActivity main = LibraryJobsTest.start("Autumn Leaves");
        // As the import of a picked file opens it.
        new com.quabevel.mobilesheetspro.dialogs.ImportSettingsDialog(main, (CoreApplication) main.getApplication(), null, java.util.List.of("/music/Nocturne.pdf")).show();
        LibraryJobsTest.idle();
        // The expected label is the customGroupName value from LibrarySettings rather than a
        // string resource, so the test follows whatever name the settings hold.
        assertEquals(com.quabevel.mobilesheetspro.settings.LibrarySettings.customGroupName, labelBefore(ShadowDialog.getLatestDialog().findViewById(ViewIds.inputBoxCustomGroups)));
    }

    @Test
    public void newSongEditorNamesItsHeaderAndTheSongId() throws Exception {
        LibraryJobsTest.start("Autumn Leaves");
        // The empty Intent carries no song, and the header is expected to read as the title for a
        // new song.
        SongEditorActivity editor = Robolectric.buildActivity(SongEditorActivity.class, new Intent()).setup().get();
        LibraryJobsTest.idle();
        assertEquals(editor.getString(StringResourceIds.new_song_title), ((TextView) editor.findViewById(ViewIds.ab_text)).getText().toString());
        assertEquals(editor.getString(StringResourceIds.songIdLabel), labelBefore(editor.findViewById(ViewIds.songIdEdit)));
    }

    @Test
    public void midiCommandTypeFourNamesTheKorgNumberItEdits() {
        LibraryJobsTest.start("Autumn Leaves");
        // A KORG device, chosen in the MIDI settings, offers the type.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("midi_device_type", "KORG").commit();
        // load is called so that MidiSettings takes in the new device type before the pedal screen
        // is built. The finally block sets the static midiDeviceType back to 0, so later tests in
        // the same process start without it, even when an assertion fails.
        MidiSettings.load(context, PreferenceManager.getDefaultSharedPreferences(context));
        try {
            PedalActionActivity pedals = Robolectric.buildActivity(PedalActionActivity.class).setup().get();
            // The new-item entry opens a dialog whose new-command button opens the command dialog.
            // The looper is idled after each step so the next dialog is shown before
            // getLatestDialog reads it.
            pedals.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(ViewIds.ab_new_item));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(ViewIds.btnNewCmd).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Dialog command = ShadowDialog.getLatestDialog();
            Spinner type = command.findViewById(ViewIds.spinnerCommandType);
            // The same index 4 is checked by name and then selected, so the visibility check ties
            // the fifth type to the layout it reveals.
            assertEquals("KORG Number", items(type)[4]);
            type.setSelection(4);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, command.findViewById(ViewIds.korgNumberLayout).getVisibility());
        } finally {
            MidiSettings.midiDeviceType = 0;
        }
    }

    @Test
    public void annotationWriteChoicesNameWhatIsWritten() throws Exception {
        // The song's file, where MainScreenRunner.seedLibrary saves it.
        java.nio.file.Files.copy(LibraryJobsTest.pdf("Nocturne.pdf", 1).toPath(), new java.io.File(context.getFilesDir(), "Nocturne.pdf").toPath());
        MainActivity main = LibraryJobsTest.start("Nocturne");
        com.quabevel.mobilesheetspro.database.Song song = LibraryJobsTest.song(main, "Nocturne");
        // The editor is built straight from an intent that carries the song's index and page 0 as
        // extras.
        AnnotationsActivity editor = Robolectric.buildActivity(AnnotationsActivity.class, new Intent(main, AnnotationsActivity.class)
                .putExtra(AnnotationsActivity.EXTRA_SONG_ID, song.index).putExtra(AnnotationsActivity.EXTRA_PAGE, 0)).setup().get();
        // The more-options menu's write item opens the write dialog.
        editor.findViewById(ViewIds.btnMoreOptions).performClick();
        // The options popup is read as the latest PopupWindow, and its item at position 9 is
        // clicked as the write entry. Adding or reordering menu items shifts this index.
        PopupWindow options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) options.getContentView()).performItemClick(null, 9, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Spinner writeTo = ShadowDialog.getLatestDialog().findViewById(ViewIds.spinnerWriteAnn);
        // AnnotationToolbarHelper.exportPages writes in place: 0 the current page, 1 its whole file, 2 every file of the song.
        assertArrayEquals(new String[]{"Write The Current Page", "Write The Whole File", "Write Every File Of The Song"}, items(writeTo));
    }

    @Test
    public void songMenuAndNotesChoicesReadAsWhatTheyDo() throws Exception {
        MainActivity activity = LibraryJobsTest.start("Autumn Leaves");
        // The song's row (row 1, under its letter), long-pressed, opens its menu, kept open here to be read.
        TabManager.Tab songs = activity.getMenuController().getTab(1);
        activity.getMenuController().selectTab(songs);
        ListView list = LibraryJobsTest.findList(songs.fragment.getView());
        // The long-press is fired on the listener directly, with a null row view at position 1, so
        // the listener must cope without the row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // The menu is read while the selection is active, before any item is picked; item labels
        // are compared through their label field.
        ActionMenu menu = activity.getLibraryPanel().cabMenu;
        int[][] named = {{ViewIds.ab_add_song_setlist, StringResourceIds.mi_add_to_setlist}, {ViewIds.ab_load_song_beginning, StringResourceIds.mi_load_start_of_song},
                {ViewIds.ab_share_mss, StringResourceIds.ab_share_msf}, {ViewIds.ab_export_msf_menu, StringResourceIds.ab_export_msf},
                {ViewIds.ab_export_msf_dropbox, StringResourceIds.ab_dropbox_file}};
        for (int[] item : named)
            assertEquals(activity.getString(item[1]), menu.findItem(item[0]).label);
        // Picking the notes item opens the notes dialog, and the idle lets it appear before
        // getLatestDialog reads it.
        activity.getLibraryPanel().selectItem(menu.findItem(ViewIds.ab_edit_notes));
        LibraryJobsTest.idle();
        Dialog notes = ShadowDialog.getLatestDialog();
        // NotesPopupDialog takes the choice as seconds: 0 stays until dismissed, 1 fades after a second.
        assertArrayEquals(new String[]{"Until Dismissed", "1 Second"}, items(notes.findViewById(ViewIds.spinnerNotesDisplay)));
    }
}
