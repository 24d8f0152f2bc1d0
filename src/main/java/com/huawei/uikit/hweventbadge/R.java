package com.huawei.uikit.hweventbadge;

/**
 * Resource class
 */
public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }
    }

    public static final class integer {
        private integer() {
        }
    }

    public static final class drawable {
        private drawable() {
        }
    }

    public static final class styleable {
        /**
         * HwEventBadge_hwEventBadgeBackgroundColor
         */
        public static final int HwEventBadge_hwEventBadgeBackgroundColor = 0;

        /**
         * hwEventBadgeDotSize
         */
        public static final int HwEventBadge_hwEventBadgeDotSize = 1;

        /**
         * hwEventBadgeHeight
         */
        public static final int HwEventBadge_hwEventBadgeHeight = 2;

        /**
         * hwEventBadgeMode
         */
        public static final int HwEventBadge_hwEventBadgeMode = 3;

        /**
         * hwEventBadgeTextColor
         */
        public static final int HwEventBadge_hwEventBadgeTextColor = 4;

        /**
         * hwEventBadgeTextMargin
         */
        public static final int HwEventBadge_hwEventBadgeTextMargin = 5;

        /**
         * hwEventBadgeTextSize
         */
        public static final int HwEventBadge_hwEventBadgeTextSize = 6;

        /**
         * Attribute ids of the HwEventBadge styleable
         */
        public static final int[] HwEventBadge = {
                2130969079,
                2130969080,
                2130969081, 2130969082, 2130969084,
                2130969085, 2130969086
        };

        private styleable() {
        }
    }

    public static final class style {
        /**
         * Widget_Emui_HwEventBadge
         */
        public static final int Widget_Emui_HwEventBadge = 2131952445;

        private style() {}
    }

    public static final class color {
        /**
         * emui_functional_red
         */
        public static final int emui_functional_red = 2131100182;

        /**
         * 	emui_text_primary_inverse
         */
        public static final int emui_text_primary_inverse = 2131100323;

        private color() {
        }
    }

    public static final class dimen {
        /**
         * emui_text_size_caption
         */
        public static final int emui_text_size_caption = 2131165860;

        /**
         * emui_text_size_caption_large_model
         */
        public static final int emui_text_size_caption_large_model = 2131165862;

        /**
         * hweventbadge_dot_size
         */
        public static final int hweventbadge_dot_size = 2131166268;

        /**
         * hweventbadge_height
         */
        public static final int hweventbadge_height = 2131166269;

        /**
         * hweventbadge_height_large_model
         */
        public static final int hweventbadge_height_large_model = 2131166270;

        /**
         * hweventbadge_text_margin
         */
        public static final int hweventbadge_text_margin = 2131166271;

        private dimen() {
        }
    }

    public static final class id {
        private id() {
        }
    }

    public static final class string {
        private string() {
        }
    }

    public static final class attr {
        private attr() {
        }
    }
}
