package com.quabevel.mobilesheetspro.ui.common;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.quabevel.mobilesheetspro.database.TableInfo;

/**
 * The suggestions of a tag input: the names of one group category (0 setlists, 1 collections,
 * 2 artists, 3 albums, 4 genres, 5 keys, 6 source types, 7 custom groups, 8 composers,
 * 9 signatures), filtered as the user types. onChanged runs after each change of the chosen tags.
 */
public class TagAdapter extends ArrayAdapter<String> {
    public static final int DEFAULT_MODE = 0;

    final TableInfo table;
    final int category;
    final int mode;
    final Runnable onChanged;

    public TagAdapter(Context context, TableInfo table, int category, int mode, Runnable onChanged) {
        super(context, android.R.layout.simple_dropdown_item_1line);
        this.table = table;
        this.category = category;
        this.mode = mode;
        this.onChanged = onChanged;
    }

    void notifyInputChanged() {
        if (onChanged != null) {
            onChanged.run();
        }
    }
}
