/*
 * Edits the annotations of one song's pages. A SheetController shows the page without annotations,
 * and a DrawingView laid over it draws the current page's layers and turns touches into new,
 * moved, picked or deleted annotations according to controlMode. The first time loadPage visits a
 * page it clones that page's layers into originalPages. saveAnnotations hands old and new layers
 * to the database, and cancelEditing puts the snapshots back. Panel, drag and nudge edits snapshot
 * each selected annotation in originalAnnotations first, and commitChanges turns the differences
 * into one undo step.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.AnnotationLayers;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.ui.views.PageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The annotation editor: edits the annotations of one song's pages, shown by viewer, through the
 * tools of AnnotationToolbarHelper. Started with the song's index in the extra "SongId" and the
 * page in "Page"; OK saves the pages' annotations to the library, cancel drops them.
 */
public class AnnotationsActivity extends AppCompatActivity {
    public static final String EXTRA_SONG_ID = "SongId", EXTRA_PAGE = "Page";

    /** The page's annotations drawn over the page, and the touch of the active tool. */
    public static class DrawingView extends View {
        final AnnotationsActivity activity;
        public final View focusView = this;
        final Paint linePaint = new Paint(), dotPaint = new Paint(), gridPaint = new Paint();
        /**
         * Touch points of the current pen or highlighter drag, as x,y pairs in page coordinates;
         * pointCount is the number of floats in use.
         */
        float[] points = new float[64];
        int pointCount;
        /**
         * True only while a drag that began on an already selected annotation is moving the
         * selection.
         */
        boolean dragging;

        public DrawingView(AnnotationsActivity activity) {
            super(activity);
            this.activity = activity;
            setFocusable(true);
            setFocusableInTouchMode(true);
            // A grey at about a quarter opacity (alpha 0x40 of 0xFF).
            gridPaint.setColor(0x40808080);
        }

        public void notifyChanged() {
            // postInvalidate rather than invalidate, so this may be called from threads other than
            // the UI thread.
            postInvalidate();
        }

        public void onToolWindowClosed() {
            notifyChanged();
        }

        public void onTextEditorClosed() {
            hideSoftKeyboard();
            notifyChanged();
        }

        public void hideSoftKeyboard() {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }

        /** The page shown under this view, or null before it shows. */
        PageView page() {
            // Null until the viewer has a page view to display.
            return activity.viewer.getPageView() == null ? null : activity.viewer.getPageView().getDisplayedView();
        }

        /**
         * Maps the shown page's pixels (at its zoom, PageState.targetWidth and targetHeight) into
         * this view, as PageView.dispatchDraw places the page's annotations.
         */
        Matrix pageMatrix() {
            Matrix m = new Matrix();
            PageView page = page();
            if (page != null) {
                int[] at = new int[2], own = new int[2];
                page.getLocationInWindow(at);
                getLocationInWindow(own);
                // The steps run in this order: move the page bounds' origin to zero and add the
                // image offset divided by the zoom, then apply the image scale, then shift by the
                // page view's place relative to this view.
                m.setTranslate(-page.getPageData().bounds.left + page.getImageOffsetX() / page.getZoom(), -page.getPageData().bounds.top);
                m.postScale(page.getImageScaleX(), page.getImageScaleY());
                // Both views' window positions are compared. For example, a page at y 120 and this
                // view at y 80 shift the drawing by 40.
                m.postTranslate(at[0] - own[0], at[1] - own[1]);
            }
            return m;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            PageView page = page();
            canvas.save();
            // From here on, everything is drawn in page coordinates.
            canvas.concat(pageMatrix());
            if (AnnotationSettings.drawGrid && AnnotationSettings.gridSize > 0) {
                // The loops run up to the view's own width and height, but measured in page
                // coordinates after the concat.
                for (int x = 0; x < getWidth(); x += AnnotationSettings.gridSize) canvas.drawLine(x, 0, x, getHeight(), gridPaint);
                for (int y = 0; y < getHeight(); y += AnnotationSettings.gridSize) canvas.drawLine(0, y, getWidth(), y, gridPaint);
            }
            // This is the same lock that createAnnotation, editAnnotation and deleteAnnotation
            // hold while changing the current group's list.
            synchronized (activity.annotations) {
                for (ArrayList<Annotation> group : activity.groups)
                    for (Annotation a : group) {
                        // An annotation made at another zoom is scaled to the page's, as PageView.drawAnnotations does.
                        canvas.save();
                        if (page != null && a.getZoom() != 0 && a.getZoomY() != 0)
                            canvas.scale(page.getPageData().targetWidth / a.getZoom(), page.getPageData().targetHeight / a.getZoomY());
                        if (activity.selectedAnnotations.contains(a))
                            a.drawSelected(canvas, linePaint, dotPaint, true, true, null);
                        else
                            a.draw(canvas, false, true, null);
                        canvas.restore();
                    }
            }
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int mode = activity.controlMode, action = e.getAction();
            // Returning false leaves the touch unconsumed, so it can reach the views beneath.
            if (mode == 7)
                return false;
            // Annotations hold the page's pixels at its zoom (their scaleX and scaleY), which the
            // reader and AnnotationRenderer scale to the page; the marking tools snap to the grid.
            float[] p = {e.getX(), e.getY()};
            Matrix toPage = new Matrix();
            // If the matrix cannot be inverted, invert returns false and toPage stays the
            // identity, so the raw view coordinates are used.
            pageMatrix().invert(toPage);
            toPage.mapPoints(p);
            int grid = AnnotationSettings.gridSize;
            // Snapping applies only to text, pen, highlighter and stamp (modes 1 to 4). With a
            // grid of 20, x 47 rounds to 2 cells and becomes 40.
            if (AnnotationSettings.snapToGrid && grid > 0 && mode >= 1 && mode <= 4) {
                p[0] = Math.round(p[0] / grid) * grid;
                p[1] = Math.round(p[1] / grid) * grid;
            }
            float x = p[0], y = p[1];
            PageView page = page();
            // The page's target size is stored as the new annotation's zoom; it is 1 when no page
            // is shown.
            float zoomX = page == null ? 1f : page.getPageData().targetWidth, zoomY = page == null ? 1f : page.getPageData().targetHeight;
            if (mode == 2 || mode == 3) {
                // A new drag discards the previous drag's points.
                if (action == MotionEvent.ACTION_DOWN) pointCount = 0;
                // The array doubles before it would overflow, so a long freehand stroke never
                // loses points.
                if (pointCount + 2 > points.length) points = java.util.Arrays.copyOf(points, points.length * 2);
                points[pointCount++] = x;
                points[pointCount++] = y;
                // A tap alone already gives 4 floats, a down point and an up point, so even a tap
                // creates a shape.
                if (action == MotionEvent.ACTION_UP && pointCount >= 4) {
                    // The tool's draw type (0 line, 1 rectangle, 2 circle, 3 freeform) shapes the drag, as
                    // SongDatabase2 builds each from its row; the highlighter's shapes are type 2.
                    int drawMode = mode == 3 ? activity.highlightDrawMode : activity.penDrawMode, color = activity.getToolColor();
                    int alpha = mode == 3 ? activity.highlightAlpha : activity.penAlpha, pageIndex = activity.viewer.getCurrentPage();
                    float x0 = points[0], y0 = points[1];
                    // A line runs from the first point to the lift point. A rectangle's corners
                    // are ordered so left is not greater than right. An oval gets the first point
                    // and the point one drag length to its right; a drag from (100,100) to
                    // (130,140) has length 50 and gives {100,100,150,100}. A freehand stroke keeps
                    // every point, trimmed to pointCount.
                    if (drawMode == 0)
                        activity.addNewAnnotation(new PolylineAnnotation(-1, pageIndex, 0, new float[]{x0, y0, x, y}, 4, color,
                                activity.lineWidth, mode == 3, activity.penMode, alpha, 1f, zoomX, zoomY));
                    else if (drawMode == 1)
                        activity.addNewAnnotation(new ShapeRectAnnotation(-1, pageIndex, 0, new float[]{Math.min(x0, x), Math.min(y0, y),
                                Math.max(x0, x), Math.max(y0, y)}, color, activity.penFillColor, activity.lineWidth, mode == 3,
                                activity.penMode, alpha, 1f, zoomX, zoomY));
                    else if (drawMode == 2)
                        activity.addNewAnnotation(new OvalShape(-1, pageIndex, 0, new float[]{x0, y0, x0 + (float) Math.hypot(x - x0, y - y0), y0},
                                color, activity.penFillColor, activity.lineWidth, mode == 3, activity.penMode, alpha, 1f, zoomX, zoomY));
                    else
                        activity.addNewAnnotation(new FreehandAnnotation(-1, pageIndex, 0, java.util.Arrays.copyOf(points, pointCount),
                                pointCount, color, activity.lineWidth, mode == 3, activity.penMode, alpha, activity.smoothingMode, 1f, zoomX, zoomY));
                }
            } else if (mode == 0) {
                // A drag that starts on a selected annotation moves the selection; a tap selects.
                if (action == MotionEvent.ACTION_DOWN) {
                    // Only the current group is hit-tested, the topmost annotation first.
                    Annotation hit = activity.annotationAt(x, y);
                    dragging = hit != null && activity.selectedAnnotations.contains(hit);
                    // Only a drag of the selection snapshots each selected annotation for
                    // commitChanges; setPosition then records each one's finger-to-center offset.
                    for (Annotation a : dragging ? activity.selectedAnnotations : new ArrayList<Annotation>()) {
                        activity.originalAnnotations.put(a, a.clone());
                        a.setPosition(x, y);
                    }
                } else if (action == MotionEvent.ACTION_MOVE && dragging) {
                    // moveBy gets the absolute finger position, and each annotation adds its own
                    // offset from setPosition.
                    for (Annotation a : activity.selectedAnnotations) a.moveBy(x, y, false);
                } else if (action == MotionEvent.ACTION_UP) {
                    if (dragging) {
                        // The drag ends where the finger lifts, and the outline the taps hit follows.
                        for (Annotation a : activity.selectedAnnotations) a.moveBy(x, y, true);
                        // The whole drag becomes one undo step.
                        activity.commitChanges();
                    } else {
                        Annotation hit = activity.annotationAt(x, y);
                        // A tap replaces the selection, and a tap on empty space clears it.
                        activity.selectedAnnotations.clear();
                        if (hit != null) activity.selectAnnotation(hit);
                        activity.onSelectionChanged();
                    }
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // The other tools act only when the finger lifts.
                Annotation hit = activity.annotationAt(x, y);
                if (mode == 1) {
                    // The text box starts at the touch point, ten font sizes wide and two tall,
                    // with a text origin 5 to the right and one font size down. With fontSize 24
                    // the array is {x, y, x+240, y+48, x+5, y+24}. Style and alignment come from
                    // textPaint.
                    activity.addNewAnnotation(new TextAnnotation(-1, activity.viewer.getCurrentPage(), 0,
                            new float[]{x, y, x + activity.fontSize * 10, y + activity.fontSize * 2, x + 5, y + activity.fontSize}, activity.textColor,
                            activity.textFillColor, activity.borderColor, activity.borderWidth, activity.font, activity.fontSize,
                            activity.textPaint.getTypeface() == null ? 0 : activity.textPaint.getTypeface().getStyle(), "",
                            activity.textPaint.getTextAlign().ordinal(), activity.hasBorder, activity.textAlpha,
                            activity.autoSize, 1f, 1f, zoomX, zoomY));
                } else if (mode == 4) {
                    // The stamp is anchored at the touch point; addNewAnnotation attaches its
                    // bitmap.
                    activity.addNewAnnotation(new StampAnnotation(-1, activity.viewer.getCurrentPage(), 0,
                            new float[]{x, y}, activity.stampIndex, activity.stampSize, "", activity.stampAlpha, 1f, zoomX, zoomY));
                } else if (mode == 5 && hit != null) {
                    // The picked colour becomes the pen colour (tool 1).
                    activity.setColor(hit.getColorAt(x, y), 1);
                } else if (mode == 6 && hit != null) {
                    // The entry is recorded before the delete, with the action pair reversed from
                    // addNewAnnotation's, as removeAnnotation also does.
                    activity.undoManager.recordAction(new UndoEntry<Object>("Create", "Delete", hit, hit));
                    activity.deleteAnnotation(hit);
                    activity.toolbarHelper.refreshUndoRedo();
                }
            }
            // Every handled touch redraws the view, and the touch is always consumed from this
            // point on.
            notifyChanged();
            return true;
        }
    }

    public Song song;
    public SheetController viewer;
    public CoreApplication dataStore;
    /**
     * One background thread; onDestroy calls shutdownNow on it.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Handler handler;
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public DrawingView drawingView;
    public AnnotationToolbarHelper toolbarHelper;
    /** Typing that the text panel holds unrecorded becomes its own step before any other is recorded. */
    public final UndoManager<Object> undoManager = new UndoManager<Object>(new AnnotationUndoCallback(this)) {
        @Override
        public void recordAction(UndoEntry<Object> entry) {
            recordTyping();
            super.recordAction(entry);
        }
    };
    /** The groups (layers) of the current page, and the annotations of the current group. */
    public ArrayList<ArrayList<Annotation>> groups = new ArrayList<>();
    /**
     * Always groups.get(currentGroup). loadPage and setGroup reassign it, and the touch and tool
     * methods act on it alone.
     */
    public ArrayList<Annotation> annotations = new ArrayList<>();
    public final ArrayList<Annotation> selectedAnnotations = new ArrayList<>();
    /** The selected annotations as they were before a change in a settings panel. */
    public final HashMap<Annotation, Annotation> originalAnnotations = new HashMap<>();
    /**
     * The controlMode values handled by the touch code are 0 select and move, 1 text, 2 pen, 3
     * highlighter, 4 stamp, 5 colour pick, 6 delete, and 7 pass touches on.
     */
    public int currentGroup, controlMode, font;
    /**
     * Set by each edit and cleared by saveAnnotations; turnPage saves only while it is set.
     */
    public boolean annotationsModified;
    public View.OnClickListener clickListener;
    public Bitmap stampPreviewBitmap;
    /** The nudge panel ignores touches while locked; a running nudge leaves it unlocked, since the release of the held arrow ends it. */
    public final NudgeState state = new NudgeState();
    public static class NudgeState {
        /**
         * volatile, so a change made on one thread is seen by reads on others.
         */
        public volatile boolean locked;
    }
    /**
     * Snapshots taken by beginNudge; each moveSelection step starts again from them, so steps do
     * not accumulate.
     */
    final HashMap<Annotation, Annotation> nudgeStart = new HashMap<>();
    /**
     * Page index mapped to that page's layers as first loaded or last saved; these are the old
     * state for saving and the restore state for cancel.
     */
    final HashMap<Integer, AnnotationLayers> originalPages = new HashMap<>();
    /** Ids of new annotations until the library gives them theirs: below -1, which means none. */
    int nextNewId = -2;

    // The active tool's values, and each tool's own.
    public int lineWidth = 3, smoothingMode, penMode, color = 0xFF000000, alpha = 255;
    /**
     * The pen and highlighter each keep their own width, smoothing and pen mode; setControlMode
     * swaps them in and out of lineWidth, smoothingMode and penMode.
     */
    public int penDrawMode = 3, penLineWidth = 3, penSmoothingMode, penPenMode, penColor = 0xFF000000, penFillColor, penAlpha = 255;
    /**
     * The highlighter defaults to opaque yellow, width 20 and alpha 100 of 255.
     */
    public int highlightDrawMode = 3, highlightLineWidth = 20, highlightSmoothingMode, highlightPenMode, highlightColor = 0xFFFFFF00, highlightAlpha = 100;
    public int textColor = 0xFF000000, textFillColor, fillColor, fontSize = 24, textAlpha = 255, borderColor = 0xFF000000, borderWidth = 1;
    public boolean autoSize = true, hasBorder;
    public int stampIndex, stampSize = 100, stampAlpha = 255;
    public int customColor, customFillColor, customPenColor;
    boolean penPanelPinned, highlightPanelPinned, stampPanelPinned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataStore = (CoreApplication) getApplication();
        song = dataStore.database.getSongById(getIntent().getIntExtra(EXTRA_SONG_ID, -1));
        // Message 10 ends a nudge and records it; message 400 redraws.
        handler = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == 10) endNudge();
            if (msg.what == 400) notifyChanged();
            return true;
        });
        setContentView(LayoutIds.annotations_activity);
        viewer = new SheetController(dataStore, this);
        // The page shows without its annotations: the drawing view draws them, over it.
        viewer.setAutoFit(false);
        viewer.attach(findViewById(ViewIds.annotationsLayout), false);
        // The song is inserted at the starting page before loadPage reads viewer.getCurrentPage.
        viewer.insertSong(song, getIntent().getIntExtra(EXTRA_PAGE, 0));
        // The view is added after the viewer attached, so as a later child it draws over the page.
        drawingView = new DrawingView(this);
        ((ViewGroup) findViewById(ViewIds.annotationsLayout)).addView(drawingView);
        // Settings load before the toolbar helper binds its views, which may read them.
        AnnotationSettings.loadSettings(this);
        toolbarHelper = new AnnotationToolbarHelper(this);
        toolbarHelper.bindViews();
        clickListener = toolbarHelper;
        // Runs last because loadPage uses toolbarHelper.
        loadPage();
    }

    /** Takes the current page's groups into the editor; the page's saved state is kept for cancel. */
    void loadPage() {
        int page = viewer.getCurrentPage();
        PageSettings ps = song.getPage(page);
        // A page without annotations gets an empty set, so clone and getLayers have something to
        // work on.
        if (ps.annotations == null) ps.annotations = new AnnotationLayers();
        // The snapshot is taken only on the first visit, so cancel restores the state the page had
        // when the editor opened.
        if (!originalPages.containsKey(page)) originalPages.put(page, ps.annotations.clone());
        groups = ps.annotations.getLayers();
        // There is always at least one group to draw into.
        if (groups.isEmpty()) groups.add(new ArrayList<>());
        // The group index is kept when the page has enough groups, otherwise it moves to the last
        // one; group 2 on a page with 2 groups becomes group 1.
        currentGroup = Math.min(currentGroup, groups.size() - 1);
        annotations = groups.get(currentGroup);
        selectedAnnotations.clear();
        // Undo history covers one page and starts empty on every load.
        undoManager.clear();
        toolbarHelper.populateGroupSpinner();
        toolbarHelper.refreshAnnotationList(false);
        toolbarHelper.refreshUndoRedo();
        notifyChanged();
    }

    Annotation annotationAt(float x, float y) {
        // Searched from the end, so the annotation drawn last, the topmost, wins.
        for (int i = annotations.size() - 1; i >= 0; i--) {
            // As AnnotationRenderer does: an annotation not drawn yet gets its outline first.
            if (annotations.get(i).handles == null) annotations.get(i).recomputeOutline();
            if (annotations.get(i).containsPoint(x, y)) return annotations.get(i);
        }
        return null;
    }

    int getToolColor() {
        return controlMode == 3 ? highlightColor : penColor;
    }

    /** A new annotation from a tool: added to the current group with its undo entry. */
    void addNewAnnotation(Annotation a) {
        // The stamp bitmap comes from the cache at the tool's current size.
        if (a instanceof StampAnnotation)
            ((StampAnnotation) a).setBitmap(dataStore.annotationCache.getBitmap(stampIndex, stampSize));
        // The annotation goes on top: its order is the current list size.
        a.order = annotations.size();
        // New ids run -2, -3 and so on, never repeating within the session and never equal to -1.
        a.id = nextNewId--;
        // The recordAction override records pending typing before this entry.
        undoManager.recordAction(new UndoEntry<Object>("Delete", "Create", a, a));
        // A new note is then the one selected, and its row the one checked.
        if (a instanceof TextAnnotation) selectedAnnotations.clear();
        createAnnotation(a);
        toolbarHelper.refreshUndoRedo();
        if (a instanceof TextAnnotation) selectAnnotation(a);
    }

    public int getAnnotationNumber(Annotation a) {
        return annotations.indexOf(a) + 1;
    }

    public void createAnnotation(Annotation a) {
        synchronized (annotations) {
            // The contains check keeps a re-created annotation from being added twice. The index
            // is the stored order, clamped, so a restored annotation returns to its place or to
            // the end if the list has shrunk.
            if (!annotations.contains(a)) annotations.add(Math.min(a.order, annotations.size()), a);
        }
        annotationsModified = true;
        toolbarHelper.refreshAnnotationList(true);
        notifyChanged();
    }

    /** Gives the annotation of the same id (the library's, or a new one's from nextNewId) the state held in a. */
    public void editAnnotation(Annotation a) {
        synchronized (annotations) {
            for (Annotation b : annotations)
                if (b == a || b.id == a.id) a.copyTo(b);
        }
        annotationsModified = true;
        notifyChanged();
    }

    public void deleteAnnotation(Annotation a) {
        synchronized (annotations) {
            // The annotation also leaves the selection, so no later panel change reaches it.
            annotations.remove(a);
            selectedAnnotations.remove(a);
        }
        annotationsModified = true;
        toolbarHelper.refreshAnnotationList(true);
        notifyChanged();
    }

    /** Checks the annotation's row; a text note is loaded into the text panel, which shows it. */
    public void selectAnnotation(Annotation a) {
        // No annotation is ever selected twice.
        if (!selectedAnnotations.contains(a)) selectedAnnotations.add(a);
        toolbarHelper.checkAnnotation(a);
        if (a instanceof TextAnnotation) toolbarHelper.onAnnotationSelected((TextAnnotation) a);
        notifyChanged();
    }

    public void deselectAnnotation(Annotation a) {
        selectedAnnotations.remove(a);
        toolbarHelper.uncheckAnnotation(a);
        notifyChanged();
    }

    public void onSelectionChanged() {
        toolbarHelper.refreshAnnotationList(true);
        notifyChanged();
    }

    public void onUndoStateChanged() {
        notifyChanged();
    }

    /** Records the text panel's pending typing; so before UNDO and REDO, which then take it back or find nothing to redo. */
    void recordTyping() {
        // Only runs when the panel reports unrecorded typing.
        if (toolbarHelper.textEditorPanel.textChanged) toolbarHelper.textEditorPanel.applyPendingChanges();
    }

    public void undo() {
        recordTyping();
        undoManager.undo();
    }

    public void redo(boolean fromShortcut) {
        recordTyping();
        undoManager.redo();
    }

    public void refreshAfterUndo() {
        TextEditorPanel panel = toolbarHelper.textEditorPanel;
        // The visible text panel reloads its note so its fields show the restored state.
        if (panel.isVisible()) panel.loadAnnotation(panel.currentAnnotation);
        toolbarHelper.refreshUndoRedo();
        toolbarHelper.refreshAnnotationList(true);
        notifyChanged();
    }

    public void refreshAfterRedo() {
        refreshAfterUndo();
    }

    public void notifyChanged() {
        if (drawingView != null) drawingView.notifyChanged();
    }

    public void setGroup(Integer group) {
        // The index is clamped to 0 through the last group.
        currentGroup = Math.max(0, Math.min(group, groups.size() - 1));
        annotations = groups.get(currentGroup);
        // The selection belonged to the previous group's list, so it is cleared.
        selectedAnnotations.clear();
        toolbarHelper.populateGroupSpinner();
        toolbarHelper.refreshAnnotationList(false);
        notifyChanged();
    }

    public void setCurrentGroup(int group) {
        setGroup(group);
    }

    public void addGroup() {
        groups.add(new ArrayList<>());
        annotationsModified = true;
        setGroup(groups.size() - 1);
    }

    public void removeGroup() {
        // The last remaining group is never removed.
        if (groups.size() > 1) {
            groups.remove(currentGroup);
            annotationsModified = true;
            undoManager.clear();
            // setGroup clamps the index, so removing the last group in the list selects the new
            // last one.
            setGroup(currentGroup);
        }
    }

    public void removeAnnotation() {
        // Iterates over a copy because deleteAnnotation removes from selectedAnnotations.
        for (Annotation a : new ArrayList<>(selectedAnnotations)) {
            // Each deleted annotation is its own undo step.
            undoManager.recordAction(new UndoEntry<Object>("Create", "Delete", a, a));
            deleteAnnotation(a);
        }
        toolbarHelper.refreshUndoRedo();
    }

    void moveSelected(int step) {
        // Reordering works only with exactly one annotation selected.
        if (selectedAnnotations.size() != 1) return;
        Annotation a = selectedAnnotations.get(0);
        int i = annotations.indexOf(a), j = i + step;
        // Nothing moves past either end of the list.
        if (i < 0 || j < 0 || j >= annotations.size()) return;
        annotations.set(i, annotations.get(j));
        annotations.set(j, a);
        // Orders are renumbered to match list positions, which createAnnotation uses as insert
        // indexes. Moving index 2 up swaps it with index 1.
        for (int k = 0; k < annotations.size(); k++) annotations.get(k).order = k;
        annotationsModified = true;
        toolbarHelper.refreshAnnotationList(true);
        notifyChanged();
    }

    public void moveAnnotationUp() {
        moveSelected(-1);
    }

    public void moveAnnotationDown() {
        moveSelected(1);
    }

    public void setControlMode(int mode) {
        // The active values are stored back into the tool being left before the new tool's values
        // are loaded.
        if (controlMode == 2) { penLineWidth = lineWidth; penSmoothingMode = smoothingMode; penPenMode = penMode; }
        if (controlMode == 3) { highlightLineWidth = lineWidth; highlightSmoothingMode = smoothingMode; highlightPenMode = penMode; }
        controlMode = mode;
        if (mode == 2) { lineWidth = penLineWidth; smoothingMode = penSmoothingMode; penMode = penPenMode; }
        if (mode == 3) { lineWidth = highlightLineWidth; smoothingMode = highlightSmoothingMode; penMode = highlightPenMode; }
        // The selection is kept only in select mode.
        if (mode != 0) selectedAnnotations.clear();
        // A tool's panel shows in its mode while its setting is on; the other tools' hide, the text panel too.
        if (mode != 1) toolbarHelper.hideTextEditor();
        toolbarHelper.updatePenVisibility(false);
        toolbarHelper.updateHighlightVisibility(false);
        toolbarHelper.updateStampVisibility(false);
        notifyChanged();
    }

    public boolean isPenPanelPinned() { return penPanelPinned; }
    public boolean isHighlightPanelPinned() { return highlightPanelPinned; }
    public boolean isStampPanelPinned() { return stampPanelPinned; }

    /**
     * Records the change of each selected annotation since originalAnnotations as one undo step. Its copy is
     * compared with the stored one, copy with copy: a text note compares minBounds, which clone sets to where it is.
     */
    public void commitChanges() {
        boolean first = true;
        for (Annotation a : selectedAnnotations) {
            // after is a fresh clone, so the undo entry holds a snapshot rather than the live
            // annotation.
            Annotation before = originalAnnotations.get(a), after = a.clone();
            // Annotations without a snapshot, or unchanged since it, add nothing.
            if (before == null || before.isSameAs(after)) continue;
            UndoEntry<Object> entry = new UndoEntry<Object>("Edit", "Edit", before, after);
            // The first change opens a new step and the rest join it, so one undo reverts them
            // all.
            if (first) undoManager.recordAction(entry); else undoManager.addToCurrent(entry);
            first = false;
        }
        // Snapshots are cleared even when nothing changed, so the next change starts from fresh
        // ones.
        originalAnnotations.clear();
        if (!first) { annotationsModified = true; toolbarHelper.refreshUndoRedo(); }
    }

    public void recordAnnotationChange(TextAnnotation before, Annotation after, boolean refresh) {
        undoManager.recordAction(new UndoEntry<Object>("Edit", "Edit", before, after));
        annotationsModified = true;
        if (refresh) toolbarHelper.refreshUndoRedo();
    }

    /**
     * Applies change to the selected annotations of a tool (0 text, 1 pen and 2 highlight: the strokes of
     * Annotation.getType 1 and 2, 3 stamp; -1 any), keeping their first state for commitChanges.
     */
    void applyToSelection(int type, java.util.function.Consumer<Annotation> change, boolean commit) {
        for (Annotation a : selectedAnnotations) {
            int t = a.getType();
            // Type -1 matches any annotation. Otherwise the types must match, or neither may be a
            // multiple of 3. Pen type 1 therefore also reaches highlighter type 2, while text 0
            // never reaches stamp 3.
            if (type >= 0 && t != type && !(type % 3 != 0 && t % 3 != 0)) continue;
            // Only the first snapshot is kept, so uncommitted slider moves are compared with the
            // state before the first of them.
            if (!originalAnnotations.containsKey(a)) originalAnnotations.put(a, a.clone());
            change.accept(a);
        }
        if (commit) commitChanges();
        notifyChanged();
    }

    public void setLineWidth(int width, boolean commit, boolean pen) {
        lineWidth = width;
        // The pen flag picks which tool's stored width is updated.
        if (pen) penLineWidth = width; else highlightLineWidth = width;
        applyToSelection(pen ? 1 : 2, a -> a.setStrokeWidth(width), commit);
    }

    /** The colour of a tool: 0 text, 1 pen, 2 highlight, 3 stamp. */
    public void setColor(int c, int tool) {
        // Tools 1 and 3 both set the pen colour.
        if (tool == 0) textColor = c; else if (tool == 2) highlightColor = c; else penColor = c;
        applyToSelection(tool, a -> a.setColor(c), true);
    }

    public void setFillColor(int c, int tool) {
        if (tool == 0) textFillColor = c; else penFillColor = c;
        // fillColor holds the last fill set for either tool.
        fillColor = c;
        applyToSelection(tool, a -> a.setFillColor(c), true);
    }

    public void setTextColor(int c, int tool) {
        textColor = c;
        applyToSelection(0, a -> ((TextAnnotation) a).setTextColor(c), true);
    }

    public void setBorderColor(int c) {
        borderColor = c;
        applyToSelection(0, a -> a.setBorderColor(c), true);
    }

    public void setBorderWidth(int width, boolean commit) {
        borderWidth = width;
        // A text note's border width is its stroke width.
        applyToSelection(0, a -> a.setStrokeWidth(width), commit);
    }

    public void setAlpha(int value, boolean commit, int tool) {
        if (tool == 0) textAlpha = value; else if (tool == 2) highlightAlpha = value; else if (tool == 3) stampAlpha = value; else penAlpha = value;
        applyToSelection(tool, a -> a.setAlpha(value), commit);
    }

    public void setPenMode(int mode, boolean commit) {
        penMode = mode;
        // Only StrokedShape annotations take the cap style; other selected annotations are
        // snapshotted but left unchanged.
        applyToSelection(-1, a -> { if (a instanceof StrokedShape) ((StrokedShape) a).setCapStyle(mode); }, commit);
    }

    public void setSmoothingMode(int mode, boolean commit) {
        // Only the tool's value changes; selected annotations keep their own.
        smoothingMode = mode;
    }

    /** The pen's draw type (PenSettingsWindow passes true) or the highlighter's. */
    public void setDrawMode(int mode, boolean pen) {
        if (pen) penDrawMode = mode; else highlightDrawMode = mode;
    }

    public void setDrawType(int type, boolean pen) {
        setDrawMode(type, pen);
    }

    public void setStampSize(int size, boolean commit) {
        stampSize = size;
        applyToSelection(3, a -> {
            ((StampAnnotation) a).setSizePercent(size);
            ((StampAnnotation) a).setBitmap(dataStore.annotationCache.getBitmap(((StampAnnotation) a).getAnchorX(), size));
        }, commit);
    }

    public void selectStamp(int index) {
        stampIndex = index;
        // The preview is always at 100 percent, the image's own size.
        stampPreviewBitmap = dataStore.annotationCache.getBitmap(index, 100);
    }

    public void setTextSize(int size) {
        fontSize = size;
        textPaint.setTextSize(size);
        applyToSelection(0, a -> ((TextAnnotation) a).setTextSize(size), true);
    }

    public void setFont(int f) {
        font = f;
        applyToSelection(0, a -> ((TextAnnotation) a).setFontFamily(f), true);
    }

    void setStyle(int bit, boolean on) {
        Typeface tf = textPaint.getTypeface();
        int style = tf == null ? 0 : tf.getStyle();
        // The bit is set or cleared on the current style. Removing ITALIC (2) from BOLD_ITALIC (3)
        // leaves BOLD (1).
        textPaint.setTypeface(Typeface.create(tf, on ? style | bit : style & ~bit));
        // Each note toggles the same bit in its own style and keeps its other bits.
        applyToSelection(0, a -> { TextAnnotation t = (TextAnnotation) a; t.setFontStyle(on ? t.getFontStyle() | bit : t.getFontStyle() & ~bit); }, true);
    }

    public void setBold(boolean bold) { setStyle(Typeface.BOLD, bold); }
    public void setItalic(boolean italic) { setStyle(Typeface.ITALIC, italic); }

    public void setAlignment(Paint.Align align) {
        textPaint.setTextAlign(align);
        applyToSelection(0, a -> ((TextAnnotation) a).setTextAlign(align), true);
    }

    public void setAutoSize(boolean value) { autoSize = value; applyToSelection(0, a -> ((TextAnnotation) a).setAutoSize(value), true); }
    public void setHasBorder(boolean value) { hasBorder = value; applyToSelection(0, a -> ((TextAnnotation) a).setHasBorder(value), true); }

    public void setAnnotationText(String text) {
        // This edits the panel's note directly, without recording an undo step.
        TextAnnotation a = toolbarHelper.textEditorPanel.currentAnnotation;
        a.setText(text);
        // The outline is rebuilt because the text shapes the box.
        a.recomputeOutline();
        toolbarHelper.updateAnnotationLabel(text, annotations.indexOf(a));
        annotationsModified = true;
        notifyChanged();
    }

    public void setGridSize(int size) {
        AnnotationSettings.gridSize = size;
        // The size is saved under "grid_size" as well as set for this session.
        AnnotationSettings.saveInt(this, "grid_size", size);
        refreshGrid();
    }

    public void refreshGrid() {
        notifyChanged();
    }

    public void beginNudge(float x, float y, View view) {
        nudgeStart.clear();
        // Each nudge starts from fresh snapshots.
        for (Annotation a : selectedAnnotations) nudgeStart.put(a, a.clone());
    }

    public void moveSelection(float dx, float dy, View view) {
        for (Annotation a : selectedAnnotations) {
            Annotation start = nudgeStart.get(a);
            if (start != null) {
                // Every step restores the start state and then moves by the whole offset, so dx
                // and dy count from the nudge start. Steps of 3 and then 5 leave the annotation 5
                // from its start.
                start.copyTo(a);
                // After restoring, setPosition at the annotation's own center makes the touch
                // offset zero, so moveBy puts the center at start plus dx, dy.
                a.setPosition(start.center.x, start.center.y);
                a.moveBy(start.center.x + dx, start.center.y + dy, false);
            }
        }
        notifyChanged();
    }

    void endNudge() {
        // The nudge snapshots become the before states, replacing any already held.
        originalAnnotations.putAll(nudgeStart);
        commitChanges();
        notifyChanged();
    }

    public void nextPage(boolean save) {
        turnPage(save, true);
    }

    public void previousPage(boolean save) {
        turnPage(save, false);
    }

    void turnPage(boolean save, boolean forward) {
        // Saves only when asked to and when something changed.
        if (save && annotationsModified) saveAnnotations(false);
        if (forward) viewer.canScrollForward(); else viewer.canScrollBackward();
        loadPage();
    }

    /** Writes the edited pages' annotations into the library. */
    public boolean saveAnnotations(boolean close) {
        boolean ok = true;
        for (java.util.Map.Entry<Integer, AnnotationLayers> e : originalPages.entrySet()) {
            PageSettings ps = song.getPage(e.getKey());
            // Every visited page is written even after one fails; the result is false if any write
            // fails.
            ok &= dataStore.database.replaceAnnotations(song, e.getKey(), e.getValue(), ps.annotations);
            // Each snapshot becomes the saved state, so a later save compares against it and a
            // cancel restores it.
            e.setValue(ps.annotations.clone());
        }
        annotationsModified = false;
        if (close) finish();
        return ok;
    }

    public void saveAndClose() {
        saveAnnotations(true);
    }

    /** Drops the changes: the pages get back the annotations they had when the editor opened. */
    public void cancelEditing(boolean confirmed) {
        for (java.util.Map.Entry<Integer, AnnotationLayers> e : originalPages.entrySet())
            song.getPage(e.getKey()).annotations = e.getValue();
        finish();
    }

    @Override
    protected void onPause() {
        // The tool settings are saved every time the activity pauses.
        toolbarHelper.saveSettings();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Interrupts any running background task and drops queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }
}
