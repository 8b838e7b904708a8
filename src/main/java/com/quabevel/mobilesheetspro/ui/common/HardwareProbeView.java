/*
 * Probes the largest bitmap a hardware-accelerated canvas accepts. The constructor sets the
 * hardware acceleration flag on the given window. The first accelerated draw reads the maximum
 * bitmap width and height, clears the flag again and reports both values to the listener once.
 */
package com.quabevel.mobilesheetspro.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * View that reports the maximum bitmap size of the device
 */
public class HardwareProbeView extends View {
	public interface SizeListener {
		void onMaxBitmapSize(HardwareProbeView probeView, int maxWidth, int maxHeight);
	}

	SizeListener listener;
	Window window;

	public HardwareProbeView(Context context, SizeListener listener, Window window) {
		super(context);
		this.listener = listener;
		this.window = window;
		enableHardwareFlag();
	}

	@SuppressLint("InlinedApi")
	protected void enableHardwareFlag() {
		if (window != null) {
			window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			requestLayout();
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onDraw(Canvas canvas) {
		// Draws on a software canvas are skipped, so the probe waits until an accelerated draw
		// happens.
		if (listener != null && canvas.isHardwareAccelerated()) {
			final int maxWidth = canvas.getMaximumBitmapWidth();
			final int maxHeight = canvas.getMaximumBitmapHeight();
			if (window != null) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
			listener.onMaxBitmapSize(this, maxWidth, maxHeight);
			// Dropping the listener makes the report one-shot; later draws do nothing.
			listener = null;
		}
	}
}
