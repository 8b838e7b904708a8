/*
 * Helpers for local and content-URI files: turning URIs into usable paths, choosing storage and
 * cache locations, copying streams and files, deleting files, and launching FileChooserActivity.
 * Content URIs resolve either to a MediaStore path, to a file in the app cache directory, or
 * through ContentUriCopyTask, which receives the caller's PathCallback. The chooser builders read
 * the last browse locations that the setters store in the default SharedPreferences, so a picker
 * reopens where the user last was. Copies go to a timestamped sibling that is then renamed over
 * the target, and plain-file deletes rename before deleting. Storage lookups read and update
 * static fields on StorageSettings.
 */
package com.quabevel.mobilesheetspro.export;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.FileDeleteTask;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.storage.StorageFile;
import com.quabevel.mobilesheetspro.storage.checksum.FileChecksum;
import com.quabevel.mobilesheetspro.storage.checksum.DigestKeys;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.remote.dropbox.DropboxFile;
import group.pals.android.lib.ui.filechooser.remote.LocalFile;
import group.pals.android.lib.ui.filechooser.remote.GoogleDriveFile;
import group.pals.android.lib.ui.filechooser.remote.OneDriveFile;
import group.pals.android.lib.ui.filechooser.util.StorageUtils;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Miscellaneous file helpers: path resolution, storage paths, preferences for
 * recent browse locations, stream copying, file deletion, permission checks,
 * and file-picker intent builders.
 */
public class FileUtils {

    /**
     * Each entry keeps its leading dot and is lowercase, so a match needs the dotted form;
     * getFileExtension below returns the extension without the dot.
     */
    public static final String[] audioExtensions = new String[]{".mp3",".3gp",".mp4",".m4a",".aac",".ts",".flac",".mid",
            ".xmf",".mxmf",".rtttl",".rtx",".ota",".imy",".ogg",".mkv",".wav",".wave",".wma"};

    /**
     * Receives a local path once one is known; fetchPathFromUri calls it directly for cache URIs
     * and otherwise hands it to ContentUriCopyTask.
     */
    public interface PathCallback {
        void onPathReady(String path);
    }

    /**
     * copyStreamWithProgress calls this after each filled buffer with a two-element array of bytes
     * read so far and the expected total, both cast to int.
     */
    public interface ProgressListener {
        void onProgress(Integer[] values);
    }

    /**
     * Returns "" for null input or any failure, and the marker "downloading" for attachment URIs,
     * whose path arrives later through the callback. For other URIs it reads the MediaStore DATA
     * column of the first row.
     */
    public static String resolveUriToPath(Context context, Uri uri, PathCallback callback) {

        if(context == null || uri == null) {
            return "";
        }
        else {
            String uriString = uri.toString();
            // A non-negative lastIndexOf is true whenever "/attachments" occurs anywhere in the
            // URI text, not only at its end.
            if(uriString.lastIndexOf("/attachments") >= 0) {
                fetchPathFromUri(context, uri, callback);
                return "downloading";
            }
            else {
                try {
                    final String column = MediaStore.Images.Media.DATA;
                    final String[] projection = {column};
                    // A provider without the DATA column makes getColumnIndexOrThrow throw; the
                    // empty catch below then lets the method fall through to "".
                    Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

                    if (cursor != null) {
                        try {
                            final int column_index = cursor.getColumnIndexOrThrow(column);
                            String s = "";
                            // A cursor with no rows leaves s as "", so an empty result means
                            // nothing was found.
                            if (cursor.moveToFirst())
                                s = cursor.getString(column_index);

                            return s;
                        } finally {
                            // The finally block closes the cursor even though the return above has
                            // already been chosen.
                            cursor.close();
                        }
                    }
                }
                catch(Exception ex) {
                }
            }
            return "";
        }
    }

    public static void fetchPathFromUri(Context context, Uri uri, PathCallback callback) {
        // Cache URIs skip the copy task: the last path segment is joined to the cache directory,
        // so a URI ending in "/song.pdf" yields "<cache dir>/song.pdf" and the callback runs on
        // the calling thread before this method returns.
        String uriStr = uri.toString();
        // If the URI points to our own FileProvider cache directory, resolve the path directly.
        String cacheDirPath = "content://com.quabevel.mobilesheetspro.fileprovider/external_cache_files";
        // Only URIs under this provider prefix are treated as files already in the cache; every
        // other URI goes to ContentUriCopyTask.
        if(uriStr.startsWith(cacheDirPath)) {
            String fileName = getFileName(uriStr);
            String cacheDir = getCacheDirPath(context);
            // A null callback is allowed, and the resolved path is then simply dropped.
            if(callback != null) {
                callback.onPathReady(cacheDir + "/" + fileName);
            }
            return;
        }
        // The task receives the URI and the callback and is started with an empty argument array;
        // this method does not wait for it.
        ContentUriCopyTask contentUriCopyTask = new ContentUriCopyTask(context, uri, callback);
        contentUriCopyTask.execute(new Void[0]);
    }

    public static boolean isInStorageRoot(Context context, String path) {
        // With an SD-card URI configured, only the configured StorageSettings.storageDir counts as
        // a root; otherwise the roots reported by StorageUtils and then the SECONDARY_STORAGE
        // variable are tried. All checks are plain string prefix matches.
        if(StorageSettings.useSdCardUri) {
            return path.startsWith(StorageSettings.storageDir);
        }
        else {
            String[] storageRoots = StorageUtils.getExternalStorageRoots(context);
            for(String storageRoot : storageRoots) {
                if(path.startsWith(storageRoot)) {
                    return true;
                }
            }
            try {
                String secondStr = System.getenv("SECONDARY_STORAGE");
                if(secondStr != null) {
                    // Only the first colon-separated entry is used:
                    // "/storage/sdcard1:/storage/usb" checks "/storage/sdcard1". An empty variable
                    // gives "", which the length check skips, and any exception is ignored.
                    String[] seconds = secondStr.split(":");
                    String secondaryStorage = seconds[0];
                    if(secondaryStorage.length() > 0 && path.startsWith(secondaryStorage))
                        return true;
                }
            } catch (Exception ignored) {}
            return false;
        }
    }

    /**
     * Reads the value stored by setLastDriveBrowsePath; buildChooserIntent passes "root" as the
     * default.
     */
    public static String getLastDriveBrowsePath(Context context, String defaultVal) {
        return FileUtils.getPreference(context, "lastDriveBrowsePath", defaultVal);
    }

    public static String getMimeType(File file) {
        // The extension is passed without its dot, as MimeTypeMap expects. A name without an
        // extension looks up "", and an unknown extension gives null from the map.
        String extension = getFileExtension(file);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(extension);
    }

    /**
     * Reads the value stored by setLastOneDriveBrowsePath; the chooser builders pass "root" as the
     * default.
     */
    public static String getLastOneDriveBrowsePath(Context context, String defaultVal) {
        return FileUtils.getPreference(context, "lastOneDriveBrowsePath", defaultVal);
    }

    public static String sanitizeFileName(String s) {
        // Uses strict mode with spaces as replacements, then trims: "a:b[1].pdf" becomes "a b 1
        // .pdf".
        return replaceIllegalChars(s, true, true);
    }

    public static void setLastAudioDriveBrowsePath(Context context, String s) {
        // savePreference ignores null, so passing null keeps the previously stored path.
        FileUtils.savePreference(context, s, "lastAudioDriveBrowsePath");
    }

    public static void setLastAudioDropboxBrowsePath(Context context, String s) {
        FileUtils.savePreference(context, s, "lastAudioDropboxBrowsePath");
    }

    public static void setLastAudioOneDriveBrowsePath(Context context, String s) {
        FileUtils.savePreference(context, s, "lastAudioOneDriveBrowsePath");
    }

    public static void setLastDriveBrowsePath(Context context, String s) {
        // Stored under the key read by getLastDriveBrowsePath and used as the Google Drive chooser
        // root when no path is given.
        FileUtils.savePreference(context, s, "lastDriveBrowsePath");
    }

    public static void setLastDropboxBrowsePath(Context context, String s) {
        // Stored under the key read by getLastDropboxBrowsePath, whose default in the chooser
        // builders is "/".
        FileUtils.savePreference(context, s, "lastDropboxBrowsePath");
    }

    public static void saveBrowsePath(Context context, String s) {
        File f = new File(s);
        // A directory is stored as itself, and anything else, including a path that does not
        // exist, as its parent. A bare name has no parent, so null is passed and
        // savePathPreference stores nothing.
        String ps = f.isDirectory() ? f.getAbsolutePath() : f.getParent();
        FileUtils.savePathPreference(context, ps, "lastBrowsePath");
    }

    public static void setLastOneDriveBrowsePath(Context context, String s) {
        FileUtils.savePreference(context, s, "lastOneDriveBrowsePath");
    }

    public static String getLastDropboxBrowsePath(Context context, String defaultVal) {
        return FileUtils.getPreference(context, "lastDropboxBrowsePath", defaultVal);
    }

    public static String getLastBrowsePath(Context context, String defaultVal) {
        // Read by the local chooser branches and expanded by getStoragePathOrDefault when it is
        // empty.
        return FileUtils.getPreference(context, "lastBrowsePath", defaultVal);
    }

    public static String removeFileExtension(String fn) {
        // Directories come back unchanged, and so do names whose only dot is the first character,
        // such as ".nomedia". Otherwise only the last extension goes: "/a/song.v2.pdf" becomes
        // "/a/song.v2".
        File file = new File(fn);
        if(file.isDirectory()) {
            return fn;
        }
        else {
            String name = file.getName();
            int idx = name.lastIndexOf('.');
            if(idx <= 0) {
                return fn;
            }
            else {
                // For a bare name the parent is null and File treats the child alone as the path,
                // so "song.pdf" becomes "song".
                File parentFile = new File(file.getParent(), name.substring(0, idx));
                return parentFile.getPath();
            }
        }
    }

    public static String getFileExtension(File file) {
        // Taking only the name first means dots in directory names are never mistaken for an
        // extension.
        return getFileExtension(file.getName());
    }

    /**
     * Returns true if the directory is empty.
     */
    public static boolean isDirectoryEmpty(File directory) {
        // File.list returns null for a non-directory or on an I/O error, and both cases count as
        // empty here.
        String[] files = directory.list();
        return files == null || files.length == 0;
    }

    public static String getFileExtension(String name) {
        // An index above zero is required, so a leading-dot name such as ".hidden" has no
        // extension. "a.tar.gz" gives "gz", without the dot.
        int idx = name.lastIndexOf(".");
        if(idx > 0) {
            return name.substring(idx + 1);
        }
        else {
            return "";
        }
    }

    /**
     * Case-insensitive lookup of a file among the entries of its parent directory.
     */
    public static File findFileIgnoreCase(String caseSensitivePath) {
        // The parent is listed case-sensitively by the file system and each child's absolute path
        // is compared with the whole argument ignoring case. The method returns null when no
        // sibling matches.
        File file = new File(caseSensitivePath);
        File parent = file.getParentFile();
        for (File elem : parent.listFiles()) {
            if (elem.getAbsolutePath().equalsIgnoreCase(caseSensitivePath)) {
                return elem;
            }
        }
        return null;
    }

    public static boolean deleteFile(File file) {

        // The timestamp suffix gives a temporary name next to the original for the rename below.
        File file2 = new File(file.getAbsolutePath() + System.currentTimeMillis());

        StorageFile storageFile = new StorageFile(file, false, false);
        // Storage Access Framework files go through StorageFile, and success is judged by whether
        // the document still exists afterwards.
        if(storageFile.isSaf()) {
            storageFile.delete();
            return !storageFile.exists();
        } else {
            // If the rename works, the second delete finds nothing to remove; if it fails, file2
            // does not exist and the direct delete removes the original. File.delete fails on a
            // non-empty directory, which deleteRecursively handles by emptying it first.
            file.renameTo(file2);
            file2.delete();
            file.delete();
        }

        return !file.exists();
    }

    /**
     * Returns the file name portion of a given path.
     * If the path starts with "/" then the name will be derived from normal file APIs.
     */
    public static String getFileName(String uriPath) {
        // Absolute paths use File.getName. For other strings a backslash is looked for first and
        // only then a slash, so "x\\y/z" gives "y/z", "a/b.pdf" gives "b.pdf", and a string with
        // neither comes back whole.
        if(uriPath.startsWith("/")) {
            File file = new File(uriPath);
            return file.getName();
        }
        int pos = uriPath.lastIndexOf('\\');
        if(pos < 0) {
            pos = uriPath.lastIndexOf('/');
        }

        if(pos >= 0) {
            return uriPath.substring(pos+1);
        }
        return uriPath;
    }

    public static String getCacheDirPath(Context context) {
        // Shares getCacheDirectory's fallback, so the path may be the internal cache when external
        // storage is unavailable.
        File cacheDir = getCacheDirectory(context);
        return cacheDir.getAbsolutePath();
    }

    public static void savePreference(Context context, String val, String key) {
        // The argument order is value before key, and a null value is ignored instead of clearing
        // the key; the edit is handed to AppUtils.applyPreferences to be stored.
        if(val != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, val);
            AppUtils.applyPreferences(editor);
        }
    }

    public static int copyStream(InputStream is, long length, FileOutputStream out) throws IOException {
        // The same length-bounded copy without progress reporting, including its -1 result when
        // length is zero.
        return copyStreamWithProgress(is, length, out, null);
    }

    public static void savePathPreference(Context context, String val, String key) {
        // Behaves the same as savePreference and is used by both saveBrowsePath overloads for the
        // "lastBrowsePath" key.
        if(val != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, val);
            AppUtils.applyPreferences(editor);
        }
    }

    public static File getCacheDirectory(Context context) {
        // getExternalCacheDir returns null when shared storage is not available, and the internal
        // cache directory is used then.
        File dir = context.getExternalCacheDir();
        if(dir != null) {
            return dir;
        }

        dir = context.getCacheDir();
        return dir;
    }

    public static void savePreferenceToFile(Context context, String filename, String val, String key) {
        if(val != null) {
            // Mode 0 is the private mode; the value is stored in the named preferences file that
            // getPreferenceFromFile reads, not in the default preferences.
            SharedPreferences preferences = context.getSharedPreferences(filename, 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, val);
            AppUtils.applyPreferences(editor);
        }
    }

    public static int copyStreamWithProgress(InputStream is, long length, FileOutputStream out, ProgressListener listener) throws IOException {
        // A zero length closes only the input and returns -1; out stays open for the caller.
        if(length == 0) {
            is.close();
            return -1;
        }
        BufferedOutputStream os = new BufferedOutputStream(out);
        int size = 100000;
        byte buffer[] = new byte[size];
        int count = 0, n = 0;
        long offset = 0;

        // Length is checked only between whole buffers. With length 150000 and a 200000-byte
        // stream, the second pass fills another 100000 bytes and all 200000 are written, so length
        // is a stopping point and not a cap.
        while (offset < length) {
            n = 0;

            // Reading repeats until the 100000-byte buffer is full or the stream ends, because one
            // read call may return fewer bytes than asked.
            while (n < buffer.length) {
                count = is.read(buffer, n, buffer.length - n);
                if (count < 0) {
                    break;
                }

                n += count;
                offset += count;
            }

            if(listener != null) {
                listener.onProgress(new Integer[] { (int)offset, (int)length });
            }

            // The partial last buffer is written before the end-of-stream check, so the tail is
            // not lost.
            os.write(buffer, 0, n);
            if (count < 0) {
                break;
            }
        }

        is.close();
        // Closing the buffered wrapper flushes it and also closes out; the byte total is returned
        // cast to int.
        os.close();
        return (int)offset;
    }

    public static String getExternalStorageRootPath(Context context) {
        // A non-empty StorageSettings.storageBaseDir is reused, so only the first successful
        // lookup queries the system.
        if(StorageSettings.storageBaseDir.length() > 0) {
            return StorageSettings.storageBaseDir;
        }
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

        // This literal is returned when storage is not mounted or getExternalFilesDir gives null,
        // and it is not stored in StorageSettings.
        String path = "/storage/emulated/0";
        if(mExternalStorageAvailable) {
            try {
                File file1 = context.getExternalFilesDir(null);
                if (file1 == null) {
                    return path;
                }
                // The app-specific directory ends in "/Android/data/<package>/files";
                // getStoragePathOrDefault trims it back to the volume root.
                path = file1.getAbsolutePath();
                try {
                    StorageSettings.storageBaseDir = path;
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
            }
        }
        return path;
    }

    public static void saveBrowsePath(Context context, File file) {
        // Same rule as the String overload: a directory is saved itself, anything else as its
        // parent.
        String ps = file.isDirectory() ? file.getAbsolutePath() : file.getParent();
        FileUtils.savePathPreference(context, ps, "lastBrowsePath");
    }

    public static String getStoragePathOrDefault(Context context, String path) {
        // Only an empty path is replaced; a non-empty one comes back untouched.
        // "/storage/emulated/0/Android/data/x/files" becomes "/storage/emulated/0", and a root
        // without the marker, or with it at index 0, becomes "/".
        if(path.length() == 0) {
            path = FileUtils.getExternalStorageRootPath(context);
            if(path != null && path.length() != 0) {
                int idx = path.indexOf("/Android/data");
                if(idx > 0) {
                    return path.substring(0, idx);
                }
            }
            path = "/";
        }
        return path;
    }

    /**
     * Copies until end of stream with no expected length. A 250000-byte stream is read in passes
     * of 100000, 100000 and 50000, and a fourth pass reading nothing ends the loop with 250000
     * returned. An empty stream returns 0, and both streams are closed.
     */
    public static int copyStream(InputStream is, FileOutputStream out) throws IOException {
        BufferedOutputStream os = new BufferedOutputStream(out);
        int size = 100000;
        byte buffer[] = new byte[size];
        int count = 0, n = 0;
        long offset = 0;

        do {
            n = 0;

            while (n < buffer.length) {
                count = is.read(buffer, n, buffer.length - n);
                if (count < 0) {
                    break;
                }

                n += count;
                offset += count;
            }

            // A pass that reaches end of stream at once has n of 0, which skips the write and ends
            // the do-while.
            if(n > 0) {
                os.write(buffer, 0, n);
            }
        } while (n > 0);

        is.close();
        os.close();
        return (int)offset;
    }

    public static String getCanonicalPathSafe(File file) {
        // A null file gives "", and a failed canonical lookup gives the absolute path, which still
        // includes any "..".
        if(file == null) {
            return "";
        }
        try {
            return file.getCanonicalPath();
        }
        catch (IOException ex) {
            return file.getAbsolutePath();
        }
    }

    public static String resolveCanonicalPath(String path) {
        // A null path gives "", and on failure the input is returned unchanged, even if relative.
        if(path == null) {
            return "";
        }
        File file = new File(path);
        try {
            return file.getCanonicalPath();
        }
        catch (IOException ex) {
            return path;
        }
    }

    public static String getParentPath(String folderPath) {
        // Plain string slicing with no file-system access: "/a/b" gives "/a", "/a" gives "",
        // "/a/b/" gives "/a/b", and a string without a slash comes back unchanged.
        int idx = folderPath.lastIndexOf('/');
        if(idx < 0) {
            return folderPath;
        }
        return folderPath.substring(0, idx);
    }

    public static File toCanonicalFile(File file) {
        // Null stays null, and on failure the original File object is returned instead of a new
        // one.
        if(file == null) {
            return null;
        }
        try {
            return new File(file.getCanonicalPath());
        }
        catch (IOException ex) {
            return file;
        }
    }

    /**
     * Opening the destination second means its failure must close the already-opened source before
     * rethrowing. The whole source size is passed to one transferTo call. Only
     * IllegalArgumentException becomes false; other IOExceptions reach the caller.
     */
    public static boolean copyFileChannel(String srcPath, String dstPath) throws IOException {
        try {
            FileInputStream fis = new FileInputStream(srcPath);
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(dstPath);
            } catch (IOException ex) {
                fis.close();
                throw ex;
            }
            FileChannel src = fis.getChannel();
            FileChannel dst = fos.getChannel();
            try {
                src.transferTo(0, src.size(), dst);
            } finally {
                if (src != null) {
                    src.close();
                }
                dst.close();
                fis.close();
                fos.close();
            }
            return true;
        }
        catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Copies an input file to a new location, replacing the output file if it exists.
     */
    public static boolean copyFileReplacing(String srcPath, String dstPath) throws IOException {
        // The global StorageSettings.deleteAfterCopy decides whether the source is removed, and an
        // identical destination is left as it is.
        return copyFileVerified(srcPath, dstPath, true, StorageSettings.deleteAfterCopy);
    }

    /**
     * Replaces any illegal characters in a file name.
     * @param filename The file name.
     * @param replaceWithSpace If set to true then illegal characters will be replaced with a space.
     *                         Otherwise they will be deleted.
     * @param strict If true then quotes, brackets and plus signs are also treated as illegal.
     */
    public static String replaceIllegalChars(String filename, boolean replaceWithSpace, boolean strict) {
        // The result is trimmed, so replacements at the ends disappear: "?song?" with spaces gives
        // "song". Without replacement, "a:b" gives "ab". The double quote is always illegal, while
        // the apostrophe and square brackets are illegal only in strict mode.
        StringBuilder ret = new StringBuilder(filename.length());

        for(int i = 0, len = filename.length(); i < len; ++i) {
            char c = filename.charAt(i);
            boolean isIllegal = false;
            switch(c){
                case ':':
                case '\\':
                case '/':
                case '*':
                case '?':
                case '|':
                case '<':
                case '>':
                case '"':
                    isIllegal = true;
                    break;
                case '\'':
                case '[':
                case ']':
                    isIllegal = strict;
                    break;
                case '+':
                    isIllegal = strict;
                    break;
                default:
                    isIllegal = false;
                    break;
            }

            if(!isIllegal) {
                ret.append(c);
            }
            else if(replaceWithSpace) {
                ret.append(" ");
            }
        }
        return ret.toString().trim();
    }

    public static String getPreference(Context context, String key, String defaultVal) {
        // Reads the default preferences, where savePreference and savePathPreference write.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, defaultVal);
    }

    public static String getPreferenceFromFile(Context context, String filename, String key, String defaultVal) {
        // Reads the named file written by savePreferenceToFile in private mode.
        SharedPreferences preferences = context.getSharedPreferences(filename, 0);
        return preferences.getString(key, defaultVal);
    }

    public static void startDirectoryChooser(Activity activity, int requestCode, String path, String title, boolean createFolder, int driveMode, boolean hidden) {
        // Selects directories only, with no file filter and single selection; the result is
        // delivered to the activity under requestCode.
        startChooserWithMode(activity, requestCode, path, title, FileChooserModes.SelectionMode.DirectoriesOnly,
                createFolder, null, driveMode, hidden, false);
    }

    public static void startChooserWithMode(Activity activityInstance, int requestCode,
                                            String path, String title, FileChooserModes.SelectionMode selectionMode,
                                            boolean createDirEnabled, String fileFilter, int driveMode,
                                            boolean hiddenFilesEnabled, boolean multiSelectEnabled) {

        // Storage management mode is always off on this path.
        startChooserForResult(activityInstance, requestCode, path, title, selectionMode,
                createDirEnabled, fileFilter, false, driveMode, hiddenFilesEnabled, multiSelectEnabled);
    }

    public static void startFileChooser(Activity activityInstance, int requestCode,
                                        String path, String title, boolean createDirEnabled,
                                        String fileFilter, int driveMode, boolean multiSelectEnabled) {

        // Selects files only, with hidden files off; multiple selection follows the caller.
        startChooserWithMode(activityInstance, requestCode, path, title, FileChooserModes.SelectionMode.FilesOnly,
                createDirEnabled, fileFilter, driveMode, false, multiSelectEnabled);
    }

    public static void startChooserForResult(Activity activityInstance, int requestCode,
                                             String path, String title, FileChooserModes.SelectionMode selectionMode,
                                             boolean createDirEnabled, String fileFilter, boolean canSelectOneMode,
                                             int driveMode, boolean hiddenFilesEnabled, boolean multiSelectEnabled) {
        // The chooser result is delivered to activityInstance's onActivityResult under
        // requestCode.
        Intent intent = buildChooserIntent(activityInstance, path, title, selectionMode,
                createDirEnabled, fileFilter, canSelectOneMode, driveMode, hiddenFilesEnabled, multiSelectEnabled);
        activityInstance.startActivityForResult(intent, requestCode);
    }

    public static Intent buildChooserIntent(Activity context, String path, String title,
                                               FileChooserModes.SelectionMode selectionMode,
                                               boolean createDirEnabled, String fileFilter,
                                               boolean canSelectOneMode, int driveMode,
                                               boolean hiddenFilesEnabled, boolean multiSelectEnabled) {

        // driveMode picks the kind of root object: 0 a LocalFile, 1 a DropboxFile, 2 a
        // GoogleDriveFile, 4 a OneDriveFile. Any other value puts neither a root path nor a
        // service flag on the intent. A non-empty path always wins over the stored last location.
        Intent intent = new Intent(context, FileChooserActivity.class);

        // The chooser takes its orientation from the global ScoreSettings.forceOrientation rather
        // than from a parameter.
        intent.putExtra(FileChooserActivity.EXTRA_ORIENTATION, ScoreSettings.forceOrientation);
        intent.putExtra(FileChooserActivity.EXTRA_SELECTION_MODE, selectionMode);

        if(title != null) {
            intent.putExtra(FileChooserActivity.EXTRA_TITLE, title);
        }

        if(driveMode == 0) {
            if(path != null && path.length() > 0) {
                // The cast selects the Parcelable overload of putExtra for the LocalFile root.
                intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH,
                        (Parcelable) new LocalFile(path));
            } else {
                // An empty stored path becomes the storage root trimmed before "/Android/data", or
                // "/" if that marker is absent.
                String fullPath = FileUtils.getStoragePathOrDefault(context, FileUtils.getLastBrowsePath(context, ""));
                intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH,
                        (Parcelable) new LocalFile(fullPath));
            }
        }
        else if(driveMode == 1) {
            if(path != null && path.length() > 0) {
                intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH,
                        new DropboxFile(path));
            } else {
                // Without a path, Dropbox starts at the stored location, or "/" when none is
                // stored.
                intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH,
                        new DropboxFile(FileUtils.getLastDropboxBrowsePath(context, "/")));
            }
            intent.putExtra(FileChooserActivity.EXTRA_DROPBOX, true);
        } else if(driveMode == 2) {
            if(path != null && path.length() > 0) {
                intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH,
                        new GoogleDriveFile(path));
            } else {
                // Google Drive and OneDrive default to "root" when nothing has been stored.
                intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH,
                        new GoogleDriveFile(FileUtils.getLastDriveBrowsePath(context, "root")));
            }
            intent.putExtra(FileChooserActivity.EXTRA_GOOGLE_DRIVE, true);
        } else if(driveMode == 4) {
            if(path != null && path.length() > 0) {
                intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH,
                        new OneDriveFile(path));
            } else {
                intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH,
                        new OneDriveFile(FileUtils.getLastOneDriveBrowsePath(context, "root")));
            }
            intent.putExtra(FileChooserActivity.EXTRA_ONEDRIVE, true);
        }

        intent.putExtra(FileChooserActivity.EXTRA_CREATE_DIR, createDirEnabled);

        if(fileFilter != null && fileFilter.length() > 0) {
            intent.putExtra(FileChooserActivity.EXTRA_FILE_FILTER, fileFilter);
        }
        // canSelectOneMode is sent under the storage-management extra key.
        intent.putExtra(FileChooserActivity.EXTRA_STORAGE_MANAGEMENT, canSelectOneMode);
        intent.putExtra(FileChooserActivity.EXTRA_DISPLAY_HIDDEN, hiddenFilesEnabled);
        intent.putExtra(FileChooserActivity.EXTRA_MULTI_SELECTION, multiSelectEnabled);

        return intent;
    }

    /**
     * Starts a file chooser activity in which only files can be selected.
     */
    public static void startFilePicker(final Activity activityInstance, final int requestCode,
                                       final String startingPath, final String selectFileText,
                                       final String filenameFilter, final String confirmButtonText,
                                       final boolean storageManagement, final int driveMode) {

        // Uses the same root selection by driveMode as buildChooserIntent but always opens in
        // save-dialog mode with hidden files shown. The confirm text is sent as the default file
        // name, and neither the create-directory nor the multi-selection extra is set.
        Intent intent = new Intent(activityInstance, FileChooserActivity.class);

        intent.putExtra(FileChooserActivity.EXTRA_SELECTION_MODE, FileChooserModes.SelectionMode.FilesOnly);
        intent.putExtra(FileChooserActivity.EXTRA_ORIENTATION, ScoreSettings.forceOrientation);

        if(selectFileText != null) {
            intent.putExtra(FileChooserActivity.EXTRA_TITLE, selectFileText);
        }

        if(driveMode == 0) {
            if(startingPath != null && startingPath.length() > 0) {
                intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH,
                        (Parcelable) new LocalFile(startingPath));
            } else {
                String fullPath = FileUtils.getStoragePathOrDefault(activityInstance, FileUtils.getLastBrowsePath(activityInstance, ""));
                intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH,
                        (Parcelable) new LocalFile(fullPath));
            }
        }
        else if(driveMode == 1) {
            if(startingPath != null && startingPath.length() > 0) {
                intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH,
                        new DropboxFile(startingPath));
            } else {
                intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH,
                        new DropboxFile(FileUtils.getLastDropboxBrowsePath(activityInstance, "/")));
            }
            intent.putExtra(FileChooserActivity.EXTRA_DROPBOX, true);
        }
        else if(driveMode == 2) {
            if(startingPath != null && startingPath.length() > 0) {
                intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH,
                        new GoogleDriveFile(startingPath));
            } else {
                intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH,
                        new GoogleDriveFile(FileUtils.getLastDriveBrowsePath(activityInstance, "root")));
            }
            intent.putExtra(FileChooserActivity.EXTRA_GOOGLE_DRIVE, true);
        } else if(driveMode == 4) {
            if(startingPath != null && startingPath.length() > 0) {
                intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH,
                        new OneDriveFile(startingPath));
            } else {
                intent.putExtra(FileChooserActivity.EXTRA_ROOT_PATH,
                        new OneDriveFile(FileUtils.getLastOneDriveBrowsePath(activityInstance, "root")));
            }
            intent.putExtra(FileChooserActivity.EXTRA_ONEDRIVE, true);
        }

        if(filenameFilter != null && filenameFilter.length() > 0) {
            intent.putExtra(FileChooserActivity.EXTRA_FILE_FILTER, filenameFilter);
        }

        // Only a non-empty text is sent, so the chooser otherwise uses its own default file name.
        if(confirmButtonText != null && confirmButtonText.length() > 0) {
            intent.putExtra(FileChooserActivity.EXTRA_DEFAULT_FILENAME, confirmButtonText);
        }

        intent.putExtra(FileChooserActivity.EXTRA_SAVE_DIALOG, true);
        intent.putExtra(FileChooserActivity.EXTRA_STORAGE_MANAGEMENT, storageManagement);
        intent.putExtra(FileChooserActivity.EXTRA_DISPLAY_HIDDEN, true);

        activityInstance.startActivityForResult(intent, requestCode);
    }

    /**
     * If the input is true then the path points to a filename and the name without extension will be returned.
     * Otherwise the path will have a file extension removed but will still be a path.
     */
    public static String getBaseName(String s, boolean isFileName) {
        // With isFileName, a directory is returned whole and a file loses its directories and last
        // extension: "/a/song.pdf" gives "song". Without it, the string is cut at its last dot, so
        // "/music/song.pdf" gives "/music/song". A dot at index 0 keeps the string as it is.
        if (isFileName) {
            File file = new File(s);
            if (file.isDirectory()) {
                return s;
            }
            s = file.getName();
        }
        int idx = s.lastIndexOf('.');
        if (idx <= 0) {
            return s;
        } else {
            return s.substring(0, idx);
        }
    }

    /**
     * The name that an export writes a song's file under, from the name it starts from: ExportTask
     * writes there, and the replace prompt before it looks for it. A page with no file of its own
     * is drawn into a PDF, named after the song when it has no name ("Intermission.pdf"), and an
     * image drawn into its own PDF gets ".pdf" added ("bravo.png.pdf").
     */
    public static String getExportName(Song song, PdfHandle handle, String name, boolean drawnAlone) {
        // A missing page whose handle has a file name of "page" gives "page.pdf". Names that
        // already end in ".pdf" are returned unchanged by both branches, and the check is
        // case-sensitive.
        if (handle.isMissing() && !name.endsWith(".pdf")) {
            return name + (handle.getFileName().equals("") ? song.title : "") + ".pdf";
        }
        return drawnAlone && handle.isImage() && !name.endsWith(".pdf") ? name + ".pdf" : name;
    }

    public static String insertBeforeExtension(String path, String insertString) {
        // The last dot anywhere in the string is used, so ("/a/song.pdf", "_1") gives
        // "/a/song_1.pdf". With no dot, or only a leading one, the text is appended: ".hidden"
        // becomes ".hidden_1".
        int idx = path.lastIndexOf('.');
        if(idx <= 0) {
            return path+insertString;
        } else {
            StringBuilder sb = new StringBuilder(path.length() + insertString.length());
            sb.append(path);
            sb.insert(idx, insertString);
            return sb.toString();
        }
    }

    public static String waitForExternalStorage(Context context, int maxTries, int interval) {

        // A non-empty root returns at once; polling happens only when the state is MEDIA_CHECKING
        // or MEDIA_SHARED.
        String rootPath = getExternalStorageRootPath(context);
        if(rootPath.length() == 0) {
            String state = Environment.getExternalStorageState();
            boolean mightHavePath = Environment.MEDIA_CHECKING.equals(state) || Environment.MEDIA_SHARED.equals(state);
            if (!mightHavePath) {
                return "";
            }

            // The calling thread sleeps interval milliseconds before each retry; with maxTries 3
            // and interval 500 it waits at most 1500 ms. Because the limit is tested after the
            // first retry, a maxTries of 0 or less still makes one attempt.
            for(int i = 0; ; ++i) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException ignored) {
                }
                rootPath = getExternalStorageRootPath(context);
                if(rootPath.length() > 0) {
                    break;
                }

                if(i + 1 >= maxTries) {
                    rootPath = "";
                    break;
                }
            }
        }

        return rootPath;
    }

    public static void deleteRecursively(File dir, boolean deleteDir) {
        // listFiles gives null for a non-directory or an unreadable directory, and only the
        // deleteDir step runs then.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Subdirectories are emptied and removed first, because File.delete cannot
                    // remove a non-empty directory; deleteFile then runs on each entry.
                    deleteRecursively(f, true);
                }

                deleteFile(f);
            }
        }
        // With deleteDir false, the top directory survives and only its contents are removed.
        if (deleteDir) {
            deleteFile(dir);
        }
    }

    public static boolean isOlderThanDays(File f, TimeUnit timeUnit, long days) {
        // The threshold is always computed from days as a count of days: 7 gives 604800000 ms.
        // lastModified returns 0 for a missing file, so such a file counts as old for any
        // plausible days value.
        long convertedMS = TimeUnit.MILLISECONDS.convert(days, TimeUnit.DAYS);
        long diff = System.currentTimeMillis() - f.lastModified();
        return diff >= convertedMS;
    }

    public static boolean isExistingPath(Context context, String path) {
        // A null or empty path is false without touching the file system.
        return path != null && path.length() > 0 &&
                fileExists(context, new File(path));
    }

    public static boolean fileExists(Context context, File file) {
        if(file == null) {
            return false;
        }
        else if(file.exists()) {
            return true;
        }
        else {
            String path = file.getAbsolutePath();
            if(context != null) {
                // A path without '/' is looked up in the app's private files directory through
                // getFileStreamPath.
                if (path.indexOf('/') < 0) {
                    File privateFile = context.getFileStreamPath(path);
                    return privateFile.exists();
                }
                else {
                    // Other paths give external storage one more chance, one retry after 2000 ms
                    // if it is still being checked or shared, then test the file again.
                    String newPath = FileUtils.waitForExternalStorage(context, 1, 2000);
                    return newPath.length() > 0 && file.exists();
                }
            }
            return false;
        }
    }

    public static void deleteFilesInCache(Context context, ArrayList<String> pathsToDelete) {
        // Delete only the given paths that lie inside the cache directory
        String cacheDirPath = FileUtils.getCacheDirPath(context);
        for(String file : pathsToDelete) {
            if(file.contains(cacheDirPath)) {
                File cleanFile = new File(file);
                cleanFile.delete();
            }
        }
    }

    /**
     * Writability is proven by creating a file: a directory gets a temporary file inside it, and
     * an existing file or a missing non-directory is tested through its parent directory. Any
     * exception, such as a null parent, yields false.
     */
    public static boolean isWritable(File file) {
        try {
            if (file.isFile()) {
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                        file.delete();
                        return true;
                    } catch (IOException e) {
                        return false;
                    }
                } else {
                    file = file.getParentFile();
                }
            } else if (!file.isDirectory() && !file.exists()) {
                // doesn't exist, check the parent directory instead
                file = file.getParentFile();
            }

            if (file.isDirectory()) {
                File f = null;
                try {
                    //first try to create the file to see if the directory can be written
                    f = File.createTempFile("check_writable" + System.currentTimeMillis(), ".tmp", file);
                    return true;
                } catch (IOException e) {
                    return false;
                } finally {
                    if (f != null) {
                        f.delete();
                    }
                }
            } else {
                return false;
            }
        }
        catch (Exception ex) {}
        return false;
    }

    public static void deleteWithCallback(File file, DocumentFileWrapper wrapper) {
        // Builds a task for the file and deletes it through deleteViaTask, the task-based
        // counterpart of deleteFile.
        FileDeleteTask task = new FileDeleteTask(file, false, false, wrapper);
        deleteViaTask(task, wrapper);
    }

    public static void deleteViaTask(FileDeleteTask task, DocumentFileWrapper wrapper) {
        // Document-based targets are deleted only by the task. For plain files the rename to a
        // timestamped name comes first, then a delete of the renamed file, then the task's delete,
        // which covers a failed rename.
        if(task.isDocumentBased()) {
            task.delete();
        }
        else {
            File oldFile = task.getFile();
            File file2 = new File(oldFile.getAbsolutePath() + System.currentTimeMillis());
            oldFile.renameTo(file2);
            file2.delete();
            task.delete();
        }
    }

    public static boolean isTaskTargetEmpty(FileDeleteTask task) {
        // A task with no DocumentFile is checked on disk; otherwise its children are listed, and a
        // null or empty listing counts as empty.
        if(task.getDocumentFile() == null) {
            return isDirectoryEmpty(task.getFile());
        }
        else {
            DocumentFileWrapper ss = task.getDocumentFile();
            DocumentFileWrapper[] dirFiles = ss.listChildren();
            return dirFiles == null || dirFiles.length == 0;
        }
    }

    public static boolean filesHaveSameContent(File f1, File f2) {
        // Differing lengths answer false without reading either file; only equal lengths lead to
        // comparing two checksums computed with the same DigestKeys setting. A null argument or an
        // I/O error gives false.
        if(f1 != null && f2 != null) {
            if(f1.length() != f2.length()) {
                return false;
            }
            try {
                Object fileOneChecksum = FileChecksum.compute(f1, DigestKeys.ofSize(32));
                Object fileTwoChecksum = FileChecksum.compute(f2, DigestKeys.ofSize(32));
                return fileOneChecksum.equals(fileTwoChecksum);

            } catch (IOException e) {
                return false;
            }
        }
        else {
            return false;
        }
    }

    public static boolean copyFileVerified(String srcPath, String dstPath, boolean skipIfSame, boolean deleteSource) throws IOException {
        File srcFile = new File(srcPath);
        File dstFile = new File(dstPath);
        // The source time is read before the copy because the source may be deleted below, after
        // which it would no longer be readable.
        long dstModified = srcFile.lastModified();

        // With skipIfSame, identical content means nothing is written and true is returned.
        boolean fileExists = skipIfSame && filesHaveSameContent(srcFile, dstFile);

        if(!fileExists) {
            String dst2pathStr = dstPath + System.currentTimeMillis();
            File dst2File = new File(dst2pathStr);

            // Missing parent directories are created so a copy into a new folder can succeed.
            dst2File.getParentFile().mkdirs();

            // Create a new file, then rename
            boolean copyOk = FileUtils.copyFileChannel(srcPath, dst2pathStr);
            if (copyOk) {
                // Delete the existing destination
                if (dstFile.exists() && !dstFile.delete()) {
                    return false;
                }

                // Delete the source if the option is set
                if(deleteSource) {
                    srcFile.delete();
                }

                // Rename the file
                if (dst2File.renameTo(dstFile)) {
                    // A time of 0 means the source time was unknown, and the renamed copy keeps
                    // its own time then.
                    if(dstModified > 0) {
                        dstFile.setLastModified(dstModified);
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    public static boolean isMountPointAvailable(String path) {
        // Only absolute paths with at least two components pass: "/storage/emulated/0" tests
        // whether "/storage" exists, while "/mnt" and relative paths return false.
        if(path == null || path.length() == 0 || path.charAt(0) != '/') {
            return false;
        }
        int idx = path.indexOf('/', 1);
        if(idx < 0) {
            return false;
        }
        String rootPath = path.substring(0, idx);
        File root = new File(rootPath);
        return root.exists();
    }



    public static void grantUriPermissions(Context context, Intent intent, Uri uri) {
        // Read permission is granted on the URI to the package of each activity that can handle
        // the intent, and the intent flags are then replaced by read and write grants. Any
        // exception is ignored, so the method never fails for the caller.
        if (DeviceCapabilities.shouldGrantUriPermissions()) {
            try {
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ex) {
            }
        }
    }

}
