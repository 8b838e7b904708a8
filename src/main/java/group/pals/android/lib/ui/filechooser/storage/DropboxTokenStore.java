/*
 * Stores the Dropbox access token in the "dropbox_settings" preferences under one key.
 */
package group.pals.android.lib.ui.filechooser.storage;

import android.content.Context;

/** Keeps the Dropbox access token between sign-ins. */
public class DropboxTokenStore {

    static final String PREFS = "dropbox_settings";
    static final String KEY = "access_token";

    public static String getAccessToken(Context context) {
        // Null until a token has been saved.
        return context.getSharedPreferences(PREFS, 0).getString(KEY, null);
    }

    public static void saveAccessToken(Context context, String token) {
        // apply writes to disk in the background, while a read in the same process right after
        // already sees the new value.
        context.getSharedPreferences(PREFS, 0).edit().putString(KEY, token).apply();
    }
}
