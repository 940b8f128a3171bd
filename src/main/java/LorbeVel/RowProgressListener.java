package LorbeVel;

/**
 * Receives the progress events of a batch run: the message type, the producer, the batch row, the
 * item and its file, the message class and text, the line range and the position.
 */
interface RowProgressListener {
	void onProgress(int msgType, String producerName, int batchRow, String itemName, String itemFileName,
			String msgClass, String msgText, int losLine, int eosLine, int position);
}
