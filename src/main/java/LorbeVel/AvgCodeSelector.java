package LorbeVel;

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
            // SQL type codes 3, 91, 92 and 93 keep the argument's own type. Every other argument
            // type maps to code 8.
            case 3:
            case 91:
            case 92:
            case 93:
                break;
            default:
                typeCode = 8;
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
                ResolvedType newEntry = new ResolvedType(typeCode, widths[0], widths[1], widths[2]);
                this.cachedEntry = newEntry;
            }
        }

        return this.cachedEntry;
    }
}
