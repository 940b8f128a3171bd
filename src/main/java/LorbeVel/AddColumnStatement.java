package LorbeVel;

public final class AddColumnStatement extends UpdateTarget {
    public AddColumnStatement(ColumnList<ColumnDefinition> columnDefinitions, boolean ignoreIfExists, boolean isFirst) {
        super(TableChangeType.ADD_COLUMN, columnDefinitions, isFirst, ignoreIfExists, false);
    }
}
