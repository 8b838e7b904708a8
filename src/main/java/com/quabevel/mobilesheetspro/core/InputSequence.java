/*
 * Matches incoming MIDI events against an ordered list of triggers, moving one step forward per
 * matching event. It reports true when the final step completes, and matching then restarts at the
 * first step. Integer events go through feed and raw messages through feedBytes, and both share
 * the same step position.
 */
package com.quabevel.mobilesheetspro.core;

import com.quabevel.mobilesheetspro.database.MidiTrigger;

import java.util.ArrayList;

public class InputSequence {

    /**
     * Stays -1 unless the three-argument constructor supplies a set id.
     */
    public int setId = -1;

    /**
     * Index of the next trigger to match; it is wrapped back to 0 after the last step.
     */
    int currentStep = 0;

    public int sequenceNumber;
    public ArrayList<MidiTrigger> steps = new ArrayList<>();

    public InputSequence() {
    }

    public boolean feed(int eventType, int port, int data1, int data2, String deviceKey) {
        if (this.currentStep >= this.steps.size()) {
            return false;
        }
        MidiTrigger step = this.steps.get(this.currentStep);
        // A mismatch restarts the sequence, and the mismatching event is not retried against the
        // first step. A match on a disabled trigger leaves the position where it is.
        if (step.matchEvent(eventType, port, data1, data2, deviceKey)) {
            if (step.isEnabled()) {
                step.reset();
                this.currentStep++;
                // For example, with three steps the third match returns true and resets the
                // position to 0.
                if (this.currentStep >= this.steps.size()) {
                    this.currentStep = 0;
                    return true;
                }
            }
        } else {
            this.currentStep = 0;
        }
        return false;
    }

    public boolean feedBytes(byte[] midi_msg, String deviceKey) {
        if (this.currentStep >= this.steps.size()) {
            return false;
        }
        MidiTrigger step = this.steps.get(this.currentStep);
        if (step.matchBytes(midi_msg, deviceKey)) {
            if (step.isEnabled()) {
                step.reset();
                this.currentStep++;
                if (this.currentStep >= this.steps.size()) {
                    this.currentStep = 0;
                    return true;
                }
            }
        } else {
            // Same restart rule as feed: any non-matching message sends the sequence back to step
            // 0.
            this.currentStep = 0;
        }
        return false;
    }

    @Override
    public InputSequence clone() {
        // The copy gets a new list holding the same trigger objects and starts at step 0.
        return new InputSequence(this.setId, this.sequenceNumber, new ArrayList<MidiTrigger>(this.steps));
    }

    public InputSequence(int set_id, int seq_num, ArrayList<MidiTrigger> steps) {
        this.setId = set_id;
        this.sequenceNumber = seq_num;
        this.steps = steps;
    }
}
