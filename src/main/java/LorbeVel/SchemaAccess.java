package LorbeVel;

import java.util.List;

/**
 * Catalog access used by the rewriting layer; lookups may throw and callers get arrays of
 * metadata.
 */
public interface SchemaAccess
{
   String getCatalogName() ;

   String getSchemaName() ;

   List<String> listTableNames() ;

   /**
    * Maps a source name to the name used by this schema.
    */
   String lookupName ( String source) ;

   /**
    * The value of a setting by name, or null when it is not set; get and getValue are the same.
    */
   String getProperty ( String name) ;

   default String get ( String name) { return getProperty(name); }

   default String getValue ( String name) { return getProperty(name); }

   void setProperty ( String key, String value) throws Exception ;

   EntityMetadata []findTables ( String catalog, String schema, String table) throws Exception ;

   EntityMetadata []findViews ( String catalog, String schema, String table) throws Exception ;

   ColumnSpec []findColumns ( String catalog, String schema, String table) throws Exception ;

   default ColumnSpec[] getColumns(String catalog, String schema, String table) throws Exception {
      return findColumns(catalog, schema, table);
   }

   Object getSetting ( ConnectionProperty2 property) ;

   void applyOptions ( SchemaOptions options) ;

   CatalogLookup lookup ( AbstractDatabaseCatalog source) ;

   Logger4 getLogger() ;

   QueryRewriter2 getRewriter() throws Exception ;
}
