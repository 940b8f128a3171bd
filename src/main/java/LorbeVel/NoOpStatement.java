package LorbeVel;

/**
 * A MySQL statement the server accepts and answers with OK without doing anything: HELP, a
 * comment directive, transaction control, GRANT and REVOKE. The parser reads the rest of the
 * statement as its text.
 */
abstract class NoOpStatement extends Node {
	private String text;

	protected NoOpStatement(BaseSqlTransformer context, String text) {
		super(context);
		this.text = text;
	}

	/** Takes the rest of the statement from the tokenizer as its text. */
	protected NoOpStatement(Tokenizer tokenizer, BaseSqlTransformer context) throws Exception {
		this(context, tokenizer.readRaw().text);
	}

	public String getText() {
		return text;
	}

	@Override
	public void execute(NodeVisitor2 visitor) throws Exception {
	}
}
