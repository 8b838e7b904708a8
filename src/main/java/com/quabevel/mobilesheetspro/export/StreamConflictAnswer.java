/*
 * Relays a FileConflictDialog's answer for a conflict found while reading from a stream; the entry
 * name, stream, length and append flag are kept so resolveConflictWithStream can finish that
 * entry.
 */
package com.quabevel.mobilesheetspro.export;

import com.quabevel.mobilesheetspro.dialogs.FileConflictDialog;

import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;

class StreamConflictAnswer implements FileConflictDialog.ConflictListener {

    final FileImporter owner;
    final String name;
    final File sourceFile;
    final ArrayList fileList;
    final boolean append;
    final long length;
    final DataInputStream input;
    final FileImporter lock;

    StreamConflictAnswer(FileImporter owner, String name, File sourceFile, ArrayList fileList, boolean append, long length, DataInputStream input, FileImporter lock) {
        this.owner = owner;
        this.name = name;
        this.sourceFile = sourceFile;
        this.fileList = fileList;
        this.append = append;
        this.length = length;
        this.input = input;
        this.lock = lock;
    }

    @Override
    public void onResolve(int action, boolean applyToAll) {
        owner.autoResolve = applyToAll;
        owner.resolveConflictWithStream(action, name, sourceFile, fileList, append, length, input);
    }

    @Override
    public void onCancel() {
        // Cancels the import but does not notify; dismissal does that.
        owner.callback.cancel();
    }

    /**
     * Appended entries are gated by owner.songAction, others by owner.action; at 1 the waiter is
     * not woken here, leaving that to another callback such as StreamRenameAnswer.onRenamed.
     */
    @Override
    public void onDismissed() {
        // if we are canceling, don't notify all

        if((append && owner.songAction ==1) || (!append && owner.action==1)) {

        } else {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }
}
