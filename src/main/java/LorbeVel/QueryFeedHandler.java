package LorbeVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Handler for SELECT queries against an OData feed. Resolves the target URL and the query options (select, filter, order by, expand, top and
 * skip), sets up server side or client side paging and passes the request on to the service request handler.
 * <p>
 * Tables flagged as stored procedures are executed as an EXECUTE statement instead.
 */
public class QueryFeedHandler extends ODataPayloadBuilder implements AuthUrlAware, RequestConfigurer {

    //region Fields

    protected int maxPageSize = -1;

    protected ODataQueryBuilder queryOptions = null;

    protected String tableUrl = "";

    protected String urlType = "";

    protected String tableHref = "";

    protected String entitySetName = "";

    protected String tableKind = "";

    protected String parentType = "";

    protected boolean useOrderBy = true;

    protected boolean useSelect = true;

    protected boolean useSkip = true;

    protected boolean useFilter = true;

    // whether the select list is sent; off for count-only results
    protected boolean sendSelect = true;

    // whether the entity is requested by its id URL
    protected boolean useIdUrl = false;

    protected boolean clearNavigation = true;

    protected boolean pendingPage = false;

    protected boolean useClientPaging = false;

    protected boolean searchMatched = false;

    protected Hashtable<String, String> reflectValues = new Hashtable<>();

    protected List<String> dateTimeColumns = new ArrayList<>();

    protected String navigationName = "";

    private ConnectionProperties currentResult = null;

    protected boolean supportsLike = true;

    protected boolean supportsFormulas = false;

    protected int clientSkip = -1;

    private boolean firstBatch = true;

    private boolean pagingRequested = false;

    protected int pageCount;

    protected int clientTop = -1;

    private Hashtable<String, String> parameterValues = new Hashtable<>();

    protected ExprParser queryStatement = null;

    protected boolean forceCustomPaging = false;

    protected int pageSize;

    protected ResultPager pageProvider;

    protected PageToken pageToken;

    protected DeltaLinkHandler nextPageHandler = null;


    //endregion

    @Override
    public String getAuthUrl() {
        return "";
    }

    /**
     * Initializes the handler from the session and runs the query.
     *
     * @param session a reference to the CredentialsContext
     * @throws ConnectorException
     */
    @Override
    public void configure(ConfigSession session) throws ConnectorException {
        initialize(session);

        executeQuery(session);
    }

    /**
     * Default processing method for inheritors
     *
     * @param session a reference to the CredentialsContext
     * @throws ConnectorException
     */
    public void executeQuery(ConfigSession session) throws ConnectorException {
        // Everything below reads the parsed statement stored under "query"; it is kept in a field
        // so processResult can later take the table name for the count.
        this.queryStatement = (ExprParser) session.getObject("query");
        SelectNode selectNode = (SelectNode) this.queryStatement.getSelect();

        String entityName = selectNode.getTargetName();
        EntityMetadata tableInfo = ODataPayloadBuilder.resolveTableInfo(this.connection, session, this.properties, selectNode.getTable().getCatalog(), selectNode.getTable().getSchema(), entityName, true);
        ColumnSpec[] columns = ConfigLoader.loadColumns(this.connection, selectNode.getTable().getCatalog(), StringUtils.isEmpty(selectNode.getTable().getSchema()) ? tableInfo.getSchema() : selectNode.getTable().getSchema(), entityName).getColumns();
        // The result decides expandModeAll: when a next page handler is created, expand is never
        // pushed for a non-navigation table.
        this.nextPageHandler = this.createQueryBuilder(entityName, this.queryStatement);
        if (this.isSupported()) {
            // The table ops check runs only when isSupported() is true; otherwise hasTableOps
            // keeps its inherited value and is passed on as is.
            this.hasTableOps = ODataFormatter.isOpenType(this.connection, tableInfo, selectNode.getTable(), new ColumnArrayMetadata(columns));
        }

        // Tables whose "other:executeAsSP" property is true skip all OData URL building and go to
        // executeStoredProcedure in the else branch.
        if (!StringUtils.toBoolean(tableInfo.getProperty("other:executeAsSP"), false)) {
            if (this.queryOptions == null)
                this.queryOptions = new ODataQueryBuilder();

            // A FeedURL property takes precedence over the url property
            if (!StringUtils.isEmpty(this.properties.get("FeedURL"))) {
                this.serviceRoot = this.properties.get("FeedURL");
                if (!StringUtils.isEmpty(tableInfo.getProperty("other:feedpotentialxpath")))
                    this.properties.set("FeedPotentialXpath", tableInfo.getProperty("other:feedpotentialxpath"));
            }
            // The url property is used only when FeedURL is empty and no service root is already
            // set, so a root set by an inheritor is kept.
            if (StringUtils.isEmpty(this.serviceRoot)) {
                this.serviceRoot = this.properties.get("url");
            }

            this.useFilter = this.connection.getBoolean("SupportsFilter", this.useFilter);
            // Turning off filtering also turns off the select list; both are pushed only when the
            // service accepts filters.
            if (!this.useFilter)
                this.useSelect = false;

            boolean expandModeAll = this.nextPageHandler == null && StringUtils.toBoolean(this.connection.getProperty("SupportsExpand"), true);
            this.supportsFormulas = this.connection.getBoolean("SupportsFormulas", this.supportsFormulas);
            this.supportsLike = this.connection.getBoolean("SupportsLike", this.supportsLike);
            this.queryOptions.setUseGmt(this.connection.getBoolean("UseGMT", false));
            // Both property names enable the conversion; "convertdatetimetogmt" is read first and
            // "ConvertToGMT" only when the first is false.
            this.queryOptions
                    .setConvertToGmt(this.connection.getBoolean("convertdatetimetogmt", false) ? this.connection.getBoolean("convertdatetimetogmt", false) : this.connection.getBoolean("ConvertToGMT", false));
            this.queryOptions.setDateTimeFormat(getDateTimeFormat());
            this.queryOptions.setDateFormat(getDateFormat());
            this.queryOptions.setDateTimeOffsetFormat(getDateTimeOffsetFormat());
            this.queryOptions.setServerTimeZone(this.timezone);
            this.queryOptions.setSupportsFunctions(this.supportsFormulas);
            this.queryOptions.setSupportsLike(this.supportsLike);
            this.queryOptions.setUseHttpTestFile(this.useHttpTestFile);
            this.queryOptions.setMaxLength(this.connection.getInt("MaxFilterLength", this.queryOptions.getMaxLength()));
            this.queryOptions.setSupportsCount(this.connection.getBoolean("SupportsCount", this.queryOptions.supportsCount));
            this.queryOptions.setNamingMode(this.prefixMode);

            // A subclass that already set useClientPaging to true keeps it; the connection flag
            // can only turn it on, never off.
            if (!this.useClientPaging)
                this.useClientPaging = usesClientSidePaging();

            boolean isNav = false; // This is set in case of a navigation, will define the url to build

            //** Determine the entityHref **
            String entitySetHref;

            // The "entityset" property and entitySetHref get the same value: the entitySetName
            // override when set, else the table name.
            if (StringUtils.isEmpty(this.entitySetName))
                this.properties.set("entityset", entitySetHref = tableInfo.getName());
            else
                this.properties.set("entityset", entitySetHref = this.entitySetName);

            String kind = StringUtils.coalesce(this.tableKind, tableInfo.getProperty("other:TableKind"));
            // Only the two navigation kinds switch to navigation URL building; the comparison
            // ignores case.
            if (StringUtils.equalsIgnoreCase(kind, "navigation_set") || StringUtils.equalsIgnoreCase(kind, "navigation_single"))
                isNav = true;

            this.queryOptions.setNavigationType(kind);
            this.queryOptions.setCollectionOperator(this.connection.getProperty("CollectionFilterMode"));
            this.queryOptions
                    .setModel(ConfigLoader.loadColumns(this.connection, ODataPayloadBuilder.getCatalogNameOrDefault(this.connection, this.properties, selectNode.getTable()), ODataPayloadBuilder.getSchemaNameOrDefault(this.connection, this.properties, selectNode.getTable()),
                            entityName));

            this.queryOptions.setServiceVersion(this.getServiceVersion());
            this.queryOptions.setCollectionExpandMode(resolveCollectionExpandMode(this.connection));
            this.queryOptions.setNavigationContext(this.hasTableOps);

            // process the query
            String _parentType = "Collection";
            boolean parentIsSingle = false;
            if (!isNav) {
                _parentType = kind;
                // Unknown kinds fall back to "Singleton", and an empty kind to "EntitySet", so
                // parentType is always one of the four listed values.
                if (StringUtils.isEmpty(_parentType))
                    _parentType = "EntitySet";
                else if (!StringUtils.contains(new String[] {"EntitySet", "Collection", "Singleton", "Entity"}, _parentType))
                    _parentType = "Singleton";
                this.properties.set("parentType", _parentType);
            }

            boolean customTableURL = false;
            boolean searchWithEntity = false;
            this.properties.set("urltype", "search");
            String nestedNavigationExpand = "";

            // Navigation processing
            if (isNav) {
                this.queryOptions.setNavigation(true);

                this.queryOptions.setNavigationKind(kind);
                _parentType = "navigation_set".equals(kind) ? "Collection" : "Entity";
                this.properties.set("navigationType", _parentType);

                // "other:ParentIsSingle" decides how parentType is mapped: a single parent maps a
                // Collection navigation to EntitySet and an Entity navigation to Singleton.
                parentIsSingle = StringUtils.toBoolean(tableInfo.getProperty("other:ParentIsSingle"), false);
                if (!parentIsSingle)
                    this.properties.set("parentType", "EntitySet");
                else
                    this.properties.set("parentType", _parentType.equals("Collection") ? "EntitySet" : "Singleton");

                // We can search directly on the table/entity without querying the root entity
                customTableURL = searchWithEntity = trySearchByEntity(session, this.properties, tableInfo, columns, selectNode);

                // Couldn't search with the entity, we need to navigate first
                if (!searchWithEntity && !parentIsSingle) {
                    String navigationHref = tableInfo.getProperty("other:TableHref");

                    // The navigation property is the last path segment of the table href, for
                    // example "Orders(1)/Items" gives "Items". An empty href throws here.
                    if (StringUtils.isEmpty(this.queryOptions.navigationProperty))
                        this.queryOptions.setNavigationProperty(navigationHref.substring(navigationHref.lastIndexOf('/') + 1));

                    applyProperties(columns, this.properties);
                }
            }

            // Single entities and navigations under a single parent return one object, so order
            // by, select, skip and client paging cannot be applied to them.
            if (!searchWithEntity && !isNav && (_parentType.equals("Entity") || _parentType.equals("Singleton")) ||
                    !searchWithEntity && isNav && StringUtils.toBoolean(tableInfo.getProperty("other:ParentIsSingle"), false) ||
                    searchWithEntity && (_parentType.equals("Entity") || _parentType.equals("Singleton"))) {
                this.useOrderBy = false;
                this.useSelect = false;
                this.useSkip = false;
                this.useClientPaging = false;
            }

            this.queryOptions.setQuery(selectNode);

            applyCollectionPaths(this.properties, columns, isNav);
            // tablehref holds the id URL of one entity and stays empty when the query does not
            // target one; only a non-empty value allows useIdUrl below.
            String tablehref = this.queryOptions.buildIdUrl(this.serviceRoot, entitySetHref, tableInfo.getProperty("other:TableHref"));

            // check if we are only returning the count to the user
            InlineCountMode countModeSwitch = this.queryOptions.getCountMode();

            // With count-only results there are no rows to page through, so the id URL is cleared
            // to force a search request.
            if (countModeSwitch == InlineCountMode.COUNTONLY || countModeSwitch == InlineCountMode.INLINE_SINGLE_ROW) {
                this.sendSelect = false;
                this.useOrderBy = false;
                this.useSkip = false;
                this.useSelect = false;
                this.useClientPaging = false;
                if (!StringUtils.isEmpty(tablehref))
                    tablehref = "";
            }

            // get the page provider
            this.pageProvider = (ResultPager) session.getObject("pageprovider");

            // Without client paging, top comes from the query and is capped by resolveTop; client
            // paging recomputes both below once a fresh request is known.
            if (!this.useClientPaging) {
                this.pageSize = computePageSize();
                this.clientTop = resolveTop(selectNode.getLowerValue(), this.pageSize);
            }

            this.pageCount = 0;

            // Request the entity by its id url when there is nothing else to push
            String apply = this.queryOptions.getApply();
            // The id URL is used only when the URL type is still "search", there is no $apply,
            // filtering is on and no table URL override is set.
            this.useIdUrl = StringUtils.isEmpty(apply) && this.useFilter && !StringUtils.isEmpty(tablehref) && StringUtils.isEmpty(this.tableUrl)
                    && "search".equals(this.properties.get("urltype"));

            // The "rows@next" parameter carries the token of the page requested by the caller; its
            // type picks one of the branches below.
            this.pageToken = new PageToken(this.context.getParameter("rows@next"));
            // custom paging set up
            if (this.useClientPaging && this.pageToken.getType() == PagingType.NULL && !this.useIdUrl) {
                this.pageSize = this.computePageSize();
                this.clientTop = this.resolveTop(selectNode.getLowerValue(), this.pageSize);
                this.clientSkip = 0;

                // process the custom pager to either enable or disable server side paging
                if (this.pageProvider instanceof CustomPageProvider) {
                    if (!this.forceCustomPaging) {
                        // A TOP from the query is taken only when select and top can be pushed and
                        // the table is not a navigation; otherwise the offset stays 0.
                        int offset = this.useSelect && this.queryOptions.isTopSupported() && !isNav && selectNode.getLowerValue() > -1 ? selectNode.getLowerValue() : 0;

                        // Example: TOP 50 with a page size of 1000 gives a client top of 50; TOP
                        // 5000 keeps 1000.
                        if (offset > 0 && offset < this.clientTop)
                            this.clientTop = offset;

                        ((CustomPageProvider) this.pageProvider).setEnabled(false);
                        ((CustomPageProvider) this.pageProvider).setPageSize(this.clientTop);
                        ((CustomPageProvider) this.pageProvider).setNextPage("foo");

                        // The custom pager takes over paging here, so no request is sent on this
                        // call.
                        return;
                    } else {
                        ((CustomPageProvider) this.pageProvider).setEnabled(true);
                    }
                }
            }

            // enable client side paging mode (top and skip)
            if (this.useClientPaging && this.pageToken.getType() == PagingType.LIMIT_OFFSET && !this.useIdUrl) {
                // A LIMIT_OFFSET token resumes client side paging at the stored offset, and its
                // limit becomes both top and page size.
                this.clientSkip = this.pageToken.getOffset();
                this.clientTop = this.pageToken.getLimit();
                this.pageSize = this.clientTop;
            } else if (this.pageToken.getType() == PagingType.NEXT_URL || this.pageToken.getType() == PagingType.RABBIT_HOLE) {
                // go directly for this exact page
                this.redirectToDirectUrl(this.pageToken.toString());
                // Marking the URL as custom keeps the direct link from being replaced by the table
                // href below.
                customTableURL = true;
            } else if (this.pageToken.getType() == PagingType.TOKEN) {
                this.properties.set("customurlparams", this.pageToken.toString());
            } else if (this.pageToken.getType() == PagingType.CUSTOM) {
                this.onCustomPaging();
            }

            boolean expand = false;
            String filterText = "";
            List<ColumnSpec> keyColumns = new ArrayList<>();
            StringBuilder keyNames = new StringBuilder();
            StringBuilder keyTypes = new StringBuilder();
            for (ColumnSpec column: columns) {
                String sqlColName = ODataPayloadBuilder.getNestedName(column);
                // "CData.Id" is left out of the key list even when it is flagged as a key.
                if (!column.isKey() || sqlColName.equals("CData.Id"))
                    continue;

                if (keyNames.length() > 0) {
                    keyNames.append(",");
                    keyTypes.append(",");
                }
                keyNames.append(sqlColName);
                keyTypes.append(getTypeName(column.getDataType()));

                keyColumns.add(column);
            }

            // keynames and keytypes are parallel comma lists in the same order, for example
            // "Id,Code" and the matching type names.
            this.properties.set("keynames", keyNames.toString());
            this.properties.set("keytypes", keyTypes.toString());

            // manage the url type
            if (StringUtils.isEmpty(this.properties.get("directurl"))) {
                // *********************************** Apply filtering and navigations ***********************************
                String select = this.queryOptions.getSelect();
                if (this.clientTop > 0)
                    this.properties.set("top", "" + this.clientTop);
                // A client skip takes precedence over the query SKIP; with no query SKIP, skip is
                // set to an empty string.
                if (this.clientSkip > -1 && this.useSkip)
                    this.properties.set("skip", "" + this.clientSkip);
                else if (this.useSkip)
                    this.properties.set("skip", "" + (selectNode.getUpperValue() > -1 ? Integer.valueOf(selectNode.getUpperValue()) : ""));

                select = buildSelectList(select, keyColumns, isNav, searchWithEntity);

                // With $apply, select and filter are left out and the apply expression carries the
                // aggregation.
                if (!StringUtils.isEmpty(apply)) {
                    this.sendSelect = false;
                    this.useFilter = false;
                    expand = true;
                }

                // Request by id url
                if (this.useIdUrl) {
                    this.properties.set("urltype", "id");
                    this.properties.set("url", tablehref);
                    this.useFilter = false;

                    // Fetching by id returns one entity, so top and skip are removed and client
                    // paging is turned off.
                    if (this.useClientPaging) {
                        this.properties.remove("top");
                        this.properties.remove("skip");

                        this.useClientPaging = false;
                    }
                }

                this.properties.set("select", this.sendSelect ? select : "");
                this.properties.set("filter", this.useFilter ? this.queryOptions.getFilter() : "");
                this.properties.set("apply", apply);
                // Order by is sent even when useOrderBy is false as long as $apply is set.
                this.properties.set("orderby", !this.useOrderBy && StringUtils.isEmpty(apply) ? "" : this.queryOptions.getOrderBy());

                // No paging when only the count is returned
                if (countModeSwitch == InlineCountMode.COUNTONLY || countModeSwitch == InlineCountMode.INLINE_SINGLE_ROW) {
                    this.useClientPaging = false;
                }

                this.properties.set("count", countModeSwitch.getValue());
            }

            // An inheritor's table href and URL override apply only when no entity search or
            // direct page link changed the URL.
            if (!customTableURL && !StringUtils.isEmpty(this.tableHref)) {
                this.properties.set("tablehref", this.tableHref);
                this.properties.set("url", this.tableUrl);
                this.properties.set("urltype", this.urlType);
            } else {
                tablehref = StringUtils.coalesce(getTableHref(), tableInfo.getProperty("other:TableHref"));

                // Apply value on nested navigation
                if (isNav) {
                    if (StringUtils.isEmpty(this.properties.get("apply"))) {
                        if (StringUtils.equalsIgnoreCase(tableInfo.getProperty("other:TableKind"), "navigation_set"))
                            this.properties.set("kind", "EntitySet");
                        else
                            this.properties.set("kind", "Singleton");

                        // Build the url for expand
                        if (!parentIsSingle) {
                            // Couldn't match, we use $expand on the parent table
                            if (!searchWithEntity) {
                                expand = !StringUtils.isEmpty(this.queryOptions.getExpand());
                                this.properties.set("expand", this.queryOptions.getExpand());
                                // The navigation name is kept for a plain search or for a direct
                                // link that still carries $expand, so rows are read from the
                                // navigation property.
                                if (!customTableURL || this.properties.get("url").contains("$expand=")) {
                                    this.navigationName = tablehref.substring(tablehref.lastIndexOf('/') + 1);
                                    this.properties.set("pushonnavigation", this.navigationName);
                                }
                            } else {
                                this.properties.set("parentType", "navigation_set".equals(kind) ? "EntitySet" : "Singleton");
                            }

                            // The last segment is removed so the request targets the parent set;
                            // the navigation is reached through $expand.
                            tablehref = tablehref.substring(0, tablehref.lastIndexOf('/'));
                        }
                    } else {
                        if (!StringUtils.isEmpty(tablehref)) {
                            this.navigationName = tablehref.substring(tablehref.lastIndexOf('/') + 1);
                            tablehref = tablehref.substring(0, tablehref.lastIndexOf("/"));
                        }
                    }
                } else {
                    this.properties.set("kind", kind);

                    if (expandModeAll) {
                        expand = !StringUtils.isEmpty(this.queryOptions.getExpand());
                        this.properties.set("expand", this.queryOptions.getExpand());
                    } else {
                        expand = false;
                    }
                }

                // Update the table href
                if (StringUtils.isEmpty(tablehref))
                    tablehref = this.serviceRoot + StringUtils.encode(entityName);

                if (!searchWithEntity) {
                    // Only a search URL is replaced, the other url types are already set
                    if (this.properties.get("urltype").equals("search")) {
                        this.properties.set("url", tablehref);

                        this.properties.set("urltype", "entityhref");

                        this.properties.set("tablename", entityName);

                        // Check if we have a filter
                        if (!StringUtils.isEmpty(filterText)) {
                            if (!filterText.toLowerCase().startsWith("http://") && !filterText.toLowerCase().startsWith("https://")) {
                                int lastIndex = tablehref.lastIndexOf("/");
                                if (lastIndex == (tablehref.length() + 1)) {
                                    tablehref = tablehref.substring(0, tablehref.length() - 1);
                                    lastIndex = tablehref.lastIndexOf("/");
                                }
                                filterText = (tablehref.substring(0, lastIndex) + "/" + filterText);
                            }
                            this.properties.set("url", filterText);
                        }
                    }

                    this.properties.set("tablehref", tablehref);

                }
            }

            collectDateColumns(tableInfo);

            // The name of the nested navigation is passed on only when the query builder found a
            // nested expand.
            if (this.queryOptions.isNestedExpand())
                this.properties.set("nestedExpandNavigationName", this.queryOptions.nestedNavigationName);

            if (!StringUtils.isEmpty(this.parentType))
                this.properties.set("parenttype", this.parentType);

            // Request preparation runs after all URL and option properties are set, so inheritors
            // see the final values.
            this.addVersionHeader(this.properties);

            this.addFormatHeader(this.properties, tableInfo);

            collectValues(columns, "other:reflectvalue", selectNode.getWhere(), this.reflectValues);

            // Parameter values are built after expand is known, so expanded requests can be
            // treated differently.
            this.parameterValues = buildParameterValues(columns, isNav, expand);

            // finish request
            this.finishRequest();
            if (this.nextPageHandler != null) {
                this.nextPageHandler.applyDeltaHeaders();
            }

            // finalize request
            session.execute(new ServiceRequestHandler(), this.properties, this);

            // Rows arrive one behind through configure; the last held row is processed here as the
            // last page.
            processResult(this.currentResult, true);
        } else {
            this.executeStoredProcedure(selectNode, entityName, columns);
        }
    }

    protected void onCustomPaging() {
    }

    /**
     * This method computes the actual page size that will be used. If no page size is specified in
     * the connection properties then a default of 1000 is used; the result is capped at {@code maxPageSize} when that is set.
     *
     * @return the page size
     * @throws ConnectorException thrown if the PageSize is lower than 1
     */
    protected int computePageSize() throws ConnectorException {
        // A default page size is not logged when capped; only a value the user gave is reported.
        boolean usedDefault = false;

        // Check if page size has been set at the connection
        int pageSize = StringUtils.toInt(this.properties.get("pagesize"), this.connection.getInt("PageSize", -1));

        // -1 means the PageSize property was not set; any other value below 1, such as 0, is
        // rejected below.
        if (pageSize == -1) {
            pageSize = 1000;
            usedDefault = true;
        }

        if (pageSize < 1) {
            throw ErrorFactory2.invalidValue("The given value {0} for the connection property PageSize is invalid. It must be > 0", pageSize);
        }

        // Cap the page size at the maximum page size
        if (this.maxPageSize > 1 && pageSize > maxPageSize) {

            // Log a message to tell the user that the page size provided has been ignored
            Logger2 loggerTemp = this.connection.getLogger();

            if (loggerTemp != null && !usedDefault) {
                loggerTemp.log
                        (1,
                                LogCategory.DEFAULT,
                                ErrorFactory2
                                        .format("The value '{0}' provided for the connection property PageSize is invalid. Falling back to the default value '{1}'", new Object[] {"" + pageSize, maxPageSize + ""}));
            }

            pageSize = maxPageSize;
        }

        // returns the page size
        return pageSize;
    }

    protected int resolveTop(int rowCount, int pageSize) {
        if (!this.useSelect)
            return -1;
        if (this.useClientPaging) {
            // A query TOP smaller than the page size fits in one page, so it becomes the top and
            // skip is dropped. Example: TOP 20 with page size 1000 gives 20 and no skip.
            if (rowCount > 0 && rowCount < pageSize) {
                this.useSkip = false;
                return rowCount;
            }
            return pageSize;
        }

        // A TOP above maxPageSize cannot be sent in one request, so no top is sent (-1).
        if (this.maxPageSize > 0 && rowCount > this.maxPageSize)
            return -1;
        return rowCount > 0 ? rowCount : -1; // return total, ex: "SELECT TOP 100 * FROM Table"
    }

    public boolean shouldRequestNextPage(int pageLimit) {
        // Another page is requested when the page count reached the limit, when a navigation is in
        // use, or once paging was pushed on the first batch.
        return this.pageCount >= pageLimit || !StringUtils.isEmpty(this.navigationName) || this.pagingRequested;
    }

    /**
     * Returns the table href to use instead of the one from the table metadata; null to use the metadata one.
     *
     * @throws ConnectorException
     */
    public String getTableHref() throws ConnectorException {
        return null;
    }

    /**
     * Allows inheritors to process a row together with the query columns.
     *
     * @param columns the columns of the query
     * @param row     the row
     * @throws ConnectorException
     */
    protected void processRow(ColumnList columns, ConnectionProperties row) throws ConnectorException {
    }

    /**
     * Allows inheritors to perform any operation required before returning from the request
     *
     * @throws ConnectorException
     */
    public void finishRequest() throws ConnectorException {
    }

    /**
     * Check if we page on the client side with top and skip
     *
     * @return true to page on the client side, false otherwise
     */
    protected boolean usesClientSidePaging() {
        return this.connection.getBoolean("UseClientSidePaging", false);
    }

    /**
     * Adds the key columns which are missing from the select list.
     *
     * @param selectedFields the comma separated list of selected fields
     * @param keyFields      the key columns of the table
     * @param isNav          true if the table is a navigation
     * @param navigationOnly true if the search was made directly on the navigated entity
     * @return the select list
     * @throws ConnectorException
     */
    protected String buildSelectList(String selectedFields, List<ColumnSpec> keyFields, boolean isNav, boolean navigationOnly) throws ConnectorException {
        // Keys are added only to an explicit select list; an empty list or one with "*" already
        // returns all columns.
        if (!StringUtils.isEmpty(selectedFields) && selectedFields.indexOf('*') == -1) {
            for (ColumnSpec column: keyFields) {
                String colName = ODataPayloadBuilder.getNestedName(column);
                // The check is a substring search, so a key whose name is part of another selected
                // name, such as "Id" in "OrderId", is not added.
                if (selectedFields.indexOf(colName) == -1) {
                    // A plain table adds every missing key; a navigation adds only parent keys
                    // when it goes through the parent, and only its own keys when it searches on
                    // the entity.
                    if (!isNav || isNav && !navigationOnly && isParentKey(column) || navigationOnly && !isParentKey(column))
                        selectedFields += "," + colName;
                }
            }
        }
        return selectedFields;
    }

    //region Direct URL Mode

    /**
     * Sets the given URL as the direct URL of the request.
     *
     * @param href the page direct link
     * @return the url built
     * @throws ConnectorException
     */
    private String redirectToDirectUrl(String href) throws ConnectorException {
        href = toIsoDateTime(href);

        // We need to clear navigation if a $expand was not requested
        if (!href.contains("$expand=") && this.clearNavigation) {
            this.properties.remove("pushonnavigation");
            this.properties.remove("parentType");
            this.properties.remove("navigationType");

            this.navigationName = "";
        }

        this.properties.set("url", href);
        this.properties.set("directurl", href);
        this.properties.set("urltype", "direct");

        return href;
    }

    /**
     * Lets inheritors rewrite a page link, such as converting the dates it contains to another format
     *
     * @param pageHref the page HREF
     * @return the new direct link (unchanged by default)
     */
    public String toIsoDateTime(String pageHref) {
        return pageHref;
    }

    //endregion

    /**
     * Handle execution of stored procedures
     *
     * @param selectNode the select/execute node
     * @param tableName  the name of the view
     * @param columns    the columns of the view
     * @throws ConnectorException
     */
    private void executeStoredProcedure(SelectNode selectNode, String tableName, ColumnSpec[] columns) throws ConnectorException {
        List<String> reflectValuesNames = new ArrayList<>();
        List<String> reflectValues = new ArrayList<>();

        for (ColumnSpec column: columns) {

            // only process the columns which reflect the stored procedure inputs
            if (!StringUtils.toBoolean(column.getProperty("other:reflectvalue"), false))
                continue;

            // get input value
            String value = findInputValue(selectNode.getWhere(), column.getName());

            if (value != null) {
                reflectValuesNames.add(column.getName());
                reflectValues.add(value);
            }
        }

        // use the values to build an execute string
        StringBuilder statementAsString = new StringBuilder();
        // Example: inputs A=1 and B=x'y give "A='1',B='x''y'"; single quotes are doubled inside
        // the string literal.
        for (int i = 0; i < reflectValuesNames.size(); i++) {
            if (i > 0)
                statementAsString.append(",");
            statementAsString.append(reflectValuesNames.get(i)).append("='").append(reflectValues.get(i).replace("'", "''")).append("'");
        }

        try {
            // parse the query
            Sql execute = Sql.parse("EXECUTE " + tableName + " " + statementAsString.toString());

            // execute the query and send the results upstream
            ResultSet2 rs = this.connection.getSourceMetadata().execute(new DefaultStatement(this.connection, new QueryRef(execute, AbstractStatement.QUERY)), new ParamList(), 0);
            while (rs.next()) {
                // Each row repeats the input values so the input columns of the view show the
                // values that were queried.
                for (int i = 0; i < reflectValuesNames.size(); i++)
                    this.context.setValue(reflectValuesNames.get(i), reflectValues.get(i));

                for (ColumnSpec column: rs.getColumns()) {
                    Object value = rs.getValue(column.getId());
                    this.context.setValue(column.getName(), value == null ? null : value.toString());
                }

                this.context.commitRow();
            }
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Sets the paths of the collection columns and the renamed columns in the table props.
     *
     * @param props       the entity table props
     * @param columns     the entity table columns
     * @param skipCurrent set to true to skip the key columns when looking for collections
     * @throws ConnectorException
     */
    protected void applyCollectionPaths(Parameters props, ColumnSpec[] columns, boolean skipCurrent) throws ConnectorException {
        StringBuilder collections = new StringBuilder();
        StringBuilder parentCollections = new StringBuilder();

        // Earlier element map paths are cleared so values from a previous table do not carry over.
        props.remove("elementmap:path");
        for (ColumnSpec column: columns) {
            if ((!skipCurrent || !column.isKey()) && StringUtils.toBoolean(column.getProperty("other:iscollection"), false)) {
                String colPath = column.getName();
                if (!StringUtils.isEmpty(column.getProperty("other:internalcolumnname")))
                    colPath = StringUtils.replace(column.getProperty("other:internalcolumnname"), ".", "_"); // since it can have path

                if (StringUtils.equalsIgnoreCase(column.getProperty("other:odatacolumntype"), "NAVIGATIONPARENTCOLUMN"))
                    parentCollections.append(parentCollections.length() > 0 ? "," : "").append(colPath);
                else
                    collections.append(collections.length() > 0 ? "," : "").append(colPath);
            }

            // rename value map elements
            if (column.getName().indexOf('[') > -1 || column.getName().indexOf(']') > -1) {
                props.setValueAt("renamepath", column.getName(), props.count("renamepath"));
                props.setValueAt("rename", column.getName().toLowerCase(), props.count("rename"));
            }
        }
        props.set("collections", collections.toString());
        props.set("parentCollections", parentCollections.toString());
    }

    //region Parent ID matching

    /**
     * Determines if a search can be executed against a table's entity, when possible transforms it to an href.
     *
     * @param session      a reference to the credentials context
     * @param props        the service props
     * @param entity       the entity's information
     * @param columns      the columns of the requested entity
     * @param selectedMode the SQL query
     * @return true if a search was matched against the current entity, false otherwise
     * @throws ConnectorException
     */
    private boolean trySearchByEntity(ConfigSession session, Parameters props, EntityMetadata entity, ColumnSpec[] columns, SelectNode selectedMode)
            throws ConnectorException {
        String entityHref = entity.getProperty("other:TableHref");
        String entityName = entityHref.substring(entityHref.lastIndexOf('/') + 1);

        // Queries that need the full parent query, or that use a nested expand, cannot be sent to
        // the entity URL directly.
        if (ODataPayloadBuilder.needsNavigationKeys(columns, this.connection, selectedMode, StringUtils.toBoolean(entity.getProperty("other:ParentIsSingle"), false))
                || this.queryOptions.isNestedExpand())
            return false;

        // determine the matching entity to search on
        String searchEntityHref = buildLinkKey((Expression2) selectedMode.getWhere(), entity, this.getServiceVersion());

        // an entity was found, we search on that table's entity
        if (!StringUtils.isEmpty(searchEntityHref)) {
            // Parent key values from WHERE are saved so rows from the entity URL can still fill
            // the parent key columns.
            collectParentValues(columns, this.reflectValues, selectedMode.getWhere());

            this.properties.set("url", searchEntityHref);
            this.properties.set("tablehref", searchEntityHref);
            this.properties.set("entityset", entityName);
            this.properties.set("urltype", "search");

            this.searchMatched = true;

            return true;
        }

        return false;
    }

    //endregion

    //region Custom parsing

    /**
     * Maps the internal column names of the parent key columns to their column names in the props.
     *
     * @param columns the table columns
     * @param props   the request properties
     * @throws ConnectorException
     */
    private static void applyProperties(ColumnSpec[] columns, Parameters props) throws ConnectorException {
        for (ColumnSpec column: columns) {
            if (isParentKey(column))
                props.set("parentid:" + column.getProperty("other:internalcolumnname"), column.getName());
        }
    }

    /**
     * The response names of the columns mapped to their column names, for each column whose
     * internal name differs from its name (a nested "A.B" is read as "A_B"). The parent keys of a
     * navigation are in the response only when the parent is expanded; otherwise they come from
     * the WHERE clause and are left out.
     */
    private static Hashtable<String, String> buildParameterValues(ColumnSpec[] columns, boolean isNav, boolean expand) throws ConnectorException {
        Hashtable<String, String> values = new Hashtable<>();
        for (ColumnSpec column: columns) {
            String internal = column.getProperty("other:internalcolumnname");
            if (StringUtils.isEmpty(internal) || internal.startsWith("CData.") || isNav && !expand && isParentKey(column))
                continue;
            internal = StringUtils.replace(internal, ".", "_");
            if (!internal.equals(column.getName()))
                values.put(internal, column.getName());
        }
        return values;
    }

    /** Whether the column is a key of the parent entity a navigation table is read through. */
    private static boolean isParentKey(ColumnSpec column) throws ConnectorException {
        return column.isKey() && !StringUtils.isEmpty(column.getProperty("other:parententityset"));
    }

    private static void collectParentValues(ColumnSpec[] columns, Hashtable<String, String> reflectValues, Condition select) throws ConnectorException {
        for (ColumnSpec column: columns) {
            // only get the parent key values
            if (!column.isKey() || !isParentKey(column))
                continue;

            String value = ConfigLoader.getConditionValue((Expression2) select, column.getName());

            if (!StringUtils.isEmpty(value))
                reflectValues.put(column.getName(), value);
        }
    }

    /**
     * Try to find the value inside the Query where clause. If doesn't find any value, return null.
     *
     * @param select     the incoming table select statement
     * @param columnName the name of the column which contains the value
     * @return the value found, null otherwise
     * @throws ConnectorException
     */
    private static String findInputValue(Expression2 select, String columnName) throws ConnectorException {
        // early exit on empty where statement
        if (select == null)
            return null;

        String inputValue = null;
        // parse the query tree (AND and OR)
        if (select instanceof LogicalCondition) {
            LogicalCondition logical = (LogicalCondition) select;
            // comes from an AND statement, parse both branches to see if we find our column
            if (logical.getOperator() == BoolOp.And) {
                inputValue = findInputValue(logical.getLeft(), columnName);

                if (inputValue == null)
                    inputValue = findInputValue(logical.getRight(), columnName);
            }
            // risk of having value multiple time, abort query execution
            else if (logical.getOperator() == BoolOp.Or) {
                // OR could give one input several values, so it is rejected rather than guessing
                // which one to use.
                throw ErrorFactory2.notSupported("The 'OR' logical operator is not allowed in queries from stored procedures listed as views.");
            }
        } else if (select instanceof ComparisonPredicate) {
            ComparisonPredicate comparison = (ComparisonPredicate) select;

            boolean isColumn = (comparison.getLeft() instanceof Assignment && StringUtils.equalsIgnoreCase(((Assignment) comparison.getLeft()).getColumnName(), columnName)) ||
                    (comparison.getRight() instanceof Assignment && StringUtils.equalsIgnoreCase(((Assignment) comparison.getRight()).getColumnName(), columnName));

            if (isColumn) {
                ComparisonOperator operator = comparison.getOperator();
                // A stored procedure input needs one exact value; every operator other than "="
                // throws.
                if (operator != ComparisonOperator.EQUAL)
                    throw ErrorFactory2.notSupported("The '{0}' operator is not supported. Only the '=' operator is supported for the view columns which are inputs of a stored procedure.",
                            ComparisonPredicate.toSql(operator));

                // The literal can be on either side, so "Col = 5" and "5 = Col" both work; a
                // column compared to another column yields null.
                if (comparison.getRight() instanceof Literal) { // get the value
                    inputValue = comparison.getRight().getValue().asString((String) null);
                } else if (comparison.getLeft() instanceof Literal) {
                    inputValue = comparison.getLeft().getValue().asString((String) null);
                }
            }
        }
        return inputValue;
    }

    /**
     * Collect column as values
     *
     * @param columns       the columns entities
     * @param namespaceProp the namespace which contains the flag to discriminate the column
     * @param select        the incoming query
     * @param reflectValues the values collected
     * @throws ConnectorException
     */
    protected void collectValues(ColumnSpec[] columns, String namespaceProp, Condition select, Hashtable<String, String> reflectValues) throws ConnectorException {
        for (ColumnSpec column: columns) {
            // A column needs its flag both present and true; an empty property is skipped before
            // the boolean check.
            if (StringUtils.isEmpty(column.getProperty(namespaceProp)))
                continue;

            // if the column has the value set
            if (!StringUtils.toBoolean(column.getProperty(namespaceProp), false))
                continue;

            // With no WHERE clause nothing can be collected, but the loop still visits every
            // column.
            if (select == null)
                continue;

            String value = ConfigLoader.getConditionValue((Expression2) select, column.getName());
            if (!StringUtils.isEmpty(value))
                reflectValues.put(column.getName(), value);
        }
    }

    /**
     * Collect the timestamp / date columns which need to be converted
     *
     * @param entity the entity table information
     * @throws ConnectorException
     */
    protected void collectDateColumns(EntityMetadata entity) throws ConnectorException {
        // Without a time zone there is nothing to convert
        if (StringUtils.isEmpty(this.timezone))
            return;

        // If we are on the GMT timezone, nothing to perform
        if (!usesNonUtcTimezone())
            return;

        ColumnArrayMetadata columns = ConfigLoader.loadColumns(this.connection, entity.getCatalog(), entity.getSchema(), entity.getName());

        for (int iColumn = 0; iColumn < columns.size(); iColumn++) {
            ColumnSpec column = columns.get(iColumn);

            // Only get the Edm.DateTime timestamp columns
            if (column.getDataType() != Types.TIMESTAMP || !"Edm.DateTime".equals(column.getProperty("other:internaldatatype")))
                continue;

            this.dateTimeColumns.add(column.getName().toLowerCase());
        }
    }

    private boolean usesNonUtcTimezone() throws ConnectorException {
        // The raw offset ignores daylight saving, so a zone with a zero standard offset counts as
        // UTC all year.
        return DateTimeValue.getTimeZone(this.timezone).getRawOffset() != 0;
    }

    //endregion

    /**
     * Receives a row; the previous row is processed as a row which is not the last one.
     *
     * @param row the new row
     * @throws ConnectorException
     */
    @Override
    public void configure(ConnectionProperties row) throws ConnectorException {
        this.processRow(this.queryOptions.columns, row);
        // Rows are processed one behind: the held row is finished as not last, and the new one
        // waits until the next row or the end of the query.
        this.processResult(this.currentResult, false);

        this.currentResult = row;
    }

    private void processResult(ConnectionProperties tableProps, boolean isLastPage) throws ConnectorException {
        // early exit when there is no previous row to process
        if (tableProps == null)
            return;

        if (this.nextPageHandler != null)
            this.nextPageHandler.processDeltaResponse(tableProps);

        // Set the count on the first batch
        if (this.firstBatch && this.queryStatement != null && tableProps.hasMap()) {
            HashMap map = tableProps.getMap();
            if (map.containsKey("odata:count") && !map.containsKey("count"))
                map.put("count", map.get("odata:count"));
        }

        // A "meta:keeppaging" token on the first batch ends processing of that row, so it is not
        // counted nor set as a row.
        if (tryPushPaging(tableProps.get("meta:keeppaging")))
            return;

        // increment the page count
        this.pageCount++;

        // set the current page
        this.handlePaging(isLastPage, tableProps);

        // Row settings get the first or last flag so page values are written only at the edges of
        // a batch.
        applyResponseMappings(tableProps, this.firstBatch || isLastPage, this.parameterValues, this.navigationName, this.pageCount, this.useClientPaging, this.reflectValues,
                this.dateTimeColumns);

        this.firstBatch = false;
    }

    public void handlePaging(boolean isLastPage, ConnectionProperties tableProps) throws ConnectorException {
        // Paging is set only on the first or last batch; pendingPage takes precedence over a
        // "meta:nextpage" link, then over client paging.
        if (this.firstBatch || isLastPage) {
            if (this.pendingPage)
                sendPageToken(tableProps, this.firstBatch);
                // The service supports sending a page link
            else if (isLastPage && tableProps.getMap().containsKey("meta:nextpage") && !StringUtils.isEmpty(tableProps.get("meta:nextpage")))
                navigateRabbitHole(tableProps.get("meta:nextpage"));
                // Set client page values
            else if (this.useClientPaging)
                this.setClientPage(isLastPage);
        }
    }

    private void sendPageToken(ConnectionProperties pageProps, boolean isFirst) throws ConnectorException {
        if (!isFirst)
            return;

        String nextPageToken = buildResponseHeaderQuery(this.properties, pageProps);
        if (!StringUtils.isEmpty(nextPageToken))
            ((PageProvider) this.pageProvider).setNextPage(nextPageToken);
    }

    /**
     * Set the next client side page
     *
     * @param isLastPage true if the current page is the last page, false otherwise
     * @throws ConnectorException
     */
    public void setClientPage(boolean isLastPage) throws ConnectorException {
        // A next client page is posted only on the last page when shouldRequestNextPage agrees; a
        // short page ends the paging.
        if (!this.useClientPaging || !isLastPage || !shouldRequestNextPage(this.pageSize))
            return;

        // The second part is true whenever the first is, so any CustomPageProvider without
        // forceCustomPaging gets the "foo" marker followed by the page count.
        if (this.pageProvider instanceof CustomPageProvider && (!(this.pageProvider instanceof CustomPageProvider) || !this.forceCustomPaging)) {
            ((PageProvider) this.pageProvider).setNextPage("foo" + this.pageCount);
        } else {
            ((PageProvider) this.pageProvider).setNextPage(StringUtils.format("CLIENTPAGE={0}:{1}", new String[] {this.clientSkip + this.pageCount + "", this.clientTop + ""}));
        }
    }

    /**
     * Handles the page request on the first batch. Uses client side paging if enabled, the page link otherwise.
     *
     * @param nextPageToken the next page link if we have it
     * @return true if the paging was handled, false otherwise
     * @throws ConnectorException
     */
    public boolean tryPushPaging(String nextPageToken) throws ConnectorException {
        // early exit conditions
        if (!this.firstBatch || StringUtils.isEmpty(nextPageToken))
            return false;

        // This flag makes shouldRequestNextPage always true from now on.
        this.pagingRequested = true;

        // Client side paging
        if (this.useClientPaging)
            this.setClientPage(true);
            // server side paging
        else
            navigateRabbitHole(buildUrl(this.serviceRoot, nextPageToken));

        return true;
    }

    /**
     * Apply the navigation
     *
     * @param navigationTokens the page token to use
     * @throws ConnectorException
     */
    private void navigateRabbitHole(String navigationTokens) throws ConnectorException {
        // check if we have multiple links in the page token
        if (navigationTokens.startsWith("rabbithole")) {
            // A "rabbithole" token holds several links split by "|"; the prefix and its separator
            // character are cut from the first link.
            String[] urls = StringUtils.split(navigationTokens, "|");

            // Remove the prefix from the first element
            urls[0] = urls[0].substring("rabbithole".length() + 1);

            for (int iUrl = 0; iUrl < urls.length; iUrl++) {
                // Only the last link with $expand becomes the next page or a client page; the
                // others are saved as RABBIT_HOLE page links.
                if (iUrl == urls.length - 1 && urls[iUrl].indexOf("$expand") > 0) {
                    if (this.useClientPaging)
                        this.setClientPage(true);
                    else
                        ((PageProvider) this.pageProvider).setNextPage(buildUrl(this.serviceRoot, urls[iUrl]));
                } else
                    this.setPageLink(buildUrl(this.serviceRoot, urls[iUrl]), PagingType.RABBIT_HOLE);
            }
        } else {
            if (!this.useClientPaging)
                ((PageProvider) this.pageProvider).setNextPage(buildUrl(this.serviceRoot, navigationTokens));
            else if (this.pageToken.getType() == PagingType.RABBIT_HOLE)
                this.setPageLink(navigationTokens, PagingType.RABBIT_HOLE);
            else
                this.setClientPage(true);
        }
    }

    /**
     * Sets a page link on the page provider.
     *
     * @param actionValue the page link
     * @param pageMode    the type of page operation
     * @throws ConnectorException
     */
    public void setPageLink(String actionValue, PagingType pageMode) throws ConnectorException {
        if (StringUtils.isEmpty(actionValue))
            return;

        // With client paging the link is wrapped so a later request can tell it from a CLIENTPAGE
        // token.
        if (this.useClientPaging)
            actionValue = "CUSTOM:rabbithole=" + actionValue;

        ((PageProvider) this.pageProvider).setNextPage(actionValue);
    }

    /**
     * Builds the url of a link, such as a next page link or a navigation link, against the base url.
     *
     * @param baseUrl the base url
     * @param href    the link to resolve
     * @return the built url
     */
    protected String buildUrl(String baseUrl, String href) {
        return UrlUtils.combine(baseUrl, href);
    }

    /**
     * Gets the collection expand mode, "ExpandAll" when expanding with an asterisk is enabled.
     *
     * @return a collection expand mode as a string
     */
    private String resolveCollectionExpandMode(Connection2 connection) throws ConnectorException {
        String expandMode = this.queryOptions.getCollectionExpandMode();

        // Either the ExpandAsterisk property or the asterisk flag sets "ExpandAll"; otherwise the
        // builder's mode is kept.
        if (StringUtils.toBoolean(connection.getProperty("ExpandAsterisk"), false) || connection.getFlag(ConnectionProperty2.ExpandAsteriskColumn, false))
            expandMode = "ExpandAll";

        return expandMode;
    }

}
