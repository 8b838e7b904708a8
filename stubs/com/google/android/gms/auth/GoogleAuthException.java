/* Stand-in for Google sign-in's failure (a sign-in service that can't be had). */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
