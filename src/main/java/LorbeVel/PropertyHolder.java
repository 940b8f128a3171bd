package LorbeVel;

/**
 * The events of the OneDrive component of a FileTransferHandler, passed on to that handler. While
 * the component is busy with a request, codes, statuses and transfer data are held back, as the
 * other provider holders do.
 */
class PropertyHolder extends DelegatingListener2 {
	private OneDriveIndexProperty handler;

	PropertyHolder(FileTransferHandler host) {
		super(host);
	}

	void setHandler(OneDriveIndexProperty handler) {
		this.handler = handler;
	}

	@Override
	protected boolean isSuppressed() {
		return this.handler != null && !this.handler.isFinished();
	}
}
