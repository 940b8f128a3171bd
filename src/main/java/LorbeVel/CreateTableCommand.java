package LorbeVel;

import java.util.List;

/**
 * Runs CREATE TABLE either on the connection directly or, when schema files are generated on
 * create, through a script that writes a user table definition.
 */
class CreateTableCommand extends Executor
{
    private RequestProcessor schemaResolver;
    private boolean useUserTableCreate = false;

    @Override
    public ResultSet2 execute() throws Exception {
        QueryRef stmtRef = new QueryRef(this.statement, this.parameters, null, null);
        ResultSet2 rs;
        // The mode is chosen in prepare, so run must follow prepare or it always takes the
        // connection path.
        if (this.useUserTableCreate) {
            rs = this.createUserTable();
        }
        else {
            this.command = this.prepare(this.getConnection().getSourceMetadata(), stmtRef);
            rs = this.getConnection().getSourceMetadata().execute(this.command, this.parameters, this.options);
        }
        // A failed cache reset is only logged, so the table that was already created is still
        // reported as a success.
        final boolean resetSchemaCache = this.connection.getBoolean(ConnectionProperty2.ResetSchemaCacheOnDDL, false);
        if (resetSchemaCache) {
            try {
                this.resetSchemaCache();
            }
            catch (Exception cex) {
                this.connection.log(3, LogCategory.SCHEMA, "Resetting cache in CREATE TABLE statement is failed. Error: " + StringUtils.getErrorMessage(cex));
            }
        }
        return rs;
    }

    @Override
    public void prepare() throws Exception {
        super.prepare();
        // The CREATE SCHEMA check below applies only in script mode, since that path writes schema
        // files as well as running DDL.
        if (this.checkPermissions) {
            this.checkPermission(1, "CREATE");
        }
        final String generateSchemaFiles = this.connection.getProperty("GenerateSchemaFiles");
        final boolean ignoreGenerate = this.connection.getBooleanSetting("_ignore_generateschemafiles", false);
        // Script mode needs GenerateSchemaFiles to equal OnCreate and must not be suppressed by
        // the hidden _ignore_generateschemafiles setting.
        this.useUserTableCreate = (StringUtils.textEquals("OnCreate", generateSchemaFiles) && !ignoreGenerate);
        if (this.useUserTableCreate && this.checkPermissions) {
            this.checkPermission(2048, "CREATE SCHEMA");
        }
    }

    // Creates the table through the CreateUserTable.rsb script; the column definitions are passed in a temp table.
    private ResultSet2 createUserTable() throws Exception {
        final CreateTableStatement createStatement = this.statement.getCreateTable();
        final ColumnList items = createStatement.getColumns();
        final RequestProcessor schemaResolver = this.getSchemaResolver();
        final NodeInfo node = schemaResolver.getScript("CreateUserTable.rsb");
        // When the script is missing nothing is created, but an update count of 0 is still
        // returned with no error.
        if (node != null) {
            final BatchCollector rc = new BatchCollector();
            final ConfigSession rec = schemaResolver.createSession(null, rc);
            final AttributeItem cfg = ((FeedItemWrapper)rec.getItem()).getItem();
            final Expression table = createStatement.getSchema();
            cfg.addAttribute("CreateNotExist", createStatement.isIfNotExists() + "");
            // An empty catalog or schema part of the table name falls back to the session
            // defaults, so the script always gets both values.
            if (StringUtils.isNullOrEmpty(table.getPrefix())) {
                cfg.addAttribute("CatalogName", this.connection.getCatalog());
            }
            else {
                cfg.addAttribute("CatalogName", table.getPrefix());
            }
            if (StringUtils.isNullOrEmpty(table.getSuffix())) {
                cfg.addAttribute("SchemaName", this.connection.getSchema());
            }
            else {
                cfg.addAttribute("SchemaName", table.getSuffix());
            }
            cfg.addAttribute("TableName", table.getName());
            final String tmpName = "CreateUserTable#TEMP";
            final BulkRowsManager extra = this.connection.getTempTables();
            // Every temp column has type 12 and a fixed width, so each value is passed to the
            // script as text.
            extra.createTable(tmpName, new ColumnSpec[] { new ColumnSpec("ColumnName", 12, 255), new ColumnSpec("ColumnDataType", 12, 64), new ColumnSpec("ColumnSize", 12, 32), new ColumnSpec("ColumnScale", 12, 32), new ColumnSpec("ColumnIsKey", 12, 8), new ColumnSpec("ColumnIsNull", 12, 8), new ColumnSpec("ColumnDefault", 12, 255), new ColumnSpec("ColumnAutoIncrement", 12, 8) });
            for (int i = 0; i < items.size(); ++i) {
                final ColumnDefinition item = (ColumnDefinition)items.get(i);
                final Parameters updateDetails = ConfigFactory.createEmpty();
                updateDetails.set("ColumnName", item.name);
                updateDetails.set("ColumnDataType", item.sqlType);
                // The temp columns are filled from ColumnDefinition fields whose names differ from
                // the column names, so the mapping must stay in this order.
                updateDetails.set("ColumnSize", item.label);
                updateDetails.set("ColumnScale", (item.scale == null) ? "" : item.scale);
                updateDetails.set("ColumnIsKey", item.primaryKey + "");
                updateDetails.set("ColumnIsNull", item.nullable + "");
                // A null value is turned into an empty string here so ColumnDefault is never null;
                // TokenParser keeps the type's scale in defaultValue too, which is no default.
                updateDetails.set("ColumnDefault", (item.defaultValue == null || item.defaultValue == item.scale) ? "" : item.defaultValue);
                updateDetails.set("ColumnAutoIncrement", item.autoIncrement + "");
                extra.insertRows(tmpName, updateDetails);
            }
            cfg.addAttribute("UserTableTempTable", tmpName);
            cfg.addAttribute("location", this.connection.getLocation());
            schemaResolver.runScript(rec, node);
            final List items2 = rc.drain();
            int tableCount = 0;
            if (items2.size() > 0) {
                // Only the first row returned by the script is read; a missing or non-numeric
                // AffectedTables counts as 0.
                tableCount = StringUtils.toInt(((Parameters)items2.get(0)).get("AffectedTables"), 0);
            }
            if (tableCount > 0) {
                // The cached table entry is invalidated with the raw name parts, so an empty
                // prefix or suffix is passed through as it stands.
                this.connection.invalidateTable(table.getPrefix(), table.getSuffix(), table.getName());
            }
        }
        return new UpdateCountResultSet(0);
    }

    /**
     * The resolver is created lazily and reused for the life of this command.
     */
    private RequestProcessor getSchemaResolver() throws Exception {
        if (this.schemaResolver == null) {
            this.schemaResolver = new RequestProcessor(this.connection, this.getConnection());
        }
        return this.schemaResolver;
    }
}
