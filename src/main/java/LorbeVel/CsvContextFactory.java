package LorbeVel;

/**
 * Writes the rows of a transfer into a CSV source: each source row is appended as an INSERT
 * through the source, its values bound as parameters in column order.
 */
class CsvContextFactory implements ContextFactory {
	private final CsvDataSource2 access;

	CsvContextFactory(CsvDataSource2 access) {
		this.access = access;
	}

	@Override
	public IntArrayBuilder create(ResultSet2 source, TableName table, Context2 context) throws Exception {
		ColumnSpec[] columns = source.getColumns();
		InsertStatement insert = new InsertStatement(null);
		insert.setSchema((Expression) table);
		ResultHandle handle = access.createCommand(new QueryRef(new ExprParser(insert), (ParamList) null));
		IntArrayBuilder result = new IntArrayBuilder();
		try {
			access.prepareResult(handle);
			while (source.next()) {
				ParamList values = new ParamList(columns.length);
				for (int i = 0; i < columns.length; i++)
					values.add(new Param(columns[i].getColumn(), columns[i].getDataType(), source.getValue(i)));
				access.executeQuery(handle, values, 0);
				result.length++;
			}
		} finally {
			access.releaseCommand(handle);
		}
		return result;
	}
}
