package LorbeVel;

public class BlobLinkBuilder extends AttributeFormatter implements Formatter {


	@Override
	public String formatValue(String name, String[] parameters) throws ConnectorException {
		String sasLink = "";
		//need 4 parameters, since I expect a mscs url with a blob and a shared key.
		if(parameters.length >= 4) {
			sasLink = "mscs://" + parameters[1] + ".blob.core.windows.net/" + parameters[2] + "/" + encodeBlobPath(parameters[3]) + "?SharedKey=" + StringUtils.urlEncode(parameters[0]);
			// A fifth parameter, if present, is added as the content type; any further parameters
			// are ignored.
			if(parameters.length > 4) {
				sasLink += "&contentType=" + StringUtils.urlEncode(parameters[4]);
			}
		} else {
			throw new ConnectorException("missingparameters", "You must provide at least a shared key, account, container, and blob name in order to retrieve a link.");
		}
		return sasLink;
	}

	static String encodeBlobPath(String blob) {
		try {
			return new java.net.URI(null, null, "/" + blob, null).getRawPath().substring(1);
		} catch (java.net.URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
