package com.quabevel.mobilesheetspro.database;

import com.quabevel.mobilesheetspro.storage.IntList;

public class SongState {
    public long id = -1;
    public int state = 2;
    public int position = 0;
    public int offset = 0;
    public int retries = 0;
    public boolean dirty = false;
    public boolean visible = false;
    public boolean locked = false;
    public int level = 1;
    public IntList history = new IntList();
    public boolean pending = false;

    /**
     * Only this constructor reserves room for 10 history entries.
     */
    public SongState() {
        history.ensureCapacity(10);
    }

    /**
     * Copies only visible, locked, level and pending. Id, position, offset, retries, dirty and
     * history keep their own values.
     */
    public void copyFrom(SongState ss) {
        visible = ss.visible;
        locked = ss.locked;
        level = ss.level;
        pending = ss.pending;
    }

    @Override
    public SongState clone() {
        // history is copied element by element, so the clone does not share it.
        SongState ss = new SongState(id);
        ss.state = state;
        ss.position = position;
        ss.offset = offset;
        ss.retries = retries;
        ss.dirty = dirty;
        ss.visible = visible;
        ss.locked = locked;
        ss.level = level;
        ss.history.copyFrom(history);
        ss.pending = pending;
        return ss;
    }

    public SongState(long id) {
        this.id = id;
    }
}
