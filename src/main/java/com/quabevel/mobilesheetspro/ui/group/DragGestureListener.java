/*
 * Starts a drag-and-drop of a song from the editor's all-songs list. onDown records, in the
 * editor's shared pendingPosition, which data row the touch began on, or -1 outside the data rows.
 * onScroll then measures the movement since that down event. Once the movement is mostly
 * horizontal and past the editor's slop values, it starts a system drag whose clip carries the
 * song's index as plain text.
 */
package com.quabevel.mobilesheetspro.ui.group;

import android.content.ClipData;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.quabevel.mobilesheetspro.adapter.ComplexTitleListAdapter;
import com.quabevel.mobilesheetspro.adapter.SongEntry;
import com.quabevel.mobilesheetspro.database.Song;

class DragGestureListener extends GestureDetector.SimpleOnGestureListener
{
    final GroupEditor editor;

    DragGestureListener(GroupEditor editor)
    {
        this.editor = editor;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        int x = (int) e.getX();
        int y = (int) e.getY();

        int position = editor.allSongsList.pointToPosition(x, y);
        int headerOffset = editor.allSongsList.getHeaderViewsCount();
        int trailingOffset = editor.allSongsList.getFooterViewsCount();
        int total = editor.allSongsList.getCount();

        // Header and footer rows are not songs. With 1 header, 1 footer and 12 rows in total, only
        // positions 1 to 10 are kept.
        if (position == ListView.INVALID_POSITION || position < headerOffset || position >= total - trailingOffset)
        {
            editor.pendingPosition = -1;
            // Returns true in both cases, so the detector keeps delivering the rest of the
            // gesture.
            return true;
        }

        editor.pendingPosition = position;
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // The dragging check stops a second drag from starting while one is under way.
        if (editor.pendingPosition != -1 && !editor.dragging)
        {
            // Distances are measured from the first down event, not summed per scroll step.
            float dx = Math.abs(e2.getX() - e1.getX());
            float dy = Math.abs(e2.getY() - e1.getY());

            // initiate a drag if we have moved a minimum distance
            if (dx > editor.touchSlop)
            {
                ListView lv = editor.allSongsList;
                // getChildAt takes an index among visible children, so the adapter position is
                // shifted by the first visible position. A row scrolled off screen gives null, and
                // no drag starts.
                int visibleIndex = editor.pendingPosition - lv.getFirstVisiblePosition();
                View item = lv.getChildAt(visibleIndex);

                if (item != null)
                {
                    // Needs horizontal travel beyond dragSlopPx with vertical drift under
                    // swipeThresholdPx. For example, with those at 30 and 20, a move of dx 40 and
                    // dy 5 starts a drag, while dx 40 and dy 25 does not.
                    if ((dx > editor.dragSlopPx) && (dy < editor.swipeThresholdPx)) {
                        View.DragShadowBuilder myShadowBuilder = new View.DragShadowBuilder(item);
                        ComplexTitleListAdapter sa = (ComplexTitleListAdapter) editor.allSongsList.getAdapter();

                        SongEntry ve = sa.getItemAt(editor.pendingPosition);
                        Song song = (Song) ve.getSong();
                        if(song != null)
                        {
                            // Only the song's index travels in the clip, as text.
                            ClipData dragData = ClipData.newPlainText("Item", String.valueOf(song.index));
                            editor.allSongsList.startDrag(dragData, myShadowBuilder, null, 0);
                        }
                    }
                }
            }
        }

        // Returns false, so the scroll is not consumed here.
        return false;
    }
}
