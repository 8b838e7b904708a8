/*
 * Static helpers shared across the app: turning file paths into display titles, stripping
 * punctuation and accents from text, building themed OK/Cancel dialogs and centered toasts,
 * guarding wake locks and dialogs, parsing numbers with fallbacks, and counting how often each
 * file path is referenced across library databases. Every dialog goes through
 * createAlertDialogBuilder, so all dialogs share one style, and the show* methods add cancel
 * handling on top of the build* methods. The four static Matcher fields hold state that
 * replaceAllMatches resets on every call, and Matcher is not thread-safe, so each one must be used
 * by only one thread at a time.
 */
package com.quabevel.mobilesheetspro.storage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.StyleRes;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.StringPair;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.adapter.SongEntry;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.ui.common.Toaster;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {
    /**
     * Turns a file path into a readable title. Underscores become spaces, repeated spaces collapse
     * to one, and a space is inserted before a capital letter that follows a lowercase letter or a
     * digit. Text stops at the last period. Trailing digits are trimmed when the text before the
     * extension is not all digits and Entry.getFileType(path) returns 0. Example: "MySong_02.pdf"
     * becomes "My Song 02" before the period, and then "My Song " if the type check passes,
     * trailing space included. Any exception returns whatever was built so far.
     */
    public static String formatDisplayName(String path, boolean stripPath) {
        String filename = stripPath ? new File(path).getName() : path;

        // Only a capacity hint; the extra room allows for inserted spaces.
        StringBuilder b = new StringBuilder(path.length()+16);
        try {
            filename = filename.replace("_", " ").trim();
            // Only the final period counts as the extension separator, so in "Op.27.pdf" the first
            // period is kept as text. A name with no period gives -1, which never matches, so the
            // whole name is kept and no digits are trimmed.
            int extIndex = filename.lastIndexOf('.');

            int i=0;
            // steps to avoid adding a space
            // 1. if the most recent appended character was uppercase, we should not add a space before the next uppercase character
            // 2. if the most recent appended character was a space, we should not add a space before the next uppercase character
            // 3. if the most recent appended character was ( or [ or . or / or -, we should not add a space before the uppercase character
            boolean appendedUpper = false, appendedSpace = false, appendedParenBracketPeriod = false, beginning = true;
            for(char c: filename.toCharArray()) {
                if(Character.isLetter(c) && Character.isUpperCase(c)) {
                    // A capital letter gets a space only after a lowercase letter, a digit or
                    // another plain character. It gets none at the start, after a space, after
                    // another capital (so "ABC" stays together) or after one of [ ( . / -.
                    if(!appendedParenBracketPeriod && !beginning && !appendedSpace && !appendedUpper)
                        b.append(" ");

                    b.append(c);
                    appendedSpace = false;
                    appendedParenBracketPeriod = false;
                    appendedUpper = true;
                } else if(c == '.' && i == extIndex) {
                    // An empty builder counts as all digits, and so does a purely numeric name
                    // such as "123", so nothing is trimmed and a numeric title stays intact.
                    String builtString = b.toString();
                    boolean allDigits = true;
                    for(char d: builtString.toCharArray()) {
                        if(!Character.isDigit(d)) {
                            allDigits = false;
                            break;
                        }
                    }

                    // strip trailing numbers
                    if(!allDigits && Entry.getFileType(path) == 0) {
                        while (b.length() > 0 && Character.isDigit(b.charAt(b.length() - 1))) {
                            b.deleteCharAt(b.length() - 1);
                        }
                    }
                    // Everything from the last period onward, the extension, is dropped.
                    break; // break before appending period
                } else {
                    if(c == ' ') {
                        appendedParenBracketPeriod = false;
                        // Collapses runs of spaces, including those made from underscores, into
                        // one.
                        if(!appendedSpace) {
                            b.append(c);
                            appendedSpace = true;
                        }
                    } else {
                        // Remembers an opening bracket, period, slash or hyphen so that, for
                        // example, "(Live)" does not become "( Live)".
                        appendedParenBracketPeriod = c == '[' || c == '(' || c == '.' || c == '/' || c == '-';
                        b.append(c);
                        appendedSpace = false;
                    }
                    // Any non-capital resets this flag, so "Song2B" becomes "Song2 B".
                    appendedUpper = false;
                }
                // beginning is true only for the first character, so a leading capital never gets
                // a space in front.
                beginning = false;
                ++i;
            }
        } catch(Exception ex) {
            // ignore
        }

        return b.toString();
    }

    /**
     * Does nothing when buildOkCancelDialog returns null because setting up the buttons failed.
     */
    public static void showOkCancelDialog(final Context context, String message,
                                          DialogInterface.OnClickListener okListener,
                                          DialogInterface.OnClickListener cancelListener)
    {
        final AlertDialog.Builder dialogBuilder = buildOkCancelDialog(context, message, okListener, cancelListener);
        if(dialogBuilder != null) {
            if(cancelListener != null) {
                // Dismissing with back or a tap outside is reported to cancelListener as a
                // negative-button click, so callers handle both paths in one place. With no
                // cancelListener, cancelling just closes the dialog.
                dialogBuilder.setOnCancelListener((DialogInterface.OnCancelListener) dialog -> cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE));
            }

            dialogBuilder.show();
        }
    }

    public static void showLongToast(final Context context, String message) {
        AppUtils.showToast(context, message, Toast.LENGTH_LONG);
    }

    public static void showMessageDialog(final Context context, String message) {
        showOkDialog(context, message, null);
    }

    public static String stripPunctuationAndMarks(String text, boolean alt) {
        // Uses the separate "Alt" matchers so this method and stripPunctuation never reset each
        // other's matcher state. alt also turns on accent removal.
        return normalizeAndStrip(alt ? accentPunctuationMatcherAlt : punctuationMatcherAlt, text, alt);
    }

    public static void showDialogOnUiThread(Activity context, String message) {
        context.runOnUiThread(() -> showMessageDialog(context, message));
    }

    /**
     * Any exception while building or showing the dialog is swallowed, and no dialog appears.
     */
    public static void showOkDialog(final Context context, String message, DialogInterface.OnClickListener okListener)
    {
        try {
            AlertDialog.Builder dialogBuilder = createAlertDialogBuilder(context);
            dialogBuilder.setMessage(message);
            if(okListener != null) {
                dialogBuilder.setPositiveButton(context.getString(StringResourceIds.okText), okListener);
                // Cancelling is treated as pressing OK, so the caller's follow-up code runs
                // whichever way the dialog is closed.
                dialogBuilder.setOnCancelListener((DialogInterface.OnCancelListener) dialog -> okListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE));

                dialogBuilder.show();
            } else {
                dialogBuilder.setPositiveButton(context.getString(StringResourceIds.okText), null);
                dialogBuilder.show();
            }
        } catch(Exception ex) {
            // ignore
        }
    }

    /**
     * Failures are swallowed. makeCenteredToast does the same work but lets exceptions propagate.
     */
    public static void showToast(final Context context, String message, int duration) {
        try {
            Toast toast = Toaster.makeText(context, message, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch(Exception ex) {
            // ignore
        }
    }

    public static String stripPunctuation(String text, boolean alt) {
        // With alt false the plain punctuation matcher is used and accents are kept. With alt
        // true, accents and combining marks are removed too.
        return normalizeAndStrip(alt ? accentPunctuationMatcher : punctuationMatcher, text, alt);
    }

    @SuppressLint("WakelockTimeout")
    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        try {
            // The isHeld check avoids releasing a lock that is not held, which would throw for a
            // reference-counted wake lock.
            if(wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch(Exception ex) {

        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is checked; when there is none, the result is null and this
        // reports false.
        android.net.NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
    /**
     * Positions outside 0..count-1 are ignored, and so are positions strictly inside the visible
     * range. A position above the visible rows is selected so it appears at the top. A position at
     * or past the last visible row is brought into view near the bottom: with rows 10..19 visible
     * and position 25, the selection is 25+1-9=17.
     */
    public static void scrollListToPosition(ListView list, int position) {
        if(list == null)
            return;

        if(position >= 0 && position < list.getCount()) {
            int visibleItemStart = list.getFirstVisiblePosition();
            int visibleItemEnd = list.getLastVisiblePosition();
            if (position < visibleItemStart)
                // scroll up to it
                list.setSelection(position);
            else if (position >= visibleItemEnd)
                list.setSelection(position + 1 - (visibleItemEnd - visibleItemStart));
        }
    }
    /**
     * Each matcher starts bound to an empty string and is rebound with reset() by
     * replaceAllMatches. The accent variants also remove runs of combining diacritical marks.
     */
    public static final Matcher punctuationMatcher = Pattern.compile("[(){},.:;!?<>%'\"\\[\\]]").matcher("");
    public static final Matcher punctuationMatcherAlt = Pattern.compile("[(){},.:;!?<>%'\"\\[\\]]").matcher("");
    public static final Matcher accentPunctuationMatcher = Pattern.compile("\\p{InCombiningDiacriticalMarks}+|[(){},.:;!?<>%'\"\\[\\]]").matcher("");
    public static final Matcher accentPunctuationMatcherAlt = Pattern.compile("\\p{InCombiningDiacriticalMarks}+|[(){},.:;!?<>%'\"\\[\\]]").matcher("");

    /**
     * Returns early when interrupted, without rethrowing.
     */
    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch(InterruptedException ex) {

        }
    }

    public static AlertDialog.Builder buildOkCancelDialog(Context context, String message, final DialogInterface.OnClickListener okListener,
                                        final DialogInterface.OnClickListener cancelListener)
    {
        // Created outside the try, so a failure to create the builder propagates. Failures while
        // setting the message or buttons are logged and give null, which callers must check.
        AlertDialog.Builder dialogBuilder = createAlertDialogBuilder(context);
        try {
            dialogBuilder.setMessage(message);
            dialogBuilder.setPositiveButton(context.getString(StringResourceIds.okText), okListener);
            dialogBuilder.setNegativeButton(context.getString(StringResourceIds.cancelText), cancelListener);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return dialogBuilder;
    }

    public static void postMessageDialog(Handler handler, final Context context, final String message) {
        // A null handler or context makes this a no-op. Posting lets code off the handler's thread
        // queue the dialog onto that thread.
        if(handler == null || context == null)
            return;

        handler.post(() -> showMessageDialog(context, message));
    }

    /**
     * Same setup as showOkDialog, but returns the builder unshown so callers can customise it.
     * Returns null if setup throws.
     */
    public static AlertDialog.Builder buildOkDialog(Context context, String message, final DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder dialogBuilder = createAlertDialogBuilder(context);
        try {
            dialogBuilder.setMessage(message);
            dialogBuilder.setPositiveButton(context.getString(StringResourceIds.okText), okListener);
            if(okListener != null) {
                dialogBuilder.setOnCancelListener((DialogInterface.OnCancelListener) dialog -> okListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return dialogBuilder;
    }

    public static void showFormattedDialog(final Context context, final int stringId, Object... args) {
        // args are substituted into the string resource's format placeholders.
        showMessageDialog(context, context.getString(stringId, args));
    }

    public static void showToastFromResource(final Context context, final int resId, int duration) {
        showToast(context, context.getString(resId), duration);
    }

    public static void makeCenteredToast(Context context, String message, int duration) {
        Toast toast = Toaster.makeText(context, message, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void applyPreferences(SharedPreferences.Editor editor) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Resolves where a database file lives. When exposeDatabase is set, the sources are tried in
     * order: the external storage root when useSdCardUri is set, then a non-empty storageDir, then
     * a non-empty storagePathOverride. Otherwise the file goes in the app's private database
     * directory. For example, with exposeDatabase true, useSdCardUri false, storageDir "" and an
     * override "/x", the result is "/x/name". A null context returns null.
     */
    public static File getDataFile(Context context, String name) {
        if(context == null)
            return null;

        if(StorageSettings.exposeDatabase && StorageSettings.useSdCardUri) {
            return new File(FileUtils.getExternalStorageRootPath(context) + "/" + name);
        } else if(StorageSettings.exposeDatabase && StorageSettings.storageDir.length() > 0) {
            return new File(StorageSettings.storageDir + "/" + name);
        } else if(StorageSettings.exposeDatabase && StorageSettings.storagePathOverride.length() > 0) {
            return new File(StorageSettings.storagePathOverride + "/" + name);
        } else {
            return context.getDatabasePath(name);
        }
    }

    /**
     * Returns the default both when the key is missing and when it maps to null; b itself must not
     * be null.
     */
    public static String getStringOrDefault(Bundle b, String key, String defaultValue) {
        String result = b.getString(key);
        return result == null ? defaultValue : result;
    }

    /**
     * Any failure returns the default, including a null string, surrounding spaces or overflow:
     * "12a" gives defaultValue.
     */
    public static int parseIntOrDefault(String str, int defaultValue) {
        try {
            return Integer.parseInt(str);
        } catch(Exception ex) {
            return defaultValue;
        }
    }

    public static long parseLongOrDefault(String str, long defaultValue) {
        try {
            return Long.parseLong(str);
        } catch(Exception ex) {
            return defaultValue;
        }
    }

    /**
     * A null string raises NullPointerException here rather than NumberFormatException, and the
     * catch of Exception covers both cases.
     */
    public static float parseFloatOrDefault(String str, float defaultValue) {
        try {
            return Float.parseFloat(str);
        } catch(Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Recognises only UNC paths starting with two backslashes and drive-letter paths such as "C:".
     * A path like "/sdcard/x" returns false, and so does any string shorter than two characters.
     */
    public static boolean isAbsolutePath(String path) {
        return path.length() >= 2 && ((path.charAt(0) == '\\' && path.charAt(1) == '\\') || (Character.isLetter(path.charAt(0)) && path.charAt(1) == ':'));
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, StyleRes.AppCompatAlertDialogStyle);

        return dialogBuilder;
    }

    public static ArrayList<Song> extractSongItems(ArrayList<SongEntry> items) {
        ArrayList<Song> songItems = new ArrayList<>();

        for(SongEntry item: items) {
            // instanceof also drops entries whose song is null.
            if(item.song instanceof Song) {
                songItems.add((Song)item.song);
            }
        }

        return songItems;
    }

    /**
     * When removeAccents is set, NFD splits "é" into "e" plus a combining accent. The loop then
     * drops every mark and every character isSeparatorChar reports. ø and Ø are mapped by hand
     * because NFD does not decompose them. The regex then removes listed characters the loop
     * keeps, such as < and >. Example: "Café, Noël!" becomes "Cafe Noel"; spaces survive because
     * they are not punctuation. Without removeAccents only the regex runs, giving "Café Noël".
     */
    public static String normalizeAndStrip(Matcher pattern, String text, boolean removeAccents) {
        if(removeAccents) {
            String nfdStr = Normalizer.normalize(text, Normalizer.Form.NFD);
            StringBuilder b = new StringBuilder(nfdStr.length());

            for (int i = 0; i < nfdStr.length(); i++) {
                char cur = nfdStr.charAt(i);
                int type = Character.getType(cur);

                if (type != Character.NON_SPACING_MARK &&
                        type != Character.COMBINING_SPACING_MARK &&
                        type != Character.ENCLOSING_MARK && !isSeparatorChar(cur, type)) {
                    if (cur == 'ø')
                        cur = 'o';
                    else if (cur == 'Ø')
                        cur = 'O';

                    b.append(cur);
                }
            }

            String str = b.toString();
            return replaceAllMatches(pattern, str, "");
        } else {
            return replaceAllMatches(pattern, text, "");
        }
    }

    /**
     * Each item is checked with equals() against fullResults, including items just added, so
     * duplicates within results are also added only once. The cost is O(n·m). A null results list
     * adds nothing; fullResults must not be null.
     */
    public static <T> void addAllUnique(ArrayList<T> results, ArrayList<T> fullResults) {
        if(results == null)
            return;

        for(T obj:results) {
            if(!fullResults.contains(obj)) {
                fullResults.add(obj);
            }
        }
    }

    /**
     * Covers hyphens, underscores, brackets and straight or curly quotes through their Unicode
     * categories.
     */
    static boolean isSeparatorChar(char cur, int type) {
        return type == Character.CONNECTOR_PUNCTUATION || type == Character.DASH_PUNCTUATION ||
                type == Character.INITIAL_QUOTE_PUNCTUATION || type == Character.FINAL_QUOTE_PUNCTUATION ||
                type == Character.OTHER_PUNCTUATION || type == Character.START_PUNCTUATION ||
                type == Character.END_PUNCTUATION || cur == ',' || cur == '.' || cur == '\'' || cur == '\"';
    }
/**
 * escapeStr is passed to appendReplacement, so any $ or backslash in it is read as replacement
 * syntax; every call here passes "". When nothing matches, or on any error, src is returned
 * unchanged. Example: "A.B" with the punctuation matcher gives "AB".
 */
public static String replaceAllMatches(Matcher pattern, String src, String escapeStr) {
        try {
            pattern.reset(src);
            StringBuffer b = new StringBuffer(src.length());
            boolean found = false;
            while (pattern.find()) {
                found = true;
                pattern.appendReplacement(b, escapeStr);
            }

            if(found) {
                try {
                    pattern.appendTail(b);
                    return b.toString();
                } catch (IllegalStateException ex) {
                    return src;
                }
            }

            return src;
        } catch(Exception ex) {
            return src;
        }
    }

    public static void dismissSafely(ProgressDialog dialog) {
        // Only a showing dialog is dismissed; an IllegalArgumentException from dismiss is
        // swallowed.
        if(dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch(IllegalArgumentException ex) {
                // ignore
            }
        }
    }

    public static <T> SparseArray<T> cloneSparseArray(SparseArray<T> arr) {
        if(arr == null)
            return null;

        try {
            // NoSuchMethodError is caught in case clone() is not available on the running
            // platform.
            return arr.clone();
        } catch(NoSuchMethodError ex) {
            // fall back to copying the entries by hand
            int size = arr.size();
            SparseArray<T> copy = new SparseArray<>(size);
            for(int i=0;i<size;++i) {
                // keyAt walks keys in ascending order, so append keeps the copy sorted. Value
                // objects are shared with the source, not copied.
                copy.append(arr.keyAt(i), arr.valueAt(i));
            }

            return copy;
        }
    }

    public static byte[] readAllBytes(InputStream is) throws IOException {
        // available() is only the starting buffer size. The loop reads until end of stream, and
        // the caller keeps ownership of the stream and must close it.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(is.available());
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1)
        {
            outputStream.write(buffer, 0, bytesRead);
        }

        return outputStream.toByteArray();
    }

    @SuppressLint("WakelockTimeout")
    public static void acquireWakeLock(PowerManager.WakeLock wakeLock) {
        try {
            // The lock is acquired with no timeout, so every call must be paired with
            // releaseWakeLock. The isHeld check stops a repeat call from taking the lock twice.
            if(wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } catch(Exception ex) {

        }
    }

    /**
     * Returns whether coarse location is already granted. If not, it starts an asynchronous
     * request with request code 129 and returns false at once; the answer arrives in the
     * activity's onRequestPermissionsResult under that code.
     */
    public static boolean requestLocationPermission(Activity activity) {
        boolean permissionOK = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if(!permissionOK) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    129);
        }
        return permissionOK;
    }

    public static String joinStrings(String delimiter, ArrayList<String> lst) {
        // A null or empty list gives "". Otherwise ", " with [a, b, c] gives "a, b, c", and null
        // elements appear as "null".
        if(lst == null || lst.size() == 0)
            return "";

        int size = lst.size();
        StringBuilder b = new StringBuilder(delimiter.length()*(size-1)+size);
        b.append(lst.get(0));
        for(int i=1;i<size;++i) {
            b.append(delimiter);
            b.append(lst.get(i));
        }

        return b.toString();
    }

    public static Drawable getDrawableCompat(Context context, int resId) {
        // Context.getDrawable exists only from API 21; older versions fall back to the deprecated
        // Resources call.
        if(DeviceCapabilities.isLollipopOrLater()) {
            return context.getDrawable(resId);
        } else {
            return context.getResources().getDrawable(resId);
        }
    }

    /**
     * Builds a map from absolute file path to the number of references across the given libraries,
     * or across AppSettings.libraries when libs is null. Each library database is found with
     * getDataFile, and counts come from the Files table (Path column) and the AudioFiles table
     * (File column). A count above 1 means the path is referenced more than once. size is only the
     * initial map capacity.
     */
    public static HashMap<String, Integer> countFilePaths(Context context, int size, ArrayList<StringPair> libs) {
        ArrayList<StringPair> targets = (libs == null) ? AppSettings.libraries : libs;

        HashMap<String, Integer> fileMap = new HashMap<>(size);

        for(StringPair lib: targets) {
            try {
                DatabaseOptions databaseOptions = new DatabaseOptions();
                File f = getDataFile(context, lib.value);
                Cursor cursor = null;
                // openOrCreateDatabase creates an empty database if the file is missing. The query
                // on a missing table then throws and is caught by the outer handler, which logs it
                // and moves to the next library.
                try (SQLiteDatabase localDbHandle = SQLiteDatabase.openOrCreateDatabase(f.getAbsolutePath(), null, databaseOptions)) {
                    // read Library database
                    try {
                        cursor = localDbHandle.query("Files", new String[]{"Path", "Type"}, null, null, null, null, "Id");

                        // get file paths
                        boolean readCursor = cursor.moveToFirst();
                        if (readCursor) {
                            do {
                                try {
                                    int type = cursor.getInt(1);
                                    // Rows whose Type is 5 or -1 are not counted.
                                    if (type != 5 && type != -1) {
                                        final String paramHash = cursor.getString(0);
                                        // Relative paths are resolved against storageDir so both
                                        // tables produce the same key for one file: with
                                        // storageDir "/sdcard/Sheets", "Song.pdf" becomes
                                        // "/sdcard/Sheets/Song.pdf", and "/x/y.pdf" stays as is.
                                        String key = !paramHash.startsWith("/") ?
                                                StorageSettings.storageDir + "/" + paramHash : paramHash;
                                        Integer val = fileMap.get(key);
                                        if (val == null)
                                            fileMap.put(key, 1);
                                        else
                                            fileMap.put(key, val + 1);
                                    }
                                } catch (Exception ex) {
                                    // A bad row is logged and skipped, and the remaining rows are
                                    // still counted.
                                    ex.printStackTrace();
                                }
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                        // Clearing the cursor means that if the AudioFiles query below throws
                        // before it reassigns cursor, its finally block will not close this
                        // already-closed cursor a second time.
                        cursor = null;
                    }

                    // read the audio file paths
                    try {
                        cursor = localDbHandle.query("AudioFiles", new String[]{"File"}, null, null, null, null, "Id");

                        // get file paths
                        boolean readCursor = cursor.moveToFirst();
                        if (readCursor) {
                            do {
                                try {
                                    final String paramHash = cursor.getString(0);
                                    String key = !paramHash.startsWith("/") ?
                                            StorageSettings.storageDir + "/" + paramHash : paramHash;
                                    Integer val = fileMap.get(key);
                                    if (val == null)
                                        fileMap.put(key, 1);
                                    else
                                        fileMap.put(key, val + 1);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                        cursor = null;
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        return fileMap;
    }

    public static float clampFloat(float f, float min, float max) {
        // Assumes min <= max. A NaN input fails both comparisons and is returned as NaN.
        return f < min ? min : (f > max ? max : f);
    }

    public static int clampInt(int f, int min, int max) {
        return f < min ? min : (f > max ? max : f);
    }
}
