/*
 * Relays a RenameDialog's result to a FileImporter waiting on a file conflict.
 */
package com.quabevel.mobilesheetspro.export;

import com.quabevel.mobilesheetspro.dialogs.RenameDialog;

import java.io.File;
import java.util.ArrayList;

class FileRenameAnswer implements RenameDialog.RenameCallback {
    final FileImporter owner;
    final FileImporter lock;
    final File sourceFile;
    final File targetFile;
    final ArrayList fileList;

    FileRenameAnswer(FileImporter owner, FileImporter lock, File sourceFile, File targetFile, ArrayList fileList) {
        this.owner = owner;
        this.lock = lock;
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
        this.fileList = fileList;
    }

    @Override
    public void onRenamed(File file) {
        // Plain concatenation, so targetDir must end with a separator; e.g. "/Import/" and "b.pdf"
        // give "/Import/b.pdf".
        owner.resultPath = owner.targetDir+file.getName();
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void onCancel() {

        // Cancelling the rename reopens the conflict prompt instead of waking the importer.
        owner.askNameConflict(sourceFile, targetFile, fileList);
    }
}
