/*
 * Holds int constants that other classes in this package pass to getString as string resource
 * identifiers, for the tab titles, the recent-places empty-list text and the splash labels. The
 * class has no behaviour. Each value has to equal the identifier the resource table assigns to
 * that string, or a lookup returns a different string or throws Resources.NotFoundException.
 */
package meridian.app;

/**
 * Every member is a compile-time constant, so it is copied into the code that uses it, and callers
 * must be rebuilt when a value changes.
 */
public final class StringIds {
    public static final int meridian_tab_copy = 0x7f0b002e;
    public static final int loading_prefix = 0x7f0b002c;
    public static final int loading_sufix = 0x7f0b002d;
    public static final int select_location_button_text = 0x7f0b00ba;
    public static final int launch_button_text = 0x7f0b002a;
    /**
     * Used as the second tab title in PlacesTabsFragment.
     */
    public static final int header_recent = 0x7f0b0028;
    public static final int header_all = 0x7f0b0022;
    /**
     * Used as the third tab title in PlacesTabsFragment.
     */
    public static final int header_favorites = 0x7f0b0024;
    /**
     * Used as the first tab title in PlacesTabsFragment, so the nearby segment comes first.
     */
    public static final int header_nearby = 0x7f0b0027;
    public static final int header_facilities = 0x7f0b0023;
    public static final int header_map = 0x7f0b0026;
    public static final int header_featured = 0x7f0b0025;
    public static final int header_account = 0x7f0b0021;
    public static final int app_name = 0x7f0b0018;
    public static final int could_not_load = 0x7f0b0019;
    public static final int nearby_places_could_not_load = 0x7f0b00af;
    public static final int nearby_places_no_locations = 0x7f0b00b0;
    public static final int empty_nearest_title = 0x7f0b001d;
    public static final int empty_nearest_message = 0x7f0b001c;
    /**
     * Shown as the message of RecentPlacesFragment's empty-list layout.
     */
    public static final int empty_recents_message = 0x7f0b001e;
    /**
     * Shown as the title of RecentPlacesFragment's empty-list layout.
     */
    public static final int empty_recents_title = 0x7f0b001f;
    public static final int empty_favorites_title = 0x7f0b001b;
    public static final int empty_favorites_message = 0x7f0b001a;
    public static final int no_locations = 0x7f0b00b3;
    public static final int whitelist_code_prompt = 0x7f0b00c3;
    public static final int app_download_error = 0x7f0b0017;
    public static final int place_driving_directions = 0x7f0b00b4;
    public static final int all_places_loading = 0x7f0b0016;
    public static final int nearby_places_searching = 0x7f0b00b1;
    public static final int whitelist_request_error = 0x7f0b00c4;
    public static final int positive_notification = 0x7f0b00b5;
    public static final int negative_notification = 0x7f0b00b2;
    public static final int positive_ok = 0x7f0b00b6;
    /**
     * Text of the SplashView loading label, read through getResources().getString.
     */
    public static final int spash_loading = 0x7f0b00bc;
    /**
     * Text of the SplashView cancel label at the bottom of the splash.
     */
    public static final int spash_cancel = 0x7f0b00bb;
    public static final int finding_location = 0x7f0b0020;


    /**
     * The constants from here down follow the same rule: each value has to match the resource
     * table's identifier for the string of that name.
     */
    public static final int abc_action_bar_home_description = 0x7f0b0000;
    public static final int abc_action_bar_home_description_format = 0x7f0b0001;
    public static final int abc_action_bar_home_subtitle_description_format = 0x7f0b0002;
    public static final int abc_action_bar_up_description = 0x7f0b0003;
    public static final int abc_action_menu_overflow_description = 0x7f0b0004;
    public static final int abc_action_mode_done = 0x7f0b0005;
    public static final int abc_activity_chooser_view_see_all = 0x7f0b0006;
    public static final int abc_activitychooserview_choose_application = 0x7f0b0007;
    public static final int abc_searchview_description_clear = 0x7f0b0008;
    public static final int abc_searchview_description_query = 0x7f0b0009;
    public static final int abc_searchview_description_search = 0x7f0b000a;
    public static final int abc_searchview_description_submit = 0x7f0b000b;
    public static final int abc_searchview_description_voice = 0x7f0b000c;
    public static final int abc_shareactionprovider_share_with = 0x7f0b000d;
    public static final int abc_shareactionprovider_share_with_application = 0x7f0b000e;
    public static final int abc_toolbar_collapse_description = 0x7f0b000f;
    public static final int about_button_text = 0x7f0b0010;
    public static final int abs__searchview_description_clear = 0x7f0b0011;
    public static final int abs__searchview_description_query = 0x7f0b0012;
    public static final int abs__searchview_description_search = 0x7f0b0013;
    public static final int abs__searchview_description_submit = 0x7f0b0014;
    public static final int abs__searchview_description_voice = 0x7f0b0015;
    public static final int help_button_text = 0x7f0b0029;
    public static final int legal_button_text = 0x7f0b002b;
    public static final int mr_accessible_notice = 0x7f0b002f;
    public static final int mr_ad_watch_video = 0x7f0b0030;
    public static final int mr_allow_location_summary = 0x7f0b0031;
    public static final int mr_allow_location_title = 0x7f0b0032;
    public static final int mr_allow_push_location_summary = 0x7f0b0033;
    public static final int mr_allow_push_location_title = 0x7f0b0034;
    public static final int mr_allow_push_summary = 0x7f0b0035;
    public static final int mr_allow_push_title = 0x7f0b0036;
    public static final int mr_allow_system_location_summary = 0x7f0b0037;
    public static final int mr_allow_system_location_title = 0x7f0b0038;
    public static final int mr_allow_wifi_location_summary = 0x7f0b0039;
    public static final int mr_allow_wifi_location_title = 0x7f0b003a;
    public static final int mr_app_version = 0x7f0b003b;
    public static final int mr_app_version_title = 0x7f0b003c;
    public static final int mr_bad_login_server_response = 0x7f0b003d;
    public static final int mr_bad_user_or_pass = 0x7f0b003e;
    public static final int mr_campaign_clear = 0x7f0b003f;
    public static final int mr_campaign_debug_heading = 0x7f0b0040;
    public static final int mr_cancel = 0x7f0b0041;
    public static final int mr_create_account = 0x7f0b0042;
    public static final int mr_default_directions_text = 0x7f0b0043;
    public static final int mr_default_launch = 0x7f0b0044;
    public static final int mr_default_loading_message = 0x7f0b0045;
    public static final int mr_directions_accessible_path = 0x7f0b0046;
    public static final int mr_directions_error_toast = 0x7f0b0047;
    public static final int mr_directions_no_route = 0x7f0b0048;
    public static final int mr_directions_no_route_detail = 0x7f0b0049;
    public static final int mr_directions_normal_path = 0x7f0b004a;
    public static final int mr_directions_step_d_of_d = 0x7f0b004b;
    public static final int mr_directions_text_default = 0x7f0b004c;
    public static final int mr_distance_display_feet = 0x7f0b004d;
    public static final int mr_distance_display_meter = 0x7f0b004e;
    public static final int mr_down = 0x7f0b004f;
    public static final int mr_downloading_map = 0x7f0b0050;
    public static final int mr_event_all_day = 0x7f0b0051;
    public static final int mr_event_expired = 0x7f0b0052;
    public static final int mr_event_more = 0x7f0b0053;
    public static final int mr_event_no_events = 0x7f0b0054;
    public static final int mr_event_not_found = 0x7f0b0055;
    public static final int mr_event_upcoming = 0x7f0b0056;
    public static final int mr_facilities_nearest = 0x7f0b0057;
    public static final int mr_failed_login_message = 0x7f0b0058;
    public static final int mr_find_examples_prefix = 0x7f0b0059;
    public static final int mr_find_location_search_help = 0x7f0b005a;
    public static final int mr_find_location_start_from = 0x7f0b005b;
    public static final int mr_flight_arrivals = 0x7f0b005c;
    public static final int mr_flight_departures = 0x7f0b005d;
    public static final int mr_forgot_pass = 0x7f0b005e;
    public static final int mr_hb_default_alert_message = 0x7f0b005f;
    public static final int mr_hb_default_alert_title = 0x7f0b0060;
    public static final int mr_header_search = 0x7f0b0061;
    public static final int mr_image_view_could_not_load = 0x7f0b0062;
    public static final int mr_invalid_login = 0x7f0b0063;
    public static final int mr_list_mix_error = 0x7f0b0064;
    public static final int mr_loading_directions = 0x7f0b0065;
    public static final int mr_location_disabled_dialog_ignore_button = 0x7f0b0066;
    public static final int mr_location_disabled_dialog_settings_button = 0x7f0b0067;
    public static final int mr_location_disabled_dialog_text = 0x7f0b0068;
    public static final int mr_location_disabled_dialog_title = 0x7f0b0069;
    public static final int mr_location_no_location_dialog_text_bluetooth = 0x7f0b006a;
    public static final int mr_location_no_location_dialog_text_generic = 0x7f0b006b;
    public static final int mr_location_no_location_dialog_title = 0x7f0b006c;
    public static final int mr_location_prefs_title = 0x7f0b006d;
    public static final int mr_logo = 0x7f0b006e;
    public static final int mr_logout_text = 0x7f0b006f;
    public static final int mr_map_no_location = 0x7f0b0070;
    public static final int mr_next_slide = 0x7f0b0071;
    public static final int mr_no_login_support = 0x7f0b0072;
    public static final int mr_ok = 0x7f0b0073;
    public static final int mr_parsing_map = 0x7f0b0074;
    public static final int mr_placemark_call = 0x7f0b0075;
    public static final int mr_placemark_current_location_name = 0x7f0b0076;
    public static final int mr_placemark_default_arrive = 0x7f0b0077;
    public static final int mr_placemark_default_arrive_name = 0x7f0b0078;
    public static final int mr_placemark_default_title = 0x7f0b0079;
    public static final int mr_placemark_email = 0x7f0b007a;
    public static final int mr_placemark_event_count_prefix = 0x7f0b007b;
    public static final int mr_placemark_event_count_suffix = 0x7f0b007c;
    public static final int mr_placemark_location_count_suffix = 0x7f0b007d;
    public static final int mr_placemark_site = 0x7f0b007e;
    public static final int mr_previous_slide = 0x7f0b007f;
    public static final int mr_prompt_captive_network_cell_title = 0x7f0b0080;
    public static final int mr_prompt_captive_network_login = 0x7f0b0081;
    public static final int mr_prompt_captive_network_wifi_title = 0x7f0b0082;
    public static final int mr_prompt_captive_network_wifi_use_cell = 0x7f0b0083;
    public static final int mr_prompt_enable_location_message = 0x7f0b0084;
    public static final int mr_prompt_enable_location_negative = 0x7f0b0085;
    public static final int mr_prompt_enable_location_settings = 0x7f0b0086;
    public static final int mr_prompt_enable_location_title = 0x7f0b0087;
    public static final int mr_prompt_enable_wifi_message = 0x7f0b0088;
    public static final int mr_prompt_enable_wifi_negative = 0x7f0b0089;
    public static final int mr_prompt_enable_wifi_settings = 0x7f0b008a;
    public static final int mr_prompt_enable_wifi_title = 0x7f0b008b;
    public static final int mr_push_prefs_title = 0x7f0b008c;
    public static final int mr_search_hint = 0x7f0b008d;
    public static final int mr_search_no_connection = 0x7f0b008e;
    public static final int mr_search_no_matches_for = 0x7f0b008f;
    public static final int mr_search_prompt = 0x7f0b0090;
    public static final int mr_search_searching = 0x7f0b0091;
    public static final int mr_server_communication_error = 0x7f0b0092;
    public static final int mr_server_endpoint = 0x7f0b0093;
    public static final int mr_server_endpoint_debug_heading = 0x7f0b0094;
    public static final int mr_settings_title = 0x7f0b0095;
    public static final int mr_shortest_notice = 0x7f0b0096;
    public static final int mr_show_overview = 0x7f0b0097;
    public static final int mr_sign_in = 0x7f0b0098;
    public static final int mr_sign_in_text = 0x7f0b0099;
    public static final int mr_slide_show_not_loaded = 0x7f0b009a;
    public static final int mr_submit_login = 0x7f0b009b;
    public static final int mr_supported_domains = 0x7f0b009c;
    public static final int mr_switch_location = 0x7f0b009d;
    public static final int mr_tweet_format_a = 0x7f0b009e;
    public static final int mr_tweet_format_b = 0x7f0b009f;
    public static final int mr_tweet_format_prefix = 0x7f0b00a0;
    public static final int mr_tweet_format_suffix = 0x7f0b00a1;
    public static final int mr_tweet_format_transition = 0x7f0b00a2;
    public static final int mr_ui_directions = 0x7f0b00a3;
    public static final int mr_ui_directions_to_here = 0x7f0b00a4;
    public static final int mr_ui_nearest = 0x7f0b00a5;
    public static final int mr_ui_other = 0x7f0b00a6;
    public static final int mr_ui_today = 0x7f0b00a7;
    public static final int mr_ui_tomorrow = 0x7f0b00a8;
    public static final int mr_up = 0x7f0b00a9;
    public static final int mr_user_login_name = 0x7f0b00aa;
    public static final int mr_user_login_password = 0x7f0b00ab;
    public static final int mr_user_settings = 0x7f0b00ac;
    public static final int mr_version = 0x7f0b00ad;
    public static final int mr_version_title = 0x7f0b00ae;
    public static final int search_hint = 0x7f0b00b7;
    public static final int search_suggestion_provider = 0x7f0b00b8;
    public static final int select_location = 0x7f0b00b9;
    public static final int special_title_about = 0x7f0b00bd;
    public static final int special_title_help = 0x7f0b00be;
    public static final int special_title_legal = 0x7f0b00bf;
    public static final int start_from = 0x7f0b00c0;
    public static final int url_scheme = 0x7f0b00c1;
    public static final int whitelist_code_hint = 0x7f0b00c2;
}
