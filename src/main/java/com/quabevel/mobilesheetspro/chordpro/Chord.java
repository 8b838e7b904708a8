/*
 * Turns chord symbol text into a Chord that holds a root code from 0 to 16 (sharp and flat
 * spellings get separate codes), a bitmask of quality flags, the chord text after the root, and
 * any leftover text kept as a trailer. parse reads the root through parseRoot and a shared
 * TextCursor, then scans the rest character by character. It either rejects text it cannot read
 * or, when parseAlways is set, splits it off as the trailer. A bass note after a slash is parsed
 * recursively into bassChord. transpose moves the root through the chromatic tables and keeps
 * lastOffset and lastPosition, so each later call applies only the change since the previous call.
 * displayName is rebuilt from the root spelling, suffix, trailer and bass text.
 */
package com.quabevel.mobilesheetspro.chordpro;

import com.quabevel.mobilesheetspro.settings.ChordSettings;

public class Chord {
    /**
     * Text after the recognised chord part, appended unchanged to displayName; null when nothing
     * is left over.
     */
    String trailer;
    /**
     * Read only by transpose, at index type + 16 when sharp is set; a true entry keeps the sharp
     * spelling when diff is 0.
     */
    public final static boolean keyFlags[] = new boolean[] { true, true, false, true, true,
        false, true, false, true, false, true, true,
        false, true, true, false, true, false, true, false,
        false, true, false, true, false, true,
        false, false, true, false, true, true,
        false, true};

    /**
     * Maps each root code 0..16 to its semitone 0..11, so C# (1) and Db (2) both give 1.
     */
    public final static byte chromaticIndex[] = new byte[] {0, 1, 1, 2, 3, 3, 4, 5, 6, 6, 7, 8, 8, 9, 10, 10, 11};
    /**
     * Inverse of chromaticIndex for sharp spellings: semitone 1 gives root 1 (C#), semitone 11
     * gives 16 (B).
     */
    public final static byte sharpChroma[] = new byte[] {0, 1, 3, 4, 6, 7, 8, 10, 11, 13, 14, 16};
    /**
     * Inverse of chromaticIndex for flat spellings: semitone 1 gives root 2 (Db), semitone 3 gives
     * 5 (Eb).
     */
    public final static byte flatChroma[] = new byte[] {0, 2, 3, 5, 6, 7, 9, 10, 12, 13, 15, 16};

    /**
     * -1 means no root was recognised; parseRoot can also yield 17 for B# or H#, which transpose
     * folds back to 0.
     */
    byte root = -1;
    /**
     * Bitmask filled by parse; bit 0x1 is set for every parsed chord, 0x2 marks minor, 0x4
     * diminished.
     */
    int flags = 0;
    String displayName;
    Chord bassChord = null;
    int sortKey = -1;
    boolean slashPrefix = false;
    private String normalized;
    private String rootName;
    private String suffix;
    /**
     * Root as it was before the first transposition, set once by transpose and never reset.
     */
    byte originalRoot = -1;

    // State of the last transposition
    int lastOffset = 0;
    /**
     * Capo position used by the previous transpose call, compared with the new capo to get the
     * capo change.
     */
    int lastPosition = 0;

    /**
     * Non-zero lets parseRoot accept H; values 1 and 2 also read a plain B as root 15.
     */
    int variant;
    /**
     * 0 spells root 16 as B; other values spell it H, and 1 or 2 spell root 15 as B.
     */
    int keyType;

    /**
     * The suffix argument is the whole chord text including the root letters; the root spelling is
     * measured and cut off below to give this.suffix.
     */
    public Chord(byte root, int flags, String suffix, String trailer, boolean slashPrefix, int variant, int keyType) {
        this.variant = variant;
        this.keyType = keyType;

        // Replace weird enharmonic spellings
        String temp = suffix.replace("Cb", "B");
        // B# and H# parse to root 17, whose spellRoot name after % 0x11 is C, so rewriting the
        // text keeps the measured root name and the text in step.
        temp = temp.replace("B#", "C");
        temp = temp.replace("E#", "F");
        temp = temp.replace("Fb", "E");
        // H is only a note letter when variant is non-zero, so H# is rewritten only then or when
        // keyType asks for H spellings.
        if (keyType != 0 || variant != 0)
            temp = temp.replace("H#", "C");

        this.root = root;
        this.flags = flags;

        // Flags stay below 0x400000, so the root decides the order first; A minor (13, 0x3) gives
        // 12 * 0x400000 + 3.
        sortKey = (root - 1) * 0x400000 + flags;

        normalized = temp;
        this.trailer = trailer;

        this.slashPrefix = slashPrefix;
        // With flatSymbol true, root 15 gives Bb and 16 gives B, which is how the root appears in
        // parsed text, so its length marks where the suffix starts.
        rootName = spellRoot((byte) (this.root % 0x11), true, this.keyType);
        int ind = rootName.length();
        // In variants 1 and 2 a plain "B" is root 15, whose measured "Bb" is one letter too long.
        // Such a text is then cut after its single "B", so "B7" leaves "7".
        if ((variant == 1 || variant == 2) && root == 15 && normalized.charAt(0) == 'B' && (normalized.length() == 1 || normalized.charAt(1) != 'b'))
            this.suffix = normalized.substring(1);
        else if (normalized.length() > ind)
            this.suffix = normalized.substring(ind);
        else
            this.suffix = "";

        // keyType 1 writes minor as "mi", so a suffix "m7" becomes "mi7" while "mi7" is left
        // alone.
        if ((flags & 0x02) == 0x02 && keyType == 1 && !this.suffix.contains("mi"))
            this.suffix = this.suffix.replaceFirst("m", "mi");

        // Respells the root for keyType with flatSymbol false, so root 16 with keyType 1 shows as
        // H even though the text said B.
        if (keyType != 0) {
            rootName = spellRoot((byte) (this.root % 0x11), false, this.keyType);
            normalized = rootName + this.suffix;
        }

        // The slash prefix stripped by parse is restored only in the displayed text, not in
        // normalized.
        if (this.slashPrefix)
            displayName = "/" + normalized;
        else
            displayName = normalized;

        if (trailer != null)
            displayName += trailer;
    }

    /**
     * Returns the raw code, which may be 17 until transpose has run.
     */
    public int getRoot() {
        return root;
    }

    public boolean isDiminished() {
        return (flags & 0x4) == 0x4;
    }

    public boolean isMinor() {
        return (flags & 0x2) == 0x2;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * Gives the root one semitone lower in the chosen spelling; D (3) gives C# (1) when sharp is
     * set, Db (2) when it is not; C wraps to B (16) either way.
     */
    public static int previousNote(int root, boolean sharp) {
        if (root == -1)
            return root;

        int ind = chromaticIndex[root] - 1;
        if (ind < 0)
            root = 16; // B
        else {
            if (sharp)
                root = sharpChroma[ind];
            else
                root = flatChroma[ind];
        }
        return root;
    }

    /**
     * Gives the root one semitone higher; B (16) is at semitone 11, so index 12 is past the table
     * and wraps to C (0).
     */
    public static int nextNote(int root, boolean sharp) {
        if (root == -1)
            return root;

        int ind = chromaticIndex[root] + 1;
        if (ind >= sharpChroma.length)
            root = 0; // C
        else {
            if (sharp)
                root = sharpChroma[ind];
            else
                root = flatChroma[ind];
        }
        return root;
    }



    /**
     * Returns null for empty input; otherwise, when parseAlways is false, returns null for any
     * text it cannot fully read, and when true, returns a Chord with the unread part as trailer.
     */
    static public Chord parse(String input, boolean parseAlways, int variant, int keyType) {
        int inputLen = input.length();
        if (inputLen == 0)
            return null;

        boolean slash = false;
        // A lone "/" is not stripped, so it fails parseRoot like any other non-note text.
        if (input.startsWith("/") && inputLen > 1) {
            slash = true;
            input = input.substring(1);
            inputLen--;
        }

        TextCursor cursor = new TextCursor(input, 0);
        // parseRoot advances cursor.pos past the root letter and any accidental, so pos below
        // starts at the first quality character.
        byte root = parseRoot(cursor, variant);

        // With parseAlways set, unreadable text is kept as a rootless chord whose trailer is the
        // whole input, so it still displays.
        if (root == -1) {
            if (parseAlways)
                return new Chord(root, 0x1, "", input, slash, variant, keyType);
            else
                return null;
        }

        int pos = cursor.pos;
        // Root only, such as "F#": the chord is plain major.
        if (pos >= inputLen) {
            return new Chord(root, 0x1, input, null, slash, variant, keyType);
        }

        // Each branch below either sets bits and continues the scan, or returns early with a split
        // between chord text and trailer.
        int flags = 1;

        while (pos < inputLen) {
            char cx = input.charAt(pos);
            pos++;

            // Major / minor
            if (cx == 'm') {
                // Any exception while reading after 'm' falls back to the catch, which splits the
                // text just before the 'm'.
                try {
                    if (pos < inputLen) {
                        char cx2 = input.charAt(pos);

                        // "min" is consumed as a whole so its 'i' and 'n' are not read as separate
                        // characters.
                        if (cx2 == 'i' && pos + 1 < inputLen && input.charAt(pos + 1) == 'n') {
                            flags |= 0x2;
                            pos += 2;
                            continue;
                        }

                        // Only variant 1 accepts "mi" as minor; in other variants the 'i' is read
                        // next and ends the chord.
                        if (variant == 1 && cx2 == 'i') {
                            flags |= 0x2;
                            pos++;
                            continue;
                        }

                        // Check if valid maj7
                        if (input.charAt(pos) == 'a' && pos + 1 < inputLen && input.charAt(pos + 1) == 'j') {
                            // After "maj", only 7, 9, 11 or 13 set a flag; any other following
                            // character is left for the next pass of the loop.
                            pos += 2;
                            if (pos < inputLen) {
                                if (input.charAt(pos) == '7') {
                                    flags |= 0x80;
                                    pos++;
                                } else if (input.charAt(pos) == '9') {
                                    flags |= 0x200;
                                    pos++;
                                } else if (input.charAt(pos) == '1' && pos + 1 < inputLen && input.charAt(pos + 1) == '1') {
                                    flags |= 0x4000;
                                    pos += 2;
                                } else if (input.charAt(pos) == '1' && pos + 1 < inputLen && input.charAt(pos + 1) == '3') {
                                    flags |= 0x20000;
                                    pos += 2;
                                }
                            } else if ((flags & 0x02) == 0x02) {
                                // don't append remaining major to minor
                                String base = input.substring(0, pos - 3);
                                // pos - 3 backs up over "maj", so "Cmmaj" becomes chord text "Cm"
                                // with trailer "maj".
                                String rest = input.substring(pos - 3);
                                return new Chord(root, flags, base, rest, slash, variant, keyType);
                            }
                            continue;
                        }
                    }
                    // A plain 'm', including one at the end of the text, marks the chord minor.
                    flags |= 0x2;
                } catch (Exception e) {
                    // pos - 1 is the index of the 'm' itself, so the 'm' begins the trailer.
                    if (parseAlways) {
                        String base = input.substring(0, pos - 1);
                        String rest = input.substring(pos - 1);

                        return new Chord(root, flags, base, rest, slash, variant, keyType);
                    }
                    return null;
                }
                continue;
            } else if (cx == 'M' && pos >= inputLen) // A trailing 'M' stays part of the chord text
            {
                // The loop ends with pos at the end, so the final Chord keeps the 'M' in its text;
                // an 'M' elsewhere falls through to the bail-out branch, so "CM7" splits into "C"
                // and "M7".
                break;
            } else if (cx == '0') {
                // A zero is taken as a diminished marker, like 'o'.
                flags |= 0x4;
                continue;
            }

            // Power chord
            else if (cx == '5') {
                // The power-chord bit is set before the end check, so it is kept on the split
                // chord too: "C5x" becomes chord text "C5" with trailer "x".
                flags |= 0x200000;
                if (pos < inputLen) {
                    if (!parseAlways)
                        return null; // '5' only allowed at the end of chord

                    // else we break to the rest of the chord part
                    return new Chord(root, flags, input.substring(0, pos), input.substring(pos), slash, variant, keyType);
                } else
                    continue; // '5' at the end
            } else if (cx == '6' || cx == '4' || cx == '2' || cx == '3')
                flags |= 0x40;
            else if (cx == '7')
                flags |= 0x100;
            else if (cx == '9')
                flags |= 0x400;
            else if (cx == '1' && pos < inputLen && input.charAt(pos) == '1') {
                // "11" is read as one token; a '1' followed by anything else reaches the bail-out
                // branch.
                flags |= 0x8000;
                pos++;
                continue;
            } else if (cx == '1' && pos < inputLen && input.charAt(pos) == '3') {
                flags |= 0x40000;
                pos++;
                continue;
            } else if (cx == 'b' && pos < inputLen) {
                // Could be b5, b9, a flattened degree or dangling text
                if (input.charAt(pos) == '5') {
                    // A trailing 'b' fails the pos < inputLen test above and reaches the bail-out
                    // branch, which puts it in the trailer; here, with text after it, b5 and b9
                    // set their own bits.
                    flags |= 0x8;
                    pos++;
                    continue;
                } else if (input.charAt(pos) == '9') {
                    flags |= 0x800;
                    pos++;
                    continue;
                } else if (input.charAt(pos) == '2' || input.charAt(pos) == '3' || input.charAt(pos) == '4' || input.charAt(pos) == '6')
                    ; // b2, b3, b4, b6
                else {
                    // Split off the remaining text
                    if (parseAlways) {
                        // pos is already past the 'b', so the base keeps it: "C7bx" gives chord
                        // text "C7b" with trailer "x".
                        String base = input.substring(0, pos);
                        String rest = input.substring(pos);

                        return new Chord(root, flags, base, rest, slash, variant, keyType);
                    } else
                        return null;
                }
            } else if (cx == '#' && pos < inputLen) {
                // Could be #5 / #9 / #11 / a sharpened degree or dangling text
                if (input.charAt(pos) == '5') {
                    // #5 sets the same bit as '+' and "aug".
                    flags |= 0x20;
                    pos++;
                    continue;
                } else if (input.charAt(pos) == '9') {
                    flags |= 0x2000;
                    pos++;
                    continue;
                } else if (input.charAt(pos) == '2' || input.charAt(pos) == '3' || input.charAt(pos) == '4' || input.charAt(pos) == '6')
                    ; // #4, #2, #3, #6
                else if (pos + 1 < inputLen && input.charAt(pos) == '1' && input.charAt(pos + 1) == '1') {
                    // The #2/#3/#4/#6 test comes first but excludes '1', so #11 is still reached
                    // here.
                    flags |= 0x10000;
                    pos += 2;
                    continue;
                } else {
                    if (parseAlways) {
                        // As with 'b', the '#' stays in the chord text and only what follows it
                        // becomes the trailer.
                        String base = input.substring(0, pos);
                        String rest = input.substring(pos);

                        return new Chord(root, flags, base, rest, slash, variant, keyType);
                    } else
                        return null;
                }
            } else if (cx == 's' && pos + 1 < inputLen)
            {
                // This branch needs at least two characters after 's'; a shorter tail reaches the
                // bail-out branch.
                if (input.charAt(pos) == 'u' && input.charAt(pos + 1) == 's') {
                    pos += 2;
                    if (pos < inputLen) {
                        // sus2 and sus4 consume the digit at the pos++ below; any other character
                        // after "sus" splits the text before "sus".
                        if (input.charAt(pos) == '2')
                            flags |= 0x080000;
                        else if (input.charAt(pos) == '4')
                            flags |= 0x100000;
                        else {
                            if (parseAlways) {
                                // pos - 3 points at the 's' of "sus", so "Csusx" gives chord text
                                // "C" and trailer "susx".
                                String base = input.substring(0, pos - 3);
                                String rest = input.substring(pos - 3);

                                return new Chord(root, flags, base, rest, slash, variant, keyType);
                            }
                            return null;
                        }
                        pos++;
                    }
                    else
                        flags |= 0x100000;
                    // A bare "sus" at the end counts as sus4.
                    continue;
                }
                else {
                    if (parseAlways) {
                        // find the start of the left over input
                        String base = input.substring(0, pos - 1);
                        // pos - 1 is the 's', so "Csx" splits into "C" and "sx".
                        String rest = input.substring(pos - 1);

                        return new Chord(root, flags, base, rest, slash, variant, keyType);
                    } else
                        return null;
                }
            } else if (cx == '+') {
                // '+', "aug" and #5 all set bit 0x20.
                flags |= 0x20;
                continue;
            }

            // aug / add9
            else if (cx == 'a') {
                // With fewer than two characters after 'a', the text is split at the 'a' below.
                if (pos + 1 < inputLen) {
                    if (input.charAt(pos) == 'u' && input.charAt(pos + 1) == 'g') {
                        flags |= 0x20;
                        pos += 2;
                        continue;
                    }

                    // A stray 'a' is skipped
                    if (input.charAt(pos) != 'd' || input.charAt(pos + 1) != 'd')
                        continue;

                    // Only "add9" is accepted; "add" followed by anything else splits the text
                    // before "add".
                    pos += 2;
                    if (pos < inputLen && input.charAt(pos) == '9') {
                        flags |= 0x1000;
                        pos++;
                        continue;
                    }

                    if (parseAlways) {
                        // pos - 3 points at the 'a' of "add", so "Cadd2" yields "C" with trailer
                        // "add2".
                        String base = input.substring(0, pos - 3);
                        String rest = input.substring(pos - 3);

                        return new Chord(root, flags, base, rest, slash, variant, keyType);
                    }
                    return null;
                }

                // pos - 1 is the 'a', so "Ca" splits into "C" and trailer "a".
                if (parseAlways) {
                    String base = input.substring(0, pos - 1);
                    String rest = input.substring(pos - 1);

                    return new Chord(root, flags, base, rest, slash, variant, keyType);
                }
                return null;
            }

            // dim / dim7
            else if (cx == 'd' && pos + 1 < inputLen) {
                // "dim7" sets its own bit instead of the plain diminished bit.
                if (input.charAt(pos) == 'i' && input.charAt(pos + 1) == 'm') {
                    pos += 2;
                    if (pos < inputLen && (input.charAt(pos) == '7')) {
                        flags |= 0x10;
                        pos++;
                    } else
                        flags |= 0x4;

                    continue;
                } else {
                    // A 'd' not followed by "im" splits the text at the 'd'.
                    if (parseAlways) {
                        String base = input.substring(0, pos - 1);
                        String rest = input.substring(pos - 1);

                        return new Chord(root, flags, base, rest, slash, variant, keyType);
                    }
                    return null;
                }
            }

            // 'o' or the degree sign marks a diminished chord
            else if (cx == 'o' || cx == 0xB0) {
                // 0xB0 is the code of the degree sign, so "C°" parses like "Co".
                flags |= 0x4;
                continue;
            } else if (cx == '/') {
                // Parse the bass note
                if (pos >= inputLen) {
                    // The bass text would be empty here, so there is nothing to parse after the
                    // slash.
                    if (parseAlways)
                        return new Chord(root, flags, input, "/", slash, variant, keyType);
                    else
                        return null;
                }

                try {
                    // The bass is parsed with the same settings; with parseAlways false an
                    // unreadable bass makes the whole chord null, while with parseAlways true this
                    // call returns a chord for any non-empty text.
                    Chord bass = parse(input.substring(pos), parseAlways, variant, keyType);
                    if (bass != null) {
                        // The chord text stops before the slash and the slash becomes the trailer,
                        // so "Am7/G" gives "Am7" + "/" and then the bass text below.
                        Chord base = new Chord(root, flags, input.substring(0, pos - 1), "/", slash, variant, keyType);
                        base.bassChord = bass;
                        // The bass display text is added after the trailer so it follows the
                        // slash.
                        base.displayName += bass.displayName;

                        return base;
                    }

                    if (parseAlways)
                        return new Chord(root, flags, input, input.substring(pos - 1), slash, variant, keyType);
                } catch (Exception e) {
                    if (parseAlways) {
                        String base = input.substring(0, pos - 1);
                        String rest = input.substring(pos - 1);

                        return new Chord(root, flags, base, rest, slash, variant, keyType);
                    }
                }

                return null;
            } else if (pos < inputLen && cx == '-' && input.charAt(pos) == '5') {
                // "-5" is read like "b5".
                flags |= 0x8;
                pos++;
                continue;
            } else if (cx == '(' || cx == ')' || cx == ',')
                continue;

            // Bail out
            else {
                // Any other character ends the chord; it and everything after it become the
                // trailer.
                if (parseAlways) {
                    String base = input.substring(0, pos - 1);
                    String rest = input.substring(pos - 1);

                    return new Chord(root, flags, base, rest, slash, variant, keyType);
                }

                return null;
            }
        }

        String rest = null;
        if (pos < inputLen)
            rest = input.substring(pos);

        // The full input is passed as chord text; the constructor strips the root spelling from
        // it.
        return new Chord(root, flags, input, rest, slash, variant, keyType);
    }


    /**
     * diff and initialCapo are combined into an offset and compared with the offset of the
     * previous call, so calling twice with the same arguments moves the root only once.
     */
    public void transpose(int diff, int initialCapo, int capo, int type, boolean sharp) {
        if (root == -1 || (diff == 0 && type == -1))
            return;

        // Folds the code 17 produced by B# or H# back to C before using it as a table index.
        while (root > 0x10)
            root -= 0x11;

        if (originalRoot == -1)
            originalRoot = root;

        // chromaticIndex is read from the already transposed root, so only offset - lastOffset is
        // added; for example, lastOffset 2 and a new offset 3 move the root up one semitone.
        int offset = diff + initialCapo;
        int chroma = chromaticIndex[root];
        chroma += offset - lastOffset;

        // Which way a capo change moves the chord is set by ChordSettings.modulateCapoDown.
        int capoDiff = ChordSettings.modulateCapoDown ? lastPosition - capo : capo - lastPosition;

        // Apply the capo difference, wrapping up by an octave while not positive
        for (; ; ) {
            // After the first pass capoDiff becomes 12, so a value of 0 or below is raised by an
            // octave until it is at least 1; D (2) moved by -3 gives -1, then 11, which is B.
            chroma += capoDiff;
            if (chroma > 0)
                break;
            else
                capoDiff = sharpChroma.length;
        }

        // Brings values of 12 and above back into 0..11, so a C pushed up to 12 by the loop above
        // returns to 0.
        while (chroma >= sharpChroma.length)
            chroma -= sharpChroma.length;

        // Decide between the sharp and the flat spelling
        boolean preserveSharpness = false;

        // The index is checked against keyFlags.length before use, and a negative type never
        // reaches the lookup because type >= 0 is tested first.
        int newKeyIndex = type + (sharp ? 0x10 : 0);
        // Upward moves always use sharp spellings, downward moves always flat ones; with no move,
        // the keyFlags entry decides.
        if (diff > 0 || (diff == 0 && type >= 0 && newKeyIndex < keyFlags.length && keyFlags[newKeyIndex]))
            preserveSharpness = true;

        // Apply the root
        if (preserveSharpness)
            this.root = sharpChroma[chroma];
        else
            this.root = flatChroma[chroma];

        // The bass is transposed before the display text is rebuilt, so the appended bass text is
        // already moved; it keeps its own lastOffset and lastPosition.
        if (bassChord != null)
            bassChord.transpose(diff, initialCapo, capo, type, sharp);

        // The suffix computed at construction is reused unchanged; only the root spelling changes.
        rootName = spellRoot(this.root, false, keyType);
        normalized = rootName + suffix;

        if (slashPrefix)
            displayName = "/" + normalized;
        else
            displayName = normalized;

        // Append the trailer
        if (trailer != null)
            displayName += trailer;

        if (bassChord != null)
            displayName += bassChord.displayName;

        // Saved last so the next call measures its change from this call's arguments.
        lastOffset = offset;
        lastPosition = capo;
    }

    // Get the relative minor chord of a major key
    static public Chord minorChord(int root, int variant, int keyType) {
        // Each case returns a minor chord whose root is three semitones below the major root, such
        // as C (0) to A (13); D# (4), G# (11) and A# (14) have no case and give null.
        boolean mi = keyType == 1;
        switch (root) {
            case 0: // C
                // The text includes the root letters, which the constructor cuts off; with keyType
                // 1, "Bbmi" for root 15 is shown as "Bmi" after respelling.
                return new Chord((byte) 13, 0x3, mi ? "Ami" : "Am", "", false, variant, keyType);
            case 1: // C#
                return new Chord((byte) 14, 0x3, mi ? "A#mi" : "A#m", "", false, variant, keyType);
            case 2: // Db
                return new Chord((byte) 15, 0x3, mi ? "Bbmi" : "Bbm", "", false, variant, keyType);
            case 3: // D
                return new Chord((byte) 16, 0x3, mi ? "Bmi" : "Bm", "", false, variant, keyType);
            case 5: // Eb
                return new Chord((byte) 0, 0x3, mi ? "Cmi" : "Cm", "", false, variant, keyType);
            case 6: // E
                return new Chord((byte) 1, 0x3, mi ? "C#mi" : "C#m", "", false, variant, keyType);
            case 7: // F
                return new Chord((byte) 3, 0x3, mi ? "Dmi" : "Dm", "", false, variant, keyType);
            case 8: // F#
                return new Chord((byte) 4, 0x3, mi ? "D#mi" : "D#m", "", false, variant, keyType);
            case 9: // Gb
                return new Chord((byte) 5, 0x3, mi ? "Ebmi" : "Ebm", "", false, variant, keyType);
            case 10: // G
                return new Chord((byte) 6, 0x3, mi ? "Emi" : "Em", "", false, variant, keyType);
            case 12: // Ab
                return new Chord((byte) 7, 0x3, mi ? "Fmi" : "Fm", "", false, variant, keyType);
            case 13: // A
                return new Chord((byte) 8, 0x3, mi ? "F#mi" : "F#m", "", false, variant, keyType);
            case 15: // Bb
                return new Chord((byte) 10, 0x3, mi ? "Gmi" : "Gm", "", false, variant, keyType);
            case 16: // B
                return new Chord((byte) 11, 0x3, mi ? "G#mi" : "G#m", "", false, variant, keyType);
        }
        // Also reached for codes outside 0..16.
        return null;
    }

    // Get the relative major chord, unless already major
    public Chord relativeMajor() {
        // Returns the same instance for a chord without the minor bit, and for minor roots 2, 9
        // and 12, which have no case below.
        if (!isMinor())
            return this;

        // flats picks the H spelling for root 16 and mi picks the plain B text for root 15,
        // matching how spellRoot shows those roots for keyType.
        boolean flats = keyType != 0;
        boolean mi = keyType == 1 || keyType == 2;

        switch (root) {
            case 0: { // C
                return new Chord((byte) 5, 0x1, "Eb", "", false, variant, keyType);
            }
            case 1: { // C#
                return new Chord((byte) 6, 0x1, "E", "", false, variant, keyType);
            }
            case 3: { // D
                return new Chord((byte) 7, 0x1, "F", "", false, variant, keyType);
            }
            case 4: { // D#
                return new Chord((byte) 8, 0x1, "F#", "", false, variant, keyType);
            }
            case 5: { // Eb
                return new Chord((byte) 9, 0x1, "Gb", "", false, variant, keyType);
            }
            case 6: { // E
                return new Chord((byte) 10, 0x1, "G", "", false, variant, keyType);
            }
            case 7: { // F
                return new Chord((byte) 12, 0x1, "Ab", "", false, variant, keyType);
            }
            case 8: { // F#
                return new Chord((byte) 13, 0x1, "A", "", false, variant, keyType);
            }
            case 10: { // G
                // With text "B" and root 15, the measured root name "Bb" is longer than the text,
                // so the suffix is empty either way.
                return new Chord((byte) 15, 0x1, mi ? "B" : "Bb", "", false, variant, keyType);
            }
            case 11: { // G#
                // For keyType 0 the text is "B"; otherwise "H", which spellRoot then returns again
                // for root 16.
                return new Chord((byte) 16, 0x1, flats ? "H" : "B", "", false, variant, keyType);
            }
            case 13: { // A
                return new Chord((byte) 0, 0x1, "C", "", false, variant, keyType);
            }
            case 14: { // A#
                return new Chord((byte) 1, 0x1, "C#", "", false, variant, keyType);
            }
            case 15: { // Bb
                return new Chord((byte) 2, 0x1, "Db", "", false, variant, keyType);
            }
            case 16: { // B
                return new Chord((byte) 3, 0x1, "D", "", false, variant, keyType);
            }
        }

        // Reached only for a minor chord whose root has no case above.
        return this;
    }

    /**
     * Only the ten black-key codes change; any other value, including -1, is returned as given.
     */
    public static int enharmonicSwap(int root) {
        switch (root) {
            case 1: root = 2; break;  // C# to Db
            case 2: root = 1; break;  // Db to C#
            case 4: root = 5; break;  // D# to Eb
            case 5: root = 4; break;  // Eb to D#
            case 8: root = 9; break;  // F# to Gb
            case 9: root = 8; break;  // Gb to F#
            case 11: root = 12; break;// G# to Ab
            case 12: root = 11; break;// Ab to G#
            case 14: root = 15; break;// A# to Bb
            case 15: root = 14; break;// Bb to A#
        }
        return root;
    }

    /**
     * Reads the note letter at index 0 of the cursor text, not at cursor.pos, so the cursor must
     * start at 0, as parse creates it.
     */
    public static byte parseRoot(TextCursor cursor, int variant) {
        // Get the starting root: A-H, where H=B
        char ch = cursor.text.charAt(0);
        // Natural notes use the codes C=0, D=3, E=6, F=7, G=10, A=13, B=16, leaving the codes
        // between them for the sharp and flat spellings.
        byte root;

        switch (ch) {
            case 'A':
                root = 13;
                break;
            case 'B':
                root = 16;
                break;
            case 'D':
                root = 3;
                break;
            case 'E':
                root = 6;
                break;
            case 'F':
                root = 7;
                break;
            case 'G':
                root = 10;
                break;
            case 'C':
                root = 0;
                break;
            case 'H':
                // H is read as B only in non-zero variants; variant 0 rejects it.
                if (variant != 0)
                    root = 16;
                else
                    return -1;
                break;
            default:
                return -1;
        }

        // pos now points past the letter; when nothing follows, variants 1 and 2 return 15 for a
        // lone B.
        cursor.pos++;

        // Sharp / flat?
        if (cursor.pos >= cursor.text.length())
            return ((variant == 1 || variant == 2) && ch == 'B') ? (byte) 15 : root;

        char next = cursor.text.charAt(cursor.pos);
        if (next == '#') {
            // '#' moves up one code, so B# gives 17, which the constructor and transpose fold to
            // C.
            root++;
            cursor.pos++;
        } else if (next == 'b') {
            // Cb wraps from 0 to B (16), while Fb gives 6, which is E.
            if (root == 0)
                root = 16;
            else
                root--;
            cursor.pos++;
        }

        // For variants 1 and 2, a B maps to the B-flat root
        if ((variant == 1 || variant == 2) && root == 16 && ch == 'B') {
            // The ch == 'B' test leaves an H at 16, and B# at 17 is unaffected.
            root = 15;
        }

        return root;
    }

    /**
     * flatSymbol true always gives Bb and B for codes 15 and 16, the form found in parsed text;
     * false applies the keyType spelling.
     */
    public static String spellRoot(byte root, boolean flatSymbol, int keyType) {
        switch (root) {
            case 0:
                return "C";
            case 1:
                return "C#";
            case 2:
                return "Db";
            case 3:
                return "D";
            case 4:
                return "D#";
            case 5:
                return "Eb";
            case 6:
                return "E";
            case 7:
                return "F";
            case 8:
                return "F#";
            case 9:
                return "Gb";
            case 10:
                return "G";
            case 11:
                return "G#";
            case 12:
                return "Ab";
            case 13:
                return "A";
            case 14:
                return "A#";
            case 15:
                // keyType 1 and 2 write B for the note other keyTypes write Bb.
                if (!flatSymbol && (keyType == 1 || keyType == 2))
                    return "B";
                else
                    return "Bb";
            case 16:
                // Any non-zero keyType writes H here unless flatSymbol is set.
                if (flatSymbol || keyType == 0)
                    return "B";
                else
                    return "H";
        }

        // Codes outside 0..16, such as -1 for a rootless chord, give an empty name, so the
        // constructor treats the whole text as suffix.
        return "";
    }

    /**
     * Shared by parse and parseRoot so that parseRoot can report through pos how many characters
     * the root used.
     */
    static class TextCursor {
        public TextCursor(String text, int pos) {
            this.text = text;
            this.pos = pos;
        }

        final String text;
        int pos;
    }
}
