package com.huawei.pluginresources;

@SuppressWarnings("JavaDoc")
public final class R {

    private R() {

    }

    public static final class styleable {

        // attribute ids of the styleable arrays; the arrays themselves are not kept
        static {
            (new int[1])[0] = 16842931;
            (new int[1])[0] = 16843071;
            (new int[1])[0] = 2130968616;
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

        private string() {

        }
    }

    public static final class layout {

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

    public static final class bool {

        private bool() {

        }
    }

    public static final class attr {

        private attr() {

        }
    }

    public static final class anim {

        private anim() {

        }
    }

}
