/*
 * Backs a reorderable list of SongEntry rows that show a 1-based number, a title and, optionally,
 * a caption. In edit mode, tapping the number swaps it for an EditText so the user can type a new
 * position. getView inflates each row once and caches its child views in a ViewHolder, which is
 * also tagged on the number views so listeners can find their row. The touch listener stores the
 * row's shown number in pendingNumber. commitNumberEdit, triggered by Done/Next or an Enter
 * key-down, compares the typed number with it and reports a 0-based move to the
 * OnItemMoveListener.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.ArrayList;

public class DraggableItemAdapter extends BaseAdapter
{
    protected ArrayList<SongEntry> items;
    protected LayoutInflater inflater;
    /**
     * Default only; the constructor always overwrites it. Every getView call applies it to the
     * title and number, and a scaled value to the caption.
     */
    protected float textSize = 18;
    /**
     * Fixed at construction, so every row, new or recycled, comes from the same layout.
     */
    protected int layoutResId = 0;

    boolean showCaption = true;
    /**
     * Row painted with HighlightListItem.highlightColor; -1 matches no row that getView binds.
     */
    int highlightPosition = -1;
	/**
	 * Number shown on the row whose edit was last opened, or 0 if that text did not parse. It is
	 * one field for the whole adapter, so a commit always compares against the last row tapped.
	 */
	int pendingNumber = -1;
	boolean editMode = false;

    static class ViewHolder
    {
        TextView titleView;
        TextView numberView;
        TextView captionView;
        EditText numberEdit;
        Drawable defaultBackground;
        /**
         * Adapter position last bound to this row, refreshed on every getView.
         */
        int position = 0;
    }

    public interface OnItemMoveListener {
		void onItemMoved(int from, int to);
    }

    OnItemMoveListener moveListener;
    InputMethodManager inputMethodManager;

    public DraggableItemAdapter(Context context, ArrayList<SongEntry> items, float size, boolean caption,
                                OnItemMoveListener moveListener) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        textSize = size;
        showCaption = caption;
        // With a caption the caption layout is used; otherwise the numbered black layout.
        layoutResId =  showCaption ? LayoutIds.draggable_title_adapter_remove : LayoutIds.numbered_item_drag_remove_black;
        this.moveListener = moveListener;
		// The result may be null; the touch listener checks it before showing the keyboard.
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }


    /**
     * Both listeners read editMode when an event arrives, so toggling it takes effect without
     * rebinding rows.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Out-of-range positions give null instead of throwing.
     */
    public Object getItem(int position) {
        if(position >= 0 && position < items.size())
            return items.get(position);
        return null;
    }

    /**
     * The id is the position, so a row's id changes after it is moved.
     */
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);

            // Creates a ViewHolder and stores references to the child views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(ViewIds.text);
            holder.numberView = (TextView) convertView.findViewById(ViewIds.number);
			// The EditText is only looked up when a move listener exists; without it, numbers
			// cannot be edited.
			if (moveListener != null)
				holder.numberEdit = (EditText)convertView.findViewById(ViewIds.editNumber);
            if(showCaption)
                holder.captionView = (TextView) convertView.findViewById(ViewIds.list_complex_caption);

            if (moveListener != null) {
                if (holder.numberView != null) {
                    // The holder is tagged on the number views so a listener can reach its row's
                    // other views from the view it receives.
                    holder.numberView.setTag(holder);

                }
                if (holder.numberEdit != null)
                    holder.numberEdit.setTag(holder);

				if (holder.numberEdit != null && holder.numberView != null) {
					// In edit mode every touch is consumed so that ACTION_UP arrives here, and
					// only ACTION_UP opens the editor. Outside edit mode the touch is passed on to
					// the list.
					holder.numberView.setOnTouchListener((view, motionEvent) -> {
						if (editMode) {

							if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
								// Switch to the edit view
								Object obj = view.getTag();
								if(obj == null)
								    return false;

								ViewHolder v = (ViewHolder)obj;
								v.numberEdit.setVisibility(View.VISIBLE);
								v.numberView.setVisibility(View.GONE);
								v.numberEdit.setText(v.numberView.getText());
								v.numberEdit.selectAll();
								v.numberEdit.requestFocus();
								if (inputMethodManager != null)
									inputMethodManager.showSoftInput(v.numberEdit, InputMethodManager.SHOW_FORCED);

								// The shown text becomes pendingNumber. For example, a row showing
								// "3" gives 3, and unparsable text gives 0.
								pendingNumber = AppUtils.parseIntOrDefault(v.numberView.getText().toString(), 0);
							}
							return true;
						}

						return false;
					});


					// Soft keyboards send a null event with Done or Next. A hardware Enter sends
					// IME_NULL with a KeyEvent, and only its ACTION_DOWN commits; its ACTION_UP is
					// consumed so the same key does not commit twice.
					holder.numberEdit.setOnEditorActionListener((view, actionId, event) -> {
						if (editMode) {

							if(event == null)
							{
								if(actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_NEXT)
									return false;
							}
							else
							{
								if(actionId != EditorInfo.IME_NULL)
									return false;

								if(event.getAction() != KeyEvent.ACTION_DOWN)
								{
									return true;
								}
							}

							commitNumberEdit(view);
							return true;
						}

						return false;
					});
				}
            }

            // The inflated background is kept so a recycled, highlighted row can be restored
            // later.
            holder.defaultBackground = convertView.getBackground();

            // Bind the data efficiently with the holder.
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the child views.
            holder = (ViewHolder) convertView.getTag();
        }

        // A negative position clears the title and caption instead of reading items.
        if(position >= 0) {
            SongEntry entry = items.get(position);
            holder.titleView.setText(entry.getTitle());
            if(showCaption && holder.captionView != null)
                holder.captionView.setText(entry.getCaption());
        }
        else {
            holder.titleView.setText("");
            if(showCaption && holder.captionView != null)
                holder.captionView.setText("");
        }
        // Numbers are 1-based, so position 0 shows "1".
        holder.numberView.setText(String.valueOf(position+1));

        holder.titleView.setTextColor(Color.BLACK);
        holder.titleView.setTextSize(textSize);
        holder.numberView.setTextSize(textSize);
        if(holder.captionView != null) {
            // The caption is 13/16 of the title size; for example, 18 gives 14.625.
            holder.captionView.setTextSize(textSize * 0.8125f);
            if(showCaption)
                holder.captionView.setTextColor(Color.BLACK);
        }

        holder.position = position;

        // The background is only reset when it differs from the saved default, which undoes a
        // highlight left on a recycled row.
        if(highlightPosition == position)
            convertView.setBackgroundColor(HighlightListItem.highlightColor);
        else if(convertView.getBackground() != holder.defaultBackground)
            convertView.setBackgroundDrawable(holder.defaultBackground);
        
		return convertView;
    }

	
	/**
	 * v is the EditText, whose tag is its row's holder. Unparsable text gives -1, which blocks a
	 * move. For example, pendingNumber 3 with a typed 5 calls onItemMoved(2, 4). The EditText is
	 * hidden again whether or not a move happened.
	 */
	void commitNumberEdit(View v) {
		Object obj = v.getTag();
		if(obj == null)
		    return;

		ViewHolder holder = (ViewHolder)obj;		
		
		int number = AppUtils.parseIntOrDefault(holder.numberEdit.getText().toString(), -1);
		if (number != pendingNumber && number >= 1 && moveListener != null) {
			moveListener.onItemMoved(pendingNumber-1, number-1);
		}
		
		holder.numberEdit.setVisibility(View.GONE);
		holder.numberView.setVisibility(View.VISIBLE);

	}

	/**
	 * Set the position of the item that should be highlighted in the list
	 */
	public void setHighlightPosition(int position) {
		// No notify is made here; the highlight appears on the next getView pass.
		highlightPosition = position;
	}
}
