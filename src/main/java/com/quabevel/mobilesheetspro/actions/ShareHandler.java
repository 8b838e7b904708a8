/*
 * Receives the share target a user picks from the action bar, asks for options in a ShareDialog,
 * and turns the confirmed options into PdfExporter settings for a ShareExportTask. The song set
 * must be supplied through setSongs first; with no songs, or a collected activity, no dialog is
 * shown. The activity is held through a WeakReference, which the export task also reads.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;
import android.content.Intent;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.ShareActionBarItem;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.ShareDialog;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.export.PdfExporter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Set;

/*
 * Handles share requests for the selected songs
 */
public class ShareHandler implements ShareActionBarItem.ShareTargetListener {
    /**
     * Passed to startActivityForResult when the export task launches the share intent.
     */
    public static final int SHARE_REQUEST_CODE = 123;

    final WeakReference<Activity> activityRef;
    final CoreApplication host;
    ShareController.ShareListener listener;

    /**
     * Only the reference is kept, and the export task iterates this same set later.
     */
    Set<Song> songs;

    public ShareHandler(Activity activity, CoreApplication app, ShareController.ShareListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.host = app;
        this.listener = listener;
    }

    public void setSongs(Set<Song> songs) {
        this.songs = songs;
    }

    @Override
    public boolean onShareTargetSelected(ShareActionBarItem provider, final Intent shareIntent) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return false;
        }

        if(listener != null) {
            // The listener is told before any dialog shows, whether or not there are songs to
            // share.
            listener.onBeforeShare();
        }

        //share
        if(songs != null && songs.size() != 0) {
            // Exports go to the tmp folder under the cache directory. Joining is offered only when
            // more than one file is shared: two songs, or one song with two files, give true and
            // the default name "SharedFiles.pdf", while a single file gives false and an empty
            // name.
            String sharePath = FileUtils.getCacheDirPath(activity);

            //show dialog to confirm options
            new ShareDialog(activity,
                    activity.getString(StringResourceIds.share_options_title),
                    (songs.size() > 1 || songs.iterator().next().songs.size() > 1),
                    //name for the joined file when several files are shared
                    songs.size() > 1 || songs.iterator().next().songs.size() > 1 ? "SharedFiles.pdf" : "",
                    sharePath + "/tmp",
                    songs,
                    shareOptions -> startExport(shareOptions, shareIntent)).show();
        }

        // false is returned in every case, including after opening the dialog.
        return false;
    }

    private void startExport(ShareDialog.ShareOptions shareOptions, Intent shareIntent) {
        PdfExporter.ExportOptions options = new PdfExporter.ExportOptions();
        options.includeAnnotations = shareOptions.annotations;
        options.applyPageOrder = shareOptions.pageOrder;
        options.applyCrop = shareOptions.cropping;
        options.applyRotation = shareOptions.rotation;
        options.singleFile = shareOptions.joinFiles;
        options.includeHiddenLayers = shareOptions.drawBehind;
        options.rasterizeAnnotations = shareOptions.iosCompatible;
        options.exportIndex = 0;

        // A new map per export, so the skipping of already written files never carries over
        // between shares.
        HashMap writtenKeys = new HashMap<String, Boolean>();

        ShareExportTask task = new ShareExportTask(this, options, shareOptions, writtenKeys, shareIntent);
        task.execute();
    }
}
