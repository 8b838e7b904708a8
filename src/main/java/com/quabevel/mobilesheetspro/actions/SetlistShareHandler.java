/*
 * Shares a setlist as a file. When a share target is picked, the user is asked for a file name,
 * and the setlist is exported under that name into the cache directory. Once the export reports
 * back, the file's URI is attached to a copy of the chosen share intent and that intent is
 * started. The copy is kept in a field between the two steps, so onExported depends on
 * onShareTargetSelected having run first.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.ShareActionBarItem;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.dialogs.NameInputDialog;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.export.SetlistExporter;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;

import java.io.File;

public class SetlistShareHandler implements ShareActionBarItem.ShareTargetListener, SetlistExporter.OnExportListener {

    public interface DismissCallback {
        public void onDismiss();
    }

    final Activity activity;
    final CoreApplication app;

    Setlist setlist;
    Intent shareIntent;
    DismissCallback dismissCallback;

    public SetlistShareHandler(Activity activity, CoreApplication app, DismissCallback dismissCallback) {
        this.activity = activity;
        this.app = app;
        this.dismissCallback = dismissCallback;
    }

    public void setSetlist(Setlist setlist) {
        this.setlist = setlist;
    }

    /**
     * Read access is opened to all users so the receiving app can open a plain file
     * URI. Devices that require it get a FileProvider URI instead. Any failure shows "Permission
     * denied".
     */
    @Override
    public void onExported(File destination) {
        destination.setReadable(true, false);
        destination.setExecutable(false, false);
        // Write access stays with the owner only.
        destination.setWritable(true, true);

        try {
            Uri uri;
            if(DeviceCapabilities.requiresFileProvider()) {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", destination);
            } else {
                uri = Uri.fromFile(destination);
            }

            // run the intent
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            FileUtils.grantUriPermissions(activity, shareIntent, uri);
            activity.startActivityForResult(shareIntent, 1234);
        } catch (Exception ex) {
            AppUtils.showLongToast(activity, "Permission denied");
        }
    }

    @Override
    public boolean onShareTargetSelected(ShareActionBarItem request, Intent baseShareIntent) {
        // The dismiss callback runs before the null check, so the caller is notified even when no
        // setlist is set and nothing is shared.
        if(dismissCallback != null) {
            dismissCallback.onDismiss();
        }
        // Both paths return false; the share itself starts later, from onExported, after the
        // export finishes.
        if(setlist == null) return false;

        //request a file name for the setlist
        this.shareIntent = new Intent(baseShareIntent);
        String name = FileUtils.sanitizeFileName(setlist.toString())+".mss";
        NameInputDialog dlg = new NameInputDialog(activity, activity.getString(StringResourceIds.share_title), name, value -> {
            // The typed name is sanitized again and gains .mss if it lacks that suffix.
            value = FileUtils.sanitizeFileName(value);
            if(!value.endsWith(".mss")) value += ".mss";

            SetlistExporter exportTask = new SetlistExporter(activity, app, SetlistShareHandler.this);
            String destination = FileUtils.getCacheDirectory(activity).getAbsolutePath() + "/" + value;

            // check if the name needs to be extended a little bit
            if(shareIntent.getComponent() != null && shareIntent.getComponent().getPackageName().contains("bluetooth")) {
                destination += ".xml";
            }

            File f = new File(destination);
            // Any earlier file with the same name is removed before exporting to it.
            if(f.exists()) {
                f.delete();
            }
            exportTask.exportSetlist(destination, setlist);
        });
        dlg.show();
        return false;
    }
}
