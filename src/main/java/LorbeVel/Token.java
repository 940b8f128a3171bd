package LorbeVel;

/**
 * A SQL token as the statement parsers read it: a ColumnSet with the tests the parsers use and the
 * punctuation tokens they compare against.
 */
public class Token extends ColumnSet {
	public static final Token OPEN_PAREN = new Token(TokenType.Open, "(");
	public static final Token CLOSE_PAREN = new Token(TokenType.Close, ")");
	public static final Token DOT = new Token(TokenType.Operator, ".");
	public static final Token TERMINATOR = new Token(null, ";");
	private static final Token END = new Token(null, "");

	public Token(TokenType type, String text, String value, boolean quoted) {
		super(type, text, value, quoted);
	}

	public Token(TokenType type, String text) {
		super(type, text);
	}

	/** The token t as a Token (t itself when it is one). */
	public static Token of(ColumnSet t) {
		if (t == null) {
			return END;
		}
		return t instanceof Token ? (Token) t : new Token(t.type, t.text, t.value, t.quoted);
	}

	/** The NULL keyword token. */
	public static Token nullValue() {
		return new Token(TokenType.Null, "NULL");
	}

	/** Whether the token's text is s (case is ignored). */
	public boolean is(String s) {
		return this.text.equalsIgnoreCase(s);
	}

	public boolean matches(Object o) {
		return o != null && matches(o.toString());
	}

	public boolean isEof() {
		return isEnd();
	}

	/** The end of the statement: ';' or the end of input. */
	public boolean isTerminator() {
		return isEnd() || ";".equals(this.text);
	}

	/** An identifier or keyword, or a system variable's name ("@@name", which the lexer gives as a parameter). */
	public boolean isWord() {
		return this.type == TokenType.Identifier || this.type == TokenType.Keyword || (this.type == TokenType.Parameter && this.text.startsWith("@@"));
	}

	/** A token that can begin an expression: a value, name, parameter, '(' or a sign. */
	public boolean isExpressionStart() {
		if (this.type == TokenType.Operator) {
			return "-".equals(this.text) || "+".equals(this.text);
		}
		return this.type != null && this.type != TokenType.Close && this.type != TokenType.Comment;
	}
}
