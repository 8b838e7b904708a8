/*
 * Shares songs or setlists as an exported .msf file in two phases that share a copied share
 * Intent. When a target is chosen, onShareTargetSelected picks a default file name and shows an
 * ExportNameDialog; its callback loads song data and runs a SongExporter into the cache directory,
 * with this object as the export listener. onExported then widens the file's permissions, attaches
 * a content or file Uri to the saved Intent and starts the target. The songs or groups to share
 * must be set beforehand through setSelection or setSelectedSongs.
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
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.dialogs.ExportNameDialog;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.export.SongExporter;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Controller class for managing the Share dialog
 */
public class ShareController implements ShareActionBarItem.ShareTargetListener, SongExporter.ExportListener {
    final Activity activity;
    final CoreApplication library;
    Intent shareIntent;
    ShareListener listener;
    ArrayList<Song> selectedSongs;
    SongList selectedGroup;
    ArrayList<SongList> selectedGroups;

    public interface ShareListener {
        void onBeforeShare();
    }

    public ShareController(Activity activity, CoreApplication library, ShareListener listener) {
        this.activity = activity;
        this.library = library;
        this.listener = listener;
    }

    /**
     * Despite its name, stores the given lists as groups in a fresh list; they are exported as
     * setlists, so each must be a Setlist. Neither setter clears the other's field, so once
     * setSelection has been called its songs take priority over groups in both naming and export.
     */
    public <T extends SongList> void setSelectedSongs(ArrayList<T> songs) {
        this.selectedGroups = new ArrayList<>();
        this.selectedGroups.addAll(songs);
    }

    public void setSelection(SongList selectedGroup, ArrayList<Song> selectedSongs) {
        this.selectedSongs = new ArrayList<>();
        this.selectedSongs.addAll(selectedSongs);
        this.selectedGroup = selectedGroup;
    }

    @Override
    public boolean onShareTargetSelected(ShareActionBarItem target, Intent intent) {
        // The listener is told first. The Intent is copied so onExported can add the stream to it
        // later.
        if(listener != null) listener.onBeforeShare();

        shareIntent = new Intent(intent);
        String filename = "";
        // Default name: one selected song gives its title; several songs with a group give the
        // group name; one group gives its name; otherwise the name is ms_files- plus today's date
        // as MM_dd_yyyy in the app locale. Each name is sanitized and ends in .msf.
        if (selectedSongs != null && selectedSongs.size() == 1) {
            filename = FileUtils.sanitizeFileName(selectedSongs.get(0).title) + ".msf";
        } else if (selectedSongs != null && selectedGroup != null) {
            filename = FileUtils.sanitizeFileName(selectedGroup.toString()) + ".msf";
        } else if(selectedGroups != null && selectedGroups.size() == 1) {
            filename = FileUtils.sanitizeFileName(selectedGroups.get(0).toString()) + ".msf";
        } else {
            String date = new SimpleDateFormat("MM_dd_yyyy", AppSettings.appLocale).format(new Date());
            filename = "ms_files-" + date + ".msf";
        }

        new ExportNameDialog(activity, activity.getString(StringResourceIds.share_options_title),
                filename, (t, p, a, m, e) -> {
            // The entered name t is sanitized again and .msf is added if missing; p, a, m and e go
            // straight to the SongExporter.
            String name = FileUtils.sanitizeFileName(t);
            if (!name.endsWith(".msf")) name += ".msf";

            SongExporter exporter = new SongExporter(activity, ShareController.this,
                    p, a, m, e, library.database);

            String outputFile = FileUtils.getCacheDirectory(activity) + "/" + name;

            // For a target whose package name contains "bluetooth", .txt is appended, so "Set.msf"
            // is written as "Set.msf.txt".
            if(shareIntent.getComponent() != null && shareIntent.getComponent().getPackageName().contains("bluetooth")) {
                outputFile += ".txt";
            }

            File msfFile = new File(outputFile);
            // Any earlier file at that path is removed before export.
            if (msfFile.exists()) msfFile.delete();

            // Song data is loaded for every song before export. Selected songs are exported when
            // present; otherwise the groups are cast to Setlist and exported as setlists.
            if (selectedSongs != null) {
                for (Song song : selectedSongs) {
                    library.database.loadSongData(song);
                }

                exporter.exportSongs(selectedSongs, msfFile);
            } else if (selectedGroups != null) {
                ArrayList<Setlist> setlists = new ArrayList<>();
                for (SongList group : selectedGroups) {
                    Setlist setlist = (Setlist) group;
                    setlists.add(setlist);
                    for(Song song : setlist.songs) {
                        library.database.loadSongData(song);
                    }
                }

                exporter.exportSetlists(setlists, msfFile);
            }
        }).show();

        return false;
    }

    /**
     * Makes the exported file readable and shares it with the selected target.
     *
     * @param exportDst The destination path where the exported files were written
     */
    @Override
    public void onExported(File exportDst) {
        // The file is made readable by everyone, not executable, and writable by its owner only,
        // so the receiving app can read it.
        exportDst.setReadable(true, false);
        exportDst.setExecutable(false, false);
        exportDst.setWritable(true, true);

        try {
            Uri uri;
            // Uses a FileProvider content Uri under the package name plus .fileprovider when
            // DeviceCapabilities.useFileProvider() says so, otherwise a plain file Uri.
            if (DeviceCapabilities.useFileProvider()) {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", exportDst);
            } else {
                uri = Uri.fromFile(exportDst);
            }

            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            // Grants the Uri permissions on the Intent before starting it; any exception in this
            // block shows a "Permission denied" toast instead.
            FileUtils.grantUriPermissions(activity, shareIntent, uri);
            activity.startActivityForResult(shareIntent, 1234);
        } catch (Exception ex) {
            AppUtils.showLongToast(activity, "Permission denied");
        }
    }
}
