// Stand-in for androidx.core.view.ViewCompat under the obfuscated name its callers use (b.d.g.x): hands on to the framework's View.
package b.d.g;

import android.view.View;

public class x {
    /** ViewCompat.postOnAnimation. */
    public static void a(View view, Runnable action) {
        view.postOnAnimation(action);
    }

    /** ViewCompat.postInvalidateOnAnimation. */
    public static void p(View view) {
        view.postInvalidateOnAnimation();
    }
}
