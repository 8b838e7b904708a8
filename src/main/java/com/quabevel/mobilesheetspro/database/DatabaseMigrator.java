/*
 * Brings an existing SQLite song library from any older schema version up to the current layout,
 * adding columns, rebuilding tables and rewriting stored values. upgrade is the entry point. Each
 * "oldVersion < N" block applies the change for version N, so a database at version 20 runs every
 * block above 20 in ascending order. Steps below 16 and from 17 to 42 are handed to two helper
 * chains built the same way, and those chains in turn call per-table helpers that share the
 * caller's db handle. Most single-column additions run in their own try and ignore failures, so a
 * column that already exists does not stop later steps. Larger data rewrites run inside
 * transactions, and only some step results are ANDed into the returned boolean.
 */
package com.quabevel.mobilesheetspro.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.audio.AudioPlayerControls;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Has only static methods and one constant and keeps no state between calls, so every step works
 * solely from the db handle and the SongDatabase2 passed in.
 */
public class DatabaseMigrator {
    /**
     * The text "28" is concatenated straight into the DDL as the DEFAULT of the Radius column when
     * rebuildLinksTable recreates Links, so every copied link row gets this radius.
     */
    public static final String defaultRadius = String.valueOf(28);

    /**
     * Returns true unless a tracked step reports failure. Blocks are cumulative on oldVersion, so
     * a version-42 database runs the 43, 44, 47, 49, 50 and 54 blocks in that order.
     */
    public static boolean upgrade(SQLiteDatabase db, int oldVersion, int newVersion, SongDatabase2 songDB) {
        boolean retValue = true;

        // The legacy chain runs first so that the later blocks find the tables and columns they
        // expect, for example Links.Zoom and ZoomEnd, which the links rebuild copies.
        if(oldVersion < 16) {
            retValue &= upgradeLegacyVersions(db, oldVersion, songDB);
        }

        // The 17–42 chain checks its own thresholds, so it is entered for any version below 43.
        // Unlike the other column additions in this method, a failing File column makes the result
        // false.
        if(oldVersion < 43) {
            retValue &= upgradeFromVersion17(db, oldVersion, songDB);

            try {
                db.execSQL("ALTER TABLE SmartButtons ADD COLUMN File VARCHAR(255) DEFAULT ''");
            } catch(Exception e) {
                retValue = false;
            }
        }

        // A failure is ignored here and leaves the result unchanged, for example when the column
        // already exists.
        if(oldVersion < 44) {
            try {
                db.execSQL("ALTER TABLE SmartButtons ADD COLUMN Size INTEGER DEFAULT 1");
            } catch(Exception e) {
            }
        }

        // Turns absolute paths under the library root into root-relative paths with forward
        // slashes. With root "/lib/" the path "/lib/a\b.pdf" becomes "a/b.pdf". Paths that do not
        // start with the root are left unchanged. Files and AudioFiles are updated in one
        // transaction.
        if(oldVersion < 47) {
            db.beginTransaction();

            try {
                String rootPath = songDB.getRootPath();
                int rootPathLength = rootPath.length();
                // One ContentValues is reused for every Files row. It only ever holds Path, which
                // is overwritten before each update.
                ContentValues values = new ContentValues();
                Cursor cursor = db.query("Files", new String[] {"Id", "Path"}, null, null, null, null, null);

                if(cursor.moveToFirst()) {
                    do {
                        String path = cursor.getString(1);

                        // A null Path throws here. The catch then rolls back both tables and the
                        // result becomes false.
                        if(path.startsWith(rootPath)) {
                            path = path.substring(rootPathLength).replace('\\', '/');
                            int id = cursor.getInt(0);

                            values.put("Path", path);
                            db.update("Files", values, "Id = ?", new String[] {String.valueOf(id)});
                        }
                    } while(cursor.moveToNext());
                }

                cursor.close();

                // A fresh ContentValues keeps the Path key from the Files loop out of the
                // AudioFiles updates, which write the File column.
                values = new ContentValues();
                cursor = db.query("AudioFiles", new String[] {"Id", "File"}, null, null, null, null, null);

                if(cursor.moveToFirst()) {
                    do {
                        String path = cursor.getString(1);

                        if(path.startsWith(rootPath)) {
                            path = path.substring(rootPathLength).replace('\\', '/');
                            int id = cursor.getInt(0);

                            values.put("File", path);
                            db.update("AudioFiles", values, "Id = ?", new String[] {String.valueOf(id)});
                        }
                    } while(cursor.moveToNext());
                }

                cursor.close();
                // This is reached only after both tables were rewritten. Without it,
                // endTransaction in finally would roll back every path change.
                db.setTransactionSuccessful();
            } catch(Exception e) {
                retValue = false;
            } finally {
                db.endTransaction();
            }
        }

        // Each column has its own try, so an existing PitchShift does not stop TempoSpeed from
        // being added.
        if(oldVersion < 49) {
            try {
                db.execSQL("ALTER TABLE AudioFiles ADD COLUMN PitchShift INTEGER DEFAULT 0");
            } catch(Exception e) {
            }

            try {
                db.execSQL("ALTER TABLE AudioFiles ADD COLUMN TempoSpeed FLOAT DEFAULT 1.0");
            } catch(Exception e) {
            }
        }

        // Existing song rows get SongId 0 from the column default.
        if(oldVersion < 50) {
            try {
                db.execSQL("ALTER TABLE Songs ADD COLUMN SongId INTEGER DEFAULT 0");
            } catch (Exception e) {
            }
        }

        // Each of the nine additions has its own try, so one column that is already there does not
        // skip the rest. None of them affect the result.
        if(oldVersion < 54) {
            try {
                db.execSQL("ALTER TABLE MIDI ADD COLUMN InputPort VARCHAR(255) DEFAULT ''");
            } catch (Exception ex) {}
            try {
                db.execSQL("ALTER TABLE MIDI ADD COLUMN OutputPort VARCHAR(255) DEFAULT ''");
            } catch (Exception ex) {}
            try {
                db.execSQL("ALTER TABLE SmartButtonMIDI ADD COLUMN OutputPort VARCHAR(255) DEFAULT ''");
            } catch (Exception ex) {}
            try {
                db.execSQL("ALTER TABLE BatchMidiAction ADD COLUMN InputPort VARCHAR(255) DEFAULT ''");
            } catch (Exception ex) {}
            try {
                db.execSQL("ALTER TABLE TextDisplaySettings ADD COLUMN RTL INTEGER DEFAULT 0");
            } catch (Exception ex) {}
            try {
                db.execSQL("ALTER TABLE MIDI ADD COLUMN Label VARCHAR(255) DEFAULT ''");
            } catch (Exception ex) {}
            try {
                db.execSQL("ALTER TABLE BatchMIDI ADD COLUMN Label VARCHAR(255) DEFAULT ''");
            } catch (Exception ex) {}
            try {
                db.execSQL("ALTER TABLE SmartButtonMIDI ADD COLUMN Label VARCHAR(255) DEFAULT ''");
            } catch (Exception ex) {}
            try {
                db.execSQL("ALTER TABLE BatchMidiAction ADD COLUMN Label VARCHAR(255) DEFAULT ''");
            } catch (Exception ex) {}
        }

        return retValue;
    }

    /**
     * Adds Ascending, DateCreated and LastModified to every grouping table listed, then the two
     * date columns to Bookmarks. One timestamp taken at the start becomes the SQL DEFAULT, so
     * every existing row records the moment of migration. Per-table failures are ignored. A
     * failure on Bookmarks, including columns that already exist there, returns false.
     */
    protected static boolean addTimestampColumns(SQLiteDatabase db) {
        try {
            long timeCreated = System.currentTimeMillis();
            // Only the tableName of each TableInfo is used, to build the ALTER statements.
            TableInfo[] tables = {
                    Setlist.setlistTable,
                    Collection.schema,
                    Artist.schema,
                    Book.schema,
                    Genre.schema,
                    Key.columns,
                    SourceList.typeInfo,
                    CustomGroup.schema,
                    Composer.schema,
                    Signature.signatureTable,
                    Year.schema
            };

            // The three statements share one try. If Ascending already exists on a table, the two
            // date columns are not attempted for that table.
            for(TableInfo info : tables) {
                try {
                    db.execSQL("ALTER TABLE " + info.tableName + " ADD COLUMN Ascending INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE " + info.tableName + " ADD COLUMN DateCreated INTEGER DEFAULT "
                            + timeCreated);
                    db.execSQL("ALTER TABLE " + info.tableName + " ADD COLUMN LastModified INTEGER DEFAULT "
                            + timeCreated);
                } catch (Exception ex) {

                }
            }

            // This sits outside the per-table try, so an error here goes to the outer catch and
            // the method returns false.
            db.execSQL("ALTER TABLE Bookmarks ADD COLUMN DateCreated INTEGER DEFAULT " + timeCreated);
            db.execSQL("ALTER TABLE Bookmarks ADD COLUMN LastModified INTEGER DEFAULT " + timeCreated);

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Applies the steps for versions 17 through 42 in ascending order, and each block guards
     * itself so a database enters at its own version. Only applyLateUpgrades and
     * addTimestampColumns feed the returned value. Other steps either swallow their errors or
     * print them.
     */
    private static boolean upgradeFromVersion17(SQLiteDatabase db, int oldVersion, SongDatabase2 songDB) {
        if(oldVersion < 17) {
            try {
                db.execSQL("ALTER TABLE Songs ADD COLUMN Sharpen INTEGER DEFAULT 0");
            } catch(Exception e) {
            }
        }

        // SharpenLevel defaults to 4 for existing songs. rebuildSongsTable later copies it, so it
        // must exist before the version-22 step.
        if(oldVersion < 18) {
            try {
                db.execSQL("ALTER TABLE Songs ADD COLUMN SharpenLevel INTEGER DEFAULT 4");
            } catch(Exception e) {
            }
        }

        boolean retValue = true;

        // The late upgrade adds ZoomPerPage.FirstHalfY and SecondHalfY and
        // ExtraData.AutoStartAudio. The version-30 and version-34 blocks below read those columns,
        // so this must come first.
        if(oldVersion < 22) {
            retValue &= applyLateUpgrades(db, songDB);
        }

        // Existing text display rows get Encoding 0.
        if(oldVersion < 23) {
            try {
                db.execSQL("ALTER TABLE TextDisplaySettings ADD COLUMN Encoding INTEGER DEFAULT 0");
            } catch(Exception ex) {

            }
        }

        // Each Setlists column has its own try, and all three default to 0 for existing setlists.
        if(oldVersion < 24) {
            try {
                db.execSQL("ALTER TABLE Setlists ADD COLUMN LastPage INTEGER DEFAULT 0");
            } catch(Exception ex) {

            }

            try {
                db.execSQL("ALTER TABLE Setlists ADD COLUMN LastIndex INTEGER DEFAULT 0");
            } catch(Exception ex) {

            }

            try {
                db.execSQL("ALTER TABLE Setlists ADD COLUMN SortBy INTEGER DEFAULT 0");
            } catch(Exception ex) {

            }
        }

        if(oldVersion < 25) {
            try {
                db.execSQL("ALTER TABLE Songs ADD COLUMN Keywords VARCHAR(255) DEFAULT ''");
            } catch(Exception e) {

            }
        }

        // The current device's display density becomes the default, so existing text box rows
        // record it. The text annotation copy at version 28 inserts into a Density column of
        // TextboxAnnotations, so this column must be in place first when that table already
        // exists.
        if(oldVersion < 27) {
            try {
                db.execSQL("ALTER TABLE TextboxAnnotations ADD COLUMN Density FLOAT DEFAULT " +
                        songDB.contextRef.get().getResources().getDisplayMetrics().density);
            } catch(Exception ex) {

            }
        }

        // A failure is printed and swallowed, and the migration continues with the next version.
        if(oldVersion < 28) {
            try {
                migrateTextAnnotations(db, songDB);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        if(oldVersion < 29) {
            try {
                db.execSQL("ALTER TABLE AudioFiles ADD COLUMN Volume FLOAT DEFAULT 0.75");
            } catch(Exception ex) {

            }
        }

        // Marks, for each song, which page indices come from PDF files (Type 1). It then scales
        // the Crop rows on those pages by 0.45 and multiplies the zoom values of annotations,
        // links and per-page zoom by 2.2222223 for any song with a PDF page. That factor is
        // numerically 1/0.45. All four rewrites share one transaction.
        if(oldVersion < 30) {
            db.beginTransaction();

            try {
                SparseIntArray pageCounts = new SparseIntArray(); // songId -> pageCount
                SparseArray<SparseBooleanArray> crops = new SparseArray<>(); // songId -> page -> true
                // Rows are ordered by Id, so a song's PDF files are laid out in insertion order
                // when page offsets are summed.
                Cursor cursor = db.query("Files", new String[] {"SongId", "PageOrder", "Type"},
                        null, null, null, null, "Id");
                // scale factor for the crop values of existing songs
                float scale = 0.45f;
                PageOrder order;
                int songId;
                int pageCount;
                int prevPageCount;
                SparseBooleanArray songCrops;

                if(cursor.moveToFirst()) {
                    do {
                        // we only care about PDF files
                        if(cursor.getInt(2) != 1)
                            continue;

                        songId = cursor.getInt(0);
                        order = new PageOrder(cursor.getString(1));
                        // SparseIntArray.get returns 0 for a song not seen yet, so its first PDF
                        // starts at page 0. A song with PDFs of 3 and 2 pages marks pages 0–2 and
                        // then 3–4, and ends with a count of 5.
                        prevPageCount = pageCounts.get(songId);
                        pageCount = order.getPageCount();

                        songCrops = crops.get(songId);

                        if(songCrops == null) {
                            songCrops = new SparseBooleanArray();
                            crops.put(songId, songCrops);
                        }

                        for(int p=0; p < pageCount; p++) {
                            songCrops.put(p + prevPageCount, true);
                        }

                        pageCounts.put(songId, prevPageCount + pageCount);
                    } while(cursor.moveToNext());
                }

                cursor.close();

                cursor = db.query("Crop", new String[] {"Id", "Left", "Top", "Right", "Bottom",
                        "Page", "SongId"}, null, null, null, null, null);
                if(cursor.moveToFirst()) {
                    // The same four keys are written before each update, so reusing one
                    // ContentValues carries no stale value between rows.
                    ContentValues values = new ContentValues();

                    do {
                        try {

                            songCrops = crops.get(cursor.getInt(6));
                            // Only crops on marked PDF page indices change. A row for a non-PDF
                            // page or an unknown song is left alone. The cast truncates: Left 10
                            // gives 4.5, which is stored as 4.
                            if(songCrops != null && songCrops.get(cursor.getInt(5))) {
                                values.put("Left", (int)(cursor.getInt(1) * scale));
                                values.put("Top", (int)(cursor.getInt(2) * scale));
                                values.put("Right", (int)(cursor.getInt(3) * scale));
                                values.put("Bottom", (int) (cursor.getInt(4) * scale));
                                db.update("Crop", values, "Id = ?",
                                        new String[]{String.valueOf(cursor.getInt(0))});
                            }
                        } catch (Exception e) {
                        }
                    } while(cursor.moveToNext());
                }

                // Each cursor is closed before the next query reuses the variable.
                cursor.close();

                // scale the annotation zoom for songs with PDF pages
                cursor = db.query("AnnotationsBase", new String[] {"Id", "Zoom", "ZoomY", "SongId"},
                        null, null, null, null, null);
                if(cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    // The whole song's annotations are scaled once it has any PDF page, not page
                    // by page. A Zoom of 0.9 becomes about 2.0.
                    float zoomscale = 2.2222223f;

                    do {
                        try {
                            songCrops = crops.get(cursor.getInt(3));
                            if(songCrops != null) {
                                values.put("Zoom", cursor.getFloat(1)*zoomscale);
                                values.put("ZoomY", cursor.getFloat(2)*zoomscale);
                                db.update("AnnotationsBase", values, "Id = ?",
                                        new String[]{String.valueOf(cursor.getInt(0))});
                            }
                        } catch (Exception ex) {

                        }
                    } while(cursor.moveToNext());
                }

                cursor.close();

                // same with links
                cursor = db.query("Links", new String[] {"Id", "ZoomXStart", "ZoomYStart", "ZoomXEnd", "ZoomYEnd", "SongId"},
                        null, null, null, null, null);
                if(cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    float zoomscale = 2.2222223f;

                    do {
                        try {
                            // Link rows use the same per-song test as annotations, with all four
                            // zoom values multiplied by the same factor.
                            songCrops = crops.get(cursor.getInt(5));
                            if(songCrops != null) {
                                values.put("ZoomXStart", cursor.getFloat(1)*zoomscale);
                                values.put("ZoomYStart", cursor.getFloat(2)*zoomscale);
                                values.put("ZoomXEnd", cursor.getFloat(3)*zoomscale);
                                values.put("ZoomYEnd", cursor.getFloat(4)*zoomscale);
                                db.update("Links", values, "Id = ?",
                                        new String[]{String.valueOf(cursor.getInt(0))});
                            }
                        } catch (Exception ex) {

                        }
                    } while(cursor.moveToNext());
                }

                cursor.close();

                // and with the per page zoom offsets
                cursor = db.query("ZoomPerPage", new String[] {"Id", "FirstHalfY", "SecondHalfY", "SongId"},
                        null, null, null, null, null);
                if(cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    float zoomscale = 2.2222223f;

                    do {
                        try {
                            songCrops = crops.get(cursor.getInt(3));
                            if(songCrops != null) {
                                // These offsets are integers, so the scaled product is truncated.
                                // FirstHalfY 9 becomes (int)20.0, which is 20.
                                values.put("FirstHalfY", (int)(cursor.getInt(1)*zoomscale));
                                values.put("SecondHalfY", (int)(cursor.getInt(2)*zoomscale));

                                try {
                                    db.update("ZoomPerPage", values, "Id = ?",
                                            new String[]{String.valueOf(cursor.getInt(0))});
                                }
                                catch (Exception ex) {

                                }
                            }
                        } catch (Exception ex) {

                        }
                    } while(cursor.moveToNext());
                }

                cursor.close();
                // The per-row loops swallow their own errors, so only a failing query or close
                // reaches the outer catch. That catch is empty: the rollback happens, but the
                // result does not change.
                db.setTransactionSuccessful();
            } catch(Exception e) {
            } finally {
                db.endTransaction();
            }
        }

        // Existing text display rows get TransposeKey 0, which shiftTransposeKeys at version 33
        // then clamps.
        if(oldVersion < 31) {
            try {
                db.execSQL("ALTER TABLE TextDisplaySettings ADD COLUMN TransposeKey INTEGER DEFAULT 0");
            } catch(Exception e) {

            }
        }

        if(oldVersion < 32) {
            try {
                // Both columns share one try, so an existing TabSize skips ChorusSize. The
                // defaults are the ChordSettings values read at migration time.
                db.execSQL("ALTER TABLE TextDisplaySettings ADD COLUMN TabSize INTEGER DEFAULT " + ChordSettings.tabSize);
                db.execSQL("ALTER TABLE TextDisplaySettings ADD COLUMN ChorusSize INTEGER DEFAULT " + ChordSettings.chorusSize);
            } catch(Exception e) {

            }
        }

        // addSortByColumns guards each statement itself, so it needs no try of its own here.
        if(oldVersion < 33) {
            try {
                shiftTransposeKeys(db);
            } catch(Exception ex) {

            }

            addSortByColumns(db);
        }

        // AutoStartAudio is added to Songs before moveExtraDataToNotes copies values into it. If
        // the column already exists, the move still runs.
        if(oldVersion < 34) {
            try {
                db.execSQL("ALTER TABLE Songs ADD COLUMN AutoStartAudio INTEGER DEFAULT 0");
            } catch(Exception ex) {

            }

            try {
                moveExtraDataToNotes(db);
            } catch (Exception ex) {

            }
        }

        // This is one of the two results in this chain that can make the upgrade report failure.
        if(oldVersion < 35) {
            retValue &= addTimestampColumns(db);
        }

        // These are the same Bookmarks columns that addTimestampColumns adds. When both run, this
        // attempt fails because the columns exist and is ignored.
        if(oldVersion < 36) {
            try {
                long time = System.currentTimeMillis();
                db.execSQL("ALTER TABLE Bookmarks ADD COLUMN DateCreated INTEGER DEFAULT " + time);
                db.execSQL("ALTER TABLE Bookmarks ADD COLUMN LastModified INTEGER DEFAULT " + time);
            } catch(Exception ex) {

            }
        }

        if(oldVersion < 37) {
            try {
                db.execSQL("ALTER TABLE AudioFiles ADD COLUMN Artist VARCHAR(255) DEFAULT ''");
            } catch(Exception ex) {

            }
        }

        // All four statements share one try. The first failure skips the statements after it. The
        // text size default comes from ScoreSettings at migration time.
        if(oldVersion < 39) {
            try {
                db.execSQL("ALTER TABLE SongNotes ADD COLUMN TextSize INTEGER DEFAULT " + ScoreSettings.songNotesTextSize);
                db.execSQL("ALTER TABLE SongNotes ADD COLUMN Alignment INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE SetlistSongNotes ADD COLUMN TextSize INTEGER DEFAULT " + ScoreSettings.songNotesTextSize);
                db.execSQL("ALTER TABLE SetlistSongNotes ADD COLUMN Alignment INTEGER DEFAULT 0");
            } catch(Exception ex) {

            }
        }

        // The three MIDI columns share one try and default to 1.
        if(oldVersion < 40) {
            try {
                db.execSQL("ALTER TABLE MIDI ADD COLUMN SendMSB INTEGER DEFAULT 1");
                db.execSQL("ALTER TABLE MIDI ADD COLUMN SendLSB INTEGER DEFAULT 1");

                db.execSQL("ALTER TABLE MIDI ADD COLUMN SendValue INTEGER DEFAULT 1");
            } catch(Exception ex) {

            }
        }

        // useLandscapeWidth records whether the conversion to point blobs threw. It is passed on
        // to convertPointByteOrder, where it changes which rows are written back. A database at
        // version 41 runs only the byte-order step, with false.
        if(oldVersion < 42) {
            boolean useLandscapeWidth = false;

            if(oldVersion < 41) {
                try {
                    convertAnnotationPaths(db);
                } catch(Exception e) {
                    useLandscapeWidth = true;
                }
            }

            if(oldVersion < 42) {
                try {
                    convertPointByteOrder(db, useLandscapeWidth);
                } catch (Exception ex) {

                }
            }
        }

        return retValue;
    }

    /**
     * Lowers TransposeKey and Key of each TextDisplaySettings row by one and clamps at 0. A stored
     * 3 becomes 2, while 1 and 0 both become 0. A transaction is opened only when at least one row
     * exists, and the cursor is closed in every case.
     */
    protected static void shiftTransposeKeys(SQLiteDatabase db) {
        Cursor diff = db.query("TextDisplaySettings", new String[] {"Id", "TransposeKey", "Key"}, null, null, null, null, "Id");

        if(diff.moveToFirst()) {
            db.beginTransaction();
            ContentValues values = new ContentValues();

            try {
                do {
                    int id = diff.getInt(0);
                    // Clamping keeps a value that was 0 from turning into -1.
                    int transpose = diff.getInt(1) - 1;
                    transpose = transpose < 0 ? 0 : transpose;
                    int key = diff.getInt(2) - 1;
                    key = key < 0 ? 0 : key;

                    values.put("TransposeKey", transpose);
                    values.put("Key", key);

                    db.update("TextDisplaySettings", values, "Id = ?", new String[] {String.valueOf(id)});
                } while(diff.moveToNext());
            } catch(Exception ex) {

            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }

        diff.close();
    }

    /**
     * For each ExtraData row, inserts a SongNotes row holding the notes (null becomes empty) with
     * DisplayTime and ShowNotesOnLoad 0, and copies AutoStartAudio onto the matching Songs row.
     * ExtraData is then dropped. Per-row failures skip just that row. If the drop throws, the
     * transaction rolls back every copy and the exception reaches the caller.
     */
    protected static void moveExtraDataToNotes(SQLiteDatabase db) {
        // transfer extra data to notes
        Cursor extra = db.query("ExtraData", new String[] { "SongId", "Notes", "AutoStartAudio" },
                null, null, null, null, null);
        String notes;

        db.beginTransaction();

        if(extra.moveToFirst()) {
            do {
                try {
                    int id = extra.getInt(0);
                    notes = extra.getString(1);

                    if (notes == null)
                        notes = "";

                    // A new ContentValues is made for each row. After the insert it is cleared and
                    // reused, so SongNotes keys are not sent to the Songs update.
                    ContentValues values = new ContentValues();
                    values.put("SongId", id);
                    values.put("DisplayTime", 0);
                    values.put("ShowNotesOnLoad", 0);
                    values.put("Notes", notes);
                    db.insert("SongNotes", null, values);

                    values.clear();
                    values.put("AutoStartAudio", extra.getInt(2));
                    db.update("Songs", values, "Id = ?", new String[] {String.valueOf(id)});
                } catch (Exception ex) {

                }
            } while(extra.moveToNext());
        }

        extra.close();

        // The commit flag is set only after the drop succeeds, so copied notes and a remaining
        // ExtraData table never both persist.
        try {
            db.execSQL("DROP TABLE ExtraData");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Steps for versions 1 through 15, plus the Recent column added at version 16. Only the
     * results of upgradeSongsAndGenres and applyEarlyUpgrades are tracked.
     */
    private static boolean upgradeLegacyVersions(SQLiteDatabase db, int oldVersion, SongDatabase2 songDB) {
        boolean retValue = true;

        // This must run before upgradeSongsAndGenres. Its Genres rebuild keeps only Id and Type,
        // so the numeric Name column is gone afterwards.
        if(oldVersion < 2) {
            migrateGenreNames(db, songDB);
        }

        if(oldVersion < 5) {
            retValue &= upgradeSongsAndGenres(db, songDB);
        }

        if(oldVersion < 7) {
            retValue &= applyEarlyUpgrades(db, songDB, oldVersion);
        }

        if(oldVersion < 9) {
            try {
                db.execSQL("DROP TABLE Annotations");
            } catch(Exception ex) {}
        }

        if(oldVersion < 10) {
            try {
                // Each table gets its own try, and existing annotations and links start with Zoom
                // 0.
                db.execSQL("ALTER TABLE AnnotationsBase ADD COLUMN Zoom FLOAT DEFAULT 0");
            } catch(Exception ex) {}

            try {
                db.execSQL("ALTER TABLE Links ADD COLUMN Zoom FLOAT DEFAULT 0");
            } catch(Exception ex) {}
        }

        if(oldVersion < 11) {
            try {
                db.execSQL("ALTER TABLE DrawAnnotations ADD COLUMN SmoothMode INTEGER DEFAULT 0");
            } catch(Exception ex) {}
        }

        if(oldVersion < 12) {
            try {
                db.execSQL("ALTER TABLE AnnotationsBase ADD COLUMN Version INTEGER DEFAULT 0");
            } catch(Exception ex) {}
        }

        if(oldVersion < 14) {
            try {
                db.execSQL("ALTER TABLE Links ADD COLUMN Version INTEGER DEFAULT 0");
            } catch(Exception ex) {}

            // ZoomEnd is added and then filled from ZoomStart in the same try. If adding the
            // column fails, the copy is skipped. rebuildLinksTable later reads ZoomEnd.
            try {
                db.execSQL("ALTER TABLE Links ADD COLUMN ZoomEnd FLOAT");
                db.execSQL("UPDATE Links SET ZoomEnd = ZoomStart");
            } catch(Exception ex) {}
        }

        // Divides each text box FontSize by xdpi/160 and rounds half up. With xdpi 320 the scale
        // is 2, so FontSize 25 becomes (int)(12.5+0.5), which is 13. If anything throws,
        // setTransactionSuccessful is skipped and endTransaction rolls all sizes back.
        if(oldVersion < 15) {
            // tweak all the text sizes

            float scale = songDB.contextRef.get().getResources().getDisplayMetrics().xdpi / 160;
            Cursor cursor = null;
            db.beginTransaction();

            ContentValues values = new ContentValues();
            // One array and one ContentValues are reused for every row, and both are fully
            // overwritten each time.
            String[] whereValues = new String[1];

            try {
                cursor = db.query("TextboxAnnotations", new String[] { "Id", "FontSize" }, null, null, null, null, null);
                if(cursor.moveToFirst()) {
                    do {
                        whereValues[0] = String.valueOf(cursor.getInt(0));
                        values.put("FontSize", (int)(cursor.getInt(1)/scale+0.5f));
                        db.update("TextboxAnnotations", values, "Id = ?", whereValues);
                    } while(cursor.moveToNext());
                }

                cursor.close();
                db.setTransactionSuccessful();
            } catch(Exception e) {}

            db.endTransaction();
        }

        if(oldVersion < 16) {
            // this adds a type column to the Recent table
            try {
                db.execSQL("ALTER TABLE Recent ADD COLUMN RecentType INTEGER DEFAULT 0");
            } catch(Exception e) {}
        }

        return retValue;
    }

    /**
     * Adds Difficulty, then remaps stored key indexes. Values above 1 become key*2-1, so 2 becomes
     * 3 and 5 becomes 9, while 0 and 1 stay as they are. Per-row errors are stored in
     * songDB.lastError, and the method returns true on every path that ends normally.
     */
    private static boolean applyEarlyUpgrades(SQLiteDatabase db, SongDatabase2 songDB, int oldVersion) {
        boolean addDifficulty = false;
        try {
            db.execSQL("ALTER TABLE Songs ADD COLUMN Difficulty INTEGER DEFAULT 0");
            addDifficulty = true;
        } catch(Exception ex) {}

        // we need to update the key field for existing songs
        if(!addDifficulty && oldVersion == 6)
            return true;

        db.beginTransaction();

        Cursor cursor = db.query("Songs", new String[] {"Id", "Key"}, null, null, null,
                null, null);
        int id;

        ContentValues values = new ContentValues();

        if(cursor.moveToFirst()) {
            do {
                try {
                    id = cursor.getInt(0);
                    // continue inside the do-while still advances to the next row, so negative ids
                    // are skipped.
                    if(id < 0)
                        continue;

                    int key = cursor.getInt(1);

                    // remap the old key index to the new key index
                    if(key > 1) {
                        values.clear();
                        values.put("Key", key*2-1);
                        db.update("Songs", values, "Id = ?",
                                new String[] {String.valueOf(id)});
                    }
                } catch(Exception e) {
                    songDB.lastError = e.toString();
                    e.printStackTrace();
                }

            } while(cursor.moveToNext());
        }

        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    /**
     * Moves each song's AudioTitle and SetlistItem pair into AudioFiles, rebuilds Songs without
     * those columns, changes SourceType 6 to 7, rebuilds Genres down to Id and Type, and adds
     * MetronomeSettings.Mode. All of this happens in one transaction, and any failure outside the
     * per-row tries rolls it all back and returns false.
     */
    private static boolean upgradeSongsAndGenres(SQLiteDatabase db, SongDatabase2 songDB) {
        boolean success = true;

        db.beginTransaction();

        // The index is the position in the audios and pages lists, so the three collections stay
        // aligned. For example, entry 2 of each belongs to the third qualifying song.
        SparseIntArray songIds = new SparseIntArray(); // songIndex -> songId
        ArrayList<String> pages =  new ArrayList<String>();
        ArrayList<String> audios = new ArrayList<String>();
        Cursor cursor;

        try {
            cursor = db.query("Songs", new String[]{"Id", "AudioTitle", "SetlistItem"},
                    null, null, null, null, "Id");

            if(cursor.moveToFirst()) {
                String title;
                String file;
                int id;
                int index = 0;

                do {
                    try {
                        file = cursor.getString(2);
                        title = cursor.getString(1);

                        // A row is kept only when both values are non-empty. A null value throws
                        // and the row is skipped by the inner catch. SetlistItem later becomes the
                        // audio File and AudioTitle its Title.
                        if (title.length() > 0 && file.length() > 0) {
                            id = cursor.getInt(0);

                            audios.add(title);
                            pages.add(file);

                            songIds.put(index, id);
                            index++;
                        }
                    } catch(Exception e) {

                    }
                } while(cursor.moveToNext());
            }

            cursor.close();

            // The audio title and file were read above because this rebuild drops the AudioTitle
            // and SetlistItem columns. Key, Custom, OrientationLock and Password are not copied and
            // take their defaults.
            db.execSQL("CREATE TEMPORARY TABLE Songs_backup(Id INTEGER PRIMARY KEY,Title VARCHAR(255)" +
                    ",Pages INTEGER,StartingPage INTEGER,IsPdf INTEGER,Artist VARCHAR(255),Book VARCHAR(255),Genre VARCHAR(255)" +
                    ",SourceType INTEGER,Key INTEGER DEFAULT 0,Custom VARCHAR(255) DEFAULT ''" +
                    ",LastPage INTEGER,LastBookmark INTEGER" +
                    ",ScrollSpeed INTEGER,GlobalZoom FLOAT" +
                    ",OrientationLock INTEGER DEFAULT 0" +
                    ",Password VARCHAR(255) DEFAULT '')");
            db.execSQL("INSERT INTO Songs_backup(Id,Title,Pages,StartingPage,IsPdf,Artist,Book,Genre,SourceType,LastPage,LastBookmark,ScrollSpeed,GlobalZoom) SELECT Id,Title,Pages,StartingPage,IsPdf,Artist,Book,Genre,SourceType,LastPage,LastBookmark,ScrollSpeed,GlobalZoom FROM Songs");
            db.execSQL("DROP TABLE Songs");
            db.execSQL("CREATE TABLE Songs(Id INTEGER PRIMARY KEY,Title VARCHAR(255),Pages INTEGER,StartingPage INTEGER,IsPdf INTEGER,Artist VARCHAR(255),Book VARCHAR(255),Genre VARCHAR(255),SourceType INTEGER,Key INTEGER DEFAULT 0,Custom VARCHAR(255) DEFAULT '',LastPage INTEGER,LastBookmark INTEGER,ScrollSpeed INTEGER,GlobalZoom FLOAT,OrientationLock INTEGER DEFAULT 0,Password VARCHAR(255) DEFAULT '')");
            db.execSQL("INSERT INTO Songs(Id,Title,Pages,StartingPage,IsPdf,Artist,Book,Genre,SourceType,LastPage,LastBookmark,ScrollSpeed,GlobalZoom) SELECT Id,Title,Pages,StartingPage,IsPdf,Artist,Book,Genre,SourceType,LastPage,LastBookmark,ScrollSpeed,GlobalZoom FROM Songs_backup");
            db.execSQL("DROP TABLE Songs_backup");

            ContentValues values = new ContentValues();

            // insert all the audios
            for(int ndx=0; ndx < pages.size(); ndx++) {
                values.clear();
                int songId = songIds.get(ndx);

                values.put("File", pages.get(ndx));
                values.put("Title", audios.get(ndx));
                values.put("SongId", songId);
                // Audio rows are inserted after the rebuild and are keyed only by SongId, which
                // the rebuild preserved.
                db.insert("AudioFiles", null, values);
            }

            // change source type 6 to 7 for every song
            cursor = db.query("Songs", new String[] {"Id", "SourceType"},
                    null, null, null, null, "Title");
            if(cursor.moveToFirst()) {
                do {
                    try {
                        int songId = cursor.getInt(0);

                        if(songId < 0)
                            continue;

                        int sourceType = cursor.getInt(1);

                        if(sourceType != 6)
                            continue;

                        values.clear();
                        values.put("SourceType", 7);
                        db.update("Songs", values, "Id = ?", new String[] {String.valueOf(songId)});
                    } catch(Exception e) {
                        songDB.lastError = e.toString();
                        e.printStackTrace();
                    }
                } while(cursor.moveToNext());
            }

            cursor.close();

            // rebuild the genres table with only the Id and Type columns
            db.execSQL("CREATE TEMPORARY TABLE Genres_backup(Id INTEGER PRIMARY KEY,Type VARCHAR(255))");
            // The explicit SELECT column list matches the two-column backup, so any other Genres
            // columns, including Name, are discarded.
            db.execSQL("INSERT INTO Genres_backup SELECT Id,Type FROM Genres");
            db.execSQL("DROP TABLE Genres");
            db.execSQL("CREATE TABLE Genres(Id INTEGER PRIMARY KEY,Type VARCHAR(255))");
            db.execSQL("INSERT INTO Genres SELECT Id,Type FROM Genres_backup");
            db.execSQL("DROP TABLE Genres_backup");

            // This statement is inside the transaction. If Mode already exists, the whole method
            // rolls back and returns false.
            db.execSQL("ALTER TABLE MetronomeSettings ADD COLUMN Mode INTEGER DEFAULT 0");

            db.setTransactionSuccessful();
        } catch(Exception e) { success = false; }
        finally {
            db.endTransaction();
        }

        return success;
    }

    /**
     * Drops obsolete tables, fills the lookup and link tables from the legacy song columns,
     * removes old preference keys, rebuilds Songs and Links, and moves metronome rows into Tempos
     * and MetronomeSettings. It then adds new ZoomPerPage, Bookmarks, ExtraData and
     * AnnotationsBase columns and drops the tables whose data was moved. Everything shares one
     * transaction. Any exception, including a DROP of a table that is absent, rolls all of it back
     * and returns false.
     */
    private static boolean applyLateUpgrades(SQLiteDatabase db, SongDatabase2 songDB) {
        boolean result = true;
        db.beginTransaction();

        try {
            // drop old tables
            db.execSQL("DROP TABLE CustomGenres");
            db.execSQL("DROP TABLE Chords");
            db.execSQL("DROP TABLE GuitarNotes");
            db.execSQL("DROP TABLE PianoNotes");

            // This must precede rebuildSongsTable, which removes the Book, Artist, Genre,
            // SourceType, Pages, StartingPage, Key and Password columns read here. It must also
            // run before Images and Audios are dropped below.
            populateFromLegacyTables(db, songDB.contextRef.get());

            // remove old preference values
            try {
                // Preferences sit outside the database transaction. These keys stay removed even
                // if a later database statement rolls the transaction back, and the inner try
                // keeps a preference error from aborting the migration.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(songDB.contextRef.get()).edit();
                editor.remove("first_time_viewing_add").remove("first_time_viewing_setlist")
                        .remove("first_time_viewing_collection").remove("first_time_viewing_sheets")
                        .remove("skip_to_all_albums").remove("show_song_album_artist")
                        .remove("show_custom_field").remove("show_simple_buttons")
                        .remove("removable_storage_dir").remove("show_page_turns")
                        .remove("disable_media_controls");

                AppUtils.applyPreferences(editor);
            } catch (Exception ex) {}

            // The rebuild copies Difficulty, Sharpen and SharpenLevel, which the earlier version
            // steps added. It must follow the legacy-column reads above.
            rebuildSongsTable(db);
            migrateMetronomes(db);
            // The rebuild reads Links.Zoom and ZoomEnd, which the version-10 and version-14 steps
            // added.
            rebuildLinksTable(db);

            // add the new ZoomPerPage columns
            db.execSQL("ALTER TABLE ZoomPerPage ADD COLUMN PortPanX FLOAT DEFAULT 0");
            db.execSQL("ALTER TABLE ZoomPerPage ADD COLUMN PortPanY FLOAT DEFAULT 0");
            // Landscape zoom defaults to 100, while the pan and half offsets default to 0.
            db.execSQL("ALTER TABLE ZoomPerPage ADD COLUMN LandZoom FLOAT DEFAULT 100");
            db.execSQL("ALTER TABLE ZoomPerPage ADD COLUMN LandPanX FLOAT DEFAULT 0");
            db.execSQL("ALTER TABLE ZoomPerPage ADD COLUMN LandPanY FLOAT DEFAULT 0");
            db.execSQL("ALTER TABLE ZoomPerPage ADD COLUMN FirstHalfY INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE ZoomPerPage ADD COLUMN SecondHalfY INTEGER DEFAULT 0");

            // new Bookmark column
            db.execSQL("ALTER TABLE Bookmarks ADD COLUMN ShowInLibrary INTEGER DEFAULT 1");

            // new ExtraData column
            db.execSQL("ALTER TABLE ExtraData ADD COLUMN AutoStartAudio INTEGER DEFAULT 0");

            // new AnnotationsBase column
            db.execSQL("ALTER TABLE AnnotationsBase ADD COLUMN ZoomY FLOAT DEFAULT 0");

            // drop old tables
            db.execSQL("DROP TABLE Images");
            db.execSQL("DROP TABLE Audios");
            db.execSQL("DROP TABLE ArtistsBooks");

            db.setTransactionSuccessful();
        } catch(Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Adds Genres.Type and fills it with the name for each row's numeric Name index. Failure to
     * add the column is ignored. A per-row failure is stored in songDB.lastError, and any other
     * failure leaves the remaining rows unchanged.
     */
    public static void migrateGenreNames(SQLiteDatabase db, SongDatabase2 songDB) {
        try {
            db.execSQL("ALTER TABLE Genres ADD COLUMN Type VARCHAR(255)");
        } catch(Exception e) {}

        try {
            Cursor cursor = db.query("Genres", new String[] {"Id", "Name"}, null, null, null, null,
                    null);
            int id;

            if(cursor.moveToFirst()) {
                do {
                    try {
                        id = cursor.getInt(0);
                        int name = cursor.getInt(1);
                        ContentValues values = new ContentValues();
                        values.put("Type", genreNameForId(name));
                        db.update("Genres", values, "Id = ?",
                                new String[] { String.valueOf(id)});
                    } catch(Exception e) {
                        songDB.lastError = e.toString();
                    }
                } while(cursor.moveToNext());
            }

            cursor.close();
        } catch(Exception e) {

        }
    }

    /**
     * Maps indexes 0 through 39 to fixed genre names. Any other value, including negatives, falls
     * back to "Instrumental", the same name as index 19.
     */
    private static String genreNameForId(int id) {
        switch(id) {
            case 0:
                return "Acapella";
            case 1:
                return "Acoustic";
            case 2:
                return "Alternative";
            case 3:
                return "Ambient";
            case 4:
                return "Anime";
            case 5:
                return "Ballad";
            case 6:
                return "Big Band";
            case 7:
                return "Bluegrass";
            case 8:
                return "Blues";
            case 9:
                return "Christmas";
            case 10:
                return "Classical";
            case 11:
                return "Contemporary";
            case 12:
                return "Country";
            case 13:
                return "Dance";
            case 14:
                return "Death Metal";
            case 15:
                return "Disco";
            case 16:
                return "Disney";
            case 17:
                return "Folk";
            case 18:
                return "Hip Hop";
            case 19:
                return "Instrumental";
            case 20:
                return "Jazz";
            case 21:
                return "J-Pop";
            case 22:
                return "J-Rock";
            case 23:
                return "Mambo";
            case 24:
                return "Metal";
            case 25:
                return "Musicals";
            case 26:
                return "Oldies";
            case 27:
                return "Other";
            case 28:
                return "Pop";
            case 29:
                return "Punk";
            case 30:
                return "Rhythm and Blues";
            case 31:
                return "Ragtime";
            case 32:
                return "Rap";
            case 33:
                return "Rock";
            case 34:
                return "Soundtrack";
            case 35:
                return "Techno";
            case 36:
                return "Video Game";
            case 37:
                return "Vocal";
            case 38:
                return "Waltz";
            case 39:
                return "Worship";
        }

        return "Instrumental";
    }

    /**
     * Seeds Genres with only the missing names and adds every Key and SourceType name. It then
     * loads the legacy Images, Audios and link tables into maps keyed by song id. For each song it
     * links the key, creates Files rows from images and AudioFiles rows from audios, checks the
     * book, artist and genre links, and links the source type. Exceptions propagate to
     * applyLateUpgrades, whose transaction they roll back.
     */
    private static void populateFromLegacyTables(SQLiteDatabase db, Context context) {
        insertDefaultGenres(context, db);
        insertDefaultKeys(db);
        insertDefaultSourceTypes(context, db);

        String[] defaultKeys = Key.keyNames;

        String[] columns = new String[]
        {
            "Id", "Book", "Artist", "Genre", "SourceType",
                "Pages", "StartingPage", "Key", "Password"

        };

        Cursor cursor = db.query("Songs", columns, null, null, null, null, "Title");

        String[] selectionArgs;
        int id, type, pages, start, keyNdx;
        String book, artist, genre, password;
        ArrayList<String> imagePaths, audioPaths, audioTitles;
        String path;
        // The song's integer SourceType indexes this array, and the name found is then looked up
        // in sourceTypeMap to get the row id.
        String[] sourceTypes = context.getResources().getStringArray(ResourceIds.default_source_types);
        HashMap<String, Integer> sourceTypeMap = new HashMap<String, Integer>();
        Cursor queryCursor;
        ContentValues values = new ContentValues();

        // A song can have several images and audios. The lists keep them in table Id order.
        SparseArray<ArrayList<String>> imageLinks = new SparseArray<>();
        SparseArray<ArrayList<String>> audioTitleLinks = new SparseArray<>();
        SparseArray<ArrayList<String>> audioFileLinks = new SparseArray<>();

        queryCursor = db.query("Images", new String[] {"Image", "SongId"}, null,
                null, null, null, "Id");

        ArrayList<String> entries;

        if(queryCursor.moveToFirst()) {
            do {
                id = queryCursor.getInt(1);

                entries = imageLinks.get(id);
                if(entries == null) {
                    entries = new ArrayList<>();
                    imageLinks.put(id, entries);
                }

                entries.add(queryCursor.getString(0));
            } while(queryCursor.moveToNext());
        }

        queryCursor.close();

        // Titles and files go into two parallel lists per song in the same order, so position i
        // pairs a title with its file.
        queryCursor = db.query("Audios", new String[] {"Title", "File", "SongId"}, null, null,
                null, null, "Id");
        if(queryCursor.moveToFirst()) {
            do {
                id = queryCursor.getInt(2);

                entries = audioTitleLinks.get(id);
                if(entries == null) {
                    entries = new ArrayList<>();
                    audioTitleLinks.put(id, entries);
                }

                entries.add(queryCursor.getString(0));

                entries = audioFileLinks.get(id);
                if(entries == null) {
                    entries = new ArrayList<>();
                    audioFileLinks.put(id, entries);
                }

                entries.add(queryCursor.getString(1));
            } while(queryCursor.moveToNext());
        }

        queryCursor.close();

        SparseBooleanArray bookIds = new SparseBooleanArray();
        queryCursor = db.query("Books", new String[] {"Id"}, null, null, null, null, null);
        if(queryCursor.moveToFirst()) {
            do {
                bookIds.put(queryCursor.getInt(0), true);
            } while(queryCursor.moveToNext());
        }

        queryCursor.close();

        // Each song maps to one book. If BookSongs has several rows for one song, the last one
        // read wins. The artist and genre maps below work the same way.
        SparseIntArray bookLinks = new SparseIntArray();
        queryCursor = db.query("BookSongs", new String[] {"BookId", "SongId"}, null, null, null,
                null, null);
        if(queryCursor.moveToFirst()) {
            do {
                bookLinks.put(queryCursor.getInt(1), queryCursor.getInt(0));
            } while(queryCursor.moveToNext());
        }

        queryCursor.close();

        SparseBooleanArray artistIds = new SparseBooleanArray();
        queryCursor = db.query("Artists", new String[] {"Id"}, null, null, null, null, null);
        if(queryCursor.moveToFirst()) {
            do {
                artistIds.put(queryCursor.getInt(0), true);
            } while(queryCursor.moveToNext());
        }

        queryCursor.close();

        SparseIntArray artistLinks = new SparseIntArray();
        queryCursor = db.query("ArtistsSongs", new String[] {"ArtistId", "SongId"}, null,
                null, null, null, null);
        if(queryCursor.moveToFirst()) {
            do {
                artistLinks.put(queryCursor.getInt(1), queryCursor.getInt(0));
            } while(queryCursor.moveToNext());
        }

        queryCursor.close();

        SparseBooleanArray genreIds = new SparseBooleanArray();
        queryCursor = db.query("Genres", new String[] {"Id"}, null, null, null, null, null);
        if(queryCursor.moveToFirst()) {
            do {
                genreIds.put(queryCursor.getInt(0), true);
            } while(queryCursor.moveToNext());
        }

        queryCursor.close();

        SparseIntArray genreLinks = new SparseIntArray();
        queryCursor = db.query("GenresSongs", new String[] {"GenreId", "SongId"}, null,
                null, null, null, null);
        if(queryCursor.moveToFirst()) {
            do {
                genreLinks.put(queryCursor.getInt(1), queryCursor.getInt(0));
            } while(queryCursor.moveToNext());
        }

        queryCursor.close();

        // The map runs from source type name to row id. With duplicate names the last id read
        // wins.
        queryCursor = db.query("SourceType", new String[] {"Id", "Type"}, null, null, null, null, null);
        if(queryCursor.moveToFirst()) {
            do {
                sourceTypeMap.put(queryCursor.getString(1), queryCursor.getInt(0));
            } while(queryCursor.moveToNext());
        }

        queryCursor.close();

        if(cursor.moveToFirst()) {
            do {
                id = cursor.getInt(0);
                selectionArgs = new String[] {String.valueOf(id)};
                book = cursor.getString(1);
                artist = cursor.getString(2);
                genre = cursor.getString(3);
                type = cursor.getInt(4);
                pages = cursor.getInt(5);
                start = cursor.getInt(6);
                keyNdx = cursor.getInt(7);
                password = cursor.getString(8);
                password = password == null ? "" : password;

                // keyNdx is 1-based into Key.keyNames, and 0 means no key. An index past the
                // end of the array throws and aborts the enclosing late-upgrade transaction.
                if(keyNdx > 0) {
                    linkKeyToSong(db, id, defaultKeys[keyNdx-1]);
                }

                imagePaths = imageLinks.get(id);
                // Source is 1 when the path contains '/' and 0 otherwise. A PDF (type 1) gets the
                // range "start+1-start+pages", so StartingPage 2 with 3 Pages gives "3-5". Any
                // other type gets "1-1".
                if(imagePaths != null && imagePaths.size() > 0) {
                    for (String imagePath : imagePaths) {
                        path = imagePath;
                        int fileType = Entry.getFileType(path);

                        values.clear();
                        values.put("SongId", id);
                        values.put("Path", path);
                        values.put("Source", path.contains("/") ? 1 : 0);
                        values.put("Type", fileType);
                        if(fileType == 1)
                            values.put("PageOrder", (start + 1) + "-" + (start + pages));
                        else
                            values.put("PageOrder", "1-1");

                        values.put("FileSize", 0);
                        values.put("LastModified", 0);
                        values.put("Password", password);
                        db.insert("Files", null, values);
                    }
                }

                // check for audios
                audioTitles = audioTitleLinks.get(id);
                audioPaths = audioFileLinks.get(id);

                // Titles and files were added in the same loop, so audioTitles is non-null
                // whenever audioPaths is. A missing title becomes the empty string.
                if(audioPaths != null && audioPaths.size() > 0) {
                    int numAudios = audioPaths.size();
                    int titlesSize = audioTitles.size();
                    File fileTest;
                    for(int i=0; i < numAudios; i++) {
                        path = audioPaths.get(i);
                        values.clear();
                        fileTest = new File(path);

                        values.put("SongId", id);
                        values.put("Title", i < titlesSize ? audioTitles.get(i) : "");
                        values.put("File", path);
                        // java.io.File reports length and lastModified as 0 for a missing file.
                        // Duration is read only when the file exists, and a negative result is
                        // clamped to 0, which then fills both EndPos and FullDuration.
                        values.put("FileSize", fileTest.length());
                        values.put("LastModified", fileTest.lastModified());
                        values.put("FileSource", path.contains("/") ? 1 : 0);
                        values.put("StartPos", 0);
                        int dur = 0;

                        if(fileTest.exists()) {
                            dur = AudioPlayerControls.getDuration(context, path);
                            dur = dur < 0 ? 0 : dur;
                        }

                        values.put("EndPos", dur);
                        values.put("FullDuration", dur);
                        db.insert("AudioFiles", null, values);
                    }
                }

                // check the book
                if(book.length() > 0) {
                    // -1 means the song has no link, so one is created. A link to a book id not
                    // present in Books is deleted, and no replacement link is made.
                    int bookId = bookLinks.get(id, -1);

                    if(bookId < 0)
                        linkBookToSong(db, id, book);
                    else if(!bookIds.get(bookId)) {
                        db.delete("BookSongs", "SongId = ? AND BookId = ?",
                                new String[] {String.valueOf(id), String.valueOf(bookId)});
                    }
                }

                // check the artist
                if(artist.length() > 0) {
                    int artistId = artistLinks.get(id, -1);

                    if(artistId < 0)
                        linkArtistToSong(db, id, artist);
                    else if(!artistIds.get(artistId)) {
                        db.delete("ArtistsSongs", "SongId = ? AND ArtistId = ?",
                                new String[] {String.valueOf(id), String.valueOf(artistId)});
                    }
                }

                // check the genre
                if(genre.length() > 0) {
                    int genreId = genreLinks.get(id, -1);

                    if(genreId < 0)
                        linkGenreToSong(db, id, genre);
                    else if(!genreIds.get(genreId)) {
                        db.delete("GenresSongs", "SongId = ? AND GenreId = ?",
                                new String[] {String.valueOf(id), String.valueOf(genreId)});
                    }
                }

                // check the SourceType
                path = type>= 0 && type < sourceTypes.length ? sourceTypes[type] : "";
                if(path.length() > 0) {
                    Integer sourceId = sourceTypeMap.get(path);

                    if(sourceId != null)
                        linkSourceTypeToSong(db, id, sourceId);
                }
            } while(cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * Each resource genre name is inserted only when no row with that Type exists. This avoids
     * duplicating the names that migrateGenreNames already wrote. There is one query per name.
     */
    private static void insertDefaultGenres(Context c, SQLiteDatabase db) {
        String[] defaultGenres = c.getResources().getStringArray(ResourceIds.default_genres);
        int numGenres = defaultGenres.length;
        ContentValues values = new ContentValues();

        Cursor cursor;

        for(int i=0; i < numGenres; i++) {
            cursor = db.query("Genres", new String[] {"Id"}, "Type = ?", new String[] {defaultGenres[i]}, null,
                    null, null);

            if(!cursor.moveToFirst()) {
                values.clear();
                values.put("Type", defaultGenres[i]);
                db.insert("Genres", null, values);
            }

            cursor.close();
        }
    }

    /**
     * Finds the genre by Type or inserts it, then adds a GenresSongs row. A negative id, from a
     * failed insert, skips the link and is returned as is.
     */
    private static int linkGenreToSong(SQLiteDatabase db, int songId, String type) {
        ContentValues values = new ContentValues();

        Cursor cursor = db.query("Genres", new String[] {"Id"}, "Type = ?", new String[] {type}, null, null, null);
        int genreId;

        if(cursor.moveToFirst()) {
            genreId = cursor.getInt(0);
        } else {
            values.put("Type", type);
            genreId = (int)db.insert("Genres", null, values);
        }

        if(genreId >= 0) {
            values.clear();
            values.put("GenreId", genreId);
            values.put("SongId", songId);

            db.insert("GenresSongs", null, values);
        }

        cursor.close();
        return genreId;
    }

    /**
     * Inserts every key name with no existence check, unlike insertDefaultGenres, so each call
     * adds a full set of rows.
     */
    private static void insertDefaultKeys(SQLiteDatabase db) {
        String[] defaultKeys = Key.keyNames;
        int numKeys = defaultKeys.length;
        ContentValues values = new ContentValues();

        for(int i=0; i < numKeys; i++) {
            values.clear();
            values.put("Name", defaultKeys[i]);
            db.insert("Key", null, values);
        }
    }

    /**
     * Same find-or-insert pattern as linkGenreToSong, matching Key.Name and linking through
     * KeySongs. This overload also takes a limit argument, passed as null.
     */
    private static void linkKeyToSong(SQLiteDatabase db, int songId, String type) {
        ContentValues values = new ContentValues();

        Cursor cursor = db.query("Key", new String[] {"Id"}, "Name = ?", new String[] {type}, null, null, null, null);
        int keyId;

        if(cursor.moveToFirst()) {
            keyId = cursor.getInt(0);
        } else {
            values.put("Name", type);
            keyId = (int)db.insert("Key", null, values);
        }

        if(keyId >= 0) {
            values.clear();
            values.put("KeyId", keyId);
            values.put("SongId", songId);

            db.insert("KeySongs", null, values);
        }

        cursor.close();
    }

    /**
     * Finds the artist by Name or creates it, then links it through ArtistsSongs. A negative id
     * skips the link.
     */
    private static int linkArtistToSong(SQLiteDatabase db, int songId, String type) {
        ContentValues values = new ContentValues();

        Cursor cursor = db.query("Artists", new String[] {"Id"}, "Name = ?", new String[] {type}, null, null, null);
        int artistId;

        if(cursor.moveToFirst()) {
            artistId = cursor.getInt(0);
        } else {
            values.put("Name", type);
            artistId = (int)db.insert("Artists", null, values);
        }

        if(artistId >= 0) {
            values.clear();
            values.put("ArtistId", artistId);
            values.put("SongId", songId);

            db.insert("ArtistsSongs", null, values);
        }

        cursor.close();
        return artistId;
    }

    /**
     * Books are matched by Title rather than Name, then linked through BookSongs. A negative id
     * skips the link.
     */
    private static int linkBookToSong(SQLiteDatabase db, int songId, String type) {
        ContentValues values = new ContentValues();

        Cursor cursor = db.query("Books", new String[] {"Id"}, "Title = ?", new String[] {type}, null, null, null);
        int bookId;

        if(cursor.moveToFirst()) {
            bookId = cursor.getInt(0);
        } else {
            values.put("Title", type);
            bookId = (int)db.insert("Books", null, values);
        }

        if(bookId >= 0) {
            values.clear();
            values.put("BookId", bookId);
            values.put("SongId", songId);

            db.insert("BookSongs", null, values);
        }

        cursor.close();
        return bookId;
    }

    /**
     * Adds every resource source type with no existence check. populateFromLegacyTables reads
     * these rows back into sourceTypeMap right after this call.
     */
    private static void insertDefaultSourceTypes(Context c, SQLiteDatabase db) {
        String[] defaultKeys = c.getResources().getStringArray(ResourceIds.default_source_types);
        int numKeys = defaultKeys.length;
        ContentValues values = new ContentValues();

        for(int i=0; i < numKeys; i++) {
            values.clear();
            values.put("Type", defaultKeys[i]);
            db.insert("SourceType", null, values);
        }
    }

    /**
     * A negative source id inserts nothing.
     */
    private static void linkSourceTypeToSong(SQLiteDatabase db, int songId, int id) {
        if(id >= 0) {
            ContentValues values = new ContentValues();
            values.put("SourceTypeId", id);
            values.put("SongId", songId);

            db.insert("SourceTypeSongs", null, values);
        }
    }

    /**
     * Turns each Metronomes row into a Tempos row, using column 1 as SongId and column 2 as Tempo.
     * The query requests all columns, so these positions follow the table's column order.
     * TempoIndex counts per song in Id order, so three rows for one song get 0, 1 and 2. Settings
     * are then copied and Metronomes is dropped.
     */
    private static void migrateMetronomes(SQLiteDatabase db) {
        Cursor cursor = db.query("Metronomes", null,
                null, null, null, null, "Id", null);
        ContentValues values;
        int songId;
        int index;
        SparseIntArray tempoIndexes = new SparseIntArray();

        values = new ContentValues();

        if(cursor.moveToFirst()) {
            do {
                try {
                    values.clear();
                    songId = cursor.getInt(1);
                    values.put("SongId", songId);
                    values.put("Tempo", cursor.getInt(2));

                    // get returns 0 for a song not seen yet, so each song's tempos start at index
                    // 0.
                    index = tempoIndexes.get(songId);
                    values.put("TempoIndex", index);
                    tempoIndexes.put(songId, index + 1);
                    db.insert("Tempos", null, values);
                } catch(Exception e) {

                }
            } while(cursor.moveToNext());
        }

        cursor.close();

        // Settings keep the Id of their Metronomes row. A song with several rows gets one settings
        // row per row.
        db.execSQL("INSERT INTO MetronomeSettings(Id,SongId,Sig1,Sig2,Subdivision,SoundFX,AccentFirst) SELECT Id,SongId,Sig1,Sig2,Subdivision,SoundFX,AccentFirst FROM Metronomes");
        db.execSQL("DROP TABLE Metronomes");
    }

    /**
     * Copies each old Zoom into ZoomXStart and ZoomYStart and each ZoomEnd into ZoomXEnd and
     * ZoomYEnd, then recreates Links with a Radius column. The copy, drop, recreate and copy-back
     * sequence changes the column set, and every copied row takes the defaultRadius default. The
     * Zoom and ZoomEnd columns are not recreated.
     */
    private static void rebuildLinksTable(SQLiteDatabase db) {
        db.execSQL("CREATE TEMPORARY TABLE Links_backup(Id INTEGER PRIMARY KEY,SongId INTEGER,StartPointX FLOAT,StartPointY " +
                "FLOAT,EndPointX FLOAT,EndPointY FLOAT,StartPage INTEGER,EndPage INTEGER,ZoomXStart " +
                "FLOAT,ZoomYStart FLOAT,ZoomXEnd FLOAT,ZoomYEnd FLOAT)");
        db.execSQL("INSERT INTO Links_backup(Id,SongId,StartPointX,StartPointY,EndPointX,EndPointY,StartPage,EndPage,ZoomXStart,ZoomYStart,ZoomXEnd,ZoomYEnd) SELECT Id,SongId,StartPointX,StartPointY,EndPointX,EndPointY,StartPage,EndPage,Zoom,Zoom,ZoomEnd,ZoomEnd FROM Links");
        db.execSQL("DROP TABLE Links");
        db.execSQL("CREATE TABLE Links(Id INTEGER PRIMARY KEY,SongId INTEGER,StartPointX FLOAT,StartPointY " +
                "FLOAT,EndPointX FLOAT,EndPointY FLOAT,StartPage INTEGER,EndPage INTEGER,ZoomXStart " +
                "FLOAT,ZoomYStart FLOAT,ZoomXEnd FLOAT,ZoomYEnd FLOAT," +
                "Radius INTEGER DEFAULT " + defaultRadius + ")");
        db.execSQL("INSERT INTO Links(Id,SongId,StartPointX,StartPointY,EndPointX,EndPointY,StartPage,EndPage,ZoomXStart,ZoomYStart,ZoomXEnd,ZoomYEnd) SELECT Id,SongId,StartPointX,StartPointY,EndPointX,EndPointY,StartPage,EndPage,ZoomXStart,ZoomYStart,ZoomXEnd,ZoomYEnd FROM Links_backup");
        db.execSQL("DROP TABLE Links_backup");
    }

    /**
     * Each table has its own try, so missing tables or existing columns are skipped one by one.
     * Every grouping starts with SortBy 1.
     */
    protected static void addSortByColumns(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE Books ADD COLUMN SortBy INTEGER DEFAULT 1");
        } catch(Exception ex) {}

        try {
            db.execSQL("ALTER TABLE Artists ADD COLUMN SortBy INTEGER DEFAULT 1");
        } catch(Exception ex) {}

        try {
            db.execSQL("ALTER TABLE Collections ADD COLUMN SortBy INTEGER DEFAULT 1");
        } catch(Exception ex) {}

        try {
            db.execSQL("ALTER TABLE Composer ADD COLUMN SortBy INTEGER DEFAULT 1");
        } catch(Exception ex) {}

        try {
            db.execSQL("ALTER TABLE CustomGroup ADD COLUMN SortBy INTEGER DEFAULT 1");
        } catch(Exception ex) {}

        try {
            db.execSQL("ALTER TABLE Genres ADD COLUMN SortBy INTEGER DEFAULT 1");
        } catch(Exception ex) {}

        try {
            db.execSQL("ALTER TABLE Key ADD COLUMN SortBy INTEGER DEFAULT 1");
        } catch(Exception ex) {}

        try {
            db.execSQL("ALTER TABLE Signature ADD COLUMN SortBy INTEGER DEFAULT 1");
        } catch(Exception ex) {}

        try {
            db.execSQL("ALTER TABLE SourceType ADD COLUMN SortBy INTEGER DEFAULT 1");
        } catch(Exception ex) {}

        try {
            db.execSQL("ALTER TABLE Years ADD COLUMN SortBy INTEGER DEFAULT 1");
        } catch(Exception ex) {}
    }

    /**
     * The backup table's date columns default to the current time, so copied songs get the
     * migration time, which the final copy carries over. Custom2 and Duration come from backup
     * defaults. Stars, VerticalZoom and SortTitle are not copied back and take the final table's
     * defaults. Columns not listed, such as Book or Password, are dropped.
     */
    private static void rebuildSongsTable(SQLiteDatabase db) {
        long time = System.currentTimeMillis();
        db.execSQL("CREATE TEMPORARY TABLE Songs_backup(Id INTEGER PRIMARY KEY,Title VARCHAR(255),Difficulty INTEGER" +
                ",Custom VARCHAR(255) DEFAULT '',Custom2 VARCHAR(255) DEFAULT '',LastPage INTEGER," +
                "OrientationLock INTEGER,Duration INTEGER DEFAULT 0" +
                ",Stars INTEGER DEFAULT 0,VerticalZoom FLOAT DEFAULT 1," +
                "SortTitle VARCHAR(255) DEFAULT ''," +
                "Sharpen INTEGER DEFAULT 0,SharpenLevel INTEGER DEFAULT 4," +
                "CreationDate INTEGER DEFAULT " + time + "," +
                "LastModified INTEGER DEFAULT " + time + ")");
        db.execSQL("INSERT INTO Songs_backup(Id,Title,Difficulty,Custom,LastPage,OrientationLock,Sharpen,SharpenLevel) SELECT Id,Title,Difficulty,Custom,LastPage,OrientationLock,Sharpen,SharpenLevel FROM Songs");
        db.execSQL("DROP TABLE Songs");
        db.execSQL("CREATE TABLE Songs(Id INTEGER PRIMARY KEY,Title VARCHAR(255),Difficulty INTEGER" +
                ",Custom VARCHAR(255) DEFAULT ''," +
                "Custom2 VARCHAR(255) DEFAULT ''," +
                "LastPage INTEGER,OrientationLock INTEGER," +
                "Duration INTEGER DEFAULT 0,Stars INTEGER DEFAULT 0,VerticalZoom FLOAT DEFAULT 1," +
                "SortTitle VARCHAR(255) DEFAULT ''," +
                "Sharpen INTEGER DEFAULT 0,SharpenLevel INTEGER DEFAULT 4," +
                "CreationDate INTEGER DEFAULT 0," +
                "LastModified INTEGER DEFAULT 0)");
        db.execSQL("INSERT INTO Songs(Id,Title,Difficulty,Custom,Custom2,LastPage,OrientationLock,Duration" +
                ",Sharpen,SharpenLevel,CreationDate,LastModified) SELECT Id,Title,Difficulty,Custom,Custom2,LastPage,OrientationLock,Duration" +
                ",Sharpen,SharpenLevel,CreationDate,LastModified FROM Songs_backup");
        db.execSQL("DROP TABLE Songs_backup");
    }

    /**
     * For each annotation, reads its AnnotationPath points in Id order, packs each point as two
     * doubles in ByteBuffer's default big-endian order, and inserts one AnnotationPoints row.
     * AnnotationPath is dropped afterwards. An annotation without points gets no row. An exception
     * closes the outer cursor, propagates, and leaves AnnotationPath in place.
     */
    protected static void convertAnnotationPaths(SQLiteDatabase db) {
        // convert the path points of each annotation into a single binary blob
        Cursor annotations = db.query("AnnotationsBase", new String[]{"Id"}, null, null, null, null, null);

        try {
            Cursor paths;
            int annotationId;
            if (annotations.moveToFirst()) {
                do {
                    annotationId = annotations.getInt(0);

                    paths = db.query("AnnotationPath", new String[]{"PointX", "PointY"},
                            "AnnotationId = ?", new String[]{String.valueOf(annotationId)},
                            null, null, "Id");

                    if(paths.moveToFirst()) {
                        // Count stores the number of doubles, which is twice the point count.
                        // Three points make 48 bytes and Count 6.
                        ByteBuffer buffer = ByteBuffer.allocate(paths.getCount() * 16); // two doubles per point

                        do {
                            // write out the points into a single buffer
                            buffer.putDouble(paths.getFloat(0));
                            buffer.putDouble(paths.getFloat(1));
                        } while(paths.moveToNext());

                        byte[] bytes = buffer.array();

                        ContentValues values = new ContentValues();
                        values.put("AnnotationId", annotationId);
                        values.put("Points", bytes);
                        values.put("Count", bytes.length / 8); // 8 is size of a double
                        db.insert("AnnotationPoints", null, values);
                    }

                    paths.close();
                } while (annotations.moveToNext());
            }
        } finally {
            if(annotations != null)
                annotations.close();
        }

        db.execSQL("DROP TABLE AnnotationPath");
    }

    /**
     * Reads each Points blob as big-endian pairs of doubles and rewrites them in place in
     * little-endian order. 1.0, stored as 3F F0 00 00 00 00 00 00, becomes 00 00 00 00 00 00 F0
     * 3F. A blob whose length is not a multiple of 16 underflows and counts as an error row. The
     * transaction is marked successful once the loop ends.
     */
    protected static void convertPointByteOrder(SQLiteDatabase db, boolean useLandscapeWidth) {
        // rewrite the stored points in little endian byte order
        Cursor points = db.query("AnnotationPoints", new String[] {"Id", "Points"},
                null, null, null, null, "Id");
        int rowId;
        byte[] bytes;
        ByteBuffer wrapper;
        ContentValues values;
        int index;

        db.beginTransaction();

        values = new ContentValues();
        // The absolute putDouble writes bytes 0 to 7 in little-endian order. The array backs the
        // buffer, so ddBytes holds the new bytes right away.
        ByteBuffer buffer = ByteBuffer.allocate(8); // sizeof(double) = 8
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] ddBytes = buffer.array();

        if (points.moveToFirst()) {
            boolean hadError = false;
            do {
                try {
                    rowId = points.getInt(0);
                    bytes = points.getBlob(1);
                    // wrap shares the blob's array and reads it big-endian. The read position
                    // always stays at or ahead of index, so the in-place copies overwrite only
                    // bytes that were already read.
                    wrapper = ByteBuffer.wrap(bytes);
                    index = 0;

                    while(index < bytes.length) {
                        // x
                        buffer.putDouble(0, wrapper.getDouble());
                        System.arraycopy(ddBytes, 0, bytes, index, 8);

                        // y
                        buffer.putDouble(0, wrapper.getDouble());
                        System.arraycopy(ddBytes, 0, bytes, index + 8, 8);

                        index += 16;
                    }

                    // rows are only written back in this mode after an earlier row failed
                    if (useLandscapeWidth && !hadError)
                        continue;

                    values.put("Points", bytes);
                    db.update("AnnotationPoints", values, "Id = ?",
                            new String[]{String.valueOf(rowId)});
                } catch (Exception ex) {
                    // Once one row fails, every later row in this pass is written back, whatever
                    // the mode.
                    hadError = true;
                }
            } while (points.moveToNext());
        }

        points.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Copies TextAnnotations into TextboxAnnotations through a temporary table. The source may
     * hold density in a Density column, in a column named DensityFLOAT, or not at all. In the last
     * case a Density column is added with the device density as its default. If that addition
     * fails, density is not copied and the temporary table's default supplies it.
     */
    private static void migrateTextAnnotations(SQLiteDatabase db, SongDatabase2 songDB) {
        // move the old text annotations into the TextboxAnnotations table
        String sourceTableName = "TextAnnotations";
        String tableName = "TextboxAnnotations";
        boolean usePixelName = false;
        String tempTableName = sourceTableName + "_backup";
        boolean addDensityColumn = false;
        boolean copyDensity = true;

        try {
            // The probe fetches at most one row and throws when the column does not exist, which
            // sends control to the next layout check.
            db.query(sourceTableName, new String[] {"Density"}, null, null, null, null, null, "1").close();
        } catch(Exception ex) {
            try {
                // The concatenation yields the column name DensityFLOAT. If this probe also fails,
                // neither column exists.
                Cursor cursor = db.query(sourceTableName, new String[] {"Density" + "FLOAT"}, null, null, null, null, null, "1");
                usePixelName = true;
                cursor.close();
            } catch(Exception ex2) {
                addDensityColumn = true;
            }
        }

        float density = songDB.contextRef.get().getResources().getDisplayMetrics().density;

        if(addDensityColumn) {
            try {
                db.execSQL("ALTER TABLE " + sourceTableName + " ADD COLUMN Density FLOAT DEFAULT " + density);
            } catch (Exception ex) {
                copyDensity = false;
            }
        }

        // just recreate the table and transfer in the rows
        db.execSQL("CREATE TEMPORARY TABLE " + tempTableName + "(Id INTEGER PRIMARY KEY,BaseId INTEGER,TextColor INTEGER,Text VARCHAR(255)," +
                "FontFamily INTEGER,FontSize INTEGER,FontStyle INTEGER,FillColor INTEGER,BorderColor INTEGER,TextAlign INTEGER,HasBorder INTEGER,BorderWidth INTEGER,AutoSize INTEGER" +
                ",Density FLOAT DEFAULT " + density + ")");

        // Density appears in both lists only when copyDensity is set. Otherwise the temporary
        // default fills it.
        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO ").append(tempTableName).append("(Id,BaseId,TextColor,Text,FontFamily,FontSize,FontStyle,FillColor,BorderColor,TextAlign,HasBorder,BorderWidth,AutoSize");

        if(copyDensity)
            builder.append(",").append("Density");

        builder.append(") SELECT Id,BaseId,TextColor,Text,FontFamily,FontSize,FontStyle,FillColor,BorderColor,TextAlign,HasBorder,BorderWidth,AutoSize");

        if(copyDensity)
            builder.append(",").append(usePixelName ? "Density" + "FLOAT" : "Density");

        builder.append(" FROM ").append(sourceTableName);

        db.execSQL(builder.toString());

        db.execSQL("DROP TABLE " + sourceTableName);
        // The target is created only if it is missing. When it already exists, the rows are
        // appended to the existing table.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + "(Id INTEGER PRIMARY KEY,BaseId INTEGER,TextColor INTEGER,Text VARCHAR(255)," +
                "FontFamily INTEGER,FontSize INTEGER,FontStyle INTEGER,FillColor INTEGER,BorderColor INTEGER,TextAlign INTEGER,HasBorder INTEGER,BorderWidth INTEGER,AutoSize INTEGER" +
                ",Density FLOAT)");
        db.execSQL("INSERT INTO " + tableName + "(Id,BaseId,TextColor,Text,FontFamily,FontSize,FontStyle,FillColor,BorderColor,TextAlign,HasBorder,BorderWidth,AutoSize,Density) " +
                "SELECT Id,BaseId,TextColor,Text,FontFamily,FontSize,FontStyle,FillColor,BorderColor,TextAlign,HasBorder,BorderWidth,AutoSize,Density FROM " + tempTableName);
        db.execSQL("DROP TABLE " + tempTableName);
    }
}
