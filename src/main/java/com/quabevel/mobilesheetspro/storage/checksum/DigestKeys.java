package com.quabevel.mobilesheetspro.storage.checksum;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Picks the digest that a checksum is made with, by its size in bytes: 32 is SHA-256, 20 SHA-1,
 * 16 MD5.
 */
public final class DigestKeys {
    final int size;

    private DigestKeys(int size) {
        this.size = size;
    }

    public static DigestKeys ofSize(int size) {
        return new DigestKeys(size);
    }

    MessageDigest newDigest() {
        String algorithm = size >= 32 ? "SHA-256" : size >= 20 ? "SHA-1" : "MD5";
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
