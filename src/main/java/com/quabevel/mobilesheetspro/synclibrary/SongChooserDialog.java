/*
 * Lists candidate songs to match against a given song and records the picked row index on the
 * BaseSyncEngine. Each row and the message text come from owner.describeSong, using the same
 * format strings and timestamp format. A final row with owner.noneText lets the user pick none of
 * them.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.ListDialog;
import com.quabevel.mobilesheetspro.settings.AppSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

class SongChooserDialog extends ListDialog {
    final BaseSyncEngine owner;
    final Song item;
    final boolean multiple;
    final String label;
    /**
     * Raw list that createAdapter casts to songs; any element that is not a Song fails with
     * ClassCastException when the rows are built.
     */
    final ArrayList items;

    SongChooserDialog(BaseSyncEngine owner,
        Context context, Song song, boolean multiple, String label, ArrayList items) {
        super(context);
        this.owner = owner;
        this.item = song;
        this.multiple = multiple;
        this.label = label;
        this.items = items;
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.select_song_title);
    }

    @Override
    protected ListAdapter createAdapter() {
        ArrayList<String> data = new ArrayList<>();
        String fileCountFormat = context.getString(StringResourceIds.titleLabel);
        String songFormat = context.getString(StringResourceIds.filesLabel);

        Date now = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppSettings.appLocale);

        for (Song s : (ArrayList<Song>)items) {
            data.add(owner.describeSong(s, fileCountFormat, songFormat, multiple, now, df));
        }

        // The extra row comes after every song, so choosing it gives an index equal to
        // items.size().
        data.add(owner.noneText);

        return new ArrayAdapter<>(listView.getContext(), android.R.layout.simple_list_item_1, data);
    }

    @Override
    protected String getMessage() {
        String fileCountFormat = context.getString(StringResourceIds.titleLabel);
        String songFormat = context.getString(StringResourceIds.filesLabel);

        Date now = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppSettings.appLocale);
        String songText = owner.describeSong(item, fileCountFormat, songFormat, multiple, now, df);

        // The message resource depends on multiple; either one is formatted with label and the
        // description of item.
        if (multiple) {
            return context.getString(StringResourceIds.multiple_songs_lbl_1, label, songText);
        }

        return context.getString(StringResourceIds.multiple_songs_lbl_2, label, songText);
    }

    @Override
    protected void onItemChosen(int which) {
        // Stores the raw row index; with three songs, 0 to 2 pick a song and 3 is the none row.
        owner.matchResult = which;
    }
}
