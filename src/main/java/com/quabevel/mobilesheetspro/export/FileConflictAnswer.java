/*
 * Relays a FileConflictDialog's answers to the waiting FileImporter: a resolution records the
 * apply-to-all choice and resolves the conflict, and dismissal wakes the thread waiting on lock.
 */
package com.quabevel.mobilesheetspro.export;

import com.quabevel.mobilesheetspro.dialogs.FileConflictDialog;

import java.io.File;
import java.util.ArrayList;

class FileConflictAnswer implements FileConflictDialog.ConflictListener {
    final FileImporter owner;
    final FileImporter lock;
    final File sourceFile;
    final File targetFile;
    final ArrayList fileList;

    FileConflictAnswer(FileImporter owner, FileImporter lock, File sourceFile, File targetFile, ArrayList fileList) {
        this.owner = owner;
        this.lock = lock;
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
        this.fileList = fileList;
    }

    /**
     * With owner.action at 1 and no cancellation, dismissal does not notify, so the importer keeps
     * waiting until another callback, such as FileRenameAnswer.onRenamed, wakes it.
     */
    @Override
    public void onDismissed() {
        // if we are canceling, don't notify all
        if(owner.action==1 && (owner.callback==null || !owner.callback.isCancelled())) {

        } else {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Records the failure and cancels the callback but does not notify; waking is left to
     * onDismissed.
     */
    @Override
    public void onCancel() {
        if(owner.callback!=null)
            owner.callback.cancel();
        owner.failCount++;
    }

    @Override
    public void onResolve(int action, boolean applyToAll) {
        owner.autoResolve = applyToAll;
        owner.resolveFileConflict(action, sourceFile, targetFile, fileList);
    }
}
