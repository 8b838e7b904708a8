package com.quabevel.mobilesheetspro.ui.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

/**
 * Keeps where the user left a popup panel, in the shared preferences of the given name, and puts
 * the panel back there on restore.
 */
public class PanelSettings implements AnchoredPopup.MoveListener {
    final SharedPreferences prefs;
    final AnchoredPopup popup;
    float x, y;
    boolean restoring = false;

    public PanelSettings(Context context, AnchoredPopup popup, String prefsName) {
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.popup = popup;
        popup.setListener(this);
    }

    /** Moves the panel to its saved place, if it has one. */
    public void restore() {
        if (prefs.contains("panel_x")) {
            restoring = true;
            popup.setPosition(prefs.getFloat("panel_x", 0), prefs.getFloat("panel_y", 0));
            restoring = false;
        }
    }

    @Override
    public void onMoveStart(AnchoredPopup pp) {
    }

    @Override
    public void onMove(AnchoredPopup pp, float newX, float newY, MotionEvent ev) {
        x = newX;
        y = newY;
    }

    @Override
    public void onMoveEnd(AnchoredPopup pp) {
        if (!restoring) {
            prefs.edit().putFloat("panel_x", x).putFloat("panel_y", y).apply();
        }
    }
}
