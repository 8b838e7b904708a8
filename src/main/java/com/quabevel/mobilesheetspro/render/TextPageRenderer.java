/*
 * Draws a text or ChordPro page into a new bitmap of tile size. It fills the page tone, scales the
 * canvas to the target size and lets a cached or newly created loader draw, or it prints a wrapped
 * error message when no loader can be built. The page is then rotated by its setting, and in night
 * mode its colours are inverted. Running out of memory while allocating or rotating lowers the
 * controller's render quality and returns null.
 */
package com.quabevel.mobilesheetspro.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.chordpro.TextPageLoader;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;

public class TextPageRenderer implements PageRenderer {
	@Override
	public Bitmap renderPage(SheetController library, PageState pageState, PdfHandle handle) {
		// A missing or negative tile size yields no page.
		if (pageState.tileOffset == null || pageState.tileOffset.x < 0 || pageState.tileOffset.y < 0) {
			return null;
		}

		Bitmap b;

		try {
			b = Bitmap.createBitmap(pageState.tileOffset.x,
					pageState.tileOffset.y,
					Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			library.reduceRenderQuality();
			return null;
		}

		if (b == null) {
			return null;
		}

		Canvas c = new Canvas(b);

		PageRenderCache cache = library.getRenderer();
		boolean renderExists = true;
		// A loader cached for this handle is reused; otherwise one is created, and a null result
		// switches to the error page.
		TextPageLoader loader = cache.sheetCache.get(handle);
		if (loader == null) {
			if (handle.isChordProFile() || handle.isTextFile()) {
				loader = library.createRenderer(handle);
				if (loader == null) {
					renderExists = false;
				}
			} else {
				return null;
			}
		}

		// The page's settings supply the rotation; when they are null, no rotation is applied.
		PageSettings setting = pageState.source.getPage(pageState.pageNo);

		if (renderExists) {
			// draw the page
			if (!ScoreSettings.nightMode) {
				// Tones 0 to 3 pick white, a warm off-white, grey and pale blue; any other value
				// leaves the bitmap unfilled.
				if (ScoreSettings.pageColorTone == 0) {
					c.drawRGB(255, 255, 255);
				} else if (ScoreSettings.pageColorTone == 1) {
					c.drawARGB(255, 255, 242, 209);
				} else if (ScoreSettings.pageColorTone == 2) {
					c.drawARGB(255, 217, 217, 217);
				} else if (ScoreSettings.pageColorTone == 3) {
					c.drawARGB(255, 222, 222, 255);
				}
			} else {
				// Night mode paints white because the inversion below turns it black.
				c.drawRGB(255, 255, 255);
			}

			// Scales the canvas so the loader's drawing coordinates are multiplied by the target
			// width and height.
			c.scale((float)pageState.targetWidth, (float)pageState.targetHeight);

			// The rotation is looked up by the setting's x value; without settings, 0 is passed.
			loader.drawPage(c, setting != null ? handle.getPageRotation(setting.x) : 0);
		} else {
			// Show error message on the canvas
			String errorMsg = library.getActivity().getString(StringResourceIds.text_document_failed, handle.getFileName());

			Paint p = new Paint();
			p.setTextAlign(Paint.Align.CENTER);
			DisplayMetrics metrics = library.getActivity().getResources().getDisplayMetrics();
			// 20 dp white text on a dark grey page.
			p.setTextSize(20 * metrics.density);
			p.setColor(Color.WHITE);
			c.drawRGB(75, 75, 75);

			float textWidth = p.measureText(errorMsg);
			float maxWidth = metrics.widthPixels * 0.75f;
			float currTextOffset = 0;

			if (textWidth > maxWidth) {
				Rect rect = new Rect();
				p.getTextBounds(errorMsg, 0, errorMsg.length(), rect);
				float textAdv = rect.height() * 1.25f;

				while (textWidth > maxWidth) {
					int lineEnd = p.breakText(errorMsg, true, maxWidth, null);

					String currentLine = errorMsg.substring(0, lineEnd);
					errorMsg = errorMsg.substring(lineEnd);

					c.drawText(currentLine, (metrics.widthPixels) / 2, metrics.heightPixels / 2 + currTextOffset, p);

					currTextOffset += textAdv;
					textWidth = p.measureText(errorMsg);
				}
			}

			c.drawText(errorMsg, (metrics.widthPixels) / 2, metrics.heightPixels / 2 + currTextOffset, p);
		}

		if (setting != null && setting.rotation != 0) {
			Matrix matrix = new Matrix();
			// Rotates about the centre with filtering into a new bitmap; for 90 or 270 degrees its
			// width and height swap.
			matrix.postRotate(setting.rotation, b.getWidth() / 2, b.getHeight() / 2);

			try {
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
			}
			catch(OutOfMemoryError e) {
				library.reduceRenderQuality();
				return null;
			}
		}

		// May be out of memory issues with night mode
		try {
			if (ScoreSettings.nightMode) {
				int imgHeight = b.getHeight();
				int imgWidth = b.getWidth();
				int[] pixelData = new int[imgHeight * imgWidth];
				b.getPixels(pixelData, 0, imgWidth, 0, 0, imgWidth, imgHeight);

				for (int idx = 0; idx < pixelData.length; ++idx) {
					// XOR with 0xffffff flips the RGB bits and keeps alpha: 0xFFFFFFFF becomes
					// 0xFF000000, so white turns black.
					pixelData[idx] = 0xffffff ^ pixelData[idx];
				}

				b.setPixels(pixelData, 0, imgWidth, 0, 0, imgWidth, imgHeight);
			}
		}
		catch(OutOfMemoryError e) {
			// Out of memory here still returns the page, just not inverted.
			library.reduceRenderQuality();
		}

		return b;
	}
}
