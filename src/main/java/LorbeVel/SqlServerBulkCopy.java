package LorbeVel;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.ResultSet;

/**
 * The wrapper class of a com.microsoft.sqlserver.jdbc.SQLServerBulkCopy instance.
 * The methods of this class are the wrapper of the corresponding methods of
 * the wrapped object. The classes are loaded by reflection, so the SQL Server
 * driver is only needed when this class is used.
 */
class SqlServerBulkCopy implements BulkCopyWriter {

    private String destinationTable;
    private Class sqlServerBulkCopyClass;
    private Class bulkCopyOptionsClass;
    private AbstractRealDbDataAccess session;
    private int timeout;
    private int batchSize;
    private Column[] columns;

    /**
     * Initializes sets internal variables, connection and driver classes.
     */
    public void initialize(AbstractRealDbDataAccess session, int timeout, int batchSize) throws Exception {
        this.session = session;
        this.timeout = timeout;
        this.batchSize = batchSize;

        ClassLoader loader = null;
        // The driver classes are loaded through the connection's own class loader when there is
        // one, so they resolve against the driver that made the connection.
        if (this.session != null && this.session.connection != null) {
            loader = this.session.connection.getClass().getClassLoader();
        }
        else {
            loader = getClass().getClassLoader();
        }

        if (loader != null) {
            sqlServerBulkCopyClass = loader.loadClass("com.microsoft.sqlserver.jdbc.SQLServerBulkCopy");
            bulkCopyOptionsClass = loader.loadClass("com.microsoft.sqlserver.jdbc.SQLServerBulkCopyOptions");

        }
        else {
            // This is reached only when no class loader is available; a missing driver class makes
            // loadClass throw instead.
            throw new ConnectorException(
                    "SQLServerDataAccess",
                    "Unable to load SQLServerBulkCopy class."
            );
        }
    }

    /**
     * Resolves destination table name.
     */
    @Override
    public void resolveTableName(TableName name) throws Exception {
        if (session != null) {
            // Get the proper name of the input table.
            this.destinationTable = session.getQualifiedName((Expression) name);
        }

    }

    /**
     * Sets column collection of target tables.
     */
    @Override
    public void setColumns(Column[] cols) {
        columns = cols;
    }

    /**
     * Column collection of target tables.
     */
    @Override
    public Column[] getColumns() {
        return columns;
    }

    /**
     * Destination table name.
     */
    @Override
    public String getTableName() throws Exception {
        return destinationTable;
    }

    /**
     * Runs bulk insert of source data.
     */
    @Override
    public void writeToServer(ResultSet table) throws Exception {
        Object bulkCopy = null;
        Object options = null;
        // If initialize was not called or failed, nothing is written and no error is raised.
        if (sqlServerBulkCopyClass != null && bulkCopyOptionsClass != null) {
            try {
                session.logMessage(5, "Starting WriteToServer", new Object[0]);
                bulkCopy = sqlServerBulkCopyClass.getConstructor(Connection.class).newInstance(session.connection);
                options = bulkCopyOptionsClass.getConstructor().newInstance();
                bulkCopyOptionsClass.getMethod("setBulkCopyTimeout",int.class).invoke(options,this.timeout);
                bulkCopyOptionsClass.getMethod("setBatchSize",int.class).invoke(options,this.batchSize);
                sqlServerBulkCopyClass.getMethod("setDestinationTableName",String.class).invoke(bulkCopy,this.destinationTable);
                // The parameter type is taken from the options object's runtime class, which must
                // match the declared setter signature.
                sqlServerBulkCopyClass.getMethod("setBulkCopyOptions",options.getClass()).invoke(bulkCopy,options);
                // Each column is mapped to a destination column with the same name; with no
                // columns set, the bulk copy's default mapping applies.
                if(this.columns != null && this.columns.length>0){
                    for (int i = 0; i < this.columns.length; i++) {
                        sqlServerBulkCopyClass.getMethod("addColumnMapping",String.class,String.class).invoke(
                                bulkCopy,this.columns[i].getColumn(),this.columns[i].getColumn());
                    }

                }
                session.logMessage(5, "Invoke WriteToServer", new Object[0]);
                sqlServerBulkCopyClass.getMethod("writeToServer",ResultSet.class).invoke(bulkCopy,table);
            }
            catch (InvocationTargetException ex) {
                session.logMessage(1, "Invoke WriteToServer is failed. {0}",
                        new Object[] {ex.getTargetException().getMessage()}
                );
                // The underlying driver exception is rethrown so callers see the real failure
                // rather than the reflection wrapper.
                throw (Exception)ex.getTargetException();
            }
            finally {
                // The bulk copy is closed whether writing succeeded or failed; errors from close
                // are ignored so they cannot hide the original exception.
                if(bulkCopy != null) {
                    try {
                        sqlServerBulkCopyClass.getMethod("close").invoke(bulkCopy);
                    }
                    catch (Exception ex) {
                    }
                }
            }
        }
    }
}
