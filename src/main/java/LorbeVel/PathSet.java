package LorbeVel;

import java.util.HashSet;

/**
 * Set of paths keyed case-insensitively. An element array becomes one lowercase key joined with
 * "->".
 */
class PathSet {
    private HashSet<String> paths = new HashSet<String>();
    public void add(String[] path) {
        String pathKey = toKey(path);
        if (!QueryUtils.isEmpty(pathKey) && paths.contains(pathKey)) {
            return;
        }
        paths.add(pathKey);
    }

    public HashSet<String> getPaths() {
        // Returns a copy, so callers cannot change the internal set.
        return new HashSet<String>(paths);
    }

    public boolean isEmpty() {
        return paths.isEmpty();
    }

    /**
     * A null or empty array gives a null key. A null element becomes an empty segment. Example:
     * {"A", null, "b"} gives "a->->b".
     */
    public static String toKey(String[] key) {
        if (key == null || key.length == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < key.length; i++) {
            if (i > 0) {
                builder.append("->");
            }
            String part = key[i];
            builder.append((part == null) ? "" : part.toLowerCase());
        }
        return builder.toString();
    }
}
