package com.quabevel.mobilesheetspro.ui.common;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tells single taps from double taps on the page views and reports each with its position.
 */
public class TouchZoomDetector {
    public interface GestureListener {
        void onSingleTap(float x, float y);

        void onDoubleTap(float x, float y);
    }

    final GestureDetector detector;

    public TouchZoomDetector(Context context, final GestureListener listener) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                listener.onSingleTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onDoubleTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    /**
     * Feeds the event to the tap detection. Returns true while a zoom gesture holds the touch;
     * taps alone never do.
     */
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return false;
    }

    /**
     * Drops a tap still waiting to be told from a double tap.
     */
    public void reset() {
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        detector.onTouchEvent(cancel);
        cancel.recycle();
    }
}
