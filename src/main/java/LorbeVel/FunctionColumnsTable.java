package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache table for function parameter metadata with 20 columns; the templates below are built once
 * and reused by every query.
 */
class FunctionColumnsTable extends CacheTable {
    private SelectNode filteredTemplate;
    private NestedQuery unfilteredTemplate;
    private ValuesStatement columnsTemplate;

    public FunctionColumnsTable(Expression tableExpr) {
        initTable(tableExpr, 20);
        columns.add(defineColumn("Index", "INTEGER", null));
        columns.add(defineColumn("Ordinal", "INTEGER", null));
        columns.add(defineColumn("Id", "VARCHAR", "2000"));
        columns.add(defineColumn("CatalogName", "VARCHAR", "512"));
        columns.add(defineColumn("SchemaName", "VARCHAR", "512"));
        columns.add(defineColumn("FunctionName", "VARCHAR", "512"));
        columns.add(defineColumn("ParameterName", "VARCHAR", "512"));
        columns.add(defineColumn("ParamType", "INTEGER", null));
        columns.add(defineColumn("DataType", "INTEGER", null));
        columns.add(defineColumn("ColumnSize", "INTEGER", null));
        columns.add(defineColumn("Precision", "INTEGER", null));
        columns.add(defineColumn("Scale", "INTEGER", null));
        columns.add(defineColumn("IsNullable", "BIT", null));
        columns.add(defineColumn("IsRequired", "BIT", null));
        columns.add(defineColumn("DataTypeName", "VARCHAR", "512"));
        columns.add(defineColumn("Description", "TEXT", "5000"));
        columns.add(defineColumn("ExtraInfo", "TEXT", "10000"));
        columns.add(defineColumn("CreateTime", "TIMESTAMP", null));
        columns.add(defineColumn("Version", "VARCHAR", "50"));
        columns.add(defineColumn("Edition", "VARCHAR", "50"));
        // Copies all columns except Index, Version and Edition, ordered by Index.
        filteredTemplate = buildSelect(new String[]{"Ordinal", "Id", "CatalogName", "SchemaName", "FunctionName", "ParameterName", "ParamType", "DataType", "ColumnSize", "Precision", "Scale", "IsNullable", "IsRequired", "DataTypeName", "Description", "ExtraInfo", "CreateTime"}, null, null, new String[]{"Index"});
        unfilteredTemplate = buildNestedQuery((String[]) null, (Object[]) null);
        // Binds @p0..@p17 to the first 18 columns in order; Version and Edition take this table's
        // values, not parameters.
        columnsTemplate = buildValues(new String[]{"Index", "Ordinal", "Id", "CatalogName", "SchemaName", "FunctionName", "ParameterName", "ParamType", "DataType", "ColumnSize", "Precision", "Scale", "IsNullable", "IsRequired", "DataTypeName", "Description", "ExtraInfo", "CreateTime", "Version", "Edition"}, new Object[]{new ColumnExpression("@p0"), new ColumnExpression("@p1"), new ColumnExpression("@p2"), new ColumnExpression("@p3"), new ColumnExpression("@p4"), new ColumnExpression("@p5"), new ColumnExpression("@p6"), new ColumnExpression("@p7"), new ColumnExpression("@p8"), new ColumnExpression("@p9"), new ColumnExpression("@p10"), new ColumnExpression("@p11"), new ColumnExpression("@p12"), new ColumnExpression("@p13"), new ColumnExpression("@p14"), new ColumnExpression("@p15"), new ColumnExpression("@p16"), new ColumnExpression("@p17"), version, edition});
    }

    /**
     * Each non-null name adds one AND-ed equality test bound as a named parameter; with all names
     * null every row is returned.
     */
    public CacheQuery createFilteredColumnsQuery(String catalogName, String schemaName, String functionName) {
        SelectNode tableExpr = new SelectNode(null);
        tableExpr.setTableRef(filteredTemplate.getTableRef());
        tableExpr.setColumnList(filteredTemplate.getColumnList());
        ParamList paramList = new ParamList();
        ArrayList whereList = new ArrayList();
        if (catalogName != null) {
            whereList.add(new ComparisonPredicate(new ColumnRef("CatalogName"), ComparisonOperator.EQUAL, new ColumnExpression("@CatalogName")));
            paramList.add(new Param("CatalogName", catalogName));
        }

        if (schemaName != null) {
            whereList.add(new ComparisonPredicate(new ColumnRef("SchemaName"), ComparisonOperator.EQUAL, new ColumnExpression("@SchemaName")));
            paramList.add(new Param("SchemaName", schemaName));
        }

        if (functionName != null) {
            whereList.add(new ComparisonPredicate(new ColumnRef("FunctionName"), ComparisonOperator.EQUAL, new ColumnExpression("@FunctionName")));
            paramList.add(new Param("FunctionName", functionName));
        }

        if (whereList.size() > 0) tableExpr.setWhere(ColumnLoader.combine(whereList, BoolOp.And));

        tableExpr.setOrderBy(filteredTemplate.getOrderBy());
        ExprParser parser = new ExprParser(tableExpr);
        ParamList boundParams = bindParameters(tableExpr, paramList);

        return new CacheQuery(parser, boundParams);
    }

    /**
     * Keeps the template's own where clause and adds the given names as string literals rather
     * than parameters.
     */
    public CacheQuery createUnfilteredColumnsQuery(String catalogName, String schemaName, String functionName) {
        NestedQuery tableExpr = new NestedQuery(null);
        tableExpr.setTableRef(unfilteredTemplate.getTableRef());
        List whereList = new ArrayList();
        whereList.add(unfilteredTemplate.getWhere());
        if (catalogName != null)
            whereList.add(new ComparisonPredicate(new ColumnRef("CatalogName"), ComparisonOperator.EQUAL, new ColumnExpression(ValueType.STRING, catalogName)));
        if (schemaName != null)
            whereList.add(new ComparisonPredicate(new ColumnRef("SchemaName"), ComparisonOperator.EQUAL, new ColumnExpression(ValueType.STRING, schemaName)));
        if (functionName != null)
            whereList.add(new ComparisonPredicate(new ColumnRef("FunctionName"), ComparisonOperator.EQUAL, new ColumnExpression(ValueType.STRING, functionName)));

        tableExpr.setWhere(ColumnLoader.combine(whereList, BoolOp.And));
        ExprParser parser = new ExprParser(tableExpr);
        return new CacheQuery(parser, new ParamList());
    }


    public ExprParser getResultTemplate() {
        return new ExprParser(columnsTemplate);
    }

    /**
     * Reads rows by column position, so the order must match columnsTemplate minus Index;
     * CreateTime is read once, from the first row.
     */
    public Parameter2[] readRows(ResultSet2 rs) throws Exception {
        ProcedureParameters table = new ProcedureParameters();
        JsonWriter reader = new JsonWriter();

        boolean first = true;
        while (rs.next()) {
            if (first) {
                setCreateTime(rs.getValue(16, 93));
                first = false;
            }

            int index = readInt(rs, 0, 0);
            String id = readString(rs, 1, null);
            String catalogName = readString(rs, 2, null);
            String schemaName = readString(rs, 3, null);
            String functionName = readString(rs, 4, null);
            String parmName = readString(rs, 5, null);
            int parmType = readInt(rs, 6, 0);
            // Defaults used when the column is null: data type 12, size and precision 255,
            // nullable true.
            int dataType = readInt(rs, 7, 12);
            int colSize = readInt(rs, 8, 255);
            int precision = readInt(rs, 9, 255);
            int scale = readInt(rs, 10, 0);
            boolean isNullable = readBoolean(rs, 11, true);
            boolean isRequired = readBoolean(rs, 12, false);
            String dataTypeName = readString(rs, 13, null);
            String description = readString(rs, 14, null);
            String extraInfo = readString(rs, 15, null);

            // ExtraInfo text is parsed into a map for each row.
            java.util.Map extraInfoElements = reader.parseList(extraInfo);

            Parameter2 row = new Parameter2(index, id, catalogName, schemaName, functionName, parmName, parmType, dataType, colSize, precision, scale, isNullable, isRequired, dataTypeName, description, extraInfoElements);
            table.addParameter(row);
        }

        return table.toArray();
    }
}
