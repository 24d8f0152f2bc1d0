package com.huawei.uikit.hwswiperefreshlayout;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }
    }

    public static final class style {
        public static final int Theme_Emui_HwSwipeRefreshLayout;

        public static final int Widget_Emui_HwSwipeRefreshLayout;

        private style() {
        }

        static {
            Theme_Emui_HwSwipeRefreshLayout = 2131952119;
            Widget_Emui_HwSwipeRefreshLayout = 2131952587;
        }
    }

    public static final class styleable {
        public static final int[] HwSwipeRefreshLayout = new int[]{2130969143, 2130969262,
                2130969264, 2130969265, 2130969266,
                2130969267};

        public static final int HwSwipeRefreshLayout_hwIsShowText = 0;

        public static final int HwSwipeRefreshLayout_hwSwipeRefreshCanRefreshText = 1;

        public static final int HwSwipeRefreshLayout_hwSwipeRefreshProgressBarColor = 2;

        public static final int HwSwipeRefreshLayout_hwSwipeRefreshPullDownText = 3;

        public static final int HwSwipeRefreshLayout_hwSwipeRefreshRefreshingText = 4;

        public static final int HwSwipeRefreshLayout_hwSwipeRefreshTextColor = 5;

        private styleable() {
        }
    }

    public static final class layout {
        public static final int hwswiperefreshlayout_headview_layout = 2131558730;

        private layout() {
        }
    }

    public static final class interpolator {
        public static final int cubic_bezier_interpolator_type_20_80 = 2131492871;

        private interpolator() {
        }
    }

    public static final class integer {
        private integer() {
        }
    }

    public static final class id {
        public static final int hwswiperefreshlayout_headview = 2131362689;

        public static final int hwswiperefreshlayout_layout = 2131362690;

        public static final int hwswiperefreshlayout_progressbar = 2131362691;

        public static final int hwswiperefreshlayout_textview = 2131362692;

        private id() {
        }
    }

    public static final class fraction {
        private fraction() {
        }
    }

    public static final class drawable {
        private drawable() {
        }
    }

    public static final class dimen {
        public static final int hwswiperefreshlayout_progressbar_appear_position = 2131166366;

        public static final int hwswiperefreshlayout_progressbar_end_position = 2131166367;

        public static final int hwswiperefreshlayout_progressbar_end_position_no_text = 2131166368;

        public static final int hwswiperefreshlayout_progressbar_max_position = 2131166369;

        public static final int hwswiperefreshlayout_progressbar_max_position_no_text = 2131166370;

        public static final int hwswiperefreshlayout_progressbar_size = 2131166371;

        public static final int hwswiperefreshlayout_text_appear_position = 2131166372;

        public static final int hwswiperefreshlayout_text_end_position = 2131166373;

        public static final int hwswiperefreshlayout_text_margin_bottom = 2131166374;

        private dimen() {
        }
    }

    public static final class color {
        public static final int emui_color_progress = 2131100082;

        public static final int emui_color_text_secondary = 2131100106;

        private color() {
        }
    }

    public static final class bool {
        private bool() {
        }
    }

    public static final class attr {
        public static final int hwSwipeRefreshLayoutStyle = 2130969263;

        private attr() {
        }
    }
}
