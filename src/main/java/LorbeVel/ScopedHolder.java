package LorbeVel;

/**
 * The events of the HttpComponent-based component behind providers 0, 9, 10, 11, 12 and 13 of a
 * FileTransferHandler, passed on to that handler. While the component is busy with a request,
 * codes, statuses and transfer data are held back, as the other provider holders do.
 */
class ScopedHolder extends DelegatingListener2 {
	private HttpComponent handler;

	ScopedHolder(FileTransferHandler host) {
		super(host);
	}

	void setHandler(HttpComponent handler) {
		this.handler = handler;
	}

	@Override
	protected boolean isSuppressed() {
		return this.handler != null && !this.handler.isFinished();
	}
}
