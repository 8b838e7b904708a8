/*
 * Drives the export of songs, one setlist or several setlists. A start method records the
 * selection and exportType and opens a picker; the caller then passes the picker result to
 * onFileChosen, which sets one of three remote modes from the service id, prepares that mode's
 * uploader and calls finishExport. finishExport either writes one packed file through SongExporter
 * or SetlistExporter, building remote targets in the cache directory so the uploader can send
 * them, or, for TYPE_NONE, queues each song file with the uploader and opens the PDF options
 * dialog. Selection, mode flags and SD card root are instance state shared by these calls, so a
 * start method must run before onFileChosen.
 */
package com.quabevel.mobilesheetspro.export;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.dialogs.ExportNameDialog;
import com.quabevel.mobilesheetspro.dialogs.ExportOptionsDialog;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.remote.GoogleDriveFile;
import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.remote.OneDriveFile;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExportManager {

	CoreApplication dataManager;

	/**
	 * Uploader for mode 2, created on first use in onFileChosen and reused by later exports.
	 */
	CloudTransferManager externalExporter;
	/**
	 * Uploader for mode 1, created lazily in onFileChosen and reused afterwards.
	 */
	DropboxUploader localExporter;
    /**
     * Uploader for mode 4; it is created and connected once, and later exports reuse it without
     * reconnecting.
     */
    RemoteUploader cloudExporter;
	Activity activity;

    /**
     * TYPE_NONE exports the songs' own files through ExportOptionsDialog and ExportTask; the other
     * two write one packed file ending in .mss or .msf.
     */
    final int TYPE_NONE = 0;
    final int TYPE_MSS = 1;
    final int TYPE_MSF = 2;

	/**
	 * Indicates if a single sheet or a set of files is being exported.
	 */
	int exportType = TYPE_MSF;
	/**
	 * Name given to startSongExport in directory mode; it becomes the default name in the options
	 * dialog and the cache file name for remote targets.
	 */
	String fileName;
	Setlist selectedSheet = null;
	ArrayList<Song> selectedSongs = null;
	ArrayList<Setlist> selectedBooks = null;

	/**
	 * Set together from the service id in onFileChosen: at most one is true, and all false means
	 * an ordinary device path.
	 */
	boolean localMode = false, externalMode = false, cloudMode = false;

	StringBuilder pathBuilder = new StringBuilder();

	/**
	 * Set in onFileChosen when the picker reports an SD card target; the exporters then write
	 * through this tree root instead of plain files.
	 */
	DocumentFile sdCardRoot;
	String sdCardRootPath;
	boolean useSdCardUri = false;

	public ExportManager(Activity activity, CoreApplication dataManager)
	{
		this.activity = activity;
		this.dataManager = dataManager;
	}

    /**
     * Prompts the user for an export file location, then starts the settings export process.
     */
	public void startSongExport(String fileName, final ArrayList<Song> selectedSongs, boolean multipleFiles, int requestCode)
	{
		this.selectedSongs = selectedSongs;
		// Multiple-file mode picks one .msf file to write; otherwise a location is picked and each
		// song's files are exported separately.
		exportType = multipleFiles ? TYPE_MSF : TYPE_NONE;
		if(multipleFiles)
		{
            FileUtils.startFilePicker(activity, 121, null, activity.getString(StringResourceIds.export_select_dialog_title), "(?si).*\\.(msf)$", fileName, true, requestCode);
		}
		else
		{
			this.fileName = fileName;

            FileUtils.startChooserForResult(activity, 121, null, activity.getString(StringResourceIds.export_files_dialog_title), FileChooserModes.SelectionMode.DirectoriesAndViewFiles, false, null, true, requestCode, true, false);
		}
	}

    /**
     * Callback for when the user has selected a location to export files to.
     */
	protected void finishExport(String fileName, List<ChooserFile> selectedRemoteFiles, int requestCode)
    {
        if(exportType!=TYPE_NONE) {

            // Any exportType reaching this line other than TYPE_MSF is TYPE_MSS.
            String fileExtension = exportType == TYPE_MSF ? ".msf" : ".mss";

            // append the .mss or .msf extension if it wasn't included
            if(!externalMode && !cloudMode && !fileName.endsWith(fileExtension)) {
                if(fileName.endsWith(".")) {
                    fileName += fileExtension.substring(1);
                } else
                    fileName += fileExtension;

            }

            // For mode 1 the uploader gets the chosen remote path and the file is built in the
            // cache directory first; e.g. "/Scores/set.msf" is written to <cache>/set.msf and
            // later handed to startTransfer.
            if(localMode) {
                // construct the path
                String[] split = fileName.split("/");
                String localName = split[split.length-1];
                localExporter.setTarget(localName, fileName);
                fileName = FileUtils.getCacheDirPath(activity)+File.separator+localName;

            } else if(externalMode || cloudMode) {
                // The first selected entry names the file and gives the remote parent folder; the
                // packed file is again built in the cache directory.
                String fn = selectedRemoteFiles.get(0).getName();
                if(!fn.endsWith(fileExtension)) {
                    if(fn.endsWith(".")) {
                        fn += fileExtension.substring(1);
                    } else
                        fn += fileExtension;
                }

                if(cloudMode)
                    cloudExporter.setFileAndFolder(fn, selectedRemoteFiles.get(0).getParent());
                else
                    externalExporter.setFileAndParent(fn, selectedRemoteFiles.get(0).getParent());
                fileName = FileUtils.getCacheDirPath(activity)+File.separator+fn;
            }

            // 121: song export, 122: setlist list export, otherwise a single setlist
            if(requestCode == 121)
                exportSettings(fileName);
            else if(requestCode == 122 ) {
                exportSheetBooks(fileName);
            } else
                exportToFile(fileName);

        } else {
            // Locked songs are not reloaded here, while exportSettings and exportSheetBooks load
            // every song.
            for(Song song : selectedSongs)
            {
                if(!song.locked)
                {
                    dataManager.database.loadSongData(song);
                }

                // In direct mode nothing is queued here. The options dialog works from the chosen
                // path. Each file keeps its own name, as in direct mode; an entry without a file
                // (its name empty) is rendered under the song's title, as ExportTask names it.
                if(localMode || externalMode || cloudMode) {
                    for(PdfHandle pdf : song.songs) {
                        String name = pdf.getFileName();
                        if(pdf.isMissing())
                            name += song.title + ".pdf";
                        // Mode 1 is given each entry's full target path, modes 2 and 4 only the
                        // chosen folder.
                        if(localMode)
                            localExporter.addEntry(pdf.getCurrentPage(), name, fileName+File.separator+name);
                        else if(externalMode)
                            externalExporter.putEntry(pdf.getCurrentPage(), name, fileName);
                        else if(cloudMode) {
                            cloudExporter.putEntry(pdf.getCurrentPage(), name, fileName);
                        }
                    }
                }
            }

            // Remote modes render into the cache file named by this.fileName; a plain device
            // export keeps the chosen path.
            if(localMode)
                fileName = FileUtils.getCacheDirPath(activity)+File.separator+this.fileName;
            else if(externalMode || cloudMode) {
                fileName = FileUtils.getCacheDirPath(activity)+File.separator+this.fileName;
            }

            // show export dialog
            DialogBase dlg = new ExportOptionsDialog(activity, activity.getString(StringResourceIds.export_dialog_title), selectedSongs.size()>1|| selectedSongs.get(0).songs.size()>1, this.fileName, fileName, selectedSongs, new ExportOptionsDialog.ExportOptionsListener() {

                @Override
                public void onSelected(ExportOptionsDialog.ExportSettings settings) {
                    onExportOptionsConfirmed(selectedSongs, settings);
                }
            });
            dlg.show();
        }
    }

    /**
     * Asks for the export settings, then exports the selected songs to the given file.
     */
    protected void exportSettings(final String fileName){
        // Returns silently when startSongExport never supplied a list.
        if(selectedSongs==null) {
            return;
        }

        for(Song song : selectedSongs)
        {
            dataManager.database.loadSongData(song);
        }

        ExportNameDialog nameDialog = new ExportNameDialog(activity, activity.getString(StringResourceIds.export_settings), new ExportNameDialog.ExportNameCallback() {
            @Override
            public void onRenamed(String name, boolean encrypt, boolean encryptImages, boolean embedImages, boolean embedAudio) {

                // The exporter writes to fileName, which for remote modes is the cache copy;
                // onExported then hands the file to the active uploader, or shows the local path
                // when no remote mode is set.
                SongExporter exporter = new SongExporter(activity, new SongExporter.ExportListener() {
                    @Override
                    public void onExported(File file) {
                        if(localMode)
                            localExporter.startTransfer(file);
                        else if(externalMode)
                            externalExporter.startUploadTask(file);
                        else if(cloudMode) {
                            cloudExporter.uploadInBackground(file);
                        } else
                            AppUtils.showMessageDialog(activity, String.format(activity.getString(StringResourceIds.export_file_success), file.getAbsolutePath()));


                    }
                }, encrypt, encryptImages, embedImages, embedAudio, dataManager.database);

                if(useSdCardUri)
                    exporter.setDocumentRoot(sdCardRoot, sdCardRootPath);
                exporter.exportSongs(selectedSongs, new File(fileName));
            }
        });
        nameDialog.show();
    }

	/**
	 * Prompts a user for an export location for a single song/sheet
	 */
	public void startSingleSheetExport(String filePath, final Setlist selectedSheet, int requestCode) {
		this.selectedSheet = selectedSheet;
		exportType = TYPE_MSS;
        FileUtils.startFilePicker(activity, 127, null, activity.getString(StringResourceIds.export_select_dialog_title), "(?si).*\\.(mss)$", filePath, true, requestCode);
	}

	/**
	 * Prompts a user for an export location for a set of sheets
	 */
	public void startSheetListExport(String filePath, final ArrayList<Setlist> selectedBooks, int requestCode) {
		this.selectedBooks = selectedBooks;
		exportType = TYPE_MSF;
        FileUtils.startFilePicker(activity, 122, null, activity.getString(StringResourceIds.export_select_dialog_title), "(?si).*\\.(msf)$", filePath, true, requestCode);
	}

    /**
     * Callback for when a user chooses a location to export to.
     */
	public void onFileChosen(Intent data, int requestCode) {
		// The picker returns its choices as a serializable list; the first entry is the export
		// target.
		List<ChooserFile> selected = (List<ChooserFile>)data.getSerializableExtra(FileChooserActivity.EXTRA_RESULTS);
        int mode = data.getIntExtra(FileChooserActivity.EXTRA_SERVICE, 0);
        localMode = mode==1;
        externalMode = mode==2;
        cloudMode = mode==4;

        final String fileName = selected.get(0).getAbsolutePath();
        // The SD card root comes from preferences saved earlier under sd_card_uri and
        // sd_card_root.
        if(data.getBooleanExtra(FileChooserActivity.EXTRA_SD_CARD, false)) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String sdCardRootUri = sharedPrefs.getString("sd_card_uri", "");
            sdCardRootPath = sharedPrefs.getString("sd_card_root", "");

            Uri rootUri = Uri.parse(sdCardRootUri);
            sdCardRoot = DocumentFile.fromTreeUri(activity, rootUri);
            useSdCardUri = true;
        } else {
            sdCardRoot = null;
            useSdCardUri=false;
            sdCardRootPath = null;
        }

        // Any failure while preparing the uploader, or a state that is neither refreshed nor busy,
        // ends here without exporting and without a message.
        if(localMode) {
            try {
                if(localExporter==null) {
                    localExporter = new DropboxUploader(activity);
                }

                if(!localExporter.refreshState() && !localExporter.isBusy())
                    return;
            } catch (Exception e) {
                return;
            }

            // For packed files the selected entry is the file itself, so its parent is remembered
            // as the browse path; for per-file export the selected entry itself is remembered.
            if(exportType != TYPE_NONE)
                FileUtils.setLastDropboxBrowsePath(activity, selected.get(0).getParentFile().getAbsolutePath());
            else
                FileUtils.setLastDropboxBrowsePath(activity, selected.get(0).getAbsolutePath());
        } else if(externalMode) {
            try {
                if(externalExporter ==null) {
                    externalExporter = new CloudTransferManager(activity);
                }
                // A failed connect only continues when needsAuth() is true; onActivityResult
                // forwards the auth result while that flow is in progress.
                if(!externalExporter.connect()&&!externalExporter.needsAuth())
                    return;
            }
            catch (Exception e)
            {
                return;
            }

            if(exportType != TYPE_NONE) {
                GoogleDriveFile gd = (GoogleDriveFile)selected.get(0);
                // Virtual shared-with-me and starred entries are not stored as browse paths.
                if(!gd.isVirtualSharedWithMe() && !gd.isVirtualStarred())
                    FileUtils.setLastDriveBrowsePath(activity, gd.getParent());
            } else {
                GoogleDriveFile gd = (GoogleDriveFile)selected.get(0);
                if(!gd.isVirtualSharedWithMe() && !gd.isVirtualStarred())
                    FileUtils.setLastDriveBrowsePath(activity, gd.getAbsolutePath());
            }
        } else if(cloudMode) {
            // On first use the uploader connects asynchronously and finishExport runs from the
            // connect callback; once it exists, the export goes straight to finishExport and the
            // browse path is not updated.
            if(cloudExporter==null) {
                cloudExporter = new RemoteUploader(activity);
                if(exportType != TYPE_NONE) {
                    OneDriveFile oneDriveFile = (OneDriveFile)selected.get(0);
                    FileUtils.setLastOneDriveBrowsePath(activity, oneDriveFile.getParent());
                } else {
                    OneDriveFile oneDriveFile = (OneDriveFile)selected.get(0);
                    FileUtils.setLastOneDriveBrowsePath(activity, oneDriveFile.getAbsolutePath());
                }

                cloudExporter.connect(() -> finishExport(fileName, selected, requestCode));
                return;
            }
        } else if(exportType != TYPE_NONE)
            FileUtils.saveBrowsePath(activity, selected.get(0).getParent());
        else
            FileUtils.saveBrowsePath(activity, selected.get(0).getAbsolutePath());

        finishExport(fileName, selected, requestCode);
	}

	public boolean hasLocalPermission() {
		// True only while the mode 1 uploader's auth flow has started; false before any mode 1
		// export.
		return localExporter!=null && localExporter.getFileChooser().isAuthStarted();
	}

	/**
	 * Loads every song of the selected setlists, asks for export settings, then writes all
	 * setlists into one file.
	 */
	protected void exportSheetBooks(final String fileName) {
		if(selectedBooks ==null)
		{
			return;
		}

        // lock the songs in all of the setlists
        for(Setlist setlist : selectedBooks)
        {
            for(Song song : setlist.songs)
            {
                dataManager.database.loadSongData(song);
            }
        }

        ExportNameDialog nameDialog = new ExportNameDialog(activity, activity.getString(StringResourceIds.export_settings), new ExportNameDialog.ExportNameCallback() {
            @Override
            public void onRenamed(String name, boolean encrypt, boolean encryptImages, boolean embedImages, boolean embedAudio) {

                SongExporter exporter = new SongExporter(activity, new SongExporter.ExportListener() {
                    @Override
                    public void onExported(File file) {
                        if(localMode)
                            localExporter.startTransfer(file);
                        else if(externalMode)
                            externalExporter.startUploadTask(file);
                        else if(cloudMode)
                            cloudExporter.uploadInBackground(file);
                        else
                            AppUtils.showMessageDialog(activity, String.format(activity.getString(StringResourceIds.export_file_success), file.getPath()));


                    }
                }, encrypt, encryptImages, embedImages, embedAudio, dataManager.database);

                if(useSdCardUri)
                    exporter.setDocumentRoot(sdCardRoot, sdCardRootPath);
                exporter.exportSetlists(selectedBooks, new File(fileName));
            }
        });
        nameDialog.show();

    }

	public void releaseLocalAccess() {
		// Finishes the mode 1 auth flow only if one was started; otherwise nothing happens.
		if(localExporter!=null && localExporter.getFileChooser().isAuthStarted())
			localExporter.getFileChooser().finishDropboxAuth();
	}

	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results are forwarded only while the mode 2 auth flow is in progress; other results are
		// ignored.
		if(externalExporter!=null && externalExporter.getAuthHelper().isAuthInProgress())
            externalExporter.getAuthHelper().onActivityResult(requestCode, resultCode, data);
	}

	protected void onExportOptionsConfirmed(final ArrayList<Song> songs, final ExportOptionsDialog.ExportSettings settings) {
		final PdfExporter.ExportOptions exportOptions = new PdfExporter.ExportOptions();
		exportOptions.applyPageOrder = settings.pageOrder;
		exportOptions.applyRotation = settings.rotation;
		exportOptions.applyCrop = settings.cropping;
		exportOptions.includeAnnotations = settings.annotations;
		exportOptions.exportIndex = 0;
		exportOptions.singleFile = settings.joinFiles;
		exportOptions.includeHiddenLayers = settings.drawBehind;
		exportOptions.rasterizeAnnotations = settings.iosCompatible;

        // A joined export renames the uploader's single output; otherwise a changed name applies
        // only to the first file of the first song, found by its current page, so that song must
        // hold at least one file.
        if(exportOptions.singleFile) {
            if(localMode) {
                localExporter.setFileName(settings.fileName);
            } else if(externalMode) {
                externalExporter.setFileName(settings.fileName);
            } else if(cloudMode) {
                cloudExporter.setFileName(settings.fileName);
            }

        } else if(settings.fileNameChanged) {
            if(localMode)
                localExporter.renameEntry(songs.get(0).songs.get(0).getCurrentPage(), settings.fileName);
            else if(externalMode)
                externalExporter.setEntryName(songs.get(0).songs.get(0).getCurrentPage(),settings.fileName);
            else if(cloudMode)
                cloudExporter.setEntryName(songs.get(0).songs.get(0).getCurrentPage(),settings.fileName);
        }

		// ExportTask does the work in the background with this manager, the options and the list;
		// this method returns at once.
		new ExportTask(this, exportOptions, settings, songs).execute();

	}

    /**
     * Exports the selected setlist to the given file.
     */
	protected void exportToFile(final String fileName) {
        // The listener hands the written file to the active uploader, or reports the local path
        // when no remote mode is set.
        SetlistExporter exporter = new SetlistExporter(activity, dataManager, new SetlistExporter.OnExportListener() {
            @Override
            public void onExported(File file) {
                if(localMode)
                    localExporter.startTransfer(file);
                else if(externalMode)
                    externalExporter.startUploadTask(file);
                else if(cloudMode)
                    cloudExporter.uploadInBackground(file);
                else
                    AppUtils.showMessageDialog(activity, String.format(activity.getString(StringResourceIds.export_file_success), file.getAbsolutePath()));


            }
        });

        // Only SD card targets get the document root; others are written as plain files.
        if(useSdCardUri) exporter.setSdCardOutput(sdCardRoot, sdCardRootPath);
        exporter.exportSetlist(fileName, selectedSheet);
	}
}
