package LorbeVel;

/**
 * Where the MySQL-protocol server logs each statement it ran, when one is configured: the
 * protocol, the database and its label, the user, the time taken in milliseconds and whether it
 * succeeded.
 */
interface ExecutionLogger
{
    void log(String protocol, String database, String label, String user, long timeUsed, boolean success);
}
