package LorbeVel;

import java.util.Hashtable;

/**
 * A parsed statement handed to the execution layer together with its call type (1 for a query,
 * 4 for a procedure call), named parameters and the source and options it was issued with.
 */
public class QueryRef {
	private ExprParser statement;
	private final int type;
	private final Object source;
	private final Object options;
	private Hashtable<String, Object> params;
	private ParamList parameters;
	/** Who issued the query, when it was issued on someone's behalf. */
	private Object owner;
	/** Whether the statement goes to the source as written (a passthrough function). */
	private boolean raw;

	public QueryRef(Sql statement, int type) {
		this(statement, type, null, null);
	}

	public QueryRef(Sql statement, int type, Object source, Object options) {
		this.statement = toParser(statement);
		this.type = type;
		this.source = source;
		this.options = options;
	}

	/** A query issued from the given source (session, context or parameters). */
	public QueryRef(Sql statement, Object source, Object owner, Object options) {
		this(statement, AbstractStatement.QUERY, source, options);
		this.owner = owner;
	}

	public QueryRef(Sql statement, Hashtable<String, Object> params) {
		this(statement, AbstractStatement.QUERY, null, null);
		this.params = params;
	}

	public QueryRef(Sql statement, ParamList parameters) {
		this(statement, AbstractStatement.QUERY, null, null);
		this.parameters = parameters;
	}

	/** The statement as a parser statement; a plain statement is parsed again from its text or tree. */
	private static ExprParser toParser(Sql statement) {
		if (statement == null || statement instanceof ExprParser) {
			return (ExprParser) statement;
		}
		if (statement.getText() != null) {
			return new ExprParser(statement.getText(), statement.getContext(), statement.getQueryType());
		}
		return new ExprParser(statement.getStatement());
	}

	public ExprParser getStatement() {
		return this.statement;
	}

	public ExprParser getQuery() {
		return getStatement();
	}

	public ExprParser getParser() {
		return getStatement();
	}

	public ExprParser getBatch() {
		return getStatement();
	}

	public ExprParser getSql() {
		return getStatement();
	}

	public ExprParser getParsed() {
		return getStatement();
	}

	public void setParser(ExprParser statement) {
		this.statement = statement;
	}

	public void setStatement(ExprParser statement) {
		setParser(statement);
	}

	/** The call type: 1 for a query, 4 for a procedure call. */
	public int getType() {
		return this.type;
	}

	public int getCallType() {
		return getType();
	}

	public int getMode() {
		return getType();
	}

	public int getKind() {
		return getType();
	}

	/** The name of who issued the query; null when not known. */
	public String getOwner() {
		return owner == null ? null : owner.toString();
	}

	public Object getSource() {
		return this.source;
	}

	public Object getOptions() {
		return this.options;
	}

	/** Named values passed with the statement (e.g. SpName); null when there are none. */
	public Hashtable<String, Object> getParams() {
		return this.params;
	}

	public ParamList getParameters() {
		return this.parameters;
	}

	public void setParameters(ParamList parameters) {
		this.parameters = parameters;
	}

	public boolean isRaw() {
		return this.raw;
	}

	public void setRaw(boolean raw) {
		this.raw = raw;
	}
}
