package com.quabevel.mobilesheetspro.ui.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.WeakReference;

/**
 * A stamp symbol: a built-in drawable (imageSource is its id) or a custom image file (imageSource
 * 0, imageKey its path). Its bitmap is made for one size state at a time.
 */
public class AnnotationItem {
    public final int index;
    public final int imageSource;
    public final String imageKey;
    WeakReference<Context> contextRef;
    Bitmap bitmap;
    int state = 100;

    public AnnotationItem(int index, String path, Context context, int drawableId) {
        this.index = index;
        this.imageKey = path;
        this.imageSource = drawableId;
        this.contextRef = new WeakReference<>(context);
    }

    /** The symbol at the size state (a size percent, 100 being the image's own size). */
    public Bitmap getBitmap(int state) {
        if (bitmap == null || bitmap.isRecycled() || state != this.state) {
            this.state = state;
            Context context = contextRef.get();
            bitmap = context == null ? null : loadBitmap(context, state, imageSource, imageKey);
        }
        return bitmap;
    }

    public void setState(int state) {
        if (state != this.state) {
            recycle();
            this.state = state;
        }
    }

    public void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    /**
     * Loads the image and scales it for the size percent as StampAnnotation does when resized:
     * 100 keeps the size, 300 doubles it, 1 gives about half.
     */
    public static Bitmap loadBitmap(Context context, float sizePercent, int imageSource, String imageKey) {
        Bitmap source = imageSource != 0
                ? BitmapFactory.decodeResource(context.getResources(), imageSource)
                : (imageKey == null ? null : BitmapFactory.decodeFile(imageKey));
        if (source == null) {
            return null;
        }
        float scale = (sizePercent - 100) / 200.0f + 1;
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        if (w == source.getWidth() && h == source.getHeight()) {
            return source;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(source, w, h, true);
        if (scaled != source) {
            source.recycle();
        }
        return scaled;
    }
}
