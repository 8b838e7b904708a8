/*
 * Plain data for one CheckedImageAdapter row: a label, an optional icon and a checked flag that
 * the adapter's checkbox listener updates.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.graphics.drawable.Drawable;

public class CheckedItem {
    boolean checked = false;
    Drawable icon = null;
    String text;

    public CheckedItem(String text, Drawable icon) {
        this.text = text;
        this.icon = icon;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getTextLength() {
        return text.length();
    }
}
