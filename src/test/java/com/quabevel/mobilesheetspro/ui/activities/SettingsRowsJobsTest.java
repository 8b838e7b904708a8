/*
 * Drives the settings screen in Robolectric to check that its rows are titled, that list choices
 * reach the static fields of the settings classes after loadSettings, and that the song title and
 * setlist share format editors insert the tokens their buttons name. Each format test runs twice,
 * phone portrait then landscape: the first pass cancels and goes Back, and the second saves with
 * OK and checks the saved value in the library or in a shared setlist's text. The static helpers
 * openSettings, buttons, tap and popupRow hold the steps both format tests share, and the @After
 * method resets the share format that the second test saves.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.core.StartJobsTest;
import com.quabevel.mobilesheetspro.core.StartTabsJobsTest;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.DisplaySettings;
import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.database.ListFilter;
import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.SetlistSongEntry;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.preference.PrefsUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.ui.common.PickerItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The settings screen names every row, and a choice made in one of its lists is read by its settings class. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsJobsTest {

    @Test
    @SuppressWarnings("deprecation")
    public void everyRowIsNamedAndAListChoiceIsRead() {
        // Setup runs create, start and resume, so the preference screen is built before its rows
        // are read.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("Library", true)).setup().get();
        PreferenceScreen screen = activity.getPreferenceScreen();
        // Only the screen's top-level rows are walked; a ListPreference must also pair each label
        // with a value and hold a current value that is one of them, or findIndexOfValue returns
        // -1.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference row = screen.getPreference(i);
            assertFalse(row.getKey() + " has no title", TextUtils.isEmpty(row.getTitle()));
            if (row instanceof ListPreference) {
                ListPreference list = (ListPreference) row;
                assertEquals(row.getKey(), list.getEntries().length, list.getEntryValues().length);
                assertTrue(row.getKey(), list.findIndexOfValue(list.getValue()) >= 0);
            }
        }

        // The wake lock row starts on Scores, and each index set below must come back as the same
        // int in AppSettings.wakeLockMode, so the list's order is the stored number: index 0 gives
        // 0, index 2 gives 2.
        ListPreference wakeLock = (ListPreference) activity.findPreference("wake_lock_mode");
        assertEquals("Scores", wakeLock.getValue());
        // AppSettings and ScoreSettings are read back by the library, on Back.
        for (int i = 0; i < 3; i++) {
            wakeLock.setValueIndex(i);
            PrefsUtils.loadSettings(activity, false);
            assertEquals(i, AppSettings.wakeLockMode);
        }
        ListPreference orientation = (ListPreference) activity.findPreference("force_orientation");
        // Index 4 of the orientation list reads back as 4 in ScoreSettings.forceOrientation, and
        // setting index 0 checks the other end and leaves the row at index 0 again.
        orientation.setValueIndex(4);
        PrefsUtils.loadSettings(activity, false);
        assertEquals(4, ScoreSettings.forceOrientation);
        orientation.setValueIndex(0);
        PrefsUtils.loadSettings(activity, false);
        assertEquals(0, ScoreSettings.forceOrientation);
        // Leaves the wake lock row on index 1 rather than on index 2, where the loop ended.
        wakeLock.setValueIndex(1);
    }

    /** At the screen size given, the settings screen opened from the library's menu. */
    static SettingsActivity openSettings(MainActivity activity, String size) throws InterruptedException {
        // Sets the screen size and orientation that the settings activity built below is made for.
        RuntimeEnvironment.setQualifiers(size);
        Thread.sleep(1000); // the bar ignores the same item tapped again within a second
        // Uses the intent that the library's menu item starts, so the settings screen opens with
        // whatever extras that item adds.
        Intent intent = StartTabsJobsTest.openSettings(activity);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** The buttons of a row of the song format dialog. */
    static List<View> buttons(Dialog dialog, int first) {
        // Every child of the first button's parent counts, in layout order, which is the order the
        // token list in the title test relies on.
        ViewGroup row = (ViewGroup) dialog.findViewById(first).getParent();
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++)
            buttons.add(row.getChildAt(i));
        return buttons;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void formatDialogButtonsShowWholeAndAddTheirTokensOnAPhoneBothWaysRoundAndOkShowsTheFormatInTheLibrary() throws Exception {
        // Token names in the order of the first sixteen buttons; any button after them is expected
        // to insert its own label instead of a %TOKEN%.
        List<String> tokens = Arrays.asList("TITLE", "ARTISTS", "ALBUMS", "GENRES", "COMPOSERS", "SOURCE_TYPES", "CUSTOM_GROUPS",
                "KEYS", "SIGNATURES", "CUSTOM", "CUSTOM2", "TEMPOS", "DIFFICULTY", "RATING", "YEARS", "COLLECTIONS");
        // Set before start so the library itself opens at phone portrait size.
        RuntimeEnvironment.setQualifiers("w320dp-h470dp");
        MainActivity activity = StartJobsTest.start("Autumn Leaves");
        for (String size : new String[]{"w320dp-h470dp", "w470dp-h320dp"}) {
            // From the library's menu, the settings screen and its song title format row.
            SettingsActivity settings = openSettings(activity, size);
            StartTabsJobsTest.tapRow(settings, "song_title_format");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText format = dialog.findViewById(ViewIds.editFormat);
            assertEquals("%TITLE%", format.getText().toString());
            List<View> buttons = buttons(dialog, ViewIds.btnTitle);
            // The three rows are joined in order, title row, then percent row, then bracket row,
            // and the More button is taken out, so every button left is expected to insert text.
            buttons.addAll(buttons(dialog, ViewIds.btnPercent));
            buttons.addAll(buttons(dialog, ViewIds.btnLeftBracket));
            buttons.remove(dialog.findViewById(ViewIds.btnMoreSeps));
            for (int i = 0; i < buttons.size(); i++) {
                Button button = (Button) buttons.get(i);
                String what = size + " " + button.getText();
                // Scrolls the dialog until the whole button is on screen; after the main looper
                // idles, a visible rect equal to the button's size means nothing clips it.
                button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);
                ShadowLooper.idleMainLooper();
                Rect seen = new Rect();
                assertTrue(what + " is cut off", button.getWidth() > 0 && button.getGlobalVisibleRect(seen)
                        && seen.width() == button.getWidth() && seen.height() == button.getHeight());
                // One line of text no wider than the space inside the padding means the label
                // shows whole, neither wrapped nor cut.
                assertTrue(what + " does not show its word", button.getLayout().getLineCount() == 1 && button.getLayout().getLineWidth(0)
                        <= button.getWidth() - button.getTotalPaddingLeft() - button.getTotalPaddingRight());
                // Emptying the field first makes the text after the tap exactly what that one
                // button inserted.
                format.setText("");
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
                    dialog.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, seen.exactCenterX(), seen.exactCenterY(), 0));
                ShadowLooper.idleMainLooper();
                assertEquals(what, i < tokens.size() ? "%" + tokens.get(i) + "%" : button.getText().toString(), format.getText().toString());
            }
            // The portrait pass cancels, so the saved format stays %TITLE% and the landscape pass
            // opens on the same text asserted above.
            if (size.startsWith("w320")) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                StartTabsJobsTest.back(activity, settings.getIntent(), settings);
                continue;
            }
            // OK saves the format: the row opens on it, and after Back the library's song rows show it.
            format.setText("Song: %TITLE%");
            // OK stores the typed format; reopening the row must show it, which proves it was
            // saved and not just left in the field.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            StartTabsJobsTest.tapRow(settings, "song_title_format");
            assertEquals("Song: %TITLE%", ((EditText) ShadowDialog.getLatestDialog().findViewById(ViewIds.editFormat)).getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
            StartTabsJobsTest.back(activity, settings.getIntent(), settings);
            // %TITLE% is replaced by the song's title, so the library row reads "Song: Autumn
            // Leaves".
            assertTrue(StartTabsJobsTest.shown(activity).toString(), StartTabsJobsTest.shown(activity).contains("Song: Autumn Leaves"));
        }
    }

    /** The share format is a static field, which the next test's share would read; the app's start reads it again. */
    @After
    public void defaultShareFormat() {
        // Both format tests assert that their dialog opens on %TITLE%, which this value restores
        // after the share test has saved a longer format.
        LibrarySettings.setlistShareSongFormat = "%TITLE%";
    }

    /** A tap at the middle of the view, which shows whole in its window, as the user's finger gives it. */
    static void tap(View view, String what) {
        // Same whole-view check as the title test, but the touch goes to the view's root, so it
        // works for a dialog button and for a popup list row alike.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        ShadowLooper.idleMainLooper();
        Rect seen = new Rect();
        assertTrue(what + " is cut off", view.getWidth() > 0 && view.getGlobalVisibleRect(seen)
                && seen.width() == view.getWidth() && seen.height() == view.getHeight());
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, seen.exactCenterX(), seen.exactCenterY(), 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getPressedStateDuration(), TimeUnit.MILLISECONDS); // a list takes a tap after showing it pressed
    }

    /** The row of the last popup list that shows the label, scrolled to. */
    static View popupRow(String label) {
        // The latest popup window's content is taken as a ListView of PickerItem rows; rows are
        // matched by label, and an AssertionError is thrown when none matches.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((PickerItem) list.getAdapter().getItem(i)).getLabel().equals(label)) {
                // setSelection scrolls the row into view; child indexes count only the rows built
                // on screen, so the position is made relative to the first visible one, as
                // position 12 with 9 first visible gives child 3.
                list.setSelection(i);
                ShadowLooper.idleMainLooper();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        throw new AssertionError(label + " is not listed");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setlistShareFormatRowOpensTheCapoNotesAndMidiOptionsAndTheSharedSetlistWritesEachSongInItsFormat() throws Exception {
        // A library whose setlist holds a ChordPro song with a capo and a setlist note, and a song with notes and a MIDI command.
        Context app = RuntimeEnvironment.getApplication();
        // A library built in the test's own database, with a setlist named Gig that the share
        // below lists.
        SongDatabase db = new SongDatabase(app, null);
        new DatabaseHelper(app, db, new DatabaseOptions());
        db.reloadAll();
        Setlist gig = db.createSetlist("Gig");
        File cho = new File(app.getFilesDir(), "Blue Bossa.cho");
        // Only the ChordPro file is written; the PDF path gets a song row but no file.
        Files.write(cho.toPath(), "{title: Blue Bossa}\n[Cm]Blue\n".getBytes());
        for (String path : new String[]{app.getFilesDir() + "/Autumn Leaves.pdf", cho.getPath()}) {
            Song draft = new Song();
            // Each path gives one song, whose file type comes from the extension that
            // isChordProFile then checks.
            draft.title = path.endsWith(".cho") ? "Blue Bossa" : "Autumn Leaves";
            PdfHandle file = new PdfHandle(path, 0, Entry.getFileType(path), "1", 100, 5);
            draft.addSong(file, false);
            if (file.isChordProFile()) {
                file.setBookmarks(new DisplaySettings(-1));
                // This 3 is the value the shared text shows after Blue Bossa's title, in the
                // %CAPO% place.
                file.getBookmarks().scrollOffset = 3;
            }
            // Only the draft's files and pages are passed; every other list is empty.
            Song song = db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), draft);
            db.addAttachmentTo(gig, song);
            if (file.isChordProFile()) {
                // Blue Bossa gets a note held by the setlist, while Autumn Leaves gets song notes
                // and a MIDI command, so each token is filled by one song and left blank by the
                // other.
                assertTrue(db.upsertSetlistNote(gig, new SetlistSongEntry(-1, song.index, gig.id, "Play softly", false, 0, 20, 1)));
            } else {
                song.songNotes = new ListFilter(-1, song.index, "Swing the eighths", false, 0, 20, 1);
                assertTrue(db.saveSongNotes(song));
                assertTrue(db.saveMidiCommand(new MidiTrigger("", -1, 2, 0, 1, 0, 0, 42, 0, true, false, false, false, true, "", ""), song));
            }
        }
        // Closed once the library is written, before the app is started.
        db.closeDatabase();
        String[] notes = app.getResources().getStringArray(ResourceIds.noteTypes);
        // The More list's labels are resource strings with their colon taken out, ordered so the
        // tokens they add follow the built string: capo, setlist notes, song notes, MIDI commands.
        String[] options = {app.getString(StringResourceIds.labelCapo).replace(":", ""), notes[1], notes[0],
                app.getString(StringResourceIds.midiCommandsLabel).replace(":", "")};
        String built = "%TITLE% %CAPO% %SETLIST_NOTES% %SONG_NOTES% %MIDI_COMMANDS%";
        RuntimeEnvironment.setQualifiers("w320dp-h470dp");
        MainActivity activity = StartJobsTest.start();
        for (String size : new String[]{"w320dp-h470dp", "w470dp-h320dp"}) {
            // The settings screen's setlist share format row opens the format editor on the format that sharing uses.
            SettingsActivity settings = openSettings(activity, size);
            StartTabsJobsTest.tapRow(settings, "setlist_share_song_format");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText format = dialog.findViewById(ViewIds.editFormat);
            assertEquals("%TITLE%", format.getText().toString());
            // The title button, then each of the options that the More button lists.
            format.setText("");
            // Title comes from its own button, then More is tapped again before each option is
            // picked from its popup.
            tap(dialog.findViewById(ViewIds.btnTitle), size + " Title");
            for (String option : options) {
                tap(dialog.findViewById(ViewIds.btnMore), size + " More");
                tap(popupRow(option), size + " " + option);
            }
            // Each insertion comes with its separating space, so five taps give the built string.
            assertEquals(built, format.getText().toString());
            // As in the title test, portrait cancels so the landscape pass opens on %TITLE% too.
            if (size.startsWith("w320")) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                StartTabsJobsTest.back(activity, settings.getIntent(), settings);
                continue;
            }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            StartTabsJobsTest.tapRow(settings, "setlist_share_song_format");
            assertEquals(built, ((EditText) ShadowDialog.getLatestDialog().findViewById(ViewIds.editFormat)).getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
            StartTabsJobsTest.back(activity, settings.getIntent(), settings);
        }

        // The setlists tab: a long press on Gig, then the overflow's Share, Generate song list, and the app that takes the text.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "org.example.notes";
        target.activityInfo.name = "org.example.notes.Share";
        target.activityInfo.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/*"), target);
        // Tab 2 is the setlists tab; selecting it builds its fragment's group list.
        TabManager.Tab setlists = activity.getMenuController().getTab(2);
        activity.getMenuController().selectTab(setlists);
        ShadowLooper.idleMainLooper();
        ListView groups = setlists.fragment.getView().findViewById(ViewIds.groupListView);
        // The long-press listener is called directly on each row whose text holds Gig, opening the
        // contextual action bar.
        for (int i = 0; i < groups.getAdapter().getCount(); i++)
            if (String.valueOf(groups.getAdapter().getItem(i)).contains("Gig"))
                groups.getOnItemLongClickListener().onItemLongClick(groups, null, i, i);
        ShadowLooper.idleMainLooper();
        ViewGroup cab = activity.findViewById(ViewIds.ab_cab_actions);
        // The last child of the contextual action bar is taken as its overflow button.
        tap(cab.getChildAt(cab.getChildCount() - 1), "the overflow");
        tap(popupRow(app.getString(StringResourceIds.ab_share)), "Share");
        tap(popupRow(app.getString(StringResourceIds.ab_generate_song_list)), "Generate song list");
        tap(popupRow(target.loadLabel(app.getPackageManager()).toString()), "the app");
        // The picked app's activity is the next one started, and the share text rides in
        // EXTRA_TEXT.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.notes.Share", sent.getComponent().getClassName());
        // Setlist name, a blank line, then each song through the saved format: Autumn Leaves with
        // its song notes and MIDI command, Blue Bossa with capo 3 and its setlist note; empty
        // fields still leave their spaces.
        assertEquals("Gig\n\nAutumn Leaves   \nSwing the eighths\n Program Change - 42 (value)\nBlue Bossa 3 \nPlay softly\n  ",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
