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
    public Driver2 createInstance()
    {
         return new MariaDbDriverInfo();
    }

 }
