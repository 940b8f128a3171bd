package LorbeVel;

public class SalesforceTableSupport extends SessionContext {

    /**
     * The constraint type and columns are handed unchanged to SessionContext.
     */
    public SalesforceTableSupport(ConstraintType constraintType, ColumnList<Column> columns) {
        super(constraintType, columns);
    }
}
