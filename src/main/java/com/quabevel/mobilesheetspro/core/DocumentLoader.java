/*
 * Opens PDF documents through two rendering libraries, records the outcome on each file handle,
 * and sizes the libraries' document limits and page caches. loadDocument and loadRender follow the
 * same flow: they turn a bare internal-storage name into an absolute path, queue callers while a
 * password prompt for that path is outstanding, and open or reuse the document. On a -1 result
 * they show a password dialog, either at once or posted to the main thread through
 * retryWithPassword; loadRender does this only when the entry needs a password. The dialog calls
 * back onSubmit or onCancel, which fire every queued callback for the path and then drop the
 * queue. configureCache derives how many documents may stay open from a setlist, and
 * trimSampleSize lowers that count until each one gets enough of the memory budget.
 */
package com.quabevel.mobilesheetspro.core;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;

import com.radaee.pdf.Document;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderHandle;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.PasswordDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;

public class DocumentLoader implements PasswordDialog.PasswordListener {
    /**
     * One caller waiting on a document path; the request id stops the same caller from being
     * queued twice for one path.
     */
    public class PendingRequest {
        ResultCallback callback;
        int requestId;
    }

    /**
     * Called with the caller's request id once the password dialog for its document is cancelled,
     * or is submitted with a password that opens it.
     */
    public interface ResultCallback {
        void onResult(int requestId);
    }

    /**
     * Notified from the password dialog handlers: opened after a submitted password loads the
     * document, closed when the prompt is cancelled.
     */
    public interface DocumentListener {
        void onDocumentOpened(PdfHandle entry, Song item);
        void onDocumentClosed(PdfHandle entry, Song item);
    }

    WeakReference<Context> contextRef;
    /**
     * Number of documents the libraries may keep open at once; configureCache recomputes it and
     * trimSampleSize may then lower it.
     */
    int sampleSize = 10;
    /**
     * Bytes shared among the open documents' page caches; trimSampleSize divides it by sampleSize.
     */
    int memoryBudget = 0;
    boolean cachePages = false;
    DocumentListener listener = null;
    /**
     * Keyed by absolute file path. A list is added when a password prompt is raised for a call
     * that has a callback, and removed when that dialog is cancelled, when a password succeeds, or
     * by clearPending. Every access locks the map itself.
     */
    final HashMap<String, LinkedList<PendingRequest>> pendingRequests = new HashMap<>();
    /**
     * Tied to the main looper so that loads running off the UI thread can post their password
     * prompt to it.
     */
    Handler handler;
    /**
     * Null when built with the one-argument constructor; it is used for error reporting and
     * database access.
     */
    final CoreApplication app;

    public DocumentLoader(Context context) {
        // Leaves listener and app null, so any path that reports an error or saves a password
        // needs the three-argument constructor.
        this(null, null, context);
    }

    public DocumentLoader(DocumentListener listener, CoreApplication app, Context context) {
        this.listener = listener;
        this.app = app;
        // Held weakly so the loader does not keep the context alive; methods return early once it
        // has been collected.
        contextRef = new WeakReference<>(context);
        handler = new Handler(context.getMainLooper());

        // half of the maximum heap is available for cached pages
        memoryBudget = (int)(Runtime.getRuntime().maxMemory() * 0.5);
    }

    /**
     * Drops every queued request without calling its callback.
     */
    public void clearPending() {
        synchronized (pendingRequests) {
            pendingRequests.clear();
        }
    }

    /**
     * Returns the opened document, or null when the context is gone, the file is missing, the path
     * is queued behind an outstanding prompt, a password is needed, or opening reports a negative
     * code. On success the entry holds the document; otherwise its status holds -4 (waiting for a
     * password) or the failure code. retry chooses between showing the dialog now and posting the
     * prompt to the main thread.
     */
    public Document loadDocument(PdfHandle entry, Song item, String password, boolean retry, boolean savePassword, ResultCallback callback, int requestId) {
        Context context = contextRef.get();
        if(context == null) {
            return null;
        }

        String filePath = entry.getFilePath();

        // files in internal storage are stored by name only
        if(entry.getSourceType() == 0 && !filePath.contains("/")) {
            // For example, a stored name such as "a.pdf" is resolved through getFileStreamPath to
            // the app's private files directory.
            final File f = context.getFileStreamPath(filePath);
            filePath = f.getAbsolutePath();
        }
        // Stays 0 when a document the library already has open is reused, so a reused document
        // counts as success.
        int success = 0;

        // we need to queue any requests that we do while the document is already loading
        if(callback != null) {
            synchronized (pendingRequests) {
                LinkedList<PendingRequest> requests = pendingRequests.get(filePath);
                // A list for this path means a prompt is already outstanding. The caller is
                // appended unless its id is already queued, and the entry is marked -4 instead of
                // opening the file a second time.
                if(requests != null) {
                    boolean addCall = true;
                    for(PendingRequest pr : requests) {
                        if(pr.requestId == requestId) {
                            addCall = false;
                            break;
                        }
                    }
                    if(addCall) {
                        PendingRequest request = new PendingRequest();
                        request.requestId = requestId;
                        request.callback = callback;
                        requests.add(request);
                    }
                    entry.setDocumentStatus(-4);
                    return null;
                }
            }
        }

        final File pdfFile = new File(filePath);
        if(!pdfFile.exists()) {
            // A missing file returns null without changing the entry's status.
            return null;
        }
        Document doc = null;
        try {
            // Reuses a document the library already has open for this path before creating a new
            // one.
            doc = PdfLibrary.getOpenDocument(filePath);
            if(doc == null) {
                doc = new Document();
                success = PdfLibrary.openDocument(contextRef.get(), doc, filePath, password, cachePages);
            }
        } catch (Exception ex) {
            app.reportError(ex);
            success = -1;
        } catch (ExceptionInInitializerError | UnsatisfiedLinkError e) {
            app.reportError(null);
            success = -1;
            onOpenFailed();
        }

        // if we need to prompt for a password
        if(success == -1) {
            entry.setDocumentStatus(-4);
            if(retry) {
                // password must be non-null. Its length tells the dialog whether a password was
                // already tried.
                PasswordDialog dialog = new PasswordDialog(context, this, entry, true, password.length() > 0, item);
                dialog.show();
            } else {
                // need to throw this onto the UI thread to prompt for a password
                Bundle b = new Bundle();
                b.putBoolean("retry", password.length() > 0);
                // The bundle carries only ids, so retryWithPassword can look the song and file up
                // again on the main thread; item must be non-null on this path.
                b.putInt("songId", item.index);
                b.putInt("fileId", entry.getCurrentPage());
                handler.post(() -> retryWithPassword(b));
            }

            if(callback != null) {
                synchronized (pendingRequests) {
                    // Starts a new queue for the path, replacing any earlier one, so later calls
                    // with callbacks wait for this prompt.
                    LinkedList<PendingRequest> requests = new LinkedList<>();
                    PendingRequest request = new PendingRequest();
                    request.requestId = requestId;
                    request.callback = callback;
                    requests.add(request);
                    pendingRequests.put(filePath, requests);
                }
            }
            return null;
        }

        if(success >= 0) {
            entry.setDocument(doc);
        } else {
            // Negative codes other than -1 are kept as the entry's status, and null is returned
            // below.
            entry.setDocumentStatus(success);
        }

        // A password is stored only when it is non-empty and differs from the one already kept. A
        // song with a database index has it saved and the song touched; an unsaved song (negative
        // index) keeps it on the entry through setPath, which getPageCount later passes back as
        // the password.
        if(savePassword && password.length() > 0 && item != null && !password.equals(entry.getPath())) {
            if(item.index >= 0) {
                app.database.savePassword(entry, password);
                app.database.touchSong(item);
            } else {
                entry.setPath(password);
            }
        }

        if(success >= 0) {
            return doc;
        } else {
            return null;
        }
    }

    /**
     * Runs on the main thread from the posted message. It finds the song by id and the file whose
     * getCurrentPage matches the stored fileId, then shows the dialog, and returns quietly if any
     * lookup fails or the context is gone.
     */
    public void retryWithPassword(Bundle data) {
        // nothing to look up without a database
        if(app.database == null)
            return;

        boolean retry = data.getBoolean("retry");
        int idx = data.getInt("songId");
        int fileIdx = data.getInt("fileId");
        Song item = app.database.getSongById(idx);
        if(item == null)
            return;
        PdfHandle entry = null;
        for(PdfHandle e : item.songs) {
            if(e.getCurrentPage() == fileIdx) {
                entry = e;
                break;
            }
        }
        if(entry == null)
            return;

        Context context = contextRef.get();
        if(context != null) {
            PasswordDialog dialog = new PasswordDialog(context, this, entry, true, retry, item);
            dialog.show();
        }
    }

    public void setListener(DocumentListener listener) {
        this.listener = listener;
    }

    public boolean getCachePages() {
        return cachePages;
    }

    @Override
    public void onCancel(PasswordDialog dialog) {
        if(listener != null) {
            listener.onDocumentClosed(dialog.getEntry(), dialog.getItem());
        }

        synchronized(pendingRequests) {
            String filePath = dialog.getEntry().getFilePath();
            LinkedList<PendingRequest> requests = pendingRequests.get(filePath);
            if(requests != null) {
                for(PendingRequest pr : requests) {
                    pr.callback.onResult(pr.requestId);
                }
                pendingRequests.remove(filePath);
            }
        }
    }

    @Override
    public void onSubmit(PasswordDialog dialog) {
        boolean isValid = false;
        boolean needPassword = dialog.getEntry().passwordInfo.getNeedPassword();

        if(needPassword) {
            PdfRenderHandle doc = loadRender(dialog.getEntry(), dialog.getItem(), dialog.getPassword(), true, dialog.isSavePassword(), null, 0);
            if(doc != null) {
                dialog.getEntry().setRenderDocument(doc);
                isValid = true;
            }
        } else {
            Document doc = loadDocument(dialog.getEntry(), dialog.getItem(), dialog.getPassword(), true, dialog.isSavePassword(), null, 0);
            if(doc != null) {
                dialog.getEntry().setDocument(doc);
                isValid = true;
            }
        }

        if(isValid) {
            if(listener != null) {
                listener.onDocumentOpened(dialog.getEntry(), dialog.getItem());
            }

            synchronized(pendingRequests) {
                String filePath = dialog.getEntry().getFilePath();
                LinkedList<PendingRequest> requests = pendingRequests.get(filePath);
                if(requests != null) {
                    for(PendingRequest pr : requests) {
                        pr.callback.onResult(pr.requestId);
                    }
                    pendingRequests.remove(filePath);
                }
            }
        }
    }

    /**
     * Returns the page count, loading the document on demand with the entry's stored password when
     * an item is given. It gives -1 for failures and unknown types, 1 for images, and the entry's
     * own count for text, ChordPro and locked sources.
     */
    public int getPageCount(Song item, PdfHandle entry, boolean usePdfium) {
        int maxPageCount = -1;
        if(entry.isPdf()) {
            // -2 means the document is still waiting to be loaded
            if(!usePdfium) {
                Document doc = entry.getDocument();
                if(doc == null && item != null) {
                    // retry=true makes a locked file show its password dialog directly.
                    doc = loadDocument(entry, item, entry.getPath(), true, false, null, 0);
                }
                if (doc == null) {
                    // For example, a status of -4 gives -2 and any other status gives -1.
                    maxPageCount = entry.getDocumentStatus() != -4 ? -1 : -2;
                } else {
                    maxPageCount = doc.c();
                }
            } else {
                PdfRenderHandle doc = entry.getRenderDocument();
                if(doc == null && item != null) {
                    doc = loadRender(entry, item, entry.getPath(), true, false, null, 0);
                }
                if (doc == null) {
                    maxPageCount = entry.getRenderStatus() != -4 ? -1 : -2;
                } else {
                    entry.setRenderDocument(doc);
                    maxPageCount = PdfRenderLibrary.getPageCount(entry);
                }
            }
        } else if(entry.getFileType() == 0) {
            maxPageCount = 1;
        } else if(entry.isTextFile() || entry.isChordProFile() || entry.isLockedSource()) {
            maxPageCount = entry.getPageCount();
        }

        return maxPageCount;
    }

    /**
     * Estimates the most PDF files that appear within any run of conflictDistance consecutive
     * setlist pages, by walking pages in order and tracking which file each page belongs to. A
     * distance of 3 or less gives 1, and the result is capped at 10.
     */
    private int computeConcurrency(Setlist set, int conflictDistance) {
        // first, set up a virtual map of the system with current documents
        if(conflictDistance <= 3) {
            return 1;
        }

        // songMap is a window of conflictDistance songs that shifts left each step; fileMap
        // records the file at each setlist page position.
        Song[] songMap = new Song[conflictDistance];
        PdfHandle[] fileMap = new PdfHandle[set.totalLength];
        songMap[0] = set.getSongAt(0);
        Song item = songMap[0];
        if(item.songs.size() == 0 || set.totalLength == 0) {
            return 1;
        }
        fileMap[0] = item.songs.get(0);
        PdfHandle entry = fileMap[0];
        // The first file counts as one open document if it is a PDF.
        int currentCount = entry.isPdf() ? 1 : 0;
        int maxConcurrent = currentCount;
        int curFile = 0;
        int curSong = 0;
        int curPage = 1;
        for(int x = 1; x < Math.min(conflictDistance, set.totalLength); x++) {
            // Once curPage reaches the file's page count, moves on to the song's next file, or to
            // the first file of the next song; each new PDF file raises the count.
            if (item != null && curPage >= entry.getPageCount()) {
                // advance to next song
                curFile++;
                if (curFile >= item.songs.size()) {
                    curSong++;
                    item = set.getSongAt(curSong);
                    if(item != null && item.songs.size() > 0) {
                        entry = item.songs.get(0);
                        if (entry.isPdf()) {
                            ++maxConcurrent;
                        }
                    }
                    curFile = 0;
                    // Reset to 0 and then raised below, so a new file's first position counts as
                    // page 1. For example, a 2-page file A followed by file B puts A at positions
                    // 0 and 1 and B at position 2.
                    curPage = 0;
                } else {
                    entry = item.songs.get(curFile);
                    if (entry.isPdf()) {
                        ++maxConcurrent;
                    }
                    curPage = 0;
                }
            }
            fileMap[x] = entry;
            songMap[x] = item;
            ++curPage;
        }

        // The first window now holds maxConcurrent PDF files, which is the starting count for the
        // sliding pass.
        currentCount = maxConcurrent;

        // now complete the search throughout the set
        for(int x = conflictDistance; x < set.totalLength; x++) {
            // The file leaving the window is counted out only at its last page in the window, that
            // is, when the next position holds a different file.
            if(fileMap[x - conflictDistance] != fileMap[(x - conflictDistance) + 1] && fileMap[x - conflictDistance].isPdf()) {
                --currentCount;
            }

            System.arraycopy(songMap, 1, songMap, 0, conflictDistance - 1);
            if (item != null && curPage >= entry.getPageCount()) {
                // advance to next song
                curFile++;
                if (curFile >= item.songs.size()) {
                    curSong++;
                    item = set.getSongAt(curSong);
                    if(item != null && item.songs.size() > 0) {
                        entry = item.songs.get(0);
                        // Because of short-circuit evaluation, the count rises only for a PDF, and
                        // the maximum follows it.
                        if (entry.isPdf() && ++currentCount > maxConcurrent) {
                            maxConcurrent = currentCount;
                        }
                    }
                    curFile = 0;
                    curPage = 0;
                } else {
                    entry = item.songs.get(curFile);
                    if (entry.isPdf() && ++currentCount > maxConcurrent) {
                        maxConcurrent = currentCount;
                    }
                    curPage = 0;
                }
            }
            fileMap[x] = entry;

            songMap[conflictDistance - 1] = item;
            ++curPage;
        }

        return Math.min(maxConcurrent, 10);
    }

    /**
     * Returns the size of page settings.x for display, or null when the settings, context or
     * needed document is missing, or the file type is unknown. Images and text swap width and
     * height for 90 or 270 degree rotations; for PDFs the library applies both rotations.
     */
    public PointF getPageSize(PageSettings settings, int imageWidth, int imageHeight, boolean usePdfium) {
        Context context = contextRef.get();
        if(settings == null || context == null)
            return null;

        Document doc = settings.pdf.getDocument();
        PdfRenderHandle renderCtx = settings.pdf.getRenderDocument();
        if(settings.pdf.isPdf()) {
            if(!usePdfium && doc == null) {
                return null;
            } else if(usePdfium && renderCtx == null) {
                return null;
            }
        }

        PointF p = new PointF();
        if(settings.pdf.isPdf()) {
            int pageRotation = settings.pdf.getPageRotation(settings.x);
            if(usePdfium) {
                p.x = PdfRenderLibrary.getPageWidth(settings.pdf, pageRotation, settings.rotation);
                p.y = PdfRenderLibrary.getPageHeight(settings.pdf, pageRotation, settings.rotation);
            } else {
                PdfLibrary.getPageSize(doc, p, pageRotation, settings.rotation);
            }
        } else if(settings.pdf.getFileType() == 0) {
            String filePath = settings.pdf.getFilePath();
            // Bare names resolve to internal storage, as in loadDocument.
            if(!filePath.contains("/")) {
                final File f = context.getFileStreamPath(filePath);
                filePath = f.getAbsolutePath();
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Reads only the dimensions without allocating a bitmap. If decoding fails they stay
            // -1 and the returned point stays at 0,0.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opts);
            if(opts.outHeight != -1 && opts.outWidth != -1) {
                if(settings.rotation != 90 && settings.rotation != 270) {
                    p.x = opts.outWidth;
                    p.y = opts.outHeight;
                } else {
                    p.x = opts.outHeight;
                    p.y = opts.outWidth;
                }
            }
        } else if(settings.pdf.isTextFile() || settings.pdf.isChordProFile()) {
            // Text and ChordPro pages take the caller's image size.
            if(settings.rotation == 90 || settings.rotation == 270) {
                p.x = imageHeight;
                p.y = imageWidth;
            } else {
                p.x = imageWidth;
                p.y = imageHeight;
            }
        } else if(settings.pdf.isLockedSource()) {
            // Locked sources use a fixed 1800 by 2400 size.
            p.x = 1800;
            p.y = 2400;
        } else {
            return null;
        }

        return p;
    }

    /**
     * Sets the open-document limit on both libraries: 10 for a single-song set, otherwise
     * computeConcurrency with renderLimit as the window, never below 1. A missing native library
     * marks the render library as not loaded. trimSampleSize then fits the limit to the memory
     * budget.
     */
    public void configureCache(Setlist set, int renderLimit) {

        sampleSize = 10;
        if (set.songs.size() > 1) {
            sampleSize = computeConcurrency(set, renderLimit);
            if (sampleSize < 1) {
                sampleSize = 1;
            }
        }

        try {
            PdfLibrary.setMaxOpenDocuments(sampleSize);
            PdfRenderLibrary.setMaxOpenDocuments(sampleSize);
        } catch (Exception | ExceptionInInitializerError ignored) {
        } catch (UnsatisfiedLinkError ignored) {
            PdfRenderLibrary.libraryLoaded = false;
        }
        trimSampleSize();
    }

    public void setCachePages(boolean enabled) {
        cachePages = enabled;
    }

    /**
     * Recursively lowers the limit by one while each document's share would fall under 16 MB,
     * updating both libraries each time, and finally hands the share to the render library as its
     * cache size. For example, a 134217728-byte budget with a limit of 10 gives 13421772, so the
     * limit drops to 9 (14913080), then to 8, where 16777216 is not less than 16 MB and becomes
     * the cache size.
     */
    private void trimSampleSize() {
        if(sampleSize <= 0) {
            return;
        }

        int maxSize = memoryBudget / sampleSize;
        // keep at least 16 MB of cache per document
        if(maxSize < 16777216 && sampleSize > 1) {
            sampleSize--;
            try {
                PdfRenderLibrary.setMaxOpenDocuments(sampleSize);
            } catch (Exception | ExceptionInInitializerError ignored) {
            } catch (UnsatisfiedLinkError ignored) {
                PdfRenderLibrary.libraryLoaded = false;
            }
            PdfLibrary.setMaxOpenDocuments(sampleSize);
            trimSampleSize();
        } else {
            try {
                PdfRenderLibrary.setCacheSize(maxSize);
            } catch (Exception ignored) {
            } catch (ExceptionInInitializerError | UnsatisfiedLinkError ignored) {
                PdfRenderLibrary.libraryLoaded = false;
            }
        }
    }

    /**
     * Called from both loaders when opening throws ExceptionInInitializerError or
     * UnsatisfiedLinkError.
     */
    public void onOpenFailed() {
        // do nothing by default
    }

    /**
     * Same flow as loadDocument, but against the render library and the entry's render status. A
     * handle the library already has open supplies its handle field as the result code. A -1 code
     * raises the password prompt only when the entry's password info says a password is needed;
     * otherwise -1 is stored as the render status.
     */
    public PdfRenderHandle loadRender(PdfHandle entry, Song item, String password, boolean retry, boolean savePassword,
                                      ResultCallback callback, int requestId) {
        Context context = contextRef.get();
        if(context == null) {
            return null;
        }

        String filePath = entry.getFilePath();

        // files in internal storage are stored by name only
        if(entry.getSourceType() == 0 && !filePath.contains("/")) {
            final File f = context.getFileStreamPath(filePath);
            filePath = f.getAbsolutePath();
        }

        // we need to queue any requests that we do while the document is already loading
        if(callback != null) {
            synchronized (pendingRequests) {
                LinkedList<PendingRequest> requests = pendingRequests.get(filePath);
                if(requests != null) {
                    boolean addCall = true;
                    for(PendingRequest pr : requests) {
                        if(pr.requestId == requestId) {
                            addCall = false;
                            break;
                        }
                    }
                    if(addCall) {
                        PendingRequest request = new PendingRequest();
                        request.requestId = requestId;
                        request.callback = callback;
                        requests.add(request);
                    }
                    // Marks the render status, not the document status, as waiting for a password.
                    entry.setRenderStatus(-4);
                    return null;
                }
            }
        }

        final File pdfFile = new File(filePath);
        if(!pdfFile.exists()) {
            return null;
        }
        PdfRenderHandle doc = null;
        int success = 0;
        try {
            doc = PdfRenderLibrary.getOpenDocument(filePath);
            if(doc == null) {
                doc = new PdfRenderHandle();
                success = PdfRenderLibrary.openDocument(contextRef.get(), doc, filePath, true, entry.passwordInfo, password, getCachePages());
            } else {
                success = doc.handle;
            }
        } catch (Exception ex) {
            app.reportError(ex);
            success = -1;
        } catch (ExceptionInInitializerError | UnsatisfiedLinkError e) {
            app.reportError(null);
            success = -1;
            onOpenFailed();
        }

        // if we need to prompt for a password
        if(success == -1 && entry.passwordInfo.getNeedPassword()) {
            entry.setRenderStatus(-4);
            if(retry) {
                PasswordDialog dialog = new PasswordDialog(context, this, entry, true, password.length() > 0, item);
                dialog.show();
            } else {
                // need to throw this onto the UI thread to prompt for a password
                Bundle b = new Bundle();
                b.putBoolean("retry", password.length() > 0);
                // item must be non-null here, as in loadDocument.
                b.putInt("songId", item.index);
                b.putInt("fileId", entry.getCurrentPage());
                handler.post(() -> retryWithPassword(b));
            }

            if(callback != null) {
                synchronized (pendingRequests) {
                    LinkedList<PendingRequest> requests = new LinkedList<>();
                    PendingRequest request = new PendingRequest();
                    request.requestId = requestId;
                    request.callback = callback;
                    requests.add(request);
                    pendingRequests.put(filePath, requests);
                }
            }
            return null;
        }

        if(success >= 0) {
            entry.setRenderDocument(doc);
        } else {
            entry.setRenderStatus(success);
        }

        // Same password-saving rule as in loadDocument.
        if(savePassword && password.length() > 0 && item != null && !password.equals(entry.getPath())) {
            if(item.index >= 0) {
                app.database.savePassword(entry, password);
                app.database.touchSong(item);
            } else {
                entry.setPath(password);
            }
        }

        if(success >= 0) {
            return doc;
        } else {
            return null;
        }
    }
}
