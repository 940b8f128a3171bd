package LorbeVel;

/**
 * Prints ALTER DATABASE or ALTER USER with its options for the log and the audit log; a user's
 * PASSWORD is masked. Any other statement type yields an empty string.
 */
final class AlterStatementBuilder extends AbstractStatementPrinter {
    public String build() {
        if (!(statement instanceof DatabaseOrUserStatement)) {
            return "";
        }

        DatabaseOrUserStatement alter = (DatabaseOrUserStatement) statement;
        StringBuilder sqlStatement = new StringBuilder("ALTER ");
        sqlStatement.append(alter.getKind() == ObjectKind.USER ? "USER " : "DATABASE ");
        if (alter.isIfNotExists()) {
            sqlStatement.append("IF EXISTS ");
        }
        sqlStatement.append(alter.getName4());

        if (alter.getKind() == ObjectKind.USER) {
            sqlStatement.append(" IDENTIFIED BY '********'");
            return sqlStatement.toString();
        }

        StringBuilder options = new StringBuilder();
        for (String name : alter.getOptionNames()) {
            if (options.length() > 0) {
                options.append(", ");
            }
            options.append(name).append(" = '").append(alter.findOption(name).value.replace("'", "''")).append("'");
        }
        sqlStatement.append(" ").append(options.toString());
        return sqlStatement.toString();
    }
}
