/*
 * Mutable holder of paints, margins, spacings and paging counters for drawing a chord sheet, plus
 * lists of titles, artists, composers, years and keys gathered along the way. The constructor sets
 * nothing, so the paints and sheet stay null and the numbers stay 0 until package code fills them.
 * clearLists empties only the five lists.
 */
package com.quabevel.mobilesheetspro.chordpro;

import android.graphics.Paint;

import com.quabevel.mobilesheetspro.database.DisplaySettings;
import com.quabevel.mobilesheetspro.settings.ChordSettings;

import java.util.ArrayList;

// Drawing parameters and the text lists collected while drawing
public class DrawState
{
    public ArrayList<String> titles = new ArrayList<String>();
    public ArrayList<String> artists = new ArrayList<String>();
    public ArrayList<String> composers = new ArrayList<String>();
    public ArrayList<String> years = new ArrayList<String>();
    public ArrayList<String> keys = new ArrayList<String>();
    float columnOffset;
    float titleWidth;
    float textScale;
    Paint chordPaint;
    Paint lyricPaint;
    Paint tabPaint;
    Paint commentPaint;
    Paint sectionPaint;
    Paint dividerPaint;
    Paint titlePaint;
    DisplaySettings sheet;
    int viewMode = 0;
    /**
     * Both notations copy the ChordSettings values when the object is built, so later settings
     * changes don't reach an existing DrawState.
     */
    int keyNotation = ChordSettings.sourceChordLocale;
    int noteNotation = ChordSettings.displayChordLocale;
    float chordPaddingTop;
    float chordPaddingBottom;
    float lyricOffset;
    float leftMargin;
    float rightMargin;
    float topMargin;
    int columnIndex;
    int pageIndex;
    int pageCount;
    float lineHeight;
    float tabSpacing;
    float sectionSpacing;
    float lyricSpacing;
    boolean showLyrics;
    boolean showChords;
    float dividerWidth;
    float headerWidth;
    float headerHeight;

    public DrawState()
    {

    }

    public void clearLists()
    {
        titles.clear();
        artists.clear();
        composers.clear();
        years.clear();
        keys.clear();
    }

    public DisplaySettings getSheet()
    {
        return sheet;
    }

    public int getViewMode()
    {
        return viewMode;
    }
}
