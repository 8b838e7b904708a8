/*
 * Runs on the connection's transfer thread and drains the owner's pending song queue, sending each
 * entry's file through sendFileStream until the queue empties, the connection stops running or it
 * is cancelled. A missing entry and a file that fails to open or send are handled alike: status 4
 * then 8 is set, the transfer is cancelled, and an error is logged and shown. The transferring
 * flag is raised on each pass and cleared when the loop ends. queueLock is held for a whole song,
 * while pendingSongs is locked inside it only to take the next song.
 */
package com.quabevel.mobilesheetspro.sync;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.database.Song;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

class FileTransferTask implements Runnable {

    final SyncConnection owner;

    FileTransferTask(SyncConnection owner)
    {
        this.owner = owner;
    }

    @Override
    public void run() {

        // send each file over the connection
        if(owner.transferThread == null)
            return;

        // Together with the thread check above, songs are taken only while a transfer thread
        // exists, the connection is running and it is not cancelled.
        while(!owner.cancelled && owner.running)
        {
            owner.transferring = true;
            // Holding queueLock for the whole song keeps other users of this lock waiting until
            // every entry of that song has been handled.
            synchronized (owner.queueLock)
            {
            Song pending;
            synchronized (owner.pendingSongs)
            {
                // This break leaves the outer while loop, so an empty queue ends the task and
                // clears transferring.
                if(owner.pendingSongs.size() == 0)
                    break;

                // get the song
                pending = owner.pendingSongs.removeFirst();
            }
            for(Entry entry : pending.songs)
            {
                if(entry.isMissing())
                {
                    try {
                        // send file complete
                        owner.setStatus(4);
                        owner.setStatus(8);
                        owner.cancelTransfer();
                    } catch (IOException e) {
                        String err = owner.contextRef.get().getString(StringResourceIds.pc_unable_req_msg);
                        owner.connectionPanel.postLogText(err);
                        owner.connectionPanel.postErrorMessage(err);
                    }
                    // A missing entry goes straight to the next entry, so the cancel-request check
                    // below is not reached for it.
                    continue;
                }

                String fullPath = entry.getFilePath();
                // check to see if there is a cancel request
                if(owner.cancelRequested)
                {
                    owner.connectionPanel.postLogText(owner.contextRef.get().getString(StringResourceIds.cancel_pc_transfer));
                    owner.cancelRequested = false;
                    // Exits only the entry loop; the outer loop then takes the next queued song if
                    // the connection is still running and not cancelled.
                    break;
                }

                try {
                    File file;
                    // A bare name such as song.pdf is resolved in the app's private files
                    // directory, while /sdcard/song.pdf is opened as given.
                    if (!fullPath.contains("/")) {
                        // internal file -- get the full path
                        file = owner.contextRef.get().getFileStreamPath(fullPath);
                    } else {
                        file = new File(fullPath);
                    }

                    owner.sendFileStream(file, 8);
                } catch (FileNotFoundException e) {
                    try {
                        // send file complete
                        owner.setStatus(4);
                        owner.setStatus(8);
                        owner.cancelTransfer();
                    } catch (Exception exp) {

                    }

                    String err = owner.contextRef.get().getString(StringResourceIds.unable_open_file_transfer, fullPath);
                    owner.connectionPanel.postLogText(err);
                    owner.connectionPanel.postErrorMessage(err);
                    e.printStackTrace();
                } catch (IOException e) {
                    try {
                        // send file complete
                        owner.setStatus(4);
                        owner.setStatus(8);
                        owner.cancelTransfer();
                    } catch (Exception exp) {

                    }

                    String err = owner.contextRef.get().getString(StringResourceIds.unable_open_file_transfer, fullPath);
                    owner.connectionPanel.postLogText(err);
                    owner.connectionPanel.postErrorMessage(err);
                    e.printStackTrace();
                }
            }
        }
        }
        owner.transferring = false;
    }
}
