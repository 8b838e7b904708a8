/*
 * Holds a flat table of named int constants. Every value shares the upper half 0x7f07, and read in
 * declaration order the values rise strictly from 0x7f07001c to 0x7f07022f, so no two fields share
 * a value. Most fields are constant variables initialised where they are declared. Twenty are
 * blank finals that get their values only in the static block at the end, which changes how code
 * outside the class sees them.
 */
package group.pals.android.lib.ui.filechooser;

/**
 * The class is final and has no methods or instance fields. Because it declares no constructor,
 * Java supplies a public no-argument one, but an instance adds nothing beyond the static fields.
 */
public final class DrawableRes {
	/**
	 * A field initialised with a literal is a compile-time constant. Javac copies its value into
	 * each class that reads it, and the field can serve as a switch case label or an annotation
	 * argument. A changed value here does not reach callers that were already compiled until they
	 * are rebuilt too.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha = 0x7f07001c;
	public static final int abc_action_bar_item_background_material = 0x7f07001d;
	public static final int abc_btn_borderless_material = 0x7f07001e;
	public static final int abc_btn_check_material = 0x7f07001f;
	public static final int abc_btn_check_material_anim = 0x7f070020;
	public static final int abc_btn_check_to_on_mtrl_000 = 0x7f070021;
	public static final int abc_btn_check_to_on_mtrl_015 = 0x7f070022;
	public static final int abc_btn_colored_material = 0x7f070023;
	public static final int abc_btn_default_mtrl_shape = 0x7f070024;
	public static final int abc_btn_radio_material = 0x7f070025;
	public static final int abc_btn_radio_material_anim = 0x7f070026;
	public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f070027;
	public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f070028;
	public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f070029;
	public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f07002a;
	public static final int abc_cab_background_internal_bg = 0x7f07002b;
	public static final int abc_cab_background_top_material = 0x7f07002c;
	public static final int abc_cab_background_top_mtrl_alpha = 0x7f07002d;
	public static final int abc_control_background_material = 0x7f07002e;
	public static final int abc_dialog_material_background = 0x7f07002f;
	public static final int abc_edit_text_material = 0x7f070030;
	public static final int abc_ic_ab_back_material = 0x7f070031;
	public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f070032;
	/**
	 * Declaration order follows the values. Here 0x7f070032 is followed by 0x7f070035, and no
	 * field in the class holds either of the two values in between.
	 */
	public static final int abc_ic_clear_material = 0x7f070035;
	public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f070036;
	public static final int abc_ic_go_search_api_material = 0x7f070037;
	public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f070038;
	public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f070039;
	public static final int abc_ic_menu_overflow_material = 0x7f07003a;
	public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f07003b;
	public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f07003c;
	public static final int abc_ic_menu_share_mtrl_alpha = 0x7f07003d;
	public static final int abc_ic_search_api_material = 0x7f07003e;
	public static final int abc_ic_star_black_16dp = 0x7f07003f;
	public static final int abc_ic_star_black_36dp = 0x7f070040;
	public static final int abc_ic_star_black_48dp = 0x7f070041;
	public static final int abc_ic_star_half_black_16dp = 0x7f070042;
	public static final int abc_ic_star_half_black_36dp = 0x7f070043;
	public static final int abc_ic_star_half_black_48dp = 0x7f070044;
	public static final int abc_ic_voice_search_api_material = 0x7f070045;
	public static final int abc_item_background_holo_dark = 0x7f070046;
	public static final int abc_item_background_holo_light = 0x7f070047;
	public static final int abc_list_divider_material = 0x7f070048;
	public static final int abc_list_divider_mtrl_alpha = 0x7f070049;
	public static final int abc_list_focused_holo = 0x7f07004a;
	public static final int abc_list_longpressed_holo = 0x7f07004b;
	public static final int abc_list_pressed_holo_dark = 0x7f07004c;
	public static final int abc_list_pressed_holo_light = 0x7f07004d;
	public static final int abc_list_selector_background_transition_holo_dark = 0x7f07004e;
	public static final int abc_list_selector_background_transition_holo_light = 0x7f07004f;
	public static final int abc_list_selector_disabled_holo_dark = 0x7f070050;
	public static final int abc_list_selector_disabled_holo_light = 0x7f070051;
	public static final int abc_list_selector_holo_dark = 0x7f070052;
	public static final int abc_list_selector_holo_light = 0x7f070053;
	public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f070054;
	public static final int abc_popup_background_mtrl_mult = 0x7f070055;
	public static final int abc_ratingbar_indicator_material = 0x7f070056;
	public static final int abc_ratingbar_material = 0x7f070057;
	public static final int abc_ratingbar_small_material = 0x7f070058;
	public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f070059;
	public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f07005a;
	public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f07005b;
	public static final int abc_scrubber_primary_mtrl_alpha = 0x7f07005c;
	public static final int abc_scrubber_track_mtrl_alpha = 0x7f07005d;
	public static final int abc_seekbar_thumb_material = 0x7f07005e;
	public static final int abc_seekbar_tick_mark_material = 0x7f07005f;
	public static final int abc_seekbar_track_material = 0x7f070060;
	public static final int abc_spinner_mtrl_am_alpha = 0x7f070061;
	public static final int abc_spinner_textfield_background_material = 0x7f070062;
	public static final int abc_switch_thumb_material = 0x7f070063;
	public static final int abc_switch_track_mtrl_alpha = 0x7f070064;
	public static final int abc_tab_indicator_material = 0x7f070065;
	public static final int abc_tab_indicator_mtrl_alpha = 0x7f070066;
	public static final int abc_text_cursor_material = 0x7f070067;
	public static final int abc_text_select_handle_left_mtrl_dark = 0x7f070068;
	public static final int abc_text_select_handle_left_mtrl_light = 0x7f070069;
	public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f07006a;
	public static final int abc_text_select_handle_middle_mtrl_light = 0x7f07006b;
	public static final int abc_text_select_handle_right_mtrl_dark = 0x7f07006c;
	public static final int abc_text_select_handle_right_mtrl_light = 0x7f07006d;
	public static final int abc_textfield_activated_mtrl_alpha = 0x7f07006e;
	public static final int abc_textfield_default_mtrl_alpha = 0x7f07006f;
	public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f070070;
	public static final int abc_textfield_search_default_mtrl_alpha = 0x7f070071;
	public static final int abc_textfield_search_material = 0x7f070072;
	public static final int abc_vector_test = 0x7f070073;
	/**
	 * With no initialiser, this blank final is not a constant variable. Callers read it at run
	 * time instead of inlining it, it becomes set only when the static block runs during class
	 * initialisation, and it cannot be a switch case label. Its value, 0x7f070075, still falls in
	 * ascending order between abc_vector_test and afc_button_location_dark_pressed.
	 */
	public static final int abs__ab_transparent_dark_holo;
	public static final int afc_button_location_dark_pressed = 0x7f070089;
	public static final int afc_button_navi_left = 0x7f07008a;
	public static final int afc_button_navi_left_disabled = 0x7f07008b;
	public static final int afc_button_navi_right = 0x7f07008c;
	public static final int afc_button_navi_right_disabled = 0x7f07008d;
	public static final int afc_button_ok_saveas = 0x7f07008e;
	public static final int afc_button_ok_saveas_pressed = 0x7f07008f;
	public static final int afc_context_menu_item_divider = 0x7f070090;
	/**
	 * afc_file, its five afc_file_ variants and afc_folder are blank finals. The static block
	 * gives them the consecutive values 0x7f070091 through 0x7f070097 in the order listed. For
	 * example, afc_file_audio minus afc_file is 0x7f070092 - 0x7f070091 = 1.
	 */
	public static final int afc_file;
	public static final int afc_file_audio;
	public static final int afc_file_compressed;
	public static final int afc_file_image;
	public static final int afc_file_plain_text;
	public static final int afc_file_video;
	public static final int afc_folder;
	/**
	 * From here, literal constants and blank finals alternate. afc_ic_menu_dropbox is 0x7f070098,
	 * the blank afc_ic_menu_gridview gets 0x7f070099 later, and afc_ic_menu_home is 0x7f07009a.
	 * The ascending order holds only when the static block's values are counted too.
	 */
	public static final int afc_ic_menu_dropbox = 0x7f070098;
	public static final int afc_ic_menu_gridview;
	public static final int afc_ic_menu_home = 0x7f07009a;
	public static final int afc_ic_menu_listview;
	public static final int afc_ic_menu_local = 0x7f07009c;
	public static final int afc_ic_menu_reload = 0x7f07009d;
	public static final int afc_ic_menu_search = 0x7f07009e;
	/**
	 * The static block assigns these six fields 0x7f07009f through 0x7f0700a4 in the order shown.
	 * Each asc field is one below its desc partner for date, name and size.
	 */
	public static final int afc_ic_menu_sort_by_date_asc;
	public static final int afc_ic_menu_sort_by_date_desc;
	public static final int afc_ic_menu_sort_by_name_asc;
	public static final int afc_ic_menu_sort_by_name_desc;
	public static final int afc_ic_menu_sort_by_size_asc;
	public static final int afc_ic_menu_sort_by_size_desc;
	/**
	 * afc_ic_storage at 0x7f0700a5 sits between the last sort field and the blank afc_mbs, which
	 * gets 0x7f0700a6.
	 */
	public static final int afc_ic_storage = 0x7f0700a5;
	public static final int afc_mbs;
	public static final int afc_pdf;
	public static final int afc_selector_button_location_dark = 0x7f0700a8;
	public static final int afc_selector_button_navi_left = 0x7f0700a9;
	public static final int afc_selector_button_navi_right = 0x7f0700aa;
	public static final int afc_selector_button_ok_saveas;
	public static final int afc_view_locations_divider_dark = 0x7f0700ac;
	/**
	 * The values jump here from 0x7f0700ac to 0x7f07012f. The eight btn_ fields then run without a
	 * gap up to 0x7f070136.
	 */
	public static final int btn_checkbox_checked_mtrl = 0x7f07012f;
	public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f070130;
	public static final int btn_checkbox_unchecked_mtrl = 0x7f070131;
	public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f070132;
	public static final int btn_radio_off_mtrl = 0x7f070133;
	public static final int btn_radio_off_to_on_mtrl_animation = 0x7f070134;
	public static final int btn_radio_on_mtrl = 0x7f070135;
	public static final int btn_radio_on_to_off_mtrl_animation = 0x7f070136;
	/**
	 * clear_button gets 0x7f07013d in the static block and is the last blank final in declaration
	 * order. Its neighbours are clear_disabled at 0x7f07013e and clear_light at 0x7f070140, and no
	 * field holds 0x7f07013f.
	 */
	public static final int clear_button;
	public static final int clear_disabled = 0x7f07013e;
	public static final int clear_light = 0x7f070140;
	public static final int clear_light_button = 0x7f070141;
	public static final int clear_light_disabled = 0x7f070142;
	public static final int clear_normal = 0x7f070143;
	public static final int cloud_button = 0x7f070145;
	/**
	 * The common_ fields run without a gap from 0x7f070147 to 0x7f070159. Each plain, focused,
	 * normal and normal_background entry is one above the previous one.
	 */
	public static final int common_full_open_on_phone = 0x7f070147;
	public static final int common_google_signin_btn_icon_dark = 0x7f070148;
	public static final int common_google_signin_btn_icon_dark_focused = 0x7f070149;
	public static final int common_google_signin_btn_icon_dark_normal = 0x7f07014a;
	public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f07014b;
	public static final int common_google_signin_btn_icon_disabled = 0x7f07014c;
	public static final int common_google_signin_btn_icon_light = 0x7f07014d;
	public static final int common_google_signin_btn_icon_light_focused = 0x7f07014e;
	public static final int common_google_signin_btn_icon_light_normal = 0x7f07014f;
	public static final int common_google_signin_btn_icon_light_normal_background = 0x7f070150;
	public static final int common_google_signin_btn_text_dark = 0x7f070151;
	public static final int common_google_signin_btn_text_dark_focused = 0x7f070152;
	public static final int common_google_signin_btn_text_dark_normal = 0x7f070153;
	public static final int common_google_signin_btn_text_dark_normal_background = 0x7f070154;
	public static final int common_google_signin_btn_text_disabled = 0x7f070155;
	public static final int common_google_signin_btn_text_light = 0x7f070156;
	public static final int common_google_signin_btn_text_light_focused = 0x7f070157;
	public static final int common_google_signin_btn_text_light_normal = 0x7f070158;
	public static final int common_google_signin_btn_text_light_normal_background = 0x7f070159;
	/**
	 * From here the values are spaced more widely. For instance, drive is 0x7f070168 and
	 * googleg_disabled_color_18 is 0x7f07017e, a step of 0x16, or 22.
	 */
	public static final int drive = 0x7f070168;
	public static final int googleg_disabled_color_18 = 0x7f07017e;
	public static final int googleg_standard_color_18 = 0x7f07017f;
	/**
	 * These twelve notification and notify fields take the consecutive values 0x7f0701b8 through
	 * 0x7f0701c3.
	 */
	public static final int notification_action_background = 0x7f0701b8;
	public static final int notification_bg = 0x7f0701b9;
	public static final int notification_bg_low = 0x7f0701ba;
	public static final int notification_bg_low_normal = 0x7f0701bb;
	public static final int notification_bg_low_pressed = 0x7f0701bc;
	public static final int notification_bg_normal = 0x7f0701bd;
	public static final int notification_bg_normal_pressed = 0x7f0701be;
	public static final int notification_icon_background = 0x7f0701bf;
	public static final int notification_template_icon_bg = 0x7f0701c0;
	public static final int notification_template_icon_low_bg = 0x7f0701c1;
	public static final int notification_tile_bg = 0x7f0701c2;
	public static final int notify_panel_notification_icon_bg = 0x7f0701c3;
	public static final int one_drive = 0x7f0701c6;
	/**
	 * sd_card_access at 0x7f0701fa and the two tooltip_frame fields at 0x7f07022e and 0x7f07022f
	 * end the table. tooltip_frame_light holds the largest value in the class.
	 */
	public static final int sd_card_access = 0x7f0701fa;
	public static final int tooltip_frame_dark = 0x7f07022e;
	public static final int tooltip_frame_light = 0x7f07022f;

	static {
		// Runs once, when the class is initialised. Java requires each blank final above to be
		// definitely assigned exactly once here. Dropping a line, assigning a field twice, or also
		// giving one of these fields an initialiser at its declaration is a compile error.
		abs__ab_transparent_dark_holo = 0x7f070075;
		afc_file = 0x7f070091;
		afc_file_audio = 0x7f070092;
		afc_file_compressed = 0x7f070093;
		afc_file_image = 0x7f070094;
		afc_file_plain_text = 0x7f070095;
		afc_file_video = 0x7f070096;
		afc_folder = 0x7f070097;
		afc_ic_menu_gridview = 0x7f070099;
		afc_ic_menu_listview = 0x7f07009b;
		afc_ic_menu_sort_by_date_asc = 0x7f07009f;
		afc_ic_menu_sort_by_date_desc = 0x7f0700a0;
		afc_ic_menu_sort_by_name_asc = 0x7f0700a1;
		afc_ic_menu_sort_by_name_desc = 0x7f0700a2;
		afc_ic_menu_sort_by_size_asc = 0x7f0700a3;
		afc_ic_menu_sort_by_size_desc = 0x7f0700a4;
		afc_mbs = 0x7f0700a6;
		afc_pdf = 0x7f0700a7;
		afc_selector_button_ok_saveas = 0x7f0700ab;
		// This is the block's last assignment. Like every other one it stores a literal, so
		// nothing in the block can throw during class initialisation.
		clear_button = 0x7f07013d;
	}
}
