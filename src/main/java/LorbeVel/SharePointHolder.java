package LorbeVel;

/**
 * The events of the SharePoint component of a FileTransferHandler, passed on to that handler.
 * While the component is busy with a request, codes, statuses and transfer data are held back, as
 * the other provider holders do.
 */
class SharePointHolder extends DelegatingListener2 {
	private SharePointSourceConfig handler;

	SharePointHolder(FileTransferHandler host) {
		super(host);
	}

	void setHandler(SharePointSourceConfig handler) {
		this.handler = handler;
	}

	@Override
	protected boolean isSuppressed() {
		return this.handler != null && !this.handler.isFinished();
	}
}
