package LorbeVel;

/**
 * How a SQL dialect writes identifiers and parameter markers, and which features it supports.
 */
public class SqlDialect implements Cloneable
{
    /** ANSI quoting with double quotes; parameters keep their names ('@' markers). */
    public static final SqlDialect DEFAULT = new SqlDialect("\"%s\"", "@", true, false, true, false, true);
    public static final SqlDialect STANDARD = DEFAULT;
    public static final SqlDialect defaultDialect = DEFAULT;
    public static final SqlDialect POSTGRESQL = new SqlDialect("\"%s\"", "?", true, true, true, true, true);

    private final String quoteFormat;
    private final String paramMarker;
    private final boolean nullableColumns;
    private final boolean sequences;
    private final boolean merge;
    private final boolean paging;
    private final boolean schemas;
    private boolean quoteAll;
    private boolean qualifyAll;
    private boolean enabled;
    /** 'U' when the dialect folds unquoted identifiers to upper case, 'L' to lower case, else 0. */
    private char identifierCase;

    public SqlDialect(String quoteFormat, String paramMarker, boolean nullableColumns, boolean sequences,
            boolean merge, boolean paging, boolean schemas)
    {
        this(quoteFormat, paramMarker, nullableColumns, sequences, merge, paging, schemas, false);
    }

    public SqlDialect(String quoteFormat, String paramMarker, boolean nullableColumns, boolean sequences,
            boolean merge, boolean paging, boolean schemas, boolean quoteAll)
    {
        this.quoteFormat = quoteFormat == null ? "\"%s\"" : quoteFormat;
        this.paramMarker = paramMarker == null ? "?" : paramMarker;
        this.nullableColumns = nullableColumns;
        this.sequences = sequences;
        this.merge = merge;
        this.paging = paging;
        this.schemas = schemas;
        this.quoteAll = quoteAll;
    }

    public static SqlDialect getInstance()
    {
        return DEFAULT;
    }

    public SqlDialect copy()
    {
        try
        {
            return (SqlDialect) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The settings a SQL writer takes from this dialect: a copy of them.
     */
    public SqlDialect getTransactionMode()
    {
        return this.copy();
    }

    public SqlDialect getTransaction()
    {
        return this.copy();
    }

    /**
     * Puts the name in the dialect's quotes, doubling any closing quote inside it.
     */
    public String quote(String name)
    {
        if (name == null)
            return null;
        int at = this.quoteFormat.indexOf("%s");
        String close = at < 0 ? "" : this.quoteFormat.substring(at + 2);
        if (close.length() > 0)
            name = name.replace(close, close + close);
        return String.format(this.quoteFormat, name);
    }

    /**
     * Quotes the name when the dialect quotes every identifier, or when the name is not a plain
     * identifier (letters, digits and '_', not starting with a digit).
     */
    public String quoteIdentifier(String name)
    {
        if (name == null)
            return null;
        if (this.quoteAll || !isPlainIdentifier(name))
            return quote(name);
        return name;
    }

    private static boolean isPlainIdentifier(String name)
    {
        if (name.isEmpty() || Character.isDigit(name.charAt(0)))
            return false;
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_')
                return false;
        }
        return true;
    }

    public String getQuoteFormat()
    {
        return this.quoteFormat;
    }

    public String getParamMarker()
    {
        return this.paramMarker;
    }

    public boolean supportsNullableColumns()
    {
        return this.nullableColumns;
    }

    public boolean supportsSequences()
    {
        return this.sequences;
    }

    public boolean supportsMerge()
    {
        return this.merge;
    }

    public boolean supportsPaging()
    {
        return this.paging;
    }

    public boolean supportsSchemas()
    {
        return this.schemas;
    }

    /**
     * Whether the dialect writes the named feature: its optional features "nullable", "sequences",
     * "merge", "paging" (or "limit") and "schemas" as it was made; "truncate" is not taken, since
     * no data source of this driver empties a table in one statement (a table script has GET,
     * POST, MERGE and DELETE only); any other name (e.g. "in") is a statement or operator of
     * standard SQL, which every dialect writes.
     */
    public boolean supports(String feature)
    {
        switch (feature.toLowerCase())
        {
        case "nullable": return this.nullableColumns;
        case "sequences": return this.sequences;
        case "merge": return this.merge;
        case "paging":
        case "limit": return this.paging;
        case "schemas": return this.schemas;
        case "truncate": return false;
        default: return true;
        }
    }

    public void setQuoteAll(boolean quoteAll)
    {
        this.quoteAll = quoteAll;
    }

    public void setQualifyAll(boolean qualifyAll)
    {
        this.qualifyAll = qualifyAll;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setIdentifierCase(char identifierCase)
    {
        this.identifierCase = identifierCase;
    }

    public boolean usesUpperCase()
    {
        return this.identifierCase == 'U';
    }

    public boolean usesLowerCase()
    {
        return this.identifierCase == 'L';
    }
}
