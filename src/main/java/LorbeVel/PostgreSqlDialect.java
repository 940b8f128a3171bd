package LorbeVel;

public class PostgreSqlDialect extends BaseSqlTransformer {
    protected SqlDialect quoter = SqlDialect.POSTGRESQL;


    @Override
    public SqlDialect createContext() {
        return quoter;
    }

    @Override
    public AbstractDatabaseCatalog transformRoot(ConnectionWrapper3 input) throws Exception {
        ColumnSet ki = input.getNextItem();
		if (ki.type == TokenType.Identifier && ki.matches("COPY")) {
			input.getFirstItem();
			Expression table = TokenParser.parseTableName(input, this);
			String tableName = table.getName();
			if (StringUtils.isEmpty(tableName)) {
				throw input.getError(Messages2.localize("Expected table name but statement ended prematurely."));
			}
			table = Expression.builder(table.getPrefix(), table.getSuffix(), tableName).build();
			ColumnList columns = new ColumnList();
			if (input.getNextItem().matches("(")) {
				input.getFirstItem();
				// The commas between columns are skipped. The loop reads at least one column and
				// stops at ")".
				do {
					ki = input.getFirstItem();
					if (ki.matches(",")) {
						ki = input.getFirstItem();
					}
					columns.add(new ColumnRef(table, formatColumnName(ki)));
				} while (!input.getNextItem().matches(")"));
				input.getFirstItem();
			} else {
				columns.add(new WildcardMatcher2(table));
			}
			input.setPath("FROM");
			String query = input.getPath();
			int start = input.getCount();
			// the file name is the single-quoted literal that follows FROM
			StringBuilder fileName = new StringBuilder();
			// Scans the raw query text for the quoted file name. Quotes doubled inside the name
			// are not handled, and a missing quote is reported as an error.
			while (start < query.length() && query.charAt(start) != '\'') {
				start++;
			}
			start++;
			while (start < query.length() && query.charAt(start) != '\'') {
				fileName.append(query.charAt(start));
				start++;
			}
			if (start >= query.length()) {
				throw input.getError(Messages2.localize("Expected quoted file name after FROM."));
			}
			start++;
			input.setIndex(start);
			if (input.getNextItem().matches("WITH")) {
				input.getFirstItem();
			}
			// Everything after WITH is kept as raw option text, and the remaining tokens are
			// consumed.
			String remaining = query.substring(input.getCount());
			while (!input.isOpen()) {
				input.getFirstItem();
			}
			return new CopyStatement(table, columns, fileName.toString(), remaining, this);
		}
		return null;
    }

	private String formatColumnName(ColumnSet input) throws Exception {
		return !input.quoted ? input.text : "\"" + concatParts(input.text, "\"", "\"") + "\"";
	}

    @Override
    public String concatParts(String name, String leftBracket, String rightBracket) throws Exception {
        if(StringUtils.isEmpty(name)){
            return name;
        }
        if((leftBracket != null && 0 == leftBracket.length()) || (rightBracket != null && 0 == rightBracket.length())){
            return name;
        }
        char lq = '\"';
		char rq = '\"';
        if(null != leftBracket && null != rightBracket){
            lq = leftBracket.charAt(0);
			rq = rightBracket.charAt(0);
        }
		final StringBuilder buf = new StringBuilder();
		char c;
		for( int i = 0; i < name.length(); ++i )
		{
			c = name.charAt( i );
			if( c == rq ) buf.append( c );
			buf.append( c );
		}
		return( buf.toString() );
    }

	@Override
	public String printColumn(ColumnSet name) throws Exception {
		if (!name.quoted) {
			return name.text;
		} else {
			return formatColumnName(name);
		}
	}

    @Override
    public String printFrom(UpdateTarget input) throws Exception {
        if (input instanceof UpdateTarget) {
            UpdateTarget output = input;
            ColumnList columnList = output.getColumns();
            TableChangeType changeType = output.getChangeType();

            if (changeType == TableChangeType.ADD_COLUMN) {
                // Each ALTER TABLE action prints exactly one column, so any other count is
                // rejected.
                if (columnList.size() != 1) {
                    throw new ODataException("PostgreSqlDialect", "Add column action must have one column definition.");
                }
                StringBuffer buf = new StringBuffer();
                buf.append(" ADD COLUMN");
                buf.append(" ").append(printLimit((ColumnDefinition) columnList.get(0)));
                return buf.toString();
            }
            if (changeType == TableChangeType.ALTER_COLUMN) {
                if (columnList.size() != 1) {
                    throw new ODataException("PostgreSqlDialect", "Drop column action must have one column definition.");
                }
                StringBuffer buf = new StringBuffer();
                buf.append(" ALTER COLUMN");
                final ColumnDefinition column = (ColumnDefinition) columnList.get(0);
                buf.append(" ").append(quoter.quote(concatParts(column.name, "\"", "\"")));
                buf.append(" SET DATA TYPE ").append(SqlSyntax.formatType(column.sqlType, column.label, column.defaultValue));
                return buf.toString();
            }
            if (changeType == TableChangeType.DROP_COLUMN) {
                if (columnList.size() != 1) {
                    throw new ODataException("PostgreSqlDialect", "Drop column action must have one column definition.");
                }
                StringBuffer buf = new StringBuffer();
                buf.append(" DROP COLUMN");
                if (output.isIfExists()) {
                    buf.append(" IF EXISTS");
                }
                final ColumnDefinition column = (ColumnDefinition) columnList.get(0);
                buf.append(" ").append(quoter.quote(concatParts(column.name, "\"", "\"")));
                return buf.toString();
            }
            if (changeType == TableChangeType.RENAME_TABLE) {
                RenameTableStatement command = (RenameTableStatement) output;
                StringBuffer buf = new StringBuffer();
                buf.append(" RENAME TO");
                buf.append(" ").append(quoter.quote(concatParts(command.getTable().getName(), "\"", "\"")));
                return buf.toString();
            }
            if (changeType == TableChangeType.RENAME_COLUMN) {
                RenameColumnStatement command = (RenameColumnStatement) output;
                StringBuffer buf = new StringBuffer();
                buf.append(" RENAME COLUMN");
                buf.append(" ").append(quoter.quote(concatParts(command.getOldColumn().getName(), "\"", "\"")));
                buf.append(" TO ").append(quoter.quote(concatParts(command.getNewColumn().getName(), "\"", "\"")));
                return buf.toString();
            }
        }
        return super.printFrom(input);
    }

    @Override
    public UpdateTarget transformFrom(ConnectionWrapper3 input) throws Exception {
        ColumnSet ki = input.getNextItem();
        if (ki.matches("ADD")) {
            ColumnList columns = new ColumnList();
            input.getFirstItem();
            ColumnSet ki2 = input.getNextItem();
            if (ki2.matches("CONSTRAINT")) { 
                input.getFirstItem();
                Expression name = AddConstraintStatement.parseName(input, this);
                SessionContext constraint = AddConstraintStatement.parseConstraint(input, new DataStatement(this));
                return new AddConstraintStatement(name, constraint);
            }
            if (ki2.matches("PRIMARY") || ki2.matches("UNIQUE") || ki2.matches("CHECK")) {
                SessionContext constraint = AddConstraintStatement.parseConstraint(input, new DataStatement(this));
                return new AddConstraintStatement(constraint);
            }
            if (ki2.matches("COLUMN")) {
                input.getFirstItem();
            }
            columns.add(transformLimit(input));
            // Anything after ADD other than a constraint is parsed as a column definition, with
            // the COLUMN keyword optional.
            return new AddColumnStatement(columns, false, false);
        }
        if (ki.matches("ALTER")) {
            input.getFirstItem();
            ki = input.getFirstItem();
            if (ki.matches("COLUMN")) {
                ki = input.getFirstItem();
            }
            ColumnList columns = new ColumnList();
            ColumnDefinition column = new ColumnDefinition();
            column.name = SqlSyntax.toIdentifier(ki, this);
            ki = input.getNextItem();
            if (ki.matches("SET")) {
                input.getFirstItem();
                // SET must be followed by DATA TYPE. Anything else, such as SET DEFAULT, gives
                // null.
                if (!input.getNextItem().matches("DATA")) {
                    return null;
                }
                input.getFirstItem();
                ki = input.getNextItem();
            }
            if (ki.matches("TYPE")) {
                input.getFirstItem();
                NamedValues typeSpec = SqlSyntax.parseType(input, null);
                column.sqlType = typeSpec.getName();
                if (typeSpec.getValues().length >= 1) {
                    // Only the first type argument is kept as the size. A scale is not read.
                    column.label = typeSpec.getValues()[0];
                }
                columns.add(column);
                return new AlterColumnStatement(columns);
            }
            return null;
        }
        if (ki.matches("DROP")) {
            input.getFirstItem();
            ki = input.getFirstItem();
            if (ki.matches("COLUMN")) {
                ki = input.getFirstItem();
            }
            boolean ifExists = false;
            if (ki.matches("IF")) {
                input.setPath("EXISTS");
                ki = input.getFirstItem();
                ifExists = true;
            }
            ColumnList columns = new ColumnList();
            ColumnDefinition column = new ColumnDefinition();
            column.name = SqlSyntax.toIdentifier(ki, this);
            columns.add(column);
            return new DropColumnStatement(columns, ifExists);
        }
        if (ki.matches("RENAME")) {
            input.getFirstItem();
            // RENAME TO renames the table. Otherwise it is RENAME [COLUMN] old TO new.
            if (input.getNextItem().matches("TO")) {
                input.getFirstItem();
                final String newName = SqlSyntax.toIdentifier(input.getFirstItem(), this);
                return new RenameTableStatement(Expression.builder(newName).build());
            }
            if (input.getNextItem().matches("COLUMN")) {
                input.getFirstItem();
            }
            final ColumnRef oldColumn = TokenParser.parseColumnRef(input, this);
            input.setPath("TO");
            final String text = SqlSyntax.toIdentifier(input.getFirstItem(), this);
            return new RenameColumnStatement(oldColumn, new ColumnRef(text));
        }
        return super.transformFrom(input);
    }

    @Override
    public String printLimit(ColumnDefinition input) throws Exception {
        StringBuilder buf = new StringBuilder();
        buf.append(quoter.quote(concatParts(input.name, "\"", "\"")));
        // A column with auto increment is printed as serial or bigserial in place of its type.
        // Only integer and bigint are accepted.
        if (StringUtils.isEmpty(input.collation)) {
            buf.append(" ").append(SqlSyntax.formatType(input.sqlType, input.label, input.defaultValue));
        } else if (StringUtils.equalsIgnoreCase(input.sqlType, "integer")) {
            buf.append(" serial");
        } else if (StringUtils.equalsIgnoreCase(input.sqlType, "bigint")) {
            buf.append(" bigserial");
        } else {
            throw new ODataException("PostgreSQLDialect", "The datatype \"" + input.sqlType + "\" does not support auto increment.");
        }
        if (!StringUtils.isEmpty(input.comment)) {
            // The comment field is printed as the DEFAULT clause.
            buf.append(" DEFAULT ").append(input.comment);
        }
        return buf.toString();
    }

    @Override
    public String printParameters(ColumnList<ColumnDefinition> input) throws Exception {
        StringBuilder buf = new StringBuilder();
        for (ColumnDefinition column : input) {
            if (column.primaryKey) {
                if (buf.length() > 0) {
                    buf.append(", ");
                }
                buf.append(quoter.quote(concatParts(column.name, "\"", "\"")));
            }
        }
        // All primary-key columns are joined into one composite PRIMARY KEY(...). If there are
        // none, the base class prints the constraint.
        if (buf.length() > 0) {
            buf.insert(0, "PRIMARY KEY(");
            buf.append(")");
            return buf.toString();
        }
        return super.printParameters(input);
    }

    @Override
    public ColumnDefinition transformLimit(ConnectionWrapper3 input) throws Exception {
        return SqlSyntax.parseColumnDef(input, null, this);
    }

    @Override
    public String printExpression(Expression2 input) throws Exception {
        if (input instanceof AliasExpression) {
            AliasExpression fn = (AliasExpression) input;
            // NEGATE is formatted by a separate Database that is given this dialect's quoting.
            if (StringUtils.equalsIgnoreCase(fn.getName(), "NEGATE")) {
                Database provider = Database.createWithSettings(this);
                provider.setTransaction(quoter);
                return SqlSyntax.formatExpression(fn, provider);
            }
        }
        return super.printExpression(input);
    }

}
