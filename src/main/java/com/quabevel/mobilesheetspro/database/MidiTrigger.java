/*
 * Holds one stored MIDI command and tests incoming messages against it. Channel messages go
 * through matchEvent and sysex arrays through matchBytes. Both send type 7 to a chain matcher,
 * which advances childIndex by one each time the current child completes. A true return while
 * isEnabled is still false means a multi-message sequence advanced without finishing, so callers
 * read isEnabled, or a chain's true result, for completion. isSameTrigger compares all settings
 * except channel, while sameTrigger compares only name, group, type and the fields that type uses.
 */
package com.quabevel.mobilesheetspro.database;

import com.quabevel.mobilesheetspro.settings.MidiSettings;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Match progress is kept in step, matched and childIndex, so a trigger changes state across calls.
 * Type 3 compares raw sysex bytes. Type 7 requires its children to complete in order.
 * As the library stores a command (MIDI, BatchMIDI, SmartButtonMIDI rows): name is its Label,
 * channel its row Id, type its CommandType, port its Cable, group its MIDI Channel, data1, data3
 * and data2 its MSB, LSB and Value, value its CustomField, active and toggle SendOnLoad and
 * LoadOnRecv, noteOn, noteOff and lastOne SendMSB, SendLSB and SendValue, filter its InputPort and
 * label its OutputPort.
 */
public class MidiTrigger {
    public static byte[] SYSEX_PREFIX_FULL = {(byte)0xf0, 0x43, 0x73, 0x01, 0x52, 0x26, 0x03, 0x01, 0x00, (byte)0xf7};
    public static byte[] SYSEX_PREFIX_SHORT = {(byte)0xf0, 0x43, 0x73, 0x01, 0x52, 0x26, 0x03, 0x00};
    public static byte[] SYSEX_PREFIX_BASE = {(byte)0xf0, 0x43, 0x73, 0x01, 0x52, 0x26, 0x03};
    public static byte[] SYSEX_PREFIX_ALT = {(byte)0xf0, 0x43, 0x73, 0x01, 0x52, 0x25, 0x00, 0x00, 0x01, (byte)0xf7 };
    public static byte[] SYSEX_PREFIX_ALT2 = {(byte)0xf0, 0x43, 0x73, 0x01, 0x52, 0x25, 0x00, 0x01, 0x01, 0x00, 0x01 };
    public static byte[] SYSEX_PREFIX_ALT3 = {(byte)0xf0, 0x43, 0x73, 0x01, 0x52, 0x25, 0x11, 0x00, 0x02, 0x00, 0x01, (byte)0xf7 };

    String name = "";
    int channel = -1;
    int type = 0;
    int port = 0;
    int group = 0;
    int data1 = 0;
    int data2 = 0;
    int data3 = 0;
    byte[] sysex = null;
    boolean active = true;
    boolean toggle = false;
    boolean noteOn = true;
    boolean noteOff = true;
    boolean lastOne = true;
    int value = 0;
    ArrayList<MidiTrigger> children = null;
    String filter = "";
    String label = "";
    /**
     * Messages already accepted in the current sequence: type 0 uses 0 to 2 and type 4 uses 0 to
     * 3. It goes back to 0 on completion or on a mismatch.
     */
    int step = 0;
    /**
     * Set when a full match completes and read through isEnabled; cleared by clearState, by reset
     * or by a failing chain step.
     */
    boolean matched = false;
    /**
     * Index of the child a type 7 chain expects next; it returns to 0 on completion or when any
     * child fails.
     */
    int childIndex = 0;

    public MidiTrigger(String name, int channel, int port, int group,
                       byte[] sysex, boolean active, boolean toggle, String filter, String label) {
        this.name = name;
        this.channel = channel;
        this.type = 3;
        this.port = port;
        this.group = group;
        this.sysex = sysex;
        this.active = active;
        this.toggle = toggle;
        this.filter = filter;
        this.label = label;
    }

    public MidiTrigger(String name, int channel, int port, int group,
                       ArrayList<MidiTrigger> children, boolean active, boolean toggle, String filter, String label) {
        this.name = name;
        this.channel = channel;
        this.port = port;
        this.group = group;
        this.children = children;
        this.type = 7;
        this.active = active;
        this.toggle = toggle;
        this.filter = filter;
        this.label = label;
    }

    public MidiTrigger(String name, int channel, int type, int port, int group, int data1, int data3,
                       int data2, int value, boolean active, boolean toggle, boolean noteOn, boolean noteOff, boolean lastOne,
                       String filter, String label) {
        this.name = name;
        this.channel = channel;
        this.type = type;
        this.port = port;
        this.group = group;
        this.data1 = data1;
        this.data2 = data2;
        this.data3 = data3;
        this.value = value;
        this.active = active;
        this.toggle = toggle;
        this.noteOn = noteOn;
        this.noteOff = noteOff;
        this.lastOne = lastOne;
        this.filter = filter;
        this.label = label;
    }

    public void setSysex(byte[] sysex) {
        this.sysex = sysex;
    }

    public boolean matchEvent(int eventType, int channel, int data1, int data2, String filter) {
        // channel here is the event's channel parameter, not the field. Events of type 7 or above
        // skip this check against the global MIDI channel.
        if (eventType < 7 && MidiSettings.midiChannel != channel) {
            return false;
        }

        // Filters are compared only when both sides are non-empty, so an empty filter on either
        // side matches any input.
        if (filter.length() > 0 && this.filter.length() > 0) {
            if (!this.filter.equals(filter)) {
                return false;
            }
        }

        // chain of triggers
        if (type == 7) {
            // The parent's channel and filter checks above have already passed; each child then
            // applies its own checks as well.
            return matchChildEvent(eventType, channel, data1, data2, filter);
        }

        // Types 0 and 4 inspect eventType themselves. Every other type needs an exact type match,
        // so types 10 to 12 match on the type alone below.
        if (type != 0 && type != 4 && type != eventType) {
            return false;
        }

        switch (type) {
            // Up to three messages, each optional. The first has data1 equal to data1 when noteOn
            // is set, the second has data1 32 with data2 equal to data3 when noteOff is set, and
            // the third is an event of type 2 with data2 equal to data2 when lastOne is set. With
            // all three on, the first two return true at steps 1 and 2, and only the third sets
            // matched. With only noteOn on, the first message matches outright.
            case 0: {
                if (eventType == 1) {
                    if (!noteOn && !noteOff) {
                        clearState();
                        return false;
                    }
                    if (step == 0) {
                        if (noteOn) {
                            if (data1 == this.data1) {
                                ++step;
                                if (!noteOff && !lastOne) {
                                    step = 0;
                                    matched = true;
                                }
                                return true;
                            }
                        } else {
                            if (data1 == 32 && data2 == data3) {
                                ++step;
                                if (!lastOne) {
                                    step = 0;
                                    matched = true;
                                }
                                return true;
                            }
                        }
                    } else if (step == 1) {
                        if (!noteOff) {
                            clearState();
                            return false;
                        }
                        if (data1 == 32 && data2 == data3) {
                            ++step;
                            if (!lastOne) {
                                step = 0;
                                matched = true;
                            }
                            return true;
                        }
                    }
                    // Any type 1 message that fits no step, including one that arrives at step 2,
                    // restarts the sequence.
                    clearState();
                    return false;
                } else if (eventType == 2) {
                    // A type 2 message is rejected while an enabled earlier step is still
                    // outstanding: at step 0 if noteOn or noteOff is on, and at step 1 if both are
                    // on.
                    if ((step == 0 && (noteOn || noteOff))
                            || (step == 1 && noteOn && noteOff)) {
                        clearState();
                        return false;
                    }
                    if (data2 == this.data2) {
                        step = 0;
                        matched = true;
                        return true;
                    }
                }
                clearState();
                break;
            }
            // Matches a single message whose data1 and data2 both equal the stored values; no step
            // state is involved.
            case 1: {
                if (this.data1 == data1 && this.data2 == data2) {
                    step = 0;
                    matched = true;
                    return true;
                }
                break;
            }
            case 2: {
                if (this.data2 == data2) {
                    step = 0;
                    matched = true;
                    return true;
                }
                break;
            }
            case 5: {
                if (this.data2 == data2) {
                    step = 0;
                    matched = true;
                    return true;
                }
                break;
            }

            case 6: {
                if (this.data2 == data2) {
                    step = 0;
                    matched = true;
                    return true;
                }
                break;
            }
            case 9: {
                if (this.data2 == data2) {
                    step = 0;
                    matched = true;
                    return true;
                }
                break;
            }

            case 4: {
                // four controller messages in sequence carrying the value
                if (eventType == 1) {
                    // Example with value 1234: the data1/data2 pairs 99/2, 98/64, 6/12 and 38/34
                    // must arrive in that order as event type 1. Each returns true and the fourth
                    // sets matched. A mismatch resets to step 0 without testing that message again
                    // as a new first step.
                    if ((step == 0 && data1 == 99 && data2 == 2) ||
                            (step == 1 && data1 == 98 && data2 == 64) ||
                            (step == 2 && data1 == 6 && data2 == (value / 100)) ||
                            (step == 3 && data1 == 38 && data2 == (value % 100))) {
                        step++;
                        if (step == 4) {
                            step = 0;
                            matched = true;
                        }
                        return true;
                    }
                }
                clearState();
                break;
            }
            // These types complete on any event of the same type, whatever its data.
            case 10:
            case 11:
            case 12: {
                step = 0;
                matched = true;
                return true;
            }

            // A type with no case here, such as 3 or 8, never matches a channel event; type 3 is
            // matched through matchBytes instead.
            default:
                clearState();
                return false;
        }
        // Cases that break out without matching end here with false. Types 1, 2, 5, 6 and 9 keep
        // their step state on a miss.
        return false;
    }

    public boolean matchChildEvent(int eventType, int channel, int data1, int data2, String filter) {
        if (children.size() == 0) {
            return false;
        }
        // childIndex stays below children.size() because it is reset to 0 whenever it reaches the
        // size.
        MidiTrigger curChild = children.get(childIndex);
        if (curChild.matchEvent(eventType, channel, data1, data2, filter)) {
            // isEnabled tells a completed child apart from one that only advanced a step; a
            // partial step keeps childIndex and returns false.
            if (curChild.isEnabled()) {
                // Clearing lets the child start fresh if the chain reaches it again. Example with
                // three children: the first two completions return false, and only the third
                // returns true and sets matched.
                curChild.clearState();
                ++childIndex;
                if (childIndex == children.size()) {
                    matched = true;
                    childIndex = 0;
                    return true;
                }
            }
        } else {
            // Any message the current child rejects restarts the chain from its first child.
            childIndex = 0;
            matched = false;
        }

        return false;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setData3(int data3) {
        this.data3 = data3;
    }

    public void setData1(int data1) {
        this.data1 = data1;
    }

    public int getData3() {
        return data3;
    }

    public String getName() {
        return name;
    }

    public boolean isToggle() {
        return toggle;
    }

    public int getData1() {
        return data1;
    }

    public String getLabel() {
        return label;
    }

    public boolean isNoteOff() {
        return noteOff;
    }

    public boolean isNoteOn() {
        return noteOn;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isLastOne() {
        return lastOne;
    }

    public byte[] getSysex() {
        return sysex;
    }

    public int getType() {
        return type;
    }

    public int getData2() {
        return data2;
    }

    /**
     * Unlike clearState, this also rewinds a chain to its first child.
     */
    public void reset() {
        childIndex = 0;
        clearState();
    }

    public void clearState() {
        step = 0;
        matched = false;
    }

    public void setNoteOn(boolean noteOn) {
        this.noteOn = noteOn;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setLastOne(boolean lastOne) {
        this.lastOne = lastOne;
    }

    public void setToggle(boolean toggle) {
        this.toggle = toggle;
    }

    public void setNoteOff(boolean noteOff) {
        this.noteOff = noteOff;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setType(int type) {
        this.type = type;
        // Switching to type 7 creates an empty child list, which the chain matchers need; an empty
        // chain never matches.
        if (this.type == 7 && children == null) {
            children = new ArrayList<MidiTrigger>();
        }
    }

    public void setData2(int data2) {
        this.data2 = data2;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getPort() {
        return port;
    }

    public ArrayList<MidiTrigger> getChildren() {
        return children;
    }

    public String getFilter() {
        return filter;
    }

    /**
     * Reports completion only: true after a full match until the state is cleared, and false after
     * partial steps.
     */
    public boolean isEnabled() {
        return matched;
    }

    public boolean isNote() {
        return type == 3;
    }

    /**
     * Two commands are the same when all they send or match is equal, children included; the row
     * id (channel) is not compared, since it differs between libraries.
     */
    public static boolean isSameTrigger(MidiTrigger a, MidiTrigger b) {
        if (a.type != b.type || a.port != b.port || a.group != b.group || a.data1 != b.data1 || a.data2 != b.data2
                || a.data3 != b.data3 || a.value != b.value || a.active != b.active || a.toggle != b.toggle
                || a.noteOn != b.noteOn || a.noteOff != b.noteOff || a.lastOne != b.lastOne || !java.util.Objects.equals(a.name, b.name)
                || !java.util.Objects.equals(a.filter, b.filter) || !java.util.Objects.equals(a.label, b.label) || !java.util.Arrays.equals(a.sysex, b.sysex)
                || (a.children == null) != (b.children == null)) {
            return false;
        }
        if (a.children != null) {
            if (a.children.size() != b.children.size()) {
                return false;
            }
            for (int i = 0; i < a.children.size(); i++) {
                if (!isSameTrigger(a.children.get(i), b.children.get(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public MidiTrigger clone() {
        // Arguments follow the constructor's data1, data3, data2 order. Match progress (step,
        // matched, childIndex) is not copied, so the clone starts unmatched.
        MidiTrigger trigger = new MidiTrigger(this.name, this.channel, this.type, this.port, this.group, this.data1, this.data3,
                this.data2, value, this.active, this.toggle, this.noteOn, this.noteOff, this.lastOne, this.filter, this.label);
        if (this.sysex != null) {
            trigger.sysex = this.sysex.clone();
        }
        if (this.children != null) {
            trigger.children = new ArrayList<MidiTrigger>();
            // Children are cloned recursively, so the copy shares no child triggers or sysex
            // arrays with this one.
            for (MidiTrigger child : this.children) {
                MidiTrigger copy = child.clone();
                trigger.children.add(copy);
            }
        }
        return trigger;
    }

    public boolean matchChildren(byte[] bytes, String filter) {
        if (children.size() == 0) {
            return false;
        }
        if (filter.length() > 0 && this.filter.length() > 0) {
            if (!this.filter.equals(filter)) {
                return false;
            }
        }
        MidiTrigger curChild = children.get(childIndex);
        // Children are tested with an empty filter, so only the parent's filter applies in a sysex
        // chain. Each child must itself be type 3 or 7 with a non-null sysex to match.
        if (curChild.matchBytes(bytes, "")) {
            if (curChild.isEnabled()) {
                curChild.clearState();
                ++childIndex;
                if (childIndex == children.size()) {
                    matched = true;
                    childIndex = 0;
                    return true;
                }
            }
        } else {
            childIndex = 0;
            matched = false;
        }

        return false;
    }

    public static boolean startsWith(byte[] search, byte[] prefix) {
        // Null on either side gives false, and an empty prefix matches any non-null array.
        // Example: {1,2,3} starts with {1,2} but not with {1,2,3,4}.
        if(search == null || prefix == null) {
            return false;
        }
        
        if(search.length < prefix.length) {
            return false;
        }
        
        for(int i = 0; i < prefix.length; ++i) {
            if(search[i] != prefix[i]) {
                return false;
            }
        }
        
        return true;
    }

    public boolean matchBytes(byte[] bytes, String filter) {
        // A type 7 trigger also needs a non-null sysex to reach matchChildren.
        if((type != 3 &&
                type != 7) || sysex == null) {
            return false;
        }

        if (filter.length() > 0 && this.filter.length() > 0) {
            if (!this.filter.equals(filter)) {
                return false;
            }
        }

        if(type == 7) {
            return matchChildren(bytes, filter);
        }

        // Compares the whole array exactly rather than testing a prefix; a match completes in one
        // call.
        if(Arrays.equals(sysex, bytes)) {
            matched = true;
            step = 0;
            return true;
        }
        return false;
    }

    /**
     * Strict form, which also requires equal active and toggle flags.
     */
    public static boolean sameTrigger(MidiTrigger t1, MidiTrigger t2) {
        return sameTrigger(t1, t2, false);
    }

    /**
     * Looser than isSameTrigger: port, channel, filter and label are ignored. ignoreGroup skips
     * the active and toggle comparison, while group is still compared; chains use it for their
     * children. Types without a case, such as 10 to 12, are equal once name, group, type and any
     * required flags agree.
     */
    static boolean sameTrigger(MidiTrigger t1, MidiTrigger t2, boolean ignoreGroup) {
        boolean same = false;
        if (t1.type == t2.type && t1.group == t2.group &&
                t1.name.equals(t2.name)) {
            if(ignoreGroup) {
                same = true;
            } else {
                same = t1.active == t2.active && t1.toggle == t2.toggle;
            }

            if(same) {
                switch (t1.type) {
                    case 3: {
                        same = Arrays.equals(t1.sysex, t2.sysex);
                        break;
                    }
                    case 2:
                    case 5:
                    case 6:
                    case 9:
                        same = (t1.data2 == t2.data2);
                        break;
                    case 0: {
                        same = t1.data1 == t2.data1 &&
                                t1.data3 == t2.data3 &&
                                t1.data2 == t2.data2 &&
                                t1.noteOn == t2.noteOn &&
                                t1.noteOff == t2.noteOff &&
                                t1.lastOne == t2.lastOne;
                        break;
                    }
                    case 1:
                        same = t1.data1 == t2.data1 &&
                                t1.data2 == t2.data2;
                        break;

                    case 4:
                    case 8:
                        same = (t1.value == t2.value);
                        break;
                    case 7: {
                        // Children must match in count and position, so an extra or reordered
                        // child makes the chains differ.
                        int count = t1.children.size();
                        if(count != t2.children.size()) {
                            return false;
                        }
                        for(int i = 0; i < count; ++i) {
                            if(!sameTrigger(t1.children.get(i),
                                    t2.children.get(i), true)) {
                                return false;
                            }
                        }
                        break;
                    }
                }
            }
        }
        return same;
    }
}
