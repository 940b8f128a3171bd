package LorbeVel;

import java.util.Vector;

/**
 * One parameter of a header-style list such as "charset=utf-8; name=\"a b\"". The parse methods
 * return a Vector of these, in input order.
 */
class ContentTypeParams {
    private String name = "";
    private String value = "";

    /**
     * Narrows [start, end) by trimming whitespace, then drops one leading and one trailing double
     * quote (34). Each quote is dropped on its own, so an unbalanced quote on either side is still
     * removed.
     */
    private static String sliceValue(char[] buffer, int start, int end, boolean trim, boolean unquote) {
        if(trim) {
            for(; start < buffer.length && Character.isWhitespace(buffer[start]); ++start);

            while(end > start && Character.isWhitespace(buffer[end - 1])) {
                --end;
            }
        }

        if(unquote) {
            if(start < end && buffer[start] == 34) {
                ++start;
            }

            if(start < end && buffer[end - 1] == 34) {
                --end;
            }
        }

        return new String(buffer, start, end - start);
    }

    public static Vector parse(String paramString) throws SshException {
        return parse(paramString, ';');
    }

    /**
     * State 0 scans for '=' to end a name, and state 1 scans for the delimiter to end a value. A
     * null or empty string gives an empty Vector.
     */
    public static Vector parse(String paramString, char delimiter) throws SshException {
        Vector params = new Vector();


        int state = 0;
        boolean asterisk = false;
        int start = 0;
        int end = 0;
        String name = "";
        String val = "";

        boolean inQuotes = false;
        char[] buf = new char[0];
        if(paramString != null && paramString.length() > 0) {
            buf = paramString.toCharArray();
        }

        int cursor;
        int valueStart = 0;
        for(cursor = 0; cursor < buf.length; ++cursor) {
            char c = buf[cursor];
            switch(state) {
                case 0:
                    // Only ';' restarts the name here, whatever the delimiter is. Text between
                    // separators that never reaches '=' is dropped.
                    if(c == ';') {
                        start = cursor + 1;
                    } else if(c == 61) {
                        name = sliceValue(buf, start, cursor, true, false);
                        start = cursor + 1;
                        state = 1;
                        // A name ending in "*" or holding "*0" marks RFC 2231 extended or
                        // continued parameters, which are merged after parsing.
                        if(name.endsWith("*") || name.contains("*0")) {
                            asterisk = true;
                        }
                    }
                    break;
                case 1:
                    // A delimiter inside double quotes does not end the value, so "a=\"x;y\""
                    // yields the single value x;y.
                    if(c == 34) {
                        inQuotes = !inQuotes;
                    } else if(c == delimiter && !inQuotes) {
                        val = sliceValue(buf, start, cursor, true, true);
                        params.addElement(new ContentTypeParams(name, val));
                        start = cursor + 1;
                        state = 0;
                    }
            }
        }

        // The last value has no delimiter after it, so it is taken here from start to the end of
        // the buffer.
        if(state == 1) {
            val = sliceValue(buf, start, cursor, true, true);
            params.addElement(new ContentTypeParams(name, val));
        }

        if(asterisk) {
            params = mergeParams(params);
        }

        return params;
    }

    // Joins parameters split into numbered parts (name*0, name*1, ...) into a single value.
    private static Vector mergeParams(Vector params) {
        // Names without '*' pass through unchanged. A starred name pulls in every later parameter
        // with the same base name. The merged entry takes the position of the first part.
        Vector merged = new Vector();

        ContentTypeParams nv;
        while(params.size() > 0) {

            nv = (ContentTypeParams) params.get(0);
            if(!nv.name.contains("*")) {
                merged.add(nv);
                params.removeElementAt(0);
            } else {
                String name = stripStar(nv.name);
                Vector subset = new Vector();

                for(int i = 0, m = params.size(); i < m; ++i) {
                    ContentTypeParams test = (ContentTypeParams) params.get(i);
                    if(name.equals(stripStar(test.name))) {
                        subset.add(params.get(i));
                        // Removing shifts the later elements left, so i and m step back to avoid
                        // skipping one.
                        params.removeElementAt(i);
                        --m;
                        --i;
                    }
                }

                sortByName(subset);
                merged.add(new ContentTypeParams(name, decodeValue(subset)));
            }
        }

        return merged;
    }

    private static String stripStar(String s) {
        // 42 is '*'. A name that begins with '*' (p == 0) is kept whole.
        int p = s.indexOf(42);
        if(p > 0) {
            s = s.substring(0, p);
        }

        return s;
    }

    /**
     * Plain string order on the full names. Past nine parts, "x*10" sorts before "x*2".
     */
    private static void sortByName(Vector f) {
        for(int i = 0; i < f.size() - 1; ++i) {
            for(int j = i + 1; j < f.size(); ++j) {
                if(((ContentTypeParams) f.get(i)).getName().compareTo(((ContentTypeParams) f.get(j)).getName()) > 0) {
                    Object obj = f.get(i);
                    f.setElementAt(f.get(j), i);
                    f.setElementAt(obj, j);
                }
            }
        }

    }

    // Concatenates the parts, splits off the charset'language' prefix and decodes %XX escapes.
    private static String decodeValue(Vector f) {
        String value = "";
        String encoding = "";
        String language = "";


        int i;
        for(i = 0; i < f.size(); ++i) {
            ContentTypeParams e = (ContentTypeParams) f.get(i);
            value = value + e.getValue();
        }

        i = value.indexOf('\'', 0);
        int j = value.indexOf('\'', i + 1);
        // The prefix is split only when the charset is non-empty and a second quote follows. For
        // example, "utf-8'en'a%20b" gives charset utf-8, language en and the text a%20b before
        // unescaping.
        if(i > 0 && j > i) {
            encoding = value.substring(0, i);
            language = value.substring(i + 1, j);
            value = value.substring(j + 1);
        }

        byte[] b = StringUtil.toBytes(value);
        ByteBuilder sb = new ByteBuilder();
        sb.setCharset(encoding);

        for(int k = 0; k < b.length; ) {
            byte u = b[k++];
            // A '%' (37) takes the next two bytes as a hex pair through DigestEngine.hexToByte.
            // Every other byte is copied as is.
            if(u == 37) {
                u = DigestEngine.hexToByte(b, k);
                k += 2;
            }

            sb.append(u);
        }

        return sb.toText();
    }

    public static boolean containsName(Vector vectorName, String requestedName) {
        for(int i = 0; i < vectorName.size(); ++i) {
            if(((ContentTypeParams) vectorName.elementAt(i)).matches(requestedName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matching ignores case and the first match wins. An absent name and an empty value both
     * return "".
     */
    public static String getValue(Vector vectorName, String requestedName) {
        for(int i = 0; i < vectorName.size(); ++i) {
            ContentTypeParams ctp = (ContentTypeParams) vectorName.elementAt(i);
            if(ctp.matches(requestedName)) {
                return ctp.getValue();
            }
        }

        return "";
    }

    public ContentTypeParams(String n, String v) {
        this.name = n;
        this.value = v;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * requestedName must not be null; equalsIgnoreCase is called on it.
     */
    public boolean matches(String requestedName) {
        return requestedName.equalsIgnoreCase(this.name);
    }

    @Override
    public String toString() {
        return this.name + "=\"" + this.value + "\"";
    }
}
