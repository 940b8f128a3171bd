package LorbeVel;

/**
 * Reads "name=value;name2='a;b';..." text pair by pair. A value in single or double quotes may hold ';'
 * (a doubled quote inside stands for one); names and unquoted values are trimmed; empty entries are skipped.
 */
class SemicolonStringReader {
    private final String text;
    private int pos;

    SemicolonStringReader(String text) {
        this.text = text == null ? "" : text;
    }

    /** The next pair, or null at the end; an entry without '=' is an error. */
    KeyValuePair next() {
        while (pos < text.length()) {
            int eq = -1;
            int start = pos;
            StringBuilder value = null;
            boolean quoted = false;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (eq < 0) {
                    if (c == '=') {
                        eq = pos;
                        value = new StringBuilder();
                    } else if (c == ';') {
                        break;
                    }
                    pos++;
                    continue;
                }
                if (value.toString().trim().isEmpty() && !quoted && (c == '\'' || c == '"')) {
                    int end = pos + 1;
                    value.setLength(0);
                    while (end < text.length()) {
                        char d = text.charAt(end);
                        if (d == c) {
                            if (end + 1 < text.length() && text.charAt(end + 1) == c) {
                                value.append(c);
                                end += 2;
                                continue;
                            }
                            break;
                        }
                        value.append(d);
                        end++;
                    }
                    if (end >= text.length()) {
                        throw new IllegalArgumentException("Unterminated quoted value in: " + text);
                    }
                    quoted = true;
                    pos = end + 1;
                    continue;
                }
                if (c == ';') {
                    break;
                }
                if (!quoted) {
                    value.append(c);
                }
                pos++;
            }
            String entry = text.substring(start, pos);
            pos++;
            if (entry.trim().isEmpty()) {
                continue;
            }
            if (eq < 0) {
                throw new IllegalArgumentException("Expected name=value but found: " + entry.trim());
            }
            String key = text.substring(start, eq).trim();
            return new KeyValuePair(key, quoted ? value.toString() : value.toString().trim());
        }
        return null;
    }
}
