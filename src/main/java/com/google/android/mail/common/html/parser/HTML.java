package com.google.android.mail.common.html.parser;

import java.util.Locale;

/** HTML element and attribute kinds. */
public final class HTML {
    private HTML() {
    }

    /** An element kind, by its lower-case name. */
    public static final class Element {
        private final String mName;
        private final boolean mEmpty;
        private final boolean mBlock;

        public Element(String name, boolean empty, boolean block) {
            mName = name.toLowerCase(Locale.US);
            mEmpty = empty;
            mBlock = block;
        }

        public String getName() {
            return mName;
        }

        /** Whether the element never has content or an end tag, like br. */
        public boolean isEmpty() {
            return mEmpty;
        }

        /** Whether the element starts a new line of text, like p or div. */
        public boolean breaksFlow() {
            return mBlock;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Element && ((Element) o).mName.equals(mName);
        }

        @Override
        public int hashCode() {
            return mName.hashCode();
        }
    }

    /** An attribute kind, by its lower-case name. */
    public static final class Attribute {
        private final String mName;
        private final int mType;

        public Attribute(String name, int type) {
            mName = name.toLowerCase(Locale.US);
            mType = type;
        }

        public String getName() {
            return mName;
        }

        public int getType() {
            return mType;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Attribute && ((Attribute) o).mName.equals(mName);
        }

        @Override
        public int hashCode() {
            return mName.hashCode();
        }
    }
}
