package com.android.exchange;

/**
 * Resource classes for the exchange package.
 */
public final class R {
    public static final class xml {
    }

    public static final class styleable {
        // Attribute arrays that are created but never kept.
        static {
            (new int[1])[0] = 16842931;
            (new int[1])[0] = 16843071;
            (new int[1])[0] = 2130968616;
            (new int[1])[0] = 2130968654;
            (new int[1])[0] = 2130969642;
            (new int[1])[0] = 2130969053;
            (new int[1])[0] = 2130969053;
            (new int[1])[0] = 2130969053;
            (new int[1])[0] = 2130969057;
            (new int[1])[0] = 2130969119;
            (new int[1])[0] = 2130969230;
            (new int[1])[0] = 16843296;
            (new int[1])[0] = 2130969499;
            (new int[1])[0] = 2130969639;
            (new int[1])[0] = 2130969457;
            (new int[1])[0] = 2130969308;
            (new int[1])[0] = 2130968661;
            (new int[1])[0] = 16843161;
            (new int[1])[0] = 2130968850;
            (new int[1])[0] = 2130969794;
            (new int[1])[0] = 2130969729;
            (new int[1])[0] = 16842948;
        }
    }

    public static final class style {
    }

    public static final class string {
    }

    public static final class raw {
    }

    public static final class plurals {
    }

    public static final class mipmap {
    }

    public static final class menu {
    }

    public static final class layout {
    }

    public static final class interpolator {
    }

    public static final class integer {
    }

    public static final class id {
    }

    public static final class fraction {
    }

    public static final class drawable {
    }

    public static final class dimen {
    }

    public static final class color {
    }

    public static final class bool {
    }

    public static final class attr {
    }

    public static final class array {
    }

    public static final class animator {
    }

    public static final class anim {
    }
}
