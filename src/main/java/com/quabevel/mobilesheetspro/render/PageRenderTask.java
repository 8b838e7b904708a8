/*
 * Renders one PageState's bitmap in the background and hands it back through the PageRenderCache.
 * doInBackground drops pages outside the host's render window and flags bitmaps the library wants
 * redone. onPostExecute either recycles the bitmap and resubmits the state through the cache, or
 * passes the state to the host to draw. The shared PageState's state is set back to Idle on each
 * way out.
 */
package com.quabevel.mobilesheetspro.render;

import android.graphics.Bitmap;

import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.render.PageState.RenderState;

class PageRenderTask extends RenderTask<Void, Void, Bitmap> {
    final PageState pageState;
    final PageRenderCache cache;

    PageRenderTask(PageRenderCache cache, PageState tempTask) {
        pageState = tempTask;
        this.cache = cache;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        PageState state = pageState;
        if (bitmap != null) {
            state.bitmap = bitmap;
            state.state = RenderState.Idle;

            // Render again if the bitmap was flagged for a retry
            if (state.needsRecycle) {
                bitmap.recycle();
                bitmap = null;
                state.bitmap = null;
                state.retryCount++;
                cache.runRenderTask(state, true);
            } else {
                state.retryCount = 0;
                cache.pageHost.renderPageState(state);
            }
        } else if (state.state != RenderState.Idle) {
            // The early returns in doInBackground set Idle first, so only a null left with a
            // non-Idle state asks the host to resume.
            state.state = RenderState.Idle;
            cache.pageHost.resumeAfterMemory();
        }

        super.onPostExecute(bitmap);
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        if (isCancelled()) {
            pageState.state = RenderState.Idle;
            return null;
        }

        int anchor = cache.pageHost.getCurrentPage();
        // A positive diff means a page after the anchor and is checked against getRenderBehind, a
        // negative one against getRenderAhead; with both at 2 and anchor 10, request 13 gives diff
        // 3 and is skipped.
        int diff = pageState.requestId - anchor;
        if (diff > cache.pageHost.getRenderBehind() || diff * -1 > cache.pageHost.getRenderAhead()) {
            // Ignore page render tasks that are too far from the current page
            pageState.state = RenderState.Idle;
            return null;
        }

        Bitmap bitmap = cache.pageHost.renderPageBitmap(pageState);
        if (isCancelled()) {
            pageState.state = RenderState.Idle;
            return null;
        }

        // Gated on retryCount, so a page is rerendered at most three times before its bitmap is
        // kept.
        pageState.needsRecycle = bitmap != null && pageState.retryCount < 3 && PdfLibrary.needsRerender(bitmap, bitmap.getWidth(), bitmap.getHeight());

        return bitmap;
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        pageState.state = RenderState.Idle;

        super.onCancelled(bitmap);
    }
}
