package LorbeVel;

import java.sql.Types;
import java.util.List;

public final class AvgCodeSelector extends FunctionNode
{
    private ResolvedType cachedEntry;

    public AvgCodeSelector(FunctionExpression fn, List<ValueExpression> functions)
    {
        super(fn, "AVG", functions);
    }

    @Override
    public ResolvedType resolveType(ColumnType scope) throws Exception
    {
        // The type is computed once and reused, so later calls ignore a different scope.
        if (this.cachedEntry == null)
        {
            ResolvedType entry = super.resolveType(scope);
            int typeCode = -1;
            switch (entry.sqlType)
            {
            // DECIMAL, DATE, TIME and TIMESTAMP keep the argument's own type. Every other argument
            // type maps to DOUBLE.
            case Types.DECIMAL:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                break;
            default:
                typeCode = Types.DOUBLE;
            }

            if (typeCode == -1)
            {
                this.cachedEntry = entry;
            }
            else
            {
                int[] widths = SqlTypes.getDefaults(
                        scope.getSource(), typeCode, null, null, null,
                        false
                );
                this.cachedEntry = new ResolvedType(typeCode, widths[0], widths[1], widths[2]);
            }
        }

        return this.cachedEntry;
    }
}
