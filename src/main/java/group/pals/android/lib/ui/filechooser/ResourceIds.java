/*
 * Fixed integer IDs of string resources used by the file chooser, kept as plain literals. They
 * stay correct only while the app's resource table assigns these same values. A mismatched ID
 * makes calls such as Context.getString fail to find the string or show another one.
 */
package group.pals.android.lib.ui.filechooser;

/**
 * String resource IDs used by the file chooser.
 */
public final class ResourceIds {

    /**
     * The entries are listed by name, and within this list the values rise in the same order.
     */
    public static final int abc_action_bar_home_description = 2131755059;
    public static final int abc_action_bar_up_description = 2131755060;
    public static final int abc_action_menu_overflow_description = 2131755061;
    public static final int abc_action_mode_done = 2131755062;
    public static final int abc_activity_chooser_view_see_all = 2131755063;
    public static final int abc_activitychooserview_choose_application = 2131755064;
    public static final int abc_capital_off = 2131755065;
    public static final int abc_capital_on = 2131755066;
    public static final int abc_menu_alt_shortcut_label = 2131755067;
    public static final int abc_menu_ctrl_shortcut_label = 2131755068;
    public static final int abc_menu_delete_shortcut_label = 2131755069;
    public static final int abc_menu_enter_shortcut_label = 2131755070;
    public static final int abc_menu_function_shortcut_label = 2131755071;
    public static final int abc_menu_meta_shortcut_label = 2131755072;
    public static final int abc_menu_shift_shortcut_label = 2131755073;
    public static final int abc_menu_space_shortcut_label = 2131755074;
    public static final int abc_menu_sym_shortcut_label = 2131755075;
    public static final int abc_prepend_shortcut_label = 2131755076;
    public static final int abc_search_hint = 2131755077;
    public static final int abc_searchview_description_clear = 2131755078;
    public static final int abc_searchview_description_query = 2131755079;
    public static final int abc_searchview_description_search = 2131755080;
    public static final int abc_searchview_description_submit = 2131755081;
    public static final int abc_searchview_description_voice = 2131755082;
    public static final int abc_shareactionprovider_share_with = 2131755083;
    public static final int abc_shareactionprovider_share_with_application = 2131755084;
    public static final int abc_toolbar_collapse_description = 2131755085;
    /**
     * The afc_ entries form one run of the list and follow on after a gap from the entries above.
     */
    public static final int afc_cmd_advanced_selection_all = 2131755119;
    public static final int afc_cmd_advanced_selection_invert = 2131755120;
    public static final int afc_cmd_advanced_selection_none = 2131755121;
    public static final int afc_cmd_clear = 2131755122;
    public static final int afc_cmd_cloud = 2131755123;
    public static final int afc_cmd_drive = 2131755124;
    public static final int afc_cmd_dropbox = 2131755125;
    public static final int afc_cmd_grid_view = 2131755126;
    public static final int afc_cmd_home = 2131755127;
    public static final int afc_cmd_list_view = 2131755128;
    public static final int afc_cmd_local = 2131755129;
    public static final int afc_cmd_new_folder = 2131755130;
    public static final int afc_cmd_onedrive = 2131755131;
    public static final int afc_cmd_reload = 2131755132;
    public static final int afc_cmd_remove_from_list = 2131755133;
    public static final int afc_cmd_select_all = 2131755134;
    public static final int afc_cmd_select_all_files = 2131755135;
    public static final int afc_cmd_select_all_folders = 2131755136;
    public static final int afc_cmd_select_none = 2131755137;
    public static final int afc_cmd_set_sd_card = 2131755138;
    public static final int afc_cmd_sort = 2131755139;
    public static final int afc_ellipsize = 2131755140;
    public static final int afc_file = 2131755141;
    public static final int afc_folder = 2131755142;
    public static final int afc_hint_double_tap_to_select_file = 2131755143;
    public static final int afc_hint_folder_name = 2131755144;
    public static final int afc_hint_hold_to_select_file = 2131755145;
    public static final int afc_hint_save_as_filename = 2131755146;
    public static final int afc_lib_name = 2131755147;
    public static final int afc_msg_app_doesnot_have_permission_to_create_files = 2131755148;
    public static final int afc_msg_app_doesnot_have_permission_to_delete_files = 2131755149;
    public static final int afc_msg_cancelled = 2131755150;
    public static final int afc_msg_cannot_connect_to_file_provider_service = 2131755151;
    public static final int afc_msg_done = 2131755152;
    public static final int afc_msg_dropbox_auth_declined = 2131755153;
    /**
     * DropboxAuthenticator.finishDropboxAuth shows this string in an alert when reading the
     * sign-in result throws IllegalStateException. Dismissing the alert with OK reports failure to
     * the listener.
     */
    public static final int afc_msg_dropbox_auth_failed = 2131755154;
    /**
     * DropboxAuthenticator.checkForDropboxAuth shows this in a long toast when no network is
     * found, and returns false without starting a sign-in.
     */
    public static final int afc_msg_dropbox_no_internet_connection = 2131755155;
    public static final int afc_msg_empty = 2131755156;
    public static final int afc_msg_filename_is_empty = 2131755157;
    public static final int afc_msg_loading = 2131755158;
    public static final int afc_msg_local_selected = 2131755159;
    public static final int afc_msg_must_select_file = 2131755160;
    public static final int afc_msg_must_select_folder = 2131755161;
    /**
     * The afc_pkey_ names are treated like the other entries here: plain string resource IDs with
     * no extra handling in this class.
     */
    public static final int afc_pkey_display_last_location = 2131755162;
    public static final int afc_pkey_display_remember_last_location = 2131755163;
    public static final int afc_pkey_display_show_time_for_old_days = 2131755164;
    public static final int afc_pkey_display_show_time_for_old_days_this_year = 2131755165;
    public static final int afc_pkey_display_sort_ascending = 2131755166;
    public static final int afc_pkey_display_sort_type = 2131755167;
    public static final int afc_pkey_display_view_type = 2131755168;
    /**
     * The afc_pmsg_ entries hold fixed literal IDs just like the rest of the list.
     */
    public static final int afc_pmsg_cannot_access_dir = 2131755169;
    public static final int afc_pmsg_cannot_create_folder = 2131755170;
    public static final int afc_pmsg_cannot_delete_file = 2131755171;
    public static final int afc_pmsg_confirm_delete_file = 2131755172;
    public static final int afc_pmsg_confirm_replace_file = 2131755173;
    public static final int afc_pmsg_deleting_file = 2131755174;
    public static final int afc_pmsg_file_has_been_deleted = 2131755175;
    public static final int afc_pmsg_filename_is_directory = 2131755176;
    public static final int afc_pmsg_filename_is_invalid = 2131755177;
    public static final int afc_pmsg_max_file_count_allowed = 2131755178;
    public static final int afc_pmsg_unknown_error = 2131755179;
    public static final int afc_root = 2131755180;
    public static final int afc_search_title = 2131755181;
    public static final int afc_title_advanced_selection = 2131755182;
    public static final int afc_title_alert = 2131755183;
    public static final int afc_title_choose_directories = 2131755184;
    public static final int afc_title_choose_files = 2131755185;
    public static final int afc_title_choose_files_and_directories = 2131755186;
    public static final int afc_title_confirmation = 2131755187;
    public static final int afc_title_date = 2131755188;
    public static final int afc_title_error = 2131755189;
    public static final int afc_title_history = 2131755190;
    public static final int afc_title_info = 2131755191;
    public static final int afc_title_name = 2131755192;
    public static final int afc_title_save_as = 2131755193;
    public static final int afc_title_size = 2131755194;
    public static final int afc_title_sort_by = 2131755195;
    public static final int afc_yesterday = 2131755196;
    /**
     * After the afc_ run, the list continues with entries that do not carry the afc_ prefix. Their
     * values stay in ascending order.
     */
    public static final int app_loading = 2131755213;
    public static final int app_name = 2131755214;
    public static final int broker_processing = 2131755324;
    /**
     * ConfirmSelectionClickListener shows this string when the fallback selection would be the
     * Drive "shared with me" virtual folder. The click then returns without delivering a result.
     */
    public static final int cannot_save_to_shared_with_me = 2131755337;
    /**
     * ConfirmSelectionClickListener shows this string when the fallback selection would be the
     * Drive starred virtual folder, and likewise ends the click without a result.
     */
    public static final int cannot_save_to_starred = 2131755338;
    /**
     * The common_google_play_services_ entries form one consecutive run of the list.
     */
    public static final int common_google_play_services_enable_button = 2131755446;
    public static final int common_google_play_services_enable_text = 2131755447;
    public static final int common_google_play_services_enable_title = 2131755448;
    public static final int common_google_play_services_install_button = 2131755449;
    public static final int common_google_play_services_install_text = 2131755450;
    public static final int common_google_play_services_install_title = 2131755451;
    public static final int common_google_play_services_notification_channel_name = 2131755452;
    public static final int common_google_play_services_notification_ticker = 2131755453;
    public static final int common_google_play_services_unknown_issue = 2131755454;
    public static final int common_google_play_services_unsupported_text = 2131755455;
    public static final int common_google_play_services_update_button = 2131755456;
    public static final int common_google_play_services_update_text = 2131755457;
    public static final int common_google_play_services_update_title = 2131755458;
    public static final int common_google_play_services_updating_text = 2131755459;
    public static final int common_google_play_services_wear_update_text = 2131755460;
    public static final int common_open_on_phone = 2131755461;
    public static final int common_signin_button_text = 2131755462;
    public static final int common_signin_button_text_long = 2131755463;
    public static final int connecting_drive_msg = 2131755510;
    public static final int connecting_drive_title = 2131755511;
    public static final int device = 2131755629;
    public static final int drive_connection_failed_msg = 2131755676;
    public static final int drive_connection_failed_title = 2131755677;
    public static final int grant_access_message = 2131755859;
    public static final int grant_access_title = 2131755860;
    /**
     * The http_auth_dialog_ entries form one consecutive run of the list.
     */
    public static final int http_auth_dialog_cancel = 2131755890;
    public static final int http_auth_dialog_login = 2131755891;
    public static final int http_auth_dialog_password = 2131755892;
    public static final int http_auth_dialog_title = 2131755893;
    public static final int http_auth_dialog_username = 2131755894;
    public static final int internal_storage = 2131755924;
    public static final int read_only_message = 2131756300;
    public static final int read_only_title = 2131756301;
    public static final int removable_sd_card_entry = 2131756310;
    public static final int removable_sd_message = 2131756311;
    public static final int removable_sd_title = 2131756312;
    public static final int search_menu_title = 2131756391;
    public static final int shared_with_me = 2131756467;
    public static final int starred = 2131756548;
    public static final int status_bar_notification_info_overflow = 2131756559;
    /**
     * This is the last and highest ID in the list. Any new entry must carry its own literal value
     * matching the resource table.
     */
    public static final int unable_to_find_google_services = 2131756833;
}
