/*
 * A dialog for creating or editing a single MidiTrigger. The constructor chooses the mode: it
 * either builds a new default trigger or clones an existing one and marks the dialog as editing.
 * Changes reach the caller only through CommandEditListener in onOk, which receives the working
 * copy and the original. setupContent binds the views, fills the port and command-type spinners
 * and wires listeners that write straight into the working command. Picking a type runs
 * applyCommandType, which switches the visible layouts and then calls populateFields to copy the
 * command's values into the fields. Numeric fields accept no typing; tapping one opens an
 * InputNumberDialog, whose result returns through onValueChanged.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.dialogs.InputNumberDialog;
import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.settings.MidiSettings;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.ColorResources;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.midi.MidiDeviceManager;
import com.quabevel.mobilesheetspro.midi.MidiDeviceHub;
import com.quabevel.mobilesheetspro.ui.common.ClearableEditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.jraf.android.backport.switchwidget.Switch;

public class SingleMidiCommandDialog extends DialogBase implements AdapterView.OnItemSelectedListener, InputNumberDialog.Listener {
    public interface CommandEditListener {
        void onCommandEdited(MidiTrigger cmd, MidiTrigger originalCmd);
    }

    MidiDeviceHub midiSender;
    /**
     * Set only by the editing constructor. It selects the title and whether setupContent restores
     * the existing selections.
     */
    boolean isEditing = false;
    Button testButton;
    Spinner inputPortSpinner;
    Spinner channelSpinner;
    Spinner commandTypeSpinner;
    ImageButton editMidiButton;
    ClearableEditText labelEdit;
    EditText pauseEdit;
    EditText sysExEdit;
    EditText ccValueEdit;
    EditText midiNumEdit;
    EditText programChangeEdit;
    EditText lsbEdit;
    EditText msbEdit;
    Spinner outputPortSpinner;
    View channelLayout;
    View pauseLayout;
    View sysExLayout;
    View controlChangeLayout;
    View ccVerticalLayout;
    View patchSelectLayout;
    View korgNumberLayout;
    EditText korgNumEdit;
    Switch sendOnLoadSwitch;
    Switch loadOnRecvSwitch;
    CheckBox msbCheck;
    CheckBox lsbCheck;
    CheckBox valueCheck;
    /**
     * When true, the load switches are hidden and type 7 is removed from the type spinner.
     */
    boolean hideLoadOptions;
    boolean hasPauseType;
    boolean hasLastType;
    boolean hasInputPorts;
    boolean hasOutputPorts;
    /**
     * Null when creating; when editing it is handed back to the listener next to the edited copy.
     */
    MidiTrigger originalCommand;
    /**
     * The working trigger that every field, switch and spinner listener writes into.
     */
    MidiTrigger command;
    ArrayAdapter<String> inputPortAdapter;
    ArrayAdapter<String> outputPortAdapter;
    /**
     * Set to false when type 4 is removed from the type spinner.
     */
    boolean type4Allowed = true;
    /**
     * Position 0 holds the "any" entry, which maps to an empty filter.
     */
    ArrayList<String> inputPortList;
    ArrayList<String> outputPortList;
    // map the given index to the selectable options
    IntList inputIndexMap = new IntList();
    /**
     * outputIndexMap maps a type-spinner position to a command type, and inputIndexMap maps a type
     * to its spinner position. Both start as identities over 0..13 and shift as types are removed.
     */
    IntList outputIndexMap = new IntList();
    /**
     * Set by hideTestButton and read when the content is set up and on every type change.
     */
    boolean testHidden;
    SingleMidiCommandDialog.CommandEditListener listener;

    public void hideTestButton(){
        testHidden = true;
    }

    /**
     * Copies the working command's values into the controls for its current type. It also resets
     * the channel spinner and, unless hidden, the load switches from the command.
     */
    protected void populateFields(){
        if(command == null){
            return;
        }

        int cmdType = command.getType();
        if(cmdType == 0) {
            // program change
            msbEdit.setText(String.valueOf(command.getData1()));
            lsbEdit.setText(String.valueOf(command.getData3()));
            programChangeEdit.setText(String.valueOf(command.getData2()));
            msbCheck.setChecked(command.isNoteOn());
            lsbCheck.setChecked(command.isNoteOff());
            valueCheck.setChecked(command.isLastOne());
        }
        else if(cmdType == 1) {
            // control change
            midiNumEdit.setText(String.valueOf(command.getData1()));
            ccValueEdit.setText(String.valueOf(command.getData2()));
        }
        else if(cmdType == 2 || cmdType == 5 || cmdType == 6 || cmdType == 9){
            midiNumEdit.setText(String.valueOf(command.getData2()));
        }
        else if(cmdType == 3){
            // sysex
            if(command.getSysex() != null){
                String sysExStr = "";
                try{
                    sysExStr = MidiCommandFormatter.toHexString(command.getSysex());
                }
                catch(Exception e){}
                sysExEdit.setText(sysExStr);
                // White text marks real data. A null sysex instead shows example text in gray,
                // which the focus listener clears.
                sysExEdit.setTextColor(0xffffffff);
            }
            else{
                sysExEdit.setText(context.getString(StringResourceIds.sysExExample));
                sysExEdit.setTextColor(context.getResources().getColor(ColorResources.lightGray));
            }

        }
        else if(cmdType == 4){
            korgNumEdit.setText(String.valueOf(command.getValue()));
        }
        else if(cmdType == 8){
            // The stored value is in milliseconds and is shown in seconds, so 2500 appears as
            // "2.5".
            pauseEdit.setText(String.valueOf(command.getValue() / 1000.0f));
        }

        channelSpinner.setSelection(command.getGroup(), true);

        // When load options are hidden the switches are not shown, so their state is left alone.
        if(hideLoadOptions)
            return;

        sendOnLoadSwitch.setChecked(command.isActive());
        loadOnRecvSwitch.setChecked(command.isToggle());
    }

    @Override
    protected void setupContent(View root, AlertDialog.Builder builder) {
        channelLayout = root.findViewById(ViewIds.channelLayout);
        commandTypeSpinner = (Spinner) root.findViewById(ViewIds.spinnerCommandType);
        channelSpinner = (Spinner) root.findViewById(ViewIds.spinnerChannel);
        editMidiButton = (ImageButton) root.findViewById(ViewIds.btnEditMidi);
        labelEdit = (ClearableEditText) root.findViewById(ViewIds.editLabel);
        testButton = (Button) root.findViewById(ViewIds.btnTestMidi);

        // Port names come from the device manager. If there is none, each port spinner holds only
        // its leading "any" or "all" entry.
        if(hasInputPorts || hasOutputPorts){
            // set up the port lists
            ArrayList<String> outputPorts = new ArrayList<String>();
            ArrayList<String> inputPorts = new ArrayList<String>();

            MidiDeviceManager hostAdapter = midiSender.getDeviceManager();
            if(hostAdapter != null){
                hostAdapter.listPortNames(outputPorts, inputPorts);
            }
            if(hasInputPorts){
                root.findViewById(ViewIds.inputPortLayout).setVisibility(View.VISIBLE);
                inputPortSpinner = (Spinner) root.findViewById(ViewIds.spinnerInputPorts);
                inputPortList = new ArrayList<String>();
                inputPortList.add(context.getString(StringResourceIds.any));
                inputPortList.addAll(inputPorts);
                inputPortAdapter = new ArrayAdapter<String>(inputPortSpinner.getContext(), LayoutIds.ms_spinner_item, inputPortList);
                inputPortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                inputPortSpinner.setAdapter(inputPortAdapter);
            }
            if(hasOutputPorts){
                root.findViewById(ViewIds.outputPortLayout).setVisibility(View.VISIBLE);
                outputPortSpinner = (Spinner) root.findViewById(ViewIds.spinnerOutputPorts);
                outputPortList = new ArrayList<String>();
                outputPortList.add(context.getString(StringResourceIds.all));
                outputPortList.addAll(outputPorts);
                outputPortAdapter = new ArrayAdapter<String>(outputPortSpinner.getContext(), LayoutIds.ms_spinner_item, outputPortList);
                outputPortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                outputPortSpinner.setAdapter(outputPortAdapter);
            }
        }

        // 14 type slots, 0 to 13, each mapping to itself until types are removed below.
        for(int i = 0; i <= 13; i++){
            inputIndexMap.add(i);
            outputIndexMap.add(i);
        }

        // get command names
        String[] commandTypeNames = context.getResources().getStringArray(ResourceIds.fullCommandTypes);

        // set up the type spinner
        ArrayList<String> commandTypeList = new ArrayList<String>(Arrays.asList(commandTypeNames));
        if(!hasLastType) {
            commandTypeList.remove(commandTypeList.size() - 1);
        }
        // Removals run from the highest position down (8, then 7, then 4), so each removal leaves
        // the positions used by the later ones unchanged. With all three removed, outputIndexMap
        // becomes [0,1,2,3,5,6,9,...], so position 6 means type 9. inputIndexMap[9] is decremented
        // three times, from 9 to 6, which maps back to the same position.
        if(!hasPauseType) {
            commandTypeList.remove(8);
            outputIndexMap.remove(8);
            // "shift up" the rest of the input indices
            for(int i = 9; i <= 13; i++){
                inputIndexMap.values[i]--;
            }
        }
        // Type 7 is only offered when the load options are shown.
        if(hideLoadOptions) {
            commandTypeList.remove(7);
            outputIndexMap.remove(7);
            //"shift up" the rest of the input indices
            for(int i = 8; i <= 13; i++){
                inputIndexMap.values[i]--;
            }
        }

        // only allow the korg number type for device type 1, or if the command already has that type
        if(command.getType() != 4 && MidiSettings.midiDeviceType != 1) {
            commandTypeList.remove(4);
            outputIndexMap.remove(4);
            //"shift up" the rest of the input indices
            for(int i = 5; i <= 13; i++){
                inputIndexMap.values[i]--;
            }
            type4Allowed = false;
        }

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(commandTypeSpinner.getContext(), LayoutIds.ms_spinner_item, commandTypeList);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        commandTypeSpinner.setAdapter(typeAdapter);

        patchSelectLayout = root.findViewById(ViewIds.patchSelectLayout);
        msbEdit = (EditText) root.findViewById(ViewIds.editMsb);
        lsbEdit = (EditText) root.findViewById(ViewIds.editLsb);
        programChangeEdit = (EditText) root.findViewById(ViewIds.editProgramChange);

        msbCheck = (CheckBox) root.findViewById(ViewIds.cbMsb);
        lsbCheck = (CheckBox) root.findViewById(ViewIds.cbLsb);
        valueCheck = (CheckBox) root.findViewById(ViewIds.cbValue);

        korgNumberLayout = root.findViewById(ViewIds.korgNumberLayout);
        korgNumEdit = (EditText) root.findViewById(ViewIds.editKorgNum);


        controlChangeLayout = root.findViewById(ViewIds.controlChangeLayout);
        midiNumEdit = (EditText) root.findViewById(ViewIds.editMidiNum);
        ccValueEdit = (EditText) root.findViewById(ViewIds.editCcValue);
        ccVerticalLayout = root.findViewById(ViewIds.ccVerticalLayout2);

        sysExLayout = root.findViewById(ViewIds.sysExLayout);
        sysExEdit = (EditText) root.findViewById(ViewIds.editSysEx);
        pauseLayout = root.findViewById(ViewIds.pauseLayout);
        pauseEdit = (EditText) root.findViewById(ViewIds.editPause);

        sendOnLoadSwitch = (Switch) root.findViewById(ViewIds.sendOnLoadSwitch);
        loadOnRecvSwitch = (Switch) root.findViewById(ViewIds.loadOnRecvSwitch);

        // The nested dialog edits the same working command. Its callback copies the children, the
        // load flags and the name back into this command and refreshes the switches and the label
        // to match.
        editMidiButton.setOnClickListener(v -> {
            final MidiCommandDialog editDialog = new MidiCommandDialog(context, command, (cmd, originalCmd) -> {
                command.getChildren().clear();
                command.getChildren().addAll(cmd.getChildren());
                command.setActive(cmd.isActive());
                command.setToggle(cmd.isToggle());
                sendOnLoadSwitch.setChecked(cmd.isActive());
                loadOnRecvSwitch.setChecked(cmd.isToggle());
                command.setName(cmd.getName());
                labelEdit.setText(command.getName());
            }, midiSender
            );
            editDialog.show();
        });

        // For type 0 the three checkboxes are stored in the noteOn, noteOff and lastOne flags.
        msbCheck.setOnCheckedChangeListener((buttonView, isChecked) -> command.setNoteOn(isChecked));
        lsbCheck.setOnCheckedChangeListener((buttonView, isChecked) -> command.setNoteOff(isChecked));
        valueCheck.setOnCheckedChangeListener((buttonView, isChecked) -> command.setLastOne(isChecked));

        if(!hideLoadOptions) {
            sendOnLoadSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> command.setActive(isChecked));
            loadOnRecvSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> command.setToggle(isChecked));
        } else {
            // hide the options
            sendOnLoadSwitch.setVisibility(View.GONE);
            loadOnRecvSwitch.setVisibility(View.GONE);
        }

        // Opens the number picker when the finger lifts. Returning false lets normal touch
        // handling carry on.
        View.OnTouchListener defaultNumListener = (v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_UP)
                showDefaultNumberInput(v);

            return false;
        };

        msbEdit.setOnTouchListener(defaultNumListener);
        lsbEdit.setOnTouchListener(defaultNumListener);
        programChangeEdit.setOnTouchListener(defaultNumListener);
        midiNumEdit.setOnTouchListener(defaultNumListener);
        ccValueEdit.setOnTouchListener(defaultNumListener);

        // The type 4 number allows 0..9999, while the other number fields are limited to 0..127.
        korgNumEdit.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_UP)
                showNumberInput(v, 9999);

            return false;
        });

        // Without a key listener the fields cannot be typed into, so their values change only
        // through the picker and onValueChanged.
        msbEdit.setKeyListener(null);
        lsbEdit.setKeyListener(null);
        programChangeEdit.setKeyListener(null);
        midiNumEdit.setKeyListener(null);
        ccValueEdit.setKeyListener(null);
        korgNumEdit.setKeyListener(null);

        // On the first focus of a sysex that is still null, the example text is cleared and the
        // sysex is set to an empty array. This makes later focus events leave the text alone, and
        // the soft keyboard is then opened.
        sysExEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus && command != null){
                if(command.getSysex() == null){
                    // clear the quick example text and related command data
                    command.setSysex(new byte[0]);
                    sysExEdit.setText("");
                    sysExEdit.setTextColor(0xffffffff);
                    InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(mgr != null)
                        mgr.showSoftInput(sysExEdit, 0);
                }
            }
        });

        sysExEdit.addTextChangedListener(new SysExDataWatcher(SingleMidiCommandDialog.this, 500L));

        pauseEdit.addTextChangedListener(new PauseTimeWatcher(SingleMidiCommandDialog.this, 500L));

        commandTypeSpinner.setOnItemSelectedListener(this);
        channelSpinner.setOnItemSelectedListener(this);

        if (isEditing){
            labelEdit.setText(command.getName());

            int cmdType = command.getType();
            // Type 0 is at spinner position 0, which is already selected, so its fields are filled
            // here directly. Other types are selected through the spinner, which leads through
            // onItemSelected to applyCommandType and populateFields.
            if(cmdType == 0) {
                populateFields();
            }
            else{
                commandTypeSpinner.setSelection(getInputIndex(cmdType), true);
            }

            if(hasInputPorts){
                // select the current input port
                if(command.getFilter().length() > 0) {
                    // A saved port name that is not among the listed ports is appended to the
                    // list, so it can still be shown and kept.
                    int index = inputPortList.indexOf(command.getFilter());
                    if(index >= 0)
                        inputPortSpinner.setSelection(index, true);
                    else{
                        // add the item to the list and select
                        inputPortList.add(command.getFilter());
                        inputPortAdapter.notifyDataSetChanged();
                        inputPortSpinner.setSelection(inputPortList.size() - 1, true);
                    }
                }
                else
                    inputPortSpinner.setSelection(0, true);
            }
            if(hasOutputPorts){
                // select the current output port
                if(command.getLabel().length() > 0) {
                    int index = outputPortList.indexOf(command.getLabel());
                    if(index >= 0)
                        outputPortSpinner.setSelection(index, true);
                    else{
                        // add the item to the list and select
                        outputPortList.add(command.getLabel());
                        outputPortAdapter.notifyDataSetChanged();
                        outputPortSpinner.setSelection(outputPortList.size() - 1, true);
                    }
                }
                else
                    outputPortSpinner.setSelection(0, true);
            }
        }
        else{
            // make sure the channel reflects the default channel
            channelSpinner.setSelection(MidiSettings.midiChannel, true);

            // Positions 0 to 4 are never shifted by the removals, and for device type 1 type 4 is
            // kept, so position 4 is type 4, which is the constructor's default type for this
            // device.
            if(MidiSettings.midiDeviceType == 1)
                commandTypeSpinner.setSelection(4, true);
        }

        // Added after the label is filled in, so the initial setText is not seen by this watcher.
        labelEdit.addTextChangedListener(new CommandNameWatcher(SingleMidiCommandDialog.this, 100L));

        if (MidiSettings.supportMultipleMidiChannels){
            channelLayout.setVisibility(View.VISIBLE);
        }
        // The port listeners are attached after the initial selections, and they map position 0
        // back to an empty filter or label.
        if(hasInputPorts)
            inputPortSpinner.setOnItemSelectedListener(this);
        if(hasOutputPorts)
            outputPortSpinner.setOnItemSelectedListener(this);

        if(testHidden)
            testButton.setVisibility(View.GONE);
        else
            testButton.setOnClickListener(v -> midiSender.sendTrigger(command, command.getLabel()));
    }

    /**
     * A field that is empty or not a number opens the picker at 0. The sender is passed along so
     * onValueChanged knows which field to update.
     */
    protected void showNumberInput(View sender, int maxValue){
        final int defVal = AppUtils.parseIntOrDefault(((EditText) sender).getText().toString(), 0);
        InputNumberDialog number = new InputNumberDialog(context, context.getString(StringResourceIds.enterMidiValue), defVal, 0, maxValue, SingleMidiCommandDialog.this, sender);
        number.show();
    }

    protected void showDefaultNumberInput(View sender){
        showNumberInput(sender, 127);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is translated to a command type through outputIndexMap before it is
        // applied.
        if(parent == commandTypeSpinner){
            applyCommandType(getOutputIndex(position));
        }
        else if(parent == channelSpinner){
            // The channel position is stored directly as the group, which is 0-based.
            if(command != null && position != command.getGroup()) {
                command.setGroup(position);
            }
        }
        else if(parent == inputPortSpinner){
            // Position 0 is the "any" entry, so it clears the filter; the output spinner's
            // position 0 ("all") likewise clears the label.
            command.setFilter(position > 0 ? inputPortList.get(position) : "");
        }
        else if(parent == outputPortSpinner){
            command.setLabel(position > 0 ? outputPortList.get(position) : "");
        }
    }

    @Override
    protected String getTitle() {
        return context.getString(isEditing ? StringResourceIds.editMidiTitle : StringResourceIds.addMidiTitle);
    }

    @Override
    public void onDismissed() {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onOk() {
        // Without a listener, OK changes nothing. The sysex and pause text are parsed again here
        // so that their latest text is stored before the command is handed back.
        if(listener != null){

            if(command.getType() == 3){
                setSysExData(sysExEdit.getText().toString());
            }
            else if(command.getType() == 8){
                setPauseTime(pauseEdit.getText().toString());
            }

            listener.onCommandEdited(command, originalCommand);
        }
    }

    /**
     * Maps a command type to its position in the type spinner.
     */
    protected int getInputIndex(int outputValue){
        return inputIndexMap.values[outputValue];
    }

    public int getOutputIndex(int inputIndex){
        return outputIndexMap.values[inputIndex];
    }

    public SingleMidiCommandDialog(Context context, CommandEditListener listener, boolean hideLoadOptions, boolean hasPauseType, boolean hasLastType, boolean hasInputPorts, boolean hasOutputPorts, MidiDeviceHub midiSender)
    {
        super(context, LayoutIds.midi_command_dialog);

        // A new trigger starts as type 4 for device type 1 and type 0 otherwise, on the default
        // MIDI channel.
        command = new MidiTrigger("", -1, MidiSettings.midiDeviceType == 1 ? 4 : 0, 0, MidiSettings.midiChannel, 0, 0, 0, 0, true, false, true, true, true, "", "");
        this.listener = listener;
        this.hideLoadOptions = hideLoadOptions;
        this.hasPauseType = hasPauseType;
        this.hasLastType = hasLastType;
        this.hasInputPorts = hasInputPorts;
        this.hasOutputPorts = hasOutputPorts;
        this.midiSender = midiSender;
    }

    public SingleMidiCommandDialog(Context context, MidiTrigger originalCommand, CommandEditListener listener, boolean hideLoadOptions, boolean hasPauseType, boolean hasLastType, boolean hasInputPorts, boolean hasOutputPorts, MidiDeviceHub midiSender)
    {
        super(context, LayoutIds.midi_command_dialog);

        this.originalCommand = originalCommand;
        // All edits go to the object returned by clone(), and originalCommand is passed back next
        // to it in onOk.
        command = originalCommand.clone();
        isEditing = true;
        this.listener = listener;
        this.hideLoadOptions = hideLoadOptions;
        this.hasPauseType = hasPauseType;
        this.hasLastType = hasLastType;
        this.hasInputPorts = hasInputPorts;
        this.hasOutputPorts = hasOutputPorts;
        this.midiSender = midiSender;
    }

    /**
     * Text with an odd digit count or a non-hex character throws in fromHexString, and the
     * exception is dropped, so the previous sysex stays.
     */
    protected void setSysExData(String hexBinary){
        if(command != null) {
            try{
                command.setSysex(MidiCommandFormatter.fromHexString(hexBinary));
            }
            catch(Exception e){}
        }
    }

    /**
     * The option is a command type, not a spinner position. Each branch shows only the layout for
     * that type and sets whether load-on-receive may be turned on.
     */
    protected void applyCommandType(int option){
        // The edit button is only for type 7, which shows it again in its branch below.
        if(option != 7){
            editMidiButton.setVisibility(View.GONE);
        }

        // The test button is hidden for pauses and whenever hideTestButton was called.
        if(option == 8 || testHidden)
            testButton.setVisibility(View.GONE);
        else
            testButton.setVisibility(View.VISIBLE);

        if(option == 0)
        {
            // program change
            controlChangeLayout.setVisibility(View.GONE);
            patchSelectLayout.setVisibility(View.VISIBLE);
            sysExLayout.setVisibility(View.GONE);
            korgNumberLayout.setVisibility(View.GONE);
            pauseLayout.setVisibility(View.GONE);
            loadOnRecvSwitch.setEnabled(true);
        }
        else if(option == 1)
        {
            // control change
            patchSelectLayout.setVisibility(View.GONE);
            controlChangeLayout.setVisibility(View.VISIBLE);
            ccVerticalLayout.setVisibility(View.VISIBLE);
            sysExLayout.setVisibility(View.GONE);
            korgNumberLayout.setVisibility(View.GONE);
            pauseLayout.setVisibility(View.GONE);
            loadOnRecvSwitch.setEnabled(true);
        }
        else if(option == 2 || option == 5 || option == 6 || option == 9)
        {
            patchSelectLayout.setVisibility(View.GONE);
            controlChangeLayout.setVisibility(View.VISIBLE);
            ccVerticalLayout.setVisibility(View.GONE);
            sysExLayout.setVisibility(View.GONE);
            korgNumberLayout.setVisibility(View.GONE);
            pauseLayout.setVisibility(View.GONE);
            // Type 9 cannot load on receive, so the switch is cleared and disabled.
            loadOnRecvSwitch.setEnabled(option == 9 ? false : true);
            if(option == 9)
                loadOnRecvSwitch.setChecked(false);
        }
        else if(option == 3)
        {
            // sysex
            patchSelectLayout.setVisibility(View.GONE);
            controlChangeLayout.setVisibility(View.GONE);
            sysExLayout.setVisibility(View.VISIBLE);
            korgNumberLayout.setVisibility(View.GONE);
            pauseLayout.setVisibility(View.GONE);
            loadOnRecvSwitch.setEnabled(true);
        }
        else if(option == 4)
        {
            // korg note id
            patchSelectLayout.setVisibility(View.GONE);
            controlChangeLayout.setVisibility(View.GONE);
            ccVerticalLayout.setVisibility(View.GONE);
            sysExLayout.setVisibility(View.GONE);
            korgNumberLayout.setVisibility(View.VISIBLE);
            pauseLayout.setVisibility(View.GONE);
            loadOnRecvSwitch.setEnabled(true);
        }
        else if(option == 7)
        {
            // MIDI command
            patchSelectLayout.setVisibility(View.GONE);
            controlChangeLayout.setVisibility(View.GONE);
            ccVerticalLayout.setVisibility(View.GONE);
            sysExLayout.setVisibility(View.GONE);
            korgNumberLayout.setVisibility(View.GONE);
            pauseLayout.setVisibility(View.GONE);
            editMidiButton.setVisibility(View.VISIBLE);
            loadOnRecvSwitch.setEnabled(true);
        }
        else if(option == 8){
            // pause
            patchSelectLayout.setVisibility(View.GONE);
            controlChangeLayout.setVisibility(View.GONE);
            ccVerticalLayout.setVisibility(View.GONE);
            sysExLayout.setVisibility(View.GONE);
            korgNumberLayout.setVisibility(View.GONE);
            pauseLayout.setVisibility(View.VISIBLE);
            loadOnRecvSwitch.setChecked(false);
            loadOnRecvSwitch.setEnabled(false);
        }
        else if(option == 10 || option == 11 || option == 12 || option == 13)
        {
            patchSelectLayout.setVisibility(View.GONE);
            controlChangeLayout.setVisibility(View.GONE);
            ccVerticalLayout.setVisibility(View.GONE);
            sysExLayout.setVisibility(View.GONE);
            korgNumberLayout.setVisibility(View.GONE);
            pauseLayout.setVisibility(View.GONE);
            loadOnRecvSwitch.setChecked(false);
            loadOnRecvSwitch.setEnabled(false);
        }

        // The type is set before populateFields so that the fields for the new type are filled
        // from the command.
        if (command != null){
            command.setType(option);
            populateFields();
        }
    }

    /**
     * Converts seconds to milliseconds, truncating, so "1.25" becomes 1250. Text that is not a
     * number stores 0 and shows an error on the field.
     */
    protected void setPauseTime(String pauseStr){
        if(command != null) {
            try {
                float pause = Float.parseFloat(pauseStr);
                command.setValue((int) (pause * 1000));
            } catch (NumberFormatException e) {
                command.setValue(0);
                pauseEdit.setError(context.getString(StringResourceIds.invalid_time));
            }
        }
    }

    @Override
    public void onValueChanged(View sender, int newValue) {
        if(command == null)
            return;

        final EditText txt = (EditText) sender;
        if(sender == msbEdit){
            command.setData1(newValue);
        }
        else if(sender == lsbEdit){
            command.setData3(newValue);
        }
        else if(sender == programChangeEdit) {
            command.setData2(newValue);
        }
        else if(sender == midiNumEdit){
            // For control change, the MIDI number is the controller number in data1. Other types
            // keep their single number in data2, matching populateFields.
            if(command.getType() == 1) {
                // byte 1 refers to the midi number
                command.setData1(newValue);
            }
            else
                command.setData2(newValue);
        }
        else if(sender == ccValueEdit) {
            command.setData2(newValue);
        }
        else if(sender == korgNumEdit){
            command.setValue(newValue);
        }

        txt.setText(String.valueOf(newValue));
    }
}
