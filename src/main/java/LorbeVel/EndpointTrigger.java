package LorbeVel;

/**
 * Notifies an endpoint (host, port, target) by sending it one request.
 */
public interface EndpointTrigger {

	void setEndpoint(String name, int port, String target, boolean secure);

	void sendRequest();
}
