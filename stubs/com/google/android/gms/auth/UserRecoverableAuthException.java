/* Stand-in for Google sign-in's failure that the user can mend through an intent (a sign-in service
   that can't be had). */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent != null ? new Intent(intent) : null;
    }
}
