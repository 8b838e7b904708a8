/*
 * Draws tappable links between two points in a song's pages and handles the touches that use or
 * create them. Each entry in the song's highlights list has a source circle and a target circle,
 * drawn on whichever page shows that end. A tap on a source circle flashes its target and scrolls
 * there, a long press lights the source, and in link mode two taps record a new link and hand it
 * to the page loader. Touch handlers set alpha, dirty flags and lastAccess times per paint slot,
 * and draw reads them to fade target flashes over 1200 ms.
 */
package com.quabevel.mobilesheetspro.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.quabevel.mobilesheetspro.database.PageTransform;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.render.PageState;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.views.PageView;

/**
 * Links reuse PageTransform members: mode and index are the source and target page numbers within
 * the song, and translateX/Y and skewX/Y are the source and target points. scaleX/Y and zoomX/Y
 * hold the page sizes in effect when each point was placed, and flags times density gives the
 * circle radius.
 */
public class LinkTouchHandler {

    /**
     * Set while a target fade is running; it is volatile so a write on one thread is visible to
     * readers on another.
     */
    public volatile boolean animating = false;
    boolean linkMode = false;
    PageTransform pendingLink = null;
    /**
     * Resting alpha values for source and target circles; setNightMode switches them between 70/35
     * and 160/140.
     */
    int sourceAlpha = 70;
    int targetAlpha = 35;
    /**
     * Paint slot for the link being created, taken from the highlight count when link mode starts
     * so the new link gets the next colour; it becomes -1 once the link is finished.
     */
    int pendingColorIndex = 0;
    final int maxMarkers = 10;
    /**
     * Set by onLongPress when a source circle was hit, and cleared by the next tap or by
     * clearLongPress.
     */
    boolean longPressed = false;
    /**
     * One paint per slot, indexed by the link's position in song.highlights; showLink alone wraps
     * that position with a modulo.
     */
    final OverlayPaint[] sourcePaints = new OverlayPaint[10];
    final OverlayPaint[] targetPaints = new OverlayPaint[10];
    /**
     * Each row holds alpha, red, green and blue for Color.argb. The alpha column is read when the
     * field is initialised, before the constructor body runs.
     */
    final int[][] sourceColors = {new int[]{this.sourceAlpha, 1, 87, 155}, new int[]{this.sourceAlpha, 211, 47, 47}, new int[]{this.sourceAlpha, 56, 142, 60}, new int[]{this.sourceAlpha, 255, 235, 59}, new int[]{this.sourceAlpha, 255, 152, 0}, new int[]{this.sourceAlpha, 0, 150, 136}, new int[]{this.sourceAlpha, 103, 58, 183}, new int[]{this.sourceAlpha, 27, 94, 32}, new int[]{this.sourceAlpha, 58, 169, 244}, new int[]{this.sourceAlpha, 197, 17, 98}};
    final int[][] targetColors = {new int[]{this.targetAlpha, 1, 87, 155}, new int[]{this.targetAlpha, 211, 47, 47}, new int[]{this.targetAlpha, 56, 142, 60}, new int[]{this.targetAlpha, 255, 235, 59}, new int[]{this.targetAlpha, 255, 152, 0}, new int[]{this.targetAlpha, 0, 150, 136}, new int[]{this.targetAlpha, 103, 58, 183}, new int[]{this.targetAlpha, 27, 94, 32}, new int[]{this.targetAlpha, 58, 169, 244}, new int[]{this.targetAlpha, 197, 17, 98}};
    TextView statusText;
    SheetViewController controller;
    /**
     * Converts horizontal dpi to a scale over 160 dpi, for example 2.0 on a 320 dpi screen; it
     * scales the flags radius.
     */
    final float density;
    /**
     * Platform touch slop in pixels, added to the hit radius in hitTest.
     */
    final float touchSlop;

    public LinkTouchHandler(SheetViewController controller, TextView statusText) {
        this.statusText = statusText;
        this.controller = controller;
        // This runs before the paints exist, which is why setNightMode skips null slots.
        setNightMode(ScoreSettings.nightMode);
        for (int i = 0; i < 10; i++) {
            int[] sourceColor = this.sourceColors[i];
            this.sourcePaints[i] = new OverlayPaint(Color.argb(sourceColor[0], sourceColor[1], sourceColor[2], sourceColor[3]), this.sourceAlpha);
            int[] targetColor = this.targetColors[i];
            this.targetPaints[i] = new OverlayPaint(Color.argb(targetColor[0], targetColor[1], targetColor[2], targetColor[3]), this.targetAlpha);
        }
        this.density = this.controller.getActivity().getResources().getDisplayMetrics().xdpi / 160.0f;
        this.touchSlop = ViewConfiguration.get(this.controller.getActivity()).getScaledTouchSlop();
    }

    /**
     * i is the page number within the song that pv shows; only links whose source or target page
     * equals it are drawn. The highlights list is read while holding the song's lock.
     */
    public void draw(Song song, Canvas canvas, int i, PageView pv) {
        if (song == null) {
            return;
        }
        boolean needs_redraw = false;
        boolean needs_page_scaling = false;
        float prev_scale_x = 0.0f;
        float prev_scale_y = 0.0f;
        // Counts every link, drawn or not, so each one keeps its own paint slot.
        int marker_num = 0;
        float scale_x = pv.getPageData().targetWidth;
        float scale_y = pv.getPageData().targetHeight;
        synchronized (song) {
            this.animating = false;
            for (PageTransform tran : song.highlights) {
                boolean h_mode = tran.mode == i;
                boolean h_target = tran.index == i;
                if (!h_mode && !h_target) {
                    marker_num++;
                } else {
                    float t_scale_x = h_mode ? tran.scaleX : tran.zoomX;
                    float t_scale_y = h_mode ? tran.scaleY : tran.zoomY;
                    // Ratio of the page's current size to its size when the point was recorded.
                    // For example, 1500 now over 1000 then gives 1.5, so stored coordinates land
                    // on the same spot after a resize.
                    float scale_x2 = scale_x / t_scale_x;
                    float scale_y2 = scale_y / t_scale_y;
                    // The canvas is rescaled only when the ratio changes. The previous save is
                    // restored first, so the save stack never grows by more than one level.
                    if (scale_x2 != prev_scale_x || scale_y2 != prev_scale_y) {
                        if (needs_page_scaling) {
                            canvas.restore();
                        }
                        // A zero ratio is recorded but not applied, since scaling by zero would
                        // collapse everything drawn after it.
                        if (scale_x2 == 0.0f || scale_y2 == 0.0f) {
                            prev_scale_y = scale_y2;
                            prev_scale_x = scale_x2;
                        } else {
                            canvas.save();
                            canvas.scale(scale_x2, scale_y2);
                            needs_page_scaling = true;
                            prev_scale_y = scale_y2;
                            prev_scale_x = scale_x2;
                        }
                    }
                    if (h_mode) {
                        OverlayPaint sourcePaint = this.sourcePaints[marker_num];
                        // Dividing the radius by the larger ratio cancels the canvas scaling, so
                        // circles keep their size on screen.
                        canvas.drawCircle(tran.translateX, tran.translateY, (tran.flags * this.density) / Math.max(scale_x2, scale_y2), sourcePaint.paint);
                    }
                    if (h_target) {
                        OverlayPaint targetPaint = this.targetPaints[marker_num];
                        // A dirty target is mid-flash. After 1200 ms it snaps back to the resting
                        // alpha and is marked clean; before that, its alpha falls linearly from
                        // 255.
                        if (targetPaint.dirty) {
                            boolean dirty_animation = true;
                            long now = SystemClock.uptimeMillis();
                            boolean night_mode = ScoreSettings.nightMode;
                            if (now - targetPaint.lastAccess > 1200) {
                                targetPaint.paint.setAlpha(this.targetAlpha);
                                targetPaint.dirty = false;
                            } else if (targetPaint.alpha > this.targetAlpha) {
                                this.animating = true;
                                // Fade the target marker linearly back to its resting alpha
                                double fraction = ((double) now - (double) targetPaint.lastAccess) / 1200.0d;
                                // For example, with a resting alpha of 35 and 600 ms elapsed:
                                // fraction 0.5, range 220, alpha 110 + 35 = 145.
                                double fadeRange = 255 - this.targetAlpha;
                                targetPaint.alpha = ((int) (fadeRange * (1.0d - fraction))) + this.targetAlpha;
                                targetPaint.paint.setAlpha(targetPaint.alpha);
                            }
                            // Any dirty target requests another frame, including one that just
                            // snapped back.
                            needs_redraw = dirty_animation | needs_redraw;
                        }
                        canvas.drawCircle(tran.skewX, tran.skewY, (tran.flags * this.density) / Math.max(scale_x2, scale_y2), targetPaint.paint);
                    }
                    marker_num++;
                }
            }
        }
        // Undoes the last scaling so the pending marker below is drawn without page scaling.
        if (needs_page_scaling) {
            canvas.restore();
        }
        // The source of a link still being created is drawn at its plain radius in its reserved
        // colour.
        PageTransform pageTransform = this.pendingLink;
        if (pageTransform != null) {
            if (pageTransform.mode == i) {
                canvas.drawCircle(pageTransform.translateX, pageTransform.translateY, pageTransform.flags * this.density, this.sourcePaints[this.pendingColorIndex].paint);
            }
        }
        if (needs_redraw) {
            ViewCompat.postInvalidateOnAnimation(pv);
        }
    }

    /**
     * Converts the tap to page-image pixels by removing the view position and image offset, adding
     * the visible bounds' origin and dividing by the image scale. Outside link mode it looks for a
     * hit on this page's source circles; in link mode every tap is consumed.
     */
    public boolean onTap(float touchX, float touchY, PageView pv) {
        PageState pageState = pv.getPageData();
        Song song = pageState.source;
        this.longPressed = false;
        if (song == null) {
            return false;
        }
        int current_page = pageState.pageNo;
        float real_x = (touchX - pv.getImageOffsetX() - pv.getLeft() + pageState.bounds.left) / pv.getImageScaleX();
        float real_y = (touchY - pv.getTop() + pageState.bounds.top) / pv.getImageScaleY();
        if (!this.linkMode) {
            int marker_num = 0;
            // Links that are not hit lose any source highlight. The loop stops at the first hit
            // and leaves later slots as they are.
            for (PageTransform t : song.highlights) {
                if (t.mode != current_page) {
                    OverlayPaint sourcePaint = this.sourcePaints[marker_num];
                    if (sourcePaint.dirty) {
                        sourcePaint.dirty = false;
                        sourcePaint.paint.setAlpha(this.sourceAlpha);
                    }
                } else {
                    float scale_x = pageState.targetWidth / t.scaleX;
                    float scale_y = pageState.targetHeight / t.scaleY;
                    // The point is scaled back to the page size at recording time so it can be
                    // compared with the stored translate coordinates.
                    if (hitTest(real_x / scale_x, real_y / scale_y, scale_x, scale_y, t, false, marker_num, pageState)) {
                        ViewCompat.postInvalidateOnAnimation(pv);
                        return true;
                    }
                    OverlayPaint sourcePaint = this.sourcePaints[marker_num];
                    if (sourcePaint.dirty) {
                        sourcePaint.dirty = false;
                        sourcePaint.paint.setAlpha(this.sourceAlpha);
                    }
                }
                marker_num++;
            }
            return false;
        }
        boolean invalidate;
        PageTransform pageTransform = this.pendingLink;
        // The first tap in link mode sets the source, the second one the target
        if (pageTransform.mode == -1) {
            // The colour slot is taken again from the current song's highlight count, as
            // setLinkMode does.
            this.pendingColorIndex = this.controller.getCurrentSong().highlights.size();
            pageTransform.mode = current_page;
            pageTransform.setTarget(song);
            pageTransform.translateX = real_x;
            pageTransform.translateY = real_y;
            pageTransform.scaleX = pageState.targetWidth;
            pageTransform.scaleY = pageState.targetHeight;
            this.statusText.setText(this.controller.getActivity().getString(StringResourceIds.touch_link_to));
            invalidate = true;
        } else {
            pageTransform.index = current_page;
            pageTransform.skewX = real_x;
            pageTransform.skewY = real_y;
            pageTransform.zoomX = pageState.targetWidth;
            pageTransform.zoomY = pageState.targetHeight;
            // The target must be in the same song as the source. Otherwise a toast is shown, the
            // overlay is hidden and the link is dropped without being added.
            if (song != pageTransform.target) {
                AppUtils.showToastFromResource(this.controller.getActivity(), StringResourceIds.same_song_link, 1);
                this.controller.getOverlayController().setVisible(false);
                this.controller.getPageView().invalidateChildViews();
                invalidate = false;
            } else {
                this.controller.getPageLoader().tryAddLink(this.pendingLink, song);
                invalidate = true;
            }
            // Whatever the outcome, the second tap ends link mode and discards the pending link.
            this.pendingLink = null;
            setLinkMode(false);
            this.pendingColorIndex = -1;
        }
        if (invalidate) {
            ViewCompat.postInvalidateOnAnimation(pv);
        }
        return true;
    }

    /**
     * Existing paints move to the new resting alpha at once. Dirty flags are left as they are, so
     * a running flash continues on the next draw.
     */
    public void setNightMode(boolean night) {
        if (night) {
            this.sourceAlpha = 160;
            this.targetAlpha = 140;
        } else {
            this.sourceAlpha = 70;
            this.targetAlpha = 35;
        }
        for (int i = 0; i < 10; i++) {
            OverlayPaint sourcePaint = this.sourcePaints[i];
            if (sourcePaint != null) {
                sourcePaint.alpha = this.targetAlpha;
                sourcePaint.paint.setAlpha(this.sourceAlpha);
            }
            OverlayPaint targetPaint = this.targetPaints[i];
            if (targetPaint != null) {
                targetPaint.alpha = this.targetAlpha;
                targetPaint.paint.setAlpha(this.targetAlpha);
            }
        }
    }

    public boolean isLinkMode() {
        return this.linkMode;
    }

    public boolean isLongPressed() {
        return this.longPressed;
    }

    public void clearLongPress() {
        this.longPressed = false;
    }

    /**
     * Only a real change has any effect. Entering link mode starts a fresh pending link and picks
     * the next colour slot; leaving it does not clear the pending link, which reset does.
     */
    public void setLinkMode(boolean isLinkMode) {
        if (this.linkMode == isLinkMode) {
            return;
        }
        this.linkMode = isLinkMode;
        if (isLinkMode) {
            this.pendingLink = new PageTransform();
            this.pendingColorIndex = this.controller.getCurrentSong().highlights.size();
        }
    }

    /**
     * Acts only outside link mode and on a page with a source. Every source circle hit on this
     * page is lit, not just the first, and the return value tells whether any was.
     */
    public boolean onLongPress(float touchX, float touchY, PageView pv) {
        if (pv == null) {
            return false;
        }
        Song song = this.controller.getCurrentSong();
        PageState page_data = pv.getPageData();
        if (song == null || this.linkMode || page_data.source == null) {
            return false;
        }
        int current_page = page_data.pageNo;
        float real_x = (touchX - pv.getImageOffsetX() - pv.getLeft() + page_data.bounds.left) / pv.getImageScaleX();
        float real_y = (touchY - pv.getTop() + page_data.bounds.top) / pv.getImageScaleY();
        this.longPressed = false;
        int marker_num = 0;
        for (PageTransform t : song.highlights) {
            if (t.mode == current_page) {
                float scale_x = page_data.targetWidth / t.scaleX;
                float scale_y = page_data.targetHeight / t.scaleY;
                if (hitTest(real_x / scale_x, real_y / scale_y, scale_x, scale_y, t, true, marker_num, page_data)) {
                    this.longPressed = true;
                }
            }
            marker_num++;
        }
        if (this.longPressed) {
            ViewCompat.postInvalidateOnAnimation(pv);
        }
        return this.longPressed;
    }

    /**
     * Drops the pending link and both mode flags; paint highlights are left to clearHighlights.
     */
    public void reset() {
        this.pendingLink = null;
        this.linkMode = false;
        this.longPressed = false;
    }

    /**
     * Highlights one end of a link and scrolls to it. For the target end, the target circle
     * flashes from full alpha and the source rests; for the source end, the source is lit and
     * marked dirty. The page is the song's first page plus the link's page offset: current page 12
     * with sub-page 2 and offset 3 gives page 13.
     */
    public void showLink(int marker_num, PageTransform transform, boolean target) {
        OverlayPaint sourcePaint = this.sourcePaints[marker_num % this.sourcePaints.length];
        OverlayPaint targetPaint = this.targetPaints[marker_num % this.sourcePaints.length];
        sourcePaint.paint.setAlpha(target ? this.sourceAlpha : 255);
        sourcePaint.dirty = !target;
        // Stamped for both ends, but only a dirty target starts the 1200 ms fade in draw.
        targetPaint.lastAccess = SystemClock.uptimeMillis();
        if (target) {
            targetPaint.paint.setAlpha(255);
            targetPaint.alpha = 255;
        }
        targetPaint.dirty = target;
        int page_index = target ? transform.index : transform.mode;
        int current_page = (this.controller.getCurrentPage() - this.controller.getCurrentSubPage()) + page_index;
        // Scrolls only when the page is loaded or can be reached; otherwise nothing more happens.
        if (this.controller.isPageLoaded(current_page) || this.controller.goToPage(current_page, true)) {
            PageState pageState = this.controller.getRenderData(current_page);
            if (pageState == null) {
                return;
            }
            float scale_y = pageState.targetHeight / (target ? transform.zoomY : transform.scaleY);
            // The stored y is scaled from its recorded page height to the current one, then taken
            // relative to the visible top.
            this.controller.getPageView().setScrollTarget(((target ? transform.skewY : transform.translateY) * scale_y) - pageState.bounds.top);
        }
    }

    /**
     * Returns every source paint to its resting alpha. For each one that was lit, it clears the
     * flag and redraws the page of that link's source, when the slot maps to an existing link.
     * Each slot runs in its own try block, so one failure does not stop the rest.
     */
    public void clearHighlights() {
        Song song = this.controller.getCurrentSong();
        if (song == null) {
            return;
        }
        int num_highlights = song.highlights.size();
        for (int i = 0; i < this.sourcePaints.length; i++) {
            try {
                this.sourcePaints[i].paint.setAlpha(this.sourceAlpha);
                if (!this.sourcePaints[i].dirty) {
                    continue;
                } else {
                    this.sourcePaints[i].dirty = false;
                    if (i < num_highlights) {
                        PageTransform transform = song.highlights.get(i);
                        int current_page = (this.controller.getCurrentPage() - this.controller.getCurrentSubPage()) + transform.mode;
                        PageView pv = this.controller.getPageViewAt(current_page);
                        if (pv != null) {
                            ViewCompat.postInvalidateOnAnimation(pv);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The test is a box, not a circle: each axis must be within 1.1 times the unscaled radius plus
     * touch slop. For example, flags 20, density 2, scale 1 and slop 16 give 1.1 × 56 = 61.6.
     */
    public boolean hitTest(float x_transformed, float y_transformed, float scale_x, float scale_y, PageTransform t, boolean long_press, int marker_num, PageState render_data) {
        if (Math.abs(t.translateX - x_transformed) < (((t.flags * this.density) / scale_x) + this.touchSlop) * 1.1f) {
            if (Math.abs(t.translateY - y_transformed) < (((t.flags * this.density) / scale_y) + this.touchSlop) * 1.1f) {
                // A long press only lights the source circle. A tap instead resets the source,
                // flashes the target and jumps to the target page.
                if (long_press) {
                    this.sourcePaints[marker_num].paint.setAlpha(255);
                    this.sourcePaints[marker_num].dirty = true;
                } else {
                    OverlayPaint sourcePaint = this.sourcePaints[marker_num];
                    sourcePaint.dirty = false;
                    sourcePaint.paint.setAlpha(this.sourceAlpha);
                    OverlayPaint targetPaint = this.targetPaints[marker_num];
                    targetPaint.dirty = true;
                    this.animating = true;
                    targetPaint.lastAccess = SystemClock.uptimeMillis();
                    targetPaint.paint.setAlpha(255);
                    targetPaint.alpha = 255;
                    // A running auto-scroll is halted before the target scroll is set.
                    if (this.controller.getAutoScroller().isScrolling()) {
                        this.controller.getPageView().stopFlingAndReset();
                    }
                    int current_page = (this.controller.getCurrentPage() - this.controller.getCurrentSubPage()) + t.index;
                    if (this.controller.isPageLoaded(current_page) || this.controller.goToPage(current_page, true)) {
                        float scale = render_data.targetHeight / t.zoomY;
                        this.controller.getPageView().setScrollTarget((t.skewY * scale) - render_data.bounds.top);
                    } else {
                        PageView pageView = this.controller.getPageView().getPageView(current_page);
                        if (pageView != null) {
                            ViewCompat.postInvalidateOnAnimation(pageView);
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }
}
