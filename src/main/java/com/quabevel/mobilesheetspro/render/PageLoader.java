/*
 * Turns a page state into a bitmap by picking a renderer from the kind of the page's source, and
 * runs a background loop that takes render jobs from the queue. startLoader and stopLoader are
 * synchronized, so there is only one loop thread at a time. wakeLoader makes a waiting loop poll
 * again. Renderers are created on first use and reused for later pages.
 */
package com.quabevel.mobilesheetspro.render;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;

import java.util.Arrays;

public class PageLoader {
	TextPageRenderer textRenderer;
	BitmapPageRenderer imageRenderer;
	BitmapRenderer pdfRenderer;

	RenderLoop loader = null;
	Thread loaderThread = null;

	RenderJobQueue pageSource = null;

	public PageLoader(RenderJobQueue _pageSource) {
		pageSource = _pageSource;
	}

	/**
	 * Returns null when there is no state, no source, no handle at pageNo, or a kind that matches
	 * none of the branches.
	 */
	public Bitmap renderPage(SheetController library, PageState pageState) {
		if (pageState == null || pageState.source == null) {
			return null;
		}

		PdfHandle handle = pageState.source.getSongAt(pageState.pageNo);
		if (handle == null) {
			return null;
		}

		Bitmap b = null;
		if (handle.isPdf()) {
			if (pdfRenderer == null) {
				pdfRenderer = new BitmapRenderer();
			}

			b = pdfRenderer.renderPage(library, pageState, handle);
		} else if (handle.isImage()) {
			if (imageRenderer == null) {
				imageRenderer = new BitmapPageRenderer();
			}

			b = imageRenderer.renderPage(library, pageState, handle);
		} else if (handle.isChordProFile() || handle.isTextFile()) {
			if (textRenderer == null) {
				textRenderer = new TextPageRenderer();
			}

			b = textRenderer.renderPage(library, pageState, handle);
		} else if (handle.isLockedSource()) {
			try {
				int[] pixels = new int[pageState.tileOffset.x * pageState.tileOffset.y];
				Arrays.fill(pixels, ScoreSettings.nightMode ? Color.BLACK : Color.WHITE);
				b = Bitmap.createBitmap(pixels, pageState.tileOffset.x, pageState.tileOffset.y, Bitmap.Config.RGB_565);
			}
			catch(Exception | OutOfMemoryError e) {
			}
		}

		return b;
	}

	public synchronized void startLoader() {
		// If a loop is already running, the existing thread is kept.
		if (loader != null && loader.running) {
			return;
		}

		loader = new RenderLoop();
		loader.running = true;
		loaderThread = new Thread(loader);
		loaderThread.start();
	}

	public synchronized void stopLoader() {
		if (loader == null || !loader.running) {
			return;
		}

		try {
			// Clearing running before the notify lets a waiting loop return and exit; the thread
			// gets up to 100 ms before being interrupted.
			loader.running = false;
			synchronized (loader) {
				loader.notifyAll();
			}
			loaderThread.join(100);
			loaderThread.interrupt();
		} catch (Exception ie) {
		}

		loaderThread = null;
		loader = null;
	}

	public void wakeLoader() {
		// Reads the field once, so a concurrent stopLoader setting it to null cannot break the
		// call.
		RenderLoop current = loader;
		if (current != null) {
			synchronized (current) {
				current.wakeRequested = true;
				current.notifyAll();
			}
		}
	}

	/**
	 * wakeRequested, guarded by the loop's monitor, records a wake that arrives before the wait so
	 * it is not lost.
	 */
	public class RenderLoop implements Runnable {
		volatile boolean running = false;
		boolean wakeRequested = false;

		@Override
		public void run() {
			do {
				RenderJob job = null;

				if (running) {
					job = pageSource.pollJob(this);
				}

				// Wait for a job to become available if no jobs are present
				if (job == null && running) {
					synchronized (this) {
						try {
							if (!wakeRequested) {
								// Waits at most 10 seconds, so the queue is polled again even
								// without a wake.
								wait(10000);
							}
						} catch (InterruptedException ignore) {
						}
						// Cleared after each wait, so one wake causes one extra poll.
						wakeRequested = false;
					}

					if (running) {
						job = pageSource.pollJob(this);
					}
				}

				if (running && job != null) {
					job.awaitResult();
				}
			} while (running);
		}
	}
}
