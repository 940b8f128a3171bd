package LorbeVel;

import java.util.ArrayList;
import java.util.HashSet;

// 一个查询重写器，将指定路径上的外连接改为内连接
class ReferenceFilter extends ExpressionRewriter {
    private final HashSet<String> names;

    /**
     * A null path set means no path matches, so no join is changed.
     */
    public ReferenceFilter(PathSet paths) {
        names = (paths == null) ? new HashSet<String>() : paths.getPaths();
    }
    public ReferenceFilter() {
        this(null);
    }
    @Override
    protected Expression rewriteFromClause(Expression parent)
            throws Exception {
        return rewriteWithPaths(parent, new ArrayList<String>());
    }
    /**
     * Walks the table chain and rebuilds every node. Outer joins are promoted to inner joins only
     * when the join's path is in names. A nested table's name is added to the path used for its
     * parent side.
     */
    private Expression rewriteWithPaths(Expression parent, ArrayList<String> currentPaths)
            throws Exception {
        if (parent == null) {
            return null;
        }

        Expression newParent = parent.getParent();
        if (parent.isNested()) {
            ArrayList<String> rightSidePaths = copyList(currentPaths);
            addUnique(rightSidePaths, parent.getName());
            newParent = rewriteWithPaths(newParent, rightSidePaths);
        }

        Join predicate = parent.getJoin();
        Join newPredicate = null;
        if (predicate != null) {
            // The joined table keeps the current path and does not receive the nested name.
            Expression rightTable = rewriteWithPaths(predicate.getTable(), currentPaths);
            RowMode oldJoinType = predicate.getType();
            RowMode newJoinType = oldJoinType;
            if (isPromotable(parent, currentPaths, oldJoinType)) {
                newJoinType = RowMode.INNER;
            }
            newPredicate = new Join(
                    newJoinType,
                    rightTable,
                    predicate.getCondition(),
                    predicate.getColumns(),
                    predicate.getAlias());
        }

        return TableName
                .builderFrom(parent)
                .setParent(newParent)
                .setPredicate(newPredicate)
                .build();
    }

    /**
     * Only LEFT, RIGHT and FULL joins are candidates. An empty key never matches.
     */
    private boolean isPromotable(TableName table, ArrayList<String> currentPaths, RowMode joinType) {
        if (!joinType.equals(RowMode.LEFT) && !joinType.equals(RowMode.RIGHT) && !joinType.equals(RowMode.FULL)) {
            return false;
        }
        String[] pathStr = buildPathArray(currentPaths, table);
        String key = PathSet.toKey(pathStr);
        if (QueryUtils.isEmpty(key)) {
            return false;
        }
        return names.contains(key);
    }

    private String[] buildPathArray(ArrayList<String> prefix, TableName parent) {
        ArrayList<String> copy = copyList(prefix);
        addUnique(copy, resolveName(parent));
        return copy.toArray(new String[copy.size()]);
    }

    /**
     * An unnamed nested table takes the name of the nearest named parent. Otherwise the name comes
     * back as it is, possibly empty.
     */
    private String resolveName(TableName parent) {
        if (parent == null) {
            return null;
        }
        if (!QueryUtils.isEmpty(parent.getName())) {
            return parent.getName();
        } else if (parent.isNested()) {
            return resolveName(parent.getParent());
        }
        return parent.getName();
    }

    private ArrayList<String> copyList(ArrayList<String> original) {
        ArrayList<String> copy = new ArrayList<String>();
        if (original != null) {
            for (int i = 0; i < original.size(); i++) {
                copy.add(original.get(i));
            }
        }
        return copy;
    }

    /**
     * Empty names are skipped, as is a name equal, ignoring case, to the last entry. Repeats that
     * are not adjacent are kept.
     */
    private void addUnique(ArrayList<String> list, String item) {
        if (QueryUtils.isEmpty(item)) {
            return;
        }
        if (list.size() > 0 && QueryUtils.equalsIgnoreCase(list.get(list.size() - 1), item)) {
            return;
        }
        list.add(item);
    }
}
