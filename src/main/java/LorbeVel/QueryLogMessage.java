package LorbeVel;

/**
 * Immutable log message: a text plus a flag that travels with it. The constants below are
 * fragments meant to be concatenated, so many carry leading or trailing spaces, quotes or newlines
 * that must be kept as they are.
 */
public class QueryLogMessage {
    public static final QueryLogMessage aliasesRemovedNote = new QueryLogMessage("Aliases were removed from the original query", true);
    public static final QueryLogMessage composedPushQuery = new QueryLogMessage("Composed query to push ", true);
    /**
     * Separator between a label and the text that follows it; the newline puts that text on its
     * own line.
     */
    public static final QueryLogMessage labelSeparator = new QueryLogMessage(": \n", true);
    public static final QueryLogMessage reEnteringExecModel = new QueryLogMessage("(re-entering ExecModel for evaluation) ", true);
    public static final QueryLogMessage schemaOnlyNote = new QueryLogMessage("(schema only) ", true);
    public static final QueryLogMessage continuePendingSlices = new QueryLogMessage("Continue with pending slices", true);
    public static final QueryLogMessage sqlColumnTrace = new QueryLogMessage("\t\tSqlColumn: ", true);
    public static final QueryLogMessage emptySelectListNote = new QueryLogMessage("Empty SELECT list is expanded implicitly with:\"\n", true);
    public static final QueryLogMessage execModelNewQuery = new QueryLogMessage("ExecModel is going to execute new query", true);
    /**
     * One of the few constants created with the flag false; the flag of each constant is fixed
     * here and carried by withText and append.
     */
    public static final QueryLogMessage slicedQueryExecuting = new QueryLogMessage("Executing h-sliced query! Composing united result set with slices", false);
    public static final QueryLogMessage fixUniqueAliasNote = new QueryLogMessage("FixUniqueAlias normalization was applied to the query.", true);
    public static final QueryLogMessage implicitNullColumn = new QueryLogMessage("Implicitly queried column replaced with NULL constant.", true);
    public static final QueryLogMessage slicesMetadataInit = new QueryLogMessage("Initializing metadata for the slices", true);
    public static final QueryLogMessage metaQueryContext = new QueryLogMessage("Look for meta-query context with meta-query evaluation", true);
    public static final QueryLogMessage mockedPushedPart = new QueryLogMessage("Part of the mocked query pushed directly to provider: ", true);
    public static final QueryLogMessage nestedEmptySelectMock = new QueryLogMessage("Mocking with nested query having an empty SELECT list.", true);
    public static final QueryLogMessage newlineText = new QueryLogMessage("\n", true);
    public static final QueryLogMessage noPendingSlices = new QueryLogMessage("There are no pending slices", true);
    public static final QueryLogMessage pushedQueryMetadataRequest = new QueryLogMessage("Pushed query replaced with metadata request:\n\t", false);
    public static final QueryLogMessage schemaOnlyAssigned = new QueryLogMessage("Pushed query assigned with CCmdBehavior.SCHEMA_ONLY because the empty resultset is expected:\n\t", true);
    public static final QueryLogMessage pushingTopRecursively = new QueryLogMessage("Pushing query to the top IDataAccess recursively", true);
    public static final QueryLogMessage pushingSliceToDriver = new QueryLogMessage("Pushing slice query to the driver", true);
    public static final QueryLogMessage queryEvaluatedIn = new QueryLogMessage("Query has been evaluated in ", true);
    public static final QueryLogMessage msecSuffix = new QueryLogMessage(" msec", true);
    /**
     * Opening quote; pair it with quoteText so the table name ends up enclosed.
     */
    public static final QueryLogMessage queryingTableMetadata = new QueryLogMessage("Querying meta-data of table '", true);
    public static final QueryLogMessage quoteText = new QueryLogMessage("'", true);
    public static final QueryLogMessage resolvingSubQuery = new QueryLogMessage("Resolving sub-query:\n\t", true);
    public static final QueryLogMessage resolvingInFilterSubQuery = new QueryLogMessage("Resolving sub-query in IN (SELECT ...) filter", false);
    public static final QueryLogMessage consumedByAlias = new QueryLogMessage("consumed by alias: ", true);
    public static final QueryLogMessage sharedResultSetFor = new QueryLogMessage("Shared result set for data source name: ", true);
    public static final QueryLogMessage instantiatedForAlias = new QueryLogMessage("instantiated for alias: ", true);
    public static final QueryLogMessage semicolonSeparator = new QueryLogMessage("; ", true);
    public static final QueryLogMessage slicedPushedReplaced = new QueryLogMessage("Sliced pushed query replaced with metadata request", false);
    public static final QueryLogMessage unknownKeyUnited = new QueryLogMessage("Sliced result set will be fully united [unknown key value to group by]", false);
    public static final QueryLogMessage groupedByKey = new QueryLogMessage("Sliced result set will be grouped by key value: ", false);
    public static final QueryLogMessage sqlParamsResolved = new QueryLogMessage("SQL engine resolved query parameters.", false);
    public static final QueryLogMessage verticalSliceFailed = new QueryLogMessage("Slicing the pushed query vertically did not succeed: ", false);
    public static final QueryLogMessage verticalSlicing = new QueryLogMessage("Slicing the pushed query vertically: ", false);
    public static final QueryLogMessage whereOptimizedEmpty = new QueryLogMessage("WHERE optimization resulted to the empty filter", true);
    /**
     * These fragments form "rearranged ... as: '<new>' [the old was '<old>']", so whereRearranged,
     * whereOldCriteria and closingBracket must be used in that order.
     */
    public static final QueryLogMessage whereOldCriteria = new QueryLogMessage("' [the old was '", true);
    public static final QueryLogMessage whereRearranged = new QueryLogMessage("WHERE optimization rearranged the criteria chunk as: '", true);
    public static final QueryLogMessage closingBracket = new QueryLogMessage("']", true);
    public static final QueryLogMessage directExecution = new QueryLogMessage("Direct execution of the query at the source", false);
    public static final QueryLogMessage metadataEvaluated = new QueryLogMessage("Query has been evaluated against the meta-data", true);
    public static final QueryLogMessage aliasConflictsFound = new QueryLogMessage("Alias conflicts were found in the query", true);
    private final String text;
    private final boolean flagged;

    /**
     * The text is stored as given; null is not checked here, and append would then produce "null"
     * followed by the suffix.
     */
    public QueryLogMessage(String texts, boolean flags) {
        this.text = texts;
        this.flagged = flags;
    }

    public static QueryLogMessage unflagged(String texts) {
        return new QueryLogMessage(texts, false);
    }

    public static QueryLogMessage flagged(String texts) {
        return new QueryLogMessage(texts, true);
    }

    public String getText() {
        return this.text;
    }

    public boolean getFlagged() {
        return this.flagged;
    }

    /**
     * Returns a new instance and keeps this one's flag, so the shared constants are never changed.
     */
    public QueryLogMessage withText(String texts) {
        return new QueryLogMessage(texts, this.flagged);
    }

    /**
     * Plain string concatenation into a new instance. For example,
     * queryEvaluatedIn.append("12").append(msecSuffix.getText()) gives "Query has been evaluated
     * in 12 msec".
     */
    public QueryLogMessage append(String suffix) {
        return new QueryLogMessage(this.text + suffix, this.flagged);
    }
}
