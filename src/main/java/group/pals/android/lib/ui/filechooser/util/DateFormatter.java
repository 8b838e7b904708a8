package group.pals.android.lib.ui.filechooser.util;

import android.content.Context;
import android.text.format.DateUtils;

import group.pals.android.lib.ui.filechooser.ResourceIds;
import group.pals.android.lib.ui.filechooser.prefs.DisplayPrefs.DateFormatOptions;

import java.util.Calendar;

/**
 * Contains {@link #formatDateMillis(Context, long, DateFormatOptions)} and
 * {@link #formatDate(Context, Calendar, DateFormatOptions)}
 */
public class DateFormatter {

    /**
     * Formats a datetime (as milliseconds) to human readable text
     *
     * @param context the context
     * @param millis  the datetime in milliseconds
     * @param options DateFormatOptions
     * @return the formatted text
     */
    public static String formatDateMillis(Context context, long millis, DateFormatOptions options) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return formatDate(context, cal, options);
    }

    /**
     * Formats a date time to human readable text
     *
     * @param context the context
     * @param cal     the date time
     * @param options DateFormatOptions
     * @return the formatted text
     */
    public static String formatDate(Context context, Calendar cal, DateFormatOptions options) {
        // The date is taken back one day from now, so on January 1 "yesterday" falls in the
        // previous year. That is why the year is compared as well as the day.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        // Today is tested first, so today's times never reach the yesterday or same-year branches.
        if (DateUtils.isToday(cal.getTimeInMillis()))
            // 10:30 AM
            return DateUtils.formatDateTime(context, cal.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR);

        if (cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
                cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))
            // Yesterday, 10:30 AM
            return String.format("%s, %s",
                    context.getString(ResourceIds.afc_yesterday),
                    DateUtils.formatDateTime(context, cal.getTimeInMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR));

        // "This year" means yesterday's year. On January 1, dates from the year just ended are
        // still shown without a year.
        if (cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)) {
            // options is read only from here on, so a null options works for today and yesterday.
            if (options.isShowTimeForThisYear())
                // Aug 20, 10:30 AM
                return DateUtils.formatDateTime(context, cal.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_ABBREV_MONTH);
            // Aug 20
            return DateUtils.formatDateTime(context, cal.getTimeInMillis(),
                    DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        }
        if (options.isShowTimeForOlderYears())
            // Aug 20, 2011, 10:30 AM
            return DateUtils.formatDateTime(context, cal.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_YEAR
                            | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_ABBREV_MONTH);

        // Aug 20, 2011
        return DateUtils.formatDateTime(context, cal.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_MONTH);

    }

}
