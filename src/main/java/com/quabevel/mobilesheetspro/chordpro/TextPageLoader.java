/*
 * Reads a plain-text song sheet through the storage layer, splits it into lyric lines plus artist
 * and title metadata, and lays those lines out into pages that can be drawn on a Canvas. readFile
 * fills lines, then relayout resets the feed state, builds paints and spacing in setupLayout from
 * the document's DisplaySettings, and runs layoutPages, which hands this loader to
 * TextPageLayout.layoutText page by page. getTitle serves text in a fixed priority, and layoutRows
 * stores rows as new pages. After layout, the song key is set from the first, last or all chords
 * found on the pages. fitToWidth steps the base font size until the widest measured line fits,
 * then lays out again and shrinks while any page wraps; readFile must precede relayout, and
 * setupLayout must precede any measuring.
 */
package com.quabevel.mobilesheetspro.chordpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.quabevel.mobilesheetspro.database.DisplaySettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements ChordSheetView as a text source: getTitle serves lines one at a time, and layoutRows
 * turns rows it is given into pages.
 */
public class TextPageLoader implements ChordSheetView {

    /**
     * Document being laid out; it is set to null whenever reading its file fails, after which
     * relayout returns false until a new document is given.
     */
    PdfHandle document;
    /**
     * Lyric lines from the file with trailing whitespace removed; blank lines are kept as empty
     * strings.
     */
    ArrayList<String> lines = new ArrayList<>();
    /**
     * Pages in display order; drawPage and getPageCount index into this list.
     */
    ArrayList<TextPageLayout> pages = new ArrayList<>();
    DrawState layout;
    /**
     * Text returned by the last layoutText call that did not fit its page; getTitle serves it
     * before anything else.
     */
    String pendingText = null;
    /**
     * Remainder reported by the page after an overflow, served by getTitle right after
     * pendingText.
     */
    String pendingNext = null;
    /**
     * Cursor into lines for getTitle; relayout resets it to zero before each layout pass.
     */
    int lineIndex = 0;
    /**
     * When true, lines starting with # and lines with Title: are kept as lyric text instead of
     * being dropped or taken as metadata.
     */
    boolean rawMode = false;
    /**
     * Counts layout passes and numbers each new TextPageLayout; layoutPages resets it to zero.
     */
    int pageIndex = 0;
    /**
     * Display density captured once in the constructor; setupLayout, createPaint calls and
     * fitToWidth multiply their dp sizes by it.
     */
    final float density;

    public boolean isColumnMode() {
        return false;
    }

    @Override
    public boolean isVisible() {
        // Test-and-set: reports the previous busy flag and leaves it set, so two successive calls
        // return the old value and then true.
        boolean result = this.busy;
        this.busy = true;
        return result;
    }

    @Override
    public void setVisible(boolean v) {
        this.busy = v;
    }

    @Override
    public void setTitleSpaced(String title, boolean spaceEvenly) {
        // spaceEvenly appends the title after anything already queued; otherwise it goes to the
        // front, so getTitle returns it next.
        if (spaceEvenly)
            this.queuedLines.add(title);
        else {
            this.queuedLines.add(0, title);
        }
    }

    @Override
    public void setTitle(String title) {
        // Prepending means the most recent setTitle call is served first, ahead of earlier queued
        // text.
        this.queuedLines.add(0, title);
    }

    @Override
    public void setLines(ArrayList<String> lines) {
        // Queued lines are served by getTitle before the file lines at lineIndex.
        this.queuedLines.addAll(lines);
    }

    /**
     * Extra text added by the setters above and drained from the front by getTitle.
     */
    ArrayList<String> queuedLines = new ArrayList<>();
    /**
     * Charset index used by readFile, copied from layout.columnIndex; charsetName maps it to a
     * name.
     */
    int encoding = 0;
    boolean busy = false;

    /**
     * Serves the next input line in fixed priority: overflow text, then its remainder, then queued
     * lines, then the file line at lineIndex; null means all input is used up. Each source is
     * consumed as it is returned, so a string is handed out once. busy is cleared on the first
     * three paths but stays set when a file line is returned or input runs out.
     */
    @Override
    public String getTitle() {
        busy = true;
        if (this.pendingText != null) {
            String s = this.pendingText;
            pendingText = null;
            busy = false;
            return s;
        }

        if (pendingNext != null) {
            String s = this.pendingNext;
            pendingNext = null;
            busy = false;
            return s;
        }

        if (queuedLines.size() > 0) {
            busy = false;
            return queuedLines.remove(0);
        }

        if (lineIndex < lines.size() && lines.size() > 0) {
            String s = lines.get(lineIndex);
            lineIndex++;
            return s;
        } else {
            return null;
        }
    }

    /**
     * Wraps the given rows in a new TextPageLayout numbered with the current pageIndex and appends
     * it to pages, keeping the width used, the vertical position reached and the current
     * DrawState.
     */
    @Override
    public void layoutRows(ArrayList<LineLayout> pages, float usedWidth, float currentY) {
        TextPageLayout ll = new TextPageLayout(this, this.pageIndex);

        // In two-column mode without auto-scroll, each row is shifted horizontally by
        // chordPaddingTop, the left padding computed in setupLayout, before it is stored.
        if(ChordSettings.useTwoColumns && !layout.sheet.autoScroll) {
            for(LineLayout line : pages)
                line.translate(layout.chordPaddingTop, 0);
        }

        // The same row list object is both added to ll.pages and kept as ll.lines.
        ll.pages.add(pages);
        ll.lines = pages;
        ll.usedWidth = usedWidth;
        ll.currentY = currentY;
        ll.context = layout;
        this.pages.add(ll);
    }

    /**
     * Replaces the DrawState wholesale, dropping paints, metadata lists and notation choices;
     * callers must set columnIndex and call setupLayout again afterwards.
     */
    protected void resetLayout() {
        layout = new DrawState();
    }

    /**
     * Builds pages by calling layoutText repeatedly until the file lines, the queue and both
     * overflow fields are all used up.
     */
    protected void layoutPages() {
        int c = lines.size();
        pageIndex = 0;

        // A file with no lines still yields one page, laid out once, so getPageCount is at least
        // one after this.
        if (c == 0) {
            TextPageLayout ll = new TextPageLayout(this, pageIndex);
            pages.add(ll);
            ll.layoutText(this, this.layout);
            pageIndex++;
            return;
        }

        TextPageLayout ll = null;

        while (lineIndex < c || queuedLines.size() > 0 || pendingText != null || pendingNext != null) {
            if (ll == null) {
                ll = new TextPageLayout(this, pageIndex);
                pages.add(ll);
            }

            // A non-null return is text that did not fit; storing it here makes getTitle return it
            // first on the next pass, followed by the page's remainder.
            pendingText = ll.layoutText(this, layout);

            if (pendingText != null)
                pendingNext = ll.getRemainder();
            else
                pendingNext = null;

            // Incremented on every pass, so it numbers passes rather than matching the size of
            // pages.
            pageIndex++;

            // A full page is emitted, then the last entry of pages becomes current, so a page
            // appended to pages during emitPage receives the following text.
            if (ll.isFull()) {
                ll.emitPage(this);

                ll = pages.get(pages.size() - 1);

                // Once the file and queue are drained, the current page's rows are copied into
                // finishedLines, which the chord search, key detection and auto-scroll shift read.
                if (lineIndex >= c && queuedLines.size() == 0) {
                    ll.finishedLines.addAll(ll.lines);
                }

            }
            else
                ll = null;
        }

        // Only finishedLines are shifted, so rows that were never copied there keep their
        // positions.
        if (layout.sheet.autoScroll) {
            // Shift every element by its own width
            for (TextPageLayout page : pages) {
                for (LayoutElement le : page.finishedLines) {
                    le.translate(le.getWidth(), 0);
                }
            }
        }
    }

    public int getEncoding() {
        return encoding;
    }

    /**
     * Returns the first chord in page order that has a root (root != -1) and is not a slash
     * prefix; relayout uses it when keyDetectionMode is 0.
     */
    public synchronized Chord findFirstSegment() {
        for (TextPageLayout page : pages) {
            for (LayoutElement le : page.finishedLines) {
                ArrayList<ChordLabel> labels = le.getChords();
                if (labels != null && labels.size() > 0) {
                    for (ChordLabel label : labels) {
                        Chord c = label.chord;
                        if (c.root != -1 && !c.slashPrefix) {
                            return label.getChord();
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Mirror of findFirstSegment that walks pages, rows and labels from the end; any exception
     * during the walk is swallowed and yields null. Used when keyDetectionMode is 1.
     */
    public synchronized Chord findLastSegment() {
        try {
            for (int i = pages.size() - 1; i >= 0; i--) {
                TextPageLayout page = pages.get(i);

                for (int q = page.finishedLines.size() - 1; q >= 0; q--) {
                    LayoutElement le = page.finishedLines.get(q);
                    ArrayList<ChordLabel> labels = le.getChords();
                    if (labels != null && labels.size() > 0) {
                        for (int k = labels.size() - 1; k >= 0; k--) {
                            ChordLabel label = labels.get(k);
                            Chord c = label.chord;
                            if (c.root != -1 && !c.slashPrefix) {
                                return labels.get(k).chord;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        return null;
    }

    public int getPageCount() {
        return pages.size();
    }

    public DrawState getLayout() {
        return layout;
    }

    /**
     * Classifies one non-empty line: # comment lines are dropped unless rawMode, a line containing
     * Artist: adds the text after the marker to layout.artists even in rawMode, a line containing
     * Title: adds to layout.titles unless rawMode, and anything else becomes a lyric line. The
     * marker may sit anywhere, e.g. "  Artist: Some Band " stores "Some Band".
     */
    protected void parseLine(String s) {
        if (!rawMode && s.trim().startsWith("#"))
            return;

        int idx = s.indexOf("Artist:");

        if (idx >= 0) {
            layout.artists.add(s.substring(idx + "Artist:".length()).trim());
        } else if (!rawMode && (idx = s.indexOf("Title:")) >= 0) {
            layout.titles.add(s.substring(idx + "Title:".length()).trim());
        } else {
            lines.add(trimTrailing(s));
        }
    }

    /**
     * Held weakly, so the loader does not by itself keep the context reachable; get() may return
     * null once it is collected, and readFile passes that value on.
     */
    final WeakReference<Context> contextRef;

    public TextPageLoader(Context context) {
        this.contextRef = new WeakReference<>(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Synchronized with relayout, so drawing waits while pages is rebuilt; page numbers outside 0
     * to count-1 draw nothing.
     */
    public synchronized void drawPage(Canvas canvas, int page) {
        if (page >= pages.size() || page < 0)
            return;

        TextPageLayout ll = pages.get(page);
        ll.draw(canvas);
    }

    /**
     * Rejects a zero width or height without touching state, then resets the DrawState, reads the
     * file and lays it out. readFile takes its charset from layout.columnIndex, so that value must
     * be copied from the bookmarks first.
     */
    public boolean layoutDocument(PdfHandle doc, int width, int height) {
        if (width == 0 || height == 0)
            return false;

        this.document = doc;

        resetLayout();

        // Documents without display settings get default ones, so the getBookmarks calls here and
        // in relayout do not return null.
        if (document.getBookmarks() == null)
            document.setBookmarks(new DisplaySettings(-1));

        layout.columnIndex = doc.getBookmarks().leftMargin;

        if (!readFile(doc.getFile())) {
            // Clearing document makes later relayout calls return false instead of laying out
            // stale lines.
            this.document = null;
            return false;
        }

        return relayout(width, height);
    }

    /**
     * Strips bracketed chords like [Am] from a line and, in smooth-scroll mode, builds a separate
     * chord line whose spaces place each chord name over the lyric position where it stood.
     * Returns whichever of the two lines is wider, with the paint that measured it; fitToWidth
     * uses this to find the widest line.
     */
    protected MeasuredSegment measureSegment(String s) {
        int l = s.length();
        StringBuilder chordLine = new StringBuilder(s.length());
        StringBuilder lyricLine = new StringBuilder(s);

        int idx = 0;
        String c;
        int k;
        // Minimum gap of 8 dp kept between the previous chord's right edge and the next chord
        // position before lyric spacing is inserted.
        float spaceWidth = layout.columnOffset * 8;
        // Width of the previous chord
        float leftOffsetLower = 0;
        // Right edge of the previous chord
        float leftOffset = 0;
        float width;
        float chordSpaceWidth = layout.commentPaint.measureText(" ");
        float sectionSpaceWidth = layout.sectionPaint.measureText(" ");
        float hairSpaceWidth = layout.commentPaint.measureText("\u2009");
        float dashSpaceWidth = layout.commentPaint.measureText("-");
        float underlineSpaceWidth = layout.commentPaint.measureText("\u2500");
        int offset;

        // idx only advances past non-bracket characters; after a chord is removed it stays put,
        // because the following text has moved into that position.
        while (idx < l) {
            if (lyricLine.charAt(idx) != '[') {
                idx++;
                continue;
            }

            offset = idx + 1;
            k = TextHelper.indexOfChar(']', offset, lyricLine);

            // An unclosed [ ends the scan, leaving the rest of the line, bracket included, as
            // lyric text.
            if (k < 0)
                break;

            c = lyricLine.substring(offset, k);
            Chord chord = Chord.parse(c, true, this.layout.keyNotation, this.layout.noteNotation);

            // Bracketed text that does not parse as a chord stays in the lyrics; scanning resumes
            // just after its [ so later brackets are still checked.
            if (chord == null) {
                idx = offset;
                continue;
            }

            k++;
            // k now points past ], so the whole marker, e.g. five characters for [Am7], is removed
            // from the lyrics.
            lyricLine.delete(idx, k);

            if (layout.sheet.smoothScroll) {
                c = lyricLine.substring(0, idx);
                // The width of the lyrics before the chord is the x position the chord name must
                // line up with.
                width = layout.commentPaint.measureText(c);

                // If the chord would start closer than spaceWidth to the previous chord's right
                // edge, insertJustifySpacing pads the lyric line and its return value is added to
                // width; l - (k - idx) is the lyric length after the marker was deleted.
                if (leftOffsetLower > 0) {
                    float word = leftOffset + spaceWidth;

                    if (width <= word) {
                        width += TextPageLayout.insertJustifySpacing(lyricLine, idx, l - (k - idx), word - width, chordSpaceWidth, hairSpaceWidth, dashSpaceWidth, underlineSpaceWidth);
                    }
                }

                // The chord is transposed in place before its name is read, so the chord line
                // shows the transposed name; the mode comes from selectedPage, or from the key
                // semitone when selectedPage is -1.
                if (layout.sheet.dirty || layout.sheet.locked) {
                    int dif = layout.sheet.dirty ? layout.sheet.offset : 0;
                    int scroll = layout.sheet.locked ? layout.sheet.scrollOffset : 0;
                    int autoMode = layout.sheet.selectedPage == -1 ? layout.sheet.bounds.semitone : layout.sheet.selectedPage;
                    chord.transpose(0, dif, scroll, autoMode, layout.sheet.bounds.altSet);
                }

                // Number of section-font spaces from the previous chord's right edge to this
                // position, rounded to nearest. Example: space width 10, previous edge 70 and
                // position 104 give 3.4 + 0.5, so 3 spaces; a negative count appends none.
                float spaceCount = (width - leftOffset) / sectionSpaceWidth;
                int mac = (int) (spaceCount + 0.5f);
                String cName = chord.displayName;
                leftOffsetLower = layout.sectionPaint.measureText(cName);
                // leftOffset becomes this chord's right edge in lyric coordinates, which the next
                // chord measures its gap from.
                leftOffset = width + leftOffsetLower;

                for (int m = 0; m < mac; m++) {
                    chordLine.append(" ");
                }

                chordLine.append(cName);
            }

            // l follows the shrinking lyric length so the loop bound stays correct after each
            // deletion.
            l = lyricLine.length();
        }

        c = lyricLine.toString();
        String cs = chordLine.toString();

        // Each side is measured only when its mode is on; an unmeasured side counts as width 0,
        // and ties go to the lyric line.
        float wLyrics = layout.sheet.twoPage ? layout.commentPaint.measureText(c) : 0;
        float wChords = layout.sheet.smoothScroll ? layout.sectionPaint.measureText(cs) : 0;

        MeasuredSegment result = new MeasuredSegment();

        if (wChords > wLyrics) {
            result.text = cs;
            result.width = wChords;
            result.paint = layout.sectionPaint;
        } else {
            result.text = c;
            result.width = wLyrics;
            result.paint = layout.commentPaint;
        }

        return result;
    }

    /**
     * Fills the DrawState for a target size: width and height, the settings object, paints sized
     * from DisplaySettings fields, line heights and paddings. Must run after resetLayout and
     * before layoutPages or measureSegment, which read these paints.
     */
    protected void setupLayout(int width, int height, DisplaySettings doc) {
        layout.pageIndex = width;
        layout.pageCount = height;

        layout.sheet = doc;
        layout.columnOffset = density;
        layout.rightMargin = layout.columnOffset * ChordSettings.columnMargin;
        layout.topMargin = -1.0f;
        layout.headerHeight = -1.0f;
        layout.headerWidth = -1.0f;
        layout.titleWidth = -1.0f;

        Typeface typeFaceRegular = TextHelper.getTypeface(doc.topMargin, 0);
        Typeface typeFaceItalic = TextHelper.getTypeface(doc.topMargin, doc.rotation);

        layout.chordPaint = createPaint(doc.bottomMargin, typeFaceRegular, Color.BLACK, density);
        layout.lyricPaint = createPaint(doc.rightMargin, typeFaceRegular, Color.BLACK, density);
        layout.commentPaint = createPaint(doc.pageSpacing, typeFaceRegular, Color.BLACK, density);
        layout.titlePaint = layout.commentPaint;
        layout.sectionPaint = createPaint(doc.zoomMode, typeFaceItalic, doc.backgroundColor,
                density);

        float h;
        // A translucent fill paint (alpha 75 of 255) is built only when doc.pageIndex is neither
        // -1 nor 0; otherwise tabPaint is null.
        if (doc.pageIndex != -1 && doc.pageIndex != 0) {
            layout.tabPaint = new Paint();
            layout.tabPaint.setColor(doc.pageIndex);
            layout.tabPaint.setAlpha(75);
            layout.tabPaint.setStyle(Paint.Style.FILL);
        } else {
            layout.tabPaint = null;
        }

        // Line heights come from the "j" glyph bounds; the chord line height gets an extra 25
        // percent.
        layout.dividerWidth = measureLineHeight(layout.chordPaint) * 1.25f;
        layout.textScale = measureLineHeight(layout.lyricPaint);
        layout.sectionSpacing = measureLineHeight(layout.commentPaint);
        layout.tabSpacing = measureLineHeight(layout.sectionPaint);
        layout.lineHeight = layout.sectionSpacing;

        // 5 dp scaled by doc.scale, added to every line height below; e.g. density 2 and scale 1.5
        // give 15 px.
        h = 5.0f * density;
        layout.leftMargin = h * doc.scale;
        // Each padding is the configured dp margin converted to px minus the matching value from
        // setMargins. Example: 16 dp at density 2 with a 20 px margin gives 12 px.
        layout.chordPaddingTop = (ChordSettings.leftMargin * density - marginLeft);
        layout.chordPaddingBottom = (ChordSettings.topMargin * density - marginTop);
        layout.lyricSpacing = (ChordSettings.rightMargin * density - marginRight);
        layout.lyricOffset = (ChordSettings.bottomMargin * density - marginBottom);
        layout.rightMargin = ChordSettings.columnMargin * density;

        // A negative padding, where setMargins supplied more than the configured margin, is
        // clamped to zero.
        if (layout.chordPaddingTop < 0)
            layout.chordPaddingTop = 0;
        if (layout.chordPaddingBottom < 0)
            layout.chordPaddingBottom = 0;
        if (layout.lyricSpacing < 0)
            layout.lyricSpacing = 0;
        if (layout.lyricOffset < 0)
            layout.lyricOffset = 0;

        layout.dividerWidth += layout.leftMargin;
        layout.textScale += layout.leftMargin;
        layout.sectionSpacing += layout.leftMargin;
        layout.tabSpacing += layout.leftMargin;
    }

    // Strip trailing whitespace and control characters
    protected String trimTrailing(String str) {
        int len = str.length();

        // Every char up to and including the space char, which covers tabs, CR and other control
        // characters, is dropped from the end; "abc \t\r" becomes "abc", and an all-blank string
        // becomes "".
        while (len > 0 && str.charAt(len - 1) <= ' ') {
            len--;
        }

        return str.substring(0, len);
    }

    /**
     * Rebuilds pages for a new size. The file is read again when the charset index in the
     * bookmarks changed, or when a notation setting differs while its matching show flag is false.
     */
    public synchronized boolean relayout(int indexWidth, int countHeight) {
        if (document == null || indexWidth == 0 || countHeight == 0)
            return false;

        if (layout == null)
            resetLayout();
        else if (layout.columnIndex != document.getBookmarks().leftMargin) {
            layout.columnIndex = document.getBookmarks().leftMargin;
            if (!readFile(document.getFile())) {
                document = null;
                return false;
            }
        } else if ((layout.showChords == false && layout.keyNotation != ChordSettings.sourceChordLocale) ||
                (layout.showLyrics == false && layout.noteNotation != ChordSettings.displayChordLocale)) {
            // Only a notation whose show flag is false is updated; the other keeps its value.
            if (layout.showChords == false) {
                layout.keyNotation = ChordSettings.sourceChordLocale;
            }

            if (layout.showLyrics == false) {
                layout.noteNotation = ChordSettings.displayChordLocale;
            }

            if (!readFile(document.getFile())) {
                document = null;
                return false;
            }
        }

        try {
            // Feed state is reset before setupLayout, since layoutPages and getTitle continue from
            // pendingText, pendingNext and lineIndex.
            pages.clear();

            pendingText = null;
            pendingNext = null;
            lineIndex = 0;
            runCount = 0;

            setupLayout(indexWidth, countHeight, document.getBookmarks());
            layoutPages();

            // Key detection runs only when no key is stored (bounds null or semitone -1), so a key
            // set earlier survives later relayouts.
            if(layout.sheet.bounds == null || layout.sheet.bounds.semitone == -1) {
                // Modes 0 and 1 take the key from the first or last chord; any other mode runs
                // detectKey over the chords of every finished row.
                if(ChordSettings.keyDetectionMode == 0 || ChordSettings.keyDetectionMode == 1) {
                    Chord first = ChordSettings.keyDetectionMode == 0 ? findFirstSegment() : findLastSegment();

                    if(first != null) {
                        // previousBounds is copied before the step below, so it keeps the detected
                        // key while bounds moves to the relative major's root with altSet cleared.
                        layout.sheet.bounds = new ChordKey(first);
                        layout.sheet.previousBounds = new ChordKey(layout.sheet.bounds);

                        if(layout.sheet.bounds.semitone != -1) {
                            Chord scaleBounds = first.relativeMajor();
                            if(scaleBounds != null) {
                                layout.sheet.bounds.semitone = scaleBounds.root;
                                layout.sheet.bounds.altSet = false;
                            }
                        }
                        else {
                            // Without a usable chord the key falls back to semitone 0 with altSet
                            // false; previousBounds is the same object here, so edits to one show
                            // in the other.
                            layout.sheet.bounds = new ChordKey(0, false);
                            layout.sheet.previousBounds = layout.sheet.bounds;
                        }
                    }
                    else {
                        layout.sheet.bounds = new ChordKey(0, false);
                        layout.sheet.previousBounds = layout.sheet.bounds;
                    }
                }
                else {
                    ArrayList<ChordLabel> labels = new ArrayList<>();

                    for(int i = 0, l = pages.size();i < l;i++) {
                        TextPageLayout page = pages.get(i);

                        for(LayoutElement le : page.finishedLines) {
                            ArrayList<ChordLabel> curLabels = le.getChords();
                            if(curLabels != null)
                                labels.addAll(curLabels);
                        }
                    }

                    layout.sheet.bounds = ChordKey.detectKey(labels);
                    layout.sheet.previousBounds = layout.sheet.bounds != null ? new ChordKey(layout.sheet.bounds) : null;

                    if(layout.sheet.bounds != null && layout.sheet.bounds.altSet) {
                        // A detected key with altSet is turned into a Chord rooted at its semitone
                        // so relativeMajor can supply the root stored in bounds.
                        Chord first = new Chord((byte)layout.sheet.bounds.semitone, 3, layout.sheet.bounds.toString(), "", false, layout.keyNotation, layout.noteNotation);
                        Chord scaleBounds = first.relativeMajor();

                        if(scaleBounds != null) {
                            layout.sheet.bounds.semitone = scaleBounds.root;
                            layout.sheet.bounds.altSet = false;
                        }
                    }
                }
            }

            return true;
        } catch (OutOfMemoryError ex) {
            return false;
        }
    }

    /**
     * Text size is the dp size in whole pixels, rounded half up, with a floor of 4 px; e.g. 12 at
     * density 2 gives 24, and 1 at density 1.5 gives 2, raised to 4.
     */
    public static Paint createPaint(float size, Typeface face, int color, float density) {
        Paint p = new Paint();
        int ps = (int) (size * density + 0.5);
        p.setTextSize(ps < 4 ? 4 : ps);
        p.setTypeface(face);
        p.setColor(color);
        p.setAntiAlias(true);
        p.setSubpixelText(true);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        return p;
    }

    /**
     * Measures the bounds of "j", so the height spans both the part above the baseline and the
     * descender.
     */
    public static float measureLineHeight(Paint paint) {
        Rect r = new Rect();
        paint.getTextBounds("j", 0, 1, r);
        return r.height();
    }

    /**
     * Replaces lines and the layout's metadata lists with the file content. Returns true only when
     * every line was read; on any exception it returns false and lines may hold part of the file.
     * Streams close in reverse order of opening, and errors while closing are ignored.
     */
    protected boolean readFile(File sourceFile) {
        lines.clear();

        if (layout != null) {
            layout.clearLists();
            // The charset index lives in layout.columnIndex, so it must be set before this call;
            // with no layout, index 0, UTF-8, is used.
            encoding = layout.columnIndex;
        } else {
            encoding = 0;
        }

        InputStream in = null;
        String encodingName;
        InputStreamReader inr = null;
        BufferedReader reader = null;

        try {
            in = SafFileUtils.openFileInputStream(this.contextRef.get(), sourceFile);
            encodingName = charsetName(encoding);
            inr = new InputStreamReader(in, encodingName);
            reader = new BufferedReader(inr);
            String line = reader.readLine();

            while (line != null) {
                // Empty lines bypass parseLine and are stored directly as empty entries, so they
                // can never be dropped as comments.
                if (line.length() > 0)
                    parseLine(line);
                else {
                    lines.add("");
                }

                line = reader.readLine();
            }

            return true;
        } catch (Exception ex) {
        } finally {
            try {
                if (reader != null)
                    reader.close();

                if (inr != null)
                    inr.close();

                if (in != null)
                    in.close();
            } catch (Exception ex) {
            }
        }

        return false;
    }

    /**
     * Maps the stored encoding index to a Java charset name; indexes outside 0 to 7 fall back to
     * UTF-8.
     */
    public static String charsetName(int encoding) {
        String encodingName;
        switch (encoding) {
            case 0:
                encodingName = "UTF-8";
                break;
            case 1:
                encodingName = "US-ASCII";
                break;
            case 2:
                encodingName = "ISO-8859-1";
                break;
            case 3:
                encodingName = "UTF-16BE";
                break;
            case 4:
                encodingName = "UTF-16LE";
                break;
            case 5:
                encodingName = "windows-1251";
                break;
            case 6:
                encodingName = "windows-1252";
                break;
            case 7:
                encodingName = "windows-1256";
                break;
            default:
                encodingName = "UTF-8";
                break;
        }
        return encodingName;
    }

    /**
     * Decides whether a file reads right to left by counting lines with characters in U+0590 to
     * U+06FF, the Hebrew and Arabic blocks. Other lines count towards ltr, and also towards rtl
     * when such a character appears anywhere in them. The result is true when rtl is at least a
     * quarter of ltr, e.g. 3 mixed lines among 12 gives 3 >= 3; read errors give false.
     */
    public static boolean hasRtlText(Context context, String filePath, int encoding) {
        InputStream in = null;
        String encodingName;
        InputStreamReader inr = null;
        BufferedReader reader = null;

        try {
            in = SafFileUtils.openInputStreamByPath(context, filePath);
            encodingName = charsetName(encoding);
            inr = new InputStreamReader(in, encodingName);
            reader = new BufferedReader(inr);
            String line = reader.readLine();
            int rtl = 0;
            int ltr = 0;

            checkLoop:
            while (line != null) {
                int len = line.length();
                if (len > 0) {
                    char ch;

                    // A line that starts with RTL text ends the check
                    ch = line.charAt(0);

                    if (ch >= '\u0590' && ch <= '\u06ff') {
                        rtl++;
                        break checkLoop;
                    } else {
                        for (int i = 0; i < len; i++) {
                            ch = line.charAt(i);
                            if (ch >= '\u0590' && ch <= '\u06ff') {
                                rtl++;
                                break;
                            }
                        }
                        ltr++;
                    }
                } else {
                    ltr++;
                }

                line = reader.readLine();
            }

            return (float) rtl >= ltr * 0.25;
        } catch (Exception ex) {
        } finally {
            try {
                if (reader != null)
                    reader.close();

                if (inr != null)
                    inr.close();

                if (in != null)
                    in.close();
            } catch (Exception ex) {
            }
        }

        return false;
    }

    /**
     * Gets the screen size and either runs the full layoutDocument or only resets and configures
     * the DrawState so measuring works; that second path reads no file and returns true.
     */
    public static boolean prepareLoad(Context context, TextPageLoader loader, PdfHandle doc, boolean relayout) {
        Point size = ViewUtils.getScreenSize(context, true);
        int width = size.x;
        int height = size.y;

        if (relayout)
            return loader.layoutDocument(doc, width, height);

        loader.resetLayout();
        loader.layout.columnIndex = doc.getBookmarks().leftMargin;
        loader.setupLayout(width, height, doc.getBookmarks());
        return true;
    }

    /**
     * Builds a ChordProDocument for ChordPro files and a plain loader otherwise, sets it up for
     * the screen size and runs fitToWidth, which writes the fitted sizes into the document's
     * DisplaySettings.
     */
    public static void showDocument(Context context, PdfHandle doc) {
        if (context == null)
            return;

        TextPageLoader loader = doc.isChordProFile() ? new ChordProDocument(context) : new TextPageLoader(context);
        loader.document = doc;

        if (!prepareLoad(context, loader, doc, false))
            return;

        loader.fitToWidth(doc);
    }

    /**
     * Same as showDocument with a size given by the caller and without the null context check.
     */
    public static void showDocumentAt(Context context, PdfHandle doc, int width, int height) {
        TextPageLoader loader = doc.isChordProFile() ? new ChordProDocument(context) : new TextPageLoader(context);
        loader.document = doc;

        loader.resetLayout();
        loader.layout.columnIndex = doc.getBookmarks().leftMargin;
        loader.setupLayout(width, height, doc.getBookmarks());
        loader.fitToWidth(doc);
    }

    /**
     * Finds the widest thing to show (the first title when keepAwake is set, the joined artists
     * when nightMode is set, and each measured line) and steps settings.pageSpacing by one until
     * it just fits the width less both side paddings. The fitted size is then copied to the other
     * size fields and refined by laying out again.
     */
    public void fitToWidth(PdfHandle doc) {
        this.document = doc;
        if (!readFile(this.document.getFile())) {
            this.document = null;
            return;
        }

        // A copy of the comment paint takes the trial sizes, so the DrawState's own paints stay
        // untouched during the search.
        Paint p = new Paint(this.layout.commentPaint);
        float maxWidth = 0;
        String max = null;

        if (layout.sheet.keepAwake && layout.titles.size() > 0) {
            String line = layout.titles.get(0);
            if (line != null && line.length() > 0) {
                maxWidth = layout.chordPaint.measureText(line);
                max = line;
            }
        }

        if (layout.sheet.nightMode && layout.artists.size() > 0) {
            String line = AppUtils.joinStrings(", ", layout.artists);

            if (line.length() > 0) {
                float w = layout.lyricPaint.measureText(line);
                if (w > maxWidth) {
                    maxWidth = w;
                    max = line;
                }
            }
        }

        for (String line : lines) {
            MeasuredSegment curSegment = measureSegment(line);
            if (curSegment.width > maxWidth) {
                maxWidth = curSegment.width;
                max = curSegment.text;
            }
        }

        // max stays null when nothing measured above 0, e.g. no title or artist shown and neither
        // twoPage nor smoothScroll set, since measureSegment then reports 0; settings are left
        // unchanged.
        if (max == null)
            return;

        DisplaySettings settings = doc.getBookmarks();
        int direction = 0;
        // layout.pageIndex holds the width passed to setupLayout.
        float boundSize = layout.pageIndex - layout.chordPaddingTop - layout.lyricSpacing;

        // direction records which way the size moved: growing stops at the first size that
        // overshoots and steps back one, shrinking stops at the first size that fits. Example with
        // bound 1000: width 800 at 16 grows to 20, where 1010 overshoots, leaving 19.
        while (true) {
            if (maxWidth < boundSize) {
                if (direction == -1)
                    break;

                settings.pageSpacing++;
                direction = 1;
            } else if (maxWidth > boundSize) {
                settings.pageSpacing--;

                if (direction == 1)
                    break;

                direction = -1;
            } else
                break;

            p.setTextSize((int) (settings.pageSpacing * density + 0.5));
            maxWidth = p.measureText(max);
        }

        // The fitted size is capped at 59 and at maxAutoFontSize, whichever is smaller.
        if (settings.pageSpacing > 59)
            settings.pageSpacing = 59;

        if (settings.pageSpacing > ChordSettings.maxAutoFontSize)
            settings.pageSpacing = ChordSettings.maxAutoFontSize;

        // The size that setupLayout uses for chordPaint is 7 above pageSpacing; the lyric and
        // section paint sizes and two other fields follow pageSpacing.
        settings.bottomMargin = settings.pageSpacing + 7;
        settings.zoomMode = settings.pageSpacing;
        settings.rightMargin = settings.pageSpacing;
        settings.fitMode = settings.pageSpacing;
        settings.zoomLevel = settings.pageSpacing;

        try {
            boolean retry;

            // This lays out again and drops one size step for as long as any page reports wrapped
            // and the text sizes are still above the paint floor.
            // Exceptions end the loop and leave the last settings in place.
            do {
                retry = false;
                // Reuses the width and height stored by setupLayout.
                relayout(layout.pageIndex, layout.pageCount);

                for (TextPageLayout page : pages) {
                    if (page.wrapped) {
                        // Keep going until no wrapping occurs or every size is at the floor
                        if ((int) (settings.bottomMargin * density + 0.5) <= 4)
                            break;
                        // Each wrapped pass drops every size by one and sets retry; the floor
                        // check above leaves the for loop with retry false, which ends the do
                        // loop.
                        settings.pageSpacing--;
                        settings.bottomMargin = settings.pageSpacing + 7;
                        settings.zoomMode = settings.pageSpacing;
                        settings.rightMargin = settings.pageSpacing;
                        settings.fitMode = settings.pageSpacing;
                        settings.zoomLevel = settings.pageSpacing;
                        retry = true;
                        break;
                    }
                }
            } while (retry);
        } catch (Exception ex) {
        }
    }

    /**
     * Margins subtracted from the configured paddings in setupLayout; they take effect on the next
     * setupLayout or relayout.
     */
    protected float marginLeft = 0;
    protected float marginTop = 0;
    protected float marginRight = 0;
    protected float marginBottom = 0;

    public void setMargins(float marginLeft, float marginTop, float marginRight, float marginBottom) {
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
    }

    /**
     * Result of measureSegment: the wider of the chord and lyric line, its width in pixels and the
     * paint that measured it.
     */
    static class MeasuredSegment {
        public String text;
        public float width;
        public Paint paint;
    }

    int runCount = 0;
}
