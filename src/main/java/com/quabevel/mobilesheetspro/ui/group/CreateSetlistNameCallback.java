/*
 * Turns the editor's current group into a new setlist under a name taken from a NameDialog. A name
 * already in the setlist table reopens the dialog with a warning and this listener. Otherwise a
 * Setlist is filled with the current group's songs in list order and saved with them in one
 * database call. Success is reported with a toast and failure with a message dialog.
 */
package com.quabevel.mobilesheetspro.ui.group;

import android.app.Activity;
import android.widget.Toast;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.NameDialog;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.Toaster;

class CreateSetlistNameCallback implements NameDialog.CancelListener
{
    final GroupEditor editor;
    final Activity activity;
    final String groupName;

    CreateSetlistNameCallback(GroupEditor editor, Activity activity, String groupName)
    {
        this.editor = editor;
        this.activity = activity;
        this.groupName = groupName;
    }
    @Override
    public void onNameCancelled(String name)
    {
        // Setlists are looked up in the setlist table with 0 as the type id, while group lookups
        // pass their own type id.
        if(editor.appContext.database.findItemByColumn(Setlist.setlistTable, name, 0) != null)
        {
            NameDialog nd = new NameDialog(activity, name, groupName, false, false);
            nd.setCancelListener(this);
            nd.setMessage(editor.activity.getString(StringResourceIds.group_already_exists, name));
            nd.show();
        }
        else
        {
            Setlist set = new Setlist(name);
            // Songs are added one by one in the order of currentGroup.songs, so the setlist keeps
            // that order.
            for(Song song : editor.currentGroup.songs)
                set.addSong(song);

            if(editor.appContext.database.saveSetlistWithSongs(set))
            {
                Toaster.makeText(activity, editor.activity.getString(StringResourceIds.setlist_successful, name), Toast.LENGTH_SHORT).show();
                // exportListener is optional; when set, it is notified through onDismiss only
                // after a successful save.
                if(editor.exportListener != null)
                    editor.exportListener.onDismiss();
            }
            else
                AppUtils.showMessageDialog(activity, editor.activity.getString(StringResourceIds.setlist_failed, name));
        }
    }
}
