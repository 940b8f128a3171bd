package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Translates the parts of a parsed query into OData query options ($filter, $orderby). Parts that
 * have no OData form are collected by clause in getUnsupportedClauses, so they can be left to the
 * client.
 */
public class ODataQueryBuilder {
    private String navigationType;
    private boolean supportsFunctions;
    private boolean supportsLike = true;
    private boolean nested;
    private ColumnArrayMetadata model;
    private PrefixMode namingMode = PrefixMode.USE_PREFIX;
    private String collectionOperator = "any";
    private String serverTimeZone;
    private String prefix = "";
    /** Longest $filter that is sent; 0 or less for no limit. */
    private int maxLength = 0;
    /** Set for open types, where a column missing from the model is still a dynamic property. */
    private boolean navigationContext;
    private String filter = "";
    private final Hashtable<ClauseType, List<Object>> unsupportedClauses = new Hashtable<ClauseType, List<Object>>();

    private static final String[] FUNCTIONS = {"tolower", "toupper", "length", "trim", "year", "month", "day", "hour", "minute", "second", "round", "floor", "ceiling"};

    public void setNavigationType(String navigationType) {
        this.navigationType = navigationType;
    }

    public void setSupportsFunctions(boolean supportsFunctions) {
        this.supportsFunctions = supportsFunctions;
    }

    public void setSupportsLike(boolean supportsLike) {
        this.supportsLike = supportsLike;
    }

    public void setNested(boolean nested) {
        this.nested = nested;
    }

    public void setModel(ColumnArrayMetadata model) {
        this.model = model;
    }

    public void setNamingMode(PrefixMode namingMode) {
        this.namingMode = namingMode;
    }

    public void setCollectionOperator(String collectionOperator) {
        this.collectionOperator = collectionOperator;
    }

    public void setServerTimeZone(String serverTimeZone) {
        this.serverTimeZone = serverTimeZone;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setNavigationContext(boolean navigationContext) {
        this.navigationContext = navigationContext;
    }

    public Hashtable<ClauseType, List<Object>> getUnsupportedClauses() {
        return this.unsupportedClauses;
    }

    /**
     * Translates the WHERE clause of the query into $filter. The AND-ed conditions that have no
     * OData form are recorded as unsupported Where items. False when nothing of it can be sent: a
     * single navigation, no translatable condition, or a filter longer than the maximum length.
     */
    public boolean canFilter(AbstractLoadStatement query) throws ODataException {
        this.unsupportedClauses.clear();
        this.filter = "";
        Condition where = query.getParameters();
        if (where == null) {
            return true;
        }
        if ("navigation_single".equals(this.navigationType)) {
            return false;
        }

        List<Expression2> conditions = new ArrayList<Expression2>();
        BaseQueryEvaluator.splitAnd(where, conditions);
        StringBuilder sb = new StringBuilder();
        for (Expression2 condition : conditions) {
            String term = translate(condition);
            if (term == null) {
                addUnsupported(condition, ClauseType.Where);
            } else {
                sb.append(sb.length() == 0 ? "" : " and ").append(conditions.size() > 1 ? "(" + term + ")" : term);
            }
        }

        if (sb.length() == 0 || (this.maxLength > 0 && sb.length() > this.maxLength)) {
            this.unsupportedClauses.clear();
            return false;
        }
        this.filter = sb.toString();
        return true;
    }

    /**
     * For a navigation set run as a stored procedure: the filter must be an AND chain of
     * comparisons on columns of the table.
     */
    public boolean checkFilterColumns(Expression2 exp, Connection2 connection, String tableName) throws ODataException {
        ColumnArrayMetadata columns = ConfigLoader.loadColumns(connection, tableName);
        List<Expression2> conditions = new ArrayList<Expression2>();
        BaseQueryEvaluator.splitAnd(exp, conditions);
        for (Expression2 condition : conditions) {
            if (!(condition instanceof ComparisonPredicate) || !(((ComparisonPredicate) condition).getLeftOperand() instanceof ColumnRef)) {
                return false;
            }
            if (columns.findColumn(((ColumnRef) ((ComparisonPredicate) condition).getLeftOperand()).getName()) == null) {
                return false;
            }
        }
        return true;
    }

    /** count(), or count of one column, which a counted URL ($count) answers. */
    public boolean isAliasedFunction(FunctionExpression func, String[] keyNames) {
        return isCount(func) && (func.getArguments().size() == 0 || func.getArguments().size() == 1 && func.getArguments().get(0) instanceof ColumnRef);
    }

    /** The feed URL of the query: the service URL, the table's path and the last $filter built. */
    public String formatKeyFilter(String url, String entitySetName, String tableHref) {
        String root = url.endsWith("/") ? url : url + "/";
        String path = StringUtil.coalesce(StringUtil.isNullOrEmpty(tableHref) ? null : tableHref, entitySetName);
        String result = root + (path == null ? "" : path);
        return StringUtil.isNullOrEmpty(this.filter) ? result : result + "?$filter=" + StringUtils.urlEncode(this.filter);
    }

    /** The selected columns that are keys of the URL: lower-case key name to column name. */
    public static Hashtable<String, String> containsName(ColumnList<Column> columns, String[] names) {
        Hashtable<String, String> found = new Hashtable<String, String>();
        if (names == null) {
            return found;
        }
        for (Column column : columns) {
            for (String name : names) {
                if (column.getName() != null && column.getName().equalsIgnoreCase(name)) {
                    found.put(name.toLowerCase(), column.getName());
                }
            }
        }
        return found;
    }

    /**
     * The $orderby term of an ORDER BY item ("Name desc"), or null when it has none: not a column
     * of the model, a collection, a single navigation, or, when the URL itself answers the query
     * (clientFilter false), any column that is not one of the URL's keys.
     */
    public static String orderByTerm(OrderByItem item, ColumnArrayMetadata columns, String prefix, String tableKind, boolean clientFilter,
            String[] keyNames, Hashtable<String, String> keyCache) throws ODataException {
        if (!(item.getExpression() instanceof ColumnRef) || "navigation_single".equals(tableKind)) {
            return null;
        }
        String name = ((ColumnRef) item.getExpression()).getName();
        if (!clientFilter && keyNames != null && keyNames.length > 0 && (keyCache == null || !keyCache.containsKey(name.toLowerCase()))) {
            return null;
        }
        ColumnSpec spec = columns == null ? null : columns.findColumn(name);
        if (spec == null || StringUtil.toBoolean(spec.getAttribute("other:iscollection"), false)
                || !StringUtil.toBoolean(spec.getAttribute("other:supportsorderby"), true)) {
            return null;
        }
        String member = memberPath(prefix, spec);
        return item.isAscending() ? member : member + " desc";
    }

    /** count(), or a function of only the URL's key columns, whose value the keyed URL fixes. */
    public static boolean matchesFunction(FunctionExpression func, String[] keyNames) {
        if (isCount(func) && func.getArguments().size() == 0) {
            return true;
        }
        if (keyNames == null || func.getArguments().size() == 0) {
            return false;
        }
        for (Expression2 arg : func.getArguments()) {
            boolean isKey = false;
            for (String key : keyNames) {
                isKey |= arg instanceof ColumnRef && key.equalsIgnoreCase(((ColumnRef) arg).getName());
            }
            if (!isKey) {
                return false;
            }
        }
        return true;
    }

    /**
     * The OData path of the column a condition (its left operand) or column reference is on, or
     * null when it is not a column of the model; with filterOnly, also null for a column that
     * cannot be filtered.
     */
    public static String resolveMember(Expression2 exp, ColumnArrayMetadata columns, boolean filterOnly, String prefix) throws ODataException {
        if (exp instanceof ComparisonPredicate) {
            exp = ((ComparisonPredicate) exp).getLeftOperand();
        }
        if (!(exp instanceof ColumnRef) || columns == null) {
            return null;
        }
        ColumnSpec spec = columns.findColumn(((ColumnRef) exp).getName());
        if (spec == null || filterOnly && !StringUtil.toBoolean(spec.getAttribute("other:supportsfilter"), true)) {
            return null;
        }
        return memberPath(prefix, spec);
    }

    private static String memberPath(String prefix, ColumnSpec spec) throws ODataException {
        String name = ODataPayloadBuilder.getNestedName(spec);
        return StringUtil.isNullOrEmpty(prefix) ? name : prefix + "/" + name;
    }

    private static boolean isCount(FunctionExpression func) {
        return "count".equalsIgnoreCase(func.getName());
    }

    private void addUnsupported(Object item, ClauseType clause) {
        List<Object> items = this.unsupportedClauses.get(clause);
        if (items == null) {
            items = new ArrayList<Object>();
            this.unsupportedClauses.put(clause, items);
        }
        items.add(item);
    }

    /** The $filter form of a condition, or null when it has none. */
    private String translate(Expression2 condition) throws ODataException {
        if (condition instanceof LogicalCondition) {
            LogicalCondition logical = (LogicalCondition) condition;
            String left = translate(logical.getLeft());
            String right = translate(logical.getRight());
            if (left == null || right == null || logical.getOperator() == BoolOp.Unknown) {
                return null;
            }
            return "(" + left + ") " + (logical.getOperator() == BoolOp.And ? "and" : "or") + " (" + right + ")";
        }
        if (!(condition instanceof ComparisonPredicate) || ((ComparisonPredicate) condition).isNegated()) {
            return null;
        }

        ComparisonPredicate predicate = (ComparisonPredicate) condition;
        ColumnSpec spec = findColumn(predicate.getLeftOperand());
        String member = operand(predicate.getLeftOperand(), spec);
        if (member == null || spec != null && !StringUtil.toBoolean(spec.getAttribute("other:supportsfilter"), true)) {
            return null;
        }
        Expression2 right = predicate.getRightOperand();
        switch (predicate.getComparisonOperator()) {
            case IS:
                return member + " eq null";
            case IS_NOT:
                return member + " ne null";
            case IN:
                if (!(right instanceof CompositeTask) || ((CompositeTask) right).getSteps() == null) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                for (Expression2 element : ((CompositeTask) right).getSteps()) {
                    String value = literal(element, spec, predicate.getLeftOperand());
                    if (value == null) {
                        return null;
                    }
                    sb.append(sb.length() == 0 ? "" : " or ").append(compare(member, "eq", value, spec));
                }
                return sb.toString();
            case LIKE:
                return like(member, right, spec);
            default:
                String op = operator(predicate.getComparisonOperator());
                String value = literal(right, spec, predicate.getLeftOperand());
                return op == null || value == null ? null : compare(member, op, value, spec);
        }
    }

    /** A comparison; a collection column is compared through the collection operator (any/all). */
    private String compare(String member, String op, String value, ColumnSpec spec) {
        if (spec != null && StringUtil.toBoolean(spec.getAttribute("other:iscollection"), false)) {
            return member + "/" + this.collectionOperator + "(v: v " + op + " " + value + ")";
        }
        return member + " " + op + " " + value;
    }

    /** LIKE patterns of the forms x, x%, %x and %x% become eq, startswith, endswith and contains. */
    private String like(String member, Expression2 pattern, ColumnSpec spec) throws ODataException {
        if (!this.supportsLike || !(pattern instanceof ColumnExpression) || !((ColumnExpression) pattern).hasValue()) {
            return null;
        }
        String text = ((ColumnExpression) pattern).evaluate().getString(null);
        if (text == null) {
            return null;
        }
        boolean starts = text.endsWith("%");
        boolean ends = text.startsWith("%") && text.length() > 1;
        String core = text.substring(ends ? 1 : 0, starts ? text.length() - 1 : text.length());
        if (core.contains("%") || core.contains("_")) {
            return null;
        }
        String value = ODataFormatter.formatLiteral("Edm.String", core, 4.0, "", false);
        if (starts && ends) {
            return "contains(" + member + "," + value + ")";
        } else if (starts) {
            return "startswith(" + member + "," + value + ")";
        } else if (ends) {
            return "endswith(" + member + "," + value + ")";
        }
        return member + " eq " + value;
    }

    private static String operator(ComparisonOperator op) {
        switch (op) {
            case EQUAL:
                return "eq";
            case NOT_EQUAL:
                return "ne";
            case BIGGER:
                return "gt";
            case BIGGER_EQUAL:
                return "ge";
            case SMALLER:
                return "lt";
            case SMALLER_EQUAL:
                return "le";
            default:
                return null;
        }
    }

    private ColumnSpec findColumn(Expression2 exp) {
        return exp instanceof ColumnRef && this.model != null ? this.model.findColumn(((ColumnRef) exp).getName()) : null;
    }

    /**
     * The left side of a comparison: a column of the model (or, for open types, any column), or a
     * supported function of one when the service takes functions.
     */
    private String operand(Expression2 exp, ColumnSpec spec) throws ODataException {
        if (exp instanceof FunctionExpression) {
            FunctionExpression func = (FunctionExpression) exp;
            if (!this.supportsFunctions || func.getArguments().size() != 1 || !isKnownFunction(func.getName())) {
                return null;
            }
            Expression2 arg = func.getArguments().get(0);
            String inner = operand(arg, findColumn(arg));
            return inner == null ? null : func.getName().toLowerCase() + "(" + inner + ")";
        }
        if (!(exp instanceof ColumnRef)) {
            return null;
        }
        if (spec == null) {
            return this.navigationContext ? ((ColumnRef) exp).getName() : null;
        }
        if (this.nested && ODataPayloadBuilder.hasParentEntitySet(spec)) {
            // The parent's key is part of the navigation URL, not a property of the child.
            return null;
        }
        return memberPath(this.prefix, spec);
    }

    private static boolean isKnownFunction(String name) {
        for (String f : FUNCTIONS) {
            if (f.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** The OData literal of a bound constant, typed by the column it is compared with. */
    private String literal(Expression2 exp, ColumnSpec spec) throws ODataException {
        if (!(exp instanceof ColumnExpression) || !((ColumnExpression) exp).hasValue()) {
            return null;
        }
        String text = ((ColumnExpression) exp).evaluate().getString(null);
        String type = spec == null ? null : spec.getAttribute("other:internaldatatype");
        if (StringUtil.isNullOrEmpty(type)) {
            type = spec == null ? "Edm.String" : ODataPayloadBuilder.getDataTypeName(spec.getDataType());
        }
        String glue = spec != null && StringUtil.toBoolean(spec.getAttribute("other:isenumeration"), false) ? ODataFormatter.formatTypeName(type, this.namingMode) : "";
        boolean useGmt = this.sendGmt || this.convertToGmt || "UTC".equalsIgnoreCase(this.serverTimeZone) || "GMT".equalsIgnoreCase(this.serverTimeZone);
        return ODataFormatter.formatLiteralWithFormats(type, text, this.serviceVersion, glue, useGmt, this.dateFormat, this.dateTimeFormat, this.dateTimeOffsetFormat, null, true);
    }

    /** The OData literal of a bound constant compared with a function, typed by what the function returns. */
    private String literal(Expression2 exp, ColumnSpec spec, Expression2 left) throws ODataException {
        if (spec != null || !(left instanceof FunctionExpression) || ((FunctionExpression) left).getArguments().size() != 1) {
            return literal(exp, spec);
        }
        String name = ((FunctionExpression) left).getName().toLowerCase();
        Expression2 arg = ((FunctionExpression) left).getArguments().get(0);
        if ("round".equals(name) || "floor".equals(name) || "ceiling".equals(name)) {
            return literal(exp, findColumn(arg), arg);
        }
        if (!java.util.Arrays.asList("length", "year", "month", "day", "hour", "minute", "second").contains(name)
                || !(exp instanceof ColumnExpression) || !((ColumnExpression) exp).hasValue()) {
            return literal(exp, spec);
        }
        return ODataFormatter.formatLiteral("Edm.Int32", ((ColumnExpression) exp).evaluate().getString(null), this.serviceVersion, "", false);
    }

    // ---- The options of a feed request for one query (QueryFeedHandler) ----

    private SelectNode query;
    private boolean navigation;
    private boolean sendGmt;
    private boolean convertToGmt;
    private boolean useHttpTestFile;
    private double serviceVersion = 4.0;
    private String collectionExpandMode = "";
    private String dateFormat = "yyyy-MM-dd";
    private String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss";
    private String dateTimeOffsetFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
    /** The select list of the query. */
    public ColumnList<Column> columns;
    /** Whether the service answers a count request ($count). */
    public boolean supportsCount = true;
    /** The navigation property a navigation table is read through, or a path of them ("Items/Parts"). */
    public String navigationProperty = "";
    /** The last step of a navigation path (see isNestedExpand). */
    public String nestedNavigationName = "";

    public void setQuery(SelectNode query) {
        this.query = query;
        this.columns = query.getColumns();
    }

    /** Date and time values are sent as GMT. */
    public void setUseGmt(boolean useGmt) {
        this.sendGmt = useGmt;
    }

    /** Date and time values are converted to GMT before they are sent. */
    public void setConvertToGmt(boolean convertToGmt) {
        this.convertToGmt = convertToGmt;
    }

    /** With a test file the keys of an id URL are sorted by name, so the URL does not depend on column order. */
    public void setUseHttpTestFile(boolean useHttpTestFile) {
        this.useHttpTestFile = useHttpTestFile;
    }

    /** The OData version of the service, which decides the literal forms (4.0 by default). */
    public void setServiceVersion(double serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    /** The formats Edm.Date, Edm.DateTime and Edm.DateTimeOffset values are written in (see ODataPayloadBuilder). */
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public void setDateTimeOffsetFormat(String dateTimeOffsetFormat) {
        this.dateTimeOffsetFormat = dateTimeOffsetFormat;
    }

    public void setSupportsCount(boolean supportsCount) {
        this.supportsCount = supportsCount;
    }

    /** The table is read through a navigation property; its parent keys are then not properties of it. */
    public void setNavigation(boolean navigation) {
        this.navigation = navigation;
        this.nested = navigation;
    }

    /** navigation_set or navigation_single. */
    public void setNavigationKind(String kind) {
        this.navigationType = kind;
    }

    public void setNavigationProperty(String navigationProperty) {
        this.navigationProperty = navigationProperty == null ? "" : navigationProperty;
        int slash = this.navigationProperty.lastIndexOf('/');
        this.nestedNavigationName = slash > 0 ? this.navigationProperty.substring(slash + 1) : "";
    }

    /** "ExpandAll" expands every linked column for SELECT *; anything else only the linked columns selected. */
    public void setCollectionExpandMode(String collectionExpandMode) {
        this.collectionExpandMode = collectionExpandMode == null ? "" : collectionExpandMode;
    }

    public String getCollectionExpandMode() {
        return this.collectionExpandMode;
    }

    /** A navigation through more than one navigation property. */
    public boolean isNestedExpand() {
        return this.navigation && this.navigationProperty.indexOf('/') > 0;
    }

    /** The $filter of the WHERE clause: the AND-ed conditions that have an OData form (see canFilter). */
    public String getFilter() throws ODataException {
        return this.query != null && canFilter(this.query) ? this.filter : "";
    }

    /**
     * The $select list: the top-level properties of the selected columns, each once. Empty (all
     * properties) for SELECT *, or when an item is neither a column, a function of columns nor a
     * constant. The parent columns of a navigation, pseudo columns and linked columns are not
     * properties of the entity and are left out.
     */
    public String getSelect() throws ODataException {
        if (this.query == null || this.model == null || this.query.hasAsterisk()) {
            return "";
        }
        List<String> names = new ArrayList<String>();
        for (Column item : this.query.getColumns()) {
            if (!addSelected(item, names)) {
                return "";
            }
        }
        return String.join(",", names);
    }

    private boolean addSelected(Expression2 item, List<String> names) throws ODataException {
        if (item instanceof WildcardMatcher2) {
            return false;
        }
        if (item instanceof ColumnRef) {
            ColumnSpec spec = this.model.findColumn(((ColumnRef) item).getName());
            if (spec == null) {
                return false;
            }
            String name = ODataPayloadBuilder.getNestedName(spec);
            if (ODataPayloadBuilder.hasParentEntitySet(spec) || name.startsWith("CData.")
                    || "LINKEDCOLUMN".equalsIgnoreCase(spec.getAttribute("other:odatacolumntype"))) {
                return true;
            }
            int end = name.length();
            for (char c : new char[] {'/', '.'}) {
                end = name.indexOf(c) > 0 ? Math.min(end, name.indexOf(c)) : end;
            }
            if (!names.contains(name.substring(0, end))) {
                names.add(name.substring(0, end));
            }
            return true;
        }
        if (item instanceof FunctionExpression) {
            for (Expression2 arg : ((FunctionExpression) item).getArguments()) {
                if (!(arg instanceof WildcardMatcher2) && !addSelected(arg, names)) {
                    return false;
                }
            }
            return true;
        }
        if (item instanceof ColumnExpression && ((ColumnExpression) item).hasValue()) {
            return true;
        }
        if (item instanceof Column && ((Column) item).getExpression() != null && ((Column) item).getExpression() != item) {
            return addSelected(((Column) item).getExpression(), names);
        }
        return false;
    }

    /** The $orderby list; empty when an ORDER BY item has no OData form (the client then sorts). */
    public String getOrderBy() throws ODataException {
        if (this.query == null || this.query.getOrderBy() == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (OrderByItem item : this.query.getOrderBy()) {
            String term = orderByTerm(item, this.model, this.prefix, this.navigationType, true, null, null);
            if (term == null) {
                return "";
            }
            sb.append(sb.length() == 0 ? "" : ",").append(term);
        }
        return sb.toString();
    }

    /**
     * The $expand option: for a navigation table its navigation property (a path "A/B" is written
     * "A($expand=B)" from OData 4 on); otherwise the navigation properties of the linked columns
     * selected, or of all of them for SELECT * in the ExpandAll mode.
     */
    public String getExpand() throws ODataException {
        if (this.navigation) {
            int slash = this.navigationProperty.indexOf('/');
            return slash > 0 && this.serviceVersion >= 4.0 ? this.navigationProperty.substring(0, slash) + "($expand="
                    + this.navigationProperty.substring(slash + 1) + ")" : this.navigationProperty;
        }
        if (this.query == null || this.model == null) {
            return "";
        }
        boolean all = this.query.hasAsterisk() && "ExpandAll".equalsIgnoreCase(this.collectionExpandMode);
        List<String> names = new ArrayList<String>();
        for (ColumnSpec spec : this.model.getColumns()) {
            if ("LINKEDCOLUMN".equalsIgnoreCase(spec.getAttribute("other:odatacolumntype")) && (all || isSelected(spec))
                    && !names.contains(ODataPayloadBuilder.getNestedName(spec))) {
                names.add(ODataPayloadBuilder.getNestedName(spec));
            }
        }
        return String.join(",", names);
    }

    private boolean isSelected(ColumnSpec spec) {
        for (Column item : this.query.getColumns()) {
            if (item instanceof ColumnRef && !(item instanceof WildcardMatcher2) && spec.getName().equalsIgnoreCase(((ColumnRef) item).getName())) {
                return true;
            }
        }
        return false;
    }

    /** Aggregations are not sent as $apply; the client groups and aggregates the rows it reads. */
    public String getApply() {
        return "";
    }

    /**
     * COUNTONLY when the service counts and the query asks only for COUNT(*) of the rows its whole
     * WHERE clause selects, with no grouping or DISTINCT; NONE otherwise.
     */
    public InlineCountMode getCountMode() throws ODataException {
        if (!this.supportsCount || this.query == null || this.query.getColumns().size() != 1 || this.query.isDistinct()
                || this.query.getGroupBy() != null && this.query.getGroupBy().size() > 0) {
            return InlineCountMode.NONE;
        }
        Column item = this.query.getColumns().get(0);
        if (!(item instanceof FunctionExpression) || !isCount((FunctionExpression) item)) {
            return InlineCountMode.NONE;
        }
        ColumnList<Expression2> args = ((FunctionExpression) item).getArguments();
        if (args.size() > 1 || args.size() == 1 && !(args.get(0) instanceof WildcardMatcher2)) {
            return InlineCountMode.NONE;
        }
        return this.query.getWhere() == null || canFilter(this.query) && this.unsupportedClauses.isEmpty() ? InlineCountMode.COUNTONLY
                : InlineCountMode.NONE;
    }

    /**
     * Whether TOP can be sent: the whole WHERE clause is in $filter and no grouping, DISTINCT,
     * aggregate or single navigation changes which rows come back.
     */
    public boolean isTopSupported() throws ODataException {
        if (this.query == null || "navigation_single".equals(this.navigationType) || this.query.isDistinct()
                || this.query.getGroupBy() != null && this.query.getGroupBy().size() > 0) {
            return false;
        }
        for (Column item : this.query.getColumns()) {
            if (item instanceof FunctionExpression && java.util.Arrays.asList("count", "sum", "avg", "min", "max").contains(((FunctionExpression) item).getName().toLowerCase())) {
                return false;
            }
        }
        return this.query.getWhere() == null || canFilter(this.query) && this.unsupportedClauses.isEmpty();
    }

    /**
     * The URL of the one entity the query selects by its whole key, "Orders(1)" or
     * "Lines(OrderId=1,Line=2)"; empty when the WHERE clause is not exactly an AND of equalities on
     * every key column, or the table is read through a navigation.
     */
    public String buildIdUrl(String serviceRoot, String entitySetHref, String tableHref) throws ODataException {
        if (this.query == null || this.model == null || this.query.getWhere() == null || this.navigation) {
            return "";
        }
        List<Expression2> conditions = new ArrayList<Expression2>();
        BaseQueryEvaluator.splitAnd(this.query.getWhere(), conditions);
        Hashtable<String, String> values = new Hashtable<String, String>();
        for (Expression2 condition : conditions) {
            if (!(condition instanceof ComparisonPredicate) || ((ComparisonPredicate) condition).isNegated()
                    || ((ComparisonPredicate) condition).getComparisonOperator() != ComparisonOperator.EQUAL) {
                return "";
            }
            ColumnSpec spec = findColumn(((ComparisonPredicate) condition).getLeftOperand());
            String value = spec == null || !spec.isKey() ? null : literal(((ComparisonPredicate) condition).getRightOperand(), spec);
            if (value == null) {
                return "";
            }
            values.put(ODataPayloadBuilder.getNestedName(spec), value);
        }
        List<String> keys = new ArrayList<String>();
        for (ColumnSpec spec : this.model.getColumns()) {
            String name = ODataPayloadBuilder.getNestedName(spec);
            if (spec.isKey() && !ODataPayloadBuilder.hasParentEntitySet(spec) && !name.startsWith("CData.")) {
                if (!values.containsKey(name)) {
                    return "";
                }
                keys.add(name);
            }
        }
        if (keys.isEmpty() || keys.size() != values.size()) {
            return "";
        }
        if (this.useHttpTestFile) {
            java.util.Collections.sort(keys);
        }
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(sb.length() == 0 ? "" : ",").append(keys.size() == 1 ? "" : key + "=").append(values.get(key));
        }
        String root = serviceRoot == null ? "" : serviceRoot.endsWith("/") ? serviceRoot : serviceRoot + "/";
        return (StringUtil.isNullOrEmpty(tableHref) ? root + entitySetHref : tableHref) + "(" + sb + ")";
    }
}
