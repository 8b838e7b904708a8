// Stand-in for com.mobeta.android.dslv.DragSortListView (its served AAR's classes can't be put on this build's class path):
// a ListView whose rows are dragged up or down by their drag_handle view to a new place (the row follows the finger, and
// the list scrolls while it is held at the top or bottom edge), swiped sideways to be removed, or removed by a tap on their
// click_remove view. An up-or-down move elsewhere on a row scrolls the list.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Rect;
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
    /** The library's id click_remove, merged into the app's resources: the view of a row that a tap removes it by. */
    private final int removeId;
    /** The library's id drag_handle: the view of a row that a drag starts from. */
    private final int handleId;
    private DropListener dropListener;
    private RemoveListener removeListener;
    private boolean dragEnabled = true;
    private int fromPosition = INVALID_POSITION;
    private float downX;
    private float downY;
    private float grabY;
    private float lastX;
    private float lastY;
    private boolean dragging;
    private boolean swiping;
    private boolean removeTapped;
    private boolean onHandle;
    private View moved;
    private final Runnable edgeScroll = this::scrollAtEdge;

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        removeId = getResources().getIdentifier("click_remove", "id", context.getPackageName());
        handleId = getResources().getIdentifier("drag_handle", "id", context.getPackageName());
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

    /** Notes the row that a touch went down on; a row that can be dragged by this touch or swiped keeps it from the parents. */
    private void down(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        fromPosition = dragEnabled ? pointToPosition((int) downX, (int) downY) : INVALID_POSITION;
        dragging = false;
        swiping = false;
        onHandle = dropListener != null && onView(ev, handleId);
        View row = rowAt(fromPosition);
        grabY = row == null ? 0 : downY - row.getTop();
        if (row != null && (onHandle || removeListener != null) && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /** Whether this move starts a drag (up or down, from the handle) or a swipe (sideways); the list's own handling ends. */
    private boolean starts(MotionEvent ev) {
        if (fromPosition == INVALID_POSITION || dragging || swiping) {
            return false;
        }
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        dragging = onHandle && dy > touchSlop && dy > dx;
        swiping = removeListener != null && dx > touchSlop && dx > dy;
        if (dragging || swiping) {
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        return dragging || swiping;
    }

    /** Whether the touch is on the view with this id (REMOVE or the handle) of the row it went down on. */
    private boolean onView(MotionEvent ev, int id) {
        View row = rowAt(fromPosition);
        View view = row == null ? null : row.findViewById(id);
        if (view == null || !view.isShown()) {
            return false;
        }
        Rect bounds = new Rect(0, 0, view.getWidth(), view.getHeight());
        offsetDescendantRectToMyCoords(view, bounds);
        return bounds.contains((int) ev.getX(), (int) ev.getY());
    }

    /** Moves the dragged or swiped row under the finger, putting back a view that no longer shows it. */
    private void follow() {
        View row = rowAt(fromPosition);
        if (row != moved) {
            settle();
            moved = row;
        }
        if (row != null && dragging) {
            row.setTranslationY(lastY - grabY - row.getTop());
        } else if (row != null) {
            row.setTranslationX(lastX - downX);
        }
    }

    private void settle() {
        if (moved != null) {
            moved.setTranslationX(0);
            moved.setTranslationY(0);
            moved = null;
        }
    }

    /** While a drag is held in the top or bottom sixth of the list, the list scrolls that way. */
    private void scrollAtEdge() {
        int edge = getHeight() / 6;
        int step = lastY < edge ? -touchSlop : lastY > getHeight() - edge ? touchSlop : 0;
        if (dragging && step != 0 && canScrollList(step)) {
            scrollListBy(step);
            follow();
            postOnAnimation(edgeScroll);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            down(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && starts(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // No view of the row took the touch: the list's own drag, swipe or REMOVE tap starts here.
            down(ev);
            removeTapped = removeListener != null && onView(ev, removeId);
        } else if (action == MotionEvent.ACTION_MOVE && starts(ev)) {
            removeTapped = false;
        }
        if (!dragging && !swiping) {
            if (!removeTapped) {
                return super.onTouchEvent(ev);
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                removeTapped = false;
                if (action == MotionEvent.ACTION_UP && onView(ev, removeId)) {
                    removeListener.remove(fromPosition);
                }
            }
            return true;
        }
        lastX = ev.getX();
        lastY = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                follow();
                removeCallbacks(edgeScroll);
                scrollAtEdge();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                settle();
                removeCallbacks(edgeScroll);
                boolean up = action == MotionEvent.ACTION_UP;
                if (up && dragging && getChildCount() > 0) {
                    // The row under the finger, the first one above it or the last one below it.
                    int to = getFirstVisiblePosition();
                    for (int i = 0; i < getChildCount() - 1 && lastY >= getChildAt(i).getBottom(); i++) {
                        to++;
                    }
                    if (to != fromPosition) {
                        dropListener.drop(fromPosition, to);
                    }
                } else if (up && swiping && Math.abs(lastX - downX) > getWidth() / 2f) {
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
