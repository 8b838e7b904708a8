/*
 * Formats a duration in milliseconds as m:ss, or h:m:ss from one hour up; for example, 3725000
 * gives 1:2:05.
 */
package com.quabevel.mobilesheetspro.ui.audio;

public class TimeFormat {
    public static String formatDuration(int duration) {
        StringBuilder sb = new StringBuilder(20);
        int hours = duration / 1000 / 60 / 60;
        int minutes = (duration % (60 * 60 * 1000)) / 1000 / 60;
        int seconds = ((duration % (60 * 60 * 1000)) % (60 * 1000)) / 1000;

        if (hours > 0) {
            sb.append(hours);
            sb.append(":");
        }
        sb.append(minutes);
        sb.append(":");
        // Only seconds are zero-padded; minutes are never padded.
        if(seconds < 10) {
            sb.append("0");
        }
        sb.append(seconds);

        return sb.toString();
    }
}
