package LorbeVel;

/**
 * A server that tells the logins of its sessions which server they reached.
 */
interface ServerInfoSource
{
    /** The name the server serves under; its data provider is registered under it. */
    String getServerInfo();
}
