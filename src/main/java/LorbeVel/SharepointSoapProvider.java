package LorbeVel;

import java.util.HashMap;

class SharepointSoapProvider extends StorageProvider {

	public static final SharepointSoapProvider INSTANCE = new SharepointSoapProvider();

	private SharepointSoapProvider() {
		super("sharepoint soap", "sp://", false, false, false, false);
	}

	@Override
	public HashMap<String,String> getMetadata(String path) throws ODataException {
		return RemotePaths.parseConnectionString(this, path);
	}

	@Override
	protected RequestHandler2 createStorage(DataSession s, HttpResponseHandler2 m) throws ODataException {
		return new RecursiveListing(new SharePointConnection(s, m), s);
	}

	@Override
	public void write(SchemaAccess access, ConfigSession s, Parameters op) throws ODataException {
		// StorageBaseURL falls back to the SharepointUrl property only when the operation has
		// none.
		if (StringUtils.isEmpty(op.getProperty("StorageBaseURL")) && !StringUtils.isEmpty(access.getProperty("SharepointUrl"))) {
			op.setProperty("StorageBaseURL", access.getProperty("SharepointUrl"));
		}
		// The edition is always forced, whatever the caller set.
		op.setProperty("sharepointedition", "SharePointOnPremise");
		// Base URL, user and password are all required. A case-insensitive NTLM scheme also copies
		// the base URL into SiteURL.
		if (!StringUtils.isEmpty(op.getProperty("StorageBaseURL")) && !StringUtils.isEmpty(op.getProperty("user")) && !StringUtils.isEmpty(op.getProperty("password"))) {
			if (StringUtils.equalsIgnoreCase(op.getProperty("authscheme"), "NTLM")) {
				op.setProperty("SiteURL", op.getProperty("StorageBaseURL"));
			}
		} else {
			throw ErrorFactory3.newRuntimeError("StorageBaseURL, User and Password are required to connect to Sharepoint SOAP service.");
		}
		PathUtils.validateStorageBaseUrl(op, "https://subdomain.sharepoint.com");
	}

}
