/*
 * Handles a name returned from a NameDialog when adding a group. If the database already holds an
 * item of the editor's group type with that name, the dialog is shown again with a warning and
 * this same listener, so every retry passes the same check. Otherwise the group is created and the
 * list reloaded.
 */
package com.quabevel.mobilesheetspro.ui.group;

import android.app.Activity;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.dialogs.NameDialog;

/**
 * Checks a new name against existing groups of the editor's own type before createGroup is
 * called with it.
 */
class AddGroupNameCallback implements NameDialog.CancelListener
{
    final GroupEditor editor;
    final Activity activity;
    final String oldName;

    AddGroupNameCallback(GroupEditor editor, Activity activity, String oldName)
    {
        this.editor = editor;
        this.activity = activity;
        this.oldName = oldName;
    }

    @Override
    public void onNameCancelled(String name)
    {
        if(editor.appContext.database.findItemByColumn(editor.getGroupType(), name, editor.getGroupTypeId()) != null)
        {
            // The rejected name and the earlier oldName are both handed to the new dialog.
            NameDialog nd = new NameDialog(activity, name, oldName, false, false);
            nd.setCancelListener(this);
            nd.setMessage(editor.activity.getString(StringResourceIds.group_already_exists, name));
            nd.show();
        }
        else
        {
            editor.createGroup(name);
            editor.reloadListView(true);
        }
    }
}
