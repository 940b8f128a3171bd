package LorbeVel;

/**
 * Driver class for MariaDb JDBC Driver
 */
class MariaDbDriverInfo extends MySqlDialect
{
    @Override
    public String getDefaultClassName()
    {
        return "org.mariadb.jdbc.Driver";
    }

    /**
     * Creates new driver instance
     */
    @Override
    public JdbcDriverFactory createInstance()
    {
         return new MariaDbDriverInfo();
    }

 }
