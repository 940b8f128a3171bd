package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * The tokens of one SQL statement as the statement parsers read them through ConnectionWrapper3:
 * getNextItem looks at the next token, getFirstItem takes it, setPath and setName take it after
 * checking its text, and isOpen tells that every token is taken. Comments are left out. The
 * dialect's IdentifierEscaper gives the quote, parameter and operator characters (ConnectionBase
 * splits the text).
 */
class SqlTokenStream {
	private final String text;
	private final List<ColumnSet> tokens = new ArrayList<ColumnSet>();
	/** Offset in the text just past each token. */
	private final List<Integer> ends = new ArrayList<Integer>();
	/** Number of tokens taken. */
	private int position;
	private String name;

	SqlTokenStream(String data, IdentifierEscaper escaper) {
		this.text = data == null ? "" : data;
		ConnectionBase lexer = new ConnectionBase(this.text, escaper);
		int offset = 0;
		for (int i = 0; i < lexer.getCount(); i++) {
			ColumnSet token = lexer.getNextItem();
			int start = this.text.indexOf(token.text, offset);
			offset = start < 0 ? offset : start + token.text.length() + (token.quoted ? 1 : 0);
			if (token.type == TokenType.Comment) {
				continue;
			}
			int last = this.tokens.size() - 1;
			if (last >= 0 && token.type == TokenType.Parameter && token.text.startsWith("@")
					&& "@".equals(this.tokens.get(last).text) && this.ends.get(last) == start) {
				// "@@name" (a system variable) is split by the lexer into "@" and "@name".
				this.tokens.set(last, new ColumnSet(TokenType.Parameter, "@" + token.text));
				this.ends.set(last, offset);
				continue;
			}
			this.tokens.add(token);
			this.ends.add(offset);
		}
	}

	SqlTokenStream(String data) {
		this(data, IdentifierEscaper.DEFAULT);
	}

	/** Whether every token is taken. */
	public boolean isOpen() {
		return this.position >= this.tokens.size();
	}

	/** The next token, not taken; ColumnSet.NONE at the end. */
	public ColumnSet getNextItem() {
		return token(this.position);
	}

	/** The next count tokens, not taken; ColumnSet.NONE for those past the end. */
	public ColumnSet[] getItems(int count) {
		ColumnSet[] result = new ColumnSet[Math.max(count, 0)];
		for (int i = 0; i < result.length; i++) {
			result[i] = token(this.position + i);
		}
		return result;
	}

	/** Takes the next token and returns it; ColumnSet.NONE at the end. */
	public ColumnSet getFirstItem() {
		ColumnSet token = token(this.position);
		if (this.position < this.tokens.size()) {
			this.position++;
		}
		return token;
	}

	/** The last token of the statement. */
	public ColumnSet getLastItem() {
		return token(this.tokens.size() - 1);
	}

	/** The token taken last. */
	public ColumnSet getCurrentItem() {
		return token(this.position - 1);
	}

	/** A syntax error telling where reading stopped. */
	public Exception getError(String message) {
		ColumnSet next = getNextItem();
		if (next.isEnd()) {
			return new ParseException(message + " Unexpected end of statement.");
		}
		return new ParseException(message + " Near '" + next.text + "' at position " + getCount() + ".");
	}

	/** Takes the next token, which must be expected (case ignored). */
	public void setPath(String expected) throws Exception {
		if (!getNextItem().matches(expected)) {
			throw getError("Expected '" + expected + "'.");
		}
		getFirstItem();
	}

	/** Takes the next token, which must be the keyword; the keyword is kept as the name read last. */
	public void setName(String keyword) throws Exception {
		setPath(keyword);
		this.name = keyword;
	}

	public String getName() {
		return this.name;
	}

	/** The statement text. */
	public String getPath() {
		return this.text;
	}

	/** The offset in the text just past the tokens taken. */
	public int getCount() {
		return this.position == 0 ? 0 : this.ends.get(Math.min(this.position, this.ends.size()) - 1);
	}

	/** The number of tokens taken, for going back to it with setIndex. */
	public int getIndex() {
		return this.position;
	}

	public void setIndex(int index) {
		this.position = Math.max(0, Math.min(index, this.tokens.size()));
	}

	public void close() {
		this.position = this.tokens.size();
	}

	private ColumnSet token(int index) {
		return index >= 0 && index < this.tokens.size() ? this.tokens.get(index) : ColumnSet.NONE;
	}
}
