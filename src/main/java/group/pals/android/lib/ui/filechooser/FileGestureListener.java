package group.pals.android.lib.ui.filechooser;

import java.util.Collections;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes.SelectionMode;

/**
 * Gestures on the file list: a double tap picks a file, and a mostly horizontal fling marks an
 * item.
 */
class FileGestureListener extends GestureDetector.SimpleOnGestureListener {

    final FileChooserActivity activity;

    FileGestureListener(FileChooserActivity act) {
        activity = act;
    }

    /**
     * Returns the list item at the specified (x, y) position.
     *
     * @param x position x
     * @param y position y
     * @return the list item at the specified (x, y) position, or
     * {@code null} if there is none.
     */
    private Object getItemAtPoint(float x, float y) {
        int position = getChildIndexAtPoint(x, y);
        if (position < 0)
            return null;
        // The child index counts from the first visible row, so it is offset to get the adapter
        // position. For example, child 2 with first visible position 10 gives item 12.
        return activity.fileListView.getItemAtPosition(activity.fileListView
                .getFirstVisiblePosition() + position);
    }

    /**
     * <p>
     * Returns the index of the visible child view which contains the
     * specified (x, y) position.
     * </p>
     *
     * @param x position x
     * @param y position y
     * @return the index of the visible child view which contains the
     * specified (x, y) position, or -1 if there is none.
     */
    private int getChildIndexAtPoint(float x, float y) {
        final Rect r = new Rect();

        final int count = activity.fileListView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = activity.fileListView.getChildAt(i);
            child.getHitRect(r);
            if (r.contains((int) x, (int) y))
                return i;
        }
        return -1;
    }

    /**
     * <p>
     * Returns a file item at the specified motion point.
     * </p>
     *
     * @param me a motion event
     * @return a file item at the specified motion point.
     */
    private FileItem getFileItemAt(MotionEvent me) {
        Object item = getItemAtPoint(me.getX(), me.getY());
        if (item != null && item instanceof FileItem) {
            return (FileItem) item;
        }
        return null;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // A double tap acts only when doubleTapToChoose is on and advanced selection is off.
        if (!activity.doubleTapToChoose)
            return false;

        if (activity.advancedSelection)
            return false;

        FileItem fi = getFileItemAt(e);
        // double tap confirms the selected file
        if (fi == null)
            return false;

        // require files only
        if (fi.getFile().isDirectory()
                && SelectionMode.FilesOnly.equals(activity.fileProvider.getSelectionMode())) {
            return false;
        }

        // In a save dialog, a double-tapped file becomes the target name and is confirmed at once;
        // directories are ignored.
        if (activity.saveDialog) {
            if (!fi.getFile().isFile())
                return false;
            activity.txtFileName.setText(fi.getFile().getName());
            activity.confirmSaveAs(fi.getFile().getName());
            return true;
        } else if (activity.canSelect(fi)) {
            activity.returnSelectedFiles(Collections.singletonList(fi.getFile()));
            return true;
        }

        // True is returned even when canSelect refuses, so the tap is still consumed.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // no action on long press
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // Any exception here is swallowed, and the fling is reported as not handled.
        try {
            // A fling counts only if it moves under 19 px vertically and over 80 px horizontally,
            // at more than 200 px/s horizontally. For example, dx 120, dy 10 and vx 500 qualifies;
            // dy 25 does not.
            if (Math.abs(e1.getY() - e2.getY()) < 19.0F
                    && Math.abs(e1.getX() - e2.getX()) > 80.0F
                    && Math.abs(velocityX) > 200.0F) {
                Object item = getItemAtPoint(e1.getX(), e1.getY());
                if (item != null && item instanceof FileItem) {
                    // swipe from left to right, mark this item
                    ((FileItem) item).setMarked(true);
                    activity.fileAdapter.notifyDataSetChanged();
                    activity.onItemSwiped((FileItem) item);
                }
                // False is returned even after marking, so the fling is not reported as consumed.
                return false;
            }
        } catch (Exception e) {
            // nothing
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }
}
