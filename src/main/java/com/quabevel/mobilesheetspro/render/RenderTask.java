package com.quabevel.mobilesheetspro.render;

import com.quabevel.mobilesheetspro.common.BackgroundTask;

/**
 * A background task bound to a RenderJob; the job is marked done when the task
 * finishes or is cancelled, and aborted when the task reports cancellation.
 */
public abstract class RenderTask<Params, Progress, Result> extends BackgroundTask<Params, Progress, Result> {
    RenderJob job = null;
    public boolean finished = false;

    public void setJob(RenderJob job) {
        this.job = job;
    }

    /**
     * finished is set and the job marked done before cancel, so a waiting job wakes whatever
     * cancel does.
     */
    public boolean cancelTask(boolean interrupt) {
        finished = true;
        if (job != null)
            job.markDone();
        return cancel(interrupt);
    }

    @Override
    protected void onPostExecute(Result result) {
        finished = true;
        if (job != null)
            job.markDone();
    }

    @Override
    protected void onCancelled(Result result) {
        // Only marks the job aborted. finished stays as it was.
        if (job != null)
            job.markAborted();
    }
}
