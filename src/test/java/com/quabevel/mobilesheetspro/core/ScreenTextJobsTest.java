package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.settings.MidiSettings;
import com.quabevel.mobilesheetspro.ui.activities.PedalActionActivity;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotationsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Choice lists name what their code does. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTextJobsTest {
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void storageInCache() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("storage_dir", context.getCacheDir().getPath()).commit();
    }

    static String[] items(Spinner spinner) {
        SpinnerAdapter adapter = spinner.getAdapter();
        String[] items = new String[adapter.getCount()];
        for (int i = 0; i < items.length; i++)
            items[i] = adapter.getItem(i).toString();
        return items;
    }

    @Test
    public void midiCommandTypeFourNamesTheKorgNumberItEdits() {
        LibraryJobsTest.start("Autumn Leaves");
        // A KORG device, chosen in the MIDI settings, offers the type.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("midi_device_type", "KORG").commit();
        MidiSettings.load(context, PreferenceManager.getDefaultSharedPreferences(context));
        try {
            PedalActionActivity pedals = Robolectric.buildActivity(PedalActionActivity.class).setup().get();
            pedals.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(ViewIds.ab_new_item));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(ViewIds.btnNewCmd).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Dialog command = ShadowDialog.getLatestDialog();
            Spinner type = command.findViewById(ViewIds.spinnerCommandType);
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
        AnnotationsActivity editor = Robolectric.buildActivity(AnnotationsActivity.class, new Intent(main, AnnotationsActivity.class)
                .putExtra(AnnotationsActivity.EXTRA_SONG_ID, song.index).putExtra(AnnotationsActivity.EXTRA_PAGE, 0)).setup().get();
        // The more-options menu's write item opens the write dialog.
        editor.findViewById(ViewIds.btnMoreOptions).performClick();
        PopupWindow options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) options.getContentView()).performItemClick(null, 9, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Spinner writeTo = ShadowDialog.getLatestDialog().findViewById(ViewIds.spinnerWriteAnn);
        // AnnotationToolbarHelper.exportPages writes in place: 0 the current page, 1 its whole file, 2 every file of the song.
        assertArrayEquals(new String[]{"Write The Current Page", "Write The Whole File", "Write Every File Of The Song"}, items(writeTo));
    }
}
