package LorbeVel;

import java.util.HashSet;

/**
 * Counters for interned names. release keeps them, so values stay for the life of the registry
 * entry.
 */
public final class InterningMetrics implements RegistryEntry {

    private final HashSet<String> internedNames = new HashSet<>();
    private int tableHits;
    private int columnHits;
    private int otherHits;
    private int totalHits;

    @Override
    public void release() {
    }

    public void addCounts(int tables, int columns, int other) {
        tableHits += tables;
        columnHits += columns;
        otherHits += other;
        // The total always equals the sum of the three counters added here. Each int may overflow
        // silently.
        totalHits += tables + columns + other;
    }

    public void addName(String name) {
        internedNames.add(name);
    }

    /**
     * Returns null when nothing was registered under the key.
     */
    public static InterningMetrics getTableInfo(Connection2 connection) {
        return (InterningMetrics) connection.getRegistry().lookup("cdata:metadata:extrainfo:interning-metrics:tableinfo");
    }

    public static InterningMetrics getColumnInfo(Connection2 connection) {
        return (InterningMetrics) connection.getRegistry().lookup("cdata:metadata:extrainfo:interning-metrics:columninfo");
    }
}
