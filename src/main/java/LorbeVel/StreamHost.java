package LorbeVel;

/**
 * The connection that owns streams (QUIC): which side it is decides who opens which stream ids.
 */
interface StreamHost
{
    /** True on the server side of the connection, false on the client side. */
    boolean isServer();
}
