package LorbeVel;

/**
 * The token stream of a SQL statement as the statement parsers read it, on top of ConnectionWrapper3:
 * getNextItem looks at the next token, getFirstItem takes it, and setPath takes it after checking its
 * text. Also splits plain text into parts (setInput, hasMoreTokens, nextToken).
 */
public class Tokenizer extends ConnectionWrapper3 {
	private String[] parts = new String[0];
	private int partIndex;
	private boolean includeEmpty;

	public Tokenizer() {
		super("");
	}

	public Tokenizer(String sql) {
		super(sql);
	}

	// ---- SQL tokens ----

	/** The next token, not yet taken. */
	@Override
	public Token getNextItem() throws Exception {
		return Token.of(super.getNextItem());
	}

	public Token peek() throws Exception {
		return getNextItem();
	}

	/** Takes the next token and returns it. */
	public Token next() throws Exception {
		Token t = getNextItem();
		getFirstItem();
		return t;
	}

	/** Whether every token has been taken. */
	public boolean atEnd() {
		return isOpen();
	}

	/** Takes the next token, which must be text; throws the tokenizer's error when it is not. */
	public void consume(String text) throws Exception {
		setPath(text);
	}

	public void expect(String text) throws Exception {
		setPath(text);
	}

	public void expectKeyword(String keyword) throws Exception {
		setPath(keyword);
	}

	public void expectSymbol(String symbol) throws Exception {
		setPath(symbol);
	}

	/** The position of the reader in the token list. */
	public int getPosition() throws Exception {
		return getIndex();
	}

	public void setPosition(int position) {
		setIndex(position);
	}

	/**
	 * Takes the rest of the statement as written (up to a final ';') as one string token; at the end
	 * of the statement the end token is returned.
	 */
	public Token readRaw() throws Exception {
		String sql = getPath() == null ? "" : getPath();
		int start = Math.min(getCount(), sql.length());
		String rest = sql.substring(start);
		String trimmed = rest.trim();
		if (trimmed.endsWith(";")) {
			trimmed = trimmed.substring(0, trimmed.length() - 1).trim();
		}
		if (trimmed.length() == 0) {
			return Token.of(ColumnSet.NONE);
		}
		while (!atEnd()) {
			Token t = getNextItem();
			if (t.isEnd() || ";".equals(t.text)) {
				break;
			}
			getFirstItem();
		}
		return new Token(TokenType.Str, trimmed, trimmed, false);
	}

	// ---- splitting plain text ----

	/** Sets the text to split and the separator between its parts. */
	public void setInput(String text, String separator) {
		this.parts = StringUtils.split(text, false, separator, false);
		this.partIndex = 0;
		skipEmpty();
	}

	/** Whether empty parts are returned (by default they are skipped). */
	public void setIncludeEmpty(boolean includeEmpty) {
		this.includeEmpty = includeEmpty;
		skipEmpty();
	}

	private void skipEmpty() {
		while (!includeEmpty && partIndex < parts.length && parts[partIndex].trim().length() == 0) {
			partIndex++;
		}
	}

	public boolean hasMoreTokens() {
		return partIndex < parts.length;
	}

	/** The next part as written. */
	public String nextRaw() {
		if (partIndex >= parts.length) {
			return null;
		}
		String p = parts[partIndex++];
		skipEmpty();
		return p;
	}

	/** The next part, trimmed. */
	public String nextToken() {
		String p = nextRaw();
		return p == null ? null : p.trim();
	}

	/** Splits s at sep; trim trims the parts and removeEmpty drops empty ones. */
	public static String[] split(String s, String sep, boolean trim, boolean removeEmpty) {
		return StringUtils.split(s, trim, sep, removeEmpty);
	}
}
