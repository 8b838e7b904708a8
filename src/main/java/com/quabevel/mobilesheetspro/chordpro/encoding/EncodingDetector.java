package com.quabevel.mobilesheetspro.chordpro.encoding;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.File;
import java.io.IOException;

/**
 * Guesses the character set of a text or ChordPro file before it is read.
 */
public class EncodingDetector {
    /**
     * Returns the charset name, such as "UTF-8" or "WINDOWS-1252", or null when the file can't be
     * read or no charset is recognised.
     */
    public static String detectEncoding(String path) {
        try {
            return UniversalDetector.detectCharset(new File(path));
        } catch (IOException e) {
            return null;
        }
    }
}
