package com.google.android.mail.common.html.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The nodes of a parsed HTML document: tags, end tags and text. */
public class HtmlDocument {
    /** One node of the document. */
    public abstract static class Node {
    }

    /** A start tag (or a self-terminating one) with its attributes. */
    public static class Tag extends Node {
        private final HTML.Element mElement;
        private final List<TagAttribute> mAttributes;
        private final boolean mSelfTerminating;

        Tag(HTML.Element element, List<TagAttribute> attributes, boolean selfTerminating) {
            mElement = element;
            mAttributes = attributes == null ? Collections.<TagAttribute>emptyList() : attributes;
            mSelfTerminating = selfTerminating;
        }

        public HTML.Element getElement() {
            return mElement;
        }

        public boolean isSelfTerminating() {
            return mSelfTerminating;
        }

        /** The attributes of the given kind. */
        public List<TagAttribute> getAttributes(HTML.Attribute attribute) {
            List<TagAttribute> result = new ArrayList<TagAttribute>();
            for (TagAttribute a : mAttributes) {
                if (a.getAttribute().equals(attribute)) {
                    result.add(a);
                }
            }
            return result;
        }
    }

    /** An end tag. */
    public static class EndTag extends Node {
        private final HTML.Element mElement;

        EndTag(HTML.Element element) {
            mElement = element;
        }

        public HTML.Element getElement() {
            return mElement;
        }
    }

    /** Text, with its entities decoded. */
    public static class Text extends Node {
        private final String mText;

        Text(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }
    }

    /** An attribute of a tag and its value. */
    public static class TagAttribute {
        private final HTML.Attribute mAttribute;
        private final String mValue;

        TagAttribute(HTML.Attribute attribute, String value) {
            mAttribute = attribute;
            mValue = value;
        }

        public HTML.Attribute getAttribute() {
            return mAttribute;
        }

        public String getValue() {
            return mValue;
        }
    }

    /** A tag like &lt;br/&gt; with the given attributes; the original html is not kept. */
    public static Tag createSelfTerminatingTag(HTML.Element element, List<TagAttribute> attributes,
            String originalHtmlBeforeAttributes, String originalHtmlAfterAttributes) {
        return new Tag(element, attributes, true);
    }
}
