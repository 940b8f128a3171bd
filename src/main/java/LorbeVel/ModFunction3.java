package LorbeVel;

import java.util.List;

public final class ModFunction3 extends FunctionNode
{
    private FormatSpec cachedFormat = null;

    public ModFunction3(FunctionExpression hbArg, List<ValueExpression> hbTypes)
    {
        super(hbArg, "MOD", hbTypes);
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
          int lType1 = getArgument(0).resolveType(metaData).sqlType;
          int lType2 = getArgument(1).resolveType(metaData).sqlType;
          int dType = -99;

          // EITHER OPERAND DECIDES FOR 8, THEN 3, THEN 6; OTHERWISE THE SECOND OPERAND DECIDES
          if(lType1 == 8 || lType2 == 8)
            dType = 8;
          else if(lType1 == 3 || lType2 == 3)
            dType = 3;
          else if(lType1 == 6 || lType2 == 6)
            dType = 6;
          else
            switch(lType2)
            {
              case -5:      // BIGINT
                dType = -5;
                break;

              case 4:      // INTEGER
                dType = 4;
                break;

              case 5000:
                dType = 5000;
                break;

              case 5001:
                dType = 5001;
                break;

              case 5002:
                dType = 5002;
                break;

              case 5003:
                dType = 5003;
                break;

              case 5:      // SMALLINT
                dType = 5;
                break;

              case -6:     // TINYINT
                dType = -6;
                break;
            }

          // A second operand whose type is not listed leaves dType at -99, and the expression is
          // rejected.
          if(dType == -99)
            throw ErrorFactory5.create(ErrorCategory.SQL, "Invalid MOD expression.");

          int[] spec = SqlTypes.describe(metaData.getSource(), dType, null, null, null, false);
          // The three values from describe fill the FormatSpec fields after the type, in the same
          // order.
          cachedFormat = new FormatSpec(dType, spec[0], spec[1], spec[2]);
        }

        return cachedFormat;
    }
}
