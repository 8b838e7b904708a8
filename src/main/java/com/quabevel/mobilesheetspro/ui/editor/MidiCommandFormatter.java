/*
 * Turns a MidiTrigger into display text, using labels read from resources once in the constructor.
 * getCommandDescription builds the full entry: the command name, then a value description (except
 * for type 7), then a channel and load-flag suffix, and, when the MIDI manager type is 1, indented
 * lines for the input port (the trigger's filter) and the output port (its label).
 * getShortDescription gives only the name and value. Static helpers convert sysex bytes to and
 * from space-separated hex text; the command dialog uses them to show and to parse sysex input.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.content.Context;
import android.content.res.Resources;

import com.quabevel.mobilesheetspro.settings.MidiSettings;
import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;

public class MidiCommandFormatter {
    // prepare a list of fields to display
    public String [] commandTypeNames = null;
    public String patchLabel = null;
    public String numberLabel = null;
    public String ccValueLabel = null;
    public String sendOnLoadLabel = null;
    public String loadOnRecvLabel = null;
    public String channelLabel = null;
    /**
     * The fields below are package-private and are set only by the constructor.
     */
    String secondsLabel;
    boolean showChannel;
    /**
     * The port labels are loaded only when midiManagerType is 1 at construction, and
     * getCommandDescription reads them only under the same check.
     */
    String inputPortLabel;
    String outputPortLabel;

    public MidiCommandFormatter(Context context, boolean showChannel) {
        Resources res = context.getResources();
        commandTypeNames = res.getStringArray(ResourceIds.fullCommandTypes);
        patchLabel = res.getString(StringResourceIds.patch);
        numberLabel = res.getString(StringResourceIds.numberLabel);
        ccValueLabel = res.getString(StringResourceIds.ccValueLabel);
        sendOnLoadLabel = res.getString(StringResourceIds.sendOnLoad);
        loadOnRecvLabel = res.getString(StringResourceIds.loadOnRecv);
        channelLabel = res.getString(StringResourceIds.channelStr);
        secondsLabel = res.getString(StringResourceIds.seconds);

        this.showChannel = showChannel;

        if(MidiSettings.midiManagerType == 1) {
            inputPortLabel = context.getString(StringResourceIds.inputPortLabel);
            outputPortLabel = context.getString(StringResourceIds.outputPortLabel);
        }
    }

    public String getCommandDescription(MidiTrigger cmd) {
        StringBuilder cmdBuilder = new StringBuilder();
        // Type 7 carries no value description, so both branches produce the name followed by the
        // suffix; an empty suffix adds nothing.
        if(cmd.getType() == 7) {
            String channelSuffix = getChannelSuffix(cmd);
            if(channelSuffix.length() > 0) {
                cmdBuilder.append(getCommandName(cmd));
                cmdBuilder.append(channelSuffix);
            }
            else
                cmdBuilder.append(getCommandName(cmd));
        }
        else {
            String commandName = getCommandName(cmd);
            String valueDesc = getValueDescription(cmd);
            String channelSuffix = getChannelSuffix(cmd);
            // For example, a type 1 trigger with data1 7 and data2 100 gives "<name> - 7 (<number
            // label>) 100 (<value label>)", followed by the suffix.
            if (valueDesc.length() > 0) {
                cmdBuilder.append(commandName);
                cmdBuilder.append(" - ");
                cmdBuilder.append(valueDesc);
            } else {
                cmdBuilder.append(commandName);
            }
            cmdBuilder.append(channelSuffix);
        }

        if(MidiSettings.midiManagerType == 1){
            // Each non-empty port value goes on its own indented line: the filter is shown as the
            // input port and the label as the output port.
            if(cmd.getFilter().length() > 0 || cmd.getLabel().length() > 0){
                if(cmd.getFilter().length() > 0) {
                    cmdBuilder.append("\n        ");
                    cmdBuilder.append('[');
                    cmdBuilder.append(inputPortLabel);
                    cmdBuilder.append(' ');
                    cmdBuilder.append(cmd.getFilter());
                    cmdBuilder.append(']');
                }
                if(cmd.getLabel().length() > 0){
                    cmdBuilder.append("\n        ");
                    cmdBuilder.append('[');
                    cmdBuilder.append(outputPortLabel);
                    cmdBuilder.append(' ');
                    cmdBuilder.append(cmd.getLabel());
                    cmdBuilder.append(']');
                }
            }
        }

        return cmdBuilder.toString();
    }

    public String getShortDescription(MidiTrigger cmd) {
        if(cmd.getType() == 7) {
            return getCommandName(cmd);
        }

        String commandName = getCommandName(cmd);
        String valueDesc = getValueDescription(cmd);
        if(valueDesc.length() > 0){
            return commandName + " - " + valueDesc;
        }
        return commandName;
    }

    /**
     * Builds the text that follows the name. When multiple channels are supported, the channel is
     * shown 1-based, so group 0 appears as ", 1 (<channel label>)". The showChannel flag controls
     * only the bracketed send-on-load and load-on-receive markers, not the channel part.
     */
    protected String getChannelSuffix(MidiTrigger cmd){
        StringBuilder builder = new StringBuilder();
        if(MidiSettings.supportMultipleMidiChannels) {
            builder.append(", ");
            builder.append(cmd.getGroup()+1);
            builder.append(" (");
            builder.append(channelLabel);
            builder.append(')');
        }
        if(showChannel) {
            if (cmd.isActive() && cmd.isToggle()) {
                builder.append(" [");
                builder.append(sendOnLoadLabel);
                builder.append('/');
                builder.append(loadOnRecvLabel);
                builder.append(']');
            } else if (cmd.isActive()) {
                builder.append(" [");
                builder.append(sendOnLoadLabel);
                builder.append(']');
            } else if (cmd.isToggle()) {
                builder.append(" [");
                builder.append(loadOnRecvLabel);
                builder.append(']');
            }
        }
        return builder.toString();
    }

    /**
     * A user-set name takes priority over the type name. The type is used directly as an index
     * into the resource array, so it must fall within that array's range.
     */
    protected String getCommandName(MidiTrigger cmd) {
        if(cmd.getName().length() > 0)
            return cmd.getName();

        return commandTypeNames[cmd.getType()];
    }

    public String getValueDescription(MidiTrigger cmd) {
        // The meaning of the data fields depends on the type, and
        // SingleMidiCommandDialog.populateFields and onValueChanged use the same mapping.
        int type = cmd.getType();
        if(type == 0) {
            // For type 0, data1 is the MSB, data3 the LSB and data2 the value. For example, 1, 2
            // and 5 give "1 (MSB), 2 (LSB), 5 (<value label>)".
            return cmd.getData1() + " (MSB), " + cmd.getData3() + " (LSB), " + cmd.getData2() + " (" + ccValueLabel + ")";
        }
        else if(type == 1) {
            return cmd.getData1() + " (" + numberLabel + ") " + cmd.getData2() + " (" + ccValueLabel + ")";
        }
        else if(type == 2 || type == 5 || type == 6 || type == 9) {
            return cmd.getData2() + " (" + ccValueLabel + ")";
        }
        else if(type == 8) {
            // The type 8 value is in milliseconds, so 1500 is shown as "1.5 <seconds label>".
            return (cmd.getValue() / 1000f) + " " + secondsLabel;
        }
        else if(type == 3){
            if(cmd.getSysex() != null){
                // When the device type is 2 and the bytes start with the known prefix, the text
                // shown is each byte cast to a char. It starts after the prefix plus 3 header
                // bytes and stops before the last 2 bytes, so a sysex of length len with prefix
                // length P shows bytes P+3 through len-3.
                if(MidiSettings.midiDeviceType == 2 &&
                        MidiTrigger.startsWith(cmd.getSysex(), MidiTrigger.SYSEX_PREFIX_BASE))
                {
                    // append the data
                    final int len = cmd.getSysex().length;
                    final StringBuilder builder = new StringBuilder(len);
                    final byte [] data = cmd.getSysex();

                    // skip the header
                    for(int i = MidiTrigger.SYSEX_PREFIX_BASE.length + 3; i < len-2; i++){
                        builder.append((char)data[i]);
                    }
                    return builder.toString();
                }
                else {
                    // If the hex conversion fails, the exception is dropped and the method falls
                    // through to the empty result.
                    try{
                        return toHexString(cmd.getSysex());
                    }
                    catch(Exception e){}
                }
            }
        }
        else if(type == 4) {
            return String.valueOf(cmd.getValue());
        }

        // Types 7 and 10 to 13, a type 3 trigger with no sysex, and a failed conversion all give
        // an empty description.
        return "";
    }

    protected final static char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] bytes)
    {
        if(bytes.length == 0) {
            return "";
        }
        
        // Each byte takes two hex digits, with a single space between bytes and none at the end,
        // so n bytes need 3n-1 chars. For example, two bytes 0xF0 and 0x7E become "F0 7E", which
        // is 5 chars.
        char [] buffer = new char[bytes.length*3-1];
        int i = 0;
        try{
            for(i = 0; i < bytes.length; i++)
            {
                // Masking with 0xFF turns the signed byte into the range 0..255, so byte -16
                // becomes 240, which is written as 'F' then '0'.
                int v = bytes[i] & 0xFF;

                buffer[i*3] = hexDigits[v >>> 4];
                buffer[i*3 + 1] = hexDigits[v & 0x0F];
                // The separator is skipped after the last byte because the buffer has no slot for
                // it.
                if(i*3+2 < buffer.length)
                    buffer[i*3+2] = ' ';
            }

            return new String(buffer);
        }
        catch(Exception e) {
            if(i > 0) {
                // copy the elements we can
                char [] subArray = new char[2*i];
                System.arraycopy(buffer, 0, subArray, 0, 2*i);
                return new String(subArray);
            }
            return "";
        }
    }

    /**
     * Accepts upper- or lower-case hex digits and returns -1 for any other char, which
     * fromHexString treats as an error.
     */
    private static int hexDigitValue(char ch) {
        if('0' <= ch && ch <= '9') {
            return ch - '0';
        } else if('A' <= ch && ch <= 'F') {
            return ch - 'A' + 10;
        } else if('a' <= ch && ch <= 'f') {
            return ch - 'a' + 10;
        } else {
            return -1;
        }
    }

    public static byte[] fromHexString(String hexBinary)
    {
        // Only spaces are removed, so text produced by toHexString parses back to the same bytes.
        // Tabs, newlines and other characters still fail the digit check.
        hexBinary = hexBinary.replace(" ", "");
        final int length = hexBinary.length();
        // An odd digit count throws. An empty string passes this check and returns an empty array.
        if(length % 2 != 0) {
            throw new IllegalArgumentException("hexBinary needs to be even-length: " + hexBinary);
        } else {
            byte[] out = new byte[length / 2];
            for(int i = 0; i < length; i += 2) {
                int high = hexDigitValue(hexBinary.charAt(i));
                int low = hexDigitValue(hexBinary.charAt(i + 1));
                if(high == -1 || low == -1) {
                    throw new IllegalArgumentException("contains illegal character for hexBinary: " + hexBinary);
                }
                // Values above 127 wrap when cast to byte, so "F0" gives 240, which is stored as
                // -16.
                out[i / 2] = (byte) (high * 16 + low);
            }
            return out;
        }
    }
}
