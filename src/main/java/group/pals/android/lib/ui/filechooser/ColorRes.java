/*
 * Holds color resource ids as int constants, one per named color, with no behavior or state beyond
 * them. Each is a compile-time constant, so javac copies its value into every class that reads it,
 * and a changed value reaches those classes only once they are recompiled. Entries are ordered by
 * name, and their values rise in that same order, with gaps between some neighbors.
 */
package group.pals.android.lib.ui.filechooser;

/**
 * Color resource IDs.
 */
public final class ColorRes {
	/**
	 * The abc_ entries run in unbroken steps of one, from 2131034112 here to 2131034135 at
	 * abc_tint_switch_track, and where a color has dark and light variants they sit next to each
	 * other, dark first.
	 */
	public static final int abc_background_cache_hint_selector_material_dark = 2131034112;
	public static final int abc_background_cache_hint_selector_material_light = 2131034113;
	public static final int abc_btn_colored_borderless_text_material = 2131034114;
	public static final int abc_btn_colored_text_material = 2131034115;
	public static final int abc_color_highlight_material = 2131034116;
	public static final int abc_hint_foreground_material_dark = 2131034117;
	public static final int abc_hint_foreground_material_light = 2131034118;
	public static final int abc_input_method_navigation_guard = 2131034119;
	public static final int abc_primary_text_disable_only_material_dark = 2131034120;
	public static final int abc_primary_text_disable_only_material_light = 2131034121;
	public static final int abc_primary_text_material_dark = 2131034122;
	public static final int abc_primary_text_material_light = 2131034123;
	public static final int abc_search_url_text = 2131034124;
	public static final int abc_search_url_text_normal = 2131034125;
	public static final int abc_search_url_text_pressed = 2131034126;
	public static final int abc_search_url_text_selected = 2131034127;
	public static final int abc_secondary_text_material_dark = 2131034128;
	public static final int abc_secondary_text_material_light = 2131034129;
	public static final int abc_tint_btn_checkable = 2131034130;
	public static final int abc_tint_default = 2131034131;
	public static final int abc_tint_edittext = 2131034132;
	public static final int abc_tint_seek_thumb = 2131034133;
	public static final int abc_tint_spinner = 2131034134;
	public static final int abc_tint_switch_track = 2131034135;
	/**
	 * After the abc_ block the values jump from 2131034135 to 2131034146, so values in between
	 * have no constant here; code that checks an id against this table must not assume the range
	 * is dense.
	 */
	public static final int accent_material_dark = 2131034146;
	public static final int accent_material_light = 2131034147;
	public static final int action_bar_color = 2131034148;
	/**
	 * afc_border_line_dark is the only afc_ entry, the prefix shared with the layout and view ids
	 * that FileAdapter inflates, and it has no light twin.
	 */
	public static final int afc_border_line_dark = 2131034149;
	/**
	 * From here on, a _dark name followed by its _light name takes consecutive values, for example
	 * 2131034150 and 2131034151, and a pair may be followed by a gap, as from 2131034151 to
	 * 2131034153.
	 */
	public static final int background_floating_material_dark = 2131034150;
	public static final int background_floating_material_light = 2131034151;
	public static final int background_material_dark = 2131034153;
	public static final int background_material_light = 2131034154;
	public static final int bright_foreground_disabled_material_dark = 2131034158;
	public static final int bright_foreground_disabled_material_light = 2131034159;
	public static final int bright_foreground_inverse_material_dark = 2131034161;
	public static final int bright_foreground_inverse_material_light = 2131034162;
	public static final int bright_foreground_material_dark = 2131034163;
	public static final int bright_foreground_material_light = 2131034164;
	/**
	 * button_color and button_color_active are an unpaired couple with consecutive values; the
	 * next constant, button_material_dark, jumps to 2131034171.
	 */
	public static final int button_color = 2131034165;
	public static final int button_color_active = 2131034166;
	public static final int button_material_dark = 2131034171;
	public static final int button_material_light = 2131034172;
	/**
	 * The common_google_signin_btn_text_ group lists a base name for dark and for light, each
	 * followed by its _default, _disabled, _focused and _pressed variants, all in one consecutive
	 * run that ends with the _tint entry at 2131034183.
	 */
	public static final int common_google_signin_btn_text_dark = 2131034173;
	public static final int common_google_signin_btn_text_dark_default = 2131034174;
	public static final int common_google_signin_btn_text_dark_disabled = 2131034175;
	public static final int common_google_signin_btn_text_dark_focused = 2131034176;
	public static final int common_google_signin_btn_text_dark_pressed = 2131034177;
	public static final int common_google_signin_btn_text_light = 2131034178;
	public static final int common_google_signin_btn_text_light_default = 2131034179;
	public static final int common_google_signin_btn_text_light_disabled = 2131034180;
	public static final int common_google_signin_btn_text_light_focused = 2131034181;
	public static final int common_google_signin_btn_text_light_pressed = 2131034182;
	public static final int common_google_signin_btn_tint = 2131034183;
	public static final int dim_foreground_disabled_material_dark = 2131034195;
	public static final int dim_foreground_disabled_material_light = 2131034196;
	public static final int dim_foreground_material_dark = 2131034198;
	public static final int dim_foreground_material_light = 2131034199;
	public static final int error_color_material_dark = 2131034200;
	public static final int error_color_material_light = 2131034201;
	public static final int foreground_material_dark = 2131034202;
	public static final int foreground_material_light = 2131034203;
	public static final int highlighted_text_material_dark = 2131034207;
	public static final int highlighted_text_material_light = 2131034208;
	/**
	 * The material_ palette entries sort by name as text, not by shade number: material_grey_50
	 * comes after material_grey_300 and takes 2131034232, one above it.
	 */
	public static final int material_blue_grey_800 = 2131034220;
	public static final int material_blue_grey_900 = 2131034221;
	public static final int material_blue_grey_950 = 2131034222;
	public static final int material_deep_teal_200 = 2131034223;
	public static final int material_deep_teal_500 = 2131034224;
	public static final int material_grey_100 = 2131034230;
	public static final int material_grey_300 = 2131034231;
	public static final int material_grey_50 = 2131034232;
	public static final int material_grey_600 = 2131034233;
	public static final int material_grey_800 = 2131034234;
	public static final int material_grey_850 = 2131034235;
	public static final int material_grey_900 = 2131034236;
	/**
	 * The notification_ entries take the consecutive values 2131034237 to 2131034239 and have no
	 * dark or light variants.
	 */
	public static final int notification_action_color_filter = 2131034237;
	public static final int notification_icon_bg_color = 2131034238;
	public static final int notification_material_background_media_default_color = 2131034239;
	public static final int primary_dark_material_dark = 2131034243;
	public static final int primary_dark_material_light = 2131034244;
	public static final int primary_material_dark = 2131034246;
	public static final int primary_material_light = 2131034247;
	public static final int primary_text_default_material_dark = 2131034248;
	public static final int primary_text_default_material_light = 2131034249;
	public static final int primary_text_disabled_material_dark = 2131034250;
	public static final int primary_text_disabled_material_light = 2131034251;
	public static final int ripple_material_dark = 2131034253;
	public static final int ripple_material_light = 2131034254;
	public static final int secondary_text_default_material_dark = 2131034258;
	public static final int secondary_text_default_material_light = 2131034259;
	public static final int secondary_text_disabled_material_dark = 2131034260;
	public static final int secondary_text_disabled_material_light = 2131034261;
	/**
	 * The switch_thumb_ entries form three dark and light pairs, six consecutive values from
	 * 2131034266 to 2131034271.
	 */
	public static final int switch_thumb_disabled_material_dark = 2131034266;
	public static final int switch_thumb_disabled_material_light = 2131034267;
	public static final int switch_thumb_material_dark = 2131034268;
	public static final int switch_thumb_material_light = 2131034269;
	public static final int switch_thumb_normal_material_dark = 2131034270;
	public static final int switch_thumb_normal_material_light = 2131034271;
	/**
	 * The tooltip_background_ pair closes the table, and its light entry holds the largest value
	 * here, 2131034274.
	 */
	public static final int tooltip_background_dark = 2131034273;
	public static final int tooltip_background_light = 2131034274;
}
