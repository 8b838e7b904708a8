/* Stand-in for Play services' availability check (a Google service that can't be had): Play services
   answer available. */
package c.c.a.a.b;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class f_2 {
    static final f_2 instance = new f_2();

    public static f_2 a() {
        return instance;
    }

    /** The status of Play services: 0, available. */
    public int b(Context context) {
        return 0;
    }

    /** Whether the user can mend the status: only a failure could be mended. */
    public boolean c(int status) {
        return status != 0;
    }

    /** A dialog that tells the status. */
    public Dialog a(Activity activity, int status, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services: " + status).create();
    }
}
