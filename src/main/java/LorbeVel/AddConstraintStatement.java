package LorbeVel;

/**
 * Table change of type ADD_CONSTRAINT: ALTER TABLE ... ADD [CONSTRAINT name] PRIMARY KEY (columns),
 * UNIQUE (columns), CHECK (condition) or FOREIGN KEY (columns) REFERENCES table [(columns)]. The
 * name is null when none was given.
 */
public class AddConstraintStatement extends UpdateTarget {
	private final Expression name;
	private final SessionContext constraint;

	public AddConstraintStatement(Expression name, SessionContext constraint) {
		super(TableChangeType.ADD_CONSTRAINT);
		this.name = name;
		this.constraint = constraint;
	}

	public AddConstraintStatement(SessionContext constraint) {
		this(null, constraint);
	}

	/** The constraint name that follows CONSTRAINT. */
	static Expression parseName(ConnectionWrapper3 tokens, BaseSqlTransformer context) throws Exception {
		return TokenParser.parseTableName(tokens, context);
	}

	/**
	 * The constraint the tokens start with, and its columns; a CHECK condition is read whole and
	 * names no columns of its own.
	 */
	static SessionContext parseConstraint(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner) throws Exception {
		ColumnSet token = tokens.getFirstItem();
		ConstraintType type;
		if (token.matches("PRIMARY")) {
			tokens.setPath("KEY");
			type = ConstraintType.PRIMARY_KEY;
		} else if (token.matches("UNIQUE")) {
			type = ConstraintType.UNIQUE;
		} else if (token.matches("CHECK")) {
			type = ConstraintType.CHECK;
		} else if (token.matches("FOREIGN")) {
			tokens.setPath("KEY");
			type = ConstraintType.FOREIGN_KEY;
		} else {
			throw tokens.getError(Messages2.get("Expected PRIMARY KEY, UNIQUE, CHECK or FOREIGN KEY near [{0}].", token.text));
		}

		ColumnList<Column> columns = new ColumnList<Column>();
		tokens.setPath("(");
		if (type == ConstraintType.CHECK)
			TokenParser.parseExpression(tokens, owner);
		else
			columns.addAll(TokenParser.parseColumnList(tokens, owner));
		tokens.setPath(")");

		if (type == ConstraintType.FOREIGN_KEY) {
			tokens.setPath("REFERENCES");
			TokenParser.parseTableName(tokens, owner.getContext());
			if (tokens.getNextItem().matches("(")) {
				tokens.getFirstItem();
				TokenParser.parseColumnList(tokens, owner);
				tokens.setPath(")");
			}
		}
		return new SalesforceTableSupport(type, columns);
	}
}
