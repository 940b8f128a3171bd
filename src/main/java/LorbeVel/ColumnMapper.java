package LorbeVel;

/**
 * A resolver which maps a column in the key list to its column specification at the same position.
 */
class ColumnMapper extends ExpressionResolver
{
    private ColumnList<Column> keyList;
    private ColumnList<Column> valueList;
    private ColumnSpec[] primaryColumns;
    private ColumnSpec[] secondaryColumns;

    public ColumnMapper(ColumnList<Column> keyList, ColumnList<Column> valueList,
                        ColumnSpec[] secondaryColumns, ColumnSpec[] primaryColumns)
    {
        this.keyList = keyList;
        this.valueList = valueList;
        this.primaryColumns = primaryColumns;
        this.secondaryColumns = secondaryColumns;
    }

    /**
     * A SELECT of the table's columns, parsed in the context of the given statement: all of them
     * with generateAll, else all but the pseudo columns.
     */
    static ExprParser buildQuery(ColumnArrayMetadata columns, String tableName, boolean generateAll, Node node) throws Exception
    {
        StringBuilder names = new StringBuilder();
        for (ColumnSpec column : columns)
        {
            if (!generateAll && QueryUtils.isPseudoColumn(column))
                continue;
            if (names.length() > 0)
                names.append(", ");
            names.append("[").append(column.getName()).append("]");
        }
        return ExprParser.parse("SELECT " + (names.length() > 0 ? names.toString() : "*") + " FROM [" + tableName + "]",
                node == null ? null : node.getContext());
    }

    static AbstractLoadStatement buildQuery(ColumnSpec[] columns, Expression table, boolean generateAll, Node node) throws Exception
    {
        return buildQuery(new ColumnArrayMetadata(columns), table.getName(), generateAll, node).getQueryBody();
    }

    @Override
    public ColumnSpec resolve(Expression source, Column expression) throws Exception
    {
        // Column lists are paired by position: the key at index i maps to the specs at index i. A
        // null secondaryColumns falls back to the primary specs.
        int index = keyList.indexOf(expression);
        if (index > -1)

        {
            // Names fall back to the primary column; the returned spec prefers the secondary one.
            ColumnSpec primary = primaryColumns[index];
            ColumnSpec spec = secondaryColumns == null ? primary : secondaryColumns[index];

            Column metadata = keyList.get(index);
            // A name set on the key column wins. Otherwise the primary spec's name is used.
            String tableName = metadata.getTableName() == null ? primary.getTableName() : metadata.getTableName();
            String columnName = metadata.getColumnName() == null ? primary.getColumnName() : metadata.getColumnName();

            return ColumnSpec.copyWithValues(index, tableName, null, columnName, metadata.getAlias(), spec);
        }

        return null;
    }

/// @cond hidden
	private int index;
	private BoundFunction transform;
	private AbstractContext context;
	private Object[] args;

	public ColumnMapper(final int index, final String transformName, final SchemaAccess session) throws Exception {
		this.args = new Object[1];
		transform = QueryUtils.isEmpty(transformName) ? null : this.resolve(session, transformName);
		this.index = index;
		if (transform != null) {
			this.context = new FunctionContext(session, null, StringUtils.textEquals("CaseSensitive", session.getProperty("QueryEngineMode")));
			this.args = new Object[1];
		}
	}

	private BoundFunction resolve(final SchemaAccess session, final String name) throws Exception {
		final RowList<Expression2> v = new RowList<Expression2>();
		v.add(new Literal(ValueType.STRING, "any"));
		final AliasExpression f = new AliasExpression(name, v);
		return FunctionResolver.DEFAULT.resolve(f).bind(session);
	}

	public int getIndex() {
		return this.index;
	}

	public Expression2 apply(final Expression2 e) throws Exception {
		final String s = e.getValue().asString("");
		Object result;
		if (transform.isBuiltIn()) {
			if (QueryUtils.equalsIgnoreCase(transform.getName(), "UPPER")) {
				result = (s == null) ? null : s.toUpperCase();
			}
			else {
				if (!QueryUtils.equalsIgnoreCase(transform.getName(), "LOWER")) {
					final RowList<Expression2> v = new RowList<Expression2>();
					v.add(e);
					return new AliasExpression(transform.getName(), v);
				}
				result = (s == null) ? null : s.toLowerCase();
			}
		}
		else {
			args[0] = s;
			result = transform.invoke(context, args);
		}
		return (result instanceof String) ? new Literal(new Value(ValueType.STRING, (String) result))
				: e;
	}

	public boolean isMapped() {
		return transform != null;
	}

	public String getTransformName() {
		return (transform != null) ? transform.getName() : "";
	}
/// @endcond
}
