package LorbeVel;

import java.util.Iterator;

/**
 * Parse tree node for a MERGE statement. The target table is held in schema and name, the USING
 * table in source, the ON clause in condition, and each WHEN clause becomes one entry in actions,
 * in source order.
 */
public class MergeStatement extends Node {

	private Expression source;
	private Condition condition;
	private ColumnList<ContextHolder> actions = new ColumnList<ContextHolder>();
	/**
	 * Standard constructor for the MERGE statement object.
	 * 
	 * @param parentNode The query tree.
	 */
	public MergeStatement( BaseSqlTransformer parentNode ) {

		super(parentNode);
	}

	/**
	 * Token constructor for the MERGE statement object.
	 * 
	 * @param tokenizer The tokenizer.
	 * @param parentNode The query tree.
	 */
	public MergeStatement( ConnectionWrapper3 tokenizer,
			BaseSqlTransformer parentNode ) throws Exception {

		super(parentNode);

		// An open tokenizer is reported as an empty statement, and nothing is consumed before the
		// error.
		if ( tokenizer.isOpen() ) {
			throw tokenizer.getError(
					Messages2.format(
							"Empty statement.",
							Boolean.valueOf(tokenizer.isOpen()) ));
		}

		// Skip the leading keyword
		tokenizer.getFirstItem();

		// Each setPath call is passed the keyword or symbol that the MERGE grammar expects next,
		// in order: INTO, USING, ON.
		tokenizer.setPath("INTO");

		SelectNode node = new SelectNode(context);
		TokenParser.parseTableReference(context, node, tokenizer);

		// The target comes from the INTO table reference. If the table is missing or has an empty
		// name, parsing stops with an error.
		name = node.getTargetName();
		schema = node.getTargetTable();
		if ( schema == null || StringUtils.isEmpty(schema.getName()) ) {
			throw tokenizer.getError(Messages2.format(
					"Expected table name but statement ended prematurely."));
		}

		tokenizer.setPath( "USING");

		// Get the name from the USING clause
		node = new SelectNode(context);
		TokenParser.parseTableReference(context, node, tokenizer);
		source = node.getTargetTable();

		if ( source == null || StringUtils.isEmpty(source.getName())) {
			throw tokenizer.getError(Messages2.format(
					"Expected table name but statement ended prematurely."));
		}

		// Get the tables from the USING clause
		ColumnList tables = node.getTableList();
		if ( tables != null && tables.size()>0 ) {
			getTables().addAll(tables);
		}

		tokenizer.setPath("ON");

		// The ON condition is parsed before any WHEN clause, so it has to come right after the
		// USING table.
		condition = parseCondition(tokenizer, this);

		// Parse the WHEN MATCHED and WHEN NOT MATCHED clauses
		parseActions(tokenizer);
	}

	public void setActions(ColumnList<ContextHolder> actions) {
		this.actions = actions;
	}

	/**
	 * Returns the source table of this MERGE statement.
	 *
	 * @return The source table of the MERGE statement.
	 */
	public Expression getSource() {

		return source;
	}

	public Condition getCondition() {

		return condition;
	}

	/**
	 * Returns the list of actions for this MERGE statement.
	 *
	 * @return The list of actions for this MERGE statement.
	 */
	public ColumnList<ContextHolder> getActions() {

		return actions;
	}

	@Override
	public void execute( NodeVisitor2 visitor ) throws Exception {

		// Visit order is target, source, condition, then each action's items. Update actions give
		// their SET items and insert actions their columns. Delete actions have no items and add
		// nothing.
		schema.accept(visitor);
		source.accept(visitor);
		condition.process(visitor);
		for ( ContextHolder action: actions ) {
			ColumnList items = null;
			if ( action instanceof MergeUpdateAction ) {
				items = ((MergeUpdateAction)action).getItems();
			} else if ( action instanceof MergeInsertAction ) {
				items = ((MergeInsertAction)action).getColumns();
			}
			if ( items != null ) {
				for ( Iterator i = items.iterator(); i.hasNext(); ) {
					Column column = (Column)i.next();
					column.accept(visitor);
				}
			}
		}
	}

	@Override
	public Object clone() {

		// The null parent is only a placeholder here. copyFrom then fills in every field from this
		// statement.
		MergeStatement s = new MergeStatement(null);
		s.copyFrom(this);
		return s;
	}

	@Override
	protected void copyFrom( AbstractDatabaseCatalog s ) {

		super.copyFrom(s);
		MergeStatement ms = (MergeStatement)s;

		// Source and condition are cloned, not shared. Actions are rebuilt by their context type,
		// and update and insert actions get cloned item lists.
		source = (Expression)ms.source.clone();
		condition = (Condition)ms.condition.clone();
		// Cloned actions are appended to this object's own list. On a new object created by
		// clone(), this keeps the original order.
		for ( ContextHolder action: ms.actions ) {
			ContextHolder clone = null;
			if ( action.getContext() == MergeActionType.MERGE_UPDATE ) {
				ColumnList items = ((MergeUpdateAction)action).getItems();
				clone = new MergeUpdateAction((ColumnList) items.clone());
			} else if ( action.getContext() == MergeActionType.MERGE_INSERT ) {
				ColumnList items = ((MergeInsertAction)action).getColumns();
				clone = new MergeInsertAction((ColumnList) items.clone());
			} else if ( action.getContext() == MergeActionType.MERGE_DELETE ) {
				clone = new MergeDeleteConfig();
			}
			actions.add(clone);
		}
	}

	@Override
	public Expression findSchema( String schema ) {

		// Lookup order is source alias, target alias, source name, target name, then the inherited
		// lookup. An alias wins over a name, and on equal matches the source wins over the target.
		Expression node = getSource();
		Expression schemaOrTable = getSchema();

		if ( StringUtils.isSameName(node.getAlias(), schema) ) {
			return node;
		} else if ( StringUtils.isSameName(schemaOrTable.getAlias(), schema) ) {
			return schemaOrTable;
		} else if ( StringUtils.isSameName(node.getName(), schema) ) {
			return node;
		} else if ( StringUtils.isSameName(schemaOrTable.getName(), schema) ) {
			return schemaOrTable;
		} else {
			return super.findSchema(schema);
		}
	}

	private void parseActions( ConnectionWrapper3 tokenizer ) throws Exception {

		// Runs until the end token. Each pass must begin at a WHEN MATCHED or WHEN NOT MATCHED
		// clause; anything else is a syntax error.
		while ( !tokenizer.getNextItem().isEnd() ) {
			// The lookahead restores the token position, so the three reads below consume WHEN
			// MATCHED THEN and the fourth read returns the action keyword.
			if ( isMatchedWhen(tokenizer) ) {
				// Eat WHEN MATCHED THEN and get next token
				tokenizer.getFirstItem();
				tokenizer.getFirstItem();
				tokenizer.getFirstItem();
				ColumnSet token = tokenizer.getFirstItem();

				if ( token.matches("DELETE") ) {
					actions.add(new MergeDeleteConfig());
				} else if ( token.matches("UPDATE") ) {
					// UPDATE must be followed by SET and one or more column = expression items.
					tokenizer.setPath( "SET");
					ColumnList updateClause = parseSetClause(tokenizer, this);
					actions.add(new MergeUpdateAction(updateClause));
				} else {
					throw tokenizer.getError(Messages2.format(
							"Syntax error near [{0}]", 
							Integer.valueOf(tokenizer.getCount())));
				}
			} else if ( isNotMatchedWhen(tokenizer) ) {
				// Eat WHEN NOT MATCHED THEN and get next token
				tokenizer.getFirstItem();
				// These four reads consume WHEN NOT MATCHED THEN. The action must then read INSERT
				// ( columns ) VALUES ( values ).
				tokenizer.getFirstItem();
				tokenizer.getFirstItem();
				tokenizer.getFirstItem();

				tokenizer.setPath("INSERT");

				tokenizer.setPath("(");

				ColumnList columns = TokenParser.parseColumnList(tokenizer, this);

				tokenizer.setPath(")");

				tokenizer.setPath("VALUES");

				tokenizer.setPath("(");

				// The values are written into the column list itself, so the insert action built
				// below holds both the names and the values.
				parseValues(tokenizer, columns, this);

				tokenizer.setPath(")");

				actions.add(new MergeInsertAction(columns));
			} else {
				throw tokenizer.getError(Messages2.format(
						"Syntax error near [{0}]", 
						Integer.valueOf(tokenizer.getCount())));
			}
		}
	}

	/**
	 * Creates and returns a new condition parsed from the current token of an SQL statement.
	 *
	 * @param tokenizer The tokenizer of the SQL statement.
	 * @param parentNode The statement node.
	 * @return The condition parsed from the current token of the SQL statement.
	 * @throws Exception If a parsing error occurs.
	 */
	private static Condition parseCondition( ConnectionWrapper3 tokenizer,
			AbstractDatabaseCatalog parentNode ) throws Exception {

		// Parse search predicate.
		Expression2 predicate = TokenParser.parseExpression(tokenizer, parentNode);

		// A constant FALSE becomes the shared FALSE predicate and a constant TRUE is kept as it
		// is. Any other non-predicate expression is wrapped as "expr IS TRUE", so the caller
		// always gets a predicate object.
		if ( predicate instanceof ColumnExpression &&
				predicate.getValue().getValueType() == ValueType.BOOLEAN ) {
			if ( !predicate.getValue().getBoolean(true) ) {
				predicate = ComparisonPredicate.FALSE_PREDICATE;
			}
		} else if ( !(predicate instanceof Condition)) {
			predicate = new ComparisonPredicate(predicate, ComparisonOperator.IS, "PREDICT TRUE", new ColumnExpression(DataValue.trueValue() ));
		}
		return (Condition)predicate;
	}

	private static ColumnList<Column> parseSetClause( ConnectionWrapper3 tokenizer,
			AbstractDatabaseCatalog parentNode ) throws Exception {

		// Each SET item is parsed as a comparison, and only "column = expression" is accepted. For
		// example, "SET a = 1, b = x" produces two ColumnRefs, each carrying its right-hand
		// expression.
		ColumnList clause = new ColumnList();
		do {
			ColumnSet token = tokenizer.getNextItem();
			Expression2 node = TokenParser.parseExpression(tokenizer,
					parentNode);
			if ( !(node instanceof ComparisonPredicate) || !(((ComparisonPredicate)node).getLeft() instanceof ColumnRef) ) {
				throw tokenizer.getError(Messages2.format(
						"Expected a column name or ','. Found '{0}' instead.",
						new Object[]{ token.text } ));
			}

			if ( ((ComparisonPredicate)node).getOperator() != ComparisonOperator.EQUAL ) {
				throw tokenizer.getError(Messages2.format(
						"Expected '=' but found '{0}'.",
						new Object[]{ ((ComparisonPredicate)node).getOperatorText() } ));
			}

			ColumnRef ref = (ColumnRef)((ComparisonPredicate)node).getLeft();
			node = ((ComparisonPredicate)node).getRight();

			clause.add(new ColumnRef(ref.getTableAlias(), ref.getColumnName(), node));

			// A comma means another item follows. Any other token ends the SET list and is left
			// unconsumed.
			if ( !tokenizer.getNextItem().matches(",") ) {
				break;
			}
			tokenizer.getFirstItem();
		} while ( true );

		return clause;
	}

	private static void parseValues( ConnectionWrapper3 tokenizer,
			ColumnList<Column> columns, AbstractDatabaseCatalog bNode ) throws Exception {

		int i = 0;
		do {
			// More values than columns is an error. Fewer values leaves the remaining columns
			// without a value.
			if ( i>=columns.size() ) {
				throw tokenizer.getError(Messages2.format(
						"VALUES clause does not match with columns list."));
			}

			Expression2 node = TokenParser.parseExpression(tokenizer,
					bNode);
			if ( !(node instanceof Expression2) ) {
				throw tokenizer.getError(Messages2.format(
						"Expected value but statement ended prematurely."));
			}

			if ( columns.size() > 0 ) {
				ColumnRef ref = (ColumnRef)columns.get(i);
				columns.set(i, new ColumnRef(ref.getTableAlias(), ref.getColumnName(),node));
			}
			i++;
			if ( !tokenizer.getNextItem().matches(",") ) {
				return;
			}
			tokenizer.getFirstItem();
		} while ( true );
	}

	private static boolean isMatchedWhen( ConnectionWrapper3 tokenizer ) throws Exception {

		if ( tokenizer != null && !tokenizer.isOpen() ) {
			// The position is saved and restored, so this check never consumes tokens, whatever
			// the result.
			int saved = tokenizer.getCount();
			boolean result = tokenizer.getFirstItem().matches("WHEN") &&
					tokenizer.getFirstItem().matches("MATCHED") &&
					tokenizer.getFirstItem().matches("THEN");
			tokenizer.setIndex(saved);
			return result;
		} else {
			return false;
		}
	}

	private static boolean isNotMatchedWhen( ConnectionWrapper3 tokenizer ) throws Exception {

		if ( tokenizer != null && !tokenizer.isOpen() ) {
			// Same lookahead as isMatchedWhen, but for the four-word form with NOT.
			int saved = tokenizer.getCount();
			boolean result = tokenizer.getFirstItem().matches("WHEN") &&
					tokenizer.getFirstItem().matches("NOT") &&
					tokenizer.getFirstItem().matches("MATCHED") &&
					tokenizer.getFirstItem().matches("THEN");
			tokenizer.setIndex(saved);
			return result;
		} else {
			return false;
		}
	}
}
