package com.squareup.whorlwind;

public final class R {

    private R() {}

    public static final class attr {

        private attr() {}

        public static final int font = 0x7f04008f;
        public static final int fontProviderAuthority = 0x7f040091;
        public static final int fontProviderCerts = 0x7f040092;
        public static final int fontProviderFetchStrategy = 0x7f040093;
        public static final int fontProviderFetchTimeout = 0x7f040094;
        public static final int fontProviderPackage = 0x7f040095;
        public static final int fontProviderQuery = 0x7f040096;
        public static final int fontStyle = 0x7f040097;
        public static final int fontWeight = 0x7f040099;
    }

    public static final class bool {

        private bool() {}

        public static final int abc_action_bar_embed_tabs = 0x7f050000;
    }

    public static final class color {

        private color() {}

        public static final int notification_action_color_filter = 0x7f060068;
        public static final int notification_icon_bg_color = 0x7f060069;
        public static final int ripple_material_light = 0x7f060077;
        public static final int secondary_text_default_material_light = 0x7f060079;
    }

    public static final class dimen {

        private dimen() {}

        public static final int compat_button_inset_horizontal_material = 0x7f070050;
        public static final int compat_button_inset_vertical_material = 0x7f070051;
        public static final int compat_button_padding_horizontal_material = 0x7f070052;
        public static final int compat_button_padding_vertical_material = 0x7f070053;
        public static final int compat_control_corner_material = 0x7f070054;
        public static final int notification_action_icon_size = 0x7f070066;
        public static final int notification_action_text_size = 0x7f070067;
        public static final int notification_big_circle_margin = 0x7f070068;
        public static final int notification_content_margin_start = 0x7f070069;
        public static final int notification_large_icon_height = 0x7f07006a;
        public static final int notification_large_icon_width = 0x7f07006b;
        public static final int notification_main_column_padding_top = 0x7f07006c;
        public static final int notification_media_narrow_margin = 0x7f07006d;
        public static final int notification_right_icon_size = 0x7f07006e;
        public static final int notification_right_side_padding_top = 0x7f07006f;
        public static final int notification_small_icon_background_padding = 0x7f070070;
        public static final int notification_small_icon_size_as_large = 0x7f070071;
        public static final int notification_subtext_size = 0x7f070072;
        public static final int notification_top_pad = 0x7f070073;
        public static final int notification_top_pad_large_text = 0x7f070074;
    }

    public static final class drawable {

        private drawable() {}

        public static final int notification_action_background = 0x7f080098;
        public static final int notification_bg = 0x7f08009a;
        public static final int notification_bg_low = 0x7f08009b;
        public static final int notification_bg_low_normal = 0x7f08009c;
        public static final int notification_bg_low_pressed = 0x7f08009d;
        public static final int notification_bg_normal = 0x7f08009e;
        public static final int notification_bg_normal_pressed = 0x7f08009f;
        public static final int notification_icon_background = 0x7f0800a1;
        public static final int notification_template_icon_bg = 0x7f0800a3;
        public static final int notification_template_icon_low_bg = 0x7f0800a4;
        public static final int notification_tile_bg = 0x7f0800a5;
        public static final int notify_panel_notification_icon_bg = 0x7f0800a6;
    }

    public static final class id {

        private id() {}

        public static final int action_container = 0x7f090035;
        public static final int action_divider = 0x7f090039;
        public static final int action_image = 0x7f09003c;
        public static final int action_text = 0x7f090049;
        public static final int actions = 0x7f09004a;
        public static final int async = 0x7f09005e;
        public static final int blocking = 0x7f090072;
        public static final int chronometer = 0x7f09008e;
        public static final int forever = 0x7f0900da;
        public static final int icon = 0x7f0900f3;
        public static final int icon_group = 0x7f0900f4;
        public static final int info = 0x7f0900fa;
        public static final int italic = 0x7f090106;
        public static final int line1 = 0x7f09010d;
        public static final int line3 = 0x7f09010e;
        public static final int normal = 0x7f090127;
        public static final int notification_background = 0x7f090128;
        public static final int notification_main_column = 0x7f09012a;
        public static final int notification_main_column_container = 0x7f09012b;
        public static final int right_icon = 0x7f090162;
        public static final int right_side = 0x7f090163;
        public static final int tag_transition_group = 0x7f0901a4;
        public static final int text = 0x7f0901a8;
        public static final int text2 = 0x7f0901a9;
        public static final int time = 0x7f0901ad;
        public static final int title = 0x7f0901ae;
    }

    public static final class integer {

        private integer() {}

        public static final int status_bar_notification_info_maxnum = 0x7f0a0009;
    }

    public static final class layout {

        private layout() {}

        public static final int notification_action = 0x7f0c0042;
        public static final int notification_action_tombstone = 0x7f0c0043;
        public static final int notification_template_custom_big = 0x7f0c004c;
        public static final int notification_template_icon_group = 0x7f0c004d;
        public static final int notification_template_part_chronometer = 0x7f0c0051;
        public static final int notification_template_part_time = 0x7f0c0052;
    }

    public static final class string {

        private string() {}

        public static final int status_bar_notification_info_overflow = 0x7f0f0147;
    }

    public static final class style {

        private style() {}

        public static final int TextAppearance_Compat_Notification = 0x7f100107;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f100108;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f10010a;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f10010d;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f10010f;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f10017b;
        public static final int Widget_Compat_NotificationActionText = 0x7f10017c;
    }

    public static final class styleable {

        private styleable() {}

        public static final int[] FontFamily = {0x7f040091, 0x7f040092, 0x7f040093, 0x7f040094, 0x7f040095, 0x7f040096};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {
            android.R.attr.font,
            android.R.attr.fontWeight,
            android.R.attr.fontStyle,
            android.R.attr.ttcIndex,
            android.R.attr.fontVariationSettings,
            0x7f04008f,
            0x7f040097,
            0x7f040098,
            0x7f040099,
            0x7f04013f
        };
    }
}
