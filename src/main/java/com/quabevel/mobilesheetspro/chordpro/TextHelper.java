/*
 * Static helpers that scan strings and builders for characters, whitespace and word starts. They
 * also map font-family names to integer keys and those keys to Android Typefaces. The scanners
 * return a character index, or -1 when nothing is found. parseFontFamily produces the keys that
 * getTypeface accepts.
 */
package com.quabevel.mobilesheetspro.chordpro;

import android.graphics.Typeface;

import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;

/**
 * Various text helper functions
 *
 */
public class TextHelper
{
    /**
     * Start must not be negative; a start at or past the end returns -1 without scanning.
     */
    public static int indexOfChar(char ch, int start, StringBuilder sb)
    {
        final int length = sb.length();
        if (start >= length) return -1;

        for (int i = start; i < length; i++)
        {
            if (ch == sb.charAt(i)) return i;
        }
        return -1;
    }

    public static int findNonWhitespace(String text, int start)
    {
        int i = start;
        final int length = text.length();
        while (i < length && Character.isWhitespace(text.charAt(i))) ++i;
        return (i < length) ? i : -1;
    }

    public static int findWhitespace(String text, int start)
    {
        final int length = text.length();
        if (start < 0) return -1;
        int i = start;
        while (i < length && !Character.isWhitespace(text.charAt(i))) ++i;
        return (i < length) ? i : -1;
    }

    /**
     * Searches the half-open range [start, end). end must not exceed the text length, and an empty
     * or reversed range returns -1.
     */
    public static int indexOfCharInRange(String text, char ch, int start, int end)
    {
        if (start >= end) return -1;

        char t = text.charAt(start);
        int i = start;
        while (i < end)
        {
            if (t == ch) return i;
            // Only read characters inside the range
            if (++i < end) t = text.charAt(i);
        }
        return -1;
    }

    /**
     * Keeps only the whitespace characters, in order: "a b\tc" yields " \t".
     */
    public static String extractWhitespace(String line)
    {
        final int length = line.length();
        final StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; ++i)
        {
            final char ch = line.charAt(i);
            if (Character.isWhitespace(ch)) sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Advances the string builder up to the first non-whitespace character
     * Returns the index. Returns -1 if beyond the end of the sequence without
     * a non-whitespace character
     **/
    public static int skipWhitespace(StringBuilder sb, int pos)
    {
        final int length = sb.length();
        int i = pos;
        while (i < length && Character.isWhitespace(sb.charAt(i))) ++i;
        return (i < length) ? i : -1;
    }

    /**
     * Returns the index just after the word that precedes the one at start. For "ab  cd" and start
     * 4, it steps back to the space at 3, skips both spaces to "b" at 1, and returns 2. With no
     * earlier non-whitespace character, as for start 1, it returns -1. A start past the end
     * returns length - 1.
     */
    public static int findWordStart(String text, int start)
    {
        if (start < 0) return start;
        if (start >= text.length()) return text.length() - 1;

        int position = start;
        if (!Character.isWhitespace(text.charAt(position)))
        {
            while (--position >= 0)
            {
                if (Character.isWhitespace(text.charAt(position))) break;
            }
        }
        while (position >= 0)
        {
            if (Character.isWhitespace(text.charAt(position))) --position;
            else break;
        }
        return position >= 0 ? position + 1 : position;
    }

    /**
     * Keys 1 to 3 swap in a generic family and keys 4 to 9 create a named sans-serif family, all
     * with the given style. Any other key, such as -1 from parseFontFamily, falls back to the
     * default face, which is bold when style has the BOLD bit.
     */
    public static Typeface getTypeface(int key, int style)
    {
        Typeface typeface = (style & Typeface.BOLD) == Typeface.BOLD ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        switch (key)
        {
            case 1: typeface = Typeface.MONOSPACE; break;
            case 2: typeface = Typeface.SANS_SERIF; break;
            case 3: typeface = Typeface.SERIF; break;
            case 4: return Typeface.create("sans-serif-light", style);
            case 5: return Typeface.create("sans-serif-condensed", style);
            case 6: return Typeface.create("sans-serif-condensed-light", style);
            case 7: return Typeface.create("sans-serif-thin", style);
            case 8: return Typeface.create("sans-serif-medium", style);
            case 9: return Typeface.create("sans-serif-black", style);
        }

        return Typeface.create(typeface, style);
    }

    /**
     * Returns -1 for null or unknown names. Named variants are matched only on devices that report
     * sans-serif variants, after an exact-case "Sans Serif " prefix is removed, so "Sans Serif
     * Condensed Light" gives 6. Thin also needs API level 17, and Medium or Black need sans-serif
     * weights.
     */
    public static int parseFontFamily(String family)
    {
        if (family != null)
        {
            if (family.equalsIgnoreCase("Monospace")) return 1;
            else if (family.equalsIgnoreCase("Sans Serif")) return 2;
            else if (family.equalsIgnoreCase("Serif")) return 3;

            if (DeviceCapabilities.hasSansSerifVariants())
            {
                family = family.replace("Sans Serif ", "");
                if (family.equalsIgnoreCase("Light")) return 4;
                else if (family.equalsIgnoreCase("Condensed")) return 5;
                else if (family.equalsIgnoreCase("Condensed Light")) return 6;

                if (DeviceCapabilities.isApiLevelAtLeast(17) && family.equalsIgnoreCase("Thin")) return 7;

                if (DeviceCapabilities.hasSansSerifWeights() && family.equalsIgnoreCase("Medium")) return 8;
                if (DeviceCapabilities.hasSansSerifWeights() && family.equalsIgnoreCase("Black")) return 9;
            }
        }
        return -1;
    }
}
