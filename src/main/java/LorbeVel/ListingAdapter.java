package LorbeVel;

/**
 * The events of the Box component of a FileTransferHandler, passed on to that handler. While the
 * component is busy with a request, codes, statuses and transfer data are held back, as the other
 * provider holders do.
 */
class ListingAdapter extends DelegatingListener2 implements BatchVisitor {
	private BoxFileClient handler;

	ListingAdapter(FileTransferHandler host) {
		super(host);
	}

	void setHandler(BoxFileClient handler) {
		this.handler = handler;
	}

	@Override
	protected boolean isSuppressed() {
		return this.handler != null && !this.handler.isFinished();
	}
}
