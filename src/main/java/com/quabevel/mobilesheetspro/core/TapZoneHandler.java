/*
 * Maps a single tap to an action by screen zone. Taps in the left quarter, the right quarter or
 * the middle, and within the top fifth or bottom fifth, fall into six zone indexes. The action
 * codes for these zones are loaded from the tap_actions preferences and passed to performAction.
 * Taps between 20% and 80% of the height match no zone and return false.
 */
package com.quabevel.mobilesheetspro.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.MotionEvent;

public class TapZoneHandler extends TouchHandler {
    final float smallZoneSize;
    final float largeZoneSize;
    final float density;
    final float sideZoneFraction = 0.25f;
    final float edgeZoneFraction = 0.2f;

    SparseIntArray tapActions = new SparseIntArray();

    boolean tapToTurnEnabled = true;
    boolean swipeToTurnEnabled = true;

    public TapZoneHandler(SheetController sheetController) {
        super(sheetController);
        DisplayMetrics metrics = new DisplayMetrics();
        controller.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;

        // Zone sizes come from the shorter screen side. For example, 1080x1920 gives 270 and 216.
        if (width < height) {
            smallZoneSize = width / 4.0f;
            largeZoneSize = width / 5.0f;
        } else {
            smallZoneSize = height / 4.0f;
            largeZoneSize = height / 5.0f;
        }

        density = metrics.density;
        loadTapActions();
    }

    /**
     * For example, at width 1000 and height 800, x < 250 is left and x > 750 is right, while y <
     * 160 is top and y > 640 is bottom. A tap at (100, 700) uses index 5.
     */
    public boolean handleTap(MotionEvent e, int width, int height) {
        float x = e.getX();
        float y = e.getY();

        if ( x < width*sideZoneFraction ) {
            // left side
            if ( y < height*edgeZoneFraction ) {
                return performAction(tapActions.get(0));
            } else if ( y > height - height*edgeZoneFraction ) {
                return performAction(tapActions.get(5));
            }
        } else if ( x > width - width*sideZoneFraction ) {
            // right side
            if ( y < height*edgeZoneFraction ) {
                return performAction(tapActions.get(2));
            } else if ( y > height - height*edgeZoneFraction ) {
                return performAction(tapActions.get(3));
            }
        } else {
            if ( y < height*edgeZoneFraction ) {
                return performAction(tapActions.get(1));
            } else if ( y > height - height*edgeZoneFraction ) {
                return performAction(tapActions.get(4));
            }
        }

        return false;
    }

    public float getDensity() {
        return density;
    }

    public float getSmallZoneSize() {
        return smallZoneSize;
    }

    public boolean getSwipeToTurnEnabled() {
        return swipeToTurnEnabled;
    }
    public boolean getTapToTurnEnabled() {
        return tapToTurnEnabled;
    }

    /**
     * Index 0 is top left, 1 is top, 2 is top right, 3 is bottom right, 4 is bottom and 5 is
     * bottom left. Indexes 6 and 7 hold the two- and three-finger taps. The map is cleared first
     * so a reload replaces every entry, and missing keys take the defaults shown.
     */
    public void loadTapActions() {
        tapActions.clear();
        SharedPreferences prefs = controller.getActivity().getSharedPreferences("tap_actions", Context.MODE_PRIVATE);
        tapActions.append(0, prefs.getInt("top_left", 1));
        tapActions.append(2, prefs.getInt("top_right", 2));
        tapActions.append(1, prefs.getInt("top", 0));
        tapActions.append(4, prefs.getInt("bottom", 4));
        tapActions.append(5, prefs.getInt("bottom_left", 0));
        tapActions.append(3, prefs.getInt("bottom_right", 13));
        tapActions.append(6, prefs.getInt("two_finger_tap", 21));
        tapActions.append(7, prefs.getInt("three_finger_tap", 17));
        tapToTurnEnabled = prefs.getBoolean("enable_tap_to_turn", true);
        swipeToTurnEnabled = prefs.getBoolean("enable_swipe_to_turn", true);
    }

    /**
     * SparseIntArray.get returns 0 for an index with no entry.
     */
    public int getTapAction(int pos) {
        return tapActions.get(pos);
    }
}
