package LorbeVel;

import java.io.File;

public class ConnectionProperties3 {
    public Integer defaultColumnSize;
    public Integer defaultDecimalPrecision;
    public Integer defaultDecimalScale;
    public Integer defaultTimestampScale;
    public Integer booleanColumnSize;
    public Integer dateTimeColumnSize;
    public Integer dateColumnSize;
    public Integer timeColumnSize;
    public String logFile;
    public String logModules;
    public Integer minimumColumnSize;
    public Integer maxPrecision;
    public Integer maxKeyColumnSize;
    public Boolean offline;
    public Boolean queryPassthrough;
    public Boolean disableTelemetry;
    public boolean returnCatalog;
    public boolean returnSchema;
    public boolean returnViewsAsTables;
    public boolean mapResultColumnsAsOutParameters;
    public String browsableCatalogs;
    public String browsableSchemas;
    public String tables;
    public String views;
    public boolean upperCaseIdentifiers;
    public boolean convertDateTimeToGmt;
    public String queryEngineMode;
    public boolean caseSensitive;
    private boolean loaded = false;

    /**
     * Double-checked lazy load: the first call fills every field from the connection, and later
     * calls return at once until reset().
     */
    public void loadSettings(Connection2 connection) {
        // The flag is read without the lock first. A thread may then see loaded still false and
        // wait, but the inner check stops a second load.
        if (!this.loaded) {
            synchronized (this) {
                if (!this.loaded) {
                    this.defaultColumnSize = this.readInteger(connection, "defaultcolumnsize");
                    this.defaultDecimalPrecision = this.readInteger(connection, "defaultdecimalprecision");
                    this.defaultDecimalScale = this.readInteger(connection, "defaultdecimalscale");
                    this.defaultTimestampScale = this.readInteger(connection, "defaulttimestampscale");
                    this.booleanColumnSize = this.readInteger(connection, "booleancolumnsize");
                    this.dateTimeColumnSize = this.readInteger(connection, "datetimecolumnsize");
                    this.dateColumnSize = this.readInteger(connection, "datecolumnsize");
                    this.timeColumnSize = this.readInteger(connection, "timecolumnsize");
                    this.logFile = this.readLogFile(connection);
                    this.logModules = this.readLogModules(connection);
                    this.maxPrecision = this.readInteger(connection, "maxprecision");
                    // This property name is mixed case, unlike most names here. Keep it as it is
                    // if lookups are case sensitive.
                    this.maxKeyColumnSize = this.readInteger(connection, "MaxKeyColumnSize");
                    this.offline = this.readBoolean(connection, "offline");
                    // Reads the name from ConnectionProperty2.QueryPassthroughAlternativeName if
                    // the connection defines one; otherwise it falls back to "QueryPassthrough".
                    this.queryPassthrough = this.readBoolean(connection, connection.getPropertyName(ConnectionProperty2.QueryPassthroughAlternativeName, "QueryPassthrough"));
                    this.disableTelemetry = this.readBoolean(connection, "DisableTelemetry");
                    // A missing or unparsable connection value falls back to the global setting,
                    // and that may also leave it null.
                    if (this.disableTelemetry == null) {
                        this.disableTelemetry = this.readBooleanSetting("DisableTelemetry");
                    }
                    this.returnCatalog = connection.getBoolean("ReturnCatalog", true);
                    this.returnSchema = connection.getBoolean("ReturnSchema", true);
                    this.returnViewsAsTables = connection.getBoolean("ReturnViewsAsTables", false);
                    this.mapResultColumnsAsOutParameters = connection.getBoolean("MapResultColumnsAsOutParameters", false);
                    this.browsableCatalogs = connection.getProperty("BrowsableCatalogs");
                    this.browsableSchemas = connection.getProperty("BrowsableSchemas");
                    this.tables = connection.getProperty("Tables");
                    this.views = connection.getProperty("Views");
                    this.upperCaseIdentifiers = connection.getBoolean("UpperCaseIdentifiers", false);
                    this.convertDateTimeToGmt = connection.getBoolean("convertdatetimetogmt", false);
                    this.queryEngineMode = connection.getProperty("QueryEngineMode");
                    // Only the exact mode "CaseSensitive", in any letter case, turns case
                    // sensitivity on. A null or any other value turns it off.
                    if (StringUtils.equalsIgnoreCase(this.queryEngineMode, "CaseSensitive")) {
                        this.caseSensitive = true;
                    } else {
                        this.caseSensitive = false;
                    }
                    this.loaded = true;
                }
            }
        }
    }

    /**
     * Only clears the flag. The fields keep their old values until the next loadSettings call
     * overwrites them.
     */
    public void reset() {
        this.loaded = false;
    }

    private String readLogModules(Connection2 connection) {
        return connection.getProperty("Logmodules");
    }

    /**
     * The CDATA_LOG_FILE setting overrides the connection's Logfile property.
     */
    private String readLogFile(Connection2 connection) {
        String value = ConfigLoader.getValue("CDATA_LOG_FILE", (String)null, (Logger4)null);
        if (StringUtils.isNullOrEmpty(value)) {
            value = connection.getProperty("Logfile");
        }
        // A relative path with no URL scheme is resolved against the base directory. For example,
        // "log.txt" with base "/data" gives "/data/log.txt".
        if (value != null && value.length() > 0 && !StringUtils.isAbsolutePath(value) && value.indexOf("://") < 0) {
            try {
                value = StringUtils.combinePath(this.resolveDirectory(connection.getBaseDirectory()), value);
            }
            catch (Exception exception) {
                // keep the configured path when it cannot be resolved
            }
        }
        return value;
    }

    /**
     * Returns null both for a missing value and for one that fails to parse, so callers cannot
     * tell the two apart.
     */
    private Integer readInteger(Connection2 connection, String connectionPropertyName) {
        String value = connection.getProperty(connectionPropertyName);
        if (!StringUtils.isNullOrEmpty(value)) {
            try {
                return StringUtils.parseInt(value, 0);
            }
            catch (Exception exception) {
                return null;
            }
        }
        return null;
    }

    private Boolean readBoolean(Connection2 connection, String connectionPropertyName) {
        String value = connection.getProperty(connectionPropertyName);
        if (!StringUtils.isNullOrEmpty(value)) {
            try {
                return StringUtils.parseBoolean(value, false);
            }
            catch (Exception exception) {
                return null;
            }
        }
        return null;
    }

    private Boolean readBooleanSetting(String propertyName) {
        String value = StringUtils.getSetting(propertyName, null);
        if (!StringUtils.isNullOrEmpty(value)) {
            try {
                return StringUtils.parseBoolean(value, false);
            }
            catch (Exception exception) {
                return null;
            }
        }
        return null;
    }

    /**
     * An empty base directory means the process working directory, in canonical form.
     */
    private String resolveDirectory(String directory) throws Exception {
        if (!StringUtils.isNullOrEmpty(directory)) {
            return directory;
        }
        File file = new File(".");
        return file.getCanonicalPath();
    }
}
