/*
 * Builds one removable item: a text label with a delete button, inflated into this layout, plus a
 * selected state shown by swapping the content background. select() takes focus and shows the soft
 * keyboard so that key events reach onKeyUp, and losing focus deselects. While the item is
 * selected, Enter, Del and Forward Del report a keyboard delete, and the left and right DPad keys
 * ask the listener for the previous or next item. A finished touch on the delete button reports a
 * delete from touch.
 */
package com.quabevel.mobilesheetspro.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.storage.ViewUtils;

public class RemovableItemView extends LinearLayout implements View.OnTouchListener, View.OnFocusChangeListener {

	public interface RemovableItemListener {
		void onDelete(RemovableItemView item, boolean fromKeyboard);
		void onPrevious(RemovableItemView item);
		void onNext(RemovableItemView item);
	}

	LinearLayout contentLayout;
	TextView textView;
	TextView deleteButton;
	RemovableItemListener listener;
	boolean selected = false;
	Drawable selectedBackground;
	Drawable normalBackground;

	protected void init(Context context) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (layoutInflater != null) {
			layoutInflater.inflate(LayoutIds.auto_complete_removable_item, this);

			contentLayout = findViewById(ViewIds.root);
			textView = findViewById(ViewIds.tvText);
			deleteButton = findViewById(ViewIds.btnDelete);
			deleteButton.setOnTouchListener(this);
			this.setOnFocusChangeListener(this);
			// The inflated background is kept so that deselect can restore it after the selected
			// drawable has replaced it.
			normalBackground = contentLayout.getBackground();
			selectedBackground = ContextCompat.getDrawable(context, DrawableIds.border_rem_item_selected);
		}
	}

	public RemovableItemView(Context context) {
		super(context);
		init(context);
	}

	public RemovableItemView(Context context, RemovableItemListener listener, String text) {
		this(context);
		this.listener = listener;
		textView.setText(text);

		// in order to handle Enter, DPad and DEL keys
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void select() {
		// Calls made while the item is already selected do nothing, so focus and the keyboard are
		// requested once per selection.
		if (!selected) {
			selected = true;
			ViewUtils.setViewBackgroundDrawable(contentLayout, selectedBackground);
			this.requestFocus();
			InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
			}
		}
	}

	public void deselect() {
		if (selected) {
			ViewUtils.setViewBackgroundDrawable(contentLayout, normalBackground);
			selected = false;
		}
	}

	public void onFocusChange(View v, boolean hasFocus) {
		// Deselecting on focus loss stops keyboard keys from deleting an item the user has moved
		// away from.
		if (selected && !hasFocus) {
			deselect();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// An unselected item, or one without a listener, passes every key to the default handling.
		if (selected && listener != null) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DEL:
				case KeyEvent.KEYCODE_FORWARD_DEL:
					listener.onDelete(this, true);
					return true;

				case KeyEvent.KEYCODE_DPAD_LEFT:
					listener.onPrevious(this);
					return true;

				case KeyEvent.KEYCODE_DPAD_RIGHT:
					listener.onNext(this);
					return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == deleteButton) {
			final int action = event.getAction();
			// The button turns red while pressed. Release restores its color and deletes, while a
			// cancelled gesture only restores the color.
			if (action == MotionEvent.ACTION_DOWN) {
				deleteButton.setTextColor(Color.RED);
			}
			else if (action == MotionEvent.ACTION_UP) {
				deleteButton.setTextColor(0xFF3D6788);
				if (listener != null) {
					listener.onDelete(this, false);
				}
			}
			else if (action == MotionEvent.ACTION_CANCEL) {
				deleteButton.setTextColor(0xFF3D6788);
			}
		}
		// The event is never consumed, so the button's own touch handling still runs.
		return false;
	}
}
