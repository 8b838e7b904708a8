/*
 * Digests a file by streaming it through the MessageDigest that DigestKeys picks, in 64 KiB
 * chunks, and wraps the result for comparison by content.
 */
package com.quabevel.mobilesheetspro.storage.checksum;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The digest of a file's bytes; two checksums are equal when their bytes are.
 */
public final class FileChecksum {
    final byte[] bytes;

    FileChecksum(byte[] bytes) {
        this.bytes = bytes;
    }

    public static FileChecksum compute(File file, DigestKeys keys) throws IOException {
        MessageDigest digest = keys.newDigest();
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            // FileInputStream.read blocks until at least one byte is available or returns -1 at
            // the end, so the loop stops only at the end of the file.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        return new FileChecksum(digest.digest());
    }

    @Override
    public boolean equals(Object other) {
        // Arrays.equals compares contents, so two separately computed checksums of the same bytes
        // are equal.
        return other instanceof FileChecksum && Arrays.equals(bytes, ((FileChecksum) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
