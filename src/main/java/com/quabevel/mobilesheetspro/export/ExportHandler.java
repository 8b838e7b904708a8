/*
 * Takes the file chooser's result, writes an export string to a file and passes that file to
 * whichever upload path the chooser's service extra selects. onFileChosen turns the service code
 * into the useCloud, useDrive and useRemote flags and prepares the matching handler; for the first
 * two it also moves the write target into the app cache directory. saveAndDispatch then writes the
 * text and either starts the upload or reports a local save. The flags and handlers are fields, so
 * saveAndDispatch relies on onFileChosen having set them first. Each save attempt ends in release,
 * which clears the controller's pending state and drops the activity, controller and settings
 * references.
 */
package com.quabevel.mobilesheetspro.export;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import com.quabevel.mobilesheetspro.actions.MainScreenController;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.remote.GoogleDriveFile;
import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.remote.OneDriveFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

public class ExportHandler {
    DropboxUploader cloudHandler;
    CloudTransferManager driveHandler;
    Activity activity;
    CoreApplication settings;
    MainScreenController controller;
    /**
     * At most one of these three flags is true, set from the service code in onFileChosen; when
     * none is true, the export is a plain local save.
     */
    boolean useCloud = false;
    boolean useDrive = false;
    boolean useRemote = false;
    boolean usingSdCard = false;
    String sdCardRoot;
    RemoteUploader remoteUploader;
    DocumentFile sdCardFile;

    public ExportHandler(Activity activity, CoreApplication settings, MainScreenController controller) {
        this.activity = activity;
        this.settings = settings;
        this.controller = controller;
    }

    public void onFileChosen(Intent data, final String exportString) {
        // Only the first chosen entry is read below, so the result list must hold at least one
        // file.
        List files = (List)data.getSerializableExtra(FileChooserActivity.EXTRA_RESULTS);
        // Service code 1 selects cloudHandler, 2 driveHandler and 4 remoteUploader; a missing
        // extra gives 0, and 0 or any other value means a local save.
        int filePickerToUse = data.getIntExtra(FileChooserActivity.EXTRA_SERVICE, 0);
        this.useCloud = filePickerToUse == 1;
        this.useDrive = filePickerToUse == 2;
        this.useRemote = filePickerToUse == 4;
        String saveFilePath = ((ChooserFile)files.get(0)).getAbsolutePath();
        this.usingSdCard = data.getBooleanExtra(FileChooserActivity.EXTRA_SD_CARD, false);
        // The tree URI and root come from default shared preferences, as empty strings when
        // nothing was stored; in the other branch both SD fields are cleared so an earlier choice
        // does not carry over.
        if (this.usingSdCard) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.activity);
            String treeUri = settings.getString("sd_card_uri", "");
            this.sdCardRoot = settings.getString("sd_card_root", "");
            Uri uri = Uri.parse(treeUri);
            this.sdCardFile = DocumentFile.fromTreeUri(this.activity, uri);
        } else {
            this.sdCardFile = null;
            this.sdCardRoot = null;
        }
        if (this.useCloud) {
            try {
                if (this.cloudHandler == null) {
                    this.cloudHandler = new DropboxUploader(this.activity);
                }
                // Continues only if refreshState or isBusy reports true; otherwise, or if either
                // call throws, the method returns before any file is written.
                if (!this.cloudHandler.refreshState() && !this.cloudHandler.isBusy()) {
                    return;
                }
            }
            catch (Exception e) {
                return;
            }
            FileUtils.setLastDropboxBrowsePath(this.activity, ((ChooserFile)files.get(0)).getAbsolutePath());
        } else if (this.useDrive) {
            try {
                if (this.driveHandler == null) {
                    this.driveHandler = new CloudTransferManager(this.activity);
                }
                // Same gate for the drive handler: connect or needsAuth must return true, and an
                // exception also ends the method here.
                if (!this.driveHandler.connect() && !this.driveHandler.needsAuth()) {
                    return;
                }
            }
            catch (Exception e) {
                return;
            }
            GoogleDriveFile driveFile = (GoogleDriveFile)files.get(0);
            // Virtual shared-with-me and starred entries are not stored as the last browse path.
            if (!driveFile.isVirtualSharedWithMe() && !driveFile.isVirtualStarred()) {
                FileUtils.setLastDriveBrowsePath(this.activity, driveFile.getAbsolutePath());
            }
        } else if (this.useRemote) {
            // Only a newly created uploader takes this branch: its login callback does the write
            // and upload later, and the return stops the synchronous write at the end from
            // running. When remoteUploader already exists, this block is skipped and control falls
            // through to saveAndDispatch with the chosen path unchanged.
            if (this.remoteUploader == null) {
                this.remoteUploader = new RemoteUploader(this.activity);
                OneDriveFile odFile = (OneDriveFile)files.get(0);
                FileUtils.setLastDriveBrowsePath(this.activity, odFile.getAbsolutePath());
                String fileName = ((ChooserFile)files.get(0)).getName();
                this.remoteUploader.setFileAndFolder(fileName, ((ChooserFile)files.get(0)).getParent());
                String remotePath = FileUtils.getCacheDirPath(this.activity) + "/" + fileName;
                // The file is written and uploaded once the remote session is ready
                this.remoteUploader.connect(new Runnable(){

                    @Override
                    public void run() {
                        saveAndDispatch(remotePath, exportString);
                    }
                });
                return;
            }
        } else {
            FileUtils.saveBrowsePath(this.activity, ((ChooserFile)files.get(0)).getAbsolutePath());
        }
        if (this.useCloud) {
            String[] pathParts = saveFilePath.split("/");
            String fileName = pathParts[pathParts.length - 1];
            this.cloudHandler.setTarget(fileName, saveFilePath);
            saveFilePath = FileUtils.getCacheDirPath(this.activity) + "/" + fileName;
        } else if (this.useDrive) {
            // The drive target is named by the chosen file and its parent, while the local copy
            // again goes to the cache directory.
            String fileName = ((ChooserFile)files.get(0)).getName();
            this.driveHandler.setFileAndParent(fileName, ((ChooserFile)files.get(0)).getParent());
            saveFilePath = FileUtils.getCacheDirPath(this.activity) + "/" + fileName;
        }
        this.saveAndDispatch(saveFilePath, exportString);
    }

    public boolean isCloudReady() {
        // True only when cloudHandler exists and its file chooser reports that auth has started.
        return this.cloudHandler != null && this.cloudHandler.getFileChooser().isAuthStarted();
    }

    public void cancel() {
        // Finishes a started auth on the cloud handler's chooser; does nothing if no cloud handler
        // was ever created.
        if (this.cloudHandler != null && this.cloudHandler.getFileChooser().isAuthStarted()) {
            this.cloudHandler.getFileChooser().finishDropboxAuth();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results to the drive auth helper only while its auth is in progress.
        if (this.driveHandler != null && this.driveHandler.getAuthHelper().isAuthInProgress()) {
            this.driveHandler.getAuthHelper().onActivityResult(requestCode, resultCode, data);
        }
    }

    void release() {
        // Clears the controller's pending state before dropping the references; afterwards
        // activity is null, and saveAndDispatch uses it for its dialogs.
        this.controller.clearPendingState();
        this.controller = null;
        this.activity = null;
        this.settings = null;
    }

    protected void saveAndDispatch(String saveFilePath, String exportString) {
        // OutputStreamWriter uses the platform default charset here; try-with-resources closes
        // writer and stream before the file is handed on. A write failure shows an error naming
        // the path and releases without dispatching.
        try (FileOutputStream fos = new FileOutputStream(saveFilePath);
             OutputStreamWriter osw = new OutputStreamWriter(fos)) {
            osw.write(exportString);
        }
        catch (Exception e) {
            AppUtils.showMessageDialog(this.activity, this.activity.getString(StringResourceIds.failed_create_file, saveFilePath));
            this.release();
            return;
        }
        File file = new File(saveFilePath);
        // onFileChosen sets one flag or none, so exactly one branch runs; the local case only
        // reports the saved path.
        if (this.useCloud) {
            this.cloudHandler.startTransfer(file);
        } else if (this.useDrive) {
            this.driveHandler.startUploadTask(file);
        } else if (this.useRemote) {
            this.remoteUploader.uploadInBackground(file);
        } else {
            AppUtils.showMessageDialog(this.activity, String.format(this.activity.getString(StringResourceIds.export_file_success), saveFilePath));
        }
        this.release();
    }
}
