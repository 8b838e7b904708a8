package com.quabevel.mobilesheetspro.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.common.R;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.export.BackupRestorer;
import com.quabevel.mobilesheetspro.export.CloudTransferManager;
import com.quabevel.mobilesheetspro.export.DocumentIo;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.export.RemoteUploader;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.remote.ChooserFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Backs the library up (database, its files, and the preferences when chosen) into one file in a
 * local folder, or uploads it to a Drive or OneDrive folder, in the layout BackupRestorer reads.
 */
public class BackupActivity extends AppCompatActivity {
    static final int REQUEST_PICK_FOLDER = 1;

    CoreApplication app;
    EditText pathEdit;
    CheckBox audioCheck;
    CheckBox settingsCheck;
    ProgressDialog progressDialog;
    int service = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CoreApplication) getApplicationContext();
        setTitle(getString(StringResourceIds.backup_activity_name));
        setContentView(R.layout.backup_activity);
        pathEdit = findViewById(ViewIds.editBackupPath);
        audioCheck = findViewById(ViewIds.checkBackupAudio);
        settingsCheck = findViewById(ViewIds.checkBackupSettings);
        findViewById(ViewIds.btnBrowse).setOnClickListener(v ->
                FileUtils.startDirectoryChooser(this, REQUEST_PICK_FOLDER, pathEdit.getText().toString(), null, true, 0, false));
        findViewById(ViewIds.btnOK).setOnClickListener(v -> startBackup());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_FOLDER && resultCode == RESULT_OK && data != null) {
            List<ChooserFile> files = FileChooserActivity.getResults(data, this);
            service = data.getIntExtra(FileChooserActivity.EXTRA_SERVICE, 0);
            if (files != null && !files.isEmpty())
                pathEdit.setText(files.get(0).getAbsolutePath());
        }
    }

    void startBackup() {
        String name = getString(StringResourceIds.backup_file_name).replaceAll("[^A-Za-z0-9_-]", "_") + ".msb";
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(StringResourceIds.backup_title));
        progressDialog.setMessage(getString(StringResourceIds.initiating_backup));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new BackupTask(this, pathEdit.getText().toString(), name, service, audioCheck.isChecked(),
                settingsCheck.isChecked()).execute();
    }

    /** Writes the backup on a worker thread, then hands it to the cloud folder when one was chosen. */
    public static class BackupTask extends BackgroundTask<Void, Integer, Boolean> {
        final BackupActivity activity;
        final String folder;
        final String name;
        final int service;
        final boolean includeAudio;
        final boolean includeSettings;

        BackupTask(BackupActivity activity, String folder, String name, int service, boolean includeAudio,
                   boolean includeSettings) {
            this.activity = activity;
            this.folder = folder;
            this.name = name;
            this.service = service;
            this.includeAudio = includeAudio;
            this.includeSettings = includeSettings;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            File target = service == 0 ? new File(folder, name) : new File(FileUtils.getCacheDirPath(activity), name);
            try {
                writeBackup(target);
            } catch (IOException e) {
                return false;
            }
            if (service == 2) {
                CloudTransferManager drive = new CloudTransferManager(activity);
                return drive.connect() && drive.upload(target, name, folder, new BackupDriveProgressForwarder(this)) != null;
            } else if (service == 4) {
                RemoteUploader oneDrive = new RemoteUploader(activity);
                return oneDrive.uploadTo(target, name, folder, new BackupOneDriveProgressForwarder(this)) != null;
            }
            return true;
        }

        /** Layout: version, preference files, filters and database, then per song a marker, its id and its files. */
        void writeBackup(File target) throws IOException {
            byte[] buffer = new byte[1024 * 32];
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(target)))) {
                out.writeInt(1234567894);
                if (includeSettings)
                    DocumentIo.writePreferencesBackup(activity, buffer, out);
                else
                    DocumentIo.writeNotIncludedPrefs(activity, buffer, out);
                writeFile(new File(StorageSettings.storageDir, "user_filters.xml"), buffer, out);
                writeFile(AppUtils.getDataFile(activity, AppSettings.databaseFile), buffer, out);
                ArrayList<Song> songs = new ArrayList<>(activity.app.database.songs);
                for (int i = 0; i < songs.size(); i++) {
                    Song song = songs.get(i);
                    out.writeLong(BackupRestorer.SONG_MARKER);
                    out.writeLong(song.index);
                    for (PdfHandle f : song.songs) {
                        if (!f.isMissing() && (f.getSourceType() == 0 || f.getSourceType() == 1))
                            writeFile(new File(f.getFilePath()), buffer, out);
                    }
                    for (SetlistItem audio : song.annotations) {
                        if (audio.getSourceType() == 0 || audio.getSourceType() == 1) {
                            if (includeAudio)
                                writeFile(new File(audio.getFilePath()), buffer, out);
                            else
                                out.writeLong(0);
                        }
                    }
                    publishProgress((i + 1) * 100 / songs.size());
                }
            }
        }

        void writeFile(File file, byte[] buffer, DataOutputStream out) throws IOException {
            if (file != null && file.isFile())
                DocumentIo.writeFileToStream(activity, file, buffer, out);
            else
                out.writeLong(0);
        }

        public void onTransferProgress(double progress) {
            publishProgress((int) (progress * 100));
        }

        public void onUploadProgress(double progress) {
            publishProgress((int) (progress * 100));
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            activity.progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            AppUtils.dismissSafely(activity.progressDialog);
            AppUtils.showOkDialog(activity, activity.getString(ok ? StringResourceIds.backup_success
                    : StringResourceIds.backup_failed), (dialog, which) -> activity.finish());
        }
    }
}
