package LorbeVel;

/**
 * The kind of a SQL token. Some kinds have two names (NULL and Null, STRING and Str) that are the
 * same value.
 */
public final class TokenType {
	public static final TokenType Identifier = new TokenType("Identifier");
	public static final TokenType Keyword = new TokenType("Keyword");
	public static final TokenType Str = new TokenType("String");
	public static final TokenType STRING = Str;
	public static final TokenType Number = new TokenType("Number");
	public static final TokenType Bool = new TokenType("Bool");
	public static final TokenType Null = new TokenType("Null");
	public static final TokenType NULL = Null;
	public static final TokenType Parameter = new TokenType("Parameter");
	public static final TokenType Operator = new TokenType("Operator");
	public static final TokenType Open = new TokenType("Open");
	public static final TokenType Close = new TokenType("Close");
	public static final TokenType Comment = new TokenType("Comment");

	private final String name;

	private TokenType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
