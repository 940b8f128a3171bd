package LorbeVel;

/**
 * Escapes strings for JSON string literals; other control characters pass through unchanged.
 */
class JsonEscaper {
    public static String escape(String s) {
        if (s == null)
            return s;
        StringBuffer w = new StringBuffer(s.length());
        escapeInto(s, w);
        return w.toString();
    }

    public static void escapeInto(String s, StringBuffer w) {
        // Null input or null output makes this do nothing.
        if (null == s || null == w)
            return;

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            // quotes, slashes, backslashes and the common control characters are escaped
            if (c == '"')
                w.append("\\\"");
            else if (c == '\n')
                w.append("\\n");
            else if (c == '\r')
                w.append("\\r");
            else if (c == '\t')
                w.append("\\t");
            else if (c == '\b')
                w.append("\\b");
            else if (c == '\f')
                w.append("\\f");
            else if (c == '/')
                w.append("\\/");
            else if (c == '\\')
                w.append("\\\\");
            else {
                // Regular character, just dump it
                w.append(c);
            }
        }
    }
}
