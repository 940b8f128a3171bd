package LorbeVel;

/**
 * MariaDB reuses the MySQL dialect and changes only the driver class.
 */
class MariaDbDialect
extends MySqlDialect {
    @Override
    public String getDefaultClassName() {
        return "cdata.jdbc.mariadb.MariaDBDriver";
    }

    @Override
    public JdbcDriverFactory createInstance() {
        return new MariaDbDialect();
    }
}
