/*
 * Stacks ItemLayout, a row-wrapping holder of RemovableItemView items, above a single-line
 * suggestion field, and turns text from that field into items. A separator in the text, the done
 * key or a picked suggestion sends the text to commitText, which splits it for addItem to trim and
 * de-duplicate. The items call back through onDelete, onPrevious and onNext, which move focus
 * along them and on into the field. onItemsChanged runs after a commit or a deletion, but not
 * after addItem or clearItems is called directly.
 */
package com.quabevel.mobilesheetspro.ui.common;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A field for several values: each value stands as a removable item above a text field that
 * suggests values as they are typed. A value is added when its text is ended by a separator
 * (comma, semicolon or line break), by the done key or by picking a suggestion.
 */
public class AutoCompleteMultiInputBox extends LinearLayout implements RemovableItemView.RemovableItemListener {
    /** Lays out the items in rows, wrapping at its width. */
    public static class ItemLayout extends ViewGroup {
        boolean useAvailableWidth;

        public ItemLayout(Context context) {
            super(context);
        }

        /** With this on, the layout takes the whole width it is offered even for few items. */
        public void setUseAvailableWidth(boolean useAvailableWidth) {
            this.useAvailableWidth = useAvailableWidth;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            // With an UNSPECIFIED width there is no limit to wrap at, so every child stays on one
            // row.
            boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
            int x = 0, y = 0, rowHeight = 0, usedWidth = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                // The x > 0 test keeps a child wider than the row from leaving an empty row before
                // it. Example: maxWidth 300 and children 120, 120, 120: the third finds x = 240
                // and 240 + 120 > 300, so it opens a second row. usedWidth stays 240, and the
                // height is two row heights.
                if (bounded && x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                    x = 0;
                    y += rowHeight;
                    rowHeight = 0;
                }
                x += child.getMeasuredWidth();
                usedWidth = Math.max(usedWidth, x);
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            // usedWidth is the widest row, so a few items leave the layout narrow unless
            // useAvailableWidth is set.
            int width = useAvailableWidth && bounded ? maxWidth : usedWidth;
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(y + rowHeight, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Uses the same wrapping rule as onMeasure, but against the final width, and always
            // wraps, since a laid-out width is never unspecified.
            int maxWidth = r - l;
            int x = 0, y = 0, rowHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                if (x > 0 && x + w > maxWidth) {
                    x = 0;
                    y += rowHeight;
                    rowHeight = 0;
                }
                child.layout(x, y, x + w, y + h);
                x += w;
                rowHeight = Math.max(rowHeight, h);
            }
        }
    }

    final ItemLayout itemLayout;
    final AutoCompleteTextView editText;
    boolean splitPastedText = true;
    Runnable onItemsChanged;

    public AutoCompleteMultiInputBox(Context context) {
        this(context, null);
    }

    public AutoCompleteMultiInputBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        itemLayout = new ItemLayout(context);
        editText = new AutoCompleteTextView(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setThreshold(1);
        // The box's android:hint names the field in its text field.
        android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
        editText.setHint(a.getText(0));
        a.recycle();
        addView(itemLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // By the time this runs the field already holds the picked suggestion, so commitText turns
        // it into an item.
        editText.setOnItemClickListener((parent, view, position, id) -> commitText());
        // Returning true marks the done action handled, so TextView's default for it, hiding the
        // keyboard, is skipped and more values can be typed.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            commitText();
            return true;
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // (?s) lets . span line breaks, so a separator anywhere in pasted text counts.
                // commitText empties the field, which calls this again with empty text; the match
                // then fails and the chain stops.
                if (splitPastedText && s.toString().matches("(?s).*[,;\\n].*")) {
                    commitText();
                }
            }
        });
    }

    public ItemLayout getItemLayout() {
        return itemLayout;
    }

    public AutoCompleteTextView getEditText() {
        return editText;
    }

    public void setOnItemsChanged(Runnable onItemsChanged) {
        this.onItemsChanged = onItemsChanged;
    }

    /** Turns every value in the typed text into an item and empties the field. */
    void commitText() {
        String text = editText.getText().toString();
        // Blank text, such as only spaces, leaves the field as it is and skips onItemsChanged.
        if (text.trim().isEmpty()) {
            return;
        }
        // Example: "a, b;;a\nc" splits into "a", " b", "", "a", "c"; addItem trims them and adds
        // a, b and c once each, skipping the empty piece and the second a.
        for (String value : text.split("[,;\\n]")) {
            addItem(value);
        }
        editText.setText("");
        if (onItemsChanged != null) {
            onItemsChanged.run();
        }
    }

    /** Adds a value that is not blank and not already there. */
    public void addItem(String value) {
        value = value.trim();
        // The duplicate test compares exact, case-sensitive text against a list that getItems
        // rebuilds from the views on each call.
        if (value.isEmpty() || getItems().contains(value)) {
            return;
        }
        itemLayout.addView(new RemovableItemView(getContext(), this, value));
    }

    public ArrayList<String> getItems() {
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < itemLayout.getChildCount(); i++) {
            items.add(((RemovableItemView) itemLayout.getChildAt(i)).textView.getText().toString());
        }
        return items;
    }

    public void clearItems() {
        itemLayout.removeAllViews();
    }

    @Override
    public void onDelete(RemovableItemView item, boolean fromKeyboard) {
        // The index is read before removal, because afterwards the same index holds the following
        // item. Example: with items a, b, c, deleting b from the keyboard leaves c at index 1, and
        // c takes focus; deleting c gives index 2 with two children left, so focus goes to the
        // field.
        int index = itemLayout.indexOfChild(item);
        itemLayout.removeView(item);
        if (fromKeyboard) {
            View next = index < itemLayout.getChildCount() ? itemLayout.getChildAt(index) : editText;
            next.requestFocus();
        }
        if (onItemsChanged != null) {
            onItemsChanged.run();
        }
    }

    @Override
    public void onPrevious(RemovableItemView item) {
        int index = itemLayout.indexOfChild(item);
        // The first item has no previous one, so focus stays where it is.
        if (index > 0) {
            itemLayout.getChildAt(index - 1).requestFocus();
        }
    }

    @Override
    public void onNext(RemovableItemView item) {
        int index = itemLayout.indexOfChild(item);
        // After the last item, focus goes on to the text field.
        View next = index + 1 < itemLayout.getChildCount() ? itemLayout.getChildAt(index + 1) : editText;
        next.requestFocus();
    }
}
