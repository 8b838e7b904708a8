// Stand-in for the AmbilWarna colour picker, yuku.ambilwarna.AmbilWarnaDialog (its served AAR's classes can't be put on this
// build's class path): a framework AlertDialog with the old and new colour side by side and hue, saturation and value bars.
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Keeps the picked colour in hsv, with hue from 0 to 360 and saturation and value from 0 to 1;
 * each bar sets one part, saturation and value in hundredths (progress 50 gives 0.5), and OK
 * returns HSVToColor of it, which is always opaque.
 */
public class AmbilWarnaDialog {
    public interface OnAmbilWarnaListener {
        void onOk(AmbilWarnaDialog dialog, int color);

        void onCancel(AmbilWarnaDialog dialog);
    }

    private final AlertDialog dialog;
    private final float[] hsv = new float[3];
    private final View newColorView;

    public AmbilWarnaDialog(Context context, int color, final OnAmbilWarnaListener listener) {
        Color.colorToHSV(color, hsv);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout swatches = new LinearLayout(context);
        View oldColorView = new View(context);
        oldColorView.setBackgroundColor(color);
        newColorView = new View(context);
        newColorView.setBackgroundColor(color);
        int swatchHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
        swatches.addView(oldColorView, new LinearLayout.LayoutParams(0, swatchHeight, 1));
        swatches.addView(newColorView, new LinearLayout.LayoutParams(0, swatchHeight, 1));
        content.addView(swatches);
        int[] max = {360, 100, 100};
        for (int i = 0; i < 3; i++) {
            final int component = i;
            SeekBar bar = new SeekBar(context);
            bar.setMax(max[i]);
            bar.setProgress(Math.round(i == 0 ? hsv[0] : hsv[i] * 100));
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    hsv[component] = component == 0 ? progress : progress / 100f;
                    newColorView.setBackgroundColor(getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            content.addView(bar);
        }
        dialog = new AlertDialog.Builder(context)
                .setView(content)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onOk(this, getColor()))
                .setNegativeButton(android.R.string.cancel, (d, which) -> listener.onCancel(this))
                .setOnCancelListener(d -> listener.onCancel(this))
                .create();
    }

    private int getColor() {
        return Color.HSVToColor(hsv);
    }

    public void show() {
        dialog.show();
    }
}
