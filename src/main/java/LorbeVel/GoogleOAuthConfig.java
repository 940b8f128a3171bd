package LorbeVel;

import java.util.Vector;

/**
 * Connection whose events are forwarded to connectionInfo when it is a FlagsCallback, and
 * otherwise dropped.
 */
public class GoogleOAuthConfig extends BaseConnection<BucketEntry, ObjectEntry, PartEntry> {

	private Vector pendingItemsA = new Vector(), pendingItemsB = new Vector(), pendingItemsC = new Vector();

	private FlagsCallback listener = null;

	public GoogleOAuthConfig(Object connectionInfo, Object extraInfo) {
		super(connectionInfo, extraInfo, 0);

		if(connectionInfo instanceof FlagsCallback)
			listener = (FlagsCallback) connectionInfo;

		// The service provider is locked at construction.
		serviceProviderLocked = true;
	}

	@Override
	protected ObjectEntry newObjectEntry() {
		return new ObjectEntry();
	}

	@Override
	protected PartEntry newPartEntry() {
		return new PartEntry();
	}

	/**
	 * These lists are created lazily in case a field is null.
	 */
	@Override
	protected Vector bucketList() {
		if(pendingItemsA == null)
			pendingItemsA = new Vector();
		return pendingItemsA;
	}

	@Override
	protected Vector objectList() {
		if(pendingItemsB == null)
			pendingItemsB = new Vector();
		return pendingItemsB;
	}

	@Override
	protected Vector partList() {
		if(pendingItemsC == null)
			pendingItemsC = new Vector();
		return pendingItemsC;
	}

	@Override
	protected String getConfigValue(ParameterToken attr) throws ParseException {
		if(attr.nameEquals("GoogleProjectId"))
		{
			// A valueless attribute reads the setting. One with a value sets it and returns an
			// empty string.
			if(attr.isValueless())
				return getProjectId();

			setProjectId(attr.getValue());
		}
		else if(attr.nameEquals("OAuthAuthorization"))
		{
			if(attr.isValueless())
				return getAuthorization();

			setAuthorization(attr.getValue());
		}
		else
			return super.getConfigValue(attr);

		return "";
	}

	@Override
	public void onProgress(int start, int count, boolean[] flags) {
		if(listener != null)
			listener.onFlagsChanged(start, count, flags);
	}

	@Override
	public void fireMetadata(String comp, String message) {
		if(listener != null)
			listener.onDebug(comp, message);
	}

	@Override
	public void fireObject(String fileName, String url, String remoteDir,
			long size, String op, String status, String userData,
			String headerText, String userData2, boolean isError, boolean complete) {
		if(listener != null)
			listener.onTransfer(fileName, url, remoteDir, size, op, status, userData, headerText, userData2, isError, complete);
	}

	@Override
	public void firePart(int flags, String fileName, String message,
			long localFileTime, String status, String remoteDir, String userData) {
		if(listener != null)
			listener.onProgress(flags, fileName, message, localFileTime, status, remoteDir, userData);
	}

	@Override
	public void firePrefix(String fileName, String message) {
		if(listener != null)
			listener.onLog(fileName, message);
	}

}
