package com.huawei.uikit.hwtextview;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }
    }

    public static final class style {
        public static final int Theme_Emui_HwTextView;

        public static final int Widget_Emui_HwTextView;

        private style() {
        }

        static {
            Theme_Emui_HwTextView = 2131952120;
            Widget_Emui_HwTextView = 2131952589;
        }
    }

    public static final class styleable {
        public static final int[] HwTextView = new int[]{2130969009, 2130969010,
                2130969011};

        public static final int HwTextView_hwAutoSizeMinTextSize = 0;

        public static final int HwTextView_hwAutoSizeStepGranularity = 1;

        public static final int HwTextView_hwAutoSizeTextType = 2;

        private styleable() {
        }
    }

    public static final class integer {
        private integer() {
        }
    }

    public static final class id {
        private id() {
        }
    }

    public static final class drawable {
        private drawable() {
        }
    }

    public static final class dimen {
        private dimen() {
        }
    }

    public static final class color {
        private color() {
        }
    }

    public static final class attr {
        public static final int hwTextViewStyle = 2130969271;

        private attr() {
        }
    }
}
