/*
 * Holds the PickerItems added before showAt, which builds a fresh ListView and PopupWindow on each
 * call and keeps the popup for dismiss. Rows are plain TextViews drawn from the items. A click
 * closes the popup and reports the row's position and its item's id to the listener. The dismiss
 * listener runs on every close of the popup, including the close that a pick causes.
 */
package com.quabevel.mobilesheetspro.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup list of PickerItems shown below a view. Picking a row dismisses the popup and tells the
 * listener the row's position and the item's id.
 */
public class ItemPickerDialog {
    public interface OnItemPickedListener {
        void onItemPicked(ItemPickerDialog dialog, int position, int id);
    }

    /** Told when the list closes, picked or not. */
    public interface DismissListener {
        void onDismiss();
    }

    final Context context;
    final ArrayList<PickerItem> items = new ArrayList<>();
    OnItemPickedListener listener;
    PopupWindow popup;

    public ItemPickerDialog(Context context) {
        this.context = context;
    }

    public void addItem(PickerItem item) {
        items.add(item);
    }

    public PickerItem getItem(int position) {
        return items.get(position);
    }

    public int getItemCount() {
        return items.size();
    }

    DismissListener dismissListener;

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    public void setOnItemClickListener(OnItemPickedListener listener) {
        this.listener = listener;
    }

    public void showAt(View anchor) {
        // An x of -1 selects the drop-down below the anchor; y is then unused.
        showAt(anchor, -1, -1);
    }

    /** Opens the list at the point (x, y) of the anchor's window, or below the anchor when x is negative. */
    public void showAt(View anchor, int x, int y) {
        ListView list = new ListView(context);
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Rows report the item's own id, not their position.
                return items.get(position).id;
            }

            @Override
            public boolean isEnabled(int position) {
                // Rows of unselectable items are disabled, so clicks on them reach no listener.
                return items.get(position).selectable;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                PickerItem item = items.get(position);
                // Every property is set again on recycled rows, so a row reused from a large item
                // or an item with an icon carries none of that over.
                TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
                // This padding is in pixels, not dp.
                row.setPadding(24, 16, 24, 16);
                row.setTextColor(Color.BLACK);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.large ? 24 : 16);
                row.setText(item.label);
                if (item.icon != null && item.iconColorResId != 0)
                    item.icon.mutate().setColorFilter(context.getColor(item.iconColorResId), PorterDuff.Mode.OVERLAY);
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, null, null, null);
                return row;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (listener != null) {
                listener.onItemPicked(this, position, items.get(position).id);
            }
        });
        // The popup is focusable, so it takes key events, back included, while it is open.
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOnDismissListener(() -> {
            if (dismissListener != null)
                dismissListener.onDismiss();
        });
        // With NO_GRAVITY, x and y count from the top-left of the anchor's window.
        if (x < 0) {
            popup.showAsDropDown(anchor);
        } else {
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        }
    }

    public void dismiss() {
        // Before the first showAt there is no popup, and this does nothing.
        if (popup != null) {
            popup.dismiss();
        }
    }
}
