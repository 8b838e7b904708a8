/*
 * Holds a key as a note slot plus a minor flag, and converts it to packed indexes, display names
 * and transposed note slots. The single-int constructor and getIndex pack the flag as +16 on the
 * note. chordName formats a slot according to ChordSettings.displayChordLocale. getOffset and
 * getScaleNote shift a note through Chord's chromatic tables with wraparound. detectKey tallies a
 * list of chord labels and scores that tally against fixed seven-entry scale sets through
 * matchesScale.
 */
package com.quabevel.mobilesheetspro.chordpro;

import com.quabevel.mobilesheetspro.settings.ChordSettings;

import java.util.ArrayList;

/**
 * Represents a key as a note index from 0 to 16 and a minor flag.
 * Indexes above 16 given to the single argument constructor are minor keys.
 **/
public class ChordKey
{
    public int semitone = 0;
    public boolean altSet = false;

    /**
     * Example: 20 becomes semitone 4 with altSet true, and getIndex gives 20 back. Values of 16
     * and below are kept as they are and marked non-minor.
     */
    public ChordKey(int s)
    {
        semitone = s;

        if (semitone > 16)
        {
            semitone -= 16;
            altSet = true;
        }
        else
        {
            altSet = false;
        }
    }

    public ChordKey(int note, boolean alt)
    {
        semitone = note;
        altSet = alt;
    }

    public ChordKey(Chord c)
    {
        semitone = c.root;
        altSet = c.isMinor();
    }

    public ChordKey(ChordKey c)
    {
        semitone = c.semitone;
        altSet = c.altSet;
    }

    public int getIndex()
    {
        return semitone + (altSet ? 16 : 0);
    }

    /**
     * Adds delta to the note's chromatic position and reads the result from sharpChroma or
     * flatChroma. A negative semitone is returned as is, and one past the end of chromaticIndex is
     * reset to 0 in the field itself. Sums past the end wrap by modulo, but a negative sum gets
     * only one table length added, so delta should not go below minus that length.
     */
    public int getOffset(int delta, boolean sharpKey)
    {
        if (semitone < 0) return semitone;
        if (semitone >= Chord.chromaticIndex.length) semitone = 0;
        int index = Chord.chromaticIndex[semitone] + delta;

        if (sharpKey)
        {
            if (index >= Chord.sharpChroma.length) index = index % Chord.sharpChroma.length;
            else if (index < 0) index += Chord.sharpChroma.length;
            return Chord.sharpChroma[index];
        }
        else
        {
            if (index >= Chord.flatChroma.length)
            {
                index = index % Chord.flatChroma.length;
            }
            else if (index < 0)
            {
                index += Chord.flatChroma.length;
            }
            return Chord.flatChroma[index];
        }
    }

    @Override
    public String toString()
    {
        return chordName(semitone, altSet);
    }

    /**
     * Locale 1 writes the minor suffix as "mi". Any nonzero locale names slot 16 "H", and locales
     * 1 and 2 name slot 15 "B". For example, (16, true) gives "Bm" with locale 0 and "Hmi" with
     * locale 1, and slots outside 0 to 16 give an empty string.
     */
    public static String chordName(int note, boolean minor)
    {
        String m = "m";
        if (ChordSettings.displayChordLocale == 1)
        {
            m = "mi";
        }

        boolean germanDisplay = ChordSettings.displayChordLocale != 0;
        boolean indianDisplay = ChordSettings.displayChordLocale == 1 || ChordSettings.displayChordLocale == 2;
        switch (note)
        {
            case 0:
                return (minor ? "C" + m : "C");
            case 1:
                return (minor ? "C#" + m : "C#");
            case 2:
                return (minor ? "Db" + m : "Db");
            case 3:
                return (minor ? "D" + m : "D");
            case 4:
                return (minor ? "D#" + m : "D#");
            case 5:
                return (minor ? "Eb" + m : "Eb");
            case 6:
                return (minor ? "E" + m : "E");
            case 7:
                return (minor ? "F" + m : "F");
            case 8:
                return (minor ? "F#" + m : "F#");
            case 9:
                return (minor ? "Gb" + m : "Gb");
            case 10:
                return (minor ? "G" + m : "G");
            case 11:
                return (minor ? "G#" + m : "G#");
            case 12:
                return (minor ? "Ab" + m : "Ab");
            case 13:
                return (minor ? "A" + m : "A");
            case 14:
                return (minor ? "A#" + m : "A#");
            case 15:
                return minor ? (indianDisplay ? "B" : "Bb") + m : (indianDisplay ? "B" : "Bb");
            case 16:
                return minor ? (germanDisplay ? "H" : "B") + m : (germanDisplay ? "H" : "B");
            default:
                return "";
        }
    }

    /**
     * Uses the same lookup and wrapping as getOffset, but the sharp or flat table is picked by
     * keyFlags at the degree, taken modulo its length. A negative degree stays negative after %
     * and so uses the flat table.
     */
    public int getScaleNote(int delta, int degree)
    {
        if (semitone < 0) return semitone;
        if (semitone >= Chord.chromaticIndex.length) semitone = 0;
        degree = degree % Chord.keyFlags.length;
        int index = Chord.chromaticIndex[semitone] + delta;

        if (degree >= 0 && Chord.keyFlags[degree])
        {
            if (index >= Chord.sharpChroma.length) index = index % Chord.sharpChroma.length;
            else if (index < 0) index += Chord.sharpChroma.length;
            return Chord.sharpChroma[index];
        }
        else
        {
            if (index >= Chord.flatChroma.length) index = index % Chord.flatChroma.length;
            else if (index < 0) index += Chord.flatChroma.length;
            if (index >= Chord.flatChroma.length) return Chord.flatChroma[Chord.flatChroma.length - 1];
            return Chord.flatChroma[index];
        }
    }

    /**
     * Chords with slashPrefix set or a negative root are not counted, and a chord that reports
     * both minor and diminished counts as minor. nChords counts distinct slots, and when nothing
     * is counted the result is slot 0, non-minor.
     */
    public static ChordKey detectKey(ArrayList<ChordLabel> chords)
    {
        // Occurrence counts per chord: major at the root index, minor at +17, diminished at +34
        int[] flags = new int[17 * 3];
        int nChords = 0;
        for (ChordLabel c : chords)
        {
            if (c.chord.slashPrefix) continue;

            int index = c.chord.root;
            if (index < 0) continue;
            if (c.chord.isMinor()) index += 17;
            else if (c.chord.isDiminished()) index += 34;
            if (flags[index] == 0) nChords++;
            flags[index]++;
        }

        if (nChords == 0) return new ChordKey(0, false);

        // Pick the scale with the most chord occurrences
        int best = 0;
        int bestKey = 0;

        // Receives the summed occurrence count of a matching scale
        int[] quality = {0};

        // Each chord set in keySets belongs to the key at the same position in keys
        int[] keys = new int[]{0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 12, 13, 15, 16};
        int[][] keySets = new int[][]
                        {{0, 20, 23, 7, 10, 30, 50},
                        {1, 21, 24, 8, 11, 31, 34},
                        {2, 22, 24, 9, 12, 32, 34},
                        {3, 23, 25, 10, 13, 33, 35},
                        {5, 24, 27, 12, 15, 17, 37},
                        {6, 25, 28, 13, 16, 18, 38},
                        {7, 27, 30, 15, 0, 20, 40},
                        {8, 28, 31, 16, 1, 21, 41},
                        {9, 29, 32, 16, 2, 22, 41},
                        {10, 30, 33, 0, 3, 23, 42},
                        {12, 32, 17, 2, 5, 24, 44},
                        {13, 33, 18, 3, 6, 25, 45},
                        {15, 17, 20, 5, 7, 27, 47},
                        {16, 18, 21, 6, 8, 28, 48}
                        };

        // Only sets with at least three distinct slots present compete, and the strict > keeps the
        // earlier key on ties; if no set qualifies, bestKey stays 0. Example: counts 4, 3 and 2 at
        // slots 0, 7 and 10 all fall in the first set for quality 9, while every other set holds
        // at most two of them, so key 0 wins.
        for (int k = 0; k < keySets.length; ++k)
        {
            boolean enabled = matchesScale(flags, keySets[k], quality);
            if (!enabled) continue;

            if (quality[0] > best)
            {
                best = quality[0];
                bestKey = keys[k];
            }
        }

        return new ChordKey(bestKey, false);
    }

    /**
     * Resets quality[0] and then adds the count of every scale entry present in flags. The
     * one-element array lets the caller read that sum alongside the boolean result.
     */
    public static boolean matchesScale(int[] flags, int[] scale, int[] quality)
    {
        quality[0] = 0;
        int degree = 0;
        for (int key : scale)
        {
            if (flags[key] >= 1)
            {
                degree++;
                quality[0] += flags[key];
            }
        }
        return degree >= 3;
    }
}
