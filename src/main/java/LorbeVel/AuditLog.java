package LorbeVel;

/**
 * Where the MySQL-protocol server records the statements that change databases and users (CREATE,
 * DROP, RENAME, ALTER) when an audit log is configured.
 */
interface AuditLog
{
    /** Records a statement run on a connection, with the connection's current database (or null). */
    void record(String connectionId, String database, ResolvedStatement statement);

    /** Brings what the log keeps for the connection up to date. */
    void refresh(String connectionId);
}
