/*
 * Collects incoming MIDI messages from the hub as MidiTrigger objects while the dialog is open.
 * setupContent registers the dialog as a message sink, and onOk and onCancel both unregister it,
 * so messages are captured only between those calls. Each message callback builds a trigger and
 * passes it to capture. capture posts to the UI thread through messageView, appends the trigger to
 * triggers and rewrites the whole list shown. Note-off, control, name, timing, status and device
 * events are ignored.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.midi.MidiDeviceHub;
import com.quabevel.mobilesheetspro.midi.MidiMessageSink;

import java.util.ArrayList;

/**
 * MIDI learn: while it is open, each message that comes in (program change, control change,
 * note on, sysex) becomes a MIDI command and is listed; OK hands them to the listener. With
 * sysExOnly, only sysex messages are taken; with singleCommand, the first one closes the dialog.
 */
public class MidiListenDialog extends DialogBase implements MidiMessageSink {
    public interface ListenListener {
        void onCommandsCaptured(ArrayList<MidiTrigger> triggers);
    }

    final MidiDeviceHub hub;
    final ListenListener listener;
    final boolean sysExOnly;
    final boolean singleCommand;
    /**
     * Written only inside capture's posted block, and handed to the listener as it is on OK.
     */
    final ArrayList<MidiTrigger> triggers = new ArrayList<>();
    final MidiCommandFormatter formatter;
    TextView messageView;

    public MidiListenDialog(Context context, MidiDeviceHub hub, ListenListener listener, boolean sysExOnly, boolean singleCommand) {
        super(context, LayoutIds.midi_listen_dialog);
        this.hub = hub;
        this.listener = listener;
        this.sysExOnly = sysExOnly;
        this.singleCommand = singleCommand;
        formatter = new MidiCommandFormatter(context, true);
    }

    @Override
    protected void setupContent(View view, AlertDialog.Builder builder) {
        messageView = view.findViewById(ViewIds.message);
        // Registered only after messageView is found, because capture writes through it.
        hub.addListeners(null, null, this);
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.midi_header);
    }

    @Override
    protected void onOk() {
        // Unregistered on OK and on cancel, so the hub stops feeding a closed dialog.
        hub.removeListeners(null, null, this);
        // The listener is never called with an empty list.
        if (!triggers.isEmpty()) {
            listener.onCommandsCaptured(triggers);
        }
    }

    @Override
    protected void onCancel() {
        hub.removeListeners(null, null, this);
    }

    /** Lists the new command; with singleCommand, the first one ends the dialog. */
    void capture(MidiTrigger trigger) {
        // post runs the block on the view's UI thread, so triggers and the text are only touched
        // there, whatever thread the hub calls from.
        messageView.post(() -> {
            // In single mode, messages that arrive before the dismiss takes effect are dropped, so
            // only the first one is kept.
            if (singleCommand && !triggers.isEmpty()) {
                return;
            }
            triggers.add(trigger);
            // The whole list is rebuilt each time, one description per line.
            StringBuilder text = new StringBuilder();
            for (MidiTrigger t : triggers) {
                text.append(formatter.getCommandDescription(t)).append('\n');
            }
            messageView.setText(text);
            if (singleCommand) {
                // The dialog is dismissed, then onOk unregisters the sink and hands the one
                // trigger to the listener.
                dialog.dismiss();
                onOk();
            }
        });
    }

    @Override
    public void onProgramChange(String deviceAddress, int channel, int program, String msgType) {
        if (!sysExOnly) {
            // The three channel messages differ in the type argument (2 program change, 1 control
            // change, 6 note on) and in which numbers they carry. A note on keeps its note but not
            // its velocity.
            capture(new MidiTrigger("", -1, 2, 0, channel, 0, 0, program, 0, true, false, false, false, true, "", ""));
        }
    }

    @Override
    public void onControlChange(String deviceAddress, int channel, int control, int value, String msgType) {
        if (!sysExOnly) {
            capture(new MidiTrigger("", -1, 1, 0, channel, control, 0, value, 0, true, false, false, false, true, "", ""));
        }
    }

    @Override
    public void onNoteOn(String deviceAddress, int channel, int note, int velocity, String msgType) {
        if (!sysExOnly) {
            capture(new MidiTrigger("", -1, 6, 0, channel, 0, 0, note, 0, true, false, false, false, true, "", ""));
        }
    }

    @Override
    public void onSysEx(String deviceAddress, byte[] data, int length, String msgType) {
        // Only the first length bytes are copied into a new array, so the trigger does not share
        // the caller's buffer.
        byte[] bytes = new byte[length];
        System.arraycopy(data, 0, bytes, 0, length);
        // Sysex is taken whatever sysExOnly is set to.
        capture(new MidiTrigger("", -1, 0, 0, bytes, true, false, "", ""));
    }

    @Override
    public void onControlEvent(String deviceAddress, int channel, int control) {
    }

    @Override
    public void onNameEvent(String deviceAddress, int deviceType, String deviceName) {
    }

    @Override
    public void onDeviceAdded(String deviceAddress, String deviceName) {
    }

    @Override
    public void onNoteOff(String deviceAddress, int channel, int note, int velocity, String msgType) {
    }

    @Override
    public void onDeviceRemoved(String deviceAddress, String deviceName) {
    }

    @Override
    public void onStatusChanged(String deviceAddress, String statusText) {
    }

    @Override
    public void onTimingEvent(String deviceAddress, int timingValue) {
    }
}
