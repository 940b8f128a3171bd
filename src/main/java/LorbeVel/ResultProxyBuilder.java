package LorbeVel;

import java.util.Hashtable;

/**
 * Builds the result ExecModel hands out for a top-level query when its settings enable the proxy:
 * the executed result mapped onto the query as it was written (ColumnMappedResultSet). A query
 * generated from the result's own columns reads them by their output names; aliases renamed for
 * the execution (aliasMap: written alias to executed alias) are read under the executed name.
 */
class ResultProxyBuilder {
    private final SettingsProvider2 connection;
    private final ResultSet2 source;
    private ColumnMappedResultSet result;

    ResultProxyBuilder(SettingsProvider2 connection, ResultSet2 source) {
        this.connection = connection;
        this.source = source;
    }

    ResultProxyBuilder build(ProxySettings settings, Node query, boolean generated, Hashtable<String, String> aliasMap) throws Exception {
        result = new ColumnMappedResultSet(connection.getConnection(), query, source);
        result.setUseRawNames(generated);
        result.setColumnAliases(aliasMap);
        result.initialize();
        return this;
    }

    ResultSet2 getResult() {
        return result;
    }
}
