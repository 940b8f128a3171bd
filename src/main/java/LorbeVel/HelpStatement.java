package LorbeVel;

/**
 * HELP 'topic': accepted and answered with OK; the server has no help tables.
 */
final class HelpStatement extends NoOpStatement {
	private HelpStatement(BaseSqlTransformer context, String text) {
		super(context, text);
	}

	public HelpStatement(Tokenizer tokenizer, BaseSqlTransformer context) throws Exception {
		super(tokenizer, context);
	}

	@Override
	public Object clone() {
		HelpStatement copy = new HelpStatement(getContext(), getText());
		copy.copyFrom(this);
		return copy;
	}
}
