package com.quabevel.mobilesheetspro.ui.common;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.TableInfo;
import com.quabevel.mobilesheetspro.dialogs.MultiChoiceDialog;
import com.quabevel.mobilesheetspro.dialogs.NameDialog;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;

import java.util.Arrays;

/**
 * The tags of one group category (0 setlists, 1 collections, 2 artists, 3 albums, 4 genres,
 * 5 keys, 6 source types, 7 custom groups, 8 composers, 9 signatures, 10 years). In a tag input it
 * holds the names suggested as the user types; on a filter spinner with a database it makes a new
 * group of its category from the choice dialog's new button. onChanged runs after each change.
 */
public class TagAdapter extends ArrayAdapter<String> implements MultiChoiceSpinner.NewItemListener {
    public static final int DEFAULT_MODE = 0;
    /** The name of each category's kind, as the group editor names it; custom groups (7) take the name the user gave them. */
    static final int[] KIND_NAMES = {StringResourceIds.setlist, StringResourceIds.collection, StringResourceIds.artist, StringResourceIds.album,
            StringResourceIds.genre, StringResourceIds.key, StringResourceIds.source, 0, StringResourceIds.composer, StringResourceIds.sig, StringResourceIds.year};

    final TableInfo table;
    final int category;
    final int mode;
    final SongDatabase database;
    final Runnable onChanged;

    public TagAdapter(Context context, TableInfo table, int category, int mode, Runnable onChanged) {
        this(context, table, category, mode, null, onChanged);
    }

    public TagAdapter(Context context, TableInfo table, int category, SongDatabase database, Runnable onChanged) {
        this(context, table, category, DEFAULT_MODE, database, onChanged);
    }

    TagAdapter(Context context, TableInfo table, int category, int mode, SongDatabase database, Runnable onChanged) {
        super(context, android.R.layout.simple_dropdown_item_1line);
        this.table = table;
        this.category = category;
        this.mode = mode;
        this.database = database;
        this.onChanged = onChanged;
    }

    void notifyInputChanged() {
        if (onChanged != null) {
            onChanged.run();
        }
    }

    /**
     * Asks for a name, makes the group and adds it, checked, to the spinner's items and to the
     * open choice dialog, whose other rows keep the ticks made in it.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onNewItemRequested(MultiChoiceSpinner<?> sender, MultiChoiceDialog dialog) {
        String kind = category == 7 ? LibrarySettings.customGroupName : getContext().getString(KIND_NAMES[category]);
        NameDialog nameDialog = new NameDialog(getContext(), "", kind, false, true);
        nameDialog.setOkListener(name -> {
            SongList group = database.createItemByType(name, category);
            if (group == null) {
                return;
            }
            SelectionList items = sender.getItems();
            items.add(new SelectableItem(group, true));
            sender.refresh();
            boolean[] ticks = Arrays.copyOf(dialog.getChecked(), items.size());
            ticks[ticks.length - 1] = true;
            dialog.setItems(items.getItems(), ticks);
            notifyInputChanged();
        });
        nameDialog.show();
    }
}
