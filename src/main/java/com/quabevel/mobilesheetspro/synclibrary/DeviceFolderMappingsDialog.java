/*
 * Lets the user edit a list of named folder mappings on a working copy and writes that copy back
 * to the caller's list in onOk. Tapping a row opens a FolderMappingDialog on the copied pair, and
 * the add button opens one for a new pair. The child reports back through MappingListener so the
 * adapter can refresh. mappingDialog tracks the one open child, and setPath uses it to pass a
 * chosen folder path along.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.adapter.FolderMappingAdapter;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;

import java.util.ArrayList;

public class DeviceFolderMappingsDialog extends DialogBase implements FolderMappingDialog.MappingListener {

    FolderMappingDialog mappingDialog;
    /**
     * Working copy shown in the list; edits and deletions touch only these pairs until onOk copies
     * them back.
     */
    ArrayList<StringPair> mappings = new ArrayList<>();
    /**
     * Caller's list, cleared and refilled in place by onOk, so the caller sees the result through
     * the same reference.
     */
    ArrayList<StringPair> originalMappings;

    FolderMappingAdapter adapter;

    SaveListener listener;

    ListView mappingList;
    TintableImageButton newMappingButton;

    public DeviceFolderMappingsDialog(Context context, ArrayList<StringPair> originalMappings, SaveListener listener) {
        super(context, LayoutIds.sync_folder_settings_dialog);
        this.originalMappings = originalMappings;
        // Each pair is copied so that editing a row does not change the caller's pairs before onOk
        // runs.
        for (StringPair pair : originalMappings) {
            mappings.add(new StringPair(pair.getFirst(), pair.getSecond()));
        }
        this.listener = listener;
    }

    @Override
    protected void setupContent(View parent, AlertDialog.Builder b) {
        mappingList = (ListView) parent.findViewById(ViewIds.lvMappings);

        newMappingButton = (TintableImageButton) parent.findViewById(ViewIds.btnNewMapping);

        mappingList.setOnItemClickListener((adapterView, view, position, id) -> {
            // The child edits the copied pair in place, so onMappingUpdated only has to refresh
            // the list.
            mappingDialog = new FolderMappingDialog(context, mappings.get(position), DeviceFolderMappingsDialog.this);
            // Clearing the field on dismiss lets the add button open a new child and keeps setPath
            // from reaching a closed dialog.
            mappingDialog.setOnDismissListener(dialog -> mappingDialog = null);
            mappingDialog.show();

        });

        newMappingButton.setOnClickListener(v -> {
            // A tap is ignored while a child dialog is open.
            if (mappingDialog != null) {
                return;
            }

            mappingDialog = new FolderMappingDialog(context, DeviceFolderMappingsDialog.this);
            mappingDialog.setOnDismissListener(dialog -> mappingDialog = null);
            mappingDialog.show();

        });

        // The delete callback uses adapter, which this statement assigns before any row can be
        // tapped.
        adapter = new FolderMappingAdapter(context, mappings, mapping -> {
            mappings.remove(mapping);
            adapter.notifyDataSetChanged();
        });

        mappingList.setAdapter(adapter);

    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.folder_mappings);
    }

    @Override
    protected void onOk() {
        // Refills with fresh copies, so the caller's list does not share pair objects with this
        // dialog.
        originalMappings.clear();
        for (StringPair pair : mappings) {
            originalMappings.add(new StringPair(pair.getFirst(), pair.getSecond()));
        }

        // inform the listener that the mappings were saved
        if (listener != null) {
            listener.onSaved();
        }
    }

    @Override
    public void onMappingUpdated(StringPair mapping) {
        adapter.notifyDataSetChanged();
    }

    public void setPath(String path) {
        // Forwards only while a child dialog is open; otherwise the path is dropped.
        if (mappingDialog != null) {
            mappingDialog.setPath(path);
        }
    }

    public interface SaveListener {
        void onSaved();
    }

    @Override
    public void onMappingAdded(StringPair mapping) {
        mappings.add(mapping);
        adapter.notifyDataSetChanged();
    }

}
