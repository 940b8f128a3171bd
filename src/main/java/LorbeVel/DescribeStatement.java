package LorbeVel;

/**
 * DESCRIBE, DESC or EXPLAIN followed by a table name: the table's columns are answered. The
 * table is the statement's schema, so getName gives the table's name.
 */
final class DescribeStatement extends Node {
	private DescribeStatement(BaseSqlTransformer context) {
		super(context);
	}

	public DescribeStatement(Tokenizer tokenizer, BaseSqlTransformer context) throws Exception {
		super(context);
		// DESCRIBE, DESC or EXPLAIN
		tokenizer.next();
		setSchema(TokenParser.parseTableName(tokenizer, context));
	}

	@Override
	public void execute(NodeVisitor2 visitor) throws Exception {
	}

	@Override
	public Object clone() {
		DescribeStatement copy = new DescribeStatement(getContext());
		copy.copyFrom(this);
		return copy;
	}
}
