package LorbeVel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps values in insertion order, admitting only the first value for each key, with keys compared
 * case-insensitively.
 */
public class UniqueList<T> {
    private static final Object PRESENT = new Object();
    private Map<String, Object> keyIndex = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    private List<T> items = new ArrayList();

    public void addUnique(String key, T value) {
        // A key differing only in case, such as "Id" after "ID", counts as a duplicate and its
        // value is dropped.
        if (!this.keyIndex.containsKey(key)) {
            this.keyIndex.put(key, PRESENT);
            this.items.add(value);
        }
    }

    public List<T> getItems() {
        // Returns the live list, so callers' changes affect this object.
        return this.items;
    }
}
