/*
 * Lets callers duplicate display state in three ways. clone builds a new instance for the same
 * position. copyFrom overwrites this one in place but keeps its position and lastPosition.
 * copyFromPartial copies only the display fields plus caption and locked, leaving offset,
 * selectedPage, scrollOffset, dirty and both keys as they were. clone and copyFrom build new
 * ChordKey objects, so two instances never share a key object.
 */
package com.quabevel.mobilesheetspro.database;

import com.quabevel.mobilesheetspro.chordpro.ChordKey;
import com.quabevel.mobilesheetspro.settings.ChordSettings;

/**
 * The text display settings of a file (a TextDisplaySettings row): position is its Id,
 * lastPosition its FileId, and the other fields hold its columns as the constructor fills them
 * from ChordSettings (offset, selectedPage, scrollOffset: Transpose, TransposeKey, Capo; dirty,
 * locked, keepAwake: EnableTranspose, EnableCapo, ShowTabs; caption: Structure; bounds: Key).
 * Per-position display state. Most fields start from the ChordSettings statics as they are when
 * the object is built. Later changes to ChordSettings reach an existing instance only through
 * reset().
 */
public class DisplaySettings
{
    public int position = -1;
    public int lastPosition = -1;
    /**
     * These initializers run before the constructor body, which assigns most of them again. Where
     * the two differ, as for pageIndex, backgroundColor, rotation and showAnnotations, the
     * constructor's value is the one that remains.
     */
    public int leftMargin = ChordSettings.textEncoding;
    public boolean autoScroll = ChordSettings.rtl;
    public int topMargin = ChordSettings.fontFamily;
    public int bottomMargin = ChordSettings.titleSize;
    public int rightMargin = ChordSettings.metaSize;
    public int pageSpacing = ChordSettings.lyricsSize;
    public int zoomMode = ChordSettings.chordsSize;
    public int zoomLevel = ChordSettings.tabSize;
    public int fitMode = ChordSettings.chorusSize;
    public float scale = ChordSettings.lineSpacing;
    public int pageIndex = -1;
    public int backgroundColor = 0xFF000000;
    public int rotation = 0;
    public int offset = 0;
    public int selectedPage = -1;
    public int scrollOffset = 0;
    public int viewMode = ChordSettings.numberOfChords;
    public String caption = "";
    public ChordKey bounds = new ChordKey(-1, false);
    /**
     * Starts as the same ChordKey object as bounds, not a copy, until clone or copyFrom assigns
     * new objects.
     */
    public ChordKey previousBounds = bounds;
    /**
     * Neither the constructor nor reset assigns keepAwake, so it keeps the showTitle value read
     * when the object is built.
     */
    public boolean keepAwake = ChordSettings.showTitle;
    public boolean nightMode = ChordSettings.showMeta;
    public boolean twoPage = ChordSettings.showLyrics;
    public boolean smoothScroll = ChordSettings.showChords;
    public boolean dirty = false;
    public boolean locked = false;
    public boolean showAnnotations = ChordSettings.showChordCharts;

    public DisplaySettings(int position)
    {
        this.position = position;
        leftMargin = ChordSettings.textEncoding;
        autoScroll = ChordSettings.rtl;
        topMargin = ChordSettings.fontFamily;
        bottomMargin = ChordSettings.titleSize;
        rightMargin = ChordSettings.metaSize;
        pageSpacing = ChordSettings.lyricsSize;
        zoomMode = ChordSettings.chordsSize;
        zoomLevel = ChordSettings.tabSize;
        fitMode = ChordSettings.chorusSize;
        scale = ChordSettings.lineSpacing;
        pageIndex = ChordSettings.chordHighlight;
        backgroundColor = ChordSettings.chordColor;
        rotation = ChordSettings.chordStyle;
        viewMode = ChordSettings.numberOfChords;
        // Here showAnnotations is read from showTitle, not from showChordCharts as in its
        // initializer.
        showAnnotations = ChordSettings.showTitle;
        nightMode = ChordSettings.showMeta;
        twoPage = ChordSettings.showLyrics;
        smoothScroll = ChordSettings.showChords;
    }

    /**
     * Re-reads the same ChordSettings values as the constructor. position, lastPosition,
     * keepAwake, offset, selectedPage, scrollOffset, caption, dirty, locked and both keys keep
     * their current values.
     */
    public void reset()
    {
        leftMargin = ChordSettings.textEncoding;
        autoScroll = ChordSettings.rtl;
        topMargin = ChordSettings.fontFamily;
        bottomMargin = ChordSettings.titleSize;
        rightMargin = ChordSettings.metaSize;
        pageSpacing = ChordSettings.lyricsSize;
        zoomMode = ChordSettings.chordsSize;
        zoomLevel = ChordSettings.tabSize;
        fitMode = ChordSettings.chorusSize;
        scale = ChordSettings.lineSpacing;
        pageIndex = ChordSettings.chordHighlight;
        backgroundColor = ChordSettings.chordColor;
        rotation = ChordSettings.chordStyle;
        viewMode = ChordSettings.numberOfChords;
        showAnnotations = ChordSettings.showTitle;
        nightMode = ChordSettings.showMeta;
        twoPage = ChordSettings.showLyrics;
        smoothScroll = ChordSettings.showChords;
    }

    @Override
    public DisplaySettings clone()
    {
        // The constructor reads ChordSettings first, but every value read that way is then
        // overwritten below, so the result does not depend on the current settings.
        DisplaySettings clone = new DisplaySettings(this.position);
        clone.leftMargin = leftMargin;
        clone.autoScroll = autoScroll;
        clone.topMargin = topMargin;
        clone.bottomMargin = bottomMargin;
        clone.rightMargin = rightMargin;
        clone.pageSpacing = pageSpacing;
        clone.zoomMode = zoomMode;
        clone.zoomLevel = zoomLevel;
        clone.fitMode = fitMode;
        clone.scale = scale;
        clone.pageIndex = pageIndex;
        clone.backgroundColor = backgroundColor;
        clone.rotation = rotation;
        clone.offset = offset;
        clone.selectedPage = selectedPage;
        clone.scrollOffset = scrollOffset;
        clone.viewMode = viewMode;
        clone.keepAwake = keepAwake;
        clone.nightMode = nightMode;
        clone.twoPage = twoPage;
        clone.smoothScroll = smoothScroll;
        clone.dirty = dirty;
        clone.locked = locked;
        clone.showAnnotations = showAnnotations;
        // Strings cannot be changed in place, so sharing the caption reference acts as a value
        // copy.
        clone.caption = caption;
        // New ChordKey objects with the same semitone and altSet, so the clone and this instance
        // never share a key object.
        clone.bounds = new ChordKey(bounds.semitone, bounds.altSet);
        clone.previousBounds = new ChordKey(previousBounds.semitone, previousBounds.altSet);
        return clone;
    }

    /**
     * Overwrites every state field from clone but keeps this object's position and lastPosition.
     */
    public void copyFrom(DisplaySettings clone)
    {
        leftMargin = clone.leftMargin;
        autoScroll = clone.autoScroll;
        topMargin = clone.topMargin;
        bottomMargin = clone.bottomMargin;
        rightMargin = clone.rightMargin;
        pageSpacing = clone.pageSpacing;
        zoomMode = clone.zoomMode;
        zoomLevel = clone.zoomLevel;
        fitMode = clone.fitMode;
        scale = clone.scale;
        pageIndex = clone.pageIndex;
        backgroundColor = clone.backgroundColor;
        rotation = clone.rotation;
        offset = clone.offset;
        selectedPage = clone.selectedPage;
        scrollOffset = clone.scrollOffset;
        viewMode = clone.viewMode;
        keepAwake = clone.keepAwake;
        nightMode = clone.nightMode;
        twoPage = clone.twoPage;
        smoothScroll = clone.smoothScroll;
        dirty = clone.dirty;
        locked = clone.locked;
        showAnnotations = clone.showAnnotations;
        caption = clone.caption;
        bounds = new ChordKey(clone.bounds.semitone, clone.bounds.altSet);
        previousBounds = new ChordKey(clone.previousBounds.semitone, clone.previousBounds.altSet);
    }

    /**
     * Copies autoScroll only when setAutoScroll is true. offset, selectedPage, scrollOffset,
     * dirty, bounds and previousBounds are never touched, so a target with offset 2 still has
     * offset 2 afterwards.
     */
    public void copyFromPartial(DisplaySettings clone, boolean setAutoScroll)
    {
        if(setAutoScroll) {
            autoScroll = clone.autoScroll;
        }
        leftMargin = clone.leftMargin;
        topMargin = clone.topMargin;
        bottomMargin = clone.bottomMargin;
        rightMargin = clone.rightMargin;
        pageSpacing = clone.pageSpacing;
        zoomMode = clone.zoomMode;
        zoomLevel = clone.zoomLevel;
        fitMode = clone.fitMode;
        scale = clone.scale;
        pageIndex = clone.pageIndex;
        backgroundColor = clone.backgroundColor;
        rotation = clone.rotation;
        viewMode = clone.viewMode;
        keepAwake = clone.keepAwake;
        nightMode = clone.nightMode;
        twoPage = clone.twoPage;
        smoothScroll = clone.smoothScroll;
        showAnnotations = clone.showAnnotations;
        caption = clone.caption;
        locked = clone.locked;
    }
}
