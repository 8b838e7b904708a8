/*
 * Edits one MIDI action: an action chosen in a spinner plus an ordered list of MIDI commands, both
 * held in editedAction. The first constructor starts from an empty InputSequence, while the second
 * works on a clone of an existing one and passes both to the listener in onOk. Commands are added
 * or changed through SingleMidiCommandDialog, captured with MidiListenDialog, and removed or
 * reordered in the drag-sort list. Each change rebuilds the rows through refreshList.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.mobeta.android.dslv.DragSortListView;
import com.quabevel.mobilesheetspro.adapter.StringListAdapter;
import com.quabevel.mobilesheetspro.settings.MidiSettings;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.core.InputSequence;
import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.midi.MidiDeviceHub;
import com.quabevel.mobilesheetspro.ui.activities.PedalActionActivity;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;
import com.quabevel.mobilesheetspro.ui.editor.SingleMidiCommandDialog;
import com.quabevel.mobilesheetspro.ui.editor.MidiCommandFormatter;
import com.quabevel.mobilesheetspro.ui.editor.MidiListenDialog;

public class MidiActionDialog extends DialogBase implements DragSortListView.RemoveListener, DragSortListView.DropListener, SingleMidiCommandDialog.CommandEditListener {

    public interface MidiActionSavedListener {
        void onActionSaved(InputSequence action, InputSequence original);
    }

    Spinner actionSpinner;
    DragSortListView commandList;
    TintableImageButton newCommandButton;
    TintableImageButton editCommandButton;
    TintableImageButton listenButton;
    StringListAdapter commandAdapter;
    MidiCommandFormatter commandFormatter;
    final MidiDeviceHub midiSettings;
    final MidiActionSavedListener listener;
    /**
     * originalAction stays null for a new action; editing records which constructor ran and picks
     * the title.
     */
    InputSequence originalAction;
    InputSequence editedAction;
    boolean editing;

    public MidiActionDialog(Context context, MidiDeviceHub midiSettings, MidiActionSavedListener listener) {
        super(context, com.quabevel.mobilesheetspro.common.LayoutIds.midi_action_dialog);
        this.editedAction = new InputSequence();
        this.commandFormatter = new MidiCommandFormatter(context, false);
        this.listener = listener;
        this.midiSettings = midiSettings;
    }

    @Override
    protected void setupContent(View content, AlertDialog.Builder dialog) {
        this.actionSpinner = content.findViewById(com.quabevel.mobilesheetspro.common.ViewIds.spinnerAction);
        this.commandList = content.findViewById(com.quabevel.mobilesheetspro.common.ViewIds.midiCommandList);
        this.newCommandButton = content.findViewById(com.quabevel.mobilesheetspro.common.ViewIds.btnNewCmd);
        this.editCommandButton = content.findViewById(com.quabevel.mobilesheetspro.common.ViewIds.btnEditCmd);
        this.listenButton = content.findViewById(com.quabevel.mobilesheetspro.common.ViewIds.btnListenMidi);
        // The spinner lists the pedal actions first and the MIDI actions after them, so with 10
        // pedal actions the first MIDI action sits at position 10; positions are converted through
        // PedalActionActivity.getPositionForAction and getActionForPosition.
        String[] pedalActions = this.context.getResources().getStringArray(com.quabevel.mobilesheetspro.common.ResourceIds.pedal_actions);
        String[] midiActions = this.context.getResources().getStringArray(com.quabevel.mobilesheetspro.common.ResourceIds.midi_actions);
        String[] combinedActions = new String[pedalActions.length + midiActions.length];
        System.arraycopy(pedalActions, 0, combinedActions, 0, pedalActions.length);
        System.arraycopy(midiActions, 0, combinedActions, pedalActions.length, midiActions.length);
        ArrayAdapter adapter = new ArrayAdapter(this.actionSpinner.getContext(), com.quabevel.mobilesheetspro.common.LayoutIds.ms_spinner_item, combinedActions);
        adapter.setDropDownViewResource(com.quabevel.mobilesheetspro.common.LayoutIds.ms_spinner_dropdown_item);
        this.actionSpinner.setAdapter(adapter);
        // Edit stays disabled until a list row is clicked.
        this.editCommandButton.setEnabled(false);
        this.newCommandButton.setOnClickListener(v -> {
            // Results come back through onCommandEdited, where a null original means the trigger
            // is appended.
            SingleMidiCommandDialog commandDialog = new SingleMidiCommandDialog(this.context, this, true, false, false, MidiSettings.isMidiManagerTypeOne(), false, this.midiSettings);
            commandDialog.hideTestButton();
            commandDialog.show();
        });
        this.editCommandButton.setOnClickListener(v -> {
            int selIndex = this.commandAdapter.getSelectedPosition();
            if (selIndex >= 0) {
                // The selected step object itself is passed, so onCommandEdited can find it with
                // indexOf and replace it in place.
                SingleMidiCommandDialog commandDialog = new SingleMidiCommandDialog(this.context, this.editedAction.steps.get(selIndex), this, true, false, false, MidiSettings.isMidiManagerTypeOne(), false, this.midiSettings);
                commandDialog.hideTestButton();
                commandDialog.show();
            }

        });
        // Triggers heard by the listen dialog are appended after the existing steps.
        this.listenButton.setOnClickListener(v -> new MidiListenDialog(this.context, this.midiSettings, triggers -> {
            this.editedAction.steps.addAll(triggers);
            this.refreshList(true);
        }, false, true).show());
        this.commandList.setOnItemClickListener((parent, view, position, id) -> {
            this.commandAdapter.setSelectedPosition(position, true);
            this.editCommandButton.setEnabled(true);
        });
        this.commandList.setRemoveListener(this);
        this.commandList.setDropListener(this);
        // The spinner starts at the position of the action's current sequence number, and its
        // listener is attached afterwards to write later choices back to sequenceNumber.
        this.refreshList(false);
        this.actionSpinner.setSelection(PedalActionActivity.getPositionForAction(this.editedAction.sequenceNumber), true);
        this.actionSpinner.setOnItemSelectedListener(new PedalActionSelectListener(this));
    }

    @Override
    protected String getTitle() {
        return this.context.getString(this.editing ? com.quabevel.mobilesheetspro.common.StringResourceIds.edit_midi_action_dialog_title : com.quabevel.mobilesheetspro.common.StringResourceIds.new_midi_action_dialog_title);
    }

    @Override
    public void remove(int which) {
        // which is a row position, and it matches the step index because refreshList builds one
        // row per step in order.
        this.editedAction.steps.remove(which);
        this.refreshList(true);
    }

    @Override
    protected void onOk() {
        if (this.listener != null) {
            this.listener.onActionSaved(this.editedAction, this.originalAction);
        }

    }

    public MidiActionDialog(Context context, MidiDeviceHub midiSettings, InputSequence originalAction, MidiActionSavedListener listener) {
        super(context, LayoutIds.midi_action_dialog);
        this.commandFormatter = new MidiCommandFormatter(context, false);
        this.originalAction = originalAction;
        this.editedAction = originalAction.clone();
        this.editing = true;
        this.listener = listener;
        this.midiSettings = midiSettings;
    }

    /**
     * Builds a fresh adapter with one formatted description per step, keeps the selected row if it
     * is still in range and, when keepScroll is true, restores the first visible row. E.g. with 5
     * steps and row 4 selected, removing a step leaves 4, so the selection is dropped.
     */
    protected void refreshList(boolean keepScroll) {
        int sel = -1;
        int scrollPos = keepScroll ? this.commandList.getFirstVisiblePosition() : -1;
        if (this.commandAdapter != null) {
            sel = this.commandAdapter.getSelectedPosition();
        }

        String[] messages = new String[this.editedAction.steps.size()];

        for (int ix = 0; ix < messages.length; ++ix) {
            messages[ix] = this.commandFormatter.getCommandDescription(this.editedAction.steps.get(ix));
        }

        this.commandAdapter = new StringListAdapter(this.context, messages, true);
        if (sel >= 0 && sel < messages.length) {
            this.commandAdapter.setSelectedPosition(sel, false);
        }

        this.commandList.setAdapter(this.commandAdapter);
        // setSelectionFromTop with offset 0 puts the previously first visible row back at the top.
        if (keepScroll && scrollPos >= 0 && this.commandList != null) {
            this.commandList.setSelectionFromTop(scrollPos, 0);
        }

    }

    @Override
    public void drop(int from, int to) {
        // remove returns the moved step, which is reinserted at to in the shortened list; e.g.
        // steps A,B,C with from 0 and to 2 give B,C,A.
        this.editedAction.steps.add(to, this.editedAction.steps.remove(from));
        this.refreshList(true);
    }

    @Override
    public void onCommandEdited(MidiTrigger trigger, MidiTrigger original) {
        if (original != null) {
            // indexOf relies on the step's equals; if the original is no longer in the list the
            // edit is dropped, but the list is still refreshed.
            int index = this.editedAction.steps.indexOf(original);
            if (index >= 0) {
                this.editedAction.steps.remove(index);
                this.editedAction.steps.add(index, trigger);
            }
        } else {
            this.editedAction.steps.add(trigger);
        }

        this.refreshList(true);
    }
}
