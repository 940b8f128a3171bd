package LorbeVel;

/**
 * DROP DATABASE or DROP USER [IF EXISTS] name (a user may be given as name@host). The parser has
 * taken DROP; the statement is audited, not run.
 */
final class DropStatement extends Node {
	private DropStatement() {
		super(null);
	}

	public DropStatement(Tokenizer tokenizer) throws Exception {
		super(null);
		boolean user = tokenizer.next().is("USER");

		Token token = tokenizer.next();
		if (token.is("IF")) {
			tokenizer.consume("EXISTS");
			token = tokenizer.next();
		}
		if (token.isInvalid()) {
			throw tokenizer.getError(Messages2.localize("Unknown token {0} encountered during parsing at position {1}", token.text, tokenizer.getCount()));
		}
		setName(token.type == TokenType.Str ? token.value : token.text);

		// the host part of user@host
		if (user && tokenizer.getNextItem().text.equals("@")) {
			tokenizer.next();
			tokenizer.next();
		}
	}

	@Override
	public void execute(NodeVisitor2 visitor) throws Exception {
	}

	@Override
	public Object clone() {
		DropStatement copy = new DropStatement();
		copy.copyFrom(this);
		return copy;
	}
}
