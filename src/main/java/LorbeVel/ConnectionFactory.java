package LorbeVel;

/**
 * Opens a connection described by an expression. Any failure propagates as an exception.
 */
public interface ConnectionFactory {
    public StatementHandle connect(Expression connection) throws Exception;
}
