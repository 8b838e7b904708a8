/*
 * Holds integer identifiers for colors as public static final int fields, so other code can name a
 * color by a field instead of writing the raw number. The class has no methods and no mutable
 * state. Every field is a compile-time constant, so the Java compiler copies its value into each
 * class that reads it, and a changed value reaches those classes only after they are recompiled.
 * Every value here starts with 0x7F05 and varies only in the low bits, from 0x7F050000 up to
 * 0x7F0500AC.
 */
package com.quabevel.mobilesheetspro.common;

/**
 * The class is final, so it cannot be subclassed. It declares no constructor, so Java gives it a
 * public no-argument one, but an instance would carry nothing; the fields are read through the
 * class name, as in ColorResources.white.
 */
public final class ColorResources {
    /**
     * Declaration order does not follow the values: transparent is 0x7F0500A3, white is 0x7F0500AC
     * and black is 0x7F05002B. Finding which field holds a given number therefore means scanning
     * the whole list.
     */
    static public final int transparent = 0x7F0500A3;
    static public final int white = 0x7F0500AC;
    static public final int black = 0x7F05002B;
    static public final int darkGray = 0x7F050048;
    static public final int gray = 0x7F05005C;
    static public final int sideListGray = 0x7F050099;
    static public final int offwhite = 0x7F050080;
    static public final int lightGray = 0x7F050062;
    static public final int blue = 0x7F05002C;
    static public final int headerBlue = 0x7F05005D;
    /**
     * Names mix camelCase (darkGray, headerBlue) and snake_case (selected_color, selected_green),
     * and callers must use each spelling exactly as declared.
     */
    static public final int selected_color = 0x7F050097;
    static public final int selected_green = 0x7F050098;
    static public final int highlight_button_color = 0x7F05005E;
    /**
     * In this run the values rise in the alphabetical order of the names: button_color 0x35,
     * button_color_active 0x36, button_color_black 0x37, button_color_green 0x38,
     * button_color_light_blue 0x39, button_color_white 0x3A, button_material_dark 0x3B and
     * button_material_light 0x3C. The source lines list them in a different order.
     */
    static public final int button_color_active = 0x7F050036;
    static public final int button_color = 0x7F050035;
    static public final int button_color_white = 0x7F05003A;
    static public final int button_material_light = 0x7F05003C;
    static public final int button_material_dark = 0x7F05003B;
    static public final int button_color_black = 0x7F050037;
    static public final int button_color_light_blue = 0x7F050039;
    static public final int button_color_green = 0x7F050038;
    static public final int title_color = 0x7F0500A0;
    static public final int ic_launcher_background = 0x7F050061;
    /**
     * material_dteal_200 (0x71) is a separate field from material_deep_teal_200 (0x6F). Its value
     * comes right after material_deep_teal_500 (0x70), matching the alphabetical position of its
     * name.
     */
    static public final int material_dteal_200 = 0x7F050071;
    /**
     * Paired dark and light names sit one value apart with dark first: tooltip_background_dark is
     * 0xA1 and tooltip_background_light is 0xA2. primary_text_default_material_dark 0x88 and its
     * light twin 0x89 follow the same pattern.
     */
    static public final int tooltip_background_dark = 0x7F0500A1;
    static public final int tooltip_background_light = 0x7F0500A2;
    /**
     * The grey spelling and the gray spelling name different fields: material_grey_800 is 0x7A
     * while material_gray_800 is 0x74. Choosing the wrong spelling compiles but yields another
     * value.
     */
    static public final int material_grey_100 = 0x7F050076;
    static public final int material_grey_300 = 0x7F050077;
    static public final int material_grey_50 = 0x7F050078;
    static public final int material_grey_600 = 0x7F050079;
    static public final int material_grey_800 = 0x7F05007A;
    static public final int material_grey_850 = 0x7F05007B;
    static public final int material_grey_900 = 0x7F05007C;
    static public final int primary_text_default_material_dark = 0x7F050088;
    static public final int secondary_text_default_material_dark = 0x7F050092;
    static public final int primary_text_default_material_light = 0x7F050089;
    static public final int secondary_text_default_material_light = 0x7F050093;
    static public final int material_blue_900 = 0x7F050068;
    static public final int material_blue_500 = 0x7F050065;
    static public final int material_blue_800 = 0x7F050067;
    static public final int material_blue_300 = 0x7F050064;
    static public final int material_blue_grey_800 = 0x7F05006C;
    static public final int material_blue_grey_900 = 0x7F05006D;
    static public final int material_blue_grey_950 = 0x7F05006E;
    static public final int material_blue_grey_500 = 0x7F05006A;
    static public final int secondary_text_disabled_material_dark = 0x7F050094;
    static public final int secondary_text_disabled_material_light = 0x7F050095;
    static public final int highlighted_text_material_light = 0x7F050060;
    static public final int highlighted_text_material_dark = 0x7F05005F;
    static public final int foreground_material_dark = 0x7F05005A;
    static public final int primary_material_light = 0x7F050087;
    static public final int foreground_material_light = 0x7F05005B;
    static public final int ripple_material_dark = 0x7F05008D;
    static public final int ripple_material_light = 0x7F05008E;
    static public final int switch_thumb_normal_material_dark = 0x7F05009E;
    static public final int switch_thumb_normal_material_light = 0x7F05009F;
    static public final int dim_foreground_material_dark = 0x7F050056;
    static public final int switch_thumb_disabled_material_dark = 0x7F05009A;
    static public final int prim_text_material_light = 0x7F050082;
    static public final int dim_foreground_disabled_material_dark = 0x7F050053;
    static public final int dim_foreground_material_light = 0x7F050057;
    static public final int switch_thumb_disabled_material_light = 0x7F05009B;
    static public final int dim_foreground_disabled_material_light = 0x7F050054;
    static public final int sec_text_material_dark = 0x7F05008F;
    static public final int secondary_inverse_color = 0x7F050091;
    static public final int primary_dark_material_dark = 0x7F050083;
    static public final int switch_thumb_material_light = 0x7F05009D;
    static public final int switch_thumb_material_dark = 0x7F05009C;
    static public final int primary_inverse_color = 0x7F050085;
    /**
     * The default_*_indicator fields form one run of values spread through the file: circle fill,
     * page and stroke at 0x49 to 0x4B, line selected and unselected at 0x4C and 0x4D, title
     * footer, selected and text at 0x4E to 0x50, and underline selected at 0x51.
     */
    static public final int default_underline_indicator_selected_color = 0x7F050051;
    static public final int accent_material_dark = 0x7F050022;
    static public final int prim_text_material_dark = 0x7F050081;
    static public final int default_line_indicator_selected_color = 0x7F05004C;
    static public final int notification_action_color_filter = 0x7F05007D;
    static public final int material_gray_500 = 0x7F050072;
    static public final int accent_material_light = 0x7F050023;
    static public final int bright_foreground_material_light = 0x7F050034;
    static public final int notification_material_background_media_default_color = 0x7F05007F;
    static public final int default_title_indicator_selected_color = 0x7F05004F;
    /**
     * The eight vpi__ fields are scattered across the file but take the consecutive values 0xA4 to
     * 0xAB. The order is background, then disabled, then plain, then inverse, with dark before
     * light in each pair.
     */
    static public final int vpi__bright_foreground_inverse_holo_dark = 0x7F0500AA;
    static public final int vpi__bright_foreground_holo_dark = 0x7F0500A8;
    static public final int bright_foreground_disabled_material_light = 0x7F05002F;
    static public final int background_floating_material_dark = 0x7F050026;
    static public final int default_circle_indicator_page_color = 0x7F05004A;
    static public final int material_blue_grey_700 = 0x7F05006B;
    static public final int background_floating_material_light = 0x7F050027;
    static public final int afc_border_line_dark = 0x7F050025;
    static public final int default_title_indicator_footer_color = 0x7F05004E;
    static public final int error_color_material_dark = 0x7F050058;
    static public final int abc_secondary_text_material_dark = 0x7F050010;
    static public final int primary_text_holo_dark = 0x7F05008C;
    static public final int abc_secondary_text_material_light = 0x7F050011;
    static public final int dim_foreground_holo_dark = 0x7F050055;
    static public final int abc_primary_text_material_light = 0x7F05000B;
    static public final int primary_text_disabled_material_light = 0x7F05008B;
    static public final int abc_primary_text_material_dark = 0x7F05000A;
    static public final int notification_icon_bg_color = 0x7F05007E;
    static public final int abc_primary_text_disable_only_material_dark = 0x7F050008;
    static public final int abc_input_method_navigation_guard = 0x7F050007;
    static public final int bright_foreground_material_dark = 0x7F050033;
    static public final int default_line_indicator_unselected_color = 0x7F05004D;
    static public final int abc_hint_foreground_material_dark = 0x7F050005;
    static public final int bright_foreground_disabled_holo_dark = 0x7F05002D;
    static public final int default_circle_indicator_stroke_color = 0x7F05004B;
    static public final int vpi__bright_foreground_disabled_holo_dark = 0x7F0500A6;
    static public final int primary_text_disabled_material_dark = 0x7F05008A;
    static public final int error_color_material_light = 0x7F050059;
    static public final int vpi__bright_foreground_inverse_holo_light = 0x7F0500AB;
    static public final int default_circle_indicator_fill_color = 0x7F050049;
    static public final int vpi__bright_foreground_holo_light = 0x7F0500A9;
    static public final int bright_foreground_inverse_material_light = 0x7F050032;
    static public final int background_material_dark = 0x7F050029;
    /**
     * abc_background_cache_hint_selector_material_dark holds 0x7F050000, the lowest value in this
     * class.
     */
    static public final int abc_background_cache_hint_selector_material_dark = 0x7F050000;
    static public final int abc_background_cache_hint_selector_material_light = 0x7F050001;
    static public final int abc_btn_colored_borderless_text_material = 0x7F050002;
    static public final int abc_btn_colored_text_material = 0x7F050003;
    static public final int abc_color_highlight_material = 0x7F050004;
    static public final int abc_hint_foreground_material_light = 0x7F050006;
    static public final int abc_primary_text_disable_only_material_light = 0x7F050009;
    static public final int abc_search_url_text = 0x7F05000C;
    static public final int abc_search_url_text_normal = 0x7F05000D;
    static public final int abc_search_url_text_pressed = 0x7F05000E;
    static public final int abc_search_url_text_selected = 0x7F05000F;
    /**
     * The six abc_tint_* fields take consecutive values 0x12 to 0x17, in name order.
     */
    static public final int abc_tint_btn_checkable = 0x7F050012;
    static public final int abc_tint_default = 0x7F050013;
    static public final int abc_tint_edittext = 0x7F050014;
    static public final int abc_tint_seek_thumb = 0x7F050015;
    static public final int abc_tint_spinner = 0x7F050016;
    static public final int abc_tint_switch_track = 0x7F050017;
    /**
     * The ten abs__ fields take consecutive values 0x18 to 0x21, in dark and light pairs. For
     * example, abs__background_holo_dark is 0x18 and abs__background_holo_light is 0x19.
     */
    static public final int abs__background_holo_dark = 0x7F050018;
    static public final int abs__background_holo_light = 0x7F050019;
    static public final int abs__bright_foreground_disabled_holo_dark = 0x7F05001A;
    static public final int abs__bright_foreground_disabled_holo_light = 0x7F05001B;
    static public final int abs__bright_foreground_holo_dark = 0x7F05001C;
    static public final int abs__bright_foreground_holo_light = 0x7F05001D;
    static public final int abs__primary_text_disable_only_holo_dark = 0x7F05001E;
    static public final int abs__primary_text_disable_only_holo_light = 0x7F05001F;
    static public final int abs__primary_text_holo_dark = 0x7F050020;
    static public final int abs__primary_text_holo_light = 0x7F050021;
    static public final int action_bar_color = 0x7F050024;
    static public final int background_holo_light = 0x7F050028;
    static public final int background_material_light = 0x7F05002A;
    static public final int bright_foreground_disabled_material_dark = 0x7F05002E;
    static public final int bright_foreground_holo_dark = 0x7F050030;
    static public final int bright_foreground_inverse_material_dark = 0x7F050031;
    /**
     * These eleven common_google_signin_btn_* fields take consecutive values 0x3D to 0x47. The
     * dark group comes before the light group, and common_google_signin_btn_tint ends the run at
     * 0x47.
     */
    static public final int common_google_signin_btn_text_dark = 0x7F05003D;
    static public final int common_google_signin_btn_text_dark_default = 0x7F05003E;
    static public final int common_google_signin_btn_text_dark_disabled = 0x7F05003F;
    static public final int common_google_signin_btn_text_dark_focused = 0x7F050040;
    static public final int common_google_signin_btn_text_dark_pressed = 0x7F050041;
    static public final int common_google_signin_btn_text_light = 0x7F050042;
    static public final int common_google_signin_btn_text_light_default = 0x7F050043;
    static public final int common_google_signin_btn_text_light_disabled = 0x7F050044;
    static public final int common_google_signin_btn_text_light_focused = 0x7F050045;
    static public final int common_google_signin_btn_text_light_pressed = 0x7F050046;
    static public final int common_google_signin_btn_tint = 0x7F050047;
    static public final int default_title_indicator_text_color = 0x7F050050;
    static public final int dim_foreground_disabled_holo_dark = 0x7F050052;
    static public final int material_blue_100 = 0x7F050063;
    static public final int material_blue_700 = 0x7F050066;
    static public final int material_blue_accent_400 = 0x7F050069;
    static public final int material_deep_teal_200 = 0x7F05006F;
    static public final int material_deep_teal_500 = 0x7F050070;
    static public final int material_gray_700 = 0x7F050073;
    static public final int material_gray_800 = 0x7F050074;
    static public final int material_gray_900 = 0x7F050075;
    static public final int primary_dark_material_light = 0x7F050084;
    static public final int primary_material_dark = 0x7F050086;
    static public final int sec_text_material_light = 0x7F050090;
    static public final int secondary_text_holo_dark = 0x7F050096;
    static public final int vpi__background_holo_dark = 0x7F0500A4;
    static public final int vpi__background_holo_light = 0x7F0500A5;
    /**
     * This last field is not the highest value; white holds that at 0x7F0500AC.
     */
    static public final int vpi__bright_foreground_disabled_holo_light = 0x7F0500A7;
}
