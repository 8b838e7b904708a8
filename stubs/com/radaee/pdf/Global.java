/* Stand-in for the Radaee PDF engine's Global (a native engine that can't be had): its set-up and
   cache clearing, which PDFBox does without. */
package com.radaee.pdf;

import android.content.Context;

public class Global {
    /** Sets the engine up with its resource folder and render mode. */
    public static boolean a(Context context, String resourcePath, int renderMode) {
        return true;
    }

    /** Clears the engine's caches. */
    public static void a(Context context) {
    }
}
