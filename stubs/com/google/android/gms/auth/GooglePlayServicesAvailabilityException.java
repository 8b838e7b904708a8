/* Stand-in for Google sign-in's failure for want of Play services (a sign-in service that can't be had). */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    final int status;

    public GooglePlayServicesAvailabilityException(int status, String message, Intent intent) {
        super(message, intent);
        this.status = status;
    }

    public int getConnectionStatusCode() {
        return status;
    }
}
