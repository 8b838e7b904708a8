package com.quabevel.mobilesheetspro.storage;

/**
 * A dotted version number such as "6.4.12". Versions compare part by part, a missing part counting
 * as 0, so "6.4" equals "6.4.0" and is older than "6.10". A part that is no number throws.
 */
public class Version implements Comparable<Version> {
    final int[] parts;

    public Version(String version) {
        String[] texts = version.trim().split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            parts[i] = Integer.parseInt(texts[i]);
        }
    }

    @Override
    public int compareTo(Version other) {
        int count = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < count; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }
}
