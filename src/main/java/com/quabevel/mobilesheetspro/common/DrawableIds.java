/*
 * Copies a list of drawable resource IDs from the generated R.drawable class into public static
 * final int fields of this class, each named exactly like the R.drawable field it reads, so
 * reading DrawableIds.x gives the same int as R.drawable.x. The class has no methods and no
 * mutable state, so callers need no particular call order. Values travel one way: from R.drawable
 * into these fields when the class is initialized, then out to any code that reads them. No field
 * depends on another field of this class.
 */
package com.quabevel.mobilesheetspro.common;

/**
 * The class is final and declares only static fields, so its whole contract is the set of names
 * and the values they copy. R has no import and no qualifier, and no nested type of that name
 * exists here, so Java resolves it to the R class of the package
 * com.quabevel.mobilesheetspro.common. Moving this file to another package stops every right-hand
 * side from compiling until an import for that R is added.
 */
public final class DrawableIds {
	/**
	 * The entries run in character-code order of their names. Digits (codes 48 to 57) sort before
	 * underscore (95), and underscore sorts before every lowercase letter (97 to 122). This first
	 * entry shows it: a_b_repeat_button and ab_add agree on 'a', then '_' (95) is lower than 'b'
	 * (98), so a_b_repeat_button comes first. That order lets a maintainer find a name, or the
	 * place for a new one, by scanning down the list.
	 */
	public static final int a_b_repeat_button				= R.drawable.a_b_repeat_button;
	/**
	 * Whether this field is a compile-time constant depends on R.drawable, not on this line. If
	 * R.drawable.ab_add is itself a static final int with a constant initializer, Java treats
	 * ab_add here as a constant variable too and copies its number into every class that reads it,
	 * so a changed ID reaches callers only after they are recompiled. If the R field is not such a
	 * constant, the value is read at run time while DrawableIds is being initialized.
	 */
	public static final int ab_add							= R.drawable.ab_add;
	/**
	 * The same distinction decides where these names may appear. A switch case label needs a
	 * constant expression, so case DrawableIds.ab_batch: compiles only when the matching
	 * R.drawable field is a constant variable. Otherwise callers must compare with if and ==,
	 * which works in both situations.
	 */
	public static final int ab_batch						= R.drawable.ab_batch;
	public static final int ab_batch_audio					= R.drawable.ab_batch_audio;
	public static final int ab_check						= R.drawable.ab_check;	
	/**
	 * The number held here is assigned by the Android resource build, not chosen in this file, and
	 * it can change whenever drawables are added, removed or renamed. Storing it in preferences, a
	 * database or a file and reading it back after an update can point at a different image or at
	 * none. Persisting the resource name instead, and resolving it again after loading, avoids
	 * that.
	 */
	public static final int ab_connect						= R.drawable.ab_connect;
	/**
	 * Android reserves 0 as the null resource ID (Resources.ID_NULL), and a generated R field
	 * never holds it, so no field in this class is 0. Callers that need a marker for no image
	 * alongside these values can use 0 without colliding with any entry. Because the fields are
	 * primitive ints, null is never a possible value.
	 */
	public static final int ab_connect_devices				= R.drawable.ab_connect_devices;
	/**
	 * The resource build gives each R.drawable field its own ID, and every line here reads the R
	 * field of its own name. So two fields of this class never share a value, and scanning these
	 * fields for one equal to a given int finds at most one match.
	 */
	public static final int ab_copy							= R.drawable.ab_copy;	
	/**
	 * A line here fails to compile as soon as its drawable file is deleted or renamed, because
	 * R.drawable no longer has a field of that name; the entry must be removed or renamed along
	 * with the file. Adding a drawable breaks nothing, but it stays unreachable through this class
	 * until a line for it is written here in its sorted place.
	 */
	public static final int ab_delete						= R.drawable.ab_delete;
	public static final int ab_drive                        = R.drawable.ab_drive;
	public static final int ab_dropbox						= R.drawable.ab_dropbox;
	/**
	 * Each name on the left stays identical to the one on the right. Drawable file names may use
	 * only lowercase letters, digits and underscores and must form a valid Java identifier, so
	 * every field name here is a legal Java name without any change. A drawable whose file name
	 * broke those rules would fail in the resource build before this line is ever compiled.
	 */
	public static final int ab_edit							= R.drawable.ab_edit;			
	public static final int ab_export						= R.drawable.ab_export;
	/**
	 * Java runs class initialization under a lock that makes other threads wait until it finishes,
	 * and every field here is final. So any thread that reads one of these fields after
	 * DrawableIds is initialized sees the assigned ID, not the default 0.
	 */
	public static final int ab_import						= R.drawable.ab_import;
	/**
	 * When one name is a prefix of another, the shorter comes first. ab_import matches the first
	 * nine characters of ab_import_index and then runs out, so it precedes it. The same rule
	 * places ab_batch before ab_batch_audio and ab_connect before ab_connect_devices.
	 */
	public static final int ab_import_index					= R.drawable.ab_import_index;
	public static final int ab_manual						= R.drawable.ab_manual;
	public static final int ab_overflow						= R.drawable.ab_overflow;
	public static final int ab_placeholder					= R.drawable.ab_placeholder;
	public static final int ab_print						= R.drawable.ab_print;	
	public static final int ab_rename						= R.drawable.ab_rename;
	public static final int ab_scroll_left					= R.drawable.ab_scroll_left;
	public static final int ab_scroll_right					= R.drawable.ab_scroll_right;
	/**
	 * ab_scroll_right and ab_sd_card first differ at their fifth character, 'c' (99) against 'd'
	 * (100), so every ab_scroll entry sits above ab_sd_card. Once a difference is found, length
	 * and later characters play no part.
	 */
	public static final int ab_sd_card						= R.drawable.ab_sd_card;
	public static final int ab_settings						= R.drawable.ab_settings;
	public static final int ab_share						= R.drawable.ab_share;	
	public static final int ab_sync_library					= R.drawable.ab_sync_library;
	public static final int ab_toggle_filters				= R.drawable.ab_toggle_filters;
	public static final int ab_voice						= R.drawable.ab_voice;
	/**
	 * The ab_ entries end here because abc_ sorts after them. After the shared 'ab', the
	 * underscore of ab_voice (95) is lower than the 'c' of abc_ab_share_pack_mtrl_alpha (99).
	 * Entries that share a prefix stay together only as a result of this ordering; the class has
	 * no other grouping.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha	= R.drawable.abc_ab_share_pack_mtrl_alpha;
	public static final int abc_action_bar_item_background_material	= R.drawable.abc_action_bar_item_background_material;
	public static final int abc_btn_borderless_material		= R.drawable.abc_btn_borderless_material;
	public static final int abc_btn_check_material			= R.drawable.abc_btn_check_material;
	public static final int abc_btn_check_material_anim		= R.drawable.abc_btn_check_material_anim;
	/**
	 * Numeric suffixes sort digit by digit, not by value. mtrl_000 comes before mtrl_015 because
	 * their second digits are '0' (48) and '1' (49). The fixed three-digit width keeps this order
	 * equal to numeric order; without zero padding a suffix 15 would land before 5, since '1' (49)
	 * is lower than '5' (53).
	 */
	public static final int abc_btn_check_to_on_mtrl_000	= R.drawable.abc_btn_check_to_on_mtrl_000;
	public static final int abc_btn_check_to_on_mtrl_015	= R.drawable.abc_btn_check_to_on_mtrl_015;
	public static final int abc_btn_colored_material		= R.drawable.abc_btn_colored_material;
	public static final int abc_btn_default_mtrl_shape		= R.drawable.abc_btn_default_mtrl_shape;
	public static final int abc_btn_radio_material			= R.drawable.abc_btn_radio_material;
	public static final int abc_btn_radio_material_anim		= R.drawable.abc_btn_radio_material_anim;
	public static final int abc_btn_radio_to_on_mtrl_000	= R.drawable.abc_btn_radio_to_on_mtrl_000;
	public static final int abc_btn_radio_to_on_mtrl_015	= R.drawable.abc_btn_radio_to_on_mtrl_015;
	/**
	 * The five-digit suffixes compare the same way. 00001 and 00012 agree on their first three
	 * digits, and at the fourth, '0' (48) is lower than '1' (49), so the 00001 entry goes above
	 * the 00012 entry.
	 */
	public static final int abc_btn_switch_to_on_mtrl_00001	= R.drawable.abc_btn_switch_to_on_mtrl_00001;
	public static final int abc_btn_switch_to_on_mtrl_00012	= R.drawable.abc_btn_switch_to_on_mtrl_00012;
	public static final int abc_cab_background_internal_bg	= R.drawable.abc_cab_background_internal_bg;
	public static final int abc_cab_background_top_material	= R.drawable.abc_cab_background_top_material;
	public static final int abc_cab_background_top_mtrl_alpha	= R.drawable.abc_cab_background_top_mtrl_alpha;
	public static final int abc_control_background_material	= R.drawable.abc_control_background_material;
	public static final int abc_dialog_material_background	= R.drawable.abc_dialog_material_background;
	public static final int abc_edit_text_material			= R.drawable.abc_edit_text_material;
	public static final int abc_ic_ab_back_material			= R.drawable.abc_ic_ab_back_material;
	public static final int abc_ic_arrow_drop_right_black_24dp	= R.drawable.abc_ic_arrow_drop_right_black_24dp;
	public static final int abc_ic_cab_done_holo_dark		= R.drawable.abc_ic_cab_done_holo_dark;
	public static final int abc_ic_cab_done_holo_light		= R.drawable.abc_ic_cab_done_holo_light;
	public static final int abc_ic_clear_material			= R.drawable.abc_ic_clear_material;
	public static final int abc_ic_commit_search_api_mtrl_alpha	= R.drawable.abc_ic_commit_search_api_mtrl_alpha;
	public static final int abc_ic_go_search_api_material	= R.drawable.abc_ic_go_search_api_material;
	public static final int abc_ic_menu_copy_mtrl_am_alpha	= R.drawable.abc_ic_menu_copy_mtrl_am_alpha;
	public static final int abc_ic_menu_cut_mtrl_alpha		= R.drawable.abc_ic_menu_cut_mtrl_alpha;
	public static final int abc_ic_menu_overflow_material	= R.drawable.abc_ic_menu_overflow_material;
	public static final int abc_ic_menu_paste_mtrl_am_alpha	= R.drawable.abc_ic_menu_paste_mtrl_am_alpha;
	public static final int abc_ic_menu_selectall_mtrl_alpha	= R.drawable.abc_ic_menu_selectall_mtrl_alpha;
	public static final int abc_ic_menu_share_mtrl_alpha	= R.drawable.abc_ic_menu_share_mtrl_alpha;
	public static final int abc_ic_search_api_material		= R.drawable.abc_ic_search_api_material;
	/**
	 * Size suffixes of equal width order by value. 16dp, 36dp and 48dp differ at their first
	 * digit: '1' (49), '3' (51) and '4' (52). The star_half entries follow all three black sizes
	 * because, at the character after abc_ic_star_, 'b' (98) is lower than 'h' (104).
	 */
	public static final int abc_ic_star_black_16dp			= R.drawable.abc_ic_star_black_16dp;
	public static final int abc_ic_star_black_36dp			= R.drawable.abc_ic_star_black_36dp;
	public static final int abc_ic_star_black_48dp			= R.drawable.abc_ic_star_black_48dp;
	public static final int abc_ic_star_half_black_16dp		= R.drawable.abc_ic_star_half_black_16dp;
	public static final int abc_ic_star_half_black_36dp		= R.drawable.abc_ic_star_half_black_36dp;
	public static final int abc_ic_star_half_black_48dp		= R.drawable.abc_ic_star_half_black_48dp;
	public static final int abc_ic_voice_search_api_material = R.drawable.abc_ic_voice_search_api_material;
	public static final int abc_item_background_holo_dark	= R.drawable.abc_item_background_holo_dark;
	public static final int abc_item_background_holo_light	= R.drawable.abc_item_background_holo_light;
	public static final int abc_list_divider_material		= R.drawable.abc_list_divider_material;
	public static final int abc_list_divider_mtrl_alpha		= R.drawable.abc_list_divider_mtrl_alpha;
	public static final int abc_list_focused_holo			= R.drawable.abc_list_focused_holo;
	public static final int abc_list_longpressed_holo		= R.drawable.abc_list_longpressed_holo;
	public static final int abc_list_pressed_holo_dark		= R.drawable.abc_list_pressed_holo_dark;
	public static final int abc_list_pressed_holo_light		= R.drawable.abc_list_pressed_holo_light;
	public static final int abc_list_selector_background_transition_holo_dark	= R.drawable.abc_list_selector_background_transition_holo_dark;
	public static final int abc_list_selector_background_transition_holo_light	= R.drawable.abc_list_selector_background_transition_holo_light;
	/**
	 * abc_list_selector_disabled_holo_dark sorts before abc_list_selector_holo_dark because, after
	 * the shared abc_list_selector_, 'd' (100) is lower than 'h' (104). The background_transition
	 * pair above it sorts earlier still, since 'b' (98) is lower than both.
	 */
	public static final int abc_list_selector_disabled_holo_dark= R.drawable.abc_list_selector_disabled_holo_dark;
	public static final int abc_list_selector_disabled_holo_light	= R.drawable.abc_list_selector_disabled_holo_light;
	public static final int abc_list_selector_holo_dark		= R.drawable.abc_list_selector_holo_dark;
	public static final int abc_list_selector_holo_light	= R.drawable.abc_list_selector_holo_light;
	public static final int abc_menu_hardkey_panel_mtrl_mult= R.drawable.abc_menu_hardkey_panel_mtrl_mult;
	public static final int abc_popup_background_mtrl_mult	= R.drawable.abc_popup_background_mtrl_mult;
	public static final int abc_ratingbar_indicator_material= R.drawable.abc_ratingbar_indicator_material;
	public static final int abc_ratingbar_material			= R.drawable.abc_ratingbar_material;
	public static final int abc_ratingbar_small_material	= R.drawable.abc_ratingbar_small_material;
	public static final int abc_scrubber_control_off_mtrl_alpha	= R.drawable.abc_scrubber_control_off_mtrl_alpha;
	public static final int abc_scrubber_control_to_pressed_mtrl_000	= R.drawable.abc_scrubber_control_to_pressed_mtrl_000;
	public static final int abc_scrubber_control_to_pressed_mtrl_005	= R.drawable.abc_scrubber_control_to_pressed_mtrl_005;
	public static final int abc_scrubber_primary_mtrl_alpha	= R.drawable.abc_scrubber_primary_mtrl_alpha;
	public static final int abc_scrubber_track_mtrl_alpha	= R.drawable.abc_scrubber_track_mtrl_alpha;
	public static final int abc_seekbar_thumb_material		= R.drawable.abc_seekbar_thumb_material;
	public static final int abc_seekbar_tick_mark_material	= R.drawable.abc_seekbar_tick_mark_material;
	public static final int abc_seekbar_track_material		= R.drawable.abc_seekbar_track_material;
	public static final int abc_spinner_mtrl_am_alpha		= R.drawable.abc_spinner_mtrl_am_alpha;
	public static final int abc_spinner_textfield_background_material	= R.drawable.abc_spinner_textfield_background_material;
	public static final int abc_switch_thumb_material		= R.drawable.abc_switch_thumb_material;
	public static final int abc_switch_track_mtrl_alpha		= R.drawable.abc_switch_track_mtrl_alpha;
	public static final int abc_tab_indicator_material		= R.drawable.abc_tab_indicator_material;
	public static final int abc_tab_indicator_mtrl_alpha	= R.drawable.abc_tab_indicator_mtrl_alpha;
	public static final int abc_text_cursor_material		= R.drawable.abc_text_cursor_material;
	public static final int abc_text_select_handle_left_mtrl_dark	= R.drawable.abc_text_select_handle_left_mtrl_dark;
	public static final int abc_text_select_handle_left_mtrl_light	= R.drawable.abc_text_select_handle_left_mtrl_light;
	public static final int abc_text_select_handle_middle_mtrl_dark	= R.drawable.abc_text_select_handle_middle_mtrl_dark;
	public static final int abc_text_select_handle_middle_mtrl_light= R.drawable.abc_text_select_handle_middle_mtrl_light;
	public static final int abc_text_select_handle_right_mtrl_dark	= R.drawable.abc_text_select_handle_right_mtrl_dark;
	public static final int abc_text_select_handle_right_mtrl_light	= R.drawable.abc_text_select_handle_right_mtrl_light;
	public static final int abc_textfield_activated_mtrl_alpha	= R.drawable.abc_textfield_activated_mtrl_alpha;
	public static final int abc_textfield_default_mtrl_alpha= R.drawable.abc_textfield_default_mtrl_alpha;
	public static final int abc_textfield_search_activated_mtrl_alpha	= R.drawable.abc_textfield_search_activated_mtrl_alpha;
	public static final int abc_textfield_search_default_mtrl_alpha	= R.drawable.abc_textfield_search_default_mtrl_alpha;
	public static final int abc_textfield_search_material	= R.drawable.abc_textfield_search_material;
	public static final int abc_vector_test					= R.drawable.abc_vector_test;
	/**
	 * The abs__ names carry two underscores, and the right-hand side must name the R.drawable
	 * field exactly as generated from the file name, so both sides keep the double underscore.
	 * Changing it on one side only makes the line fail to compile. After abc_vector_test, 'c' (99)
	 * against 's' (115) puts this block next.
	 */
	public static final int abs__ab_stacked_transparent_dark_holo	= R.drawable.abs__ab_stacked_transparent_dark_holo;
	public static final int abs__ab_transparent_dark_holo	= R.drawable.abs__ab_transparent_dark_holo;
	public static final int abs__ic_cab_done_holo_dark		= R.drawable.abs__ic_cab_done_holo_dark;
	public static final int abs__list_divider_holo_dark		= R.drawable.abs__list_divider_holo_dark;
	public static final int abs__list_focused_holo			= R.drawable.abs__list_focused_holo;
	public static final int abs__list_pressed_holo_dark		= R.drawable.abs__list_pressed_holo_dark;
	public static final int abs__tab_indicator_ab_holo		= R.drawable.abs__tab_indicator_ab_holo;
	public static final int abs__tab_selected_focused_holo	= R.drawable.abs__tab_selected_focused_holo;
	public static final int abs__tab_selected_holo			= R.drawable.abs__tab_selected_holo;
	public static final int abs__tab_selected_pressed_holo	= R.drawable.abs__tab_selected_pressed_holo;
	public static final int abs__tab_unselected_pressed_holo= R.drawable.abs__tab_unselected_pressed_holo;
	/**
	 * access_time follows the abs__ block because the second characters compare 'b' (98) with 'c'
	 * (99). Every name that starts with ab therefore sits above this line.
	 */
	public static final int access_time						= R.drawable.access_time;
	public static final int action_item_btn                 = R.drawable.action_item_btn;
	public static final int action_item_selected            = R.drawable.action_item_selected;
	/**
	 * action_item_selected and activated_bkgnd_material share the first four characters 'acti',
	 * then compare 'o' (111) with 'v' (118), which puts activated_bkgnd_material after both
	 * action_item entries.
	 */
	public static final int activated_bkgnd_material = R.drawable.activated_bkgnd_material;
	public static final int add_all_button        = R.drawable.add_all_button;
	public static final int add_blank_button                = R.drawable.add_blank_button;
	public static final int add_button                      = R.drawable.add_button;
	public static final int add_gallery = R.drawable.add_gallery;
	public static final int add_item_button        = R.drawable.add_item_button;
	public static final int add_placeholder_button          = R.drawable.add_placeholder_button;
	/**
	 * After add_placeholder_button, the afc_ block starts because the second characters compare
	 * 'd' (100) with 'f' (102). Inside it, afc_button_navi_left_disabled sits between
	 * afc_button_navi_left and afc_button_navi_right: it extends the left name, and 'l' (108) is
	 * lower than 'r' (114).
	 */
	public static final int afc_button_location_dark_pressed = R.drawable.afc_button_location_dark_pressed;
	public static final int afc_button_navi_left                       = R.drawable.afc_button_navi_left;
	public static final int afc_button_navi_left_disabled              = R.drawable.afc_button_navi_left_disabled;
	public static final int afc_button_navi_right                      = R.drawable.afc_button_navi_right;
	public static final int afc_button_navi_right_disabled             = R.drawable.afc_button_navi_right_disabled;
	public static final int afc_button_ok_saveas = R.drawable.afc_button_ok_saveas;
	public static final int afc_button_ok_saveas_pressed      = R.drawable.afc_button_ok_saveas_pressed;
	public static final int afc_context_menu_item_divider     = R.drawable.afc_context_menu_item_divider;
	public static final int afc_file                          = R.drawable.afc_file;
	public static final int afc_file_audio                    = R.drawable.afc_file_audio;
	public static final int afc_file_compressed               = R.drawable.afc_file_compressed;
	public static final int afc_file_image                    = R.drawable.afc_file_image;
	public static final int afc_file_plain_text               = R.drawable.afc_file_plain_text;
	public static final int afc_file_video                    = R.drawable.afc_file_video;
	public static final int afc_folder                        = R.drawable.afc_folder;
	public static final int afc_ic_menu_dropbox               = R.drawable.afc_ic_menu_dropbox;
	public static final int afc_ic_menu_gridview              = R.drawable.afc_ic_menu_gridview;
	public static final int afc_ic_menu_home                  = R.drawable.afc_ic_menu_home;
	public static final int afc_ic_menu_listview              = R.drawable.afc_ic_menu_listview;
	public static final int afc_ic_menu_local                 = R.drawable.afc_ic_menu_local;
	public static final int afc_ic_menu_reload                = R.drawable.afc_ic_menu_reload;
	public static final int afc_ic_menu_search                = R.drawable.afc_ic_menu_search;
	/**
	 * The six sort_by entries pair up by their middle word. The first letters 'd' (100), 'n' (110)
	 * and 's' (115) set the order of date, name and size, and within each pair asc comes before
	 * desc since 'a' (97) is lower than 'd' (100).
	 */
	public static final int afc_ic_menu_sort_by_date_asc       = R.drawable.afc_ic_menu_sort_by_date_asc;
	public static final int afc_ic_menu_sort_by_date_desc      = R.drawable.afc_ic_menu_sort_by_date_desc;
	public static final int afc_ic_menu_sort_by_name_asc       = R.drawable.afc_ic_menu_sort_by_name_asc;
	public static final int afc_ic_menu_sort_by_name_desc      = R.drawable.afc_ic_menu_sort_by_name_desc;
	public static final int afc_ic_menu_sort_by_size_asc       = R.drawable.afc_ic_menu_sort_by_size_asc;
	public static final int afc_ic_menu_sort_by_size_desc      = R.drawable.afc_ic_menu_sort_by_size_desc;
	/**
	 * afc_ic_storage follows every afc_ic_menu_ entry because, after afc_ic_, 's' (115) is higher
	 * than 'm' (109). It then precedes afc_mbs since 'i' (105) is lower than 'm' (109).
	 */
	public static final int afc_ic_storage = R.drawable.afc_ic_storage;
	public static final int afc_mbs                           = R.drawable.afc_mbs;
	public static final int afc_pdf = R.drawable.afc_pdf;
	public static final int afc_selector_button_location_dark = R.drawable.afc_selector_button_location_dark;
	public static final int afc_selector_button_navi_left            = R.drawable.afc_selector_button_navi_left;
	public static final int afc_selector_button_navi_right             = R.drawable.afc_selector_button_navi_right;
	public static final int afc_selector_button_ok_saveas                 = R.drawable.afc_selector_button_ok_saveas;
	public static final int afc_view_locations_divider_dark     = R.drawable.afc_view_locations_divider_dark;
	public static final int albumart_mp_unknown = R.drawable.albumart_mp_unknown;
	public static final int align_center                    = R.drawable.align_center;
	public static final int align_left                      = R.drawable.align_left;
	public static final int align_right                     = R.drawable.align_right;
	/**
	 * ambilwarna_alphacheckered_tiled follows ambilwarna_alphacheckered by the shorter-prefix
	 * rule. Both precede the arrow entries because, after ambilwarna_a, the next characters are
	 * 'l' (108) and 'r' (114).
	 */
	public static final int ambilwarna_alphacheckered  = R.drawable.ambilwarna_alphacheckered;
	public static final int ambilwarna_alphacheckered_tiled = R.drawable.ambilwarna_alphacheckered_tiled;
	public static final int ambilwarna_arrow_down         = R.drawable.ambilwarna_arrow_down ;
	public static final int ambilwarna_arrow_right        = R.drawable.ambilwarna_arrow_right;
	public static final int ambilwarna_cursor             = R.drawable.ambilwarna_cursor;
	public static final int ambilwarna_hue                = R.drawable.ambilwarna_hue;
	public static final int ambilwarna_target             = R.drawable.ambilwarna_target;
	/**
	 * A long run of ann_ entries begins here. Single letters nest: ann_f, ann_ff and ann_fff each
	 * extend the one before, so they appear in that order. ann_fermatta sits between ann_f and
	 * ann_ff because 'e' (101) is lower than 'f' (102).
	 */
	public static final int ann_arpeggio = R.drawable.ann_arpeggio;
	public static final int ann_bass_clef = R.drawable.ann_bass_clef;
	public static final int ann_coda = R.drawable.ann_coda;
	public static final int ann_common_time = R.drawable.ann_common_time;
	public static final int ann_complex_four_four = R.drawable.ann_complex_four_four;
	public static final int ann_complex_full_staff = R.drawable.ann_complex_full_staff;
	public static final int ann_complex_grand_staff = R.drawable.ann_complex_grand_staff;
	public static final int ann_cut_time = R.drawable.ann_cut_time;
	public static final int ann_downbow = R.drawable.ann_downbow;
	public static final int ann_eight = R.drawable.ann_eight;
	public static final int ann_eighth_dotted = R.drawable.ann_eighth_dotted;
	public static final int ann_eighth_dotted_lower = R.drawable.ann_eighth_dotted_lower;
	public static final int ann_eighth_note_lower = R.drawable.ann_eighth_note_lower;
	public static final int ann_eighth_rest = R.drawable.ann_eighth_rest;
	public static final int ann_f = R.drawable.ann_f;
	public static final int ann_fermatta = R.drawable.ann_fermatta;
	public static final int ann_ff = R.drawable.ann_ff;
	public static final int ann_fff = R.drawable.ann_fff;
	public static final int ann_five = R.drawable.ann_five;
	public static final int ann_four = R.drawable.ann_four;
	public static final int ann_fourth_dotted = R.drawable.ann_fourth_dotted;
	public static final int ann_fourth_dotted_lower = R.drawable.ann_fourth_dotted_lower;
	public static final int ann_fourth_note_lower = R.drawable.ann_fourth_note_lower;
	public static final int ann_full_staff_begin = R.drawable.ann_full_staff_begin;
	public static final int ann_full_staff_end = R.drawable.ann_full_staff_end;
	public static final int ann_full_staff_mid = R.drawable.ann_full_staff_mid;
	public static final int ann_fz = R.drawable.ann_fz;
	public static final int ann_grand_staff_end = R.drawable.ann_grand_staff_end;
	public static final int ann_grand_staff_mid = R.drawable.ann_grand_staff_mid;
	public static final int ann_grand_staff_start = R.drawable.ann_grand_staff_start;
	public static final int ann_half_dotted = R.drawable.ann_half_dotted;
	public static final int ann_half_dotted_lower = R.drawable.ann_half_dotted_lower;
	public static final int ann_half_note_lower = R.drawable.ann_half_note_lower;
	public static final int ann_half_rest = R.drawable.ann_half_rest;
	public static final int ann_mf = R.drawable.ann_mf;
	public static final int ann_mordent = R.drawable.ann_mordent;
	public static final int ann_mp = R.drawable.ann_mp;
	public static final int ann_nine = R.drawable.ann_nine;
	public static final int ann_one = R.drawable.ann_one;
	public static final int ann_ottavaalta = R.drawable.ann_ottavaalta;
	public static final int ann_p = R.drawable.ann_p;
	public static final int ann_pp = R.drawable.ann_pp;
	public static final int ann_ppp = R.drawable.ann_ppp;
	public static final int ann_quarter_rest = R.drawable.ann_quarter_rest;
	/**
	 * ann_quarter_rest_2 follows ann_quarter_rest by the shorter-prefix rule. A name ending in _10
	 * would sort between the two, ahead of _2, because '1' (49) is lower than '2' (50).
	 */
	public static final int ann_quarter_rest_2 = R.drawable.ann_quarter_rest_2;
	public static final int ann_repeat_end = R.drawable.ann_repeat_end;
	public static final int ann_repeat_start = R.drawable.ann_repeat_start;
	public static final int ann_seven = R.drawable.ann_seven;
	public static final int ann_sf = R.drawable.ann_sf;
	public static final int ann_simple_crescendo = R.drawable.ann_simple_crescendo;
	public static final int ann_simple_crescendo_small = R.drawable.ann_simple_crescendo_small;
	public static final int ann_simple_da_capo = R.drawable.ann_simple_da_capo;
	/**
	 * ann_simple_da_capo precedes ann_simple_dal_segno because, after ann_simple_da, the
	 * underscore (95) is lower than 'l' (108).
	 */
	public static final int ann_simple_dal_segno = R.drawable.ann_simple_dal_segno;
	public static final int ann_simple_decrescendo = R.drawable.ann_simple_decrescendo;
	public static final int ann_simple_decrescendo_small = R.drawable.ann_simple_decrescendo_small;
	public static final int ann_simple_double_flat = R.drawable.ann_simple_double_flat;
	public static final int ann_simple_double_sharp = R.drawable.ann_simple_double_sharp;
	public static final int ann_simple_eighth_note = R.drawable.ann_simple_eighth_note;
	public static final int ann_simple_flat = R.drawable.ann_simple_flat;
	public static final int ann_simple_fourth_note = R.drawable.ann_simple_fourth_note;
	public static final int ann_simple_half_note = R.drawable.ann_simple_half_note;
	public static final int ann_simple_natural = R.drawable.ann_simple_natural;
	public static final int ann_simple_pedal_down = R.drawable.ann_simple_pedal_down;
	public static final int ann_simple_segno = R.drawable.ann_simple_segno;
	public static final int ann_simple_sharp = R.drawable.ann_simple_sharp;
	public static final int ann_six = R.drawable.ann_six;
	public static final int ann_six_eight = R.drawable.ann_six_eight;
	/**
	 * ann_six, ann_six_eight, ann_sixteenth_dotted and ann_sixty_fourth_note show three steps.
	 * ann_six is a prefix of the rest; '_' (95) is lower than 't' (116), which places six_eight
	 * next; and at the following difference 'e' (101) is lower than 'y' (121), which places every
	 * sixteenth entry above every sixty entry.
	 */
	public static final int ann_sixteenth_dotted = R.drawable.ann_sixteenth_dotted;
	public static final int ann_sixteenth_dotted_lower = R.drawable.ann_sixteenth_dotted_lower;
	public static final int ann_sixteenth_note = R.drawable.ann_sixteenth_note;
	public static final int ann_sixteenth_note_lower = R.drawable.ann_sixteenth_note_lower;
	public static final int ann_sixteenth_rest = R.drawable.ann_sixteenth_rest;
	public static final int ann_sixty_fourth_note = R.drawable.ann_sixty_fourth_note;
	public static final int ann_sixty_fourth_note_lower = R.drawable.ann_sixty_fourth_note_lower;
	public static final int ann_staccato = R.drawable.ann_staccato;
	public static final int ann_tenuto = R.drawable.ann_tenuto;
	public static final int ann_thirty_second_note = R.drawable.ann_thirty_second_note;
	public static final int ann_thirty_second_note_lower = R.drawable.ann_thirty_second_note_lower;
	public static final int ann_thirty_second_rest = R.drawable.ann_thirty_second_rest;
	public static final int ann_three = R.drawable.ann_three;
	public static final int ann_three_four = R.drawable.ann_three_four;
	public static final int ann_treble_clef = R.drawable.ann_treble_clef;
	public static final int ann_trill = R.drawable.ann_trill;
	public static final int ann_two = R.drawable.ann_two;
	public static final int ann_two_two = R.drawable.ann_two_two;
	public static final int ann_upbow = R.drawable.ann_upbow;
	public static final int ann_whole_dotted = R.drawable.ann_whole_dotted;
	public static final int ann_whole_note = R.drawable.ann_whole_note;
	public static final int ann_whole_rest = R.drawable.ann_whole_rest;
	public static final int ann_zero = R.drawable.ann_zero;
	/**
	 * annotate_button follows ann_zero because, after 'ann', the underscore (95) is lower than 'o'
	 * (111). So the whole ann_ block sits above any name that starts with anno.
	 */
	public static final int annotate_button           = R.drawable.annotate_button;
	public static final int apply_to_button = R.drawable.apply_to_button;
	public static final int arrow_down = R.drawable.arrow_down;
	public static final int arrow_up = R.drawable.arrow_up;
	public static final int auto_scroll_button = R.drawable.auto_scroll_button;
	public static final int bold = R.drawable.bold;
	public static final int bookmarks_button = R.drawable.bookmarks_button;
	public static final int border = R.drawable.border;
	public static final int border_gray = R.drawable.border_gray;
	public static final int border_index = R.drawable.border_index;
	public static final int border_midi = R.drawable.border_midi;
	public static final int border_pretty = R.drawable.border_pretty;
	public static final int border_rem_item = R.drawable.border_rem_item;
	public static final int border_rem_item_selected = R.drawable.border_rem_item_selected;
	public static final int btn_check_off_disable_focused_holo_light = R.drawable.btn_check_off_disable_focused_holo_light;
	public static final int btn_check_off_disable_holo_light = R.drawable.btn_check_off_disable_holo_light;
	/**
	 * btn_check_off_disable_holo_light precedes btn_check_off_disabled_focused_holo_light because,
	 * after disable, '_' (95) is lower than 'd' (100). The btn_check_on entries below repeat the
	 * same disable, disabled, focused, holo, normal, pressed sequence.
	 */
	public static final int btn_check_off_disabled_focused_holo_light = R.drawable.btn_check_off_disabled_focused_holo_light;
	public static final int btn_check_off_disabled_holo_light = R.drawable.btn_check_off_disabled_holo_light;
	public static final int btn_check_off_focused_holo_light = R.drawable.btn_check_off_focused_holo_light;
	public static final int btn_check_off_holo_light = R.drawable.btn_check_off_holo_light;
	public static final int btn_check_off_normal_holo_light = R.drawable.btn_check_off_normal_holo_light;
	public static final int btn_check_off_pressed_holo_light = R.drawable.btn_check_off_pressed_holo_light;
	public static final int btn_check_on_disable_focused_holo_light = R.drawable.btn_check_on_disable_focused_holo_light;
	public static final int btn_check_on_disable_holo_light = R.drawable.btn_check_on_disable_holo_light;
	public static final int btn_check_on_disabled_focused_holo_light = R.drawable.btn_check_on_disabled_focused_holo_light;
	public static final int btn_check_on_disabled_holo_light = R.drawable.btn_check_on_disabled_holo_light;
	public static final int btn_check_on_focused_holo_light = R.drawable.btn_check_on_focused_holo_light;
	public static final int btn_check_on_holo_light = R.drawable.btn_check_on_holo_light;
	public static final int btn_check_on_pressed_holo_light = R.drawable.btn_check_on_pressed_holo_light;
	/**
	 * btn_checkbox entries follow every btn_check_ entry because, after btn_check, '_' (95) is
	 * lower than 'b' (98). Renaming either family would move it in the list.
	 */
	public static final int btn_checkbox_checked_mtrl = R.drawable.btn_checkbox_checked_mtrl;
	public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = R.drawable.btn_checkbox_checked_to_unchecked_mtrl_animation;
	public static final int btn_checkbox_unchecked_mtrl = R.drawable.btn_checkbox_unchecked_mtrl;
	public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = R.drawable.btn_checkbox_unchecked_to_checked_mtrl_animation;
	public static final int btn_radio_off_mtrl = R.drawable.btn_radio_off_mtrl;
	public static final int btn_radio_off_to_on_mtrl_animation = R.drawable.btn_radio_off_to_on_mtrl_animation;
	public static final int btn_radio_on_mtrl = R.drawable.btn_radio_on_mtrl;
	public static final int btn_radio_on_to_off_mtrl_animation = R.drawable.btn_radio_on_to_off_mtrl_animation;
	/**
	 * button_dropdown follows the btn_ entries because the second characters compare 't' (116)
	 * with 'u' (117).
	 */
	public static final int button_dropdown = R.drawable.button_dropdown;
	public static final int button_dropdown_small = R.drawable.button_dropdown_small;
	public static final int camera_button = R.drawable.camera_button;
	public static final int cancel_button = R.drawable.cancel_button;
	public static final int cancel_padding_button = R.drawable.cancel_padding_button;
	public static final int circle           = R.drawable.circle;
	public static final int clear_button            = R.drawable.clear_button;
	public static final int clear_disabled      = R.drawable.clear_disabled;
	public static final int clear_filters_button                   = R.drawable.clear_filters_button;
	public static final int clear_light               = R.drawable.clear_light;
	public static final int clear_light_button = R.drawable.clear_light_button;
	public static final int clear_light_disabled         = R.drawable.clear_light_disabled;
	public static final int clear_normal = R.drawable.clear_normal;
	public static final int close_button        = R.drawable.close_button;
	public static final int cloud_button = R.drawable.cloud_button;
	public static final int cloud_large_button = R.drawable.cloud_large_button;
	public static final int common_full_open_on_phone = R.drawable.common_full_open_on_phone;
	public static final int common_google_signin_btn_icon_dark = R.drawable.common_google_signin_btn_icon_dark;
	public static final int common_google_signin_btn_icon_dark_focused = R.drawable.common_google_signin_btn_icon_dark_focused;
	public static final int common_google_signin_btn_icon_dark_normal = R.drawable.common_google_signin_btn_icon_dark_normal;
	/**
	 * Within the signin icon entries, icon_dark_normal_background stays above icon_disabled
	 * because 'da' and 'di' differ at 'a' (97) against 'i' (105). The text entries repeat the same
	 * sequence of dark, disabled and light variants.
	 */
	public static final int common_google_signin_btn_icon_dark_normal_background = R.drawable.common_google_signin_btn_icon_dark_normal_background;
	public static final int common_google_signin_btn_icon_disabled = R.drawable.common_google_signin_btn_icon_disabled;
	public static final int common_google_signin_btn_icon_light = R.drawable.common_google_signin_btn_icon_light;
	public static final int common_google_signin_btn_icon_light_focused = R.drawable.common_google_signin_btn_icon_light_focused;
	public static final int common_google_signin_btn_icon_light_normal = R.drawable.common_google_signin_btn_icon_light_normal;
	public static final int common_google_signin_btn_icon_light_normal_background = R.drawable.common_google_signin_btn_icon_light_normal_background;
	public static final int common_google_signin_btn_text_dark = R.drawable.common_google_signin_btn_text_dark;
	public static final int common_google_signin_btn_text_dark_focused = R.drawable.common_google_signin_btn_text_dark_focused;
	public static final int common_google_signin_btn_text_dark_normal = R.drawable.common_google_signin_btn_text_dark_normal;
	public static final int common_google_signin_btn_text_dark_normal_background = R.drawable.common_google_signin_btn_text_dark_normal_background;
	public static final int common_google_signin_btn_text_disabled = R.drawable.common_google_signin_btn_text_disabled;
	public static final int common_google_signin_btn_text_light = R.drawable.common_google_signin_btn_text_light;
	public static final int common_google_signin_btn_text_light_focused = R.drawable.common_google_signin_btn_text_light_focused;
	public static final int common_google_signin_btn_text_light_normal = R.drawable.common_google_signin_btn_text_light_normal;
	public static final int common_google_signin_btn_text_light_normal_background = R.drawable.common_google_signin_btn_text_light_normal_background;
	public static final int crop_button         = R.drawable.crop_button;
	public static final int crop_button_small               = R.drawable.crop_button_small;
	public static final int dashed           = R.drawable.dashed;
	public static final int delete_button = R.drawable.delete_button;
	public static final int delete_disabled          = R.drawable.delete_disabled;
	public static final int delete_normal = R.drawable.delete_normal;
	public static final int delete_x_black_button = R.drawable.delete_x_black_button;
	/**
	 * delete_x_black_button, delete_x_button and delete_x_small_button order by the word after
	 * delete_x_. 'bl' against 'bu' is decided by 'l' (108) being lower than 'u' (117), and 'b'
	 * (98) being lower than 's' (115) puts both ahead of small.
	 */
	public static final int delete_x_button = R.drawable.delete_x_button;
	public static final int delete_x_small_button = R.drawable.delete_x_small_button;
	public static final int display_settings_button = R.drawable.display_settings_button;
	public static final int display_settings_large_button = R.drawable.display_settings_large_button;
	public static final int drag = R.drawable.drag;
	public static final int drag_black = R.drawable.drag_black;
	public static final int draw_button = R.drawable.draw_button;
	public static final int drive = R.drawable.drive;
	public static final int dropdown_arrow = R.drawable.dropdown_arrow;
	public static final int edit_button = R.drawable.edit_button;
	public static final int edit_disabled = R.drawable.edit_disabled;
	public static final int edit_normal = R.drawable.edit_normal;
	public static final int edit_text_button = R.drawable.edit_text_button;
	public static final int eink_mode = R.drawable.eink_mode;
	public static final int eraser_button = R.drawable.eraser_button;
	public static final int eyedropper_button = R.drawable.eyedropper_button;
	public static final int filters_button = R.drawable.filters_button;
	public static final int find_audio_button = R.drawable.find_audio_button;
	public static final int fit_full             = R.drawable.fit_full;
	public static final int fit_height             = R.drawable.fit_height;
	public static final int fit_screen             = R.drawable.fit_screen;
	public static final int fit_width             = R.drawable.fit_width;
	public static final int flat                     = R.drawable.flat;
	public static final int format_delete_button = R.drawable.format_delete_button;
	public static final int forward_button = R.drawable.forward_button;
	public static final int forward_small           = R.drawable.forward_small;
	public static final int forward_small_disabled  = R.drawable.forward_small_disabled;
	public static final int freeform         = R.drawable.freeform;
	public static final int genos_link_button = R.drawable.genos_link_button;
	public static final int googleg_disabled_color_18 = R.drawable.googleg_disabled_color_18;
	public static final int googleg_standard_color_18 = R.drawable.googleg_standard_color_18;
	public static final int goto_next_button = R.drawable.goto_next_button;
	public static final int goto_prev_button = R.drawable.goto_prev_button;
	public static final int grid_size                   = R.drawable.grid_size;
	public static final int half_page = R.drawable.half_page;
	public static final int half_page_pos_button = R.drawable.half_page_pos_button;
	public static final int has_music = R.drawable.has_music;
	public static final int has_music2 = R.drawable.has_music2;
	public static final int hide_button = R.drawable.hide_button;
	public static final int highlight_button = R.drawable.highlight_button;
	public static final int insertion_mode = R.drawable.insertion_mode;
	public static final int italic = R.drawable.italic;
	public static final int item_background_holo_dark = R.drawable.item_background_holo_dark;
	public static final int item_background_holo_light = R.drawable.item_background_holo_light;
	public static final int light_checkbox = R.drawable.light_checkbox;
	public static final int link_button = R.drawable.link_button;
	public static final int list_button = R.drawable.list_button;
	public static final int list_focused_holo = R.drawable.list_focused_holo;
	public static final int list_longpressed_holo = R.drawable.list_longpressed_holo;
	public static final int list_pressed_holo_dark = R.drawable.list_pressed_holo_dark;
	public static final int list_pressed_holo_light = R.drawable.list_pressed_holo_light;
	public static final int list_selector_background_transition_holo_dark = R.drawable.list_selector_background_transition_holo_dark;
	public static final int list_selector_background_transition_holo_light = R.drawable.list_selector_background_transition_holo_light;
	public static final int list_selector_disabled_holo_dark = R.drawable.list_selector_disabled_holo_dark;
	public static final int list_selector_disabled_holo_light = R.drawable.list_selector_disabled_holo_light;
	/**
	 * listen_midi_button follows every list_ entry because, after 'list', the underscore (95) is
	 * lower than 'e' (101).
	 */
	public static final int listen_midi_button = R.drawable.listen_midi_button;
	public static final int lock_button           = R.drawable.lock_button;
	public static final int logo_large = R.drawable.logo_large;
	public static final int logo_normal = R.drawable.logo_normal;
	public static final int media_ff_button = R.drawable.media_ff_button;
	public static final int media_next_button = R.drawable.media_next_button;
	public static final int media_pause_button = R.drawable.media_pause_button;
	public static final int media_play_button = R.drawable.media_play_button;
	public static final int media_prev_button = R.drawable.media_prev_button;
	public static final int media_repeat = R.drawable.media_repeat;
	public static final int media_repeat_one = R.drawable.media_repeat_one;
	public static final int media_rewind_button = R.drawable.media_rewind_button;
	public static final int media_stop_button = R.drawable.media_stop_button;
	public static final int metronome_button = R.drawable.metronome_button;
	public static final int metronome_left         = R.drawable.metronome_left;
	public static final int metronome_right        = R.drawable.metronome_right;
	public static final int minus_button        = R.drawable.minus_button;
	public static final int minus_button_small              = R.drawable.minus_button_small;
	public static final int move_ann_down_button = R.drawable.move_ann_down_button;
	public static final int move_ann_up_button = R.drawable.move_ann_up_button;
	public static final int move_button = R.drawable.move_button;
	public static final int move_down_button = R.drawable.move_down_button;
	public static final int move_left_button = R.drawable.move_left_button;
	public static final int move_right_button = R.drawable.move_right_button;
	public static final int move_up_button = R.drawable.move_up_button;
	public static final int mp_layout_1_button       = R.drawable.mp_layout_1_button;
	public static final int mp_layout_2_button        = R.drawable.mp_layout_2_button;
	public static final int mp_layout_3_button        = R.drawable.mp_layout_3_button;
	public static final int night_mode_button = R.drawable.night_mode_button;
	public static final int none             = R.drawable.none;
	public static final int notes_button = R.drawable.notes_button;
	public static final int notification_action_background = R.drawable.notification_action_background;
	public static final int notification_bg = R.drawable.notification_bg;
	public static final int notification_bg_low = R.drawable.notification_bg_low;
	public static final int notification_bg_low_normal = R.drawable.notification_bg_low_normal;
	public static final int notification_bg_low_pressed = R.drawable.notification_bg_low_pressed;
	public static final int notification_bg_normal = R.drawable.notification_bg_normal;
	public static final int notification_bg_normal_pressed = R.drawable.notification_bg_normal_pressed;
	public static final int notification_icon_background = R.drawable.notification_icon_background;
	public static final int notification_template_icon_bg = R.drawable.notification_template_icon_bg;
	public static final int notification_template_icon_low_bg = R.drawable.notification_template_icon_low_bg;
	public static final int notification_tile_bg = R.drawable.notification_tile_bg;
	/**
	 * notify_panel_notification_icon_bg follows every notification_ entry because the names share
	 * 'notif' and then compare 'i' (105) with 'y' (121).
	 */
	public static final int notify_panel_notification_icon_bg = R.drawable.notify_panel_notification_icon_bg;
	public static final int np_numberpicker_selection_divider = R.drawable.np_numberpicker_selection_divider;
	public static final int nudge_button = R.drawable.nudge_button;
	public static final int one_drive = R.drawable.one_drive;
	public static final int open_button = R.drawable.open_button;
	public static final int options_button = R.drawable.options_button;
	public static final int oval_toolbar = R.drawable.oval_toolbar;
	public static final int pan_audio = R.drawable.pan_audio;
	public static final int pan_button = R.drawable.pan_button;
	public static final int pause_setlist_button = R.drawable.pause_setlist_button;
	public static final int perform_button   = R.drawable.perform_button;
	public static final int perform_button_black  = R.drawable.perform_button_black;
	public static final int pitch_shift = R.drawable.pitch_shift;
	public static final int play_button            = R.drawable.play_button;
	public static final int plus_button         = R.drawable.plus_button;
	public static final int plus_button_small               = R.drawable.plus_button_small;
	public static final int pointer = R.drawable.pointer;
	public static final int popup            = R.drawable.popup;
	public static final int position_a_button = R.drawable.position_a_button;
	public static final int position_b_button = R.drawable.position_b_button;
	public static final int previous_button = R.drawable.previous_button;
	public static final int previous_small         = R.drawable.previous_small;
	public static final int previous_small_disabled         = R.drawable.previous_small_disabled;
	public static final int qab_perform_button = R.drawable.qab_perform_button;
	public static final int qab_user_button = R.drawable.qab_user_button;
	public static final int quickaction_slider_btn = R.drawable.quickaction_slider_btn;
	public static final int quickaction_slider_btn_normal = R.drawable.quickaction_slider_btn_normal;
	public static final int quickaction_slider_btn_on = R.drawable.quickaction_slider_btn_on;
	public static final int quickaction_slider_btn_pressed = R.drawable.quickaction_slider_btn_pressed;
	/**
	 * The quickaction_slider_btn variants after the bare name follow the first letters of their
	 * suffixes: 'n' (110), 'o' (111), 'p' (112), 's' (115).
	 */
	public static final int quickaction_slider_btn_selected = R.drawable.quickaction_slider_btn_selected;
	public static final int rectangle         = R.drawable.rectangle;
	public static final int redo_button = R.drawable.redo_button;
	public static final int redo_disabled           = R.drawable.redo_disabled;
	public static final int redo_normal = R.drawable.redo_normal;
	public static final int replay = R.drawable.replay;
	public static final int rotate_left_button        = R.drawable.rotate_left_button;
	public static final int rotate_left_disabled       = R.drawable.rotate_left_disabled;
	public static final int rotate_left_normal      = R.drawable.rotate_left_normal;
	public static final int rotate_left_one_button             = R.drawable.rotate_left_one_button;
	public static final int rotate_left_one_disabled      = R.drawable.rotate_left_one_disabled;
	public static final int rotate_left_one_normal          = R.drawable.rotate_left_one_normal;
	public static final int rotate_right_button       = R.drawable.rotate_right_button;
	public static final int rotate_right_disabled      = R.drawable.rotate_right_disabled;
	public static final int rotate_right_normal     = R.drawable.rotate_right_normal;
	public static final int rotate_right_one_button            = R.drawable.rotate_right_one_button;
	public static final int rotate_right_one_disabled     = R.drawable.rotate_right_one_disabled;
	public static final int rotate_right_one_normal         = R.drawable.rotate_right_one_normal;
	public static final int round              = R.drawable.round;
	public static final int save_button          = R.drawable.save_button;
	public static final int save_disabled           = R.drawable.save_disabled;
	public static final int save_normal = R.drawable.save_normal;
	public static final int save_small_button     = R.drawable.save_small_button;
	/**
	 * save_small_padding_button follows save_small_button because, after save_small_, 'b' (98) is
	 * lower than 'p' (112).
	 */
	public static final int save_small_padding_button = R.drawable.save_small_padding_button;
	public static final int scroll_settings_button    = R.drawable.scroll_settings_button;
	public static final int sd_button = R.drawable.sd_button;
	public static final int sd_card_access = R.drawable.sd_card_access;
	public static final int search_button          = R.drawable.search_button;
	public static final int seek_thumb_normal = R.drawable.seek_thumb_normal;
	public static final int seek_thumb_pressed = R.drawable.seek_thumb_pressed;
	public static final int select_all_button = R.drawable.select_all_button;
	public static final int select_all_dark_button = R.drawable.select_all_dark_button;
	public static final int select_none_button = R.drawable.select_none_button;
	public static final int select_none_dark_button                 = R.drawable.select_none_dark_button;
	public static final int setlist_button          = R.drawable.setlist_button;
	public static final int settings_button = R.drawable.settings_button;
	public static final int sharp = R.drawable.sharp;
	public static final int sharpen_button    = R.drawable.sharpen_button;
	public static final int show_additional_button       = R.drawable.show_additional_button;
	public static final int show_annotations_button     = R.drawable.show_annotations_button;
	public static final int single_page = R.drawable.single_page;
	public static final int slider_background = R.drawable.slider_background;
	public static final int smart_button = R.drawable.smart_button;
	public static final int snippet_button  = R.drawable.snippet_button;
	public static final int solid_background = R.drawable.solid_background;
	public static final int solid_black_background = R.drawable.solid_black_background;
	public static final int sort_manual = R.drawable.sort_manual;
	public static final int sort_shuffle = R.drawable.sort_shuffle;
	public static final int square                   = R.drawable.square;
	public static final int stamp_button = R.drawable.stamp_button;
	public static final int start_scroll_button = R.drawable.start_scroll_button;
	public static final int stylus_button = R.drawable.stylus_button;
	public static final int switch_bg_disabled_holo_dark = R.drawable.switch_bg_disabled_holo_dark;
	public static final int switch_bg_disabled_holo_light = R.drawable.switch_bg_disabled_holo_light;
	public static final int switch_bg_focused_holo_dark = R.drawable.switch_bg_focused_holo_dark;
	public static final int switch_bg_focused_holo_light = R.drawable.switch_bg_focused_holo_light;
	public static final int switch_bg_holo_dark = R.drawable.switch_bg_holo_dark;
	public static final int switch_bg_holo_light = R.drawable.switch_bg_holo_light;
	public static final int switch_inner_holo_dark = R.drawable.switch_inner_holo_dark;
	public static final int switch_inner_holo_light = R.drawable.switch_inner_holo_light;
	public static final int switch_thumb_activated_holo_dark = R.drawable.switch_thumb_activated_holo_dark;
	public static final int switch_thumb_activated_holo_light = R.drawable.switch_thumb_activated_holo_light;
	public static final int switch_thumb_disabled_holo_dark = R.drawable.switch_thumb_disabled_holo_dark;
	public static final int switch_thumb_disabled_holo_light = R.drawable.switch_thumb_disabled_holo_light;
	public static final int switch_thumb_holo_dark = R.drawable.switch_thumb_holo_dark;
	public static final int switch_thumb_holo_light = R.drawable.switch_thumb_holo_light;
	/**
	 * switch_thumb_holo_light_v2 extends switch_thumb_holo_light, so it comes right after it. The
	 * pressed entries follow because 'h' (104) is lower than 'p' (112).
	 */
	public static final int switch_thumb_holo_light_v2 = R.drawable.switch_thumb_holo_light_v2;
	public static final int switch_thumb_pressed_holo_dark = R.drawable.switch_thumb_pressed_holo_dark;
	public static final int switch_thumb_pressed_holo_light = R.drawable.switch_thumb_pressed_holo_light;
	public static final int switch_track_holo_dark = R.drawable.switch_track_holo_dark;
	public static final int switch_track_holo_light = R.drawable.switch_track_holo_light;
	public static final int tempo_shift    = R.drawable.tempo_shift;
	public static final int text_button           = R.drawable.text_button;
	public static final int toast_frame_holo = R.drawable.toast_frame_holo;
	public static final int toast_frame_holo_night = R.drawable.toast_frame_holo_night;
	public static final int tool_header_background = R.drawable.tool_header_background;
	public static final int tool_window_background = R.drawable.tool_window_background;
	/**
	 * toolbox2_button follows tool_window_background because, after 'tool', the underscore (95) is
	 * lower than 'b' (98). The next entry, tooltip_frame_dark, comes after because 'b' (98) is
	 * lower than 't' (116).
	 */
	public static final int toolbox2_button           = R.drawable.toolbox2_button;
	public static final int tooltip_frame_dark = R.drawable.tooltip_frame_dark;
	public static final int tooltip_frame_light = R.drawable.tooltip_frame_light;
	public static final int touch_input         = R.drawable.touch_input;
	public static final int track_multi_button = R.drawable.track_multi_button;
	public static final int track_single_button = R.drawable.track_single_button;
	public static final int transpose_back_button = R.drawable.transpose_back_button;
	public static final int transpose_button = R.drawable.transpose_button;
	public static final int transpose_forward_button = R.drawable.transpose_forward_button;
	public static final int two_page      = R.drawable.two_page;
	public static final int two_page_alternate_mode_button                 = R.drawable.two_page_alternate_mode_button;
	public static final int two_page_double_mode_button       = R.drawable.two_page_double_mode_button;
	public static final int two_page_single_mode_button = R.drawable.two_page_single_mode_button;
	public static final int underline = R.drawable.underline;
	public static final int underline_black = R.drawable.underline_black;
	public static final int undo_button = R.drawable.undo_button;
	public static final int undo_disabled           = R.drawable.undo_disabled;
	public static final int undo_normal = R.drawable.undo_normal;
	public static final int usb_button = R.drawable.usb_button;
	public static final int vertical_scroll        = R.drawable.vertical_scroll;
	public static final int visible_button = R.drawable.visible_button;
	public static final int volume_mute         = R.drawable.volume_mute;
	public static final int volume_on               = R.drawable.volume_on;
	public static final int wifi_button = R.drawable.wifi_button;
	/**
	 * zoom_settings closes the list, so a new name belongs after it only if it sorts higher, such
	 * as one starting with 'zp'. No code in the class depends on the position of any entry: an
	 * out-of-order line still compiles and yields the same value, and the order matters only to
	 * people reading the list.
	 */
	public static final int zoom_settings    = R.drawable.zoom_settings;
}
