/*
 * Converts between time strings of the form "[[h:]m:]s[.ms]" and whole milliseconds or seconds,
 * and formats a count of seconds as "m:ss", or "h:mm:ss" once it reaches an hour, in the app's
 * locale. parseTimeSeconds builds on parseTime.
 */
package com.quabevel.mobilesheetspro.storage;

import com.quabevel.mobilesheetspro.settings.AppSettings;

public class TimeUtils {
    /**
     * Fields are read from the right, so one field is seconds and two are minutes:seconds. Digits
     * after the period are read as a whole number of milliseconds: "1:05.5" gives 65005. Empty
     * input, more than three fields or any bad number throws IllegalArgumentException.
     */
    public static int parseTime(String timeStr) throws IllegalArgumentException {
        try {
            String[] pieces = timeStr.split(":");
            if (pieces.length > 3) {
                throw new IllegalArgumentException("Invalid time string");
            }

            int hours = 0;
            int mins = 0;
            int secs = 0;
            int milliseconds = 0;

            int i = 0;
            if(pieces.length > 2) {
                hours = Integer.parseInt(pieces[i++]);
            }
            if(pieces.length > 1) {
                mins = Integer.parseInt(pieces[i++]);
            }
            int millisIndex = pieces[i].indexOf(".");
            if(millisIndex >= 0) {
                secs = Integer.parseInt(pieces[i].substring(0, millisIndex));
                milliseconds = Integer.parseInt(pieces[i].substring(millisIndex+1));
            } else {
                secs = Integer.parseInt(pieces[i]);
            }

            return hours * 60 * 60 * 1000 + mins * 60 * 1000 + secs * 1000 + milliseconds;
        } catch(Exception ex) {
            throw new IllegalArgumentException("Invalid time string");
        }
    }

    public static int parseTimeSeconds(String timeStr) {
        // Integer division drops the milliseconds: "1:05.9" gives 65.
        return parseTime(timeStr) / 1000;
    }

    /**
     * 3725 gives "1:02:05" and 65 gives "1:05".
     */
    public static String formatTime(int timeSeconds) {
        int hours = timeSeconds / 3600;
        int minutes = (timeSeconds / 60) % 60;
        int seconds = timeSeconds % 60;

        if(hours > 0) {
            return String.format(AppSettings.appLocale, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(AppSettings.appLocale, "%d:%02d", minutes, seconds);
        }
    }
}
