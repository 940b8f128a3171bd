package LorbeVel;

/**
 * Uses fresh default settings with the transaction taken from the default dialect.
 */
class OracleDialect2 extends ApiRequestContext {
    public OracleDialect2() {
        super(new ConnectionContext());
        setTransaction(SqlDialect.defaultDialect.getTransaction());
    }

    @Override
    public String getDriverName() {
        return "Oracle";
    }

    @Override
    public ApiRequestContext createCopy() {
        // Returns a new default instance rather than a copy of this one's state.
        return new OracleDialect2();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return createCopy();
    }
}
