package LorbeVel;

/**
 * Pass-through base for metadata connections: every call goes to the wrapped delegate when one is
 * set, otherwise it falls back to a neutral result.
 */
public abstract class AbstractMetadata implements Connection3, Finishable {
    protected Connection3 delegate = null;

    protected SchemaAccess context;

    public AbstractMetadata(SchemaAccess context, Connection3 delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public boolean isReady() throws Exception {
        // Without a delegate the connection reports itself ready, so callers never wait on a
        // missing backend.
        if (delegate != null)
            return delegate.isReady();

        return true;
    }

    @Override
    public void setEnabled(boolean enabled) throws Exception {
        if (delegate != null)
            delegate.setEnabled(enabled);
    }

    @Override
    public void flushBuffer() throws Exception {
        if (delegate != null)
            delegate.flushBuffer();
    }

    @Override
    public void closeStream() throws Exception {
        if (delegate != null)
            delegate.closeStream();
    }

    @Override
    public void resetState() throws Exception {
        if (delegate != null)
            delegate.resetState();
    }

    @Override
    public void setTimeout(int timeout) throws Exception {
        if (delegate != null)
            delegate.setTimeout(timeout);
    }

    @Override
    public void init() throws Exception {
    }

    @Override
    public Catalog[] getColumns() throws Exception {
        if (delegate != null)
            return delegate.getColumns();

        // Empty arrays rather than null let callers iterate the result without a null check when
        // no delegate is set.
        return new Catalog[0];
    }

    @Override
    public Schema[] getSchemas(String prefix) throws Exception {
        if (delegate != null)
            return delegate.getSchemas(prefix);

        return new Schema[0];
    }

    @Override
    public EntityMetadata[] getTableInfo(String catalog, String schema, String table, String[] types) throws Exception {
        if (delegate != null)
            return delegate.getTableInfo(catalog, schema, table, types);

        return new EntityMetadata[0];
    }

    @Override
    public ColumnSpec[] getColumnSpecs(String catalog, String schema, String table, String column) throws Exception {
        if (delegate != null)
            return delegate.getColumnSpecs(catalog, schema, table, column);

        return new ColumnSpec[0];
    }

    @Override
    public Index[] getIndexInfo(String catalog, String schema, String table) throws Exception {
        if (delegate != null)
            return delegate.getIndexInfo(catalog, schema, table);

        return new Index[0];
    }

    @Override
    public Procedure[] getProcedures(String catalog, String schema, String name) throws Exception {
        if (delegate != null)
            return delegate.getProcedures(catalog, schema, name);

        // Unlike the other catalog lookups this returns null without a delegate, so callers must
        // null-check procedures.
        return null;
    }

    @Override
    public PseudoColumn[] getPseudoColumns(String catalog, String schema, String table, int type) throws Exception {
        if (delegate != null)
            return delegate.getPseudoColumns(catalog, schema, table, type);

        // Also null without a delegate, not an empty array.
        return null;
    }

    @Override
    public Procedure[] getFunctions(String catalog, String schema, String function) throws Exception {
        if (delegate != null)
            return delegate.getFunctions(catalog, schema, function);

        return new Procedure[0];
    }

    @Override
    public Parameter2[] getFunctionParams(String catalog, String schema, String table) throws Exception {
        if (delegate != null)
            return delegate.getFunctionParams(catalog, schema, table);

        return new Parameter2[0];
    }

    @Override
    public Procedure[] getProcedureList(String catalog, String schema, String procedure) throws Exception {
        if (delegate != null)
            return delegate.getProcedureList(catalog, schema, procedure);

        return new Procedure[0];
    }

    @Override
    public Parameter2[] getProcedureParams(String catalog, String schema, String table) throws Exception {
        if (delegate != null)
            return delegate.getProcedureParams(catalog, schema, table);

        return new Parameter2[0];
    }

    @Override
    public ResultHandle createQuery(QueryRef queryRef) throws Exception {
        if (delegate != null) {
            return delegate.createQuery(queryRef);
        }

        // Statement creation and execution return null with no delegate; there is no local
        // fallback to run a query.
        return null;
    }

    @Override
    public StatementResult executeStatement(ResultHandle statement) throws Exception {
        if (delegate != null) {
            return delegate.executeStatement(statement);
        }

        return null;
    }

    @Override
    public ResultSet2 executeQuery(ResultHandle statement, ParamList params, int timeToLive) throws Exception {
        if (delegate != null) {
            return delegate.executeQuery(statement, params, timeToLive);
        }

        return null;
    }

    @Override
    public void commit() throws Exception {
        if (delegate != null) {
            delegate.commit();
        }
    }

    @Override
    public void begin() throws Exception {
        if (delegate != null) {
            delegate.begin();
        }
    }

    @Override
    public void end() throws Exception {
        if (delegate != null) {
            delegate.end();
        }
    }

    @Override
    public Connection3 getDelegate() throws Exception {
        // May be null; every forwarding method above guards against that case.
        return delegate;
    }

    @Override
    public void closeStatement(ResultHandle statement) throws Exception {
        if (delegate != null) {
            delegate.closeStatement(statement);
        }
    }

    @Override
    public void finish() throws Exception {
        // Only delegates that also implement Finishable are finished; any other delegate is left
        // untouched.
        if (delegate instanceof Finishable)
            ((Finishable) delegate).finish();
    }
}
