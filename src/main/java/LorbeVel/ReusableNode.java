package LorbeVel;

import java.sql.Types;

/**
 * A source whose rows a statement shares with the statements run on its behalf (see
 * ExecModel.findReusableNode): the first statement to read the source instantiates the shared
 * rows, the later ones consume them. The rows are kept as the value of the statement's slot for
 * the source.
 */
class ReusableNode {
    private final ColumnExpression slot;

    ReusableNode(StatementHandle owner, String alias, String source, ColumnExpression slot) {
        this.slot = slot;
    }

    /** Whether the shared rows are there already, so this statement reads them instead of running. */
    boolean isConsumer() {
        return slot.hasValue();
    }

    /** A reader of the shared rows from the first one. */
    ResultSet2 getResult() {
        return ((CombinedResultSet) slot.getValue().getValue()).reopen();
    }

    /**
     * Reads the fresh result into the shared rows and gives a reader over them; null when the rows
     * are shared already.
     */
    CombinedResultSet attach(ResultSet2 rows) throws Exception {
        if (isConsumer())
            return null;
        CombinedResultSet shared = new CombinedResultSet(rows);
        slot.setValue(new SqlValue(Types.JAVA_OBJECT, shared, null));
        return shared.reopen();
    }
}
