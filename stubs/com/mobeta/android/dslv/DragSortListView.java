// Stand-in for com.mobeta.android.dslv.DragSortListView (its served AAR's classes can't be put on this build's class path):
// a ListView whose rows are dragged up or down to a new place (the row follows the finger) and swiped sideways to be removed.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class DragSortListView extends ListView {
    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    /** What draws the dragged row; here the row itself follows the finger. */
    public interface FloatViewManager {
    }

    private final int touchSlop;
    private DropListener dropListener;
    private RemoveListener removeListener;
    private boolean dragEnabled = true;
    private int fromPosition = INVALID_POSITION;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean swiping;

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    private View rowAt(int position) {
        return getChildAt(position - getFirstVisiblePosition());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            fromPosition = dragEnabled ? pointToPosition((int) ev.getX(), (int) ev.getY()) : INVALID_POSITION;
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
            swiping = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && fromPosition != INVALID_POSITION) {
            float dx = Math.abs(ev.getX() - downX);
            float dy = Math.abs(ev.getY() - downY);
            if (dropListener != null && dy > touchSlop && dy > dx) {
                dragging = true;
            } else if (removeListener != null && dx > touchSlop && dx > dy) {
                swiping = true;
            }
            if (dragging || swiping) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging && !swiping) {
            return super.onTouchEvent(ev);
        }
        View row = rowAt(fromPosition);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (row != null) {
                    if (dragging) {
                        row.setTranslationY(ev.getY() - downY);
                    } else {
                        row.setTranslationX(ev.getX() - downX);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (row != null) {
                    row.setTranslationX(0);
                    row.setTranslationY(0);
                }
                boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (up && dragging) {
                    int to = pointToPosition((int) downX, (int) ev.getY());
                    if (to == INVALID_POSITION) {
                        to = ev.getY() < downY ? getFirstVisiblePosition() : getLastVisiblePosition();
                    }
                    if (to != fromPosition) {
                        dropListener.drop(fromPosition, to);
                    }
                } else if (up && Math.abs(ev.getX() - downX) > getWidth() / 2f) {
                    removeListener.remove(fromPosition);
                }
                dragging = false;
                swiping = false;
                fromPosition = INVALID_POSITION;
                return true;
            default:
                return true;
        }
    }
}
