package LorbeVel;

class SqlAnywhereDialect extends BaseSqlTransformer {
    /**
     * Identifiers are wrapped in square brackets, e.g. name becomes [name].
     */
    public static final SqlDialect IDENTIFIER_FORMAT = new SqlDialect("[%s]", "?", false, true, false, false, false);

    @Override
	public String printFrom(UpdateTarget segment) throws Exception {
        if(segment instanceof UpdateTarget) {
            UpdateTarget updateStatement = segment;
            TableChangeType actionType = updateStatement.getAction();
            ColumnList columnDefinitionList = segment.getColumns();

            // Each branch returns a clause fragment that begins with a space.
            if(updateStatement.getAction() == TableChangeType.ALTER_COLUMN) {
                // Exactly one column is required; an empty or longer list throws.
                if(columnDefinitionList.size() != 1)
                    throw new ODataException("SQLAnywhere","Alter column action must have one column definition.");
                StringBuffer query = new StringBuffer();
                query.append(" ALTER");
                ColumnDefinition columnDefinition = (ColumnDefinition)columnDefinitionList.get(0);
                query.append(" ").append(IDENTIFIER_FORMAT.quote(columnDefinition.name));
                query.append(" ").append(SqlSyntax.formatType(columnDefinition.sqlType, columnDefinition.label, columnDefinition.defaultValue));
                return query.toString();
            }
            else if(actionType == TableChangeType.DROP_COLUMN) {
                if(columnDefinitionList.size() != 1)
                    throw new ODataException("SQLAnywhere","Drop column action must have one column definition.");
                StringBuffer query = new StringBuffer();
                query.append(" DROP");
                ColumnDefinition columnDefinition = (ColumnDefinition)columnDefinitionList.get(0);
                query.append(" ").append(IDENTIFIER_FORMAT.quote(columnDefinition.name));
                return query.toString();
            }
            else if(actionType == TableChangeType.RENAME_TABLE) {
                RenameTableStatement renameTableStatement = (RenameTableStatement)updateStatement;
                StringBuffer query = new StringBuffer();
                query.append(" RENAME ");
                query.append(quoteIdentifier(renameTableStatement.getTable()));
                return query.toString();
            }
            else if(actionType == TableChangeType.RENAME_COLUMN) {
                RenameColumnStatement renameColumnStatement = (RenameColumnStatement)updateStatement;
                StringBuffer query = new StringBuffer();
                query.append(" RENAME");
                query.append(" ").append(IDENTIFIER_FORMAT.quote(renameColumnStatement.getOldColumn().getName()));
                // Both the old and new names are bracket-quoted.
                query.append(" TO ").append(IDENTIFIER_FORMAT.quote(renameColumnStatement.getNewColumn().getName()));
                return query.toString();
            }
        }
        // Actions not handled above use the base dialect's text.
        return super.printFrom(segment);
    }

    @Override
	public String printBinary(Expression2 limit, Expression2 offset) throws Exception {
        StringBuilder sb =  new StringBuilder();
            // Without a limit nothing is emitted, so an offset alone is ignored.
            if (limit != null) {
                // The limit text is emitted as given, without parsing.
                sb.append("TOP ").append(limit.getValue().asString(""));

                if (offset != null) {
                    // An unparsable offset becomes 0; START AT is 1-based, so offset 10 gives
                    // "START AT 11".
                    int offsetValue = StringUtils.toInt(offset.getValue().asString(""), 0);
                    if (offsetValue > 0) {
                        sb.append(" START AT ").append(offsetValue + 1).append(" ");
                    }
                }
            }
        return sb.toString();
    }

    private String quoteIdentifier(TableName expressionPart) throws Exception {
        // A fresh default Database set to this dialect's bracket format quotes the table name.
        Database de = Database.createDefault();
        de.setTransaction(SqlAnywhereDialect.IDENTIFIER_FORMAT);
        return de.buildValueSql(expressionPart);
    }
}
