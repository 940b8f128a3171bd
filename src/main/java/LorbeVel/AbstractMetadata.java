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
    public boolean isValid() throws Exception {
        // Without a delegate the connection reports itself ready, so callers never wait on a
        // missing backend.
        if (delegate != null)
            return delegate.isValid();

        return true;
    }

    @Override
    public void setAutoCommit(boolean enabled) throws Exception {
        if (delegate != null)
            delegate.setAutoCommit(enabled);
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
    public void rollback() throws Exception {
        if (delegate != null)
            delegate.rollback();
    }

    @Override
    public void setIsolationLevel(int timeout) throws Exception {
        if (delegate != null)
            delegate.setIsolationLevel(timeout);
    }

    @Override
    public void prepare() throws Exception {
    }

    @Override
    public Catalog[] getCatalogs() throws Exception {
        if (delegate != null)
            return delegate.getCatalogs();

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
    public EntityMetadata[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
        if (delegate != null)
            return delegate.getTables(catalog, schema, table, types);

        return new EntityMetadata[0];
    }

    @Override
    public ColumnSpec[] getColumns(String catalog, String schema, String table, String column) throws Exception {
        if (delegate != null)
            return delegate.getColumns(catalog, schema, table, column);

        return new ColumnSpec[0];
    }

    @Override
    public Index[] getIndexes(String catalog, String schema, String table) throws Exception {
        if (delegate != null)
            return delegate.getIndexes(catalog, schema, table);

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
    public Parameter2[] getFunctionParameters(String catalog, String schema, String table) throws Exception {
        if (delegate != null)
            return delegate.getFunctionParameters(catalog, schema, table);

        return new Parameter2[0];
    }

    @Override
    public Procedure[] getProcedureList(String catalog, String schema, String procedure) throws Exception {
        if (delegate != null)
            return delegate.getProcedureList(catalog, schema, procedure);

        return new Procedure[0];
    }

    @Override
    public Parameter2[] getProcedureParameters(String catalog, String schema, String table) throws Exception {
        if (delegate != null)
            return delegate.getProcedureParameters(catalog, schema, table);

        return new Parameter2[0];
    }

    @Override
    public ResultHandle createStatement(QueryRef queryRef) throws Exception {
        if (delegate != null) {
            return delegate.createStatement(queryRef);
        }

        // Statement creation and execution return null with no delegate; there is no local
        // fallback to run a query.
        return null;
    }

    @Override
    public StatementResult preprocess(ResultHandle statement) throws Exception {
        if (delegate != null) {
            return delegate.preprocess(statement);
        }

        return null;
    }

    @Override
    public ResultSet2 execute(ResultHandle statement, ParamList params, int timeToLive) throws Exception {
        if (delegate != null) {
            return delegate.execute(statement, params, timeToLive);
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
    public void close() throws Exception {
        if (delegate != null) {
            delegate.close();
        }
    }

    @Override
    public EntityMetadata[] getViews(String catalog, String schema, String view) throws Exception {
        if (delegate != null)
            return delegate.getViews(catalog, schema, view);

        return new EntityMetadata[0];
    }

    @Override
    public void reset() throws Exception {
        if (delegate != null)
            delegate.reset();
    }

    @Override
    public void open() throws Exception {
        if (delegate != null)
            delegate.open();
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
