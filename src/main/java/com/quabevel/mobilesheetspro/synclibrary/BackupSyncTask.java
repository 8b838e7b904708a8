/*
 * Reads a backup file and merges its songs, PDF files and audio files into the device library.
 * performSync sets the order of work. readHeader picks the format version and sets up the streams.
 * readHeaderAndPrepare reads stored preferences and extracts the embedded database to a temporary
 * file, and readFileEntries then records where each embedded file's bytes start. The overridden
 * comparison and conflict hooks decide per item whether the backup copy replaces or joins the
 * local one, and restores seek the shared backup stream to a recorded offset and copy through
 * writeFromBackup; bytesRead and reserveBytes keep reads inside the declared length.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseBooleanArray;

import androidx.collection.LongSparseArray;
import androidx.documentfile.provider.DocumentFile;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.export.DocumentFileWrapper;
import com.quabevel.mobilesheetspro.export.DocumentIo;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.preference.PrefsUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.storage.FileDeleteTask;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.storage.PreferenceXmlIo;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.hash.Funnels;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The left side is the backup and the right side is the device, as getLeftName and getRightName
 * show, and confirmAddToRight always declines, so content only flows from the backup into the
 * local library and its files.
 */
public class BackupSyncTask extends BaseSyncEngine {
   /**
    * A weak reference does not keep the activity reachable; reportError and showError check it for
    * null before calling finishSync.
    */
   WeakReference<SyncToBackupActivity> activityRef;
   /**
    * Set only when SD-card URI storage is enabled and a document root exists; otherwise it stays
    * null and is passed as null to every output helper.
    */
   DocumentFileWrapper documentWrapper;
   /**
    * The open backup file, whose channel position is the single read cursor: readSyncMarker,
    * isSameContent and the restore methods move it with getChannel().position(), and since
    * DataInputStream keeps no buffer of its own, dataStream reads continue from wherever the
    * channel was set.
    */
   FileInputStream inputStream;
   /**
    * Wrapper used for readInt, readLong, readUTF and skipBytes over the same bytes as inputStream.
    */
   DataInputStream dataStream;
   final String deviceName;
   final String backupFileName;
   /**
    * Count of backup bytes accounted for so far; readFileEntries stores it as the offset of each
    * embedded file's content, so it has to follow the stream position.
    */
   long bytesRead;
   /**
    * Declared backup length passed to performSync; reserveBytes refuses reads beyond it, and a
    * negative value turns that bound off.
    */
   long totalLength;
   /**
    * Sliding 1024-byte window used by readSyncMarker while scanning for a marker; readBufferPos is
    * the index of the window's first unread byte.
    */
   byte[] readBuffer;
   int readBufferPos;
   /**
    * Format version 0 to 4 chosen by readHeader from the backup's first int; later sections are
    * read only when the version is high enough: markers between songs from 2, preferences from 3,
    * an extra skipped block from 4.
    */
   int formatVersion;
   /**
    * 10 MiB buffer allocated by readHeader and shared by extractToFile, DocumentIo.skipFully and
    * writeFromBackup, so readHeader has to run before any of them.
    */
   byte[] copyBuffer;
   /**
    * True once relativePaths has been decided, either from the stored storage_dir preference or
    * from the first file path seen in readFileEntries.
    */
   boolean storageDirChecked;
   /**
    * True for every format version except 0; songs are then looked up by an index read from the
    * stream instead of being walked in list order.
    */
   boolean useSongIndex;
   /**
    * Id of the song whose files come next in the stream; -1 before the first index is read and
    * after an index read fails, which ends the readFileEntries loop for versions above 0.
    */
   int currentSongIndex;
   /**
    * Outcome already chosen for a local path, using the userChoice codes plus 5 for matching
    * contents, so the same path met again in another song reuses it without prompting or
    * comparing.
    */
   protected HashMap<String, Integer> resolutionByPath;
   /**
    * Maps a path stored in the backup to the local path its content was written to during this
    * run; later entries with the same backup path are pointed at that path and not written again.
    */
   HashMap<String, String> remappedPaths;
   /**
    * Keyed by the entry id the PDF handles expose through getCurrentPage; the value is the backup
    * offset where that file's content starts.
    */
   LongSparseArray<Long> fileOffsets;
   /**
    * Byte length of each embedded PDF file, keyed like fileOffsets; an absent key reads back as 0.
    */
   LongSparseArray<Long> fileSizes;
   /**
    * Same as fileOffsets but for audio entries, keyed by their getEntryId value.
    */
   LongSparseArray<Long> songOffsets;
   /**
    * Byte length of each embedded audio file, keyed like songOffsets.
    */
   LongSparseArray<Long> songSizes;
   /**
    * Positive content sizes keyed by the path stored in the backup, read by compareFile and
    * compareAudioFile as the backup side's length; a path absent here counts as 0 bytes.
    */
   HashMap<String, Long> sizesByPath;

   public BackupSyncTask(SyncToBackupActivity activity, SyncSettings settings, SongDatabase db) {
      super(activity, settings, activity, db);
      this.readBuffer = new byte[1024];
      this.readBufferPos = 0;
      this.totalLength = 0L;
      this.bytesRead = 0L;
      // Version 3 is only a starting value; readHeader sets the real one before any section is
      // read.
      this.formatVersion = 3;
      this.copyBuffer = null;
      this.storageDirChecked = false;
      this.currentSongIndex = -1;
      this.resolutionByPath = new HashMap();
      this.remappedPaths = new HashMap();
      this.fileOffsets = new LongSparseArray<>();
      this.fileSizes = new LongSparseArray<>();
      this.songOffsets = new LongSparseArray<>();
      this.songSizes = new LongSparseArray<>();
      this.sizesByPath = new HashMap();
      this.activityRef = new WeakReference(activity);
      if (StorageSettings.useSdCardUri) {
         DocumentFile doc = StorageSettings.sdCardDocument;
         if (doc != null) {
            this.documentWrapper = new DocumentFileWrapper(doc);
         }
      }
      // Display names returned by getRightName and getLeftName.
      this.deviceName = activity.getString(StringResourceIds.device);
      this.backupFileName = activity.getString(StringResourceIds.backup_file);
   }

   @Override
   Song createCopy(Song remoteSongs, SongDatabase remoteDb, SparseBooleanArray activeSongIds, boolean[] syncFiles, boolean[] syncSongs) {
      SongDatabase db = this.localDb;
      boolean forceCopy = remoteDb == db;
      Song copyDb = super.createCopy(remoteSongs, remoteDb, activeSongIds, syncFiles, syncSongs);
      if (copyDb == null) {
         return null;
      } else {
         int fileCount = copyDb.songs.size();

         int i;
         for(i = 0; i < fileCount; ++i) {
            PdfHandle file = copyDb.songs.get(i);
            if (!file.isMissing() && syncFiles[i] && forceCopy) {
               // getCurrentPage serves as the entry id that keys fileOffsets and fileSizes.
               this.restoreFile(copyDb.index, remoteSongs.index, file.getCurrentPage(), remoteSongs.songs.get(i).getCurrentPage());
            }
         }

         // i is reused here as the audio entry count.
         i = copyDb.annotations.size();

         for(int j = 0; j < i; ++j) {
            SetlistItem annotation = copyDb.annotations.get(j);
            if (syncSongs[j] && forceCopy) {
               this.restoreSong(copyDb.index, remoteSongs.index, annotation.getEntryId(), remoteSongs.annotations.get(j).getEntryId());
            }
         }

         return copyDb;
      }
   }

   @Override
   protected boolean confirmAddToLeft(Context context, Song localSongs, boolean[] syncFiles, boolean[] syncSongs) {
      boolean foundFatalErrors = false;

      for(int i = 0; i < syncFiles.length; ++i) {
         // syncFiles and localSongs.songs are indexed together; missing handles keep their
         // incoming flag.
         PdfHandle file = localSongs.songs.get(i);
         if (!file.isMissing()) {
            String remappedPath = this.remappedPaths.get(file.getFilePath());
            if (remappedPath != null) {
               syncFiles[i] = false;
            } else {
               String fullPath = this.resolveLocalPath(localSongs, file.getFilePath());
               File diskFile = new File(fullPath);
               if (diskFile.exists()) {
                  // Length is checked first so the checksum read runs only when sizes agree; a
                  // 2048-byte disk file against a 2048-byte record with equal hashes needs no
                  // write.
                  if (diskFile.length() == file.getFileSize() && this.isSameContent(fullPath, file.getCurrentPage(), false, file.getFileSize())) {
                     syncFiles[i] = false;
                  } else {
                     // A negative presetChoice means there is no remembered answer, so the user
                     // sees the disk file's path, size and date next to the backup's recorded
                     // ones.
                     if (this.presetChoice < 0) {
                        StringBuilder messageBuilder = new StringBuilder();
                        messageBuilder.append(this.storageLabel).append(" ").append(fullPath).append("\n");
                        messageBuilder.append(this.sizeLabel).append(" ").append(diskFile.length()).append("\n");
                        messageBuilder.append(this.lastModifiedLabel).append(" ").append(this.dateFormat.format(new Date(diskFile.lastModified())));
                        StringBuilder syncPathBuilder = new StringBuilder();
                        syncPathBuilder.append(this.storageLabel).append(" ").append(file.getFilePath()).append("\n");
                        syncPathBuilder.append(this.sizeLabel).append(" ").append(file.getFileSize()).append("\n");
                        syncPathBuilder.append(this.lastModifiedLabel).append(" ").append(this.dateFormat.format(new Date(file.getLastModified())));
                        this.promptUser(context, context.getString(StringResourceIds.server_file_conflict), messageBuilder.toString(), syncPathBuilder.toString());
                     } else {
                        this.userChoice = this.presetChoice;
                     }

                     // Choice 3 stops both loops; the audio loop below tests foundFatalErrors
                     // before it starts.
                     if (this.userChoice == 3) {
                        foundFatalErrors = true;
                        break;
                     }

                     if (this.userChoice == 4) {
                        this.cancelled = true;
                        return false;
                     }

                     // Only choice 2 schedules the write; any other remaining choice leaves the
                     // disk file as it is.
                     syncFiles[i] = this.userChoice == 2;
                  }
               } else {
                  syncFiles[i] = true;
               }
            }
         }
      }

      int songIndex = 0;

      // Same decision for audio entries, whose checksums use songOffsets (isSong true).
      while(songIndex < syncSongs.length && !foundFatalErrors) {
         SetlistItem localAudio = localSongs.annotations.get(songIndex);
         String fullPath = this.resolveLocalPath(localSongs, localAudio.getFilePath());
         String remappedPath = this.remappedPaths.get(localAudio.getFilePath());
         if (remappedPath != null) {
            syncSongs[songIndex] = false;
         } else {
            File diskFile = new File(fullPath);
            if (diskFile.exists()) {
               if (diskFile.length() == localAudio.getFileSize() && this.isSameContent(fullPath, localAudio.getEntryId(), true, localAudio.getFileSize())) {
                  syncSongs[songIndex] = false;
               } else {
                  if (this.presetChoice < 0) {
                     StringBuilder messageBuilder = new StringBuilder();
                     messageBuilder.append(this.storageLabel).append(" ").append(fullPath).append("\n");
                     messageBuilder.append(this.sizeLabel).append(" ").append(diskFile.length()).append("\n");
                     messageBuilder.append(this.lastModifiedLabel).append(" ").append(this.dateFormat.format(new Date(diskFile.lastModified())));
                     StringBuilder syncPathBuilder = new StringBuilder();
                     syncPathBuilder.append(this.storageLabel).append(" ").append(localAudio.getFilePath()).append("\n");
                     syncPathBuilder.append(this.sizeLabel).append(" ").append(localAudio.getFileSize()).append("\n");
                     syncPathBuilder.append(this.lastModifiedLabel).append(" ").append(this.dateFormat.format(new Date(localAudio.getDateModified())));
                     this.promptUser(context, context.getString(StringResourceIds.server_file_conflict), messageBuilder.toString(), syncPathBuilder.toString());
                  } else {
                     this.userChoice = this.presetChoice;
                  }

                  if (this.userChoice == 3) {
                     foundFatalErrors = true;
                     break;
                  }

                  if (this.userChoice == 4) {
                     this.cancelled = true;
                     return false;
                  }

                  syncSongs[songIndex] = this.userChoice == 2;
               }
            } else {
               syncSongs[songIndex] = true;
            }
         }

         ++songIndex;
      }

      return !foundFatalErrors;
   }

   /**
    * Marks the task stopped and cancelled so loops that test cancelled return, closes the backup
    * file, drops the data wrapper and closes the databases; errors while closing are ignored.
    */
   public void close() {
      this.running = false;
      this.cancelled = true;

      try {
         if (this.inputStream != null) {
            this.inputStream.close();
            this.inputStream = null;
         }

         this.dataStream = null;
      } catch (Exception ignored) {
      }

      this.closeDatabases();
   }

   @Override
   protected String getLeftName() {
      return this.backupFileName;
   }

   @Override
   protected String getRightName() {
      return this.deviceName;
   }

   /**
    * Nothing extra is done when a PDF or audio entry is matched.
    */
   @Override
   protected void onFileMatched(Song syncDb, Song localSongs, PdfHandle file, PdfHandle syncFile) {
   }

   @Override
   protected void onAudioMatched(Song syncDb, Song localSongs, SetlistItem annotation, SetlistItem syncEntry) {
   }

   @Override
   public void resetState() {
      super.resetState();
      this.fileOffsets.clear();
      this.fileSizes.clear();
      this.resolutionByPath.clear();
      this.songOffsets.clear();
      this.songSizes.clear();
      this.remappedPaths.clear();
      this.storageDirChecked = false;
   }

   /**
    * Accounts for a read before it happens: adds length to bytesRead and returns true, or returns
    * false and leaves bytesRead unchanged when the read would pass totalLength. With totalLength
    * 100 and bytesRead 96, reserving 8 fails because 104 exceeds 100. It never reads or moves the
    * stream itself.
    */
   protected boolean reserveBytes(long length) {
      long total = this.totalLength;
      if (total >= 0L && this.bytesRead + length > total) {
         return false;
      } else {
         this.bytesRead += length;
         return true;
      }
   }

   /**
    * Extracts the embedded database, stored as an 8-byte length followed by that many bytes, into
    * dbPath and opens it. Any old file at dbPath is deleted first, and
    * SQLiteDatabase.deleteDatabase is also tried where supported, with its errors ignored. dbPath
    * is set by readHeaderAndPrepare, which must run first. Returns false after reporting an error
    * when the length does not fit or extraction fails.
    */
   boolean restoreDatabase() throws IOException {
      Context context = this.contextRef.get();
      // A cancelled task or a backup too short for the 8-byte length is reported as invalid.
      if (!this.cancelled && this.reserveBytes(8L)) {
         String dbName = this.dbPath;
         File tempFile = new File(dbName);
         FileUtils.deleteFile(tempFile);
         if (DeviceCapabilities.isDatabaseDeleteSupported()) {
            try {
               SQLiteDatabase.deleteDatabase(tempFile);
            } catch (Exception ignored) {
            }
         }

         long tempDbSize = this.dataStream.readLong();
         // The length is reserved before extraction, so a value larger than the rest of the backup
         // is rejected without copying anything.
         if (this.reserveBytes(tempDbSize) && this.extractToFile(context, this.copyBuffer, tempDbSize, tempFile, false)) {
            return this.openDatabase(true, true);
         } else {
            this.reportError(context.getString(StringResourceIds.cant_write_db), context.getString(StringResourceIds.failed_sync_backup));
            return false;
         }
      } else {
         this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
         return false;
      }
   }

   /**
    * Consumes the 8-byte marker that separates songs in format 2 and later. If the next 8 bytes
    * are not the marker, it rewinds to one byte after where they began, scans byte by byte through
    * readBuffer until the marker appears, then positions the stream right after it. Returns false
    * when fewer than 8 bytes remain or the scan passes totalLength. If the marker starts 3 bytes
    * late, the scan slides twice from the rewound start and ends at old bytesRead plus 11.
    */
   public boolean readSyncMarker() throws IOException {
      this.readBufferPos = 0;
      // The read is capped at what remains of the declared length; 5 bytes left gives 5 and an
      // immediate false, with nothing consumed.
      int read = (int)Math.min(this.totalLength - this.bytesRead, (long)this.readBuffer.length);
      if (read < 8) {
         return false;
      } else {
         long value = this.dataStream.readLong();
         if (value == 1287706427353294236L) {
            this.bytesRead += 8L;
            return true;
         } else {
            // bytesRead was not advanced for the failed readLong, so it still marks where those 8
            // bytes began, and the scan starts one byte later.
            ++this.bytesRead;
            // Seeking the channel also moves dataStream, which reads straight from inputStream.
            this.inputStream.getChannel().position(this.bytesRead);
            read = this.dataStream.read(this.readBuffer, 0, read);
            if (read < 8) {
               return false;
            } else {
               boolean firstFail = true;

               try {
                  // Scan forward one byte at a time until the section marker is found
                  for(value = ((long)this.readBuffer[this.readBufferPos] & 255L) << 56 | ((long)this.readBuffer[this.readBufferPos + 1] & 255L) << 48 | ((long)this.readBuffer[this.readBufferPos + 2] & 255L) << 40 | ((long)this.readBuffer[this.readBufferPos + 3] & 255L) << 32 | ((long)this.readBuffer[this.readBufferPos + 4] & 255L) << 24 | ((long)this.readBuffer[this.readBufferPos + 5] & 255L) << 16 | ((long)this.readBuffer[this.readBufferPos + 6] & 255L) << 8 | (long)this.readBuffer[this.readBufferPos + 7] & 255L; value != 1287706427353294236L; value = ((long)this.readBuffer[this.readBufferPos] & 255L) << 56 | ((long)this.readBuffer[this.readBufferPos + 1] & 255L) << 48 | ((long)this.readBuffer[this.readBufferPos + 2] & 255L) << 40 | ((long)this.readBuffer[this.readBufferPos + 3] & 255L) << 32 | ((long)this.readBuffer[this.readBufferPos + 4] & 255L) << 24 | ((long)this.readBuffer[this.readBufferPos + 5] & 255L) << 16 | ((long)this.readBuffer[this.readBufferPos + 6] & 255L) << 8 | (long)this.readBuffer[this.readBufferPos + 7] & 255L) {
                     // The skip message is posted once per call, on the first mismatch.
                     if (firstFail) {
                        this.progress.onMessage(this.activityRef.get().getString(StringResourceIds.skip_bad_data));
                        firstFail = false;
                     }

                     // readBufferPos and bytesRead advance together, so readBuffer[readBufferPos]
                     // always holds the byte at file offset bytesRead.
                     ++this.readBufferPos;
                     ++this.bytesRead;
                     // With fewer than 8 unread bytes left in the window, they move to the front
                     // and the rest is refilled from the stream, bounded by the remaining declared
                     // length.
                     if (read - this.readBufferPos < 8) {
                        System.arraycopy(this.readBuffer, this.readBufferPos, this.readBuffer, 0, read - this.readBufferPos);
                        int toRead = (int)Math.min(this.totalLength - this.bytesRead, (long)(this.readBuffer.length - (read - this.readBufferPos)));
                        int count = this.inputStream.read(this.readBuffer, read - this.readBufferPos, toRead);
                        read = read - this.readBufferPos + count;
                        this.readBufferPos = 0;
                     }

                     // Gives up once the scan has passed the declared end without a match.
                     if (this.totalLength > 0L && this.bytesRead > this.totalLength) {
                        return false;
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
                  return false;
               }

               // Skips the 8 marker bytes that start at bytesRead.
               this.inputStream.getChannel().position(this.bytesRead + 8L);
               return true;
            }
         }
      }
   }

   /**
    * Walks the song sections that follow the database and records, for each embedded PDF and audio
    * file, its size and the offset where its content begins, skipping the content itself. Each
    * entry is an 8-byte length then the bytes, and only non-missing PDF handles with source type 0
    * or 1 and audio entries with source type 0 or 1 have one. A missing marker ends the walk with
    * true; a size that does not fit the declared length is reported and returns false.
    */
   boolean readFileEntries() throws IOException {
      int i = 0;

      // Version 0 walks remoteDb.songs in order; later versions go on while a valid song index is
      // known, for at most songs.size() sections.
      while(i < this.remoteDb.songs.size() && (this.formatVersion == 0 || this.currentSongIndex >= 0)) {
         // With song indexes each section names its song by id, so its files are matched through
         // songsById and not by list position.
         Song song = this.useSongIndex ? this.remoteDb.songsById.get(this.currentSongIndex) : this.remoteDb.songs.get(i);
         ++i;
         // A section whose index has no song: the next marker and index are read, so the marker
         // scan passes over that section's file bytes, and the counter i still advances.
         if (song == null) {
            if (this.useSongIndex) {
               if (this.formatVersion >= 2 && !this.readSyncMarker()) {
                  return true;
               }

               if (!this.reserveBytes(8L)) {
                  this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
                  return false;
               }

               this.currentSongIndex = (int)this.dataStream.readLong();
            }

            // In formats below 2 an unresolved first song is reported as an invalid backup.
            if (i == 1 && this.formatVersion < 2) {
               this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
               return false;
            }
         } else {
            for (PdfHandle file : song.songs) {
               if (!file.isMissing() && (file.getSourceType() == 0 || file.getSourceType() == 1)) {
                  // The first stored path decides relativePaths when the preferences did not; a
                  // path without a leading slash counts as relative.
                  if (!this.storageDirChecked) {
                     this.relativePaths = !file.getFilePath().startsWith("/");
                     this.storageDirChecked = true;
                  }

                  if (!this.reserveBytes(8L)) {
                     this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
                     return false;
                  }

                  long size = this.dataStream.readLong();
                  // A positive size always replaces the stored one, while a zero size is stored
                  // only when no non-zero size exists for the id; if id 7 appears with 5000 bytes
                  // and later with 0, the 5000-byte entry is kept. The offset is bytesRead after
                  // the 8-byte length, the first content byte.
                  if (size > 0L || this.fileSizes.get(file.getCurrentPage(), 0L) == 0L) {
                     this.fileSizes.put(file.getCurrentPage(), size);
                     this.fileOffsets.put(file.getCurrentPage(), this.bytesRead);
                  }

                  if (size > 0L) {
                     this.sizesByPath.put(file.getFilePath(), size);
                  }

                  if (!this.reserveBytes(size)) {
                     this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
                     return false;
                  }

                  // Skips the content so the stream reaches the next length or marker; restoreFile
                  // returns to it later through fileOffsets.
                  this.dataStream.skipBytes((int)size);
               }
            }

            if (song.annotations != null && song.annotations.size() > 0) {
               for (SetlistItem annotation : song.annotations) {
                  if (annotation.getSourceType() == 0 || annotation.getSourceType() == 1) {
                     if (!this.reserveBytes(8L)) {
                        this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
                        return false;
                     }

                     long size = this.dataStream.readLong();
                     // Same keep-the-non-zero rule for audio content, keyed by entry id.
                     if (size > 0L || this.songSizes.get(annotation.getEntryId(), 0L) == 0L) {
                        this.songSizes.put(annotation.getEntryId(), size);
                        this.songOffsets.put(annotation.getEntryId(), this.bytesRead);
                     }

                     if (size > 0L) {
                        this.sizesByPath.put(annotation.getFilePath(), size);
                     }

                     if (!this.reserveBytes(size)) {
                        this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
                        return false;
                     }

                     this.dataStream.skipBytes((int)size);
                  }
               }
            }

            // After the last song no marker or index is read.
            if (i < this.remoteDb.songs.size()) {
               if (this.formatVersion >= 2 && !this.readSyncMarker()) {
                  return true;
               }

               // A failed index read ends the walk through the loop condition instead of throwing.
               if (this.useSongIndex) {
                  try {
                     if (!this.reserveBytes(8L)) {
                        this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
                        return false;
                     }

                     this.currentSongIndex = (int)this.dataStream.readLong();
                  } catch (Exception e) {
                     this.currentSongIndex = -1;
                  }
               }
            }
         }
      }

      return true;
   }

   /**
    * Reads everything between the version header and the song sections: resets per-run state and
    * points dbPath into the cache directory. It then reads the stored preference files (version 3
    * and later) and one length-prefixed block that is skipped (version 4 and later). Last come the
    * embedded database through restoreDatabase and the first song index. Errors go through
    * reportError, which sets cancelled, and the method returns without throwing; only resetState
    * runs when the context is gone.
    */
   protected void readHeaderAndPrepare() throws IOException {
      this.resetState();
      Context context = this.contextRef.get();
      if (context != null) {
         this.dbPath = FileUtils.getCacheDirPath(context) + "/temp_mobilesheets.db";
         if (this.formatVersion >= 3) {
            if (!this.reserveBytes(4L)) {
               this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
               return;
            }

            // Count of preference entries; each is a UTF name, an 8-byte length and that many
            // bytes.
            int numPrefs = this.dataStream.readInt();
            File cacheDir = FileUtils.getCacheDirectory(context);

            for(int prefIndex = 0; prefIndex < numPrefs; ++prefIndex) {
               // The 2 bytes cover readUTF's length prefix and the name's characters are added
               // next, so "default" counts 7 more for 9 in total.
               if (!this.reserveBytes(2L)) {
                  this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
                  return;
               }

               long prefLength;
               String prefName = this.dataStream.readUTF();
               this.bytesRead += (long)prefName.length();
               if (!this.reserveBytes(8L)) {
                  this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
                  return;
               }

               prefLength = this.dataStream.readLong();
               if (!this.reserveBytes(prefLength)) {
                  this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
                  return;
               }

               // Only the entries named default and not_included are extracted; any other
               // preference file is skipped unread.
               if (!prefName.equals("default") && !prefName.equals("not_included")) {
                  this.dataStream.skipBytes((int)prefLength);
               } else {
                  File prefFile = new File(cacheDir, prefName + ".xml");
                  prefFile.delete();
                  // Extracted into the cache directory as the name plus .xml and parsed for
                  // storage_dir, which becomes rootPath; a parsed file without that key leaves
                  // rootPath empty, and a parse error leaves it unchanged.
                  if (this.extractToFile(context, this.copyBuffer, prefLength, prefFile, false)) {
                     FileInputStream in = null;

                     try {
                        in = new FileInputStream(prefFile.getAbsolutePath());
                        this.rootPath = (String)PreferenceXmlIo.readPreferences(in).get("storage_dir");
                        if (this.rootPath == null) {
                           this.rootPath = "";
                        }
                     } catch (IOException e) {
                     } catch (XmlPullParserException e) {
                     } finally {
                        try {
                           if (in != null) {
                              in.close();
                           }
                        } catch (Exception ignored) {
                        }

                     }
                  }
               }
            }

            // A non-empty stored root decides relativePaths now. Null means no preference file
            // supplied one and posts a warning; null and empty both fall back to the configured or
            // default storage path.
            if (this.rootPath != null && this.rootPath.length() != 0) {
               this.relativePaths = !this.rootPath.startsWith("/");
               this.storageDirChecked = true;
            } else {
               if (this.rootPath == null) {
                  this.progress.onMessage(context.getString(StringResourceIds.merge_no_storage_dir));
               }

               this.rootPath = FileUtils.getStoragePathOrDefault(context, StorageSettings.storageDir);
            }
         }

         // relativePaths is then set from a case-insensitive comparison of rootPath with the
         // current storage directory, true when they differ.
         this.relativePaths = !StorageSettings.storageDir.equalsIgnoreCase(this.rootPath);
         if (this.formatVersion >= 4) {
            if (!this.reserveBytes(8L)) {
               this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
               return;
            }

            long length = this.dataStream.readLong();
            if (length > 0L) {
               if (!this.reserveBytes(length)) {
                  this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
                  return;
               }

               // Skipped through copyBuffer so the stream stays in step with bytesRead.
               DocumentIo.skipFully(this.dataStream, this.copyBuffer, length);
            }
         }

         // restoreDatabase has already reported its own error before this second report.
         if (!this.restoreDatabase()) {
            this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
         } else {
            // Reset before priming: with no marker, currentSongIndex stays -1 and readFileEntries
            // reads no sections in versions above 0.
            this.currentSongIndex = -1;
            this.useSongIndex = this.formatVersion != 0;
            if (this.useSongIndex) {
               // Version 1 has no marker, so its first index is read directly.
               if (this.formatVersion >= 2 && !this.readSyncMarker()) {
                  this.progress.onMessage(context.getString(StringResourceIds.no_backup_songs));
               } else {
                  if (!this.reserveBytes(8L)) {
                     this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
                     return;
                  }

                  this.currentSongIndex = (int)this.dataStream.readLong();
               }
            }

         }
      }
   }

   /**
    * Clears cancelled and sets running so a task stopped by close or an error can run again;
    * performSync calls it first.
    */
   public void resume() {
      this.cancelled = false;
      this.running = true;
   }

   /**
    * Runs a whole restore. It copies the options, reads and checks the header, prepares state and
    * indexes file offsets, then reloads settings and merges songs. After that it saves the changed
    * songs, merges library metadata when asked, and shows the completion dialog. Progress grows by
    * progressStep, then by twice and four times that, then by 1. A cancel between stages finishes
    * the sync without the dialog.
    */
   public void performSync(FileInputStream fileInputStream, long length, SyncSettings options) {
      this.options.copyFrom(options);
      this.resume();
      // A false result has already been reported through reportError.
      if (this.readHeader(fileInputStream, length)) {
         try {
            this.readHeaderAndPrepare();
            // Errors inside readHeaderAndPrepare are reported and leave cancelled set instead of
            // throwing.
            if (this.cancelled) {
               return;
            }

            // A false result has already been reported and the activity told to finish.
            if (!this.readFileEntries()) {
               return;
            }
         } catch (IOException e) {
            this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
            return;
         }

         PrefsUtils.loadSettings(this.contextRef.get(), false);
         this.syncSongs();
         if (this.cancelled) {
            this.activityRef.get().finishSync();
         } else {
            this.progress.addProgress(this.progressStep);
            this.updateSyncedItems();
            this.progress.addProgress(this.progressStep * 2);
            if (this.cancelled) {
               this.activityRef.get().finishSync();
            } else {
               // Groups and other library metadata are merged only when the options ask for it.
               if (this.options.syncGroups) {
                  this.syncLibraryMetadata();
               }

               this.progress.addProgress(this.progressStep * 4);
               if (this.cancelled) {
                  this.activityRef.get().finishSync();
               } else {
                  this.progress.addProgress(1);
                  this.activityRef.get().showCompletionDialog();
               }
            }
         }
      }
   }

   @SuppressLint("WorldReadableFiles")
   public boolean extractToFile(Context context, byte[] buffer, long totalSize, File targetPath, boolean usePersonalStorage) {
      if (context == null) {
         return false;
      } else {
         long n = 0L;

         try {
            if (!usePersonalStorage) {
               File outDir = targetPath.getParentFile();
               if (outDir != null) {
                  outDir.mkdirs();
               }
            }

            OutputStream out;

            try {
               if (usePersonalStorage) {
                  out = context.openFileOutput(this.getFileName(targetPath.getPath()), 1);
               } else {
                  out = new FileDeleteTask(targetPath, false, true, this.documentWrapper).openOutputStream(context);
               }
            } catch (FileNotFoundException e) {
               FileUtils.deleteWithCallback(targetPath, this.documentWrapper);
               if (usePersonalStorage) {
                  out = context.openFileOutput(this.getFileName(targetPath.getPath()), 1);
               } else {
                  out = new FileDeleteTask(targetPath, false, true, this.documentWrapper).openOutputStream(context);
               }
            }

            while(n < totalSize) {
               long count = totalSize - n;
               boolean endOfData = false;

               try {
                  int amount = (int)(count > (long)buffer.length ? (long)buffer.length : count);
                  int total = 0;
                  int read = 0;

                  // Fills the chunk until it is full or the stream ends; a partial chunk is still
                  // written.
                  while(total < amount) {
                     read = this.inputStream.read(buffer, total, amount - total);
                     if (read < 0) {
                        break;
                     }

                     total += read;
                  }

                  if (read == -1 && total == 0) {
                     endOfData = true;
                  } else {
                     out.write(buffer, 0, total);
                     n += (long)total;
                  }
               } catch (Throwable e) {
                  out.close();
                  throw e;
               }

               if (endOfData) {
                  out.close();
                  return false;
               }
            }

            out.close();
            return true;
         } catch (Exception e) {
            e.printStackTrace();
            try {
               this.dataStream.skipBytes((int)(totalSize - n));
            } catch (IOException e1) {
               e1.printStackTrace();
            }

            return false;
         }
      }
   }

   /**
    * Starts reading a new backup: resets bytesRead, wraps the stream, records the declared length,
    * allocates copyBuffer and reads the 4-byte version header. It must be the first read call,
    * since every later method relies on the streams and buffer set here. An unknown value or a
    * read error reports an invalid backup and returns false.
    */
   public boolean readHeader(FileInputStream fileStream, long totalSize) {
      this.bytesRead = 0L;
      this.inputStream = fileStream;
      this.dataStream = new DataInputStream(this.inputStream);
      this.totalLength = totalSize;
      // 10,485,760 bytes, that is 10 MiB.
      this.copyBuffer = new byte[10485760];
      if (!this.reserveBytes(4L)) {
         this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
         return false;
      } else {
         boolean error = false;
         this.formatVersion = 3;

         try {
            int fileVersion = this.dataStream.readInt();
            // The recognised header values map to versions 0 to 4 in order.
            if (fileVersion == 1234567890) {
               this.formatVersion = 0;
            } else if (fileVersion == 1234567891) {
               this.formatVersion = 1;
            } else if (fileVersion == 1234567892) {
               this.formatVersion = 2;
            } else if (fileVersion == 1234567893) {
               this.formatVersion = 3;
            } else if (fileVersion == 1234567894) {
               this.formatVersion = 4;
            } else {
               error = true;
            }
         } catch (IOException e) {
            error = true;
         }

         if (error) {
            this.reportError(this.contextRef.get().getString(StringResourceIds.invalid_backup), this.contextRef.get().getString(StringResourceIds.failed_sync_backup));
            return false;
         } else {
            return true;
         }
      }
   }

   @Override
   protected void reportError(String message, String detail) {
      this.cancelled = true;
      if (message != null && message.length() > 0) {
         this.progress.onMessage(message);
      }

      if (detail != null && detail.length() > 0) {
         this.progress.onMessage(detail);
      }

      SyncToBackupActivity activity = this.activityRef.get();
      if (activity != null) {
         activity.finishSync();
      }

   }

   /**
    * Writes one audio entry's content from the backup to the device and points the local entry at
    * the written path. Both songs are looked up by id and resolved through their copy tables, and
    * any missing song or entry returns false. A backup path already written this run is reused
    * without copying. Otherwise it writes through SAF or directly. When neither works it writes to
    * the local entry's own path or to a new one under the storage directory. An IOException is
    * reported and returns false.
    */
   protected boolean restoreSong(int localSongId, int remoteSongId, int localEntryId, int remoteEntryId) {
      Context context = this.contextRef.get();
      if (context == null) {
         return false;
      } else {
         try {
            Song song = this.remoteDb.getSongById(remoteSongId);
            if (song == null) {
               return false;
            } else {
               Song syncSong = this.resolveCopy(song, this.remoteCopies);
               Entry record = this.findAudioById(syncSong, remoteEntryId);
               if (record == null) {
                  return false;
               } else {
                  Song localCopy = this.localDb.getSongById(localSongId);
                  if (localCopy == null) {
                     return false;
                  } else {
                     Song localSong = this.resolveCopy(localCopy, this.localCopies);
                     SetlistItem localAudio = this.findAudioById(localSong, localEntryId);
                     if (localAudio == null) {
                        return false;
                     } else {
                        // 0 when no size was recorded, in which case no bytes are copied.
                        long fileSize = this.songSizes.get(remoteEntryId, 0L);
                        String remappedPath = this.remappedPaths.get(record.getFilePath());
                        String resolvedPath;
                        // Already written this run: the edit goes to the copy from localCopies,
                        // and the database path is updated only when it differs.
                        if (remappedPath != null && remappedPath.length() > 0) {
                           localAudio = this.findAudioById(this.getOrCreateCopy(localSong, this.localCopies), localEntryId);
                           if (!remappedPath.equals(localAudio.getFilePath())) {
                              localAudio.setFilePath(remappedPath);
                              this.localDb.updateAudioFilePath(localAudio);
                           }

                           return true;
                        } else {
                           boolean safTarget = false;
                           resolvedPath = this.resolveLocalPath(syncSong, record.getFilePath());
                           // SAF target: the local entry and remap are updated before writing, and
                           // the stream is positioned at the recorded offset because
                           // writeFromBackup copies from the current position. If no stream opens,
                           // safTarget stays true so the direct branch below is skipped.
                           if (SafFileUtils.isSafPath(resolvedPath)) {
                              safTarget = true;
                              localSong = this.getOrCreateCopy(localSong, this.localCopies);
                              localAudio = this.findAudioById(localSong, localEntryId);
                              if (!resolvedPath.equals(localAudio.getFilePath())) {
                                 localAudio.setFilePath(resolvedPath);
                                 this.localDb.updateAudioFilePath(localAudio);
                              }

                              this.remappedPaths.put(record.getFilePath(), resolvedPath);
                              this.inputStream.getChannel().position(this.songOffsets.get(remoteEntryId, 0L));
                              OutputStream safOut = SafFileUtils.openOutputStreamWrapped(context, resolvedPath, this.documentWrapper);
                              if (safOut != null) {
                                 this.writeFromBackup(safOut, resolvedPath, (int)fileSize);
                                 return true;
                              }
                           }

                           File targetFile = new File(resolvedPath);
                           File parentDir = targetFile.getParentFile();
                           if (parentDir != null) {
                              parentDir.mkdirs();
                           }

                           // Positioned here because isSameContent or an earlier restore may have
                           // moved the shared stream.
                           long filePosition = this.songOffsets.get(remoteEntryId, 0L);
                           this.inputStream.getChannel().position(filePosition);
                           // A direct write needs a non-SAF path that FileUtils reports as
                           // writable.
                           boolean canDirectWrite = !safTarget && FileUtils.isWritable(targetFile);
                           if (canDirectWrite) {
                              localAudio = this.findAudioById(this.getOrCreateCopy(localSong, this.localCopies), localEntryId);
                              if (!resolvedPath.equals(localAudio.getFilePath())) {
                                 localAudio.setFilePath(resolvedPath);
                                 this.localDb.updateAudioFilePath(localAudio);
                              }

                              this.remappedPaths.put(record.getFilePath(), resolvedPath);
                              OutputStream localOut = SafFileUtils.openFileOutputStreamWrapped(context, targetFile, this.documentWrapper);
                              this.writeFromBackup(localOut, resolvedPath, (int)fileSize);
                              // The file's timestamp is set to the entry's date so the
                              // size-and-date checks in handleRemovedAudio see it as current;
                              // skipped after a cancel.
                              if (!this.cancelled) {
                                 targetFile.setLastModified(localAudio.getDateModified());
                              }
                           } else {
                              // Fallback: keep the local entry's current path when it is writable;
                              // otherwise the file name moves to the storage directory, inside a
                              // folder named from the sanitised song title when createSubdirs is
                              // set, such as storageDir/sanitised title/a.mp3, and the entry and
                              // remap are updated.
                              resolvedPath = localAudio.getFilePath();
                              File existingFile = localAudio.getFile();
                              if (!FileUtils.isWritable(existingFile)) {
                                 if (StorageSettings.createSubdirs) {
                                    resolvedPath = StorageSettings.storageDir + "/" + FileUtils.sanitizeFileName(localSong.title) + "/" + this.getFileName(existingFile.getPath());
                                 } else {
                                    resolvedPath = StorageSettings.storageDir + "/" + this.getFileName(existingFile.getPath());
                                 }

                                 File newParentDir = (new File(resolvedPath)).getParentFile();
                                 if (newParentDir != null) {
                                    newParentDir.mkdirs();
                                 }

                                 localAudio = this.findAudioById(this.getOrCreateCopy(localSong, this.localCopies), localEntryId);
                                 localAudio.setFilePath(resolvedPath);
                                 this.localDb.updateAudioFilePath(localAudio);
                                 this.remappedPaths.put(record.getFilePath(), resolvedPath);
                              }

                              // Nothing is opened when the size is 0.
                              if (fileSize > 0L) {
                                 this.writeFromBackup(SafFileUtils.openOutputStreamWrapped(context, resolvedPath, this.documentWrapper), resolvedPath, (int)fileSize);
                                 if (!this.cancelled) {
                                    (new File(resolvedPath)).setLastModified(localAudio.getDateModified());
                                 }
                              }
                           }

                           return true;
                        }
                     }
                  }
               }
            }
         } catch (IOException e) {
            this.reportError(context.getString(StringResourceIds.error_str, e.toString()), context.getString(StringResourceIds.failed_sync_backup));
            return false;
         }
      }
   }

   /**
    * PDF counterpart of restoreSong, using fileOffsets, fileSizes and updateFilePath, with the
    * same order of remap reuse, SAF, direct and fallback targets. It also returns false when the
    * local handle is missing, so no content is written for it.
    */
   protected boolean restoreFile(int localSongId, int remoteSongId, int localEntryId, int remoteEntryId) {
      Context context = this.contextRef.get();
      if (context == null) {
         return false;
      } else {
         try {
            Song song = this.remoteDb.getSongById(remoteSongId);
            if (song == null) {
               return false;
            } else {
               Song syncSong = this.resolveCopy(song, this.remoteCopies);
               Entry record = this.findFileById(syncSong, remoteEntryId);
               if (record == null) {
                  return false;
               } else {
                  Song localCopy = this.localDb.getSongById(localSongId);
                  if (localCopy == null) {
                     return false;
                  } else {
                     Song localSong = this.resolveCopy(localCopy, this.localCopies);
                     PdfHandle localFile = this.findFileById(localSong, localEntryId);
                     if (localFile != null && !localFile.isMissing()) {
                        long fileSize = this.fileSizes.get(remoteEntryId, 0L);
                        String remappedPath = this.remappedPaths.get(record.getFilePath());
                        String resolvedPath;
                        if (remappedPath != null && remappedPath.length() > 0) {
                           localFile = this.findFileById(this.getOrCreateCopy(localSong, this.localCopies), localEntryId);
                           if (!remappedPath.equals(localFile.getFilePath())) {
                              localFile.setFilePath(remappedPath);
                              this.localDb.updateFilePath(localFile);
                           }

                           return true;
                        } else {
                           boolean safTarget = false;
                           resolvedPath = this.resolveLocalPath(syncSong, record.getFilePath());
                           if (SafFileUtils.isSafPath(resolvedPath)) {
                              safTarget = true;
                              localSong = this.getOrCreateCopy(localSong, this.localCopies);
                              localFile = this.findFileById(localSong, localEntryId);
                              if (!resolvedPath.equals(localFile.getFilePath())) {
                                 localFile.setFilePath(resolvedPath);
                                 this.localDb.updateFilePath(localFile);
                              }

                              this.remappedPaths.put(record.getFilePath(), resolvedPath);
                              this.inputStream.getChannel().position(this.fileOffsets.get(remoteEntryId, 0L));
                              OutputStream safOut = SafFileUtils.openOutputStreamWrapped(context, resolvedPath, this.documentWrapper);
                              if (safOut != null) {
                                 this.writeFromBackup(safOut, resolvedPath, (int)fileSize);
                                 return true;
                              }
                           }

                           File targetFile = new File(resolvedPath);
                           File parentDir = targetFile.getParentFile();
                           if (parentDir != null) {
                              parentDir.mkdirs();
                           }

                           long filePosition = this.fileOffsets.get(remoteEntryId, 0L);
                           this.inputStream.getChannel().position(filePosition);
                           boolean canDirectWrite = !safTarget && FileUtils.isWritable(targetFile);
                           if (canDirectWrite) {
                              localFile = this.findFileById(this.getOrCreateCopy(localSong, this.localCopies), localEntryId);
                              if (!resolvedPath.equals(localFile.getFilePath())) {
                                 localFile.setFilePath(resolvedPath);
                                 this.localDb.updateFilePath(localFile);
                              }

                              this.remappedPaths.put(record.getFilePath(), resolvedPath);
                              OutputStream localOut = SafFileUtils.openFileOutputStreamWrapped(context, targetFile, this.documentWrapper);
                              this.writeFromBackup(localOut, resolvedPath, (int)fileSize);
                              if (!this.cancelled) {
                                 // Uses the handle's last-modified value, which compareFile and
                                 // the copy routines compare against the disk file.
                                 targetFile.setLastModified(localFile.getLastModified());
                              }
                           } else {
                              resolvedPath = localFile.getFilePath();
                              File existingFile = localFile.getFile();
                              if (!FileUtils.isWritable(existingFile)) {
                                 if (StorageSettings.createSubdirs) {
                                    resolvedPath = StorageSettings.storageDir + "/" + FileUtils.sanitizeFileName(localSong.title) + "/" + this.getFileName(existingFile.getPath());
                                 } else {
                                    resolvedPath = StorageSettings.storageDir + "/" + this.getFileName(existingFile.getPath());
                                 }

                                 File newParentDir = (new File(resolvedPath)).getParentFile();
                                 if (newParentDir != null) {
                                    newParentDir.mkdirs();
                                 }

                                 localFile = this.findFileById(this.getOrCreateCopy(localSong, this.localCopies), localEntryId);
                                 localFile.setFilePath(resolvedPath);
                                 this.localDb.updateFilePath(localFile);
                                 this.remappedPaths.put(record.getFilePath(), resolvedPath);
                              }

                              if (fileSize > 0L) {
                                 this.writeFromBackup(SafFileUtils.openOutputStreamWrapped(context, resolvedPath, this.documentWrapper), resolvedPath, (int)fileSize);
                                 if (!this.cancelled) {
                                    (new File(resolvedPath)).setLastModified(localFile.getLastModified());
                                 }
                              }
                           }

                           return true;
                        }
                     } else {
                        return false;
                     }
                  }
               }
            }
         } catch (IOException e) {
            this.reportError(context.getString(StringResourceIds.error_str, e.toString()), context.getString(StringResourceIds.failed_sync_backup));
            return false;
         }
      }
   }

   @Override
   protected boolean confirmAddToRight(Context context, Song localSongs, boolean[] syncFiles, boolean[] syncSongs) {
      return false;
   }

   @Override
   protected int compareAudioFile(Context context, Song localInfo, Song remoteInfo, SetlistItem localMeta, SetlistItem remoteMeta) {
      boolean copyRemote = false;
      if (this.options.mergeBehavior == 5) {
         copyRemote = true;
      } else if (this.options.mergeBehavior < 4) {
         copyRemote = localMeta.getDateModified() < remoteMeta.getDateModified();
      }

      // Cached choice from an earlier occurrence of the same local path; 2 restores again for this
      // entry.
      Integer resolution = this.resolutionByPath.get(localMeta.getFilePath());
      if (resolution != null) {
         if (resolution == 2) {
            if (this.canWriteRight()) {
               localMeta.setDateModified(remoteMeta.getDateModified());
               if (!this.restoreSong(localInfo.index, remoteInfo.index, localMeta.getEntryId(), remoteMeta.getEntryId())) {
                  return -1;
               }
            }

            return 1;
         }

         if (resolution == 1) {
            return 1;
         }

         if (resolution == 3) {
            return -1;
         }

         if (resolution == 4) {
            this.cancelled = true;
            return -1;
         }

         if (resolution == 5) {
            return 0;
         }
      }

      // The backup length comes from the index built by readFileEntries; the local length is 0
      // when the file cannot be read.
      Long recordedSize = this.sizesByPath.get(remoteMeta.getFilePath());
      long remoteLength = recordedSize != null ? recordedSize.longValue() : 0L;

      long localLength;
      try {
         localLength = localMeta.getFile().length();
      } catch (Exception e) {
         localLength = 0L;
      }

      // Two empty or absent files count as equal. Equal lengths then need equal dates or equal
      // checksums, and the date test runs first because the checksum reads both files.
      if (localLength == 0L && remoteLength == 0L) {
         this.resolutionByPath.put(localMeta.getFilePath(), 5);
         return 0;
      } else if (localLength == remoteLength && (localMeta.getDateModified() == remoteMeta.getDateModified() || this.isSameContent(localMeta.getFilePath(), remoteMeta.getEntryId(), true, remoteLength))) {
         this.resolutionByPath.put(localMeta.getFilePath(), 5);
         return 0;
      } else {
         this.progress.onMessage(String.format(mergingTitleFormat, localMeta.getFileName()));
         if (this.interactive) {
            this.promptAudioConflict(context, songLabel + localInfo.title, localMeta, localLength, remoteMeta, remoteLength);
            // The answer is cached for the path before acting on it, so later entries with this
            // path follow it too.
            this.resolutionByPath.put(localMeta.getFilePath(), this.userChoice);
            if (this.userChoice == 2) {
               if (this.canWriteRight()) {
                  localMeta.setDateModified(remoteMeta.getDateModified());
                  if (!this.restoreSong(localInfo.index, remoteInfo.index, localMeta.getEntryId(), remoteMeta.getEntryId())) {
                     return -1;
                  }
               }

               return 1;
            }

            if (this.userChoice == 1) {
               return 1;
            }

            if (this.userChoice == 3) {
               return -1;
            }

            // Any other choice cancels the whole sync.
            this.cancelled = true;
            return -1;
         } else if (copyRemote) {
            this.resolutionByPath.put(localMeta.getFilePath(), 2);
            if (this.canWriteRight()) {
               localMeta.setDateModified(remoteMeta.getDateModified());
               if (!this.restoreSong(localInfo.index, remoteInfo.index, localMeta.getEntryId(), remoteMeta.getEntryId())) {
                  return -1;
               }
            }

            return 1;
         } else {
            this.resolutionByPath.put(localMeta.getFilePath(), 1);
            return 1;
         }
      }
   }

   @Override
   protected void copyMissingFiles(Song localSong, Song checkLocal, int count, IntList idList, boolean copyFiles) {
      for(int i = 0; i < count; ++i) {
         if (this.cancelled) {
            return;
         }

         PdfHandle missingFile = checkLocal.songs.get(i);
         this.progress.onMessage(String.format(mergingTitleFormat, this.getFileName(missingFile.getFilePath())));
         if (copyFiles && this.canWriteRight()) {
            Song copyLocal = this.getOrCreateCopy(localSong, this.localCopies);
            PdfHandle copyFile = new PdfHandle(missingFile);
            copyLocal.addSong(copyFile, true);
            this.assignFileId(copyLocal, copyFile);
            if (!copyFile.isMissing()) {
               boolean restored = true;
               File localFile = copyFile.getFile();
               // The restore is skipped when the disk file already has the handle's size and date.
               if (!localFile.exists() || localFile.length() != copyFile.getFileSize() || localFile.lastModified() != copyFile.getLastModified()) {
                  restored = this.restoreFile(localSong.index, checkLocal.index, copyFile.getCurrentPage(), missingFile.getCurrentPage());
               }

               if (!restored) {
                  return;
               }
            }
         }
      }

   }

   @Override
   protected int compareFile(Context context, Song localSongs, Song remoteSongs, PdfHandle localFile, PdfHandle remoteFile) {
      boolean copyRemote = false;
      if (this.options.mergeBehavior == 5) {
         copyRemote = true;
      } else if (this.options.mergeBehavior < 4) {
         copyRemote = localFile.getLastModified() < remoteFile.getLastModified();
      }

      if (!localFile.isMissing() && !remoteFile.isMissing()) {
         Integer resolution = this.resolutionByPath.get(localFile.getFilePath());
         if (resolution != null) {
            if (resolution == 2) {
               if (this.canWriteRight()) {
                  localFile.setLastModified(remoteFile.getLastModified());
                  if (!this.restoreFile(localSongs.index, remoteSongs.index, localFile.getCurrentPage(), remoteFile.getCurrentPage())) {
                     return -1;
                  }
               }

               return 1;
            }

            if (resolution == 1) {
               return 1;
            }

            if (resolution == 3) {
               this.localCopies.remove(localSongs.index);
               return -1;
            }

            if (resolution == 4) {
               this.cancelled = true;
               return -1;
            }

            if (resolution == 5) {
               return 0;
            }
         }

         Long recordedSize = this.sizesByPath.get(remoteFile.getFilePath());
         long remoteLength = recordedSize != null ? recordedSize.longValue() : 0L;

         long localLength;
         try {
            localLength = localFile.getFile().length();
         } catch (Exception e) {
            localLength = 0L;
         }

         if (localLength == 0L && remoteLength == 0L) {
            this.resolutionByPath.put(localFile.getFilePath(), 5);
            return 0;
         } else if (localLength == remoteLength && (localFile.getLastModified() == remoteFile.getLastModified() || this.isSameContent(localFile.getFilePath(), remoteFile.getCurrentPage(), false, remoteLength))) {
            this.resolutionByPath.put(localFile.getFilePath(), 5);
            return 0;
         } else {
            this.progress.onMessage(String.format(mergingTitleFormat, localFile.getFileName()));
            int localId = localSongs.index;
            if (this.interactive) {
               this.promptFileConflict(context, songLabel + localSongs.title, localFile, localLength, remoteFile, remoteLength);
               this.resolutionByPath.put(localFile.getFilePath(), this.userChoice);
               if (this.userChoice == 2) {
                  if (this.canWriteRight()) {
                     localFile.setLastModified(remoteFile.getLastModified());
                     if (!this.restoreFile(localId, remoteSongs.index, localFile.getCurrentPage(), remoteFile.getCurrentPage())) {
                        return -1;
                     }
                  }

                  return 1;
               }

               if (this.userChoice == 1) {
                  return 1;
               }

               if (this.userChoice == 3) {
                  this.localCopies.remove(localSongs.index);
                  return -1;
               }

               this.cancelled = true;
               return -1;
            } else if (copyRemote) {
               this.resolutionByPath.put(localFile.getFilePath(), 2);
               if (this.canWriteRight()) {
                  localFile.setLastModified(remoteFile.getLastModified());
                  if (!this.restoreFile(localId, remoteSongs.index, localFile.getCurrentPage(), remoteFile.getCurrentPage())) {
                     return -1;
                  }
               }

               return 1;
            } else {
               this.resolutionByPath.put(localFile.getFilePath(), 1);
               return 1;
            }
         }
      } else {
         return 0;
      }
   }

   @Override
   protected void handleRemovedAudio(Context context, Song localSong, Song backupSong, int songCount, int remoteSongCount, IntList idList) {
      SparseBooleanArray used = new SparseBooleanArray();

      for(int i = 0; i < remoteSongCount; ++i) {
         if (this.cancelled) {
            return;
         }

         SetlistItem backupAudio = backupSong.annotations.get(i);
         String name = this.displayAudioName(backupAudio);
         boolean match = false;

         for(int j = 0; j < songCount; ++j) {
            if (this.cancelled) {
               return;
            }

            if (name.equals(localSong.annotations.get(j).getFileName()) && !used.get(j)) {
               used.put(j, true);
               match = true;
               break;
            }
         }

         if (!match) {
            this.progress.onMessage(String.format(mergingTitleFormat, name));
            boolean copyRemote = false;
            if (this.options.mergeBehavior == 5) {
               copyRemote = true;
            }

            if (this.interactive) {
               // presetChoice, when set, answers without a prompt.
               if (this.presetChoice < 0) {
                  this.promptUser(context, songLabel + localSong.title, context.getString(StringResourceIds.skip), context.getString(StringResourceIds.add_data, backupAudio.getFilePath()));
               } else {
                  this.userChoice = this.presetChoice;
               }

               if (this.userChoice == 1) {
                  copyRemote = false;
               } else if (this.userChoice == 2) {
                  copyRemote = true;
               } else {
                  if (this.userChoice == 3) {
                     return;
                  }

                  this.cancelled = true;
                  return;
               }
            } else if (this.options.mergeBehavior < 4) {
               copyRemote = localSong.modifiedTime < backupSong.modifiedTime;
            }

            if (copyRemote && this.canWriteRight()) {
               Song localCopy = this.getOrCreateCopy(localSong, this.localCopies);
               SetlistItem localAudio = new SetlistItem(backupAudio);
               localCopy.annotations.add(localAudio);
               this.assignAudioId(localCopy, localAudio);
               boolean restored = true;
               File localFile = localAudio.getFile();
               // Content is restored only when no disk file already has the entry's size and date.
               if (!localFile.exists() || localFile.length() != localAudio.getFileSize() || localFile.lastModified() != localAudio.getDateModified()) {
                  restored = this.restoreSong(localSong.index, backupSong.index, localAudio.getEntryId(), backupAudio.getEntryId());
               }

               if (!restored) {
                  return;
               }
            }
         }
      }

   }

   @Override
   protected void handleRemovedFiles(Context context, Song localSong, Song backupSong, int localFileCount, int backupFileCount, IntList idList) {
      SparseBooleanArray used = new SparseBooleanArray();

      for(int i = 0; i < backupFileCount; ++i) {
         if (this.cancelled) {
            return;
         }

         PdfHandle backupFile = backupSong.songs.get(i);
         String name = this.displayFileName(backupFile);
         boolean match = false;

         for(int j = 0; j < localFileCount; ++j) {
            if (this.cancelled) {
               return;
            }

            PdfHandle localFile = localSong.songs.get(j);
            if (backupFile.isMissing() && localFile.isMissing() || name.equals(localFile.getFileName())) {
               if (!used.get(j)) {
                  used.put(j, true);
                  match = true;
                  break;
               }
            }
         }

         if (!match) {
            boolean copyRemote = false;
            if (this.options.mergeBehavior == 5) {
               copyRemote = true;
            }

            this.progress.onMessage(String.format(mergingTitleFormat, name));
            if (this.interactive) {
               if (this.presetChoice < 0) {
                  this.promptUser(context, songLabel + localSong.title, context.getString(StringResourceIds.delete_data, backupFile.getFilePath()), context.getString(StringResourceIds.add_data, backupFile.getFilePath()));
               } else {
                  this.userChoice = this.presetChoice;
               }

               if (this.userChoice == 1) {
                  copyRemote = false;
               } else if (this.userChoice == 2) {
                  copyRemote = true;
               } else {
                  if (this.userChoice == 3) {
                     this.localCopies.remove(localSong.index);
                     return;
                  }

                  this.cancelled = true;
                  return;
               }
            } else if (this.options.mergeBehavior < 4) {
               copyRemote = localSong.modifiedTime < backupSong.modifiedTime;
            }

            if (copyRemote && this.canWriteRight()) {
               Song localCopy = this.getOrCreateCopy(localSong, this.localCopies);
               PdfHandle localFile = new PdfHandle(backupFile);
               localCopy.addSong(localFile, true);
               this.assignFileId(localCopy, localFile);
               if (!localFile.isMissing()) {
                  boolean restored = true;
                  File diskFile = localFile.getFile();
                  if (!diskFile.exists() || diskFile.length() != localFile.getFileSize() || diskFile.lastModified() != localFile.getLastModified()) {
                     restored = this.restoreFile(localSong.index, backupSong.index, localFile.getCurrentPage(), backupFile.getCurrentPage());
                  }

                  if (!restored) {
                     return;
                  }
               }
            }
         }
      }

   }

   /**
    * Hashes the whole local file and size bytes of the backup at the entry's recorded offset with
    * the same seeded Murmur3 function, and reports whether the two 32-bit values are equal. A
    * recorded offset of 0 means the entry was never indexed, since header bytes always come first,
    * and gives false, as do a missing local file or a failure before the backup read. It leaves
    * the shared stream moved, so readers must seek before copying.
    */
   protected boolean isSameContent(String localPath, int entryId, boolean isSong, long size) {
      File localFile = new File(localPath);
      if (!localFile.exists()) {
         return false;
      } else {
         boolean match = false;

         int localChecksum;
         Hasher checksumBuilder;
         int remoteChecksum;
         try {
            localChecksum = Files.asByteSource(localFile).hash(Hashing.murmur3_32_fixed(-980477317)).asInt();
            long offset;
            if (isSong) {
               offset = this.songOffsets.get(entryId, 0L);
            } else {
               offset = this.fileOffsets.get(entryId, 0L);
            }

            if (offset == 0L) {
               return false;
            }

            this.inputStream.getChannel().position(offset);
            checksumBuilder = Hashing.murmur3_32_fixed(-980477317).newHasher();
            remoteChecksum = 0;
         } catch (Exception e) {
            return match;
         }

         try {
            // ByteStreams.limit stops after size bytes so the hash covers only this entry.
            ByteStreams.copy(ByteStreams.limit(this.inputStream, (int)size), Funnels.asOutputStream(checksumBuilder));
            remoteChecksum = checksumBuilder.hash().asInt();
         } catch (Throwable ignored) {
         }

         if (localChecksum == remoteChecksum) {
            match = true;
         }

         return match;
      }
   }

   @Override
   protected void showError(String message) {
      this.cancelled = true;
      if (message != null && message.length() > 0) {
         this.progress.onMessage(message);
      }

      SyncToBackupActivity activity = this.activityRef.get();
      if (activity != null) {
         activity.finishSync();
      }
   }

   /**
    * Writes every edited song in localCopies back to the local database inside one transaction.
    * Each copy is compared with the stored song by updateSongFields. The stored object then takes
    * the copy's values and replaces the copy in localCopies, so afterwards the table holds the
    * database's own objects.
    */
   void updateSyncedItems() {
      int songsSynced = this.localCopies.size();
      SongDatabase db = this.localDb;
      db.beginTransaction();

      for(int i = 0; i < songsSynced; ++i) {
         Song newSong = this.localCopies.valueAt(i);
         Song dbSong = db.getSongById(newSong.index);
         db.updateSongFields(newSong, dbSong, this.toList(newSong.books), this.toList(newSong.artists), this.toList(newSong.genres), this.toList(newSong.composers), this.toList(newSong.customGroups), this.toList(newSong.keys), this.toList(newSong.signatures), this.toList(newSong.sourceTypes), this.toList(newSong.years), this.toList(newSong.collections), true);
         dbSong.copyFrom(newSong);
         this.localCopies.put(newSong.index, dbSong);
      }

      db.endTransaction(true);
   }

   /**
    * Copies length bytes from the current backup position into out and always closes out before
    * returning, so callers must seek to the entry's offset first. A zero length or a lost context
    * closes out without reading. 25,000,000 bytes are copied in copyBuffer-sized chunks of
    * 10,485,760, 10,485,760 and 4,028,480. A FileNotFoundException shows an error, and other IO
    * errors go through reportError; both cancel the sync.
    */
   void writeFromBackup(OutputStream out, String path, int length) {
      Context context = this.contextRef.get();
      if (context == null) {
         try {
            out.close();
         } catch (IOException ignored) {
         }

         return;
      }

      if (length == 0) {
         try {
            out.close();
         } catch (IOException ignored) {
         }

         return;
      }

      try {
         try {
            File parentDir = new File(path).getParentFile();
            if (parentDir != null && !parentDir.exists()) {
               parentDir.mkdirs();
            }

            this.progress.onMessage(context.getString(StringResourceIds.write_out_share, path));
            int written = 0;

            while(written < length) {
               int chunk = length - written;
               if (chunk > this.copyBuffer.length) {
                  chunk = this.copyBuffer.length;
               }

               int filled = 0;
               boolean endOfData = false;

               while(filled < chunk) {
                  int read = this.inputStream.read(this.copyBuffer, filled, chunk - filled);
                  if (read < 0) {
                     endOfData = true;
                     break;
                  }

                  filled += read;
               }

               // Whatever was filled is written even when the stream ended mid-chunk.
               out.write(this.copyBuffer, 0, filled);
               written += filled;
               // The backup ended early; nothing more can be copied
               if (endOfData) {
                  break;
               }
            }
         } catch (FileNotFoundException e) {
            this.progress.onMessage(context.getString(StringResourceIds.unable_write_file, path));
            this.showError(context.getString(StringResourceIds.unable_create_file, path));
         } finally {
            out.close();
         }
      } catch (IOException e) {
         this.reportError(context.getString(StringResourceIds.error_str, e.toString()), context.getString(StringResourceIds.unable_create_file, path));
      }
   }
}
