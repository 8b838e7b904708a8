/* Stand-in for Google sign-in's token source (a sign-in service that can't be had), which the served
   Drive credential calls: every account answers signed in with a token of its own. */
package com.google.android.gms.auth;

import android.content.Context;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) {
        return "local-" + accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}
