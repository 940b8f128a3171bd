package LorbeVel;

/**
 * Read and write access to cached metadata. Each getter is paired with a setter that takes the
 * same catalog/schema/table key.
 */
public interface DataSourceAccess
{
    Catalog[] getDatabases() throws Exception;

    Schema[] getTables( String catalog ) throws Exception;

    /**
     * The names argument narrows the request to specific columns and is part of the key used by
     * setColumns.
     */
    EntityMetadata[] getColumns( String catalog, String schema, String table, String[] names )
            throws Exception;

    Procedure[] getPrimaryKeys( String catalog, String schema, String table ) throws Exception;

    Procedure[] getForeignKeys( String catalog, String schema, String table ) throws Exception;

    ColumnSpec[] getColumnDescriptors( String catalog, String schema, String table ) throws Exception;

    Parameter2[] getIndexes( String catalog, String schema, String table ) throws Exception;

    Parameter2[] getStatistics( String catalog, String schema, String table ) throws Exception;

    Index[] getProcedures( String catalog, String schema, String table ) throws Exception;

    void setDatabases( Catalog[] items ) throws Exception;

    void setTables( String catalog, Schema[] items ) throws Exception;

    void setColumns( String catalog, String schema, String table, String[] names,
            EntityMetadata[] items ) throws Exception;

    void setPrimaryKeys( String catalog, String schema, String table,
            Procedure[] items ) throws Exception;

    void setForeignKeys( String catalog, String schema, String table,
            Procedure[] items ) throws Exception;

    void setColumnDescriptors( String catalog, String schema, String table,
            ColumnSpec[] items ) throws Exception;

    void setIndexes( String catalog, String schema, String table, Parameter2[] items )
            throws Exception;

    void setStatistics( String catalog, String schema, String table, Parameter2[] items )
            throws Exception;

    void setProcedures( String catalog, String schema, String table, Index[] items )
            throws Exception;
}
