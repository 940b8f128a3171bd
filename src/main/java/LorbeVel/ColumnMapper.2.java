package LorbeVel;

/// @cond hidden
class ColumnMapper {
	private int index;
	private BoundFunction transform;
	private EvalContext context;
	private Object[] args;

	public ColumnMapper(final int index, final String transformName, final ConfigSource session) throws Exception {
		this.args = new Object[1];
		transform = QueryUtils.isEmpty(transformName) ? null : this.resolve(session, transformName);
		this.index = index;
		if (transform != null) {
			this.context = new FunctionRuntime.CallContext(((ConnectionContext2) session).getEnvironment());
			this.args = new Object[1];
		}
	}

	private BoundFunction resolve(final ConfigSource session, final String name) throws Exception {
		final RowList v = new RowList();
		v.add(new Literal(ValueType.STRING, "any"));
		final AliasExpression f = new AliasExpression(name, v);
		return FunctionResolver.DEFAULT.resolve((Expression) f).bind(((ConnectionContext2) session).getEnvironment());
	}

	public int getIndex() {
		return this.index;
	}

	public Expression apply(final Expression e) throws Exception {
		final String s = e.getValue().asString("");
		Object result;
		if (transform.isBuiltIn()) {
			if (QueryUtils.equalsIgnoreCase(transform.getName(), "UPPER")) {
				result = (s == null) ? null : s.toUpperCase();
			}
			else {
				if (!QueryUtils.equalsIgnoreCase(transform.getName(), "LOWER")) {
					final RowList v = new RowList();
					v.add(e);
					return new AliasExpression(transform.getName(), v);
				}
				result = (s == null) ? null : s.toLowerCase();
			}
		}
		else {
			args[0] = s;
			result = transform.invoke(context, args);
		}
		return (result instanceof String) ? new Literal(new TypedValue(ValueType.STRING, (String) result))
				: e;
	}

	public boolean isMapped() {
		return transform != null;
	}

	public String getTransformName() {
		return (transform != null) ? transform.getName() : "";
	}
}
/// @endcond
