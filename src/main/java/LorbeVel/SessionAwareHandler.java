package LorbeVel;

/**
 * Holder of the provider-2 component of a FileTransferHandler: it suppresses codes, statuses and
 * transfer data while that component (the session) is set and busy with a request.
 */
class SessionAwareHandler extends DelegatingListener2 implements BatchVisitor {

	private TaggedPair2 session;

	public SessionAwareHandler(FileTransferHandler handler) {
		super(handler);
	}

	public void setSession(TaggedPair2 session) {
		this.session = session;
	}

	@Override
	protected boolean isSuppressed() {
		// With no session set, nothing is suppressed.
		return session != null && !session.isFinished();
	}

}
