/*
 * Replaces the file behind a song's PdfHandle with another file. setupContent restores the
 * last-used options from the "swap_dialog" preferences and shows the names and modification times
 * of both files. onOk reads and saves the options, then runs performSwap. performSwap may first
 * copy or move the new file through copyOrMoveFile, which returns null and stops the swap while a
 * conflict, rename or error dialog is shown; those dialogs can restart the swap.
 * DocumentIo.reloadPages then loads the pages, and its completion callback either reports success
 * and cleans up the old file, or rolls back a file moved aside by moveFileWithTemp.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.export.DocumentIo;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dialog for swapping files
 */
public class SwapFileDialog extends DialogBase {

    /**
     * The handle whose file is being replaced. moveFileWithTemp repoints it to a temporary copy of
     * the original.
     */
    final PdfHandle sourceSong;
    /**
     * The file to swap in. SwapFileCallback replaces it after a rename.
     */
    File newFile;
    final Song songItem;
    final CoreApplication library;

    /**
     * Set by moveFileWithTemp once the original file has been moved aside. The completion callback
     * then deletes that moved original on success, or restores it on failure.
     */
    boolean fileReplaced = false;

    TextView fileNameView;
    TextView lastModifiedReplaceView;
    TextView newFileView;
    CheckBox updateTitleCheck;
    TextView lastModifiedNewView;
    EditText songTitleEdit;
    CheckBox autoCropCheck;
    CheckBox deleteExistingCheck;
    CheckBox moveOrCopyCheck;
    Spinner copyOptionsSpinner;

    /**
     * These option fields only hold defaults. onOk overwrites them from the checkboxes and spinner
     * before performSwap runs.
     */
    boolean deleteExisting = true;
    boolean updateSongTitle = false;
    boolean autoCrop = false;
    boolean moveOrCopy = false;
    /**
     * Destination action. Actions 0 and 1 target the song's current folder, and 2 and 3 the
     * configured storage folder. Actions 1 and 3 also delete the source after copying.
     */
    int copyAction = 0;
    
    /**
     * Compared as a path prefix by isInAppStorage.
     */
    String storageRoot;
    /**
     * A "<package>/cache" fragment, matched anywhere in a path by isInAppStorage.
     */
    String cacheDir;
    
    String songTitle;
    String sourceType;
    String newSongTitle;
    /**
     * The canonical path of the new file, resolved once here from the constructor's file.
     */
    String newFilePath;
    
    Handler handler;
    SwapFinishedListener listener;
    Activity host;


    public interface SwapFinishedListener {
        void onSwapFinished(boolean songTitleUpdated);
    }

    public SwapFileDialog(Activity activity, Song song, PdfHandle songType, File newFile, CoreApplication library){
        super(activity, LayoutIds.swap_file_dialog);
        this.songItem = song;
        sourceSong = songType;
        // songTitle holds the replaced file's name and is only used in the success message.
        songTitle = sourceSong.getFileName();
        this.newFile = newFile;
        this.library = library;
        // The handle's path, passed on as the page options' name.
        sourceType = songType.getPath();
        host = activity;
        storageRoot = FileUtils.getCacheDirPath(activity);
        cacheDir = activity.getPackageName() + "/cache";

        newFilePath = FileUtils.resolveCanonicalPath(this.newFile.getAbsolutePath());

        // A Handler bound to the constructing thread, which is passed to reloadPages.
        handler = new Handler();
    }

    protected void performSwap() {
        try {
            // Used unchanged when no copy or move is needed.
            String actualPath = FileUtils.getCanonicalPathSafe(newFile);
            boolean isAppFile = isInAppStorage(newFilePath);

            // Copy or move the file if requested, and always when it lives in the app's storage
            if(moveOrCopy || isAppFile)
            {
                // A null result means a dialog has taken over, for a name conflict, an
                // inaccessible storage folder or a failed move. The swap stops here and may be
                // restarted by that dialog.
                actualPath = copyOrMoveFile(copyAction, StorageSettings.deleteAfterCopy, newFilePath, sourceSong, newFile.getName(), new SwapFileCallback(this));
                if(actualPath == null){
                    return;
                }
            }

            // The lambda below needs an effectively final copy of the path.
            final String fPath = actualPath;
            final DocumentIo.PageOptions pageOptions = new DocumentIo.PageOptions();
            pageOptions.name = sourceType;
            // The auto-crop checkbox is passed as useThumbnails.
            pageOptions.useThumbnails = autoCrop;
            DocumentIo.reloadPages(handler, host, library,
                    songItem, sourceSong, actualPath, pageOptions, true, library.layoutEngine, () -> {
                        // The callback checks pageOptions.loaded to choose between completing the
                        // swap and rolling it back.
                        if (pageOptions.loaded) {
                            AppUtils.showFormattedDialog(context,
                                    StringResourceIds.swap_file_success,
                                    songTitle,
                                    new File(fPath).getName()
                            );

                            if (updateSongTitle) {
                                songItem.title = newSongTitle;
                                library.database.saveTitle(songItem);
                            }

                            if(listener != null){
                                listener.onSwapFinished(updateSongTitle);
                            }

                            // Check whether we need to delete the old file
                            if (fileReplaced || (deleteExisting && library.database.countFileRefs(context, sourceSong.getFilePath()) == 0)) {
                                FileUtils.deleteFile(new File(sourceSong.getFilePath()));
                            }
                        } else {
                            // Undo the swap
                            if (fileReplaced) {
                                File newPdf = new File(fPath);
                                FileUtils.deleteFile(newPdf);
                                File oldFile = new File(sourceSong.getFilePath());
                                if (oldFile.renameTo(newPdf)) {
                                    sourceSong.setFilePath(newPdf.getAbsolutePath());
                                }
                            }
                        }
                    });
        } catch (IOException e) {
            // A copy or move failure is shown to the user. Any other exception is only printed.
            AppUtils.showMessageDialog(context, context.getString(StringResourceIds.copy_move_error, e.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(SwapFinishedListener listener){
        this.listener = listener;
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.mi_swap_file);
    }

    @Override
    protected void onOk() {
        // The controls are read only on OK, so the lambdas that toggle visibility and enabled
        // state never change these fields.
        updateSongTitle = updateTitleCheck.isChecked();
        autoCrop = autoCropCheck.isChecked();
        deleteExisting = deleteExistingCheck.isChecked();
        moveOrCopy = moveOrCopyCheck.isChecked();
        copyAction = copyOptionsSpinner.getSelectedItemPosition();

        // Offset the index if we only have two options
        if(sourceSong.isMissing() || sourceSong.isLockedSource()){
            // For a missing or locked source the spinner lists only the simple options, which
            // correspond to actions 2 and 3. For example, position 1 becomes action 3.
            copyAction = copyAction + 2;
        }

        if(updateSongTitle){
            newSongTitle = songTitleEdit.getText().toString();
        }

        // These are the same keys and file that setupContent reads, so the next dialog opens with
        // these choices.
        SharedPreferences swapPrefs = context.getSharedPreferences("swap_dialog", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = swapPrefs.edit();

        editor.putBoolean("update_song_title", updateSongTitle);
        editor.putBoolean("auto_crop", autoCrop);
        editor.putBoolean("delete_existing", deleteExisting);
        editor.putBoolean("move_or_copy", moveOrCopy);
        editor.putInt("copy_action", copyAction);
        AppUtils.applyPreferences(editor);

        performSwap();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void setupContent(View activeView, AlertDialog.Builder builder) {
        fileNameView = activeView.findViewById(ViewIds.textFileToReplace);
        lastModifiedReplaceView = activeView.findViewById(ViewIds.lastModifiedReplace);
        newFileView = activeView.findViewById(ViewIds.newFileValue);
        lastModifiedNewView= activeView.findViewById(ViewIds.lastModifiedNew);
        updateTitleCheck = activeView.findViewById(ViewIds.checkUpdateTitle);
        autoCropCheck = activeView.findViewById(ViewIds.checkAutoCrop);
        deleteExistingCheck = activeView.findViewById(ViewIds.checkDeleteExisting);
        moveOrCopyCheck = activeView.findViewById(ViewIds.checkCopyOrMove);
        songTitleEdit = activeView.findViewById(ViewIds.editSongTitle);
        copyOptionsSpinner = activeView.findViewById(ViewIds.spinnerCopyOptions);

        ViewUtils.populateSpinner(copyOptionsSpinner.getContext(), copyOptionsSpinner, ResourceIds.copyOptions);

        SharedPreferences swapPrefs = context.getSharedPreferences("swap_dialog", Context.MODE_PRIVATE);

        boolean updateTitlePref = swapPrefs.getBoolean("update_song_title", false);
        boolean autoCropPref = swapPrefs.getBoolean("auto_crop", false);
        boolean deleteExistingPref = swapPrefs.getBoolean("delete_existing", true);
        boolean moveOrCopyPref = swapPrefs.getBoolean("move_or_copy", StorageSettings.manageFiles);
        // With no stored value, the default is action 1 when files are not managed and the source
        // exists, and action 2 otherwise.
        int copyActionPref = swapPrefs.getInt("copy_action", !StorageSettings.manageFiles && !sourceSong.isMissing() ? 1 : 2);

        // Blank or stub entries only offer the simple copy options
        if (sourceSong.isMissing() || sourceSong.isLockedSource()) {
            String[] options = context.getResources().getStringArray(ResourceIds.simpleCopyOptions);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(copyOptionsSpinner.getContext(), LayoutIds.ms_spinner_item, options);
            copyOptionsSpinner.setAdapter(adapter);
            // Reverses the offset that onOk applies for the simple option list. For example, a
            // stored 3 shows position 1, and a stored 1 would become -1, which is clamped to 0.
            copyActionPref = copyActionPref - 2;

            if (copyActionPref < 0) {
                copyActionPref = 0;
            }
        }

        updateTitleCheck.setChecked(updateTitlePref);
        autoCropCheck.setChecked(autoCropPref);
        deleteExistingCheck.setChecked(deleteExistingPref);
        moveOrCopyCheck.setChecked(moveOrCopyPref);
        copyOptionsSpinner.setSelection(copyActionPref, true);

        if (updateTitlePref) {
            songTitleEdit.setVisibility(View.VISIBLE);
        }

        // The copy options stay disabled unless move/copy is checked, and the listener below keeps
        // the two in step.
        copyOptionsSpinner.setEnabled(moveOrCopyPref);
        moveOrCopyCheck.setOnCheckedChangeListener((compoundButton, b) -> copyOptionsSpinner.setEnabled(b));
        updateTitleCheck.setOnCheckedChangeListener((compoundButton, b) -> songTitleEdit.setVisibility(b ? View.VISIBLE : View.GONE));

        fileNameView.setEllipsize(TextUtils.TruncateAt.START);
        if (sourceSong.isMissing()) {
            fileNameView.setText("(" + context.getString(StringResourceIds.blank) + ")");
        } else {
            fileNameView.setText(sourceSong.getFileName());
        }

        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppSettings.appLocale);
        // One Date is reused for both timestamps.
        date.setTime(sourceSong.getLastModified());
        lastModifiedReplaceView.setText(dateFormat.format(date));

        // The suggested new title is derived from the incoming file's name.
        songTitleEdit.setText(AppUtils.formatDisplayName(newFile.getName(), false));

        newFileView.setEllipsize(TextUtils.TruncateAt.START);
        newFileView.setText(newFile.getName());
        date.setTime(newFile.lastModified());
        lastModifiedNewView.setText(dateFormat.format(date));
    }

    /**
     * Checks whether the provided path is located inside the app's storage
     *
     * @param filePath The path to check
     * @return True if the file is in the app's storage, false otherwise
     */
    protected boolean isInAppStorage(String filePath) {
        // A path counts as app storage if it starts with the cache directory path or contains the
        // "<package>/cache" fragment anywhere.
        return filePath.startsWith(storageRoot) ||
                filePath.contains(cacheDir);
    }

    /**
     * Used when the destination path is the song's current file. That file is renamed to a "_tmp"
     * name and the handle is repointed to it, then the new file is copied into the freed path. For
     * example, ".../song.pdf" becomes ".../song_tmp.pdf". If the move fails, a message offering a
     * rename dialog is shown and null is returned.
     */
    protected String moveFileWithTemp(int copyAction, String newPath, File newFile, String oldPath, RenameDialog.RenameCallback listener)
            throws IOException {
        // Move the existing file aside under a temporary name so the new file can take its place
        boolean success;
        File pdfTemp = new File(FileUtils.insertBeforeExtension(newPath, "_tmp"));
        // Clears any leftover temporary file so the move can use the name.
        if (pdfTemp.exists()) {
            pdfTemp.delete();
        }

        success = DocumentIo.moveFile(newFile, pdfTemp);

        if (!success) {
            AppUtils.showOkDialog(context,
                    context.getString(StringResourceIds.unable_to_delete_file, newFile.getAbsolutePath()),
                    (dialog, which) -> new RenameDialog(context, context.getString(StringResourceIds.rename_title),
                            newFile, listener).show());

            return null;
        } else {
            fileReplaced = true;
            // Repointing the handle lets the completion callback delete or restore the right file.
            sourceSong.setFilePath(pdfTemp.getAbsolutePath());
            // As in copyOrMoveFile, actions 1 and 3 delete the source after copying.
            boolean deleteSource = copyAction == 1
                    || copyAction == 3;

            // Paths reached through the Storage Access Framework use the SAF helpers. There the
            // source is deleted only if the copy reports success.
            if (SafFileUtils.isSafPath(newPath)) {
                File src = new File(oldPath);
                File dst = new File(newPath);
                if (SafFileUtils.copyFile(context, src, dst)) {
                    if (deleteSource) {
                        SafFileUtils.deleteFile(src);
                    }
                }
            } else {
                FileUtils.copyFileVerified(oldPath, newPath, deleteSource, deleteSource);
            }
        }

        return newPath;
    }


    /**
     * Copies or moves the new file to the song's folder or the storage folder
     *
     * @return The path of the copied file, or null if the swap cannot continue yet
     */
    public String copyOrMoveFile(int copyAction, boolean deleteAfterCopy, String oldPath, PdfHandle songType, final String newFilename, RenameDialog.RenameCallback listener)
            throws IOException {
        // Builds the destination from the action: the folder of the song's current file for
        // actions 0 and 1, otherwise the storage folder, plus a subfolder named from the sanitized
        // song title when createSubdirs is on.
        String newPath;
        if (copyAction == 0 || copyAction == 1) {
            File parentDir = songType.getFile().getParentFile();
            newPath = FileUtils.getCanonicalPathSafe(parentDir) + "/" + newFilename;
        } else {
            // An inaccessible storage folder ends the swap with a message and null.
            if (!FileUtils.isExistingPath(context, StorageSettings.storageDir)) {
                // Unable to write to the designated storage folder
                AppUtils.showMessageDialog(context,
                        context.getString(StringResourceIds.storage_unaccessible));
                return null;
            }

            StringBuilder fileUrl = new StringBuilder();
            if (!StorageSettings.createSubdirs) {
                fileUrl.append(StorageSettings.storageDir).append('/');
            } else {
                fileUrl.append(StorageSettings.storageDir).append('/').append(FileUtils.sanitizeFileName(songItem.title)).append('/');
            }
            fileUrl.append(newFilename);
            newPath = fileUrl.toString();
        }

        File newFile = new File(newPath);
        if (!newPath.equals(oldPath)) {
            // A conflict exists only when a different file already occupies the destination. A
            // file with identical content is not treated as a conflict.
            if (newFile.exists() && !FileUtils.filesHaveSameContent(new File(oldPath), newFile)) {
                if (listener == null) {
                    // Without a callback there is no way to resolve the conflict, so the swap
                    // silently stops.
                    return null;
                } else {
                    // If the occupied destination is the song's own file, it is moved aside
                    // instead of asking the user.
                    if (FileUtils.resolveCanonicalPath(sourceSong.getFilePath()).equals(newPath)) {
                        // The file we're trying to copy to is the same as the original file... just delete the original
                        return moveFileWithTemp(copyAction, newPath, newFile, oldPath, listener);
                    }

                    AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
                    builder.setTitle(context.getString(StringResourceIds.file_name_conflict_title, newFilename));
                    builder.setMessage(context.getString(StringResourceIds.swap_conflict_msg));
                    // Rename opens a RenameDialog on the occupying file. Its callback, a
                    // SwapFileCallback from performSwap, restarts the swap.
                    builder.setPositiveButton(context.getString(StringResourceIds.rename), (dialog, id) -> new RenameDialog(context, context.getString(StringResourceIds.rename_title), newFile, listener).show());
                    builder.setNeutralButton(context.getString(StringResourceIds.replace), (dialogVal, id) -> {
                        // Replace deletes the occupying file and reruns performSwap from the
                        // start. If the delete fails, it falls back to offering a rename.
                        boolean fileDeleted = newFile.delete();
                        if (fileDeleted) {
                            // Restart the swap
                            performSwap();
                        } else {
                            // Inform the user
                            AppUtils.showOkDialog(context,
                                    context.getString(StringResourceIds.unable_to_delete_file, newFile.getAbsolutePath()),
                                    (postDialog, which) -> new RenameDialog(context, context.getString(StringResourceIds.rename_title),
                                            newFile, listener).show());
                        }
                    });
                    // Cancel just closes the prompt, which abandons the swap.
                    builder.setNegativeButton(context.getString(StringResourceIds.cancelText), null);
                    Dialog dlg = builder.create();
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.show();
                }

                // Returns null while the prompt is showing. Any continuation happens through the
                // button handlers.
                return null;
            } else if (sourceSong.getFilePath().equals(newPath)) {
                return moveFileWithTemp(copyAction, newPath, newFile, oldPath, listener);
            }
            boolean deleteSource = copyAction == 1 || copyAction == 3;
            if (SafFileUtils.isSafPath(newPath)) {
                File src = new File(oldPath);
                if (SafFileUtils.copyFile(context, src, new File(newPath)) && deleteSource) {
                    SafFileUtils.deleteFile(src);
                }
            } else {
                FileUtils.copyFileVerified(oldPath, newPath, deleteSource, deleteSource);
            }
        } else {
            // The new file already has the destination path. In that case the delete flags come
            // from deleteAfterCopy combined with action 0 or 2, instead of from the action alone.
            boolean cacheMove = (deleteAfterCopy && (copyAction == 0 || copyAction == 2));
            if (SafFileUtils.isSafPath(newPath)) {
                File src = new File(oldPath);
                if (SafFileUtils.copyFile(context, src, new File(newPath)) && cacheMove) {
                    SafFileUtils.deleteFile(src);
                }
            } else {
                FileUtils.copyFileVerified(oldPath, newPath, cacheMove, cacheMove);
            }
        }

        // The returned path becomes the file path that performSwap reloads.
        return newPath;
    }
}
