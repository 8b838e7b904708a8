/*
 * Turns ChordPro directive names into integer codes through one static lookup table, and holds a
 * single directive as a name and value pair. The table is filled once, when the class loads, by
 * the static initializer. Callers look up a name in directiveCodes and compare the result with the
 * DIRECTIVE_ constants. Many directives have both a long and a short spelling, and these resolve
 * to the same code. The instance fields themselves carry no code; a code is found only by looking
 * up the name in the table.
 */
package com.quabevel.mobilesheetspro.chordpro;

import java.util.Map;
import java.util.TreeMap;

public class ChordProDirective {
    /**
     * CASE_INSENSITIVE_ORDER makes "Title", "TITLE" and "title" find the same entry. Two keys that
     * differ only in case count as one key, so a second put with such a key replaces the first. A
     * name that is not in the table makes get return null, so check for null before unboxing the
     * result to int.
     */
    public static Map<String, Integer> directiveCodes = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
    public static final int DIRECTIVE_TITLE = 1;
    public static final int DIRECTIVE_SUBTITLE = 2;
    public static final int DIRECTIVE_ALBUM = 3;
    /**
     * The codes are not declared in numeric order and their values are not checked for being
     * unique. For example, ARTIST is 4 but is declared further down. Check every existing value
     * before adding a new one.
     */
    public static final int DIRECTIVE_KEY = 5;
    public static final int DIRECTIVE_TEMPO = 7;
    public static final int DIRECTIVE_COMPOSER = 30;
    public static final int DIRECTIVE_YEAR = 31;
    public static final int DIRECTIVE_LYRICIST = 32;
    public static final int DIRECTIVE_ARRANGER = 33;
    public static final int DIRECTIVE_TIME = 8;
    public static final int DIRECTIVE_DURATION = 9;
    public static final int DIRECTIVE_STRUCTURE = 10;
    public static final int DIRECTIVE_COMMENT = 11;
    public static final int DIRECTIVE_START_OF_CHORUS = 12;
    public static final int DIRECTIVE_END_OF_CHORUS = 13;
    public static final int DIRECTIVE_START_OF_TAB = 14;
    public static final int DIRECTIVE_END_OF_TAB = 15;
    public static final int DIRECTIVE_DEFINE = 16;
    public static final int DIRECTIVE_COPYRIGHT = 17;
    public static final int DIRECTIVE_FOOTER = 18;
    public static final int DIRECTIVE_BOOK = 19;
    public static final int DIRECTIVE_TEXTSIZE = 20;
    public static final int DIRECTIVE_TEXTFONT = 21;
    public static final int DIRECTIVE_CHORDSIZE = 22;
    public static final int DIRECTIVE_CHORDFONT = 23;
    /**
     * This code is shared by "highlight", "comment_italic" and "ci", so all three are handled as
     * one directive.
     */
    public static final int DIRECTIVE_HIGHLIGHT = 24; // or comment_italic
    /**
     * This has the same value, 11, as DIRECTIVE_COMMENT, so "gc" and "c" resolve to the same code
     * and cannot be told apart. Java also rejects both constants as case labels in one switch,
     * because they would be duplicate labels.
     */
    public static final int DIRECTIVE_GUITAR_COMMENT = 11;
    public static final int DIRECTIVE_CHORUS = 25;
    public static final int DIRECTIVE_ARTIST = 4;
    public static final int DIRECTIVE_NEW_PAGE = 26;
    public static final int DIRECTIVE_TABSIZE = 27;
    public static final int DIRECTIVE_CHORUSSIZE = 28;
    public static final int DIRECTIVE_COMMENT_BOX = 29;
    /**
     * "cb" maps to this code, 37, while "comment_box" maps to 29. The short and long forms
     * therefore reach different branches wherever a switch tests the codes.
     */
    public static final int DIRECTIVE_COMMENT_BOX_ALT = 37;
    public static final int DIRECTIVE_CAPO = 6;
    public static final int DIRECTIVE_META = 34;
    public static final int DIRECTIVE_COLUMN_BREAK = 36;
    public static final int DIRECTIVE_TRANSPOSE = 35;

    /**
     * The part and verse section codes, 38 to 41, continue the numbering after 37, the highest
     * code above.
     */
    public static final int DIRECTIVE_START_OF_PART = 38;
    public static final int DIRECTIVE_END_OF_PART = 39;
    public static final int DIRECTIVE_START_OF_VERSE = 40;
    public static final int DIRECTIVE_END_OF_VERSE = 41;

    static {
        // These puts run once at class load, before any lookup can take place.
        directiveCodes.put("title", DIRECTIVE_TITLE);
        directiveCodes.put("t", DIRECTIVE_TITLE);
        directiveCodes.put("subtitle", DIRECTIVE_SUBTITLE);
        directiveCodes.put("st", DIRECTIVE_SUBTITLE);
        directiveCodes.put("su", DIRECTIVE_SUBTITLE);
        directiveCodes.put("album", DIRECTIVE_ALBUM);
        directiveCodes.put("a", DIRECTIVE_ALBUM);
        directiveCodes.put("artist", DIRECTIVE_ARTIST);
        directiveCodes.put("composer", DIRECTIVE_COMPOSER);
        directiveCodes.put("year", DIRECTIVE_YEAR);
        directiveCodes.put("lyricist", DIRECTIVE_LYRICIST);
        directiveCodes.put("arranger", DIRECTIVE_ARRANGER);
        directiveCodes.put("key", DIRECTIVE_KEY);
        directiveCodes.put("capo", DIRECTIVE_CAPO);
        directiveCodes.put("tempo", DIRECTIVE_TEMPO);
        directiveCodes.put("time", DIRECTIVE_TIME);
        directiveCodes.put("duration", DIRECTIVE_DURATION);
        directiveCodes.put("structure", DIRECTIVE_STRUCTURE);
        // "flow" is an alias for structure and yields the same code, 10.
        directiveCodes.put("flow", DIRECTIVE_STRUCTURE);
        directiveCodes.put("comment", DIRECTIVE_COMMENT);
        directiveCodes.put("c", DIRECTIVE_COMMENT);
        directiveCodes.put("guitar_comment", DIRECTIVE_GUITAR_COMMENT);
        directiveCodes.put("gc", DIRECTIVE_GUITAR_COMMENT);
        directiveCodes.put("start_of_chorus", DIRECTIVE_START_OF_CHORUS);
        directiveCodes.put("soc", DIRECTIVE_START_OF_CHORUS);
        directiveCodes.put("end_of_chorus", DIRECTIVE_END_OF_CHORUS);
        directiveCodes.put("eoc", DIRECTIVE_END_OF_CHORUS);
        directiveCodes.put("start_of_tab", DIRECTIVE_START_OF_TAB);
        directiveCodes.put("sot", DIRECTIVE_START_OF_TAB);
        directiveCodes.put("end_of_tab", DIRECTIVE_END_OF_TAB);
        directiveCodes.put("eot", DIRECTIVE_END_OF_TAB);
        directiveCodes.put("define", DIRECTIVE_DEFINE);
        // "chord" resolves to the define code, 16, so both spellings are handled as a chord
        // definition.
        directiveCodes.put("chord", DIRECTIVE_DEFINE);
        directiveCodes.put("copyright", DIRECTIVE_COPYRIGHT);
        directiveCodes.put("footer", DIRECTIVE_FOOTER);
        directiveCodes.put("book", DIRECTIVE_BOOK);
        directiveCodes.put("textsize", DIRECTIVE_TEXTSIZE);
        directiveCodes.put("textfont", DIRECTIVE_TEXTFONT);
        directiveCodes.put("chordsize", DIRECTIVE_CHORDSIZE);
        directiveCodes.put("chordfont", DIRECTIVE_CHORDFONT);
        directiveCodes.put("highlight", DIRECTIVE_HIGHLIGHT);
        directiveCodes.put("comment_italic", DIRECTIVE_HIGHLIGHT);
        directiveCodes.put("ci", DIRECTIVE_HIGHLIGHT);
        directiveCodes.put("chorus", DIRECTIVE_CHORUS);
        directiveCodes.put("new_page", DIRECTIVE_NEW_PAGE);
        directiveCodes.put("np", DIRECTIVE_NEW_PAGE);
        directiveCodes.put("tabsize", DIRECTIVE_TABSIZE);
        directiveCodes.put("chorussize", DIRECTIVE_CHORUSSIZE);
        directiveCodes.put("comment_box", DIRECTIVE_COMMENT_BOX);
        // Unlike the other short forms, this key does not share its long form's constant.
        directiveCodes.put("cb", DIRECTIVE_COMMENT_BOX_ALT);
        directiveCodes.put("meta", DIRECTIVE_META);
        directiveCodes.put("column_break", DIRECTIVE_COLUMN_BREAK);
        directiveCodes.put("transpose", DIRECTIVE_TRANSPOSE);

        directiveCodes.put("start_of_part", DIRECTIVE_START_OF_PART);
        directiveCodes.put("sop", DIRECTIVE_START_OF_PART);
        directiveCodes.put("end_of_part", DIRECTIVE_END_OF_PART);
        directiveCodes.put("eop", DIRECTIVE_END_OF_PART);
        directiveCodes.put("start_of_verse", DIRECTIVE_START_OF_VERSE);
        directiveCodes.put("sov", DIRECTIVE_START_OF_VERSE);
        directiveCodes.put("end_of_verse", DIRECTIVE_END_OF_VERSE);
        directiveCodes.put("eov", DIRECTIVE_END_OF_VERSE);
    }

    /**
     * The constructor stores the raw name without looking it up, so an unknown or oddly cased name
     * is kept exactly as given. Resolve it through directiveCodes when a code is needed.
     */
    public String name;
    public String value;

    /**
     * Assigns both arguments exactly as given, with no trimming and no check for null.
     */
    public ChordProDirective(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
