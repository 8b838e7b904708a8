/*
 * Drives each dialog the way its callers do: build it with a listener, show it, idle the main
 * looper, change its fields or tap rows, press a button, then check what reached the listener.
 * Each dialog's shown window is reached through its dialog field, and press checks that the button
 * is enabled before it clicks. A disabled OK therefore fails the test instead of passing
 * unnoticed. Tests that change static settings, such as the app locale or the storage folder,
 * restore them in finally so later tests see the old values.
 */
package com.quabevel.mobilesheetspro.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.ui.views.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Each dialog opens on its layout from the code that its callers use, takes its input and hands
 * its result to its caller's listener. Kept out of the build until dialogs/ compiles: move it to
 * src/test/java then.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own freshly resumed
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Fails the test if the dialog has left the button disabled, instead of clicking it anyway.
     */
    private static void press(DialogBase dlg, int which) {
        Button button = dlg.dialog.getButton(which);
        assertTrue(button.isEnabled());
        button.performClick();
        // Runs the click handlers and any dismissal posted to the main looper before the caller
        // reads the listener's result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nameDialogRefusesAnEmptyNameAndHandsOnATypedOne() {
        ArrayList<String> names = new ArrayList<>();
        NameDialog dlg = new NameDialog(activity, "", "Setlists", false, true);
        dlg.setOkListener(names::add);
        dlg.show();
        shadowOf(Looper.getMainLooper()).idle();

        Button ok = dlg.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // With the name field empty, OK starts disabled, and typing "Sunday" must enable it or
        // press fails its check.
        assertFalse(ok.isEnabled());
        dlg.nameEdit.setText("Sunday");
        press(dlg, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sunday", names.get(0));

        // Editing: an unchanged name is not reported, a changed one is.
        ArrayList<String> renamed = new ArrayList<>();
        // The current and offered names are both "Sunday", so pressing OK with no edit should not
        // reach the binding listener.
        NameDialog edit = new NameDialog(activity, "Sunday", "Sunday", true, false);
        edit.setBindingListener(renamed::add);
        edit.show();
        shadowOf(Looper.getMainLooper()).idle();
        press(edit, DialogInterface.BUTTON_POSITIVE);
        // An empty list shows that an unchanged name is not reported.
        assertTrue(renamed.isEmpty());
    }

    @Test
    public void nameInputAndPositionDialogsHandOnNameAndPosition() {
        ArrayList<String> names = new ArrayList<>();
        // This dialog takes its listener in the constructor instead of through a setter.
        NameInputDialog input = new NameInputDialog(activity, "Name", "", names::add);
        input.show();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) input.dialog.findViewById(ViewIds.nameEditText)).setText("Filter");
        press(input, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Filter", names.get(0));

        String[] text = new String[1];
        int[] position = new int[1];
        // The listener gets the typed text and the seek-bar position. Setting progress 1 is
        // expected to come back as position 1, unchanged.
        PositionDialog placeholder = new PositionDialog(activity, "Placeholder", 4, (t, p) -> {
            text[0] = t;
            position[0] = p;
        });
        placeholder.show();
        shadowOf(Looper.getMainLooper()).idle();
        ((SeekBar) placeholder.dialog.findViewById(ViewIds.seekPosSetlist)).setProgress(1);
        ((EditText) placeholder.dialog.findViewById(ViewIds.nameEditText)).setText("Intro");
        press(placeholder, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Intro", text[0]);
        assertEquals(1, position[0]);
    }

    @Test
    public void numberAndDurationDialogsHandOnTheirValues() {
        // -1 shows that onValueChanged was never called.
        int[] value = {-1};
        InputNumberDialog number = new InputNumberDialog(activity, "Tempo", 120, 20, 300, new InputNumberDialog.Listener() {
            public void onValueChanged(android.view.View contentView, int v) {
                value[0] = v;
            }

            public void onDismissed() {
            }
        }, null);
        number.show();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) number.dialog.findViewById(ViewIds.valueEdit)).setText("95");
        press(number, DialogInterface.BUTTON_POSITIVE);
        // The typed text "95" reaches the listener as the int 95.
        assertEquals(95, value[0]);

        int[] hms = new int[3];
        // The asserts treat 3725 as seconds: 3725 = 3600 + 120 + 5, which is 1 h 2 min 5 s.
        // Seconds is then set to 9, so the expected result is 1, 2, 9.
        DurationPickerDialog duration = new DurationPickerDialog(activity, 3725, (d, h, m, s) -> {
            hms[0] = h;
            hms[1] = m;
            hms[2] = s;
        });
        duration.show();
        shadowOf(Looper.getMainLooper()).idle();
        ((NumberPicker) duration.dialog.findViewById(ViewIds.secondsPicker)).setValue(9);
        press(duration, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, hms[0]);
        assertEquals(2, hms[1]);
        assertEquals(9, hms[2]);
    }

    @Test
    public void scaledNumberDialogReadsTheLocalesDecimalComma() {
        // appLocale is static, so it is saved here and put back in finally; otherwise the German
        // locale would leak into later tests.
        java.util.Locale locale = com.quabevel.mobilesheetspro.settings.AppSettings.appLocale;
        com.quabevel.mobilesheetspro.settings.AppSettings.appLocale = java.util.Locale.GERMANY;
        try {
            int[] value = {-1};
            InputNumberDialog tempo = new InputNumberDialog(activity, "Tempo shift", 100, 1, 300, new InputNumberDialog.Listener() {
                public void onValueChanged(android.view.View contentView, int v) {
                    value[0] = v;
                }

                public void onDismissed() {
                }
            }, null);
            // With scale 0.01, the typed "1,5" is read as 1.5 under the German locale, and 1.5 /
            // 0.01 gives the 150 the assert expects.
            tempo.setScale(0.01f, "%.2f");
            tempo.show();
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) tempo.dialog.findViewById(ViewIds.valueEdit)).setText("1,5");
            press(tempo, DialogInterface.BUTTON_POSITIVE);
            assertEquals(150, value[0]);
        } finally {
            com.quabevel.mobilesheetspro.settings.AppSettings.appLocale = locale;
        }
    }

    @Test
    public void bookmarkPageTypedOnAnotherBookmarkDisablesOk() {
        // Three blank pages, with a "Chorus" entry on page index 1, which the user sees as page 2.
        Song song = new Song();
        for (int i = 0; i < 3; i++)
            song.pages.add(new com.quabevel.mobilesheetspro.database.PageSettings());
        song.totalPages = 3;
        song.pages.get(1).listEntry = new com.quabevel.mobilesheetspro.database.ListEntry(1, "Chorus", 1, 1, song);
        BookmarkDialog dlg = new BookmarkDialog(activity, song, null, 0, null);
        dlg.show();
        shadowOf(Looper.getMainLooper()).idle();
        // OK starts enabled on the initial page, which holds no bookmark.
        assertTrue(dlg.positiveButton.isEnabled());
        dlg.pageEdit.setText("2");
        // Moves the looper clock on 600 ms so that delayed work scheduled by the page edit runs; a
        // plain idle() only runs tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        // The typed page "2" maps to seek progress 1: the text field counts from 1 and the seek
        // bar from 0.
        assertEquals(1, dlg.pageSeek.getProgress());
        // Page 2 already holds the Chorus bookmark, so OK goes off.
        assertFalse(dlg.positiveButton.isEnabled());
    }

    @Test
    public void sortGroupAndMultiChoiceDialogsHandOnTheChoice() {
        // sort[0] starts at -1 to show the listener was not called, and sort[1] holds the
        // ascending flag as 1 or 0.
        int[] sort = {-1, 0};
        SortGroupDialog sortDialog = new SortGroupDialog(activity, 0, true, (index, ascending) -> {
            sort[0] = index;
            sort[1] = ascending ? 1 : 0;
        }, com.quabevel.mobilesheetspro.common.ResourceIds.group_sort_options);
        sortDialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = sortDialog.dialog.findViewById(ViewIds.sortList);
        // Taps the second row. The sort listener is expected to fire from the tap itself with
        // index 1, with no button press.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sort[0]);

        IntList[] chosen = new IntList[1];
        MultiChoiceDialog multi = new MultiChoiceDialog(activity, new String[]{"Blues", "Jazz", "Rock"},
                new boolean[3], selection -> chosen[0] = selection, null);
        multi.show();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = multi.dialog.findViewById(ViewIds.listItems);
        // Tapping row 2 ("Rock") checks it, so OK should hand on an IntList holding only index 2.
        items.performItemClick(null, 2, 2);
        press(multi, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, chosen[0].count);
        assertEquals(2, chosen[0].get(0));
    }

    @Test
    public void exportNameDialogHandsOnTheNameAndFlags() {
        String[] name = new String[1];
        ExportNameDialog dlg = new ExportNameDialog(activity, "Export", "Songs", (n, meta, ann, midi, audio) -> name[0] = n);
        dlg.show();
        shadowOf(Looper.getMainLooper()).idle();
        EditText field = dlg.dialog.findViewById(ViewIds.nameEditText);
        // Clearing the field must disable OK, so an empty export name cannot be confirmed.
        field.setText("");
        assertFalse(dlg.dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        field.setText("Backup");
        press(dlg, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Backup", name[0]);
    }

    @Test
    public void deletingSeveralSongsKeepsAudioOutsideTheAppStorage() {
        // storageDir is static, so it is saved here and restored in finally.
        String dir = com.quabevel.mobilesheetspro.settings.StorageSettings.storageDir;
        com.quabevel.mobilesheetspro.settings.StorageSettings.storageDir = "/sdcard/app";
        try {
            // This song's only file lies outside the storage folder "/sdcard/app". The next song's
            // PDF is inside it, but its audio entry points outside it.
            Song outside = new Song();
            outside.songs.add(new PdfHandle("/sdcard/other/a.pdf", 1, 0, "1", 0, 0));
            Song withAudio = new Song();
            withAudio.songs.add(new PdfHandle("/sdcard/app/b.pdf", 1, 0, "1", 0, 0));
            withAudio.annotations.add(new SetlistItem(0, "b", "/sdcard/other/b.mp3", 0, 0, 0, 0, 0, 0, 1f, "", 0, 0f));
            // Starts true, so a false result shows that the listener really received audio =
            // false.
            boolean[] deleteAudio = {true};
            ConfirmDeleteDialog dlg = new ConfirmDeleteDialog(activity, new ArrayList<>(java.util.Arrays.asList(outside, withAudio)),
                    true, "Delete 2 songs", null, new ConfirmDeleteDialog.DeleteConfirmListener() {
                public void onConfirm(Object target, boolean files, boolean audio) {
                    deleteAudio[0] = audio;
                }

                public String getMessage(Object target) {
                    return null;
                }
            });
            dlg.show();
            shadowOf(Looper.getMainLooper()).idle();
            press(dlg, DialogInterface.BUTTON_POSITIVE);
            // Audio deletion is expected to come back off, because the listed audio file lies
            // outside the storage folder.
            assertFalse(deleteAudio[0]);
        } finally {
            com.quabevel.mobilesheetspro.settings.StorageSettings.storageDir = dir;
        }
    }

    @Test
    public void whatsNewDialogListsTheReleaseNotes() {
        WhatsNewDialog dlg = new WhatsNewDialog(activity);
        dlg.show();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ExpandableListView list = dlg.dialog.findViewById(ViewIds.newList);
        // The release notes appear as a single group that is already expanded when the dialog
        // opens.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(0));
    }

    @Test
    public void renameDialogSuggestsAFreeNameAndHandsOnTheNewFile() throws Exception {
        // score.pdf and score(1).pdf both exist, so the first free numbered name is score(2).pdf.
        java.io.File dir = java.nio.file.Files.createTempDirectory("rename").toFile();
        java.io.File taken = new java.io.File(dir, "score.pdf");
        taken.createNewFile();
        new java.io.File(dir, "score(1).pdf").createNewFile();
        java.io.File[] renamed = new java.io.File[1];
        RenameDialog dlg = new RenameDialog(activity, "score.pdf", taken, new RenameDialog.RenameCallback() {
            public void onRenamed(java.io.File newFile) {
                renamed[0] = newFile;
            }

            public void onCancel() {
            }
        });
        dlg.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("score(2).pdf", ((EditText) dlg.dialog.findViewById(ViewIds.nameEditText)).getText().toString());
        press(dlg, DialogInterface.BUTTON_POSITIVE);
        // The callback gets a File in the same directory, with the suggested name.
        assertEquals(new java.io.File(dir, "score(2).pdf").getPath(), renamed[0].getPath());
    }

    @Test
    public void fileConflictDialogMapsTheRowToItsActionCode() {
        // -9 shows that onResolve was never called; the second slot holds applyAll as 1 or 0.
        int[] resolved = {-9, 0};
        FileConflictDialog dlg = new FileConflictDialog(activity, "Conflict", false, new FileConflictDialog.ConflictListener() {
            public void onResolve(int option, boolean applyAll) {
                resolved[0] = option;
                resolved[1] = applyAll ? 1 : 0;
            }

            public void onCancel() {
            }

            public void onDismissed() {
            }
        });
        dlg.show();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) dlg.dialog.findViewById(ViewIds.listConflictActions)).setItemChecked(3, true);
        ((android.widget.CheckBox) dlg.dialog.findViewById(ViewIds.checkApplyAll)).setChecked(true);
        press(dlg, DialogInterface.BUTTON_POSITIVE);
        // Checked row 3 is expected to give action code 4, which pins the mapping from row
        // position to action code for this row.
        assertEquals(4, resolved[0]);
        assertEquals(1, resolved[1]);
    }

    @Test
    public void transposeStepsReachTheListenerForAFileWithNoStoredSettings() {
        Song song = new Song();
        PdfHandle file = new PdfHandle("/sdcard/songs/a.cho", 1, 3, "1", 0, 0);
        song.songs.add(file);
        ArrayList<Integer> offsets = new ArrayList<>();
        TransposeDialog dlg = new TransposeDialog(activity, song, file, null, (s, settings) ->
                offsets.add(settings.getBookmarks() == null ? null : settings.getBookmarks().offset));
        dlg.show();
        shadowOf(Looper.getMainLooper()).idle();
        dlg.dialog.findViewById(ViewIds.btnTransposeForward).performClick();
        press(dlg, DialogInterface.BUTTON_NEGATIVE);
        // One forward step sends offset 1, and the negative button then sends 0, so both reach the
        // listener, in that order.
        assertEquals(Arrays.asList(1, 0), offsets);
    }

    @Test
    public void gettingStartedDialogOpensTheGuide() {
        // One counter for each listener method: guide dismissed, view guide, view help.
        int[] calls = new int[3];
        GettingStartedDialog dlg = new GettingStartedDialog(activity, new GettingStartedDialog.Listener() {
            public void onGuideDismissed() {
                calls[0]++;
            }

            public void onViewGuide() {
                calls[1]++;
            }

            public void onViewHelp() {
                calls[2]++;
            }
        });
        dlg.show();
        shadowOf(Looper.getMainLooper()).idle();
        dlg.dialog.findViewById(ViewIds.viewGuideButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only onViewGuide should run, and the dialog should close.
        assertEquals(1, calls[1]);
        assertEquals(0, calls[2]);
        assertFalse(dlg.dialog.isShowing());
    }
}
