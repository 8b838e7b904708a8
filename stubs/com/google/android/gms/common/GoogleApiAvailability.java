/* Stand-in for Play services' com.google.android.gms.common.GoogleApiAvailability, the availability
   check (a Google service that can't be had): Play services answer available. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** The status of Play services: 0, available. */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /** Whether the user can mend the status: only a failure could be mended. */
    public boolean isUserResolvableError(int status) {
        return status != 0;
    }

    /** A dialog that tells the status. */
    public Dialog getErrorDialog(Activity activity, int status, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services: " + status).create();
    }
}
