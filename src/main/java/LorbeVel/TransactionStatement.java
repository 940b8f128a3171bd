package LorbeVel;

/**
 * LOCK/UNLOCK TABLES, BEGIN, END, START TRANSACTION, COMMIT and ROLLBACK: accepted and answered with OK, as the sessions run without transactions.
 */
final class TransactionStatement extends NoOpStatement {
	private TransactionStatement(BaseSqlTransformer context, String text) {
		super(context, text);
	}

	public TransactionStatement(Tokenizer tokenizer, BaseSqlTransformer context) throws Exception {
		super(tokenizer, context);
	}

	@Override
	public Object clone() {
		TransactionStatement copy = new TransactionStatement(getContext(), getText());
		copy.copyFrom(this);
		return copy;
	}
}
