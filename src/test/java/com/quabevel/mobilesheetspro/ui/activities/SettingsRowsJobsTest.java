package com.quabevel.mobilesheetspro.ui.activities;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.core.StartJobsTest;
import com.quabevel.mobilesheetspro.core.StartTabsJobsTest;
import com.quabevel.mobilesheetspro.preference.PrefsUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen names every row, and a choice made in one of its lists is read by its settings class. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsJobsTest {

    @Test
    @SuppressWarnings("deprecation")
    public void everyRowIsNamedAndAListChoiceIsRead() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("Library", true)).setup().get();
        PreferenceScreen screen = activity.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference row = screen.getPreference(i);
            assertFalse(row.getKey() + " has no title", TextUtils.isEmpty(row.getTitle()));
            if (row instanceof ListPreference) {
                ListPreference list = (ListPreference) row;
                assertEquals(row.getKey(), list.getEntries().length, list.getEntryValues().length);
                assertTrue(row.getKey(), list.findIndexOfValue(list.getValue()) >= 0);
            }
        }

        ListPreference wakeLock = (ListPreference) activity.findPreference("wake_lock_mode");
        assertEquals("Scores", wakeLock.getValue());
        // AppSettings and ScoreSettings are read back by the library, on Back.
        for (int i = 0; i < 3; i++) {
            wakeLock.setValueIndex(i);
            PrefsUtils.loadSettings(activity, false);
            assertEquals(i, AppSettings.wakeLockMode);
        }
        ListPreference orientation = (ListPreference) activity.findPreference("force_orientation");
        orientation.setValueIndex(4);
        PrefsUtils.loadSettings(activity, false);
        assertEquals(4, ScoreSettings.forceOrientation);
        orientation.setValueIndex(0);
        PrefsUtils.loadSettings(activity, false);
        assertEquals(0, ScoreSettings.forceOrientation);
        wakeLock.setValueIndex(1);
    }

    /** The buttons of a row of the song format dialog. */
    static List<View> buttons(Dialog dialog, int first) {
        ViewGroup row = (ViewGroup) dialog.findViewById(first).getParent();
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++)
            buttons.add(row.getChildAt(i));
        return buttons;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void formatDialogButtonsShowWholeAndAddTheirTokensOnAPhoneBothWaysRoundAndOkShowsTheFormatInTheLibrary() throws Exception {
        List<String> tokens = Arrays.asList("TITLE", "ARTISTS", "ALBUMS", "GENRES", "COMPOSERS", "SOURCE_TYPES", "CUSTOM_GROUPS",
                "KEYS", "SIGNATURES", "CUSTOM", "CUSTOM2", "TEMPOS", "DIFFICULTY", "RATING", "YEARS", "COLLECTIONS");
        RuntimeEnvironment.setQualifiers("w320dp-h470dp");
        MainActivity activity = StartJobsTest.start("Autumn Leaves");
        for (String size : new String[]{"w320dp-h470dp", "w470dp-h320dp"}) {
            RuntimeEnvironment.setQualifiers(size);
            Thread.sleep(1000); // the bar ignores the same item tapped again within a second
            // From the library's menu, the settings screen and its song title format row.
            Intent intent = StartTabsJobsTest.openSettings(activity);
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
            StartTabsJobsTest.tapRow(settings, "song_title_format");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText format = dialog.findViewById(ViewIds.editFormat);
            assertEquals("%TITLE%", format.getText().toString());
            List<View> buttons = buttons(dialog, ViewIds.btnTitle);
            buttons.addAll(buttons(dialog, ViewIds.btnPercent));
            buttons.addAll(buttons(dialog, ViewIds.btnLeftBracket));
            buttons.remove(dialog.findViewById(ViewIds.btnMoreSeps));
            for (int i = 0; i < buttons.size(); i++) {
                Button button = (Button) buttons.get(i);
                String what = size + " " + button.getText();
                button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);
                ShadowLooper.idleMainLooper();
                Rect seen = new Rect();
                assertTrue(what + " is cut off", button.getWidth() > 0 && button.getGlobalVisibleRect(seen)
                        && seen.width() == button.getWidth() && seen.height() == button.getHeight());
                assertTrue(what + " does not show its word", button.getLayout().getLineCount() == 1 && button.getLayout().getLineWidth(0)
                        <= button.getWidth() - button.getTotalPaddingLeft() - button.getTotalPaddingRight());
                format.setText("");
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
                    dialog.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, seen.exactCenterX(), seen.exactCenterY(), 0));
                ShadowLooper.idleMainLooper();
                assertEquals(what, i < tokens.size() ? "%" + tokens.get(i) + "%" : button.getText().toString(), format.getText().toString());
            }
            if (size.startsWith("w320")) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                StartTabsJobsTest.back(activity, intent, settings);
                continue;
            }
            // OK saves the format: the row opens on it, and after Back the library's song rows show it.
            format.setText("Song: %TITLE%");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            StartTabsJobsTest.tapRow(settings, "song_title_format");
            assertEquals("Song: %TITLE%", ((EditText) ShadowDialog.getLatestDialog().findViewById(ViewIds.editFormat)).getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
            StartTabsJobsTest.back(activity, intent, settings);
            assertTrue(StartTabsJobsTest.shown(activity).toString(), StartTabsJobsTest.shown(activity).contains("Song: Autumn Leaves"));
        }
    }
}
