/*
 * Names int resource ids for boolean values, among them the defaults of display preferences such
 * as sort order and showing times for old days. They are compile-time constants, so their values
 * are copied into classes that use them.
 */
package group.pals.android.lib.ui.filechooser;

/**
 * Boolean resource IDs.
 */
public final class PrefDefaults {
	public static final int abc_action_bar_embed_tabs = 2130968576;
	public static final int abc_allow_stacked_button_bar = 2130968577;
	public static final int abc_config_actionMenuItemAllCaps = 2130968578;
	public static final int afc_pkey_display_remember_last_location_def = 2130968581;
	public static final int afc_pkey_display_show_time_for_old_days_def = 2130968582;
	public static final int afc_pkey_display_show_time_for_old_days_this_year_def = 2130968583;
	public static final int afc_pkey_display_sort_ascending_def = 2130968584;
}
