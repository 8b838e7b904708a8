/*
 * Adds a view binder to SimpleAdapter that puts each row value into an ImageView as a Drawable.
 * Every other view is left to SimpleAdapter's default binding.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A spinner adapter whose rows show a text beside an icon. Icons are Drawables (null: none), which
 * SimpleAdapter cannot bind by itself.
 */
public class IconSpinnerAdapter extends SimpleAdapter {
    final boolean hideEmptyIcons;

    public IconSpinnerAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to,
                              boolean hideEmptyIcons, int dropDownResource) {
        super(context, data, resource, from, to);
        this.hideEmptyIcons = hideEmptyIcons;
        setDropDownViewResource(dropDownResource);
        setViewBinder((view, value, text) -> {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable((Drawable) value);
                // Visibility is set in both directions because spinner rows are reused. A null
                // icon hides the image only when hideEmptyIcons is set, and otherwise leaves an
                // empty visible image.
                view.setVisibility(value == null && IconSpinnerAdapter.this.hideEmptyIcons ? View.GONE : View.VISIBLE);
                return true;
            }
            // Returning false lets SimpleAdapter bind text views itself.
            return false;
        });
    }
}
