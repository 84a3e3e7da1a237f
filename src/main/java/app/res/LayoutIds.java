/*
 * Holds named int constants for layout-style resource names, built the same way as DrawableIds but
 * with every value under the upper 16 bits 0x7F0C, so an int taken from this class never equals
 * one from DrawableIds. The values are compile-time constants copied into each reading class, so
 * readers must be recompiled after any change here.
 */
package app.res;

/** @noinspection all */
public final class LayoutIds {
    /**
     * Entries from here through abc_tooltip take the contiguous lower-16-bit values 0x0000 to
     * 0x001B, which is 28 fields in ascending declaration order.
     */
    public static final int abc_action_bar_title_item = 0x7F0C0000;
    public static final int abc_action_bar_up_container = 0x7F0C0001;
    public static final int abc_action_menu_item_layout = 0x7F0C0002;
    public static final int abc_action_menu_layout = 0x7F0C0003;
    public static final int abc_action_mode_bar = 0x7F0C0004;
    public static final int abc_action_mode_close_item_material = 0x7F0C0005;
    public static final int abc_activity_chooser_view = 0x7F0C0006;
    public static final int abc_activity_chooser_view_list_item = 0x7F0C0007;
    public static final int abc_alert_dialog_button_bar_material = 0x7F0C0008;
    public static final int abc_alert_dialog_material = 0x7F0C0009;
    public static final int abc_alert_dialog_title_material = 0x7F0C000A;
    public static final int abc_cascading_menu_item_layout = 0x7F0C000B;
    public static final int abc_dialog_title_material = 0x7F0C000C;
    public static final int abc_expanded_menu_layout = 0x7F0C000D;
    public static final int abc_list_menu_item_checkbox = 0x7F0C000E;
    public static final int abc_list_menu_item_icon = 0x7F0C000F;
    public static final int abc_list_menu_item_layout = 0x7F0C0010;
    public static final int abc_list_menu_item_radio = 0x7F0C0011;
    public static final int abc_popup_menu_header_item_layout = 0x7F0C0012;
    public static final int abc_popup_menu_item_layout = 0x7F0C0013;
    public static final int abc_screen_content_include = 0x7F0C0014;
    public static final int abc_screen_simple = 0x7F0C0015;
    public static final int abc_screen_simple_overlay_action_mode = 0x7F0C0016;
    public static final int abc_screen_toolbar = 0x7F0C0017;
    public static final int abc_search_dropdown_item_icons_2line = 0x7F0C0018;
    public static final int abc_search_view = 0x7F0C0019;
    public static final int abc_select_dialog_material = 0x7F0C001A;
    public static final int abc_tooltip = 0x7F0C001B;
    /**
     * After 0x7F0C001B the values become sparse: 0x002D, then the pairs 0x00AD/0x00AE,
     * 0x00B5/0x00B6 and 0x00BA/0x00BB. Most numbers between them belong to no field in this class.
     */
    public static final int custom_dialog = 0x7F0C002D;
    public static final int notification_action = 0x7F0C00AD;
    public static final int notification_action_tombstone = 0x7F0C00AE;
    public static final int notification_template_custom_big = 0x7F0C00B5;
    public static final int notification_template_icon_group = 0x7F0C00B6;
    public static final int notification_template_part_chronometer = 0x7F0C00BA;
    public static final int notification_template_part_time = 0x7F0C00BB;
    /**
     * The final four entries run contiguously from 0x7F0C00D6 to 0x7F0C00D9, the highest value in
     * this class.
     */
    public static final int select_dialog_item_material = 0x7F0C00D6;
    public static final int select_dialog_multichoice_material = 0x7F0C00D7;
    public static final int select_dialog_singlechoice_material = 0x7F0C00D8;
    public static final int support_simple_spinner_dropdown_item = 0x7F0C00D9;
}
