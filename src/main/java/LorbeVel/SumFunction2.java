package LorbeVel;

import java.sql.Types;
import java.util.List;

/**
 * SUM result type: small integer inputs are widened so sums have room to grow.
 */
public final class SumFunction2 extends FunctionNode
{
    private ResolvedType cachedResult;
    
    public SumFunction2(final FunctionExpression f, final List<ValueExpression> list) {
        super(f, "SUM", list);
    }
    
    @Override
    public ResolvedType resolveType(final ColumnType datatype) throws Exception {
        if (this.cachedResult == null) {
            final ResolvedType evaluate = super.resolveType(datatype);
            int n;
            switch (evaluate.sqlType) {
                case Types.TINYINT:
                case Types.INTEGER:
                case Types.SMALLINT: {
                    // tinyint sums become int; smallint and int sums become bigint.
                    n = ((evaluate.sqlType == Types.TINYINT) ? Types.INTEGER : Types.BIGINT);
                    break;
                }
                case 5000: {
                    n = 5002;
                    break;
                }
                case 5001:
                case 5002: {
                    n = 5003;
                    break;
                }
                // Any other input type keeps its own type as the sum type.
                default: {
                    n = -1;
                    break;
                }
            }
            if (n == -1) {
                this.cachedResult = evaluate;
            }
            else {
                // Sizes for a widened type come from the type code alone, with no length,
                // precision or scale given.
                final int[] sizes = SqlTypes.getDefaults(datatype.getSource(), n, null, null, null, false);
                this.cachedResult = new ResolvedType(n, sizes[0], sizes[1], sizes[2]);
            }
        }
        return this.cachedResult;
    }
}
