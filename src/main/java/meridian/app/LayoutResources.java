/*
 * Holds one public static final int per name, with values that rise by one in declaration order
 * from 2130903040 up to 2130903093, so no two names share a value. Most fields are set inline;
 * eight are blank finals assigned in the static initializer. Only the inline ones are compile-time
 * constants, which Java copies into code that reads them and allows as switch case labels; the
 * others are read from this class at runtime.
 */
package meridian.app;

public final class LayoutResources {
	/**
	 * The first value of the run; the next field, abc_action_bar_up_container, is one higher at
	 * 2130903041.
	 */
	public static final int abc_action_bar_title_item = 2130903040;
	public static final int abc_action_bar_up_container = 2130903041;
	public static final int abc_action_bar_view_list_nav_layout = 2130903042;
	public static final int abc_action_menu_item_layout = 2130903043;
	public static final int abc_action_menu_layout = 2130903044;
	public static final int abc_action_mode_bar = 2130903045;
	public static final int abc_action_mode_close_item_material = 2130903046;
	public static final int abc_activity_chooser_view = 2130903047;
	public static final int abc_activity_chooser_view_include = 2130903048;
	public static final int abc_activity_chooser_view_list_item = 2130903049;
	public static final int abc_expanded_menu_layout = 2130903050;
	public static final int abc_list_menu_item_checkbox = 2130903051;
	public static final int abc_list_menu_item_icon = 2130903052;
	public static final int abc_list_menu_item_layout = 2130903053;
	public static final int abc_list_menu_item_radio = 2130903054;
	public static final int abc_popup_menu_item_layout = 2130903055;
	public static final int abc_screen_content_include = 2130903056;
	public static final int abc_screen_simple = 2130903057;
	public static final int abc_screen_simple_overlay_action_mode = 2130903058;
	public static final int abc_screen_toolbar = 2130903059;
	public static final int abc_search_dropdown_item_icons_2line = 2130903060;
	public static final int abc_search_view = 2130903061;
	public static final int abc_simple_dropdown_hint = 2130903062;
	/**
	 * Blank final: the static block must assign it exactly once, and it keeps its place in the run
	 * at 2130903063.
	 */
	public static final int abs__search_dropdown_item_icons_2line;
	public static final int abs__search_view;
	public static final int abs__simple_dropdown_hint = 2130903065;
	public static final int app;
	public static final int app_tabs;
	public static final int auto_launch = 2130903068;
	public static final int mr_directions = 2130903069;
	public static final int mr_directions_control = 2130903070;
	public static final int mr_directions_slide = 2130903071;
	public static final int mr_facility = 2130903072;
	public static final int mr_find_location = 2130903073;
	public static final int mr_header = 2130903074;
	public static final int mr_header_tab = 2130903075;
	public static final int mr_hosted_browser = 2130903076;
	public static final int mr_info = 2130903077;
	public static final int mr_list_framed;
	public static final int mr_loading = 2130903079;
	public static final int mr_map_callout = 2130903080;
	public static final int mr_map_controls = 2130903081;
	public static final int mr_map_fragment = 2130903082;
	public static final int mr_map_label = 2130903083;
	public static final int mr_map_view = 2130903084;
	public static final int mr_popup_pointer;
	public static final int mr_search = 2130903086;
	public static final int mr_search_fragment = 2130903087;
	public static final int mr_search_result = 2130903088;
	public static final int mr_slideshow = 2130903089;
	public static final int mr_template_view = 2130903090;
	/**
	 * Assigned 2130903091 in the static block, filling the gap between mr_template_view and
	 * support_simple_spinner_dropdown_item.
	 */
	public static final int places;
	public static final int support_simple_spinner_dropdown_item = 2130903092;
	public static final int whitelist_prompt;

	static {
		// Assignments here come in a different order from the declarations, which makes no
		// difference since each field is set once before the class is used; abs__search_view gets
		// 2130903064, between its neighbours 2130903063 and 2130903065.
		abs__search_view = 2130903064;
		abs__search_dropdown_item_icons_2line = 2130903063;
		mr_list_framed = 2130903078;
		mr_popup_pointer = 2130903085;
		places = 2130903091;
		app = 2130903066;
		app_tabs = 2130903067;
		whitelist_prompt = 2130903093;
	}
}
