/*
 * Sends MIDI timing clock messages to one port at a fixed rate derived from a tempo, using a
 * single-thread scheduled executor shared by every instance. The period is 1/24 of a beat, the
 * MIDI clock rate, and is computed both in the constructor and in setTempo. start schedules run
 * with the initial delay in microseconds, and stop cancels it.
 */
package com.quabevel.mobilesheetspro.core;

import com.quabevel.mobilesheetspro.midi.MidiDeviceHub;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MetronomeScheduler implements Runnable {

    static ScheduledExecutorService executor = null;

    MidiDeviceHub device;

    int tempo;
    double beatMicros;
    double sixteenthMicros;
    long clockPeriod;
    ScheduledFuture<?> future;
    int delay;
    String portKey;

    /**
     * A new tempo changes the period only for the next start; a running schedule keeps its old
     * rate.
     */
    public void setTempo(int bpm) {
        this.tempo = bpm;
        // For example, 120 bpm gives 500000 µs per beat, 125000 per sixteenth and 20833 µs per
        // clock after rounding.
        this.beatMicros = 60000000.0d / this.tempo;
        this.sixteenthMicros = this.beatMicros / 4.0d;
        this.clockPeriod = Math.round(this.sixteenthMicros / 6.0d);
    }

    public void stop() {
        ScheduledFuture<?> scheduledFuture = this.future;
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            this.future = null;
        }
    }

    @Override
    public void run() {
        // Exceptions are swallowed because one escaping would stop all later runs of a fixed-rate
        // task.
        try {
            MidiDeviceHub midiDeviceHub = this.device;
            if (midiDeviceHub != null) {
                midiDeviceHub.sendTimingClock(this.portKey);
            }
        } catch (Exception e) {
        }
    }

    public void start() {
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(1);
        }
        this.future = executor.scheduleAtFixedRate(this, this.delay, this.clockPeriod, TimeUnit.MICROSECONDS);
    }

    public MetronomeScheduler(MidiDeviceHub device, int tempo, int delay, String portKey) {
        this.device = device;
        this.tempo = tempo;
        this.beatMicros = 60000000.0d / this.tempo;
        this.sixteenthMicros = this.beatMicros / 4.0d;
        this.clockPeriod = Math.round(this.sixteenthMicros / 6.0d);
        this.delay = delay;
        this.portKey = portKey;
    }
}
