/*
 * Runs a floating panel with a close button and four arrow buttons that nudge the selected
 * annotations while an arrow is held. A touch-down on an arrow with a non-empty selection sets
 * that arrow's held flag and submits a task to activity.executor. The task moves the selection one
 * unit about every 50 ms until touch-up or cancel clears the flag, then posts the total offset to
 * activity.handler. The held flags are volatile because touch handling writes them on one thread
 * while the executor task reads them on another. bindListeners must run before the buttons
 * respond.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.ui.views.AnchoredPopup;
import com.quabevel.mobilesheetspro.ui.views.PanelSettings;

import java.util.concurrent.RejectedExecutionException;

public class NudgePanel extends AnchoredPopup implements View.OnClickListener, View.OnTouchListener {
	ImageButton closeButton = null;
	AnnotationsActivity activity;
	ImageButton leftButton = null;
	ImageButton rightButton = null;
	ImageButton downButton = null;
	ImageButton upButton = null;
	volatile boolean upHeld = false;
	volatile boolean downHeld = false;
	volatile boolean rightHeld = false;
	volatile boolean leftHeld = false;

	PanelSettings settings;

	public NudgePanel(AnnotationsActivity activity) {
		super(activity,
				ViewIds.floatingNudgeLayout,
				ViewIds.nudgeMoveButton);

		this.activity = activity;
		closeButton = (ImageButton) view.findViewById(ViewIds.nudgeCloseButton);
		leftButton = (ImageButton) view.findViewById(ViewIds.btnLeftArrow);
		rightButton = (ImageButton) view.findViewById(ViewIds.btnRightArrow);
		upButton = (ImageButton) view.findViewById(ViewIds.btnUpArrow);
		downButton = (ImageButton) view.findViewById(ViewIds.btnDownArrow);

		settings = new PanelSettings(activity, this, "annotation_settings_nudge");
	}

	public void applyPreferences(SharedPreferences prefs) {
		settings.restore();
	}

	/**
	 * Returns at once, since the work runs on the executor; if the executor refuses the task, the
	 * exception is swallowed and no nudge happens.
	 */
	public void repeatNudge(final ImageButton buttonPressed) {
		try {
			activity.executor.execute(() -> {
				// Direction of one nudge step
				float xdir = 1;
				float ydir = -1;

				// Every branch sets both components to one unit per step, with up as negative y; a
				// button that matches none gets (0, 0).
				if (buttonPressed == leftButton) {
					xdir = -1;
					ydir = 0;
				} else if (buttonPressed == rightButton) {
					xdir = 1;
					ydir = 0;
				} else if (buttonPressed == upButton) {
					xdir = 0;
					ydir = -1;
				} else if (buttonPressed == downButton) {
					xdir = 0;
					ydir = 1;
				} else {
					xdir = 0;
					ydir = 0;
				}

				// The view is read once, so the whole nudge applies to the view that was active
				// when it began; with no view, the task ends without moving anything or posting a
				// message.
				final AnnotationsActivity.DrawingView activedView = activity.drawingView;
				if (activedView == null) return;
				final AnnotationsActivity.DrawingView sv = activedView;

				activity.beginNudge(0, 0, activedView);

				float currentX = 0;
				float currentY = 0;

				// Keeps moving until ACTION_UP or ACTION_CANCEL clears the flag. An unmatched button
				// never enters the loop and reports (0, 0).
				while ((buttonPressed == leftButton && leftHeld) ||
						(buttonPressed == rightButton && rightHeld) ||
						(buttonPressed == upButton && upHeld) ||
						(buttonPressed == downButton && downHeld)) {
					// The offsets accumulate, so moveSelection receives the total since beginNudge
					// rather than one step: after three steps right it gets (3, 0).
					currentX += xdir;
					currentY += ydir;

					activity.moveSelection(currentX, currentY, activedView);

					// An interrupt during the sleep ends the loop, but the total is still reported
					// below.
					try {
						sv.notifyChanged();
						Thread.sleep(50);
					} catch (InterruptedException e) {
						break;
					}
				}

				// Report the total offset to the activity's handler
				Message msg = Message.obtain();
				msg.what = 10;
				// getData creates the message's Bundle if it has none, so the x and y values put
				// into it travel with msg.
				Bundle data = msg.getData();
				data.putFloat("x", currentX);
				data.putFloat("y", currentY);
				activity.handler.sendMessage(msg);
			});
		} catch (RejectedExecutionException e) {
		}
	}

	/**
	 * The arrows use touch listeners because a nudge needs both the press and the release.
	 */
	public void bindListeners() {
		closeButton.setOnClickListener(this);
		leftButton.setOnTouchListener(this);
		rightButton.setOnTouchListener(this);
		upButton.setOnTouchListener(this);
		downButton.setOnTouchListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == closeButton)
			hideWithKeyboard();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While the activity is locked, every touch is left unhandled here.
		if (activity.state.locked)
			return false;

		// Touches on the inherited button go to AnchoredPopup's own handling.
		if (v == button)
			return super.onTouch(v, event);

		// A nudge starts only with a non-empty selection, but ACTION_UP or ACTION_CANCEL below
		// clears the flag regardless.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v == leftButton && activity.selectedAnnotations.size() > 0) {
				leftHeld = true;
				repeatNudge(leftButton);
			} else if (v == rightButton && activity.selectedAnnotations.size() > 0) {
				rightHeld = true;
				repeatNudge(rightButton);
			} else if (v == upButton && activity.selectedAnnotations.size() > 0) {
				upHeld = true;
				repeatNudge(upButton);
			} else if (v == downButton && activity.selectedAnnotations.size() > 0) {
				downHeld = true;
				repeatNudge(downButton);
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (v == leftButton)
				leftHeld = false;
			else if (v == rightButton)
				rightHeld = false;
			else if (v == upButton)
				upHeld = false;
			else if (v == downButton)
				downHeld = false;


		}

		// Returning false leaves the event unconsumed, so the button's own touch handling still
		// runs.
		return false;
	}
}
