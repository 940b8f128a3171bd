package LorbeVel;

/**
 * Callback interface for request notifications.
 */
public interface Listener extends BaseCallback {

	/**
	 * totalCount arrives as a String while curCount is an int.
	 */
	void onMessage(String name, int curCount, String totalCount);

	void onRecord(String ctype, String etag, boolean is_rowstart, long rowOffset, String cname);

	void onStatus(int resultsType, String resultsFormat);

	void onClose(int actCount);

	void onData(int contentType, long numBytes, int offset, byte[] contentBuffer);

	void onOpen(int contentType);

	void onHeader(int type, String etag);

}
