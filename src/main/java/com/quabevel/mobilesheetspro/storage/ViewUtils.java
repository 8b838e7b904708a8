package com.quabevel.mobilesheetspro.storage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.quabevel.mobilesheetspro.adapter.IconSpinnerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View helpers shared by the screens: colour swatches, spinners filled from array resources, fades,
 * layout callbacks, screen size and the rotation of crop rectangles.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    /** Shows a colour on a view: tints an image view's picture, or paints the view's background. */
    public static void setSwatchColor(View view, int color) {
        if (view == null) {
            return;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else {
            view.setBackgroundColor(color);
        }
    }

    public static void setViewBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /** Fills a spinner with the strings of an array resource, its rows in the spinner's own theme. */
    public static void populateSpinner(Context context, Spinner spinner, int arrayId) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item,
                new ArrayList<>(Arrays.asList(context.getResources().getStringArray(arrayId))));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Fills a spinner with the strings of an array resource, each beside its icon (0: none), in the
     * given row layouts. With showText false the rows show the icons alone.
     */
    public static void setupIconSpinner(Context context, Spinner spinner, int textArrayId, int[] iconIds, boolean showText,
                                        int itemLayout, int dropDownLayout) {
        spinner.setAdapter(createIconSpinnerAdapter(context, spinner, textArrayId, iconIds, showText, itemLayout, dropDownLayout, true));
    }

    /** The adapter of setupIconSpinner, its rows in the spinner's own theme; it is set on the spinner only when apply is true. */
    public static IconSpinnerAdapter createIconSpinnerAdapter(Context context, Spinner spinner, int textArrayId, int[] iconIds,
                                                              boolean showText, int itemLayout, int dropDownLayout, boolean apply) {
        String[] texts = context.getResources().getStringArray(textArrayId);
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i < texts.length && (iconIds == null || i < iconIds.length); i++) {
            Map<String, Object> item = new HashMap<>();
            item.put("Text", showText ? texts[i] : "");
            item.put("Icon", iconIds == null || iconIds[i] == 0 ? null : context.getResources().getDrawable(iconIds[i], null));
            items.add(item);
        }
        IconSpinnerAdapter adapter = new IconSpinnerAdapter(spinner.getContext(), items, itemLayout, new String[]{"Text", "Icon"},
                new int[]{com.quabevel.mobilesheetspro.common.ViewIds.spinner_text, com.quabevel.mobilesheetspro.common.ViewIds.spinner_icon},
                true, dropDownLayout);
        if (apply) {
            spinner.setAdapter(adapter);
        }
        return adapter;
    }

    /** Fades a view from one alpha to another; keepVisible leaves it shown at the end of a fade out. */
    public static void animateAlpha(View view, float from, float to, long duration, boolean keepVisible) {
        animateAlpha(view, from, to, duration, keepVisible, null);
    }

    public static void animateAlpha(final View view, float from, final float to, long duration, final boolean keepVisible, final Runnable onEnd) {
        view.animate().cancel();
        view.setAlpha(from);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(to).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().setListener(null);
                if (to == 0f && !keepVisible) {
                    view.setVisibility(View.GONE);
                }
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
    }

    /** The size of the display in pixels; real includes the system bars. */
    public static Point getScreenSize(Context context, boolean real) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            if (real) {
                wm.getDefaultDisplay().getRealSize(size);
            } else {
                wm.getDefaultDisplay().getSize(size);
            }
        } else {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            size.set(dm.widthPixels, dm.heightPixels);
        }
        return size;
    }

    /** Runs the action once the view has been laid out (at once when it already has). */
    public static void runOnLayout(View view, Runnable action) {
        runOnLayout(view, action, 0);
    }

    public static void runOnLayout(final View view, final Runnable action, final long delay) {
        if (view.getWidth() > 0 && view.getHeight() > 0 && !view.isLayoutRequested()) {
            view.postDelayed(action, delay);
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                view.postDelayed(action, delay);
            }
        });
    }

    public static void setVisibility(View root, int[] ids, int visibility) {
        for (int id : ids) {
            View v = root.findViewById(id);
            if (v != null) {
                v.setVisibility(visibility);
            }
        }
    }

    public static void showTooltip(View anchor, String text) {
        Toast.makeText(anchor.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The rectangle r of a width x height page, as it stands once the page is turned by degrees
     * (a multiple of 90; negative turns back). The page's own size is taken before the turn.
     */
    public static Rect rotateRect(Rect r, int width, int height, int degrees, boolean clockwise) {
        Rect out = new Rect();
        rotateRectInto(r, out, width, height, degrees, clockwise);
        return out;
    }

    public static void rotateRectInto(Rect r, Rect out, int width, int height, int degrees, boolean clockwise) {
        int turns = (((clockwise ? degrees : -degrees) / 90) % 4 + 4) % 4;
        int l = r.left, t = r.top, rt = r.right, b = r.bottom, w = width, h = height;
        for (int i = 0; i < turns; i++) {
            int nl = h - b, nt = l, nr = h - t, nb = rt;
            l = nl;
            t = nt;
            rt = nr;
            b = nb;
            int tmp = w;
            w = h;
            h = tmp;
        }
        out.set(l, t, rt, b);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }
}
