package com.quabevel.mobilesheetspro.database;

import com.quabevel.mobilesheetspro.storage.IntList;

/**
 * The metronome settings of a song (a MetronomeSettings row) with its tempo per page.
 */
public class SongState {
    public long id = -1;
    public int sig1 = 2;
    public int sig2 = 0;
    public int subdivision = 0;
    public int soundFx = 0;
    public boolean accentFirst = false;
    public boolean autoStart = false;
    public boolean countIn = false;
    public int numberCount = 1;
    public IntList tempos = new IntList();
    public boolean autoTurn = false;

    /**
     * Only this constructor reserves room for 10 tempos entries.
     */
    public SongState() {
        tempos.ensureCapacity(10);
    }

    /**
     * Copies only autoStart, countIn, numberCount and autoTurn. Id, sig1, sig2, subdivision,
     * soundFx, accentFirst and tempos keep their own values.
     */
    public void copyFrom(SongState ss) {
        autoStart = ss.autoStart;
        countIn = ss.countIn;
        numberCount = ss.numberCount;
        autoTurn = ss.autoTurn;
    }

    @Override
    public SongState clone() {
        // tempos is copied element by element, so the clone does not share it.
        SongState ss = new SongState(id);
        ss.sig1 = sig1;
        ss.sig2 = sig2;
        ss.subdivision = subdivision;
        ss.soundFx = soundFx;
        ss.accentFirst = accentFirst;
        ss.autoStart = autoStart;
        ss.countIn = countIn;
        ss.numberCount = numberCount;
        ss.tempos.copyFrom(tempos);
        ss.autoTurn = autoTurn;
        return ss;
    }

    public SongState(long id) {
        this.id = id;
    }
}
