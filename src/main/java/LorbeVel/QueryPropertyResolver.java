package LorbeVel;

import java.util.Vector;

/**
 * Exposes parts of a parsed SQL statement as named properties, returning each as a one-element
 * list.
 */
public class QueryPropertyResolver implements ResourceBrowser
{
    private static String queryParam = "Query";
    private static String selectColumnsParam = "SelectColumns";
    private static String tableParam = "Table";
    private static String isJoinParam = "Isjoin";
    private static String joinTableParam = "Jointable";
    private static String criteriaParam = "Criteria";
    private static String resolvedCriteriaParam = "ResolvedCriteria";
    private static String orderByParam = "Orderby";
    private static String groupByParam = "Groupby";
    private static String limitParam = "Limit";
    private static String offsetParam = "Offset";
    private static String insertSelectParam = "Insertselect";
    private static String updateSelectParam = "Updateselect";
    private static String upsertSelectParam = "Upsertselect";
    private static String deleteSelectParam = "Deleteselect";
    private static String bulkOperationColumnsParam = "Bulkoperationcolumns";
    private static String tempTableColumnsParam = "Temptablecolumns";
    private static String nullUpdatesParam = "Nullupdates";
    private static String isSchemaOnlyParam = "Isschemaonly";

    private Sql source;
    
    private ColumnList context;
    
   private int mode;

    public QueryPropertyResolver(final Sql source, final ColumnList context, final int mode)
    {
        this.source = source;
        this.context = context;
        this.mode = mode;
    }

    
    /**
     * A null result from resolution becomes a null list; an empty string still yields a
     * one-element list.
     */
    @Override
    public Vector listResources(final String prompt) throws ODataException
    {
        try
        {
            final String v = this.resolveProperty(prompt);
            if (null == v)
            {
                return null;
            }

            final Vector<String> vp = new Vector<String>();
            vp.add(v);
            return vp;
        }
        catch (Exception e)
        {
        	throw DbException.wrap(e, ErrorCode.RSB); 
        }
    }

    /**
     * No per-resource properties are provided; every lookup returns an empty string.
     */
    @Override
    public String getResourceProperty(final String resource, final String propertyId) throws ODataException
    {
    	return "";
    }

    /**
     * ResolvedCriteria is resolvable by name but is not included in this list.
     */
    @Override
    public String[] getPropertyNames()
    {
        return new String[] {
        	QueryPropertyResolver.queryParam,
        	QueryPropertyResolver.selectColumnsParam,
        	QueryPropertyResolver.tableParam,
        	QueryPropertyResolver.isJoinParam,
        	QueryPropertyResolver.joinTableParam,
        	QueryPropertyResolver.criteriaParam,
        	QueryPropertyResolver.orderByParam,
        	QueryPropertyResolver.groupByParam,
        	QueryPropertyResolver.limitParam,
        	QueryPropertyResolver.offsetParam,
        	QueryPropertyResolver.insertSelectParam,
        	QueryPropertyResolver.updateSelectParam,
        	QueryPropertyResolver.upsertSelectParam,
        	QueryPropertyResolver.deleteSelectParam,
        	QueryPropertyResolver.bulkOperationColumnsParam,
        	QueryPropertyResolver.tempTableColumnsParam,
        	QueryPropertyResolver.nullUpdatesParam,      	
        	QueryPropertyResolver.isSchemaOnlyParam 
        };
    }
    

    @Override
    public String getCatalogName()
    {
        return "_query";
    }

    
    /**
     * Unknown names, or a statement of a type the branch does not handle, resolve to an empty
     * string.
     */
    private String resolveProperty(final String resource) throws Exception
    {
        // default context, plus a copy whose dialect has the flag switched on
        final ApiRequestContext defaultContext = ApiRequestContext.createDefault();
        final ApiRequestContext clientContext = defaultContext.createCopy();
 
        // The dialect is switched on only in the copy, so ResolvedCriteria is rendered differently
        // from Criteria, which uses the default context.
        final SqlDialect dialect = clientContext.getTransaction();
        dialect.setEnabled(true);
        clientContext.setTransaction(dialect);
 
        // source is used here before the null check on it below, so a null source fails at this
        // line.
        final Node ctxStm = this.source.getStatement();
        if (null != ctxStm)
        {
            if (TextUtil.equalsIgnoreCase(queryParam, resource))
            {
                if (null != this.source)
                {
                    return this.source.getText();
                }
            }

            else if (TextUtil.equalsIgnoreCase(selectColumnsParam, resource))
            {
                return defaultContext.buildSelectSql(ctxStm.createItems());
            }
            else if (TextUtil.equalsIgnoreCase(tableParam, resource))
            {
                return defaultContext.buildValueSql(ctxStm.getSchema());
            }
            else if (TextUtil.equalsIgnoreCase(isJoinParam, resource))
            {
                return ctxStm.getSchema().hasPredicate() ? "True" : "False";
            }
            else if (TextUtil.equalsIgnoreCase(joinTableParam, resource))
            {
            	final TableName t = ctxStm.getSchema();
                if (t.hasPredicate() && t.getJoin() != null)
                {
                    return defaultContext.buildValueSql(t.getJoin().getTable());
                }
            }
            else if (TextUtil.equalsIgnoreCase(criteriaParam, resource))
            {
                return defaultContext.buildDeleteSql(ctxStm.getParameters());
            }
            else if (TextUtil.equalsIgnoreCase(resolvedCriteriaParam, resource))
            {
                return clientContext.buildDeleteSql(ctxStm.getParameters());
            }
            else if (TextUtil.equalsIgnoreCase(orderByParam, resource))
            {
                if (ctxStm instanceof SelectNode)
                {
                    return defaultContext.buildTableSql(((SelectNode)ctxStm).getOrderBy());
                }
            }
            else if (TextUtil.equalsIgnoreCase(groupByParam, resource))
            {
                if (ctxStm instanceof SelectNode)
                {
                    return defaultContext.buildWhereSql(((SelectNode)ctxStm).getGroupBy());
                }
            }
            else if (TextUtil.equalsIgnoreCase(limitParam, resource))
            {
                // Limit is read from the lower bound and Offset from the upper bound.
                if (ctxStm instanceof AbstractLoadStatement)
                {
                    return defaultContext.buildConditionSql(((AbstractLoadStatement)ctxStm).getLowerBound());
                }
            }
            else if (TextUtil.equalsIgnoreCase(offsetParam, resource))
            {
                if (ctxStm instanceof AbstractLoadStatement)
                {
                    return defaultContext.buildConditionSql(((AbstractLoadStatement)ctxStm).getUpperBound());
                }
            }
            else if (TextUtil.equalsIgnoreCase(insertSelectParam, resource))
            {
                if (ctxStm instanceof InsertStatement && (((InsertStatement)ctxStm).getSource() != null))
                {
                    return defaultContext.buildStatementSql(ctxStm);
                }
            }
            else if (TextUtil.equalsIgnoreCase(updateSelectParam, resource))
            {
                if (ctxStm instanceof SubqueryTable && (((SubqueryTable)ctxStm).getQuery() != null))
                {
                    return defaultContext.buildStatementSql(ctxStm);
                }
            }
            else if (TextUtil.equalsIgnoreCase(upsertSelectParam, resource))
            {
                if (ctxStm instanceof UpsertCommand && (((UpsertCommand)ctxStm).getSelect() != null))
                {
                    return defaultContext.buildStatementSql(ctxStm);
                }
            }
            else if (TextUtil.equalsIgnoreCase(deleteSelectParam, resource))
            {
                if (ctxStm instanceof NestedQuery && (((NestedQuery)ctxStm).getQuery() != null))
                {
                    return defaultContext.buildStatementSql(ctxStm);
                }
            }
            else if (TextUtil.equalsIgnoreCase(bulkOperationColumnsParam, resource))
            {
                if (ctxStm instanceof InsertStatement && (((InsertStatement)ctxStm).getSource() != null))
                {
                    return defaultContext.buildSelectSql(ctxStm.createItems());
                }
                else if (ctxStm instanceof SubqueryTable && (((SubqueryTable)ctxStm).getQuery() != null))
                {
                    return defaultContext.buildSelectSql(ctxStm.createItems());
                }
                else if (ctxStm instanceof UpsertCommand && (((UpsertCommand)ctxStm).getSelect() != null))
                {
                    return defaultContext.buildSelectSql(ctxStm.createItems());
                }
                else if (ctxStm instanceof NestedQuery && (((NestedQuery)ctxStm).getQuery() != null))
                {
                    return defaultContext.buildSelectSql(((NestedQuery)ctxStm).getQuery().createItems());
                }
            }
            else if (TextUtil.equalsIgnoreCase(tempTableColumnsParam, resource))
            {
                if (ctxStm instanceof InsertStatement && (((InsertStatement)ctxStm).getSource() != null))
                {
                    return defaultContext.buildSelectSql(((InsertStatement)ctxStm).getSource().createItems());
                }
                else if (ctxStm instanceof NestedQuery && (((NestedQuery)ctxStm).getQuery() != null))
                {
                    return defaultContext.buildSelectSql(((NestedQuery)ctxStm).getQuery().createItems());
                }
                else if (ctxStm instanceof SubqueryTable && (((SubqueryTable)ctxStm).getQuery() != null))
                {
                    return defaultContext.buildSelectSql(((SubqueryTable)ctxStm).getQuery().createItems());
                }
                else if (ctxStm instanceof UpsertCommand && (((UpsertCommand)ctxStm).getSelect() != null))
                {
                    return defaultContext.buildSelectSql(((UpsertCommand)ctxStm).getSelect().createItems());
                }
            }

            else if (TextUtil.equalsIgnoreCase(nullUpdatesParam, resource))
            {
                return new ColumnNameJoiner().joinNames(ctxStm);
            }
            
            else if (TextUtil.equalsIgnoreCase(isSchemaOnlyParam, resource))
            {
                // Mode 2 alone reports a schema-only request.
                return this.mode == 2 ? "True" : "False";
            }

        }

        return "";
    }
}
