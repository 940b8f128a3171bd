package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the text of a SQL statement into tokens (names, keywords, literals, parameters,
 * operators and comments) and walks them by position. The identifier escaper gives the quote,
 * parameter-marker and operator characters of the dialect.
 */
public class ConnectionBase {
	private static final String[] KEYWORDS = { "SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "IN", "IS", "LIKE",
			"BETWEEN", "INSERT", "INTO", "VALUES", "UPDATE", "SET", "DELETE", "CREATE", "DROP", "ALTER", "TABLE",
			"VIEW", "AS", "ON", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS", "GROUP", "ORDER", "BY",
			"HAVING", "LIMIT", "OFFSET", "UNION", "ALL", "DISTINCT", "CASE", "WHEN", "THEN", "ELSE", "END", "EXEC",
			"EXECUTE", "CALL", "UPSERT", "MERGE", "USING", "WITH", "TOP", "ASC", "DESC" };

	private IdentifierEscaper escaper = IdentifierEscaper.DEFAULT;
	private String name;
	private String path;
	private List<ColumnSet> items = new ArrayList<ColumnSet>();
	private int index = -1;
	private boolean open = true;

	public ConnectionBase() {
	}

	/**
	 * Tokenizes the given statement text with the default escaper.
	 */
	public ConnectionBase(String data) {
		this(data, IdentifierEscaper.DEFAULT);
	}

	public ConnectionBase(String data, IdentifierEscaper escaper) {
		if (escaper != null)
			this.escaper = escaper;
		setPath(data);
	}

	/**
	 * A new, empty instance of the same kind.
	 */
	public ConnectionBase createInstance() {
		return new ConnectionBase();
	}

	public boolean isOpen() {
		return open;
	}

	public void close() {
		open = false;
		items.clear();
		index = -1;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The statement text being read.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Sets the statement text and tokenizes it; reading starts again before the first token.
	 */
	public void setPath(String data) {
		this.path = data;
		this.items = tokenize(data == null ? "" : data);
		this.index = -1;
		this.open = true;
	}

	/**
	 * Number of tokens in the statement.
	 */
	public int getCount() {
		return items.size();
	}

	/**
	 * Position of the current token, -1 before the first one.
	 */
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = Math.max(-1, Math.min(index, items.size()));
	}

	/**
	 * The token at the current position, or ColumnSet.NONE outside the statement.
	 */
	public ColumnSet getCurrentItem() {
		return index >= 0 && index < items.size() ? items.get(index) : ColumnSet.NONE;
	}

	/**
	 * Moves to the next token and returns it; ColumnSet.NONE at the end of the statement.
	 */
	public ColumnSet getNextItem() {
		if (index < items.size())
			index++;
		return getCurrentItem();
	}

	/**
	 * Reads up to count tokens; fewer are returned at the end of the statement.
	 */
	public ColumnSet[] getItems(int count) {
		List<ColumnSet> result = new ArrayList<ColumnSet>();
		for (int i = 0; i < count; i++) {
			ColumnSet item = getNextItem();
			if (item.isEnd())
				break;
			result.add(item);
		}
		return result.toArray(new ColumnSet[0]);
	}

	public ColumnSet getFirstItem() {
		return items.isEmpty() ? ColumnSet.NONE : items.get(0);
	}

	public ColumnSet getLastItem() {
		return items.isEmpty() ? ColumnSet.NONE : items.get(items.size() - 1);
	}

	/**
	 * A syntax error with the given message, telling the token where reading stopped.
	 */
	public Exception getError(String message) {
		ColumnSet current = getCurrentItem();
		if (current.isEnd())
			return new Exception(message + " Unexpected end of statement.");
		return new Exception(message + " Near '" + current.text + "' (token " + (index + 1) + ").");
	}

	/**
	 * Writes a value as a SQL literal: NULL, a number or boolean as is, anything else as a quoted
	 * string with embedded quotes doubled.
	 */
	public static String formatKey(DataValue value, SqlDialect dialect) {
		Object raw = value == null ? null : value.getRawValue();
		if (raw == null)
			return "NULL";
		if (raw instanceof Number || raw instanceof Boolean)
			return raw.toString();
		return "'" + raw.toString().replace("'", "''") + "'";
	}

	private List<ColumnSet> tokenize(String sql) {
		List<ColumnSet> tokens = new ArrayList<ColumnSet>();
		String quotes = new String(escaper.getQuoteChars());
		String operators = escaper.getOperatorChars();
		String[] markers = escaper.getPrefixMarkers();
		int n = sql.length();
		int i = 0;
		while (i < n) {
			char c = sql.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
				int end = sql.indexOf('\n', i);
				end = end < 0 ? n : end;
				tokens.add(new ColumnSet(TokenType.Comment, sql.substring(i, end)));
				i = end;
			} else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
				int end = sql.indexOf("*/", i + 2);
				end = end < 0 ? n : end + 2;
				tokens.add(new ColumnSet(TokenType.Comment, sql.substring(i, end)));
				i = end;
			} else if (c == '(') {
				tokens.add(ColumnSet.OPEN_PAREN);
				i++;
			} else if (c == ')') {
				tokens.add(ColumnSet.CLOSE_PAREN);
				i++;
			} else if (c == ';') {
				tokens.add(ColumnSet.END_OF_STATEMENT);
				i++;
			} else if (c == '\'') {
				int end = readQuoted(sql, i, '\'', '\'');
				String text = unquote(sql.substring(i, end), '\'', '\'');
				tokens.add(new ColumnSet(TokenType.Str, text, text, true));
				i = end;
			} else if (c == '"' || c == '`' || c == '[' || (c != '\\' && quotes.indexOf(c) >= 0)) {
				char close = c == '[' ? ']' : c;
				int end = readQuoted(sql, i, c, close);
				String text = unquote(sql.substring(i, end), c, close);
				tokens.add(new ColumnSet(TokenType.Identifier, text, text, true));
				i = end;
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
				int end = i + 1;
				while (end < n && (Character.isDigit(sql.charAt(end)) || sql.charAt(end) == '.'
						|| ((sql.charAt(end) == 'e' || sql.charAt(end) == 'E') && end + 1 < n
								&& (Character.isDigit(sql.charAt(end + 1)) || sql.charAt(end + 1) == '-' || sql.charAt(end + 1) == '+'))
						|| ((sql.charAt(end) == '-' || sql.charAt(end) == '+') && (sql.charAt(end - 1) == 'e' || sql.charAt(end - 1) == 'E'))))
					end++;
				tokens.add(new ColumnSet(TokenType.Number, sql.substring(i, end)));
				i = end;
			} else if (startsWithMarker(sql, i, markers) != null) {
				String marker = startsWithMarker(sql, i, markers);
				int end = i + marker.length();
				while (end < n && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_'))
					end++;
				tokens.add(new ColumnSet(TokenType.Parameter, sql.substring(i, end)));
				i = end;
			} else if (Character.isLetter(c) || c == '_' || c == '#' || c == '$') {
				int end = i + 1;
				while (end < n && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_'
						|| sql.charAt(end) == '#' || sql.charAt(end) == '$'))
					end++;
				String word = sql.substring(i, end);
				tokens.add(new ColumnSet(wordType(word), word));
				i = end;
			} else if (operators.indexOf(c) >= 0) {
				int end = i + 1;
				while (end < n && operators.indexOf(sql.charAt(end)) >= 0 && sql.charAt(end) != ','
						&& c != ',' && !(sql.charAt(end) == '-' && end + 1 < n && sql.charAt(end + 1) == '-'))
					end++;
				tokens.add(new ColumnSet(TokenType.Operator, sql.substring(i, end)));
				i = end;
			} else {
				tokens.add(new ColumnSet(TokenType.Operator, String.valueOf(c)));
				i++;
			}
		}
		return tokens;
	}

	private static String startsWithMarker(String sql, int i, String[] markers) {
		for (String marker : markers) {
			if (marker.length() > 0 && sql.startsWith(marker, i))
				return marker;
		}
		return null;
	}

	private static TokenType wordType(String word) {
		if (word.equalsIgnoreCase("NULL"))
			return TokenType.Null;
		if (word.equalsIgnoreCase("TRUE") || word.equalsIgnoreCase("FALSE"))
			return TokenType.Bool;
		for (String keyword : KEYWORDS) {
			if (keyword.equalsIgnoreCase(word))
				return TokenType.Keyword;
		}
		return TokenType.Identifier;
	}

	/**
	 * End of a quoted token starting at start; a doubled closing quote stays inside the token.
	 */
	private static int readQuoted(String sql, int start, char open, char close) {
		int i = start + 1;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			if (c == close) {
				if (i + 1 < sql.length() && sql.charAt(i + 1) == close && open == close) {
					i += 2;
					continue;
				}
				return i + 1;
			}
			i++;
		}
		return sql.length();
	}

	private static String unquote(String text, char open, char close) {
		if (text.length() >= 2 && text.charAt(0) == open && text.charAt(text.length() - 1) == close)
			text = text.substring(1, text.length() - 1);
		return text.replace(String.valueOf(close) + close, String.valueOf(close));
	}
}
