/*
 * Models a text box annotation on a page: a rectangle with optional fill and border, and one or
 * more lines of text drawn from a baseline origin. Text is split into lines on each CR or LF, and
 * the first line's glyph bounds set lineHeight, which drives the box height and the baseline
 * position. updateLayout re-measures only when forced or when text differs from cachedText. It
 * grows bounds to the right and downward, but never below minBounds, which holds the size the user
 * chose. Paint colors are rebuilt by applyColors whenever the inverted mode differs from tinted.
 * Drag, move and layout changes keep center, textOrigin and the selection handles in step with
 * bounds.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.chordpro.TextHelper;

import java.util.regex.Pattern;

public class TextAnnotation extends Annotation {
    int textColor = Color.BLACK;
    int fillColor = Color.TRANSPARENT;
    int strokeColor = Color.BLACK;
    int strokeWidth = 1;
    boolean hasBorder = false;
    boolean hasFill = false;
    /**
     * Multiplies textSize to give the paint size; a zero passed to the constructor is replaced by
     * the annotation scale.
     */
    float textScale = 1.0f;
    int alignment = 1; // 1 = center, 0 = left, 2 = right
    String text = null;
    /**
     * Always the result of splitting text with limit -1, so trailing empty lines are kept and each
     * one adds a lineHeight of height.
     */
    String lines[] = null;
    float textSize = 20.0f;
    Typeface typeface = null;
    int fontFamily = 0;
    int fontStyle = 0; // 0 = normal, 1 = bold, 2 = italic, 3 = bold italic
    /**
     * Derived in measureWidth from the first line's glyph height plus one fifth of it in integer
     * math; it is zero until measured.
     */
    int lineHeight = 0;
    /**
     * Current drawn rectangle; it can grow past minBounds to fit the text.
     */
    RectF bounds;
    /**
     * The smallest box the layout may shrink to. Drags move its edges, but text growth does not.
     */
    RectF minBounds;
    boolean autoSize = true;
    /**
     * Baseline point of the first text line. Its x position depends on alignment.
     */
    PointF textOrigin;
    Pattern lineBreakPattern = null;

    TextPaint textPaint = null;
    Paint fillPaint = null;
    Paint strokePaint = null;

    /**
     * Text at the last measured layout; any difference from text forces updateLayout to
     * re-measure.
     */
    String cachedText = "";

    /**
     * points must hold at least six values: left, top, right, bottom, then the text origin x and
     * y.
     */
    public TextAnnotation(int type, int pageIndex, int order, float[] points,
                          int textColor, int fillColor, int strokeColor, int strokeWidth, int fontFamily,
                          float textSize, int fontStyle, String text,
                          int alignment, boolean border, int alpha, boolean autoSize, float textScale,
                          float scale, float scaleX, float scaleY) {
        super(type, pageIndex, order, 0, alpha, scale, scaleX, scaleY);
        this.textColor = textColor;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.fontFamily = fontFamily;
        this.textSize = textSize;
        this.fontStyle = fontStyle;
        this.hasBorder = border;
        this.textScale = textScale;
        this.text = text;
        this.autoSize = autoSize;

        lineBreakPattern = Pattern.compile("[\r\n]");
        // With limit -1, "a\n" gives ["a", ""], and "a\r\nb" gives three lines, because CR and LF
        // each split separately.
        lines = lineBreakPattern.split(text, -1);

        // Only an exactly transparent fill turns fill drawing off; any other color, even with zero
        // alpha, is drawn.
        hasFill = fillColor != Color.TRANSPARENT;

        // Bounds and minBounds start equal, but the minimum-size checks below change only bounds.
        bounds = new RectF(points[0], points[1], points[2], points[3]);
        minBounds = new RectF(points[0], points[1], points[2], points[3]);
        textOrigin = new PointF(points[4], points[5]);

        if (bounds.width() < 30) {
            bounds.right = bounds.left + 30;
        }
        // Rounds to a whole number. For example, textSize 20 and scale 1.5 give (70 * 1.5) + 0.5 =
        // 105.5, which is cut to 105.
        float minHeight = (int) (((50 + textSize) * scale) + 0.5f);
        if (bounds.height() < minHeight) {
            bounds.bottom = bounds.top + minHeight;
        }

        center.x = bounds.left + bounds.width() / 2;
        center.y = bounds.top + bounds.height() / 2;

        this.alignment = alignment;
        if (this.textScale == 0)
            this.textScale = this.scale;

        // The paints must exist before measuring, because measureWidth reads sizes from textPaint.
        initPaints();
        measureWidth();

        // With auto size the box height is set by the text alone, replacing the minimum height set
        // above. For example, lineHeight 30 with 3 lines gives 100.
        if (autoSize) {
            float maxTextHeight = lineHeight * lines.length + 10;
            bounds.bottom = bounds.top + maxTextHeight;
        }
    }

    /**
     * Fills handles with the corners of bounds expanded by the hit tolerance plus half the border
     * width: (0,1) top left, (2,3) top right, (4,5) bottom right, (6,7) bottom left. containsPoint
     * reads the first and third pairs.
     */
    private void updateSelectionOutline() {
        float half = hitTolerance + strokePaint.getStrokeWidth() / 2;
        handles[0] = bounds.left - half;
        handles[1] = bounds.top - half;
        handles[2] = bounds.right + half;
        handles[3] = handles[1];
        handles[4] = handles[2];
        handles[5] = bounds.bottom + half;
        handles[6] = handles[0];
        handles[7] = handles[5];
    }

    /**
     * The last argument is true only when not auto sizing, which lets vertical resizing show.
     */
    private void refreshHandles() {
        StrokedShape.computeHandles(this, center, !autoSize);
    }

    private void initPaints() {
        typeface = TextHelper.getTypeface(fontFamily, fontStyle);

        // paint for text
        textPaint = new TextPaint();
        textPaint.setTypeface(typeface);
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        // The drawn size is textSize times textScale, so changing either one means resetting this
        // value.
        textPaint.setTextSize(textSize * textScale);
        textPaint.setSubpixelText(true);
        textPaint.setTextAlign(getTextAlign());
        textPaint.setStyle(Style.FILL_AND_STROKE);
        textPaint.setAlpha(alpha);

        // paint for fill
        fillPaint = new Paint();
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Style.FILL);
        fillPaint.setAlpha(alpha);

        // paint for border
        strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setAlpha(alpha);
    }

    /**
     * setColor replaces the alpha channel, so alpha is re-applied after each color. tinted
     * records the mode so draw only calls this when the mode changes.
     */
    private void applyColors(boolean inverted) {
        // inverted chooses whether each stored color goes through the theme mapping; the stored
        // colors themselves never change here.
        int textC, strokeC, fillC;
        if (inverted) {
            textC = Annotation.themeColor(textColor);
            strokeC = Annotation.themeColor(strokeColor);
            fillC = Annotation.themeColor(fillColor);
        } else {
            textC = textColor;
            strokeC = strokeColor;
            fillC = fillColor;
        }
        textPaint.setColor(textC);
        textPaint.setAlpha(alpha);
        strokePaint.setColor(strokeC);
        strokePaint.setAlpha(alpha);
        fillPaint.setColor(fillC);
        fillPaint.setAlpha(alpha);
        tinted = inverted;
    }

    public RectF getMinBounds() {
        return minBounds;
    }

    public String getText() {
        return text;
    }

    public Align getAlignment() {
        return getTextAlign();
    }

    public int getAlignmentCode() {
        return alignment;
    }

    public int getColor() {
        return textColor;
    }

    public float getTextScale() {
        return textScale;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public boolean hasBorder() {
        return this.hasBorder;
    }

    public boolean isAutoSize() {
        return autoSize;
    }

    public boolean isBold() {
        return typeface.isBold();
    }

    public boolean isItalic() {
        return typeface.isItalic();
    }

    @Override
    public void clearCachedText() {
        // Setting null guarantees the next updateLayout sees a difference and re-measures, because
        // text.equals(null) is false.
        cachedText = null;
    }

    protected void applySelectionColor(boolean selected) {
        // With the flag false and a page tone that differs from tone, white text and
        // white fill are painted in the tone's paper color. Tones other than 1 to 3 leave
        // them white.
        if (selected == false && tone != ScoreSettings.pageColorTone) {
            // Stays white unless the page tone is 1, 2 or 3.
            int col = Color.WHITE;
            if (ScoreSettings.pageColorTone == 1)
                col = 0xfffff2d1;
            else if (ScoreSettings.pageColorTone == 2)
                col = 0xffd9d9d9;
            else if (ScoreSettings.pageColorTone == 3)
                col = 0xffdedeff;

            // text is white
            if (textColor == Color.WHITE) {
                textPaint.setColor(col);
                textPaint.setAlpha(alpha);
            }

            // fill is white
            if (hasFill && fillColor == Color.WHITE) {
                fillPaint.setColor(col);
                fillPaint.setAlpha(alpha);
            }
        }
    }

    @Override
    public int getHandleAt(float x, float y) {
        // In auto size mode the height follows the text, so corner hits are turned into pure left
        // (9) or right (5) edge drags.
        int h = StrokedShape.hitHandle(this, x, y, center, !autoSize);
        // with auto size only the left and right edges can be dragged
        if (autoSize && (h == 2 || h == 8))
            return 9;
        if (autoSize && (h == 4 || h == 6))
            return 5;
        return h;
    }

    @Override
    public boolean containsPoint(float x, float y) {
        // Tests against the expanded outline from updateSelectionOutline, so clicks just outside
        // the box still count.
        return GeometryUtils.isPointInRect(x, y, handles[0], handles[1], handles[4], handles[5]);
    }

    public void updateLayout(boolean initial) {
        // handles is allocated lazily, because the outline writes into it below.
        if (handles == null) handles = new float[8];
        // check for text change
        if (initial || text.equals(cachedText) == false) {
            cachedText = text;
            // get the max width
            float newW = measureWidth();
            // The first line is measured by measureWidth, which also updates lineHeight. The
            // remaining lines are then compared against it.
            newW = getMaxLineWidth(newW);
            // The extra 10 is the same padding as in the constructor, so a single line of
            // lineHeight 30 gives 40.
            float newHeight = (lineHeight * lines.length) + 10;

            // re-size the bounds but no smaller than the original
            float new_w = Math.max(minBounds.width(), newW + 10);
            // For example, minBounds 80 wide with a 100 pixel first line gives a max width of 110
            // and a new width of max(80, 120) = 120.
            float new_h = autoSize ? newHeight : Math.max(minBounds.height(), newHeight);

            // Only right and bottom move, so the box stays anchored at its top-left corner while
            // the text grows or shrinks.
            bounds.right = bounds.left + new_w;
            bounds.bottom = bounds.top + new_h;
        }

        // set the new center
        center.x = bounds.left + bounds.width() / 2;
        // Recomputed on every call, even without a text change, because drags may have moved
        // bounds.
        center.y = bounds.top + bounds.height() / 2;

        // update the text origin
        updateTextOrigin();

        // The outline must come before refreshHandles, which builds the drag handles from the same
        // state.
        updateSelectionOutline();
        refreshHandles();
    }

    @Override
    public int getPrimaryColor() {
        return textColor;
    }

    /**
     * In tinted mode all three colors are re-derived so the new border gets the theme mapping too.
     */
    public void setBorderColor(int color) {
        this.strokeColor = color;
        if (tinted)
            applyColors(true);
        else
            strokePaint.setColor(strokeColor);
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
        strokePaint.setStrokeWidth(strokeWidth);
    }

    public void setFontFamily(int family) {
        this.fontFamily = family;
        typeface = TextHelper.getTypeface(fontFamily, fontStyle);
        textPaint.setTypeface(typeface);

        // A new face changes glyph widths, so the layout is forced to re-measure even if the text
        // is unchanged.
        updateLayout(true);
    }

    public void setFontStyle(int style) {
        this.fontStyle = style;
        typeface = TextHelper.getTypeface(fontFamily, fontStyle);
        textPaint.setTypeface(typeface);
    }

    /**
     * When tinted, applyColors maps the new color for the inverted display; otherwise the raw
     * color is set and alpha is re-applied.
     */
    public void setTextColor(int color) {
        this.textColor = color;
        if (tinted)
            applyColors(true);
        else {
            textPaint.setColor(color);
            textPaint.setAlpha(alpha);
        }
    }

    @Override
    public void recomputeOutline() {
        updateLayout(false);
    }

    /**
     * Returns the first line's advance width, and as a side effect sets lineHeight from its glyph
     * bounds.
     */
    float measureWidth() {
        Rect textBounds = new Rect();

        // measure the width of the first line
        int len = lines[0].length();
        float w;
        // An empty first line is measured as "j" so that lineHeight still reflects a full glyph
        // height with a descender.
        if (len > 0) {
            textPaint.getTextBounds(lines[0], 0, len, textBounds);
            w = textPaint.measureText(lines[0]);
        } else {
            textPaint.getTextBounds("j", 0, 1, textBounds);
            textBounds.right = textBounds.left + 30;
            w = textPaint.measureText("j");
        }

        // Integer division: a glyph height of 25 gives 25 + 5 = 30, and a height of 14 gives 14 +
        // 2 = 16.
        lineHeight = textBounds.height() + (textBounds.height() / 5);
        return w;
    }

    /**
     * The x position matches the paint alignment: the center for code 1, 5 px inside the left edge
     * for 0, and 5 px inside the right edge otherwise.
     */
    void updateTextOrigin() {
        if (alignment == 1)
            textOrigin.x = center.x;
        else if (alignment == 0)
            textOrigin.x = bounds.left + 5;
        else
            textOrigin.x = bounds.right - 5;
        // For example, top 100 and lineHeight 30 give a baseline at 100 + 30 + 5 - 5 = 130.
        textOrigin.y = bounds.top + lineHeight + 5 - (lineHeight / 6.0f);
    }

    public int getBorderColor() {
        return strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public int getFontFamily() {
        return fontFamily;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public int getTextLength() {
        return text.length();
    }

    /**
     * Any code other than 0, 1 or 2 is treated as center.
     */
    public Align getTextAlign() {
        if (alignment == 0)
            return Align.LEFT;
        else if (alignment == 1)
            return Align.CENTER;
        else if (alignment == 2)
            return Align.RIGHT;
        return Align.CENTER;
    }

    // widest line including padding, starting from the measured first line
    float getMaxLineWidth(float firstLineWidth) {
        // The first line's padding is added here; later lines are cut to whole pixels before their
        // padding is added.
        float maxW = firstLineWidth + 10;
        for (int i = 1; i < lines.length; i++) {
            // Empty lines are skipped because they cannot be wider than any other line.
            if (lines[i].length() > 0) {
                float w = (int) (textPaint.measureText(lines[i]) + 10);
                if (w > maxW)
                    maxW = w;
            }
        }
        return maxW;
    }

    @Override
    public Annotation clone() {
        // The same six-value layout that the constructor expects.
        float[] points = new float[6];
        points[0] = bounds.left;
        points[1] = bounds.top;
        points[2] = bounds.right;
        points[3] = bounds.bottom;
        points[4] = textOrigin.x;
        points[5] = textOrigin.y;

        // The copy is built from the current bounds, so its minBounds starts as this box's current
        // bounds, and the constructor's minimum sizes apply again.
        TextAnnotation copy = new TextAnnotation(id, pageIndex, order, points, textColor, fillColor,
                strokeColor, strokeWidth, fontFamily, textSize, fontStyle, text, alignment, hasBorder,
                alpha, autoSize, textScale, scale, scaleX, scaleY);
        // Handles and center are copied after construction to replace the values the constructor
        // derived.
        copy.selected = false;
        copy.handles = (handles == null ? null : handles.clone());
        copy.strokeHandles = (strokeHandles != null ? strokeHandles.clone() : null);
        copy.center = new PointF(center.x, center.y);
        copy.cachedText = cachedText;
        return copy;
    }

    /**
     * Only the box center is tested, so an eraser region must cover the center to count.
     */
    @Override
    public boolean eraseRegion(float left, float top, float right, float bottom, EraseResult result, float[] scratch) {
        return GeometryUtils.isPointInRect(center.x, center.y, left, top, right, bottom);
    }

    @Override
    public void copyTo(Annotation annot) {
        // These base fields are copied for any target. The text fields below are copied only when
        // the target is also a TextAnnotation.
        annot.id = id;
        annot.pageIndex = pageIndex;
        annot.order = order;
        annot.scale = scale;

        if (annot instanceof TextAnnotation) {
            TextAnnotation tannot = (TextAnnotation) annot;

            tannot.textOrigin = new PointF(textOrigin.x, textOrigin.y);

            // bounds, fill, and border
            tannot.bounds = new RectF(bounds);
            tannot.textColor = textColor;
            tannot.fillColor = fillColor;
            tannot.hasFill = fillColor != Color.TRANSPARENT;
            tannot.strokeColor = strokeColor;
            tannot.strokeWidth = strokeWidth;

            // text and settings
            tannot.fontFamily = fontFamily;
            tannot.textSize = textSize;
            tannot.fontStyle = fontStyle;
            tannot.text = text;
            tannot.scale = scale;
            tannot.textScale = textScale;
            tannot.lines = lines.clone();
            tannot.lineHeight = lineHeight;
            tannot.alignment = alignment;
            tannot.hasBorder = hasBorder;
            tannot.alpha = alpha;

            tannot.selected = false;
            tannot.center = new PointF(center.x, center.y);

            // not clone but recreate
            tannot.typeface = Typeface.create(typeface, fontStyle);
            // The paints are copied through their copy constructors so that later color or alpha
            // changes on one annotation do not affect the other.
            tannot.autoSize = autoSize;
            tannot.lineBreakPattern = (lineBreakPattern == null ? null : Pattern.compile("[\r\n]"));
            tannot.cachedText = cachedText;
            tannot.textPaint = (textPaint == null ? null : new TextPaint(textPaint));
            tannot.fillPaint = (fillPaint == null ? null : new Paint(fillPaint));
            tannot.strokePaint = (strokePaint == null ? null : new Paint(strokePaint));
        }
    }

    @Override
    public int getPoints(float[] updatePoints) {
        updatePoints[0] = bounds.left;
        updatePoints[1] = bounds.top;
        updatePoints[2] = bounds.right;
        updatePoints[3] = bounds.bottom;
        updatePoints[4] = textOrigin.x;
        updatePoints[5] = textOrigin.y;
        return 6;
    }

    /**
     * An unknown align value keeps the old alignment code but is still set on the paint.
     */
    public void setTextAlign(Align align) {
        if (align == Align.LEFT)
            this.alignment = 0;
        else if (align == Align.CENTER)
            this.alignment = 1;
        else if (align == Align.RIGHT)
            this.alignment = 2;

        textPaint.setTextAlign(align);
    }

    public void setText(String text) {
        this.text = text;
        // Layout is not updated here. The next updateLayout call notices that text differs from
        // cachedText and re-measures.
        this.lines = lineBreakPattern.split(text, -1);
    }

    @Override
    public int getColorAt(float x, float y) {
        // The border hit band is half the stroke width plus the hit tolerance on each side of an
        // edge.
        float hitW = strokeWidth / 2.0f + hitTolerance;
        // Each test compares only one coordinate with one edge. For example, any point whose x is
        // within the band of bounds.left matches, whatever its y.
        if (hasBorder &&
                (Math.abs(x - bounds.left) < hitW ||
                        Math.abs(y - bounds.top) < hitW ||
                        Math.abs(x - bounds.right) < hitW ||
                        Math.abs(y - bounds.bottom) < hitW)) {
            return strokeColor;
        } else {
            // Returned even when the fill is transparent, so a click inside an unfilled box gives
            // a transparent color.
            return fillColor;
        }
    }

    /**
     * Encodes two flags as 0 for neither, 1 for highlighted, 2 for inverted and 3 for both.
     */
    public static int getStateCode(boolean highlighted, boolean inverted) {
        if (highlighted) {
            return inverted ? 3 : 1;
        }
        return inverted ? 2 : 0;
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    @Override
    public void setColor(int color) {
        setTextColor(color);
    }

    @Override
    public void setRotation(int degrees) {
        // no-op
    }

    @Override
    public int getRotation() {
        return 0;
    }

    /**
     * The handle count stays six regardless of autoSize.
     */
    @Override
    public int getHandleCount() {
        return 6;
    }

    /**
     * Only alpha changes here; the colors and the tint state stay as they are.
     */
    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        textPaint.setAlpha(alpha);
        fillPaint.setAlpha(alpha);
        strokePaint.setAlpha(alpha);
    }

    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    public void setHasBorder(boolean hasBorder) {
        this.hasBorder = hasBorder;
    }

    /**
     * hasFill is recomputed so that a transparent color turns fill drawing off.
     */
    @Override
    public void setFillColor(int color) {
        this.fillColor = color;
        hasFill = (color != Color.TRANSPARENT);
        if (tinted)
            applyColors(true);
        else {
            fillPaint.setColor(color);
            fillPaint.setAlpha(alpha);
        }
    }

    @Override
    public void draw(Canvas c, boolean nightMode, boolean force, DrawCallback handler) {
        // This runs before the mode check, and applyColors, when it runs, rewrites all three paint
        // colors.
        applySelectionColor(nightMode);

        // nightMode is the inverted-color flag. Paints are only touched when it differs from
        // the current state.
        if (nightMode != tinted)
            applyColors(nightMode);

        // Drawing goes fill, then border, then text, so the text stays on top of the fill.
        if (hasFill) {
            c.drawRect(bounds, fillPaint);
        }

        if (hasBorder) {
            c.drawRect(bounds, strokePaint);
        }

        float nextY = textOrigin.y;
        for (String line : lines) {
            // Each line is drawn on its own baseline, stepping down by lineHeight from
            // textOrigin.y.
            c.drawText(line, textOrigin.x, nextY, textPaint);
            nextY += lineHeight;
        }
    }

    @Override
    public void drawSelected(Canvas c, Paint selectedPaint, Paint selectedOutlinePaint, boolean showHandles, boolean force, DrawCallback handler) {
        // Here the global night mode drives inversion instead of a parameter.
        applySelectionColor(ScoreSettings.nightMode);

        if (ScoreSettings.nightMode != tinted) {
            applyColors(ScoreSettings.nightMode);
        }

        if (hasFill) {
            c.drawRect(bounds, fillPaint);
        }

        if (hasBorder) {
            c.drawRect(bounds, strokePaint);
        }

        float nextY = textOrigin.y;
        for (String line : lines) {
            c.drawText(line, textOrigin.x, nextY, textPaint);
            nextY += lineHeight;
        }

        // Handles are shown only for a selected, visible, unlocked annotation. A hidden annotation
        // without a border instead gets an outline drawn with strokePaint.
        if (showHandles && selected && hidden == false && locked == false) {
            StrokedShape.drawHandles(c, this, selectedPaint, selectedOutlinePaint, !autoSize);
        } else if (hasBorder == false && hidden) {
            c.drawRect(bounds, strokePaint);
        }
    }

    @Override
    public float distanceTo(float x, float y) {
        float diffX = center.x - x;
        float diffY = center.y - y;

        return (float) Math.sqrt(diffX * diffX + diffY * diffY);
    }

    /**
     * The paint size combines the new size with the current textScale.
     */
    public void setTextSize(float size) {
        textSize = size;
        textPaint.setTextSize(textScale * size);
        // A new size changes line widths and lineHeight, so the layout is forced as for a new face.
        updateLayout(true);
    }

    @Override
    public void moveBy(float x, float y, boolean updateRegion) {
        // Adding the touch offset keeps the grab point fixed under the finger. For example, center
        // (100,100), touch (120,90) and offset (-20,10) give a move of (0,0).
        float diffX = x - center.x + touchOffsetX;
        float diffY = y - center.y + touchOffsetY;

        bounds.offset(diffX, diffY);
        textOrigin.offset(diffX, diffY);

        center.offset(diffX, diffY);
        // Without recomputing, the handles and outline keep their old positions until the next
        // layout.
        if (updateRegion)
            recomputeOutline();
    }

    @Override
    public void dragHandle(float x, float y, int dragCode, boolean fixAfterMove) {
        // Drags are measured from center plus the touch offset, the same way as in moveBy.
        float diffX = x - center.x + touchOffsetX;
        float diffY = y - center.y + touchOffsetY;

        // Horizontal edges move both bounds and minBounds. Vertical edges move minBounds only when
        // not auto sizing, because otherwise the height comes from the text.
        switch (dragCode) {
            case 2: { // top left
                bounds.left = bounds.left + diffX;
                bounds.top = bounds.top + diffY;
                minBounds.left += diffX;
                if (!autoSize)
                    minBounds.top += diffY;
                break;
            }
            case 9: { // left
                bounds.left += diffX;
                minBounds.left += diffX;
                break;
            }
            case 3: { // top
                bounds.top = bounds.top + diffY;
                if (!autoSize)
                    minBounds.top += diffY;
                break;
            }
            case 5: { // right
                bounds.right += diffX;
                minBounds.right += diffX;
                break;
            }
            case 7: { // bottom
                bounds.bottom = bounds.bottom + diffY;
                if (!autoSize)
                    minBounds.bottom += diffY;
                break;
            }
            case 4: { // top right
                bounds.right += diffX;
                bounds.top = bounds.top + diffY;
                minBounds.right += diffX;
                if (!autoSize)
                    minBounds.top += diffY;
                break;
            }
            case 6: { // bottom right
                bounds.right += diffX;
                bounds.bottom = bounds.bottom + diffY;
                minBounds.right += diffX;
                if (!autoSize)
                    minBounds.bottom += diffY;
                break;
            }
            case 8: { // bottom left
                bounds.left = bounds.left + diffX;
                bounds.bottom = bounds.bottom + diffY;
                minBounds.left += diffX;
                if (!autoSize)
                    minBounds.bottom += diffY;
                break;
            }
            // Unknown codes return before any clamping or layout, leaving the annotation
            // unchanged.
            default:
                return;
        }

        // check if too small
        if (bounds.width() < 30) {
            // Both rectangles are kept at least 30 by 25, growing right and down from their
            // current left and top.
            bounds.right = bounds.left + 30;
        }
        if (bounds.height() < 25) {
            bounds.bottom = bounds.top + 25;
        }
        if (minBounds.width() < 30) {
            minBounds.right = minBounds.left + 30;
        }
        if (minBounds.height() < 25) {
            minBounds.bottom = minBounds.top + 25;
        }

        // Normalizing first lets a drag past the opposite edge flip into a valid rectangle before
        // the forced layout.
        if (fixAfterMove) {
            StrokedShape.normalizeRect(bounds);
            StrokedShape.normalizeRect(minBounds);

            updateLayout(true);
        } else {
            // While the drag is still in progress, only the center and origin follow; the full
            // layout waits until fixAfterMove.
            center.x = bounds.left + bounds.width() / 2;
            center.y = bounds.top + bounds.height() / 2;
            updateTextOrigin();
            setPosition(x, y);
        }
    }

    @Override
    public boolean intersectsRect(float left, float top, float right, float bottom) {
        // As with erasing, a selection rectangle matches only when it contains the center.
        return GeometryUtils.isPointInRect(center.x, center.y, left, top, right, bottom);
    }

    @Override
    public boolean isSameAs(Annotation annot) {
        // The cast relies on the base check having rejected other annotation kinds.
        if (super.isSameAs(annot)) {
            TextAnnotation tannot = (TextAnnotation) annot;
            if (hasBorder != tannot.hasBorder || strokeColor != tannot.strokeColor || strokeWidth != tannot.strokeWidth)
                return false;
            boolean eq = (textColor == tannot.textColor && fillColor == tannot.fillColor &&
                    textScale == tannot.textScale && alignment == tannot.alignment && text.equals(tannot.text) &&
                    textSize == tannot.textSize && fontFamily == tannot.fontFamily && fontStyle == tannot.fontStyle &&
                    autoSize == tannot.autoSize);
            // Only minBounds is compared, not bounds, because bounds can be re-derived from the
            // text.
            if (eq) {
                // check bounds
                if (Float.compare(minBounds.left, tannot.minBounds.left) == 0 &&
                        Float.compare(minBounds.top, tannot.minBounds.top) == 0 &&
                        Float.compare(minBounds.right, tannot.minBounds.right) == 0) {
                    eq = true;
                } else {
                    eq = false;
                }
                // With auto size the bottom comes from the text, so minBounds.bottom is compared
                // only for fixed-size boxes.
                if (eq && !autoSize) {
                    eq = Float.compare(minBounds.bottom, tannot.minBounds.bottom) == 0;
                }
            }
            return eq;
        }
        return false;
    }
}
