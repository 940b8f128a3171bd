package LorbeVel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class SysMetadataConnection extends AbstractQueryExecutor {

    private static final String[] metadataColumnNames = new String[]{"IsKey", "IsReadOnly", "IsDBGenerated", "IsAutoIncrement", "NumericScale", "ColumnSize",
            "IsNullable", "TableName", "IsOwnedByDB", "IsHidden", "ColumnName", "BaseCatalogName",
            "BaseSchemaName", "Description", "References", "DataTypeName", "decimal_digits", "scale"};

    /**
     * Set while schema files are being written, so nested metadata calls do not start generation
     * again.
     */
    private boolean generatingSchemas = false;

    // Methods allowed by the table script cachedScript, -1 until looked up.
    private int cachedMethods = -1;
    private String cachedScript = null;

    public SysMetadataConnection(SchemaAccess _access, Connection3 _delegate) {
        super(_access, _delegate);
    }

    private String readSysScript(String baseFilename) throws ODataException {
        String rsdname = baseFilename + "." + "rsd";
        // Returns null when no node with this name exists, which callers treat like an empty
        // script.
        NodeInfo ei = this.getRequestProcessor().findNode(rsdname);
        if (ei == null) {
            return null;
        }

        return StringUtils.resolvePath(ei.type, rsdname);
    }

    public boolean getAutoCommit() throws Exception {
        String sysScript = readSysScript("sys_transaction");
        if (!StringUtils.isNullOrEmpty(sysScript)) {
            Hashtable<String, Object> args = new Hashtable<String, Object>();
            args.put("Verb", "GETAUTOCOMMIT");

            List<Parameters> rows = fetchRows(null, null, null, 0, sysScript, args, 0, CallType.CALL_TABLE_META);
            // An empty script result reads as autocommit on, and so does a missing autocommit
            // value.
            if (rows == null || rows.size() <= 0)
                return true;

            // Only the first row is read.
            return StringUtils.toBoolean(rows.get(0).get("autocommit"), true);

        }
        // Without a sys_transaction script the connection reports autocommit on; the delegate
        // interface has no such question.
        return true;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception {
        String sysScript = readSysScript("sys_transaction");
        if (!StringUtils.isNullOrEmpty(sysScript)) {
            Hashtable<String, Object> args = new Hashtable<String, Object>();
            args.put("Verb", "SETAUTOCOMMIT");
            args.put("AutoCommit", autoCommit ? "true" : "false");
            fetchRows(null, null, null, 0, sysScript, args, 0, CallType.CALL_TABLE_META);
        } else if (this.delegate != null) {
            this.delegate.setAutoCommit(autoCommit);
        }
    }

    @Override
    public void begin() throws Exception {
        String sysScript = readSysScript("sys_transaction");
        if (!StringUtils.isNullOrEmpty(sysScript)) {
            Hashtable<String, Object> args = new Hashtable<String, Object>();
            args.put("Verb", "BEGIN");
            fetchRows(null, null, null, 0, sysScript, args, 0, CallType.CALL_TABLE_META);
        } else if (this.delegate != null) {
            this.delegate.begin();
        }
    }

    @Override
    public void commit() throws Exception {
        String sysScript = readSysScript("sys_transaction");
        if (!StringUtils.isNullOrEmpty(sysScript)) {
            Hashtable<String, Object> args = new Hashtable<String, Object>();
            args.put("Verb", "COMMIT");
            fetchRows(null, null, null, 0, sysScript, args, 0, CallType.CALL_TABLE_META);
        } else if (this.delegate != null) {
            this.delegate.commit();
        }

    }

    @Override
    public void rollback() throws Exception {
        String sysScript = readSysScript("sys_transaction");
        if (!StringUtils.isNullOrEmpty(sysScript)) {
            Hashtable<String, Object> args = new Hashtable<String, Object>();
            args.put("Verb", "ROLLBACK");
            fetchRows(null, null, null, 0, sysScript, args, 0, CallType.CALL_TABLE_META);
        } else if (this.delegate != null) {
            this.delegate.rollback();
        }
    }

    @Override
    public void setIsolationLevel(int level) throws Exception {
        String sysScript = readSysScript("sys_transaction");
        if (!StringUtils.isNullOrEmpty(sysScript)) {
            Hashtable<String, Object> args = new Hashtable<String, Object>();
            args.put("Verb", "SETISOLATIONLEVEL");
            // Only these four levels are accepted. -1 is handled like 65536 (REPEATABLE READ), and
            // any other value fails before the script runs.
            switch (level) {
                case 4096:
                    args.put("IsolationLevel", "READ COMMITTED");
                    break;
                case 256:
                    args.put("IsolationLevel", "READ UNCOMMITTED");
                    break;
                case 65536:
                case -1:
                    args.put("IsolationLevel", "REPEATABLE READ");
                    break;
                case 1048576:
                    args.put("IsolationLevel", "SERIALIZABLE");
                    break;
                default:
                    throw ErrorFactory5.create(ErrorCode.RSB, "Feature is not supported.");
            }
            fetchRows(null, null, null, 0, sysScript, args, 0, CallType.CALL_TABLE_META);
        } else if (this.delegate != null) {
            // Without a sys_transaction script each transaction call goes to the delegate, and is
            // a no-op when there is none.
            this.delegate.setIsolationLevel(level);
        }
    }

    @Override
    public void reset() throws Exception {
        // Nothing to release.
    }

    @Override
    public Catalog[] getCatalogs() throws Exception {
        List<Catalog> catList = new ArrayList<Catalog>();
        if (this.delegate != null) {
            Catalog[] delCatalogs = this.delegate.getCatalogs();
            if (delCatalogs != null) {
                for (Catalog c : delCatalogs) {
                    catList.add(c);
                }
            }
        }
        String sysScript = readSysScript("sys_catalogs");
        if (!StringUtils.isNullOrEmpty(sysScript)) {
            // Delegate catalogs come first, then script rows. Without a sys_catalogs script the
            // call fails even when the delegate returned catalogs.
            List<Parameters> rows = fetchRows(null, null, null, 0, sysScript, null, 0, CallType.CALL_CONNECT);
            if (null != rows) {
                SuggestionEngine engine = new SuggestionEngine();
                for (Parameters row : rows) {
                    String catname = row.get("BaseCatalogName");
                    List<String> params = engine.collectPairs(row);
                    Catalog cat = new Catalog(catname, params);

                    catList.add(cat);
                }
            }
            return catList.toArray(new Catalog[catList.size()]);
        }

        throw ErrorFactory5.create(ErrorCode.RSB, "Invalid object name '{0}'.", new Object[]{"sys_catalogs.rsd"});
    }

    @Override
    public Schema[] getSchemas(String catalog) throws Exception {
        List<Schema> schemaList = new ArrayList<Schema>();
        if (this.delegate != null) {
            Schema[] delSchemas = this.delegate.getSchemas(catalog);
            if (delSchemas != null) {
                for (Schema s : delSchemas) {
                    schemaList.add(s);
                }
            }
        }
        // Without a sys_schemas script the call fails even if the delegate returned schemas.
        String sysScript = readSysScript("sys_schemas");
        if (!StringUtils.isNullOrEmpty(sysScript)) {
            Hashtable<String, Object> args = new Hashtable<String, Object>();
            if (catalog != null) {
                args.put("CatalogName", catalog);
            }

            List<Parameters> rows = fetchRows(null, null, null, 0, sysScript, args, 0, CallType.CALL_CONNECT);
            if (null != rows) {
                for (Parameters row : rows) {
                    // Every non-null row value goes along with the schema as name/value pairs.
                    Schema schema = new Schema(row.get("BaseCatalogName"), row.get("BaseSchemaName"), collectRowValues(row));

                    schemaList.add(schema);
                }
            }
            return schemaList.toArray(new Schema[schemaList.size()]);
        }

        throw ErrorFactory5.create(ErrorCode.RSB, "Invalid object name '{0}'.", new Object[]{"sys_schemas.rsd"});

    }

    @Override
    public EntityMetadata[] getTables(String catalog, String schema, String tableName, String[] types) throws Exception {
        EntityMetadata[] results = null;
        // With MetadataSources=User the script is skipped. A null result, meaning no sys_tables
        // script, falls through to the delegate.
        if (!StringUtils.textEquals(this.connectionProperties.getProperty("MetadataSources"), "User"))
            results = queryTables(catalog, schema, tableName, types);
        if (results != null)
            return results;
        if (this.delegate != null) {
            return this.delegate.getTables(catalog, schema, tableName, types);
        }
        return new EntityMetadata[0];
    }

    @Override
    public ColumnSpec[] getColumns(String catalog, String schema, String tableName, String columnName) throws Exception {
        // A sys_ table the driver holds has the columns it defines.
        TableBase sysTable = TableBase.forName(tableName);
        if (sysTable != null)
            return sysTable.getColumns(new ContextWrapper(this.connectionProperties));
        ColumnSpec[] results = null;
        if (!StringUtils.textEquals(this.connectionProperties.getProperty("MetadataSources"), "User"))
            results = queryColumns(catalog, schema, tableName);
        if (null == results && this.delegate != null)
            results = this.delegate.getColumns(catalog, schema, tableName, columnName);

        // With GenerateSchemaFiles=OnUse, write a schema file for each queried table.
        if (!generatingSchemas) {
            boolean flushed = false;
            try {
                generatingSchemas = true;

                String generateMode = connectionProperties.getProperty("GenerateSchemaFiles");

                boolean ignoreGenerateSchemaFiles = connectionProperties.getBoolean("_ignore_generateschemafiles", false);
                if (StringUtils.valueEquals("OnUse", generateMode) && !ignoreGenerateSchemaFiles) {
                    // Batch the schema file generation.
                    if (getGenerateSchemaFilesOption().getTarget() != null) {
                        getGenerateSchemaFilesOption().beginBatch();
                        flushed = true;
                    }
                    String priorCatalog = null;
                    String priorSchema = null;
                    String priorTable = null;
                    if (results != null) {
                        for (ColumnSpec c : results) {
                            // One file is written per run of consecutive columns from the same
                            // table. A table whose columns are not contiguous is written more than
                            // once.
                            if (!StringUtils.textEquals(priorTable, c.getTableName()) ||
                                    !StringUtils.textEquals(priorSchema, c.getSchema()) ||
                                    !StringUtils.textEquals(priorCatalog, c.getCatalog())) {

                                createTableFromScript(c.getCatalog(), c.getSchema(), c.getTableName());
                                priorCatalog = c.getCatalog();
                                priorSchema = c.getSchema();
                                priorTable = c.getTableName();
                            }
                        }
                    }
                }
            } finally {
                // endBatch is called only when beginBatch ran, and in finally, so a failing table
                // still closes the batch.
                if (flushed)
                    getGenerateSchemaFilesOption().endBatch();

                generatingSchemas = false;
            }
        }
        // Never returns null. With no script and no delegate the result is an empty array.
        if (results != null)
            return results;
        return new ColumnSpec[0];

    }

    @Override
    public PseudoColumn[] getPseudoColumns(String catalog, String schema, String table, int se) throws Exception {
        PseudoColumn[] results = null;
        if (delegate != null)
            results = delegate.getPseudoColumns(catalog, schema, table, se);
        return results;
    }

    @Override
    public Index[] getIndexes(String catalog, String schema, String table) throws Exception {
        List<Index> indexInfoList = new ArrayList<Index>();
        String sysScript = StringUtils.textEquals(this.connectionProperties.getProperty("MetadataSources"), "User") ? null : readSysScript("sys_indexes");
        if (!StringUtils.isNullOrEmpty(sysScript)) {
            List<Parameters> indexInfo = null;
            Hashtable<String, Object> args = new Hashtable<String, Object>();
            if (catalog != null) {
                args.put("CatalogName", catalog);
            }
            if (schema != null) {
                args.put("SchemaName", schema);
            }
            if (table != null) {
                args.put("TableName", table);
            }
            try {
                indexInfo = fetchRows(null, null, null, 0, sysScript, args, 0, CallType.CALL_TABLE_META);

            } catch (ODataException ex) {
                // Only with CaseSensitive on does a 404 get the case hint added. Every other
                // failure is rethrown unchanged.
                if (this.connectionProperties.getBoolean(ConnectionProperty2.CaseSensitive, false)) {
                    if (StringUtils.textEquals("404", ErrorFactory5.getStatusCode(ex))) {
                        throw ErrorFactory5.wrap(ex,
                                new DataSourceException.Builder().code(ErrorCode.RSB)
                                        .message(ex.getMessage() + "\r\n" +
                                                Messages.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.",
                                                        ProductInfo.productName))
                                        .property("exception.code", "404").build());
                    }
                }
                throw ex;
            }

            boolean supportsMultipleSchemas = this.connectionProperties.isEnabled(ConnectionProperty2.SupportsMultipleSchemas);
            boolean supportsMultipleCatalogs = this.connectionProperties.isEnabled(ConnectionProperty2.SupportsMultipleCatalogs);

            // Position of each column within its index.
            int position = 0;
            Hashtable<String, Integer> indexPositionMap = new Hashtable<String, Integer>();
            for (Parameters row : indexInfo) {
                // Catalog and schema restart from the connection defaults on each row. The row
                // values are used only when multiple catalogs or schemas are supported, and the
                // schema only when multiple schemas are supported.
                String catalogName = connectionProperties.getCatalog();
                String schemaName = connectionProperties.getSchema();
                if (supportsMultipleSchemas || supportsMultipleCatalogs) {
                    String temp = row.get("BaseCatalogName");
                    if (temp != null)
                        catalogName = temp;
                    if (supportsMultipleSchemas) {
                        temp = row.get("BaseSchemaName");
                        if (temp != null)
                            schemaName = temp;
                    }
                }
                String temp = row.get("TableName");
                if (temp != null)
                    table = temp;
                String columnName = row.get("ColumnName");
                String indexName = row.get("IndexName");
                // A missing or unparsable IndexType falls back to
                // DatabaseMetaData.tableIndexOther.
                int indexType = StringUtils.toInt(row.get("IndexType"), java.sql.DatabaseMetaData.tableIndexOther);
                boolean primaryKey = StringUtils.toBoolean(row.get("IsKey"), false);
                // A primary key column is always reported as unique.
                boolean unique = primaryKey || StringUtils.toBoolean(row.get("IsUnique"), false) ? true : false;
                // A missing IndexName is built from the table and the column. Primary key rows all
                // use "PRIMARYKEY" instead of the column, so they group into one index while other
                // columns each get their own.
                if (StringUtils.isNullOrEmpty(indexName))
                    indexName = ConfigLoader.buildIndexName(catalogName, schemaName, table, primaryKey ? "PRIMARYKEY" : columnName);

                int columnindex = 0;
                // Each index name keeps its last position. The first row of an index gets 0 and
                // each later row of the same name gets the previous position plus 1. Rows X, Y, X
                // give positions 0, 0, 1.
                if (indexPositionMap.containsKey(indexName)) {
                    columnindex = indexPositionMap.get(indexName).intValue() + 1;
                }
                String sortOrder = row.get("IndexSortOrder");
                if (sortOrder == null)
                    sortOrder = "A";
                indexPositionMap.put(indexName, columnindex);
                Index index = new Index(
                        getCatalogOrDefault(catalogName),
                        getSchemaOrDefault(schemaName),
                        table,
                        indexName, columnName, unique, primaryKey, indexType, sortOrder, columnindex, null);

                indexInfoList.add(index);
            }
            return indexInfoList.toArray(new Index[indexInfoList.size()]);
        }
        // Without a sys_indexes script, or when MetadataSources is User, indexes are always
        // unsupported. There is no delegate fallback.
        throw ErrorFactory2.toException(new DataSourceException(ErrorCode.RSB, 0, "Get_indexes is not supported."));
    }

    @Override
    public Procedure[] getProcedures(String catalog, String schema, String procedure) throws Exception {
        List<Procedure> list = new ArrayList<Procedure>();
        String sysScript = StringUtils.textEquals(this.connectionProperties.getProperty("MetadataSources"), "User") ? null : readSysScript("sys_sps");
        if (!StringUtils.isNullOrEmpty(sysScript)) {
            List<Parameters> spInfo = null;
            Hashtable<String, Object> args = new Hashtable<String, Object>();
            if (catalog != null) {
                args.put("CatalogName", catalog);
            }
            if (schema != null) {
                args.put("SchemaName", schema);
            }
            if (procedure != null) {
                args.put("ProcedureName", procedure);
            }
            try {
                spInfo = fetchRows(null, null, null, 0, sysScript, args, 0, CallType.CALL_TABLE_META);
            } catch (ODataException ex) {
                if (this.connectionProperties.getBoolean(ConnectionProperty2.CaseSensitive, false)) {
                    if (StringUtils.textEquals("404", ErrorFactory5.getStatusCode(ex))) {
                        throw ErrorFactory5.wrap(ex,
                                new DataSourceException.Builder().code(ErrorCode.RSB)
                                        .message(ex.getMessage() + "\r\n" +
                                                Messages.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.",
                                                        ProductInfo.productName))
                                        .property("exception.code", "404").build());
                    }
                }
                throw ex;
            }


            SuggestionEngine engine = new SuggestionEngine();
            for (Parameters row : spInfo) {
                String catalogName = row.get("BaseCatalogName");
                String schemaName = row.get("BaseSchemaName");
                String procedureName = row.get("ProcedureName");
                String procedureType = row.get("ProcedureType");
                // An empty ProcedureType is reported as PROCEDURE.
                if (StringUtils.isNullOrEmpty(procedureType))
                    procedureType = "PROCEDURE";
                String remarks = row.get("Description");

                // Same rule as the table filter: a null on either side passes, otherwise names
                // match ignoring case.
                boolean qual = ((catalog == null || catalogName == null) ||
                        catalog.equalsIgnoreCase(catalogName));
                qual = qual && ((schema == null || schemaName == null) ||
                        schema.equalsIgnoreCase(schemaName));
                if (qual) {
                    List<String> params = engine.collectPairs(row);
                    list.add(new FunctionInfo(
                            getCatalogOrDefault(catalogName),
                            getSchemaOrDefault(schemaName),
                            procedureName, procedureType, remarks, params));
                }
            }
        } else if (!StringUtils.textEquals(this.connectionProperties.getProperty("MetadataSources"), "User")) {
            // Without a sys_sps script the procedures are the .rsb scripts of the profile and the
            // schema folder, with the description of their info (as sys_tables lists the .rsd ones).
            for (String name : getRequestProcessor().listScripts(".rsb")) {
                String procedureName = name.substring(0, name.length() - 4);
                if (procedure == null || procedure.equalsIgnoreCase(procedureName)) {
                    List<ConnectionProperties> info = getRequestProcessor().readInfo(name);
                    list.add(new FunctionInfo(getCatalogOrDefault(catalog), getSchemaOrDefault(schema), procedureName,
                            "PROCEDURE", info.isEmpty() ? null : info.get(0).get("info:description"), null));
                }
            }
        }
        // Delegate procedures are appended after the script ones, even when the script found some.
        // Duplicates are kept.
        if (delegate != null) {
            Procedure[] userProcs = delegate.getProcedures(catalog, schema, procedure);
            if (userProcs != null)
                for (Procedure fi : userProcs) {
                    list.add(fi);
                }
        }
        return list.toArray(new Procedure[list.size()]);
    }

    @Override
    public Parameter2[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
        // A procedure with its own <name>.rsb (in the schema location, the profile or built in) has the inputs its info
        // declares, and its attrs as result columns after them.
        String ownProc = procedure == null ? null : StringUtils.combinePath(this.connectionProperties.getSchemaLocation(), procedure + ".rsb");
        if (ownProc != null && getRequestProcessor().findNode(ownProc) != null) {
            List<Parameter2> params = new ArrayList<Parameter2>();
            for (ConnectionProperties info : readSchemaFile(procedure + ".rsb", false)) {
                for (String name : info.getNames()) {
                    if (name.startsWith("input:"))
                        params.add(createParameter(getCatalogOrDefault(catalog), getSchemaOrDefault(schema), procedure, name.substring(6),
                                "IN", true, false, false, "string", null, null, null, params.size(), null));
                }
                for (String name : info.getNames()) {
                    if (name.startsWith("attr:"))
                        params.add(createParameter(getCatalogOrDefault(catalog), getSchemaOrDefault(schema), procedure, name.substring(5),
                                "RESULT", true, false, false, info.get(name), null, null, null, params.size(), null));
                }
            }
            return params.toArray(new Parameter2[params.size()]);
        }
        String sysScript = StringUtils.textEquals(this.connectionProperties.getProperty("MetadataSources"), "User") ? null : readSysScript("sys_spparams");
        if (!StringUtils.isNullOrEmpty(sysScript)) {
            Hashtable<String, Object> args = new Hashtable<String, Object>();
            if (procedure != null) {
                args.put("ProcedureName", procedure);
            }
            if (catalog != null) {
                args.put("CatalogName", catalog);
            }
            if (schema != null) {
                args.put("SchemaName", schema);
            }
            List<Parameters> spInfo = null;
            try {
                spInfo = fetchRows(null, null, null, 0, sysScript, args, 0, CallType.CALL_TABLE_META);
            } catch (ODataException ex) {
                if (this.connectionProperties.getBoolean(ConnectionProperty2.CaseSensitive, false)) {
                    if (StringUtils.textEquals("404", ErrorFactory5.getStatusCode(ex))) {
                        throw ErrorFactory5.wrap(ex,
                                new DataSourceException.Builder().code(ErrorCode.RSB)
                                        .message(ex.getMessage() + "\r\n" +
                                                Messages.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.",
                                                        ProductInfo.productName))
                                        .property("exception.code", "404").build());
                    }
                }
                throw ex;
            }


            // Ordinal position of each parameter.
            int position = 0;
            List<FunctionParameter> procList = new ArrayList<FunctionParameter>();
            SuggestionEngine engine = new SuggestionEngine();
            for (Parameters row : spInfo) {
                String catalogName = row.get("BaseCatalogName");
                String schemaName = row.get("BaseSchemaName");
                String procedureName = row.get("ProcedureName");

                // Rows without a procedure name are skipped and do not advance the position.
                if (!StringUtils.isNullOrEmpty(procedureName)) {
                    String columnName = row.get("ParameterName");
                    String direction = row.get("Direction");
                    String dataType = row.get("DataTypeName");
                    String size = row.get("ColumnSize");
                    // A parameter without ColumnSize gets size "2000".
                    if (StringUtils.isNullOrEmpty(size))
                        size = "2000";
                    String scale = row.get("NumericScale");
                    String remarks = row.get("Description");
                    boolean isNullable = StringUtils.toBoolean(row.get("IsNullable"), true);
                    boolean isRequired = StringUtils.toBoolean(row.get("IsRequired"), false);
                    boolean isSensitive = StringUtils.toBoolean(row.get("IsSensitive"), false);

                    List<String> tagList = engine.collectPairs(row);

                    FunctionParameter fp = createParameter(
                            getCatalogOrDefault(catalogName),
                            getSchemaOrDefault(schemaName),
                            procedureName, columnName, direction, isNullable, isRequired, isSensitive,
                            dataType, size, scale, remarks, position++, tagList);
                    procList.add(fp);
                }
            }
            return procList.toArray(new Parameter2[procList.size()]);
        } else {
            if (delegate != null) {
                return delegate.getProcedureParameters(catalog, schema, procedure);
            }
        }
        return new Parameter2[0];
    }

    @Override
    public Procedure[] getFunctions(String catalog, String schema, String function) throws Exception {
        List<Procedure> list = new ArrayList<Procedure>();
        String sysScript = StringUtils.textEquals(this.connectionProperties.getProperty("MetadataSources"), "User") ? null : readSysScript("sys_functions");
        if (!StringUtils.isNullOrEmpty(sysScript)) {
            List<Parameters> spInfo = null;
            Hashtable<String, Object> args = new Hashtable<String, Object>();
            if (catalog != null) {
                args.put("CatalogName", catalog);
            }
            if (schema != null) {
                args.put("SchemaName", schema);
            }
            if (function != null) {
                args.put("FunctionName", function);
            }
            try {
                spInfo = fetchRows(null, null, null, 0, sysScript, args, 0, CallType.CALL_TABLE_META);
            } catch (ODataException ex) {
                if (this.connectionProperties.getBoolean(ConnectionProperty2.CaseSensitive, false)) {
                    if (StringUtils.textEquals("404", ErrorFactory5.getStatusCode(ex))) {
                        throw ErrorFactory5.wrap(ex,
                                new DataSourceException.Builder().code(ErrorCode.RSB)
                                        .message(ex.getMessage() + "\r\n" +
                                                Messages.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.",
                                                        ProductInfo.productName))
                                        .property("exception.code", "404").build());
                    }
                }
                throw ex;
            }

            SuggestionEngine engine = new SuggestionEngine();
            for (Parameters row : spInfo) {
                String catalogName = row.get("BaseCatalogName");
                String schemaName = row.get("BaseSchemaName");
                String functionName = row.get("FunctionName");
                String remarks = row.get("Description");

                boolean qual = ((catalog == null || catalogName == null) ||
                        catalog.equalsIgnoreCase(catalogName));
                qual = qual && ((schema == null || schemaName == null) ||
                        schema.equalsIgnoreCase(schemaName));
                if (qual) {

                    List<String> params = engine.collectPairs(row);

                    list.add(new FunctionInfo(
                            getCatalogOrDefault(catalogName),
                            getSchemaOrDefault(schemaName),
                            functionName, "FUNCTION", remarks, params));
                }
            }
        }
        // Delegate functions are appended after the script ones, with no de-duplication.
        if (delegate != null) {
            Procedure[] userProcs = delegate.getFunctions(catalog, schema, function);
            if (userProcs != null)
                for (Procedure fi : userProcs) {
                    list.add(fi);
                }
        }
        return list.toArray(new Procedure[list.size()]);
    }

    @Override
    public Parameter2[] getFunctionParameters(String catalog, String schema, String function) throws Exception {
        String sysScript = StringUtils.textEquals(this.connectionProperties.getProperty("MetadataSources"), "User") ? null : readSysScript("sys_functionparameters");
        if (!StringUtils.isNullOrEmpty(sysScript)) {
            List<Parameters> spInfo = null;
            Hashtable<String, Object> args = new Hashtable<String, Object>();
            if (catalog != null) {
                args.put("CatalogName", catalog);
            }
            if (schema != null) {
                args.put("SchemaName", schema);
            }
            if (function != null) {
                args.put("FunctionName", function);
            }
            try {
                spInfo = fetchRows(null, null, null, 0, sysScript, args, 0, CallType.CALL_TABLE_META);
            } catch (ODataException ex) {
                if (this.connectionProperties.getBoolean(ConnectionProperty2.CaseSensitive, false)) {
                    if (StringUtils.textEquals("404", ErrorFactory5.getStatusCode(ex))) {
                        throw ErrorFactory5.wrap(ex,
                                new DataSourceException.Builder().code(ErrorCode.RSB)
                                        .message(ex.getMessage() + "\r\n" +
                                                Messages.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.",
                                                        ProductInfo.productName))
                                        .property("exception.code", "404").build());
                    }
                }
                throw ex;
            }

            // Ordinal position of each parameter.
            int position = 0;
            List<FunctionParameter> procList = new ArrayList<FunctionParameter>();
            SuggestionEngine engine = new SuggestionEngine();
            for (Parameters row : spInfo) {
                String catalogName = row.get("BaseCatalogName");
                String schemaName = row.get("BaseSchemaName");
                String functionName = row.get("FunctionName");

                if (!StringUtils.isNullOrEmpty(functionName)) {
                    String columnName = row.get("ParameterName");
                    String direction = row.get("Direction");
                    String dataType = row.get("DataTypeName");
                    String size = row.get("ColumnSize");
                    if (StringUtils.isNullOrEmpty(size))
                        size = "2000";
                    String scale = row.get("NumericScale");
                    String remarks = row.get("Description");
                    boolean isNullable = StringUtils.toBoolean(row.get("IsNullable"), true);
                    boolean isRequired = StringUtils.toBoolean(row.get("IsRequired"), false);
                    boolean isSensitive = StringUtils.toBoolean(row.get("IsSensitive"), false);
                    List<String> params = engine.collectPairs(row);
                    FunctionParameter fp = createParameter(
                            getCatalogOrDefault(catalogName),
                            getSchemaOrDefault(schemaName),
                            functionName, columnName, direction, isNullable, isRequired, isSensitive,
                            dataType, size, scale, remarks, position++, params);
                    procList.add(fp);
                }
            }
            return procList.toArray(new Parameter2[procList.size()]);
        } else {
            if (delegate != null) {
                return delegate.getFunctionParameters(catalog, schema, function);
            }
        }
        return new Parameter2[0];
    }

    @Override
    public ResultSet2 execute(ResultHandle statement, ParamList args, int runtimeFlags) throws Exception {
        ResultSet2 result = null;
        QueryRef ref = statement.getQueryRef();
        ExprParser query = ref.getQuery();
        // Parameters are bound into the statement unless the call asks for all rows (a negative
        // flag, as the exec model passes it) or the connection passes the query through as text.
        if (!ArgUtil.isUnlimited(runtimeFlags)) {
            if (!this.connectionProperties.isQueryPassthrough()) {
                ParameterBinder.bind(query, args);
            }
        }

        if (LocalViewManager.isLocalViewStatement(query)) { // CREATE or DROP LOCAL VIEW
            LocalViewManager.of(this.connectionProperties, this.connectionProperties.getProperty("UserDefinedViews")).execute(query);
            result = new ResultSetCursor(0, this.connectionProperties.getConverters());
        } else if (query.getCreateTable() != null) { // CREATE TABLE
            result = createTableRequest(ref);
        } else if (query.getDropTable() != null) { // DROP TABLE
            result = dropTableRequest(ref);
        } else if (query.getAlterTable() != null) { // ALTER TABLE
            result = alterTableRequest(ref);
        } else {
            int type = ref.getType();
            String qualifiedName = getProcedureName(ref, type);
            if (ColumnLoader.isQuoted(qualifiedName))
                qualifiedName = StringUtils.unquoteIdentifier(qualifiedName);
            // A table reference (type 1) that is not an EXEC runs through its own <table>.rsd in
            // the schema location, or on an API Server resource (which sys_data.rsd reads) through
            // sys_data.rsd when there is none; elsewhere a table without one is not a valid table (a statement
            // naming no table, such as CACHE or CHECKCACHE, which the cache answers, keeps sys_data.rsd). Everything else
            // (a procedure) runs through its own <name>.rsb, or through sys_call.rsd when there is none.
            String ownScript = StringUtils.combinePath(this.connectionProperties.getSchemaLocation(), qualifiedName + ".rsd");
            String ownProc = StringUtils.combinePath(this.connectionProperties.getSchemaLocation(), qualifiedName + ".rsb");
            String script = (type == AbstractStatement.QUERY && !query.isExec().booleanValue()) ?
                    (getRequestProcessor().findNode(ownScript) != null || !qualifiedName.isEmpty() && !ApiServerSupport.isApiServerUrl(this.connectionProperties) && TableBase.forName(qualifiedName) == null ? ownScript : StringUtils.combinePath(this.connectionProperties.getSchemaLocation(), "sys_data.rsd")) :
                    (getRequestProcessor().findNode(ownProc) != null ? ownProc : StringUtils.combinePath(this.connectionProperties.getSchemaLocation(), "sys_call.rsd"));
            Hashtable<String, Object> tableArgs;
            if (ConfigLoader.needsEmptyArguments(this.connectionProperties, ref)) {
                tableArgs = new Hashtable<String, Object>();
            } else if (ref.getType() != AbstractStatement.CALL && !query.isExec()) {
                NodeInfo ei = this.getRequestProcessor().findNode(script);
                if (ei == null) {
                    throw ErrorFactory5.create(ErrorCode.RSB, "<{0}> is not a valid table.", new Object[]{qualifiedName});
                }
                if (this.connectionProperties.getBoolean(ConnectionProperty2.RequiresInputArgs, false)) {
                    CriteriaExtractor extractor = new CriteriaExtractor(this.connectionProperties);
                    tableArgs = extractor.collectCriteria(ref, args);
                } else {
                    tableArgs = new Hashtable<String, Object>();
                }

                // The allowed methods are read from the script once per connection and script. If
                // no batch or file is found, the value stays -1 and both the lookup and the check
                // happen again next time.
                if (this.cachedMethods == -1 || !script.equals(this.cachedScript)) {
                    // Look up the methods the table script allows (its info methods) once and
                    // cache them.
                    List<ConnectionProperties> tableInfo = readSchemaFile(new File(script).getName(), true);
                    if (!tableInfo.isEmpty()) {
                        this.cachedMethods = parseHttpMethods(tableInfo.get(0).get("info:methods"));
                        this.cachedScript = script;
                        checkTableOperation(ref.getQuery(), this.cachedMethods);
                    }
                } else {
                    checkTableOperation(ref.getQuery(), this.cachedMethods);
                }
            } else {
                ProcedureParameters processedParams = null;
                if (statement instanceof DefaultStatement) {
                    DefaultStatement ds = (DefaultStatement) statement;
                    BaseStatement2 bstmt = ds.getStatement();
                    if (bstmt != null && bstmt instanceof ProcedureStatement) {
                        ProcedureStatement pstmt = (ProcedureStatement) bstmt;
                        processedParams = pstmt.getParameters();
                    }
                }
                boolean validate = this.connectionProperties.getBoolean("ValidateStoredProcedureParameters", true);
                // ValidateStoredProcedureParameters defaults to true. Setting it false skips the
                // existence check of the procedure script.
                if (validate && this.findSchemaEntry(script, 7) == null) {
                    throw ErrorFactory5.create(ErrorCode.RSB, "<{0}> is not a valid stored procedure.", new Object[]{qualifiedName});
                }
                tableArgs = getProcedureArgs(ref, args, processedParams);
            }

            // The procedure path can yield null arguments, in which case no Table entry is added.
            if (tableArgs != null) {
                // Pass the table name on to the script.
                tableArgs.put("Table", qualifiedName);
            }
            result = super.executeQuery(statement, ref, args, runtimeFlags, script, tableArgs);
        }
        // DDL without a sys_tables script returns null and is handed to the delegate.
        if (result == null && this.delegate != null) {
            result = this.delegate.execute(statement, args, runtimeFlags);
        }
        return result;
    }

    @Override
    public boolean isValid() throws Exception {
        if (this.delegate != null && !this.delegate.isValid()) {
            return false;
        }
        // The delegate is tested first. A configured TestConnectionOp then replaces the
        // sys_connect script. With neither, the call fails with code 600.
        Class<Authenticator> authenticatorClass = (Class<Authenticator>) this.connectionProperties.getValue(ConnectionProperty2.TestConnectionOp);
        Authenticator testAuthOp = authenticatorClass == null ? null : (Authenticator) StringUtils.newInstance(authenticatorClass);
        if (testAuthOp != null) {
            getRequestProcessor().createRequest(null, null).run(testAuthOp);
        } else {
            String sysScript = readSysScript("sys_connect");
            if (StringUtils.isNullOrEmpty(sysScript))
                throw ErrorFactory5.create(new DataSourceException.Builder()
                        .code(ErrorCode.RSB)
                        .localizedMessage(Messages.RESOURCES, "This provider does not support testing connections.")
                        .property("exception.code", "600").build());

            fetchRows(null, null, null, 0, sysScript, null, 0, CallType.CALL_CONNECT);
        }
        return true;
    }

    @Override
    public void open() throws Exception {
        if (this.delegate != null) {
            this.delegate.open();
        }
        boolean usePool = this.connectionProperties.isEnabled(ConnectionProperty2.UseConnectionPooling);
        if (usePool) {
            String file = "sys_connect.rsd";
            // With pooling on, sys_connect runs on connect when it exists as a file in the schema
            // location or as a built-in script.
            if (StringUtils.pathExists(StringUtils.combinePath(this.connectionProperties.getSchemaLocation(), file)) ||
                    getSchemaType().hasScript(file)) {
                fetchRows(null, null, null, 0, StringUtils.combinePath(this.connectionProperties.getSchemaLocation(), file), null, 0, CallType.CALL_CONNECT);
            }
        }

        // With GenerateSchemaFiles=OnStart, write schema files for all tables and views.
        if (!generatingSchemas) {
            boolean flushed = false;
            try {
                generatingSchemas = true;
                String generateMode = this.connectionProperties.getProperty("GenerateSchemaFiles");

                boolean ignoreGenerateSchemaFiles = this.connectionProperties.getBoolean("_ignore_generateschemafiles", false);

                if (StringUtils.valueEquals("OnStart", generateMode) && !ignoreGenerateSchemaFiles) {
                    // Batch the schema file generation.
                    if (this.getGenerateSchemaFilesOption().getTarget() != null) {
                        this.getGenerateSchemaFilesOption().beginBatch();
                        flushed = true;
                    }
                    generateSchemaFiles(null, null);
                }
            } finally {
                if (flushed)
                    this.getGenerateSchemaFilesOption().endBatch();
                generatingSchemas = false;
            }
        }
    }

    @Override
    public void close() throws Exception {
        if (delegate != null) {
            this.delegate.close();
        }
        // Disconnect failures in the script are only logged, so the delegate disconnect above has
        // already happened and the caller never sees the error.
        try {
            String sysScript = readSysScript("sys_disconnect");
            if (!StringUtils.isNullOrEmpty(sysScript))
                fetchRows(null, null, null, 0, sysScript, new Hashtable<String, Object>(), 0, CallType.CALL_DISCONNECT);
        } catch (Exception ex) {
            // Log the failure without surfacing it to the caller.
            this.connectionProperties.log(0, LogCategory.ERROR, ErrorFormat.format(ex));
        }
    }

    @Override
    protected ResultSet2 executeQuery(
            ResultHandle statement, QueryRef ref, ParamList args, int runtimeFlags, String script, Hashtable tableArgs) throws Exception {
        return super.executeQuery(statement, ref, args, runtimeFlags, script, tableArgs);
    }

    public ColumnSpec[] buildColumns(String table, List<ConnectionProperties> columnInfo, boolean includeHiddenColumns) throws ODataException {
        // A null row list gives an empty array, not null.
        if (null == columnInfo) {
            return new ColumnSpec[0];
        }
        ColumnCollector cc = new ColumnCollector(this.connectionProperties, table, includeHiddenColumns, getIgnoredTypes());
        try {
            for (int i = 0; i < columnInfo.size(); i++) {
                ConnectionProperties row = columnInfo.get(i);
                // Release each row from the list as it is handed to the collector.
                columnInfo.set(i, null);
                cc.addColumnRow(row);
            }
        } finally {
            cc.close();
        }
        return cc.getResult();
    }

    private ColumnSpec[] queryColumns(String catalog, String schema, String tableName) throws Exception {
        // With no table named (the full listing the metadata cache asks for, QueryFullMetadata), a connection that is
        // no API Server resource, whose sys_tablecolumns answers nothing, gives the columns of each table it lists.
        if (tableName == null && !ApiServerSupport.isApiServerUrl(this.connectionProperties)) {
            List<ColumnSpec> all = new ArrayList<ColumnSpec>();
            for (EntityMetadata table : getTables(catalog, schema, null, null))
                all.addAll(java.util.Arrays.asList(getColumns(catalog, schema, table.getName(), null)));
            return all.toArray(new ColumnSpec[all.size()]);
        }
        // A table with its own <table>.rsd (in the schema location, the profile or built in) has the columns its info declares.
        String ownScript = tableName == null ? null : StringUtils.combinePath(this.connectionProperties.getSchemaLocation(), tableName + ".rsd");
        if (ownScript != null && getRequestProcessor().findNode(ownScript) != null) {
            List<ConnectionProperties> rows = new ArrayList<ConnectionProperties>();
            for (ConnectionProperties info : readSchemaFile(tableName + ".rsd", true)) {
                for (String name : info.getNames()) {
                    if (!name.startsWith("attr:"))
                        continue;
                    FeedItemWrapper row = new FeedItemWrapper(new AttributeItem(), true);
                    row.setValue("TableName", tableName);
                    row.setValue("ColumnName", name.substring(5));
                    row.setValue("DataTypeName", info.get(name));
                    // The other attributes of the column come as "<attribute>@attr:<column>"; key gives IsKey.
                    for (String other : info.getNames()) {
                        if (!other.endsWith("@" + name) || other.startsWith("attr:"))
                            continue;
                        String attr = other.substring(0, other.length() - name.length() - 1);
                        row.setValue(attr.equals("key") ? "IsKey" : attr, info.get(other));
                    }
                    rows.add(row);
                }
            }
            return buildColumns(tableName, rows, true);
        }
        String sysScript = readSysScript("sys_tablecolumns");
        if (StringUtils.isNullOrEmpty(sysScript))
            return null;
        if (this.connectionProperties.skipsColumnMetadata())
            return new ColumnSpec[0];

        Hashtable<String, Object> args = new Hashtable<String, Object>();
        if (tableName != null) {
            args.put("TableName", tableName);
        }
        if (catalog != null) {
            args.put("CatalogName", catalog);
        }
        if (schema != null) {
            args.put("SchemaName", schema);
        }
        ColumnListSource columnSource = new ColumnListSource(this.connectionProperties, tableName, true, getIgnoredTypes());
        ColumnCollector columnCollector;
        try
        {
            columnCollector = (ColumnCollector) fetchRowsInto(null, null, null, 0, sysScript, args, 0, CallType.CALL_TABLE_META, columnSource);
        } catch (ODataException ex) {
            if (this.connectionProperties.getBoolean(ConnectionProperty2.CaseSensitive, false)) {
                if (StringUtils.textEquals("404", ErrorFactory5.getStatusCode(ex))) {
                    throw ErrorFactory5.wrap(ex,
                            new DataSourceException.Builder().code(ErrorCode.RSB)
                                    .message(ex.getMessage() + "\r\n" +
                                            Messages.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.",
                                                    ProductInfo.productName))
                                    .property("exception.code", "404").build());
                }
            }
            throw ex;
        }
        return columnCollector.getResult();

    }

    private EntityMetadata[] queryTables(String catalog, String schema, String tableName, String[] types) throws Exception {
        String sysScript = readSysScript("sys_tables");
        if (StringUtils.isNullOrEmpty(sysScript))
            return null;

        Hashtable<String, Object> args = new Hashtable<String, Object>();
        if (catalog != null) {
            args.put("CatalogName", catalog);
        }
        if (schema != null) {
            args.put("SchemaName", schema);
        }
        if (tableName != null) {
            args.put("TableName", tableName);
        }
        if (types != null) {
            args.put("TableType", Arrays.asList(types));
        }
        TableListSource tableSource = new TableListSource(this.connectionProperties, catalog, schema, types);
        TableCollector tableColl;
        try {
            tableColl = (TableCollector)fetchRowsInto(null, null, null, 0, sysScript, args, 0, CallType.CALL_TABLE_META, tableSource);
        } catch (ODataException ex) {
            if (this.connectionProperties.getBoolean(ConnectionProperty2.CaseSensitive, false)) {
                if (StringUtils.textEquals("404", ErrorFactory5.getStatusCode(ex))) {
                    throw ErrorFactory5.wrap(ex,
                            new DataSourceException.Builder().code(ErrorCode.RSB)
                                    .message(ex.getMessage() + "\r\n" +
                                            Messages.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.",
                                                    ProductInfo.productName))
                                    .property("exception.code", "404").build());
                }
            }
            throw ex;
        }
        return tableColl.getResult();
    }

    // Runs CREATE TABLE through the sys_tables script; returns null when there is no such script.
    private ResultSet2 createTableRequest(QueryRef ref) throws Exception {
        ExprParser query = ref.getQuery();
        String sysScript = readSysScript("sys_tables");
        if (StringUtils.isNullOrEmpty(sysScript))
            return null;
        CreateTableStatement create = query.getCreateTable();

        Hashtable<String, Object> tableArgs = new Hashtable<String, Object>();
        tableArgs.put("table", create.getName());
        tableArgs.put("query", query.getText());
        putColumnParams(tableArgs, create.getColumns(), false);

        boolean allowed = false;
        if (this.connectionProperties.allowsOperation("create")) {
            allowed = true;
        }
        if (!allowed) {
            // The first entry of the script's schema is read. Its info:methods must contain
            // "post", compared case-insensitively as a substring, unless create is allowed by the
            // connection.
            ConnectionProperties ci = this.readSchemaFile(new File(sysScript).getName(), true).get(0);
            String methodString = ci.get("info:methods");
            if (methodString == null || !methodString.toLowerCase().contains("post")) {
                throw ErrorFactory5.create(ErrorCode.RSB, "The query cannot be executed: [CREATE TABLE] is not supported.");
            }

            // The existence check runs only when create is not allowed outright. An allowed create
            // goes straight to the script.
            EntityMetadata[] tables = this.connectionProperties.findTables(null, null, create.getName());
            // CREATE TABLE IF NOT EXISTS on an existing table returns an empty result set and
            // writes nothing.
            if (tables.length > 0) {
                if (create.isIfNotExists()) {
                    return new ResultSetCursor(new ColumnSpec[0], this.connectionProperties.getConverters());
                }
                throw ErrorFactory5.create(ErrorCode.RSB, "The table [{0}] already exists.", new Object[]{create.getName()});
            }
        }
        QueryStatement stmt = new DefaultStatement(connectionProperties, new QueryRef(query, AbstractStatement.QUERY, null, null));
        try {
            fetchRows(stmt, stmt.getRef(), null, 0, sysScript, tableArgs, 1, CallType.CALL_TABLE_DATA);
        } finally {
            stmt.dispose();
        }
        return new ResultSetCursor(0, this.connectionProperties.getConverters());
    }

    // Runs DROP TABLE through the sys_tables script; returns null when there is no such script.
    private ResultSet2 dropTableRequest(QueryRef ref) throws Exception {
        ExprParser query = ref.getQuery();
        String sysScript = readSysScript("sys_tables");
        if (StringUtils.isNullOrEmpty(sysScript))
            return null;

        CreateRelationStatement relation = query.getDropTable();

        Hashtable<String, Object> tableArgs = new Hashtable<String, Object>();
        tableArgs.put("table", relation.getTableName());
        tableArgs.put("query", query.getText());

        boolean allowed = false;
        if (this.connectionProperties.allowsOperation("drop")) {
            allowed = true;
        }
        if (!allowed) {
            ConnectionProperties ci = this.readSchemaFile(new File(sysScript).getName(), true).get(0);
            String methodString = ci.get("info:methods");
            // DROP TABLE needs "delete" in the script's methods.
            if (methodString == null || !methodString.toLowerCase().contains("delete")) {
                throw ErrorFactory5.create(ErrorCode.RSB, "The query cannot be executed: [DROP TABLE] is not supported.");
            }

            TableName tableName = relation.getTableRef();
            EntityMetadata[] tables = this.connectionProperties.findTables(tableName.getPrefix(), tableName.getSuffix(), tableName.getName());
            if (tables.length <= 0) {
                if (relation.isIfExists()) {
                    // DROP TABLE IF EXISTS on a missing table reports update count -1 instead of
                    // 0.
                    return new ResultSetCursor(-1, this.connectionProperties.getConverters());
                }
                throw ErrorFactory5.create(ErrorCode.RSB, "The table [{0}] does not exist.", new Object[]{relation.getTableName()});
            }
        }
        QueryStatement stmt = new DefaultStatement(connectionProperties, new QueryRef(query, AbstractStatement.QUERY, null, null));
        try {
            fetchRows(stmt, stmt.getRef(), null, 0, sysScript, tableArgs, 3, CallType.CALL_TABLE_DATA);
        } finally {
            stmt.dispose();
        }

        return new ResultSetCursor(0, this.connectionProperties.getConverters());

    }

    // Runs ALTER TABLE through sys_tables.rsd; returns null when the script is not available.
    private ResultSet2 alterTableRequest(QueryRef ref) throws Exception {
        ExprParser query = ref.getQuery();
        String sysScript = "sys_tables.rsd";
        String fileName = StringUtils.combinePath(this.connectionProperties.getSchemaLocation(), sysScript);

        // Unlike create and drop, this checks the file in the schema location or the built-in
        // script directly, instead of going through findNode.
        if (StringUtils.fileExists(new File(fileName)) || getSchemaType().hasScript(sysScript)) {
            DataStatement alter = query.getAlterTable();

            Hashtable<String, Object> tableArgs = new Hashtable<String, Object>();
            tableArgs.put("table", alter.getTableName());
            tableArgs.put("query", query.getText());

            UpdateTarget target = alter.getTarget();
            switch (target.getChangeType()) {
                case ADD_COLUMN:
                    tableArgs.put("alteroption", "ADD COLUMN");
                    break;
                case ALTER_COLUMN:
                    tableArgs.put("alteroption", "ALTER COLUMN");
                    break;
                case DROP_COLUMN:
                    tableArgs.put("alteroption", "DROP COLUMN");
                    break;
            }
            // For DROP COLUMN the column list is passed with the dropCol flag set.
            putColumnParams(tableArgs, target.getColumns(), target.getChangeType() == TableChangeType.DROP_COLUMN);

            boolean allowed = false;
            if (this.connectionProperties.allowsOperation("alter")) {
                allowed = true;
            }
            if (!allowed) {
                ConnectionProperties ci = this.readSchemaFile(sysScript, true).get(0);
                String methodString = ci.get("info:methods");
                // ALTER TABLE needs "merge" in the script's methods.
                if (methodString == null || !methodString.toLowerCase().contains("merge")) {
                    throw ErrorFactory5.create(ErrorCode.RSB, "The query cannot be executed: [ALTER TABLE] is not supported.");
                }

                TableName tableName = alter.getTableRef();
                EntityMetadata[] tables = this.connectionProperties.findTables(tableName.getPrefix(), tableName.getSuffix(), tableName.getName());
                if (tables.length <= 0) {
                    if (alter.isIfExists()) {
                        return new ResultSetCursor(new ColumnSpec[0], this.connectionProperties.getConverters());
                    }
                    throw ErrorFactory5.create(ErrorCode.RSB, "The table [{0}] does not exist.", new Object[]{alter.getTableName()});
                }
            }
            QueryStatement stmt = new DefaultStatement(connectionProperties, new QueryRef(query, AbstractStatement.QUERY, null, null));
            try {
                fetchRows(stmt, stmt.getRef(), null, 0, sysScript, tableArgs, 2, CallType.CALL_TABLE_DATA);
            } finally {
                stmt.dispose();
            }

            return new ResultSetCursor(0, this.connectionProperties.getConverters());
        }
        return null; //pass through to delegate
    }

    /**
     * Fills parallel lists in which index i describes the same column in every list. Keys,
     * nullability and auto-increment are passed as "true"/"false" strings, a size, scale or default
     * not given as an empty string (a script input list drops a null). With null columns no column
     * keys are added at all.
     */
    private static void putColumnParams(Hashtable<String, Object> tableArgs, ColumnList<ColumnDefinition> columns, boolean dropCol) throws Exception {
        if (columns != null) {
            List<Object> colNames = new ArrayList<Object>();
            List<Object> colDatatypes = new ArrayList<Object>();
            List<Object> colRsbDatatypes = new ArrayList<Object>();
            List<Object> colKeys = new ArrayList<Object>();
            List<Object> colLengths = new ArrayList<Object>();
            List<Object> colScales = new ArrayList<Object>();
            List<Object> colNullables = new ArrayList<Object>();
            List<Object> colDefaultvalues = new ArrayList<Object>();
            List<Object> colAutoincrements = new ArrayList<Object>();
            for (ColumnDefinition cd : columns) {
                colNames.add(cd.name);
                colDatatypes.add(cd.sqlType);
                colRsbDatatypes.add(cd.getJavaType());
                colKeys.add(cd.primaryKey ? "true" : "false");
                colLengths.add(StringUtils.nullToEmpty(cd.size));
                colScales.add(StringUtils.nullToEmpty(cd.scale));
                colNullables.add(cd.nullable ? "true" : "false");
                // TokenParser keeps the type's scale in defaultValue too, which is no default.
                colDefaultvalues.add(cd.defaultValue == cd.scale ? "" : StringUtils.nullToEmpty(cd.defaultValue));
                colAutoincrements.add(cd.autoIncrement ? "true" : "false");
            }
            tableArgs.put("columnname", colNames);
            tableArgs.put("datatype", colDatatypes);
            tableArgs.put("rsbdatatype", colRsbDatatypes);
            tableArgs.put("iskey", colKeys);
            tableArgs.put("columnsize", colLengths);
            tableArgs.put("scale", colScales);
            tableArgs.put("isnullable", colNullables);
            tableArgs.put("columndefault", colDefaultvalues);
            tableArgs.put("autoincrement", colAutoincrements);
        }
    }

    /**
     * A procedure or function parameter from a row of the sys_spparams or sys_functionparameters
     * script. Direction is IN, OUT, INOUT (or IN/OUT), RETURN or RESULT, in any case, and gives the
     * JDBC procedure column type (IN when missing or unknown); size and scale are the row's text
     * values; tags are the row's other values as name/value pairs.
     */
    private static FunctionParameter createParameter(String catalog, String schema, String procedureName, String name,
            String direction, boolean isNullable, boolean isRequired, boolean isSensitive, String dataType, String size,
            String scale, String remarks, int position, List<String> tags) {
        int columnType = java.sql.DatabaseMetaData.procedureColumnIn;
        String dir = direction == null ? "" : direction.trim().toUpperCase();
        if (dir.equals("OUT") || dir.equals("OUTPUT")) {
            columnType = java.sql.DatabaseMetaData.procedureColumnOut;
        } else if (dir.equals("INOUT") || dir.equals("IN/OUT")) {
            columnType = java.sql.DatabaseMetaData.procedureColumnInOut;
        } else if (dir.equals("RETURN") || dir.equals("RETURNVALUE")) {
            columnType = java.sql.DatabaseMetaData.procedureColumnReturn;
        } else if (dir.equals("RESULT")) {
            columnType = java.sql.DatabaseMetaData.procedureColumnResult;
        }
        int length = StringUtils.toInt(size, 2000);
        Hashtable<String, String> properties = new Hashtable<String, String>();
        if (tags != null) {
            for (int i = 0; i + 1 < tags.size(); i += 2) {
                if (tags.get(i) != null && tags.get(i + 1) != null) {
                    properties.put(tags.get(i), tags.get(i + 1));
                }
            }
        }
        // The sensitive flag goes with the other values, as the parameter has no field for it.
        properties.put("IsSensitive", isSensitive ? "true" : "false");
        return new FunctionParameter(position, null, catalog, schema, procedureName, name, columnType,
                SqlTypes.getTypeCode(dataType), length, length, StringUtils.toInt(scale, 0), isNullable, isRequired,
                dataType, remarks, properties);
    }

    /**
     * Returns names and values alternating, skipping null values. Row {a=1, b=null, c=2} gives [a,
     * 1, c, 2].
     */
    private static List<String> collectRowValues(Parameters row) throws ODataException {
        String[] columns = row.getNames();
        List<String> varargs = new ArrayList<String>();
        for (String name : columns) {
            if (row.getValue(name, 0) != null) {
                varargs.add(name);
                varargs.add(row.getValue(name, 0));
            }
        }
        return varargs;
    }


    // Writes the schema file of one table through CreateSchema.rsb.
    private void createTableFromScript(String catalog, String schemaName, String table) throws ODataException {
        connectionProperties.trace(0x800, "CREATE SCHEMA");

        String procedureName = "CreateSchema";
        String fileName = table + "." + "rsd";
        try {
            // Keep an existing script-based schema file.
            if (TypeUtils.getSchemaSource(connectionProperties.getSchemaLocation(), getSchemaType(), table) == SourceKind.FROM_SCRIPTINFO) {
                return;
            }
        } catch (Exception e) {
            // Go on and generate the file.
        }

        Hashtable<String, Object> args = new Hashtable<String, Object>();
        final String ARG_FILENAME = "FileName";
        String schemaFolder = this.connectionProperties.getSchemaLocation();
        // The schema folder is created first, so the script has somewhere to write the file.
        if (!StringUtils.pathExists(schemaFolder)) {
            StringUtils.createDirectories(schemaFolder);
        }
        args.put("TableName", table);
        args.put(ARG_FILENAME, StringUtils.combinePath(schemaFolder, fileName));
        // A missing schema or catalog falls back to the connection property, and is passed only
        // when multiple schemas or catalogs are supported.
        if (this.connectionProperties.isEnabled(ConnectionProperty2.SupportsMultipleSchemas)) {
            if (StringUtils.isNullOrEmpty(schemaName))
                schemaName = this.connectionProperties.getProperty("schema");
            if (!StringUtils.isNullOrEmpty(schemaName))
                args.put("SchemaName", schemaName);
        }
        if (this.connectionProperties.isEnabled(ConnectionProperty2.SupportsMultipleCatalogs)) {
            if (StringUtils.isNullOrEmpty(catalog))
                catalog = this.connectionProperties.getProperty("catalog");
            if (!StringUtils.isNullOrEmpty(catalog))
                args.put("CatalogName", catalog);
        }

        String rsbfile = procedureName + "." + "rsb";
        try {
            // Failures are logged and swallowed, so one bad table does not stop the others.
            fetchRows(null, null, null, 0, rsbfile, args, 1, CallType.CALL_TABLE_DATA);
        } catch (Exception e) {
            this.connectionProperties.log(0, LogCategory.ERROR, StringUtils.formatException(e));
        }

    }

    // Generate a schema file for every table and view accessible by this connection
    private void generateSchemaFiles(String catalog, String schema) throws ODataException {

        EntityMetadata[] tables = new EntityMetadata[0];
        EntityMetadata[] views = new EntityMetadata[0];

        // A failed table or view listing is logged and treated as empty, so the other listing
        // still runs.
        try {
            tables = this.connectionProperties.getTables(catalog, schema, null);
        } catch (Exception e) {
            this.connectionProperties.getLogger().log(0, LogCategory.GENERAL, e);
        }
        try {
            views = this.connectionProperties.getViews(catalog, schema, null);
        } catch (Exception e) {
            this.connectionProperties.getLogger().log(0, LogCategory.GENERAL, e);
        }
        for (int i = 0; i < tables.length; i++) {
            EntityMetadata test = tables[i];
            // Only entries typed TABLE from the table list and VIEW from the view list get files.
            if (StringUtils.valueEquals("TABLE", test.getTableType())) {
                createTableFromScript(test.getCatalog(), test.getSchema(), test.getTableName());
            }
        }
        for (int i = 0; i < views.length; i++) {
            EntityMetadata test = views[i];
            if (StringUtils.valueEquals("VIEW", test.getTableType())) {
                createTableFromScript(test.getCatalog(), test.getSchema(), test.getTableName());
            }
        }
    }

    public static class TableListSource extends StatementExecutor {

        private final Connection2 connection;
        private final String catalog;
        private final String schema;
        private final String[] types;

        public TableListSource(Connection2 connection, String catalog, String schema, String[] types) {
            this.connection = connection;
            this.catalog = catalog;
            this.schema = schema;
            this.types = types;
        }

        @Override
        public RequestConfigurer createResult() {
            return new TableCollector(connection, catalog, schema, types);
        }

        @Override
        public void prepareExecution() {
            // Closing flushes the suggestion engine once all table rows have been seen.
            TableCollector collector = (TableCollector) getResult();
            collector.close();
        }
    }


    /**
     * Collects table rows from the sys_tables script into EntityMetadata, applying the type,
     * catalog and schema filters.
     */
    public static class TableCollector implements RequestConfigurer, AutoCloseable {

        private final List<EntityMetadata> tables = new ArrayList<EntityMetadata>();
        private final Connection2 connection;
        private final SuggestionEngine suggester;
        private final HashSet<String> skipGetDeleted = new HashSet<String>();

        private final String catalogFilter;
        private final String schemaFilter;
        private final String[] tableTypes;

        public TableCollector(Connection2 connection, String catalog, String schema, String[] tableTypes) {
            this.connection = connection;
            this.catalogFilter = catalog;
            this.schemaFilter = schema;
            this.tableTypes = tableTypes;
            Options opts = connection.getMetadataOptions().getReadLevel();
            InterningMetrics metrics = InterningMetrics.getTableInfo(connection);
            this.suggester = new SuggestionEngine(opts, null, metrics);

            String[] skip = connection.getArrayProperty(ConnectionProperty2.ReplicationSkipGetDeleted, new String[0]);
            // Skip names are stored lower-cased to match the toLower lookup in addTableRow.
            for (String table : skip) {
                skipGetDeleted.add(table.toLowerCase());
            }
        }

        @Override
        public void configure(ConnectionProperties row) throws ODataException {
            addTableRow(row);
        }

        public EntityMetadata[] getResult() {
            // Returns a snapshot. Rows added later are not reflected.
            return tables.toArray(new EntityMetadata[0]);
        }

        public void addTableRow(Parameters row) throws ODataException {
            String tableType = row.get("TableType");
            // When table types are given, a row with an empty TableType is always dropped.
            // Otherwise the row must match one of the types via containsText.
            if (tableTypes != null && (StringUtils.isNullOrEmpty(tableType) || !StringUtils.containsText(tableTypes, tableType))) {
                return;
            }
            String catalog = row.get("BaseCatalogName");
            String schema = row.get("BaseSchemaName");
            String tableName = row.get("TableName");
            String remarks = row.get("Description");
            boolean hiddenTable = StringUtils.toBoolean(row.get("IsHidden"), false);
            // A filter passes when either the filter or the row value is null. Otherwise the names
            // are compared ignoring case, so a row with no catalog matches any catalog filter.
            boolean qual = ((catalogFilter == null || catalog == null) ||
                    catalogFilter.equalsIgnoreCase(catalog));
            qual = qual && ((schemaFilter == null || schema == null) ||
                    schemaFilter.equalsIgnoreCase(schema));

            if (qual) {
                // A table supports GetDeleted unless the row says false or its lower-cased name is
                // in ReplicationSkipGetDeleted.
                boolean supportsGetDeleted = StringUtils.toBoolean(row.get("SupportGetDeleted"), true) &&
                        !skipGetDeleted.contains(StringUtils.toLower(tableName));
                Hashtable<String, String> careAboutVals = new Hashtable<String, String>();
                careAboutVals.put("SupportGetDeleted", supportsGetDeleted ? "true" : "false");
                // The computed SupportGetDeleted value is passed as an override, so it wins over
                // whatever the row says.
                ParameterSet2 optParams = this.suggester.resolve(row, careAboutVals);

                EntityMetadata entityInfo = new EntityMetadata(hiddenTable,
                        AbstractQueryExecutor.resolveCatalog(connection, catalog),
                        AbstractQueryExecutor.resolveSchema(connection, schema),
                        tableName, tableType, null, remarks,
                        optParams);
                this.tables.add(entityInfo);
            }
        }

        @Override
        public void close() {
            suggester.flush();
        }
    }

    public static class ColumnListSource extends StatementExecutor {

        private final Connection2 connection;
        private final String tableName;
        private final boolean includeHidden;
        private final ArrayList<String> typeNames;

        public ColumnListSource(Connection2 connection, String tableName, boolean includeHidden, ArrayList<String> typeNames) {
            this.connection = connection;
            this.tableName = tableName;
            this.includeHidden = includeHidden;
            this.typeNames = typeNames;
        }

        @Override
        public RequestConfigurer createResult() {
            return new ColumnCollector(connection, tableName, includeHidden, typeNames);
        }

        @Override
        public void prepareExecution() {
            // finish closes the collector, which appends deferred hidden columns and flushes the
            // suggester. Reading the result before this misses them.
            ColumnCollector collector = (ColumnCollector) getResult();
            collector.close();
        }
    }

    /**
     * Collects column rows from the sys_tablecolumns script. State carries from one row to the
     * next (catalog, schema, count), so one instance serves one listing.
     */
    public static class ColumnCollector implements RequestConfigurer, AutoCloseable {

        private final List<ColumnSpec> columns = new ArrayList<>();
        private final List<ColumnSpec> deferredColumns = new ArrayList<>();

        private final TypeMapper3 valueFactory;
        private final SuggestionEngine suggester;

        private final ArrayList<String> typeNames;

        private final String tableName;
        private final boolean includeHidden;
        private final boolean multipleSchemas;
        private final boolean multipleCatalogs;
        private final boolean normalizeSchema;
        private final boolean upperCase;
        private final int defaultLongVarCharSize;
        private int count = 0;

        private String catalog;
        private String schema;

        public ColumnCollector(Connection2 connection, String tableName, boolean includeHidden, ArrayList<String> typeNames) {
            this.tableName = tableName;
            this.includeHidden = includeHidden;
            this.typeNames = typeNames;
            Options opts = connection.getMetadataOptions().getWriteLevel();
            InterningMetrics metrics = InterningMetrics.getColumnInfo(connection);
            // metadataColumnNames is handed to the suggestion engine together with the column
            // options. These are the row keys this collector reads itself.
            this.suggester = new SuggestionEngine(opts, metadataColumnNames, metrics);

            this.valueFactory = connection.getTypeMapper();
            this.multipleSchemas = connection.isEnabled(ConnectionProperty2.SupportsMultipleSchemas);
            this.multipleCatalogs = connection.isEnabled(ConnectionProperty2.SupportsMultipleCatalogs);
            this.normalizeSchema = connection.getBoolean("Normalizeschema", false);
            this.upperCase = connection.usesUpperCaseNames();
            // Integer.MAX_VALUE is the longvarchar size unless defaultlongvarcharcolumnsize is
            // set.
            this.defaultLongVarCharSize = connection.getInt(
                    "defaultlongvarcharcolumnsize", Integer.MAX_VALUE);
            this.catalog = connection.getCatalog();
            this.schema = connection.getSchema();
        }

        @Override
        public void configure(ConnectionProperties row) throws ODataException {
            addColumnRow(row);
        }

        public ColumnSpec[] getResult() {
            return columns.toArray(new ColumnSpec[0]);
        }

        /**
         * Turns one metadata row into a Column. The data type comes from DataTypeName, or
         * SystemDataType when that is empty. The scale is taken from NumericScale, then
         * decimal_digits, then scale, and the precision from NumericPrecision, then precision.
         */
        public void addColumnRow(Parameters row) throws ODataException {
            String columnDataType = row.get("DataTypeName");
            if (StringUtils.isNullOrEmpty(columnDataType)) {
                columnDataType = row.get("SystemDataType");
            }

            String references = row.get("References");
            boolean isReferencing = !StringUtils.isNullOrEmpty(references);
            boolean iskey = StringUtils.toBoolean(row.get("IsKey"), false);
            boolean isReadOnly = StringUtils.toBoolean(row.get("IsReadOnly"), false);
            boolean isdbgenerated = StringUtils.toBoolean(row.get("IsDBGenerated"), false);
            boolean isautoincrement = StringUtils.toBoolean(row.get("IsAutoIncrement"), false);
            String scale = row.get("NumericScale");
            if (scale == null) {
                scale = row.get("NumericScale");
            }
            if (scale == null) {
                scale = row.get("decimal_digits");
            }
            if (scale == null) {
                scale = row.get("scale");
            }

            String precision = row.get("NumericPrecision");
            if (precision == null) {
                precision = row.get("precision");
            }


            String mod_type = AbstractQueryExecutor.ignoreIfListed(columnDataType, this.typeNames);
            String column_size = row.get("ColumnSize");

            // longvarchar columns use the configured default size.
            int size = StringUtils.textEquals("longvarchar", columnDataType) ?
                    defaultLongVarCharSize : column_size == null ? -1 : StringUtils.toInt(column_size, -1);

            int columnSize;
            int decimalDigits;
            int radix;
            int sqlType;

            // A type that mapDataType cannot map is always exposed as a string with sqlType 12.
            // decimalDigits and radix are forced to 0. The size is still computed from the
            // original type's format.
            if (mod_type == null) {
                // unmapped: exposed as a string
                int baseType = SqlTypes.getTypeCode(columnDataType);

                ResolvedType params;
                try {
                    // Key and referencing columns are flagged to the format resolver in both
                    // branches, so their size can differ from an ordinary column of the same type.
                    params = valueFactory.createObjectFlagged(baseType, Integer.valueOf(size), precision, scale, iskey || isReferencing);
                } catch (Exception e) {
                    throw ErrorFactory5.wrap(e, ErrorCode.RSB);
                }

                decimalDigits = 0;
                radix = 0;
                mod_type = "string";
                columnSize = valueFactory.lookupNamed(baseType, params.length, params.radix, mod_type, iskey || isReferencing);
                sqlType = 12; // VARCHAR

            } else {
                // mapped
                sqlType = SqlTypes.getTypeCode(mod_type);
                ResolvedType params;
                try {
                    params = valueFactory.createObjectFlagged(sqlType, Integer.valueOf(size), precision, scale, iskey || isReferencing);
                } catch (Exception e) {
                    throw ErrorFactory5.wrap(e, ErrorCode.RSB);
                }
                columnSize = params.length;
                decimalDigits = params.scale;
                radix = params.radix;
            }
            String nullable = row.get("IsNullable");
            if (nullable == null) {
                nullable = row.get("is_nullable");
            }
            // With no IsNullable or is_nullable value, a key column defaults to not nullable and
            // any other column to nullable.
            boolean isnullable = StringUtils.toBoolean(nullable, !iskey);
            // IsOwnedByDB defaults to true only for columns that are both key and read-only.
            boolean isOwnedByDB = StringUtils.toBoolean(row.get("IsOwnedByDB"), iskey && isReadOnly);
            boolean isHidden = StringUtils.toBoolean(row.get("IsHidden"), false);
            // With Normalizeschema on, a row whose Normalized value is present and false is
            // treated as hidden. An empty Normalized value leaves the column visible.
            if (!isHidden && normalizeSchema) {
                String normalized = row.get("Normalized");
                if (!StringUtils.isNullOrEmpty(normalized) && !StringUtils.toBoolean(normalized, true)) {
                    isHidden = true;
                }
            }
            boolean addColumn = includeHidden || !isHidden;
            // A hidden column is dropped here, before any counter or name state is touched, unless
            // hidden columns were asked for.
            if (!addColumn)
                return;

            // catalog and schema are fields, not locals. A row without BaseCatalogName or
            // BaseSchemaName keeps the value from an earlier row, or the connection default if no
            // row has set one yet.
            if (multipleSchemas || multipleCatalogs) {
                String temp = row.get("BaseCatalogName");
                if (temp != null)
                    catalog = temp;
                if (multipleSchemas) {
                    temp = row.get("BaseSchemaName");
                    if (temp != null)
                        schema = temp;
                }
            }
            String temp = row.get("TableName");
            // Falls back to the table name given to the collector when the row has no TableName.
            String tname = temp != null ? temp : tableName;
            String cname = row.get("ColumnName");
            // Upper-case the names when the connection asks for it.
            if (upperCase) {
                // This upper-cases the catalog and schema fields in place, so they stay
                // upper-cased for every later row too.
                if (catalog != null)
                    catalog = catalog.toUpperCase();
                if (schema != null)
                    schema = schema.toUpperCase();
                if (tname != null)
                    tname = tname.toUpperCase();
                if (cname != null)
                    cname = cname.toUpperCase();
            }

            // Hidden columns get ordinal 0 for now. Only visible columns take a number from count,
            // so visible ordinals stay dense (0, 1, 2...). Hidden columns are numbered later in
            // finish().
            int ordinal = isHidden ? 0 : count++;

            int mappedType = SqlTypes.getTypeCode(mod_type);
            String description = row.get("Description");
            ParameterSet2 optParams = this.suggester.resolve(row);
            ColumnSpec col = ColumnSpec.create(ordinal, catalog, schema, tname, cname, sqlType, mappedType, columnSize,
                    decimalDigits, radix, isdbgenerated, isOwnedByDB, isHidden, isnullable,
                    isReadOnly, iskey, isautoincrement, description, references, optParams);
            addColumn(col);
        }

        /**
         * Hidden columns are held back so they can only ever follow the visible ones. With visible
         * A, B and hidden H, the order is A=0, B=1, then H=2 once finish() runs.
         */
        public void addColumn(ColumnSpec col) {
            // The hidden flag is kept in the third flag slot (isNullable) of the column, as
            // ColumnSpec.create takes the flags in the order addColumnRow passes them.
            if (col.isNullable())
                deferredColumns.add(col);
            else
                columns.add(col);
        }

        /**
         * Deferred hidden columns are kept only when includeHidden is set. They continue numbering
         * from count, after the last visible ordinal. close() calls this, so results are complete
         * only after close.
         */
        public void finish() {
            if (includeHidden) {
                for (ColumnSpec base : deferredColumns) {
                    ColumnSpec col = new ColumnSpec(count++, base);
                    columns.add(col);
                }
            }
        }

        @Override
        public void close() {
            finish();
            this.suggester.flush();
        }
    }
}
