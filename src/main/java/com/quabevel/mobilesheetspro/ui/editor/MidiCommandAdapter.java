/*
 * An ArrayAdapter of strings whose rows are enabled or disabled according to a separately supplied
 * list of MidiTrigger entries: a row is enabled only when that list has a non-null trigger at the
 * same position. setItems must be called before any row is queried for its enabled state.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.quabevel.mobilesheetspro.database.MidiTrigger;

import java.util.ArrayList;

public class MidiCommandAdapter extends ArrayAdapter<String> {

    ArrayList<MidiTrigger> items;

    public MidiCommandAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public void setItems(ArrayList<MidiTrigger> items) {
        this.items = items;
    }

    @Override
    public boolean isEnabled(int position) {
        return (position < items.size() && items.get(position) != null);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
}
