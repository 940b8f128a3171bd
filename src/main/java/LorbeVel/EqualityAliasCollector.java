package LorbeVel;

import java.util.Hashtable;

/**
 * Used to identify column aliases, for columns in the subject table, used in predicates of the form <subjecttable>.<column> = <column>
 * (or in the form <column> = <subjecttable>.<column>).  The subject table can be either a name or alias.
 */
final class EqualityAliasCollector implements NodeVisitor2 {
    
    /**
     * Hashtable of column name mapped to its corresponding alias.
     */
    private Hashtable<String, ColumnRef> aliasMap = new Hashtable<String, ColumnRef>();

    /**
     * Name or alias of the subject (host) table 
     */
    private TableName context;

    public EqualityAliasCollector(TableName context) {
        this.context = context;
    }

    /**
     * Returns the hashtable containing any found aliases.
     * 
     * @return
     */
    public Hashtable<String, ColumnRef> getAliases() {
        return this.aliasMap;
    }
    
    /**
     * Records equality comparisons between columns.
     * 
     * @param entry
     */
    @Override
    public void visit(Condition entry) throws ODataException {

        // Process comparison predicates
        if (entry instanceof ComparisonPredicate) {
            ComparisonPredicate cp = (ComparisonPredicate) entry;
            if (cp.getOperator() == ComparisonOperator.EQUAL)
                this.recordEquality(cp.getLeft(), cp.getRight());
        }
    }

    /**
     * A host-table match on the left wins; the right side is only checked when the left does not
     * match.
     */
    private void recordEquality(Expression2 lhs, Expression2 rhs) {
        
        // Ensure both sides of the expression are columns
        if (!(lhs instanceof ColumnRef) || !(rhs instanceof ColumnRef))
            return;
        
        ColumnRef lhsColumn = (ColumnRef)lhs;
        ColumnRef rhsColumn = (ColumnRef)rhs;
        
        // Names are compared ignoring case; a later equality on the same column replaces the
        // earlier alias.
        if (StringUtils.equalsIgnoreCase(lhsColumn.getTableName(), this.context.getName()))
            this.aliasMap.put(lhsColumn.getColumnName(), rhsColumn);
        else if (StringUtils.equalsIgnoreCase(rhsColumn.getTableName(), this.context.getName()))
            this.aliasMap.put(rhsColumn.getColumnName(), lhsColumn);
    }

    /**
     * Only comparison predicates carry aliases, so the other node kinds are ignored.
     */
    @Override
    public void visit(AbstractDatabaseCatalog entry) throws ODataException {}

    @Override
    public void visit(Expression entry) throws ODataException {}

    @Override
    public void visit(VisitableEntry entry) throws ODataException {}

    @Override
    public void visit(Column column) throws ODataException {}
}
