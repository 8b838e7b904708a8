// Stand-in for the Dropbox SDK's sign-in (com.dropbox.core.android.Auth, which signs in through the
// Dropbox app or a browser): a sign-in that has been started answers signed in, with a token that
// the local cloud server (stubs/cloud/CloudServer) accepts. It takes the place of the served jar's
// class of the same name.
package com.dropbox.core.android;

import android.content.Context;

public class Auth {

    static String token;

    public static void startOAuth2Authentication(Context context, String appKey) {
        token = "local-token";
    }

    public static String getOAuth2Token() {
        return token;
    }
}
