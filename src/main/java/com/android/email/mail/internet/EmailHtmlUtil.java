package com.android.email.mail.internet;

/** Turns plain text into HTML that shows it as it is. */
public class EmailHtmlUtil {
    /**
     * Escapes &amp;, &lt;, &gt; and quotes, turns line breaks into &lt;br&gt; and keeps runs of
     * spaces with &amp;nbsp;.
     */
    public static String escapeCharacterToDisplay(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        char prev = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\r':
                    break;
                case '\n':
                    sb.append("<br>");
                    break;
                case ' ':
                    sb.append(prev == ' ' || prev == '\n' || i == 0 ? "&nbsp;" : " ");
                    break;
                case '\t':
                    sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
            prev = c;
        }
        return sb.toString();
    }
}
