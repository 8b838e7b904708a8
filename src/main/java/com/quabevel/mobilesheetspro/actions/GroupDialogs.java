/*
 * Static helpers for group screens: opening the group editor, renaming a group (with a merge when
 * the new name is taken), confirming deletion of one or several groups, and deleting a batch of
 * groups inside one database transaction. Each dialog helper builds its text from string resources
 * and reports outcomes through message dialogs. Callers can pass a callback, which runs after the
 * work so they can refresh their view. The database is always supplied by the caller, and no
 * method keeps state between calls.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.StringResources;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.dialogs.ConfirmDeleteDialog;
import com.quabevel.mobilesheetspro.dialogs.NameDialog;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.group.GroupEditorTabActivity;

import java.util.List;

public class GroupDialogs {
    /**
     * Strategy used by deleteItems: it removes one list from the database and returns false when
     * that item could not be deleted, so each group type can supply its own delete call.
     */
    public interface ItemDeleter {
        boolean delete(SongDatabase db, SongList list);
    }

    /**
     * Starts the editor for a result with request code 104. A group of zero or more selects an
     * existing group, sent together with its type. A negative group means no group is chosen, and
     * groupType is then sent as the tab index to open. A null activity does nothing.
     */
    public static void openGroupEditor(Activity activity, int groupType, int group) {
        if(activity == null) {
            return;
        }

        if(group >= 0) {
            Intent intent = new Intent(activity, GroupEditorTabActivity.class);
            intent.putExtra("com.quabevel.mobilesheetspro.ui.group.GroupEditorActivity.GroupId", group);
            intent.putExtra("com.quabevel.mobilesheetspro.ui.group.GroupEditorActivity.GroupTypeId", groupType);
            activity.startActivityForResult(intent, 104);
        } else {
            Intent intent = new Intent(activity, GroupEditorTabActivity.class);
            intent.putExtra("com.quabevel.mobilesheetspro.ui.group.GroupEditorActivity.TabIndex", groupType);
            activity.startActivityForResult(intent, 104);
        }
    }

    /**
     * Shows a name dialog filled with the list's current name. Other names are only checked once
     * the user confirms. The runnable runs after a rename or a merge attempt, whether it succeeded
     * or not, but not when the merge prompt is cancelled.
     */
    public static void renameGroup(final Activity activity, final SongDatabase db, final SongList list, final String title, final Runnable runnable) {
        NameDialog dlg = new NameDialog(activity, list.toString(), title, true, false);
        dlg.setBindingListener(new NameDialog.BindingListener() {
            public void onNameChanged(String fileName) {
                // Looks up an item of the same type with the new name, so a rename never leaves
                // two groups sharing one name.
                SongList existingList = db.findItemByColumn(list.getTypeInfo(), fileName, list.getTypeId());
                // Finding this same list object means the name did not change, so nothing is saved
                // and the runnable is not run.
                if(list == existingList) {
                    return;
                }

                // The name belongs to another group, so instead of renaming, the user is asked to
                // merge this list into that one.
                if(existingList != null) {
                    AlertDialog.Builder alertDialogBuilder = AppUtils.createAlertDialogBuilder(activity);
                    Resources res = activity.getResources();
                    String groupExistsTitle = res.getString(StringResourceIds.group_exists_title);
                    String groupExists = res.getString(StringResourceIds.group_exists, existingList.toString());

                    alertDialogBuilder.setTitle(groupExistsTitle);
                    alertDialogBuilder.setMessage(groupExists);
                    alertDialogBuilder.setPositiveButton(res.getString(StringResourceIds.okText), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The target's name is read before mergeItems runs so the message can
                            // show it; both outcomes name both groups before the runnable lets the
                            // caller refresh.
                            String oldName = existingList.toString();
                            if(!db.mergeItems(list, existingList)) {
                                AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.group_unable_error, list.toString(), oldName));
                            } else {
                                AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.group_moved_songs, list.toString(), oldName));
                            }

                            if(runnable != null) {
                                runnable.run();
                            }
                        }
                    });
                    // Cancel has no listener, so neither the database nor the runnable is touched.
                    alertDialogBuilder.setNegativeButton(res.getString(StringResourceIds.cancelText), null);
                    alertDialogBuilder.show();
                } else {
                    // The name is read before saveItemName so the message can show the old and new
                    // names, e.g. Rock to Classic Rock.
                    String oldName = list.toString();
                    if(!db.saveItemName(list, fileName)) {
                        AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.change_group_error, oldName, fileName));
                    } else {
                        AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.change_group_name, oldName, fileName));
                    }

                    if(runnable != null) {
                        runnable.run();
                    }
                }
            }

        });
        dlg.show();
    }

    /**
     * Builds the confirmation for several groups and leaves the deletion itself to
     * ConfirmDeleteDialog, which receives the database and the callback wrapped for the dialog. A
     * null list shows nothing.
     */
    public static void confirmDeleteGroups(Context context, final List<? extends SongList> groups,
                                           final Runnable callback, final SongDatabase db) {
        if(groups == null) {
            return;
        }

        // Songs are summed over all groups to pick the message. For groups holding 3 and 0 songs,
        // songCount is 3 and the plural form gets 2 groups and 3 songs. An empty list, or groups
        // with no songs, fall back to the plain message with only the group count.
        int songCount = 0;
        for(SongList group : groups) {
            songCount += group.songs.size();
        }

        String message;
        if(songCount > 0) {
            message = context.getResources().getQuantityString(StringResources.confirm_groups_delete,
                    songCount, groups.size(), songCount);
        } else {
            message = context.getResources().getString(StringResourceIds.confirm_groups_delete, groups.size());
        }

        ConfirmDeleteDialog dlg = new ConfirmDeleteDialog(context, groups, false, message, db,
                new RunnableDialogCallback(callback));
        dlg.show();
    }

    /**
     * Single-group form of the confirmation; title is placed in the message ahead of the group's
     * name, and a null group shows nothing.
     */
    public static void confirmDeleteGroup(final Activity activity, SongList group, String title,
                                          final Runnable callback, final SongDatabase db) {
        if(group == null) {
            return;
        }

        String message;
        // The quantity string is chosen by the song count, e.g. 1 song versus 5 songs; an empty
        // group uses a message without a count.
        if(group.songs.size() > 0) {
            message = activity.getResources().getQuantityString(StringResources.confirm_group_delete,
                    group.songs.size(), title, group.toString(), group.songs.size());
        } else {
            message = activity.getString(StringResourceIds.confirm_group_delete,
                    title, group.toString());
        }
        ConfirmDeleteDialog dlg = new ConfirmDeleteDialog(activity, group, false, message, db,
                new RunnableDialogCallbackB(callback));
        dlg.show();
    }

    /**
     * Deletes every list in one transaction, then shows a single summary dialog. Every item is
     * attempted even after a failure, so the summary can name all of the failures.
     */
    public static void deleteItems(Context context, SongDatabase db, List<? extends SongList> list, ItemDeleter deleter) {
        db.beginTransaction();

        boolean deleted = true;
        StringBuilder errorBuilder = new StringBuilder();
        for(SongList group : list) {
            boolean itemDeleted = deleter.delete(db, group);
            // deleted stays true only while every delete succeeds; an empty list leaves it true
            // and reports success.
            deleted &= itemDeleted;

            if(!itemDeleted) {
                // Failed names are joined with commas, e.g. Rock, Jazz.
                if(errorBuilder.length() > 0) {
                    errorBuilder.append(", ");
                }
                errorBuilder.append(group.toString());
            }
        }

        // The transaction is ended with the overall result, so a single failure counts for the
        // whole batch.
        db.endTransaction(deleted);

        if(deleted) {
            AppUtils.showFormattedDialog(context, StringResourceIds.delete_items_success);
        } else {
            AppUtils.showFormattedDialog(context, StringResourceIds.delete_items_failed, errorBuilder.toString());
        }
    }
}
