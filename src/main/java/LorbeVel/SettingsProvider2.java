package LorbeVel;

import java.util.Hashtable;

/**
 * Connection settings and services. The name-based getBoolean overload is what BatchQueryUtil uses
 * for string keys.
 */
public interface SettingsProvider2 extends SchemaAccess {
   Connection3 getPrimaryConnection();

   Connection3 getSecondaryConnection();

   ProviderInfo getProviderInfo();

   ProtocolContext getProtocolContext(boolean create) throws Exception;

   @Override
   String getProperty(String name);

   boolean getBoolean(String name, boolean defaultValue);

   int getInt(String name, int defaultValue);

   /**
    * The typed-property getters take a default that is used when the property is unset.
    */
   Object getValue(ConnectionProperty2 property);

   String getString(ConnectionProperty2 property, String defaultValue);

   String[] getStrings(ConnectionProperty2 property, String[] defaultValue);

   boolean getBoolean(ConnectionProperty2 property, boolean defaultValue);

   int getInt(ConnectionProperty2 property, int defaultValue);

   String getDriverName();

   StatementCache getStatementCache();

   ConverterRegistry getInputConverters();

   ConverterRegistry getOutputConverters();

   ConverterRegistry getDefaultConverters();

   @Override
   CatalogLookup lookup(AbstractDatabaseCatalog catalog);

   ResultState getResultState();

   ColumnType getColumnType();

   ValueNormalizer getValueNormalizer();

   <T> T getService(Class<T> type);

   /** Keeps the service on the connection, found again by getService with its class. */
   void register(Object service);

   String getDataSourceName();

   void log(int level, LogCategory category, String message, Object... args);

   Hashtable<String, ColumnArrayMetadata> getColumnMetadata(AbstractDatabaseCatalog catalog) throws Exception;

   SettingsReader getSettingsReader();

   int getBatchSize();

   /**
    * The Connection2 used for table lookups and queries.
    */
   Connection2 getConnection();

   void validate() throws ODataException;

   BulkRowsManager getResultCache();

   /**
    * Writes the date-time literals that the date-range functions (TODAY, LAST_WEEK...) put into a
    * query; ISO text such as 2024-02-01T00:00:00 unless a provider writes them otherwise.
    */
   default DateTimeConverter getDateConverter() {
      return value -> value.toString();
   }

   /**
    * The table of the given name as the connection lists it; null when it lists none of that name.
    */
   default TableInfo getTableInfo(String table) throws Exception {
      EntityMetadata[] tables = table == null ? null : getConnection().getTables(null, null, table);
      if (tables == null || tables.length == 0)
         return null;
      EntityMetadata t = tables[0];
      return t instanceof TableInfo ? (TableInfo) t : new TableInfo(t.getCatalog(), t.getSchema(), t.getName(),
            t.getTableType(), t.getTypeCatalog(), t.getRemarks(), t.isHidden(), t.getAttributes());
   }

   /**
    * The SQL functions a query on the catalog may call; the built-in ones unless a provider adds its own.
    */
   default FunctionResolver getFunctions(AbstractDatabaseCatalog catalog) {
      return FunctionResolver.DEFAULT;
   }
}
