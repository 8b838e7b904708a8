package com.quabevel.mobilesheetspro.storage;

/**
 * Builds a sound-alike key for a text, so that a spoken title matches its written form. Each word
 * keeps its first letter; its other consonants become their Soundex class digit, vowels and
 * h, w, y drop out, and a digit that repeats the one before it is written once. The words' keys
 * are joined without spaces, so a key can be matched as a prefix or suffix of a longer title's.
 */
public class PhoneticKey {
    // Soundex class of each letter a-z; '0' marks the letters that are dropped.
    private static final String CLASSES = "01230120022455012623010202";

    private String text = "";
    private String key = "";

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public void process() {
        StringBuilder sb = new StringBuilder();
        char last = 0;
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = Character.toLowerCase(text.charAt(i));
            if (c < 'a' || c > 'z') {
                if (Character.isDigit(c))
                    sb.append(c);
                wordStart = !Character.isLetterOrDigit(c) || wordStart;
                last = 0;
                continue;
            }
            char digit = CLASSES.charAt(c - 'a');
            if (wordStart) {
                sb.append(c);
                wordStart = false;
            } else if (digit != '0' && digit != last) {
                sb.append(digit);
            }
            // h and w don't separate two consonants of the same class
            if (c != 'h' && c != 'w')
                last = digit;
        }
        key = sb.toString();
    }

    public String getKey() {
        return key;
    }
}
