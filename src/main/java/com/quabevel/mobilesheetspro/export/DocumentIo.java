/*
 * Moves preference files and other files through length-prefixed streams, and keeps a song's page
 * list consistent when one of its files changes or is swapped for another. On the write side each
 * record is an 8-byte length followed by that many bytes, sometimes preceded by a UTF name. The
 * copy methods read exactly that many bytes back and skip the rest on error, so the stream stays
 * aligned with the next record. reloadPages and updatePages both measure page counts per file
 * type, rewrite the file's page range, insert or remove PageSettings, shift later pages and
 * highlights, fix crops and save through the song database. Either may stop early by posting a
 * PasswordDialog or an error message to the UI handler.
 */
package com.quabevel.mobilesheetspro.export;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.quabevel.mobilesheetspro.chordpro.ChordProDocument;
import com.quabevel.mobilesheetspro.chordpro.TextPageLoader;
import com.quabevel.mobilesheetspro.chordpro.encoding.EncodingDetector;
import com.quabevel.mobilesheetspro.common.PdfDocumentHandle;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.DocumentLoader;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.core.SheetViewController;
import com.quabevel.mobilesheetspro.database.AnnotationLayers;
import com.quabevel.mobilesheetspro.database.DisplaySettings;
import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PageTransform;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.dialogs.PasswordDialog;
import com.quabevel.mobilesheetspro.preference.PreferenceFiles;
import com.quabevel.mobilesheetspro.render.BitmapHelper;
import com.quabevel.mobilesheetspro.render.SongPageRenderer;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.FileDeleteTask;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.storage.StorageFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds only static helpers and no static fields, so every call works purely on the objects passed
 * in.
 */
public class DocumentIo {
    /**
     * Per-call options that reloadPages and updatePages read. reloadPages also writes loaded back,
     * so the caller can check it once finish has run.
     */
    public static class PageOptions {
        /**
         * Passed to PdfDocumentHandle.loadDocument in the argument slot that getPageCount fills
         * with pw, and stored on the new handle through setPath.
         */
        public String name = "";
        public boolean dirty = false;
        /**
         * Forwarded unchanged to PasswordDialog whenever a password is requested.
         */
        public boolean reopen = false;
        /**
         * When true, reloadPages recomputes each page's crop from a rendered image instead of
         * comparing old and new page sizes.
         */
        public boolean useThumbnails = true;
        /**
         * Starts true. reloadPages sets it false when the old or new file cannot be opened, or
         * when the new text file cannot be laid out.
         */
        public boolean loaded = true;
    }

    /**
     * Writes a count of PREFERENCE_NAMES.length + 1 records: the default shared preferences under
     * the name "default", then one record per entry of PREFERENCE_NAMES. Each record is a UTF name
     * followed by the length-prefixed file from writeFileToStream. A set that cannot be exported
     * still gets its name and a length of 0, so the reader finds the promised number of records.
     * Any exception returns false and leaves what was already written in the stream.
     */
    public static boolean writePreferencesBackup(Context context, byte[] bytes, DataOutputStream dataOutputStream) {
        try {
            // The count goes out before any record, so it must match the records written below:
            // one default record plus one per name, e.g. 4 when PREFERENCE_NAMES has three
            // entries.
            dataOutputStream.writeInt(PreferenceFiles.PREFERENCE_NAMES.length + 1);
            // Each preference set is first exported to a temporary XML file in the cache
            // directory, because writeFileToStream needs a real file whose length can be written
            // ahead of its bytes.
            String parent = FileUtils.getCacheDirPath(context);

            File file = new File(parent, "default_prefs.xml");
            file = PreferenceFiles.exportPrefsToFile(PreferenceManager.getDefaultSharedPreferences(context), file.getAbsolutePath());
            dataOutputStream.writeUTF("default");
            if (file != null) {
                writeFileToStream(context, file, bytes, dataOutputStream);
                // The temporary export is deleted as soon as its bytes are in the stream.
                file.delete();
            } else {
                // A zero length stands for an empty record and keeps the name/length pairs aligned
                // for the reader.
                dataOutputStream.writeLong(0);
            }

            for (String name : PreferenceFiles.PREFERENCE_NAMES) {
                dataOutputStream.writeUTF(name);
                // The temporary file is named after the preference set, so each set is exported
                // under its own file name.
                file = new File(parent, name + ".xml");
                file = PreferenceFiles.exportPrefsToFile(context, name, file.getAbsolutePath());
                if (file != null) {
                    writeFileToStream(context, file, bytes, dataOutputStream);
                    file.delete();
                } else {
                    dataOutputStream.writeLong(0);
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes a single-record block in the same layout as writePreferencesBackup. It consists of a
     * count of 1, the name "not_included", and the default shared preferences exported through a
     * cache file of that name. Returns false on any exception.
     */
    public static boolean writeNotIncludedPrefs(Context context, byte[] bytes, DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(1);
            String parent = FileUtils.getCacheDirPath(context);
            File file = new File(parent, "not_included.xml");
            file = PreferenceFiles.exportPrefsToFile(PreferenceManager.getDefaultSharedPreferences(context), file.getAbsolutePath());
            dataOutputStream.writeUTF("not_included");
            if (file != null) {
                writeFileToStream(context, file, bytes, dataOutputStream);
                file.delete();
            } else {
                dataOutputStream.writeLong(0);
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // copy file (even from SAF)
    public static int writeFileToStream(Context c, File file, byte[] buf, DataOutputStream dos) throws IOException {
        // The length header comes from File.length() while the bytes come from the StorageFile
        // stream, so both must describe the same unchanged file for the record to line up.
        StorageFile fi = new StorageFile(file, false, false);
        // Returns the number of bytes actually copied, which can be compared with file.length() to
        // spot a short read.
        return writeStream(fi.openInputStream(c), file, buf, dos);
    }

    /** Writes the file's 8-byte length, then the contents of is, and closes is. */
    private static int writeStream(InputStream is, File file, byte[] buf, DataOutputStream dos) throws IOException {
        // read counts bytes copied across all chunks and is the return value. Being an int, it is
        // only exact below 2^31 bytes.
        int read = 0;
        try {
            // A null buffer is replaced by a 32 KiB scratch array, so callers may pass null here.
            // The copy methods below use buf.length directly instead.
            if( buf==null ) {
                buf = new byte[1024 * 32];
            }
            // write file length
            long len = file.length();
            dos.writeLong(len);

            // now write the actual file
            while (read < len) {
                // Each pass fills buf as far as the stream allows before writing, so small stream
                // reads are merged into full writes. For example, a 70000-byte file with a
                // 32768-byte buffer goes out as 32768, 32768 and 4464 bytes.
                int curRead = 0;
                while (curRead < buf.length) {
                    int chunk = is.read(buf, curRead, buf.length - curRead);
                    // End of stream ends this buffer early; whatever was gathered so far is still
                    // written below.
                    if (chunk < 0) {
                        break;
                    }
                    curRead += chunk;
                    read += chunk;
                }
                // An empty pass means the stream ended before len bytes arrived, so the loop stops
                // instead of spinning, and the returned count is then below len.
                if (curRead == 0) {
                    break;
                }
                dos.write(buf, 0, curRead);
            }
        } finally {
            // The input stream is closed even when a write to dos throws. dos itself stays open
            // for the caller's next record.
            is.close();
        }
        return read;
    }

    // copy file (even from SAF) through a document wrapper
    public static int writeFileToStreamWithCache(Context c, File file, byte[] buf, DataOutputStream dos, DocumentFileWrapper w) throws IOException {
        // Same layout as writeFileToStream, opened through FileDeleteTask with w.
        FileDeleteTask fi = new FileDeleteTask(file, false, false, w);
        return writeStream(fi.openInputStream(c), file, buf, dos);
    }

    /**
     * For a SAF file the document is renamed in place to dest's name, so only dest.getName() is
     * used and dest's parent directory plays no part. Other files go through File.renameTo with
     * the full dest path. Returns whether the rename succeeded.
     */
    public static boolean moveFile(File source, File dest) {
        if( SafFileUtils.isSafFile(source) ) {
            return SafFileUtils.resolveDocumentFile(source, false, false, false, StorageSettings.sdCardDocument,
                    StorageSettings.sdCardRoot).renameTo(dest.getName());
        } else {
            return source.renameTo(dest);
        }
    }


    // Copy the given number of bytes from the stream into a file
    @SuppressLint("WorldReadableFiles")
    public static boolean copyStreamToFile(Context c, byte[] buf, long totalLength, File file, DataInputStream dis, boolean internalStorage) {
        // Reads exactly totalLength bytes from dis, the payload of one length-prefixed record, and
        // writes them to file. Returns true only when every byte was copied. A null context
        // returns false at once without consuming anything, so dis is still positioned at this
        // record's payload.
        if( c == null ) {
            return false;
        }
        // read counts bytes already written, so the error path below knows how many remain to be
        // skipped.
        long read = 0;
        try {
            // Internal storage uses only the file name inside the app's private files directory,
            // so no directories are created for it.
            if( !internalStorage ) {
                file.getParentFile().mkdirs();
            }

            OutputStream os = null;
            try {
                if( internalStorage ) {
                    os = c.openFileOutput(file.getName(), Context.MODE_PRIVATE);
                } else {
                    StorageFile fi = new StorageFile(file, false, true);
                    os = fi.openOutputStream(c);
                }
            } catch (FileNotFoundException fnf) {
                // A FileNotFoundException on open is retried once after deleting whatever is at
                // the path. A second failure falls through to the outer catch, which skips the
                // payload.
                FileUtils.deleteFile(file);
                if( internalStorage ) {
                    os = c.openFileOutput(file.getName(), Context.MODE_PRIVATE);
                } else {
                    StorageFile fi = new StorageFile(file, false, true);
                    os = fi.openOutputStream(c);
                }
            }

            try {
                while( read < totalLength ) {
                    // Each chunk is capped at the bytes still owed, so reading never runs into the
                    // next record. For example, 40000 bytes with a 32768-byte buffer are read as
                    // 32768 and then 7232.
                    int len = totalLength - read > buf.length ? buf.length : (int) (totalLength - read);
                    int curRead = 0, totalRead = 0;
                    // DataInputStream.read may return fewer bytes than asked, so the inner loop
                    // keeps reading until the chunk is full or the stream ends.
                    while( totalRead < len ) {
                        curRead = dis.read(buf, totalRead, len - totalRead);
                        if( curRead < 0 )
                            break;
                        totalRead += curRead;
                    }
                    // Only a chunk that got no bytes and hit end of stream counts as failure. A
                    // partial final chunk is still written, and the next pass then fails here.
                    if( curRead == -1 && totalRead == 0 ) {
                        return false;
                    }
                    os.write(buf, 0, totalRead);
                    read += totalRead;
                }
                return true;
            } finally {
                // The output is closed on every exit from the copy loop, the early false return
                // included.
                os.close();
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
        // in case of error, read the rest of the data
        try {
            // Skips the bytes not yet consumed, so the caller can go on reading the next record.
            // For example, a failure after 32768 of 40000 bytes skips the remaining 7232.
            skipFully(dis, buf, totalLength - read);
        } catch( IOException e ) {
            e.printStackTrace();
        }
        return false;
    }

    // Copy the given number of bytes from the stream into a file through a document wrapper
    @SuppressLint("WorldReadableFiles")
    public static boolean copyStreamToFileWithCache(Context c, byte[] buf, long totalLength, File file, DataInputStream dis, boolean internalStorage, DocumentFileWrapper w) {
        // Same contract as copyStreamToFile, except that output goes through a FileDeleteTask
        // built with w. The delete before the single retry also uses FileUtils.deleteWithCallback
        // with w.
        if( c == null ) {
            return false;
        }
        long read = 0;
        try {
            if( !internalStorage ) {
                file.getParentFile().mkdirs();
            }

            OutputStream os = null;
            try {
                if( internalStorage ) {
                    os = c.openFileOutput(file.getName(), Context.MODE_PRIVATE);
                } else {
                    FileDeleteTask task = new FileDeleteTask(file, false, true, w);
                    os = task.openOutputStream(c);
                }
            } catch (FileNotFoundException fnf) {
                FileUtils.deleteWithCallback(file, w);
                if( internalStorage ) {
                    os = c.openFileOutput(file.getName(), Context.MODE_PRIVATE);
                } else {
                    FileDeleteTask task = new FileDeleteTask(file, false, true, w);
                    os = task.openOutputStream(c);
                }
            }

            try {
                while( read < totalLength ) {
                    int len = totalLength - read > buf.length ? buf.length : (int) (totalLength - read);
                    int curRead = 0, totalRead = 0;
                    while( totalRead < len ) {
                        curRead = dis.read(buf, totalRead, len - totalRead);
                        if( curRead < 0 )
                            break;
                        totalRead += curRead;
                    }
                    if( curRead == -1 && totalRead == 0 ) {
                        return false;
                    }
                    os.write(buf, 0, totalRead);
                    read += totalRead;
                }
                return true;
            } finally {
                os.close();
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
        // in case of error, read the rest of the data
        try {
            skipFully(dis, buf, totalLength - read);
        } catch( IOException e ) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns how many pages fname has when taken whole: the document page count for type 1, 1 for
     * type 0, and the laid-out page count for types 2 and 3. It returns -1 for any other type or
     * any load failure. For type 1, pw goes to loadDocument, and the handle is released through
     * the selected PDF library afterwards.
     */
    public static int getPageCount(Activity act, String fname, String pw) {
        int ft = Entry.getFileType(fname);
        if( ft==1 ) {
            // A document already open for this path is reused when openPath finds one; otherwise a
            // new handle is loaded below.
            PdfDocumentHandle pdfDoc = PdfDocumentHandle.openPath(fname);
            // The -3 start value only matters as a placeholder, since that branch always replaces
            // result with loadDocument's status.
            int result = pdfDoc==null ? -3 : 0;
            int numPages = -1;
            if( pdfDoc==null ) {
                pdfDoc = new PdfDocumentHandle();
                result = PdfDocumentHandle.loadDocument(act, pdfDoc, fname, pw, false);
                // -2: free the cached documents and try once more
                if( result==-2 ) {
                    // Errors from the native libraries while freeing are swallowed, so the retry
                    // below still runs.
                    try {
                        if (AppSettings.usesQualityRender()) {
                            PdfRenderLibrary.closeCachedDocuments();
                        } else {
                            PdfLibrary.closeCachedDocuments();
                        }
                    } catch (Exception | ExceptionInInitializerError | UnsatisfiedLinkError e) {
                    }

                    result = PdfDocumentHandle.loadDocument(act, pdfDoc, fname, pw, false);
                }
            }
            // numPages stays -1 unless the document loaded with status 0.
            if( result==0 ) {
                numPages = pdfDoc.getPageCount();
            }
            // return the document and close it
            if( AppSettings.usesQualityRender() ) {
                // The document is released through the same library that usesQualityRender
                // selects, whether or not loading succeeded.
                PdfRenderLibrary.releaseDocument(fname, pdfDoc.getRenderDocument());
            } else {
                PdfLibrary.releaseDocument(fname, pdfDoc.getDocument());
            }

            return numPages;
        } else if( ft==0 ) {
            // Type 0 is treated as a single page without opening the file.
            return 1;
        } else if( ft==2 || ft==3 ) {
            File f = new File(fname);
            // A temporary handle with range "1-1" and the file's size and modification time exists
            // only so the text loader can lay the file out.
            PdfHandle handle = new PdfHandle(fname, 1, ft, "1-1", f.length(), f.lastModified());
            DisplaySettings ds = new DisplaySettings(-1);

            // A detected encoding is stored as an index in ds.leftMargin, which is then passed to
            // hasRtlText and ChordProDocument.load.
            String chordMetadata = EncodingDetector.detectEncoding(fname);
            if( chordMetadata!=null ) {
                ds.leftMargin = ChordSettings.getEncodingIndex(chordMetadata);
            }

            // The result of hasRtlText is kept in ds.autoScroll for the layout that follows.
            ds.autoScroll = TextPageLoader.hasRtlText(act, fname, ds.leftMargin);

            TextPageLoader chordProLoader = null;
            if(ft==2) {
                chordProLoader = ChordProDocument.load(act, f, ds.leftMargin);
            } else {
                chordProLoader = new ChordProDocument(act);
            }
            handle.setBookmarks(ds);
            // Column mode on a type 2 file sets rotation 3 on the handle before layout.
            if( chordProLoader.isColumnMode() && ft==2 ) {
                handle.setRotation(3);
            }
            // With autoSizeFont on, showDocument runs on the handle before prepareLoad lays out
            // the pages.
            if( ChordSettings.autoSizeFont ) {
                TextPageLoader.showDocument(act, handle);
            }
            if( TextPageLoader.prepareLoad(act, chordProLoader, handle, true)) {
                return chordProLoader.getPageCount();
            } else {
                // loading failed. return an error
                return -1;
            }
        }

        return -1;
    }

    /**
     * Swaps the file behind handle in song for the file at newFilePath and brings the song's
     * pages, highlights, crops and database rows in line with it. Both files are measured, the
     * page range is kept or reset, and pages are removed or added at the file's position. Later
     * pages and highlights are shifted, crops are kept, reset or recomputed, and everything is
     * saved. finish is posted to uiHandler on completion or after an error message, but not when a
     * password dialog takes over.
     */
    public static void reloadPages(final Handler uiHandler, final Context context, final CoreApplication application,
                                   final Song song, final PdfHandle handle, String newFilePath,
                                   final PageOptions options, boolean spawnThread, final SheetController controller,
                                   final Runnable finish) {
        if( spawnThread ) {
            // With spawnThread set, the call shows a non-cancelable progress dialog and reruns
            // itself on a new thread with spawnThread false, so all the work below runs off the
            // caller's thread. The dialog is dismissed when that run returns, early returns
            // included.
            final ProgressDialog progressDialog = ProgressDialog.show(context,
                    context.getString(StringResourceIds.processing_file_modifications_title),
                    context.getString(StringResourceIds.processing_file_modifications_msg),
                    true, false);
            Thread t = new Thread( () -> {
                reloadPages(uiHandler, context, application, song, handle, newFilePath, options, false, controller, finish);
                AppUtils.dismissSafely(progressDialog);
            });
            t.start();
            // The caller gets control back at once; completion is signalled only through finish.
            return;
        }

        if( AppSettings.usesQualityRender() ) {
            PdfRenderLibrary.closeCachedDocuments();
        } else {
            PdfLibrary.closeCachedDocuments();
        }

        // firstPageIndex is the song-wide index of this file's first page. The file's pages occupy
        // firstPageIndex to firstPageIndex + totalPages - 1 in song.pages.
        final int firstPageIndex = song.getSongStartPage(handle);
        // Store the sizes of all of the old pages
        SparseArray<PointF> oldPageSizes = new SparseArray<>();
        // Both maps are keyed by the source page index that getPageRotation returns for a song
        // page, so the crop pass can compare old and new sizes of the same source page.
        SparseArray<PointF> newPageSizes = new SparseArray<>();
        // extOrig is the new file's type; it decides how the new file is measured and the type of
        // the replacement handle.
        int extOrig = Entry.getFileType(newFilePath);

        // totalPages is the number of song pages the old handle contributes, which can be fewer
        // than its document's pages when the range is partial.
        int totalPages = handle.getPageCount();

        // check in the app's current settings if the song is in the current setlist or not
        boolean isSongInSetlist = false;
        // Setlist membership is only checked when context is a MainActivity; otherwise playback is
        // not stopped at the end.
        if( context instanceof MainActivity ) {
            SongList setlist = controller.getSetlist();
            if( setlist!=null ) {
                isSongInSetlist = setlist.songs.contains(song);
            }
        }

        // extract pdf dimensions - original pdf
        int lastPageIndex = 0;
        if (handle.getFileType() == 1) {
            // An open document is looked for first from the handle's settings, then by path. Only
            // then is it loaded, with a single retry after releaseNativeMemory on -2.
            PdfDocumentHandle pdfDoc = PdfDocumentHandle.openFromSettings(handle);
            if( pdfDoc==null ) {
                pdfDoc = PdfDocumentHandle.openPath(handle.getFilePath());
                if( pdfDoc==null ) {
                    pdfDoc = new PdfDocumentHandle();
                    if( PdfDocumentHandle.loadDocument(context, pdfDoc, handle.getFilePath(), handle.getPath(), false)==-2 ) {
                        controller.releaseNativeMemory();
                        PdfDocumentHandle.loadDocument(context, pdfDoc, handle.getFilePath(), handle.getPath(), false);
                    }
                    if( !pdfDoc.isOpen() ) {
                        // -4: a password is needed
                        if( pdfDoc.getStatus()==-4 ) {
                            // The password prompt is shown on the UI thread and this run stops.
                            // The listener carries every argument needed to continue, and finish
                            // is not posted here.
                            uiHandler.post(() -> {
                                PasswordDialog dlg = new PasswordDialog(context,
                                        new SwapListenerWithCallback(options, handle, uiHandler, context, application, song, newFilePath, controller, finish), handle, false, options.reopen, song);
                                dlg.show();
                            });
                            return;
                        } else {
                            // A failed load is only reported when the old file still exists. For a
                            // missing old file the run goes on, and lastPageIndex falls back to
                            // totalPages below.
                            if( handle.getFile().exists() ) {
                                AppUtils.postMessageDialog(uiHandler, context,
                                        context.getString(StringResourceIds.fail_open_pdf, handle.getFilePath()));
                                options.loaded = false;
                                if( finish!=null ) {
                                    uiHandler.post(finish);
                                }
                                return;
                            }
                        }
                    } else {
                        pdfDoc.assignTo(handle);
                    }
                } else {
                    pdfDoc.assignTo(handle);
                }
            }

            if (pdfDoc.isOpen()) {
                // need to store sizes of the pages - original pdf
                lastPageIndex = pdfDoc.getPageCount();
                // Only song pages with a non-empty crop are measured, each source page once, since
                // an index already in the map is not fetched again. A failed getPageSize leaves
                // that index out of the map, which later resets its crop.
                for (int i = firstPageIndex; i < firstPageIndex + totalPages; i++) {
                    // only pages with a crop need their dimensions
                    PageSettings pageSettings = song.getPage(i);
                    Rect crop = pageSettings.crop;
                    if( crop!=null && !crop.isEmpty() ) {
                        // store the pdf page sizes: ( Aspect ratio )
                        int prevPageIndex = handle.getPageRotation(i);
                        PointF pageSize = oldPageSizes.get(prevPageIndex);
                        if (pageSize == null) {
                            pageSize = new PointF();
                            if (pdfDoc.getPageSize(pageSize, prevPageIndex, 0)) {
                                oldPageSizes.append(prevPageIndex, pageSize);
                            }
                        }
                    }
                }
            } else {
                lastPageIndex = totalPages;
            }
        } else if (handle.getFileType() == 0) {
            // Song page 0 is the one checked here, independent of firstPageIndex, and the image
            // counts as one page.
            PageSettings pageSettings = song.getPage(0);
            Rect crop = pageSettings.crop;
            if( crop!=null && !crop.isEmpty() ) {
                BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                // inJustDecodeBounds makes decodeFile fill outWidth and outHeight without
                // allocating pixels. When decoding fails they are -1, and the stored size stays
                // (0, 0).
                boundsOptions.inJustDecodeBounds = true;
                // instead of decoding the bitmap, get the image size
                BitmapFactory.decodeFile(handle.getFilePath(), boundsOptions);
                PointF size = new PointF();
                if (boundsOptions.outHeight != -1 && boundsOptions.outWidth != -1) {
                    size.x = boundsOptions.outWidth;
                    size.y = boundsOptions.outHeight;
                }
                oldPageSizes.append(0, size);
            }
            lastPageIndex = 1;
        } else if (handle.getFileType() == 5) {
            // Type 5 keeps the handle's own page count as the old count.
            lastPageIndex = handle.getPageCount();
        } else if (handle.getFileType() == 2 ||
                handle.getFileType() == 3) {
            TextPageLoader textLoader = null;
            if (handle.getFileType() == 2) {
                textLoader = new TextPageLoader(context);
            } else {
                textLoader = new ChordProDocument(context);
            }
            // Layout runs on the activity from application.layoutEngine rather than on context. On
            // failure the old count is assumed, so the comparison below depends only on the new
            // count.
            if (TextPageLoader.prepareLoad(application.layoutEngine.getActivity(), textLoader, handle, true)) {
                lastPageIndex = textLoader.getPageCount();
            } else {
                // loading failed. assume the page count didn't change
                lastPageIndex = handle.getPageCount();
            }
        }

        // extract pdf dimensions - new PDF
        PdfDocumentHandle document = PdfDocumentHandle.openPath(newFilePath);
        // f supplies the new file's size and modification time for the handles built below.
        File f = new File(newFilePath);
        int newPageCount = 0;
        // For a PDF new file, options.name is passed to loadDocument. A -4 status opens a password
        // dialog on a temporary handle for the new path and again stops without posting finish.
        if (extOrig == 1) {
            if (document == null) {
                document = new PdfDocumentHandle();
                if( PdfDocumentHandle.loadDocument(context, document, newFilePath, options.name, false)==-2 ) {
                    controller.releaseNativeMemory();
                    PdfDocumentHandle.loadDocument(context, document, newFilePath, options.name, false);
                }
                if( !document.isOpen() ) {
                    if( document.getStatus()==-4 ) {
                        uiHandler.post(() -> {
                            PdfHandle tmp = new PdfHandle(newFilePath, 1, 1, "0", 0, 0);
                            PasswordDialog dlg = new PasswordDialog(context,
                                    new SwapListenerWithRunnable(options, uiHandler, context, application, song, handle, newFilePath, controller, finish), tmp, false, options.reopen, song);
                            dlg.show();
                        });
                        return;
                    } else {
                        AppUtils.postMessageDialog(uiHandler, context,
                                context.getString(StringResourceIds.fail_open_pdf, newFilePath));
                        options.loaded = false;
                        if( finish!=null ) {
                            uiHandler.post(finish);
                        }
                        return;
                    }
                }
            }

            // need to store sizes of the pages - new pdf
            newPageCount = document.getPageCount();
            for (int i = firstPageIndex; i < firstPageIndex + totalPages; i++) {
                // only pages with a crop need their dimensions
                PageSettings pageSettings = song.getPage(i);
                Rect crop = pageSettings.crop;
                if( crop!=null && !crop.isEmpty() ) {
                    // store the pdf page sizes: ( Aspect ratio )
                    int prevPageIndex = handle.getPageRotation(i);
                    PointF pageSize = newPageSizes.get(prevPageIndex);
                    // The prevPageIndex < newPageCount test keeps getPageSize from being asked for
                    // a source page the new document lacks. Such a page gets no new size, so its
                    // crop is reset later.
                    if (pageSize == null && prevPageIndex < newPageCount) {
                        pageSize = new PointF();
                        if (document.getPageSize(pageSize, prevPageIndex, 0)) {
                            newPageSizes.append(prevPageIndex, pageSize);
                        }
                    }
                }
            }
        } else if (extOrig == 0) {
            // As for the old file, only song page 0 is checked for a crop, and the bounds are read
            // without decoding pixels.
            PageSettings pageSettings = song.getPage(0);
            Rect crop = pageSettings.crop;
            if( crop!=null && !crop.isEmpty() ) {
                BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                boundsOptions.inJustDecodeBounds = true;
                // instead of decoding the bitmap, get the image size
                BitmapFactory.decodeFile(newFilePath, boundsOptions);
                PointF size = new PointF();
                if (boundsOptions.outHeight != -1 && boundsOptions.outWidth != -1) {
                    size.x = boundsOptions.outWidth;
                    size.y = boundsOptions.outHeight;
                }
                newPageSizes.append(0, size);
            }
            newPageCount = 1;
        } else if (extOrig == 5) {
            // Type 5 counts as a single page for the new file.
            newPageCount = 1;
        } else if (extOrig == 2 ||
                extOrig == 3) {
            // The new text file is laid out on a temporary handle only to learn its page count;
            // the handle that is kept is built separately below.
            PdfHandle tmp = new PdfHandle(newFilePath, 1, extOrig, "1-1", f.length(), f.lastModified());
            tmp.setBookmarks(new DisplaySettings(-1));
            String chordMetadata = EncodingDetector.detectEncoding(newFilePath);
            if (chordMetadata != null) {
                tmp.getBookmarks().leftMargin = ChordSettings.getEncodingIndex(chordMetadata);
            }
            tmp.getBookmarks().autoScroll = TextPageLoader.hasRtlText(context, tmp.getFilePath(), tmp.getBookmarks().leftMargin);

            TextPageLoader textLoader = null;
            if(extOrig==2) {
                textLoader = ChordProDocument.load(context, tmp.getFile(), tmp.getBookmarks().leftMargin);
            } else {
                textLoader = new ChordProDocument(context);
            }
            if( textLoader.isColumnMode() && extOrig==2 ) {
                tmp.setRotation(3);
            }
            if( ChordSettings.autoSizeFont ) {
                TextPageLoader.showDocument(context, tmp);
            }

            if (TextPageLoader.prepareLoad(context, textLoader, tmp, true)) {
                newPageCount = textLoader.getPageCount();
            } else {
                // loading failed
                options.loaded = false;
                // A failed layout ends the run before anything in the song has been changed.
                AppUtils.postMessageDialog(uiHandler, context,
                        context.getString(StringResourceIds.text_document_failed, newFilePath));
                if( finish!=null ) {
                    uiHandler.post(finish);
                }
                return;
            }
        }

        // This compares full document page counts, not song page counts. For example, 12 against
        // 15 is a change even if the handle showed only pages 3-5.
        boolean pageCountChanged = lastPageIndex != newPageCount;
        int highestPageIndex = 0;
        if (pageCountChanged) {
            // find the highest page referenced by the original page range
            for (int i = 0; i < totalPages; i++) {
                // getPageRotation is read for each of the handle's pages counted from 0, giving
                // the highest source index the old range refers to.
                int prevIndex = handle.getPageRotation(i);
                if (prevIndex > highestPageIndex) {
                    highestPageIndex = prevIndex;
                }
            }
        }

        String pageRanges = handle.getPageCache().toString();
        // singleRangeOpt is true when the old range spans the whole old document, written as "1-N"
        // or, for one page, "1"; for example "1-12" for a 12-page file.
        boolean singleRangeOpt = pageRanges.equals("1-" + lastPageIndex) || (lastPageIndex == 1 && pageRanges.equals("1"));

        // idx is the handle's position in song.songs. It is the slot the new handle replaces and
        // the sortIndex given to any added pages.
        int idx = song.songs.indexOf(handle);

        // reset the page range to all the pages when the old range no longer fits
        if (pageCountChanged && (highestPageIndex >= newPageCount  || handle.isMissing() || singleRangeOpt)) {
            // For example, an old range "1-12" with highest source index 11 against a new 8-page
            // file becomes "1-8", and a whole-document range follows the new count when it grows.
            // A partial range such as "3-5" stays when its pages still exist and the handle is not
            // missing.
            pageRanges = "1-" + newPageCount;
        }
        // The replacement handle gets the new path, the new type, the chosen range, and the new
        // file's size and modification time.
        PdfHandle tempPdf = new PdfHandle(newFilePath, 1, extOrig, pageRanges, f.length(), f.lastModified());
        if( extOrig == 2 ||
                extOrig == 3) {
            // need to load the sidecar info
            if( !handle.isLockedFormat() ) {
                // A text file not in locked format gets fresh display settings with the detected
                // encoding index in leftMargin; a locked one keeps the old settings object.
                tempPdf.setBookmarks(new DisplaySettings(-1));
                String chordMetadata = EncodingDetector.detectEncoding(tempPdf.getFilePath());
                if (chordMetadata != null) {
                    tempPdf.getBookmarks().leftMargin = ChordSettings.getEncodingIndex(chordMetadata);
                }
                if( ChordSettings.autoSizeFont ) {
                    TextPageLoader.showDocument(context, tempPdf);
                }
            } else {
                // Text and ChordPro handles keep the old display settings.
                tempPdf.setBookmarks(handle.getBookmarks());
            }
        } else if( song.hasLockedSong() ) {
            // When the new file is not text and the song has a locked song, its stored text
            // display settings are deleted from the database.
            application.database.deleteTextDisplaySettings(song);
        }
        // From here on the song refers to tempPdf, so every later step must keep pages and
        // highlights consistent with it.
        song.songs.set(idx, tempPdf);

        tempPdf.setPath(options.name);
        // A document found or loaded for newFilePath is attached to tempPdf and closed again after
        // saving.
        if (document != null) {
            document.assignTo(tempPdf);
        }

        // firstPageNewIndex is one past the new file's last song page; for example, first index 2
        // with 3 new pages gives 5.
        final int firstPageNewIndex = firstPageIndex + tempPdf.getPageCount();

        if (pageCountChanged) {
            // pageDiff is zero when the document count changed but the range still yields as many
            // pages as before; the page list is then left alone.
            int pageDiff = tempPdf.getPageCount() - totalPages;
            if (pageDiff != 0) {
                song.totalPages = song.totalPages + pageDiff;
                // Need to delete the required pages
                if (totalPages > tempPdf.getPageCount()) {
                    // Pages are always removed at firstPageNewIndex because each removal shifts
                    // the rest left, and each page's annotation layers are deleted first. For
                    // example, first index 2 with 5 old and 3 new pages removes index 5 twice,
                    // dropping the old pages 5 and 6.
                    for (int i = firstPageNewIndex; i < firstPageIndex + totalPages; i++) {
                        PageSettings page = song.pages.get(firstPageNewIndex);
                        if (page.annotations != null) {
                            application.database.deleteAnnotationLayers(page.annotations);
                        }
                        song.pages.remove(firstPageNewIndex);
                    }
                } else {
                    // Now add some
                    for (int i = totalPages; i < totalPages + pageDiff; i++) {
                        // New pages are inserted right after the file's existing pages with an
                        // empty crop, fresh annotation layers and the file's sortIndex. For
                        // example, first index 2 with 3 old and 5 new pages inserts at 5 and 6.
                        PageSettings page = new PageSettings(i, i + firstPageIndex);
                        page.crop = new Rect(0, 0, 0, 0);
                        page.annotations = new AnnotationLayers();
                        page.pdf = tempPdf;
                        page.sortIndex = idx;
                        song.pages.add(i + firstPageIndex, page);
                    }
                }
                // Update all of the page order positions
                int shiftPageIndex = song.pages.size();
                // Pages of later files in the song move by pageDiff in both their index in the song and
                // entry.order.
                for (int i = firstPageNewIndex; i < shiftPageIndex; i++) {
                    // The loop starts past both removed and inserted pages, so only pages of later
                    // files move; for example, with pageDiff -2 a page at y 9 becomes 7.
                    PageSettings pageSettings = song.pages.get(i);
                    pageSettings.y = pageSettings.y + pageDiff;
                    if (pageSettings.listEntry != null) {
                        pageSettings.listEntry.order = pageSettings.listEntry.order + pageDiff;
                    }
                }
                // And update the highlights
                int highlightsSize = song.highlights.size();
                for (int i = 0; i < highlightsSize; i++) {
                    // Highlights whose mode or index falls in the removed pages are dropped. i and
                    // highlightsSize step back so the entry that moved into slot i is not skipped.
                    PageTransform ht = song.highlights.get(i);
                    if (totalPages > tempPdf.getPageCount()) {
                        if (ht.mode >= firstPageNewIndex && ht.mode < firstPageIndex + totalPages) {
                            song.highlights.remove(i);
                            i--;
                            highlightsSize--;
                            continue;
                        }
                        if (ht.index >= firstPageNewIndex && ht.index < firstPageIndex + totalPages) {
                            song.highlights.remove(i);
                            i--;
                            highlightsSize--;
                            continue;
                        }
                    }
                    // Values at or past the old end of this file's pages move by pageDiff; values
                    // before it, including this file's remaining pages, stay as they are.
                    if (ht.mode >= firstPageIndex + totalPages) {
                        ht.mode = (ht.mode + pageDiff);
                    }
                    if (ht.index >= firstPageIndex + totalPages) {
                        ht.index = (ht.index + pageDiff);
                    }
                }
            }
        }

        // Alright, now just do a comparison

        PointF pageSizeCompare = new PointF();
        SongPageRenderer renderer = null;
        // thumbnailSize is replaced by 8 dp in pixels when the renderer is created; for example,
        // density 2.0 gives (int) 16.5 = 16.
        int thumbnailSize = 10;

        // Every page of the new file, newly inserted ones included, is pointed at tempPdf and
        // given a crop by one of three rules.
        for (int i = firstPageIndex; i < firstPageNewIndex; i++) {
            PageSettings pageSettings = song.pages.get(i);
            pageSettings.pdf = tempPdf;
            if( tempPdf.isLockedFormat() ) {
                // No cropping for this one
                pageSettings.crop = new Rect(0, 0, 0, 0);
            }
            else if( options.useThumbnails ) {
                // extract the image
                if( renderer==null ) {
                    // The renderer is created on the first page that needs it and closed once
                    // after the loop.
                    renderer = new SongPageRenderer(context);
                    thumbnailSize = (int) (context.getResources().getDisplayMetrics().density * 8.0F + 0.5F);
                }

                // renderPage fills pageSizeCompare, and each edge of the bounds extracted from the
                // bitmap is then divided by its x value.
                Bitmap bitmap = renderer.renderPage(song, tempPdf, i, pageSizeCompare);
                (pageSettings).crop = BitmapHelper.extractBounds(bitmap, thumbnailSize);
                // figure out the actual sizes

                pageSettings.crop.left = (int) (pageSettings.crop.left / pageSizeCompare.x);
                pageSettings.crop.top = (int) (pageSettings.crop.top / pageSizeCompare.x);
                pageSettings.crop.right = (int) (pageSettings.crop.right / pageSizeCompare.x);
                pageSettings.crop.bottom = (int) (pageSettings.crop.bottom / pageSizeCompare.x);
                // The bitmap is recycled once its bounds are taken, since nothing keeps it.
                if( bitmap!=null ) {
                    bitmap.recycle();
                }
            } else {
                // A page keeps its crop only when its source page was measured in both files with
                // equal sizes. A missing old size, a missing new size or any size change resets it
                // to an empty rect.
                int prevPageIndex = tempPdf.getPageRotation(i);
                PointF oldLocation = oldPageSizes.get(prevPageIndex);
                PointF newLocation = newPageSizes.get(prevPageIndex);
                // If the size of the page changed, reset the crop
                if ( oldLocation==null || !oldLocation.equals(newLocation) ) {
                    pageSettings.crop = new Rect(0, 0, 0, 0);
                }
            }
        }

        if( renderer!=null ) {
            renderer.closeAll();
        }

        // Files and crops are saved and the song is touched even when saveCrops fails; that
        // failure is only reported.
        application.database.saveSongFiles(song, false, false);
        if (!application.database.saveCrops(song)) {
            AppUtils.postMessageDialog(uiHandler, context,
                    context.getString(StringResourceIds.song_update_db_fail));
        }
        application.database.touchSong(song);

        if (AppSettings.usesQualityRender()) {
            PdfRenderLibrary.closeCachedDocuments();
        } else {
            PdfLibrary.closeCachedDocuments();
        }
        if (document != null) {
            // The document attached to tempPdf above is closed once the song is saved.
            tempPdf.closeDocument(true);
        }

        if( isSongInSetlist ) {
            // Casts application.currentActivity, not context, to MainActivity, and stops playback
            // on the UI thread.
            uiHandler.post(() -> ((MainActivity)application.currentActivity).stopPlayback());
        }

        if( finish!=null ) {
            uiHandler.post(finish);
        }
    }

    /**
     * Reads and discards up to count bytes through buf and returns how many were actually skipped.
     * A count of 0 or less returns 0, and end of stream stops early with a smaller result. buf
     * must not be empty, because a zero-length read returns 0 and n would never fall.
     */
    public static long skipFully(DataInputStream in, byte[] buf, long count) throws IOException {
        int chunkLength;
        if (count <= 0) {
            return 0;
        }
        int maxSkipBuffer = buf.length;
        long n = count;
        while (n > 0) {
            // The cast to int is applied to the smaller of buf.length and n, which always fits.
            chunkLength = in.read(buf, 0, (int) (maxSkipBuffer < n ? maxSkipBuffer : n));
            if (chunkLength < 0) {
                break;
            }
            n -= chunkLength;
        }
        return count - n;
    }

    /**
     * Re-reads the file behind tempPdf at the same path after its contents changed, and brings the
     * song's pages, highlights and crops in line with the file's current page count. Returns
     * regenerateAll: true when the handle was replaced, false when only file stats were saved or
     * the update was abandoned.
     */
    public static boolean updatePages(final Handler uiHandler, final Context context, SongDatabase database,
                                       final Song song, final PdfHandle tempPdf, final PageOptions options, boolean closePDFWhenDone,
                                       final SheetController controller) {
        String newFilePath = tempPdf.getFilePath();
        final int firstPageIndex;

        // Only a SheetViewController can be refreshed at the end; songSelected records whether
        // this song is the one it currently shows.
        SheetViewController settingsController = controller instanceof SheetViewController ? (SheetViewController)controller : null;
        boolean songSelected = settingsController!=null ? song==settingsController.getCurrentSong() : false;

        final int lastPageIndex;
        if (tempPdf.getFileType() == 1) {
            // Same lookup order as reloadPages: settings, then path, then a fresh load. On -2 it
            // frees native memory through the controller when there is one, or closes cached
            // documents otherwise, and retries once.
            PdfDocumentHandle document = PdfDocumentHandle.openFromSettings(tempPdf);
            if( document==null ) {
                document = PdfDocumentHandle.openPath(tempPdf.getFilePath());
                if( document==null ) {
                    document = new PdfDocumentHandle();
                    // -2: free the cached documents and try once more
                    if( PdfDocumentHandle.loadDocument(context, document, newFilePath, tempPdf.getPath(), false)==-2 ) {
                        if( controller!=null ) {
                            controller.releaseNativeMemory();
                        } else {
                            try {
                                if (AppSettings.usesQualityRender()) {
                                    PdfRenderLibrary.closeCachedDocuments();
                                } else {
                                    PdfLibrary.closeCachedDocuments();
                                }
                            } catch (Exception | ExceptionInInitializerError | UnsatisfiedLinkError ex) {
                            }
                        }
                        PdfDocumentHandle.loadDocument(context, document, newFilePath, tempPdf.getPath(), false);
                    }
                    if( !document.isOpen() ) {
                        // -4: a password is needed
                        if( document.getStatus()==-4 ) {
                            // The password dialog is posted with a listener holding the arguments,
                            // and the call returns false at once.
                            uiHandler.post(() -> {
                                PasswordDialog dlg = new PasswordDialog(context,
                                        new SwapListenerPlain(options, tempPdf, uiHandler, context, database, song, controller), tempPdf, false, options.reopen, song);
                                dlg.show();
                            });
                        } else {
                            AppUtils.postMessageDialog(uiHandler, context,
                                    context.getString(StringResourceIds.fail_open_pdf, tempPdf.getFilePath()));
                        }
                        return false;
                    }
                    document.assignTo(tempPdf);
                } else {
                    document.assignTo(tempPdf);
                }
            }
            // lastPageIndex is the document's current full page count.
            lastPageIndex = document.getPageCount();
        } else if (tempPdf.getFileType() == 0) {
            lastPageIndex = 1;
        } else if (tempPdf.getFileType() == 5) {
            lastPageIndex = tempPdf.getPageCount();
        } else if (tempPdf.getFileType() == 2 ||
                tempPdf.getFileType() == 3) {
            TextPageLoader textLoader = null;
            if (tempPdf.getFileType() == 2) {
                textLoader = new TextPageLoader(context);
            } else {
                textLoader = new ChordProDocument(context);
            }
            // The page count comes from laying out the existing handle. The error dialog appears
            // only when closePDFWhenDone is set, but false is returned either way.
            if (TextPageLoader.prepareLoad(context, textLoader, tempPdf, true)) {
                lastPageIndex = textLoader.getPageCount();
            } else {
                // loading failed. Show the message and abort
                if( closePDFWhenDone ) {
                    AppUtils.showMessageDialog(context,
                            context.getString(StringResourceIds.text_document_failed, newFilePath));
                }
                return false;
            }
        } else {
            // For any other type lastPageIndex is 0, so the check below treats every range as out
            // of bounds and the range becomes "1-0".
            lastPageIndex = 0;
        }

        firstPageIndex = song.getSongStartPage(tempPdf);

        // find the highest page referenced by the page range
        int highestPageIndex = 0;
        // The highest source index is taken from the handle's own pages, counted from 0.
        for (int i = 0; i < tempPdf.getPageCount(); i++) {
            int prevIndex = tempPdf.getPageRotation(i);
            if (prevIndex > highestPageIndex) {
                highestPageIndex = prevIndex;
            }
        }

        String filePath = tempPdf.getFilePath();
        final int oldTotalPages = tempPdf.getPageCount();
        // True only when the range refers to a source page the file no longer has, e.g. indexes up
        // to 11 against a 10-page file. A file that grew keeps its range, so the page list is left
        // as it is.
        final boolean pageCountChanged = highestPageIndex >= lastPageIndex;
        File f = new File(filePath);
        // use all the pages when the range refers to pages beyond the document
        String pageRanges = pageCountChanged ? "1-" + lastPageIndex : tempPdf.getPageCache().toString();
        // newPdf carries fresh size and modification time from disk; the no-change path below
        // writes these back onto tempPdf's stats.
        PdfHandle newPdf = new PdfHandle(tempPdf.getFilePath(), 1, tempPdf.getFileType(), pageRanges, f.length(), f.lastModified());
        if( tempPdf.getFileType() == 2 ||
                tempPdf.getFileType() == 3) {
            // we need to keep track of the bookmarks
            newPdf.setBookmarks(tempPdf.getBookmarks());
            // The display settings object is carried over and its leftMargin refreshed from the
            // detected encoding; a detection error leaves the old value.
            try {
                String chordMetadata = EncodingDetector.detectEncoding(newPdf.getFilePath());
                if (chordMetadata != null) {
                    newPdf.getBookmarks().leftMargin = ChordSettings.getEncodingIndex(chordMetadata);
                }
            } catch(Exception e) {
                // fail gracefully
            }
        }
        final int idx = song.songs.indexOf(tempPdf);
        // A handle no longer in the song aborts the update after closing its document; nothing in
        // the song has been changed yet.
        if (idx < 0) {
            // error condition. Abort
            if (tempPdf.isOpen()) {
                PdfDocumentHandle.closeDocument(tempPdf);
            }

            return false;
        }
        newPdf.setPath(options.name);
        // newPdf takes tempPdf's open document instead of opening the file again.
        newPdf.setDocument(tempPdf.getDocument());

        final int newTotalPages = newPdf.getPageCount();
        final int firstPageNewIndex = firstPageIndex + newTotalPages;
        // regenerateAll starts as pageCountChanged and is also set by any crop clamp below.
        boolean regenerateAll = pageCountChanged;
        if (pageCountChanged) {
            // Mirrors the page, order and highlight adjustment in reloadPages, with oldTotalPages
            // and newPdf in place of totalPages and tempPdf; the examples there apply here too.
            int pageDiff = newPdf.getPageCount() - oldTotalPages;
            if (pageDiff != 0) {
                song.totalPages = song.totalPages + pageDiff;
                // Need to delete the required pages
                if (oldTotalPages > newPdf.getPageCount()) {
                    for (int i = firstPageNewIndex; i < firstPageIndex + oldTotalPages; i++) {
                        PageSettings page = song.pages.get(firstPageNewIndex);
                        if (page.annotations != null) {
                            database.deleteAnnotationLayers(page.annotations);
                        }
                        song.pages.remove(firstPageNewIndex);
                    }
                } else {
                    // Now add some
                    for (int i = oldTotalPages; i < oldTotalPages + pageDiff; i++) {
                        PageSettings page = new PageSettings(i, i + firstPageIndex);
                        page.crop = new Rect(0, 0, 0, 0);
                        page.annotations = new AnnotationLayers();
                        page.pdf = newPdf;
                        page.sortIndex = idx;
                        song.pages.add(i + firstPageIndex, page);
                    }
                }
                // Update all of the page order positions
                int shiftPageIndex = song.pages.size();
                for (int i = firstPageNewIndex; i < shiftPageIndex; i++) {
                    PageSettings pageSettings = song.pages.get(i);
                    pageSettings.y = pageSettings.y + pageDiff;
                    if (pageSettings.listEntry != null) {
                        pageSettings.listEntry.order = pageSettings.listEntry.order + pageDiff;
                    }
                }
                // And update the highlights
                int highlightsSize = song.highlights.size();
                for (int i = 0; i < highlightsSize; i++) {
                    PageTransform ht = song.highlights.get(i);
                    if (oldTotalPages > newPdf.getPageCount()) {
                        if (ht.mode >= firstPageNewIndex && ht.mode < firstPageIndex + oldTotalPages) {
                            song.highlights.remove(i);
                            i--;
                            highlightsSize--;
                            continue;
                        }
                        if (ht.index >= firstPageNewIndex && ht.index < firstPageIndex + oldTotalPages) {
                            song.highlights.remove(i);
                            i--;
                            highlightsSize--;
                            continue;
                        }
                    }
                    if (ht.mode >= firstPageIndex + oldTotalPages) {
                        ht.mode = (ht.mode + pageDiff);
                    }
                    if (ht.index >= firstPageIndex + oldTotalPages) {
                        ht.index = (ht.index + pageDiff);
                    }
                }
            }
        }

        // DocumentLoader measures each page so its crop can be checked against the current page
        // size.
        DocumentLoader dl = new DocumentLoader(context);
        // Alright, now just do a comparison
        for (int i = firstPageIndex; i < firstPageNewIndex; i++) {
            PageSettings pageSettings = song.getPage(i);
            if( pageSettings==null ) {
                continue;
            }

            // Only pages with a crop are checked, and only while newPdf reports loaded; a null
            // size skips the page.
            if( newPdf.isLoaded() && pageSettings.hasCrop() ) {
                PointF pointF = dl.getPageSize(pageSettings, 0, 0, false);
                if( pointF!=null ) {
                    // check the image bounds
                    int width = (int)pointF.x;
                    int height = (int)pointF.y;
                    Rect area = pageSettings.crop;
                    boolean needsRegeneration = false;
                    // Each crop edge is pulled back inside the page, changing the crop rect in
                    // place. A left or top edge within 2 pixels of the far side resets to 0, and a
                    // right or bottom edge past the last pixel is clamped to it. For example, with
                    // width 600 a left of 599 becomes 0 and a right of 700 becomes 599.
                    if( area.left>=width-2 ) {
                        area.left = 0;
                        needsRegeneration = true;
                    }
                    if( area.right>width-1 ) {
                        area.right = width-1;
                        needsRegeneration = true;
                    }
                    if( area.top>=height-2 ) {
                        area.top = 0;
                        needsRegeneration = true;
                    }
                    if( area.bottom>height-1 ) {
                        area.bottom = height-1;
                        needsRegeneration = true;
                    }
                    regenerateAll = regenerateAll || needsRegeneration;
                }
            }
        }

        if (regenerateAll) {
            // Only when something changed does the song switch to newPdf, and each of this file's
            // pages is repointed to it.
            song.songs.set(idx, newPdf);
            for (int i = firstPageIndex; i < firstPageNewIndex; i++) {
                PageSettings page = song.getPage(i);
                if( page!=null ) {
                    page.pdf = newPdf;
                }
            }
        } else {
            // need to update the cache
            database.saveFileStats(tempPdf, newPdf.getFileSize(), newPdf.getLastModified());
        }

        // Files and crops are saved only for a replaced handle. touchSong runs only after
        // saveCrops succeeds, and a failure is reported only when context is set.
        if( database!=null && regenerateAll ) {
            database.saveSongFiles(song, false, false);
            if( !database.saveCrops(song) ) {
                if (context != null) {
                    AppUtils.postMessageDialog(uiHandler, context,
                            context.getString(StringResourceIds.song_update_db_fail));
                }
            } else {
                // notify the database that the song changed after the copy
                database.touchSong(song);
            }
        }

        // The document opened or attached for tempPdf is closed before returning.
        if( tempPdf.isOpen() ) {
            PdfDocumentHandle.closeDocument(tempPdf);
        }

        // A refresh is posted only when this song is on screen, the controller reports busy and
        // the handle was replaced.
        final boolean needsRefresh = songSelected && settingsController.isBusy() && regenerateAll;
        if( needsRefresh ) {
            uiHandler.post(() -> {
                settingsController.refreshRender(false);
                settingsController.refreshScroll();
            });
        }

        return regenerateAll;
    }
}
