/*
 * Parsing runs in three stages. unfold joins physical lines into logical ones, parseProperty
 * splits each into a name, parameters and a raw value, and parseCalendar builds a component tree
 * from BEGIN/END pairs. It tracks the innermost open component and walks back up through mParent.
 * Properties and parameters are grouped by name in insertion-ordered maps, so repeats keep their
 * file order. Any structural error raises FormatException, and values are returned undecoded,
 * quoted-printable included.
 */
package com.huawei.mail.vcalendar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Parses vCalendar 1.0 (.vcs) and iCalendar 2.0 (.ics) text into its components (VCALENDAR,
 * VEVENT, VALARM...), their properties and the properties' parameters.
 */
public final class VcsCalParser {
    private VcsCalParser() {
    }

    /** The text is not a well-formed calendar. */
    public static class FormatException extends Exception {
        public FormatException(String message) {
            super(message);
        }
    }

    /** A property parameter, such as ENCODING=QUOTED-PRINTABLE. */
    public static class Parameter {
        public final String name;
        public final String value;

        public Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /** A property: a name, its parameters and its value. */
    public static class Property {
        private final String mName;
        /**
         * Keyed by the upper-cased parameter name, and a name may repeat: TYPE=HOME;TYPE=WORK
         * gives one list of two.
         */
        private final Map<String, List<Parameter>> mParameters = new LinkedHashMap<>();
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

        /** The parameters called name, or null when there are none. */
        public List<Parameter> getParameters(String name) {
            return mParameters.get(name);
        }

        private void addParameter(Parameter parameter) {
            mParameters.computeIfAbsent(parameter.name, k -> new ArrayList<>()).add(parameter);
        }
    }

    /** A BEGIN:name ... END:name block. */
    public static class Component {
        private final String mName;
        private final Component mParent;
        private final List<Component> mChildren = new ArrayList<>();
        /**
         * Keyed by the property name exactly as written, since case is not normalised. So
         * getProperties("dtstart") does not find DTSTART.
         */
        private final Map<String, List<Property>> mProperties = new LinkedHashMap<>();

        public Component(String name, Component parent) {
            mName = name;
            mParent = parent;
        }

        public String getName() {
            return mName;
        }

        /** Whether this is a name block (BEGIN:name), ignoring case. */
        public boolean nameEquals(String name) {
            return mName != null && mName.equalsIgnoreCase(name);
        }

        /** The nested components, in order. */
        public List<Component> getComponents() {
            return mChildren;
        }

        public Set<String> getPropertyNames() {
            return mProperties.keySet();
        }

        /** The properties called name, or null when there are none. */
        public List<Property> getProperties(String name) {
            return mProperties.get(name);
        }

        public Property getFirstProperty(String name) {
            final List<Property> properties = mProperties.get(name);
            return properties == null || properties.isEmpty() ? null : properties.get(0);
        }

        private void addProperty(Property property) {
            mProperties.computeIfAbsent(property.getName(), k -> new ArrayList<>()).add(property);
        }
    }

    /** Parses the text of a calendar file; its outermost component is returned. */
    public static Component parseCalendar(String text) throws FormatException {
        Component root = null;
        Component current = null;
        // root holds the first top-level component and current the innermost open one. Each BEGIN
        // descends a level, and each END climbs back through mParent.
        for (String line : unfold(text)) {
            // Blank logical lines are skipped, such as the empty one split leaves after a final
            // newline.
            if (line.isEmpty()) {
                continue;
            }
            final Property property = parseProperty(line);
            // BEGIN and END are recognised in any case, but other property names are stored as
            // written.
            final String upperName = property.getName().toUpperCase(Locale.ROOT);
            if ("BEGIN".equals(upperName)) {
                // The component name is the trimmed value, so BEGIN:VEVENT opens "VEVENT".
                final Component component = new Component(property.getValue().trim(), current);
                if (current == null) {
                    // A second top-level BEGIN after the first block closed is rejected, so a text
                    // holds one calendar.
                    if (root != null) {
                        throw new FormatException("more than one top-level component");
                    }
                    root = component;
                } else {
                    current.mChildren.add(component);
                }
                current = component;
            } else if ("END".equals(upperName)) {
                // END must name the innermost open component: BEGIN:A, BEGIN:B, END:A fails here.
                if (current == null || !current.getName().equalsIgnoreCase(property.getValue().trim())) {
                    throw new FormatException("unexpected END:" + property.getValue());
                }
                current = current.mParent;
            } else if (current == null) {
                throw new FormatException("property outside a component");
            } else {
                current.addProperty(property);
            }
        }
        // Empty input leaves root null, and an unclosed block leaves current non-null; both fail
        // here.
        if (root == null || current != null) {
            throw new FormatException("missing BEGIN or END");
        }
        return root;
    }

    /**
     * Joins folded lines: a line starting with a space or tab continues the one before, and so
     * does the line after a quoted-printable one ending with '='.
     */
    private static List<String> unfold(String text) {
        final List<String> lines = new ArrayList<>();
        StringBuilder current = null;
        boolean softBreak = false;
        // Splits on any line ending. The -1 limit keeps trailing empty strings.
        for (String raw : text.split("\r\n|\r|\n", -1)) {
            // A continuation drops its single leading space or tab, but after a soft break the
            // line is appended whole. For example, "DESCRIPTION:ab" followed by " cd" gives
            // "DESCRIPTION:abcd".
            if (current != null && (softBreak || raw.startsWith(" ") || raw.startsWith("\t"))) {
                current.append(softBreak ? raw : raw.substring(1));
            } else {
                if (current != null) {
                    lines.add(current.toString());
                }
                current = new StringBuilder(raw);
            }
            // A trailing '=' counts as a soft break only if the joined line mentions
            // QUOTED-PRINTABLE anywhere, and the '=' is removed. For example,
            // "NOTE;ENCODING=QUOTED-PRINTABLE:a=" followed by "b" gives
            // "NOTE;ENCODING=QUOTED-PRINTABLE:ab".
            softBreak = current.length() > 0 && current.charAt(current.length() - 1) == '='
                    && current.toString().toUpperCase(Locale.ROOT).contains("QUOTED-PRINTABLE");
            if (softBreak) {
                current.setLength(current.length() - 1);
            }
        }
        if (current != null) {
            lines.add(current.toString());
        }
        return lines;
    }

    /** "NAME;P1=V1;P2=V2:value"; a parameter value may be quoted. */
    private static Property parseProperty(String line) throws FormatException {
        int i = 0;
        final int length = line.length();
        // The name runs up to the first ';' or ':'. An empty name, or a line with neither
        // delimiter, is an error.
        while (i < length && line.charAt(i) != ';' && line.charAt(i) != ':') {
            i++;
        }
        if (i == 0 || i == length) {
            throw new FormatException("bad line: " + line);
        }
        final Property property = new Property(line.substring(0, i).trim());
        while (i < length && line.charAt(i) == ';') {
            // Each parameter runs to the next ';' or ':' outside double quotes, so ;X="a:b" keeps
            // its colon.
            int start = ++i;
            boolean quoted = false;
            while (i < length && (quoted || (line.charAt(i) != ';' && line.charAt(i) != ':'))) {
                if (line.charAt(i) == '"') {
                    quoted = !quoted;
                }
                i++;
            }
            final String parameter = line.substring(start, i);
            final int eq = parameter.indexOf('=');
            // vCalendar 1.0 allows a bare value, e.g. ";QUOTED-PRINTABLE" for ENCODING.
            final String name = eq < 0 ? "TYPE" : parameter.substring(0, eq).trim().toUpperCase(Locale.ROOT);
            String value = eq < 0 ? parameter.trim() : parameter.substring(eq + 1).trim();
            // Surrounding quotes are stripped, so X="a:b" gives the value a:b.
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            // A bare QUOTED-PRINTABLE is filed as ENCODING, and any other bare word as TYPE:
            // ";HOME" gives TYPE=HOME.
            if (eq < 0 && "QUOTED-PRINTABLE".equalsIgnoreCase(value)) {
                property.addParameter(new Parameter("ENCODING", value));
            } else {
                property.addParameter(new Parameter(name, value));
            }
        }
        // The parameters must end at ':'. The value is everything after it, untrimmed and possibly
        // empty.
        if (i >= length || line.charAt(i) != ':') {
            throw new FormatException("no value: " + line);
        }
        property.mValue = line.substring(i + 1);
        return property;
    }
}
