package LorbeVel;

import java.util.Hashtable;

/**
 * Core internal connection interface extending the public connection API. A data access
 * implements it under its own names (connect, getSchemas2, createCommand, ...); the public
 * Connection3 names below forward to those.
 */
public interface ProtocolContext extends Connection3, BatchOperations
{
    /**
     * Sets the verbosity of the connection's logging.
     *
     * @param verbosity Verbosity
     */
    void setVerbosity(int verbosity);

    /**
     * Returns the parameters.
     *
     * @return Parameters hashtable
     */
    Hashtable getParameters();

    /**
     * Returns the connection settings.
     *
     * @return Request settings
     */
    QueryOptions getSettings();

    /** Opens the connection if needed and checks that the database answers; throws if not. */
    void testConnection() throws Exception;

    boolean isAutoCommit() throws Exception;

    Catalog[] getCatalogs2() throws Exception;

    PrimaryKeyInfo[] getPrimaryKeys2(String catalog, String schema, String table) throws Exception;

    /** direction 1: the keys the table imports; otherwise the keys it exports. */
    ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) throws Exception;

    default boolean isValid() throws Exception {
        try {
            testConnection();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    default void begin() throws Exception {
        beginTransaction();
    }

    default void commit() throws Exception {
        commitTransaction();
    }

    default void rollback() throws Exception {
        rollbackTransaction();
    }

    default void setIsolationLevel(int level) throws Exception {
        setTransactionIsolation(level);
    }

    /** Opens the connection unless it is open. */
    void ensureOpen() throws Exception;

    default void prepare() throws Exception {
        ensureOpen();
    }

    default Catalog[] getCatalogs() throws Exception {
        return getCatalogs2();
    }

    default Schema[] getSchemas(String catalog) throws Exception {
        return getSchemas2(catalog);
    }

    default EntityMetadata[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
        return getTables2(catalog, schema, table, types);
    }

    default ColumnSpec[] getColumns(String catalog, String schema, String table, String column) throws Exception {
        return getColumns3(catalog, schema, table, column);
    }

    /** A database reached through JDBC lists its views among its tables. */
    default EntityMetadata[] getViews(String catalog, String schema, String view) throws Exception {
        return new EntityMetadata[0];
    }

    /** A database reached through JDBC has no pseudo columns. */
    default PseudoColumn[] getPseudoColumns(String catalog, String schema, String table, int type) throws Exception {
        return new PseudoColumn[0];
    }

    default Index[] getIndexes(String catalog, String schema, String table) throws Exception {
        return getIndexes2(catalog, schema, table);
    }

    default Procedure[] getProcedures(String catalog, String schema, String procedure) throws Exception {
        return getProcedures2(catalog, schema, procedure);
    }

    default Parameter2[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
        return getProcedureParameters2(catalog, schema, procedure);
    }

    default Procedure[] getFunctions(String catalog, String schema, String function) throws Exception {
        return getFunctions2(catalog, schema, function);
    }

    default Parameter2[] getFunctionParameters(String catalog, String schema, String function) throws Exception {
        return getFunctionParameters2(catalog, schema, function);
    }

    default ResultHandle createStatement(QueryRef query) throws Exception {
        return createCommand(query);
    }

    default StatementResult preprocess(ResultHandle statement) throws Exception {
        return prepareResult(statement);
    }

    default ResultSet2 execute(ResultHandle statement, ParamList params, int flags) throws Exception {
        return executeQuery(statement, params, flags);
    }

    default void closeStatement(ResultHandle statement) throws Exception {
        releaseCommand(statement);
    }

    default void reset() throws Exception {
        releaseResources();
    }

    default void open() throws Exception {
        connect();
    }

    default void close() throws Exception {
        disconnect();
    }

    default void clear() throws Exception {
        clearBatch();
    }

    default Connection3 getDelegate() throws Exception {
        return getChildConnection();
    }
}
