package com.quabevel.mobilesheetspro.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The row of the bar that holds the item views of one ActionMenu.
 */
public class FancyActionMenuView extends LinearLayout {
    ActionMenu menu;

    public FancyActionMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenu(ActionMenu menu) {
        this.menu = menu;
        menu.menuView = this;
    }

    /**
     * Lays the menu out again, after its items were enabled or disabled.
     */
    public void refresh() {
        if (menu != null)
            menu.getRoot().refreshMenu();
    }
}
