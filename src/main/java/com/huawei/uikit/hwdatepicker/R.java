package com.huawei.uikit.hwdatepicker;

public final class R {
    private R() {

    }

    public static final class attr {
        /**
         * attr用于设置控件的背景色
         */
        public static final int hwBackgroundColor = 2130969016;

        /**
         * attr用于设置控件的主题
         */
        public static final int hwTheme = 2130969272;

        /**
         * attr用于设置DatePicker的样式
         */
        public static final int hwDatePickerStyle = 2130969059;

        /**
         * attr用于设置对话框背景
         */
        public static final int hwDialogBackground = 2130969060;

        private attr() {
        }
    }

    /**
     * dimen尺寸
     */
    public static final class dimen {
        /**
         * DatePickerDialog中按钮的字体大小
         */
        public static final int hwdatepicker_alert_dialog_button_text_size = 2131166167;

        /**
         * 平板模式下的 dialog 宽度
         */
        public static final int hwdatepicker_alert_dialog_width_in_tablet = 2131166180;

        private dimen() {
        }
    }

    /**
     * string字符串
     */
    public static final class string {
        public static final int day_view = 2131886500;

        public static final int la_yue = 2131886867;

        public static final int la_yue1 = 2131886868;

        public static final int run_yue = 2131887379;

        public static final int run_yue1 = 2131887380;

        public static final int year_view = 2131887640;

        private string() {
        }
    }

    /**
     * id资源
     */
    public static final class id {
        public static final int hwdatepicker_checkbox = 2131362615;

        /**
         * 日的Picker
         */
        public static final int hwdatepicker_day = 2131362616;

        /**
         * DatePickerDialog中按钮的布局
         */
        public static final int hwdatepicker_dialog_button_layout = 2131362617;

        /**
         * DatePickerDialog中的日期选择控件
         */
        public static final int hwdatepicker_dialog_date_picker = 2131362618;

        /**
         * DatePickerDialog中负面按钮
         */
        public static final int hwdatepicker_dialog_negative_btn = 2131362620;

        /**
         * DatePickerDialog中正面按钮
         */
        public static final int hwdatepicker_dialog_positive_btn = 2131362621;

        /**
         * DatePickerDialog中标题
         */
        public static final int hwdatepicker_dialog_title = 2131362622;

        /**
         * DatePickerDialog中标题布局
         */
        public static final int hwdatepicker_dialog_title_layout = 2131362623;

        public static final int hwdatepicker_lunar_or_western = 2131362625;

        /**
         * 月的Picker
         */
        public static final int hwdatepicker_month = 2131362626;

        public static final int hwdatepicker_pickers = 2131362627;

        public static final int hwdatepicker_pickers_Layout = 2131362628;

        public static final int hwdatepicker_switch_button = 2131362629;

        /**
         * 年份的Picker
         */
        public static final int hwdatepicker_year = 2131362630;

        private id() {
        }
    }

    /**
     * layout布局
     */
    public static final class layout {
        public static final int hwdatepicker = 2131558668;

        /**
         * DatePickerDialog的布局
         */
        public static final int hwdatepicker_dialog = 2131558669;

        private layout() {
        }
    }


    /**
     * color颜色
     */
    public static final class color {
        private color() {
        }
    }

    /**
     * integer类型
     */
    public static final class integer {
        /**
         * 设备类型
         */
        public static final int emui_device_type = 2131427371;

        private integer() {
        }
    }

    /**
     * raw资源
     */
    public static final class raw {
        private raw() {
        }
    }

    /**
     * anim动画
     */
    public static final class anim {
        private anim() {
        }
    }

    /**
     * animator动画
     */
    public static final class animator {
        private animator() {
        }
    }

    /**
     * interpolator插值器
     */
    public static final class interpolator {
        private interpolator() {
        }
    }

    /**
     * 图片drawable
     */
    public static final class drawable {
        private drawable() {
        }
    }

    /**
     * fraction资源
     */
    public static final class fraction {
        private fraction() {
        }
    }

    /**
     * styleable属性
     */
    public static final class styleable {
        /**
         * 当前Picker是否可以交互操作
         */
        public static final int HwDatePicker_android_enabled = 0x00000000;

        /**
         * NumberPicker的选中分割线
         */
        public static final int HwDatePicker_hwNumberPickerSelectionDivider = 0x00000007;

        /**
         * NumberPicker的分割线高度
         */
        public static final int HwDatePicker_hwNumberPickerSelectionDividerHeight = 0x00000008;

        /**
         * styleable  HwDatePicker包含的属性入口
         */
        public static final int[] HwDatePicker = {
                android.R.attr.enabled,
                2130969007,
                2130969008,
                R.attr.hwBackgroundColor,
                2130969034,
                2130969041,
                R.attr.hwDialogBackground,
                2130969159,
                2130969161,
                2130969270
        };

        private styleable() {
        }
    }

    /**
     * style样式
     */
    public static final class style {
        /**
         * 默认主题
         */
        public static final int Theme_Emui_HwDatePicker = 2131952098;

        /**
         * 对话框动画
         */
        public static final int Widget_Emui_HwDatePickerDialogAnim = 2131952405;

        /**
         * 对话框样式
         */
        public static final int Widget_Emui_HwDatePickerDialogStyle = 2131952406;

        private style() {
        }
    }

    /**
     * bool布尔变量
     */
    public static final class bool {
        private bool() {
        }
    }
}
