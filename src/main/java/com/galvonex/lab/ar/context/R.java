package com.galvonex.lab.ar.context;

public final class R {
    public static final class attr {
        public static final int confirm_logout = 2130771988;
        public static final int fetch_user_info = 2130771989;
        public static final int login_text = 2130771990;
        public static final int logout_text = 2130771991;
        public static final int preset_size = 2130771992;
        public static final int multi_select = 2130771983;
        public static final int results_limit = 2130771985;
        public static final int search_text = 2130771986;
        public static final int show_search_box = 2130771987;
        public static final int show_pictures = 2130771976;
        public static final int extra_fields = 2130771977;
        public static final int show_title_bar = 2130771978;
        public static final int title_text = 2130771979;
        public static final int done_button_text = 2130771980;
        public static final int title_bar_background = 2130771981;
        public static final int is_cropped = 2130771993;
        public static final int done_button_background = 2130771982;
        public static final int radius_in_meters = 2130771984;
    }
    public static final class color {
        public static final int com_facebook_picker_search_bar_text = 2131165273;
        public static final int com_facebook_picker_search_bar_background = 2131165272;
        public static final int com_facebook_usersettingsfragment_connected_text_color = 2131165275;
        public static final int com_facebook_blue = 2131165274;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color = 2131165276;
        public static final int com_facebook_loginview_text_color = 2131165278;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color = 2131165277;
    }
    public static final class dimen {
        public static final int com_facebook_loginview_compound_drawable_padding = 2131427358;
        public static final int com_facebook_loginview_padding_top = 2131427356;
        public static final int com_facebook_loginview_text_size = 2131427359;
        public static final int com_facebook_usersettingsfragment_profile_picture_width = 2131427352;
        public static final int com_facebook_profilepictureview_preset_size_normal = 2131427361;
        public static final int com_facebook_picker_divider_width = 2131427351;
        public static final int com_facebook_tooltip_horizontal_padding = 2131427363;
        public static final int com_facebook_loginview_padding_right = 2131427355;
        public static final int com_facebook_usersettingsfragment_profile_picture_height = 2131427353;
        public static final int com_facebook_loginview_padding_left = 2131427354;
        public static final int com_facebook_picker_place_image_size = 2131427350;
        public static final int com_facebook_profilepictureview_preset_size_large = 2131427362;
        public static final int com_facebook_profilepictureview_preset_size_small = 2131427360;
        public static final int com_facebook_loginview_padding_bottom = 2131427357;
    }
    public static final class drawable {
        public static final int icon=0x7f02005a;
        public static final int com_facebook_button_blue=0x7f020008;
        public static final int title_bg;
        public static final int com_facebook_picker_list_focused=0x7f020019;
        public static final int com_facebook_picker_list_selector_background_transition=0x7f02001d;
        public static final int com_facebook_usersettingsfragment_background_gradient=0x7f02002f;
        public static final int com_facebook_close=0x7f020012;
        public static final int wheel_val=0x7f0200f2;
        public static final int com_facebook_button_check_on=0x7f02000e;
        public static final int com_facebook_tooltip_blue_xout=0x7f02002c;
        public static final int com_facebook_place_default_icon=0x7f020021;
        public static final int com_facebook_button_grey_pressed=0x7f020011;
        public static final int com_facebook_picker_magnifier=0x7f02001f;
        public static final int com_facebook_profile_picture_blank_square=0x7f020024;
        public static final int com_facebook_list_divider=0x7f020014;
        public static final int com_facebook_top_background=0x7f02002d;
        public static final int com_facebook_picker_list_selector=0x7f02001c;
        public static final int com_facebook_button_blue_normal=0x7f02000a;
        public static final int com_facebook_picker_list_longpressed=0x7f02001a;
        public static final int com_facebook_picker_list_pressed=0x7f02001b;
        public static final int com_facebook_profile_default_icon=0x7f020022;
        public static final int button_bg;
        public static final int com_facebook_list_section_header_background=0x7f020015;
        public static final int com_facebook_picker_item_background=0x7f020018;
        public static final int com_facebook_tooltip_black_topnub=0x7f020027;
        public static final int com_facebook_button_blue_focused=0x7f020009;
        public static final int com_facebook_picker_top_button=0x7f020020;
        public static final int com_facebook_button_check_off=0x7f02000d;
        public static final int com_facebook_tooltip_black_xout=0x7f020028;
        public static final int bg=0x7f020006;
        public static final int com_facebook_inverse_icon=0x7f020013;
        public static final int com_facebook_loginbutton_silver=0x7f020016;
        public static final int com_facebook_button_grey_normal=0x7f020010;
        public static final int com_facebook_button_grey_focused=0x7f02000f;
        public static final int wheel_bg=0x7f0200f1;
        public static final int com_facebook_picker_list_selector_disabled=0x7f02001e;
        public static final int com_facebook_picker_default_separator_color=0x7f0200ff;
        public static final int com_facebook_tooltip_black_background=0x7f020025;
        public static final int com_facebook_button_check=0x7f02000c;
        public static final int com_facebook_logo=0x7f020017;
        public static final int com_facebook_tooltip_black_bottomnub=0x7f020026;
        public static final int com_facebook_tooltip_blue_background=0x7f020029;
        public static final int com_facebook_tooltip_blue_topnub=0x7f02002b;
        public static final int com_facebook_tooltip_blue_bottomnub=0x7f02002a;
        public static final int com_facebook_button_blue_pressed=0x7f02000b;
        public static final int com_facebook_profile_picture_blank_portrait=0x7f020023;
        public static final int com_facebook_top_button=0x7f02002e;

        static {
            button_bg=0x7f020007;
            title_bg=0x7f0200ed;
        }
    }
    public static final class id {
        public static final int com_facebook_picker_list_section_header=0x7f0a0036;
        public static final int com_facebook_picker_search_text=0x7f0a003e;
        public static final int com_facebook_picker_title_bar=0x7f0a003b;
        public static final int com_facebook_picker_top_bar=0x7f0a0037;
        public static final int com_facebook_picker_row_activity_circle=0x7f0a0030;
        public static final int picker_subtitle=0x7f0a003c;
        public static final int com_facebook_tooltip_bubble_view_text_body=0x7f0a0042;
        public static final int com_facebook_usersettingsfragment_logo_image=0x7f0a0044;
        public static final int com_facebook_body_frame=0x7f0a003f;
        public static final int customLinLayTopLeft = 0x7f0a0128;
        public static final int com_facebook_tooltip_bubble_view_top_pointer=0x7f0a0040;
        public static final int com_facebook_picker_activity_circle=0x7f0a002e;
        public static final int customTopCenterTxt;
        public static final int customLeftBtn;
        public static final int com_facebook_login_activity_progress_bar=0x7f0a002f;
        public static final int small=0x7f0a0009;
        public static final int contentLinLay;
        public static final int com_facebook_picker_checkbox=0x7f0a0031;
        public static final int customLinLayTopBar;
        public static final int com_facebook_button_xout=0x7f0a0041;
        public static final int com_facebook_picker_list_view=0x7f0a002d;
        public static final int com_facebook_search_bar_view=0x7f0a003d;
        public static final int customLinLayTopCenter = 0x7f0a012a;
        public static final int com_facebook_tooltip_bubble_view_bottom_pointer=0x7f0a0043;
        public static final int com_facebook_usersettingsfragment_profile_name=0x7f0a0045;
        public static final int large=0x7f0a000b;
        public static final int com_facebook_picker_image=0x7f0a0032;
        public static final int com_facebook_picker_profile_pic_stub=0x7f0a0033;
        public static final int com_facebook_usersettingsfragment_login_button=0x7f0a0046;
        public static final int normal=0x7f0a000a;
        public static final int com_facebook_picker_checkbox_stub=0x7f0a0035;
        public static final int customRightBtn;
        public static final int com_facebook_picker_title=0x7f0a0034;
        public static final int com_facebook_picker_title_bar_stub=0x7f0a003a;
        public static final int com_facebook_picker_divider=0x7f0a0039;
        public static final int com_facebook_picker_done_button=0x7f0a0038;
        public static final int customLinLayTopRight = 0x7f0a012c;

        static {
            contentLinLay = 0x7f0a012e;
            customLeftBtn = 0x7f0a0129;
            customLinLayTopBar = 0x7f0a0127;
            customRightBtn = 0x7f0a012d;
            customTopCenterTxt = 0x7f0a012b;
        }
    }
    public static final class layout {
        public static final int com_facebook_picker_title_bar=0x7f030011;
        public static final int com_facebook_login_activity_layout=0x7f03000a;
        public static final int sendersms;
        public static final int com_facebook_picker_search_box=0x7f030010;
        public static final int com_facebook_placepickerfragment=0x7f030013;
        public static final int com_facebook_picker_list_section_header=0x7f03000f;
        public static final int main=0x7f030046;
        public static final int com_facebook_picker_list_row=0x7f03000e;
        public static final int com_facebook_picker_checkbox=0x7f03000c;
        public static final int com_facebook_placepickerfragment_list_row=0x7f030014;
        public static final int com_facebook_picker_image=0x7f03000d;
        public static final int com_facebook_usersettingsfragment=0x7f030017;
        public static final int com_facebook_picker_title_bar_stub=0x7f030012;
        public static final int com_facebook_tooltip_bubble=0x7f030016;
        public static final int com_facebook_friendpickerfragment=0x7f030009;
        public static final int com_facebook_picker_activity_circle_row=0x7f03000b;
        public static final int com_facebook_search_bar_layout=0x7f030015;

        static {
            sendersms=0x7f030059;
        }
    }
    public static final class string {
        public static final int com_facebook_nearby = 0x7f060162;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format = 0x7f06015e;
        public static final int com_facebook_placepicker_subtitle_format = 0x7f06015d;
        public static final int com_facebook_picker_done_button_text = 0x7f060160;
        public static final int com_facebook_choose_friends = 0x7f060161;
        public static final int com_facebook_requesterror_relogin = 0x7f060167;
        public static final int com_facebook_loginview_log_out_button = 0x7f060153;
        public static final int com_facebook_loginview_logged_in_as = 0x7f060155;
        public static final int com_facebook_logo_content_description = 0x7f060159;
        public static final int com_facebook_requesterror_web_login = 0x7f060166;
        public static final int com_facebook_dialogloginactivity_ok_button = 0x7f060152;
        public static final int com_facebook_internet_permission_error_message = 0x7f060165;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format = 0x7f06015f;
        public static final int com_facebook_loginview_cancel_action = 0x7f060158;
        public static final int com_facebook_internet_permission_error_title = 0x7f060164;
        public static final int hello = 0x7f060000;
        public static final int com_facebook_tooltip_default = 0x7f06016b;
        public static final int com_facebook_loginview_log_out_action = 0x7f060157;
        public static final int com_facebook_loading = 0x7f060163;
        public static final int com_facebook_usersettingsfragment_log_in_button = 0x7f06015a;
        public static final int app_name = 0x7f060001;
        public static final int com_facebook_loginview_log_in_button = 0x7f060154;
        public static final int com_facebook_requesterror_password_changed = 0x7f060168;
        public static final int com_facebook_loginview_logged_in_using_facebook = 0x7f060156;
        public static final int com_facebook_requesterror_permissions = 0x7f06016a;
        public static final int com_facebook_requesterror_reconnect = 0x7f060169;
        public static final int com_facebook_usersettingsfragment_logged_in = 0x7f06015b;
        public static final int com_facebook_usersettingsfragment_not_logged_in = 0x7f06015c;
    }
    public static final class style {
        public static final int tooltip_bubble_text = 0x7f080062;
        public static final int com_facebook_loginview_silver_style = 0x7f080061;
        public static final int com_facebook_loginview_default_style = 0x7f080060;
    }
    public static final class styleable {
        public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
        public static final int com_facebook_place_picker_fragment_search_text = 2;
        public static final int com_facebook_place_picker_fragment_show_search_box = 3;
        public static final int com_facebook_friend_picker_fragment_multi_select = 0;
        public static final int com_facebook_place_picker_fragment_results_limit = 1;
        public static final int com_facebook_login_view_logout_text = 3;
        public static final int com_facebook_picker_fragment_show_title_bar = 2;
        public static final int com_facebook_picker_fragment_done_button_background = 6;
        public static final int com_facebook_login_view_fetch_user_info = 1;
        public static final int com_facebook_picker_fragment_show_pictures = 0;
        public static final int com_facebook_login_view_confirm_logout = 0;
        public static final int com_facebook_login_view_login_text = 2;
        public static final int com_facebook_picker_fragment_extra_fields = 1;
        public static final int com_facebook_picker_fragment_title_text = 3;
        public static final int com_facebook_profile_picture_view_is_cropped = 1;
        public static final int com_facebook_picker_fragment_done_button_text = 4;
        public static final int com_facebook_picker_fragment_title_bar_background = 5;
        public static final int[] com_facebook_place_picker_fragment = {
            R.attr.radius_in_meters, R.attr.results_limit, R.attr.search_text, R.attr.show_search_box
        };
        public static final int[] com_facebook_friend_picker_fragment = {
            R.attr.multi_select
        };
        public static final int[] com_facebook_login_view = {
            R.attr.confirm_logout, R.attr.fetch_user_info, R.attr.login_text, R.attr.logout_text
        };
        public static final int com_facebook_profile_picture_view_preset_size = 0;
        public static final int[] com_facebook_picker_fragment = {
            R.attr.show_pictures, R.attr.extra_fields, R.attr.show_title_bar, R.attr.title_text, R.attr.done_button_text, R.attr.title_bar_background, R.attr.done_button_background
        };
        public static final int[] com_facebook_profile_picture_view = {
            R.attr.preset_size, R.attr.is_cropped
        };
    }
}
