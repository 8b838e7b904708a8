/* Stand-in for ACRA's error reporter (crash reporting to a server that can't be had): a(error) logs
   an error that the app caught. */
package org.acra;

import android.util.Log;

public class ErrorReporter {
    public void a(Throwable error) {
        Log.e("ACRA", "Caught error", error);
    }
}
