package LorbeVel;

/**
 * Told when a pool of connections opens or closes a connection.
 */
interface ListenerHolder {
    void onOpened(ConnectionSettings2 connection);

    void onClosed(ConnectionSettings2 connection);
}
