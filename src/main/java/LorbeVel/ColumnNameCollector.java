package LorbeVel;

import java.util.ArrayList;

/**
 * Gathers distinct table prefixes, or suffixes where there is no prefix, from a parsed statement,
 * going into subqueries; the result is cached.
 */
public final class ColumnNameCollector {
    private final ExprParser statement;

    private String[] names;

    public ColumnNameCollector(ExprParser statement) {
        this.statement = statement;
    }

    public String[] getNames() {
        // The result is computed once and the same array is returned on every call.
        if (names != null)
            return names;

        ArrayList list = new ArrayList();
        collectNames(statement.getNode(), list);

        names = (String[]) list.toArray(new String[0]);
        return names;
    }

    private static void collectNames(Node node, ArrayList<String> set) {
        if (node == null)
            return;

        ColumnList<TableName> allRefs = new ColumnList();

        try {
            allRefs = ExpressionUtils.collect(node, new SimpleTableRule());
        } catch (Exception e) {
            return;
        }

        for (TableName ref : allRefs) {
            if (ref.hasSubQuery()) {
                collectNames(ref.getSubQuery(), set);
                continue;
            }

            String key = ref.getPrefix() != null ? ref.getPrefix() : ref.getSuffix();
            if (key == null)
                continue;

            // Names are compared ignoring case, so the first spelling seen is kept.
            boolean exists = false;
            for (String x : set) {
                if (StringUtils.equalsIgnoreCase(x, key)) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                set.add(key);
            }
        }
    }
}
