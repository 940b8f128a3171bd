package LorbeVel;

/**
 * Builds the column list for a query from its settings, data source and catalog.
 */
public interface QueryPlanner
{
  ColumnList<Column> plan(SettingsProvider2 qr, DataSource jdbcOptions, AbstractDatabaseCatalog catalog) throws Exception;
}
