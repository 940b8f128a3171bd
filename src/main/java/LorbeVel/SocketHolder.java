package LorbeVel;

import javax.net.ssl.SSLSocket;

/**
 * A component that talks over an SSL socket of its own, which the platform SSL validator reads
 * the peer's certificate chain and session from.
 */
interface SocketHolder
{
	/** The component's SSL socket; null while it has none. */
	SSLSocket getSslSocket();
}
