package LorbeVel;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one paging mode (none, offset, page number, token or URL) read from the options, and moves
 * the paging cursor between a request and its response through the rows@next value.
 */
class PagingInfo
{
    /**
     * Stays TYPE_NONE unless one of the paging options is set, and then every per-page method does
     * nothing for this instance.
     */
    private int pagingType = TYPE_NONE;

    private String queryParam;
    private String nextPath;
    private String pageSizeParam;
    private String nextToken;
    private String hasMorePath;
    private int currentOffset;
    private int startOffset;
    private int pageCount;
    private int defaultPageSize;
    private int maxRows;

    public int getPagingType()
    {
        return pagingType;
    }

    /**
     * When hasmorepath is set and reports false, rows@next is cleared before returning, so no
     * further page is requested even if a cursor was mapped from the response.
     */
    public boolean hasMorePages(Parameters options)
    {
        boolean hasMore = false;

        // A failure reading the flag is swallowed and the decision falls through to the paging
        // type below.
        if (StringUtils.isNullOrEmpty(hasMorePath) == false)
        {
            try
            {
                // if the hasmorepath is a header, then the value will not have been pushed
                // down to the response. We're limited to checking if there's a rows@next
                // to drive us forward, or if there's come back link header.
                // this is only inept behaviour if someone wants to use a header with
                // a mapping script or REST output mapping.
                if (this.hasMoreLocation == 3)
                {
                    hasMore = StringUtils.toBoolean(options.getValue(hasMorePath), true);
                    if (!hasMore)
                    {
                        options.setValue("rows@next", (String) null);
                        return false;
                    }
                }
                else if (!StringUtils.toBoolean(options.getValue("hasmorepages"), true))
                {
                    options.setValue("rows@next", (String) null);
                    return false;
                }
            }
            catch (ODataException e)
            {
            }
        }

        // URL paging can only carry on by itself when the next link comes from a header; when it
        // comes from the body, it returns false here and rows@next has to drive it.
        if (pagingType == TYPE_URL)
        {
            hasMore = paramLocation == 3;
        }
        else
        {
            // Token paging returns false here, so it only advances through rows@next.
            hasMore = pagingType == TYPE_OFFSET || pagingType == TYPE_PAGENUMBER;
        }

        return hasMore;
    }

    /**
     * Settings are read before locations are resolved, because resolveLocations works from the
     * queryParam, nextPath and pageSizeParam that are set while reading.
     */
    public PagingInfo(Parameters options, int maxRows, int defaultPageSizeLimit) throws ODataException
    {
        readPagingSettings(options, maxRows, defaultPageSizeLimit);
        resolveLocations();
    }

    /**
     * Only the first of pageurlpath, pageoffsetparam, pagenumberparam and pagetokenpath that is
     * set picks the mode; later ones are ignored.
     */
    private void readPagingSettings(Parameters options, int maxRows, int defaultPageSizeLimit) throws ODataException
    {
        // A maxRows or limit of zero or below is stored as 0, which later means no limit.
        if (maxRows > 0)
        {
            this.maxRows = maxRows;
        }
        else
        {
            this.maxRows = 0;
        }

        if (defaultPageSizeLimit > 0)
        {
            this.defaultPageSize = defaultPageSizeLimit;
        }
        else
        {
            this.defaultPageSize = 0;
        }

        if (StringUtils.isNullOrEmpty(options.getValue("hasmorepath")) == false)
        {
            hasMorePath = options.getValue("hasmorepath");
            hasMoreLocation = resolveLocation(hasMorePath);
        }

        if (StringUtils.isNullOrEmpty(options.getValue("pageurlpath")) == false)
        {
            pagingType = TYPE_URL;
            nextPath = options.getValue("pageurlpath");
            // URL paging keeps a page size only when both pagesize and pagesizeparam are given;
            // otherwise pageSize stays 0.
            if (StringUtils.isNullOrEmpty(options.getValue("pagesize")) == false &&
                    StringUtils.isNullOrEmpty(options.getValue("pagesizeparam")) == false)
            {
                pageSize = StringUtils.toInt(options.getValue("pagesize"), 0);
                pageSizeParam = options.getValue ("pagesizeparam");
            }
        }
        else if (StringUtils.isNullOrEmpty(options.getValue("pageoffsetparam")) == false)
        {
            pagingType = TYPE_OFFSET;
            // The value has the form "name;start", so "offset;10" gives parameter offset and start
            // 10. A start that is not a number falls back to 1.
            String[] p = StringUtils.split(options.getValue("pageoffsetparam"), ";");
            queryParam = p[0];
            if (p.length > 1)
            {
                startOffset = StringUtils.toInt(p[1], 1);
            }
            else
            {
                startOffset = 0;
            }

            pageSizeParam = options.getValue ("pagesizeparam");
            pageSize = StringUtils.toInt(options.getValue("pagesize"), 0);

            // The page size is capped to maxRows only when it can be sent through pagesizeparam;
            // otherwise the server's page size is left alone.
            if (this.maxRows > 0)
            {
                if (pageSize  > this.maxRows)
                {
                    if (StringUtils.isNullOrEmpty(pageSizeParam) == false)
                    {
                        pageSize  = this.maxRows;
                    }
                }
            }

            if (pageSize  == 0)
            {
                throw new ODataException("PagingInfo", "pagesize must be set to an integer greater than 0 representing the page size if pageoffsetparam is set.");
            }
            if (queryParam.length() < 1)
            {
                throw new ODataException("PagingInfo", "pageoffsetparam must be the name of the api query parameter for specifying the offset.");
            }

        }
        else if (StringUtils.isNullOrEmpty(options.getValue("pagenumberparam")) == false)
        {
            pagingType = TYPE_PAGENUMBER;
            String[] p = StringUtils.split(options.getValue("pagenumberparam"), ";");
            queryParam = p[0];
            if (p.length > 1)
            {
                startOffset = StringUtils.toInt(p[1], 1);
            }
            else
            {
                // Page numbering starts at 1 unless the option gives a different start after ';'.
                startOffset = 1;
            }

            pageSizeParam = options.getValue ("pagesizeparam");
            pageSize = StringUtils.toInt(options.getValue("pagesize"), 0);

            // Page-number paging can run without a page size, but a size parameter with no size is
            // rejected.
            if (StringUtils.isNullOrEmpty(pageSizeParam) == false && pageSize == 0)
            {
                throw new ODataException("PagingInfo", "pagesize must be set to the desired page size if pagesizeparam is set.");
            }
        }
        else  if (StringUtils.isNullOrEmpty(options.getValue("pagetokenpath")) == false)
        {
            if (StringUtils.isNullOrEmpty(options.getValue("pagetokenparam")) == true)
            {
                throw new ODataException("PagingInfo", "pagetokenpath must be accompanied by pagetokenparam which specifies the query parameter name of the paging token input.");
            }
            pagingType = TYPE_TOKEN;
            queryParam = options.getValue("pagetokenparam");
            nextPath = options.getValue("pagetokenpath");

            if (queryParam.length() < 1)
            {
                throw new ODataException("PagingInfo", "pagetokenparam must contain the query parameter name of the page token input.");
            }

            if (nextPath.length() < 1)
            {
                throw new ODataException("PagingInfo", "pagetokenpath must contain the xpath of the paging token output.");
            }
        }
        else  if (StringUtils.isNullOrEmpty(options.getValue("pagetokenparam")) == false)
        {
            if (StringUtils.isNullOrEmpty(options.getValue("pagetokenpath")) == true)
            {
                throw new ODataException("PagingInfo", "pagetokenparam must be accompanied by pagetokenpath which specifies the xpath of the paging token output.");
            }
        }
    }

    /**
     * Codes used throughout: 0 is a query parameter, 1 is an XPath or JSONPath in the body, 2 is a
     * braced expression and 3 is a response header given as "header:name".
     */
    private int resolveLocation(String statement)
    {
        // if we we're using xpath or jsonpath, then the hasmorepages variable represents the location
        // otherwise if it's xcs syntax, the value would have been set on output.

        if (statement.startsWith("/") || statement.startsWith("$."))
        {
            return 1;
        }
        else if (statement.startsWith("header:"))
        {
            return 3;
        }
        else if (statement.startsWith("{"))
        {
            return 2;
        }

        return 0;
    }

    private void resolveLocations()
    {
        if (pagingType == TYPE_NONE)
        {
            return;
        }

        if (StringUtils.isNullOrEmpty(queryParam) == false)
        {
            paramLocation = resolveLocation(queryParam);
        }
        else if (StringUtils.isNullOrEmpty(nextPath) == false)
        {
            paramLocation = resolveLocation(nextPath);
        }

        if (StringUtils.isNullOrEmpty(pageSizeParam) == false)
        {
            pageSizeLocation = resolveLocation(pageSizeParam);
        }

    }

    /**
     * On the body path a leading '/' maps the next link as an element path; any other value is
     * taken as a column alias.
     */
    private void writeNextLink(Parameters options, boolean isBody) throws ODataException
    {
        if (isBody)
        {
            if (nextPath.startsWith("/"))
            {
                options.setValue("elementmappath#", nextPath);
                options.setValue("elementmapname#", "rows@next");
            }
            else
            {
                options.setValue("rowcolumnmapname#", "rows@next");
                options.setValue("rowcolumnmapalias#", nextPath);
            }

            if (StringUtils.isNullOrEmpty(hasMorePath) == false)
            {
                switch (hasMoreLocation)
                {
                    case 1:
                        // xpath or jsonpath (we should still use XCS, to be fair)
                        options.setValue("elementmappath#", hasMorePath);
                        options.setValue("elementmapname#", "hasmorepages");
                        break;

                    case 3:
                        // we have a header
                        options.setValue("pushresponseheader#", hasMorePath.substring(7));
                        break;

                    default:
                        // no we do not have xpath, but nothing was set outwards
                        options.setValue("rowcolumnmapname#", "hasmorepages");
                        options.setValue("rowcolumnmapalias#", hasMorePath);
                        break;
                }
            }
        }
        else
        {
            // we can not reference the column and map the next link, so:
            //  * the next link should be integrated to the xpath or jsonpath.
            //  * the hasmore link can be done as a header
            options.setValue("elementmappath#", nextPath);
            options.setValue("elementmapname#", "rows@next");

            if (StringUtils.isNullOrEmpty(hasMorePath) == false)
            {
                switch (hasMoreLocation)
                {
                    case 3:
                        // we have a header
                        options.setValue("pushresponseheader#", hasMorePath.substring(7));
                        break;

                    default:
                        // no we do not have xpath, but nothing was set outwards
                        options.setValue("elementmappath#", hasMorePath);
                        options.setValue("elementmapname#", "hasmorepages");
                        break;
                }
            }
        }

    }

    private void writeHasMore(Parameters options, boolean isBody) throws ODataException
    {
        // we do not write the rows@next but only the hasmorepages

        if (!StringUtils.isNullOrEmpty(hasMorePath))
        {
            switch (hasMoreLocation)
            {
                case 1:
                    // xpath or jsonpath (we should still use XCS, to be fair)
                    options.setValue("elementmappath#", hasMorePath);
                    options.setValue("elementmapname#", "hasmorepages");
                    break;

                case 3:
                    // we have a header
                    options.setValue("pushresponseheader#", hasMorePath.substring(7));
                    break;

                default:
                    if (isBody)
                    {
                        // no we do not have xpath, but nothing was set outwards
                        options.setValue("rowcolumnmapname#", "hasmorepages");
                        options.setValue("rowcolumnmapalias#", hasMorePath);
                    }
                    else
                    {
                        options.setValue("elementmappath#", hasMorePath);
                        options.setValue("elementmapname#", "hasmorepages");
                    }
                    break;
            }
        }
    }

    public void applyNextPage(Parameters options, boolean isBody) throws ODataException
    {
        switch (pagingType)
        {
            case TYPE_NONE:
                break;

            case TYPE_TOKEN:
                if (StringUtils.isNullOrEmpty(nextPath))
                {
                    throw new ODataException("PagingInfo", "The path to the paging token has not been set. This is set via pagetokenout for the rows@next attribute.");
                }
                else
                {
                    writeNextLink(options, isBody);
                }
                break;

            case TYPE_OFFSET:
                writeHasMore(options, isBody);
                break;

            case TYPE_PAGENUMBER:
                writeHasMore(options, isBody);
                break;

            // The next page URL must come either from the body (location 1) or from a header, and
            // the code here treats any other location as a header.
            case TYPE_URL:
                if (StringUtils.isNullOrEmpty(nextPath))
                {
                    throw new ODataException("PagingInfo", "The path to the next page url has not been set. This is set via pageurlpath for the rows@next attribute.");
                }
                else if (paramLocation == 1)
                {
                    writeNextLink(options, isBody);
                }
                else
                {
                    // substring(7) assumes nextPath starts with "header:"; for example,
                    // "header:link" pushes the header link.
                    options.setValue("pushresponseheader#", nextPath.substring(7));
                    writeHasMore(options, isBody);
                }
                break;

            default:
                break;
        }
    }

    private String readHeaderValue(String headerKey) throws ODataException
    {
        if (StringUtils.isNullOrEmpty(headerKey))
        {
            return "";
        }

        // get the header value and parse
        return parseNextLink(headerKey);
    }

    /**
     * Returns the first URL found in the part marked rel="next", or in the last part when none is
     * marked. Absolute http or https URLs are tried first, then a bare path. Returns "" for empty
     * input.
     */
    private String parseNextLink(String linkHeaderValue)
    {
        //link value example:
        //            <url of page 2>; rel="next", <url of last page>; rel="last"

        if (StringUtils.isNullOrEmpty(linkHeaderValue)){
            return "";
        }

        String[] linkParts = StringUtils.tokenize(linkHeaderValue, true, ',');

        // find the link that says "next" and parse the URL

        String link = "";
        for (String part : linkParts)
        {
            if (StringUtils.contains(part, "; rel=\"next\"", false))
            {
                link = part.substring(0, part.indexOf("; rel=\"next\""));
                break;
            }

            else if (StringUtils.contains(part, "; rel='next'", false))
            {
                link = part.substring(0, part.indexOf("; rel='next'"));
                break;
            }
            else
            {
                link = part;
            }
        }

        if (StringUtils.isNullOrEmpty(link))
        {
            return "";
        }

        // now using RegEx, strip out the URL
        Pattern pattern;
        Matcher matcher;

        String regex = "((https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])";

        // RegEx adapted to URI
        String regex_path = "(/[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])";

        String[] regexes = new String[] { regex, regex_path };

        String result = "";

        for (String r : regexes)
        {
            pattern = Pattern.compile(r);
            matcher = pattern.matcher(link);
            // The loop keeps the last match in the part, not the first.
            while (matcher.find())
            {
                result = matcher.group(1);
            }

            if (StringUtils.isNullOrEmpty(result) == false)
                break;
        }

        return result;
    }

    /**
     * pageCount is compared with pageSize, so it appears to count rows in the current page.
     * rows@next is set only once a full page has been seen; a short page leaves it unset and
     * paging stops.
     */
    public void updateOffset(Parameters output) throws ODataException
    {
        switch (pagingType)
        {
            case TYPE_OFFSET:
                pageCount = pageCount + 1;

                if (pageCount >= pageSize)
                {
                    // With a row limit, no next offset is written when the page size equals
                    // maxRows minus the current offset minus the default page size. For example,
                    // maxRows 100, offset 40 and default 10 stop the next offset when pageSize is
                    // 50.
                    if (maxRows == 0 || maxRows > 0 && (pageSize  != maxRows - currentOffset - defaultPageSize))
                    {
                        // The next offset is the current offset plus the page size; for example,
                        // offset 20 with page size 10 gives 30.
                        output.setValue("rows@next", StringUtils.valueOf(currentOffset + pageSize));
                    }
                }
                break;

            case TYPE_PAGENUMBER:
                if (pageSize > 0)
                {
                    pageCount = pageCount + 1;

                    if (pageCount >= pageSize)
                    {
                        output.setValue("rows@next", StringUtils.valueOf(currentOffset + 1));
                    }
                }
                else
                {
                    // just keep going until it's not set.
                    if (StringUtils.isNullOrEmpty(output.getValue("rows@next")))
                    {
                        output.setValue("rows@next", StringUtils.valueOf(currentOffset + 1));
                    }
                }
                break;

            case TYPE_URL:
                if (paramLocation == 3)
                {
                    String link;

                    // Only a header named exactly "link" (in any case) goes through
                    // LinkHeaderParser; other headers are parsed here.
                    if (StringUtils.equalsIgnoreCase(nextPath, "header:link"))
                    {
                        link = readHeaderValue(output.getValue(nextPath));
                    }
                    else
                    {
                        link = parseNextLink(output.getValue(nextPath));
                    }

                    if (StringUtils.isNullOrEmpty(link) == false)
                    {
                        output.setValue("rows@next", link);
                    }
                }
                else
                {
                    throw new ODataException("HttpadoPager", "SetOutputOffset is not used  with URL type passed via body");
                }
                break;

            case TYPE_TOKEN:
                throw new ODataException("HttpadoPager", "SetOutputOffset is not used  with TOKEN type ");

            default:
                break;
        }
    }

    /**
     * This must run before writeRequestParams for each page, since it loads the cursor from the
     * rows@next that was carried over and resets pageCount.
     */
    public void readCurrentOffset(ConfigSession system) throws ODataException
    {
        switch (pagingType)
        {
            case TYPE_OFFSET:
                // If rows@next is missing or not a number, the default page size is used as the
                // offset, and the configured start offset is used only when that still gives 0.
                currentOffset = StringUtils.toInt(system.getProperty("rows@next"), defaultPageSize);
                if (currentOffset == 0)
                {
                    if (startOffset > 0)
                    {
                        currentOffset = startOffset;
                    }
                }

                pageCount = 0;
                break;

            case TYPE_PAGENUMBER:
                currentOffset = StringUtils.toInt(system.getProperty("rows@next"), startOffset);
                pageCount = 0;
                break;

            case TYPE_URL:
                nextToken = system.getProperty("rows@next");
                break;

            case TYPE_TOKEN:
                nextToken = system.getProperty("rows@next");
                break;

            default:
                break;
        }
    }

    private void writeParam(Parameters om, String paramName, String paramValue, int paramLocation, int paramValueType) throws ODataException
    {
        switch (paramLocation)
        {
            case 0:
                if (StringUtils.isNullOrEmpty(paramName) == false)
                {
                    om.setValue("paramname#", paramName);
                    om.setValue("paramvalue#", paramValue);
                }
                break;

            case 1:
                JsonBodyUtils.modifyBody(om, paramName, paramValue, paramValueType);
                break;

            default:
                throw new ODataException("httpadopager", "Paging location of " + paramLocation + " not supported.");
        }
    }

    /**
     * Query parameters are written one at a time, but all body parameters are collected and
     * applied in a single modifyBody call after the loop.
     */
    private void writeParams(Parameters om, Vector<String> paramName, Vector<String> paramValue, Vector<Integer> paramLocation, Vector<Integer> paramValueType) throws ODataException
    {
        Vector<String> names = new Vector<String>();
        Vector<String> values = new Vector<String>();
        Vector<Integer> valueType = new Vector<Integer>();

        int pos = -1;
        boolean isJson = false;

        for (Integer location : paramLocation)
        {
            pos++;
            switch (location)
            {
                case 0:
                    if (StringUtils.isNullOrEmpty(paramName.get(pos)) == false)
                    {
                        om.setValue("paramname#", paramName.get(pos));
                        om.setValue("paramvalue#", paramValue.get(pos));
                    }
                    break;

                case 1:
                    isJson = true;

                    names.add(paramName.get(pos));
                    values.add(paramValue.get(pos));
                    valueType.add(paramValueType.get(pos));

                    break;

                default:
                    throw new ODataException("httpadopager", "Paging location of " + location + " not supported.");
            }
        }

        if (isJson)
        {
            JsonBodyUtils.modifyBody(om, names, values, valueType);
        }
    }

    public void writeRequestParams(Parameters input) throws ODataException
    {
        switch (pagingType)
        {
            case TYPE_NONE:
                break;

            // The offset and the page size are written together so that both body values go into
            // the same modifyBody call.
            case TYPE_OFFSET:
                if (StringUtils.isNullOrEmpty(pageSizeParam) == false)
                {
                    // batch writing

                    Vector<String> names = new Vector<String>();
                    names.add(queryParam);
                    Vector<String> values = new Vector<String>();
                    values.add(StringUtils.valueOf(currentOffset));
                    Vector<Integer> locations = new Vector<Integer>();
                    locations.add(paramLocation);
                    Vector<Integer> valueType = new Vector<Integer>();
                    valueType.add(LocationType.NUMBER_VALUE);

                    names.add(pageSizeParam);
                    values.add(StringUtils.valueOf(pageSize));
                    locations.add(pageSizeLocation);
                    valueType.add(LocationType.NUMBER_VALUE);

                    writeParams(input, names, values, locations, valueType);
                }
                else
                {
                    writeParam(input, queryParam, StringUtils.valueOf(currentOffset), paramLocation, LocationType.NUMBER_VALUE);
                }
                break;

            case TYPE_TOKEN:
                if (StringUtils.isNullOrEmpty(nextToken) == false)
                {
                    writeParam(input, queryParam, nextToken, paramLocation, LocationType.STRING_VALUE);
                }
                break;

            case TYPE_PAGENUMBER:
                if (StringUtils.isNullOrEmpty(pageSizeParam) == false)
                {
                    // batch writing
                    Vector<String> names = new Vector<String>();
                    names.add(queryParam);
                    Vector<String> values = new Vector<String>();
                    values.add(StringUtils.valueOf(currentOffset));
                    Vector<Integer> locations = new Vector<Integer>();
                    locations.add(paramLocation);
                    Vector<Integer> valueType = new Vector<Integer>();
                    valueType.add(LocationType.NUMBER_VALUE);

                    names.add(pageSizeParam);
                    values.add(StringUtils.valueOf(pageSize));
                    locations.add(pageSizeLocation);
                    valueType.add(LocationType.NUMBER_VALUE);

                    writeParams(input, names, values, locations, valueType);
                }
                else
                {
                    writeParam(input, queryParam, StringUtils.valueOf(currentOffset), paramLocation, LocationType.NUMBER_VALUE);
                }
                break;

            case TYPE_URL:
                // With no next URL yet (the first page), only the page size is sent, and only when
                // it is positive.
                if (nextToken != null)
                {
                    // we have to figure out what we want to parse
                    // if basepath then this needs to be on the path
                    if (queryParam == null)
                    {
                        if (StringUtils.isNullOrEmpty(input.getValue("baseuri")) == false)
                        {
                            queryParam = input.getValue("baseuri");
                        }
                        else
                        {
                            queryParam = StringUtils.getBaseUri(input.getValue("uri"), true);
                        }
                    }

                    String secondaryPortion = nextToken;

                    // Relative next links are joined to the base URI; absolute ones, and ones that
                    // already start with the base, are used as they are.
                    if (secondaryPortion.startsWith(queryParam) == false &&
                            StringUtils.startsWith(nextToken, "http://", true) == false &&
                            StringUtils.startsWith(nextToken, "https://", true) == false)
                    {
                        try
                        {
                            nextToken = UrlUtils.combine(queryParam, nextToken);
                        }
                        catch (Exception e)
                        {
                            throw new ODataException("httpadopager", "failed to combine the base URL of " + queryParam + " with the next page URL " + nextToken);
                        }
                    }

                    input.setValue("uri", nextToken);

                    // The page size is written again here only for body or header locations. Query
                    // and braced-expression locations are skipped, which leaves the next URL's own
                    // query untouched.
                    if (StringUtils.isNullOrEmpty(pageSizeParam) == false &&
                            (pageSizeLocation != 0 &&
                            pageSizeLocation != 2))
                    {
                        writeParam(input, pageSizeParam, StringUtils.valueOf(pageSize), pageSizeLocation, LocationType.NUMBER_VALUE);
                    }
                }
                else if (pageSize > 0 && StringUtils.isNullOrEmpty(pageSizeParam) == false)
                {
                    writeParam(input, pageSizeParam, StringUtils.valueOf(pageSize), pageSizeLocation, LocationType.NUMBER_VALUE);
                }
                break;

            default:
                break;
        }
    }

    public static final int TYPE_URL = 4;
    public static final int TYPE_PAGENUMBER = 3;
    public static final int TYPE_OFFSET = 1;
    public static final int TYPE_TOKEN = 2;

    public static final int TYPE_NONE = 0;

    private int pageSize = 0;
    private int paramLocation;
    private int pageSizeLocation;
    private int hasMoreLocation;
}
