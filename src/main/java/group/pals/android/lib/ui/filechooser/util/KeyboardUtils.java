/*
 * Hides the soft keyboard for the window owning the given token; does nothing if the input method
 * service is unavailable.
 */
package group.pals.android.lib.ui.filechooser.util;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    public static void hideSoftInput(Context context, IBinder token)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(token, 0);
    }
}
