package LorbeVel;

/**
 * Prints CREATE DATABASE with its options. Any other statement type yields an empty string.
 */
final class CreateDatabaseBuilder extends AbstractStatementPrinter {
    public String build() {
        if (!(statement instanceof CreateDatabaseStatement)) {
            return "";
        }

        CreateDatabaseStatement createDb = (CreateDatabaseStatement) statement;
        StringBuilder sqlStatement = new StringBuilder();

        sqlStatement.append("CREATE DATABASE ");
        if (createDb.isIfNotExists()) {
            sqlStatement.append("IF NOT EXISTS ");
        }

        sqlStatement.append(createDb.getDatabaseName());

        StringBuilder options = new StringBuilder();
        for (int i = 0; i < createDb.settingCount(); i++) {
            if (options.length() > 0) {
                options.append(", ");
            }
            DatabaseSetting setting = createDb.getSetting(i);
            options.append(setting.name).append(" = ").append("'");
            // Only the DBURL value is escaped. Other option values go inside the quotes unchanged.
            if(StringUtils.equalsIgnoreCase("DBURL", setting.name)) {
            	options.append(setting.value.replace("'", "''"));
            } else {
            	options.append(setting.value);
            }
            options.append("'");
        }
        
        // The space is always appended, even when there are no options.
        sqlStatement.append(" ").append(options.toString());
    
        return sqlStatement.toString();
    }
}
