package LorbeVel;

import java.util.ArrayList;

/**
 * The category of a log message (e.g. "Ssl", "Metadata"), optionally tied to the source that
 * wrote it. Loggers enable categories by name; getKey() is the name in lower case, the form
 * AbstractLogger looks names up by.
 */
public class LogCategory {
    private static final ArrayList<String> NAMES = new ArrayList<String>();

    public static final LogCategory AUTH = new LogCategory("Auth");
    public static final LogCategory AUTHENTICATION = new LogCategory("Authentication");
    public static final LogCategory BATCH = new LogCategory("Batch");
    public static final LogCategory BULK = new LogCategory("Bulk");
    public static final LogCategory BULK_COPY = new LogCategory("BulkCopy");
    public static final LogCategory CACHE = new LogCategory("Cache");
    public static final LogCategory COMPONENT = new LogCategory("Component");
    public static final LogCategory COMPONENT_ERROR = new LogCategory("ComponentError");
    public static final LogCategory COMPONENT_INFO = new LogCategory("ComponentInfo");
    public static final LogCategory CONFIGURATION = new LogCategory("Configuration");
    public static final LogCategory CONNECTION = new LogCategory("Connection");
    public static final LogCategory CONTEXT = new LogCategory("Context");
    public static final LogCategory CONVERSION = new LogCategory("Conversion");
    public static final LogCategory CREDENTIALS = new LogCategory("Credentials");
    public static final LogCategory DATA = new LogCategory("Data");
    public static final LogCategory DATABASE = new LogCategory("Database");
    public static final LogCategory DATA_CONVERSION = new LogCategory("DataConversion");
    public static final LogCategory DATA_SOURCE = new LogCategory("DataSource");
    public static final LogCategory DEFAULT = new LogCategory("Default");
    public static final LogCategory ERROR = new LogCategory("Error");
    public static final LogCategory FETCH = new LogCategory("Fetch");
    public static final LogCategory FILE = new LogCategory("File");
    public static final LogCategory FILES = new LogCategory("Files");
    public static final LogCategory FUNCTIONS = new LogCategory("Functions");
    public static final LogCategory GENERAL = new LogCategory("General");
    public static final LogCategory HTTP = new LogCategory("Http");
    public static final LogCategory INFO = new LogCategory("Info");
    public static final LogCategory LISTING = new LogCategory("Listing");
    public static final LogCategory METADATA = new LogCategory("Metadata");
    public static final LogCategory OAUTH = new LogCategory("Oauth");
    public static final LogCategory QUERY = new LogCategory("Query");
    public static final LogCategory REALDB = new LogCategory("Realdb");
    public static final LogCategory REQUEST = new LogCategory("Request");
    public static final LogCategory RESULTS = new LogCategory("Results");
    public static final LogCategory SCHEMA = new LogCategory("Schema");
    public static final LogCategory SCHEMA_CACHE = new LogCategory("SchemaCache");
    public static final LogCategory SLICING = new LogCategory("Slicing");
    public static final LogCategory SSL = new LogCategory("Ssl");
    public static final LogCategory STATEMENT = new LogCategory("Statement");
    public static final LogCategory TABLE = new LogCategory("Table");
    public static final LogCategory TABLE_BACKUP = new LogCategory("TableBackup");
    public static final LogCategory TABLE_RESTORE = new LogCategory("TableRestore");
    public static final LogCategory TEXT = new LogCategory("Text");
    public static final LogCategory TRANSACTION = new LogCategory("Transaction");
    public static final LogCategory TRANSFER = new LogCategory("Transfer");

    private final String name;
    private final String source;
    private final String tag;

    private LogCategory(String name) {
        this(name, null, null);
        NAMES.add(name);
    }

    private LogCategory(String name, String source, String tag) {
        this.name = name;
        this.source = source;
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return StringUtils.normalizeKey(name);
    }

    /**
     * The source the message comes from, or null when none was set.
     */
    public String getSource() {
        return source;
    }

    /**
     * The same category tied to the given source.
     */
    public LogCategory withSource(String source) {
        return new LogCategory(name, source, tag);
    }

    /**
     * The category for messages of the given connection (its id becomes the source).
     */
    public LogCategory forConnection(String connectionId) {
        return withSource(connectionId);
    }

    public LogCategory forStatement(String statementId) {
        return withSource(statementId);
    }

    public LogCategory forSource(String source) {
        return withSource(source);
    }

    public LogCategory forContext(String context) {
        return withSource(context);
    }

    public LogCategory format(String source) {
        return withSource(source);
    }

    public LogCategory tag(String source) {
        return withSource(source);
    }

    /**
     * The category with a label written after its name, e.g. "[RealDB Batch Manager]".
     */
    public LogCategory withTag(String tag) {
        return new LogCategory(name, source, tag);
    }

    public LogCategory withLabel(String label) {
        return withTag(label);
    }

    public LogCategory withContext(String context) {
        return withTag(context);
    }

    public LogCategory child(String label) {
        return withTag(label);
    }

    /**
     * The same category under another name (e.g. "Ssl (Continued)" for a dump split in parts).
     */
    public LogCategory withName(String name) {
        return new LogCategory(name, source, tag);
    }

    /**
     * Appends the category to a log line: "[Source] [Name] " (no source part when none is set),
     * followed by the tag if any.
     */
    public void appendTo(StringBuilder line) {
        if (source != null)
            line.append('[').append(source).append("] ");
        line.append('[').append(name).append("] ");
        if (tag != null)
            line.append(tag).append(' ');
    }

    /**
     * The names of all categories, enabled when a logger asks for the defaults.
     */
    public static String[] getDefaultNames() {
        return NAMES.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return source == null ? name : source + "/" + name;
    }
}
