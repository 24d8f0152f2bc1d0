package com.android.email;

public final class R {

    public static final class anim {

        public anim() {
        }
    }


    public static final class animator {

        public animator() {
        }
    }


    public static final class array {

        public array() {
        }
    }


    public static final class attr {

        public attr() {
        }
    }


    public static final class bool {

        public bool() {
        }
    }


    public static final class color {

        public color() {
        }
    }


    public static final class dimen {

        public dimen() {
        }
    }


    public static final class drawable {

        public drawable() {
        }
    }


    public static final class fraction {

        public fraction() {
        }
    }


    public static final class id {

        public id() {
        }
    }


    public static final class integer {

        public integer() {
        }
    }


    public static final class interpolator {

        public interpolator() {
        }
    }


    public static final class layout {

        public layout() {
        }
    }


    public static final class menu {

        public menu() {
        }
    }


    public static final class mipmap {

        public mipmap() {
        }
    }


    public static final class plurals {

        public plurals() {
        }
    }


    public static final class raw {

        public raw() {
        }
    }


    public static final class string {

        public string() {
        }
    }


    public static final class style {

        public style() {
        }
    }


    public static final class styleable {

        public static final int[] EmailServiceInfo = {
                2130968576, 2130968846, 2130968847, 2130968849, 2130968851, 2130968992,
                2130969306, 2130969309, 2130969310, 2130969312, 2130969496, 2130969506, 2130969507, 2130969508,
                2130969509, 2130969510, 2130969511, 2130969512, 2130969513, 2130969514, 2130969515, 2130969516,
                2130969556, 2130969557, 2130969565, 2130969582, 2130969600, 2130969665, 2130969666, 2130969667,
                2130969668, 2130969669, 2130969670, 2130969671, 2130969796, 2130969797 };

        public static final int[] HwComposeBottomEditView = { 2130969466, 2130969467 };

        public static final int[] TextViewDrawable = { 2130968872, 2130968873, 2130968876, 2130968877,
                2130968879, 2130968880, 2130968886, 2130968887, 2130969311 };

        public styleable() {
        }
    }

    public static final class xml {

        public xml() {
        }
    }

}
