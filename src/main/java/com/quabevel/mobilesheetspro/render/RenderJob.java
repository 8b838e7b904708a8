/*
 * Wraps one RenderTask together with the PageState it updates; the task is either a bitmap render
 * or a page-size lookup. awaitResult starts the task and then blocks in 2.5-second waits until the
 * task finishes, is cancelled or is aborted. markDone, cancel and markAborted wake that wait
 * through this object's monitor. compareTo gives the order used when RenderJobQueue sorts its
 * list.
 */
package com.quabevel.mobilesheetspro.render;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.database.Song;

public class RenderJob implements Comparable<RenderJob> {
    final Song sheet;
    final int pageIndex;
    RenderTask<Void, Void, Bitmap> bitmapTask;
    RenderTask<PageRenderCache.RenderRequest, Void, PointF> positionTask;
    boolean cancelled = false;
    /**
     * Set by RenderJobQueue from the host's scroll offset for this page; -1 marks a cancelled job.
     */
    int priority = 0;
    PageState renderState;
    /**
     * Passed to the host's getPageScrollOffset when the priority is worked out.
     */
    boolean visibleFirst = false;
    boolean aborted = false;
    PageRenderCache.RenderRequest request;

    public RenderJob(RenderTask<Void, Void, Bitmap> renderTask, int pageIndex, Song sheet, boolean visibleFirst, PageState renderState) {
        this.bitmapTask = renderTask;
        this.pageIndex = pageIndex;
        this.sheet = sheet;
        this.bitmapTask.setJob(this);
        this.visibleFirst = visibleFirst;
        this.renderState = renderState;
    }

    public RenderJob(RenderTask<PageRenderCache.RenderRequest, Void, PointF> renderTask, int pageIndex, Song sheet, boolean visibleFirst, PageState renderState, PageRenderCache.RenderRequest request) {
        positionTask = renderTask;
        this.pageIndex = pageIndex;
        this.sheet = sheet;
        this.positionTask.setJob(this);
        this.visibleFirst = visibleFirst;
        this.renderState = renderState;
        this.request = request;
    }

    /**
     * Sets cancelled, so waiters are woken only once. As a result, a job that finishes normally
     * through onPostExecute returns false from awaitResult; only markAborted makes it return true.
     */
    public void markDone() {
        renderState.state = PageState.RenderState.Idle;
        if (!cancelled) {
            cancelled = true;
            synchronized (RenderJob.this) {
                RenderJob.this.notifyAll();
            }
        }
    }

    /**
     * Cancels whichever task is present without interrupting it. RenderTask.cancelTask then calls
     * markDone, which sets cancelled.
     */
    public void cancel() {
        renderState.state = PageState.RenderState.Idle;
        if (bitmapTask != null)
            bitmapTask.cancelTask(false);
        else if (positionTask != null)
            positionTask.cancelTask(false);

        synchronized (RenderJob.this) {
            RenderJob.this.notifyAll();
        }
    }

    public void markAborted() {
        aborted = true;
        synchronized (RenderJob.this) {
            RenderJob.this.notifyAll();
        }
    }

    /**
     * A job that is already cancelled never starts its task.
     */
    public boolean awaitResult() {
        if (cancelled) {
            return false;
        } else if (bitmapTask != null) {
            bitmapTask.execute(new Void[0]);
        } else if (positionTask != null) {
            positionTask.execute(new PageRenderCache.RenderRequest[]{request});
        } else {
            return false;
        }
        while (!cancelled) {
            synchronized (RenderJob.this) {
                try {
                    // The timed wait rechecks the task status every 2.5 seconds even if no notify
                    // arrives.
                    RenderJob.this.wait(2500);
                } catch (InterruptedException e) {
                    // render thread was interrupted
                    cancelled = true;
                    return false;
                }
            }
            if (aborted) return true;
            // The task counts as done when its status is FINISHED, it is cancelled, or its
            // finished flag is set by onPostExecute or cancelTask.
            if ((bitmapTask != null &&
                    (bitmapTask.getStatus() == BackgroundTask.Status.FINISHED || bitmapTask.isCancelled() ||
                            bitmapTask.finished))
                    ||
                    (positionTask != null &&
                            (positionTask.getStatus() == BackgroundTask.Status.FINISHED || positionTask.isCancelled() ||
                                    positionTask.finished))
                    ) {
                return !cancelled;
            }
        }
        return !cancelled;
    }

    @Override
    public int compareTo(RenderJob other) {
        // Cancelled jobs sort after live ones, and live jobs sort by ascending priority, so the
        // lowest value sits at the head where pollJob takes it.
        if (other.cancelled)
            return cancelled ? 0 : -1;
        else if (cancelled)
            return 1;
        else if (priority < other.priority)
            return -1;
        else if (priority > other.priority)
            return 1;
        else {
            return 0;
        }
    }
}
