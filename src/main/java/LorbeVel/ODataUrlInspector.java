package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what a configured service URL already addresses: a keyed entity (Products(1) or
 * Orders(Id=1,Line=2)), a count (.../$count), or a collection that can still take a filter.
 */
class ODataUrlInspector {

    /** The URL's path without query string, trailing slash and a closing /$count segment. */
    private static String resourcePath(String url) {
        int query = url.indexOf('?');
        String path = query < 0 ? url : url.substring(0, query);
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.endsWith("/$count")) {
            path = path.substring(0, path.length() - "/$count".length());
        }
        return path;
    }

    /** The key predicate of the URL's last segment, without parentheses, or null when it has none. */
    private static String keySegment(String url) {
        if (StringUtil.isNullOrEmpty(url)) {
            return null;
        }
        String path = resourcePath(url);
        String last = path.substring(path.lastIndexOf('/') + 1);
        int open = last.indexOf('(');
        if (open <= 0 || !last.endsWith(")")) {
            return null;
        }
        return last.substring(open + 1, last.length() - 1);
    }

    public static boolean isKeyed(SchemaAccess connection, String url) {
        return keySegment(url) != null;
    }

    public static boolean isCounted(SchemaAccess connection, String url) {
        if (StringUtil.isNullOrEmpty(url)) {
            return false;
        }
        int query = url.indexOf('?');
        String path = query < 0 ? url : url.substring(0, query);
        return path.endsWith("/$count") || path.endsWith("/$count/");
    }

    /** True for a collection URL: neither keyed nor counted and not filtered already. */
    public static boolean isFilterable(SchemaAccess connection, String url) {
        if (StringUtil.isNullOrEmpty(url) || isKeyed(connection, url) || isCounted(connection, url)) {
            return false;
        }
        int query = url.indexOf('?');
        return query < 0 || !url.substring(query).contains("$filter=");
    }

    /**
     * The property names of the key in the connection's URL (Id and Line for Orders(Id=1,Line=2));
     * empty for a single unnamed key or a URL without a key.
     */
    public static String[] getKeyNames(SchemaAccess connection) {
        String key = keySegment(connection.getProperty("Url"));
        List<String> names = new ArrayList<String>();
        if (key != null) {
            boolean quoted = false;
            int start = 0;
            for (int i = 0; i <= key.length(); i++) {
                char c = i < key.length() ? key.charAt(i) : ',';
                if (c == '\'') {
                    quoted = !quoted;
                } else if (c == ',' && !quoted) {
                    String pair = key.substring(start, i);
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        names.add(pair.substring(0, eq).trim());
                    }
                    start = i + 1;
                }
            }
        }
        return names.toArray(new String[0]);
    }
}
