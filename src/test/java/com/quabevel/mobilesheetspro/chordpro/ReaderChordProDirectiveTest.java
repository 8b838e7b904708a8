/*
 * Checks that ChordProDirective.directiveCodes maps directive names and their short aliases, in
 * any letter case, to their codes. It also checks that an unknown name gives null and which
 * aliases share a code with another name.
 */
package com.quabevel.mobilesheetspro.chordpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The directive table that ChordPro parsing looks names up in. */
public class ReaderChordProDirectiveTest {
    private static Integer code(String name) {
        // Null for an absent name, which the assertNull case relies on.
        return ChordProDirective.directiveCodes.get(name);
    }

    @Test
    public void namesAndAliasesResolveCaseInsensitively() {
        // The short alias and the full name in capitals must both reach the title code.
        assertEquals(Integer.valueOf(ChordProDirective.DIRECTIVE_TITLE), code("t"));
        assertEquals(Integer.valueOf(ChordProDirective.DIRECTIVE_TITLE), code("TITLE"));
        assertEquals(Integer.valueOf(ChordProDirective.DIRECTIVE_START_OF_CHORUS), code("soc"));
        assertEquals(Integer.valueOf(ChordProDirective.DIRECTIVE_END_OF_CHORUS), code("End_Of_Chorus"));
        assertEquals(Integer.valueOf(ChordProDirective.DIRECTIVE_TRANSPOSE), code("transpose"));
        assertNull(code("no_such_directive"));
    }

    @Test
    public void sharedAndSplitCodes() {
        // Guitar comments share the comment code; the comment box's short form has its own.
        assertEquals(code("comment"), code("gc"));
        assertEquals(Integer.valueOf(ChordProDirective.DIRECTIVE_COMMENT_BOX), code("comment_box"));
        // The short form gets its own code, not comment_box's.
        assertEquals(Integer.valueOf(ChordProDirective.DIRECTIVE_COMMENT_BOX_ALT), code("cb"));
    }
}
