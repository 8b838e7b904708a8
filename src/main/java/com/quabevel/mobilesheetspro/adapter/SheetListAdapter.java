/*
 * Binds list rows through SimpleAdapter, then restyles each row from its own fields and from
 * LibrarySettings: text size, alignment, icon visibility, and alternating backgrounds with dark
 * text. Child views are looked up once per row view and kept in a ViewHolder tag. Reused views
 * keep their holder and only get its position updated, so icon clicks report the row currently
 * shown.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;

import java.util.List;
import java.util.Map;

public class SheetListAdapter extends SimpleAdapter {
    /**
     * Receives the list position of the row whose icon was tapped.
     */
    public interface OnIconClickListener {
        void onIconClick(int rowPosition);
    }

    /**
     * Cached child views of one row. captionView, countView and iconView are null-checked where
     * used, because findViewById returns null when a layout lacks them; titleView is used without
     * a check.
     */
    public static class ViewHolder {
        TextView titleView;
        TextView captionView;
        CheckBox checkBox;
        TextView countView;
        ImageView iconView;
        // keep track of associated position
        int position = 0;
    }

    public SheetListAdapter(Context context, List<Map<String, ?>> data, int resource, String[] from, int[] to, float textSize) {
        super(context, data, resource, from, to);
        // Indexed by LibrarySettings.alternateRowColor. getView paints rows only when that setting
        // is above 0, so entry 0 is never read there.
        colors = new int[]{0, Color.argb(255, 245, 245, 245), Color.argb(255, 229, 229, 229), Color.argb(255, 197, 197, 197)};
        this.textSize = textSize;
    }

    public void setOnIconClickListener(OnIconClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View reuseView, ViewGroup parent) {
        View view = super.getView(position, reuseView, parent);
        ViewHolder holder;
        Object tag = view.getTag();
        if (tag == null) {
            holder = new ViewHolder();
            holder.titleView = view.findViewById(ViewIds.list_complex_title);
            holder.captionView = view.findViewById(ViewIds.list_complex_caption);
            holder.checkBox = view.findViewById(ViewIds.list_checkbox);
            holder.countView = view.findViewById(ViewIds.list_count_text);
            holder.position = position;
            holder.iconView = view.findViewById(ViewIds.list_complex_icon);
            if (holder.iconView != null) {
                // The listener reads the position from the holder at click time, so a recycled
                // view reports its current row rather than the one it was created for.
                holder.iconView.setOnClickListener((View v) -> {
                    Object iconTag = v.getTag();
                    if (iconTag != null) {
                        ViewHolder iconHolder = (ViewHolder) iconTag;
                        if (listener != null)
                            listener.onIconClick(iconHolder.position);
                    }
                });
                holder.iconView.setTag(holder);
            }

            view.setTag(holder);
        } else {
            holder = (ViewHolder) tag;
            holder.position = position;
        }

        // set the text size
        if (textSize != defaultTextSize) {
            holder.titleView.setTextSize(textSize);
            if (holder.captionView != null) {
                holder.captionView.setTextSize(0.8125f * textSize);
            }
            if (holder.countView != null) {
                holder.countView.setTextSize(0.8125f * textSize);
            }
        }

        // Alignment 1 centres the texts, 0 leaves the layout's gravity as it is, and any other
        // value right-aligns. Gravity is only set when it differs from the current one.
        switch (LibrarySettings.textAlignment) {
            case 1:
                if (holder.titleView.getGravity() != Gravity.CENTER_HORIZONTAL)
                    holder.titleView.setGravity(Gravity.CENTER_HORIZONTAL);
                if (holder.captionView != null && holder.captionView.getGravity() != Gravity.CENTER_HORIZONTAL)
                    holder.captionView.setGravity(Gravity.CENTER);
                break;
            case 0:
                break;
            default:
                if (holder.titleView.getGravity() != Gravity.RIGHT)
                    holder.titleView.setGravity(Gravity.RIGHT);
                if (holder.captionView != null && holder.captionView.getGravity() != Gravity.RIGHT)
                    holder.captionView.setGravity(Gravity.RIGHT);
                break;
        }

        // check if there is an image associated with this
        if (holder.iconView != null) {
            // GONE rather than INVISIBLE, so a row without a drawable gives up the icon's space.
            int target = holder.iconView.getDrawable() != null ? View.VISIBLE : View.GONE;
            if (target != holder.iconView.getVisibility())
                holder.iconView.setVisibility(target);
        }

        // look up the highlight color
        if (LibrarySettings.alternateRowColor > 0) {
            // Odd positions take the configured colour and even ones white; e.g. position 3 with
            // setting 2 uses colors[2].
            int highlightColor = (position % 2) > 0 ? colors[LibrarySettings.alternateRowColor] : Color.WHITE;
            Drawable drawable = view.getBackground();
            // An existing HighlightDrawable is recoloured only when its colour differs, and any
            // other background is replaced by a new one.
            if (drawable instanceof HighlightDrawable) {
                HighlightDrawable highlight = (HighlightDrawable) drawable;
                if (highlight.paint.getColor() != highlightColor)
                    highlight.setColor(highlightColor);
            } else {
                view.setBackgroundDrawable(new HighlightDrawable(highlightColor, 0xff90caf9));
            }
            // The painted rows are light in every list, a dark dialog's too, so their texts are
            // dark; unpainted rows keep their layout's theme colours.
            holder.titleView.setTextColor(Color.BLACK);
            if (holder.captionView != null)
                holder.captionView.setTextColor(0xff37474f);
            if (holder.countView != null)
                holder.countView.setTextColor(0xff37474f);
        }

        return view;
    }

    /**
     * When null, icon taps are ignored.
     */
    OnIconClickListener listener;
    protected int[] colors;
    /**
     * getView leaves text sizes as the layout sets them when textSize equals this value.
     */
    final float defaultTextSize = 18.0f;
    float textSize = defaultTextSize;
}
