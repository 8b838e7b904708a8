/*
 * Orders song entries by subtitle, file path or key in natural order. Each string is split into
 * runs of digits and non-digits: digit runs compare by value and text runs through
 * LibrarySettings.compare. nextChunk gives a run's text with leading zeros dropped and runEnd
 * gives the index after the run, so both markers advance by whole runs. With numericFirst, a
 * number placed against text comes first; ascending flips the sign of most results.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.Sortable;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.adapter.SongEntry;

import java.util.Comparator;

public class SortKeyComparator implements Comparator<SongEntry> {

    /**
     * 1 sorts by subtitle, 2 by file path, and any other value by key.
     */
    int sortMode = 0;
    boolean numericFirst = true;
    boolean ascending = true;

    public SortKeyComparator(int sortMode, boolean numericFirst, boolean ascending) {
        this.sortMode = sortMode;
        this.numericFirst = numericFirst;
        this.ascending = ascending;
    }

    /**
     * Returns the run starting at index; a digit run loses its leading zeros, e.g. 007 gives 7 and
     * 000 gives 0, so equal values compare equal. index must be below length.
     */
    private String nextChunk(String s, int length, int index)
    {
        StringBuilder retVal = new StringBuilder();

        // get the first character.
        char c = s.charAt(index);

        int i = index + 1;

        // if the first character is a number, capture the number
        // and drop any leading zeroes
        if(Character.isDigit(c))
        {
            boolean foundNonZero = false;
            // A single digit at the end of the string is kept even when it is 0.
            if(i >= length || c != '0') {
                retVal.append(c);
                foundNonZero = true;
            }

            while(i < length)
            {
                c = s.charAt(i);
                if(!Character.isDigit(c)) break;
                // trap leading zeroes.
                if(foundNonZero || c != '0') {
                    // we've encountered a non-zero number
                    foundNonZero = true;
                    retVal.append(c);
                }
                i++;
            }
            // if we didn't append anything,  we've encountered a string of 0's.
            if(retVal.length() == 0) retVal.append('0');
        }
        else
        {
            retVal.append(c);
            while(i < length)
            {
                c = s.charAt(i);
                if(Character.isDigit(c)) break;
                retVal.append(c);
                i++;
            }
        }

        return retVal.toString();
    }

    /**
     * Returns the index just past the run of digits or non-digits starting at index.
     */
    private int runEnd(String s, int length, int index)
    {
        boolean digit = Character.isDigit(s.charAt(index));
        int i = index + 1;
        while(i < length && Character.isDigit(s.charAt(i)) == digit) i++;
        return i;
    }

    /**
     * Expects only digits, optionally after a leading minus. Digits build a negative total, e.g.
     * 42 gives -4 and then -42, and the -1 multiplier returns 42.
     */
    public static int parseNumber(String s)
    {
        int retVal = 0;
        int length = s.length();
        char zero = '0';

        char c = s.charAt(0);
        int i = 0;
        // digits are accumulated as a negative value, the sign is applied at the end
        int multiplier = -1;
        if(c == '-')
        {
            multiplier = 1;
        }
        else
        {
            retVal = zero - c;
        }

        while (++i < length)
        {
            retVal = retVal * 10;
            c = s.charAt(i);
            retVal += (zero - c);
        }

        return (multiplier * retVal);
    }

    @Override
    public int compare(SongEntry lho, SongEntry rho) {
        Sortable o1 = lho.getSong();
        Sortable o2 = rho.getSong();

        // Null songs sort after all others, in either direction.
        if (o1 == null) return o2 == null ? 0 : 1;
        if (o2 == null) return -1;

        int r = 0;

        // Each entry's song must be a Song, and the chosen field must not be null.
        Song s1 = (Song)o1, s2 = (Song)o2;

        String ss1 = null, ss2 = null;
        if(sortMode == 1) {
            ss1 = s1.subtitle;
            ss2 = s2.subtitle;
        }
        else if(sortMode == 2) {
            ss1 = s1.filePath;
            ss2 = s2.filePath;
        }
        else {
            ss1 = s1.getKey();
            ss2 = s2.getKey();
        }

        int thisMarker = 0;
        int thatMarker = 0;
        int s1Length = ss1.length();
        int s2Length = ss2.length();
        boolean bothEmpty = s1Length == 0 && s2Length == 0;

        if(bothEmpty) return 0;

        int multiplier = ascending ? 1 : -1;
        // Example: Song 9 against Song 10 ties on the text run, then 9 - 10 gives -1, so 9 sorts
        // first when ascending.
        while(thisMarker < s1Length && thatMarker < s2Length)
        {
            String thisChunk = nextChunk(ss1, s1Length, thisMarker);
            int thisLength = thisChunk.length();
            thisMarker = runEnd(ss1, s1Length, thisMarker);

            String thatChunk = nextChunk(ss2, s2Length, thatMarker);
            int thatLength = thatChunk.length();
            thatMarker = runEnd(ss2, s2Length, thatMarker);

            if(thisLength == 0 && thatLength == 0) continue;

            boolean isNumber1 = thisLength > 0 && Character.isDigit(thisChunk.charAt(0));
            boolean isNumber2 = thatLength > 0 && Character.isDigit(thatChunk.charAt(0));

            if(isNumber1 && isNumber2)
            {
                r = parseNumber(thisChunk) - parseNumber(thatChunk);
            }
            else if(numericFirst && isNumber1)
            {
                // With numericFirst, a number against text puts the number first, e.g. 3 before B
                // when ascending.
                return -multiplier;
            }
            else if(numericFirst && isNumber2)
            {
                return multiplier;
            }
            else {
                r = LibrarySettings.compare(thisChunk, thatChunk);
            }

            if(r != 0) return multiplier * r;
        }

        // A non-empty string sorts before an empty one whatever the direction.
        if(s1Length > 0 && s2Length == 0) return -1;
        if(s2Length > 0 && s1Length == 0) return 1;

        // Reached when one string ran out or all runs tied: the shorter string comes first when
        // ascending, e.g. 7 before 07, whose runs tie at 7.
        return multiplier * (s1Length - s2Length);
    }
}
