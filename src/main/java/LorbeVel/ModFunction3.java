package LorbeVel;

import java.sql.Types;
import java.util.List;

public final class ModFunction3 extends FunctionNode
{
    private FormatSpec cachedFormat = null;

    public ModFunction3(FunctionExpression expression, List<ValueExpression> arguments)
    {
        super(expression, "MOD", arguments);
    }

    /**
     * A null from the operands stays null; anything else is converted to the result type worked
     * out by resolveType (a scale of 0, a decimal's default when it declares none, keeps the fraction).
     */
    public Object compute(ColumnType metaData, ResultSet2 paramData) throws Exception
    {
        Object object = super.compute(metaData, paramData);
        if (object == null)
          return null;

        FormatSpec format = resolveType(metaData);
        return metaData.getConverter().convert(object, format.sqlType, format.scale > 0 ? format.scale : -1, null);
    }

    @Override
    public FormatSpec resolveType(ColumnType metaData) throws Exception
    {
        // The result type is worked out once and cached, so later changes in argument types are
        // not seen.
        if(cachedFormat == null)
        {
          int firstType = getArgument(0).resolveType(metaData).sqlType;
          int secondType = getArgument(1).resolveType(metaData).sqlType;
          int resultType = -99;

          // EITHER OPERAND DECIDES FOR DOUBLE, THEN DECIMAL, THEN FLOAT; OTHERWISE THE SECOND OPERAND DECIDES
          if(firstType == Types.DOUBLE || secondType == Types.DOUBLE)
            resultType = Types.DOUBLE;
          else if(firstType == Types.DECIMAL || secondType == Types.DECIMAL)
            resultType = Types.DECIMAL;
          else if(firstType == Types.FLOAT || secondType == Types.FLOAT)
            resultType = Types.FLOAT;
          else
            switch(secondType)
            {
              case Types.BIGINT:
                resultType = Types.BIGINT;
                break;

              case Types.INTEGER:
                resultType = Types.INTEGER;
                break;

              case 5000:
                resultType = 5000;
                break;

              case 5001:
                resultType = 5001;
                break;

              case 5002:
                resultType = 5002;
                break;

              case 5003:
                resultType = 5003;
                break;

              case Types.SMALLINT:
                resultType = Types.SMALLINT;
                break;

              case Types.TINYINT:
                resultType = Types.TINYINT;
                break;
            }

          // A second operand whose type is not listed leaves resultType at -99, and the expression is
          // rejected.
          if(resultType == -99)
            throw ErrorFactory5.create(ErrorCategory.SQL, "Invalid MOD expression.");

          int[] spec = SqlTypes.describe(metaData.getSource(), resultType, null, null, null, false);
          // The three values from describe fill the FormatSpec fields after the type, in the same
          // order.
          cachedFormat = new FormatSpec(resultType, spec[0], spec[1], spec[2]);
        }

        return cachedFormat;
    }
}
