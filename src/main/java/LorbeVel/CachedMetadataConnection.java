package LorbeVel;

/**
 * Wraps a metadata source and caches columns and column descriptors in one cache per connection;
 * other calls go straight to the delegate.
 */
class CachedMetadataConnection extends MetaCache {
   private DataSourceAccess delegate;
   private Object lock = new Object();
   private MetadataCache cache;

   public CachedMetadataConnection(DataSourceAccess delegate, Connection2 connection) throws ODataException {
      super(connection);
      this.delegate = delegate;
      QueryRegistry registry = connection.getRegistry();
      // The cache lives in the connection registry, so every wrapper on the same connection shares
      // it.
      this.cache = (MetadataCache)ConfigLoader.get(registry, "ConnectionScopedMetadataCache");
      if (this.cache == null) {
         this.cache = new RowCursor2(connection);
         ConfigLoader.put(registry, "ConnectionScopedMetadataCache", this.cache);
      }

   }

   @Override
   public void open() throws Exception {
      if (this.delegate instanceof MetaCache) {
         ((MetaCache)this.delegate).open();
      }
   }

   @Override
   public void close() throws Exception {
      // Only delegates that are themselves MetaCache are closed; open() makes the same check.
      if (this.delegate instanceof MetaCache) {
         ((MetaCache)this.delegate).close();
      }

   }

   @Override
   public void invalidate(String catalog, String schema, String table, String column, String type) throws Exception {
      synchronized(this.lock) {
         // The delegate is invalidated in finally, so it is cleared even when the shared cache
         // throws.
         try {
            this.cache.invalidate(catalog, schema, table, column, type);
         } finally {
            if (this.delegate instanceof MetaCache) {
               ((MetaCache)this.delegate).invalidate(catalog, schema, table, column, type);
            }

         }

      }
   }

   @Override
   public void clear() throws Exception {
      synchronized(this.lock) {
         try {
            this.cache.clear();
         } finally {
            if (this.delegate instanceof MetaCache) {
               ((MetaCache)this.delegate).clear();
            }

         }

      }
   }

   @Override
   public Catalog[] getDatabases() throws Exception {
      return this.delegate.getDatabases();
   }

   @Override
   public Schema[] getTables(String catalog) throws Exception {
      return this.delegate.getTables(catalog);
   }

   @Override
   public EntityMetadata[] getColumns(String catalog, String schema, String table, String[] names) throws Exception {
      // Lookup and fill happen under one lock, so concurrent callers do not both fill the same
      // entry.
      synchronized(this.lock) {
         EntityMetadata[] columns = this.cache.getColumns(catalog, schema, table, names);
         if (columns == null) {
            columns = this.delegate.getColumns(catalog, schema, table, names);
            // A null result is not cached and is fetched again on the next call.
            if (columns != null) {
               this.cache.setColumns(catalog, schema, table, names, columns);
            }
         }

         return columns;
      }
   }

   @Override
   public Procedure[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
      return this.delegate.getPrimaryKeys(catalog, schema, table);
   }

   @Override
   public Procedure[] getForeignKeys(String catalog, String schema, String table) throws Exception {
      return this.delegate.getForeignKeys(catalog, schema, table);
   }

   @Override
   public ColumnSpec[] getColumnDescriptors(String catalog, String schema, String table) throws Exception {
      synchronized(this.lock) {
         ColumnSpec[] descriptors = this.cache.getColumnDescriptors(catalog, schema, table);
         // An empty descriptor array counts as a miss and is fetched again.
         if (descriptors == null || descriptors.length == 0) {
            descriptors = this.delegate.getColumnDescriptors(catalog, schema, table);
            if (descriptors != null) {
               this.cache.setColumnDescriptors(catalog, schema, table, descriptors);
            }
         }

         return descriptors;
      }
   }

   @Override
   public Parameter2[] getIndexes(String catalog, String schema, String table) throws Exception {
      return this.delegate.getIndexes(catalog, schema, table);
   }

   @Override
   public Parameter2[] getStatistics(String catalog, String schema, String table) throws Exception {
      return this.delegate.getStatistics(catalog, schema, table);
   }

   @Override
   public Index[] getProcedures(String catalog, String schema, String table) throws Exception {
      return this.delegate.getProcedures(catalog, schema, table);
   }

   @Override
   public void setDatabases(Catalog[] catalogs) throws Exception {
      this.delegate.setDatabases(catalogs);
   }

   @Override
   public void setTables(String catalog, Schema[] tables) throws Exception {
      this.delegate.setTables(catalog, tables);
   }

   @Override
   public void setColumns(String catalog, String schema, String table, String[] names, EntityMetadata[] columns) throws Exception {
      synchronized(this.lock) {
         try {
            if (columns != null) {
               this.cache.setColumns(catalog, schema, table, names, columns);
            }
         } finally {
            // The delegate always receives the values, even null or after a cache failure.
            this.delegate.setColumns(catalog, schema, table, names, columns);
         }

      }
   }

   @Override
   public void setPrimaryKeys(String catalog, String schema, String table, Procedure[] keys) throws Exception {
      this.delegate.setPrimaryKeys(catalog, schema, table, keys);
   }

   @Override
   public void setForeignKeys(String catalog, String schema, String table, Procedure[] keys) throws Exception {
      this.delegate.setForeignKeys(catalog, schema, table, keys);
   }

   @Override
   public void setColumnDescriptors(String catalog, String schema, String table, ColumnSpec[] descriptors) throws Exception {
      synchronized(this.lock) {
         try {
            if (descriptors != null) {
               this.cache.setColumnDescriptors(catalog, schema, table, descriptors);
            }
         } finally {
            this.delegate.setColumnDescriptors(catalog, schema, table, descriptors);
         }

      }
   }

   @Override
   public void setIndexes(String catalog, String schema, String table, Parameter2[] indexes) throws Exception {
      this.delegate.setIndexes(catalog, schema, table, indexes);
   }

   @Override
   public void setStatistics(String catalog, String schema, String table, Parameter2[] statistics) throws Exception {
      this.delegate.setStatistics(catalog, schema, table, statistics);
   }

   @Override
   public void setProcedures(String catalog, String schema, String table, Index[] procedures) throws Exception {
      this.delegate.setProcedures(catalog, schema, table, procedures);
   }

   @Override
   public Object lookup(String catalog, String schema, String table, String name) throws Exception {
      // Without a MetaCache delegate, the lock object is returned as the result.
      return this.delegate instanceof MetaCache ? ((MetaCache)this.delegate).lookup(catalog, schema, table, name) : this.lock;
   }

   @Override
   public Object probe(String catalog, String schema, String table, String name) throws Exception {
      return this.delegate instanceof MetaCache ? ((MetaCache)this.delegate).probe(catalog, schema, table, name) : this.lock;
   }

   @Override
   public long getVersion() {
      return this.delegate instanceof MetaCache ? ((MetaCache)this.delegate).getVersion() : CompareConstants.zero;
   }
}
