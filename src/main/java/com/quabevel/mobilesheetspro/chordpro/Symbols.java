/*
 * Single-character constants: space, thin space (U+2009), hyphen and a box-drawing horizontal line
 * (U+2500).
 */
package com.quabevel.mobilesheetspro.chordpro;

public class Symbols
{
    public static char space = " ".charAt(0);
    public static char thinSpace = "\u2009".charAt(0);
    public static char hyphen = "-".charAt(0);
    public static char rule = "\u2500".charAt(0);
}
