/*
 * Holds named int constants, one per drawable-style resource name, that other code can pass around
 * as identifiers instead of literal numbers. Every value shares the upper 16 bits 0x7F08 and
 * differs only in the lower 16 bits, so all are distinct and none equals any of the 0x7F0C values
 * in LayoutIds. The fields are static final ints set from literals, so they are compile-time
 * constants that the Java compiler copies into each class that reads them. A changed value here
 * has no effect on those classes until they are recompiled.
 */
package app.res;

/** @noinspection all */
public final class DrawableIds {
    /**
     * Declaration order is not value order: this field is 0x7F080008 while the next is 0x7F080007,
     * so anything that walks these fields expecting ascending values sees one step backwards here.
     * From 0x7F080007 to 0x7F08005C each lower-16-bit value is used by exactly one field, with no
     * gaps, which gives 86 fields in that run.
     */
    public static final int abc_action_bar_item_background_material = 0x7F080008;
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7F080007;
    public static final int abc_btn_borderless_material = 0x7F080009;
    public static final int abc_btn_check_material = 0x7F08000A;
    public static final int abc_btn_check_material_anim = 0x7F08000B;
    /**
     * Paired entries such as this one and the next take consecutive values, 0x7F08000C then
     * 0x7F08000D. Masking gives the per-entry part, for example 0x7F08000C & 0xFFFF = 0x000C, and
     * shifting recovers the shared prefix, 0x7F08000C >>> 16 = 0x7F08.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7F08000C;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7F08000D;
    public static final int abc_btn_colored_material = 0x7F08000E;
    public static final int abc_btn_default_mtrl_shape = 0x7F08000F;
    public static final int abc_btn_radio_material = 0x7F080010;
    public static final int abc_btn_radio_material_anim = 0x7F080011;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7F080012;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7F080013;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7F080014;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7F080015;
    public static final int abc_cab_background_internal_bg = 0x7F080016;
    public static final int abc_cab_background_top_material = 0x7F080017;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7F080018;
    public static final int abc_control_background_material = 0x7F080019;
    public static final int abc_dialog_material_background = 0x7F08001A;
    public static final int abc_edit_text_material = 0x7F08001B;
    public static final int abc_ic_ab_back_material = 0x7F08001C;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7F08001D;
    public static final int abc_ic_clear_material = 0x7F08001E;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7F08001F;
    public static final int abc_ic_go_search_api_material = 0x7F080020;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7F080021;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7F080022;
    public static final int abc_ic_menu_overflow_material = 0x7F080023;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7F080024;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7F080025;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7F080026;
    public static final int abc_ic_search_api_material = 0x7F080027;
    public static final int abc_ic_star_black_16dp = 0x7F080028;
    public static final int abc_ic_star_black_36dp = 0x7F080029;
    public static final int abc_ic_star_black_48dp = 0x7F08002A;
    public static final int abc_ic_star_half_black_16dp = 0x7F08002B;
    public static final int abc_ic_star_half_black_36dp = 0x7F08002C;
    public static final int abc_ic_star_half_black_48dp = 0x7F08002D;
    public static final int abc_ic_voice_search_api_material = 0x7F08002E;
    public static final int abc_item_background_holo_dark = 0x7F08002F;
    public static final int abc_item_background_holo_light = 0x7F080030;
    public static final int abc_list_divider_material = 0x7F080031;
    public static final int abc_list_divider_mtrl_alpha = 0x7F080032;
    public static final int abc_list_focused_holo = 0x7F080033;
    public static final int abc_list_longpressed_holo = 0x7F080034;
    public static final int abc_list_pressed_holo_dark = 0x7F080035;
    public static final int abc_list_pressed_holo_light = 0x7F080036;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7F080037;
    public static final int abc_list_selector_background_transition_holo_light = 0x7F080038;
    public static final int abc_list_selector_disabled_holo_dark = 0x7F080039;
    public static final int abc_list_selector_disabled_holo_light = 0x7F08003A;
    public static final int abc_list_selector_holo_dark = 0x7F08003B;
    public static final int abc_list_selector_holo_light = 0x7F08003C;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7F08003D;
    public static final int abc_popup_background_mtrl_mult = 0x7F08003E;
    public static final int abc_ratingbar_indicator_material = 0x7F08003F;
    public static final int abc_ratingbar_material = 0x7F080040;
    public static final int abc_ratingbar_small_material = 0x7F080041;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7F080042;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7F080043;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7F080044;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7F080045;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7F080046;
    public static final int abc_seekbar_thumb_material = 0x7F080047;
    public static final int abc_seekbar_tick_mark_material = 0x7F080048;
    public static final int abc_seekbar_track_material = 0x7F080049;
    public static final int abc_spinner_mtrl_am_alpha = 0x7F08004A;
    public static final int abc_spinner_textfield_background_material = 0x7F08004B;
    public static final int abc_switch_thumb_material = 0x7F08004C;
    public static final int abc_switch_track_mtrl_alpha = 0x7F08004D;
    public static final int abc_tab_indicator_material = 0x7F08004E;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7F08004F;
    public static final int abc_text_cursor_material = 0x7F080050;
    public static final int abc_text_select_handle_left_mtrl_dark = 0x7F080051;
    public static final int abc_text_select_handle_left_mtrl_light = 0x7F080052;
    public static final int abc_text_select_handle_middle_mtrl_dark = 0x7F080053;
    public static final int abc_text_select_handle_middle_mtrl_light = 0x7F080054;
    public static final int abc_text_select_handle_right_mtrl_dark = 0x7F080055;
    public static final int abc_text_select_handle_right_mtrl_light = 0x7F080056;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7F080057;
    public static final int abc_textfield_default_mtrl_alpha = 0x7F080058;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7F080059;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7F08005A;
    public static final int abc_textfield_search_material = 0x7F08005B;
    public static final int abc_vector_test = 0x7F08005C;
    /**
     * Values jump from 0x7F08005C to 0x7F080060 here, so no field in this class holds 0x5D, 0x5E
     * or 0x5F. Code that maps an int back to a name must treat such values as absent rather than
     * assume a dense range. The eight checkbox and radio entries that follow run contiguously from
     * 0x60 to 0x67.
     */
    public static final int btn_checkbox_checked_mtrl = 0x7F080060;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7F080061;
    public static final int btn_checkbox_unchecked_mtrl = 0x7F080062;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7F080063;
    public static final int btn_radio_off_mtrl = 0x7F080064;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7F080065;
    public static final int btn_radio_on_mtrl = 0x7F080066;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7F080067;
    /**
     * Another gap: after 0x7F080067 the next value is 0x7F080088, which leaves the 32 values from
     * 0x68 to 0x87 unnamed in this class. The twelve notification entries from here on run
     * contiguously up to 0x7F080093.
     */
    public static final int notification_action_background = 0x7F080088;
    public static final int notification_bg = 0x7F080089;
    public static final int notification_bg_low = 0x7F08008A;
    public static final int notification_bg_low_normal = 0x7F08008B;
    public static final int notification_bg_low_pressed = 0x7F08008C;
    public static final int notification_bg_normal = 0x7F08008D;
    public static final int notification_bg_normal_pressed = 0x7F08008E;
    public static final int notification_icon_background = 0x7F08008F;
    public static final int notification_template_icon_bg = 0x7F080090;
    public static final int notification_template_icon_low_bg = 0x7F080091;
    public static final int notification_tile_bg = 0x7F080092;
    public static final int notify_panel_notification_icon_bg = 0x7F080093;
    /**
     * The last two values, 0x7F0800E9 and 0x7F0800EA, sit far past 0x7F080093. The lower 16 bits
     * across this class therefore span 0x0007 to 0x00EA, but only 108 of those 228 slots have a
     * field. Adding an entry means choosing a value not already used above, since nothing checks
     * for duplicates.
     */
    public static final int tooltip_frame_dark = 0x7F0800E9;
    public static final int tooltip_frame_light = 0x7F0800EA;
}
