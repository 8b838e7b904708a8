/*
 * Relays a RenameDialog's result for a stream conflict back to the waiting FileImporter.
 */
package com.quabevel.mobilesheetspro.export;

import com.quabevel.mobilesheetspro.dialogs.RenameDialog;

import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;

class StreamRenameAnswer implements RenameDialog.RenameCallback {
    final FileImporter owner;
    final FileImporter lock;
    final String name;
    final File targetFile;
    final ArrayList fileList;
    final boolean append;
    final long length;
    final DataInputStream input;

    StreamRenameAnswer(FileImporter owner, FileImporter lock, String name, File targetFile, ArrayList fileList, boolean append, long length, DataInputStream input) {
        this.owner = owner;
        this.lock = lock;
        this.name = name;
        this.targetFile = targetFile;
        this.fileList = fileList;
        this.append = append;
        this.length = length;
        this.input = input;
    }

    @Override
    public void onRenamed(File file) {
        // targetDir is joined by plain concatenation, so it must end with a separator; notifying
        // lock lets the waiting import read resultPath.
        owner.resultPath = owner.targetDir+file.getName();
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void onCancel() {

        // Cancel reopens the stream conflict prompt with the same name, stream, length and append
        // flag instead of waking the importer.
        owner.askStreamConflict(name, targetFile, fileList, append, length, input);
    }
}
