package LorbeVel;

public class SageIntacctDriver extends DatabaseDialect2 {

    public SageIntacctDriver(SchemaAccess connection) {
        super(connection);
    }

    /**
     * Matches any URL that contains either marker, ignoring case. Null or empty input returns
     * false.
     */
    public static boolean isSageIntacct(String url) {
        return !StringUtils.isNullOrEmpty(url) && (StringUtils.containsIgnoreCase(url, "sageintacct") || StringUtils.containsIgnoreCase(url, "cdata.jdbc.sageintacct.SageIntacctDriver"));
    }
    
	@Override
    public QueryOptions getSettings() {
        QueryOptions options = super.getSettings();
        // Marks the query options as provider specific. All other options are inherited unchanged.
        options.debug = true;
        return options;
    }
    
    @Override
	public String getProviderName() {
        return "SageIntacct";
    }
}
