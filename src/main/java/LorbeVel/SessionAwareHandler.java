package LorbeVel;

/**
 * Handler that suppresses its work when a session is set and not open.
 */
class SessionAwareHandler extends DelegatingListener2 implements SessionAware {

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
		return session != null && !session.isOpen();
	}

}
