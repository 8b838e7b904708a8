/*
 * Edits folder mappings held as two parallel StringPair lists, device paths and backup paths.
 * Index i of each list forms one mapping, and the second value holds the path. The constructor
 * copies the saved lists so edits can be thrown away. MappingEditDialog adds or updates entries
 * through the MappingEditListener callbacks, and the MappingListAdapter's remove callback deletes
 * both halves. onOk writes the copies back into the caller's lists, renumbering the first values
 * from zero, and then calls saveCallback.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;

import java.util.ArrayList;

public class FolderMappingsDialog extends DialogBase implements
        MappingEditDialog.MappingEditListener
{
    ArrayList<StringPair> savedDevicePaths;
    ArrayList<StringPair> savedBackupPaths;

    /**
     * Working copies made of new pair objects, so the saved lists stay untouched until onOk.
     */
    ArrayList<StringPair> devicePathsEdited = new ArrayList<>();
    ArrayList<StringPair> backupPathsEdited = new ArrayList<>();

    ListView mappingList;
    MappingListAdapter adapter;
    TintableImageButton newMappingButton;

    SaveCallback saveCallback;

    String pathLabel;

    /**
     * The edit dialog now open, if any; cleared when it is dismissed.
     */
    MappingEditDialog editDialog;

    public interface SaveCallback
    {
        void onSaved();
    }

    public FolderMappingsDialog(Context context,
                                ArrayList<StringPair> savedDevicePaths,
                                ArrayList<StringPair> savedBackupPaths,
                                SaveCallback saveCallback,
                                String pathLabelText) {
        super(context, LayoutIds.backup_folder_settings_dialog);
        this.savedDevicePaths = savedDevicePaths;
        this.savedBackupPaths = savedBackupPaths;

        for(StringPair pair : savedDevicePaths) {
            devicePathsEdited.add(new StringPair(pair.getFirst(), pair.getSecond()));
        }
        for(StringPair pair : savedBackupPaths) {
            backupPathsEdited.add(new StringPair(pair.getFirst(), pair.getSecond()));
        }
        this.saveCallback = saveCallback;
        this.pathLabel = pathLabelText;
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.folder_mappings);
    }

    @Override
    protected void setupContent(View content, AlertDialog.Builder builder) {
        mappingList = (ListView)content.findViewById(ViewIds.lvMappings);
        newMappingButton = (TintableImageButton)content.findViewById(ViewIds.btnNewMapping);

        mappingList.setOnItemClickListener((adapterView, view, position, id) -> {
            // The existing pair objects at this position are edited, so changes land in the
            // working lists directly.
            editDialog = new MappingEditDialog(context, devicePathsEdited.get(position),
                    backupPathsEdited.get(position), FolderMappingsDialog.this, pathLabel);
            editDialog.setOnDismissListener(dialogInterface -> editDialog = null);
            editDialog.show();
        });

        newMappingButton.setOnClickListener(view -> {
            // Taps are ignored while an edit dialog is already open.
            if(editDialog != null) return;

            editDialog = new MappingEditDialog(context, FolderMappingsDialog.this, pathLabel);
            editDialog.setOnDismissListener(dialogInterface -> editDialog = null);
            editDialog.show();
        });

        adapter = new MappingListAdapter(mappingList.getContext(), devicePathsEdited, backupPathsEdited, (devicePath, backupPath) -> {
            // Both halves are removed so the two lists keep the same length and stay aligned.
            devicePathsEdited.remove(devicePath);
            backupPathsEdited.remove(backupPath);
            adapter.notifyDataSetChanged();
        });
        mappingList.setAdapter(adapter);

        // The label is replaced only when a non-empty text was given.
        if(pathLabel != null && pathLabel.length() > 0) {
            TextView label = (TextView)content.findViewById(ViewIds.backupPathLabel);
            label.setText(pathLabel);
        }
    }

    @Override
    protected void onOk() {
        savedDevicePaths.clear();

        int idx = 0;
        for(StringPair pair : devicePathsEdited) {
            // First values are rewritten as "0", "1", … in list order, so removals leave no gaps.
            // Example: after the middle of three mappings is removed, the two left are saved as
            // "0" and "1".
            savedDevicePaths.add(new StringPair("" + idx++, pair.getSecond()));
        }

        savedBackupPaths.clear();
        idx = 0;
        for(StringPair pair : backupPathsEdited) {
            savedBackupPaths.add(new StringPair("" + idx++, pair.getSecond()));
        }

        if(saveCallback != null) {
            saveCallback.onSaved();
        }
    }

    @Override
    public void onAdd(StringPair devicePath, StringPair backupPath) {
        // A new pair's first value is its index, e.g. "2" when two mappings exist; onOk renumbers
        // them anyway.
        devicePath.setFirst("" + devicePathsEdited.size());
        backupPath.setFirst("" + backupPathsEdited.size());
        devicePathsEdited.add(devicePath);
        backupPathsEdited.add(backupPath);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onUpdate(StringPair devicePath, StringPair backupPath) {
        // The edit dialog already changed the pairs in place, so only a refresh is needed.
        adapter.notifyDataSetChanged();
    }

    /**
     * Passes a folder chosen in the chooser on to the edit dialog; does nothing when no edit
     * dialog is open.
     */
    public void setEditDevicePath(String path) {
        if(editDialog != null) {
            editDialog.setDevicePath(path);
        }
    }
}
