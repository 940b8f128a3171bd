package LorbeVel;

/**
 * CREATE USER [IF NOT EXISTS] name[@host] [IDENTIFIED BY 'password']. The parser has taken CREATE;
 * the host is read and dropped.
 */
final class CreateUserStatement extends Node {
	private String userName;
	private boolean ifNotExists;
	private String password;

	private CreateUserStatement() {
		super(null);
	}

	public CreateUserStatement(Tokenizer tokenizer) throws Exception {
		super(null);
		tokenizer.consume("USER");

		Token token = tokenizer.next();
		if (token.is("IF")) {
			tokenizer.consume("NOT");
			tokenizer.consume("EXISTS");
			token = tokenizer.next();
			this.ifNotExists = true;
		}
		if (token.isInvalid()) {
			throw tokenizer.getError(Messages2.localize("Unknown token {0} encountered during parsing at position {1}", token.text, tokenizer.getCount()));
		}
		this.userName = token.type == TokenType.Str ? token.value : token.text;

		// the host part of user@host
		if (tokenizer.getNextItem().text.equals("@")) {
			tokenizer.next();
			tokenizer.next();
		}

		if (tokenizer.getNextItem().is("IDENTIFIED")) {
			tokenizer.next();
			tokenizer.consume("BY");
			token = tokenizer.next();
			this.password = token.type == TokenType.Str ? token.value : token.text;
		}
	}

	public String getUserName() {
		return userName;
	}

	public boolean isIfNotExists() {
		return ifNotExists;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public void execute(NodeVisitor2 visitor) throws Exception {
	}

	@Override
	public Object clone() {
		CreateUserStatement copy = new CreateUserStatement();
		copy.copyFrom(this);
		copy.userName = userName;
		copy.ifNotExists = ifNotExists;
		copy.password = password;
		return copy;
	}
}
