package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a query as several requests, each for one slice of its select list, and puts the rows of the
 * slices side by side. Subclasses check the plan node and cut the columns into slices.
 */
abstract class SlicerBase implements FetcherFactory {
	protected final StatementHandle query;
	protected final TableInfo table;
	protected final QueryPushdown pushdown;

	protected SlicerBase(StatementHandle query, TableInfo table, QueryPushdown pushdown) {
		this.query = query;
		this.table = table;
		this.pushdown = pushdown;
	}

	/** Reads the slicing parameters from the plan node; fails when they are not usable. */
	protected abstract void validate(Node node) throws Exception;

	/** Adds the slices of the relation's columns to result and a name for each to names. */
	protected abstract void sliceRows(SelectNode relation, List<ColumnList<Column>> result, List<String> names)
			throws Exception;

	/** The name of the slice at the given position, as "Slice2". */
	protected String getSliceName(int index) {
		return "Slice" + index;
	}

	/** The select a plan node runs: the node itself, or the first statement run against fixed rows. */
	private static AbstractLoadStatement relationOf(Node node) {
		if (node instanceof AbstractLoadStatement)
			return (AbstractLoadStatement) node;
		if (node instanceof RowsNode && !((RowsNode) node).getStatements().isEmpty())
			return ((RowsNode) node).getStatements().get(0);
		return null;
	}

	/** Null (the query runs unsplit) unless the columns fall into two slices or more. */
	@Override
	public RowFetcher create(final ServiceContext2 context) throws Exception {
		Node node = query.getQueryRef().getStatement().getNode();
		validate(node);
		AbstractLoadStatement relation = relationOf(node);
		if (!(relation instanceof SelectNode))
			return null;
		final SelectNode select = (SelectNode) relation;
		final List<ColumnList<Column>> slices = new ArrayList<ColumnList<Column>>();
		final List<String> names = new ArrayList<String>();
		sliceRows(select, slices, names);
		if (slices.size() < 2)
			return null;
		return page -> {
			ResultSet2[] parts = new ResultSet2[slices.size()];
			for (int i = 0; i < parts.length; i++) {
				SelectNode part = (SelectNode) select.clone();
				part.setColumns(slices.get(i));
				parts[i] = context.fetchRow(context.newConnection(query, new ExprParser(part), query.getParams(), null),
						page, true);
			}
			return new SideBySideRows(parts, names);
		};
	}

	/** The rows of the slices put side by side: row n of the result is row n of every slice. */
	private static class SideBySideRows implements ResultSet2 {
		private final ResultSet2[] parts;
		private final List<String> names;
		private ColumnSpec[] columns;
		private int[] partOf;
		private int[] indexIn;

		SideBySideRows(ResultSet2[] parts, List<String> names) {
			this.parts = parts;
			this.names = names;
		}

		@Override
		public ColumnSpec[] getColumns() throws Exception {
			if (columns == null) {
				List<ColumnSpec> all = new ArrayList<ColumnSpec>();
				List<int[]> at = new ArrayList<int[]>();
				for (int p = 0; p < parts.length; p++) {
					ColumnSpec[] cols = parts[p].getColumns();
					for (int c = 0; c < cols.length; c++) {
						all.add(cols[c]);
						at.add(new int[] { p, c });
					}
				}
				partOf = new int[at.size()];
				indexIn = new int[at.size()];
				for (int i = 0; i < at.size(); i++) {
					partOf[i] = at.get(i)[0];
					indexIn[i] = at.get(i)[1];
				}
				columns = all.toArray(new ColumnSpec[all.size()]);
			}
			return columns;
		}

		/** Every slice must have a row where the first has one. */
		@Override
		public boolean next() throws Exception {
			boolean more = parts[0].next();
			for (int p = 1; p < parts.length; p++) {
				if (parts[p].next() != more)
					throw ErrorFactory2.wrap(new DataSourceException("The rows of " + names.get(p)
							+ " do not match those of " + names.get(0) + "."));
			}
			return more;
		}

		@Override
		public Object getObject(int column) throws Exception {
			getColumns();
			return parts[partOf[column]].getObject(indexIn[column]);
		}

		@Override
		public void close() throws Exception {
			for (ResultSet2 part : parts)
				part.close();
		}
	}
}
