package LorbeVel;

/**
 * SHOW [FULL | GLOBAL | SESSION] what [FROM | IN name [FROM | IN database]] [LIKE 'pattern' |
 * WHERE ...]. What is shown is one of KINDS, given by its index; the FROM names give the table
 * (for COLUMNS, FIELDS, INDEX, KEYS and CREATE TABLE) or else the database.
 */
final class ShowStatement extends Node {
	/** The SHOW forms the server answers, longest first where one begins another. */
	static final String[] KINDS = { "DATABASES", "SCHEMAS", "TABLE STATUS", "TABLES", "COLUMNS", "FIELDS",
			"INDEX", "KEYS", "VARIABLES", "STATUS", "PROCESSLIST", "COLLATION", "CHARACTER SET",
			"WARNINGS", "ERRORS", "ENGINES", "CREATE TABLE", "GRANTS", "PRIVILEGES" };

	/** SHOW PROCESSLIST, which lists the server's connections. */
	static final int PROCESSLIST = 10;

	private int kind = -1;
	private boolean full;
	private String scope;
	private String tableName;
	private String databaseName;
	private String pattern;

	private ShowStatement(BaseSqlTransformer context) {
		super(context);
	}

	public ShowStatement(Tokenizer tokenizer, BaseSqlTransformer context) throws Exception {
		super(context);
		tokenizer.consume("SHOW");

		Token token = tokenizer.getNextItem();
		if (token.is("FULL")) {
			full = true;
			tokenizer.next();
		} else if (token.is("GLOBAL") || token.is("SESSION")) {
			scope = token.text.toUpperCase();
			tokenizer.next();
		}

		for (int i = 0; i < KINDS.length && kind < 0; i++) {
			int position = tokenizer.getPosition();
			String[] words = KINDS[i].split(" ");
			int matched = 0;
			while (matched < words.length && tokenizer.getNextItem().is(words[matched])) {
				tokenizer.next();
				matched++;
			}
			if (matched == words.length) {
				kind = i;
			} else {
				tokenizer.setPosition(position);
			}
		}
		if (kind < 0) {
			token = tokenizer.getNextItem();
			throw tokenizer.getError(Messages2.localize("Unknown token {0} encountered during parsing at position {1}", token.text, tokenizer.getCount()));
		}

		boolean namesTable = kind >= 4 && kind <= 7 || KINDS[kind].equals("CREATE TABLE");
		if (KINDS[kind].equals("CREATE TABLE")) {
			tableName = tokenizer.next().text;
		}
		while (tokenizer.getNextItem().is("FROM") || tokenizer.getNextItem().is("IN")) {
			tokenizer.next();
			String name = tokenizer.next().text;
			if (namesTable && tableName == null) {
				tableName = name;
			} else {
				databaseName = name;
			}
		}

		token = tokenizer.getNextItem();
		if (token.is("LIKE")) {
			tokenizer.next();
			Token value = tokenizer.next();
			pattern = value.type == TokenType.Str ? value.value : value.text;
		} else if (token.is("WHERE")) {
			tokenizer.readRaw();
		}
	}

	/** The index in KINDS of what is shown. */
	public int getKind() {
		return kind;
	}

	public boolean isFull() {
		return full;
	}

	/** GLOBAL, SESSION, or null when none was named. */
	public String getScope() {
		return scope;
	}

	public String getTableName() {
		return tableName;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	/** The LIKE pattern, or null. */
	public String getPattern() {
		return pattern;
	}

	@Override
	public void execute(NodeVisitor2 visitor) throws Exception {
	}

	@Override
	public Object clone() {
		ShowStatement copy = new ShowStatement(getContext());
		copy.copyFrom(this);
		copy.kind = kind;
		copy.full = full;
		copy.scope = scope;
		copy.tableName = tableName;
		copy.databaseName = databaseName;
		copy.pattern = pattern;
		return copy;
	}
}
