package com.huawei.haf.base;

public final class R {

    private R() {
    }

    public static final class anim {

        private anim() {
        }
    }


    public static final class bool {

        private bool() {
        }
    }


    public static final class color {

        private color() {
        }
    }


    public static final class dimen {

        private dimen() {
        }
    }


    public static final class drawable {

        private drawable() {
        }
    }


    public static final class id {

        private id() {
        }
    }


    public static final class integer {

        private integer() {
        }
    }


    public static final class interpolator {

        private interpolator() {
        }
    }


    public static final class layout {

        private layout() {
        }
    }


    public static final class string {

        private string() {
        }
    }


    public static final class style {

        private style() {
        }
    }


    public static final class styleable {

        static {
            (new int[1])[0] = 0x010100b3;
            (new int[1])[0] = 0x0101013f;
            (new int[1])[0] = 0x7f040028;
            (new int[1])[0] = 0x7f040427;
            (new int[1])[0] = 0x01010199;
        }

        private styleable() {
        }
    }
}
