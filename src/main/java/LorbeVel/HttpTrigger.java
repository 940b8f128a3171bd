package LorbeVel;

/**
 * Sends a single request to a configured HTTP(S) endpoint.
 */
public class HttpTrigger implements EndpointTrigger {
	private String endpoint;

	public HttpTrigger() {
	}

	@Override
	public void setEndpoint(String name, int port, String target, boolean secure) {
		StringBuilder sb = new StringBuilder();
		if(secure) {
			sb.append("https://");
		}
		else {
			sb.append("http://");
		}

		sb.append(name).append(":").append(port).append("/").append(target);
		this.endpoint = sb.toString();
	}

	public void sendRequest() {
		// The endpoint is used once: it is cleared after the attempt, so a second call does
		// nothing until it is set again.
		if(!StringUtils.isNullOrEmpty(this.endpoint)) {
			HttpConnectionSettings setting = new HttpConnectionSettings();
			setting.setProperties("DetectThreadInterrupt=true");
			try {
				setting.open(this.endpoint);
			}
			catch(RuntimeCryptoException err) {
				// Only RuntimeCryptoException is caught; other failures propagate.
				ErrorLogger.log(err);
			}

			this.endpoint = null;
		}
	}
}
