package LorbeVel;

public class CsvDialect extends DatabaseDialect2 {
    public CsvDialect(SchemaAccess schemaAccess) {
        super(schemaAccess);
    }

    /**
     * Matches either the short name "csv" or the full driver class name, ignoring case.
     */
    public static boolean isCsvDriver(String str) {
        return !StringUtils.isEmpty(str) && (StringUtils.matchesIgnoreCase(str, "csv") || StringUtils.matchesIgnoreCase(str, "cdata.jdbc.csv.CSVDriver"));
    }

    @Override // LorbeVel.DatabaseDialect2
    public QueryOptions getSettings() {
        QueryOptions capabilities = super.getSettings();
        capabilities.autoReconnect = true;
        // The base capability set is reused. Auto reconnect is enabled, and this list of statement
        // kinds is stored in the hosts field.
        capabilities.hosts = new String[]{"CREATE", "DROP", "ALTER", "INSERT", "BULKINSERT"};
        return capabilities;
    }

    @Override // LorbeVel.DatabaseDialect2
    public String getProviderName() {
        return "CDataCSV";
    }
}
