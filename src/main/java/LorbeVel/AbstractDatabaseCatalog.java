package LorbeVel;

/**
 * <p>
 *  Abstract node representing a data source. Every sub-class implements the execute method.
 * </p>
 */
public abstract class AbstractDatabaseCatalog implements CopyableObject, Visitable {

	/**
	 * List of names.
	 */
	protected ColumnList<String> names = new ColumnList<String>();

	/**
	 * Name of this object
	 */
	protected String name;

	/**
	 * Schema expression of this object.
	 */
	protected Expression schema;

	/**
	 * List of tables relevant to the object
	 */
	protected ColumnList<ColumnExpression> tables = new ColumnList<ColumnExpression>();

	/**
	 * Index of this object
	 */
	protected int index = 0;

	/**
	 * Filter conditions.
	 */
	protected ColumnList<VisitableEntry> filters = null;

	/**
	 * Context of this object
	 */
	protected BaseSqlTransformer context;

	/**
	 * Set when a rewrite has mapped the statement's columns onto other ones, so the column
	 * metadata cached for the table is not taken over as it is (see ResultResolver).
	 */
	protected boolean remapped;

	protected AbstractDatabaseCatalog(BaseSqlTransformer transformer) {
		context = transformer;
	}

	/**
	 * Execute this object with the given visitor.
	 * 
	 * @param visitor the visitor used for the execution
	 * @throws Exception
	 */
	public abstract void execute(NodeVisitor2 visitor) throws Exception;

	/**
	 * Context for this object
	 * 
	 * @return the context
	 */
	public BaseSqlTransformer getContext() {
		return context;
	}

	public boolean isRemapped() {
		return remapped;
	}

	/**
	 * @return the schema expression
	 */
	public Expression getSchema() {
		return schema;
	}

	/**
	 * @return List of names
	 */
	public ColumnList<String> getNames() {
		return names;
	}

	/**
	 * override this method in order to return columns during runtime
	 * 
	 * @return List of declared columns (returns an empty list when not implemented)
	 */
	public ColumnList<Column> createItems() {
		return new ColumnList<Column>();
	}

	public void setSources(ColumnList<Column> column) {
		// override
	}

	/**
	 * Sets the filters
	 * 
	 * @param f the filters to set
	 */
	public void setFilters(ColumnList<VisitableEntry> f) {
		filters = f;
	}

	/**
	 * Filter values.
	 * 
	 * @return the filters
	 */
	public ColumnList<VisitableEntry> getFilters() {
		return filters;
	}

	/**
	 * @return null unless overridden
	 */
	public Condition getParameters() {
		return null;
	}

	public void setParameters(Condition session) {
		// override
	}

	public void unsetParameters(Condition session) {
		// override
	}

	/**
	 * Find the matching definition of a column among the declared columns.
	 * 
	 * @param expr expression name
	 * @param columnName the name of the column to find
	 * @return The matching definition or null
	 */
	public Column findItem(String expr, String columnName) {

		// A null column name matches nothing.
		if ((columnName == null)) {
			return null;
		}

		Column candidate;

		Expression table, columnTable;
		table = null;
		// look up the column in the schema's sub query
		if (expr != null && expr.length() > 0) {
			table = findSchema(expr);
			if ((table != null) && (table.hasSubQuery())) {
				candidate = table.getSubQuery().findItem(null, columnName);
				if ((candidate != null)) {
					return candidate;
				}
			}
		}

		// search the declared columns
		ColumnList<Column> columns = createItems();

		boolean found = false;
		String nam, cnam;

		for (int dex = 0; dex < columns.size(); dex++) {

			// Without a table to match, every declared column is a candidate.
			found = true;

			candidate = columns.get(dex);
			nam = candidate.getAlias();
			cnam = candidate.getColumnName();
			columnTable = candidate.getTable();

			if ((table != null)) {

				String tName, tAlias;
				tName = table.getName();
				tAlias = table.getAlias();

				// A column with no table is still a candidate even when a table name was given.
				if ((columnTable != null)) {
					if (expr.equals(columnTable.getName()) || expr.equals(columnTable.getAlias())) {
						found = true;
					} else if (tName.equals(columnTable.getName()) || tName.equals(columnTable.getAlias())) {
						found = true;
					} else if (tAlias != null && (tAlias.equals(columnTable.getName()) || tAlias.equals(columnTable.getAlias()))) {
						found = true;
					} else {
						found = false;
					}
				}
			}

			if (found) {

				// Column references also match by alias; other columns match only by column name,
				// ignoring case.
				if (candidate instanceof ColumnRef) {
					if (columnName.equalsIgnoreCase(nam) || columnName.equalsIgnoreCase(cnam)) {
						return candidate;
					}
				} else {
					if (columnName.equalsIgnoreCase(cnam)) {
						return candidate;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Match the given name against the schema expression.
	 * 
	 * @param name the schema name to match
	 * @return The matching definition or null
	 */
	public Expression findSchema(String name) {
		Expression ret, schema;

		ret = null;
		schema = getSchema();

		// With no schema or no name, the schema itself is returned, which may be null.
		if ((schema != null && name != null)) {
			// set found value if name and schema matches
			if (StringUtils.equalsIgnoreCase(name, schema.getAlias())) {
				ret = schema;
			} else if (StringUtils.equalsIgnoreCase(name, schema.getName())) {
				ret = schema;
			}
		} else {
			ret = schema;
		}

		return ret;
	}

	/**
	 * Return the list of table expressions
	 * 
	 * @return the tables
	 */
	public ColumnList<ColumnExpression> getTables() {
		return tables;
	}

	/**
	 * @param tables the tables to set
	 */
	public void setTables(ColumnList<ColumnExpression> tables) {
		this.tables = tables;
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @return Name of this object or the name of the schema root if no name available
	 */
	public String getName() {
		String ret = null;

		// With no name of its own, the schema root name is used, or "" when there is none.
		if (!SysVarUtils.hasValue(name)) {
			if (getSchema() != null) {
				Expression root = getSchema().getRoot();
				if ((root != null) && (root.getName() != null)) {
					ret = root.getName();
				} else {
					ret = "";
				}
			} else {
				ret = "";
			}
		} else {
			ret = name;
		}

		return ret;
	}

	/**
	 * @param schema the schema to set
	 */
	public void setSchema(Expression schema) {
		this.schema = schema;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return true if batch transformation is supported
	 */
	public boolean supportsBatch() {
		return false;
	}

	/**
	 * Can this engine handle and perform updates
	 * 
	 * @return True if this will allow updates, otherwise false
	 */
	public boolean supportsUpdates() {
		return false;
	}

	/**
	 * @see LorbeVel.CopyableObject#clone()
	 */
	@Override
	public abstract Object clone();
	
	/**
	 * Copies the state of t into this object
	 * 
	 * @param t 
	 */
	protected void copyFrom(AbstractDatabaseCatalog t) {

		context = t.context;
		// The names list is cloned and the tables list is copied into a new list, while the
		// expressions, schema, context and filters stay shared with the source.
		names = (t.names == null) ? null : (ColumnList<String>)t.names.clone();
		name = t.name;
		schema = t.schema;
		filters = t.filters;
		remapped = t.remapped;

		if (t.tables == null) {
			this.tables = null;

		} else {
			this.tables = new ColumnList<ColumnExpression>();
			for (ColumnExpression table : t.tables) {
				this.tables.add(table);
			}
		}
	}

	@Override
	public String toString() {
		try {
			
			// The text form is the SQL rendered by a default engine; on failure the exception text
			// is returned instead.
			Database engine = Database.createDefault();
			engine.runCommand(this);
			return engine.describeSql();
		} catch (Exception ex) {
			
			return StringUtils.exceptionToString(ex);
		}
	}
}
