package LorbeVel;

import java.sql.Types;
import java.util.List;

/**
 * Row evaluator that reads rows from a lazily opened cache. Once the cache is exhausted or absent,
 * it returns a fixed entity of NULL columns.
 */
public abstract class AbstractRowGroup extends NodeGroup implements RowEvaluator {

    private RowValue entity;
    private CacheResultSet cache;
    private ColumnSpec[] columns;
    private QueryContext3 context;

    protected AbstractRowGroup(String name, QueryNode parent) {
        super(name, parent);
    }

    /**
     * Any cache left from an earlier run is closed before the new context is bound.
     */
    private void resetContext(QueryContext3 context) throws Exception {
        closeCache();
        bindContext(context);
    }

    private void ensureCache(Target target) throws Exception {
        if (cache == null) {
            cache = openCache(target);
        }
    }

    protected void closeCache() throws Exception {
        if (cache != null) {
            cache.close();
        }
        cache = null;
    }

    /**
     * The NULL entity has one value per column and is built only once, after the columns are
     * loaded.
     */
    private void initEntity() throws Exception {
        if (columns == null) {
            columns = loadColumns();
        }
        if (entity == null) {
            entity = new NamedEntity(getName(), context);
            for (int i = 0; i < columns.length; i++) {
                entity.add(TypedConstant.NULL);
            }
        }
    }

    private RowValue buildRow() throws Exception {
        RowValue row = new RowValue(getName(), null, context);
        // The row width follows the cache's column count, not the loaded column specs.
        for (int i = 0; i < cache.getColumnCount(); i++) {
            row.add(readRow(cache, i));
        }
        return row;
    }

    protected abstract void bindContext(QueryContext3 cxt) throws Exception;

    protected abstract CacheResultSet openCache(Target target) throws Exception;

    protected abstract ColumnSpec[] loadColumns() throws Exception;

    protected abstract Row readRow(CacheResultSet rs, int entityId) throws Exception;

    protected NodeGroup evaluateNode(Target target) throws Exception {
        return (NodeGroup) super.evaluate(target);
    }

    protected QueryNode[] subqueries() {
        return super.getLeafDefinitions();
    }

    protected ColumnSpec[] getColumnSpecs() {
        return columns;
    }

    @Override
    public void prepare(QueryContext3 context) throws Exception {
        // The context must be stored before initEntity, which passes it to the NamedEntity it
        // creates.
        this.context = context;
        super.prepare(context);
        resetContext(context);
        initEntity();
    }

    @Override
    public Row evaluate(Target target) throws Exception {
        ensureCache(target);

        if (cache == null) {
            return entity;
        }

        // The cache is closed on exhaustion, so the next evaluate call opens a new one through
        // ensureCache.
        if (!cache.next()) {
            closeCache();
            return entity;
        }

        return buildRow();
    }

    @Override
    public void finish() throws Exception {
        closeCache();
        super.finish();
    }

    @Override
    public QueryNode[] getLeafDefinitions() {
        // Each column reports this node as its leaf definition.
        QueryNode[] subqueries = new QueryNode[columns.length];
        for (int i = subqueries.length; i-- > 0;)
            subqueries[i] = this;
        return subqueries;
    }

    @Override
    public ColumnSpec describeRange(int headerId, int entityId) {
        // An out-of-range entityId describes the whole group as a single JAVA_OBJECT column. An
        // in-range one copies that column's spec under the new headerId.
        if (entityId < 0 || entityId >= columns.length) {
            String desc = getDescription();
            if (desc == null) {
                desc = "";
            }
            return new ColumnSpec(headerId, "", "", desc, desc, getName(),
                    getSourceLabel(), Types.JAVA_OBJECT, 0, size(), 0, 0, false,
                    false, false, true, true, false, false, (String) null,
                    (String) null, (java.util.Hashtable) null);
        } else {
            ColumnSpec spec = columns[entityId];
            return ColumnSpec.copyWithValues(headerId, spec.getCatalog(), spec
                    .getSchema(), spec.getTable(), spec.getColumn(), spec);
        }
    }
}
