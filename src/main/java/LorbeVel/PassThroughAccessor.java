package LorbeVel;

import java.sql.Types;

/**
 * A CROSS APPLY output column that neither the source query nor an applied function gives: a
 * constant keeps its value, anything else is NULL.
 */
class PassThroughAccessor implements CrossApplyAccessor
{
    private final Column column;

    PassThroughAccessor(Column column)
    {
        this.column = column;
    }

    @Override
    public ColumnSpec getColumn() throws Exception
    {
        String alias = column.getAlias();
        return new ColumnSpec(alias != null && !alias.isEmpty() ? alias : column.getColumnName(), Types.VARCHAR);
    }

    @Override
    public Object getValue(ResultSet2 source) throws Exception
    {
        Expression2 value = column.getExpression();
        if (value instanceof ColumnExpression && ((ColumnExpression) value).hasValue())
        {
            return ((ColumnExpression) value).getValue().getValue();
        }
        return null;
    }
}
