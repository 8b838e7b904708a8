package com.quabevel.mobilesheetspro.render;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;

/**
 * Class is used as a shared bitmap handler to help with extracting bitmap bounds and any shared post-processing
 */
public class BitmapHelper {
    /**
     * Never returns null. A null bitmap, a config other than ARGB_8888, no bounds found, or
     * running out of memory all give an empty 0,0,0,0 rect.
     */
    public static Rect extractBounds(Bitmap b, int col_count) {
        Rect bounds = null;
        if (b == null)
            return new Rect(0, 0, 0, 0);
        try {
            if (b.getConfig() == Bitmap.Config.ARGB_8888) {
                bounds = PdfLibrary.getContentBounds(b, LibrarySettings.aggressivelyCrop,
                        b.getWidth(), b.getHeight(), col_count);
            }

            if (bounds == null) {
                // If we failed to get the bitmap bounds, just use default
                bounds = new Rect(0, 0, 0, 0);
            }
        } catch (OutOfMemoryError err) {
            bounds = new Rect(0, 0, 0, 0);
        }
        return bounds;
    }

    /**
     * The colour tone is applied to the given bitmap only when night mode is off and the tone is
     * non-zero.
     */
    public static void postProcess(Bitmap srcBitmap) {
        if (!ScoreSettings.nightMode && ScoreSettings.pageColorTone != 0)
            PdfLibrary.applyColorTone(srcBitmap, srcBitmap.getWidth(),
                    srcBitmap.getHeight(),
                    ScoreSettings.pageColorTone);
    }
}
