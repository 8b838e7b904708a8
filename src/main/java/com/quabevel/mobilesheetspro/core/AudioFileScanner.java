/*
 * Reads the device's audio library from the media store on a thread that the constructor starts,
 * and keeps the results sorted by album so callers can take copies. scanAudioFiles first fills a
 * local list from the cursor, then appends and sorts it under the entries lock, so getEntries,
 * which copies under the same lock, never sees a half-built or unsorted list. isScanned stops
 * repeat scans, and clearEntries resets it so that a later scanAudioFiles call queries again. The
 * context is held weakly, so once it has been collected a scan does nothing.
 */
package com.quabevel.mobilesheetspro.core;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.quabevel.mobilesheetspro.settings.LibrarySettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class AudioFileScanner implements Runnable {
    private ArrayList<AudioEntry> entries = new ArrayList<AudioEntry>();

    public class AudioEntry implements Comparable<AudioEntry> {
        public long dateAdded = 0;
        public String filePath, artist, album, title;

        public AudioEntry() {}

        @Override
        public int compareTo(AudioEntry obj) {
            // A null album sorts before any named album, and two null albums compare equal, so
            // Collections.sort never passes null to LibrarySettings.compare.
            if (obj.album == null) {
                return this.album == null ? 0 : 1;
            }

            return this.album == null ? -1 : LibrarySettings.compare(this.album, obj.album);
        }
    }

    WeakReference<Context> contextRef;
    boolean isScanned = false, isScanning = false;

    public AudioFileScanner(Context context) {
        contextRef = new WeakReference<Context>(context);
        // Scanning begins as soon as the object is built, because run() only calls scanAudioFiles
        // on this new thread.
        new Thread(this).start();
    }

    public void clearEntries() {
        synchronized (entries) {
            isScanned = false;
            entries.clear();
        }
    }

    public boolean isScanComplete() {
        return isScanned;
    }

    /**
     * Returns a copy of the entries the scan has found so far.
     */
    public ArrayList<AudioEntry> getEntries() {
        synchronized (entries) {
            return new ArrayList<AudioEntry>(entries);
        }
    }

    /**
     * Synchronized on the scanner, so a second caller waits for a running scan, then finds
     * isScanned true and returns without querying.
     */
    public synchronized void scanAudioFiles() {
        Context context = contextRef.get();
        if (!isScanned && context != null) {
            isScanning = true;
            ArrayList<AudioEntry> found = new ArrayList<AudioEntry>();

            try {
                Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        // Column indexes are looked up once and reused for every row.
                        final int titleInd = c.getColumnIndex("title"), idInd = c.getColumnIndex("_id"), artistInd = c.getColumnIndex("artist"),
                                albumInd = c.getColumnIndex("album"), pathInd = c.getColumnIndex("_data");

                        // An exception while reading a row ends the loop but keeps the rows
                        // already added to found, and that partial list is still stored below.
                        try {
                            while(true) {
                                AudioEntry entry = new AudioEntry();
                                // dateAdded is filled from the row's _id column.
                                entry.dateAdded = c.getLong(idInd);
                                entry.title = c.getString(titleInd);
                                entry.artist = c.getString(artistInd);
                                entry.album = c.getString(albumInd);
                                entry.filePath = c.getString(pathInd);
                                found.add(entry);

                                // The loop ends after the last row, when moveToNext returns false.
                                if (!c.moveToNext())
                                    break;
                            }
                        } catch (Exception ex) { }
                    }
                    c.close();
                }

                // The scan is marked complete only after sorting. An exception leaves isScanned
                // false so a later call retries.
                synchronized (entries) {
                    // Entries are appended, so the list is emptied only by clearEntries, which
                    // also lets the next call scan again.
                    entries.addAll(found);
                    Collections.sort(entries);
                }
                isScanning = false;
                isScanned = true;
            }catch (Exception ex) {
                isScanning = false;
                isScanned = false;
            }
        }
    }

    @Override
    public void run() {
        scanAudioFiles();
    }
}
