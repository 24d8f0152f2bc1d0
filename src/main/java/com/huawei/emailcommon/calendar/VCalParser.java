/*
 * Turns calendar text into a tree of Component objects in one pass. The text is unfolded and split
 * into lines, and each line is split at its first unquoted colon into a head and a value. BEGIN
 * opens a child of the current component and END returns to its parent. Any other line becomes a
 * Property, with its parameters, of the current component. Names of components, properties and
 * parameters are stored upper-cased, so lookups through getProperties, getFirstProperty and
 * getParameters must pass upper case.
 */
package com.huawei.emailcommon.calendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Parses vCalendar 1.0 and iCalendar (RFC 5545) text into components and properties. */
public class VCalParser {
    /** The text is not a well-formed calendar. */
    public static class FormatException extends Exception {
        private static final long serialVersionUID = 1L;

        public FormatException(String message) {
            super(message);
        }
    }

    /** A parameter of a property, e.g. CN=Name. */
    public static class Parameter {
        public String name;
        public String value;
    }

    /** A property: its name, parameters and value. */
    public static class Property {
        private final String mName;
        /**
         * Keyed by upper-cased parameter name. The LinkedHashMap keeps first-seen order, and a
         * repeated parameter name collects its values in one list.
         */
        private final Map<String, List<Parameter>> mParams = new LinkedHashMap<String, List<Parameter>>();
        private String mValue;

        public Property(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * The key is matched exactly. An absent name gives an empty list rather than null.
         */
        public List<Parameter> getParameters(String name) {
            List<Parameter> params = mParams.get(name);
            return params == null ? Collections.<Parameter>emptyList() : params;
        }

        void addParameter(Parameter p) {
            mParams.computeIfAbsent(p.name, k -> new ArrayList<Parameter>()).add(p);
        }
    }

    /** A BEGIN/END block, e.g. VCALENDAR or VEVENT, with its properties and sub-blocks. */
    public static class Component {
        private final String mName;
        /**
         * Null for a component opened at top level. END moves back to this component.
         */
        private final Component mParent;
        private final List<Component> mChildren = new ArrayList<Component>();
        /**
         * Keyed by upper-cased property name in first-seen order. Repeated properties, such as
         * several ATTENDEE lines, share one list.
         */
        private final Map<String, List<Property>> mProps = new LinkedHashMap<String, List<Property>>();

        public Component(String name, Component parent) {
            mName = name;
            mParent = parent;
        }

        public String getName() {
            return mName;
        }

        /** Whether the component's name is name, in any case. */
        public boolean nameEquals(String name) {
            return mName.equalsIgnoreCase(name);
        }

        public List<Component> getComponents() {
            return mChildren;
        }

        public Set<String> getPropertyNames() {
            return mProps.keySet();
        }

        public List<Property> getProperties(String name) {
            List<Property> props = mProps.get(name);
            return props == null ? Collections.<Property>emptyList() : props;
        }

        /**
         * Empty when the name is absent, so callers need no null check.
         */
        public Optional<Property> getFirstProperty(String name) {
            List<Property> props = mProps.get(name);
            return props == null || props.isEmpty() ? Optional.<Property>empty() : Optional.of(props.get(0));
        }

        void addProperty(Property p) {
            mProps.computeIfAbsent(p.getName(), k -> new ArrayList<Property>()).add(p);
        }
    }

    /** The outermost component (normally VCALENDAR) of the text. */
    public static Component parseCalendar(String text) throws FormatException {
        if (text == null) {
            throw new FormatException("no calendar");
        }
        // Unfolds continuation lines and quoted-printable soft line breaks.
        String unfolded = text.replaceAll("\r\n|\r", "\n").replaceAll("\n[ \t]", "")
                .replaceAll("=\n", "");
        // The first top-level BEGIN becomes the root. current tracks the innermost open component.
        Component root = null;
        Component current = null;
        // Unfolding has already run after line ends were made "\n", so a folded line such as
        // "SUMMARY:Hel" followed by " lo" arrives here as "SUMMARY:Hello". Blank lines are
        // skipped.
        for (String line : unfolded.split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            int colon = indexOfValueColon(line);
            if (colon < 0) {
                throw new FormatException("no value in line: " + line);
            }
            // head[0] is the property name and the rest are its parameters. For example,
            // "DTSTART;TZID=UTC" gives name DTSTART and one parameter.
            String[] head = line.substring(0, colon).split(";");
            String name = head[0].trim().toUpperCase(Locale.US);
            String value = line.substring(colon + 1);
            if ("BEGIN".equals(name)) {
                Component c = new Component(value.trim().toUpperCase(Locale.US), current);
                // A nested BEGIN is attached to the open component. A top-level one becomes the
                // root only if no root exists yet.
                if (current != null) {
                    current.mChildren.add(c);
                } else if (root == null) {
                    root = c;
                }
                current = c;
            } else if ("END".equals(name)) {
                if (current == null) {
                    throw new FormatException("END without BEGIN: " + value);
                }
                // END moves to the parent without comparing the names of the blocks.
                current = current.mParent;
            } else if (current != null) {
                Property p = new Property(name);
                p.mValue = value;
                for (int i = 1; i < head.length; i++) {
                    Parameter param = new Parameter();
                    int eq = head[i].indexOf('=');
                    // A vCalendar 1.0 bare parameter has no "=". QUOTED-PRINTABLE and BASE64 are
                    // filed under ENCODING, and any other bare word, such as HOME, under TYPE.
                    if (eq < 0) {
                        String bare = head[i].trim().toUpperCase(Locale.US);
                        param.name = "QUOTED-PRINTABLE".equals(bare) || "BASE64".equals(bare) ? "ENCODING" : "TYPE";
                        param.value = bare;
                    } else {
                        param.name = head[i].substring(0, eq).trim().toUpperCase(Locale.US);
                        // Removes one leading and one trailing double quote. For example, CN="Ann
                        // Lee" gives the value Ann Lee.
                        param.value = head[i].substring(eq + 1).trim().replaceAll("^\"|\"$", "");
                    }
                    p.addParameter(param);
                }
                current.addProperty(p);
            }
        }
        // Text with no BEGIN line, even if it has properties, is rejected.
        if (root == null) {
            throw new FormatException("no BEGIN in calendar");
        }
        return root;
    }

    /** The colon that ends the name and parameters, skipping colons in quoted parameters. */
    private static int indexOfValueColon(String line) {
        // Flips on each double quote. For ATTENDEE;CN="a:b":mailto:x the colon inside the quotes
        // is skipped, so the value is "mailto:x".
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ':' && !quoted) {
                return i;
            }
        }
        return -1;
    }
}
