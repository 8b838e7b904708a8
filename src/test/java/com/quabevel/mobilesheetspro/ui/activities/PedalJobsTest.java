/*
 * Robolectric tests for the pedal action screen: each sets a spinner, text field, key dialog or
 * MIDI action dialog on a PedalActionActivity, lets the main looper run, and checks where the
 * value landed. That is the pedal_actions preferences, the default preferences, the
 * PedalController on the application, or the MIDI actions reloaded from the database. @Before
 * opens a library on the application object first.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.SongDatabase;

import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** PedalActionActivity: a pedal's action and keys are saved where PedalController reads them; counts are clamped. */
@RunWith(RobolectricTestRunner.class)
public class PedalJobsTest {
    CoreApplication app;

    /** The library that MainActivity opens before the pedal screen can be reached. */
    @Before
    public void library() {
        app = (CoreApplication) RuntimeEnvironment.getApplication();
        app.database = new SongDatabase(app, null);
        // The DatabaseHelper is built only for what it does to app.database; the instance is not
        // kept.
        new DatabaseHelper(app, app.database, new DatabaseOptions());
        app.database.reloadAll();
    }

    @Test
    public void actionChosenForAPedalIsSaved() {
        PedalActionActivity activity = Robolectric.buildActivity(PedalActionActivity.class).setup().get();
        Spinner spinner = activity.findViewById(ViewIds.pthree_spinner_action);
        // Spinner position 41 is stored unchanged under pedal_3_action; the same preferences must
        // also hold 21,19,92 under pedal_1_keys, which this test never sets.
        spinner.setSelection(41);
        // Idling lets the spinner's selection callback, which runs on the main looper, store the
        // value before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences pref = activity.getSharedPreferences("pedal_actions", 0);
        assertEquals(41, pref.getInt("pedal_3_action", -1));
        assertEquals("21,19,92", pref.getString("pedal_1_keys", null));
    }

    @Test
    public void mainScreenPedalControllerTakesTheSavedAction() {
        // Built as MainScreenController builds the main screen's engine and pedal handler.
        app.layoutEngine = new com.quabevel.mobilesheetspro.core.SheetViewController(app);
        // The layout engine gets an activity before PedalController is built from it.
        app.layoutEngine.setActivity(Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get());
        app.pedalController = new com.quabevel.mobilesheetspro.core.PedalController(app.layoutEngine);
        PedalActionActivity activity = Robolectric.buildActivity(PedalActionActivity.class).setup().get();
        ((Spinner) activity.findViewById(ViewIds.ptwo_spinner_action)).setSelection(41);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 of getPedals is the pedal two spinner set above; after the idle it must carry
        // action 41 and 22 as its first key.
        assertEquals(41, app.pedalController.getPedals()[1].action);
        assertEquals(22, app.pedalController.getPedals()[1].keys.get(0));
    }

    @Test
    public void repeatCountOutsideOneToHundredIsClamped() {
        PedalActionActivity activity = Robolectric.buildActivity(PedalActionActivity.class).setup().get();
        EditText count = activity.findViewById(ViewIds.editNumCount);
        count.setText("0");
        // idleFor a second lets delayed work on the main looper run; 0 must then be raised to 1
        // and 101 lowered to 100, both in pedalCount and in the field's text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, activity.pedalCount);
        assertEquals("1", count.getText().toString());
        count.setText("101");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(100, activity.pedalCount);
        assertEquals("100", count.getText().toString());
    }

    @Test
    public void delayAbove500SecondsIsCappedAndSavedOnLeaving() {
        org.robolectric.android.controller.ActivityController<PedalActionActivity> controller = Robolectric.buildActivity(PedalActionActivity.class).setup();
        ((EditText) controller.get().findViewById(ViewIds.editFixedDuration)).setText("600");
        // A second of idling lets the typed 600 be handled before the screen is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.pause();
        // The value is read only after pause; 500000 is the 500-second cap in milliseconds, so 600
        // typed saves as 500000 rather than 600000.
        assertEquals(500000, android.preference.PreferenceManager.getDefaultSharedPreferences(app).getInt("pedal_fixed_duration", -1));
    }
    @Test
    public void keyPressedInThePedalKeyDialogIsSavedForThePedal() {
        PedalActionActivity activity = Robolectric.buildActivity(PedalActionActivity.class).setup().get();
        // Clicking the pedal three keys field opens the key dialog; a PAGE_DOWN key down sent to
        // it, then the positive button, must store that key code as a decimal string under
        // pedal_3_keys.
        activity.findViewById(ViewIds.pthree_keys_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_PAGE_DOWN));
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.valueOf(android.view.KeyEvent.KEYCODE_PAGE_DOWN), activity.getSharedPreferences("pedal_actions", 0).getString("pedal_3_keys", null));
    }

    @Test
    public void midiActionMadeInItsDialogIsSavedWithItsCommand() {
        PedalActionActivity activity = Robolectric.buildActivity(PedalActionActivity.class).setup().get();
        // The new item action opens the MIDI action dialog; spinner position 12 is chosen and
        // btnNewCmd opens a second dialog for a command.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(ViewIds.ab_new_item));
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog actionDialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) actionDialog.findViewById(ViewIds.spinnerAction)).setSelection(12);
        actionDialog.findViewById(ViewIds.btnNewCmd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog here is the command dialog, not actionDialog, which is kept in its own
        // variable for the final click.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        actionDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.database.midiActions.size());
        // Clearing the list and reloading from the database checks what was stored: sequence
        // number 12 with one step.
        app.database.midiActions.clear();
        app.database.loadMidiActions();
        assertEquals(12, app.database.midiActions.get(0).sequenceNumber);
        assertEquals(1, app.database.midiActions.get(0).steps.size());
    }
}
