/*
 * Runs a two-device library sync over a byte stream: each side sends its song database, the side
 * that started compares the two libraries, and files are then pulled or pushed one item at a time.
 * Outgoing data goes through writeInt, writeLong, writeBoolean and writeString into a small buffer
 * that flush writes to outputStream, while handleCommand passes each incoming command number to
 * its reader. The starting side sends 2, gets 3 back with the peer's database and file sizes, runs
 * syncSongs and sends 13; on 14 it runs runMerge, which commits, sends the merged peer database as
 * 10, then deletions and pending files, and finally 11. Blocking requests such as checksumsMatch
 * and requestFileInfo wait on lock until the matching reply handler sets a field and notifies.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.quabevel.mobilesheetspro.common.ArrayIds;
import com.quabevel.mobilesheetspro.common.StringIds;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.preference.PrefsUtils;
import com.quabevel.mobilesheetspro.export.DocumentFileWrapper;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * outputStream is never assigned in this class, so whatever extends it must set the stream before
 * writes can leave; until then flush keeps every byte in buffer.
 */
public abstract class LibrarySyncSession extends BaseSyncEngine implements SyncControl {
    DataOutputStream outputStream;
    /**
     * Reply slot for requestFileInfo: cleared before each request and filled by handleFileInfo on
     * the thread that reads incoming commands.
     */
    RemoteFileInfo fileInfo;
    protected BluetoothSyncController controller;
    /**
     * Sizes the peer reported through sendFileSizes, keyed by the peer's file path; compareFile
     * and compareAudioFile use 0 for a path with no entry.
     */
    protected HashMap<String, Long> remoteFileSizes = new HashMap();
    /**
     * One decision per local file path, so a file shared by several songs is resolved only once;
     * the values 1 to 5 are the same codes that compareFile acts on.
     */
    protected HashMap<String, Integer> conflictDecisions = new HashMap();
    /**
     * Absolute paths that sendFile has fully streamed in this session; a later request for the
     * same path is answered with size 0 instead of the bytes. resetState does not clear it.
     */
    HashMap<String, Boolean> sentFiles = new HashMap();
    /**
     * Maps a peer file path to the local path its bytes were written to, so a later zero-size
     * reply for the same peer path only repoints the item.
     */
    HashMap<String, String> receivedPaths = new HashMap();
    boolean waitingForRemote = false;
    boolean remoteReady = false;
    DocumentFileWrapper documentAccess;
    protected String hostLabel;
    protected String clientLabel;
    /**
     * Set by handleChecksum; checksumReceived tells checksumsMatch when the value is current,
     * because any int, -1 included, can be a real hash.
     */
    int remoteChecksum = 0;
    boolean checksumReceived = false;
    // the peer's storage root and song folder setting, as receiveLibrary reads them (its folder mappings go to pathMappings)
    String remoteStorageRoot;
    boolean remoteCreateSongFolders;
    boolean storageRootsDiffer;
    // transport state that the Wi-Fi and Bluetooth sessions keep
    boolean merging;
    boolean cancelled2;
    boolean broadcastDisabled;
    boolean clientMode;
    /**
     * Outgoing fields collect in buffer until the next write would reach bufferSize or flush is
     * called, so the small fields of one command go out together.
     */
    int bufferSize = 4096;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(this.bufferSize);
    DataOutputStream bufferWriter = new DataOutputStream(this.buffer);
    /**
     * Files to push to the peer after the merge, queued by compareFile, createCopy and
     * onFileMatched; commitChanges rewrites their item ids and sendPendingFiles drains the list.
     */
    ArrayList<PendingChange> pendingSongFiles = new ArrayList<>();
    /**
     * Audio counterpart of pendingSongFiles, filled by compareAudioFile, createCopy and
     * onAudioMatched and sent after all song files.
     */
    ArrayList<PendingChange> pendingAudioFiles = new ArrayList<>();

    /**
     * Takes sync state, database and document access from the controller; the first two entries of
     * connect_as_types become the names returned by getLeftName and getRightName.
     */
    public LibrarySyncSession(Context context, BluetoothSyncController controller) {
        super(context, controller.syncState, controller, controller.owner.database);
        this.controller = controller;
        this.documentAccess = this.controller.sharedData;
        String[] entries = context.getResources().getStringArray(ArrayIds.connect_as_types);
        this.hostLabel = entries[0];
        this.clientLabel = entries[1];
    }

    /**
     * Starts the handshake by clearing the cancel flag and sending the local library as command 2;
     * the peer answers by sending its own library back as command 3.
     */
    public void startSync() {
        this.cancelled = false;
        this.running = true;
        sendLibrary(2);
    }

    // Writes the merged songs to both databases and remaps the queued file ids to the new ids
    void commitChanges() {
        int count = this.localCopies.size();
        // The local pass runs inside one transaction that is ended with true, and the remote pass
        // below runs inside its own.
        this.localDb.beginTransaction();

        for (int i = 0; i < count; ++i) {
            Song song = this.localCopies.valueAt(i);
            Song stored = this.localDb.getSongById(song.index);
            // Ids are captured before updateSongFields because the loops below compare them with
            // the ids the items hold afterwards, and a pending change that still names the old id
            // at position j is moved to the new one. Example: file 0 held id 7 and holds 42 after
            // the update, so a queued change with localItemId 7 becomes 42.
            IntList fileIds = new IntList(song.songs.size());
            IntList audioIds = new IntList(song.annotations.size());

            for (PdfHandle file : song.songs) {
                fileIds.add(file.getCurrentPage());
            }

            for (SetlistItem audio : song.annotations) {
                audioIds.add(audio.getEntryId());
            }

            this.localDb.updateSongFields(song, stored, this.toList(song.books), this.toList(song.artists), this.toList(song.genres), this.toList(song.composers), this.toList(song.customGroups), this.toList(song.keys), this.toList(song.signatures), this.toList(song.sourceTypes), this.toList(song.years), this.toList(song.collections), true);
            // The database object takes the merged values and replaces the working copy under the
            // same key, so the count used by the loop does not change.
            stored.copyFrom(song);
            this.localCopies.put(song.index, stored);

            // Only changes for this song are matched, by local song index; the remote pass does
            // the same with remoteSongId and remoteItemId.
            for (PendingChange change : this.pendingSongFiles) {
                if (change.localSongId == song.index) {
                    int size = song.songs.size();

                    for (int j = 0; j < size; ++j) {
                        if (fileIds.values[j] == change.localItemId) {
                            change.localItemId = song.songs.get(j).getCurrentPage();
                        }
                    }
                }
            }

            for (PendingChange change : this.pendingAudioFiles) {
                if (change.localSongId == song.index) {
                    int size = song.annotations.size();

                    for (int j = 0; j < size; ++j) {
                        if (audioIds.values[j] == change.localItemId) {
                            change.localItemId = song.annotations.get(j).getEntryId();
                        }
                    }
                }
            }
        }

        this.localDb.endTransaction(true);
        // Same steps for the peer's database held in the temp file, updating the remote ids of
        // each pending change.
        count = this.remoteCopies.size();
        this.remoteDb.beginTransaction();

        for (int i = 0; i < count; ++i) {
            Song song = this.remoteCopies.valueAt(i);
            Song stored = this.remoteDb.getSongById(song.index);
            IntList fileIds = new IntList(song.songs.size());
            IntList audioIds = new IntList(song.annotations.size());

            for (PdfHandle file : song.songs) {
                fileIds.add(file.getCurrentPage());
            }

            for (SetlistItem audio : song.annotations) {
                audioIds.add(audio.getEntryId());
            }

            this.remoteDb.updateSongFields(song, stored, this.toList(song.books), this.toList(song.artists), this.toList(song.genres), this.toList(song.composers), this.toList(song.customGroups), this.toList(song.keys), this.toList(song.signatures), this.toList(song.sourceTypes), this.toList(song.years), this.toList(song.collections), true);
            stored.copyFrom(song);
            this.remoteCopies.put(stored.index, stored);

            for (PendingChange change : this.pendingSongFiles) {
                if (change.remoteSongId == song.index) {
                    int size = song.songs.size();

                    for (int j = 0; j < size; ++j) {
                        if (fileIds.values[j] == change.remoteItemId) {
                            change.remoteItemId = song.songs.get(j).getCurrentPage();
                        }
                    }
                }
            }

            for (PendingChange change : this.pendingAudioFiles) {
                if (change.remoteSongId == song.index) {
                    int size = song.annotations.size();

                    for (int j = 0; j < size; ++j) {
                        if (audioIds.values[j] == change.remoteItemId) {
                            change.remoteItemId = song.annotations.get(j).getEntryId();
                        }
                    }
                }
            }
        }

        this.remoteDb.endTransaction(true);
    }

    /**
     * Writes a long size followed by the raw bytes; a file that does not exist or cannot be opened
     * is sent as size 0, which receiveSongFile and receiveAudioFile treat either as nothing to
     * write or as a repeat of a path already received.
     */
    public void sendFile(File file) throws IOException {
        String original_path = file.getAbsolutePath();
        if (!file.exists()) {
            this.writeLong(0L);
            this.flush();
            return;
        }

        Context context = this.contextRef.get();
        InputStream fin;
        long size;

        try {
            fin = SafFileUtils.openFileInputStreamWrapped(context, file, this.documentAccess);
            size = file.length();
        } catch (Exception e) {
            this.writeLong(0L);
            this.flush();
            return;
        }

        // Reads in chunks of at most 10,000,000 bytes: a 25,000,000 byte file goes out as
        // 10,000,000, 10,000,000 and then 5,000,000 bytes, the last chunk ending when read returns
        // -1.
        byte[] read_buffer;
        if (size > 10000000L) {
            read_buffer = new byte[10000000];
        } else {
            read_buffer = new byte[(int) size];
        }

        try {
            // The size is flushed through buffer first so it reaches outputStream ahead of the raw
            // bytes, which are written to outputStream directly.
            this.writeLong(size);
            this.flush();

            int sent = 0;
            while (sent < size) {
                int transferred = 0;

                while (transferred < read_buffer.length) {
                    int read = fin.read(read_buffer, transferred, read_buffer.length - transferred);
                    if (read < 0) {
                        break;
                    }

                    transferred += read;
                }

                sent += transferred;
                // On cancel the file stops mid-stream and the path is not marked as sent.
                if (this.cancelled) {
                    fin.close();
                    return;
                }

                this.outputStream.write(read_buffer, 0, transferred);
            }

            fin.close();
            if (!this.cancelled) {
                this.controller.onMessage(context.getString(StringIds.sent_files_db_good, Long.valueOf(size), file.getAbsolutePath()));
            }
        } finally {
            try {
                fin.close();
            } catch (IOException e) {
            }
            // The buffer is emptied whether the transfer finished or threw.
            this.buffer.reset();
        }

        // Reached only after a full send, not after a cancel or an exception, so only completed
        // files are answered with size 0 later.
        this.sentFiles.put(original_path, true);
    }

    /**
     * Answers command 5 (song file) or 9 (audio) from the peer: reads the four ids in the order
     * the peer's sendCommand wrote them, finds the item locally and replies with command 6 or 7,
     * the same four ids, and the file. A missing song or item sends no reply at all for that
     * request.
     */
    public void handleFileRequest(DataInputStream fin, boolean is_audio) {
        Context context = this.contextRef.get();
        if (context == null) {
            return;
        }

        try {
            int remote_song_id = fin.readInt();
            int local_song_id = fin.readInt();
            int remote_item_id = fin.readInt();
            int local_item_id = fin.readInt();
            Song local_song = this.localDb.getSongById(local_song_id);
            if (local_song == null) {
                return;
            }

            // The item is looked up in the working copy, so items added to it during this merge
            // are found by the id assigned to them there.
            Song song = this.getOrCreateCopy(local_song, this.localCopies);
            Entry audio_item = null;
            Entry file_item;
            if (!is_audio) {
                file_item = this.findFileById(song, local_item_id);
            } else {
                file_item = null;
            }

            if (is_audio) {
                audio_item = this.findAudioById(song, local_item_id);
            }

            if (!is_audio && (file_item == null || file_item.isMissing())) {
                return;
            }

            if (is_audio && audio_item == null) {
                return;
            }

            // The ids are echoed in the order they were read; the peer's receiveSongFile reads
            // them as its local then remote ids, since the roles swap across the link.
            this.writeInt(is_audio ? 7 : 6);
            this.writeInt(remote_song_id);
            this.writeInt(local_song_id);
            this.writeInt(remote_item_id);
            this.writeInt(local_item_id);
            // A path already sent this session is answered with size 0 so the bytes cross only
            // once; the peer then reuses the path it stored in receivedPaths.
            Boolean sent = this.sentFiles.get(is_audio ? audio_item.getFilePath() : file_item.getFilePath());
            if (sent != null && sent) {
                this.writeLong(0L);
                this.flush();
                return;
            }

            if (is_audio) {
                this.sendFile(audio_item.getFile());
            } else {
                this.sendFile(file_item.getFile());
            }
        } catch (Exception e) {
            this.showError(context.getString(StringIds.conn_err_fail_transfer));
        }
    }

    /**
     * Handles command 7: four ids, then a long size and that many bytes. Each early exit skips the
     * bytes so the next command is read from the right offset. The file goes to the path
     * resolveLocalPath derives from the peer's path, falling back to the item's current path or a
     * path under the storage directory when that target is not writable.
     */
    public void receiveAudioFile(DataInputStream fin) {
        Context context = this.contextRef.get();
        if (context == null) {
            return;
        }

        try {
            int local_song_id = fin.readInt();
            int remote_song_id = fin.readInt();
            int local_item_id = fin.readInt();
            int remote_item_id = fin.readInt();
            long file_size = fin.readLong();
            Song remote_song = this.remoteDb.getSongById(remote_song_id);
            if (remote_song == null) {
                fin.skipBytes((int) file_size);
                return;
            }

            Song remote_copy = this.getOrCreateCopy(remote_song, this.remoteCopies);
            Entry remote_item = this.findAudioById(remote_copy, remote_item_id);
            if (remote_item == null) {
                fin.skipBytes((int) file_size);
                return;
            }

            Song local_song = this.localDb.getSongById(local_song_id);
            if (local_song == null) {
                fin.skipBytes((int) file_size);
                return;
            }

            Song local_copy = this.getOrCreateCopy(local_song, this.localCopies);
            SetlistItem local_audio = this.findAudioById(local_copy, local_item_id);
            if (local_audio == null) {
                fin.skipBytes((int) file_size);
                return;
            }

            // The same file was already received for another item, only the path is updated
            if (file_size == 0L) {
                String received_path = this.receivedPaths.get(remote_item.getFilePath());
                if (received_path != null && received_path.length() > 0) {
                    SetlistItem updated = this.findAudioById(this.getOrCreateCopy(local_copy, this.localCopies), local_item_id);
                    if (!received_path.equals(updated.getFilePath())) {
                        updated.setFilePath(received_path);
                        this.localDb.updateAudioFilePath(updated);
                    }

                    return;
                }
            }

            // Target derived from the peer's path for this song; the peer path is also the key
            // stored in receivedPaths.
            String local_path = this.resolveLocalPath(remote_copy, remote_item.getFilePath());
            boolean error = false;
            // Storage access framework paths are written through a document stream; if that stream
            // cannot be opened, error sends the file through the fallback branch below.
            if (SafFileUtils.isSafPath(local_path)) {
                local_copy = this.getOrCreateCopy(local_copy, this.localCopies);
                local_audio = this.findAudioById(local_copy, local_item_id);
                if (!local_path.equals(local_audio.getFilePath())) {
                    local_audio.setFilePath(local_path);
                    this.localDb.updateAudioFilePath(local_audio);
                }

                this.receivedPaths.put(remote_item.getFilePath(), local_path);
                OutputStream fout = SafFileUtils.openOutputStreamWrapped(context, local_path, this.documentAccess);
                if (fout != null) {
                    this.receiveToStream(fin, fout, local_path, (int) file_size);
                    return;
                }

                error = true;
            }

            File dest = new File(local_path);
            File parent = dest.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }

            if (!error && FileUtils.isWritable(dest)) {
                SetlistItem updated = this.findAudioById(this.getOrCreateCopy(local_copy, this.localCopies), local_item_id);
                if (!local_path.equals(updated.getFilePath())) {
                    updated.setFilePath(local_path);
                    this.localDb.updateAudioFilePath(updated);
                }

                this.receivedPaths.put(remote_item.getFilePath(), local_path);
                this.receiveToStream(fin, SafFileUtils.openFileOutputStreamWrapped(context, dest, this.documentAccess), local_path, (int) file_size);
                // The file time is set from the item's modified date so the size-and-time test in
                // handleRemovedAudio sees the file as current on a later sync; it is skipped after
                // a cancel, when the file may be partial.
                if (!this.cancelled) {
                    dest.setLastModified(updated.getDateModified());
                }
            } else {
                // Fallback: keep the item's current path if that is writable, otherwise move the
                // item under storageDir, in a folder named by sanitizeFileName of the song title
                // when createSubdirs is set. Example: storageDir /storage/lib with createSubdirs
                // gives /storage/lib/ + sanitized title + / + getFileName of the old path.
                String dest_path = local_audio.getFilePath();
                File file = local_audio.getFile();
                if (!FileUtils.isWritable(file)) {
                    if (StorageSettings.createSubdirs) {
                        dest_path = StorageSettings.storageDir + "/" + FileUtils.sanitizeFileName(local_copy.title) + "/" + this.getFileName(file.getPath());
                    } else {
                        dest_path = StorageSettings.storageDir + "/" + this.getFileName(file.getPath());
                    }

                    File dest_parent = new File(dest_path).getParentFile();
                    if (dest_parent != null) {
                        dest_parent.mkdirs();
                    }

                    local_audio = this.findAudioById(this.getOrCreateCopy(local_copy, this.localCopies), local_item_id);
                    local_audio.setFilePath(dest_path);
                    this.localDb.updateAudioFilePath(local_audio);
                }

                this.receivedPaths.put(remote_item.getFilePath(), dest_path);
                // With size 0 nothing is opened in this branch, while the writable branch above
                // still calls receiveToStream, which then only closes the stream.
                if (file_size > 0L) {
                    this.receiveToStream(fin, SafFileUtils.openOutputStreamWrapped(context, dest_path, this.documentAccess), dest_path, (int) file_size);
                    if (!this.cancelled) {
                        new File(dest_path).setLastModified(local_audio.getDateModified());
                    }
                }
            }
        } catch (IOException e) {
            this.showError(context.getString(StringIds.conn_err_fail_transfer));
        }
    }

    /**
     * Handles command 20: a count, then that many paths; a file is deleted only when it lies
     * inside the storage directory and no local song still uses it as audio. Paths that fail
     * either test are read and ignored.
     */
    protected void handleDeletedAudioPaths(DataInputStream fin) {
        Context context = this.contextRef.get();
        if (context == null) {
            return;
        }

        try {
            int count = fin.readInt();

            for (int t = 0; t < count; ++t) {
                String path = fin.readUTF();
                if (this.isInStorageRoot(path) && this.localDb.getSongsByAudioFile(path).size() == 0) {
                    (new File(path)).delete();
                }
            }
        } catch (IOException e) {
            this.showError(context.getString(StringIds.conn_err_fail_transfer));
        }
    }

    /**
     * Handles command 19 the same way for song files, checking getSongsByFilePath before deleting.
     */
    protected void handleDeletedFilePaths(DataInputStream fin) {
        Context context = this.contextRef.get();
        if (context == null) {
            return;
        }

        try {
            int count = fin.readInt();

            for (int t = 0; t < count; ++t) {
                String path = fin.readUTF();
                if (this.isInStorageRoot(path) && this.localDb.getSongsByFilePath(path).size() == 0) {
                    (new File(path)).delete();
                }
            }
        } catch (IOException e) {
            this.showError(context.getString(StringIds.conn_err_fail_transfer));
        }
    }

    /**
     * Compares canonical forms so dot segments and symbolic links are resolved first; the trailing
     * separator keeps a sibling such as /data/lib2/x from matching the root /data/lib. Null,
     * empty, or an I/O error while resolving gives false.
     */
    private boolean isInStorageRoot(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }

        try {
            String root = new File(StorageSettings.storageDir).getCanonicalPath();
            if (!root.endsWith(File.separator)) {
                root = root + File.separator;
            }

            return new File(path).getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends command 17 with a peer-side path and blocks, polling once a second, until
     * handleFileInfo sets fileInfo or the sync is cancelled, in which case it returns null. The
     * reply is read by handleCommand, so this must run on a different thread from the one reading
     * the connection.
     */
    protected RemoteFileInfo requestFileInfo(String path) {
        try {
            // Cleared first so a reply left from an earlier request is not taken as the answer to
            // this one.
            this.fileInfo = null;
            this.writeInt(17);
            this.writeString(path);
            this.flush();

            while (!this.cancelled && this.fileInfo == null) {
                synchronized (this.lock) {
                    this.lock.wait(1000L);
                }

                if (this.cancelled) {
                    return null;
                }
            }

            return this.fileInfo;
        } catch (Exception e) {
            Context context = this.contextRef.get();
            this.showError(context != null ? context.getString(StringIds.conn_err_fail_transfer) : "");
            return null;
        }
    }

    /**
     * Reads the command 18 reply (path, exists, size, time) in the order handleFileInfoRequest
     * writes it. The notify sits in finally so a waiter wakes even on a read error; that error
     * also cancels the sync, so the waiter returns null.
     */
    protected void handleFileInfo(DataInputStream fin) {
        Context context = this.contextRef.get();
        if (context != null) {
            try {
                try {
                    String path = fin.readUTF();
                    boolean exists = fin.readBoolean();
                    long size = fin.readLong();
                    long lastModified = fin.readLong();
                    this.fileInfo = new RemoteFileInfo(path, lastModified, size, exists);
                } catch (IOException e) {
                    this.showError(context.getString(StringIds.conn_err_fail_transfer));
                    return;
                }
            } finally {
                synchronized (this.lock) {
                    this.lock.notifyAll();
                }
            }
        }
    }

    @Override
    public void resetState() {
        super.resetState();
        this.pendingSongFiles.clear();
        this.pendingAudioFiles.clear();
        this.remoteFileSizes.clear();
        this.conflictDecisions.clear();
        this.receivedPaths.clear();
    }

    /**
     * Answers command 17 with command 18: the path echoed back, whether it exists, then its size
     * and last-modified time, both sent as 0 when it does not exist.
     */
    protected void handleFileInfoRequest(DataInputStream fin) {
        Context context = this.contextRef.get();
        if (context != null) {
            try {
                String path = fin.readUTF();
                this.writeInt(18);
                File file = new File(path);
                this.writeString(path);
                boolean exists = file.exists();
                this.writeBoolean(exists);
                if (exists) {
                    this.writeLong(file.length());
                    this.writeLong(file.lastModified());
                } else {
                    this.writeLong(0L);
                    this.writeLong(0L);
                }

                this.flush();
            } catch (IOException e) {
                this.showError(context.getString(StringIds.conn_err_fail_transfer));
            }
        }
    }

    /**
     * Handles command 10, the copy of this device's database that the peer merged: closes the open
     * database, copies it into the cache directory, deletes it and writes the received bytes in
     * its place. Whatever the outcome, the database and settings are then reloaded from disk and
     * localDb is pointed at the new instance.
     */
    protected void receiveDatabase(DataInputStream fin) {
        Context context = this.contextRef.get();
        if (context != null) {
            File path = context.getDatabasePath(AppSettings.databaseFile);
            boolean error = false;
            this.localDb.closeDatabase();
            File emergency_backup = new File(FileUtils.getCacheDirPath(context) + "/" + path.getName());

            try {
                FileUtils.copyFileChannel(path.getAbsolutePath(), emergency_backup.getAbsolutePath());
                FileUtils.deleteFile(path);

                try {
                    // The size arrives as a long and is cast to int; the buffer is as large as the
                    // whole file, so the loop below reads it in one chunk.
                    int file_sent = (int) fin.readLong();
                    byte[] buffer = new byte[file_sent];
                    FileOutputStream file_out = new FileOutputStream(path, false);
                    try {

                    int transferred;
                    int total;
                    for (transferred = 0; transferred < file_sent; transferred += total) {
                        total = file_sent - transferred;
                        if (total > buffer.length) {
                            total = buffer.length;
                        }

                        // Loops until the chunk is full or the stream ends, because read may
                        // return fewer bytes than asked for.
                        int count = 0;

                        while (count < total) {
                            int read = fin.read(buffer, count, total - count);
                            if (read < 0) {
                                break;
                            }

                            count += read;
                        }

                        file_out.write(buffer, 0, count);
                        total = count;
                    }

                    } finally {
                        file_out.close();
                    }
                    this.controller.onMessage(context.getString(StringIds.file_write_success, path.getName()));
                } catch (FileNotFoundException e) {
                    this.showError(context.getString(StringIds.unable_create_file, path.getName()));
                    error = true;
                }
            } catch (IOException e) {
                this.reportError(context.getString(StringIds.conn_err_fail_transfer), context.getString(StringIds.unable_create_file, path.getName()));
                error = true;
            }

            // Restore the previous database if the transfer failed
            if (error && emergency_backup.exists()) {
                try {
                    FileUtils.copyFileChannel(emergency_backup.getAbsolutePath(), path.getAbsolutePath());
                } catch (IOException e) {
                }

                emergency_backup.delete();
            }

            this.controller.owner.reloadDatabase(true);
            this.localDb = this.controller.owner.database;
            PrefsUtils.loadSettings(context, false);
        }
    }

    // The peer has no command that reads settings, and includeSettings is never set.
    void sendSettings() {
    }

    /**
     * Writes everything buffered to outputStream in one call and empties the buffer; with no
     * outputStream the bytes stay buffered.
     */
    protected void flush() throws IOException {
        if (this.outputStream != null && this.buffer.size() > 0) {
            this.buffer.writeTo(this.outputStream);
            this.buffer.reset();
        }
    }

    /**
     * Handles command 14 on a new thread, so handleCommand returns at once. Steps run in a fixed
     * order: commit the merged songs, send settings if enabled, send the merged peer database,
     * deletions, pending files, then command 11. After each step one progressStep is added, and a
     * cancel stops the sync before the next step.
     */
    void runMerge() {
        (new Thread(new Runnable() {
            public void run() {
                try {
                    LibrarySyncSession.this.commitChanges();
                    LibrarySyncSession.this.progress.addProgress(LibrarySyncSession.this.progressStep);
                    if (LibrarySyncSession.this.cancelled) {
                        if (LibrarySyncSession.this.controller.isSyncing()) {
                            LibrarySyncSession.this.controller.stopSync(true);
                        }

                        return;
                    }

                    if (LibrarySyncSession.this.options.includeSettings) {
                        LibrarySyncSession.this.sendSettings();
                    }

                    LibrarySyncSession.this.progress.addProgress(LibrarySyncSession.this.progressStep);
                    if (LibrarySyncSession.this.cancelled) {
                        if (LibrarySyncSession.this.controller.isSyncing()) {
                            LibrarySyncSession.this.controller.stopSync(true);
                        }

                        return;
                    }

                    // The peer's database goes before the files because the peer's receiveDatabase
                    // replaces its database with it, and its file handlers then look up songs and
                    // items by the ids that exist only in this merged copy.
                    LibrarySyncSession.this.sendRemoteDatabase();
                    LibrarySyncSession.this.progress.addProgress(LibrarySyncSession.this.progressStep);
                    if (LibrarySyncSession.this.cancelled) {
                        if (LibrarySyncSession.this.controller.isSyncing()) {
                            LibrarySyncSession.this.controller.stopSync(true);
                        }

                        return;
                    }

                    LibrarySyncSession.this.sendDeletions();
                    LibrarySyncSession.this.progress.addProgress(LibrarySyncSession.this.progressStep);
                    if (LibrarySyncSession.this.cancelled) {
                        if (LibrarySyncSession.this.controller.isSyncing()) {
                            LibrarySyncSession.this.controller.stopSync(true);
                        }

                        return;
                    }

                    LibrarySyncSession.this.sendPendingFiles();
                    LibrarySyncSession.this.sendMergeFinished();
                } catch (Exception e) {
                    Context context = LibrarySyncSession.this.contextRef.get();
                    LibrarySyncSession.this.showError(context != null ? context.getString(StringIds.conn_err_fail_transfer) : "");
                }
            }
        })).start();
    }

    /**
     * Handles command 12, the peer's last message: reports success, sets the controller state to 1
     * and shows the success dialog if the activity still exists.
     */
    void onSyncComplete() {
        Context context = this.contextRef.get();
        if (context != null) {
            this.controller.onMessage(context.getString(StringIds.library_sync_successful));
        }

        this.controller.setState(1);
        SyncToDeviceActivity lcDevice = this.controller.activityRef.get();
        if (lcDevice != null) {
            lcDevice.showSyncSuccessDialog();
        }
    }

    /**
     * Sent right after the database in the command 3 stream, with no command number of its own:
     * for each song its index, then one long per non-missing file and per non-missing audio item,
     * in list order. receiveLibrary reads it back against the same database, so counts and order
     * must match item for item.
     */
    void sendFileSizes() throws IOException {
        for (Song local_song : this.localDb.songs) {
            this.writeInt(local_song.index);

            for (Entry sub : local_song.songs) {
                if (!sub.isMissing()) {
                    File file = new File(sub.getFilePath());
                    long file_size = 0L;

                    try {
                        // File.length() returns 0 for a file that does not exist, so a broken path
                        // reports size 0.
                        file_size = file.length();
                    } catch (Exception e) {
                    }

                    this.writeLong(file_size);
                }
            }

            for (Entry sub : local_song.annotations) {
                if (!sub.isMissing()) {
                    File file = new File(sub.getFilePath());
                    long file_size = 0L;

                    try {
                        file_size = file.length();
                    } catch (Exception e) {
                    }

                    this.writeLong(file_size);
                }
            }
        }

        this.flush();
    }

    /**
     * Command 13 tells the peer the comparison is done; the peer answers with 14, which starts
     * runMerge on this side.
     */
    void sendCompareFinished() {
        Context context = this.contextRef.get();

        try {
            this.writeInt(13);
            this.flush();
        } catch (Exception e) {
            this.showError(context.getString(StringIds.conn_err_fail_transfer));
        }
    }

    /**
     * Answers 13 with 14, asking the side that compared to run the merge.
     */
    void sendMergeRequest() {
        Context context = this.contextRef.get();

        try {
            this.writeInt(14);
            this.flush();
        } catch (Exception e) {
            this.showError(context.getString(StringIds.conn_err_fail_transfer));
        }
    }

    /**
     * Handles command 11: replies with 12 so the other side can finish, then reports success on
     * this side too.
     */
    void sendSyncComplete() {
        Context context = this.contextRef.get();

        try {
            this.writeInt(12);
            this.flush();
            if (context != null) {
                this.controller.onMessage(context.getString(StringIds.library_sync_successful));
            }

            SyncToDeviceActivity lcDevice = this.controller.activityRef.get();
            if (lcDevice != null) {
                lcDevice.showSyncSuccessDialog();
            }
        } catch (Exception e) {
            this.showError(context != null ? context.getString(StringIds.conn_err_fail_transfer) : null);
        }
    }

    /**
     * Sends every queued song file and then every queued audio file, numbering them 1 to count
     * across both lists for the progress message; a cancel stops before the next file. Progress
     * gets two steps after the song files and one after the audio files.
     */
    void sendPendingFiles() {
        try {
            int count = this.pendingSongFiles.size() + this.pendingAudioFiles.size();
            int cur = 1;

            for (PendingChange pendingChange : this.pendingSongFiles) {
                if (this.cancelled) {
                    return;
                }

                this.sendPendingFile(pendingChange, false, cur, count);
                ++cur;
            }

            this.progress.addProgress(this.progressStep * 2);

            for (PendingChange pendingChange : this.pendingAudioFiles) {
                if (this.cancelled) {
                    return;
                }

                this.sendPendingFile(pendingChange, true, cur, count);
                ++cur;
            }

            this.progress.addProgress(this.progressStep);
        } catch (Exception e) {
            Context context = this.contextRef.get();
            this.showError(context != null ? context.getString(StringIds.conn_err_fail_transfer) : "");
        }
    }

    /**
     * Command 11 marks the end of the merge; the peer replies with 12, which onSyncComplete
     * handles here.
     */
    void sendMergeFinished() {
        Context context = this.contextRef.get();

        try {
            this.writeInt(11);
            this.flush();
            if (context != null) {
                this.controller.onMessage(context.getString(StringIds.library_merge_waiting));
            }
        } catch (Exception e) {
            this.showError(context != null ? context.getString(StringIds.conn_err_fail_transfer) : null);
        }
    }

    /**
     * Local files dropped during the merge are deleted only when no local song still refers to
     * them. Paths dropped on the peer go as command 19 for files and 20 for audio, each a count
     * followed by the paths, and deleted songs go as command 8 with their indexes. Empty lists
     * send nothing, and the path lists are cleared even if sending failed.
     */
    void sendDeletions() {
        for (String path : this.removedLocalFiles) {
            if (this.localDb.getSongsByFilePath(path).size() == 0) {
                (new File(path)).delete();
            }
        }

        for (String path : this.removedLocalAudio) {
            if (this.localDb.getSongsByAudioFile(path).size() == 0) {
                (new File(path)).delete();
            }
        }

        Context context;
        if (this.removedRemoteFiles.size() > 0) {
            try {
                this.writeInt(19);
                this.writeInt(this.removedRemoteFiles.size());

                for (String path : this.removedRemoteFiles) {
                    this.writeString(path);
                }

                this.flush();
            } catch (Exception e) {
                context = this.contextRef.get();
                this.showError(context != null ? context.getString(StringIds.conn_err_fail_transfer) : "");
            }
        }

        if (this.removedRemoteAudio.size() > 0) {
            try {
                this.writeInt(20);
                this.writeInt(this.removedRemoteAudio.size());

                for (String path : this.removedRemoteAudio) {
                    this.writeString(path);
                }

                this.flush();
            } catch (Exception e) {
                context = this.contextRef.get();
                this.showError(context != null ? context.getString(StringIds.conn_err_fail_transfer) : "");
            }
        }

        this.removedLocalFiles.clear();
        this.removedLocalAudio.clear();
        this.removedRemoteFiles.clear();
        this.removedRemoteAudio.clear();
        // Indexes are sent as they are; the peer's handleDeletedSongs looks each one up in its own
        // database and skips any it cannot find.
        if (this.songsToDelete.size() > 0) {
            try {
                this.writeInt(8);
                this.writeInt(this.songsToDelete.size());

                for (Song local_song : this.songsToDelete) {
                    this.writeInt(local_song.index);
                }

                this.flush();
            } catch (Exception e) {
                context = this.contextRef.get();
                this.showError(context != null ? context.getString(StringIds.conn_err_fail_transfer) : "");
            }

            this.songsToDelete.clear();
        }
    }

    /**
     * Sends the temp database at dbPath, which is the peer's library with the merge applied, as
     * command 10; the peer replaces its database with it in receiveDatabase. A transaction on
     * remoteDb is open for the whole send and ended with the success flag.
     */
    protected void sendRemoteDatabase() {
        Context context = this.contextRef.get();
        if (context != null) {
            this.controller.onMessage(context.getString(StringIds.sending_device_db));
            File db_file = new File(this.dbPath);
            boolean success = false;

            try {
                this.remoteDb.beginTransaction();
                this.writeInt(10);
                this.sendFile(db_file);
                success = true;
            } catch (Exception | OutOfMemoryError e) {
                this.showError(context.getString(StringIds.err_send_device_db, e.toString()));
            } finally {
                if (this.remoteDb != null) {
                    this.remoteDb.endTransaction(success);
                }
            }
        }
    }

    /**
     * Handles command 6, the song file counterpart of receiveAudioFile with the same layout and
     * fallbacks; here a local item marked missing also skips the data, and paths are saved with
     * updateFilePath.
     */
    public void receiveSongFile(DataInputStream fin) {
        Context context = this.contextRef.get();
        if (context == null) {
            return;
        }

        try {
            int local_song_id = fin.readInt();
            int remote_song_id = fin.readInt();
            int local_item_id = fin.readInt();
            int remote_item_id = fin.readInt();
            long file_size = fin.readLong();
            Song remote_song = this.remoteDb.getSongById(remote_song_id);
            if (remote_song == null) {
                fin.skipBytes((int) file_size);
                return;
            }

            Song remote_copy = this.getOrCreateCopy(remote_song, this.remoteCopies);
            Entry remote_item = this.findFileById(remote_copy, remote_item_id);
            if (remote_item == null) {
                fin.skipBytes((int) file_size);
                return;
            }

            Song local_song = this.localDb.getSongById(local_song_id);
            if (local_song == null) {
                fin.skipBytes((int) file_size);
                return;
            }

            Song local_copy = this.getOrCreateCopy(local_song, this.localCopies);
            PdfHandle local_item = this.findFileById(local_copy, local_item_id);
            if (local_item == null || local_item.isMissing()) {
                fin.skipBytes((int) file_size);
                return;
            }

            // The same file was already received for another item, only the path is updated
            if (file_size == 0L) {
                String received_path = this.receivedPaths.get(remote_item.getFilePath());
                if (received_path != null && received_path.length() > 0) {
                    PdfHandle updated = this.findFileById(this.getOrCreateCopy(local_copy, this.localCopies), local_item_id);
                    if (!received_path.equals(updated.getFilePath())) {
                        updated.setFilePath(received_path);
                        this.localDb.updateFilePath(updated);
                    }

                    return;
                }
            }

            String local_path = this.resolveLocalPath(remote_copy, remote_item.getFilePath());
            boolean error = false;
            if (SafFileUtils.isSafPath(local_path)) {
                local_copy = this.getOrCreateCopy(local_copy, this.localCopies);
                local_item = this.findFileById(local_copy, local_item_id);
                if (!local_path.equals(local_item.getFilePath())) {
                    local_item.setFilePath(local_path);
                    this.localDb.updateFilePath(local_item);
                }

                this.receivedPaths.put(remote_item.getFilePath(), local_path);
                OutputStream fout = SafFileUtils.openOutputStreamWrapped(context, local_path, this.documentAccess);
                if (fout != null) {
                    this.receiveToStream(fin, fout, local_path, (int) file_size);
                    return;
                }

                error = true;
            }

            File local_data = new File(local_path);
            File parent = local_data.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }

            if (!error && FileUtils.isWritable(local_data)) {
                PdfHandle updated = this.findFileById(this.getOrCreateCopy(local_copy, this.localCopies), local_item_id);
                if (!local_path.equals(updated.getFilePath())) {
                    updated.setFilePath(local_path);
                    this.localDb.updateFilePath(updated);
                }

                this.receivedPaths.put(remote_item.getFilePath(), local_path);
                this.receiveToStream(fin, SafFileUtils.openFileOutputStreamWrapped(context, local_data, this.documentAccess), local_path, (int) file_size);
                // Setting the time from the item lets the size-and-time test in handleRemovedFiles
                // and copyMissingFiles treat the file as current on a later sync.
                if (!this.cancelled) {
                    local_data.setLastModified(updated.getLastModified());
                }
            } else {
                String dest_path = local_item.getFilePath();
                File file = local_item.getFile();
                if (!FileUtils.isWritable(file)) {
                    if (StorageSettings.createSubdirs) {
                        dest_path = StorageSettings.storageDir + "/" + FileUtils.sanitizeFileName(local_copy.title) + "/" + this.getFileName(file.getPath());
                    } else {
                        dest_path = StorageSettings.storageDir + "/" + this.getFileName(file.getPath());
                    }

                    File dest_parent = new File(dest_path).getParentFile();
                    if (dest_parent != null) {
                        dest_parent.mkdirs();
                    }

                    local_item = this.findFileById(this.getOrCreateCopy(local_copy, this.localCopies), local_item_id);
                    local_item.setFilePath(dest_path);
                    this.localDb.updateFilePath(local_item);
                }

                this.receivedPaths.put(remote_item.getFilePath(), dest_path);
                if (file_size > 0L) {
                    this.receiveToStream(fin, SafFileUtils.openOutputStreamWrapped(context, dest_path, this.documentAccess), dest_path, (int) file_size);
                    if (!this.cancelled) {
                        new File(dest_path).setLastModified(local_item.getLastModified());
                    }
                }
            }
        } catch (IOException e) {
            this.showError(context.getString(StringIds.conn_err_fail_transfer));
        }
    }

    /**
     * Flushes first when the int would bring the buffer to bufferSize. Example: with 4093 bytes
     * buffered, 4093 + 4 = 4097 is at least 4096, so those 4093 bytes go out and the int starts an
     * empty buffer.
     */
    protected void writeInt(int value) throws IOException {
        if (this.buffer.size() + 4 >= this.bufferSize) {
            this.flush();
        }

        this.bufferWriter.writeInt(value);
    }

    @Override
    protected String getRightName() {
        return this.clientLabel;
    }

    /**
     * Handles command 8: a count, then song indexes; each song still in the local database has its
     * files removed through deleteSongFiles, and unknown indexes are skipped.
     */
    protected void handleDeletedSongs(DataInputStream fin) {
        Context context = this.contextRef.get();
        if (context != null) {
            try {
                int count = fin.readInt();

                for (int i = 0; i < count; ++i) {
                    int song_id = fin.readInt();
                    Song local_song = this.localDb.getSongById(song_id);
                    if (local_song != null) {
                        this.localDb.deleteSongFiles(context, this.uiHandler, null, local_song, true, true);
                    }
                }
            } catch (IOException e) {
                this.showError(context.getString(StringIds.conn_err_fail_transfer));
            }
        }
    }

    /**
     * writeUTF adds a two-byte length, so length + 2 estimates the encoded size at one byte per
     * character; a 10-character ASCII string counts as 12 bytes. A string whose estimate reaches
     * bufferSize is written straight to outputStream after a flush, so bytes queued before it
     * still arrive first.
     */
    protected void writeString(String arg) throws IOException {
        int size = arg.length() + 2;
        if (size < this.bufferSize) {
            if (size + this.buffer.size() >= this.bufferSize) {
                this.flush();
            }

            this.bufferWriter.writeUTF(arg);
        } else {
            this.flush();
            this.outputStream.writeUTF(arg);
        }
    }

    @Override
    protected String getLeftName() {
        return this.hostLabel;
    }

    /**
     * Fatal paths end here: the session is marked cancelled and not running, which also ends the
     * waits in checksumsMatch and requestFileInfo, and the controller stops the sync. A null or
     * empty reason shows no message.
     */
    @Override
    protected void showError(String reason) {
        this.cancelled = true;
        this.running = false;
        if (reason != null && reason.length() > 0) {
            this.controller.onMessage(reason);
        }

        this.controller.stopSync(true);
    }

    /**
     * Copies exactly filesize bytes from the connection to fout in chunks no larger than
     * copyBuffer, and closes fout in every case. With no context or a size of 0 it only closes the
     * stream. Example: filesize 10,000 with a 4,096 byte copyBuffer reads 4,096, 4,096 and 1,808
     * bytes.
     */
    void receiveToStream(DataInputStream fin, OutputStream fout, String path, int filesize) {
        Context context = this.contextRef.get();
        if (context == null) {
            try {
                fout.close();
            } catch (IOException e) {
            }
        } else if (filesize == 0) {
            try {
                fout.close();
            } catch (IOException e) {
            }
        } else {
            if (filesize == 0) {
                return;
            }

            boolean failed = false;
            try {
                try {
                    File dest_folder = new File(path).getParentFile();
                    if (dest_folder != null && !dest_folder.exists()) {
                        dest_folder.mkdirs();
                    }

                    int file_sent;
                    for (int count = 0; count < filesize; count += file_sent) {
                        int chunk = filesize - count;
                        if (chunk > this.copyBuffer.length) {
                            chunk = this.copyBuffer.length;
                        }

                        file_sent = 0;
                        while (file_sent < chunk) {
                            int read = fin.read(this.copyBuffer, file_sent, chunk - file_sent);
                            if (read < 0) {
                                break;
                            }

                            file_sent += read;
                        }

                        // Only the bytes actually read are written, so a stream that ends early
                        // writes a short final chunk.
                        fout.write(this.copyBuffer, 0, file_sent);
                    }

                    this.controller.onMessage(context.getString(StringIds.file_write_success, path));
                } catch (FileNotFoundException e) {
                    // The failure is shown before the incoming bytes are drained, and the sync is
                    // stopped after the drain.
                    this.controller.onMessage(context.getString(StringIds.unable_write_file, path));

                    // Drain the incoming data so the stream stays in sync
                    int file_sent;
                    for (int count = 0; count < filesize; count += file_sent) {
                        int chunk = filesize - count;
                        if (chunk > this.copyBuffer.length) {
                            chunk = this.copyBuffer.length;
                        }

                        file_sent = 0;
                        while (file_sent < chunk) {
                            int read = fin.read(this.copyBuffer, file_sent, chunk - file_sent);
                            if (read < 0) {
                                break;
                            }

                            file_sent += read;
                        }
                    }

                    this.showError(context.getString(StringIds.unable_create_file, path));
                }
            } catch (IOException e) {
                // An I/O error is reported only after fout is closed, through reportError, which
                // also stops the sync.
                failed = true;
            } finally {
                try {
                    fout.close();
                } catch (IOException e) {
                    failed = true;
                }
            }

            if (failed) {
                this.reportError(context.getString(StringIds.conn_err_fail_transfer), context.getString(StringIds.unable_create_file, path));
            }
        }
    }

    /**
     * Decides per item whether to pull a file from the peer for the given song, setting true in
     * songFlags or audioFlags for each file to fetch. A path already received this session, or a
     * local file at the resolved path with the same size and checksum, needs nothing; a local file
     * that does not exist is always fetched. For a file that differs, the user or presetChoice
     * decides: 2 fetches, 3 stops and returns false, 4 cancels, any other choice keeps the local
     * file.
     */
    @Override
    protected boolean confirmAddToLeft(Context context, Song local_song, boolean[] songFlags, boolean[] audioFlags) {
        boolean conflict_file = false;

        // songFlags must be as long as the song's file list; items marked missing keep whatever
        // flag they already had.
        for (int t = 0; t < songFlags.length; ++t) {
            PdfHandle remote_item = local_song.songs.get(t);
            if (!remote_item.isMissing()) {
                if (this.receivedPaths.get(remote_item.getFilePath()) != null) {
                    songFlags[t] = false;
                } else {
                    String local_path = this.resolveLocalPath(local_song, remote_item.getFilePath());
                    File local_data = new File(local_path);
                    if (local_data.exists()) {
                        // Size is compared first, so the checksum round trip to the peer only
                        // happens for files of equal length.
                        if (local_data.length() == remote_item.getFileSize() && this.checksumsMatch(local_path, remote_item.getFilePath())) {
                            songFlags[t] = false;
                        } else {
                            // A presetChoice of 0 or more answers every conflict without a prompt;
                            // below 0 the user is asked each time.
                            if (this.presetChoice < 0) {
                                String local_desc = this.storageLabel + " " + local_path + "\n";
                                String local_size = this.sizeLabel + " " + local_data.length() + "\n";
                                String local_time = this.lastModifiedLabel + " " + this.dateFormat.format(new Date(local_data.lastModified()));
                                String remote_desc = this.storageLabel + " " + remote_item.getFilePath() + "\n";
                                String remote_size = this.sizeLabel + " " + remote_item.getFileSize() + "\n";
                                String remote_time = this.lastModifiedLabel + " " + this.dateFormat.format(new Date(remote_item.getLastModified()));
                                this.promptUser(context, context.getString(StringIds.server_file_conflict), local_desc + local_size + local_time, remote_desc + remote_size + remote_time);
                            } else {
                                this.userChoice = this.presetChoice;
                            }

                            if (this.userChoice == 3) {
                                conflict_file = true;
                                break;
                            }

                            if (this.userChoice == 4) {
                                this.cancelled = true;
                                return false;
                            }

                            songFlags[t] = this.userChoice == 2;
                        }
                    } else {
                        songFlags[t] = true;
                    }
                }
            }
        }

        for (int t = 0; t < audioFlags.length; ++t) {
            if (conflict_file) {
                break;
            }

            SetlistItem remote_item = local_song.annotations.get(t);
            if (this.receivedPaths.get(remote_item.getFilePath()) != null) {
                audioFlags[t] = false;
            } else {
                String local_path = this.resolveLocalPath(local_song, remote_item.getFilePath());
                File local_data = new File(local_path);
                if (local_data.exists()) {
                    if (local_data.length() == remote_item.getFileSize() && this.checksumsMatch(local_path, remote_item.getFilePath())) {
                        audioFlags[t] = false;
                    } else {
                        if (this.presetChoice < 0) {
                            String local_desc = this.storageLabel + " " + local_path + "\n";
                            String local_size = this.sizeLabel + " " + local_data.length() + "\n";
                            String local_time = this.lastModifiedLabel + " " + this.dateFormat.format(new Date(local_data.lastModified()));
                            String remote_desc = this.storageLabel + " " + remote_item.getFilePath() + "\n";
                            String remote_size = this.sizeLabel + " " + remote_item.getFileSize() + "\n";
                            String remote_time = this.lastModifiedLabel + " " + this.dateFormat.format(new Date(remote_item.getDateModified()));
                            this.promptUser(context, context.getString(StringIds.server_file_conflict), local_desc + local_size + local_time, remote_desc + remote_size + remote_time);
                        } else {
                            this.userChoice = this.presetChoice;
                        }

                        if (this.userChoice == 3) {
                            conflict_file = true;
                            break;
                        }

                        if (this.userChoice == 4) {
                            this.cancelled = true;
                            return false;
                        }

                        audioFlags[t] = this.userChoice == 2;
                    }
                } else {
                    audioFlags[t] = true;
                }
            }
        }

        return !conflict_file;
    }

    /**
     * Reads the peer's library in the layout sendLibrary writes: storage root, folder flag, folder
     * mappings, then a long size and the database bytes, stored as a temp file in the cache
     * directory. With send_received (command 2) it answers with its own library as command 3 plus
     * file sizes; otherwise (command 3) it reads the file sizes that follow and compares the two
     * libraries on a new thread, ending with command 13.
     */
    public void receiveLibrary(DataInputStream fin, boolean send_received) {
        // Leftover state from an earlier sync is cleared first, because this is the first message
        // of each sync on both sides.
        this.resetState();
        Context context = this.contextRef.get();
        if (context == null) {
            return;
        }

        // The peer's database is kept in the cache directory; sendRemoteDatabase later sends this
        // same file back once the merge has changed it.
        this.dbPath = FileUtils.getCacheDirPath(context) + "/temp_mobilesheets.db";
        byte[] buffer = null;

        try {
            this.remoteStorageRoot = fin.readUTF();
            this.remoteCreateSongFolders = fin.readBoolean();
            // Case is ignored, so /Storage/Lib and /storage/lib count as the same root.
            this.storageRootsDiffer = !StorageSettings.storageDir.equalsIgnoreCase(this.remoteStorageRoot);
            int mapping_count = fin.readInt();
            this.pathMappings.clear();

            for (int i = 0; i < mapping_count; ++i) {
                String key = fin.readUTF();
                String value = fin.readUTF();
                this.pathMappings.add(new StringPair(key, value));
            }

            boolean error = false;
            int file_sent = 0;

            try {
                File original = new File(this.dbPath);
                File original_folder = original.getParentFile();
                if (original_folder != null) {
                    original_folder.mkdirs();
                }

                // Any old temp database is removed so the new one is written into a fresh file.
                if (original.exists()) {
                    FileUtils.deleteFile(original);
                }

                file_sent = (int) fin.readLong();
                buffer = new byte[file_sent];
                FileOutputStream file_out = new FileOutputStream(this.dbPath, false);
                try {

                int transferred;
                for (int sent = 0; sent < file_sent; sent += transferred) {
                    transferred = file_sent - sent;
                    if (transferred > buffer.length) {
                        transferred = buffer.length;
                    }

                    int count;
                    for (count = 0; count < transferred; ) {
                        int read = fin.read(buffer, count, transferred - count);
                        if (read < 0) {
                            break;
                        }

                        count += read;
                    }

                    file_out.write(buffer, 0, count);
                    transferred = count;
                }

                } finally {
                    file_out.close();
                }
                this.controller.onMessage(context.getString(StringIds.file_write_success, this.dbPath));
            } catch (FileNotFoundException e) {
                error = true;
            }

            if (error) {
                this.controller.onMessage(context.getString(StringIds.unable_write_file, this.dbPath));

                // Drain the incoming database so the stream stays in sync
                int transferred;
                for (int sent = 0; sent < file_sent; sent += transferred) {
                    transferred = file_sent - sent;
                    if (transferred > buffer.length) {
                        transferred = buffer.length;
                    }

                    int count;
                    for (count = 0; count < transferred; ) {
                        int read = fin.read(buffer, count, transferred - count);
                        if (read < 0) {
                            break;
                        }

                        count += read;
                    }

                    transferred = count;
                }

                this.showError(context.getString(StringIds.unable_create_file, this.dbPath));
            }
        } catch (IOException e) {
            this.reportError(context.getString(StringIds.conn_err_fail_transfer), context.getString(StringIds.unable_create_file, this.dbPath));
        }

        // If openDatabase returns false, nothing is sent back and nothing more is read.
        if (!this.openDatabase(false, true)) {
            return;
        }

        if (send_received) {
            // Cancellation is cleared before replying so a flag set while storing the database
            // does not stop sendFile mid-stream.
            this.cancelled = false;
            this.sendLibrary(3);

            try {
                this.sendFileSizes();
            } catch (Exception e) {
                this.showError(context.getString(StringIds.conn_err_fail_transfer));
            }
        } else {
            try {
                // The sizes are read for as many songs as the received database holds, matching
                // sendFileSizes on the peer, which wrote them from that same database in the same
                // order.
                int song_count = this.remoteDb.songs.size();

                for (int i = 0; i < song_count; ++i) {
                    int song_id = fin.readInt();
                    Song remote_song = this.remoteDb.getSongById(song_id);

                    for (Entry it : remote_song.songs) {
                        if (!it.isMissing()) {
                            long file_size = fin.readLong();
                            this.remoteFileSizes.put(it.getFilePath(), file_size);
                        }
                    }

                    for (Entry it : remote_song.annotations) {
                        if (!it.isMissing()) {
                            long file_size = fin.readLong();
                            this.remoteFileSizes.put(it.getFilePath(), file_size);
                        }
                    }
                }
            } catch (Exception e) {
                this.showError(context.getString(StringIds.conn_err_fail_transfer));
            }

            this.cancelled = false;
            (new Thread(new Runnable() {
                public void run() {
                    try {
                        // syncSongs runs on this thread so handleCommand stays free to receive the
                        // checksum and file-info replies that the comparison waits for in
                        // checksumsMatch and requestFileInfo.
                        PrefsUtils.loadSettings(context, false);
                        LibrarySyncSession.this.syncSongs();
                        if (LibrarySyncSession.this.cancelled) {
                            if (LibrarySyncSession.this.controller.isSyncing()) {
                                LibrarySyncSession.this.controller.stopSync(true);
                            }

                            return;
                        }

                        LibrarySyncSession.this.sendCompareFinished();
                    } catch (Exception e) {
                        LibrarySyncSession.this.showError(context.getString(StringIds.conn_err_fail_transfer));
                    }
                }
            })).start();
        }
    }

    /**
     * Sends command 2 or 3, then this device's storage directory, false for the folder flag, the
     * count and pairs of folder mappings, and the database file through sendFile. The local
     * database is held in a transaction during the send and ended with the success flag; a null
     * database path stops the sync.
     */
    public void sendLibrary(int cmd) {
        Context context = this.contextRef.get();
        if (context == null) {
            return;
        }

        this.controller.onMessage(context.getString(StringIds.sending_device_db));
        File db_file = context.getDatabasePath(AppSettings.databaseFile);
        if (db_file == null) {
            String error = context.getString(StringIds.err_send_device_db, context.getString(StringIds.sd_cant_access));
            this.controller.onMessage(error);
            this.cancelled = true;
            this.controller.stopSync(true);
            return;
        }

        boolean success = false;
        try {
            this.localDb.beginTransaction();
            this.writeInt(cmd);
            this.writeString(StorageSettings.storageDir);
            this.writeBoolean(false);
            this.writeInt(this.options.folderMappings.size());

            for (StringPair pair : this.options.folderMappings) {
                this.writeString(pair.first);
                this.writeString(pair.second);
            }

            this.sendFile(db_file);
            success = true;
        } catch (Exception | OutOfMemoryError e) {
            this.showError(context.getString(StringIds.err_send_device_db, e.toString()));
        } finally {
            if (this.localDb != null) {
                this.localDb.endTransaction(success);
            }
        }
    }

    // Compares the checksum of the local file with the one computed by the other device
    protected boolean checksumsMatch(String path, String original_path) {
        // Hashes the local file with Guava's 32-bit Murmur3 using the same seed
        // handleChecksumRequest uses on the peer, sends command 15 with the peer's path, and polls
        // once a second until handleChecksum sets checksumReceived. A missing local file, a cancel
        // or any exception counts as a mismatch.
        File f = new File(path);
        if (!f.exists()) {
            return false;
        }

        int local_value;
        int remote_value;
        try {
            local_value = Files.asByteSource(f).hash(Hashing.murmur3_32_fixed(-980477317)).asInt();
            // Both reply fields are reset before sending so a reply from an earlier request is not
            // mistaken for this one.
            this.checksumReceived = false;
            this.remoteChecksum = -1;
            this.writeInt(15);
            this.writeString(original_path);
            this.flush();

            while (!this.cancelled) {
                synchronized (this.lock) {
                    this.lock.wait(1000L);
                }

                if (this.checksumReceived) {
                    break;
                }

                if (this.cancelled) {
                    return false;
                }
            }

            remote_value = this.remoteChecksum;
        } catch (Exception e) {
            return false;
        }

        return local_value == remote_value;
    }

    @Override
    protected void reportError(String key, String error) {
        this.cancelled = true;
        this.running = false;
        if (key != null && key.length() > 0) {
            this.controller.onMessage(key);
        }

        if (error != null && error.length() > 0) {
            this.controller.onMessage(error);
        }

        this.controller.stopSync(true);
    }

    /**
     * Handles song files the peer has that no local file matches. Each peer file is paired with
     * the first unpaired local file of the same display name, or with an unpaired missing item
     * when both are missing, so duplicates pair one to one: two peer copies of a.pdf against one
     * local copy leave the second unpaired. Each unpaired file is either added to the local copy
     * and requested, or its index is recorded in removed.
     */
    @Override
    protected void handleRemovedFiles(Context context, Song local_song, Song remote_song, int local_count, int remote_count, IntList removed) {
        SparseBooleanArray trackedSongIndexes = new SparseBooleanArray();

        for (int i = 0; i < remote_count; ++i) {
            if (this.cancelled) {
                return;
            }

            PdfHandle remote_item = remote_song.songs.get(i);
            String remote_desc = this.displayFileName(remote_item);
            boolean found = false;

            for (int j = 0; j < local_count; ++j) {
                if (this.cancelled) {
                    return;
                }

                Entry local_item = local_song.songs.get(j);
                if ((remote_item.isMissing() && local_item.isMissing() || remote_desc.equals(local_item.getFileName())) && !trackedSongIndexes.get(j)) {
                    trackedSongIndexes.put(j, true);
                    found = true;
                    break;
                }
            }

            if (!found) {
                // Without a prompt, mergeBehavior 5 always adds, below 4 adds only when the local
                // song is older, and 4 never adds. Example: mergeBehavior 2 with local
                // modifiedTime 100 and peer modifiedTime 200 adds the file.
                boolean addItem = this.options.mergeBehavior == 5;
                this.progress.onMessage(String.format(this.mergingTitleFormat, remote_desc));
                if (this.interactive) {
                    if (this.presetChoice < 0) {
                        this.promptUser(context, this.songLabel + local_song.title, context.getString(StringIds.delete_data, remote_item.getFilePath()),
                                context.getString(StringIds.add_data, remote_item.getFilePath()));
                    } else {
                        this.userChoice = this.presetChoice;
                    }

                    // Choices: 1 records the file for removal on the peer, 2 adds it locally, 3
                    // leaves this song out of the merge by discarding both working copies, and any
                    // other choice cancels the sync.
                    if (this.userChoice == 1) {
                        addItem = false;
                    } else if (this.userChoice == 2) {
                        addItem = true;
                    } else if (this.userChoice == 3) {
                        this.localCopies.remove(local_song.index);
                        this.remoteCopies.remove(remote_song.index);
                        return;
                    } else {
                        this.cancelled = true;
                        return;
                    }
                } else if (this.options.mergeBehavior < 4) {
                    addItem = local_song.modifiedTime < remote_song.modifiedTime;
                }

                if (addItem && this.canWriteLeft()) {
                    Song update_temp_list = this.getOrCreateCopy(local_song, this.localCopies);
                    PdfHandle new_item = new PdfHandle(remote_item);
                    update_temp_list.addSong(new_item, true);
                    this.assignFileId(update_temp_list, new_item);
                    if (!new_item.isMissing()) {
                        File pending_file = new_item.getFile();
                        // The bytes are requested with command 5 only when the local file is
                        // absent or differs in size or modified time; a false from sendCommand
                        // means the sync has already been stopped.
                        if ((!pending_file.exists() || pending_file.length() != new_item.getFileSize() || pending_file.lastModified() != new_item.getLastModified())
                                && !this.sendCommand(5, local_song.index, remote_song.index, new_item.getCurrentPage(), remote_item.getCurrentPage())) {
                            return;
                        }
                    }
                } else if (!addItem && this.canWriteRight()) {
                    removed.add(i);
                }
            }
        }
    }

    /**
     * After the base class copies source into target, requests or queues the bytes of each flagged
     * item. A copy into the local database asks the peer right away with command 5 or 9; a copy
     * into the peer's database queues a PendingChange for sendPendingFiles. songFlags and
     * audioFlags are indexed like the copy's lists, which must line up with the source lists.
     */
    @Override
    Song createCopy(Song source, SongDatabase target, SparseBooleanArray songIds, boolean[] songFlags, boolean[] audioFlags) {
        boolean update_local = target == this.localDb;

        Song copy = super.createCopy(source, target, songIds, songFlags, audioFlags);
        if (copy == null) {
            return null;
        }

        int size = copy.songs.size();
        for (int i = 0; i < size; ++i) {
            PdfHandle item = copy.songs.get(i);
            if (!item.isMissing() && songFlags[i]) {
                if (update_local) {
                    this.sendCommand(5, copy.index, source.index, item.getCurrentPage(), source.songs.get(i).getCurrentPage());
                } else {
                    // Queued as local song, remote song, local item, remote item: here source is
                    // the local song and copy is the song in the peer's database.
                    this.pendingSongFiles.add(new PendingChange(source.index, copy.index, source.songs.get(i).getCurrentPage(), item.getCurrentPage()));
                }
            }
        }

        int audio_size = copy.annotations.size();
        for (int i = 0; i < audio_size; ++i) {
            SetlistItem item = copy.annotations.get(i);
            if (audioFlags[i]) {
                if (update_local) {
                    this.sendCommand(9, copy.index, source.index, item.getEntryId(), source.annotations.get(i).getEntryId());
                } else {
                    this.pendingAudioFiles.add(new PendingChange(source.index, copy.index, source.annotations.get(i).getEntryId(), item.getEntryId()));
                }
            }
        }

        return copy;
    }

    /**
     * Mirror of confirmAddToLeft for pushing a local song's files to the peer: asks the peer about
     * the mapped path with requestFileInfo, sends when the peer has no file or gives no answer,
     * skips when size and checksum match, and otherwise sends only on choice 1. Choices 3 and 4
     * stop as in confirmAddToLeft.
     */
    @Override
    protected boolean confirmAddToRight(Context context, Song local_song, boolean[] songFlags, boolean[] audioFlags) {
        boolean conflict_file = false;

        for (int t = 0; t < songFlags.length; ++t) {
            PdfHandle local_item = local_song.songs.get(t);
            if (!local_item.isMissing()) {
                String remote_path = this.resolvePath(local_song, local_item.getFilePath());
                RemoteFileInfo remote_file = this.requestFileInfo(remote_path);
                // A null reply, from a cancel or an error, is treated like a missing file, so the
                // item is flagged.
                if (remote_file == null || !remote_file.exists) {
                    songFlags[t] = true;
                } else if (remote_file.size == local_item.getFileSize() && this.checksumsMatch(local_item.getFilePath(), remote_path)) {
                    songFlags[t] = false;
                } else {
                    if (this.presetChoice < 0) {
                        String local_desc = this.storageLabel + " " + local_item.getFilePath() + "\n";
                        String local_size = this.sizeLabel + " " + local_item.getFileSize() + "\n";
                        String local_time = this.lastModifiedLabel + " " + this.dateFormat.format(new Date(local_item.getLastModified()));
                        String remote_desc = this.storageLabel + " " + remote_path + "\n";
                        String remote_size = this.sizeLabel + " " + remote_file.size + "\n";
                        String remote_time = this.lastModifiedLabel + " " + this.dateFormat.format(new Date(remote_file.lastModified));
                        this.promptUser(context, context.getString(StringIds.client_file_conflict), local_desc + local_size + local_time, remote_desc + remote_size + remote_time);
                    } else {
                        this.userChoice = this.presetChoice;
                    }

                    if (this.userChoice == 3) {
                        conflict_file = true;
                        break;
                    }

                    if (this.userChoice == 4) {
                        this.cancelled = true;
                        return false;
                    }

                    songFlags[t] = this.userChoice == 1;
                }
            }
        }

        for (int t = 0; t < audioFlags.length; ++t) {
            if (conflict_file) {
                break;
            }

            SetlistItem local_item = local_song.annotations.get(t);
            String remote_path = this.resolvePath(local_song, local_item.getFilePath());
            RemoteFileInfo remote_file = this.requestFileInfo(remote_path);
            if (remote_file == null || !remote_file.exists) {
                audioFlags[t] = true;
            } else if (remote_file.size == local_item.getFileSize() && this.checksumsMatch(local_item.getFilePath(), remote_path)) {
                audioFlags[t] = false;
            } else {
                if (this.presetChoice < 0) {
                    String local_desc = this.storageLabel + " " + local_item.getFilePath() + "\n";
                    String local_size = this.sizeLabel + " " + local_item.getFileSize() + "\n";
                    String local_time = this.lastModifiedLabel + " " + this.dateFormat.format(new Date(local_item.getDateModified()));
                    String remote_desc = this.storageLabel + " " + remote_path + "\n";
                    String remote_size = this.sizeLabel + " " + remote_file.size + "\n";
                    String remote_time = this.lastModifiedLabel + " " + this.dateFormat.format(new Date(remote_file.lastModified));
                    this.promptUser(context, context.getString(StringIds.client_file_conflict), local_desc + local_size + local_time, remote_desc + remote_size + remote_time);
                } else {
                    this.userChoice = this.presetChoice;
                }

                if (this.userChoice == 3) {
                    conflict_file = true;
                    break;
                }

                if (this.userChoice == 4) {
                    this.cancelled = true;
                    return false;
                }

                audioFlags[t] = this.userChoice == 1;
            }
        }

        return !conflict_file;
    }

    /**
     * Reads the command 16 reply; checksumReceived is set and waiters are woken in finally, so a
     * read error also releases checksumsMatch, which then sees the cancel.
     */
    protected void handleChecksum(DataInputStream fin) {
        Context context = this.contextRef.get();
        if (context != null) {
            try {
                this.remoteChecksum = fin.readInt();
            } catch (IOException e) {
                this.showError(context.getString(StringIds.conn_err_fail_transfer));
            } finally {
                this.checksumReceived = true;
                synchronized (this.lock) {
                    this.lock.notifyAll();
                }
            }
        }
    }

    protected void writeBoolean(boolean val) throws IOException {
        if (this.buffer.size() + 1 >= this.bufferSize) {
            this.flush();
        }

        this.bufferWriter.writeBoolean(val);
    }

    protected void writeLong(long val) throws IOException {
        if (this.buffer.size() + 8 >= this.bufferSize) {
            this.flush();
        }

        this.bufferWriter.writeLong(val);
    }

    /**
     * Sends one queued file in the command 6 or 7 layout that handleFileRequest also uses, with
     * ids as commitChanges left them. The song and item are looked up in the local database rather
     * than a working copy, since runMerge has already saved the merge by this point. A path sent
     * earlier goes out as size 0.
     */
    void sendPendingFile(PendingChange change, boolean is_audio, int cur, int total) {
        Context context = this.contextRef.get();
        if (context == null) {
            return;
        }

        try {
            int remote_songIndex = change.remoteSongId;
            int local_songIndex = change.localSongId;
            int remote_audioIndex = change.remoteItemId;
            int local_audioIndex = change.localItemId;
            Song local_song = this.localDb.getSongById(local_songIndex);
            if (local_song == null) {
                return;
            }

            Entry local_item = null;
            Entry audio_item;
            if (is_audio) {
                audio_item = this.findAudioById(local_song, local_audioIndex);
            } else {
                audio_item = null;
            }

            if (!is_audio) {
                local_item = this.findFileById(local_song, local_audioIndex);
            }

            if (!is_audio && (local_item == null || local_item.isMissing())) {
                return;
            }

            if (is_audio && audio_item == null) {
                return;
            }

            this.writeInt(is_audio ? 7 : 6);
            this.writeInt(remote_songIndex);
            this.writeInt(local_songIndex);
            this.writeInt(remote_audioIndex);
            this.writeInt(local_audioIndex);
            Boolean sent = this.sentFiles.get(is_audio ? audio_item.getFilePath() : local_item.getFilePath());
            if (sent != null && sent) {
                this.writeLong(0L);
                this.flush();
                return;
            }

            if (is_audio) {
                this.controller.onMessage(context.getString(StringIds.send_file_msg, Integer.valueOf(cur), Integer.valueOf(total), audio_item.getFilePath()));
                this.sendFile(audio_item.getFile());
            } else {
                this.controller.onMessage(context.getString(StringIds.send_file_msg, Integer.valueOf(cur), Integer.valueOf(total), local_item.getFilePath()));
                this.sendFile(local_item.getFile());
            }
        } catch (Exception e) {
            this.showError(context.getString(StringIds.conn_err_fail_transfer));
        }
    }

    /**
     * Compares a local song file with its peer counterpart and returns 0 when nothing moves, 1
     * when a transfer is queued or requested, and -1 to stop on this song or the sync. A decision
     * cached for the local path is replayed first; otherwise equal-size files with the same
     * modified time or checksum are marked 5, and differing files go to the user when interactive
     * or are decided by overwrite_local.
     */
    @Override
    protected int compareFile(Context context, Song local_song, Song remote_song, PdfHandle local_item, PdfHandle remote_item) {
        int mode = this.options.mergeBehavior;
        // overwrite_local is true for mergeBehavior 5, or below 4 when the local file is older.
        // Example: mode 1 with local time 1000 and peer time 2000 takes the peer's file, while
        // mode 4 never does.
        boolean overwrite_local = mode == 5 || mode < 4 && local_item.getLastModified() < remote_item.getLastModified();
        Long remote_size = null;
        if (!local_item.isMissing() && !remote_item.isMissing()) {
            Integer operation = this.conflictDecisions.get(local_item.getFilePath());
            if (operation != null) {
                // Codes: 1 pushes the local file, 2 pulls the peer's file and copies its time onto
                // the local item, 3 drops the song from the merge, 4 cancels, and 5 means the
                // files are identical.
                if (operation == 1) {
                    if (this.canWriteRight()) {
                        this.pendingSongFiles.add(new PendingChange(local_song.index, remote_song.index, local_item.getCurrentPage(), remote_item.getCurrentPage()));
                    }
                    return 1;
                }
                if (operation == 2) {
                    if (this.canWriteLeft()) {
                        local_item.setLastModified(remote_item.getLastModified());
                        if (!this.sendCommand(5, local_song.index, remote_song.index, local_item.getCurrentPage(), remote_item.getCurrentPage())) {
                            return -1;
                        }
                    }
                    return 1;
                }
                if (operation == 3) {
                    this.localCopies.remove(local_song.index);
                    this.remoteCopies.remove(remote_song.index);
                    return -1;
                }
                if (operation == 4) {
                    this.cancelled = true;
                    return -1;
                }
                if (operation == 5) {
                    return 0;
                }
            }

            if (!local_item.isMissing()) {
                remote_size = this.remoteFileSizes.get(remote_item.getFilePath());
            }

            long local_size = 0L;
            try {
                local_size = local_item.getFile().length();
            } catch (Exception e) {
            }

            long transfer_size = remote_size != null ? remote_size : 0L;
            // Two empty or absent files count as identical without a checksum round trip.
            if (local_size == 0L && transfer_size == 0L) {
                this.conflictDecisions.put(local_item.getFilePath(), 5);
                return 0;
            }

            // Equal times skip the checksum, so only equal sizes with different times cost a
            // checksumsMatch round trip.
            if (local_size == transfer_size && (local_item.getLastModified() == remote_item.getLastModified() || this.checksumsMatch(local_item.getFilePath(), remote_item.getFilePath()))) {
                this.conflictDecisions.put(local_item.getFilePath(), 5);
                return 0;
            }

            this.controller.onMessage(String.format(this.mergingTitleFormat, local_item.getFileName()));
            int song_id = local_song.index;
            if (this.interactive) {
                this.promptFileConflict(context, this.songLabel + local_song.title, local_item, local_size, remote_item, transfer_size);
                // The answer is cached before acting so other songs sharing this path reuse it
                // without asking again.
                this.conflictDecisions.put(local_item.getFilePath(), this.userChoice);
                if (this.userChoice == 1) {
                    if (this.canWriteRight()) {
                        this.pendingSongFiles.add(new PendingChange(song_id, remote_song.index, local_item.getCurrentPage(), remote_item.getCurrentPage()));
                    }
                } else if (this.userChoice == 2) {
                    if (this.canWriteLeft()) {
                        local_item.setLastModified(remote_item.getLastModified());
                        if (!this.sendCommand(5, song_id, remote_song.index, local_item.getCurrentPage(), remote_item.getCurrentPage())) {
                            return -1;
                        }
                    }
                } else if (this.userChoice == 3) {
                    this.localCopies.remove(local_song.index);
                    this.remoteCopies.remove(remote_song.index);
                    return -1;
                } else {
                    this.cancelled = true;
                    return -1;
                }
            } else if (overwrite_local) {
                this.conflictDecisions.put(local_item.getFilePath(), 2);
                if (this.canWriteLeft()) {
                    local_item.setLastModified(remote_item.getLastModified());
                    if (!this.sendCommand(5, song_id, remote_song.index, local_item.getCurrentPage(), remote_item.getCurrentPage())) {
                        return -1;
                    }
                }
            } else {
                this.conflictDecisions.put(local_item.getFilePath(), 1);
                if (this.canWriteRight()) {
                    // The peer item takes the local time so it matches the file that will be
                    // pushed over it.
                    remote_item.setLastModified(local_item.getLastModified());
                    this.pendingSongFiles.add(new PendingChange(song_id, remote_song.index, local_item.getCurrentPage(), remote_item.getCurrentPage()));
                }
            }

            return 1;
        }

        return 0;
    }

    /**
     * Makes the same decisions as compareFile for audio items, using the modified date and command
     * 9, with two differences: items marked missing are not skipped, and choice 3 returns -1
     * without discarding the working copies.
     */
    @Override
    protected int compareAudioFile(Context context, Song local_song, Song remote_song, SetlistItem local_item, SetlistItem remote_item) {
        int mode = this.options.mergeBehavior;
        boolean overwrite_local = mode == 5 || mode < 4 && local_item.getDateModified() < remote_item.getDateModified();
        Integer mapping = this.conflictDecisions.get(local_item.getFilePath());
        if (mapping != null) {
            if (mapping == 1) {
                if (this.canWriteRight()) {
                    this.pendingAudioFiles.add(new PendingChange(local_song.index, remote_song.index, local_item.getEntryId(), remote_item.getEntryId()));
                }
                return 1;
            }
            if (mapping == 2) {
                if (this.canWriteLeft()) {
                    local_item.setDateModified(remote_item.getDateModified());
                    if (!this.sendCommand(9, local_song.index, remote_song.index, local_item.getEntryId(), remote_item.getEntryId())) {
                        return -1;
                    }
                }

                return 1;
            }
            if (mapping == 3) {
                return -1;
            }
            if (mapping == 4) {
                this.cancelled = true;
                return -1;
            }
            if (mapping == 5) {
                return 0;
            }
        }

        Long remote_size = this.remoteFileSizes.get(remote_item.getFilePath());
        long transfer_size = 0L;
        if (remote_size != null) {
            transfer_size = remote_size;
        }

        long local_size = 0L;
        try {
            local_size = local_item.getFile().length();
        } catch (Exception e) {
        }

        if (local_size == 0L && transfer_size == 0L) {
            this.conflictDecisions.put(local_item.getFilePath(), 5);
            return 0;
        } else if (local_size == transfer_size && (local_item.getDateModified() == remote_item.getDateModified() || this.checksumsMatch(local_item.getFilePath(), remote_item.getFilePath()))) {
            this.conflictDecisions.put(local_item.getFilePath(), 5);
            return 0;
        } else {
            this.controller.onMessage(String.format(this.mergingTitleFormat, local_item.getFileName()));
            if (this.interactive) {
                this.promptAudioConflict(context, this.songLabel + local_song.title, local_item, local_size, remote_item, transfer_size);
                this.conflictDecisions.put(local_item.getFilePath(), this.userChoice);
                if (this.userChoice == 1) {
                    if (this.canWriteRight()) {
                        this.pendingAudioFiles.add(new PendingChange(local_song.index, remote_song.index, local_item.getEntryId(), remote_item.getEntryId()));
                    }
                } else if (this.userChoice == 2) {
                    if (this.canWriteLeft()) {
                        local_item.setDateModified(remote_item.getDateModified());
                        if (!this.sendCommand(9, local_song.index, remote_song.index, local_item.getEntryId(), remote_item.getEntryId())) {
                            return -1;
                        }
                    }
                } else if (this.userChoice == 3) {
                    return -1;
                } else {
                    this.cancelled = true;
                    return -1;
                }
            } else if (overwrite_local) {
                this.conflictDecisions.put(local_item.getFilePath(), 2);
                if (this.canWriteLeft()) {
                    local_item.setDateModified(remote_item.getDateModified());
                    if (!this.sendCommand(9, local_song.index, remote_song.index, local_item.getEntryId(), remote_item.getEntryId())) {
                        return -1;
                    }
                }
            } else {
                this.conflictDecisions.put(local_item.getFilePath(), 1);
                if (this.canWriteRight()) {
                    remote_item.setDateModified(local_item.getDateModified());
                    this.pendingAudioFiles.add(new PendingChange(local_song.index, remote_song.index, local_item.getEntryId(), remote_item.getEntryId()));
                }
            }

            return 1;
        }
    }

    @Override
    protected void onFileMatched(Song local_song, Song remote_song, PdfHandle local_item, PdfHandle remote_item) {
        this.pendingSongFiles.add(new PendingChange(local_song.index, remote_song.index, local_item.getCurrentPage(), remote_item.getCurrentPage()));
    }

    @Override
    protected void onAudioMatched(Song local_song, Song remote_song, SetlistItem local_item, SetlistItem remote_item) {
        this.pendingAudioFiles.add(new PendingChange(local_song.index, remote_song.index, local_item.getEntryId(), remote_item.getEntryId()));
    }

    @Override
    protected void copyMissingFiles(Song local_song, Song remote_song, int remote_count, IntList removed, boolean add_songs) {
        for (int i = 0; i < remote_count; ++i) {
            if (this.cancelled) {
                return;
            }

            PdfHandle remote_item = remote_song.songs.get(i);
            this.progress.onMessage(String.format(this.mergingTitleFormat, this.getFileName(remote_item.getFilePath())));
            if (add_songs && this.canWriteLeft()) {
                Song update_temp_list = this.getOrCreateCopy(local_song, this.localCopies);
                PdfHandle new_item = new PdfHandle(remote_item);
                update_temp_list.addSong(new_item, true);
                this.assignFileId(update_temp_list, new_item);
                if (!new_item.isMissing()) {
                    File pending_file = new_item.getFile();
                    if ((!pending_file.exists() || pending_file.length() != new_item.getFileSize() || pending_file.lastModified() != new_item.getLastModified())
                            && !this.sendCommand(5, local_song.index, remote_song.index, new_item.getCurrentPage(), remote_item.getCurrentPage())) {
                        return;
                    }
                }
            } else if (!add_songs && this.canWriteRight()) {
                removed.add(i);
            }
        }
    }

    @Override
    protected void handleRemovedAudio(Context context, Song local_song, Song remote_song, int local_count, int remote_count, IntList removed) {
        SparseBooleanArray matchedIndexes = new SparseBooleanArray();

        for (int i = 0; i < remote_count; ++i) {
            if (this.cancelled) {
                return;
            }

            SetlistItem remote_item = remote_song.annotations.get(i);
            String remote_desc = this.displayAudioName(remote_item);
            boolean found = false;

            for (int j = 0; j < local_count; ++j) {
                if (this.cancelled) {
                    return;
                }

                if (remote_desc.equals(local_song.annotations.get(j).getFileName()) && !matchedIndexes.get(j)) {
                    matchedIndexes.put(j, true);
                    found = true;
                    break;
                }
            }

            if (!found) {
                this.progress.onMessage(String.format(this.mergingTitleFormat, remote_desc));
                boolean addItem = true;
                boolean add_by_mode = this.options.mergeBehavior == 5;

                if (this.interactive) {
                    if (this.presetChoice < 0) {
                        this.promptUser(context, this.songLabel + local_song.title, context.getString(StringIds.delete_data, remote_item.getFilePath()),
                                context.getString(StringIds.add_data, remote_item.getFilePath()));
                    } else {
                        this.userChoice = this.presetChoice;
                    }

                    if (this.userChoice == 1) {
                        addItem = false;
                    } else if (this.userChoice != 2) {
                        if (this.userChoice == 3) {
                            return;
                        }
                        this.cancelled = true;
                        return;
                    }
                } else if (this.options.mergeBehavior >= 4) {
                    addItem = add_by_mode;
                } else if (local_song.modifiedTime >= remote_song.modifiedTime) {
                    addItem = false;
                }

                if (addItem && this.canWriteLeft()) {
                    Song update_temp_list = this.getOrCreateCopy(local_song, this.localCopies);
                    SetlistItem new_item = new SetlistItem(remote_item);
                    update_temp_list.annotations.add(new_item);
                    this.assignAudioId(update_temp_list, new_item);
                    File pending_file = new_item.getFile();
                    if ((!pending_file.exists() || pending_file.length() != new_item.getFileSize() || pending_file.lastModified() != new_item.getDateModified())
                            && !this.sendCommand(9, local_song.index, remote_song.index, new_item.getEntryId(), remote_item.getEntryId())) {
                        return;
                    }
                } else if (!addItem && this.canWriteRight()) {
                    removed.add(i);
                }
            }
        }
    }

    /**
     * Writes a command and four ids and flushes them at once; every file request goes this way.
     * Callers pass their own song index first and the peer's second, and handleFileRequest reads
     * them in that order as remote then local. Returns false after stopping the sync on a write
     * error.
     */
    boolean sendCommand(int cmd, int remote_songIndex, int local_songIndex, int remote_audioIndex, int local_audioIndex) {
        try {
            this.writeInt(cmd);
            this.writeInt(remote_songIndex);
            this.writeInt(local_songIndex);
            this.writeInt(remote_audioIndex);
            this.writeInt(local_audioIndex);
            this.flush();
            return true;
        } catch (Exception e) {
            Context context = this.contextRef.get();
            this.showError(context != null ? context.getString(StringIds.conn_err_fail_transfer) : "");
            return false;
        }
    }

    /**
     * Answers command 15 with command 16 and the Murmur3 hash of the named local file, using the
     * same seed as checksumsMatch; if hashing fails, 0 is sent so the requester still gets a
     * reply.
     */
    protected void handleChecksumRequest(DataInputStream fin) {
        Context context = this.contextRef.get();
        if (context == null) {
            return;
        }

        String path;
        try {
            path = fin.readUTF();
            this.writeInt(16);
        } catch (IOException e) {
            this.showError(context.getString(StringIds.conn_err_fail_transfer));
            return;
        }

        try {
            this.writeInt(Files.asByteSource(new File(path)).hash(Hashing.murmur3_32_fixed(-980477317)).asInt());
        } catch (Exception e) {
            try {
                this.writeInt(0);
            } catch (IOException e2) {
                this.showError(context.getString(StringIds.conn_err_fail_transfer));
                return;
            }
        }

        try {
            this.flush();
        } catch (IOException e) {
            this.showError(context.getString(StringIds.conn_err_fail_transfer));
        }
    }

    /**
     * Dispatches one incoming command by number, and the chosen handler reads that command's
     * arguments from fin; a number not listed here reads nothing more.
     */
    protected void handleCommand(DataInputStream fin, int type) {
        if (type == 2) {
            this.receiveLibrary(fin, true);
        } else if (type == 3) {
            this.receiveLibrary(fin, false);
        } else if (type == 5) {
            this.handleFileRequest(fin, false);
        } else if (type == 9) {
            this.handleFileRequest(fin, true);
        } else if (type == 6) {
            this.receiveSongFile(fin);
        } else if (type == 7) {
            this.receiveAudioFile(fin);
        } else if (type == 8) {
            this.handleDeletedSongs(fin);
        } else if (type == 19) {
            this.handleDeletedFilePaths(fin);
        } else if (type == 20) {
            this.handleDeletedAudioPaths(fin);
        } else if (type == 10) {
            this.receiveDatabase(fin);
        } else if (type == 11) {
            this.sendSyncComplete();
        } else if (type == 12) {
            this.onSyncComplete();
        } else if (type == 13) {
            this.sendMergeRequest();
        } else if (type == 14) {
            this.runMerge();
        } else if (type == 15) {
            this.handleChecksumRequest(fin);
        } else if (type == 16) {
            this.handleChecksum(fin);
        } else if (type == 17) {
            this.handleFileInfoRequest(fin);
        } else if (type == 18) {
            this.handleFileInfo(fin);
        }
    }

    /**
     * Pairs a song and item on this device with a song and item on the peer; item ids are file ids
     * from getCurrentPage or audio ids from getEntryId, and commitChanges may rewrite them after
     * saving.
     */
    protected class PendingChange {
        public int localSongId;
        public int remoteSongId;
        public int localItemId;
        public int remoteItemId;

        public PendingChange(int localSongIndex, int remoteSongIndex, int localItemIndex, int remoteItemIndex) {
            this.localSongId = localSongIndex;
            this.remoteSongId = remoteSongIndex;
            this.localItemId = localItemIndex;
            this.remoteItemId = remoteItemIndex;
        }
    }

    /**
     * Reply to requestFileInfo as read by handleFileInfo; size and lastModified are 0 when exists
     * is false.
     */
    protected class RemoteFileInfo {
        public String path;
        public long lastModified;
        public long size;
        public boolean exists;

        public RemoteFileInfo(String _path, long _modified, long _size, boolean _exists) {
            this.path = _path;
            this.lastModified = _modified;
            this.size = _size;
            this.exists = _exists;
        }
    }
}
