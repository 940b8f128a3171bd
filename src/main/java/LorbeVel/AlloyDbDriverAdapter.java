package LorbeVel;

import java.util.HashMap;

/**
 * Driver adapter for the AlloyDB JDBC driver.
 */
public class AlloyDbDriverAdapter extends DriverAdapterBase {
	
    public AlloyDbDriverAdapter(SchemaAccess schemaAccess) {
        super(schemaAccess);
    }
    
    @Override
    protected JdbcDriverFactory createDriver(String driverClass, String url, HashMap<String,String> parts) throws Exception {
    	// The driver class, URL and parts arguments are not used; the factory always comes from
    	// the fixed AlloyDB driver class name.
    	return JdbcDriverFactory.forUrl("cdata.jdbc.alloydb.AlloyDBDriver");
    }
    
    @Override
    public String getProviderName() { 
    	return "cdata.jdbc.alloydb.AlloyDBDriver"; 
    }

    /**
     * True for the cdata.jdbc AlloyDB driver and connection class names.
     */
    public static boolean isFamily(String driverClassName) {
        return StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.alloydb.AlloyDBConnection")
                || StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.alloydb.AlloyDBDriver");
    }

    /**
     * Determines whether the specified connection string is an AlloyDB URL.
     */
    public static boolean isAlloyDbUrl(String url) {
		// A null or empty URL never matches; otherwise any URL containing "alloydb" or the driver
		// class name counts.
		return !StringUtils.isEmpty(url) && (StringUtils.contains(url, "alloydb") || StringUtils.contains(url, "cdata.jdbc.alloydb.AlloyDBDriver"));
	}

}
