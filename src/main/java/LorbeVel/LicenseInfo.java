package LorbeVel;

/**
 * The licence a DelegatingResultSet counts its reads against: each counted read of an output
 * parameter or return value is reported with the connection it was made on.
 */
interface LicenseInfo {
    /** Counts the given number of reads of the given kind made on the connection. */
    void track(ConnectionContext2 context, int kind, int count);
}
