package LorbeVel;

/**
 * REVOKE: read past and answered with OK; privileges are not changed through the protocol.
 */
final class RevokeStatement extends NoOpStatement {
	private RevokeStatement(BaseSqlTransformer context, String text) {
		super(context, text);
	}

	public RevokeStatement(Tokenizer tokenizer) throws Exception {
		super(tokenizer, null);
	}

	@Override
	public Object clone() {
		RevokeStatement copy = new RevokeStatement(getContext(), getText());
		copy.copyFrom(this);
		return copy;
	}
}
