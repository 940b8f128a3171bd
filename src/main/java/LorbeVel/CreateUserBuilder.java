package LorbeVel;

/**
 * Prints CREATE USER for the log and the audit log, with the password masked. Any other statement
 * type yields an empty string.
 */
final class CreateUserBuilder extends AbstractStatementPrinter {
    public String build() {
        if (!(statement instanceof CreateUserStatement)) {
            return "";
        }

        CreateUserStatement createUser = (CreateUserStatement) statement;
        StringBuilder sqlStatement = new StringBuilder("CREATE USER ");
        if (createUser.isIfNotExists()) {
            sqlStatement.append("IF NOT EXISTS ");
        }
        sqlStatement.append(createUser.getUserName());
        if (createUser.getPassword() != null) {
            sqlStatement.append(" IDENTIFIED BY '********'");
        }
        return sqlStatement.toString();
    }
}
