package LorbeVel;

/**	
 * Simple implementation of RowProgressListener which simply counts the number of
 * progress events hit.
 */
class RowCountingListener implements RowProgressListener {
	
	/** The count. */
	private int count;
		
	/**
	 * Instantiates a new row counting listener.
	 */
	public RowCountingListener() {
		// Counts events of every message type; no filtering is done.
		count = 0;
	}
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onProgress(int msgType, String producerName, int batchRow, 
			String itemName, String itemFileName, String msgClass, String msgText, 
			int losLine, int eosLine, int position) {				
		count++;
	}
	
	/**
	 * Returns the number of progress events counted.
	 */
	public int getCount() {
		return count;
	}
}
