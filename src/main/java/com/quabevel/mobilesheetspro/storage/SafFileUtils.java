package com.quabevel.mobilesheetspro.storage;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.quabevel.mobilesheetspro.export.DocumentFileWrapper;
import com.quabevel.mobilesheetspro.settings.StorageSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Centralises SD-card file I/O that must fall back to the Storage Access Framework
 * when direct java.io.File access is denied.
 *
 * The SAF fallbacks are gated by DeviceCapabilities.isSafAvailable().
 */
public class SafFileUtils {

    // -----------------------------------------------------------------------
    // Core detection
    // -----------------------------------------------------------------------

    /**
     * Returns true when the given File should be accessed via SAF because
     * it lives under the currently-selected SD-card URI.
     */
    public static boolean isSafFile(File file) {
        // False unless SAF is available, the SD-card URI is enabled and a document has been
        // chosen. After that, the decision is only a prefix match on the absolute path.
        if (!DeviceCapabilities.isSafAvailable()
                || !StorageSettings.useSdCardUri
                || StorageSettings.sdCardDocument == null)
            return false;
        String root = StorageSettings.sdCardRoot;
        return file.getAbsolutePath().startsWith(root);
    }

    /**
     * Returns true when the given path string should be accessed via SAF
     * because it lives under the currently-selected SD-card URI.
     */
    public static boolean isSafPath(String path) {
        if (!DeviceCapabilities.isSafAvailable()
                || !StorageSettings.useSdCardUri
                || StorageSettings.sdCardDocument == null)
            return false;
        // This uses the same gate as isSafFile, but matches the raw string without making it
        // absolute.
        return path.startsWith(StorageSettings.sdCardRoot);
    }

    // -----------------------------------------------------------------------
    // Write-test helpers
    // -----------------------------------------------------------------------

    /**
     * Tests whether the directory exists and is writable.
     * <li>A temporary file is created in the given directory (or the parent directory if a file is given) and removed again.
     * <li>If direct file access fails, the test file is created through the given document tree.
     *
     * @param dir            {@link File} object of the directory to be tested, may be null
     * @param statusOut      Optional. A mutable array whose first element is set to true when the test was done through the document tree.
     * @param docDir         document tree root of the storage
     * @param sdCardRootPath absolute path of the document tree root
     *
     * @return True if the dir exists and writable, false otherwise
     */
    public static boolean checkDirectoryWritable(File dir, boolean[] statusOut, DocumentFile docDir, String sdCardRootPath) {
        // statusOut is reset first so it reads false on every early return.
        if (statusOut != null) {
            statusOut[0] = false;
        }
        if (dir == null) {
            return false;
        }

        if (!dir.exists())
            return false;

        // When a file is passed, its parent directory is tested instead.
        if (!dir.isDirectory()) {
            dir = dir.getParentFile();
            if (dir == null || !dir.isDirectory())
                return false;
        }

        // find a non-existing file
        int i = 0;
        File file;
        // Numbered names are tried until one is unused. For example, if MobileSheetsProDummyFile1
        // exists, MobileSheetsProDummyFile2 is tried. The probe never touches an existing file.
        do {
            i++;
            String fileName = "MobileSheetsProDummyFile" + i;
            file = new File(dir, fileName);
        } while (file.exists());

        // Because the chosen file does not exist, isFileWritable creates it and deletes it again.
        if (!isFileWritable(file)) {
            // fall back to creating the test file through the document tree
            DocumentFile f;
            try {
                // Missing intermediate directories are not created, but the target is. The
                // directory itself must therefore already be present in the tree.
                f = resolveDocumentFile(file, false, false, true, docDir, sdCardRootPath);
            } catch (Exception e) {
                return false;
            }
            if (f == null) {
                return false;
            }
            // Success needs both f.exists() and the file being visible through java.io.File.
            boolean isCreated = f.exists() && file.exists();
            // f.delete() runs whatever the outcome, before returning.
            f.delete();
            // statusOut is set to true whenever the document tree was used, even when that test
            // failed.
            if (statusOut != null) {
                statusOut[0] = true;
            }
            return isCreated;
        }

        return true;
    }

    /**
     * Tests whether the specified file is writable or not.
     * <p>If the file does not exist yet, an empty one will be created thus the specified parent directory (if available) must be writable.</p>
     */
    public static boolean isFileWritable(File file) {
        // This must be read before opening, because the append-mode open creates a missing file.
        // Only a file created here is deleted afterwards.
        boolean existed = file.exists();
        FileOutputStream out;

        try {
            // Append mode leaves an existing file's contents untouched.
            out = new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            return false;
        }

        try {
            out.close();
        } catch (IOException e) {
            // ignore exception
        }

        // canWrite is checked after the open succeeded and the stream was closed.
        boolean writable = file.canWrite();
        if (!existed) {
            file.delete();
        }

        return writable;
    }

    // -----------------------------------------------------------------------
    // openOutputStream helpers
    // -----------------------------------------------------------------------

    /**
     * Opens an OutputStream for the given File.
     * Falls back to the SAF SD-card URI when direct write is denied.
     * Creates the file if it does not exist (overwrite=false).
     */
    public static OutputStream openFileOutputStream(Context context, File file) throws FileNotFoundException {
        try {
            // append=false truncates an existing file.
            return new FileOutputStream(file, false);
        } catch (FileNotFoundException e) {
            // The fallback only applies to files under the SD-card root. Anything else rethrows
            // the original exception, so callers see the direct-access error.
            if (!DeviceCapabilities.isSafAvailable() || !isSafFile(file))
                throw e;

            // Missing parent directories and the file itself are created in the tree.
            DocumentFile docFile = resolveDocumentFile(file, false, true, true,
                    StorageSettings.sdCardDocument, StorageSettings.sdCardRoot);
            if (docFile != null) {
                return context.getContentResolver().openOutputStream(docFile.getUri(), "wt");
            }
            throw e;
        }
    }

    /**
     * Opens an OutputStream for the given File using a wrapped DocumentFileWrapper for SAF resolution.
     */
    public static OutputStream openFileOutputStreamWrapped(Context context, File file, DocumentFileWrapper rootDocWrapper) throws FileNotFoundException {
        // A null wrapper delegates to the plain SD-card version.
        if (rootDocWrapper == null) {
            return openFileOutputStream(context, file);
        }
        try {
            return new FileOutputStream(file, false);
        } catch (FileNotFoundException e) {
            if (!DeviceCapabilities.isSafAvailable() || !isSafFile(file))
                throw e;

            // The wrapper resolution is paired with the SD-card root path, so rootDocWrapper must
            // correspond to that root.
            DocumentFileWrapper docFile = resolveDocumentWrapper(file, false, true, true, rootDocWrapper, StorageSettings.sdCardRoot);
            if (docFile != null) {
                return context.getContentResolver().openOutputStream(docFile.getUri(), "wt");
            }
            throw e;
        }
    }

    /**
     * Opens an OutputStream for the given path string.
     * Falls back to the SAF SD-card URI when direct write is denied.
     * Creates the file if it does not exist (overwrite=false).
     */
    public static OutputStream openOutputStreamByPath(Context context, String path) throws FileNotFoundException {
        try {
            return new FileOutputStream(path, false);
        } catch (FileNotFoundException e) {
            File file = new File(path);
            if (!DeviceCapabilities.isSafAvailable() || !isSafFile(file))
                throw e;

            DocumentFile docFile = resolveDocumentFile(file, false, true, true,
                    StorageSettings.sdCardDocument, StorageSettings.sdCardRoot);
            if (docFile != null) {
                return context.getContentResolver().openOutputStream(docFile.getUri(), "wt");
            }
            throw e;
        }
    }

    /**
     * Opens an OutputStream for the given path string using a wrapped DocumentFileWrapper for SAF resolution.
     */
    public static OutputStream openOutputStreamWrapped(Context context, String path, DocumentFileWrapper rootDocWrapper) throws FileNotFoundException {
        if (rootDocWrapper == null) {
            return openOutputStreamByPath(context, path);
        }
        try {
            return new FileOutputStream(path, false);
        } catch (FileNotFoundException e) {
            File file = new File(path);
            if (!DeviceCapabilities.isSafAvailable() || !isSafFile(file))
                throw e;

            DocumentFileWrapper docFile = resolveDocumentWrapper(file, false, true, true, rootDocWrapper, StorageSettings.sdCardRoot);
            if (docFile != null) {
                return context.getContentResolver().openOutputStream(docFile.getUri(), "wt");
            }
            throw e;
        }
    }

    /**
     * Opens an OutputStream for a File by first checking the given document root (for SAF writes)
     * and only falling back to direct java.io.File access when that is not possible.
     */
    public static OutputStream openOutputStreamForFile(Context context, File file,
            DocumentFile imageDocRoot, String imageFolderRootPath) throws FileNotFoundException {
        // Unlike the other openers, this tries the document tree first. If resolution returns
        // null, it falls through to direct access, which may throw.
        if (DeviceCapabilities.isSafAvailable() && imageDocRoot != null) {
            // SAF path: use the document tree for files that live under the given root
            DocumentFile docFile = resolveDocumentFile(file, false, true, true,
                    imageDocRoot, imageFolderRootPath);
            if (docFile != null) {
                return context.getContentResolver().openOutputStream(docFile.getUri(), "wt");
            }
        }
        // otherwise use direct File access
        return new FileOutputStream(file, false);
    }

    // -----------------------------------------------------------------------
    // openInputStream helpers
    // -----------------------------------------------------------------------

    /**
     * Opens an InputStream for the given File.
     * Falls back to the SAF SD-card URI when direct read is denied.
     */
    public static InputStream openFileInputStream(Context context, File file) throws FileNotFoundException {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            if (!DeviceCapabilities.isSafAvailable() || !isSafFile(file))
                throw e;

            // Read resolution creates nothing, so a file missing from the tree gives null and the
            // original exception is rethrown.
            DocumentFile docFile = resolveDocumentFile(file, false, false, false,
                    StorageSettings.sdCardDocument, StorageSettings.sdCardRoot);
            if (docFile != null) {
                return context.getContentResolver().openInputStream(docFile.getUri());
            }
            throw e;
        }
    }

    /**
     * Opens an InputStream for the given File using a wrapped DocumentFileWrapper for SAF resolution.
     */
    public static InputStream openFileInputStreamWrapped(Context context, File file, DocumentFileWrapper rootDocWrapper) throws FileNotFoundException {
        if (rootDocWrapper == null) {
            return openFileInputStream(context, file);
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            if (!DeviceCapabilities.isSafAvailable() || !isSafFile(file))
                throw e;

            DocumentFileWrapper docFile = resolveDocumentWrapper(file, false, false, false, rootDocWrapper, StorageSettings.sdCardRoot);
            if (docFile != null) {
                return context.getContentResolver().openInputStream(docFile.getUri());
            }
            throw e;
        }
    }

    /**
     * Opens an InputStream for the given path string.
     * Falls back to the SAF SD-card URI when direct read is denied.
     */
    public static InputStream openInputStreamByPath(Context context, String path) throws FileNotFoundException {
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            File file = new File(path);
            if (!DeviceCapabilities.isSafAvailable() || !isSafFile(file))
                throw e;

            DocumentFile docFile = resolveDocumentFile(file, false, false, false,
                    StorageSettings.sdCardDocument, StorageSettings.sdCardRoot);
            if (docFile != null) {
                return context.getContentResolver().openInputStream(docFile.getUri());
            }
            throw e;
        }
    }

    // -----------------------------------------------------------------------
    // Copy & delete
    // -----------------------------------------------------------------------

    /**
     * Copies source File to dest File.
     * Falls back to the SD-card document tree when direct access is denied.
     *
     * @return true on success
     */
    public static boolean copyFile(Context context, File source, File dest) {
        // The SD-card tree and root are used for both source and destination.
        return copyFileToDocument(context, source, StorageSettings.sdCardDocument,
                StorageSettings.sdCardRoot, dest, StorageSettings.sdCardDocument,
                StorageSettings.sdCardRoot);
    }

    /**
     * Copies source File to dest, writing the destination through the given document tree.
     */
    public static boolean copyDocumentFromFile(Context context, File src, File dst,
            DocumentFile docRoot, String docRootPath) {
        FileInputStream ins = null;
        OutputStream outs = null;
        try {
            // The source is only read directly, with no tree fallback. Its failure ends in false
            // through the catch.
            ins = new FileInputStream(src);

            // Without SAF, this returns false without attempting a direct write.
            if (!DeviceCapabilities.isSafAvailable()) {
                return false;
            }
            // Missing parent directories and the destination file are created in the tree.
            DocumentFile docFile = resolveDocumentFile(dst, false, true, true, docRoot, docRootPath);
            outs = (docFile != null) ? context.getContentResolver().openOutputStream(docFile.getUri(), "wt") : null;

            if (outs == null) {
                return false;
            }

            // Copies in 4096-byte chunks until read returns -1.
            byte[] buf = new byte[4096];
            int len;
            while ((len = ins.read(buf)) != -1) {
                outs.write(buf, 0, len);
            }
            return true;

        } catch (Exception e) {
            return false;
        } finally {
            try {
                ins.close();
            } catch (Exception e) {}
            try {
                outs.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Copies source to dest, resolving each path through the given document tree
     * when direct File access is denied.
     */
    public static boolean copyFileToDocument(Context context, File src, DocumentFile srcDocRoot,
            String srcDocRootPath, File dst, DocumentFile dstDocRoot, String dstDocRootPath) {

        FileInputStream ins = null;
        OutputStream outs = null;
        FileChannel inChan = null;
        FileChannel outChan = null;
        try {
            try {
                // Any exception here, not only FileNotFoundException, triggers the tree fallback
                // for the source.
                ins = new FileInputStream(src);
            } catch (Exception e) { // SecurityException or any other exception
                // try resolving via the document file tree (SD card)
                DocumentFile docFile = resolveDocumentFile(src, false, false, false, srcDocRoot, srcDocRootPath);
                if (docFile == null) {
                    return false;
                }
                ins = (FileInputStream) context.getContentResolver().openInputStream(docFile.getUri());
            }
            if (ins == null) {
                return false;
            }

            // isFileWritable leaves dst in place only if it already existed. The direct path then
            // copies with a single transferTo from position 0 over the source's size.
            if (isFileWritable(dst)) {
                FileOutputStream fos = new FileOutputStream(dst);
                outs = fos;
                inChan = ins.getChannel();
                outChan = fos.getChannel();
                inChan.transferTo(0, inChan.size(), outChan);
                return true;
            }
            // The tree is only used for the destination when a direct write was refused and SAF is
            // available.
            if (!DeviceCapabilities.isSafAvailable()) {
                return false;
            }
            // Missing parent directories and the destination file are created in the tree.
            DocumentFile docFile = resolveDocumentFile(dst, false, true, true, dstDocRoot, dstDocRootPath);
            outs = (docFile != null) ? context.getContentResolver().openOutputStream(docFile.getUri(), "wt") : null;

            if (outs == null) {
                return false;
            }

            byte[] buf = new byte[4096];
            int len;
            while ((len = ins.read(buf)) != -1) {
                outs.write(buf, 0, len);
            }
            return true;

        } catch (Exception e) {
            return false;
        } finally {
            try {
                ins.close();
            } catch (Exception e) {}
            try {
                outs.close();
            } catch (Exception e) {}
            try {
                inChan.close();
            } catch (Exception e) {}
            try {
                outChan.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Copies source to dest using wrapped DocumentFileWrappers for SAF resolution.
     * The destination is always written through its document tree.
     */
    public static boolean copyFileWrapped(Context context, File src, DocumentFileWrapper srcDocRootWrapper,
            String srcDocRootPath, File dst, DocumentFileWrapper dstDocRootWrapper, String dstDocRootPath) {

        FileInputStream ins = null;
        OutputStream outs = null;
        try {
            try {
                ins = new FileInputStream(src);
            } catch (Exception e) {
                DocumentFileWrapper docFile = resolveDocumentWrapper(src, false, false, false,
                        srcDocRootWrapper, srcDocRootPath);
                if (docFile == null) {
                    return false;
                }
                ins = (FileInputStream) context.getContentResolver().openInputStream(docFile.getUri());
            }
            if (ins == null) {
                return false;
            }

            // The destination is never written directly. Without SAF this returns false even if
            // the source opened.
            if (!DeviceCapabilities.isSafAvailable()) {
                return false;
            }
            // Missing parent directories and the destination are created in the destination tree.
            DocumentFileWrapper docFile = resolveDocumentWrapper(dst, false, true, true,
                    dstDocRootWrapper, dstDocRootPath);
            outs = (docFile != null) ? context.getContentResolver().openOutputStream(docFile.getUri(), "wt") : null;

            if (outs == null) {
                return false;
            }

            byte[] buf = new byte[4096];
            int len;
            while ((len = ins.read(buf)) != -1) {
                outs.write(buf, 0, len);
            }
            return true;

        } catch (Exception e) {
            return false;
        } finally {
            try {
                ins.close();
            } catch (Exception e) {}
            try {
                outs.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Deletes a file.
     * Falls back to the SAF SD-card URI when direct delete is denied.
     * Only allows deletion of empty folders (and won't recursively delete contents).
     *
     * @return true on success
     */
    public static boolean deleteFile(File file) {
        return deleteFileFromDocument(file, StorageSettings.sdCardDocument,
                StorageSettings.sdCardRoot);
    }

    /**
     * Deletes a file or directory via the given SAF document tree if direct deletion fails.
     * Only allows deletion of empty folders.
     *
     * @return true on success (or when the file does not exist)
     */
    public static boolean deleteFileFromDocument(File file, DocumentFile docRoot, String docRootPath) {
        // A direct delete is tried first. The tree is only consulted when it fails.
        if (file.delete())
            return true;

        if (DeviceCapabilities.isSafAvailable()) {
            try {
                DocumentFile docFile = resolveDocumentFile(file, false, false, false, docRoot,
                        docRootPath);
                if (docFile != null) {
                    if (docFile.isDirectory()) {
                        DocumentFile[] docFiles = docFile.listFiles();
                        // only allow deleting empty folders
                        if (docFiles != null && docFiles.length > 0)
                            return false;
                    }
                    // Reached for files, and for directories whose listing is null or empty.
                    return docFile.delete();

                }
                return !file.exists();
            } catch (Exception e) {
                // ignore exception
            }
        }
        // Reached when SAF is unavailable or resolution threw. Reports success if the file no
        // longer exists.
        return !file.exists();
    }

    /**
     * Deletes a file or directory via a wrapped SAF document tree if direct deletion fails.
     * Only allows deletion of empty folders.
     *
     * @return true on success (or when the file does not exist)
     */
    public static boolean deleteFileWrapped(File file, DocumentFileWrapper docRootWrapper, String docRootPath) {
        // With a null wrapper, only the SD-card root falls back to deleteFile. Other roots return
        // false without even a direct delete.
        if (docRootWrapper == null) {
            if (docRootPath.equals(StorageSettings.sdCardRoot)) {
                return deleteFile(file);
            }
            return false;
        }
        if (file.delete())
            return true;

        // Same sequence as deleteFileFromDocument, using the wrapper's tree.
        if (DeviceCapabilities.isSafAvailable()) {
            try {
                DocumentFileWrapper docFile = resolveDocumentWrapper(file, false, false, false, docRootWrapper,
                        docRootPath);
                if (docFile != null) {
                    if (docFile.isDirectory()) {
                        DocumentFileWrapper[] docFiles = docFile.listChildren();
                        // only allow deleting empty folders
                        if (docFiles != null && docFiles.length > 0)
                            return false;
                    }
                    return docFile.delete();

                }
                return !file.exists();
            } catch (Exception e) {
                // ignore exception
            }
        }
        // Reached when SAF is unavailable or resolution threw. Reports success if the file no
        // longer exists.
        return !file.exists();
    }

    // -----------------------------------------------------------------------
    // SAF resolution
    // -----------------------------------------------------------------------

    /**
     * Navigates a document tree to the node that corresponds to the given
     * absolute File object.  Returns null if a path component is missing and
     * may not be created.
     *
     * @param file                 the File to resolve
     * @param isDir                true if file is (or will be) a directory
     * @param createIntermediate   if true, create missing parent directories
     * @param createTarget         if true and the target doesn't exist, create it
     * @param rootDoc              root document (the SD card tree)
     * @param rootPath             absolute path string of rootDoc
     */
    public static DocumentFile resolveDocumentFile(File file, boolean isDir, boolean createIntermediate,
            boolean createTarget, DocumentFile rootDoc, String rootPath) {
        if (rootDoc == null)
            return null;
        if (file.getAbsolutePath().equals(rootPath))
            return rootDoc;

        String relPath;
        try {
            // The root path plus one separator is cut off the front. For example, root
            // "/storage/card" and file "/storage/card/Music/a.pdf" give "Music/a.pdf". The
            // canonical path is tried first; the absolute path is used if canonicalisation throws.
            relPath = file.getCanonicalPath().substring(rootPath.length() + 1);
        } catch (Exception e) {
            relPath = file.getAbsolutePath().substring(rootPath.length() + 1);
        }
        // "Music/a.pdf" splits into ["Music", "a.pdf"]. Every segment except the last is treated
        // as an intermediate directory, and the last one is the target.
        String[] segments = relPath.split("/");
        DocumentFile current = rootDoc;

        // The tree is walked one segment per level, and each found node becomes the parent for the
        // next lookup. If any level yields null, the whole call returns null, so callers rethrow
        // their original exception or return false.
        for (int i = 0; i < segments.length; i++) {
            DocumentFile next = current.findFile(segments[i]);
            if (next == null) {
                // A missing intermediate segment is only created when createIntermediate is set.
                // The target is handled by the else branch with its own flags.
                if (i < segments.length - 1) {
                    if (!createIntermediate)
                        return null;
                    next = current.createDirectory(segments[i]);
                } else {
                    // isDir only matters when createTarget is true. With createTarget false, a
                    // missing target always returns null.
                    if (isDir && createTarget)
                        next = current.createDirectory(segments[i]);
                    else if (createTarget)
                        next = current.createFile("*/*", segments[i]);
                    else
                        return null;
                }
            }
            // This also catches a creation call that returned null, so a null node is never used
            // as the next parent.
            if (next == null)
                return null;
            current = next;
        }
        return current;
    }

    /**
     * Wrapped-rootDoc version of resolveDocumentFile. Without a wrapper, the SD-card
     * document tree is used when the given root path is the SD-card root.
     */
    public static DocumentFileWrapper resolveDocumentWrapper(File file, boolean isDir,
            boolean createIntermediate, boolean createTarget,
            DocumentFileWrapper rootDocWrapper, String sdCardRootVal) {
        // Without a wrapper, only the SD-card root can be resolved, through the plain document
        // tree. Any other root path returns null.
        if (rootDocWrapper == null) {
            if (sdCardRootVal.equals(StorageSettings.sdCardRoot)) {
                DocumentFile docFile = resolveDocumentFile(file, isDir, createIntermediate,
                        createTarget, StorageSettings.sdCardDocument, sdCardRootVal);
                return docFile != null ? new DocumentFileWrapper(docFile) : null;
            }
            return null;
        }
        if (file.getAbsolutePath().equals(sdCardRootVal))
            return rootDocWrapper;
        String relPath;
        try {
            // The relative path is computed the same way as in resolveDocumentFile, so both
            // versions walk identical segments.
            relPath = file.getCanonicalPath().substring(sdCardRootVal.length() + 1);
        } catch (Exception e) {
            relPath = file.getAbsolutePath().substring(sdCardRootVal.length() + 1);
        }
        String[] segments = relPath.split("/");
        DocumentFileWrapper current = rootDocWrapper;

        for (int i = 0; i < segments.length; i++) {
            DocumentFileWrapper next = current.getChildByName(segments[i]);
            if (next == null) {
                if (i < segments.length - 1) {
                    if (!createIntermediate)
                        return null;
                    next = current.createChild(segments[i]);
                } else {
                    if (isDir && createTarget) {
                        next = current.createChild(segments[i]);
                    } else if (createTarget) {
                        try {
                            // If createFile throws IllegalArgumentException, it is retried once
                            // after a 100 ms pause. A second IllegalArgumentException propagates
                            // to the caller.
                            next = current.createChildWithName("*/*", segments[i]);
                        } catch (IllegalArgumentException e) {
                            // retry once after a short pause
                            try {
                                // An interrupt during the pause is swallowed and the retry still
                                // runs.
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                            }
                            next = current.createChildWithName("*/*", segments[i]);
                        }
                    } else
                        return null;
                }
            }
            // This also catches a createDirectory or createFile call that returned null.
            if (next == null)
                return null;
            current = next;
        }
        return current;
    }
}
