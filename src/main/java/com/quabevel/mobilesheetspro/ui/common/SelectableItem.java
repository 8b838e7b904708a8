package com.quabevel.mobilesheetspro.ui.common;

/** A value with a checked flag, as a multi-choice list shows it. Its label is the value's text. */
public class SelectableItem<T> {
    final T value;
    boolean checked;

    public SelectableItem(T value) {
        this(value, false);
    }

    public SelectableItem(T value, boolean checked) {
        this.value = value;
        this.checked = checked;
    }

    public T getValue() {
        return value;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
