package com.quabevel.mobilesheetspro.ui.common;

import android.graphics.drawable.Drawable;

/** One row of an ItemPickerDialog: an id, a label and an optional icon. */
public class PickerItem {
    public int id;
    String label = "";
    Drawable icon;
    int iconColorResId;
    boolean large;
    boolean selectable = true;

    public PickerItem() {
    }

    public PickerItem(int id, String label, Drawable icon) {
        this.id = id;
        this.label = label;
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /** The colour (a colour resource) that the list tints the icon with, as TintableImageButton does. */
    public void setIconColor(int colorResId) {
        iconColorResId = colorResId;
    }

    /** An item that is not selectable shows but can't be picked. */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /** A large item shows its label in a larger text size. */
    public void setLarge(boolean large) {
        this.large = large;
    }
}
