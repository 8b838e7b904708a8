package com.quabevel.mobilesheetspro.storage;

import android.util.Log;

/** Writes a line to the debug log under the app's tag. */
public class DebugLog {
    public static void log(String message) {
        Log.d("mbs_pro", message);
    }
}
