// Stand-in for androidx.core.view.ViewCompat (androidx.core is not served): hands on to the framework's View.
package androidx.core.view;

import android.view.View;

public class ViewCompat {
    public static void postOnAnimation(View view, Runnable action) {
        view.postOnAnimation(action);
    }

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
