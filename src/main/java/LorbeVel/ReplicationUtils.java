package LorbeVel;

/**
 * Names of a replication as the sync status tables store them: the replicate id (the table the
 * replicate statement reads), the source and destination of the connection, and the row key
 * made from the three.
 */
final class ReplicationUtils
{
    private ReplicationUtils()
    {
    }

    /** The replicate id of a replicate statement: the name of the table it reads. */
    static String getReplicateId(SelectNode statement)
    {
        return statement.getTable().getName();
    }

    /** The source of the replication: the data source of the connection. */
    static String getSource(Connection2 connection)
    {
        return connection.getDataSourceName();
    }

    /** The destination of the replication: the CacheConnection, else the CacheLocation, property. */
    static String getDestination(Connection2 connection)
    {
        String destination = connection.getProperty("CacheConnection");
        return StringUtils.isNullOrEmpty(destination) ? connection.getProperty("CacheLocation") : destination;
    }

    /** The key of a status row: the SHA-256 hex of the replicate id, source and destination. */
    static String buildId(String replicateId, String source, String destination)
    {
        return StringUtils.hash(replicateId + "|" + source + "|" + destination);
    }
}
