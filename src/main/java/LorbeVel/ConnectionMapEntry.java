package LorbeVel;

/**
 * Stand-in: the web request a connector answers when it is served over HTTP, through which an
 * error status can be sent. The driver answers no web request; see ConnectorRegistry.
 */
interface ConnectionMapEntry {
	ResponseHolder getResponse();
}
