/*
 * Checks dialogs and panels on a phone-sized Robolectric screen of 320 by 470 dp, drawn with
 * native graphics so that text layouts and view bounds are real. Each test builds a library
 * through LibraryJobsTest helpers, opens one dialog or panel, idles the looper so it lays out, and
 * then measures its views. Three static helpers do the measuring: assertButtonsOnScreen walks a
 * view tree, letters finds where a text's first line is drawn on screen, and assertApart compares
 * two of those spans. Dialogs are always read back through ShadowDialog.getLatestDialog right
 * after they are shown and idled. showInReader is shared with the reader tests: it opens a
 * one-page PDF song and shows the reader's overlay.
 */
package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quabevel.mobilesheetspro.common.R;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.dialogs.TransposeDialog;
import com.quabevel.mobilesheetspro.dialogs.ZoomPanSettingsDialog;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.ui.activities.BatchEditActivity;
import com.quabevel.mobilesheetspro.ui.common.AutoCompleteMultiInputBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** On a phone-sized screen, each control names what it sets, texts side by side stand apart, and every button is wholly on screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlLabelsJobsTest {

    /**
     * Calls LibraryJobsTest's instance setup on a throwaway instance, so each test here starts
     * from the same storage and library state as LibraryJobsTest's own tests; it must run before
     * any start call.
     */
    @Before
    public void storageInCache() {
        new LibraryJobsTest().storageInCache();
    }

    /** Each shown button under the view is on screen whole, nothing of it cut off by its window or a parent. */
    static void assertButtonsOnScreen(String what, View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden view's whole
        // subtree is skipped and buttons in a gone layout never fail.
        if (!view.isShown())
            return;
        // CheckBox and ToggleButton extend Button, so check boxes and toggles are held to the same
        // rule; the sort dialog's check boxes are covered this way.
        if (view instanceof Button || view instanceof ImageButton) {
            Rect visible = new Rect();
            // getGlobalVisibleRect is false when no part shows, and the visible rectangle must
            // equal the full width and height, so a button clipped by one pixel on any side by its
            // window or a parent fails.
            assertTrue(what + ": " + view.getResources().getResourceEntryName(view.getId()) + " is cut off",
                    view.getGlobalVisibleRect(visible) && visible.width() == view.getWidth() && visible.height() == view.getHeight());
        }
        // Recurses into every child at any depth; the first cut-off button ends the walk with its
        // assertion message.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                assertButtonsOnScreen(what, ((ViewGroup) view).getChildAt(i));
    }

    /** The left and right on screen of the letters of a text's first line. */
    static int[] letters(TextView text) {
        // getLocationOnScreen fills x at index 0 and y at index 1; only x is used.
        int[] at = new int[2];
        text.getLocationOnScreen(at);
        // Total left padding includes any compound drawable, so this is the screen x where the
        // text layout's own x of zero lies.
        int left = at[0] + text.getTotalPaddingLeft();
        // getLineLeft and getLineRight give the first line's drawn extent inside the layout, which
        // shifts with gravity; the right edge is rounded up so a fractional end is never counted
        // short. Example: view at x 100, padding 8, line from 0 to 40.3 gives [108, 149].
        return new int[]{left + (int) text.getLayout().getLineLeft(0), left + (int) Math.ceil(text.getLayout().getLineRight(0))};
    }

    /** The second text's letters begin 4dp or more after the first's end. */
    static void assertApart(TextView first, TextView second) {
        // Compares the second text's drawn left with the first's drawn right in pixels; a negative
        // gap means the letters overlap. Example: first ends at 149, second begins at 155, gap 6
        // passes; beginning at 151 gives 2 and fails.
        int gap = letters(second)[0] - letters(first)[1];
        assertTrue("'" + first.getText() + "' and '" + second.getText() + "' are " + gap + " px apart", gap >= 4);
    }

    @Test
    public void transposeTogglesAndZoomPanDropDownsNameWhatTheySet() throws Exception {
        // The reader needs the song's PDF in the app's files folder, so a one-page Nocturne.pdf is
        // copied there before the library starts on that song.
        Files.copy(LibraryJobsTest.pdf("Nocturne.pdf", 1).toPath(), new File(RuntimeEnvironment.getApplication().getFilesDir(), "Nocturne.pdf").toPath());
        MainActivity activity = LibraryJobsTest.start("Nocturne");
        CoreApplication app = (CoreApplication) activity.getApplication();
        // Nothing in the reader opens these two yet (README, "Dialogs with no place yet"): they are given its objects.
        activity.getMainController().displaySong(LibraryJobsTest.song(activity, "Nocturne"), 0);
        // The reader loads the song off the main thread, so the test waits until its current song
        // is set before handing it to the dialog.
        SheetViewController reader = app.layoutEngine;
        LibraryJobsTest.waitFor(() -> reader.getCurrentSong() != null);
        Song song = reader.getCurrentSong();
        // The dialog is built directly from the reader's current song, its first file and the
        // app's database, then the looper is idled so its layout runs before any view is read.
        new TransposeDialog(activity, song, song.songs.get(0), app.database, null).show();
        LibraryJobsTest.idle();
        // getLatestDialog returns the dialog shown most recently, which is why every show in these
        // tests is followed by an idle and then this call.
        Dialog transpose = ShadowDialog.getLatestDialog();
        ToggleButton flat = transpose.findViewById(ViewIds.btnUseFlat), sharp = transpose.findViewById(ViewIds.btnUseSharp);
        // Two rounds: the first expects flat checked, the click on sharp should uncheck it, and
        // the second round expects flat unchecked. In both states the two toggles must still read
        // the flat and sharp strings, so a toggle that swaps its text with its state fails.
        for (int state = 0; state < 2; state++) {
            assertEquals(state == 0, flat.isChecked());
            assertEquals(activity.getString(R.string.flat), flat.getText().toString());
            assertEquals(activity.getString(R.string.sharp), sharp.getText().toString());
            sharp.performClick();
        }
        // The decor view covers the whole dialog window, including its own buttons at the bottom.
        assertButtonsOnScreen("transpose", transpose.getWindow().getDecorView());

        new ZoomPanSettingsDialog(activity, reader).show();
        LibraryJobsTest.idle();
        Dialog zoom = ShadowDialog.getLatestDialog();
        // spinners and names are parallel arrays: index i pairs a spinner with the text its label
        // must show.
        int[] spinners = {ViewIds.zoom_settings_spinner, ViewIds.pan_settings_spinner, ViewIds.text_zoom_spinner};
        int[] names = {R.string.zoom_settings_label, R.string.pan_settings_label, R.string.cb_text_zoom_behavior};
        // Labels are looked for only among the first spinner's siblings, so all three spinners and
        // their labels must share that one parent.
        ViewGroup content = (ViewGroup) zoom.findViewById(spinners[0]).getParent();
        for (int i = 0; i < spinners.length; i++) {
            TextView label = null;
            // A label is found by its labelFor naming the spinner's id; if several children name
            // the same spinner the last one wins, and if none does the label stays null and the
            // next assertion fails.
            for (int child = 0; child < content.getChildCount(); child++)
                if (content.getChildAt(child).getLabelFor() == spinners[i])
                    label = (TextView) content.getChildAt(child);
            assertTrue(label != null && label.isShown());
            assertEquals(activity.getString(names[i]), label.getText().toString());
        }
        assertButtonsOnScreen("zoom and pan", zoom.getWindow().getDecorView());
    }

    @Test
    public void librarySortDialogMarksTheSortInForceAndEveryRowAndBoxCanBeTapped() throws Exception {
        // The songs are sorted by rating, the bottom list's last row.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("sort_songs_by", 9).commit();
        MainActivity activity = LibraryJobsTest.start("Autumn Leaves");
        // The tab at index 1 is selected first; the sort item is then picked from the library
        // panel's main menu, as a tap on the action bar would.
        activity.getMenuController().selectTab(activity.getMenuController().getTab(1));
        ActionBarManager bar = activity.getLibraryPanel();
        bar.selectItem(bar.mainMenu.findItem(ViewIds.ab_sort));
        LibraryJobsTest.idle();
        Dialog sort = ShadowDialog.getLatestDialog();
        // The stored sort shows as row 5 checked in the bottom list and no row checked in the top
        // list, so only one list marks the sort in force.
        assertEquals(ListView.INVALID_POSITION, ((ListView) sort.findViewById(ViewIds.topList)).getCheckedItemPosition());
        assertEquals(5, ((ListView) sort.findViewById(ViewIds.bottomList)).getCheckedItemPosition());
        assertButtonsOnScreen("sort", sort.getWindow().getDecorView()); // its two check boxes
        // Each list is scrolled to its last row; after the idle lays it out, its last child is
        // that row, which must be the last visible position, have height and end inside the list
        // so it can be tapped.
        for (int id : new int[]{ViewIds.topList, ViewIds.bottomList}) {
            ListView list = sort.findViewById(id);
            list.setSelection(list.getCount() - 1);
            LibraryJobsTest.idle();
            View last = list.getChildAt(list.getChildCount() - 1);
            assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
            assertTrue(last.getHeight() > 0 && last.getBottom() <= list.getHeight());
        }
    }

    @Test
    public void filterBarChoiceDialogsKeepTheirButtonsOnAPhoneScreen() throws Exception {
        // The library's first start adds the default keys, more than 12: the long list's dialog.
        LibrarySettings.createdDatabaseDefaults = false;
        MainActivity activity = LibraryJobsTest.startOnGroups();
        int[] spinners = {ViewIds.collectionSpinner, ViewIds.keySpinner, ViewIds.ratingSpinner};
        // Each filter spinner is touched in turn, its choice dialog taken as the latest, checked,
        // and dismissed so only one choice dialog is open at a time.
        for (int spinner : spinners) {
            LibraryFilterJobsTest.touch(activity.findViewById(spinner));
            LibraryJobsTest.idle();
            Dialog choice = ShadowDialog.getLatestDialog();
            // The spinner's resource name is the message of every assertion in the round, so a
            // failure names the spinner.
            String name = activity.getResources().getResourceEntryName(spinner);
            assertTrue(name, choice.findViewById(ViewIds.btnSelectAll).isShown());
            // The collections' and keys' dialogs offer New; the keys' is the long list's dialog.
            assertEquals(name, spinner != spinners[2], choice.findViewById(ViewIds.btnNew).isShown());
            // For the key spinner the list must hold more than 12 rows; for the other two it must
            // hold 12 or fewer.
            assertEquals(name, spinner == spinners[1], ((ListView) choice.findViewById(ViewIds.listItems)).getCount() > 12);
            assertButtonsOnScreen(name, choice.getWindow().getDecorView());
            choice.dismiss();
        }
    }

    @Test
    public void batchEditsChosenValuesStandApartFromTheirDeleteMarks() throws Exception {
        MainActivity library = LibraryJobsTest.start("Autumn Leaves", "Blue Bossa");
        // The helper returns the intent the library would start; the batch edit screen is built
        // from it directly, so it runs without the library starting it.
        Intent intent = BatchEditJobsTest.chooseBothAndBatchEdit(library);
        BatchEditActivity edit = Robolectric.buildActivity(BatchEditActivity.class, intent).setup().get();
        AutoCompleteMultiInputBox artists = edit.findViewById(ViewIds.inputBoxArtists);
        // Each comma closes an entry, so the two names become chosen items; after idling exactly
        // two item views are expected.
        artists.getEditText().setText("Dorham, Latin,");
        LibraryJobsTest.idle();
        ViewGroup items = artists.getItemLayout();
        assertEquals(2, items.getChildCount());
        // Each item view holds a text and a delete mark, and the mark is read as a TextView so its
        // drawn letters can be measured too.
        TextView dorham = items.getChildAt(0).findViewById(ViewIds.tvText), dorhamMark = items.getChildAt(0).findViewById(ViewIds.btnDelete);
        TextView latin = items.getChildAt(1).findViewById(ViewIds.tvText), latinMark = items.getChildAt(1).findViewById(ViewIds.btnDelete);
        assertEquals("Dorham", dorham.getText().toString());
        // Three gaps in reading order: the first name to its mark, that mark to the next name, and
        // the next name to its mark.
        assertApart(dorham, dorhamMark);
        assertApart(dorhamMark, latin);
        assertApart(latin, latinMark);
    }

    /** The reader showing the song of a one-page PDF, with its overlay. */
    static MainActivity showInReader(String title) throws Exception {
        // The song's PDF has to be in the app's files folder before the library starts on that
        // title.
        Files.copy(LibraryJobsTest.pdf(title + ".pdf", 1).toPath(), new File(RuntimeEnvironment.getApplication().getFilesDir(), title + ".pdf").toPath());
        MainActivity activity = LibraryJobsTest.start(title);
        activity.getMainController().displaySong(LibraryJobsTest.song(activity, title), 0);
        SheetViewController reader = ((CoreApplication) activity.getApplication()).layoutEngine;
        // Waits until page 0 has a view with its image drawn, so the overlay appears over a
        // rendered page.
        LibraryJobsTest.waitFor(() -> reader.getPageViewAt(0) != null && reader.getPageViewAt(0).hasImageContent());
        // The overlay is shown and laid out, so callers can click its buttons through the
        // activity's findViewById.
        reader.getOverlayController().show();
        LibraryJobsTest.idle();
        return activity;
    }

    @Test
    public void bookmarksPanelsAddButtonIsOnScreen() throws Exception {
        MainActivity activity = showInReader("Nocturne");
        activity.findViewById(ViewIds.btnBookmarks).performClick();
        LibraryJobsTest.idle();
        // The bookmarks panel belongs to the reader's slider controller and is measured from
        // there, not from the activity.
        View panel = ((CoreApplication) activity.getApplication()).layoutEngine.getSliderController().getPanel();
        assertTrue(panel.findViewById(ViewIds.btnAddBookmark).isShown());
        assertButtonsOnScreen("bookmarks", panel);
    }

    @Test
    public void smartButtonDialogsSongAndFileStandApartFromTheirNames() throws Exception {
        MainActivity activity = showInReader("Nocturne");
        activity.findViewById(ViewIds.btnSmartButtons).performClick();
        LibraryJobsTest.idle();
        ((CoreApplication) activity.getApplication()).layoutEngine.getAnnotationController().getView().findViewById(ViewIds.btnAddButton).performClick();
        LibraryJobsTest.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) dialog.findViewById(ViewIds.spinnerAction)).setSelection(7, false);
        LibraryJobsTest.idle();
        TextView song = dialog.findViewById(ViewIds.labelSongName);
        // The label's caption is taken as its parent's first child; the song's text must start at
        // least 4 px after the caption ends.
        assertApart((TextView) ((ViewGroup) song.getParent()).getChildAt(0), song);
        // The file picked in the chooser that the file button opens.
        ((android.widget.Spinner) dialog.findViewById(ViewIds.spinnerAction)).setSelection(9, false);
        LibraryJobsTest.idle();
        dialog.findViewById(ViewIds.btnFile).performClick();
        ArrayList<group.pals.android.lib.ui.filechooser.remote.ChooserFile> picked = LibraryJobsTest.one(
                new group.pals.android.lib.ui.filechooser.remote.LocalFile(new File(activity.getFilesDir(), "Nocturne.pdf")));
        // The chooser's started intent is answered with RESULT_OK and the picked file under
        // EXTRA_RESULTS, as the file chooser would return it.
        org.robolectric.Shadows.shadowOf(activity).receiveResult(org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(group.pals.android.lib.ui.filechooser.FileChooserActivity.EXTRA_RESULTS, picked));
        LibraryJobsTest.idle();
        TextView file = ShadowDialog.getLatestDialog().findViewById(ViewIds.labelFile);
        // Only the end is checked, since the label may show the whole path.
        assertTrue(file.getText().toString().endsWith("Nocturne.pdf"));
        assertApart((TextView) ((ViewGroup) file.getParent()).getChildAt(0), file);
    }

    @Test
    public void audioPanelsTitleAndTimeReadWholeStandApartAndItsButtonsAreOnScreen() throws Exception {
        CoreApplication app = (CoreApplication) RuntimeEnvironment.getApplication();
        // Every media source reports 6000 ms of length and no preparation delay, so the
        // zero-filled WAV files below load as tracks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        // A separate database is opened, given one song and closed before the app starts, so the
        // app reads that song on its own start.
        SongDatabase db = new SongDatabase(app, null);
        new DatabaseHelper(app, db, new DatabaseOptions());
        db.reloadAll();
        Song draft = new Song();
        draft.title = "Tune";
        draft.addSong(new PdfHandle(LibraryJobsTest.pdf("Tune.pdf", 1).getPath(), 0, 1, "1", 100, 5), false);
        for (String name : new String[]{"Intro.wav", "Outro.wav"}) {
            File file = new File(app.getFilesDir(), name);
            Files.write(file.toPath(), new byte[64]);
            // Each WAV file becomes an audio track of the song, saved in the annotations slot of
            // saveSong.
            draft.annotations.add(new SetlistItem(-1, name, file.getPath(), 1, 64, 0, 0, 6000, 6000, 0.75f, "", 0, 1.0f));
        }
        db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), draft.songs, draft.annotations, draft.pages, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft);
        // Closed before the activity starts so the app opens the database itself.
        db.closeDatabase();
        MainActivity activity = LibraryJobsTest.start();
        // The library holds only the song saved above, so it is index 0.
        activity.getMainController().displaySong(app.database.songs.get(0), 0);
        SheetViewController reader = app.layoutEngine;
        // Waits for both the rendered first page and the audio player's current track, since the
        // panel shows that track's title.
        LibraryJobsTest.waitFor(() -> reader.getPageViewAt(0) != null && reader.getPageViewAt(0).hasImageContent()
                && reader.getAudioPlayer().getCurrentTrack() != null);
        reader.getOverlayController().show();
        LibraryJobsTest.idle();

        View panel = activity.findViewById(ViewIds.mediaLayout);
        TextView title = panel.findViewById(ViewIds.tvTitle), time = panel.findViewById(ViewIds.tvTime);
        assertEquals("Intro.wav", title.getText().toString());
        assertApart(title, time);
        // Both read on the dark panel; the title's first letter stands clear of the album art's disc and the seek bar.
        int dark = ((android.graphics.drawable.ColorDrawable) panel.getBackground()).getColor();
        com.quabevel.mobilesheetspro.bookmarks.PanelTextJobsTest.assertReadable("audio panel", (View) title.getParent(), dark);
        Rect art = new Rect(), seek = new Rect(), text = new Rect();
        panel.findViewById(ViewIds.ivAlbumArt).getGlobalVisibleRect(art);
        panel.findViewById(ViewIds.seekPlay).getGlobalVisibleRect(seek);
        title.getGlobalVisibleRect(text);
        // Passes when the title lies wholly below the art or its letters start at least 4 px right
        // of the art. Example: art right 120, letters left 126, gap 6 passes.
        assertTrue("title's letters " + (letters(title)[0] - art.right) + " px after the art and not under it", text.top >= art.bottom || letters(title)[0] - art.right >= 4);
        assertFalse(Rect.intersects(text, seek));
        assertButtonsOnScreen("audio panel", panel);
        // The button that opens the track editor lies beside the track rows, not on the first (the layout that shows them).
        panel.findViewById(ViewIds.btnSwitchLayout).performClick();
        LibraryJobsTest.idle();
        Rect edit = new Rect(), row = new Rect();
        panel.findViewById(ViewIds.btnManageTracks).getGlobalVisibleRect(edit);
        ListView tracks = panel.findViewById(ViewIds.lvTracks);
        // At least one row is required, so the loop below checks something.
        assertTrue(tracks.getChildCount() > 0);
        // Each laid-out row's screen rectangle must not touch the edit button's.
        for (int i = 0; i < tracks.getChildCount(); i++) {
            tracks.getChildAt(i).getGlobalVisibleRect(row);
            assertFalse("EDIT on track row " + i, Rect.intersects(edit, row));
        }
    }
}
