/*
 * Writes the editor's working copy of a group back to the database on a background thread, inside
 * one transaction. It removes songs that left the group, stores changed sort settings, copies the
 * working group into the original and saves its songs. Groups with a non-zero type id also get
 * links for newly added songs. A failed sort update or song save, or any exception, ends the
 * transaction with false. Afterwards, a failure reloads the list and resyncs the checked songs,
 * while success clears the dirty flag.
 */
package com.quabevel.mobilesheetspro.ui.group;

import android.app.Activity;
import android.app.ProgressDialog;

import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.ArrayList;

class SaveGroupTask extends BackgroundTask<Void, Void, Boolean>
{
    final GroupEditor editor;
    final Activity activity;
    /**
     * Set in onPreExecute; onPostExecute dismisses and clears it.
     */
    ProgressDialog progressDialog;


    SaveGroupTask(GroupEditor editor, Activity activity)
    {
        this.editor = editor;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute()
    {
        // Shown before the background work starts, as an indeterminate dialog that cannot be
        // cancelled.
        progressDialog = ProgressDialog.show(activity, editor.activity.getString(StringResourceIds.saving_title), editor.activity.getString(StringResourceIds.saving_msg), true, false);
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            editor.appContext.database.beginTransaction();
            // Membership is compared with List.contains, so Song.equals decides which songs were
            // removed or added. The original membership is copied, since copyFrom below refills
            // the original's lists (a sorted view may also not be built yet).
            ArrayList<Song> originalList = new ArrayList<>(editor.originalGroup.songs);
            ArrayList<Song> workingList = editor.currentGroup.songs;

            // handle the songs that are no longer in the group
            for(Song song : originalList)
            {
                if(!workingList.contains(song))
                {
                    // Groups with a non-zero type id drop the link through removeSongFromItem,
                    // while type 0 groups are treated as a Setlist.
                    if (editor.originalGroup.getTypeId() != 0)
                    {
                        editor.appContext.database.removeSongFromItem(editor.originalGroup, song, -1, true);
                    }
                    else if(!editor.originalGroup.supportsSorting() || editor.currentGroup.indexOfSong(song, true) == 0)
                    {
                        editor.appContext.database.removeSongFromSetlist((Setlist)editor.originalGroup, song);
                    }
                }
            }

            // Sort fields are written only when the order or direction changed. A failed write
            // ends the transaction before copyFrom runs.
            if(editor.originalGroup.sortOrder != editor.currentGroup.sortOrder ||
                    editor.originalGroup.ascending != editor.currentGroup.ascending)
            {
                // copy the sort settings
                editor.originalGroup.sortOrder = editor.currentGroup.sortOrder;
                editor.originalGroup.ascending = editor.currentGroup.ascending;
                if(editor.appContext.database != null && !editor.appContext.database.updateSortFields(editor.originalGroup,editor.originalGroup.getTypeInfo()))
                {
                    editor.appContext.database.endTransaction(false);
                    return false;
                }
            }

            // copyFrom runs after the removal pass, which depends on originalList taken before it;
            // workingList still holds the new membership for the add pass.
            editor.originalGroup.copyFrom(editor.currentGroup);
            if(!editor.appContext.database.saveItemSongs(editor.originalGroup, true))
            {
                editor.appContext.database.endTransaction(false);
                return false;
            }

            // Type 0 groups get no per-song links in this pass.
            if(editor.originalGroup.getTypeId() != 0)
            {
                // add the songs that are new to the group
                for (Song song : workingList)
                {
                    // Example: original [A, B] and working [B, C] remove A above and add C here,
                    // while B is touched by neither pass.
                    if (!originalList.contains(song)) {
                        editor.appContext.database.addItemToSong(editor.originalGroup, song, true);
                    }
                }
            }

            editor.appContext.database.endTransaction(true);

            return true;
        }
        catch(Exception ex)
        {
            // An exception ends the transaction with false and falls through to return false.
            ex.printStackTrace();
            editor.appContext.database.endTransaction(false);
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        AppUtils.dismissSafely(progressDialog);
        progressDialog = null;

        // On failure the list is reloaded and the checked songs are realigned, and dirty stays set
        // so the changes still count as unsaved.
        if(!success)
        {
            AppUtils.showMessageDialog(activity, editor.activity.getString(StringResourceIds.db_update_failed));
            editor.reloadListView(true);
            editor.syncCheckedSongs();
        }
        else if(!editor.twoPane)
        {
            editor.dirty = false;
            activity.finish();
        }
        else
        {
            editor.dirty = false;
            editor.closeEditor(true);
        }
    }
}
