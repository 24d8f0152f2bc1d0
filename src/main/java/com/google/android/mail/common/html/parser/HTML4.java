/*
 * Gives each tag name an HTML.Element whose empty and block flags come from two fixed name sets; a
 * name in neither set is an inline element with content, and case is ignored.
 */
package com.google.android.mail.common.html.parser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** The HTML 4 elements the parser knows by kind. */
public final class HTML4 {
    private static final Set<String> EMPTY = new HashSet<String>(Arrays.asList(
            "br", "img", "hr", "input", "meta", "link", "area", "base", "col", "param", "wbr"));
    private static final Set<String> BLOCK = new HashSet<String>(Arrays.asList(
            "br", "p", "div", "tr", "li", "ul", "ol", "table", "h1", "h2", "h3", "h4", "h5", "h6",
            "blockquote", "pre", "hr", "dl", "dt", "dd", "address", "center", "form", "title"));

    /**
     * Declared after both sets, since static fields initialize in order and getElement would
     * otherwise read null sets.
     */
    public static final HTML.Element BR_ELEMENT = getElement("br");

    private HTML4() {
    }

    /** The element kind of a tag name. */
    public static HTML.Element getElement(String name) {
        String n = name.toLowerCase(Locale.US);
        return new HTML.Element(n, EMPTY.contains(n), BLOCK.contains(n));
    }
}
