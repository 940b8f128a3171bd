package LorbeVel;

/**
 * Handles MySQL-only syntax before the base transformer and returns null when nothing matches.
 */
public final class MySqlStatementParser extends BaseSqlTransformer {
	private static MySqlStatementParser instance = null;
	
	/**
	 * The lazy singleton is not synchronized, so concurrent first calls may create separate
	 * instances.
	 */
	public static BaseSqlTransformer getInstance() {
		if (instance == null)
			instance = new MySqlStatementParser();
		
		return instance;
	}

	@Override
	public Expression2 transformInput(ConnectionWrapper3 input) throws Exception {
		// Sql hands its parsers a Tokenizer.
		Tokenizer toker = (Tokenizer) input;
		Token token = toker.getNextItem();
		String text = token.text;

		// A bare @@name defaults to GLOBAL scope. @@SESSION.name and @@GLOBAL.name take the scope
		// from the prefix.
		if (token.isWord() && text.startsWith("@@")) {
			toker.next();

			String type = "GLOBAL";
			String name;

			if (token.is("@@SESSION") || token.is("@@GLOBAL")) {
				type = text.substring(2);
				toker.consume(Token.DOT.text);
				name = toker.next().text;
			} else {
				name = text.substring(2);
			}

			ColumnList<Expression2> arguments = new ColumnList<Expression2>();
			arguments.add(new Literal(ValueType.STRING, name));
			arguments.add(new Literal(ValueType.STRING, type));

			return new FunctionExpression("MYSQL_SYSTEM_VARIABLE", token.text, arguments);
		} else if (token.is("POSITION") && token.type == TokenType.Identifier) {
			int position = toker.getPosition();
			Expression2 startWith, subString;

			ColumnList<Expression2> arguments = new ColumnList<Expression2>();

			toker.next();
			token = toker.getNextItem();
			if (token.type != TokenType.Open) {
				toker.setPosition(position);
				return null;
			}

			toker.next();

			token = toker.getNextItem();
			// Only a string or number literal is accepted as the substring.
			if (token.type == TokenType.Str) {
				subString = new Literal(ValueType.STRING, token.text);
			} else if (token.type == TokenType.Number) {
				subString = new Literal(ValueType.NUMBER, token.text);
			} else {
				toker.setPosition(position);
				return null;
			}
			arguments.add(subString);

			toker.next();
			token = toker.getNextItem();
			if (!token.is("IN") || token.type != TokenType.Identifier) {
				toker.setPosition(position);
				return null;
			}

			toker.next();

			startWith = TokenParser.parseExpression(toker, new SelectNode(MySqlStatementParser.getInstance()));
			arguments.add(startWith);

			token = toker.getNextItem();
			if (token.type != TokenType.Close) {
				toker.setPosition(position);
				return null;
			}

			toker.next();

			return new FunctionExpression(text, arguments);
		} 

		return null;
	}

	@Override
	public AbstractDatabaseCatalog transformRoot(ConnectionWrapper3 input) throws Exception {
		Tokenizer tokenizer = (Tokenizer) input;
		AbstractDatabaseCatalog statement = null;
		Token token = tokenizer.getNextItem();

		if (token.text.startsWith("@")) {
			statement = new UserVariableStatement(tokenizer, this);
		} else if (token.is("SHOW")) {
			statement = new ShowStatement(tokenizer, this);
		}
		// DESCRIBE statement|DESC statement|EXPLAIN statement
		else if (token.is("DESCRIBE") ||
				token.is("DESC") ||
				token.is("EXPLAIN")
				) {
			statement = new DescribeStatement(tokenizer, this);
		} else if (token.is("SET")) {
			statement = new SetStatement(tokenizer, this);
		} else if (token.is("USE")) {
			statement = new UseStatement(tokenizer, this);
		} else if (token.is("HELP")) {
			statement = new HelpStatement(tokenizer, this);
		} else if (token.is("CREATE")) {
			// Only CREATE USER and CREATE DATABASE are handled here. For anything else the
			// position is restored and null is returned.
			int position = tokenizer.getPosition();

			tokenizer.next();
			token = tokenizer.getNextItem();
			if (token.is("USER")) {
				tokenizer.setPosition(position);
				tokenizer.consume("CREATE");
				statement = new CreateUserStatement(tokenizer);
			} else if (token.is("DATABASE")) {
				tokenizer.setPosition(position);
				tokenizer.consume("CREATE");
				statement = new CreateDatabaseStatement(tokenizer);
			} else {
				tokenizer.setPosition(position);
			}
		} else if (token.is("DROP")) {
			int position = tokenizer.getPosition();

			tokenizer.next();
			token = tokenizer.getNextItem();
			if (token.is("DATABASE") || token.is("USER")) {
				tokenizer.setPosition(position);
				tokenizer.consume("DROP");
				statement = new DropStatement(tokenizer);
			} else {
				tokenizer.setPosition(position);
			}
		} else if (token.is("ALTER")) {
			int position = tokenizer.getPosition();

			tokenizer.next();
			token = tokenizer.getNextItem();
			if (token.is("DATABASE") || token.is("USER")) {
				tokenizer.setPosition(position);
				tokenizer.consume("ALTER");
				statement = new DatabaseOrUserStatement(tokenizer);
			} else {
				tokenizer.setPosition(position);
			}
		} else if (token.is("GRANT")) {
			tokenizer.next();
			statement = new GrantStatement(tokenizer);
		} else if (token.is("REVOKE")) {
			tokenizer.next();
			statement = new RevokeStatement(tokenizer);
		} else if (isCommentDirective(token)) {
			statement = new CommentDirectiveStatement(token.text);
		} else if (token.is("LOCK") || token.is("COMMIT") || token.is("ROLLBACK") || token.is("UNLOCK")) {
			tokenizer.next();
			statement = new TransactionStatement(tokenizer, this);
		} else if (token.is("BEGIN") || token.is("END")) {
			tokenizer.next();
			statement = new TransactionStatement(tokenizer, this);
		} else if (token.matches((Object) "START")) {
			// Skips START and the word after it, expected to be TRANSACTION.
			tokenizer.next();
			tokenizer.next();
			statement = new TransactionStatement(tokenizer, this);
		} else if (token.is("UPDATE")) {
			statement = new SubqueryTable(tokenizer, this);

			token = tokenizer.getNextItem();
			// LIMIT after UPDATE is rejected with an error.
			if (token.is("LIMIT")) {
				throw ErrorFactory2.wrap(new ErrorBuilder(MessageTemplates.get("The LIMIT clause for UPDATE is not supported.")));
			}
		} else if (token.is("DELETE")) {
			statement = new NestedQuery(tokenizer, this);

			token = tokenizer.getNextItem();
			// LIMIT after DELETE is rejected with an error.
			if (token.is("LIMIT")) {
				throw ErrorFactory2.wrap(new ErrorBuilder(MessageTemplates.get("The LIMIT clause for DELETE is not supported.")));
			}
		}

		return statement;
	}

	@Override
	public String printStatement(AbstractDatabaseCatalog statement) throws Exception {
		if (statement instanceof CreateDatabaseStatement) {
			CreateDatabaseBuilder createDatabaseBuilder = new CreateDatabaseBuilder();
			createDatabaseBuilder.setStatement(statement);
			return createDatabaseBuilder.build();
		}
		if (statement instanceof CreateUserStatement) {
			CreateUserBuilder createUserBuilder = new CreateUserBuilder();
			createUserBuilder.setStatement(statement);
			return createUserBuilder.build();
		}
		if (statement instanceof DatabaseOrUserStatement) {
			AlterStatementBuilder alterStatementBuilder = new AlterStatementBuilder();
			alterStatementBuilder.setStatement(statement);
			return alterStatementBuilder.build();
		}

		return super.printStatement(statement);
	}

	/**
	 * Comments starting with "!" are MySQL executable comment directives.
	 */
	private boolean isCommentDirective(Token token) {
		if (token.type == TokenType.Comment) {
			return token.text.startsWith("!");
		}

		return false;
	}

}
