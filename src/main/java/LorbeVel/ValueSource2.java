package LorbeVel;

	/**
	 * Produces a column list from a data source for the output database.
	 */
	public interface ValueSource2 { ColumnList<Column> evaluate(SettingsProvider2 settings, DataSource source, AbstractDatabaseCatalog outputDatabase) throws Exception; }
