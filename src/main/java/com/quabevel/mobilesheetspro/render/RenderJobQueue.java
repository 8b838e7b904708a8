/*
 * Holds pending RenderJobs in a list that a render loop drains from the front with pollJob.
 * scheduleJobs drops off-range bitmaps and dead jobs, walks the host's render range through
 * PageRenderCache.schedulePage, and re-sorts. enqueue replaces a queued job of the same kind for
 * the same song and page. Priorities are recomputed from the current page whenever jobs are
 * scanned, and jobs whose priority is -1 are dropped. Every public method locks the queue.
 */
package com.quabevel.mobilesheetspro.render;

import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.PageTransform;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;

import java.util.ArrayList;
import java.util.Collections;

public class RenderJobQueue {
    SheetController host;
    ArrayList<RenderJob> jobs = new ArrayList<>();

    public RenderJobQueue(SheetController host) {
        this.host = host;
    }

    /**
     * Returns null when the loop has stopped or nothing is queued; otherwise it removes the head,
     * which is the lowest priority value after the last sort.
     */
    public synchronized RenderJob pollJob(PageLoader.RenderLoop loop) {
        if (!loop.running) {
            return null;
        } else if (jobs.size() == 0) {
            return null;
        } else {
            return jobs.remove(0);
        }
    }

    /**
     * After each removal, i and size step back so the element shifted into slot i is checked too.
     */
    public synchronized void removeFinishedJobs() {
        int size = jobs.size();
        for (int i = 0; i < size; i++) {
            if (updateJobPriority(jobs.get(i)) == -1) {
                jobs.remove(i).cancel();
                i--;
                size--;
            }
        }
    }

    public synchronized void scheduleJobs() {
        Song curSheet = host.getCurrentSong();
        int curPage = host.getCurrentPage();

        if (curSheet == null)
            return;

        PageRenderCache cache = host.getRenderer();

        int renderBehind = host.getRenderBehind();
        int renderAhead = host.getRenderAhead();
        int totalPages = host.getPageCount();

        // The range runs from curPage - renderAhead to curPage + renderBehind; for example,
        // current 5, ahead 2 and behind 3 covers 3 through 8, limited to 0 and totalPages - 1.
        int lastInRange = curPage + renderBehind;
        int firstInRange = curPage - renderAhead;

        // drop rendered pages outside the render range
        cache.cancelOffscreenTasks();

        removeFinishedJobs();

        int bottom;
        // current page and the pages after it
        for (bottom = curPage; bottom <= lastInRange && bottom < totalPages; bottom++) {
            cache.schedulePage(bottom);
        }

        int top;
        // pages before the current page
        for (top = curPage - 1; top >= firstInRange && top >= 0; top--) {
            cache.schedulePage(top);
        }
        for (PageTransform tr : curSheet.highlights) {
            // Highlight entries whose mode equals the current page get their index scheduled even
            // when it lies outside the range.
            if (tr.mode == curPage && (tr.index > lastInRange || tr.index < firstInRange)) {
                cache.schedulePage(tr.index);
            }
        }

        sortJobs(true);
    }

    public synchronized boolean enqueue(
            RenderJob job, boolean sort) {
        if (job == null) {
            return false;
        }
        if (job.cancelled)
            return false;

        // The priority is computed before the scan so the new job sorts into place.
        updateJobPriority(job);
        int size = jobs.size();
        boolean replaced = false;
        for (int i = 0; i < size; i++) {
            RenderJob j = jobs.get(i);
            // Only the first queued job of the same kind (bitmap or size) for the same song and
            // page is replaced; it is cancelled and the new job takes its slot. When sorting,
            // other jobs whose priority has become -1 are removed during the same scan.
            if (!replaced &&
                    j.sheet == job.sheet && j.pageIndex == job.pageIndex &&
                    ((j.bitmapTask != null && job.bitmapTask != null) ||
                            (j.positionTask != null && job.positionTask != null))
            ) {
                // cancel the replaced job
                j.cancel();
                jobs.remove(i);
                jobs.add(i, job);
                replaced = true;
            } else if (sort) {
                // double check to remove any finished tasks
                if (updateJobPriority(j) == -1) {
                    jobs.remove(i).cancel();
                    i--;
                    size--;
                }
            }
        }
        if (!replaced)
            jobs.add(job);

        if (sort)
            sortJobs(false);
        return true;
    }

    public synchronized void cancelPageJobs(Song sheet, int pageIndex) {
        for (PdfHandle pdf : sheet.songs)
            cancelJobsFor(sheet, pageIndex, pdf);
    }

    public synchronized void cancelJobsFor(Song sheet, int pageIndex, PdfHandle pdf) {
        int size = jobs.size();
        for (int i = 0; i < size; i++) {
            RenderJob job = jobs.get(i);
            int renderIndex = host.getSetlist().toSongOffset(job.pageIndex);
            int subIndex = host.getSetlist().getSongIndexAt(job.pageIndex);
            // A job matches when its song, its sub-song index and the PDF at its mapped page all
            // match.
            if (job.sheet == sheet && pageIndex == subIndex
                    && sheet.getSongAt(renderIndex) == pdf) {
                jobs.remove(i).cancel();
                i--;
                size--;
            }
        }
    }

    private int updateJobPriority(RenderJob job) {
        if (job.cancelled) {
            job.priority = -1;
        } else {
            // The offset is the page's distance from the current page; for example, page 7 with
            // current page 5 passes 2.
            int offset = job.pageIndex - host.getCurrentPage();
            job.priority = host.getPageScrollOffset(offset, job.visibleFirst);
        }
        return job.priority;
    }

    /**
     * Returns false without sorting when there is no host or no current song.
     */
    public synchronized boolean sortJobs(boolean removeFinished) {
        if (host == null || host.getCurrentSong() == null)
            return false;
        if (removeFinished) removeFinishedJobs();
        if (jobs.size() > 0) Collections.sort(jobs);
        return true;
    }

    public synchronized void cancelAll() {
        for (RenderJob job : jobs)
            job.cancel();
        jobs.clear();
    }
}
