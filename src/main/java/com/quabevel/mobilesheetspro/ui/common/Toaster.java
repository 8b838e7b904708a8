package com.quabevel.mobilesheetspro.ui.common;

import android.content.Context;
import android.widget.Toast;

/** Makes the app's toasts; the caller shows them. */
public class Toaster {
    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
