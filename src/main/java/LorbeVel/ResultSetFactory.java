package LorbeVel;

import java.util.Vector;

/**
 * Builds a columns metadata cursor for this catalog and table.
 */
final class ResultSetFactory extends MetadataQuery {
    public ResultCursor2 createResultSet() throws Exception {
        // The false argument selects which column layout is used; the rows come from the separate
        // fetch below.
        ColumnMetadata[] output = ColumnMetadataProvider.getColumns(false);
        Vector data = ColumnsMetadataQuery.fetchColumns(this.catalogName, this.tableName, this.connection);
        return new ResultCursor2(this.catalogName, output, data);
    }
}
