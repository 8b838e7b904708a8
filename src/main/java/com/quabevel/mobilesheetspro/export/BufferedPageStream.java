/*
 * Mutable holder for a buffered input stream, offset, lengths, page index and byte buffer.
 */
package com.quabevel.mobilesheetspro.export;

import java.io.BufferedInputStream;

public class BufferedPageStream {

    BufferedInputStream input = null;
    public long offset = 0, length = 0, totalLength=0;
    public int pageIndex = 0;

    byte[] buffer = null;
}
