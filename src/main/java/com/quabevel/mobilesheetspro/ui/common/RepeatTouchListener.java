/*
 * Makes an ImageButton auto-repeat while it is held. A press calls onPress and, when repeatDelay
 * is positive, starts a worker thread that waits five delays and then sends one message per delay
 * carrying a rising count, which the handler turns into onRepeat. Release calls onRelease. The
 * shared repeating flag ends the loop, and an interrupt cuts a pending sleep short. With
 * repeatDelay 100, onRepeat gets 1 about 500 ms after the press, then 2, 3 and so on every 100 ms.
 */
package com.quabevel.mobilesheetspro.ui.common;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * Class for creating a tutton that continually
 * fires as the finger is pressed and held
 */
public class RepeatTouchListener implements View.OnTouchListener {
    public interface RepeatListener {
        void onPress(ImageButton btn);
        void onRepeat(ImageButton btn, int numRepeats);
        void onRelease(ImageButton btn);
    }

    /**
     * Created in the constructor with the no-argument Handler constructor, so onRepeat runs on the
     * Looper of the thread that built the listener, not on the worker thread.
     */
    private static class RepeatHandler extends Handler {
        RepeatTouchListener owner = null;

        public RepeatHandler(RepeatTouchListener owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.what holds the value sent in startRepeat, which is the repeat count, and it is
            // passed on unchanged.
            if (owner.listener != null) {
                owner.listener.onRepeat(owner.button, msg.what);
            }
        }
    }

    ImageButton button = null;
    int repeatDelay = 100;
    RepeatListener listener = null;
    boolean repeating = false;
    RepeatHandler handler = null;
    Thread repeatThread = null;

    public RepeatTouchListener(RepeatListener listener, ImageButton button, int repeatDelay) {
        this.listener = listener;
        this.button = button;
        this.repeatDelay = repeatDelay;
        handler = new RepeatHandler(this);
        if (button != null) {
            button.setOnTouchListener(this);
        }
    }

    private void startRepeat() {
        repeatThread = new Thread(() -> {
            // pause a little before continuing repeat
            try {
                // An interrupt during this first wait ends the thread before any repeat is sent.
                repeatThread.sleep(repeatDelay * 5);
            } catch (Exception e) {
                return;
            }
            int numRepeats = 0;

            while (repeating) {
                if (listener != null) {
                    handler.sendEmptyMessage(++numRepeats);
                }
                try {
                    repeatThread.sleep(repeatDelay);
                } catch (Exception e) {
                    break;
                }
            }
        });

        repeatThread.start();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int event_action = event.getAction();
        if (v == button) {
            if (event_action == MotionEvent.ACTION_DOWN) {
                // A leftover thread from an earlier press is stopped first, so that only one loop
                // sends counts.
                if (repeatThread != null && repeatThread.isAlive()) {
                    repeating = false;
                    repeatThread.interrupt();
                }

                repeating = true;
                if (listener != null) {
                    listener.onPress(button);
                }

                // A delay of zero or less turns repeating off, so only onPress and onRelease fire.
                if (repeatDelay > 0) {
                    startRepeat();
                }
            } else if (event_action == MotionEvent.ACTION_UP) {
                // Release only clears the flag; the thread notices after its current sleep and
                // exits.
                repeating = false;
                if (listener != null) {
                    listener.onRelease(button);
                }
            } else if (event_action == MotionEvent.ACTION_OUTSIDE || event_action == MotionEvent.ACTION_CANCEL) {
                // the finger left the button or the gesture was cancelled, so stop repeating
                if (repeatThread != null && repeatThread.isAlive()) {
                    // Here the repeat stops without any onRelease call.
                    repeating = false;
                    repeatThread.interrupt();
                }
            }
            return true;
        }

        return false;
    }
}
