package LorbeVel;

import java.util.Vector;

/**
 * Processes the items of a custom data source.
 *
 */
class CustomDataHandler extends BatchWorker {
	private CustomDataListener handler;

	public CustomDataHandler(
		String messageLabel,
		String queueName,
		Vector queue,
		CustomDataListener h) {
		super(messageLabel, queueName, queue);
		String sourceName = queueName.substring("CUSTOM://".length());
		if (sourceName.length() == 0) {
			sourceName = "CData";
		}
		handler = h;
	}

	/**
	 * Processes one data item.
	 * @param type type of the data item.
	 * @param data the data item.
	 * @param fin flag indicating the data is the last one in the batch.
	 */
	@Override
	protected void processItem(int type, String data, boolean fin)
		throws Exception {
		// Items are dropped when no handler is set. The fin flag is not forwarded.
		if (handler != null) {
			handler.onItem(type, data);
		}
	}
	
	/**
	 * This method will be performed before any data is processed.
	 */
	@Override
	protected void onStart() throws Exception {
		// nothing to do
	}

	/**
	 * This method will be performed after all data is processed.
	 */
	@Override
	protected void onFinish() throws Exception {
		// nothing to do
	}
}
