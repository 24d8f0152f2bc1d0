/*
 * Parses an HTML string with regular expressions into a flat list of text, start-tag and end-tag
 * nodes, with a parallel list giving each node the index of the node that closes it. parse fills
 * both lists, pairing end tags with open start tags through a stack. getPlainText walks the lists
 * in order and feeds every node, with both indexes, to a fresh converter from the factory, by
 * default one that collapses white space and breaks lines at block elements.
 */
package com.google.android.mail.common.html.parser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed HTML document as a list of nodes, where each start tag knows the index of its end
 * tag; it turns into plain text through a converter.
 */
public class HtmlTree {
    /**
     * Matches a comment, a declaration such as a doctype, or a tag: group 1 is "/" for an end tag,
     * group 2 the name, group 3 the attribute text (quoted values may hold '>'), group 4 a
     * trailing "/". Comments and declarations leave group 2 null, so parse drops them.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "(?s)<!--.*?-->|<!\\w[^>]*>|<(/?)([a-zA-Z][\\w:-]*)((?:\"[^\"]*\"|'[^']*'|[^'\">])*?)(/?)>");
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([^\\s=/]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    private final List<HtmlDocument.Node> mNodes = new ArrayList<HtmlDocument.Node>();
    /**
     * Parallel to mNodes: a start tag's entry is the index of its end tag, or mNodes.size() if it
     * never closed; every other node's entry is its own index.
     */
    private final List<Integer> mEnds = new ArrayList<Integer>();
    private ConverterFactory mConverterFactory = DefaultPlainTextConverter::new;

    /** Turns nodes into some result, e.g. plain text. */
    public interface Converter<T> {
        /** Adds a node; endOfs is the index of its end tag, or its own index. */
        void addNode(HtmlDocument.Node node, int startOfs, int endOfs);

        T getObject();
    }

    /** Makes a new converter for each conversion. */
    public interface ConverterFactory {
        Converter<String> createInstance();
    }

    /** Plain text: text nodes with collapsed white space, line breaks at block elements. */
    public static class DefaultPlainTextConverter implements Converter<String> {
        private final StringBuilder mText = new StringBuilder();
        private boolean mPendingSpace;

        @Override
        public void addNode(HtmlDocument.Node node, int startOfs, int endOfs) {
            if (node instanceof HtmlDocument.Text) {
                String text = ((HtmlDocument.Text) node).getText();
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    // A run of white space, including a decoded &nbsp;, becomes one pending space,
                    // written only before the next visible character and never at the start of the
                    // text or of a line; e.g. "a \n  b" gives "a b".
                    if (Character.isWhitespace(c) || c == '\u00a0') {
                        mPendingSpace = mText.length() > 0 && mText.charAt(mText.length() - 1) != '\n';
                    } else {
                        if (mPendingSpace) {
                            mText.append(' ');
                            mPendingSpace = false;
                        }
                        mText.append(c);
                    }
                }
            } else if (node instanceof HtmlDocument.Tag) {
                HTML.Element element = ((HtmlDocument.Tag) node).getElement();
                if (element.breaksFlow()) {
                    // A br start tag always adds a newline, so two in a row leave a blank line;
                    // other block tags add one only if the text does not already end a line.
                    // Trace: "<p>Hi</p><p>there</p>" builds "Hi\nthere\n", trimmed to "Hi\nthere".
                    newLine(element.equals(HTML4.BR_ELEMENT));
                }
            } else if (node instanceof HtmlDocument.EndTag
                    && ((HtmlDocument.EndTag) node).getElement().breaksFlow()) {
                newLine(false);
            }
        }

        private void newLine(boolean always) {
            mPendingSpace = false;
            if (always || (mText.length() > 0 && mText.charAt(mText.length() - 1) != '\n')) {
                mText.append('\n');
            }
        }

        @Override
        public String getObject() {
            return mText.toString().trim();
        }
    }

    /** Parses html; malformed markup is read as well as it can be, never rejected. */
    public static HtmlTree parse(String html) {
        HtmlTree tree = new HtmlTree();
        Deque<Integer> open = new ArrayDeque<Integer>();
        Matcher m = TOKEN.matcher(html == null ? "" : html);
        int pos = 0;
        while (m.find()) {
            if (m.start() > pos) {
                tree.add(new HtmlDocument.Text(decodeEntities(html.substring(pos, m.start()))));
            }
            pos = m.end();
            if (m.group(2) == null) {
                continue;
            }
            HTML.Element element = HTML4.getElement(m.group(2));
            if (!m.group(1).isEmpty()) {
                int index = tree.add(new HtmlDocument.EndTag(element));
                // An end tag closes tags only if an open one has the same name; the stack pops
                // from the innermost, giving each popped tag this index as its end, up to the
                // match. In "<b><i>x</b>" both i and b end at 3; a stray end tag closes nothing.
                boolean matched = open.stream().anyMatch(
                        s -> ((HtmlDocument.Tag) tree.mNodes.get(s)).getElement().equals(element));
                for (Iterator<Integer> it = open.iterator(); matched && it.hasNext(); ) {
                    int start = it.next();
                    it.remove();
                    tree.mEnds.set(start, index);
                    if (((HtmlDocument.Tag) tree.mNodes.get(start)).getElement().equals(element)) {
                        break;
                    }
                }
                continue;
            }
            // A tag written with "/>", or an empty element such as br, never goes on the stack and
            // keeps its own index as its end.
            boolean selfTerminating = !m.group(4).isEmpty() || element.isEmpty();
            int index = tree.add(new HtmlDocument.Tag(element, parseAttributes(m.group(3)), selfTerminating));
            if (!selfTerminating) {
                open.push(index);
                String name = m.group(2);
                // A script or style body is neither parsed nor kept: matching resumes at its
                // closing tag, and if there is none the rest of the input is dropped.
                if (name.equalsIgnoreCase("script") || name.equalsIgnoreCase("style")) {
                    Matcher close = Pattern.compile("</" + name + "[\\s/>]", Pattern.CASE_INSENSITIVE).matcher(html);
                    pos = close.find(pos) ? close.start() : html.length();
                    m.region(pos, html.length());
                }
            }
        }
        if (pos < (html == null ? 0 : html.length())) {
            tree.add(new HtmlDocument.Text(decodeEntities(html.substring(pos))));
        }
        for (int start : open) {
            tree.mEnds.set(start, tree.mNodes.size());
        }
        return tree;
    }

    private int add(HtmlDocument.Node node) {
        mNodes.add(node);
        mEnds.add(mNodes.size() - 1);
        return mNodes.size() - 1;
    }

    private static List<HtmlDocument.TagAttribute> parseAttributes(String s) {
        List<HtmlDocument.TagAttribute> attributes = new ArrayList<HtmlDocument.TagAttribute>();
        Matcher m = ATTRIBUTE.matcher(s);
        while (m.find()) {
            String value = m.group(2);
            // Quotes are stripped only from a value that starts with one; a bare attribute such as
            // checked gets a null value, and every attribute gets type 0.
            if (value != null && value.length() >= 2 && (value.charAt(0) == '"' || value.charAt(0) == '\'')) {
                value = value.substring(1, value.length() - 1);
            }
            attributes.add(new HtmlDocument.TagAttribute(new HTML.Attribute(m.group(1), 0),
                    value == null ? null : decodeEntities(value)));
        }
        return attributes;
    }

    private static String decodeEntities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String r = m.group();
            if (e.startsWith("#")) {
                try {
                    // "&#65;" and "&#x41;" both give "A"; a number too large to parse, or not a
                    // code point, throws an IllegalArgumentException (NumberFormatException is
                    // one), so the reference stays as written.
                    boolean hex = e.startsWith("#x") || e.startsWith("#X");
                    r = new String(Character.toChars(Integer.parseInt(e.substring(hex ? 2 : 1), hex ? 16 : 10)));
                } catch (IllegalArgumentException ex) {
                    // not a character: kept as written
                }
            } else {
                switch (e) {
                    case "amp": r = "&"; break;
                    case "lt": r = "<"; break;
                    case "gt": r = ">"; break;
                    case "quot": r = "\""; break;
                    case "apos": r = "'"; break;
                    case "nbsp": r = "\u00a0"; break;
                    default: r = m.group(); break;
                }
            }
            // quoteReplacement keeps a decoded "$" or "\" from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public void setConverterFactory(ConverterFactory factory) {
        mConverterFactory = factory;
    }

    /** The document as plain text, through the converter factory's converter. */
    public String getPlainText() {
        // A new converter for each call, since converters keep state; each node gets its own index
        // as startOfs and its mEnds entry as endOfs.
        Converter<String> converter = mConverterFactory.createInstance();
        for (int i = 0; i < mNodes.size(); i++) {
            converter.addNode(mNodes.get(i), i, mEnds.get(i));
        }
        return converter.getObject();
    }
}
