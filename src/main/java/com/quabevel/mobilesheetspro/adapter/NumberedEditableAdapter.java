/*
 * List adapter for an ordered song list in which each row shows its number, title, optional
 * caption, an optional tappable icon and a selection checkbox. In edit mode, tapping a row's
 * number swaps it for a text field. Confirming the field reports the old and new numbers to a
 * NumberChangeListener, then restores the plain number. Row views are recycled through a holder
 * tagged on the row and on its icon, number and edit field, so listeners can find the row they
 * belong to. Selection mode, row striping and text alignment come from inherited flags and
 * LibrarySettings and are applied on each bind.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.ArrayList;

public class NumberedEditableAdapter extends ComplexListAdapter
{
    /**
     * Number shown on the row being edited, parsed when the edit begins; 0 if that text is not a
     * number.
     */
    int editRow = -1;
    NumberChangeListener numberListener;
    InputMethodManager inputMethod;
    /**
     * Gates both the number touch listener and the editor action listener; when false, taps and
     * keyboard actions pass through.
     */
    boolean editMode = false;

    protected static class NumberedViewHolder{
        CheckBox checkBox = null;
        TextView title = null;
        TextView caption = null;
        ImageView icon = null;
        TextView number = null;
        EditText editNumber;
        View separator = null;
        int position = 0;
        Drawable normalIcon = null;
        Drawable checkedIcon = null;
    }

    public interface NumberChangeListener
    {
        void onNumberChanged(int oldPos, int newPos);
    }

    public NumberedEditableAdapter(Context context, ArrayList<SongEntry> data, float textSize, NumberChangeListener numberListener){
        super(context, data, textSize);

        // The caption layout is used only when the inherited showCaption flag is set; otherwise a
        // smaller layout without a caption is inflated.
        layoutRes = showCaption?LayoutIds.numbered_item:LayoutIds.numbered_item_small;
        this.numberListener = numberListener;
        inputMethod = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Keeps the checkbox in step with a selection change made through the superclass.
     */
    @Override
    protected void onItemSelectionChanged(View view, int position, boolean selected) {
        NumberedViewHolder convertHolder = (NumberedViewHolder)view.getTag();
        convertHolder.checkBox.setChecked(selected);
    }

    public void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
    }

    /**
     * Reads the holder from the view's tag and parses the typed number, using -1 if it is not a
     * number. Example: editing a row that showed "3" and typing "5" calls onNumberChanged(2, 4).
     * An unchanged, unparsable or below-1 value reports nothing. The field is hidden and the
     * number shown again either way.
     */
    void commitEdit(View textView)
    {
        Object objTag = textView.getTag();
        if ( objTag != null ) {
            NumberedViewHolder holder = (NumberedViewHolder) objTag;
            String str = holder.editNumber.getText().toString();
            int newNum = AppUtils.parseIntOrDefault(str, -1);
            int oldNum = editRow;
            if ( newNum != oldNum && newNum >= 1 ) {
                if ( numberListener != null ) {
                    numberListener.onNumberChanged(oldNum - 1, newNum - 1);
                }
            }

            holder.editNumber.setVisibility(View.GONE);
            holder.number.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        NumberedViewHolder convertHolder = null;

        if ( convertView == null ) {
            convertView = this.inflater.inflate(layoutRes, parent, false);
            convertHolder = new NumberedViewHolder();
            convertHolder.checkBox = (CheckBox)convertView.findViewById(ViewIds.list_checkbox);
            convertHolder.title = (TextView) convertView.findViewById(ViewIds.list_complex_title);
            if ( showCaption )
                convertHolder.caption = (TextView) convertView.findViewById(ViewIds.list_complex_caption);
            convertHolder.number = (TextView)convertView.findViewById(ViewIds.number);
            convertHolder.editNumber = (EditText)convertView.findViewById(ViewIds.editNumber);
            // The number only takes taps when the layout also has an edit field to swap in.
            convertHolder.number.setClickable(convertHolder.editNumber != null);
            convertHolder.icon = (ImageView)convertView.findViewById(ViewIds.list_complex_icon);
            convertHolder.separator = convertView.findViewById(ViewIds.separator);

            // The holder is tagged on the row and on each interactive child, so listeners attached
            // once at inflation can still reach the current row data.
            convertView.setTag(convertHolder);
            if ( convertHolder.icon != null ) {
                convertHolder.icon.setTag(convertHolder);
            }
            if ( convertHolder.number != null ) {
                convertHolder.number.setTag(convertHolder);
            }
            if ( convertHolder.editNumber != null ) {
                convertHolder.editNumber.setTag(convertHolder);
            }

            if ( convertHolder.editNumber != null && convertHolder.number != null ) {
                // In edit mode every touch on the number is consumed, but only ACTION_UP starts
                // editing; outside edit mode it returns false and the touch passes through.
                convertHolder.number.setOnTouchListener((v, event) -> {
                    if (editMode) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            Object objTag = v.getTag();
                            if (objTag == null)
                                return false;

                            NumberedViewHolder vh = (NumberedViewHolder) objTag;

                            vh.editNumber.setVisibility(View.VISIBLE);
                            vh.number.setVisibility(View.GONE);
                            // The current number is copied in and fully selected, so typing
                            // replaces it instead of appending.
                            vh.editNumber.setText(vh.number.getText());
                            vh.editNumber.selectAll();
                            vh.editNumber.requestFocus();
                            if (inputMethod != null) {
                                inputMethod.showSoftInput(vh.editNumber, InputMethodManager.SHOW_FORCED);
                            }
                            // Remembered so commitEdit can compare the typed value against the
                            // value the row started with.
                            editRow = AppUtils.parseIntOrDefault(vh.number.getText().toString(), 0);
                        }

                        return true;
                    }

                    return false;
                });

                // Without a key event, Done or Next commits. With a key event (such as a hardware
                // Enter arriving as IME_NULL), only ACTION_DOWN commits, while the matching
                // ACTION_UP is still consumed so nothing else reacts to it.
                convertHolder.editNumber.setOnEditorActionListener((v, actionId, event) -> {
                    if (!editMode)
                        return false;

                    if ( event == null ) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                            commitEdit(v);
                        } else {
                            return false;
                        }
                    } else {
                        if (actionId == EditorInfo.IME_NULL) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN)
                                commitEdit(v);
                        } else {
                            return false;
                        }
                    }

                    return true;
                });
            }
        } else {
            convertHolder = (NumberedViewHolder)convertView.getTag();
        }

        SongEntry songEntry = items.get(position);
        convertHolder.title.setText(songEntry.getTitle());
        // 18 is treated as the layout's own size, so nothing is changed then. The caption is
        // scaled down, e.g. 20 gives 16.25.
        if ( textSize != 18 ) {
            convertHolder.title.setTextSize(textSize);
            if ( convertHolder.caption != null ) {
                convertHolder.caption.setTextSize(0.8125f * textSize);
            }
            convertHolder.number.setTextSize(textSize);
        }

        // 0 = left, 1 = center, anything else = right
        if ( LibrarySettings.textAlignment != 0 )
        {
            if ( LibrarySettings.textAlignment == 1 )
            {
                // Gravity is only set when it differs, avoiding needless relayout on recycled
                // rows.
                if ( convertHolder.title.getGravity() != Gravity.CENTER_HORIZONTAL ) {
                    convertHolder.title.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                if ( convertHolder.caption != null && convertHolder.caption.getGravity() != Gravity.CENTER_HORIZONTAL )
                    convertHolder.caption.setGravity(Gravity.CENTER);
            }
            else
            {
                if ( convertHolder.title.getGravity() != Gravity.RIGHT ) {
                    convertHolder.title.setGravity(Gravity.RIGHT);
                }
                if ( convertHolder.caption != null && convertHolder.caption.getGravity() != Gravity.RIGHT )
                    convertHolder.caption.setGravity(Gravity.RIGHT);
            }
        }

        if ( showCaption && convertHolder.caption != null )
            convertHolder.caption.setText(songEntry.getCaption());

        // Position 0 hides its number and separator, and the numbers shown equal the position, so
        // the first visible number is 1 at position 1.
        if ( position == 0 ) {
            convertHolder.number.setVisibility(View.GONE);
            convertHolder.separator.setVisibility(View.GONE);
        } else {
            convertHolder.number.setVisibility(View.VISIBLE);
            convertHolder.separator.setVisibility(View.VISIBLE);
        }
        convertHolder.number.setText(String.valueOf(position));
        // Stored so the icon's click handler, attached once per bind, can look up the entry at
        // click time.
        convertHolder.position = position;

        if ( convertHolder.icon != null ) {
            boolean hasIcon = songEntry.hasIcon();
            boolean altIcon = songEntry.isAlternateIcon();

            Drawable icon = null;
            // Each holder gets its own copy of the shared on or off icon through
            // ConstantState.newDrawable, created on first need. If no constant state is available
            // the icon stays null and is hidden below.
            if ( hasIcon ) {
                if ( altIcon ) {
                    if ( convertHolder.checkedIcon == null ) {
                        Drawable.ConstantState state = iconOn.getConstantState();
                        if ( state != null )
                            convertHolder.checkedIcon = state.newDrawable();
                    }

                    icon = convertHolder.checkedIcon;
                } else {
                    if ( convertHolder.normalIcon == null ) {
                        Drawable.ConstantState state = iconOff.getConstantState();
                        if ( state != null )
                            convertHolder.normalIcon = state.newDrawable();
                    }

                    icon = convertHolder.normalIcon;
                }
            }

            convertHolder.icon.setImageDrawable(icon);

            if ( hasIcon ) {
                // Reads the position from the holder at click time and passes the matching entry
                // to the item listener.
                convertHolder.icon.setOnClickListener(view -> {
                    Object tag = view.getTag();
                    if ( tag != null ) {
                        NumberedViewHolder holder = (NumberedViewHolder)tag;
                        if ( itemListener != null )
                            itemListener.onItemAction(items.get(holder.position));
                    }
                });
            } else {
                convertHolder.icon.setOnClickListener(null);
            }

            // The icon is hidden whenever no drawable was set, which covers entries without an
            // icon.
            int visibility = (convertHolder.icon.getDrawable() != null?View.VISIBLE:View.GONE);
            if ( visibility != convertHolder.icon.getVisibility() )
                convertHolder.icon.setVisibility(visibility);
        }

        if ( selectionMode )
        {
            // An open number edit is committed before selection mode shows its checkboxes, so the
            // edit field does not stay open.
            if ( convertHolder.editNumber != null && convertHolder.editNumber.getVisibility() == View.VISIBLE ) {
                commitEdit(convertHolder.editNumber);
            }

            // Only entries backed by a song get a checkbox. The entry is tagged on it so a check
            // change can be tied back to the entry.
            if ( convertHolder.checkBox != null && items.get(position).song != null )
            {
                convertHolder.checkBox.setTag(songEntry);
                convertHolder.checkBox.setChecked(songEntry.checked);
                if ( convertHolder.checkBox.getVisibility() != View.VISIBLE )
                    convertHolder.checkBox.setVisibility(View.VISIBLE);
            }
            else if ( convertHolder.checkBox != null && convertHolder.checkBox.getVisibility() != View.GONE )
            {
                convertHolder.checkBox.setVisibility(View.GONE);
            }
        }
        else {
            if ( convertHolder.checkBox != null && convertHolder.checkBox.getVisibility() != View.GONE )
            {
                convertHolder.checkBox.setVisibility(View.GONE);
            }
        }

        // Even positions are white and odd positions use rowColors[alternateRowColor]; e.g.
        // position 3 gives 3 % 2 = 1, so it takes the alternate colour. An existing
        // HighlightDrawable is recoloured in place, and any other background is replaced with a
        // new one.
        if ( stripeRows && LibrarySettings.alternateRowColor > 0 ) {
            int rowColor = Color.WHITE;
            if ( position % 2 > 0 ) {
                rowColor = rowColors[LibrarySettings.alternateRowColor];
            }

            Drawable background = convertView.getBackground();
            if ( background != null && background instanceof HighlightDrawable ) {
                HighlightDrawable highlightDrawable = (HighlightDrawable)background;
                if ( highlightDrawable.paint.getColor() != rowColor )
                   highlightDrawable.setColor(rowColor);
            } else {
                convertView.setBackgroundDrawable(new HighlightDrawable(rowColor, 0xFF90CAF9));
            }
        }

        return convertView;
    }
}
