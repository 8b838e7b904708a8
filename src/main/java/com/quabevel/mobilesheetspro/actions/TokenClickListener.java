/*
 * Stores the arguments of one token click and, when an item is picked in an ItemPickerDialog,
 * passes them unchanged to AlphabetListHandler.onTokenClicked together with the dialog and the
 * picked indices.
 */
package com.quabevel.mobilesheetspro.actions;

import android.view.View;

import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.ui.common.ItemPickerDialog;

import java.util.ArrayList;
import java.util.List;

public final class TokenClickListener implements ItemPickerDialog.OnItemPickedListener
{
    private final ArrayList extras;
    private final AlphabetListHandler presenter;
    private final int index;
    private final String title;
    private final View anchor;
    private final List items;
    private final IntList settings;
    private final ArrayList selection;
    private final int position;

    public TokenClickListener(AlphabetListHandler presenter, int index, String title, View anchor, List items, IntList settings, ArrayList selection, int position, ArrayList extras)
    {
        this.presenter = presenter;
        this.index = index;
        this.title = title;
        this.anchor = anchor;
        this.items = items;
        this.settings = settings;
        this.selection = selection;
        this.position = position;
        this.extras = extras;
    }

    @Override
    public final void onItemPicked(ItemPickerDialog dialog, int which, int indexWhich) {
        // which and indexWhich come from the dialog, and every other argument is fixed at
        // construction, so one listener serves a single anchor and position.
        presenter.onTokenClicked(index, title, anchor, items, settings, selection, position, extras, dialog, which, indexWhich);
    }
}
