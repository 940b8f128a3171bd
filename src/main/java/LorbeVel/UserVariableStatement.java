package LorbeVel;

/**
 * A statement that is only a variable: @name (a user variable, scope "@") or
 * @@[GLOBAL.|SESSION.]name (a system variable, GLOBAL when no scope is named).
 */
final class UserVariableStatement extends Node {
	private String scope;
	private String variableName;

	private UserVariableStatement(BaseSqlTransformer context) {
		super(context);
	}

	public UserVariableStatement(Tokenizer tokenizer, BaseSqlTransformer context) throws Exception {
		super(context);
		Token token = tokenizer.next();
		String text = token.text;

		if (text.startsWith("@@")) {
			scope = "GLOBAL";
			if (token.is("@@SESSION") || token.is("@@GLOBAL")) {
				scope = text.substring(2).toUpperCase();
				tokenizer.consume(Token.DOT.text);
				variableName = tokenizer.next().text;
			} else {
				variableName = text.substring(2);
			}
		} else {
			scope = "@";
			variableName = text.substring(1);
		}
	}

	public String getScope() {
		return scope;
	}

	public String getVariableName() {
		return variableName;
	}

	@Override
	public void execute(NodeVisitor2 visitor) throws Exception {
	}

	@Override
	public Object clone() {
		UserVariableStatement copy = new UserVariableStatement(getContext());
		copy.copyFrom(this);
		copy.scope = scope;
		copy.variableName = variableName;
		return copy;
	}
}
