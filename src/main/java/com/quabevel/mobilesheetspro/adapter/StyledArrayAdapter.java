package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.settings.LibrarySettings;

/**
 * Rows get a fixed text size and the library text alignment.
 */
public class StyledArrayAdapter extends ArrayAdapter<String>
{
    float textSize = 0;
    int textViewId = -1;
    
    public StyledArrayAdapter(Context context, int textViewResourceId, int textViewId, float textSize)
    {
        super(context, textViewResourceId, textViewId);
        this.textViewId = textViewId;
        this.textSize = textSize;
    }
    
    public StyledArrayAdapter(Context context, int resource, int textViewId, float textSize, String[] objects)
    {
        super(context, resource, objects);
        this.textViewId = textViewId;
        this.textSize = textSize;
    }

    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View v = super.getView(position, convertView, parent);

        TextView textview = null;
        
        // The text view is looked up once for each new row and kept in its tag. If a new row
        // already carries a tag, no text view is found and the row is returned unstyled.
        if(convertView == null)
        {
            // Cache the controls we've created
            if(v.getTag() == null)
            {
                // Cache the row text
                textview = (TextView)v.findViewById(textViewId);
                v.setTag(textview);
            }
        }
        else
        {
            // Use the previously cached object
            textview = (TextView)v.getTag();
        }
        
        if(textview != null)
        {
            // Size is applied only with a valid id and a positive size, and only when it differs.
            if(textViewId >= 0 && textSize > 0)
            {
                if(textview.getTextSize() != textSize)
                {
                    textview.setTextSize(textSize);
                }
            }

            // 0 keeps the default gravity, 1 centers, anything else aligns right
            int alignment = LibrarySettings.textAlignment;
            if(alignment != 0)
            {
                if(alignment == 1)
                {
                    if(textview.getGravity() != Gravity.CENTER_HORIZONTAL)
                        textview.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                else if(textview.getGravity() != Gravity.RIGHT)
                {
                    textview.setGravity(Gravity.RIGHT);
                }
            }
        }
        
        return v;
    }
}
