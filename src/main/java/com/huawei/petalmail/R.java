package com.huawei.petalmail;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }
    }

    public static final class styleable {
        static {
            (new int[1])[0] = 16842931;
            (new int[1])[0] = 16843071;
            (new int[1])[0] = 2130968616;
            (new int[1])[0] = 2130969053;
            (new int[1])[0] = 2130969053;
            (new int[1])[0] = 2130969053;
            (new int[1])[0] = 2130969057;
            (new int[1])[0] = 2130969230;
            (new int[1])[0] = 2130969639;
            (new int[1])[0] = 16843161;
        }

        private styleable() {
        }
    }

    public static final class style {
        private style() {
        }
    }

    public static final class string {
        public static final int hwid_risk_recheck_ensure_email_address_title = 2131886801;
        public static final int mail_account_invalid = 2131886890;
        public static final int mail_agreement_dialog_negative_btn = 2131886891;
        public static final int mail_agreement_dialog_positive_btn = 2131886892;
        public static final int mail_birthday_30_days = 2131886893;
        public static final int mail_birthday_not_set_child = 2131886894;
        public static final int mail_cannot_login = 2131886896;
        public static final int mail_children_account = 2131886897;
        public static final int mail_children_account_dialog_message = 2131886898;
        public static final int mail_common_known = 2131886899;
        public static final int mail_login_expire = 2131886900;
        public static final int mail_notice_agreement = 2131886901;
        public static final int mail_prompt = 2131886903;
        public static final int mail_protocol_next = 2131886904;
        public static final int mail_service_agreement_permissions_str = 2131886905;
        public static final int mail_service_notice_agreement = 2131886906;
        public static final int mail_service_petal_user_terms = 2131886907;
        public static final int mail_service_user_agreement = 2131886908;
        public static final int mail_service_user_terms = 2131886909;
        public static final int mail_set_birthday = 2131886910;
        public static final int mail_set_birthday_dialog_title = 2131886911;
        public static final int mail_set_now = 2131886912;
        public static final int mail_update_agreement = 2131886913;
        public static final int mail_update_agreement_approve_content_tips = 2131886914;
        public static final int mail_update_notice_agreement = 2131886915;
        public static final int mail_update_two_agreement_approve_content_tips = 2131886916;
        public static final int mail_update_user_agreement = 2131886917;
        public static final int mail_update_user_terms = 2131886918;
        public static final int mail_user_agreement = 2131886919;
        public static final int mail_welcome_protocol_for_eu_1_11 = 2131886922;
        public static final int mail_welcome_protocol_for_eu_2_6 = 2131886936;
        public static final int mail_welcome_user_protocol_for_asian = 2131886938;
        public static final int mail_welcome_user_protocol_for_cn = 2131886940;
        public static final int petal_mail_actionbar_back = 2131887253;
        public static final int petal_mail_address_already_exist = 2131887255;
        public static final int petal_mail_common_loading = 2131887259;
        public static final int petal_mail_common_unable_get_data = 2131887260;
        public static final int petal_mail_dialog_cancel = 2131887261;
        public static final int petal_mail_dialog_confirm = 2131887262;
        public static final int petal_mail_dialog_network_error = 2131887263;
        public static final int register_petal_email_name_tip = 2131887347;
        public static final int set_mail_name_unavailable_tip = 2131887426;
        public static final int set_petal_mail_address_end_error = 2131887428;
        public static final int set_petal_mail_address_format_error = 2131887429;
        public static final int set_petal_mail_address_length_error = 2131887430;
        public static final int set_petal_mail_address_multi_illegal_char_error = 2131887431;
        public static final int set_petal_mail_address_start_error = 2131887432;
        public static final int set_petalmail_remind_tip = 2131887433;

        private string() {
        }
    }

    public static final class raw {
        private raw() {
        }
    }

    public static final class layout {
        public static final int activity_mail_webview = 2131558465;
        public static final int cloudsetting_layout_confirm_petal_mail_dialog = 2131558521;
        public static final int cs_register_mail_recommand_listview_item = 2131558561;
        public static final int hwappbarpattern_title_item_layout = 2131558665;
        public static final int hwid_layout_register_set_petalmail = 2131558711;
        public static final int hwid_layout_register_set_petalmail_oversize = 2131558712;
        public static final int layout_agreement = 2131558737;
        public static final int layout_agreement_land = 2131558740;
        public static final int mail_custom_layout = 2131558749;

        private layout() {
        }
    }

    public static final class interpolator {
        private interpolator() {
        }
    }

    public static final class integer {
        private integer() {
        }
    }

    public static final class id {
        public static final int account_user = 2131361934;
        public static final int agree_button = 2131361979;
        public static final int button1 = 2131362080;
        public static final int button2 = 2131362081;
        public static final int cancel_button = 2131362097;
        public static final int custom_dialog_layout = 2131362267;
        public static final int hwappbarpattern_menu_icon = 2131362580;
        public static final int hwappbarpattern_menu_icon_container = 2131362581;
        public static final int hwappbarpattern_navigation_icon = 2131362582;
        public static final int hwappbarpattern_navigation_icon_container = 2131362583;
        public static final int hwappbarpattern_title = 2131362596;
        public static final int hwid_register_recommend_name_tips = 2131362673;
        public static final int hwid_register_recommend_names = 2131362674;
        public static final int layout_eu_first = 2131362768;
        public static final int layout_eu_second = 2131362769;
        public static final int ll_register_petal_mail_name_error_tip = 2131362794;
        public static final int mail_agreement_layout = 2131362813;
        public static final int mywebview = 2131362943;
        public static final int register_petal_mail_domain = 2131363069;
        public static final int register_petal_mail_empty_margin_middle = 2131363070;
        public static final int register_petal_mail_empty_margin_top = 2131363071;
        public static final int register_petal_mail_name = 2131363072;
        public static final int register_petal_mail_name_error_tip = 2131363073;
        public static final int register_petal_mail_name_tip = 2131363074;
        public static final int register_petal_mail_tip = 2131363075;
        public static final int set_email_address_back_btn = 2131363173;
        public static final int set_email_address_background = 2131363174;
        public static final int set_email_address_btn = 2131363175;
        public static final int sns_custom_dialog_message_rtl = 2131363219;
        public static final int sns_custom_dialog_title = 2131363220;
        public static final int text_agreement_eu_first_el = 2131363308;
        public static final int text_agreement_eu_second_se = 2131363321;
        public static final int user_protocol = 2131363443;
        public static final int webview_root = 2131363469;

        private id() {
        }
    }

    public static final class fraction {
        private fraction() {
        }
    }

    public static final class drawable {
        public static final int email_address_format_error = 2131230955;
        public static final int email_address_normal = 2131230956;
        public static final int icon_petal_mail_sdk_back = 2131231870;
        public static final int mail_alertdialog_shape = 2131231885;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int m_12_dp = 2131166514;

        private dimen() {
        }
    }

    public static final class color {
        public static final int color_0a59f7 = 2131099759;
        public static final int emui_color_gray_1 = 2131100063;
        public static final int emui_functional_blue = 2131100175;
        public static final int hwid_check_theme_color = 2131100511;
        public static final int hwid_check_theme_dark_color = 2131100512;
        public static final int hwid_check_theme_honor_color = 2131100513;
        public static final int petal_mail_sdk_color_main_bg = 2131100800;
        public static final int petal_mail_sdk_color_privacy_bg = 2131100801;
        public static final int petal_mail_sdk_color_text_primary = 2131100803;

        private color() {
        }
    }

    public static final class bool {
        private bool() {
        }
    }

    public static final class attr {
        private attr() {
        }
    }

    public static final class array {
        private array() {
        }
    }

    public static final class animator {
        private animator() {
        }
    }

    public static final class anim {
        private anim() {
        }
    }
}
