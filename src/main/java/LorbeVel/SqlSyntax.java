package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the pieces of DDL the SQL dialects share: identifiers, column types with their
 * arguments, and function calls.
 */
final class SqlSyntax {
	private SqlSyntax() {
	}

	/**
	 * The type with its arguments: TYPE, TYPE(a) or TYPE(a,b); empty arguments are left out.
	 */
	static String formatType(String type, String first, String second) {
		StringBuilder text = new StringBuilder(type == null ? "" : type);
		if (!StringUtils.isNullOrEmpty(first)) {
			text.append('(').append(first);
			if (!StringUtils.isNullOrEmpty(second)) {
				text.append(',').append(second);
			}
			text.append(')');
		}
		return text.toString();
	}

	/**
	 * The identifier a token names: the text inside the quotes of a quoted token, else the token.
	 */
	static String toIdentifier(ColumnSet token, BaseSqlTransformer dialect) throws Exception {
		if (token == null || token.isEnd()) {
			throw new ODataException("SqlSyntax", "Expected an identifier but the statement ended prematurely.");
		}
		return token.quoted ? token.value : token.text;
	}

	/**
	 * Reads a type name (of several words when typeNames lists such a name) and its arguments in
	 * parentheses. With typeNames, a name not in the list is an error.
	 */
	static NamedValues parseType(ConnectionWrapper3 tokens, String[] typeNames) throws Exception {
		ColumnSet token = tokens.getFirstItem();
		if (token == null || token.isEnd()) {
			throw tokens.getError("Expected a data type but the statement ended prematurely.");
		}
		String name = token.text;
		if (typeNames != null) {
			while (true) {
				ColumnSet next = tokens.getNextItem();
				if (next == null || next.isEnd() || next.quoted || !startsAnyName(typeNames, name + " " + next.text)) {
					break;
				}
				tokens.getFirstItem();
				name = name + " " + next.text;
			}
			if (!containsName(typeNames, name)) {
				throw tokens.getError("Unknown data type: " + name + ".");
			}
		}
		List<String> values = new ArrayList<String>();
		if (tokens.getNextItem().matches("(")) {
			tokens.getFirstItem();
			while (true) {
				ColumnSet value = tokens.getFirstItem();
				if (value == null || value.isEnd()) {
					throw tokens.getError("Expected ')' but the statement ended prematurely.");
				}
				if (value.matches(")")) {
					break;
				}
				if (!value.matches(",")) {
					values.add(value.text);
				}
			}
		}
		return new NamedValues(name, values.toArray(new String[values.size()]));
	}

	/**
	 * Reads a column definition: name, type with arguments (first argument into label, second into
	 * defaultValue), then PRIMARY KEY and NOT NULL when present, in that order.
	 */
	static ColumnDefinition parseColumnDef(ConnectionWrapper3 tokens, String[] typeNames, BaseSqlTransformer dialect) throws Exception {
		ColumnDefinition column = new ColumnDefinition();
		column.name = toIdentifier(tokens.getFirstItem(), dialect);
		NamedValues type = parseType(tokens, typeNames);
		column.sqlType = type.getName();
		if (type.getValues().length >= 1) {
			column.label = type.getValues()[0];
		}
		if (type.getValues().length >= 2) {
			column.defaultValue = type.getValues()[1];
		}
		if (tokens.getNextItem().matches("PRIMARY")) {
			tokens.getFirstItem();
			tokens.setPath("KEY");
			column.primaryKey = true;
		}
		if (tokens.getNextItem().matches("NOT")) {
			tokens.getFirstItem();
			tokens.setPath("NULL");
			column.nullable = false;
		}
		return column;
	}

	/**
	 * A function call with its arguments written by the given writer: NAME(arg, ...).
	 */
	static String formatExpression(AliasExpression function, ApiRequestContext writer) throws Exception {
		StringBuilder text = new StringBuilder(function.getFunctionName()).append('(');
		RowList<Expression2> arguments = function.getArguments();
		for (int i = 0; arguments != null && i < arguments.size(); i++)
			text.append(i > 0 ? ", " : "").append(writer.buildConditionSql(arguments.get(i)));
		return text.append(')').toString();
	}

	/**
	 * A function call with each argument written by the given writer: NAME(arg, ...).
	 */
	static String formatExpression(AliasExpression function, Database writer) throws Exception {
		StringBuilder text = new StringBuilder(function.getFunctionName()).append('(');
		RowList<Expression2> arguments = function.getArguments();
		for (int i = 0; arguments != null && i < arguments.size(); i++) {
			if (i > 0) {
				text.append(", ");
			}
			text.append(writer.toSql(arguments.get(i)));
		}
		return text.append(')').toString();
	}

	private static boolean containsName(String[] names, String name) {
		for (String n : names) {
			if (n.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private static boolean startsAnyName(String[] names, String prefix) {
		String upper = prefix.toUpperCase();
		for (String n : names) {
			if (n.toUpperCase().startsWith(upper)) {
				return true;
			}
		}
		return false;
	}
}
