/*
 * Holds integer identifiers for raw resources as public static final int compile-time constants,
 * so readers get the values at compile time. Blank lines split the fields into three groups: sound
 * pairs, two text items, and a final group of short-named entries. Every value starts with 0x7F0F.
 */
package com.quabevel.mobilesheetspro.common;

/**
 * Final and without state; the fields are accessed statically.
 */
public final class RawResources {
    /**
     * Each sound name has an _accent twin whose value is exactly one higher, for example bongo
     * 0x05 and bongo_accent 0x06, or wooden 0x35 and wooden_accent 0x36.
     */
    static public final int bongo = 0x7F0F0005;
    static public final int bongo_accent = 0x7F0F0006;
    static public final int cowbell = 0x7F0F0011;
    static public final int cowbell_accent = 0x7F0F0012;
    static public final int digital = 0x7F0F0014;
    static public final int digital_accent = 0x7F0F0015;
    static public final int drum = 0x7F0F0016;
    static public final int drum_accent = 0x7F0F0017;
    static public final int hihat = 0x7F0F001B;
    static public final int hihat_accent = 0x7F0F001C;
    static public final int metal = 0x7F0F001F;
    static public final int metal_accent = 0x7F0F0020;
    static public final int ping = 0x7F0F0022;
    static public final int ping_accent = 0x7F0F0023;
    static public final int woodblock = 0x7F0F0033;
    static public final int woodblock_accent = 0x7F0F0034;
    static public final int wooden = 0x7F0F0035;
    static public final int wooden_accent = 0x7F0F0036;

    /**
     * credits (0x13) and release_notes (0x26) sit apart from the sounds in value as well as in the
     * listing.
     */
    static public final int credits = 0x7F0F0013;
    static public final int release_notes = 0x7F0F0026;

    /**
     * Values in this group follow name order, not declaration order: cousine 0x0D, cousineb 0x0E,
     * cousinebi 0x0F and cousinei 0x10, even though cousinei is declared before cousinebi.
     */
    static public final int amiri_regular = 0x7F0F0004;
    static public final int ai = 0x7F0F0003;
    static public final int ab = 0x7F0F0001;
    static public final int abi = 0x7F0F0002;
    static public final int t = 0x7F0F0029;
    static public final int ti = 0x7F0F002C;
    static public final int tb = 0x7F0F002A;
    static public final int tbi = 0x7F0F002B;
    static public final int v = 0x7F0F002F;
    static public final int vi = 0x7F0F0031;
    static public final int vb = 0x7F0F0030;
    static public final int vz = 0x7F0F0032;
    static public final int cb = 0x7F0F0007;
    static public final int cbb = 0x7F0F0008;
    static public final int cbi = 0x7F0F0009;
    static public final int cbz = 0x7F0F000A;
    static public final int a = 0x7F0F0000;
    static public final int g = 0x7F0F0018;
    static public final int gb = 0x7F0F0019;
    static public final int gi = 0x7F0F001A;
    static public final int ma = 0x7F0F001D;
    static public final int rdf008 = 0x7F0F0024;
    static public final int rdf013 = 0x7F0F0025;
    static public final int sa = 0x7F0F0027;
    static public final int pet = 0x7F0F0021;
    static public final int cousine = 0x7F0F000D;
    static public final int cousineb = 0x7F0F000E;
    static public final int cousinei = 0x7F0F0010;
    static public final int cousinebi = 0x7F0F000F;
    static public final int symbol = 0x7F0F0028;
    static public final int marl = 0x7F0F001E;
    static public final int tufa = 0x7F0F002D;
    static public final int cmaps = 0x7F0F000B;
    static public final int umaps = 0x7F0F002E;
    static public final int cmyk_rgb = 0x7F0F000C;

}
