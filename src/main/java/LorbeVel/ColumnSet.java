package LorbeVel;

/**
 * One token of a SQL statement as read by the statement tokenizer: its type, its text (for a
 * quoted token without the quotes), its value and whether it was quoted. The end of the input is
 * the token NONE.
 */
public class ColumnSet {
	public static final ColumnSet NONE = new ColumnSet(null, "", "", false);
	public static final ColumnSet OPEN_PAREN = new ColumnSet(TokenType.Open, "(", "(", false);
	public static final ColumnSet CLOSE_PAREN = new ColumnSet(TokenType.Close, ")", ")", false);
	public static final ColumnSet LIST_START = OPEN_PAREN;
	public static final ColumnSet LIST_END = CLOSE_PAREN;
	public static final ColumnSet END_OF_STATEMENT = new ColumnSet(null, ";", ";", false);

	public final TokenType type;
	public final String text;
	public final String value;
	public final boolean quoted;

	public ColumnSet(TokenType type, String text, String value, boolean quoted) {
		this.type = type;
		this.text = text;
		this.value = value;
		this.quoted = quoted;
	}

	public ColumnSet(TokenType type, String text) {
		this(type, text, text, false);
	}

	/** True for the end of the input. */
	public boolean isEnd() {
		return this.type == null && this.text.isEmpty();
	}

	/** True for a token that is neither the end of input nor of a known type. */
	public boolean isInvalid() {
		return this.type == null && !isEnd() && this != END_OF_STATEMENT && !";".equals(this.text);
	}

	/** Case-insensitive comparison of the unquoted token with the given text. */
	public boolean matches(String s) {
		return !this.quoted && this.text.equalsIgnoreCase(s);
	}

	/** Case-insensitive comparison of the token value (quoted or not) with the given text. */
	public boolean matchesText(String s) {
		return this.value != null && this.value.equalsIgnoreCase(s);
	}

	public boolean is(String text) {
		return matches(text);
	}

	public boolean isKeyword(String keyword) {
		return matches(keyword);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ColumnSet)) {
			return false;
		}
		ColumnSet t = (ColumnSet) o;
		return this.type == t.type && this.quoted == t.quoted && this.text.equalsIgnoreCase(t.text);
	}

	@Override
	public int hashCode() {
		return this.text.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return this.text;
	}
}
