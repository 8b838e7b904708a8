/*
 * Single-choice list dialog where the user picks the link point of the current song that a
 * PedalController should restart from. It has one row for each entry in the song's highlights,
 * formatted from a string resource with the transform's mode and index shown one-based plus a link
 * color name. Choosing a row and pressing the neutral button both record the current song in
 * lastSongList and set firstLinkStep; they differ only in the linkIndex they store.
 */
package com.quabevel.mobilesheetspro.core;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.quabevel.mobilesheetspro.database.PageTransform;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.dialogs.ListDialog;
import com.quabevel.mobilesheetspro.bookmarks.LinkPanel;

class LinkPickerDialog extends ListDialog {
    final PedalController session;

    LinkPickerDialog(PedalController controller, Context context) {
        super(context);

        this.session = controller;
    }

    @Override
    protected ListAdapter createAdapter() {
        Activity activity = this.session.sheetController.getActivity();
        Song sheet = this.session.sheetController.getCurrentSong();

        String msg = activity.getString(StringResourceIds.link_string);
        String[] items = new String[sheet.highlights.size()];
        int i = 0;
        // i follows the row position, so each row gets the color name for its place in the list.
        // For example, a transform with mode 0 and index 2 shows as 1 and 3.
        for (PageTransform transform: sheet.highlights) {
            String linkString = LinkPanel.getLinkColorName(i, activity);
            items[i] = String.format(msg, transform.mode + 1, transform.index + 1, linkString);
            ++i;
        }
        return new ArrayAdapter<String>(listView.getContext(), android.R.layout.simple_list_item_single_choice, items);
    }

    @Override
    protected String getTitle() {
        return this.session.sheetController.getActivity().getString(StringResourceIds.reset_next_link_point);
    }

    @Override
    protected String getMessage() {
        return null;
    }

    @Override
    protected void onItemChosen(int index) {
        this.session.lastSongList = this.session.sheetController.getCurrentSong();
        // The chosen row position becomes the link index, so it matches the order of highlights at
        // the time the list was built.
        this.session.linkIndex = index;
        this.session.firstLinkStep = true;
    }

    @Override
    protected boolean hasNeutralButton() {
        return true;
    }

    @Override
    protected String getOkText() {
        return this.session.sheetController.getActivity().getString(StringResourceIds.reset_link_to);
    }

    @Override
    protected String getNeutralText() {
        return this.session.sheetController.getActivity().getString(StringResourceIds.ignore_all_link_points);
    }

    @Override
    protected void onNeutral() {
        this.session.lastSongList = this.session.sheetController.getCurrentSong();
        // Integer.MAX_VALUE is larger than any row index this list can produce.
        this.session.linkIndex = Integer.MAX_VALUE;
        this.session.firstLinkStep = true;
    }
}
