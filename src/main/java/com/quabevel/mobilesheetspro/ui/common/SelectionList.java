/*
 * Turns a list of SelectableItems into the two parallel arrays a multi-choice dialog takes, labels
 * and checked flags, and back into the values that are checked. Index i of each array is item i of
 * the list, so setSelected can write a dialog's tick at index i straight back.
 */
package com.quabevel.mobilesheetspro.ui.common;

import java.util.ArrayList;

/** The items of a multi-choice spinner, with their labels and checked flags as a dialog takes them. */
public class SelectionList<T> extends ArrayList<SelectableItem<T>> {
    public String[] getItems() {
        String[] labels = new String[size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = get(i).toString();
        }
        return labels;
    }

    public boolean[] getSelection() {
        boolean[] checked = new boolean[size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = get(i).isChecked();
        }
        return checked;
    }

    public void setSelected(int index, boolean checked) {
        get(index).setChecked(checked);
    }

    /**
     * Keeps list order. An empty list, or one with nothing checked, gives an empty list.
     */
    public ArrayList<T> getCheckedValues() {
        ArrayList<T> values = new ArrayList<>();
        for (SelectableItem<T> item : this) {
            if (item.isChecked()) {
                values.add(item.getValue());
            }
        }
        return values;
    }

    /**
     * Builds new items over the same value objects, so later setChecked calls on either list leave
     * the other list's flags alone.
     */
    public void copyFrom(SelectionList<T> other) {
        clear();
        for (SelectableItem<T> item : other) {
            add(new SelectableItem<>(item.getValue(), item.isChecked()));
        }
    }
}
