package LorbeVel;

import java.util.ArrayList;

/**
 * SET with a comma-separated list of assignments. Each has a scope ("GLOBAL", "SESSION", "@" for
 * a user variable, or null when none is named), a name and a value. NAMES charset [COLLATE c]
 * gives the value "charset.c"; CHARACTER SET and TRANSACTION take the rest of their item as the
 * value. A value of one token is kept as its text; a longer expression is kept parsed.
 */
final class SetStatement extends Node {
	private ArrayList<String> scopes = new ArrayList<String>();
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<Object> values = new ArrayList<Object>();

	private SetStatement(BaseSqlTransformer context) {
		super(context);
	}

	public SetStatement(Tokenizer tokenizer, BaseSqlTransformer context) throws Exception {
		super(context);
		tokenizer.consume("SET");

		while (true) {
			Token token = tokenizer.next();
			String scope = null;
			String name;
			Object value;

			if (token.is("NAMES")) {
				name = "NAMES";
				String charset = valueText(tokenizer.next());
				if (tokenizer.getNextItem().is("COLLATE")) {
					tokenizer.next();
					charset = charset + "." + valueText(tokenizer.next());
				}
				value = charset;
			} else if (token.is("CHARACTER") && tokenizer.getNextItem().is("SET")) {
				tokenizer.next();
				name = "CHARACTER SET";
				value = valueText(tokenizer.next());
			} else if (token.is("TRANSACTION")) {
				name = "TRANSACTION";
				value = restOfItem(tokenizer);
			} else {
				if (token.is("GLOBAL") || token.is("SESSION") || token.is("LOCAL")) {
					scope = token.is("GLOBAL") ? "GLOBAL" : "SESSION";
					token = tokenizer.next();
				}
				String text = token.text;
				if (token.is("@@GLOBAL") || token.is("@@SESSION") || token.is("@@LOCAL")) {
					scope = token.is("@@GLOBAL") ? "GLOBAL" : "SESSION";
					tokenizer.consume(Token.DOT.text);
					name = tokenizer.next().text;
				} else if (text.startsWith("@@")) {
					name = text.substring(2);
				} else if (text.startsWith("@")) {
					scope = "@";
					name = text.substring(1);
				} else {
					name = text;
				}

				Token assign = tokenizer.next();
				if (!assign.text.equals("=") && !assign.text.equals(":=")) {
					throw tokenizer.getError(Messages2.localize("Unknown token {0} encountered during parsing at position {1}", assign.text, tokenizer.getCount()));
				}

				int position = tokenizer.getPosition();
				Token single = tokenizer.next();
				if (endsItem(tokenizer.getNextItem())) {
					value = single.type == TokenType.Null ? "NULL" : valueText(single);
				} else {
					tokenizer.setPosition(position);
					value = TokenParser.parseExpression(tokenizer, this);
				}
			}

			scopes.add(scope);
			names.add(name);
			values.add(value);

			if (!tokenizer.getNextItem().text.equals(",")) {
				break;
			}
			tokenizer.next();
		}
	}

	private static boolean endsItem(Token token) {
		return token.isTerminator() || token.text.equals(",");
	}

	private static String valueText(Token token) {
		return token.type == TokenType.Str ? token.value : token.text;
	}

	/** The words up to the next ',' or the end of the statement, separated by spaces. */
	private static String restOfItem(Tokenizer tokenizer) throws Exception {
		StringBuilder text = new StringBuilder();
		while (!endsItem(tokenizer.getNextItem())) {
			if (text.length() > 0) {
				text.append(' ');
			}
			text.append(tokenizer.next().text);
		}
		return text.toString();
	}

	public int getCount() {
		return names.size();
	}

	public String getScope(int index) {
		return scopes.get(index);
	}

	public String getName(int index) {
		return names.get(index);
	}

	public Object getValue(int index) {
		return values.get(index);
	}

	@Override
	public void execute(NodeVisitor2 visitor) throws Exception {
	}

	@Override
	public Object clone() {
		SetStatement copy = new SetStatement(getContext());
		copy.copyFrom(this);
		copy.scopes = new ArrayList<String>(scopes);
		copy.names = new ArrayList<String>(names);
		copy.values = new ArrayList<Object>(values);
		return copy;
	}
}
