/*
 * Gesture callbacks for TabOrderPreference's list. onDown records which item the touch began on,
 * or -1 for headers, footers and empty space, and onScroll starts a platform drag of that item
 * once the horizontal movement exceeds both touchSlop and minDragDistance. The state is kept in
 * the preference's draggedPosition field, so onDown must run before onScroll for each gesture.
 */
package com.quabevel.mobilesheetspro.preference;

import android.content.ClipData;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

class TabOrderDragListener extends GestureDetector.SimpleOnGestureListener {
    final TabOrderPreference preference;

    TabOrderDragListener(TabOrderPreference pref) {
        preference = pref;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        int pos = preference.listView.pointToPosition(x, y);
        int numHeaders = preference.listView.getHeaderViewsCount();
        int numFooters = preference.listView.getFooterViewsCount();
        int count = preference.listView.getCount();

        // Only adapter rows count. Example: count 10 with one header and one footer leaves
        // positions 1 to 8 draggable; 0 and 9 give -1.
        if (pos == ListView.INVALID_POSITION || pos < numHeaders || pos >= count - numFooters)
            preference.draggedPosition = -1;
        else
            preference.draggedPosition = pos;

        // Returns true to mark the down event as consumed.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (preference.draggedPosition != -1 && !preference.dragging) {
            // horizontal movement beyond the touch slop may start a drag
            float delta = Math.abs(e2.getX() - e1.getX());
            if (delta > preference.touchSlop) {
                // Converts the adapter position into a child index among the visible rows.
                // Example: position 5 with first visible 3 gives child 2. A row scrolled out of
                // view gives null, and then no drag starts.
                View child = preference.listView.getChildAt(preference.draggedPosition - preference.listView.getFirstVisiblePosition());
                if (child != null) {
                    if (delta > preference.minDragDistance) {
                        // start a drag with the item at draggedPosition
                        View.DragShadowBuilder shadow = new View.DragShadowBuilder(child);
                        // The drop target gets the dragged position as plain text in the clip
                        // data.
                        ClipData data = ClipData.newPlainText("Item", String.valueOf(preference.draggedPosition));

                        preference.listView.startDrag(data, shadow, null, 0);
                    }
                }
            }
        }

        // Returns false so the scroll is not consumed by this listener.
        return false;
    }
}
