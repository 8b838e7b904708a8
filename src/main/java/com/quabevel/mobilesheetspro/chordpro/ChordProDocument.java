/*
 * Decides whether a text file is ChordPro, then parses it into a ChordProLayoutState and lays it
 * out as pages. load() reads the file and returns this class when it finds a known directive with
 * a value, or three lines that each hold at least two parseable bracketed chords; otherwise it
 * returns a plain TextPageLoader. resetLayout() creates the state, and both song and the inherited
 * layout field refer to it; setupLayout() then builds the paints and line heights. parseLine()
 * fills the state line by line, and layoutPages() pours the lines into ChordProLayout pages,
 * carrying overflow text forward. fitToWidth() picks a font size from the widest line and shrinks
 * it until no page wraps. applyDirectives() and applyMetadata() copy the parsed values into
 * database lists and Song fields.
 */
package com.quabevel.mobilesheetspro.chordpro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Artist;
import com.quabevel.mobilesheetspro.database.Book;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.Composer;
import com.quabevel.mobilesheetspro.database.CustomGroup;
import com.quabevel.mobilesheetspro.database.DisplaySettings;
import com.quabevel.mobilesheetspro.database.Genre;
import com.quabevel.mobilesheetspro.database.Key;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Signature;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongFieldLists;
import com.quabevel.mobilesheetspro.database.SourceList;
import com.quabevel.mobilesheetspro.database.Year;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.storage.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps song as the ChordPro-typed view of the layout state. It is null until resetLayout runs, so
 * no setup, parsing or measuring method here may be called before that.
 */
public class ChordProDocument extends TextPageLoader {
    ChordProLayoutState song;

    public ChordProDocument(Context ctx) {
        super(ctx);
        // Sets the inherited rawMode flag for every ChordPro document, whichever constructor
        // caller creates it.
        rawMode = true;
    }

    @Override
    protected void setupLayout(int zoomMode, int zoomLevel, DisplaySettings settings) {
        // The base setup runs first. The ChordPro sizes, paints and heights below are then built
        // on top of it.
        super.setupLayout(zoomMode, zoomLevel, settings);

        // Copies five DisplaySettings values into the state. subtitleSize holds the font style
        // index, which applyFontStyle compares against. The other four are sizes that
        // measureLabels later rescales through setScaledTextSize.
        song.subtitleSize = settings.topMargin;
        song.titleSize = settings.pageSpacing;
        song.lyricSize = settings.zoomMode;
        song.commentSize = settings.zoomLevel;
        song.chordSize = settings.fitMode;

        Typeface boldFont = TextHelper.getTypeface(1, Typeface.BOLD);
        song.lyricPaint2 = createPaint(settings.zoomLevel, boldFont, Color.BLACK, density);
        // Every line height in this method is the measured height of its paint plus
        // song.leftMargin.
        song.lyricLineHeight = measureLineHeight(song.lyricPaint2) + song.leftMargin;

        // Style index 1 is mapped to typeface index 0 for the bold label font, and other indices
        // pass through unchanged. For example, topMargin 1 gives 0 and topMargin 3 gives 3.
        int labelTypeIndex = 1 == settings.topMargin ? 0 : settings.topMargin;
        Typeface labelFont = TextHelper.getTypeface(labelTypeIndex, Typeface.BOLD);
        song.headingPaint = createPaint(settings.fitMode, labelFont, Color.BLACK, density);
        song.headingPaint.setUnderlineText(true);
        song.chordLineHeight = measureLineHeight(song.headingPaint) + song.leftMargin;

        song.titlePaint2 = createPaint(settings.pageSpacing, labelFont, Color.BLACK, density);
        song.commentSpacing = measureLineHeight(song.titlePaint2) + song.leftMargin;

        int sectionTypeIndex = 1 == settings.topMargin ? 0 : settings.topMargin;
        // Copies layout.commentPaint, so the size and colour carry over and only the typeface
        // changes to italic.
        song.commentPaint2 = new Paint(layout.commentPaint);
        song.commentPaint2.setTypeface(TextHelper.getTypeface(sectionTypeIndex, Typeface.ITALIC));
        song.chordSpacing = measureLineHeight(song.commentPaint2) + song.leftMargin;

        song.dividerPaint = new Paint();
        song.dividerPaint.setColor(Color.YELLOW);
        // With alpha 75 out of 255, the yellow divider fill is mostly transparent over the text.
        song.dividerPaint.setAlpha(75);
        song.dividerPaint.setStyle(Paint.Style.FILL);

        song.chorusLabel = contextRef.get().getString(StringResourceIds.chorus);
        // Clears chorus lines gathered under earlier settings, so a new setup starts with none.
        song.chorusLines.clear();

        Typeface normalFont = TextHelper.getTypeface(settings.topMargin, Typeface.NORMAL);
        song.sectionPaint2 = createPaint(settings.fitMode, normalFont, Color.BLACK, density);
        song.sectionSpacing2 = measureLineHeight(song.sectionPaint2) + song.leftMargin;

        // Must follow the lyricPaint2 setup, since buildIndent compares against its text size.
        buildIndent(settings.topMargin);
    }

    /**
     * With style 1 the indent is four literal spaces. Otherwise the code finds how many
     * commentPaint spaces match the width of four spaces in a bold reference paint. The reference
     * is lyricPaint2 when its text size equals commentPaint's; otherwise a fresh paint at
     * titleSize is built.
     */
    void buildIndent(int typeMode) {
        // build up the default chorus indent string
        if (typeMode == 1) {
            song.chorusIndent = "    ";
        } else {
            Typeface face = TextHelper.getTypeface(1, Typeface.BOLD);
            Paint testPaint = layout.commentPaint.getTextSize() == song.lyricPaint2.getTextSize() ?
                song.lyricPaint2 : createPaint(song.titleSize, face, Color.BLACK, density);
            // Rounds to the nearest whole space count. For example, if four reference spaces
            // measure 24 px and one comment space measures 5 px, then 24 / 5 + 0.5 = 5.3, which
            // gives 5 spaces.
            int numChars = (int) (testPaint.measureText("    ") / layout.commentPaint.measureText(" ") + 0.5f);
            StringBuilder chorusIndentBuilder = new StringBuilder(numChars);
            for (int i = 0; i < numChars; i++) {
                chorusIndentBuilder.append(' ');
            }
            song.chorusIndent = chorusIndentBuilder.toString();
        }
    }

    @Override
    protected void resetLayout() {
        // Each reset builds a fresh state. Assigning it to both song and layout makes writes
        // through either field visible through the other.
        song = new ChordProLayoutState();
        layout = song;
        // Takes the display settings from the document's bookmarks, creating and storing a
        // DisplaySettings(-1) when there are none. After this, layout.sheet is not null.
        layout.sheet = document.getBookmarks();
        if (layout.sheet == null) {
            document.setBookmarks(new DisplaySettings(-1));
            layout.sheet = document.getBookmarks();
        }
    }

    @Override
    protected void layoutPages() {
        // Lays out from the current lineIndex and the queued and pending text, appending pages and
        // advancing pageIndex once per layout pass.
        int lineCount = lines.size();
        pageIndex = 0;

        ChordProLayout pageLayout = null;

        // Chorus state gathered in an earlier pass is dropped, so the copy logic starts fresh.
        song.chorusLines.clear();
        song.skipChorusCopy = false;

        // Even an empty file yields exactly one laid-out page.
        if (lineCount == 0) {
            pageLayout = new ChordProLayout(this, pageIndex);
            pages.add(pageLayout);
            pageLayout.layoutText(this, song);
            pageIndex++;
            return;
        }

        while (true) {
            // Stops only when every source line has been consumed, the queue is empty, and no
            // overflow text or remainder is left to place.
            if (lineIndex >= lineCount && queuedLines.size() <= 0 && pendingText == null && pendingNext == null) {
                break;
            }
            if (pageLayout == null) {
                pageLayout = new ChordProLayout(this, pageIndex);
                pages.add(pageLayout);
            }

            // layoutText returns the text that did not fit, which is carried into the next page;
            // pendingNext is only kept when there is such text.
            pendingText = pageLayout.layoutText(this, song);
            pendingNext = pendingText != null ? pageLayout.getRemainder() : null;
            // Titles are drawn after each layout pass, including passes whose page is then split.
            pageLayout.drawTitles();
            ++pageIndex;
            // emitPage appends pages, and filling continues on the last of them.
            if (pageLayout.isFull()) {
                // The page that was filled is split here. The loop goes on with the last page in
                // the list, so the next pass writes after the split pages.
                pageLayout.emitPage(this);
                pageLayout = (ChordProLayout) pages.get(pages.size() - 1);
                // With input exhausted the loop may end without another layoutText, so the last
                // split page is finalized here.
                if (lineIndex >= lineCount && queuedLines.size() == 0) {
                    pageLayout.finishedLines.addAll(pageLayout.lines);
                    // context and style are pointed back at the shared state before the last line
                    // is reset and the titles are drawn.
                    pageLayout.context = song;
                    pageLayout.style = song;
                    pageLayout.resetLine();
                    pageLayout.drawTitles();
                }
            } else {
                // the page is complete, so the next pass starts a new one
                pageLayout = null;
            }
        }

        // With autoScroll on, every finished element on every page is shifted right by its own
        // width. For example, an element 120 px wide at x 10 moves to x 130.
        if (layout.sheet.autoScroll) {
            for (TextPageLayout pg : pages) {
                for (LayoutElement el : pg.finishedLines) {
                    el.translate(el.getWidth(), 0);
                }
            }
        }
    }

    // stores a "key value" directive; the notation key also selects the chord notations
    void parseNotationDirective(String directiveValue) {
        // Splits the value on single spaces and needs a key plus at least one word. For example,
        // "genre Rock Pop" is stored as "Rock Pop" under the key "genre". Keys are lowercased, and
        // repeated keys add to the same list.
        String[] split = directiveValue.split(" ");
        if (split.length <= 1)
            return;

        String key = split[0].toLowerCase();
        ArrayList<String> details = song.metadata.get(key);
        if (details == null) {
            details = new ArrayList<>();
            song.metadata.put(key, details);
        }

        // Keeps everything from the first word after the key to the end, with inner spaces
        // preserved, rather than only split[1].
        details.add(directiveValue.substring(directiveValue.indexOf(split[1], key.length())));

        // The second word sets keyNotation (0 Default/Common, 1 Cestina/Czech, 2 Deutsch/German, 3
        // Scandinavian/Dutch) and an optional third word sets noteNotation the same way. For
        // example, "notation German Czech" gives 2 and 1. An unrecognised name leaves the old
        // value, but showChords and showLyrics are still recomputed.
        if (key.equals("notation")) {
            if (split[1].equalsIgnoreCase("Default") || split[1].equalsIgnoreCase("Common")) {
                layout.keyNotation = 0;
            } else if (split[1].equalsIgnoreCase("Cestina") || split[1].equalsIgnoreCase("Czech")) {
                layout.keyNotation = 1;
            } else if (split[1].equalsIgnoreCase("Deutsch") || split[1].equalsIgnoreCase("German")) {
                layout.keyNotation = 2;
            } else if (split[1].equalsIgnoreCase("Scandinavian") || split[1].equalsIgnoreCase("Dutch")) {
                layout.keyNotation = 3;
            }
            layout.showChords = layout.keyNotation != ChordSettings.sourceChordLocale;

            if (split.length >= 3) {
                if (split[2].equalsIgnoreCase("Default") || split[2].equalsIgnoreCase("Common")) {
                    layout.noteNotation = 0;
                } else if (split[2].equalsIgnoreCase("Cestina") || split[2].equalsIgnoreCase("Czech")) {
                    layout.noteNotation = 1;
                } else if (split[2].equalsIgnoreCase("Deutsch") || split[2].equalsIgnoreCase("German")) {
                    layout.noteNotation = 2;
                } else if (split[2].equalsIgnoreCase("Scandinavian") || split[2].equalsIgnoreCase("Dutch")) {
                    layout.noteNotation = 3;
                }
                layout.showLyrics = layout.noteNotation != ChordSettings.displayChordLocale;
            }
        }
    }

    /**
     * Return the ChordPro specific subclass for this object.
     */
    public ChordProLayoutState getSong() {
        return song;
    }

    void measureLabels() {
        // Only rescales paints that already exist, using the stored sizes, and recomputes each
        // height. setupLayout or applyFontStyle must therefore have created the paints first.
        setScaledTextSize(song.commentPaint, song.titleSize);
        song.sectionSpacing = measureLineHeight(song.commentPaint) + song.leftMargin;

        setScaledTextSize(song.lyricPaint2, song.commentSize);
        song.lyricLineHeight = measureLineHeight(song.lyricPaint2) + song.leftMargin;

        setScaledTextSize(song.headingPaint, song.chordSize);
        song.chordLineHeight = measureLineHeight(song.headingPaint) + song.leftMargin;
        setScaledTextSize(song.titlePaint2, song.titleSize);
        song.commentSpacing = measureLineHeight(song.titlePaint2) + song.leftMargin;

        setScaledTextSize(song.commentPaint2, song.titleSize);
        song.chordSpacing = measureLineHeight(song.commentPaint2) + song.leftMargin;
        setScaledTextSize(song.sectionPaint2, song.chordSize);
        song.sectionSpacing2 = measureLineHeight(song.sectionPaint2) + song.leftMargin;
    }

    void applyFontStyle(int styleNum) {
        // Returns early when the style has not changed, which avoids rebuilding every paint.
        if (song.subtitleSize == styleNum)
            return;

        song.subtitleSize = styleNum;
        Typeface normalFont = TextHelper.getTypeface(styleNum, Typeface.NORMAL);
        song.commentPaint = createPaint(song.titleSize, normalFont, Color.BLACK, density);
        // titlePaint and commentPaint become one Paint object, so changing one changes both.
        song.titlePaint = song.commentPaint;
        // Runs after the new comment paint exists, so the chorus indent is measured in the new
        // style.
        buildIndent(song.subtitleSize);

        int labelTypeIndex = styleNum == 1 ? 0 : styleNum;
        Typeface labelFont = TextHelper.getTypeface(labelTypeIndex, Typeface.BOLD);
        song.headingPaint = createPaint(song.chordSize, labelFont, Color.BLACK, density);
        song.headingPaint.setUnderlineText(true);
        song.chordLineHeight = measureLineHeight(song.headingPaint) + song.leftMargin;
        song.titlePaint2 = createPaint(song.titleSize, labelFont, Color.BLACK, density);
        song.commentSpacing = measureLineHeight(song.titlePaint2) + song.leftMargin;

        // Index 1 again maps to typeface 0 for the italic comment paint. The bold paints above use
        // the same mapping.
        labelTypeIndex = styleNum == 1 ? 0 : styleNum;
        song.commentPaint2 = new Paint(layout.commentPaint);
        song.commentPaint2.setTypeface(TextHelper.getTypeface(labelTypeIndex, Typeface.ITALIC));
        song.chordSpacing = measureLineHeight(song.commentPaint2) + song.leftMargin;
        song.sectionPaint2 = createPaint(song.chordSize, normalFont, Color.BLACK, density);
        song.sectionSpacing2 = measureLineHeight(song.sectionPaint2) + song.leftMargin;
    }

    @Override
    protected void parseLine(String line) {
        // Lines starting with "#" after trimming are dropped before any directive or prefix check.
        if (line.trim().startsWith("#")) {
            // ignore comment lines
            return;
        }

        int offset = line.indexOf('{');
        if (offset >= 0) {
            ChordProDirective act = TextPageLayout.parseTag(line, offset);
            if (act != null) {
                // A directive that handleDirective rejects does not end the line. The line falls
                // through to the prefix checks and then to the base parser as ordinary text.
                if (handleDirective(act))
                    return;
            }
        }

        // The prefix may appear anywhere in the line, and the text after it is trimmed. For
        // example, "Title: Home" gives "Home". The match is case-sensitive, so "Subtitle:" does
        // not match this check.
        offset = line.indexOf("Title:");
        if (offset >= 0) {
            layout.titles.add(line.substring(offset + 6).trim());
            return;
        }

        offset = line.indexOf("Subtitle:");
        if (offset >= 0) {
            song.subtitles.add(line.substring(offset + 9).trim());
            return;
        }

        offset = line.indexOf("Artist:");
        if (offset >= 0) {
            layout.artists.add(line.substring(offset + 7).trim());
            return;
        }

        super.parseLine(line);
    }

    void setScaledTextSize(Paint p, int styleNum) {
        // Scales by density and rounds, with a minimum of 4. For example, density 2.0 and size 12
        // give 24.5, which becomes 24. Density 0.75 and size 3 give 2.75, which becomes 2 and is
        // raised to 4.
        double dsize = density * styleNum + 0.5;
        int idsize = (int) dsize;
        idsize = idsize < 4 ? 4 : idsize;
        p.setTextSize(idsize);
    }

    @Override
    public boolean isColumnMode() {
        return true;
    }

    @Override
    public void layoutRows(ArrayList<LineLayout> rowLines, float rowHeight, float elementY) {
        // Each row becomes its own ChordProLayout appended to pages. It stores the row height in
        // usedWidth and the row's y position in currentY.
        ChordProLayout rowLayout = new ChordProLayout(this, pageIndex);
        // In two-column mode without auto-scroll, each row line is shifted right by chordPaddingTop
        // before the row is stored.
        if (ChordSettings.useTwoColumns && !layout.sheet.autoScroll) {
            for (LineLayout line : rowLines) {
                line.translate(layout.chordPaddingTop, 0);
            }
        }
        rowLayout.pages.add(rowLines);
        rowLayout.lines = rowLines;
        rowLayout.context = layout;
        rowLayout.usedWidth = rowHeight;
        rowLayout.currentY = elementY;
        pages.add(rowLayout);
    }

    protected boolean handleDirective(ChordProDirective act) {
        // Returns true when the directive was consumed. It returns false for an unknown name, a
        // null or empty value, an unparseable number, or a code that no branch handles, and
        // parseLine then treats the line as text.
        Integer tagValue = ChordProDirective.directiveCodes.get(act.name);
        if (tagValue == null || act.value == null || act.value.length() == 0)
            return false;

        switch (tagValue) {
            case ChordProDirective.DIRECTIVE_TITLE:
                song.titles.add(act.value);
                break;
            case ChordProDirective.DIRECTIVE_SUBTITLE:
                song.subtitles.add(act.value);
                break;
            case ChordProDirective.DIRECTIVE_ALBUM:
                song.books.add(act.value);
                break;
            case ChordProDirective.DIRECTIVE_ARTIST:
                song.artists.add(act.value);
                break;
            case ChordProDirective.DIRECTIVE_KEY: {
                // Only a chord with a real root and no slash prefix can set the sheet's key. It
                // does so only while the bounds are unset (semitone -1), so the first valid key
                // directive wins. The raw text is added to keys whether or not it parses.
                Chord chord = Chord.parse(act.value, false, layout.keyNotation, layout.noteNotation);
                if (chord != null && chord.root != -1) {
                    if (!chord.slashPrefix && song.sheet != null) {
                        if (song.sheet.bounds.semitone == -1) {
                            song.sheet.bounds = new ChordKey(chord);
                            song.getSheet().previousBounds = song.sheet.bounds;
                        }

                    }
                }
                song.keys.add(act.value);
                break;
            }
            case ChordProDirective.DIRECTIVE_CAPO: {
                try {
                    // Integer.valueOf accepts signs, so "-2" is kept. Values above 20 are stored
                    // as -1. For example, "{capo: 25}" stores -1 and still counts as handled.
                    song.capo = Integer.valueOf(act.value);
                } catch (NumberFormatException e) {
                    return false;
                }

                if (song.capo > 20) {
                    song.capo = -1;
                }
                break;
            }
            case ChordProDirective.DIRECTIVE_TEMPO: {
                try {
                    song.tempos.add(Integer.valueOf(act.value));
                } catch (NumberFormatException e) {
                    return false;
                }
                break;
            }
            case ChordProDirective.DIRECTIVE_TIME:
                song.timeSignatures.add(act.value);
                break;
            case ChordProDirective.DIRECTIVE_DURATION: {
                try {
                    // A plain integer is taken as the duration directly. Any other text is passed
                    // to TimeUtils.parseTimeSeconds, and if that fails the directive is rejected.
                    song.duration = Integer.valueOf(act.value);
                } catch (NumberFormatException e) {
                    try {
                        song.duration = TimeUtils.parseTimeSeconds(act.value);
                    } catch (IllegalArgumentException ex) {
                        return false;
                    }
                }
                break;
            }
            case ChordProDirective.DIRECTIVE_STRUCTURE:
                song.structure = act.value;
                break;
            default:
                // Codes not matched at the first level drop into nested switches. A code that no
                // level matches returns false.
                switch (tagValue) {
                    case ChordProDirective.DIRECTIVE_DEFINE:
                        song.defineLines.add(act.value);
                        break;
                    case ChordProDirective.DIRECTIVE_COPYRIGHT:
                        song.headerText = act.value;
                        break;
                    case ChordProDirective.DIRECTIVE_FOOTER:
                        song.footerText = act.value;
                        break;
                    case ChordProDirective.DIRECTIVE_BOOK:
                        song.books.add(act.value);
                        break;
                    default:
                        switch (tagValue) {
                            case ChordProDirective.DIRECTIVE_COMPOSER:
                                song.composers.add(act.value);
                                break;
                            case ChordProDirective.DIRECTIVE_YEAR:
                                song.years.add(act.value);
                                break;
                            case ChordProDirective.DIRECTIVE_LYRICIST:
                            // Lyricist and arranger are accepted, so the line is consumed, but
                            // nothing is stored.
                            case ChordProDirective.DIRECTIVE_ARRANGER:
                                break;
                            case ChordProDirective.DIRECTIVE_META:
                                parseNotationDirective(act.value);
                                break;
                            default:
                                return false;
                        }
                }
        }

        return true;
    }

    public static void applyDirectives(DrawState song,
                                       SongDatabase db,
                                       Song result,
                                       SongFieldLists lists,
                                       PdfHandle pdf) {
        // Writes the parsed values into the database through addItemByName, passing a numeric type
        // per field and the matching SongFieldLists list.
        Key[] systemKeys = result.keys;

        // When the song has no keys and viewMode is positive, the key comes from the PDF's stored
        // bounds, provided its text is not empty.
        if ((systemKeys == null || systemKeys.length == 0) && song.viewMode > 0) {
            String keyText = pdf.getBookmarks().bounds.toString();
            if (keyText.length() > 0) {
                db.addItemByName(Key.columns, keyText, 5, lists.keys);
            }
        }

        // Key directives are resolved into a temporary list first and then merged into lists.keys,
        // skipping any key already present.
        if (song.keys.size() > 0) {
            ArrayList<Key> tabKeys = new ArrayList<>();
            for (String line : song.keys) {
                db.addItemByName(Key.columns, line, 5, tabKeys);
            }

            for (Key tabKey : tabKeys) {
                if (!lists.keys.contains(tabKey)) {
                    lists.keys.add(tabKey);
                }
            }
        }

        if (song.artists.size() > 0) {
            for (String line : song.artists) {
                db.addItemByName(Artist.schema, line, 2, lists.artists);
            }
        }

        if (song.composers.size() > 0) {
            for (String line : song.composers) {
                db.addItemByName(Composer.schema, line, 8, lists.composers);
            }
        }

        if (song.years.size() > 0) {
            for (String line : song.years) {
                db.addItemByName(Year.schema, line, 10, lists.years);
            }
        }

        // Books, time signatures and the key/value metadata exist only on ChordProLayoutState.
        ChordProLayoutState cp = null;
        if (song instanceof ChordProLayoutState)
            cp = (ChordProLayoutState) song;

        if (cp != null) {
            if (cp.books.size() > 0) {
                for (String line : cp.books) {
                    db.addItemByName(Book.schema, line, 3, lists.books);
                }
            }

            if (cp.timeSignatures.size() > 0) {
                for (String line : cp.timeSignatures) {
                    db.addItemByName(Signature.signatureTable, line, 9, lists.signatures);
                }
            }

            applyMetadata(cp, db, result, lists);
        }
    }

    public static void applyMetadata(ChordProLayoutState song, SongDatabase db, Song result, SongFieldLists lists) {
        // Each metadata list holds at least one value, since parseNotationDirective adds one
        // whenever it creates a list. Keys without a case below are ignored.
        if (song == null || db == null || lists == null)
            return;

        for (Map.Entry<String, ArrayList<String>> x : song.metadata.entrySet()) {
            String key = x.getKey();
            ArrayList<String> line = x.getValue();

            switch (key) {
                case "setlist": {
                    for (String setlist : line) {
                        db.addItemByName(Setlist.setlistTable, setlist, 0, lists.setlists);
                    }

                    break;
                }
                case "genre": {
                    for (String genre : line) {
                        db.addItemByName(Genre.schema, genre, 4, lists.genres);
                    }

                    break;
                }
                case "difficulty": {
                    // Difficulty is applied only when result.year is still 0, and only the first
                    // value is used. Values 1 to 14 are stored minus one, so "3" becomes 2;
                    // anything else is ignored.
                    if (result.year == 0) {
                        int val = AppUtils.parseIntOrDefault(line.get(0), 0);
                        if (val > 0 && val <= 14)
                            result.year = val - 1;
                    }
                    break;
                }
                case "rating": {
                    // Rating is applied only when pageCount is still 0, and accepts 1 to 5.
                    if (result.pageCount == 0) {
                        int val = AppUtils.parseIntOrDefault(line.get(0), 0);
                        if (val > 0 && val <= 5) {
                            result.pageCount = val;
                        }
                    }
                    break;
                }
                case "keywords": {
                    // Keywords are joined with ", " and added to any existing text. For example,
                    // "slow" plus ["live", "acoustic"] gives "slow, live, acoustic".
                    if (result.genre.length() == 0) {
                        result.genre = AppUtils.joinStrings(", ", line);
                    } else {
                        result.genre += ", " + AppUtils.joinStrings(", ", line);
                    }
                    break;
                }
                case "collection": {
                    for (String collection : line) {
                        db.addItemByName(Collection.schema, collection, 1, lists.collections);
                    }

                    break;
                }
                case "source": {
                    for (String sourceList : line) {
                        db.addItemByName(SourceList.typeInfo, sourceList, 6, lists.sources);
                    }
                    break;
                }
                case "custom": {
                    // The custom, custom2 and sorttitle fields are filled from the first value
                    // only when they are still empty, so existing values are kept.
                    if (result.subtitle.length() == 0) {
                        result.subtitle = line.get(0);
                    }
                    break;
                }
                case "custom2": {
                    if (result.filePath.length() == 0) {
                        result.filePath = line.get(0);
                    }
                    break;
                }
                case "customgroup": {
                    for (String cstGroup : line) {
                        db.addItemByName(CustomGroup.schema, cstGroup, 7, lists.customGroups);
                    }
                    break;
                }
                case "sorttitle": {
                    if (result.titleSort.length() == 0) {
                        result.titleSort = line.get(0);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void fitToWidth(PdfHandle pdf) {
        document = pdf;

        // If the file cannot be read, the document reference is cleared and no sizes are changed.
        if (!readFile(pdf.getFile())) {
            document = null;
            return;
        }

        // find the widest line, then grow or shrink the font size until that line fits the available width
        float maxWidth = 0;
        // basePaint is a copy of the comment paint and measures ordinary lines. textPaint ends up
        // as the paint of the widest line found.
        Paint basePaint = new Paint(layout.commentPaint);
        Paint textPaint = basePaint;
        String maxString = null;

        // Matchers for bracketed chords, for whitespace and for single brackets. They are
        // reused for every line.
        Matcher bracketMatcher = Pattern.compile("(\\[.*?\\])").matcher("");
        Matcher whitespaceMatcher = Pattern.compile("\\s+").matcher("");
        Matcher bracketCharMatcher = Pattern.compile("[\\[\\]]").matcher("");

        // Titles are measured only when sheet.keepAwake is set. Subtitles and the joined artist
        // line are measured only when nightMode is set.
        if (layout.sheet.keepAwake) {
            int titleCount = song.titles.size();

            for (int idx = 0; idx < titleCount; ++idx) {
                String title = song.titles.get(idx);
                if (title != null && title.length() > 0) {
                    float width = layout.chordPaint.measureText(title);
                    if (width > maxWidth) {
                        maxWidth = width;
                        maxString = title;
                    }
                }
            }

        }

        // check if any of the subtitles are wider
        if (layout.sheet.nightMode) {
            int lineCount = song.subtitles.size();
            for (int idx = 0; idx < lineCount; ++idx) {
                String line = song.subtitles.get(idx);
                if (line != null && line.length() > 0) {
                    float width = layout.lyricPaint.measureText(line);
                    if (width > maxWidth) {
                        maxWidth = width;
                        maxString = line;
                    }
                }
            }

        }

        // check if the artists are wider
        if (layout.sheet.nightMode && song.artists.size() > 0) {
            String artistLine = AppUtils.joinStrings(", ", layout.artists);
            if (artistLine.length() > 0) {
                float width = layout.lyricPaint.measureText(artistLine);
                if (width > maxWidth) {
                    maxWidth = width;
                    maxString = artistLine;
                }
            }
        }

        int tabCount = lines.size();
        for (int idx = 0; idx < tabCount; idx++) {
            String line = lines.get(idx);
            if (line.length() == 0)
                continue;

            TextPageLoader.MeasuredSegment chordComp = null;
            // A line with chords is measured as a chord segment when the next line holds text once
            // chords and whitespace are removed, or when this line does. Otherwise it is a
            // chord-only line and its brackets become spaces, so "[G] [C]" is measured as " G   C
            // ".
            if (ChordSettings.placeChordsAbove && line.indexOf('[') >= 0) {
                String compressedLine = null;
                if (idx + 1 < tabCount) {
                    compressedLine = lines.get(idx + 1);
                }
                // On the last line there is no next line, so it is always measured as a segment.
                if (compressedLine == null) {
                    chordComp = measureSegment(line);
                } else {

                    compressedLine = AppUtils.replaceAllMatches(bracketMatcher, compressedLine, "");
                    compressedLine = AppUtils.replaceAllMatches(whitespaceMatcher, compressedLine, "");
                    if (compressedLine.length() != 0) {
                        chordComp = measureSegment(line);
                    } else {
                        compressedLine = AppUtils.replaceAllMatches(bracketMatcher, line, "");
                        compressedLine = AppUtils.replaceAllMatches(whitespaceMatcher, compressedLine, "");
                        if (compressedLine.length() != 0) {
                            chordComp = measureSegment(line);
                        } else {
                            line = AppUtils.replaceAllMatches(bracketCharMatcher, line, " ");
                        }
                    }
                }
            }

            // Comment lines are skipped only after the chord handling above, so they never set the
            // width.
            if (line.trim().startsWith("#"))
                continue;

            Paint testPaint = basePaint;
            int offset = line.indexOf('{');
            if (offset >= 0) {
                int endOffset = line.indexOf('}', offset + 1);
                if (endOffset >= 0) {
                    // The name ends at the first colon or space, and the value runs up to '}'. For
                    // example, "{c: Verse 1}" gives the name "c" and the text "Verse 1".
                    int spaceIndex = TextHelper.indexOfCharInRange(line, ' ', offset, endOffset);
                    if (spaceIndex < 0)
                        spaceIndex = endOffset;
                    int colonIndex = TextHelper.indexOfCharInRange(line, ':', offset + 1, spaceIndex);
                    int nameEnd = colonIndex >= 0 ? colonIndex : spaceIndex;
                    String sectionName = line.substring(offset + 1, nameEnd);
                    if (spaceIndex < endOffset) {
                        line = line.substring(spaceIndex + 1, endOffset);
                    } else if (colonIndex < endOffset) {
                        line = line.substring(colonIndex + 1, endOffset);
                    }

                    Integer tagValue = ChordProDirective.directiveCodes.get(sectionName.toLowerCase(AppSettings.appLocale));
                    // Lines with an unknown directive name are left out of the measurement
                    // entirely.
                    if (tagValue == null)
                        continue;
                    // Chorus and new-page lines are skipped. Comment and highlight text is
                    // measured with its own paint. Chorus and tab start and end lines only set or
                    // clear the flags that affect the lines after them.
                    switch (tagValue) {
                        case ChordProDirective.DIRECTIVE_CHORUS:
                        case ChordProDirective.DIRECTIVE_NEW_PAGE:
                            continue;
                        case ChordProDirective.DIRECTIVE_COMMENT:
                            testPaint = song.commentPaint2;
                            break;
                        case ChordProDirective.DIRECTIVE_HIGHLIGHT:
                            testPaint = song.commentPaint;
                            break;
                        case ChordProDirective.DIRECTIVE_START_OF_CHORUS:
                            song.inChorus = true;
                            continue;
                        case ChordProDirective.DIRECTIVE_END_OF_CHORUS:
                            song.inChorus = false;
                            continue;
                        case ChordProDirective.DIRECTIVE_START_OF_TAB:
                            song.deferLines = true;
                            continue;
                        case ChordProDirective.DIRECTIVE_END_OF_TAB:
                            song.deferLines = false;
                            continue;
                        default:
                            break;
                    }
                }
            }

            // Inside a chorus the indent is added, so the measured width includes the extra space
            // the chorus is drawn with.
            if (song.inChorus) {
                if (chordComp == null) {
                    line = song.chorusIndent + line;
                } else {
                    chordComp.text = song.chorusIndent + chordComp.text;
                    chordComp.width += chordComp.paint.measureText(song.chorusIndent);
                }
            }
            if (song.deferLines) {
                testPaint = song.lyricPaint2;
            }

            if (chordComp == null) {
                float width = testPaint.measureText(line);
                if (width > maxWidth) {
                    maxWidth = width;
                    maxString = line;
                    textPaint = testPaint;
                }
            } else {
                // If the segment was measured with another paint, its whole text is measured again
                // with the paint chosen for this line.
                if (chordComp.paint != testPaint) {
                    chordComp.width = testPaint.measureText(chordComp.text);
                }

                if (chordComp.width > maxWidth) {
                    maxWidth = chordComp.width;
                    maxString = chordComp.text;
                    textPaint = testPaint;
                }
            }
        }

        if (maxString == null) {
            // no lines to measure; skip
            return;
        }

        DisplaySettings sheet = pdf.getBookmarks();

        // The available width is layout.pageIndex minus chordPaddingTop and lyricSpacing. The
        // widest line is fitted against this value.
        float targetHeight = layout.pageIndex - layout.chordPaddingTop - layout.lyricSpacing;
        int delta = 0;

        // Steps pageSpacing by one toward the target and stops when the direction flips. When
        // growing, the final size is the last one narrower than the target. When shrinking, it is
        // the first one narrower. An exact match stops at once.
        while (true) {
            if (maxWidth < targetHeight) {
                if (delta == -1)
                    break;
                delta = 1;
                sheet.pageSpacing++;
            } else if (maxWidth > targetHeight) {
                sheet.pageSpacing--;
                if (delta == 1)
                    break;
                delta = -1;
            } else {
                break;
            }
            double dsize = density * sheet.pageSpacing + 0.5;
            int idsize = (int) dsize;
            // The size is set on textPaint directly, without the minimum of 4 that
            // setScaledTextSize applies.
            textPaint.setTextSize(idsize);
            maxWidth = textPaint.measureText(maxString);
        }

        // The fitted size is capped at 59 and at ChordSettings.maxAutoFontSize, whichever is
        // lower.
        if (sheet.pageSpacing > 59)
            sheet.pageSpacing = 59;
        if (sheet.pageSpacing > ChordSettings.maxAutoFontSize)
            sheet.pageSpacing = ChordSettings.maxAutoFontSize;

        // Every size follows pageSpacing, and bottomMargin is 7 larger.
        sheet.bottomMargin = sheet.pageSpacing + 7;
        sheet.zoomMode = sheet.pageSpacing;
        sheet.rightMargin = sheet.pageSpacing;
        sheet.fitMode = sheet.pageSpacing;
        sheet.zoomLevel = sheet.pageSpacing;

        try {
            // shrink the font until no page has wrapped lines
            while (true) {
                // Lays out again after each change. If any page wrapped, the size drops by one and
                // the loop repeats. It ends when nothing wraps or when bottomMargin times density
                // rounds to 4 or less.
                relayout(layout.pageIndex, layout.pageCount);
                boolean needsFinalAdjust = false;
                for (TextPageLayout cLayout : pages) {
                    if (!cLayout.wrapped)
                        continue;

                    // try one less, unless every size is already at the paint floor
                    if ((int) (sheet.bottomMargin * density + 0.5) <= 4)
                        break;
                    --sheet.pageSpacing;
                    sheet.bottomMargin = sheet.pageSpacing + 7;
                    sheet.zoomMode = sheet.pageSpacing;
                    sheet.rightMargin = sheet.pageSpacing;
                    sheet.fitMode = sheet.pageSpacing;
                    sheet.zoomLevel = sheet.pageSpacing;

                    needsFinalAdjust = true;
                    break;
                }

                if (!needsFinalAdjust)
                    break;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public static TextPageLoader load(Context context, File inputFile, int showTabs) {
        InputStream in = null;
        InputStreamReader reader = null;
        BufferedReader buffer = null;
        int possibleChordCount = 0;
        try {
            in = SafFileUtils.openFileInputStream(context, inputFile);
            // The file's charset is chosen through charsetName from showTabs.
            reader = new InputStreamReader(in, charsetName(showTabs));
            buffer = new BufferedReader(reader);
            String line = buffer.readLine();
            while (line != null) {
                if (line.length() != 0 && !line.trim().startsWith("#")) {
                    int openBrace = line.indexOf('{');
                    if (openBrace >= 0) {
                        ChordProDirective act = TextPageLayout.parseTag(line, openBrace);
                        // Any recognised directive with a non-empty value is enough to treat the
                        // file as ChordPro, without reading further.
                        if (act != null && ChordProDirective.directiveCodes.get(act.name) != null &&
                                act.value != null && act.value.length() > 0) {
                            return new ChordProDocument(context);
                        }
                    }

                    ArrayList<TextPageLayout.TextSegment> segments = TextPageLayout.splitSegments(line, false);
                    ArrayList<String> parts = new ArrayList<>();
                    for (TextPageLayout.TextSegment segment : segments) {
                        if (!segment.isTag)
                            Collections.addAll(parts, TextPageLayout.whitespacePattern.split(line.trim().replace("][", "] [")));
                    }

                    if (parts.size() != 0 && parts.get(0).startsWith("#")) {
                        line = buffer.readLine();
                        continue;
                    }

                    int chordCount = 0;
                    for (String token : parts) {
                        if (token.equals("[") || token.equals("]") || token.length() <= 0)
                            continue;

                        // Counts every bracket pair in the token whose content Chord.parse
                        // accepts. For example, "[Am]hello[G]" counts 2. An unclosed '[' moves the
                        // search to the next '['.
                        int openIndex = token.indexOf('[');
                        do {
                            int closeIndex = token.indexOf(']', openIndex + 1);
                            if (closeIndex >= 0) {
                                String chordValue = token.substring(openIndex + 1, closeIndex);
                                Chord c = Chord.parse(chordValue, true, ChordSettings.sourceChordLocale, ChordSettings.displayChordLocale);
                                if (c != null)
                                    ++chordCount;
                                openIndex = token.indexOf('[', closeIndex + 1);
                            } else {
                                openIndex = token.indexOf('[', openIndex + 1);
                            }
                        } while (openIndex >= 0);
                    }

                    // A line needs two or more chords to count. The third such line, even if they
                    // are not consecutive, marks the file as ChordPro.
                    if (chordCount < 2) {
                        line = buffer.readLine();
                        continue;
                    }

                    ++possibleChordCount;

                    if (possibleChordCount >= 3) {

                        return new ChordProDocument(context);
                    }
                }
                line = buffer.readLine();
            }
            return new TextPageLoader(context);
        } catch (Exception e) {
            // Any read or parse error falls back to a plain TextPageLoader instead of failing the
            // load.
            return new TextPageLoader(context);
        } finally {
            // Closes the buffer, then the reader, then the stream, and ignores errors while
            // closing.
            try {
                if (buffer != null)
                    buffer.close();
                if (reader != null)
                    reader.close();
                if (in != null)
                    in.close();
            } catch (Exception ignored) {
            }
        }
    }
}
