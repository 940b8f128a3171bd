package LorbeVel;

/**
 * Makes the connections ConnectionManager hands out: create makes one for a provider, apply is
 * called on each new one before it is opened.
 */
interface ValueFactory {
    ConnectionSettings2 create(String provider);

    void apply(ConnectionSettings2 connection);
}
