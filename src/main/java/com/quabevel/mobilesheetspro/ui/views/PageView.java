/*
 * Shows one page of a song as a ViewGroup. Until setPageData supplies a rendered PageState, it
 * paints a grey placeholder with a progress bar or a white message. setPageData copies the state,
 * creates a PageImageView child once, may start a PdfLinkLoader task, and asks for layout.
 * onMeasure then sizes the view from the tile size times zoom, and onLayout scales the image child
 * and centres the overlays. dispatchDraw draws annotations and the controller's overlay above the
 * children in page coordinates. Type 2 annotations can be rendered into an off-screen back buffer
 * that is multiplied over the page. The view can also be clipped to a top or bottom part given by
 * splitRatio.
 */
package com.quabevel.mobilesheetspro.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.render.PageState;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.ui.annotations.Annotation;
import com.quabevel.mobilesheetspro.ui.annotations.DrawCallback;
import com.quabevel.mobilesheetspro.ui.common.PdfLink;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PageView extends ViewGroup implements DrawCallback {
    /**
     * Owned copy of the page state. setPageData copies into it, and reset and setPage clear it in
     * place, so the reference itself never changes.
     */
    protected final PageState pageData = new PageState();
    /**
     * A weak reference, so the view does not keep the Context alive. Each use dereferences it
     * again.
     */
    protected final WeakReference<Context> contextRef;
    protected final SheetController settings;
    ProgressBar progressBar;
    TextView messageView = null;
    protected boolean ready = false;
    protected boolean centered = false;
    boolean offset = false;
    boolean topHalf = false;
    boolean bottomHalf = false;
    /**
     * The caller's own PageState from the last setPageData. It is kept so that setPageDataZoom can
     * update that object as well as the copy.
     */
    PageState lastPageData = null;
    protected float zoom = 1.0F;
    Point pageSize;
    boolean needsLayout = false;
    BackgroundTask<Void, Void, PdfLink[]> loadTask;
    String errorText = null;
    Rect clipRect = new Rect();
    protected boolean imageVisible = true;
    /**
     * Fraction of the height where the visible part is split. The setters keep it in (0, 1].
     */
    float splitRatio = 0.5F;
    boolean rotatedPage = false;
    protected PageImageView imageView;
    Bitmap bufferCopy;
    Bitmap backBuffer;
    Canvas backCanvas;
    Paint annotationPaint = null;
    /**
     * True means the back buffer must be cleared to white and its annotations redrawn on the next
     * drawAnnotations.
     */
    boolean backBufferDirty = true;
    /**
     * Set only through markContainsDrawing. drawAnnotations clears it whenever the buffer is
     * dirty. The buffer is composited only while it is true.
     */
    boolean containsDrawing;

    public PageView(Context context, SheetController settings, Point pageSize) {
        super(context);
        this.contextRef = new WeakReference<>(context);
        this.settings = settings;
        this.pageSize = pageSize;
        // The shared Point is changed in place, so the caller's Point also grows by the extra top
        // and bottom space.
        this.pageSize.y += this.settings.getExtraTop() + this.settings.getExtraBottom();
        this.setBackgroundDrawable(null);
        // ViewGroups skip onDraw by default. This enables it so the grey placeholder gets painted.
        this.setWillNotDraw(false);
    }

    /**
     * It first clears all page state, then records the requested page and zoom and shows the
     * spinner until setPageData or showLoadError arrives.
     */
    public void setPage(int pageNo, int requestId, float zoom) {
        this.reset();
        this.pageData.reset();
        this.pageData.zoomX = zoom;
        this.pageData.pageNo = pageNo;
        this.pageData.requestId = requestId;
        this.showProgress();
        // A layout update shows the "file changes detected" message. The check on messageView
        // stops a second TextView from being added.
        if (this.settings.isUpdatingLayout() && this.messageView == null) {
            this.messageView = new TextView(this.contextRef.get());
            // Messages are drawn on the grey placeholder (75, 75, 75), so light.
            this.messageView.setTextColor(Color.WHITE);
            this.messageView.setText(this.contextRef.get().getString(StringResourceIds.file_changes_detected));
            this.addView(this.messageView);
        }

    }

    protected void showProgress() {
        if (this.progressBar == null) {
            // The inverse style is used because the spinner sits on the dark placeholder.
            this.progressBar = new ProgressBar(this.contextRef.get(), null, android.R.attr.progressBarStyleInverse);
            this.progressBar.setIndeterminate(true);
            this.addView(this.progressBar);
        }
    }

    public void clearContainsDrawing() {
        this.containsDrawing = false;
    }

    protected PageImageView createImageView() {
        return new PageImageView(this.contextRef.get());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children, including the page image, are drawn first, so annotations and the overlay end
        // up on top of them.
        super.dispatchDraw(canvas);
        if (this.pageData.source != null && this.imageVisible) {
            canvas.save();
            // Scaling is skipped when both image scales are 1.
            if (this.getImageScaleX() != 1.0F || this.getImageScaleY() != 1.0F) {
                canvas.scale(this.getImageScaleX(), this.getImageScaleY());
            }

            // This moves the canvas origin to the page's bounds corner, so annotations can draw in
            // page coordinates. The image's horizontal offset is divided by zoom because the
            // canvas is already scaled.
            canvas.translate(-this.pageData.bounds.left + this.getImageOffsetX() / this.zoom, -this.pageData.bounds.top);
            // Annotations are drawn here only when scrolling is enabled. The overlay is always
            // drawn while there is a source and the image is visible.
            if (this.settings.isScrollEnabled()) {
                this.drawAnnotations(canvas);
            }

            this.settings.drawOverlay(canvas, this, this.pageData);
            canvas.restore();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // When only half the page is shown, everything is clipped to clipRect, which onLayout
        // computes.
        boolean clipped = this.bottomHalf || this.topHalf;
        if (clipped) {
            canvas.save();
            canvas.clipRect(this.clipRect);
        }

        super.draw(canvas);
        if (clipped) {
            canvas.restore();
        }

    }

    /**
     * Unlike reset, this also removes the spinner and message children, leaving an empty view.
     */
    public void clearOverlays() {
        this.reset();
        if (this.messageView != null) {
            this.removeView(this.messageView);
            this.messageView = null;
        }

        if (this.progressBar != null) {
            this.removeView(this.progressBar);
            this.progressBar = null;
        }

    }

    public boolean hasImageContent() {
        // Both the page bitmap and at least one bitmap held by the image view must be present.
        return this.pageData.bitmap != null && this.imageView != null && (this.imageView.firstBitmap != null || this.imageView.secondBitmap != null);
    }

    public boolean isCentered() {
        return this.centered;
    }

    public int getAbsolutePage() {
        return this.pageData.requestId;
    }

    @Override
    public Bitmap getBackBuffer() {
        return this.backBuffer;
    }

    public Canvas getBackCanvas() {
        return this.backCanvas;
    }

    @Override
    public boolean getContainsDrawing() {
        return this.containsDrawing;
    }

    public float getImageOffsetX() {
        return this.imageView != null ? this.imageView.imageOffsetX : 0.0F;
    }

    public float getImageScaleX() {
        return this.imageView != null ? this.imageView.imageScaleX : 1.0F;
    }

    public float getImageScaleY() {
        return this.imageView != null ? this.imageView.imageScaleY : 1.0F;
    }

    public PageState getPageData() {
        return this.pageData;
    }

    public int getRelativePage() {
        return this.pageData.pageNo;
    }

    public float getZoom() {
        return this.zoom;
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean isOffset() {
        return this.offset;
    }

    @Override
    public boolean isOpaque() {
        // A half page leaves part of its bounds undrawn, so the view does not report itself opaque
        // then.
        return !this.bottomHalf && !this.topHalf;
    }

    /**
     * Clears the display state but keeps the progress and message children. The image view is
     * cleared by passing a null bitmap.
     */
    void reset() {
        this.zoom = 1.0F;
        this.pageData.reset();
        this.ready = false;
        this.centered = false;
        this.offset = false;
        this.needsLayout = false;
        this.errorText = null;
        this.bottomHalf = false;
        this.topHalf = false;
        this.rotatedPage = false;
        if (this.imageView != null) {
            this.imageView.setPage(null, this.pageData);
        }

        // The buffer reference is dropped and marked dirty, so ensureBackBuffer allocates a new
        // bitmap and clears it on its next call.
        if (this.backBuffer != null) {
            this.backBuffer = null;
            this.backBufferDirty = true;
        }

    }

    public void invalidateBuffer() {
        this.backBufferDirty = true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.pageData.source == null) {
            // With no source yet, the placeholder is painted in dark grey, which is why the
            // messages use white text.
            canvas.drawRGB(75, 75, 75);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (this.bottomHalf) {
            // Example: height 1000, ratio 0.5 and a page gap of 10. The bottom half clips to rows
            // 500–1000, and the top half clips to rows 0–490, so the gap is left between them.
            this.clipRect.set(0, (int) ((float) height * this.splitRatio), width, height);
        } else if (this.topHalf) {
            this.clipRect.set(0, 0, width, (int) ((float) height * this.splitRatio) - this.settings.getPageView().pageGap);
        }

        if (this.imageView != null && this.pageData.tileOffset != null) {
            // tileOffset holds the rendered tile size. The scale maps it onto the laid-out size.
            float scaleX = (float) width / (float) this.pageData.tileOffset.x;
            float scaleY = (float) height / (float) this.pageData.tileOffset.y;
            if (this.settings != null && this.settings.getExtraTotal() > 0 && scaleY != 1.0F) {
                // When extra space is reserved, the horizontal scale is made to follow the
                // vertical scale, based on the full height including that space. Example: width
                // 800, height 1000, tile 800×1100, extra total 100 and no forced title bar. Then
                // scaleX is 1, scaleY is 0.909, fullScaleY is 1, and both scales become 0.909,
                // which keeps the aspect ratio.
                float fullHeight = (float) height + (ScoreSettings.alwaysShowTitleBar ? this.settings.getExtraBottom() : this.settings.getExtraTotal());
                float fullScaleY = fullHeight / (float) this.pageData.tileOffset.y;
                scaleX /= fullScaleY;
                this.imageView.setScale(scaleX * scaleY, scaleY);
            } else {
                this.imageView.setScale(scaleX, scaleY);
            }

            // Image layout is redone only when tileOffset exists. needsLayout is cleared here once
            // the image view has been laid out.
            this.needsLayout = false;
            this.imageView.layout(0, 0, width, height);
        }

        if (this.progressBar != null) {
            this.layoutCentered(this.progressBar, width, height);
        }

        // A layout update can begin after setPage, so the message is created here too if it is
        // missing.
        if (this.messageView != null || this.settings != null && this.settings.isUpdatingLayout()) {
            if (this.messageView == null) {
                this.messageView = new TextView(this.contextRef.get());
                this.messageView.setTextColor(Color.WHITE);
                this.messageView.setText(this.contextRef.get().getString(StringResourceIds.file_changes_detected));
                this.addView(this.messageView);
            }

            // The message is removed once the update is over, unless it shows a load error.
            if (this.settings != null && !this.settings.isUpdatingLayout() && this.errorText == null) {
                this.removeView(this.messageView);
                this.messageView = null;
            } else if (this.progressBar != null) {
                // Place the message below the progress bar
                this.layoutCenteredWithOffset(this.messageView, width, height, this.progressBar.getMeasuredHeight() + 15);
            } else {
                this.layoutCentered(this.messageView, width, height);
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height;
        int width;
        if (this.pageData.tileOffset != null && this.pageData.tileOffset.x != 0) {
            // Measured size is the tile size times zoom. Without a tile size it falls back to
            // pageSize.
            width = (int) ((float) this.pageData.tileOffset.x * this.zoom);
        } else {
            width = this.pageSize.x;
        }

        if (this.pageData.tileOffset != null && this.pageData.tileOffset.y != 0) {
            height = (int) ((float) this.pageData.tileOffset.y * this.zoom);
        } else {
            height = this.pageSize.y;
        }

        // This trimming is skipped in view mode 3.
        if (this.settings != null && this.settings.getViewMode() != 3) {
            int extraTop = this.settings.getExtraTop();
            int extraBottom = this.settings.getExtraBottom();
            // Trim the part of the page that would fall under the bottom bar
            if (height > this.pageSize.y - extraTop - extraBottom && height <= this.pageSize.y) {
                int overlap = extraBottom - (this.pageSize.y - extraTop - height);
                if (overlap > 0) {
                    height -= overlap;
                }
            }
        }

        this.setMeasuredDimension(width, height);
        // Spinner and message may each use up to half of the smaller page side.
        int childSize = Math.min(this.pageSize.x, this.pageSize.y) / 2;
        if (this.messageView != null) {
            // The top bit marks the AT_MOST measure-spec mode, so each child may be at most
            // childSize in each direction.
            this.messageView.measure(-2147483648 | childSize, -2147483648 | childSize);
        }

        if (this.progressBar != null) {
            this.progressBar.measure(-2147483648 | childSize, -2147483648 | childSize);
        }

    }

    @Override
    public void setBackBuffer(Bitmap backBuffer) {
        this.backBuffer = backBuffer;
    }

    public void setIsCentered(boolean centered) {
        this.centered = centered;
    }

    public void setIsOffset(boolean offset) {
        this.offset = offset;
    }

    public void setPageData(PageState data) {
        // With high quality zoom the view stays at zoom 1. Otherwise it takes zoomY from the new
        // state, and onMeasure multiplies the tile size by it.
        if (ScoreSettings.allowHighQualityZoom) {
            this.zoom = 1.0F;
        } else {
            this.zoom = data.zoomY;
        }

        // The state is copied into pageData, and the caller's object is also kept as lastPageData.
        this.pageData.copyFrom(data);
        this.lastPageData = data;
        this.centered = false;
        this.offset = false;
        // Both a tile size and a source are needed to show the image. Without them the page counts
        // as ready but shows the load error instead.
        if (this.pageData.tileOffset != null && this.pageData.source != null) {
            this.rotatedPage = data.source.hasLockedSong();
            if (this.imageView == null) {
                this.imageView = this.createImageView();
                // The new image view takes the current half flags. Later changes reach it through
                // setTopHalf and setBottomHalf.
                this.imageView.bottomHalf = this.bottomHalf;
                this.imageView.topHalf = this.topHalf;
                this.imageView.setSize(this.pageSize.x, this.pageSize.y);
                this.addView(this.imageView);
            }

            PdfHandle file = this.pageData.source.getSongAt(this.pageData.pageNo);
            // Links are loaded in the background only for PDF pages that are not cached and have
            // no links yet. The task receives the caller's state object.
            if (!this.pageData.cached && this.pageData.links == null && file != null && file.isPdf()) {
                this.loadTask = new PdfLinkLoader(this, file, data);
                this.loadTask.execute(new Void[0]);
            }

            if (this.progressBar != null) {
                this.removeView(this.progressBar);
                this.progressBar = null;
            }

            if (this.messageView != null) {
                this.removeView(this.messageView);
                this.messageView = null;
            }

            // The spinner and message are gone by now. requestLayout then makes onMeasure and
            // onLayout size and scale the new image.
            this.imageView.setPage(this.pageData.bitmap, this.pageData);
            this.needsLayout = true;
            this.ready = true;
            this.requestLayout();
        } else {
            this.ready = true;
            this.showLoadError(null, this.pageData.source);
        }

    }

    /**
     * The zoom is written to both pageData and the caller's last state. The field matches
     * setPageData: zoomX with high quality zoom, and otherwise the zoomY that setPageData reads.
     */
    public void setPageDataZoom(float zoom) {
        if (this.pageData != null) {
            if (ScoreSettings.allowHighQualityZoom) {
                this.pageData.zoomX = zoom;
            } else {
                this.pageData.zoomY = zoom;
            }
        }

        if (this.lastPageData != null) {
            if (ScoreSettings.allowHighQualityZoom) {
                this.lastPageData.zoomX = zoom;
            } else {
                this.lastPageData.zoomY = zoom;
            }
        }

    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public void setPageSize(int width, int height) {
        this.pageSize.x = width;
        this.pageSize.y = height;
    }

    public void setTopHalf(boolean topHalf, float ratio) {
        this.topHalf = topHalf;
        // A ratio of 0 or less keeps the previous splitRatio, and values above 1 are capped at 1.
        // Turning the top half on turns the bottom half off, but turning it off leaves bottomHalf
        // as it was.
        if (ratio > 0.0F) {
            this.splitRatio = ratio > 1.0F ? 1.0F : ratio;
        }

        if (topHalf) {
            this.bottomHalf = false;
        }

        if (this.imageView != null) {
            this.imageView.bottomHalf = this.bottomHalf;
            this.imageView.topHalf = this.topHalf;
        }

    }

    public void showLoadError(String message, Song song) {
        // Does nothing while an error message is already shown. A loading message gets the error
        // text instead.
        if (this.messageView == null || this.errorText == null) {
            // The tile size is set to a copy of pageSize, so onMeasure gives the error page the
            // full page size.
            this.pageData.tileOffset = new Point(this.pageSize);
            if (message != null) {
                // An explicit message always wins. Otherwise the default text is built once, with
                // a 1-based page number, and an existing error text is kept.
                this.errorText = message;
            } else if (this.errorText == null)
                this.errorText = this.contextRef.get().getString(StringResourceIds.unable_to_load_page_file, this.pageData.pageNo + 1, song == null ? "" : song.getPageName(this.pageData.pageNo));

            if (this.messageView == null) {
                this.messageView = new TextView(this.contextRef.get());
                this.messageView.setTextColor(Color.WHITE);
                this.messageView.setText(this.errorText);
                this.addView(this.messageView);
            } else {
                this.messageView.setText(this.errorText);
            }

            if (this.progressBar != null) {
                this.removeView(this.progressBar);
                this.progressBar = null;
            }

            this.requestLayout();
        }

    }

    protected void layoutCentered(View view, int width, int height) {
        int measuredWidth = view.getMeasuredWidth();
        int measuredHeight = view.getMeasuredHeight();
        int shift = 0;
        if (this.topHalf) {
            // The child is moved a quarter of the height toward the visible half. With height 1000
            // in top-half mode, the shift is -250, so it centres at row 250, the middle of a half
            // split at 0.5.
            shift = -height / 4;
        } else if (this.bottomHalf) {
            shift = height / 4;
        }

        view.layout((width - measuredWidth) / 2, (height - measuredHeight) / 2 + shift, (width + measuredWidth) / 2, (height + measuredHeight) / 2 + shift);
    }

    protected void layoutCenteredWithOffset(View view, int width, int height, int offsetY) {
        int measuredWidth = view.getMeasuredWidth();
        int measuredHeight = view.getMeasuredHeight();
        int shift = 0;
        if (this.topHalf) {
            shift = -height / 4;
        } else if (this.bottomHalf) {
            shift = height / 4;
        }

        // The same centring as layoutCentered, moved down by offsetY so the message sits below the
        // spinner.
        view.layout((width - measuredWidth) / 2, (height - measuredHeight) / 2 + offsetY + shift, (width + measuredWidth) / 2, (height + measuredHeight) / 2 + offsetY + shift);
    }

    public PdfLink findLinkAt(float x, float y) {
        if (this.pageData.links != null) {
            PdfLink[] links = this.pageData.links;
            int count = links.length;

            // Links are checked in array order, and the first rectangle containing the point is
            // returned. If none contains it, or links have not loaded, the result is null.
            for (int index = 0; index < count; ++index) {
                PdfLink link = links[index];
                if (link.mRect.contains(x, y)) {
                    return link;
                }
            }
        }

        return null;
    }

    public boolean ensureBackBuffer(int width, int height) {
        // A new bitmap is made only if the buffer is missing, recycled or smaller than asked. A
        // larger buffer is reused as it is.
        if (this.backBuffer == null || this.backBuffer.isRecycled() || this.backBuffer.getWidth() < width || this.backBuffer.getHeight() < height) {
            if (this.backBuffer != null && !this.backBuffer.isRecycled()) {
                this.backBuffer.recycle();
            }

            try {
                this.backBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError error) {
                // If memory runs out, it returns false, and drawAnnotations then draws type 2
                // annotations straight onto the view canvas.
                return false;
            }
        }

        // bufferCopy records which bitmap backCanvas draws into. The canvas is rebound, and the
        // buffer marked dirty, whenever backBuffer has been replaced.
        if (this.backCanvas == null) {
            this.backCanvas = new Canvas(this.backBuffer);
            this.bufferCopy = this.backBuffer;
            this.backBufferDirty = true;
        } else if (this.bufferCopy != this.backBuffer) {
            this.backCanvas.setBitmap(this.backBuffer);
            this.bufferCopy = this.backBuffer;
            this.backBufferDirty = true;
        }

        if (this.backBufferDirty) {
            // White is the neutral colour for the multiply blend used later, so untouched areas
            // leave the page unchanged.
            this.backCanvas.drawColor(Color.WHITE);
        }

        return true;
    }

    protected void drawAnnotations(Canvas canvas) {
        ArrayList<Annotation> annotations = this.pageData.annotations;
        // containsDrawing is cleared before a redraw, so that only annotations drawn into the
        // fresh buffer can set it again.
        if (this.backBufferDirty) {
            this.containsDrawing = false;
        }

        if (annotations != null) {
            int count = annotations.size();
            // The buffer must cover the canvas after dispatchDraw's translation, so the bounds
            // offset is added back to the view size.
            int bufferWidth = (int) ((float) this.getWidth() + this.pageData.bounds.left - this.getImageOffsetX() / this.zoom);
            int bufferHeight = (int) ((float) this.getHeight() + this.pageData.bounds.top);
            // Type 2 annotations go into the back buffer, which is multiplied over the page
            boolean useBackBuffer = ScoreSettings.drawHighlightBehind && this.ensureBackBuffer(bufferWidth, bufferHeight);
            float lastScaleX = 0.0F;
            float lastScaleY = 0.0F;
            boolean scaled = false;

            for (int index = 0; index < count; ++index) {
                Annotation annotation = annotations.get(index);
                if (!useBackBuffer || annotation.getType() != 2) {
                    float scaleX = (float) this.pageData.targetWidth / annotation.getZoom();
                    float scaleY = (float) this.pageData.targetHeight / annotation.getZoomY();
                    // The canvas is saved and scaled only when the scale changes. Consecutive
                    // annotations at the same zoom share one save, and the last save is restored
                    // after the loop.
                    if (scaleX != lastScaleX || scaleY != lastScaleY) {
                        if (scaled) {
                            canvas.restore();
                            scaled = false;
                        }

                        // A zero scale gets no scaling at all, but it is still recorded as the
                        // last scale.
                        if (scaleX != 0.0F && scaleY != 0.0F) {
                            canvas.save();
                            canvas.scale(scaleX, scaleY);
                            scaled = true;
                        }
                    }

                    annotation.draw(canvas, ScoreSettings.nightMode, false, this);
                    lastScaleX = scaleX;
                    lastScaleY = scaleY;
                }
            }

            if (scaled) {
                canvas.restore();
            }

            if (useBackBuffer) {
                // The buffer is redrawn only while it is dirty. Otherwise the earlier contents are
                // composited again as they are.
                if (this.backBufferDirty) {
                    lastScaleX = 0.0F;
                    lastScaleY = 0.0F;
                    scaled = false;

                    for (int index = 0; index < count; ++index) {
                        Annotation annotation = annotations.get(index);
                        if (annotation.getType() == 2) {
                            float scaleX = (float) this.pageData.targetWidth / annotation.getZoom();
                            float scaleY = (float) this.pageData.targetHeight / annotation.getZoomY();
                            if (scaleX != lastScaleX || scaleY != lastScaleY) {
                                if (scaled) {
                                    this.backCanvas.restore();
                                    scaled = false;
                                }

                                if (scaleX != 0.0F && scaleY != 0.0F) {
                                    this.backCanvas.save();
                                    this.backCanvas.scale(scaleX, scaleY);
                                    scaled = true;
                                }
                            }

                            annotation.draw(this.backCanvas, ScoreSettings.nightMode, true, this);
                            lastScaleX = scaleX;
                            lastScaleY = scaleY;
                        }
                    }

                    if (scaled) {
                        this.backCanvas.restore();
                    }
                }

                if (this.containsDrawing) {
                    if (this.annotationPaint == null) {
                        this.annotationPaint = new Paint();
                        this.annotationPaint.setAlpha(255);
                        // MULTIPLY blends the buffer over the page, so marks darken the page under
                        // them instead of covering it.
                        this.annotationPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                    }

                    try {
                        canvas.drawBitmap(this.backBuffer, 0.0F, 0.0F, this.annotationPaint);
                    } catch (Exception e) {
                        // Skip the buffer if it cannot be drawn
                    }
                }

                // Cleared only after the buffer has been filled and drawn, so a dirty buffer is
                // redrawn exactly once.
                if (this.backBufferDirty) {
                    this.backBufferDirty = false;
                }
            }
        }

    }

    public void setBottomHalf(boolean bottomHalf, float ratio) {
        // Mirrors setTopHalf: a ratio of 0 or less keeps splitRatio, and turning the bottom half
        // on clears topHalf. The flags are then copied to the image view if there is one.
        this.bottomHalf = bottomHalf;
        if (ratio > 0.0F) {
            this.splitRatio = ratio > 1.0F ? 1.0F : ratio;
        }

        if (bottomHalf) {
            this.topHalf = false;
        }

        if (this.imageView != null) {
            this.imageView.bottomHalf = this.bottomHalf;
            this.imageView.topHalf = this.topHalf;
        }

    }

    @Override
    public void markContainsDrawing() {
        this.containsDrawing = true;
    }
}
