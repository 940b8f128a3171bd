package LorbeVel;

/**
 * A list of procedure parameter/column objects.
 */
public class ProcedureParameters extends NamedItemList<ConnectorException>
{
    /**
     * 2 orders by procedure name, then ordinal; any other value orders by column name only.
     */
    private int compareMode = 1;

    /**
     * Constructs an empty list.
     */
    public ProcedureParameters()
    {
        // An empty typed array fixes the element type even when there are no items.
        super(new FunctionParameter[0]);
    }

    /**
     * Constructs a list from an array of function parameters.
     * @param paramArray The function parameters.
     */
    public ProcedureParameters(FunctionParameter[] paramArray)
    {
        super(paramArray);
    }

    /**
     * Constructs a list from the parameters a connection lists; those that are not function
     * parameters yet are copied into function parameters.
     * @param paramArray The parameters.
     */
    public ProcedureParameters(Parameter2[] paramArray)
    {
        super(toFunctionParameters(paramArray));
    }

    private static FunctionParameter[] toFunctionParameters(Parameter2[] paramArray)
    {
        FunctionParameter[] result = new FunctionParameter[paramArray == null ? 0 : paramArray.length];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = paramArray[i] instanceof FunctionParameter ? (FunctionParameter) paramArray[i] : new FunctionParameter(paramArray[i]);
        }
        return result;
    }

    /**
     * Gets a parameter object by its index.
     * @param paramIndex The index.
     * @return The parameter object.
     */
    public FunctionParameter getParameter(int paramIndex)
        throws ConnectorException
    {
        // Index checking is left to getItem; every per-field getter below inherits its failure on
        // a bad index.
        return (FunctionParameter)getItem(paramIndex);
    }

    public String getTypeName(int paramIndex)
        throws ConnectorException
    {
        return getParameter(paramIndex).getTypeName();
    }

    public String getCatalogName(int paramIndex)
        throws ConnectorException
    {
        return getParameter(paramIndex).getCatalogName();
    }

    public String getSchemaName(int paramIndex)
        throws ConnectorException
    {
        return getParameter(paramIndex).getSchemaName();
    }

    public String getProcedureName(int paramIndex)
        throws ConnectorException
    {
        return getParameter(paramIndex).getProcedureName();
    }

    public String getColumnName(int paramIndex)
        throws ConnectorException
    {
        return getParameter(paramIndex).getColumnName();
    }

    public int getPrecision(int paramIndex)
        throws ConnectorException
    {
        return getParameter(paramIndex).getPrecision();
    }

    public int getScale(int paramIndex)
        throws ConnectorException
    {
        return getParameter(paramIndex).getScale();
    }

    public boolean isNullable(int paramIndex)
        throws ConnectorException
    {
        return getParameter(paramIndex).isNullable();
    }

    public int getDirection(int paramIndex)
        throws ConnectorException
    {
        return getParameter(paramIndex).getDirection();
    }

    public int getOrdinal(int paramIndex)
        throws ConnectorException
    {
        return getParameter(paramIndex).getOrdinal();
    }

    public int getDataType(int paramIndex)
        throws ConnectorException
    {
        return getParameter(paramIndex).getDataType();
    }

    @Override
    public String getFieldValue(int paramIndex, String fieldName)
        throws ConnectorException
    {
        return getFieldValue(getParameter(paramIndex), fieldName);
    }

    @Override
    public String getFieldValueByName(String paramName, String fieldName)
        throws ConnectorException
    {
        // Looks the item up by its column name, since getParameterName returns the column name.
        return getFieldValue((FunctionParameter)getItemByName(paramName), fieldName);
    }

    /**
     * A null parameter sorts before any non-null one, and two nulls are equal.
     */
    public int compareParameters(FunctionParameter p1, FunctionParameter p2)
    {
        if (p1 != null)
        {
            if (p2 != null)
            {
                if (compareMode == 2)
                {
                    // By procedure name, then by ordinal
                    int result = compareNames(p1.getProcedureName(), p2.getProcedureName());

                    if (result == 0)
                        result = p1.getOrdinal() - p2.getOrdinal();

                    return result;
                }
                else
                    return compareNames(p1.getColumnName(), p2.getColumnName());
            }
            else
                return 1;
        }
        else
        {
            if (p2 != null)
                return -1;

            return 0;
        }
    }

    /**
     * Field names match without regard to case; an unknown name falls back to the procedure name
     * rather than failing.
     */
    protected String getFieldValue(FunctionParameter param, String fieldName)
    {
        if (StringUtils.equalsNoCase("CatalogName", fieldName))
            return param.getCatalogName();
        else if (StringUtils.equalsNoCase("SchemaName", fieldName))
            return param.getSchemaName();
        else if (StringUtils.equalsNoCase("ProcedureName", fieldName))
            return param.getProcedureName();
        else if (StringUtils.equalsNoCase("ColumnName", fieldName))
            return param.getColumnName();
        else if (StringUtils.equalsNoCase("Direction", fieldName))
            return param.getDirection() + "";

        return param.getProcedureName();
    }

    public int findParameterIndex(String paramName)
    {
        return findParameterIndex(null, paramName);
    }

    /**
     * An empty or null procedure name matches parameters of every procedure; names compare without
     * regard to case.
     */
    public int findParameterIndex(String procedureName, String paramName)
    {
        try
        {
            for (int i = 0; i < getCount(); i++)
            {
                FunctionParameter param = (FunctionParameter)getItem(i);

                if (StringUtils.isEmpty(procedureName) ||
                   procedureName.equalsIgnoreCase(param.getProcedureName()))
                {
                    // A null parameter name never matches, so the result is -1.
                    if (paramName != null &&
                       paramName.equalsIgnoreCase(param.getColumnName()))
                        return i;
                }
            }
        }
        catch (Exception e)
        {}

        return -1;
    }

    /** Removes the parameter (of any procedure) with the given name; nothing happens when there is none. */
    public void removeColumn(String paramName)
    {
        int index = findParameterIndex(paramName);
        if (index >= 0)
            items.remove(index);
    }

    public FunctionParameter[] toArray()
    {
        return items.toArray(new FunctionParameter[items.size()]);
    }

    public void setCompareMode(int mode)
    {
        compareMode = mode;
    }

    protected String getParameterName(FunctionParameter item)
    {
        return item.getColumnName();
    }

    @Override
    protected void throwInvalidIndex(int index)
        throws ConnectorException
    {
        // The procedure is named from the first parameter, so the message is only enriched when
        // the list is non-empty.
        if (getCount() > 0)
            throw DbException.create(ErrorCategory.CORE,
                "Invalid parameter index [{0}] for procedure '{1}'.", 
                Integer.valueOf(index), getProcedureName(0));
        else
            throw DbException.create(ErrorCategory.CORE,
                "Invalid parameter index [{0}].", Integer.valueOf(index));
    }

    @Override
    protected void throwInvalidName(String name)
        throws ConnectorException
    {
        // Same rule as for a bad index: the procedure name comes from item 0 only when there is
        // one.
        if (getCount() > 0)
            throw DbException.create(ErrorCategory.CORE,
                "Invalid parameter name '{0}' for procedure '{1}'",
                new Object[] { name, getProcedureName(0) });
        else
            throw DbException.create(ErrorCategory.CORE,
                "Invalid parameter name '{0}'.", new Object[] { name });
    }

    @Override
    protected String getItemFieldValue(Object item, String fieldName)
    {
        return (getFieldValue((FunctionParameter)item, fieldName));
    }

    @Override
    protected String getItemName(Object item)
    {
        return (getParameterName((FunctionParameter)item));
    }

    @Override
    public int compare(Object a, Object b)
    {
        return compareParameters((FunctionParameter)a,
            (FunctionParameter)b);
    }
}
