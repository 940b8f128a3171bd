package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class DualQuery extends Executor {
	/**
	 * DUAL metadata is loaded once per process and shared by all instances, under lock.
	 */
	private static ColumnSpec[] dualCache = null;
	protected static Object lock = new Object ();
	protected Expression dataSource;

	@Override
	public void initialize() throws Exception {
		super.initialize ();
		// A SELECT with no FROM reads the one-row table DUAL (the DummyTable rule).
		ExprParser.addDummyTable(statement, connection, ValueNormalizer.toList(new String[] { "DummyTable" }));
		this.dataSource = statement.getTable ();		
		// The map has an entry only when the data source is named DUAL, case-insensitively.
		this.tableMap = loadColumnMetadata("", "", this.dataSource.getName(), null);
		if (!StringHelper.isEmpty(dataSource.getName()) && statement.getLoadStatement() != null)
			setRewrittenQuery(SqlRewriter.applyFilter(statement, this));
	}

	@Override
	public ResultSet2 execute() throws Exception {
		AbstractLoadStatement sc = statement.getLoadStatement();
		
		// Columns are relabelled with the alias, when one exists, so that references through the
		// alias resolve.
		String alias = dataSource.hasDistinctAlias() ? dataSource.getAlias() : null;
		ColumnArrayMetadata columns = loadDual (null, null, "dual");
		
		ColumnArrayMetadata normalizedColumns = new ColumnArrayMetadata ();
		for (ColumnSpec column : columns.getColumns())
			normalizedColumns.add(ColumnSpec.copyWithValues(column.getId(), column.getTable(),StringHelper.isEmpty(alias) ? 
					column.getTable(): alias, column.getColumn(),
					column.getColumn(), column));

		Vector appendRows = new Vector ();
		// This single null row gives DUAL its one-row result.
		appendRows.add (null);
		ResultSet2 rs = new ListResult (normalizedColumns.getColumns(), appendRows, null, false);

		MetadataAccessor options = new MetadataAccessor (connection, sc, rs.getColumns());
		// Function resolution at the source is disabled for the single DUAL row.
		options.set(ConnectionProperty2.SourceResolvesFunctions, "Disable");
		CachedValueResolver result = new CachedValueResolver (connection, sc, rs);
		result.setStatement(options);
		result.setResolver(new ColumnMapping(rs.getColumns()));
		result.initialize();
		return result;
	}
 
 	protected Hashtable<String,ColumnArrayMetadata> loadColumnMetadata (String serverName, String database, String catalog, ArrayList<Join> graph) throws Exception {
 		Hashtable<String,ColumnArrayMetadata> tables = new Hashtable<>();
		
 		if (catalog.equalsIgnoreCase("DUAL"))
 			tables.put (catalog.toLowerCase(), this.loadDual (serverName, database, catalog.toLowerCase()));
 			
		return tables;
 	}
 	private ColumnArrayMetadata loadDual (String serverName, String database, String catalog) throws ODataException {
		synchronized (DualQuery.lock) {
			if (dualCache == null)
				dualCache = DualTableSupport.getDualColumns (serverName, database, catalog);
		}

		// Each caller gets a new wrapper around the shared cached array.
		return new ColumnArrayMetadata(dualCache);
 	}
}
