/*
 * Reads a byte as unsigned: masking with 255 turns -1 into 255 and leaves 0 to 127 unchanged.
 */
package com.quabevel.mobilesheetspro.numeric;

public final class UnsignedBytes {
    public static int toInt(byte value) {
        return value & 255;
    }
}
