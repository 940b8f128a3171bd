package LorbeVel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses response data from a REST service endpoint. The parsing collects the error-code and
 * error-message values found at the JSON/XML paths configured on the request, and finds the
 * first matching retry rule.
 */
public class ResponseReader {

	/**
	 * Used when the content-type has no usable charset; both parsers take it at creation time.
	 */
	private String charset = "utf-8";
    protected Vector<String> primaryKeys, secondaryKeys;
    protected Vector<? extends RetryRule> entries;
    private DbWrapper xmlParser = null;
    protected JsonSource jsonParser = null;
    private String errorCode = null;
    /**
     * Never cleared here, so text from several parses on one reader accumulates.
     */
    protected final StringBuilder message = new StringBuilder();
    private DataSourceException.Builder requestBuilder = null;
    /**
     * Holds every detail already appended, so a repeated detail text is added to the message only
     * once.
     */
    Vector<String> seenMessages = new Vector<String>();
    private boolean preferLeafName = false;

    //Status and header information
    protected int statusCode = 0;
    protected Hashtable headers = null;
    protected String reason = null;

    /**
     * Establishes a reader that knows how to parse response data.
     *
     * @param executor Supplies the content-type and the error builder.
     * @param request  The request whose error paths and retry rules are used.
     * @throws ODataException if the request's paths cannot be read.
     */
    public ResponseReader(HttpRequestExecutor executor, HttpRequest request) throws ODataException {
        this(executor.getContentTypeHeader(), request);
        // Assigned after the other constructor has run, so it replaces nothing set during
        // content-type handling.
        requestBuilder = executor.createErrorTelemetry();
    }

    /**
     * Establishes a reader that knows how to parse response data.
     *
     * @param contentTypeHeader The content-type for the response.
     * @param request           The request whose error paths and retry rules are used.
     * @throws ODataException if the request's paths cannot be read.
     */
    public ResponseReader(String contentTypeHeader, HttpRequest request) throws ODataException {
        // Must run first: it picks the charset and the parser, and with no JSON or XML parser
        // every parse returns null.
        setContentType(contentTypeHeader);
        loadSourceLists(request);
    }

    /**
     * A null or empty header keeps utf-8 and leaves both parsers null.
     */
    protected void setContentType(String contentTypeHeader) {
        if (!StringUtils.isEmpty(contentTypeHeader)) {
            String[] props = StringUtils.split(contentTypeHeader, true, ";");
            String enc = null;
            for (int idx = 0; idx < props.length; idx++) {
                //Determine the character set (if possible)
                if (props[idx].startsWith("charset")) {
                    String[] srcEncs = StringUtils.split(props[idx], true, "=");
                    // Only a "charset=value" pair is taken; "charset" alone or a value with
                    // another '=' is skipped.
                    if (srcEncs.length == 2)
                        enc = srcEncs[1];
                }
            }
            // The charset is set before the parser is created so the parser's Charset setting
            // matches it.
            if (!StringUtils.isEmpty(enc))
                charset = enc;

            contentTypeHeader = StringUtils.toLowerCase(contentTypeHeader);
            // JSON is checked first, so a type naming both "json" and "xml" gets the JSON parser.
            if (contentTypeHeader.indexOf("json") > -1)
                jsonParser = createJsonParser();
            else if (contentTypeHeader.indexOf("xml") > -1)
                xmlParser = createXmlParser();
        }
    }

    /**
     * Create a JSON parser for use when parsing the response payload.
     *
     * @return The parser which will be used to search for error-code and error-message in the payload.
     */
    protected JsonSource createJsonParser() {
        JsonSource jsonParser = new JsonSource();
        jsonParser.setOption(true);
        jsonParser.addSetting("CacheContent=False");
        jsonParser.addSetting("Charset=" + charset);
        return jsonParser;
    }

    /**
     * Create an XML parser for use when parsing the response payload.
     *
     * @return The parser which will be used to search for error-code and error-message in the payload.
     */
    protected DbWrapper createXmlParser() {
        DbWrapper xmlParser = new DbWrapper();
        xmlParser.setOptionB(true);
        xmlParser.unquoteName("CacheContent=False");
        xmlParser.unquoteName("Charset=" + charset);
        return xmlParser;
    }

    /**
     * Sets the builder used for the next created error.
     *
     * @param builder The builder for the error.
     */
    public void setRequestBuilder(DataSourceException.Builder builder) {
        requestBuilder = builder;
    }

    /**
     * @return The collected error message (prefixed with the error-code in square brackets, when found).
     */
    public String getMessage() {
        return message.toString();
    }

    /**
     * Stores the response's status information.
     *
     * @param statusCode The HTTP status code (ex: 200, 404, etc.).
     * @param headers    The HTTP headers.
     * @param reason     The HTTP status text.
     */
    public void setResponseInfo(int statusCode, Hashtable headers, String reason) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.reason = reason;
    }

    /**
     * A stored builder is used once and then cleared; later errors get a new HTTP-category
     * builder.
     */
    protected DataSourceException.Builder takeRequestBuilder() {
        if (requestBuilder != null) {
            DataSourceException.Builder req = requestBuilder;
            requestBuilder = null;
            return req;
        }

        return new DataSourceException.Builder().category(ErrorCategory.HTTP);
    }

    /**
     * Parses the response payload for the configured error paths.
     *
     * @param response The REST service's response payload.
     * @return The first matching retry rule, or <code>null</code>.
     */
    public RetryRule parseResponse(byte[] response) {
        return parseBody(response, 0, response.length);
    }

    /**
     * Parses the error-response payload for the configured error paths.
     *
     * @param response The REST service's response payload.
     * @param offset   The index of the first byte in <code>response</code>.
     * @param len      The number of bytes in the <code>response</code> that can be parsed.
     * @return An error with its error-code, error-message and retry rule populated, or <code>null</code> if
     * no retry rule matched.
     */
    public ODataException parseResponseError(byte[] response, int offset, int len) {

        //Search the response for the error details.
        RetryRule match = parseBody(response, offset, len);

        //Create the error.
        if (match == null)
            return null;
        else {

            // A missing code becomes "" so the attribute is never null.
            String code = StringUtils.defaultString(errorCode, "");
            HttpException error = ErrorFactory2.createHttpException(
                    takeRequestBuilder().message(message.toString())
                            .attribute("exception.code", code)
                            .build());

            //Assign the matching retry rule to the error.
            ErrorFactory2.applyRetryRule(error, match);

            return error;
        }
    }

    /**
     * Any failure in decoding or parsing is swallowed and gives null, the same as no matching
     * rule.
     */
    public RetryRule parseBody(byte[] data, int offset, int len) {
        try {
            String body = StringUtils.decode(data, offset, len, charset);

            if (jsonParser != null) {
                jsonParser.load(body);
            } else if (xmlParser != null) {
                xmlParser.setDirectory(body);
            } else { //The response is in a format that cannot be searched.
                return null;
            }

            return dispatchParse();
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * The status code fills both the HTTP status and the exception code, e.g. "503".
     */
    private ODataException newHttpError(int statusCode, String msg, Exception cause) {
        return ErrorFactory2.createException(
                takeRequestBuilder().category(StatusCodes.categoryOf(statusCode, 0))
                        .attribute("http.status_code", statusCode + "")
                        .attribute("exception.code", statusCode + "")
                        .message(msg).build(), cause);
    }

    /**
     * Creates an error for retryable HTTP status codes.
     *
     * @param statusCode The HTTP status code.
     * @param cause      The underlying exception.
     * @return The error, or <code>null</code> when the status code is not handled here.
     */
    public ODataException httpStatusError(int statusCode, Exception cause) {
        // Only 429, 502, 503, 504 and 524 give an error; any other status gives null.
        ODataException retVal = null;
        if (statusCode == 429) //Too Many Requests
            retVal = newHttpError(statusCode, "HTTP 429: Too many requests", cause);
        else if (statusCode == 502) //Bad Gateway
            retVal = newHttpError(statusCode, "HTTP 502: Bad Gateway", cause);
        else if (statusCode == 503) //Service Unavailable
            retVal = newHttpError(statusCode, "HTTP 503: Service Unavailable", cause);
        else if (statusCode == 504) //Gateway Timeout
            retVal = newHttpError(statusCode, "HTTP 504: Gateway Timeout", cause);
        else if (statusCode == 524) //A Timeout Occurred
            retVal = newHttpError(statusCode, "HTTP 524: A Timeout Occurred", cause);

        return retVal;
    }

    /**
     * Applies the retry-after HTTP header to an error that has no retry delay yet.
     *
     * @param error   The error to update.
     * @param headers The headers from the HTTP response.
     */
    public static void applyRetryAfter(Exception error, Hashtable headers) {
        // A delay that is already set (zero or more) is kept; only a negative one is replaced.
        if (error instanceof ODataException && ErrorFactory2.getRetryDelay((ODataException) error) < 0) {
            int ms = retryAfterMillis(headers);
            // A missing, zero or unusable header leaves the error unchanged.
            if (ms > 0)
                ErrorFactory2.setRetryDelay((ODataException) error, ms);
        }
    }

    public static int retryAfterMillis(Hashtable headers) {
        if (headers == null)
            return -1;

        // The lookup uses the lower-case key "retry-after", so the table must store it that way.
        return parseRetryAfter((String) headers.get("retry-after"));
    }

    /**
     * Converts a retry-after value (seconds or an HTTP date) to milliseconds.
     *
     * @param raw The header value.
     * @return The delay in milliseconds, or <code>-1</code> if it cannot be used.
     */
    public static int parseRetryAfter(String raw) {
        // After stripping, an empty or null value gives -1.
        raw = StringUtils.strip(raw);

        //First assume that it is an integer number of seconds.
        if (!StringUtils.isEmpty(raw)) {
            boolean ent = true;
            for (int bi = 0; bi < raw.length(); bi++) {
                char c = raw.charAt(bi);
                if (c < '0' || c > '9') {
                    ent = false;
                    break;
                }
            }

            if (ent) {
                try {
                    int seconds = StringUtils.parseInt(raw);
                    // The limit 2147483 keeps seconds * 1000 within int: 2147483 gives 2147483000,
                    // while 2147484 would overflow. "0" is not taken here and falls through to the
                    // date parse.
                    if (seconds > 0)
                        if (seconds > 2147483)
                            return -1;
                        else
                            return seconds * 1000;
                } catch (Exception e) {
                }
            }
        } else
            return -1;


        //Otherwise, try the HTTP date format.
        try {
            // Reached for non-digit text, "0", or digits that parseInt rejects; any parse failure
            // gives -1.
            long inst = DateTimeValue.parse(raw, "EEE, dd MMM yyyy HH:mm:ss 'GMT'", true, true).getTime();
            long now = DateTimeValue.now().getTime();

            // A date at or before now gives -1 rather than a zero or negative delay.
            if (inst <= now)
                return -1;

            inst -= now;
            // A gap longer than Integer.MAX_VALUE milliseconds gives -1 instead of wrapping.
            if (inst > Integer.MAX_VALUE)
                return -1;

            return (int) inst;
        } catch (Exception e) {
        }

        return -1;
    }

    /**
     * Chooses how a secondary-key node without a value of its own is turned into message text.
     *
     * @param preferLeafName <code>true</code> to join the text of all leaf nodes below it;
     * <code>false</code> to use only the first non-empty leaf value.
     */
    public void setPreferLeafName(boolean preferLeafName) {
        this.preferLeafName = preferLeafName;
    }

    private RetryRule dispatchParse() {
        if (jsonParser != null)
            return matchJsonNodes();
        else if (xmlParser != null)
            return matchXmlNodes();
        else
            return null;
    }

    protected RetryRule matchJsonNodes() {
        RetryRule theMatch = null;
        int i = 0;
        // Rules are tried in list order and the first match wins, so order the rules by priority.
        for (i = 0; i < entries.size(); i++) {
            RetryRule entry = entries.get(i);
            if (jsonParser.hasPath(entry.getPath())) {
                jsonParser.selectPath(entry.getPath());

                if (entry.matches(StringUtils.normalize(jsonParser.getValue(), true))) {
                    theMatch = entry;

                    break;
                }
            }
        }

        //Use the primary keys to build the error-code prefix.
        for (i = 0; i < primaryKeys.size(); i++) {
            String item = primaryKeys.get(i);
            if (jsonParser.hasPath(item)) {
                jsonParser.selectPath(item);

                //Token type 5 yields no code
                String code = null;
                // The value at a node of token type 5 is ignored.
                if (jsonParser.getTokenType() != 5)
                    code = StringUtils.normalize(jsonParser.getValue(), true);

                if (!StringUtils.isEmpty(code)) {
                    // The code goes in front of details that are already present, e.g. "Bad input.
                    // " becomes "[E1] Bad input. ". With several codes the last one found ends up
                    // first, and errorCode keeps the last one.
                    if (message.length() > 0)
                        message.insert(0, '[' + code + "] ");
                    else
                        message.append('[' + code + "] ");
                    errorCode = code;
                }
            }

        }

        //Append the message details from the secondary keys.
        for (i = 0; i < secondaryKeys.size(); i++) {
            String item = secondaryKeys.get(i);
            if (jsonParser.hasPath(item)) {
                jsonParser.selectPath(item);

                String detail = StringUtils.normalize(jsonParser.getValue(), true);

                //If this is an empty string, look for text in the nodes under it.
                if (StringUtils.isEmpty(detail)) {
                    detail = preferLeafName ? collectLeafText(jsonParser) : firstNonEmptyPath(jsonParser);
                }

                if (!StringUtils.isEmpty(detail))
                    if (!seenMessages.contains(detail)) {
                        // Each detail ends with a period and a space: "Bad input" becomes "Bad
                        // input. " and "Done." becomes "Done. ".
                        message.append(detail + (detail.endsWith(".") ? " " : ". "));
                        seenMessages.add(detail);
                    } //Else, avoid repeating the details in the error message
            }
        }

        return theMatch;
    }

    /**
     * Depth-first search; returns the first non-empty leaf value, or null when there is none.
     */
    private static String firstNonEmptyPath(JsonSource jsonParser) {
        String theFound = null;
        String parent = jsonParser.getCurrentPath();
        int count = jsonParser.getChildCount();
        for (int i = 0; i < count; i++) {
            // Child paths are 1-based: the first child is parent + "/[1]".
            jsonParser.selectPath(parent + "/[" + (i + 1) + ']');
            if (!StringUtils.isEmpty(jsonParser.getValue()))
                theFound = jsonParser.getValue();
            else
                theFound = firstNonEmptyPath(jsonParser);

            if (!StringUtils.isEmpty(theFound))
                break;
        }

        // Restores the parent selection, so the caller's current path is unchanged after the
        // recursion.
        jsonParser.selectPath(parent);
        return theFound;
    }

    /**
     * Joins every non-empty leaf value below the node in document order, each followed by a space.
     */
    private static String collectLeafText(JsonSource jsonParser) {
        StringBuilder theTotal = new StringBuilder();
        String parent = jsonParser.getCurrentPath();
        int count = jsonParser.getChildCount();
        for (int i = 0; i < count; i++) {
            jsonParser.selectPath(parent + "/[" + (i + 1) + ']');
            if (!StringUtils.isEmpty(jsonParser.getValue()))
                theTotal.append(jsonParser.getValue()).append(" ");
            else
                theTotal.append(collectLeafText(jsonParser));
        }

        jsonParser.selectPath(parent);
        return theTotal.toString();
    }

    private RetryRule matchXmlNodes() {
        RetryRule theMatch = null;
        int i = 0;
        for (i = 0; i < entries.size(); i++) {
            RetryRule entry = entries.get(i);

            if (xmlParser.isReserved(entry.getPath())) {
                xmlParser.setPattern(entry.getPath());
                String code = StringUtils.normalize(xmlParser.getDescription(), true);

                if (entry.matches(code)) {
                    theMatch = entry;

                    break;
                }
            }
        }

        //Use the primary keys to build the error-code prefix.
        for (i = 0; i < primaryKeys.size(); i++) {
            String item = primaryKeys.get(i);
            String tag = item, attr = null;
            // "error@code" splits into tag "error" and attribute "code"; a trailing '@', as in
            // "error@", keeps the whole item as the tag.
            if (item.indexOf('@') > -1 && item.indexOf('@') < item.length() - 1) {
                tag = item.substring(0, item.indexOf('@')); //The XML tag name
                attr = item.substring(item.indexOf('@') + 1); //An attribute within the tag
            }

            if (xmlParser.isReserved(tag)) {
                xmlParser.setPattern(tag);
                String code = "";
                if (attr != null)
                    code = StringUtils.clean(xmlParser.quoteName(attr));
                else
                    code = StringUtils.clean(xmlParser.getDescription());

                if (!StringUtils.isEmpty(code)) {
                    if (message.length() > 0)
                        message.insert(0, '[' + code + "] ");
                    else
                        message.append('[' + code + "] ");
                    errorCode = code;
                }
            }

        }

        //Append the message details from the secondary keys.
        for (i = 0; i < secondaryKeys.size(); i++) {
            String item = secondaryKeys.get(i);
            // The full item is checked before it is split, so an "@attr" item must also pass this
            // check as a whole.
            if (xmlParser.isReserved(item)) {
                String tag = item, attr = null;
                if (item.indexOf('@') > -1 && item.indexOf('@') < item.length() - 1) {
                    tag = item.substring(0, item.indexOf('@')); //The XML tag name
                    attr = item.substring(item.indexOf('@') + 1); //An attribute within the tag
                }

                if (xmlParser.isReserved(tag)) {
                    xmlParser.setPattern(tag);
                    String detail = "";
                    if (attr != null)
                        detail = StringUtils.clean(xmlParser.quoteName(attr));
                    else
                        detail = StringUtils.clean(xmlParser.getDescription());

                    if (!StringUtils.isEmpty(detail))
                        if (!seenMessages.contains(detail))
                        {
                            message.append(detail + (detail.endsWith(".") ? " " : ". "));
                            seenMessages.add(detail);
                        } //Else, avoid repeating the details in the error message
                }
            }
        }

        return theMatch;
    }

    /**
     * These lists are used without null checks by every parse.
     */
    private void loadSourceLists(HttpRequest request) throws ODataException {
        primaryKeys = request.getErrorCodePaths();
        secondaryKeys = request.getErrorMessagePaths();
        entries = request.getRetryRules();
    }

    /**
     * @return Always <code>null</code>.
     */
    public ODataException getError() {

        return null;
    }

    /**
     * @return The error-code found in the payload, or <code>null</code>.
     */
    public String getErrorCode() {
        return errorCode;
    }
}
