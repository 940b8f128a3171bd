package LorbeVel;

/**
 * GRANT: read past and answered with OK; privileges are not changed through the protocol.
 */
final class GrantStatement extends NoOpStatement {
	private GrantStatement(BaseSqlTransformer context, String text) {
		super(context, text);
	}

	public GrantStatement(Tokenizer tokenizer) throws Exception {
		super(tokenizer, null);
	}

	@Override
	public Object clone() {
		GrantStatement copy = new GrantStatement(getContext(), getText());
		copy.copyFrom(this);
		return copy;
	}
}
