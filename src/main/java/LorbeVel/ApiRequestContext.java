package LorbeVel;

import java.util.Map;
import java.util.function.Supplier;

/**
 * A SQL-writing context: settings plus the writer ({@link Database}) that renders statements and
 * their parts as SQL text.
 */
public abstract class ApiRequestContext {

    /** The contexts by upper-case driver name. */
    private static final Map<String, Supplier<ApiRequestContext>> FACTORIES = Map.of(
            "SQLITE", () -> new DefaultRequestContext(new ConnectionContext()),
            "ORACLE", OracleDialect2::new);

    private ConnectionContext settings;

    /**
     * Each instance gets its own writer; the settings are not handed to it.
     */
    private Database operations = Database.createDefault();

    /**
     * Falls back to the SQLite context, the same one createByName returns for unknown names.
     */
    public static ApiRequestContext createDefault() throws Exception {
        return createByName("Sqlite");
    }

    public static ApiRequestContext createByName(String name) throws Exception {
        // A null name leaves a key that matches no entry, so it takes the fallback below.
        String key = "";
        if (name != null) {
            key = name.toUpperCase();
        }

        if (FACTORIES.containsKey(key)) {
            return FACTORIES.get(key).get();
        } else {
            // "Sqlite" upper-cases to SQLITE, which is always in the map, so this recursion ends
            // on the next call.
            return createByName("Sqlite");
        }
    }

    /**
     * Always builds the SQLite-style context, whatever driver the settings name; null settings
     * become a fresh ConnectionContext.
     */
    public static ApiRequestContext createWithSettings(ConnectionContext settings) throws Exception {
        if (null == settings) {
            settings = new ConnectionContext();
        }
        return new DefaultRequestContext(settings);
    }

    protected ApiRequestContext(ConnectionContext settings) {
        this.settings = settings;
    }

    /**
     * Subclasses for other drivers override this; the base answer is "Sqlite".
     */
    public String getDriverName() {
        return "Sqlite";
    }

    public abstract ApiRequestContext createCopy();

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Copying is left to createCopy, so each subclass decides what the copy shares.
        return this.createCopy();
    }

    public void runCommand(Node node) throws Exception {
        this.operations.runCommand(node);
    }

    public void runQuery(Select select) throws Exception {
        this.operations.runCommand(select);
    }

    public void runUpdate(SubqueryTable table) throws Exception {
        this.operations.runCommand(table);
    }

    public void setTransaction(SqlDialect transaction) {
        this.operations.setTransaction(transaction);
    }

    public SqlDialect getTransaction() {

        return this.operations.getTransaction();
    }

    public String buildSelectSql(ColumnList<Column> list) throws Exception {
        return this.operations.buildSelectSql(list);
    }

    public String buildDeleteSql(Condition condition) throws Exception {
        return this.operations.buildConditionSql(condition);
    }

    public String buildConditionSql(Expression2 expr) throws Exception {
        return this.operations.toSql(expr);
    }

    public String buildValueSql(TableName name) throws Exception {
        return this.operations.buildValueSql(name);
    }

    public String buildTableSql(ColumnList<OrderByItem> list) throws Exception {
        return this.operations.buildTableSql(list);
    }

    public String buildWhereSql(ColumnList<Expression2> list) throws Exception {
        return this.operations.list(list);
    }

    public String describeSql()
            throws Exception {
        return this.operations.describeSql();
    }

    public String buildStatementSql(Node node)
            throws Exception {
        return this.operations.buildStatementSql(node);
    }

    public ConnectionContext getSettings() {
        return this.settings;
    }
}
