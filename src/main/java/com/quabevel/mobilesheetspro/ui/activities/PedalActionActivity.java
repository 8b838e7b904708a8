/*
 * Lets the user give each of six pedals a list of keys and an action code, and edit the stored
 * MIDI actions. Every key or action change writes all six pedals back to the "pedal_actions"
 * preferences and has a running PedalController reload them. The delay field is held in
 * milliseconds and written only in onPause. MIDI action edits go to the database first, and the
 * in-memory list changes only when that call succeeds.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.quabevel.mobilesheetspro.adapter.PedalActionListAdapter;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.R;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.InputSequence;
import com.quabevel.mobilesheetspro.core.PedalController;
import com.quabevel.mobilesheetspro.dialogs.MidiActionDialog;
import com.quabevel.mobilesheetspro.dialogs.PedalKeyDialog;
import com.quabevel.mobilesheetspro.settings.PedalSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.IntList;

/**
 * Assigns keys and an action to each of the six pedals (kept in the "pedal_actions" preferences
 * that PedalController loads), lists the MIDI actions of the database, and edits the repeat count
 * (1 to 100) and the delay (at most 500 s, kept as the pedals' fixed duration).
 */
public class PedalActionActivity extends AppCompatActivity implements PedalActionListAdapter.ActionListener, MidiActionDialog.MidiActionSavedListener {
    /** Pedal action codes 0..47 are the positions of pedal_actions; MIDI-only codes 800.. follow them. */
    static final int PEDAL_ACTION_COUNT = 48;
    /**
     * Indexed by pedal 0..5, in the same order as pedals; entry i is stored under the keys
     * "pedal_(i+1)_keys" and "pedal_(i+1)_action".
     */
    static final int[] KEY_EDITS = {ViewIds.pone_keys_edit, ViewIds.ptwo_keys_edit, ViewIds.pthree_keys_edit, ViewIds.pfour_keys_edit, ViewIds.pfive_keys_edit, ViewIds.psix_keys_edit};
    static final int[] ACTION_SPINNERS = {ViewIds.pone_spinner_action, ViewIds.ptwo_spinner_action, ViewIds.pthree_spinner_action, ViewIds.pfour_spinner_action, ViewIds.pfive_spinner_action, ViewIds.psix_spinner_action};

    CoreApplication app;
    EditText countInput;
    EditText delayInput;
    int pedalCount = 1;
    /**
     * Milliseconds: the delay field shows pedalDelay / 1000, and onPause stores this value
     * unchanged.
     */
    int pedalDelay;
    final PedalController.PedalMapping[] pedals = new PedalController.PedalMapping[6];
    PedalActionListAdapter listAdapter;

    public static int getPositionForAction(int action) {
        // Codes from 800 go after the 48 pedal positions: 800 gives 48 and 802 gives 50, while
        // codes below 800 keep their value.
        return action >= 800 ? PEDAL_ACTION_COUNT + action - 800 : action;
    }

    public static int getActionForPosition(int position) {
        // Inverse of getPositionForAction: position 48 gives 800, and 47 stays 47.
        return position >= PEDAL_ACTION_COUNT ? 800 + position - PEDAL_ACTION_COUNT : position;
    }

    public static int getLabelIndex(int action) {
        return getPositionForAction(action);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CoreApplication) getApplicationContext();
        setTitle(getString(StringResourceIds.pedal_action_activity_name));
        setContentView(R.layout.pedal_action_activity);
        SharedPreferences pref = getSharedPreferences("pedal_actions", 0);
        String[] defaultKeys = {"21,19,92", "22,20,93", "", "", "", ""};
        int[] defaultActions = {11, 12, 0, 0, 0, 0};
        for (int i = 0; i < 6; i++) {
            // The lambdas below capture this effectively final copy, since the loop variable i
            // changes on each pass.
            final int pedal = i;
            // Read as PedalController.loadPedalSettings reads them.
            int action = pref.getInt("pedal_" + (i + 1) + "_action", defaultActions[i]);
            // Stored codes above 47, such as the MIDI-only 800 range, are read as 0, so
            // setSelection below gets a pedal action position.
            pedals[i] = new PedalController.PedalMapping(action > 47 ? 0 : action);
            pedals[i].parseKeys(pref.getString("pedal_" + (i + 1) + "_keys", defaultKeys[i]));
            EditText keysEdit = findViewById(KEY_EDITS[i]);
            // With no key listener the field cannot be typed into; keys change only through the
            // dialog that a click opens.
            keysEdit.setKeyListener(null);
            keysEdit.setText(formatKeys(pedals[i].keys));
            // On OK the dialog's list replaces this pedal's keys, the field is redrawn, and all
            // six pedals are saved.
            keysEdit.setOnClickListener(v -> new PedalKeyDialog(this, pedals[pedal].keys, keys -> {
                pedals[pedal].keys = keys;
                keysEdit.setText(formatKeys(keys));
                savePedals();
            }).show());
            Spinner spinner = findViewById(ACTION_SPINNERS[i]);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, LayoutIds.ms_spinner_item, getResources().getStringArray(ResourceIds.pedal_actions));
            adapter.setDropDownViewResource(LayoutIds.ms_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(pedals[i].action);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                    // The spinner position is kept as the action code itself, with no translation
                    // through getActionForPosition.
                    pedals[pedal].action = position;
                    savePedals();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // Starts from the value PedalSettings holds now; only onPause writes it back.
        pedalDelay = PedalSettings.pedalFixedDuration;
        countInput = findViewById(ViewIds.editNumCount);
        countInput.setText(String.valueOf(pedalCount));
        countInput.addTextChangedListener(new PedalCountWatcher(this, 500));
        delayInput = findViewById(ViewIds.editFixedDuration);
        // Integer division: a delay of 2500 ms is shown as "2".
        delayInput.setText(String.valueOf(pedalDelay / 1000));
        delayInput.addTextChangedListener(new PedalDelayWatcher(this, 500));
        ExpandableListView actionsList = findViewById(ViewIds.actionsList);
        listAdapter = new PedalActionListAdapter(this, app.database.midiActions, this);
        actionsList.setAdapter(listAdapter);
        actionsList.setOnGroupClickListener((parent, v, group, id) -> {
            new MidiActionDialog(this, app.midiHelper, app.database.midiActions.get(group), this).show();
            // Returning false leaves the click unconsumed, so the group still expands or collapses
            // after the dialog opens.
            return false;
        });
    }

    static String formatKeys(IntList keys) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < keys.size; i++) {
            // keyCodeToString gives names such as "KEYCODE_A", shown as "A"; names are joined with
            // ", ", and an empty key list gives "".
            text.append(i > 0 ? ", " : "").append(KeyEvent.keyCodeToString(keys.get(i)).replace("KEYCODE_", ""));
        }
        return text.toString();
    }

    /**
     * Writes all six pedals on each change, not only the one edited, so the stored set always
     * matches the pedals array.
     */
    void savePedals() {
        SharedPreferences.Editor editor = getSharedPreferences("pedal_actions", 0).edit();
        for (int i = 0; i < 6; i++) {
            editor.putString("pedal_" + (i + 1) + "_keys", pedals[i].formatKeys());
            editor.putInt("pedal_" + (i + 1) + "_action", pedals[i].action);
        }
        AppUtils.applyPreferences(editor);
        // There is no controller to refresh when pedal input is not running; it will read the
        // preferences when it is created.
        if (app.pedalController != null) {
            app.pedalController.loadPedalSettings();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the static value as well as the stored one, so code that reads PedalSettings sees
        // the new delay without reloading the preferences.
        PedalSettings.pedalFixedDuration = pedalDelay;
        AppUtils.applyPreferences(android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("pedal_fixed_duration", pedalDelay));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuResources.ab_pedal_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.ab_new_item) {
            new MidiActionDialog(this, app.midiHelper, this).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActionSaved(InputSequence action, InputSequence original) {
        // A null original means the dialog created a new action; otherwise the edited copy
        // replaces the original in the list, but only after the database save succeeds.
        if (original == null) {
            app.database.addMidiAction(action);
        } else if (app.database.saveMidiCommandBatch(action)) {
            app.database.midiActions.set(app.database.midiActions.indexOf(original), action);
        }
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGroupRemoved(InputSequence group) {
        // The group leaves the list only if the database delete succeeded; the adapter is
        // refreshed either way.
        if (app.database.deleteMidiAction(group)) {
            app.database.midiActions.remove(group);
        }
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onChildRemoved(InputSequence group, int child) {
        // The step is taken by its index in group.steps, and it stays in memory if the database
        // delete fails.
        if (app.database.deleteMidiCommand(group.steps.get(child))) {
            group.steps.remove(child);
        }
        listAdapter.notifyDataSetChanged();
    }
}
