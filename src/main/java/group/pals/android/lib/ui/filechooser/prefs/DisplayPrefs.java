package group.pals.android.lib.ui.filechooser.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

import group.pals.android.lib.ui.filechooser.PrefDefaults;
import group.pals.android.lib.ui.filechooser.ResourceIds;

/** The chooser's display preferences: whether dates of older days show their time. */
public class DisplayPrefs {

    /** Whether a date shows its time, for days earlier this year and for earlier years. */
    public static class DateFormatOptions {
        boolean showTimeForThisYear;
        boolean showTimeForOlderYears;

        public DateFormatOptions(boolean showTimeForThisYear, boolean showTimeForOlderYears) {
            this.showTimeForThisYear = showTimeForThisYear;
            this.showTimeForOlderYears = showTimeForOlderYears;
        }

        public boolean isShowTimeForThisYear() {
            return showTimeForThisYear;
        }

        public boolean isShowTimeForOlderYears() {
            return showTimeForOlderYears;
        }

        public void setShowTimeForOldDaysThisYear(boolean show) {
            showTimeForThisYear = show;
        }

        public void setShowTimeForOldDays(boolean show) {
            showTimeForOlderYears = show;
        }
    }

    public static boolean isShowTimeForOldDaysThisYear(Context context) {
        return read(context, ResourceIds.afc_pkey_display_show_time_for_old_days_this_year,
                PrefDefaults.afc_pkey_display_show_time_for_old_days_this_year_def);
    }

    public static boolean isShowTimeForOldDays(Context context) {
        return read(context, ResourceIds.afc_pkey_display_show_time_for_old_days,
                PrefDefaults.afc_pkey_display_show_time_for_old_days_def);
    }

    static boolean read(Context context, int keyId, int defaultId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(keyId), context.getResources().getBoolean(defaultId));
    }
}
