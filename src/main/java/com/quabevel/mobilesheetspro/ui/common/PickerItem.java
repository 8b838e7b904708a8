package com.quabevel.mobilesheetspro.ui.common;

import android.graphics.drawable.Drawable;

/** One row of an ItemPickerDialog: an id, a label and an optional icon. */
public class PickerItem {
    public int id;
    String label = "";
    Drawable icon;
    boolean large;

    public PickerItem() {
    }

    public PickerItem(int id, String label, Drawable icon) {
        this.id = id;
        this.label = label;
        this.icon = icon;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setIconColor(int color) {
        if (icon != null) {
            icon.setTint(color);
        }
    }

    /** A large item shows its label in a larger text size. */
    public void setLarge(boolean large) {
        this.large = large;
    }
}
