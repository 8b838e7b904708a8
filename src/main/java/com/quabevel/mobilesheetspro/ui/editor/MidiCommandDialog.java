/*
 * Edits a MIDI trigger and its list of child commands in a dialog, working on a clone; the result
 * reaches the caller only through CommandSaveListener when OK is pressed. Children can be
 * reordered and removed by drag and swipe. New or changed children arrive from
 * SingleMidiCommandDialog through onCommandEdited. Each list change ends in refreshCommandList,
 * which rebuilds the adapter and carries the selected index over. Under the first MIDI manager
 * type, two spinners store the chosen input port in the trigger's filter and the output port in
 * its label, with their first entry meaning no specific port.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mobeta.android.dslv.DragSortListView;
import com.quabevel.mobilesheetspro.settings.MidiSettings;
import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.adapter.StringListAdapter;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.midi.MidiDeviceManager;
import com.quabevel.mobilesheetspro.midi.MidiDeviceHub;
import com.quabevel.mobilesheetspro.ui.common.ClearableEditText;

import java.util.ArrayList;

import org.jraf.android.backport.switchwidget.Switch;

public class MidiCommandDialog extends DialogBase implements View.OnClickListener,
        SingleMidiCommandDialog.CommandEditListener, AdapterView.OnItemSelectedListener {

    DragSortListView commandList;
    ClearableEditText labelEdit;
    ImageButton newCommandButton, editCommandButton;
    Button testButton;
    Switch sendOnLoadSwitch, loadOnRecvSwitch;
    Spinner inputPortSpinner, outputPortSpinner;
    TextView inputPortLabel, outputPortLabel;

    StringListAdapter commandAdapter;

    /**
     * The list returned by the working clone's getChildren; every add, move and removal in this
     * dialog goes through it, and refreshCommandList builds the rows from it.
     */
    ArrayList<MidiTrigger> commands;
    /**
     * workingCommand collects every edit, and originalCommand is only handed back beside it on OK.
     * selectedCommand is the child the Edit button opens; it is held as an object, so it survives
     * reordering.
     */
    MidiTrigger workingCommand;
    MidiTrigger originalCommand;
    MidiTrigger selectedCommand;

    MidiCommandFormatter commandFormatter;
    CommandSaveListener saveListener;

    ArrayAdapter<String> inputPortAdapter, outputPortAdapter;
    ArrayList<String> inputPorts, outputPorts;
    MidiDeviceHub midiManager;

    /**
     * clone is called on command, so command must not be null.
     */
    public MidiCommandDialog(Context context, MidiTrigger command, CommandSaveListener listener, MidiDeviceHub midiManager) {
        super(context, LayoutIds.batch_midi_dialog);
        originalCommand = command;
        workingCommand = command.clone();
        commands = workingCommand.getChildren();
        saveListener = listener;
        commandFormatter = new MidiCommandFormatter(context, false);
        this.midiManager = midiManager;
    }

    @Override
    protected void setupContent(View contentView, AlertDialog.Builder builder) {
        commandList = (DragSortListView) contentView.findViewById(ViewIds.midiCommandList);
        newCommandButton = (ImageButton) contentView.findViewById(ViewIds.btnNewCommand);
        editCommandButton = (ImageButton) contentView.findViewById(ViewIds.btnEditMidi);
        sendOnLoadSwitch = (Switch) contentView.findViewById(ViewIds.sendOnLoadSwitch);
        loadOnRecvSwitch = (Switch) contentView.findViewById(ViewIds.loadOnRecvSwitch);
        inputPortLabel = (TextView) contentView.findViewById(ViewIds.inputPortLabel);
        outputPortLabel = (TextView) contentView.findViewById(ViewIds.outputPortLabel);
        inputPortSpinner = (Spinner) contentView.findViewById(ViewIds.spinnerInputPorts);
        outputPortSpinner = (Spinner) contentView.findViewById(ViewIds.spinnerOutputPorts);
        labelEdit = (ClearableEditText) contentView.findViewById(ViewIds.editLabel);
        testButton = (Button) contentView.findViewById(ViewIds.btnTestMidi);

        // Without the first manager type the port controls are hidden and get neither adapters nor
        // listeners, so this dialog never changes the filter or the label.
        if (!MidiSettings.isMidiManagerTypeOne()) {
            // hide the port connection items
            inputPortLabel.setVisibility(View.GONE);
            outputPortLabel.setVisibility(View.GONE);
            inputPortSpinner.setVisibility(View.GONE);
            outputPortSpinner.setVisibility(View.GONE);
        } else {
            ArrayList<String> inputs = new ArrayList<>();
            ArrayList<String> outputs = new ArrayList<>();
            MidiDeviceManager hostAdapter = midiManager.getDeviceManager();
            if (null != hostAdapter) {
                hostAdapter.listPortNames(
                    inputs,
                    outputs
                );
            }
            inputPortSpinner = (Spinner) contentView.findViewById(ViewIds.spinnerInputPorts);
            inputPorts = new ArrayList<>();
            // Index 0 of each port list is a localized catch-all entry, which onItemSelected
            // stores as an empty string.
            inputPorts.add(
                context.getString(StringResourceIds.any)
            );
            inputPorts.addAll(outputs);
            inputPortAdapter = new ArrayAdapter<>(
                context,
                LayoutIds.ms_spinner_item,
                inputPorts
            );
            inputPortAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item
            );
            inputPortSpinner.setAdapter(
                inputPortAdapter
            );
            outputPortSpinner = (Spinner) contentView.findViewById(ViewIds.spinnerOutputPorts);
            outputPorts = new ArrayList<>();
            outputPorts.add(
                context.getString(StringResourceIds.all)
            );
            outputPorts.addAll(inputs);
            outputPortAdapter = new ArrayAdapter<>(
                context,
                LayoutIds.ms_spinner_item,
                outputPorts
            );
            outputPortAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item
            );
            outputPortSpinner.setAdapter(
                outputPortAdapter
            );

            // set the port spinners to the current settings
            if (originalCommand != null) {
                // A saved port that is not in the current device list is appended and selected, so
                // the stored name is kept. Example: inputs [any, A] with filter X become [any, A,
                // X], with index 2 selected. An empty filter selects index 0.
                if (workingCommand.getFilter().length() > 0) {
                    int idx = inputPorts.indexOf(workingCommand.getFilter());
                    if (idx >= 0) {
                        inputPortSpinner.setSelection(idx, true);
                    } else {
                        inputPorts.add(
                                workingCommand.getFilter()
                        );
                        inputPortAdapter.notifyDataSetChanged();
                        inputPortSpinner.setSelection(
                                inputPorts.size() - 1,
                                true
                        );
                    }
                } else {
                    inputPortSpinner.setSelection(0, true);
                }

                if (workingCommand.getLabel().length() > 0) {
                    int idx = outputPorts.indexOf(workingCommand.getLabel());
                    if (idx >= 0) {
                        outputPortSpinner.setSelection(idx, true);
                    } else {
                        outputPorts.add(
                                workingCommand.getLabel()
                        );
                        outputPortAdapter.notifyDataSetChanged();
                        outputPortSpinner.setSelection(
                                outputPorts.size() - 1,
                                true
                        );
                    }
                } else {
                    outputPortSpinner.setSelection(0, true);
                }
            }

            inputPortSpinner.setOnItemSelectedListener(this);
            outputPortSpinner.setOnItemSelectedListener(this);
        }

        commandList.setDropListener(
            (from, to) -> {
                // Move the dragged command to its new position
                int oldSelIdx = commandAdapter.getSelectedPosition();
                // The selected index is read before the move because refreshCommandList copies it
                // onto the new adapter unchanged. Example: commands A, B, C with from 0 and to 2
                // become B, C, A, and a selection at 0 would then sit on B.
                ArrayList moved = commands;
                moved.add(to, moved.remove(from));

                // repopulate the list
                refreshCommandList(true);

                // The highlight follows the dragged row only when that row was the selected one.
                // selectedCommand needs no change because it refers to the command object.
                if (oldSelIdx == from) {
                    commandAdapter.setSelectedPosition(
                        to,
                        true
                    );
                }
            }
        );

        commandList.setRemoveListener(
            position -> {
                // Remove the drag item from the list
                int oldSelIdx = commandAdapter.getSelectedPosition();

                // move the selection if we are removing the
                // last item
                if (oldSelIdx == commandAdapter.getCount() - 1 && oldSelIdx == position) {
                    // refreshCommandList carries the old selected index over, so the selection is
                    // stepped back first when the selected last row goes. Example: three rows with
                    // 2 selected; removing row 2 leaves 1 selected. Removing the only row steps
                    // the selection to -1.
                    commandAdapter.setSelectedPosition(
                        oldSelIdx - 1,
                        true
                    );
                }

                // Removal comes after the selection check, which compared against the row count
                // before removal.
                commands.remove(position);

                // repopulate the list
                refreshCommandList(true);

                // Edit follows the row left selected, never the removed command.
                int newSelIdx = commandAdapter.getSelectedPosition();
                // Removing a row above the selection keeps the index, so selectedCommand moves to
                // the command that slid into that row.
                if (newSelIdx >= 0 && newSelIdx < commands.size()) {
                    selectedCommand = commands.get(newSelIdx);
                } else {
                    editCommandButton.setEnabled(false);
                }
            }
        );

        commandList.setOnItemClickListener(
            (parent, view, position, id) -> {
                // A click past the adapter's rows disables Edit instead of selecting.
                if (
                    commandAdapter != null &&
                    position < commandAdapter.getCount()
                ) {
                    editCommandButton.setEnabled(true);
                    commandAdapter.setSelectedPosition(
                        position,
                        true
                    );
                    selectedCommand = commands.get(
                        position
                    );
                } else {
                    editCommandButton.setEnabled(false);
                }
            }
        );

        // The switches are filled from the working command before their listeners are attached, so
        // the initial values are not written back.
        sendOnLoadSwitch.setChecked(workingCommand.isActive());
        loadOnRecvSwitch.setChecked(workingCommand.isToggle());
        sendOnLoadSwitch.setOnCheckedChangeListener(
            (buttonView, isChecked) ->
                workingCommand.setActive(isChecked)
        );
        loadOnRecvSwitch.setOnCheckedChangeListener(
            (buttonView, isChecked) ->
                workingCommand.setToggle(isChecked)
        );

        newCommandButton.setOnClickListener(this);
        editCommandButton.setOnClickListener(this);
        editCommandButton.setEnabled(false);

        // The watcher is added after setText, so only later text changes reach it, each applied
        // after the delay given to it.
        labelEdit.setText(workingCommand.getName());
        labelEdit.addTextChangedListener(
            new DebouncedTextWatcher(this, 100)
        );

        // Sends the working command, unsaved changes included, to the output port name held in its
        // label; an empty label stands for the catch-all entry.
        testButton.setOnClickListener(view -> {
            this.midiManager.sendTrigger(
                this.workingCommand,
                this.workingCommand.getLabel()
            );
        });

        // First fill: there is no adapter yet, so no selection is carried over and no scroll
        // position is restored.
        refreshCommandList(false);
    }

    @Override
    public void onClick(View v) {
        // Both buttons open SingleMidiCommandDialog with this dialog as its listener. New uses the
        // constructor without a command, and Edit passes selectedCommand. The result comes back
        // through onCommandEdited.
        if (v == this.newCommandButton) {
            new SingleMidiCommandDialog(
                context,
                this,
                true,
                true,
                true,
                false,
                false,
                midiManager
            ).show();
        } else if (v == this.editCommandButton) {
            new SingleMidiCommandDialog(
                context,
                selectedCommand,
                this,
                true,
                true,
                true,
                false,
                false,
                midiManager
            ).show();
        }
    }

    @Override
    protected String getTitle() {
        return this.context.getString(StringResourceIds.editMidiTitle);
    }

    @Override
    protected void onOk() {
        // Passes the edited clone together with the command the dialog was opened with; without a
        // listener, OK saves nothing.
        if (saveListener != null) {
            saveListener.onCommandSaved(this.workingCommand, this.originalCommand);
        }
    }

    @Override
    public void onCommandEdited(MidiTrigger editedCommand, MidiTrigger originalCommand) {
        // A null original marks a new command, which is appended. Otherwise the original is
        // replaced at the index indexOf finds, so it keeps its position. If the original is no
        // longer in the list, the edit is dropped.
        if (originalCommand != null) {
            // modify the command if we find it
            int idx = commands.indexOf(originalCommand);
            if (idx >= 0) {
                commands.remove(idx);
                commands.add(
                    idx,
                    editedCommand
                );
                refreshCommandList(true);
                // The next Edit opens the edited object rather than the replaced one.
                selectedCommand = editedCommand;
            }
        } else {
            commands.add(editedCommand);
            refreshCommandList(true);
        }
    }

    /**
     * Takes the scroll position and the selected index from the current adapter before replacing
     * it. The selected index is restored on every call; keepPosition only decides whether the list
     * scrolls back to its former first visible row.
     */
    protected void refreshCommandList(boolean keepPosition) {
        int pos = -1;
        if (keepPosition) {
            pos = commandList.getFirstVisiblePosition();
        }

        int sel = -1;
        if (commandAdapter != null) {
            sel = commandAdapter.getSelectedPosition();
        }

        // re-generate the adapter to show the results
        String[] commandNames = new String[commands.size()];
        int i = 0;
        for (MidiTrigger command : commands) {
            // Each row shows the formatter's description of one command, in list order.
            commandNames[i++] = commandFormatter.getCommandDescription(command);
        }
        commandAdapter = new StringListAdapter(
            context,
            commandNames,
            true
        );

        // restore the selection
        if (sel >= 0) {
            commandAdapter.setSelectedPosition(sel, false);
        }
        commandList.setAdapter(
            commandAdapter
        );

        // and scroll to the previous position
        if (keepPosition && pos >= 0 && commandList != null) {
            commandList.setSelectionFromTop(
                pos,
                0
            );
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the catch-all entry and is stored as an empty string; any other position
        // stores that port's name. Example: picking index 2 of [all, A, B] sets the label to B.
        if (parent == inputPortSpinner) {
            workingCommand.setFilter(
                position > 0 ? inputPorts.get(position) : ""
            );
        } else if (parent == outputPortSpinner) {
            workingCommand.setLabel(
                position > 0 ? outputPorts.get(position) : ""
            );
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Receives the edited copy and the command the dialog was opened with when OK is pressed.
     */
    public interface CommandSaveListener {

        void onCommandSaved(MidiTrigger editedCommand, MidiTrigger originalCommand);
    }
}
